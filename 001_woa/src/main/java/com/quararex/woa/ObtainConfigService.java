/*
 * Downloads SDK settings from the server and stores each one in PrefsStore under a conf_ key.
 * updateConfig tries the primary host and, only if that fails, the secondary. fetchConfig sends
 * the stored config version, parses the JSON reply and saves the fields it finds.
 */
package com.quararex.woa;

import android.content.Context;

import org.json.JSONObject;

public class ObtainConfigService {

	/**
	 * 更新sdk所需配置信息
	 * 
	 * @param context
	 */
	public static void updateConfig(Context context) {
		// A success on the second host copies it into slot 0 of the shared defaultHosts array, so
		// later requests that read slot 0, such as the login and data-collection uploads, go there
		// too. If both hosts fail, nothing changes.
		if (fetchConfig(context, WoaConstants.defaultHosts[0])) {
			return;
		}
		if (fetchConfig(context, WoaConstants.defaultHosts[1])) {
			WoaConstants.defaultHosts[0] = WoaConstants.defaultHosts[1];
		}
	}

	/**
	 * 获取sdk参数信息
	 * 
	 * @param context
	 * @param host
	 * @return true 连接正常（即使server无配置更新返回也算连接正常），false 连接异常；
	 */
	private static boolean fetchConfig(Context context, String host) {
		String path = "/woa/config/obtain.shtm";
		String configVersion = PrefsStore.getString(context,
				"conf_configVersion");
		String param = "";
		// When no version is stored, the request is sent with an empty parameter string.
		if (null != configVersion) {
			param = "configVersion=" + configVersion;
		}

		HttpResponse resp = RequestSender.sendRequest(context, host, path,
				param, Encodings.DEFAULT_CHARSET);

		// A null response or a nonzero code counts as a connection failure, which lets
		// updateConfig try the other host.
		if (resp == null || resp.getCode() != 0) {
			return false;
		}

		String result = resp.getBody();
		Logger.logInfo("ObtainConfigService", "访问Url: [" + host + path
				+ "], 返回: [" + result + "]");

		if (null == result || result.length() <= 0) {
			return false;
		}

		JSONObject responseJson = null;
		try {
			responseJson = new JSONObject(result);
		} catch (Exception ex) {
			Logger.logWarnWithError("ObtainConfigService", "将结果[" + result
					+ "]转化成json出错: ", ex);
		}
		// Text that cannot be parsed is logged and also treated as a failure.
		if (null == responseJson) {
			return false;
		}

		// Each field has its own try block, so a missing or non-numeric key skips only that field
		// and earlier saves remain. Numeric fields are saved only when positive; e.g.
		// {"configVersion":5,"intevalReadSMS":0} stores conf_configVersion as 5 and leaves the
		// read interval unchanged.
		try {
			long value = responseJson.getLong("configVersion");
			if (value > 0) {
				PrefsStore.putString(context, "conf_configVersion", value+"",true);
				Logger.logInfo("ObtainConfigService", "configVersion = "
						+ value);
			}
		} catch (Exception ex) {
		}

		try {
			long value = responseJson.getLong("timeoutReadSMS");
			if (value > 0) {
				PrefsStore.putString(context, "conf_timeoutReadSMS", value+"",true);
				Logger.logInfo("ObtainConfigService", "mobileLoginWithReadSms = "
						+ value);
			}
		} catch (Exception ex) {
		}

		try {
			long value = responseJson.getLong("timeoutTryLogin");
			if (value > 0) {
				PrefsStore.putString(context, "conf_timeoutTryLogin", value+"",true);
				Logger.logInfo("ObtainConfigService",
						"timeoutMobileLoginWithoutReadSms = " + value);
			}
		} catch (Exception ex) {
		}

		try {
			long value = responseJson.getLong("intevalFirstTry");
			if (value > 0) {
				PrefsStore.putString(context,
						"conf_intevalFirstTry", value+"",true);
				Logger.logInfo("ObtainConfigService",
						"mobileLoginIntevalFirstTryLogin = " + value);
			}
		} catch (Exception ex) {
		}

		try {
			long value = responseJson.getLong("intevalNextTry");
			if (value > 0) {
				PrefsStore.putString(context,
						"conf_intevalNextTry", value+"",true);
				Logger.logInfo("ObtainConfigService",
						"mobileLoginIntevalNextTryLogin = " + value);
			}
		} catch (Exception ex) {
		}

		try {
			long value = responseJson.getLong("timeoutBindMobile");
			if (value > 0) {
				PrefsStore.putString(context,
						"conf_timeoutBindMobile", value+"",true);
				Logger.logInfo("ObtainConfigService",
						"intevalMobileLoginBindMobile = " + value);
			}
		} catch (Exception ex) {
		}

		try {
			long value = responseJson.getLong("timeoutGuid");
			if (value > 0) {
				PrefsStore.putString(context,
						"conf_timeoutGuid", value+"",true);
				Logger.logInfo("ObtainConfigService", "intevalGuidTimeout = "
						+ value);
			}
		} catch (Exception ex) {
		}

		try {
			long value = responseJson.getLong("intevalReadSMS");
			if (value > 0) {
				PrefsStore.putString(context, "conf_intevalReadSMS", value+"",true);
				Logger.logInfo("ObtainConfigService",
						"mobileLoginIntevalReadSms = " + value);
			}
		} catch (Exception ex) {
		}
		
		
		try {
			long value = responseJson.getLong("timeoutMustLoginFeedback");
			if (value > 0) {
			PrefsStore.putString(context, "conf_timeoutMustLoginFeedback", value+"", true);		
			Logger.logInfo("ObtainConfigService",
					"timeoutMustLoginFeedback = " + value);
			}
		} catch (Exception ex) {
		}
		
		
		try {
			// Unlike the other fields, this count is stored without a sign check, so 0 or a
			// negative value overwrites it.
			int value = responseJson.getInt("loginFeedbackPopTimes");
			PrefsStore.putString(context, "conf_loginFeedbackPopTimes", value+"", true);		
			Logger.logInfo("ObtainConfigService",
					"loginFeedbackPopTimes = " + value);
		} catch (Exception ex) {
		}
		
		try {
			long value = responseJson.getLong("timeoutPreMobileLoginProcess");
			if (value > 0) {
			PrefsStore.putString(context, "conf_timeoutPreMobileLoginProcess", value+"", true);		
			Logger.logInfo("ObtainConfigService",
					"timeoutPreMobileLoginProcess = " + value);
			}
		} catch (Exception ex) {
		}
		
		try {
			String value = responseJson.getString("countryCode");
			// A blank country code is ignored.
			if (StringUtils.isNotBlank(value)) {
			PrefsStore.putString(context, "conf_countryCode", value+"", true);		
			Logger.logInfo("ObtainConfigService",
					"countryCode = " + value);
			}
		} catch (Exception ex) {
		}
		
		
		// Reached even when no field was present, because a parsed empty JSON object still counts
		// as a working connection.
		return true;
	}

}
