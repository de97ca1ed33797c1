/*
 * Shows a dialog for entering a bank card number, then asks the server to check it before moving
 * on to signing and paying. createDialog builds a second, themed instance and wires its views, but
 * stores those views and the typed number in this object's fields. AuthCardTask reads those
 * fields, posts the number with the session token, and on success opens SDPSignPayActivity with
 * the returned card details. It stops with a message instead if the bank is under maintenance or
 * the card is disabled. The context must be an SDPMainActivity, because it is cast to one to
 * finish or to start the next screen.
 */
package com.zaltedex.sdpmerchantpaysdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltedex.sdpmerchantpaysdk.MerchantSession;
import com.zaltedex.sdpmerchantpaysdk.service.CardAuthService;
import com.zaltedex.sdpmerchantpaysdk.ui.SDPMainActivity;
import com.zaltedex.sdpmerchantpaysdk.ui.SDPSignPayActivity;
import com.zaltedex.sdpmerchantpaysdk.ui.SDPSupportBankActivity;
import com.zaltedex.sdpmerchantpaysdk.utils.ConfigUtil;
import com.zaltedex.sdpmerchantpaysdk.utils.LogUtil;
import com.zaltedex.sdpmerchantpaysdk.vo.SDPCardNoAuthParams;
import com.zaltedex.sdpmerchantpaysdk.vo.SDPResponseResult;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入卡号
 */
public final class CardNumberInputDialog extends Dialog {

	private Context context;
	private EditText cardNumberEdit;
	private String cardNumber; // 卡号
	private ImageButton backButton;
	private Button nextButton;
	private Button supportBankButton;
	private TextView cardNumberLargeText;
	/**
	 * Shared singleton; it supplies the session token for the check and the dialogs that dismiss
	 * looks at.
	 */
	private MerchantSession session;
	private String TAG = "SDPInputCardNumDialog";
	/**
	 * The instance createDialog returns and callers show; this object only holds its views and
	 * listeners.
	 */
	private CardNumberInputDialog dialog;
	private CardAuthService cardAuthService;

	public CardNumberInputDialog(Context context) {
		super(context);
		this.session = MerchantSession.getInstance();
		cardAuthService = CardAuthService.getInstance();
		this.context = context;
	}

	private CardNumberInputDialog(Context context, int theme) {
		super(context, theme);
		this.session = MerchantSession.getInstance();
		cardAuthService = CardAuthService.getInstance();
		this.context = context;
	}

	/**
	 * Call this and show the dialog it returns. The constructor alone sets no content. A non-empty
	 * bankCard pre-fills the number and locks the field.
	 */
	public final CardNumberInputDialog createDialog(String bankCard) {
		Resources resources = context.getResources();

		int themeId = resources.getIdentifier("SDPDialogTheme", "style",
				context.getPackageName());
		dialog = new CardNumberInputDialog(context, themeId);

		int layoutId = resources.getIdentifier("sdp_dialog_cardnum_input",
				"layout", context.getPackageName());
		dialog.setContentView(layoutId);
				
		// Changes the window's existing attribute object in place, so the dialog window is
		// centred.
		final WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;

		// 返回按钮监听
		int backButtonId = resources.getIdentifier("backButton", "id",
				context.getPackageName());
		backButton = (ImageButton) dialog.findViewById(backButtonId);
		// Back dismisses the dialog and also finishes the hosting activity, which leaves the
		// payment flow.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				dialog.dismiss();
				((SDPMainActivity) context).finish();
			}
		});

		int cardNumberId = resources.getIdentifier("cardNumberLargeTextView",
				"id", context.getPackageName());
		this.cardNumberLargeText = (TextView) dialog.findViewById(cardNumberId);

		int buttonNextId = resources.getIdentifier("nextButton", "id",
				context.getPackageName());
		nextButton = (Button) dialog.findViewById(buttonNextId);
		// Disabled until the text watcher sees at least one character.
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) // 点击“下一步”按钮，提交界面填写信息。
			{
				// 获取卡号
				cardNumber = cardNumberEdit.getText().toString().trim();
				// 验证卡号的有效性
				if (cardNumber == null || "".equals(cardNumber)) {
					// Whitespace is trimmed first, so a field of only spaces is also treated as
					// empty.
					Toast.makeText(context, "卡号不能为空!", Toast.LENGTH_SHORT).show();
				} else {
					// 对卡号进行校验。
					new AuthCardTask(context).execute();
				}
			}
		});

		int bankCardNumId = resources.getIdentifier("bankCardNumEdittext",
				"id", context.getPackageName());
		cardNumberEdit = (EditText) dialog.findViewById(bankCardNumId);
		// Keeps the Next button and the large display in step with the field.
		cardNumberEdit.addTextChangedListener(new TextWatcher() {
			public final void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public final void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			public final void afterTextChanged(Editable s) {
				// 当银行卡输入区域内容变化时，触发事件获取卡号数字，并将数字写入大字text区域
				String cardNumberText = s.toString();
				// An empty field disables Next and hides the large number. Any text enables it and
				// shows it.
				if (cardNumberText != null) {
					if (cardNumberText.length() > 0) {
						nextButton.setEnabled(true);
						cardNumberLargeText.setVisibility(View.VISIBLE);
					} else {
						nextButton.setEnabled(false);
						cardNumberLargeText.setVisibility(View.INVISIBLE);
					}

					// 卡号大字text区域写入卡号。
					cardNumberText = cardNumberText.replaceAll("([\\d]{4})(?=\\d)",
							"$1 ").trim(); // 每4位银行卡号用空格隔开
					// The regex adds a space after each run of four digits that has another digit
					// after it. For example, "1234567890" shows as "1234 5678 90", with no space
					// left at the end.
					cardNumberLargeText.setText(cardNumberText);
				}
			}
		});

		// The watcher is attached above, so this setText already runs it: Next is enabled and the
		// large number is filled before the field is locked.
		if (null != bankCard && !bankCard.equals("")) {
			cardNumberEdit.setText(bankCard);
			cardNumberEdit.setEnabled(false);
		}

		// 支持银行卡
		int supportBankButtonId = resources.getIdentifier("supportBankButton",
				"id", context.getPackageName());
		supportBankButton = (Button) dialog.findViewById(supportBankButtonId);
		// Opens the list of supported banks over the current screen; the dialog stays open.
		supportBankButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent intent = new Intent(context,
						SDPSupportBankActivity.class);
				context.startActivity(intent);
			}
		});

		return dialog;
	}

	/**
	 * 请求服务器校验卡号
	 */
	final class AuthCardTask extends AsyncTask<Integer, Integer, SDPResponseResult> {
		/**
		 * Built in the constructor, so the spinner exists before onPreExecute shows it on the UI
		 * thread.
		 */
		private LoadingDialog loadingDialog;
		private Context context;

		AuthCardTask(Context context) {
			this.context = context;
			loadingDialog = new LoadingDialog(context).build();
		}

		protected final void onProgressUpdate(Integer... progress) {
		}

		protected final void onPreExecute() {
			// 在doBackground()调用之前在UI线程调用。为后台线程初始化UI。
			loadingDialog.show();
		}

		/**
		 * Runs off the UI thread and posts the card number and session token to the base URL plus
		 * "authCardNo.htm". The raw reply goes into the result. Any network or JSON error instead
		 * yields the retry message and an empty string as the reply.
		 */
		protected final SDPResponseResult doInBackground(Integer... count) {
			LogUtil.d(TAG, "card nun auth,start----->>>\n");
			String url = ConfigUtil.getBaseUrl() + "authCardNo.htm";
			SDPCardNoAuthParams authParams = new SDPCardNoAuthParams();
			authParams.setCardNo(cardNumber);
			// Reads the session created earlier in the payment flow; sessionInfo must already be
			// set.
			authParams.setSessionToken(session.sessionInfo
					.getSessionToken());

			SDPResponseResult result = new SDPResponseResult();
			Object retValue = null;

			try {
				List params = authParams
						.getCardNoAuthParaList(context);
				retValue = cardAuthService.post(url, params);
				result.setMsg("银行卡认证成功");
				result.setResultJsonData(retValue);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result.setMsg("银行卡认证失败，请重试。");
				result.setResultJsonData("");
				LogUtil.d(TAG, "ClientProtocol Exception. \n");
				return result;
			} catch (IOException e) {
				e.printStackTrace();
				result.setMsg("银行卡认证失败，请重试。");
				result.setResultJsonData("");
				LogUtil.d(TAG, "IO Exception. \n");
				return result;
			} catch (JSONException e) {
				e.printStackTrace();
				result.setMsg("银行卡认证失败，请重试。");
				result.setResultJsonData("");
				LogUtil.d(TAG, "JSON Exception. \n");
				return result;
			} finally {
				LogUtil.d(TAG, "<<<----------CardNoAuthTask,end \n");
			}

			return result;
		}

		/**
		 * Runs on the UI thread. Only a reply that parses as JSON leads to navigation or to the
		 * server's error text. Every other reply falls through to the generic retry toast at the
		 * end.
		 */
		protected final void onPostExecute(SDPResponseResult authResult) {
			loadingDialog.dismiss();

			JSONObject jsonObject;
			Intent intent = null;
			String resultJsonData = null;
			if (authResult != null) {
				// After a failed request this is "", and new JSONObject("") throws, so the catch
				// below leads to the retry toast.
				resultJsonData = authResult.getResultJsonData().toString();

				try {
					jsonObject = new JSONObject(resultJsonData);
					// "success" is read as a string, and only "true" in any letter case counts as
					// success.
					boolean success = Boolean.valueOf(jsonObject
							.getString("success"));
					if (success) {
						String result = jsonObject.getString("result");

						// "result" holds the card details as a nested JSON string, which is parsed
						// a second time.
						JSONObject cardJson = new JSONObject(result);
						String cardNo = cardJson.getString("cardNo");
						String bankCardType = cardJson
								.getString("bankCardType");
						String bankCode = cardJson.getString("bankCode");
						String bankName = cardJson.getString("bankName");
						String maintain = cardJson.getString("maintain");
						String payChannel = cardJson.getString("payChannel");
						String minAmount = cardJson.getString("minAmount");
						String maxAmount = cardJson.getString("maxAmount");
						String enable = cardJson.getString("enable");

						intent = new Intent(this.context,
								SDPSignPayActivity.class);
						intent.putExtra("cardNo", cardNo);
						intent.putExtra("bankCardType", bankCardType);
						intent.putExtra("bankCode", bankCode);
						intent.putExtra("bankName", bankName);
						intent.putExtra("maintain", maintain);
						intent.putExtra("payChannel", payChannel);
						intent.putExtra("minAmount", minAmount);
						intent.putExtra("maxAmount", maxAmount);
						intent.putExtra("enable", enable);

						// Maintenance is checked before enable, so a card that is under
						// maintenance and also disabled shows only the maintenance message.
						boolean maintained = Boolean.valueOf(maintain)
								.booleanValue();
						int enableValue = Integer.valueOf(enable).intValue();

						// Only a bank not under maintenance and an "enable" other than 0 open the
						// sign-and-pay screen, with request code 10.
						if (maintained) {
							Toast.makeText(this.context, "当前银行维护中...",
									Toast.LENGTH_SHORT).show();
						} else if (enableValue == 0) {
							Toast.makeText(this.context, "当前银行卡不可用...",
									Toast.LENGTH_SHORT).show();
						} else {
							// 目标页面返回结果处理。
							((SDPMainActivity) this.context)
									.startActivityForResult(intent, 10);
						}
						// Returning here skips the generic failure toast once the reply was read
						// as success.
						return;
					} else {
						// On failure the server's "errMsg" is shown; if it is missing, the JSON
						// error leads to the generic toast.
						String errMsg = jsonObject.getString("errMsg");
						Toast.makeText(this.context, errMsg, Toast.LENGTH_SHORT)
								.show();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			Toast.makeText(this.context, "银行卡认证失败，请重试。", Toast.LENGTH_SHORT)
					.show();
		}
	}

	public final void dismiss() {
		super.dismiss();
		if (session.payDialog != null && session.payDialog.isShowing()) {
			return;
		} else if (session.cardListDialog != null && session.cardListDialog.isShowing()) {
			return;
		} else if (session.cardInputDialog != null && session.cardInputDialog.isShowing()) {
			return;
		}
	}
}
