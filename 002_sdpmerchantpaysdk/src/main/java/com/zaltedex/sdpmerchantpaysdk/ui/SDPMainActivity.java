/*
 * Entry screen that puts the merchant's extras into MerchantSession and then hands control to the
 * card-number dialog. The result of the sign-pay step comes back through onActivityResult, and
 * only an OK result shows success.
 */
package com.zaltedex.sdpmerchantpaysdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zaltedex.sdpmerchantpaysdk.MerchantSession;
import com.zaltedex.sdpmerchantpaysdk.widget.CardNumberInputDialog;
import com.zaltedex.sdpmerchantpaysdk.widget.SuccessDialog;

/**
 * 支付入口。商户应用以 extras merchantNo、sessionToken、bankCode（可选 cardNo）打开它；
 * 它显示输入卡号对话框，签约支付（请求码 10）成功返回后显示成功对话框，随后以 RESULT_OK 结束。
 */
public class SDPMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        MerchantSession session = MerchantSession.getInstance();
        session.open(intent.getStringExtra("merchantNo"), intent.getStringExtra("sessionToken"),
                intent.getStringExtra("bankCode"));

        // The dialog is kept in the session so that other code can reach it; cardNo is null when
        // the merchant passes none.
        session.cardInputDialog = new CardNumberInputDialog(this).createDialog(intent.getStringExtra("cardNo"));
        session.cardInputDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10 && resultCode == RESULT_OK) {
            new SuccessDialog(this).buildDialog().show();
        }
    }
}
