/*
 * Builds the JSON header sent with each report: app id, channel, package name, OS name and
 * version, device model, CPU, network type and screen orientation. The device details are read
 * fresh on every call, so each report carries the current state.
 */
package com.quararex.woa;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

/**
 * 默认消息头：应用、渠道、系统、设备与网络信息，每次上报都重新生成。
 */
class DefaultHeaderProvider extends AnalyzeAgentBase {

	DefaultHeaderProvider() {
		appKey = AppState.appId;
		// Nothing in this class changes the channel, so it stays the unknown marker.
		channel = ReportConstants.unknownValue;
	}

	public JSONObject buildPayload(Context context) {
		// The app id may be set by OpenAPI.init after this provider was created.
		appKey = AppState.appId;
		JSONObject header = new JSONObject();
		putStringIfPresent(header, "appkey", appKey);
		putStringIfPresent(header, "channel", channel);
		putStringIfPresent(header, "package", context.getPackageName());
		putStringIfPresent(header, "os", ReportConstants.osName);
		putStringIfPresent(header, "os_version", Build.VERSION.RELEASE);
		putStringIfPresent(header, "device_model", Build.MODEL);
		putStringIfPresent(header, "cpu", DeviceInfo.getCpuInfo());
		putStringIfPresent(header, "network", DeviceInfo.getNetworkType(context));
		// Orientation goes in through putInt, not putStringIfPresent.
		putInt(header, "orientation", DeviceInfo.getScreenOrientation(context));
		return header;
	}
}
