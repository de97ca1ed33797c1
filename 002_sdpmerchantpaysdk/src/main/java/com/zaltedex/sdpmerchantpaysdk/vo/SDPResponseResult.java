/*
 * Mutable holder that pairs a message string with the server's reply object, which callers set and
 * read back untyped.
 */
package com.zaltedex.sdpmerchantpaysdk.vo;

/**
 * 请求结果：提示语和服务器应答
 */
public final class SDPResponseResult {

	private String msg;
	private Object resultJsonData;

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	public final Object getResultJsonData() {
		return resultJsonData;
	}

	public final void setResultJsonData(Object resultJsonData) {
		this.resultJsonData = resultJsonData;
	}
}
