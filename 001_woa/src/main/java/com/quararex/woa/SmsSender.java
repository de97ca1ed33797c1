/*
 * Sends one text message through the default SmsManager after checking SEND_SMS, and reports
 * success as a boolean; a missing permission also leaves a result code in AppState.
 */
package com.quararex.woa;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

/**
 * 发送上行短信
 */
public class SmsSender {

	/**
	 * Returns false when sending fails. A refused send (no SEND_SMS permission) also sets
	 * AppState.resultCode to -10801603.
	 */
	public static boolean sendSms(Context context, String number, String body) {
		try {
			if (context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS)
					!= PackageManager.PERMISSION_GRANTED) {
				// Throwing here sends a missing permission through the same SecurityException
				// branch as a refusal raised by the send itself.
				throw new SecurityException("没有发送短信权限");
			}
			SmsManager.getDefault().sendTextMessage(number, null, body, null,
					null);
			return true;
		} catch (SecurityException e) {
			Logger.logWarnWithError("SmsSender", "应用程序禁止发送短信: ", e);
			AppState.resultCode = -10801603;
			return false;
		} catch (Exception e) {
			Logger.logWarnWithError("SmsSender", "给[" + number + "]发送短信出错: ", e);
			return false;
		}
	}
}
