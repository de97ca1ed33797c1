package com.quararex.woa;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * SDK本地存储（SharedPreferences）。
 * <p/>
 * 键: loginstat 保存的账号登录标识, pt 登录账号, locMobile 本机号码, loginMobile 手机登录token,
 * imsi, deviceId 设备ID, ssn/ssnlist 短信服务号码, identifierCleared 登录标识已被清除, conf_* 下发的配置。
 */
public class PrefsStore {

	private static final String PREFS_NAME = "woa";

	/**
	 * 统计数据中的客户端标识: 1 表示保存了手机号码登录信息, 加 2 表示保存了账号登录标识。由refresh更新。
	 */
	public static String clientFlag = "0";

	/**
	 * 没有保存时返回null
	 */
	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	/**
	 * A null value removes the key. flag true writes at once (commit), false in the background
	 * (apply).
	 */
	public static void putString(Context context, String key, String value,
			boolean flag) {
		SharedPreferences.Editor editor = prefs(context).edit();
		editor.putString(key, value);
		if (flag) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	/**
	 * 根据保存的登录信息更新clientFlag
	 */
	public static void refresh(Context context) {
		int flag = 0;
		if (AppState.hasLocalCredentials(context)) {
			flag += 1;
		}
		if (AppState.isLoggedIn(context)) {
			flag += 2;
		}
		clientFlag = String.valueOf(flag);
	}

	/**
	 * 登录前调用: 保存SIM卡的imsi（统计数据读取），更新clientFlag
	 */
	public static void prepare(Context context) {
		getImsi(context);
		refresh(context);
	}

	/**
	 * Reads the SIM's IMSI and stores it under "imsi"; null (and the key removed) without a SIM
	 * or without permission.
	 */
	public static String getImsi(Context context) {
		String imsi = SimUtil.getImsi(context);
		if (StringUtils.isBlank(imsi)) {
			imsi = null;
		}
		putString(context, "imsi", imsi, true);
		return imsi;
	}

	public static String getDeviceId(Context context) {
		return getString(context, "deviceId");
	}

	public static String getMacAddress(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			return wifiManager.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			Logger.logWarnWithError("PrefsStore", "获取mac地址出错: ", e);
			return null;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			Logger.logWarnWithError("PrefsStore", "获取网络状态出错: ", e);
			return false;
		}
	}

	/**
	 * 保存服务器下发的短信服务号码
	 */
	public static void saveSsn(Context context, String ssn, String ssnlist) {
		putString(context, "ssn", ssn, true);
		putString(context, "ssnlist", ssnlist, true);
	}

	/**
	 * 上行短信的服务号码（saveSsn保存的），没有时返回null
	 */
	public static String getSmsNumber(Context context) {
		return getString(context, "ssn");
	}

	/**
	 * 清除保存的登录信息（账号登录标识、手机号码及token）
	 */
	public static void clearLoginData(Context context) {
		SharedPreferences.Editor editor = prefs(context).edit();
		editor.remove("loginstat");
		editor.remove("locMobile");
		editor.remove("loginMobile");
		editor.putString("identifierCleared", "1");
		editor.commit();
		refresh(context);
	}

	/**
	 * clearLoginData是否执行过
	 */
	public static boolean wasIdentifierCleared(Context context) {
		return "1".equals(getString(context, "identifierCleared"));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
