/*
 * Gets a device id in the background. It takes the shared rate limiter, fetches a guid with optype
 * 209, asks the server for the device id and stores it, decrypted, under "deviceId". The
 * background work keeps a timing record for each step (110 and 120) in fields. On the UI thread,
 * handleResult releases the limiter, queues those records with an overall step "0" record, starts
 * a submit task, hides the progress and calls the callback. The result reaches the caller only
 * through AppState.resultCode.
 */
package com.quararex.woa;

import android.app.Activity;
import android.os.AsyncTask;

import com.quararex.woa.android.CallBack;
import com.quararex.woa.android.OpenAPI;

import java.util.Date;

import org.json.JSONObject;

/**
 * 从服务器获取设备ID
 * <p/>
 * 1. guid: /woa/accquirguid/guid.shtm, optype 209
 * 2. 地址: /woa/device/obtain.shtm  参数: guid, appId, clientVersion
 * <p/>
 * 返回格式: JSON { resultCode | resultMsg | deviceId }, deviceId用guid的key加密, 保存为"deviceId"
 */
public class GetMobileNumTask extends AsyncTask {

    private Activity activity;
    private CallBack callBack;
    // Whether this task holds the limiter; only the holder resets it.
    private boolean acquired = false;

    private ReportRecord guidStat = null;
    private ReportRecord deviceStat = null;

    public GetMobileNumTask(CallBack aCallBack, Activity aActivity) {
        callBack = aCallBack;
        activity = aActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (AppState.showProgress) {
            AppState.showProgressMessage(activity, "检查通讯网络情况");
        }
    }

    protected String getDeviceIdInBackground(String... params) {
        // If another task holds the limiter, this one stops with -10801019, and handleResult
        // leaves the limiter alone.
        acquired = RateLimiter.tryAcquire();
        if (!acquired) {
            AppState.resultCode = -10801019;
            return null;
        }

        // 1. 取得GUID
        long start = System.currentTimeMillis();
        TimedPair guidPair = PtLoginService.fetchGuid(activity, "209");
        // On success the record gets code 0. On failure fetchGuid has already set
        // AppState.resultCode, and that code is recorded.
        guidStat = new ReportRecord(activity, AppState.operationCode, "110", start,
                guidPair == null ? AppState.resultCode : 0,
                System.currentTimeMillis() - start, 0);
        if (guidPair == null) {
            return null;
        }

        // 2. 获取设备ID
        start = System.currentTimeMillis();
        JSONObject jo = PtLoginService.request(activity, "/woa/device/obtain.shtm",
                "guid=" + guidPair.getKey() + "&appId=" + AppState.appId
                        + "&clientVersion=" + OpenAPI.getVersion());
        // The id is decrypted with the guid's key. A missing field or a failed decryption turns
        // the code into -10801306 and keeps the raw answer for reporting.
        if (jo != null && AppState.resultCode == 0) {
            try {
                String deviceId = CipherUtil.decrypt(jo.getString("deviceId"), guidPair.getValue());
                PrefsStore.putString(activity, "deviceId", deviceId, true);
            } catch (Exception e) {
                Logger.logWarnWithError("GetMobileNumTask", "出现异常: ", e);
                AppState.resultCode = -10801306;
                AppState.errorResponse = jo.toString();
            }
        }
        // The record is made even when the request failed, so the failure code is reported too.
        deviceStat = new ReportRecord(activity, AppState.operationCode, "120", start,
                AppState.resultCode, System.currentTimeMillis() - start, 0);
        return null;
    }

    protected void handleResult(String param) {
        super.onPostExecute(param);
        if (acquired) {
            RateLimiter.reset();
        }
        Logger.logInfo("GetMobileNumTask", "deviceStat " + AppState.resultCode);

        // The overall duration runs from AppState.startTime to now. For example, a start 1200 ms
        // ago gives a duration of 1200.
        ReportRecord resultStat = new ReportRecord(activity, AppState.operationCode, "0",
                AppState.startTime.getTime(), AppState.resultCode,
                new Date().getTime() - AppState.startTime.getTime(), 0);
        DataCollectionQueue.enqueue(activity, resultStat);
        // The step records are null when the background work stopped before reaching them. The
        // limiter refusal leaves both null; a guid failure leaves only deviceStat null.
        if (guidStat != null) {
            DataCollectionQueue.enqueue(activity, guidStat);
        }
        if (deviceStat != null) {
            DataCollectionQueue.enqueue(activity, deviceStat);
        }
        new SubmitDataTask(activity).execute(new String[0]);

        if (AppState.showProgress) {
            AppState.dismissProgress();
        }
        // The callback runs last, after the progress is gone and the records are queued.
        callBack.doCallBack();
    }

    @Override
    protected void onPostExecute(Object param) {
        handleResult((String) param);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return getDeviceIdInBackground();
    }
}
