/*
 * Thin wrappers over android.util.Log, one per level (debug, info, warn). Each passes the tag,
 * text and optional throwable straight through.
 */
package com.quararex.woa;

import android.util.Log;

/**
 * SDK日志输出，基于android.util.Log。
 */
public class Logger {

	public static void logDebug(String tag, String text) {
		Log.d(tag, text);
	}

	public static void logInfo(String tag, String text) {
		Log.i(tag, text);
	}

	public static void logWarn(String tag, String text) {
		Log.w(tag, text);
	}

	public static void logInfoWithError(String tag, String text, Throwable e) {
		Log.i(tag, text, e);
	}

	public static void logWarnWithError(String tag, String text, Throwable e) {
		Log.w(tag, text, e);
	}
}
