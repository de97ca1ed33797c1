/*
 * Static helpers that read device facts for reporting: network type, screen orientation, last
 * known location and the first line of /proc/cpuinfo. Each catches its own exceptions and falls
 * back to "Unknown", -1 or null instead of throwing.
 */
package com.quararex.woa;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

/**
 * 工具类 DeviceInfo.java, 主要用于获取设备信息。
 */
public class DeviceInfo {
	/**
	 * Maps a Configuration orientation constant, as a string, to a code string; because keys
	 * repeat, two entries remain, landscape to "3" and portrait to "2".
	 */
	private static HashMap orientationNames = new HashMap();
	// 后放入的值会覆盖相同方向的前一个值
	static {
		orientationNames.put(String.valueOf(Configuration.ORIENTATION_LANDSCAPE),
				"0");
		orientationNames.put(String.valueOf(Configuration.ORIENTATION_PORTRAIT),
				"1");
		orientationNames.put(String.valueOf(Configuration.ORIENTATION_PORTRAIT),
				"2");
		orientationNames.put(String.valueOf(Configuration.ORIENTATION_LANDSCAPE),
				"3");
	}

	/**
	 * 收集设备网络状态信息
	 * 
	 * @return 网络类型
	 */
	public static String getNetworkType(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			// Without ACCESS_NETWORK_STATE the state can't be read, so "Unknown" is returned
			// early.
			boolean permission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(
					"android.permission.ACCESS_NETWORK_STATE",
					context.getPackageName()));
			if (!permission) {
				return "Unknown";
			}
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivityManager == null) {
				return Keys.NETWORK_UNAVAILABLE;
			}

			// Wi-Fi is checked before mobile, so with both connected the result is "Wi-Fi".
			if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.getState() == NetworkInfo.State.CONNECTED)
				return "Wi-Fi";
			else if (connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
				return "2G/3G";
			} else
				return "Unknown";
		} catch (Exception e) {
			return "Unknown";
		}

	}

	public static int getScreenOrientation(Context context) {
		int orientationVal = -1;
		try {
			Configuration configuration = context.getResources().getConfiguration();
			// Orientations other than landscape and portrait have no entry and give -1; portrait
			// gives 2, landscape 3.
			if (!orientationNames.containsKey(String.valueOf(configuration.orientation))) {
				return orientationVal;
			}
			orientationVal = Integer.parseInt((String) orientationNames.get(String
					.valueOf(configuration.orientation)));
		} catch (Exception e) {
			orientationVal = -1;
		}
		return orientationVal;
	}

	/**
	 * 获取用户上次使用时的坐标
	 * 
	 * @param context
	 *            应用上下文
	 * @return 最后已知的位置，获取失败时为null
	 */
	public static Location getLastLocation(Context context) {
		Location location = null;
		try {
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

			// 创建一个criteria对象
			Criteria criteria = new Criteria();
			// 设置高精确度
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// 设置是否需要返回海拔信息
			criteria.setAltitudeRequired(false);
			// 设置是否需要返回方位信息
			criteria.setBearingRequired(false);
			// 设置是否允许运营商收费
			criteria.setCostAllowed(true);
			// 设置对电源的需求
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			// Any exception here leaves location null, so null means either no fix or a failed
			// lookup.
			String provider = locationManager.getBestProvider(criteria, true);
			location = locationManager.getLastKnownLocation(provider);
			// 禁用gps测试提供者
			locationManager.setTestProviderEnabled(
					LocationManager.GPS_PROVIDER, false);
		} catch (Exception e) {
		}
		return location;
	}

	/**
	 * 获取CPU信息
	 * 
	 * @return CPU信息，无法解析时为null
	 */
	public static String getCpuInfo() {
		String cpuInfo = new String();
		FileReader fileInput = null;
		BufferedReader read = null;
		try {
			fileInput = new FileReader("/proc/cpuinfo");
			if (fileInput != null) {
				read = new BufferedReader(fileInput, 1024);
			}
			// Only the first line of /proc/cpuinfo is read.
			String inStr = read.readLine();

			cpuInfo += inStr;
			read.close();
			fileInput.close();
			fileInput = null;
			read = null;
		} catch (Exception e) {
		}
		String cpuInfos[] = null;
		// The text after the first colon, up to any second colon, is returned trimmed, so "name :
		// value" gives "value"; a failed read or a line without a colon gives null.
		if (!TextUtils.isEmpty(cpuInfo)) {
			cpuInfos = cpuInfo.split(":");
			if (cpuInfos.length >= 2) {
				return cpuInfos[1].trim();
			}
		}
		return null;
	}
}
