/*
 * Process-wide login state held in static fields: tasks, dialogs and callbacks read and write them
 * instead of passing values, chiefly resultCode as the outcome of the last step and resultMsg as
 * its text. Helpers reset this state before a new attempt, classify the current code, and show or
 * hide the shared progress dialog.
 */
package com.quararex.woa;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import java.util.Date;

/**
 * 保存当前程序状态的类。
 */
public class AppState {

	public static int resultCode = -1;
	public static String resultMsg = (String) WoaConstants.errorMessages.get(-10801001);
	public static boolean needVerifyCode = false;

	public static boolean showProgress = true;
	public static boolean loginInProgress = false;
	public static boolean autoLogin = true;
	public static String appId = "1";
	public static String userName = "";
	public static String password = "";
	// SDK根目录
	public static String appRoot = null;
	// 服务器下发的会话ID
	public static String sessionId = null;
	public static String loginName = "";
	public static boolean showCountrySpinner = true;
	public static String[] eCardPositions = null;

	public static String eKeyPositions = null;
	public static String eKeyChallenge = null;

	public static String verifyCode = "";

	// 自定义参数值
	public static String extParamIn = null;
	public static String extParamOut = null;

	public static Handler mainHandler = new Handler();
	public static Date expireTime = null;

	// 保存登录发起时间
	public static Date startTime = new Date();

	public static Boolean isECardLogin = false;
	public static Boolean isEKeyLogin = false;

	public static int operationCode = 0;

	/**
	 * Posts a ProgressDialogTask to mainHandler, so the dialog is built on that handler's thread,
	 * not the caller's.
	 */
	public static void showProgressMessage(final Context dialogActivity, String message) {
		mainHandler.post(new ProgressDialogTask(dialogActivity, message));
	}

	static ProgressDialog progressDialog;
	public static void dismissProgress() {

		// Exceptions are swallowed, so calling this before any dialog was stored in progressDialog
		// does nothing.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
		
	}

	public static boolean isLoggedIn(Context context) {
		// Logged in means the stored "loginstat" value is not blank.
		return StringUtils.isNotBlank(PrefsStore.getString(context, "loginstat"));

	}

	public static boolean hasLocalCredentials(Context context) {
		return StringUtils.isNotBlank(PrefsStore.getString(context, "locMobile"))
				&& StringUtils.isNotBlank(PrefsStore.getString(context,
						"loginMobile"));
	}

	/**
	 * Clears per-attempt fields and restarts startTime, from which the login duration is later
	 * measured.
	 */
	public static void resetLoginState() {
		loginName = "";
		loginInProgress = false;
		verifyCode = "";
		startTime = new Date();
		isECardLogin = false;
		isEKeyLogin = false;
		showCountrySpinner = true;
	}

	public static void resetResultCode() {
		resultCode = -10801001;
		resultMsg = (String) WoaConstants.errorMessages
				.get(-10801001);
	}

	private static boolean initialized = false;

	/**
	 * When not yet initialized, this also leaves -10801099 in resultCode for the caller to report.
	 */
	public static boolean checkInitialized() {
		if (initialized) {
			return true;
		} else {
			resultCode = -10801099;
			return false;
		}
	}

	public static void markInitialized() {
		initialized = true;
	}

	public static boolean isVerifyError() {
		return (resultCode == -10801603);
	}

	/**
	 * Any code from -10801303 through -10801307 counts as a network failure.
	 */
	public static boolean isNetworkFailure() {
		return ((resultCode == -10801303)
				|| (resultCode == -10801304)
				|| (resultCode == -10801305)
				|| (resultCode == -10801306) || (resultCode == -10801307));
	}
	public static String   sndaId = "";
	public static String   lastReportedSessionId = "";
	public static String   errorResponse = "";
}
