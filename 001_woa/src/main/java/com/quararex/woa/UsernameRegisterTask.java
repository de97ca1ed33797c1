/*
 * Registers a username and password in the background and reports the outcome on the UI thread.
 * doInBackground checks the inputs, takes RateLimiter, fetches a guid and its key, then sends both
 * credentials encrypted with that key. onPostExecute releases the limiter, queues the timing
 * records and submits them, then calls the callback. The outcome travels in AppState.resultCode,
 * not in the return value, which is null on every path.
 */
package com.quararex.woa;

import android.app.Activity;
import android.os.AsyncTask;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.UsernameRegisterCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class UsernameRegisterTask extends AsyncTask {
	
	private UsernameRegisterCallBack callBack;
	private String username;
	private String password;
	private Activity activity;
	private long startTime = 0;
	// Whether this task holds the limiter; only the holder resets it.
	private boolean acquired = false;
	
	private ReportRecord resultRecord = null;
	private ReportRecord guidRecord = null;
	private ReportRecord registerRecord = null;

	public UsernameRegisterTask(UsernameRegisterCallBack callBack, String username,
			String password, Activity activity, String nickName) {
		this.callBack = callBack;
		this.username = username;
		this.password = password;
		this.activity = activity;
		// The total cost in onRegisterResult is measured from construction, so any wait before
		// execute is included.
		this.startTime = System.currentTimeMillis();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return registerInBackground();
	}

	protected String registerInBackground(String... params) {
		if (this.callBack == null || this.activity == null || StringUtils.isBlank(username)
				|| StringUtils.isBlank(password)) {
			// A missing callback, activity, username or password returns before RateLimiter is
			// touched, so acquired stays false and nothing is reset later.
			AppState.resultCode = -10801023;
			return null;
		}

		acquired = RateLimiter.tryAcquire();
		if (!acquired) {
			AppState.resultCode = -10801019;
			return null;
		}
		
		long startGuidTime = 0;
		long endGuidTime = 0;
		TimedPair guidValue = null;
		String errorMsg = null;
		int errCode = 0;
			
		startGuidTime = System.currentTimeMillis();
		
		// 获取 guid
		guidValue = GuidService.fetchGuid(activity, "211");

		if (guidValue == null) {
			// A network failure has already set resultCode, which is kept; only other failures get
			// -10801003.
			if(!AppState.isNetworkFailure()) {
				AppState.resultCode = -10801003;
			}
			errCode = AppState.resultCode;
		}
		endGuidTime = System.currentTimeMillis();
		// The guid step is recorded whether it succeeded or not, with errCode 0 on success.
		guidRecord = new ReportRecord(activity, 91, "110", 
				startGuidTime, errCode, endGuidTime - startGuidTime, 0);
		
		// Without a guid there is no key, so the request is skipped and registerRecord stays null.
		if (guidValue == null) {
			return errorMsg;
		}
		
		Logger.logInfo("UserNameRegisterTask", "获取GUID成功");
		
		long startRegisterTime = System.currentTimeMillis();
		sendRegisterRequest(guidValue);
		long endRegisterTime = System.currentTimeMillis();
		registerRecord = new ReportRecord(activity, 91, "120", 
				startRegisterTime, AppState.resultCode, endRegisterTime - startRegisterTime, 0);
		
		return errorMsg;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		onRegisterResult((String) result);
	}

	@SuppressWarnings("unchecked")
	protected void onRegisterResult(String errorMsg) {
		// AsyncTask's own onPostExecute does nothing here; everything after it relies on the
		// AppState.resultCode set in the background.
		super.onPostExecute(errorMsg);
		if (acquired) {
			RateLimiter.reset();
		}
		Logger.logInfo("UserNameRegisterTask", "errCode: " + AppState.resultCode);
		long costTime = System.currentTimeMillis() - startTime;
		
		// The step "0" record covers the whole task. guidRecord and registerRecord are null when
		// their step was not reached, and are then skipped.
		resultRecord = new ReportRecord(activity, 91, "0", this.startTime, 
									AppState.resultCode, costTime, 0);
		
		if (this.activity != null) {
			if(resultRecord != null){
				DataCollectionQueue.enqueue(activity, resultRecord);
			}
			
			if(guidRecord != null){
				DataCollectionQueue.enqueue(activity, guidRecord);
			}
			
			if(registerRecord != null){
				DataCollectionQueue.enqueue(activity, registerRecord);
			}
			
			SubmitDataTask submitThread = new SubmitDataTask(this.activity);
			submitThread.execute(new String[0]);
		}

		// For -10256123, the stored guid is cleared through GuidService.clearGuid before the
		// callback runs.
		if (AppState.resultCode == -10256123) {
			GuidService.clearGuid();
		}
		
		if (this.callBack != null) {
			// Reports the code, the OpenAPI status text and the username; the last argument is
			// always null.
			this.callBack.doCallBack(
					AppState.resultCode, 
					OpenAPI.getStatusText(),
					this.username, 
					null);
		}
	}

	private void sendRegisterRequest(TimedPair guidValue) {
		// The pair's value is the cipher password, and its key is sent as the guid parameter.
		String key = guidValue.getValue();

		Logger.logInfo("UserNameRegisterTask", "加密Key: ***");
		String resource = "/woa/username/register.shtm";

		String extParamIn = "";
		
		StringBuilder reqBuilder = new StringBuilder();

		reqBuilder.append("guid=").append(guidValue.getKey());
		// Both credentials go out as uppercase hex from CipherUtil.encrypt, so they need no URL
		// escaping.
		reqBuilder.append("&username=").append(CipherUtil.encrypt(username, key));
		reqBuilder.append("&appId=").append(AppState.appId);
		reqBuilder.append("&password=").append(CipherUtil.encrypt(password, key));
		reqBuilder.append("&clientVersion=").append("2.2.6");
		reqBuilder.append("&endpointOS=").append("android");
		reqBuilder.append("&extParamIn=").append(extParamIn);
		String reqParam = reqBuilder.toString();
		
		String response = null;

		HttpResponse httpResponse = RequestSender.sendRequest(activity, WoaConstants.defaultHosts[0], resource,
				reqParam, Encodings.DEFAULT_CHARSET);

		// Outcomes: no response gives -10801307; a non-zero transport code is copied together with
		// its body; a blank or unparsable body gives -10801306; otherwise resultCode and resultMsg
		// come from the JSON.
		if (httpResponse == null) {
			AppState.resultCode = -10801307;
			return;
		}

		if (httpResponse.getCode() != 0) {
			AppState.resultCode = httpResponse.getCode();
			AppState.errorResponse = httpResponse.getBody();
			return;
		}

		response = httpResponse.getBody();

		if (StringUtils.isNotBlank(response)) {
			try {
				JSONObject jsonObj = new JSONObject(response.trim());

				// If resultMsg is missing, getString throws after resultCode was set, and the
				// catch then overwrites it with -10801306.
				AppState.resultCode = jsonObj.getInt("resultCode");
				AppState.resultMsg = jsonObj.getString("resultMsg");
			} catch (JSONException e) {
				Logger.logWarnWithError("UserNameRegisterTask", "调用接口进行个性化账号注册出错: ", e);
				AppState.resultCode = -10801306;
				AppState.errorResponse = response;
			}
		} else {
			AppState.resultCode = -10801306;
			AppState.errorResponse = response;
		}
	}

}
