/*
 * Login callback that decides what follows each login attempt by reading AppState.resultCode:
 * success or abort codes finish at once, other failures retry through MobileLoginTask up to
 * maxRetries, then may fall back to the mobile input dialog. Finishing records the attempt's
 * duration for reporting, shows feedback on success and passes control to the next callback.
 */
package com.quararex.woa;

import android.app.Activity;

import com.quararex.woa.android.CallBack;

import java.util.Date;

/**
 * 快速登录的回调。
 */

public class FastLoginCallBack implements CallBack {
	private int maxRetries = 0;
	private boolean showDialog = false;
	private CallBack nextCallBack = null;
	private Activity activity;
	/**
	 * Mode 1 or 2 allows retries; any other mode finishes on the first failure.
	 */
	private int loginMode = 1;
	private int retryCount=0;

	public FastLoginCallBack(Activity activity, int maxRetries,
			boolean showDialog, CallBack nextCB,
			int loginMode) {
		this.maxRetries = maxRetries;
		this.showDialog = showDialog;
		this.nextCallBack = nextCB;
		this.loginMode = loginMode;
		retryCount = 0;
		this.activity = activity;
	}

	public void doCallBack() {
		String logStr = " FastLoginCallBack.doCallBack(), errCode = "
				+ AppState.resultCode + ", nowCallLogin: "
				+ loginMode;
		Logger.logInfo("FastLoginCallBack", logStr);

		// 0. 如果登陆成功，则直接回调
		if (AppState.resultCode == 0) {
			doRealCallBack();
			return;
		}
		// 1. 如果用户放弃登陆等情况，则直接回调
		if (AppState.resultCode == -10801017
				|| AppState.resultCode == -10801030
				|| AppState.resultCode == -10801020
				|| AppState.resultCode == -10801010) {
			doRealCallBack();
			return;
		}

		// 2. 如果登陆失败，则在重试次数内重试
		switch (loginMode) {
		case 1:
		case 2:
			// With maxRetries 2, the first two failures start retries with retryCount 1 and 2; the
			// third falls through. This object is the new task's callback, so its result comes
			// back here.
			if (maxRetries > 0 && maxRetries > retryCount) {
				retryCount++;
				loginMode = 2;
				MobileLoginTask mt = new MobileLoginTask(
						this, activity);
				mt.execute();
				return;
			}
			// 3. 最后，如果需要显示登陆对话框，则显示
			if (showDialog) {
				// The input dialog is shown and reports back here once it ends. Without progress UI,
				// -10801101 is reported instead.
				if (AppState.showProgress) {
					CountryCodeUtil.showMobileInputDialog(this, activity);
					return;
				} else {
					AppState.resultCode = -10801101;
				}
				doRealCallBack();
				return;
			}
			// 4. 结束登录流程
			doRealCallBack();
			return;
		default:
			doRealCallBack();
			return;
		}
	}

	private void doRealCallBack() {
		String logStr = " FastLoginCallBack.doRealCallBack(), errCode = "
				+ AppState.resultCode;
		Logger.logInfo("FastLoginCallBack", logStr);
		
	
		// Duration runs from AppState.startTime, which resetLoginState sets, to now.
		long duringTime = (new Date().getTime() - AppState.startTime.getTime());
		ReportRecord rr = new ReportRecord(activity,
				15, "0", AppState.startTime
						.getTime(), AppState.resultCode, duringTime, 0);
		DataCollectionQueue.enqueue(activity, rr);
		new SubmitDataTask(activity).execute();

		if (AppState.resultCode == 0) // 登录成功时执行
			new LoginFeedBackPopTask(activity).execute();
		
		if (nextCallBack != null) {
			// 登录成功和失败时都执行
			nextCallBack.doCallBack();

		}
	}
}
