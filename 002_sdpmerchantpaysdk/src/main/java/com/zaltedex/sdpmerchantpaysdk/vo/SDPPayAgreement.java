/*
 * Immutable record of one bound bank card: the agreement number, bank code, card type, masked card
 * tail and bank name, all fixed at construction. UnbindAgreementTask sends getAgreementNo to the
 * server to identify which card to unbind.
 */
package com.zaltedex.sdpmerchantpaysdk.vo;

/**
 * 签约协议：一张已绑定的银行卡
 */
public final class SDPPayAgreement {

	private final String agreementNo;
	private final String bankCode;
	private final String bankCardType; // DR 借记卡, CR 信用卡
	private final String bankCardNoMark; // 卡号后四位
	private final String bankName;

	public SDPPayAgreement(String agreementNo, String bankCode, String bankCardType,
			String bankCardNoMark, String bankName) {
		this.agreementNo = agreementNo;
		this.bankCode = bankCode;
		this.bankCardType = bankCardType;
		this.bankCardNoMark = bankCardNoMark;
		this.bankName = bankName;
	}

	public final String getAgreementNo() {
		return agreementNo;
	}

	public final String getBankCode() {
		return bankCode;
	}

	public final String getBankCardType() {
		return bankCardType;
	}

	public final String getBankCardNoMark() {
		return bankCardNoMark;
	}

	public final String getBankName() {
		return bankName;
	}
}
