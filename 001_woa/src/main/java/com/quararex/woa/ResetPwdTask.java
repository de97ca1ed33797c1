/*
 * Sends a password-reset SMS in the background and reports the outcome on the UI thread.
 * doInBackground runs sendResetSms, which finds the SMS number, sends the message and builds two
 * timing records. onPostExecute runs showResult, which builds a record for the whole operation,
 * queues all three records, starts a SubmitDataTask and then runs the callback. The outcome is
 * passed through AppState.resultCode, not through the task's return value.
 */
package com.quararex.woa;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quararex.woa.android.CallBack;

import java.util.Date;

public class ResetPwdTask extends AsyncTask{
	private ReportRecord endRecord = null;
	private ReportRecord startRecord = null;
	private ReportRecord sendRecord = null;
	
	private Activity activity;
	private CallBack callBack;
	private String account;
	private String code;
	
	public ResetPwdTask(CallBack callBack, Activity activity, String account, String code){
		this.callBack = callBack;
		this.activity = activity;
		this.account = account;
		this.code = code;
	}
	
	protected String sendResetSms(String... params) {
		long startTime = 0;
		long endTime = 0;
		
		// The code starts as a failure value and is reset to 0 only after the SMS is sent, so any
		// early stop still reports failure.
		AppState.resultCode = -10801001;
		
		startTime = System.currentTimeMillis();
		if(AppState.showProgress){
			AppState.showProgressMessage(activity, "检查通讯网络情况");
		}	
		
		String ssn = resolveSsn();
		
		endTime = System.currentTimeMillis();
		// This record times only the SMS number lookup, which may include a network fetch.
		startRecord = new ReportRecord(activity, AppState.operationCode, "110", startTime, 0, endTime - startTime, 0);
		startTime = System.currentTimeMillis();
		
		String smsContent = "";
		// Arrays use Object.equals, so the test prefix is used only when both constants are the
		// same array object.
		if(WoaConstants.defaultHosts.equals(WoaConstants.testHosts)){			
			// The message is the prefix, then the account, then "#", then the code. For example,
			// account "a1" with code "99" gives "SJMa1#99".
			smsContent = "TESTSJM" + account + "#" + code;
		}else{
			smsContent = "SJM" + account + "#" + code;
		}
		
		if(AppState.showProgress){
			AppState.showProgressMessage(activity, "正在发送短信");
		}
		
		boolean success = SmsSender.sendSms(activity, ssn, smsContent);
		if(!success){
			// A verify error code already set by the send step is kept. Only other failures are
			// given the generic send-failure code.
			if(!AppState.isVerifyError()){
				AppState.resultCode = -10801006;
			}
		}
		int resultCode = 0;
		// On success this record carries result 0. On failure it carries the code in AppState.
		if(!success){
			resultCode = AppState.resultCode;
		}
		endTime = System.currentTimeMillis();
		sendRecord = new ReportRecord(activity, AppState.operationCode, "120", startTime, resultCode, endTime - startTime, 0);
		
		if(!success){
			return null;
		}
		
		AppState.resultCode = 0;
		return null;
	}
	
	/**
	 * Runs on the UI thread. AppState.startTime must be set before the task starts, because the
	 * total duration is measured from it.
	 */
	protected void showResult(String result)
	{
		Date stopTime = new Date();
		long elapsed = stopTime.getTime() - AppState.startTime.getTime();
		endRecord = new ReportRecord(activity, AppState.operationCode, "0", AppState.startTime.getTime(), AppState.resultCode, elapsed, 0); 
		
		if(AppState.showProgress){
			AppState.dismissProgress();
			
			if(AppState.resultCode == 0){
				Toast.makeText(activity, "重置密码短信发送成功", Toast.LENGTH_SHORT).show();
			}			
		}
		
		if(endRecord != null){
			DataCollectionQueue.enqueue(activity, endRecord);
		}
		if(startRecord != null){
			DataCollectionQueue.enqueue(activity, startRecord);
		}
		if(sendRecord != null){
			DataCollectionQueue.enqueue(activity, sendRecord);
		}
		// Records are queued first and then submitted in a single task.
		SubmitDataTask submitData = new SubmitDataTask(activity);
		submitData.execute(new String[]{});			
		
		callBack.doCallBack();
	}
	
	/**
	 * Prefers the stored SMS number. If none is stored, it fetches a guid with optype "208", which
	 * can save the numbers from the response, and then re-reads the store. The result may still be
	 * blank.
	 */
	private String resolveSsn(){
		String ssn = PrefsStore.getSmsNumber(activity);
		if(StringUtils.isNotBlank(ssn)){
			Logger.logInfo("ResetPwdTask", "ssn=" + ssn);
			return ssn;
		}else{
			GuidService.fetchGuid(activity, "208");	
			ssn = PrefsStore.getSmsNumber(activity);
			return ssn;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((String)result);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return sendResetSms();
	}
}
