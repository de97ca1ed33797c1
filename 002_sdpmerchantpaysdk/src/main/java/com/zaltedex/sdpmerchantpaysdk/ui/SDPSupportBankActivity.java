/*
 * Shows the list of banks the merchant SDK supports, fetched from the server when the screen
 * opens. onCreate finds the layout and view ids by resource name in the running app's package. It
 * wires the back button to close the screen, then starts a LoadBankListTask. The task shows a
 * loading dialog and posts the merchant number, session token and bank code from MerchantSession
 * on a background thread. Back on the main thread it parses the JSON reply into row maps for
 * SupportBankAdapter, or shows a toast. onDestroy cancels the task and closes its dialog.
 */
package com.zaltedex.sdpmerchantpaysdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zaltedex.sdpmerchantpaysdk.MerchantSession;
import com.zaltedex.sdpmerchantpaysdk.service.CardAuthService;
import com.zaltedex.sdpmerchantpaysdk.utils.ConfigUtil;
import com.zaltedex.sdpmerchantpaysdk.utils.LogUtil;
import com.zaltedex.sdpmerchantpaysdk.vo.SDPResponseResult;
import com.zaltedex.sdpmerchantpaysdk.vo.SDPSupportBankListParams;
import com.zaltedex.sdpmerchantpaysdk.widget.LoadingDialog;
import com.zaltedex.sdpmerchantpaysdk.widget.SupportBankAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPSupportBankActivity extends Activity {
    private Context context;
    private String logTag = "SDPSupportBankActivity";
    private ImageButton backButton;
    private ListView bankListView;
    /**
     * Shared client from CardAuthService.getInstance(); the background task posts through it.
     */
    private CardAuthService httpClient = CardAuthService.getInstance();
    private MerchantSession session;
    private Resources resources;
    /**
     * Kept in a field so onDestroy can reach the running task and its dialog.
     */
    private LoadBankListTask loadBankListTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;
        this.resources = this.context.getResources();
        this.session = MerchantSession.getInstance();

        // Ids are looked up by name rather than through R constants, so this layout and the view
        // ids below must exist under these exact names; an unknown name yields 0.
        int layoutId = this.resources.getIdentifier("sdp_activity_support_bank", "layout", this.context.getPackageName());
        setContentView(layoutId);

        // "返回"按钮OnClick事件
        int backButtonId = this.resources.getIdentifier("backButton", "id", this.context.getPackageName());
        this.backButton = (ImageButton) this.findViewById(backButtonId);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDPSupportBankActivity.this.finish();
            }
        });

        // 获取控件实例
        int listViewId = this.resources.getIdentifier("supportBankList", "id", this.context.getPackageName());
        this.bankListView = (ListView) this.findViewById(listViewId);
        // An AsyncTask can run only once, so each onCreate builds a new task.
        this.loadBankListTask = new LoadBankListTask(context);
        this.loadBankListTask.execute();
    }

    @Override
    protected void onDestroy() {
        // A list still loading is dropped with its dialog, so nothing touches the closed screen.
        this.loadBankListTask.cancel(true);
        this.loadBankListTask.progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * 加载可用银行列表
     */
    final class LoadBankListTask extends AsyncTask<Integer, Integer, SDPResponseResult> {

        private LoadingDialog progressDialog;
        private Context context;

        LoadBankListTask(Context context) {
            this.context = context;
            // The dialog is built with the task so it exists for onDestroy; onPreExecute only
            // shows it.
            progressDialog = new LoadingDialog(context).build();
        }

        @Override
        protected final void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected final void onProgressUpdate(Integer[] values) {
        }

        @Override
        protected final void onPostExecute(SDPResponseResult result) {
            // Dismissed first so every outcome below, including a parse failure, leaves no spinner
            // on screen.
            progressDialog.dismiss();
            if (result != null) {
                try {
                    // After a failed request doInBackground stores an empty string, so this parse
                    // throws JSONException and control falls through to the generic failure toast
                    // at the end.
                    JSONObject jsonObject = new JSONObject(result.getResultJsonData().toString());
                    String returnCode = jsonObject.getString("returnCode");
                    if (returnCode.equals("SUCCESS")) {

                        // The data value and then its bankList value are read as text and parsed
                        // again, giving returnCode → data → bankList → array of bank objects.
                        String data = jsonObject.getString("data");
                        jsonObject = new JSONObject(data);
                        String bankList = jsonObject.getString("bankList");
                        JSONArray jsonArray = new JSONArray(bankList);
                        List<Map<String, String>> items = new ArrayList<>();
                        Map<String, String> item;
                        int length = jsonArray.length();
                        JSONObject object;
                        // Each bank object must carry all four keys as strings; one missing key
                        // throws JSONException, drops the whole list and ends in the generic
                        // toast.
                        for (int j = 0; j < length; j++) {
                            object = (JSONObject) jsonArray.get(j);
                            item = new HashMap<>();
                            item.put("bankCode", object.getString("bankCode"));
                            item.put("bankName", object.getString("bankName"));
                            item.put("isSupportCR", object.getString("isSupportCR"));
                            item.put("isSupportDR", object.getString("isSupportDR"));
                            items.add(item);
                        }

                        SupportBankAdapter adapter = new SupportBankAdapter(
                                context,
                                items
                        );
                        bankListView.setAdapter(adapter);
                        // Both returns skip the generic failure toast after the try block.
                        return;
                    } else {
                        // Any code other than SUCCESS shows the server's returnMessage; a reply
                        // without that key throws and ends in the generic toast instead.
                        final String returnMessage = jsonObject.getString("returnMessage");
                        Toast.makeText(context, returnMessage, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Toast.makeText(context, "支持银行列表获取失败，请重试。", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected final SDPResponseResult doInBackground(Integer[] params) {

            // A result object is always returned, so onPostExecute tells success from failure only
            // through its JSON data.
            SDPResponseResult responseResult = new SDPResponseResult();
            String merchantNo;
            String sessionToken;

            String url = ConfigUtil.getBaseUrl() + "nsdkGetInstList.htm";

            SDPSupportBankListParams supportBankListParams = new SDPSupportBankListParams();
            // The session must already hold bank info and merchant params, since the bank code,
            // merchant number and token are read from it here.
            supportBankListParams.setBankCode(session.getBankInfo().getBankCode());
            merchantNo = session.merchantParams.getMerchantNo();
            sessionToken = session.merchantParams.getSessionToken();
            supportBankListParams.setMerchantNo(merchantNo);
            supportBankListParams.setSessionToken(sessionToken);

            try {
                List paraList = supportBankListParams.getSupportBankParamParaList(context);
                // Any of the three caught exceptions replaces the data with an empty string and
                // sets the failure message.
                Object response = httpClient.post(url, paraList);
                responseResult.setMsg("支持银行列表获取成功");
                responseResult.setResultJsonData(response);
            } catch (ClientProtocolException ce) {
                ce.printStackTrace();
                responseResult.setMsg("支持银行列表获取失败，请重试。");
                responseResult.setResultJsonData("");
                LogUtil.d(logTag, "ClientProtocol Exception. \n");
            } catch (IOException e) {
                e.printStackTrace();
                responseResult.setMsg("支持银行列表获取失败，请重试。");
                responseResult.setResultJsonData("");
                LogUtil.d(logTag, "IO Exception. \n");
            } catch (JSONException je) {
                je.printStackTrace();
                responseResult.setMsg("支持银行列表获取失败，请重试。");
                responseResult.setResultJsonData("");
                LogUtil.d(logTag, "JSON Exception. \n");
            } finally {
                // Logged for success and for every caught failure alike.
                LogUtil.d(logTag, "<<<----------SupportBankListTask,end \n");
            }

            return responseResult;
        }
    }
}
