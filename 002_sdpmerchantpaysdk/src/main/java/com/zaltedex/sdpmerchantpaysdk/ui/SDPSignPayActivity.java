/*
 * Screen where the user confirms a chosen card. onCreate fills in the card text from the intent,
 * and each tap on confirm starts a SignPayTask. The task shows a loading dialog and posts the card
 * number, with the merchant number and session token from MerchantSession, to signPay.htm on a
 * background thread. Back on the main thread it either finishes with RESULT_OK or shows a toast.
 */
package com.zaltedex.sdpmerchantpaysdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltedex.sdpmerchantpaysdk.MerchantSession;
import com.zaltedex.sdpmerchantpaysdk.service.CardAuthService;
import com.zaltedex.sdpmerchantpaysdk.utils.ConfigUtil;
import com.zaltedex.sdpmerchantpaysdk.utils.LogUtil;
import com.zaltedex.sdpmerchantpaysdk.widget.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签约支付：显示选中的银行卡（CardNumberInputDialog 传来的 extras），确认后请求服务器用这张卡签约并支付；
 * 服务器同意则返回 RESULT_OK，否则提示服务器给出的原因。
 */
public class SDPSignPayActivity extends Activity {
    private String logTag = "SDPSignPayActivity";
    private String cardNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        setContentView(resources.getIdentifier("sdp_activity_sign_pay", "layout", getPackageName()));

        Intent intent = getIntent();
        this.cardNo = intent.getStringExtra("cardNo");
        // Only a bankCardType of CR is shown as a credit card; any other value, or none, is shown
        // as a debit card.
        String cardType = "CR".equals(intent.getStringExtra("bankCardType")) ? "信用卡" : "借记卡";
        TextView cardInfo = (TextView) findViewById(resources.getIdentifier("cardInfoTextView", "id", getPackageName()));
        // A missing bankName or cardNo shows as the text "null" in the label.
        cardInfo.setText(intent.getStringExtra("bankName") + cardType + "\n" + cardNo);

        // "确认支付"按钮OnClick事件
        View confirmButton = findViewById(resources.getIdentifier("confirmButton", "id", getPackageName()));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap makes a new task, because an AsyncTask instance can execute only once.
                new SignPayTask().execute();
            }
        });
    }

    /**
     * 请求服务器签约并支付
     */
    final class SignPayTask extends AsyncTask<Integer, Integer, JSONObject> {
        /**
         * The dialog is built when the task is created on the main thread, so onPreExecute can
         * show it.
         */
        private LoadingDialog loadingDialog = new LoadingDialog(SDPSignPayActivity.this).build();

        @Override
        protected final void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected final JSONObject doInBackground(Integer... params) {
            MerchantSession session = MerchantSession.getInstance();
            List<NameValuePair> paraList = new ArrayList<>();
            paraList.add(new BasicNameValuePair("cardNo", cardNo));
            // Reads the session that SDPMainActivity opened; if open has not run, merchantParams
            // is null and this line throws.
            paraList.add(new BasicNameValuePair("merchantNo", session.merchantParams.getMerchantNo()));
            paraList.add(new BasicNameValuePair("sessionToken", session.sessionInfo.getSessionToken()));
            try {
                return CardAuthService.getInstance().post(ConfigUtil.getBaseUrl() + "signPay.htm", paraList);
            } catch (IOException | JSONException e) {
                LogUtil.d(logTag, "sign pay failed: " + e + "\n");
                return null;
            }
        }

        @Override
        protected final void onPostExecute(JSONObject result) {
            loadingDialog.dismiss();
            if (result == null) {
                Toast.makeText(SDPSignPayActivity.this, "支付失败，请重试。", Toast.LENGTH_SHORT).show();
            } else if (result.optBoolean("success")) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(SDPSignPayActivity.this, result.optString("errMsg"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
