/*
 * Background task that waits a configured delay and then posts a configured number of toasts, five
 * seconds apart. Each toast is sent as a ToastTask to the main handler, and each one also enqueues
 * and submits a report record. The static dismissed flag can stop it: the flag is checked before
 * the wait, after the wait and before each toast.
 */
package com.quararex.woa;

import android.content.Context;
import android.os.AsyncTask;

public class LoginFeedBackPopTask extends AsyncTask{
	/**
	 * Static and shared by all instances. The constructor resets it, so creating a new task
	 * re-arms the popups for any task still running.
	 */
	public static boolean dismissed = false;
	
	Context context;	
	
	public LoginFeedBackPopTask(Context context){
		dismissed = false;
		this.context = context;
	}
	
	protected String runPopups(String... params) {
		if(dismissed){
			Logger.logInfo("LoginFeedBackPopTask", "不需要弹出了");
			return null;
		}
		
		long timeout = SdkConfig.getTimeoutMustLoginFeedback(context);
		try{
			Logger.logInfo("LoginFeedBackPopTask", "sleep " + timeout);
			// An interrupted sleep is ignored, and the task goes on as if the delay had passed.
			Thread.sleep(timeout);
		}catch(Exception e){
			//nothing to do
		}
		if(dismissed){
			Logger.logInfo("LoginFeedBackPopTask", "不需要弹出了");
			return null;
		}
		
		int showTimes = 0;
		int maxShowTimes = SdkConfig.getLoginFeedbackPopTimes(context);
		Logger.logInfo("LoginFeedBackPopTask", "需要弹出次数: " + maxShowTimes);
		// If the configured count is zero or negative, no toast is shown.
		while(showTimes < maxShowTimes){
			if(dismissed){
				Logger.logInfo("LoginFeedBackPopTask", "不需要弹出了");
				return null;
			}
			
			showTimes++;
			Logger.logInfo("LoginFeedBackPopTask", "弹出第 " + showTimes + " 次");
			
			try{
				AppState.mainHandler.post(new ToastTask(this));
				ReportRecord record = new ReportRecord(context, 21, "0", System.currentTimeMillis(), 0, 0, 0);
				DataCollectionQueue.enqueueAndSubmit(context, record);
			}catch(Exception e){
				Logger.logWarnWithError("LoginFeedBackPopTask", "弹出toast出错: ", e);
			}
			
			try{
				Thread.sleep(5000);
			}catch(Exception e){
				//nothing to do
			}
		}
		
		return null;
	}

	@Override
	protected Object doInBackground(Object[] arg0) {
		return runPopups();
	}	
}
