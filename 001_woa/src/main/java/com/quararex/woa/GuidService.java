/*
 * Gets a guid and key pair from the server and keeps it in a static cache that expires after a
 * configured timeout. fetchGuid clears the cache and posts a form request, trying at most twice.
 * Each response may also carry SMS numbers, which are saved through PrefsStore, and a server time,
 * which is passed to ReportRecord. Failures are recorded in AppState.resultCode and errorResponse,
 * and the method returns null. getGuid only reads the cache and drops it once it is too old. It
 * never fetches.
 */
package com.quararex.woa;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class GuidService {
	/**
	 * Shared by every caller. It is null until a fetch succeeds, and null again after clearGuid,
	 * after expiry or at the start of each fetchGuid.
	 */
	private static TimedPair cachedGuid = null;
	private static String baseUrl = WoaConstants.defaultHosts[0];
	private static String basePath = "/woa";
	
	public static TimedPair getGuid(Context context){
		expireGuidIfStale(context);
		return cachedGuid;
	}
	
	private static void expireGuidIfStale(Context context){
		if(cachedGuid == null){
			return;
		}else{
			long timeout = SdkConfig.getTimeoutGuid(context);
			long nowtime = System.currentTimeMillis();
			long oldtime = cachedGuid.getCreateTime();
			// Expiry is inclusive. An entry created at 1000 with a 500 ms timeout is dropped at
			// 1500.
			if(nowtime - oldtime >= timeout){
				cachedGuid = null;
			}
		}
	}
	
	public static void clearGuid(){
		cachedGuid = null;
	}

	public static TimedPair fetchGuid(Activity activity, String optype){
		String imsi = PrefsStore.getImsi(activity);
		// The cache is cleared before the request, so a failed fetch leaves no stale pair behind.
		cachedGuid = null;
		
		String requestPath = basePath + "/accquirguid/guid.shtm";
		String requestBody = "";
		// Without an IMSI the request body stays empty, but the request is still sent.
		if(imsi != null){
			requestBody = "ismi=" + imsi;
			requestBody = requestBody + "&smsp=" + MobileService.getSmsServiceCenter(activity);
			requestBody = requestBody + "&spcode=" + SimUtil.getSimOperator(activity);
			requestBody = requestBody + "&appId=" + AppState.appId;
			requestBody = requestBody + "&ostype=a";
			requestBody = requestBody + "&optype=" + optype;
		}
		
		// There are at most two attempts. A blank body or a non-"0" resultCode retries without
		// changing AppState.resultCode, so the code from an earlier step stays in place.
		for(int tryNo = 0; tryNo < 2; tryNo++){
			HttpResponse response = RequestSender.sendRequest(activity, baseUrl, requestPath, requestBody, Encodings.DEFAULT_CHARSET);
			if(response == null){
				AppState.resultCode = -10801307;
				continue;
			}else if(response.getCode() != 0){
				AppState.resultCode = response.getCode();
				AppState.errorResponse = response.getBody();
				continue;
			}else{
				String responseBody = response.getBody();
				if(responseBody == null || responseBody.length() <= 0){
					continue;
				}else{
					try {
						JSONObject jsonObject = new JSONObject(responseBody);
						String resultCode = jsonObject.getString("resultCode");
						
						String ssn = null;
						String ssnlist = "";
						// ssn and ssnlist must both be present. If ssnlist is missing after ssn
						// was read, ssn is reset to null and nothing is saved.
						try{
							ssn = jsonObject.getString("ssn");
							ssnlist = jsonObject.getString("ssnlist");
						}catch(JSONException e){
							ssn = null;
						}
						if(ssn != null){
							PrefsStore.saveSsn(activity, ssn, ssnlist);
						}
						
						// guidtime is optional. When it is missing or invalid, the time offset is
						// simply left unchanged.
						try{
							long serverTime = jsonObject.getLong("guidtime");
							ReportRecord.setTimeOffset(serverTime);
						}catch(Exception e){
							//nothing to do
						}
						
						// A missing resultCode, guid or key field throws JSONException, which the
						// catch below records before the next attempt.
						if(!"0".equals(resultCode)){
							continue;
						}else{
							String guid = jsonObject.getString("guid");
							String key = jsonObject.getString("key");
							cachedGuid = new TimedPair(guid, key);
					        return cachedGuid;
						}
					} catch (JSONException e) {
						Logger.logWarnWithError("GuidService", "获取guid出错: ", e);
						AppState.resultCode = -10801306;
						AppState.errorResponse = responseBody;
					}
				}
			}
		}
		// Reached after both attempts fail.
		return null;
	}
}
