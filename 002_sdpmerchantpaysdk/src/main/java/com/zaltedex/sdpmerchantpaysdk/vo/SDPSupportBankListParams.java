/*
 * Gathers bank code, merchant number and session token through setters and emits them, in that
 * order, as form name-value pairs for the supported-bank list request. Each call builds a fresh
 * list, and a field not set before the list is built is sent with a null value.
 */
package com.zaltedex.sdpmerchantpaysdk.vo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 支持银行列表请求参数
 */
public final class SDPSupportBankListParams {

	private String bankCode;
	private String merchantNo;
	private String sessionToken;

	public final void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public final void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public final void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public final List<NameValuePair> getSupportBankParamParaList(Context context) {
		List<NameValuePair> list = new ArrayList<>();
		list.add(new BasicNameValuePair("bankCode", bankCode));
		list.add(new BasicNameValuePair("merchantNo", merchantNo));
		list.add(new BasicNameValuePair("sessionToken", sessionToken));
		return list;
	}
}
