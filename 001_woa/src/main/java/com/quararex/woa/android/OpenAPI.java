/*
 * Exposes the SDK's static entry points. Each call checks its callback and context, writes its
 * inputs into the shared static fields of AppState, and then starts a task with execute(), shows a
 * dialog, or answers at once through the caller's CallBack. Results are not returned directly:
 * callers read them afterwards through getStatus, getStatusText, getSessionId, getExtParamOut and
 * the other getters, which read AppState or PrefsStore. init must run first, because most entry
 * points stop early when AppState reports the SDK uninitialized, calling back where they have a
 * callback. Startup, feedback, failed automatic logins, cleared login data and new session ids
 * each become a ReportRecord handed to DataCollectionQueue.enqueueAndSubmit.
 */
package com.quararex.woa.android;

import android.app.Activity;
import android.content.Context;

import com.quararex.woa.AppState;
import com.quararex.woa.AutoLoginTask;
import com.quararex.woa.BackgroundInitTask;
import com.quararex.woa.CountryCode;
import com.quararex.woa.CountryCodeUtil;
import com.quararex.woa.CustomMobileLoginTask;
import com.quararex.woa.DataCollectionQueue;
import com.quararex.woa.DeviceInfo;
import com.quararex.woa.FastLoginCallBack;
import com.quararex.woa.GetMobileNumTask;
import com.quararex.woa.LoginFeedBackPopTask;
import com.quararex.woa.LoginTask;
import com.quararex.woa.Logger;
import com.quararex.woa.MobileLoginTask;
import com.quararex.woa.PreMobileLoginTask;
import com.quararex.woa.PrefsStore;
import com.quararex.woa.PtLoginService;
import com.quararex.woa.RelateMobileTask;
import com.quararex.woa.ReportRecord;
import com.quararex.woa.ResetPwdTask;
import com.quararex.woa.SdkConfig;
import com.quararex.woa.StringUtils;
import com.quararex.woa.UiDispatcher;
import com.quararex.woa.UserNameExistTask;
import com.quararex.woa.UsernameRegisterTask;
import com.quararex.woa.WoaConstants;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so all callers share one set of AppState fields, and a new call
 * overwrites values an earlier call stored there.
 */
public class OpenAPI {

	/**
	 * 此方法用于初始化SDK，建议在外部程序启动时调用。该方法与其它方法是异步执行的。
	 * <p>
	 * 只有第一次调用init时有效，后面再次调用init时直接返回。
	 * 
	 * @param context
	 *            一般传入当前Activity的实例（只要是当前外部程序的Context实例即可，如Activity实例，或者Activity.getApplication）。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param pathroot
	 *            SDK根目录，一般应将该SDK独立于外部程序的根目录放到SD卡上，也可以使用内部存储空间。如：SD卡上的/data/data/com.quararex.sask目录。
	 * @param username
	 *            用户注册的用户名。
	 */
	public static void init(Context context, String appid, String pathroot,
			String username) {
		// Delegates to the full overload with a null callback; the full overload's body never
		// calls the callback, so the two behave the same.
		init(null, context, appid, pathroot, username);
	}

	/**
	 * Only the first call does any work. Later calls return before appid, pathroot or username are
	 * stored, so values passed to a second init are dropped even if they differ from the first.
	 */
	public static void init(CallBack callBack, Context context, String appid,
			String pathroot, String username) {
		if (AppState.checkInitialized()) {
			return;
		}
		// The mark is set before the fields are stored and the background task is started, and the
		// check above is the only test that later calls pass through.
		AppState.markInitialized();

		AppState.appId = appid;
		AppState.appRoot = pathroot;
		AppState.userName = username;

		BackgroundInitTask bgtask = new BackgroundInitTask(context);
		bgtask.execute();
		// The startup report uses event code 10, status "0" and zeros for every time and result
		// field. 10 is also one of the operation codes for which loginFeedBack sends nothing.
		ReportRecord rd = new ReportRecord(context, 10, "0", 0, 0, 0, 0);
		DataCollectionQueue.enqueueAndSubmit(context, rd);
	}

	/**
	 * 提示是否对登录行为有反馈，比如是否遇到问题。
	 * 
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param content
	 *            反馈内容，目前暂时没用。
	 * @param isSufficient
	 *            是否足够了。true表示足够了，false表示不够。目前返回false即可。
	 */
	public static void loginFeedBack(Context context, String content,
			boolean isSufficient) {
		// Before init nothing happens here, not even the dismissed flag below.
		if (!AppState.checkInitialized()) {
			return;
		}

		// The flag is set before operation code or session are checked, so it is set even when
		// nothing is reported.
		LoginFeedBackPopTask.dismissed = true;

		// These operation code values never produce a feedback report from this method. Any other
		// value reports only when a session id exists.
		switch (AppState.operationCode) {
		case 10:
		case 21:
		case 25:
		case 70:
		case 80:
		case 90:
			break;
		default:
			// getSessionId is not a pure read here. With a new id it queues its own report and
			// updates lastReportedSessionId before the feedback report below.
			if (StringUtils.isBlank(getSessionId(context))) {
				return;
			}

			// The end time is taken only after the session check, so the time spent inside
			// getSessionId is counted in the span.
			Date endTime = new Date();

			// Elapsed milliseconds since AppState.startTime; for example, a start of 1,000,000 and
			// a current time of 1,004,500 give a span of 4,500.
			long timeSpan = endTime.getTime() - AppState.startTime.getTime();

			// The feedback record carries the current operation code, status "199", the start time
			// and the span, with 0 in the result field.
			ReportRecord rd = new ReportRecord(context, AppState.operationCode,
					"199", AppState.startTime.getTime(), 0, timeSpan, 0);
			DataCollectionQueue.enqueueAndSubmit(context, rd);
			break;
		}
	}

	/**
	 * 此方法用于预取短信验证码用户的手机号码，外部程序可根据返回的手机号码显示出来给用户查看。
	 * 
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param extParamIn
	 *            自定义参数值，随请求发给服务器；服务器返回的值由getExtParamOut取得。
	 */
	public static void preMobileLogin(String appid, Activity context,
			String extParamIn) {
		// There are no init or null checks here; this only records the app id and extParamIn and
		// starts the prefetch.
		AppState.appId = appid;
		AppState.extParamIn = extParamIn;
		// No init check, reset or operation code is applied here, so values left in AppState by an
		// earlier call stay in place while the prefetch runs.
		PreMobileLoginTask preMTask = new PreMobileLoginTask(context);
		preMTask.execute();
	}

	/**
	 * 此方法用于启动服务器获取短信验证码流程，外部程序可根据从回调的CallBack的doCallBack中取到当前操作的状态。
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param cleansession
	 *            是否清除旧的sessionId。 如果不清除，则使用上次返回的sessionId即可（如果外部程序有保存）。
	 *            这样的话，有可能会找不到用户的现有盛大通行证。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param extParamIn
	 *            自定义参数值，随请求发给服务器；服务器返回的值由getExtParamOut取得。
	 */
	public static void mobileLogin(CallBack callBack, String appid,
			boolean cleansession, Activity context, String extParamIn) {
		// With no callback there is no way to report back, so the failure is only stored in
		// resultCode for getStatus to read.
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		// A null context still reports through the callback, using the same code as a missing
		// callback.
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}
		// When init has not run, the callback fires without any change to resultCode, so the
		// caller sees whatever status was last stored.
		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}
		// Both resets run before this call writes its own values, so none of the values written
		// below are cleared by them.
		AppState.resetLoginState();
		AppState.resetResultCode();

		AppState.operationCode = 30;
		AppState.appId = appid;
		// The cleansession argument is stored in showProgress; no separate session flag is kept by
		// this method.
		AppState.showProgress = cleansession;
		// sessionId is cleared before the task starts, so getSessionId returns null until
		// something stores a new id.
		AppState.sessionId = null;
		Logger.logInfo("OpenAPI",
				"AppState.sessionId = " + AppState.sessionId);

		AppState.extParamIn = extParamIn;
		MobileLoginTask mobileLoginTask = new MobileLoginTask(callBack, context);
		mobileLoginTask.execute();
	}

	/**
	 * 此方法与mobileLogin方法的作用基本相同，但由自定义界面来实现手机号码的输入，而不是系统界面。<br/>
	 * 使用此方法发送短信验证码前，外部程序可以先使用
	 * {@link com.quararex.woa.android.OpenAPI#getCountryCodes
	 * OpenAPI.getCountryCodes}方法来获取国家代码及名称列表，供用户选择。
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param cleansession
	 *            是否清除旧的sessionId。 如果不清除，则使用上次返回的sessionId即可（如果外部程序有保存）。
	 *            这样的话，有可能会找不到用户的现有盛大通行证。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param pathroot
	 *            SDK根目录，一般应将该SDK独立于外部程序的根目录放到SD卡上，也可以使用内部存储空间。如：SD卡上的/data/data/com.quararex.sask目录。
	 */
	public static void customMobileLogin(CallBack callBack, String appid,
			boolean cleansession, Activity context, String pathroot) {

		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}

		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}
		AppState.resetLoginState();
		AppState.resetResultCode();
		// fastLogin leaves the operation code at 15, so a custom mobile login that follows it keeps
		// that value instead of switching to 60.
		if (AppState.operationCode != 15) {
			AppState.operationCode = 60;
		}
		AppState.appId = appid;
		// loginName is emptied here, while the overload below copies the caller's loginname
		// instead.
		AppState.loginName = "";
		// This overload puts cleansession in showCountrySpinner and always sets showProgress to
		// true; the overload below does the reverse, always setting the spinner flag and taking
		// showProgress from cleansession.
		AppState.showCountrySpinner = cleansession;
		AppState.showProgress = true;
		AppState.sessionId = null;
		Logger.logInfo("OpenAPI",
				"AppState.sessionId = " + AppState.sessionId);

		PrefsStore.prepare(context);
		// No task is started here; the dialog receives the callback and context and carries the
		// flow on from this point.
		CountryCodeUtil.showMobileInputDialog(callBack, context);

	}

	/**
	 * 此方法与mobileLogin方法的作用基本相同，但由自定义界面来实现手机号码的显示。<br/>
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param loginname
	 *            用户已登录的手机号。（或者是问号&&多个国家码，如null,125125215，或者12345212，12345,125&&212,11221）
	 *            采用的分隔符是&&,(外部应用间有约定)，如果仅一个，等于原方法。如果是多个，以&&分割，第一个是本地验证码对应的，后面是远程验证码对应的
	 * @param cleansession
	 *            是否清除旧的sessionId。 如果不清除，则使用上次返回的sessionId即可（如果外部程序有保存）。
	 *            这样的话，有可能会找不到用户的现有盛大通行证。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param pathroot
	 *            SDK根目录，一般应将该SDK独立于外部程序的根目录放到SD卡上，也可以使用内部存储空间。如：SD卡上的/data/data/com.quararex.sask目录。
	 */
	public static void customMobileLogin(CallBack callBack, String appid,
			String loginname, boolean cleansession, Activity context,
			String pathroot) {

		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}

		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}
		AppState.resetLoginState();
		AppState.resetResultCode();
		// Same rule as the overload above: an operation code of 15 left by fastLogin is kept
		// rather than replaced by 60.
		if (AppState.operationCode != 15) {
			AppState.operationCode = 60;
		}
		AppState.appId = appid;

		// The value is stored unsplit. Per the parameter doc it may hold several entries joined by
		// &&, and any splitting is left to the code that reads loginName.
		AppState.loginName = loginname;
		AppState.showCountrySpinner = true;
		AppState.showProgress = cleansession;
		AppState.sessionId = null;
		Logger.logInfo("OpenAPI",
				"AppState.sessionId = " + AppState.sessionId);
		PrefsStore.prepare(context);
		// Unlike the overload above, this one starts CustomMobileLoginTask directly instead of
		// showing the input dialog.
		CustomMobileLoginTask cmlogin = new CustomMobileLoginTask(callBack,
				context);
		cmlogin.execute();
	}

	/**
	 * 获取国家代码及名称列表。
	 * 
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @return 返回一个Map，key为国家代码，value为国家名称。
	 */
	public static Map getCountryCodes(Context context) {
		// LinkedHashMap keeps the order of the list from SdkConfig, and a null list yields an
		// empty map rather than null. If a code appears twice, the later name replaces the earlier
		// one, but the entry keeps the position of its first insertion.
		Map countryCodes = new LinkedHashMap(0);
		List<CountryCode> ccs = SdkConfig.getCountryCodes(context);
		if (ccs != null) {
			for (CountryCode cc : ccs) {
				countryCodes.put(cc.getCode(), cc.getName());
			}
		}
		return countryCodes;
	}

	/**
	 * 发送通用验证码到服务器。 发送此验证码后，服务器会返回最新的状态，如果不成功，可再次发送，反复调用此方法即可。<br/>
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param verifycode
	 *            用户输入的验证码。
	 * @param context
	 *            一般传入当前Activity的实例。
	 */
	public static void validateCodeLogin(CallBack callBack, String verifycode,
			Activity context) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}

		// There is no init check and no resetLoginState here. The operation code and other state
		// left by the preceding custom mobile login stay in place, and only the result code is
		// cleared.
		AppState.resetResultCode();

		// This runs the same task class as customMobileLogin; the fields set here are what tell
		// the two calls apart.
		AppState.loginInProgress = true;
		// The user's code reaches the task through verifyCode.
		AppState.verifyCode = verifycode;
		AppState.needVerifyCode = true;
		AppState.sessionId = null;
		Logger.logInfo("OpenAPI",
				"AppState.sessionId = " + AppState.sessionId);
		CustomMobileLoginTask cmlt = new CustomMobileLoginTask(callBack,
				context);
		cmlt.execute();
	}

	/**
	 * 此方法用于启动自动登录程序，自动登录的信息是从登录信息存贮文件中读出的。
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param cleansession
	 *            是否清除旧的sessionId。 如果不清除，则使用上次返回的sessionId即可（如果外部程序有保存）。
	 *            这样的话，有可能会找不到用户的现有盛大通行证。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param extParamIn
	 *            自定义参数值，随请求发给服务器；服务器返回的值由getExtParamOut取得。
	 */
	public static void autoLogin(CallBack callBack, String appid,
			boolean cleansession, Activity context, String extParamIn) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}
		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}
		AppState.resetLoginState();
		AppState.resetResultCode();
		// 40 is replaced by 402 or 401 in the first two branches below, so only the failure branch
		// reports with 40.
		AppState.operationCode = 40;

		AppState.appId = appid;
		AppState.sessionId = null;
		AppState.showProgress = cleansession;
		AppState.extParamIn = extParamIn;
		PrefsStore.prepare(context);
		// The order matters. An existing login is reused first (operation code 402, no account or
		// password given). Stored credentials come next (operation code 401). Only when neither
		// exists does the call fail at once.
		if (AppState.isLoggedIn(context)) {
			AppState.operationCode = 402;
			// autoLogin is set to true only on the existing-login branch; the stored-credentials
			// branch leaves it as the resets left it.
			AppState.autoLogin = true;
			PtLoginService service = new PtLoginService(context, null, null);
			LoginTask lt = new LoginTask(callBack, context, service);
			lt.execute();
		} else if (AppState.hasLocalCredentials(context)) {
			AppState.operationCode = 401;
			AutoLoginTask alt = new AutoLoginTask(callBack, context);
			alt.execute();
		} else {
			// Without stored credentials, the result code depends only on whether the network is
			// available: one code when it is and another when it is not.
			if (PrefsStore.isNetworkAvailable(context)) {
				AppState.resultCode = -10801025;
			} else {
				AppState.resultCode = -10801005;
			}
			// The callback runs before the report is queued, so the caller is told of the failure
			// before it is recorded.
			callBack.doCallBack();
			// 40 equals the operation code set above; this record carries the current time and the
			// failure code.
			ReportRecord rd = new ReportRecord(context, 40, "0",
					System.currentTimeMillis(), AppState.resultCode, 0, 0);
			DataCollectionQueue.enqueueAndSubmit(context, rd);
		}
	}

	/**
	 * 此方法用于启动快捷登录程序。
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param cleansession
	 *            是否清除旧的sessionId。 如果不清除，则使用上次返回的sessionId即可（如果外部程序有保存）。
	 *            这样的话，有可能会找不到用户的现有盛大通行证。
	 * @param retry
	 *            是否开启失败重试(0为不重试,1为重试).
	 * @param quickCloseUI
	 *            是否关闭登录等待界面。
	 * @param hasmulti
	 *            是否支持多手机号码登录。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param extParamIn
	 *            自定义参数值，随请求发给服务器；服务器返回的值由getExtParamOut取得。
	 */
	public static void fastLogin(CallBack callBack, String appid,
			boolean cleansession, int retry, boolean quickCloseUI,
			boolean hasmulti, Activity context, String extParamIn) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}
		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}
		AppState.resetLoginState();
		AppState.resetResultCode();
		AppState.operationCode = 15;
		// The wrapper bundles the caller's callback with retry, quickCloseUI and the constant 1.
		// It is the wrapper that is passed to AutoLoginTask and called on the no-credentials path,
		// while the earlier argument, init and network failures call callBack directly.
		FastLoginCallBack flcb = new FastLoginCallBack(context, retry,
				quickCloseUI, callBack, 1);
		AppState.appId = appid;
		AppState.sessionId = null;
		Logger.logInfo("OpenAPI",
				"AppState.sessionId = " + AppState.sessionId);
		AppState.showProgress = cleansession;
		AppState.extParamIn = extParamIn;
		// hasmulti goes into showCountrySpinner, the same field the custom mobile login methods
		// set.
		AppState.showCountrySpinner = hasmulti;
		PrefsStore.prepare(context);
		// A blank network state (no network) ends here, before local credentials are checked.
		String networkType = DeviceInfo.getNetworkType(context);
		if (StringUtils.isBlank(networkType)) {
			AppState.resultCode = -10801303;
			callBack.doCallBack();
			return;
		}
		// Unlike autoLogin, fastLogin does not check isLoggedIn first; it goes straight to the
		// stored credentials.
		if (AppState.hasLocalCredentials(context)) {
			AutoLoginTask autoLoginTask = new AutoLoginTask(flcb, context);
			autoLoginTask.execute();
		} else {
			// Same pair of result codes as autoLogin, but unlike autoLogin this path queues no
			// report.
			if (PrefsStore.isNetworkAvailable(context)) {
				AppState.resultCode = -10801025;
			} else {
				AppState.resultCode = -10801005;
			}
			flcb.doCallBack();
		}
	}

	/**
	 * 此方法用于启动密码登录程序。如果不是第一次，则弹出密码界面。
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param extParamIn
	 *            自定义参数值，随请求发给服务器；服务器返回的值由getExtParamOut取得。
	 */
	public static void pwdLogin(CallBack callBack, String appid,
			Activity context, String extParamIn) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}
		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}
		AppState.resetLoginState();
		AppState.resetResultCode();
		AppState.operationCode = 50;

		AppState.appId = appid;
		AppState.sessionId = null;
		Logger.logInfo("OpenAPI",
				"AppState.sessionId = " + AppState.sessionId);
		// showProgress and autoLogin are fixed to true, because this overload has no cleansession
		// or savecredential parameters.
		AppState.showProgress = true;
		AppState.extParamIn = extParamIn;
		AppState.autoLogin = true;
		PrefsStore.prepare(context);
		// The dialog receives extParamIn directly as well as through AppState.extParamIn, which
		// was set above.
		UiDispatcher.showDialog(callBack, context, extParamIn);
	}

	/**
	 * 此方法用于启动密码登录程序。
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param sdaccount
	 *            盛大通行证帐号。
	 * @param pwd
	 *            盛大通行证密码。
	 * @param savecredential
	 *            是否允许保存登录状态。
	 * @param cleansession
	 *            是否清除旧的sessionId。 如果不清除，则使用上次返回的sessionId即可（如果外部程序有保存）。
	 *            这样的话，有可能会找不到用户的现有盛大通行证。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param extParamIn
	 *            自定义参数值，随请求发给服务器；服务器返回的值由getExtParamOut取得。
	 */
	public static void pwdLogin(CallBack callBack, String appid,
			String sdaccount, String pwd, boolean savecredential,
			boolean cleansession, Activity context, String extParamIn) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}
		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}
		AppState.resetLoginState();
		AppState.resetResultCode();
		AppState.operationCode = 50;

		AppState.appId = appid;
		AppState.sessionId = null;
		Logger.logInfo("OpenAPI",
				"AppState.sessionId = " + AppState.sessionId);
		AppState.showProgress = cleansession;
		AppState.extParamIn = extParamIn;
		// savecredential is stored in AppState.autoLogin, the field that autoLogin sets on its
		// existing-login branch.
		AppState.autoLogin = savecredential;
		PrefsStore.prepare(context);

		// The account and password go to the two-string PtLoginService constructor; eCardLogin and
		// eKeyLogin use the array and single-string constructors instead.
		PtLoginService service = new PtLoginService(context, sdaccount, pwd);
		LoginTask lot = new LoginTask(callBack, context, service);
		lot.execute();
	}

	/**
	 * Skips the init check, the state resets and the operation code that the other logins apply.
	 * It only raises isECardLogin and passes the card values to a PtLoginService built from the
	 * array.
	 */
	public static void eCardLogin(CallBack callBack, String[] sdcards,
			Activity context) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}

		AppState.isECardLogin = true;
		PtLoginService service = new PtLoginService(context, sdcards);
		LoginTask lot = new LoginTask(callBack, context, service);
		lot.execute();
	}

	/**
	 * Same shape as eCardLogin, but with one string value and the isEKeyLogin flag.
	 */
	public static void eKeyLogin(CallBack callBack, String otp, Activity context) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}

		AppState.isEKeyLogin = true;
		PtLoginService service = new PtLoginService(context, otp);
		LoginTask lot = new LoginTask(callBack, context, service);
		lot.execute();
	}

	/**
	 * 修改密码。 通过短信验证码来确认是本人操作。
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param verifycode
	 *            输入的验证码。
	 * @param cleansession
	 *            是否清除旧的sessionId。 如果不清除，则使用上次返回的sessionId即可（如果外部程序有保存）。
	 *            这样的话，有可能会找不到用户的现有盛大通行证。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param pathroot
	 *            SDK根目录，一般应将该SDK独立于外部程序的根目录放到SD卡上，也可以使用内部存储空间。如：SD卡上的/data/data/com.quararex.sask目录。
	 */
	public static void resetPwd(CallBack callBack, String appid,
			String verifycode, boolean cleansession, Activity context,
			String pathroot) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}
		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}

		// The device id is read before the login state is reset. A missing id therefore fails with
		// its own code while the earlier state and operation code are still intact.
		String deviceid = PrefsStore.getDeviceId(context);
		if (StringUtils.isBlank(deviceid)) {
			AppState.resultCode = -10801104;
			callBack.doCallBack();
			return;
		}
		AppState.resetLoginState();
		AppState.resetResultCode();

		AppState.operationCode = 70;
		AppState.appId = appid;
		AppState.showProgress = cleansession;
		// deviceid fills the slot where resetPwdByUserId passes a user id; both calls use the same
		// ResetPwdTask constructor.
		ResetPwdTask resetPwdTask = new ResetPwdTask(callBack, context, deviceid,
				verifycode);
		resetPwdTask.execute();

	}

	/**
	 * 根据用户Id，修改密码。 通过短信验证码来确认是本人操作。
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param userid
	 *            用户Id。
	 * @param verifycode
	 *            输入的验证码。
	 * @param cleansession
	 *            是否清除旧的sessionId。 如果不清除，则使用上次返回的sessionId即可（如果外部程序有保存）。
	 *            这样的话，有可能会找不到用户的现有盛大通行证。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param pathroot
	 *            SDK根目录，一般应将该SDK独立于外部程序的根目录放到SD卡上，也可以使用内部存储空间。如：SD卡上的/data/data/com.quararex.sask目录。
	 */
	public static void resetPwdByUserId(CallBack callBack, String appid,
			String userid, String verifycode, boolean cleansession,
			Activity context, String pathroot) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}
		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}

		// Unlike resetPwd, there is no device id check here, and userid reaches the task exactly
		// as given, even if it is blank.
		AppState.resetLoginState();
		AppState.resetResultCode();

		AppState.operationCode = 70;
		AppState.appId = appid;
		AppState.showProgress = cleansession;
		ResetPwdTask resetPwdTask = new ResetPwdTask(callBack, context, userid,
				verifycode);
		resetPwdTask.execute();

	}

	/**
	 * 此方法用于获取设备ID。如果本地没有设备ID，则会去服务器获取。<br/>
	 * 调用方法前应先进行{@link com.quararex.woa.android.OpenAPI#init OpenAPI.init}。
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param cleansession
	 *            是否清除旧的sessionId。 如果不清除，则使用上次返回的sessionId即可（如果外部程序有保存）。
	 *            这样的话，有可能会找不到用户的现有盛大通行证。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param pathroot
	 *            SDK根目录，一般应将该SDK独立于外部程序的根目录放到SD卡上，也可以使用内部存储空间。如：SD卡上的/data/data/com.quararex.sask目录。
	 */
	public static void getDeviceId(CallBack callBack, String appid,
			boolean cleansession, Activity context, String pathroot) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}
		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}

		AppState.resetLoginState();
		AppState.resetResultCode();

		AppState.operationCode = 90;
		AppState.appId = appid;
		AppState.showProgress = cleansession;
		// A stored id ends the call with status 0 and no task; only a blank id starts
		// GetMobileNumTask.
		String deviceid = PrefsStore.getDeviceId(context);
		if (!StringUtils.isBlank(deviceid)) {
			// 0 is written explicitly even though resetResultCode has just run, so a success here
			// does not depend on the value that reset leaves.
			AppState.resultCode = 0;
			callBack.doCallBack();
		} else {
			GetMobileNumTask getMobileNumTask = new GetMobileNumTask(callBack, context);
			getMobileNumTask.execute();
		}
	}

	/**
	 * 此方法不涉及到CallBack。它用于清除登录信息存储文件。
	 * 
	 * @param context
	 *            一般传入当前Activity的实例。
	 */
	public static void clearAutoLoginData(Context context) {
		if (!AppState.checkInitialized()) {
			return;
		}
		// The login status must be read before the data is cleared, because the report describes
		// the state before clearing: result 0 if there was a login, -1 if there was not.
		boolean islogin = AppState.isLoggedIn(context);
		PrefsStore.clearLoginData(context);

		int rc = 0;
		if (!islogin) {
			rc = -1;
		}
		ReportRecord rd = new ReportRecord(context, 65, "0",
				System.currentTimeMillis(), rc, 0, 0);
		DataCollectionQueue.enqueueAndSubmit(context, rd);
		return;
	}

	/**
	 * 关联用户的手机号。<br/>
	 * 调用此方法前应保证用户已经获取到了短信验证码，否则会出错。
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param smsCode
	 *            用户从手机收到的短信验证码，要与程序获取到的一致，否则会验证出错。
	 * @param cleansession
	 *            是否清除旧的sessionId。 如果不清除，则使用上次返回的sessionId即可（如果外部程序有保存）。
	 *            这样的话，有可能会找不到用户的现有盛大通行证。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param pathroot
	 *            SDK根目录，一般应将该SDK独立于外部程序的根目录放到SD卡上，也可以使用内部存储空间。如：SD卡上的/data/data/com.quararex.sask目录。
	 */
	public static void relateUserMobile(CallBack callBack, String appid,
			String smsCode, boolean cleansession, Activity context,
			String pathroot) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}

		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}
		AppState.resetLoginState();
		AppState.resetResultCode();

		AppState.operationCode = 80;
		AppState.appId = appid;
		AppState.showProgress = cleansession;
		// smsCode is handed to the task as an argument, not through AppState the way
		// validateCodeLogin passes verifyCode.
		RelateMobileTask rt = new RelateMobileTask(callBack, context, smsCode);
		rt.execute();

	}

	/**
	 * 从内存中返回sessionId，随时可取，第一次可能是null。 其它方法都需要用到sessionId。
	 * 
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @return sessionId。
	 */
	public static String getSessionId(Context context) {
		Logger.logInfo("OpenAPI", "获取 sessionId");
		// Each distinct non-blank id is reported once. A first call with id A queues a report and
		// records A; later calls with A queue nothing; a switch to id B queues another. Null or
		// blank ids return with no report.
		if (!StringUtils.isBlank(AppState.sessionId)) {
			if (!AppState.sessionId.equals(AppState.lastReportedSessionId)) {
				AppState.lastReportedSessionId = AppState.sessionId;

				// The session report uses status "160" and the current operation code, with zeros
				// in the time and result fields.
				ReportRecord rd = new ReportRecord(context,
						AppState.operationCode, "160", 0, 0, 0, 0);
				DataCollectionQueue.enqueueAndSubmit(context, rd);
			}
		}
		return AppState.sessionId;
	}

	public static String getEKeyChallenge() {
		return AppState.eKeyChallenge;
	}

	public static String getEKeyPos() {
		return AppState.eKeyPositions;
	}

	public static String[] getECardPos() {
		return AppState.eCardPositions;
	}

	/**
	 * 获取设备ID，随时可调用，最终是否有值取决于是否调用了getDeviceId方法。
	 * 
	 * @return 设备ID。
	 */
	public static String getDeviceId(Context context) {
		return PrefsStore.getDeviceId(context);
	}

	public static String getUserId(Context context) {
		// Reads the preference key "pt" and returns whatever PrefsStore gives back when that key
		// is missing.
		return PrefsStore.getString(context, "pt");
	}

	public static int getStatus() {
		// Returns the last stored result code; reading it does not clear it.
		return AppState.resultCode;
	}

	public static String getStatusText() {
		// Codes found in the fixed message table use its text. Any other code falls back to
		// resultMsg, which holds whatever message was last stored there.
		if (WoaConstants.errorMessages.containsKey(AppState.resultCode)) {
			return (String) WoaConstants.errorMessages.get(AppState.resultCode);
		} else {
			return AppState.resultMsg;
		}
	}

	public static String getExtParamOut() {
		return AppState.extParamOut;
	}

	public static String getVersion() {
		return "2.2.6";
	}

	/**
	 * Unlike the login methods, failures here go through the callback's arguments (code, message
	 * from errorMessages, username, extparmIn), and AppState.resultCode is not set for them. A
	 * null callback returns with nothing recorded.
	 */
	public static void userNameRegister(UsernameRegisterCallBack callback,
			String appid, String username, String password, Activity context,
			String extparmIn) {
		if (callback == null) {
			return;
		}
		if (context == null || StringUtils.isBlank(username)
				|| StringUtils.isBlank(password)) {
			callback.doCallBack(-10801023,
					(String) WoaConstants.errorMessages.get(-10801023),
					username, extparmIn);
			return;
		}
		// Arguments are checked before init, so an uninitialized SDK given a blank username
		// reports the argument code, not the init code.
		if (!AppState.checkInitialized()) {
			callback.doCallBack(-10801099,
					(String) WoaConstants.errorMessages.get(-10801099),
					username, extparmIn);
			return;
		}
		// Only the result code is cleared; no login-state reset or operation code is applied.
		AppState.resetResultCode();
		AppState.appId = appid;
		UsernameRegisterTask ut = new UsernameRegisterTask(callback, username,
				password, context, extparmIn);
		ut.execute();
	}

	public static void userNameExists(UsernameExistsCallBack callback,
			String appid, String username, Activity context, String extparmIn) {
		if (callback == null) {
			return;
		}
		// Both the argument failure and the init failure report false for existence, so the
		// callback's false alone does not mean the name is free.
		if (context == null || StringUtils.isBlank(username)) {
			callback.doCallBack(-10801023,
					(String) WoaConstants.errorMessages.get(-10801023),
					username, false, extparmIn);

			return;
		}
		if (!AppState.checkInitialized()) {
			callback.doCallBack(-10801099,
					(String) WoaConstants.errorMessages.get(-10801099),
					username, false, extparmIn);

			return;
		}
		AppState.resetResultCode();
		AppState.appId = appid;
		UserNameExistTask ut = new UserNameExistTask(callback, username,
				context, extparmIn);
		ut.execute();
	}

	/**
	 * 手机自动登录获取uac。
	 * 
	 * @param callBack
	 *            外部程序在此方法执行完后进行的操作，可参考CallBack文档，须继承该类。
	 * @param appid
	 *            企业应用ID,请联系SDK相关人员在统一应用服务器上申请。
	 * @param cleansession
	 *            是否清除旧的sessionId。 如果不清除，则使用上次返回的sessionId即可（如果外部程序有保存）。
	 *            这样的话，有可能会找不到用户的现有盛大通行证。
	 * @param context
	 *            一般传入当前Activity的实例。
	 * @param extParamIn
	 *            自定义参数值，随请求发给服务器；服务器返回的值由getExtParamOut取得。
	 */
	public static void mobileAutoLogin(CallBack callBack, String appid,
			boolean cleansession, Activity context, String extParamIn) {
		if (callBack == null) {
			AppState.resultCode = -10801023;
			return;
		}
		if (context == null) {
			AppState.resultCode = -10801023;
			callBack.doCallBack();
			return;
		}
		if (!AppState.checkInitialized()) {
			callBack.doCallBack();
			return;
		}
		AppState.resetLoginState();
		AppState.resetResultCode();
		// Starts at 401, the code autoLogin uses for its stored-credentials branch. Unlike
		// autoLogin, there is no isLoggedIn branch before the credential check.
		AppState.operationCode = 401;

		AppState.appId = appid;
		AppState.sessionId = null;
		AppState.showProgress = cleansession;
		AppState.extParamIn = extParamIn;
		PrefsStore.prepare(context);
		if (AppState.hasLocalCredentials(context)) {
			AutoLoginTask alt = new AutoLoginTask(callBack, context);
			alt.execute();
		} else {
			if (PrefsStore.isNetworkAvailable(context)) {
				AppState.resultCode = -10801025;
			} else {
				AppState.resultCode = -10801005;
			}
			callBack.doCallBack();
			// The failure report carries 401, matching the operation code set above, together with
			// the current time and the stored result code.
			ReportRecord rd = new ReportRecord(context, 401, "0",
					System.currentTimeMillis(), AppState.resultCode, 0, 0);
			DataCollectionQueue.enqueueAndSubmit(context, rd);
		}
	}

}
