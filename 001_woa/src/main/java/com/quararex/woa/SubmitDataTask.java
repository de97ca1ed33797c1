/*
 * Drains DataCollectionQueue on a background thread, handing each line to LogFacade as a
 * woa_report event, and flushes once after the queue is empty.
 */
package com.quararex.woa;

import android.content.Context;
import android.os.AsyncTask;

/**
 * 发送队列中的统计记录：每行作为一个事件交给SdoAnalyzeAgent，随后的flush上传。
 */
public class SubmitDataTask extends AsyncTask<String, Void, Void> {
	static final String EVENT_NAME = "woa_report";

	private Context context;

	public SubmitDataTask(Context context) {
		this.context = context;
	}

	protected Void doInBackground(String... params) {
		String line;
		while ((line = DataCollectionQueue.poll()) != null) {
			LogFacade.start(context, EVENT_NAME, line);
		}
		LogFacade.flush(context);
		return null;
	}
}
