/*
 * Collects a card number and session token through setters, then turns them into cardNo and
 * sessionToken form pairs for the card authentication request. Each call builds a fresh list, and
 * a field never set is sent with a null value.
 */
package com.zaltedex.sdpmerchantpaysdk.vo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 卡号认证请求参数
 */
public final class SDPCardNoAuthParams {

	private String cardNo;
	private String sessionToken;

	public final void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public final void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public final List<NameValuePair> getCardNoAuthParaList(Context context) {
		List<NameValuePair> list = new ArrayList<>();
		list.add(new BasicNameValuePair("cardNo", cardNo));
		list.add(new BasicNameValuePair("sessionToken", sessionToken));
		return list;
	}
}
