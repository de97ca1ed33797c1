/*
 * Holds one process-wide merchant session. open stores the merchant number, session token and bank
 * code from a single payment start. The pay, card-list and card-input dialogs sit in public fields
 * so that other screens and tasks can reach them.
 */
package com.zaltedex.sdpmerchantpaysdk;

import android.app.Dialog;

import com.zaltedex.sdpmerchantpaysdk.widget.CardNumberInputDialog;
import com.zaltedex.sdpmerchantpaysdk.widget.CardUnbindDialog;

/**
 * 当前商户会话：商户号、会话令牌、银行，以及打开着的对话框。
 */
public final class MerchantSession {

	private static final MerchantSession instance = new MerchantSession();

	public Params merchantParams;
	public Params sessionInfo;
	private Params bankInfo;

	public Dialog payDialog;
	/** 银行卡列表（解绑）对话框，UnbindAgreementTask 解绑后刷新它 */
	public CardUnbindDialog cardListDialog;
	public CardNumberInputDialog cardInputDialog;

	public static MerchantSession getInstance() {
		return instance;
	}

	/**
	 * 商户打开支付时调用：商户参数、会话和银行都取自同一次打开。
	 */
	public final void open(String merchantNo, String sessionToken, String bankCode) {
		// After open, all three fields refer to one immutable Params, so the merchant number,
		// token and bank code always come from the same call.
		merchantParams = sessionInfo = bankInfo = new Params(merchantNo, sessionToken, bankCode);
	}

	public final Params getBankInfo() {
		return bankInfo;
	}

	public static final class Params {
		private final String merchantNo;
		private final String sessionToken;
		private final String bankCode;

		Params(String merchantNo, String sessionToken, String bankCode) {
			this.merchantNo = merchantNo;
			this.sessionToken = sessionToken;
			this.bankCode = bankCode;
		}

		public final String getMerchantNo() {
			return merchantNo;
		}

		public final String getSessionToken() {
			return sessionToken;
		}

		public final String getBankCode() {
			return bankCode;
		}
	}
}
