/*
 * Runs a phone-number SMS login as an AsyncTask. doInBackground takes a rate-limiter slot and then
 * either checks a typed verification code, or fetches a guid, asks the server to send a code and
 * polls the inbox for it. Every outcome passes through the shared AppState.resultCode, and each
 * step leaves a timed ReportRecord in a field. onPostExecute then releases the slot, queues those
 * records, and either opens the number or code dialog or shows a toast and calls the callback.
 */
package com.quararex.woa;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quararex.woa.android.CallBack;
import com.quararex.woa.android.OpenAPI;

import java.util.Date;

/**
 * 自身号码登录异步任务
 */
public class CustomMobileLoginTask extends
		AsyncTask<String, Integer, String> {

	/**
	 * Set only in handleLoginResult, and never for operation code 15.
	 */
	private ReportRecord loginStat = null;

	private ReportRecord guidStat = null;
	
	private ReportRecord smsCodeStat = null;
	
	private ReportRecord smsWaitStat = null;

	private Activity activity;

	private CallBack callBack;
	// Whether this task holds the limiter; only the holder resets it.
	private boolean acquired = false;
	
	public CustomMobileLoginTask(CallBack callBack, Activity activity) {
		super();
		this.callBack = callBack;
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (AppState.showProgress) {
			AppState.showProgressMessage(activity, "检查通讯网络情况");
		}
	}

	protected String runLogin(String... params) {
		// When no slot is free, the flow is skipped and only the result code reports it. acquired
		// stays false, so handleLoginResult does not reset a slot that another task holds.
		acquired = RateLimiter.tryAcquire();
		if (!acquired) {
			AppState.resultCode = -10801019;
			return null;
		}
		runSmsLoginFlow();
		return null;
	}

	protected void handleLoginResult(String result) {
		super.onPostExecute(result);
		if (acquired) {
			RateLimiter.reset();
		}
		Logger.logInfo("CustomMobileLoginTask", "loginStat " + AppState.resultCode);
		// 手机一键登录不上报统计数据
		if (AppState.operationCode != 15) {
			// Duration is measured from AppState.startTime, which must be set before this task
			// runs; e.g. a start of 1000 ms and an end of 4500 ms record 3500.
			long endTime = new Date().getTime();
			// 创建登录统计数据对象
			loginStat = new ReportRecord(activity, AppState.operationCode, "0",
					AppState.startTime.getTime(), AppState.resultCode, (endTime - AppState.startTime.getTime()), 0);
		}
		if (loginStat != null) {
			DataCollectionQueue.enqueue(activity, loginStat);
		}

		// The stats that runSmsLoginFlow left are queued in this order: guid, SMS wait, SMS code.
		// A step that did not run left its field null and is skipped.
		if (guidStat != null) {
			appendStatCode(guidStat);
			DataCollectionQueue.enqueue(activity, guidStat);
		}

		if (smsWaitStat != null) {
			appendStatCode(smsWaitStat);
			DataCollectionQueue.enqueue(activity, smsWaitStat);
		}

		if (smsCodeStat != null) {
			appendStatCode(smsCodeStat);
			DataCollectionQueue.enqueue(activity, smsCodeStat);
		}
		// With operation code 15 there is no login stat and no submit task, but the other stats are
		// still queued with "04" appended.
		if (AppState.operationCode != 15) {
			new SubmitDataTask(activity).execute(new String[0]);
		}
		
		// This result code discards the stored guid, which GuidService.getGuid would otherwise
		// return for operation code 15.
		if (AppState.resultCode == -10256123) {
			GuidService.clearGuid();
		}

		/**
		 * 登录成功异步提交弹出数据信息
		 */
		if (AppState.resultCode == 0 ) {
		new LoginFeedBackPopTask(activity).execute(new String[0]);
		}

		try {
			if (AppState.showProgress) {
				AppState.dismissProgress();
				// The two dialog codes return before callBack.doCallBack(); the dialogs receive
				// the callback instead. When showProgress is off, these codes skip the dialogs and
				// go straight to the callback.
				if (AppState.resultCode == -10801101) {
					Logger.logInfo("CustomMobileLoginTask", "弹出手机号码输入框");
					// 采用自动弹出内容设置框
					CountryCodeUtil.showMobileInputDialog(callBack, activity);
					return;
				} else if (AppState.resultCode == -10801102) {
					Logger.logInfo("CustomMobileLoginTask", "弹出验证码输入框");
					// 采用自动弹出内容设置框
					CountryCodeUtil.showVerifyCodeDialog(callBack, activity);
					return;
				} else {
					if (activity != null) {
						Toast.makeText(
								activity,
								OpenAPI.getStatusText(),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			// A failure while dismissing or showing the UI becomes this code, and the callback
			// still runs.
			AppState.resultCode = -10801002;
		}
		callBack.doCallBack();
	}

	private void runSmsLoginFlow() {
		// This is the second pass after the code dialog: with loginInProgress set, only the typed
		// AppState.verifyCode is checked, timed as step 120.
		if (AppState.loginInProgress) {
			Logger.logInfo("CustomMobileLoginTask", "使用验证码登录");
			// 使用验证码登录。
			long start = System.currentTimeMillis();
			MobileService.verifySmsCode(activity, AppState.verifyCode);
			long end = System.currentTimeMillis();
			smsCodeStat = new ReportRecord(activity, AppState.operationCode, "120",
					start, AppState.resultCode, end - start, 0);
			return;
		}
		if (StringUtils.isBlank(AppState.loginName)) {
			// 需要填写手机号码。
			Logger.logInfo("CustomMobileLoginTask", "需要输入手机号码");
			// handleLoginResult maps this code to the phone-number dialog.
			AppState.resultCode = -10801101;
			return;
		}

		boolean hasImsi = StringUtils.isNotBlank(SimUtil.getImsi(activity));

		TimedPair guidTimedPair = null;
		// Only operation code 15 tries a stored guid first; every other path fetches one.
		if (AppState.operationCode == 15) {
			guidTimedPair = GuidService.getGuid(activity);
		}

		if (guidTimedPair == null) {
			Logger.logInfo("CustomMobileLoginTask", "准备获取guid");
			long start = System.currentTimeMillis();
			// Step 204 is requested when an IMSI is readable and 203 otherwise. The same flag
			// later chooses -3 or -1 in the SMS text and decides whether the inbox is polled.
			if (hasImsi) {
				guidTimedPair = GuidService.fetchGuid(activity, "204");
			} else {
				guidTimedPair = GuidService.fetchGuid(activity, "203");
			}
			int code = 0;
			if (guidTimedPair == null) {
				// A network failure keeps the result code that is already set; any other failure
				// gets the generic code. The guid stat records 0 on success and this code on
				// failure.
				if (!AppState.isNetworkFailure()) {
					AppState.resultCode = -10801003;
				}
				code = AppState.resultCode;
			}
			long end = System.currentTimeMillis();
			// 社区登录上报统计数据。
			guidStat = new ReportRecord(activity, AppState.operationCode, "105",
					start, code, end - start, 0);
			if (guidTimedPair == null) {
				return;
			}

		}

		Logger.logInfo("CustomMobileLoginTask", "准备提交手机号码");
		// 准备提交手机号码。
		long start = System.currentTimeMillis();
		// Example: guid key G, an IMSI present and appId A give WOALG-3-A-1.
		StringBuffer msgContent = new StringBuffer("");
		msgContent.append("WOAL");
		msgContent.append(guidTimedPair.getKey());
		if (hasImsi) {
			msgContent.append("-3");
		} else {
			msgContent.append("-1");
		}
		msgContent.append("-");
		msgContent.append(AppState.appId);
		msgContent.append("-");
		msgContent.append("1");
		// The phone number is encrypted with the guid pair's value, and the guid key is sent as
		// its own parameter.
		RequestSender.sendRequest(activity, WoaConstants.defaultHosts[0],
				"/woa/autologin/receiveVerificationSms.shtm",
				"guid=" + guidTimedPair.getKey() + "&phone="
						+ CipherUtil.encrypt(AppState.loginName, guidTimedPair.getValue()) + "&msg="
						+ msgContent.toString(), Encodings.DEFAULT_CHARSET);

		// 准备返回等待验证码（手动/自动）状态
		AppState.resultCode = -10801102;
		long end = System.currentTimeMillis();
		smsWaitStat = new ReportRecord(activity, AppState.operationCode, "110", start, 0,
				end - start, 0);

		// Without an IMSI the flow ends here with the code-wait result, so the user must type the
		// code.
		if (!hasImsi) {
			// 本地没有短信功能，提示手工输入验证码。
			return;
		}

		// 等待短信下行。
		Logger.logInfo("CustomMobileLoginTask", "等待短信下行");
		if (AppState.showProgress) {
			AppState.showProgressMessage(activity, "等待短信校验");
		}
		// The timeout counts from before the first sleep, so the first interval uses part of the
		// read budget; e.g. a first interval of 5000 ms and a timeout of 60000 ms leave about
		// 55000 ms for polling.
		long timeStart = System.currentTimeMillis(); 
		try {
			Thread.sleep(SdkConfig.getIntervalFirstTry(activity));
		} catch (InterruptedException sleepException) {
			// ignore this.
		}
		long pollStart = System.currentTimeMillis(); 
		// Starts at 1 and grows by one per poll, so three polls record 4.
		int numberCount = 1;
		// Polling stops once AppState.resultCode becomes 0 or the timeout passes. The inbox read
		// is given timeStart, the moment the wait began.
		while (( AppState.resultCode != 0 )
				&& System.currentTimeMillis() - timeStart < SdkConfig.getTimeoutReadSMS(activity)) {
			Logger.logInfo("CustomMobileLoginTask", "检查下行短信");

			MobileService.readVerifyCodeFromInbox(activity, timeStart);
			numberCount = numberCount + 1;
			try {
				Thread.sleep(SdkConfig.getIntervalReadSMS(activity));
			} catch (InterruptedException sleepException) {
				// ignore this.
			}
		}
		long pollEnd = System.currentTimeMillis();
		// Replaces the step 110 record, so when the inbox was polled only this step 130 stat is
		// queued.
		smsWaitStat = new ReportRecord(activity, AppState.operationCode, "130", pollStart, AppState.resultCode
				, pollEnd-pollStart, numberCount);
		
		// A timeout falls back to the manual code dialog.
		if( AppState.resultCode != 0){
			Logger.logInfo("CustomMobileLoginTask", "提示输入手工输入验证码");
			AppState.resultCode = -10801102;
		}
	}

	private void appendStatCode(ReportRecord stat) {
		if (stat == null) {
			return;
		}
		// 如果是利用自身号码一键登录，需要加上对应的字母
		if (AppState.operationCode == 15) {
			// Operation code 15 marks its steps with a 04 suffix; e.g. 105 becomes 10504.
			stat.setStep(stat.getStep() + "04");
		}
	}


	@Override
	protected void onPostExecute(String result) {
		handleLoginResult(result);
	}

	@Override
	protected String doInBackground(String... params) {
		return runLogin(params);
	}


}
