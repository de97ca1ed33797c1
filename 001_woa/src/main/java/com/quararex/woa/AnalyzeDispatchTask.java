/*
 * Runnable that hands one analytics message to the shared agent, choosing the send path by the
 * message's command field.
 */
package com.quararex.woa;

import android.content.Context;

import org.json.JSONObject;

/**
 * 分析数据发送线程。
 * 
 */
final class AnalyzeDispatchTask implements Runnable {

	private Context context;
	private JSONObject data;
	private SdoAnalyzeAgent analyzer = SdoAnalyzeAgent.instance;
	/**
	 * Static, so every task instance sends under one lock and messages go out one at a time.
	 */
	private final static Object LOCK = new Object();

	AnalyzeDispatchTask(SdoAnalyzeAgent agent, Context context,
			JSONObject msg) {
		this.context = context;
		data = msg;
	}

	public void run() {
		if ((data != null) && (data.length() > 0)) {
			try {
				String cmd = data.getString(Keys.CMD);
				if (cmd == Keys.CMD_AUTH) {
					synchronized (LOCK) {
						analyzer.sendMessageIfAllowed(context, data);
					}
				} else if (cmd == Keys.CMD_ONLINE_TIME) {
					synchronized (LOCK) {
						analyzer.sendMessage(context, data);
					}
				} else {
					synchronized (LOCK) {
						analyzer.flushCachedMessages(context, data);
					}
				}
			} catch (Exception e) {
				// A missing cmd key or a send failure ends here and is only logged.
				Logger.logDebug("SDOAnalyzeAgent", e.getMessage());
			}
		}
	}

}
