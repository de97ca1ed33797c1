package com.zaltedex.sdpmerchantpaysdk.utils;

/**
 * 服务器配置
 */
public final class ConfigUtil {

	/** 系统属性 sdp.baseUrl：支付服务的根地址，以 "/" 结尾，例如 http://127.0.0.1:8080/ */
	public static String getBaseUrl() {
		return System.getProperty("sdp.baseUrl");
	}
}
