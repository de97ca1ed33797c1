/*
 * Unbinds one signed card in the background. The loading dialog shows first. The worker thread
 * then posts that card's agreement number and the session token to the server's
 * unbindAgreement.htm, and the main thread dismisses the dialog and acts on the JSON reply. On
 * success the card is removed from the shared OrderInfo list and MerchantSession's card list
 * dialog gets the shortened list; a null reply or a refusal only shows a toast.
 */
package com.zaltedex.sdpmerchantpaysdk.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zaltedex.sdpmerchantpaysdk.MerchantSession;
import com.zaltedex.sdpmerchantpaysdk.service.CardAuthService;
import com.zaltedex.sdpmerchantpaysdk.utils.ConfigUtil;
import com.zaltedex.sdpmerchantpaysdk.utils.LogUtil;
import com.zaltedex.sdpmerchantpaysdk.vo.OrderInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解绑签约协议：请求服务器解绑第 position 张卡，成功后打开着的解绑对话框显示剩下的卡。
 */
public final class UnbindAgreementTask extends AsyncTask<Integer, Integer, JSONObject> {

	private String TAG = "UnbindAgreementTask";
	private Context context;
	private OrderInfo orderInfo;
	private LoadingDialog loadingDialog;
	private int position;

	public UnbindAgreementTask(Context context, OrderInfo orderInfo) {
		this.context = context;
		this.orderInfo = orderInfo;
		loadingDialog = new LoadingDialog(context).build();
	}

	protected final void onPreExecute() {
		loadingDialog.show();
	}

	protected final JSONObject doInBackground(Integer... positions) {
		// Kept in a field so onPostExecute removes the same index. AsyncTask makes this background
		// write visible on the main thread. An index outside the list throws
		// IndexOutOfBoundsException, which the catch below does not handle.
		position = positions[0];
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("agreementNo",
				orderInfo.getAgreements().get(position).getAgreementNo()));
		params.add(new BasicNameValuePair("sessionToken",
				MerchantSession.getInstance().sessionInfo.getSessionToken()));
		try {
			return CardAuthService.getInstance().post(
					ConfigUtil.getBaseUrl() + "unbindAgreement.htm", params);
		} catch (IOException | JSONException e) {
			LogUtil.d(TAG, "unbind failed: " + e + "\n");
			return null;
		}
	}

	protected final void onPostExecute(JSONObject result) {
		loadingDialog.dismiss();
		if (result == null) {
			Toast.makeText(context, "解绑失败，请重试。", Toast.LENGTH_SHORT).show();
		} else if (result.optBoolean("success")) {
			// 服务器已解绑：从列表移除该卡，刷新对话框（没有卡时显示无数据提示）
			orderInfo.getAgreements().remove(position);
			MerchantSession.getInstance().cardListDialog.updateAgreements(orderInfo.getAgreements());
		} else {
			Toast.makeText(context, result.optString("errMsg"), Toast.LENGTH_SHORT).show();
		}
	}
}
