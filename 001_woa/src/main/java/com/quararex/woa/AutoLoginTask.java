/*
 * Runs an automatic login off the main thread and reports its outcome through shared AppState
 * fields rather than a return value. The background step takes the rate limiter and, only if it
 * gets it, fetches a GUID pair and calls the auto-login endpoint with the stored phone number and
 * token, both encrypted with the pair's value. The post-execute step releases the limiter when
 * this task holds it, builds and queues report records for the steps that ran, shows feedback on
 * success and calls the registered callback last. The two steps share state only through AppState
 * and the three record fields, so the post-execute step reads whatever the background step left
 * there.
 */
package com.quararex.woa;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quararex.woa.android.CallBack;
import com.quararex.woa.android.OpenAPI;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动登录任务
 * <p/>
 * 返回格式: JSON { resultCode | resultMsg | sessionId | token | sndaId | extParamOut }
 */
public class AutoLoginTask extends AsyncTask {

    /**
     * Used for the progress message, preferences, requests, records and the success popup.
     */
    private Activity activity;
    /**
     * Invoked as the final action of handleLoginResult, after every AppState update.
     */
    private CallBack callBack;
    // Whether this task holds the limiter; only the holder resets it.
    private boolean acquired = false;

    /**
     * Built in handleLoginResult unless operation code is 15.
     */
    private ReportRecord loginStat = null;
    /**
     * Built by doAutoLogin after the GUID fetch; stays null when local credentials are missing.
     */
    private ReportRecord checkStat = null;
    /**
     * Built by doAutoLogin once the endpoint is reached; stays null when an earlier step returns.
     */
    private ReportRecord autoLoginStat = null;

    public AutoLoginTask(CallBack aCallBack, Activity aActivity) {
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

    /**
     * Always returns null; the outcome is carried only by AppState.resultCode and the record
     * fields.
     */
    protected String autoLoginInBackground(String... params) {
        // A busy limiter ends the task with -10801019 and no network call. handleLoginResult still
        // runs the callback, and leaves the limiter to the task that holds it.
        acquired = RateLimiter.tryAcquire();
        if (!acquired) {
            AppState.resultCode = -10801019;
            return null;
        }

        // Preset so that a path that writes no code of its own, such as an empty response body,
        // still ends with this value.
        AppState.resultCode = -10801021;

        doAutoLogin();
        return null;
    }

    /**
     * The order matters: the limiter is released first, the result code can still change during
     * progress dismissal, and the callback runs last so it sees the final code.
     */
    protected void handleLoginResult(String param) {
        super.onPostExecute(param);

        if (acquired) {
            RateLimiter.reset();
        }

        Logger.logInfo("AutoLoginTask", "loginStat " + AppState.resultCode);
        // When operation code is 15 no loginStat is built and nothing is submitted now. Check and
        // login stats are still queued, with the "02" action suffix.
        if (AppState.operationCode != 15) {
            // The duration spans from AppState.startTime, set outside this task, to now: a start
            // of 1000 ms and an end of 1450 ms gives 450.
            long endTime = new Date().getTime();
            loginStat = new ReportRecord(activity, AppState.operationCode, "0",
                    AppState.startTime.getTime(), AppState.resultCode,
                    endTime - AppState.startTime.getTime(), 0);
        }

        // 清进度条
        try {
            if (AppState.showProgress) {
                AppState.dismissProgress();
            }
        } catch (Exception e) {
            // A failure while dismissing progress overrides any earlier code, so the success popup
            // below is skipped and the callback sees this code.
            AppState.resultCode = -10801002;
            if (AppState.showProgress) {
                Toast.makeText(activity, OpenAPI.getStatusText(), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        // Records are queued in the order login, GUID check, auto-login.
        if (loginStat != null) {
            DataCollectionQueue.enqueue(activity, loginStat);
        }
        if (checkStat != null) {
            appendStatSuffix(checkStat);
            DataCollectionQueue.enqueue(activity, checkStat);
        }
        if (autoLoginStat != null) {
            appendStatSuffix(autoLoginStat);
            DataCollectionQueue.enqueue(activity, autoLoginStat);
        }

        // With operation code 15 the queued records are not submitted here and stay in the queue.
        if (AppState.operationCode != 15) {
            new SubmitDataTask(activity).execute(new String[0]);
        }

        // 显示自动登录成功提示
        if (AppState.resultCode == 0) {
            new LoginFeedBackPopTask(activity).execute(new String[0]);
        }

        // This server code also clears the locally held GUID.
        if (AppState.resultCode == -10256123) {
            GuidService.clearGuid();
        }

        // 调用应用注册的回调函数
        callBack.doCallBack();
    }

    /**
     * Sets AppState.resultCode on every path, and builds checkStat and autoLoginStat only for the
     * steps it actually reaches.
     */
    private void doAutoLogin() {
        // Without local credentials it returns before any record is built, choosing between two
        // codes by whether the identifier was cleared.
        if (!AppState.hasLocalCredentials(activity)) {
            if (PrefsStore.wasIdentifierCleared(activity)) {
                AppState.resultCode = -10801025;
            } else {
                AppState.resultCode = -10801005;
            }
            return;
        }

        // start time for guid fetching
        long checkStartTime = System.currentTimeMillis();
        // 取得GUID
        int checkCode = 0;
        // The pair's key is sent as the guid parameter and its value is the key for every encrypt
        // and decrypt call below.
        TimedPair guidPair = GuidService.fetchGuid(
                activity, "202");
        // guid失败后的错误码保持
        if (guidPair == null) {
            // A network failure keeps the code already set for it; any other failed fetch becomes
            // -10801003.
            if (!AppState.isNetworkFailure()) {
                AppState.resultCode = -10801003;
            }
            // The check record carries 0 when the fetch worked and the failure code otherwise.
            checkCode = AppState.resultCode;
        }
        // end time for guid fetching
        long checkEndTime = System.currentTimeMillis();
        checkStat = new ReportRecord(activity, AppState.operationCode,
                "110",
                checkStartTime, checkCode,
                checkEndTime - checkStartTime, 0);

        // 2. 自动登录接口
        if (guidPair == null) {
            return;
        }

        // start time for auto login
        long autoStartTime = System.currentTimeMillis();

        // 2.公共接口 自动登录接口获取
        String url = "/woa/autologin/autoLogin.shtm";

        StringBuffer query = new StringBuffer("");
        // guid=GUID&
        query.append("guid=");
        query.append(guidPair.getKey());
        // phoneNo=加密后的手机号&
        query.append("&phoneNo=");
        Logger.logInfo("AutoLoginTask", " local mobile in db: " + PrefsStore.getString(activity, "locMobile"));
        // The phone number and the stored loginMobile value, sent as token, are both encrypted
        // with the same pair value.
        query.append(CipherUtil.encrypt(PrefsStore.getString(activity, "locMobile"),
                guidPair.getValue()));
        // token=加密后的token&
        query.append("&token=");
        Logger.logInfo("AutoLoginTask", " login mobile in db: ***");
        query.append(CipherUtil.encrypt(PrefsStore.getString(activity, "loginMobile"),
                guidPair.getValue()));
        // needSessionId=1&
        query.append("&needSessionId=1");
        // appId=应用ID&
        query.append("&appId=");
        query.append(AppState.appId);
        // areaId=1&
        query.append("&areaId=");
        query.append("1");
        // clientVersion=版本号&
        query.append("&clientVersion=");
        query.append(OpenAPI.getVersion());
        // extParamIn=参数
        if (AppState.extParamIn != null) {
            query.append("&extParamIn=");
            query.append(AppState.extParamIn);
        }

        // Built only for the log line below; the request itself takes host, path and query
        // separately.
        String requestUrl = WoaConstants.defaultHosts[0] + url + "?" + query.toString();
        HttpResponse response = RequestSender.sendRequest(activity, WoaConstants.defaultHosts[0], url, query.toString(), Encodings.DEFAULT_CHARSET);

        // This return and the one below leave autoLoginStat null, so no step "120" record is
        // queued for them.
        if (response == null) {
            AppState.resultCode = -10801307;
            return;
        }

        if (response.getCode() != 0) {
            AppState.resultCode = response.getCode();
            AppState.errorResponse = response.getBody();
            return;
        }

        String result = response.getBody();

        Logger.logInfo("AutoLoginTask", "访问Url: [" + requestUrl + "], 返回: [" + result + "]");

        // The server code is compared as the string "0", then read again as an int; a non-numeric
        // code makes getInt throw and ends in -10801306.
        String resultCode = "处理失败";
        if (result != null && result.length() > 0) {
            try {
                // 2.解析应答报文(JSON)
                // 获取自动登录参数
                JSONObject jo = new JSONObject(result);
                // 登录接口resultCode,resultMsg为String类型
                resultCode = jo.getString("resultCode");
                String resultMsg = "0";
                // On success resultMsg stays "0" and is not read from the response.
                if (!"0".equals(resultCode)) {
                    resultMsg = jo.getString("resultMsg");
                }
                // 重新给resultCode赋值int类型
                AppState.resultCode = jo.getInt("resultCode");
                // 赋值给全局变量
                AppState.resultMsg = resultMsg;
                // 3.判断resultCode是否为0
                if (!"0".equals(resultCode)) {
                    // A non-zero server code is kept as the result, a step "120" record is built
                    // with it, and the stored token is left untouched.
                    Logger.logInfo("AutoLoginTask", "resultCode = " + resultCode);
                    long autoEndTime = System
                            .currentTimeMillis();
                    autoLoginStat = new ReportRecord(activity, AppState.operationCode,
                            "120",
                            autoStartTime, AppState.resultCode,
                            autoEndTime - autoStartTime, 0);
                    // 自动登录---接口返回自己的错误码信息
                    return;
                }

                // 自动登录成功, 先清空本地保存的token
                PrefsStore.putString(activity,
                        "loginMobile",
                        "", true);

                // a.1 获取sessionId字段的加密值
                String sessionId = jo.getString("sessionId");
                // a.2 对加密后的sessionId进行解密
                AppState.sessionId = CipherUtil.decrypt(sessionId, guidPair.getValue());
                // The stored token was emptied just above, so a later failure in this block leaves
                // no old token behind.
                Logger.logInfo("AutoLoginTask", "AppState.sessionId ***");

                // b.1 获取token字段的加密值
                String token = jo.getString("token");
                // b.@判定是否返回 为空 的情况
                if (StringUtils.isNotBlank(token)) {
                    // b.2 对加密后的token进行解密
                    String decryptedToken = CipherUtil.decrypt(token, guidPair.getValue());
                    Logger.logInfo("AutoLoginTask", "token ***");
                    // b.3 把解密的token保存到本地
                    PrefsStore.putString(activity,
                            "loginMobile",
                            decryptedToken, true);
                    // With a blank token the stored loginMobile stays empty and extParamOut keeps
                    // its previous value.
                    try {
                        // extParamOut is optional: a missing key sets it to null instead of
                        // failing the login.
                        AppState.extParamOut = jo.getString("extParamOut");
                    } catch (JSONException e) {
                        AppState.extParamOut = null;
                    }
                }
                // c.1 获取账号ID字段的加密值
                String encryptedSndaId = jo.getString("sndaId");
                // c.@判定是否返回 为空 的情况
                if (StringUtils.isNotBlank(encryptedSndaId)) {
                    // c.2 对加密后的账号ID进行解密
                    String sndaId = CipherUtil.decrypt(encryptedSndaId,
                            guidPair.getValue());
                    // A blank sndaId leaves AppState.sndaId unchanged.
                    Logger.logInfo("AutoLoginTask", "sndaId " + sndaId);

                    // c.3 保存解密后的账号ID
                    AppState.sndaId = sndaId;
                }

                // 登录成功
                AppState.resultCode = 0;
                // 自动登录---成功，即resultCode等于0
                long autoEndTime = System.currentTimeMillis();
                autoLoginStat = new ReportRecord(activity, AppState.operationCode,
                        "120",
                        autoStartTime, AppState.resultCode,
                        autoEndTime - autoStartTime, 0);
                // Returning here keeps the trailing record below from being built a second time.
                return;
                // 解析返回的json错误
            } catch (Exception e1) {
                // Any parse or decrypt error, including a missing sessionId or sndaId key, gives
                // -10801306 and keeps the raw body in errorResponse.
                Logger.logWarnWithError("AutoLoginTask", "出现异常: ", e1);
                AppState.resultCode = -10801306;
                AppState.errorResponse = result;
            }
        }

        // end time for auto login
        long autoEndTime = System.currentTimeMillis();
        // Reached after a parse failure or an empty body; the record carries -10801306 or the
        // preset -10801021.
        autoLoginStat = new ReportRecord(activity, AppState.operationCode,
                "120",
                autoStartTime, AppState.resultCode,
                autoEndTime - autoStartTime, 0);
    }

    /**
     * Appends "02" only when operation code is 15, for example "110" becomes "11002" and "120"
     * becomes "12002". Null records are ignored.
     */
    private void appendStatSuffix(ReportRecord record) {
        if (record == null) {
            return;
        }

        if (AppState.operationCode == 15) {
            record.setStep(record.getStep() + "02");
        }
    }

    @Override
    protected void onPostExecute(Object param) {
        // The background step always yields null, so the cast never fails.
        handleLoginResult((String) param);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return autoLoginInBackground();
    }
}
