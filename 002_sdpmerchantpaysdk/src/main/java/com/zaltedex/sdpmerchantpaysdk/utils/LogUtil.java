/*
 * Passes debug text to Android's Log.d under the caller's tag.
 */
package com.zaltedex.sdpmerchantpaysdk.utils;

import android.util.Log;

public final class LogUtil {

	public static void d(String tag, String text) {
		Log.d(tag, text);
	}
}
