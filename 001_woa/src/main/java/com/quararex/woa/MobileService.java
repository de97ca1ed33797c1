/*
 * SMS-based login steps: sending the login SMS, finding the returned code in the inbox, and
 * checking it with the server. Results go to AppState rather than return values: resultCode ends
 * as 0 on success or an error code, and a successful check stores the decrypted phone number and
 * token in PrefsStore and the session and user ids in AppState. The value of the GUID pair from
 * GuidService encrypts the code sent and decrypts each returned field.
 */
package com.quararex.woa;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quararex.woa.android.OpenAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信登录的实现服务，包括发送短信 读取短信 发送短信请求
 */

public class MobileService {

	/**
	* 发送短信。
	* @param context 上下文
	* @return 发送成功标识
	**/
	public static boolean sendSms(final Context context,
			String smsBody) {
		// The destination number comes from PrefsStore; the result is whatever SmsSender reports.
		String number = PrefsStore.getSmsNumber(context);
		String logStr = "给["+number+"]发送短信: "+smsBody;
		Logger.logInfo("MobileService", logStr);

		return SmsSender.sendSms(context,number,
				smsBody);
	}

	public static void verifySmsCode(Context context, String smsCode) {
		TimedPair guidSpec = GuidService.getGuid(context);
		String logStr = "guidSpec available: " + (guidSpec != null);
		Logger.logInfo("MobileService", logStr);

		// Without a GUID no request is sent; -10801003 is set unless a network failure code is
		// already there, which is kept.
		if (guidSpec == null) {
			if (!AppState.isNetworkFailure()) {
				AppState.resultCode = -10801003;
			}
			return;
		}

		String path = "/woa/autologin/verifyClient.shtm";
		String args = "";

		// Query becomes guid=...&needVerifyCode=1&smsCode=<encrypted> or needVerifyCode=0, then
		// appId, areaId=1, clientVersion and optional extParamIn.
		StringBuffer argsBuf = new StringBuffer("guid=");
		argsBuf.append(guidSpec.getKey());
		if (AppState.needVerifyCode) {
			argsBuf.append("&needVerifyCode=");
			argsBuf.append("1");
			argsBuf.append("&smsCode=");
			argsBuf.append(CipherUtil.encrypt(smsCode,
					guidSpec.getValue()));
		} else {
			argsBuf.append("&needVerifyCode=");
			argsBuf.append("0");
		}

		argsBuf.append("&appId=");
		argsBuf.append(AppState.appId);
		argsBuf.append("&areaId=");
		argsBuf.append("1");
		argsBuf.append("&clientVersion=");
		argsBuf.append(OpenAPI.getVersion());
		if (AppState.extParamIn != null) {
			argsBuf.append("&extParamIn=");
			argsBuf.append(AppState.extParamIn);
		}
		args = argsBuf.toString();
		// Used only in the log line below; the request goes through sendRequest with host and path
		// apart.
		String url = WoaConstants.defaultHosts[0] + path + "?" + args;
		HttpResponse response = RequestSender.sendRequest(context,
				WoaConstants.defaultHosts[0], path, args, Encodings.DEFAULT_CHARSET);
		// No response means -10801307; a non-zero transport code is copied with the body for the
		// caller.
		if (response == null) {
			AppState.resultCode = -10801307;
			return;
		}
		if (response.getCode() != 0) {
			AppState.resultCode = response.getCode();
			AppState.errorResponse = response.getBody();
			return;
		}
		String returnStr = response.getBody();
		logStr = "访问Url: [" + url + "], 返回: [" + returnStr + "]";
		Logger.logInfo("MobileService", logStr);

		// An empty body leaves resultCode as it was before the request.
		if (returnStr != null && returnStr.length() > 0) {
			try {
				JSONObject jsonObjRet = new JSONObject(returnStr);
				// A missing resultCode or resultMsg ends in -10801306, as other missing keys do.
				AppState.resultCode = jsonObjRet.getInt("resultCode");
				AppState.resultMsg = jsonObjRet.getString("resultMsg");
				// The server's needVerifyCode flag is kept for the next request and for
				// buildSmsBody.
				AppState.needVerifyCode = "1".equals(jsonObjRet
						.getString("needVerifyCode"));
				logStr = "修改是否需要短信下行 needSmsBack = "
						+ AppState.needVerifyCode;
				Logger.logInfo("MobileService", logStr);

				// A server error returns with its code and message already in AppState.
				if (AppState.resultCode != 0) {
					return;
				}
				String locMobile = jsonObjRet.getString("phoneNo");
				logStr = "locMobile " + locMobile;
				Logger.logInfo("MobileService", logStr);
				if (StringUtils.isNotBlank(locMobile)) {
					locMobile = CipherUtil.decrypt(
							locMobile, guidSpec.getValue());
					logStr = "CipherUtil.decrypt(locMobile, guidSpec.getValue()) "
							+ locMobile;
					Logger.logInfo("MobileService", logStr);
					PrefsStore.putString(context,
							"locMobile", locMobile, true);
					PrefsStore.refresh(context);
				}

				String token = jsonObjRet.getString("token");
				logStr = "token received";
				Logger.logInfo("MobileService", logStr);
				if (StringUtils.isNotBlank(token)) {
					token = CipherUtil.decrypt(
							token, guidSpec.getValue());
					logStr = "token: decrypted";
					Logger.logInfo("MobileService", logStr);
					PrefsStore.putString(context,
							"loginMobile", token, true);
					// loginstat is written blank with the new token, so isLoggedIn reports false
					// after this.
					PrefsStore.putString(context, "loginstat", "", true);
				}
				AppState.sessionId = CipherUtil.decrypt(
						jsonObjRet.getString("sessionId"), guidSpec.getValue());
				logStr = "AppState.sessionId set";
				Logger.logInfo("MobileService", logStr);
				try {
					// extParamOut is optional: without it the field is null rather than a failure.
					AppState.extParamOut = jsonObjRet.getString("extParamOut");
				} catch (JSONException e) {
					AppState.extParamOut = null;
				}
				String sndaId = jsonObjRet.getString("sndaId");
				if (StringUtils.isNotBlank(sndaId)) {
					sndaId = CipherUtil.decrypt(sndaId,
							guidSpec.getValue());
					logStr = "sndaId " + sndaId;
					Logger.logInfo("MobileService", logStr);
					AppState.sndaId = sndaId;
				}
				// 0 is set only after every required field was read; any earlier exception leads
				// to -10801306.
				AppState.resultCode = 0;
				return;
			} catch (Exception e) {
				AppState.resultCode = -10801306;
				logStr = "获取手机号码并登录出现异常: ";
				Logger.logWarnWithError("MobileService", logStr, e);
				AppState.errorResponse = returnStr;
				return;
			}
		}
	}

	/**
	 *短信读后台处理。
	 * 
	 * */
	static void readVerifyCodeFromInbox(final Activity context,
			long sTime) {
		try {

			Uri smsInboxUri = Uri.parse("content://sms/inbox");
			String[] SMS_PROJECTION = new String[] { "_id", "address", "body",
					"service_center" };
			// Only messages newer than sTime are read, newest first; the first whose body holds
			// WOAL[code]LAOW is used.
			String SELECTION = " date>" + sTime;
			String sortOrder = "date desc";

			Cursor cursor = context.managedQuery(
					smsInboxUri, // Uri
					SMS_PROJECTION, // SMS_PROJECTION
					SELECTION, // SELECTION
					null, // selectionArgs
					sortOrder);
			Logger.logInfo("MobileService", "cursor" + cursor);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String msg = cursor.getString(2);
					String cn = cursor.getString(3);
					Logger.logInfo("MobileService", "msg " + msg);
					Logger.logInfo("MobileService", "cn " + cn);
					int start = msg.indexOf("WOAL[");
					int end = msg.indexOf("]LAOW");
					// At least one character must lie between the markers: "xWOAL[123]LAOW" gives
					// start 1, end 9, and code "123" from substring(6, 9).
					if ((start >= 0) && (end - start > 5)) {

						// Marks the code as found; verifySmsCode then overwrites this with the
						// check's outcome.
						AppState.resultCode = -10801021;
						if (AppState.showProgress) {
							AppState.showProgressMessage(context, "手机号码登录中");

						}
						verifySmsCode(context, msg
								.substring(start + 5, end));
						return;
					}
				}
			}

		} catch (Exception e) {
			// Any failure reading the inbox sets -10801024; with no matching message resultCode is
			// left unchanged.
			AppState.resultCode = -10801024;
			String logStr = "读取短信内容出错: ";
			Logger.logWarnWithError("MobileService", logStr, e);
			return;
		}

	}

	public static String getSmsServiceCenter(Activity context) {
		try {

			Uri smsInboxUri = Uri.parse("content://sms/inbox");

			String[] SMS_PROJECTION = new String[] { "_id", "address", "body",
					"service_center" };

			String sortOrder = "date desc";

			Cursor cursor = context.managedQuery(
					smsInboxUri, // Uri
					SMS_PROJECTION, // SMS_PROJECTION
					null, // SELECTION
					null, // selectionArgs
					sortOrder);

			// Takes service_center from the newest message; an empty inbox gives "".
			if ((cursor != null) && (cursor.moveToNext())) {

				String cn = cursor.getString(3);

				Logger.logInfo("MobileService", "短信服务中心号码: " + cn);
				return cn;
			}
		} catch (Exception e) {
			AppState.resultCode = -10801024;
			String logStr = "读取短信内容出错: ";
			Logger.logWarnWithError("MobileService", logStr, e);
			return "";
		}
		return "";

	}

	/**
	 * With needVerifyCode false, appId "1" and guid g, the non-test body is "WOALg-0-1-1".
	 */
	public static String buildSmsBody(String guid) {
		StringBuffer buf = new StringBuffer("");
		if (WoaConstants.defaultHosts.equals(WoaConstants.testHosts)) {
			buf.append("TESTWOAL");
		} else {
			buf.append("WOAL");
		}
		buf.append(guid);
		if (AppState.needVerifyCode) {
			buf.append("-1");
		} else {
			buf.append("-0");
		}
		buf.append("-");
		buf.append(AppState.appId);
		buf.append("-");
		buf.append("1");
		return buf.toString();
	}

}
