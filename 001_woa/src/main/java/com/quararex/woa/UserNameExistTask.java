/*
 * Checks with the server whether a username exists and hands the answer to a callback. The
 * background step rejects invalid input, takes the rate limiter and sends the URL-encoded
 * username. The post-execute step releases the limiter when held, records a report under operation
 * 92 timed from construction, queues and submits it when a context exists, and then calls back
 * with the result code, status text, username and existence flag. The two steps share state
 * through AppState.resultCode and the existing field.
 */
package com.quararex.woa;

import android.content.Context;
import android.os.AsyncTask;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.UsernameExistsCallBack;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 判断账号是否存在
 * <p/>
 * 地址: /woa/username/existence.shtm
 * <p/>
 * 参数 username：账号，URLEncode后传递
 * <p/>
 * 应答参数: resultCode/resultMsg/existing
 */
public class UserNameExistTask extends AsyncTask {

    private String username;
    private Context context;
    private UsernameExistsCallBack callBack;

    /**
     * Taken in the constructor, so the recorded duration also covers any wait before the
     * background step starts.
     */
    private long startTime = 0;
    /**
     * Stays false unless the server answers with code 0, so every failure reports false to the
     * callback.
     */
    private boolean existing = false;
    private ReportRecord stat = null;
    // Whether this task holds the limiter; only the holder resets it.
    private boolean acquired = false;

    public UserNameExistTask(UsernameExistsCallBack aCallBack, String aUsername,
                             Context aContext, String extInfo) {
        callBack = aCallBack;
        username = aUsername;
        context = aContext;
        // record start time
        startTime = System.currentTimeMillis();
    }

    protected String checkUsernameInBackground(String... params) {
        // Invalid input is rejected before the rate limiter is tried, so handleExistenceResult
        // leaves the limiter as it is.
        if (callBack == null || context == null
                || StringUtils.isBlank(username)) {
            AppState.resultCode = -10801023;
            return null;
        }

        acquired = RateLimiter.tryAcquire();
        if (!acquired) {
            AppState.resultCode = -10801019;
            return null;
        }

        requestUsernameExistence();
        return null;
    }

    /**
     * The record is built even for rejected input and a busy limiter, so every attempt is counted.
     */
    protected void handleExistenceResult(String param) {
        super.onPostExecute(param);

        if (acquired) {
            RateLimiter.reset();
        }

        Logger.logInfo("UserNameExistTask", "errCode: " + AppState.resultCode);
        long endTime = System.currentTimeMillis();
        stat = new ReportRecord(context, 92,
                "0", startTime, AppState.resultCode,
                endTime - startTime, 0);

        // Without a context nothing is queued or submitted, but the callback still runs when
        // present.
        if (context != null) {
            DataCollectionQueue.enqueue(context, stat);
            // 提交统计数据
            new SubmitDataTask(context).execute(new String[0]);
        }

        if (callBack != null) {
            callBack.doCallBack(AppState.resultCode, OpenAPI.getStatusText(),
                    username, existing, null);
        }

    }

    private void requestUsernameExistence() {
        // 1 url encode 用户名
        String param = "";
        try {
            // An encoding failure reuses the invalid-input code and sends no request.
            param = URLEncoder.encode(username, Encodings.DEFAULT_CHARSET);
        } catch (Exception e) {
            Logger.logWarnWithError("UserNameExistTask", "URLEncoder.encode("
                    + username + ")出错: ", e);
            AppState.resultCode = -10801023;
            return;
        }

        String url = "/woa/username/existence.shtm";

        // 2 组装请求参数
        StringBuffer query = new StringBuffer("");

        query.append("username=");
        query.append(param);

        query.append("&appId=");
        query.append(AppState.appId);

        query.append("&clientVersion=");
        query.append("2.2.6");

        query.append("&endpointOS=android");

        query.append("&extParamIn=");
        HttpResponse response = RequestSender.sendRequest(context,
                WoaConstants.defaultHosts[0], url, query.toString(),
                Encodings.DEFAULT_CHARSET);

        // 3 解析返回值
        if (response == null) {
            // Handled as in AutoLoginTask: a null response gives -10801307, and a non-zero
            // response code is copied along with its body.
            AppState.resultCode = -10801307;
            return;
        }

        if (response.getCode() != 0) {
            AppState.resultCode = response.getCode();
            AppState.errorResponse = response.getBody();
            return;
        }

        String ret = response.getBody();

        if (StringUtils.isNotBlank(ret)) {
            try {
                // resultMsg is required even on success; a missing key throws and turns the result
                // into -10801306.
                JSONObject jo = new JSONObject(ret.trim());
                AppState.resultCode = jo.getInt("resultCode");
                AppState.resultMsg = jo.getString("resultMsg");
                // 0 表示查询成功，此时读取existing
                if (AppState.resultCode == 0) {
                    // existing is read only on code 0 and is then required; its absence also ends
                    // in -10801306.
                    existing = jo.getBoolean("existing");
                }
            } catch (JSONException e1) {
                Logger.logWarnWithError("UserNameExistTask",
                        "调用接口判断账号是否存在出错: ", e1);
                AppState.resultCode = -10801306;
                AppState.errorResponse = response.getBody();
            }
        } else {
            // A blank body counts as bad response data, the same as unparsable JSON.
            AppState.resultCode = -10801306;
            AppState.errorResponse = response.getBody();
        }
    }

    @Override
    protected void onPostExecute(Object param) {
        handleExistenceResult((String) param);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkUsernameInBackground();
    }

}
