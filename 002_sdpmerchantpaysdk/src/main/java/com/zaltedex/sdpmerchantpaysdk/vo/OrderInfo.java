/*
 * Holds a payer's signed bank-card agreements as one list, returning the same mutable list object
 * it was given.
 */
package com.zaltedex.sdpmerchantpaysdk.vo;

import java.util.ArrayList;

/**
 * 订单信息：付款人已签约的银行卡
 */
public final class OrderInfo {

	private final ArrayList<SDPPayAgreement> agreements;

	public OrderInfo(ArrayList<SDPPayAgreement> agreements) {
		this.agreements = agreements;
	}

	public final ArrayList<SDPPayAgreement> getAgreements() {
		return agreements;
	}
}
