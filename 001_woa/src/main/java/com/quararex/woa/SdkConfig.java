/*
 * Reads the SDK's timeouts, retry intervals, login-feedback pop count and country code list from
 * PrefsStore string entries. A built-in default is used whenever an entry is blank. Every numeric
 * getter goes through getLong, so a malformed number is logged and replaced by its default rather
 * than thrown to the caller.
 */
package com.quararex.woa;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取ObtainConfigService保存的sdk配置（conf_*），没有下发时使用默认值。时间单位均为毫秒。
 */
public class SdkConfig {

	// 国家代码列表格式: "代码:名称,代码:名称"，按下发顺序显示
	public static final String DEFAULT_COUNTRY_CODES = "86:中国,852:香港,853:澳门,886:台湾";

	public static long getTimeoutGuid(Context context) {
		// 10 * 60 * 1000 ms is ten minutes; the 60 * 1000 defaults below are one minute each.
		return getLong(context, "conf_timeoutGuid", 10 * 60 * 1000);
	}

	public static long getIntervalFirstTry(Context context) {
		return getLong(context, "conf_intevalFirstTry", 5000);
	}

	public static long getIntervalReadSMS(Context context) {
		return getLong(context, "conf_intevalReadSMS", 3000);
	}

	public static long getTimeoutReadSMS(Context context) {
		return getLong(context, "conf_timeoutReadSMS", 60 * 1000);
	}

	public static long getIntervalNextTry(Context context) {
		return getLong(context, "conf_intevalNextTry", 3000);
	}

	public static long getTimeoutTryLogin(Context context) {
		return getLong(context, "conf_timeoutTryLogin", 60 * 1000);
	}

	public static long getTimeoutPreMobileLoginProcess(Context context) {
		return getLong(context, "conf_timeoutPreMobileLoginProcess", 60 * 1000);
	}

	public static long getTimeoutMustLoginFeedback(Context context) {
		return getLong(context, "conf_timeoutMustLoginFeedback", 60 * 1000);
	}

	public static int getLoginFeedbackPopTimes(Context context) {
		// The long is cast to int, so a stored value outside int range wraps instead of failing.
		return (int) getLong(context, "conf_loginFeedbackPopTimes", 0);
	}

	/**
	 * An entry without ":" is a code with an empty name; blank entries are skipped.
	 */
	public static List<CountryCode> getCountryCodes(Context context) {
		String value = PrefsStore.getString(context, "conf_countryCode");
		if (StringUtils.isBlank(value)) {
			value = DEFAULT_COUNTRY_CODES;
		}
		List<CountryCode> countryCodes = new ArrayList<CountryCode>();
		// Example: "86:中国, 852 : 香港,,7" yields (86, 中国) and (852, 香港), skips the empty entry, and
		// gives (7, "") for the entry without a colon.
		String[] entries = value.split(",");
		for (int i = 0; i < entries.length; i++) {
			String entry = entries[i].trim();
			if (entry.length() == 0) {
				continue;
			}
			// Only the first colon splits, so a name may itself contain colons.
			int pos = entry.indexOf(':');
			if (pos < 0) {
				countryCodes.add(new CountryCode(entry, ""));
			} else {
				countryCodes.add(new CountryCode(entry.substring(0, pos).trim(),
						entry.substring(pos + 1).trim()));
			}
		}
		return countryCodes;
	}

	private static long getLong(Context context, String key, long defaultValue) {
		String value = PrefsStore.getString(context, key);
		if (StringUtils.isBlank(value)) {
			return defaultValue;
		}
		try {
			// Surrounding whitespace is tolerated; a decimal such as "3.5" or a value beyond long
			// range fails parsing and falls back to the default.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			Logger.logWarnWithError("SdkConfig", "配置[" + key + "]格式错误: ", e);
			return defaultValue;
		}
	}
}
