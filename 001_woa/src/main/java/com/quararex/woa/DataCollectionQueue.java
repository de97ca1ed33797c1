package com.quararex.woa;

import android.content.Context;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 待上报的统计记录（进程内共用），由SubmitDataTask发送。
 */
public class DataCollectionQueue {
	private static final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<String>();

	public static void enqueue(Context context, ReportRecord record) {
		lines.add(record.toString());
	}

	public static void enqueueAndSubmit(Context context, ReportRecord record) {
		enqueue(context, record);
		new SubmitDataTask(context).execute(new String[0]);
	}

	/**
	 * The oldest queued line, removed from the queue, or null when it is empty.
	 */
	static String poll() {
		return lines.poll();
	}
}
