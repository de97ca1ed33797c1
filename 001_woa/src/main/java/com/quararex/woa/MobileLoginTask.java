/*
 * Logs in with the phone's own number. On a background thread it takes the shared rate limiter and
 * fetches a guid with optype 201. It then sends an SMS carrying that guid and polls the server
 * until the server has seen the SMS or a timeout passes. Each step leaves a timing record in a
 * field. On the UI thread, handleLoginResult releases the limiter, queues the records, shows a
 * result toast, starts the feedback task on success and calls the callback. Subclasses change
 * behaviour through showProgress, pollTimeout and onPostExecute.
 */
package com.quararex.woa;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quararex.woa.android.CallBack;
import com.quararex.woa.android.OpenAPI;

import java.util.Date;

/**
 * 本机号码登录（上行短信）
 * <p/>
 * 1. guid: /woa/accquirguid/guid.shtm, optype 201（应答中的ssn是接收短信的服务号码）
 * 2. 短信: MobileService.buildSmsBody(guid), 即 "WOAL" + guid + "-0-" + appId + "-1", 发往服务号码
 * 3. 轮询 /woa/autologin/verifyClient.shtm (MobileService.verifySmsCode):
 * guid, needVerifyCode=0, appId, areaId=1, clientVersion[, extParamIn]
 * <p/>
 * 返回格式: JSON { resultCode | resultMsg | needVerifyCode | phoneNo | token | sessionId | sndaId | extParamOut }
 * resultCode为 -10801011 表示还没有收到该guid的短信, 继续等待; 其它为最终结果; 到时仍在等待为 -10801012
 */
public class MobileLoginTask extends AsyncTask {

    // 服务器还没有收到短信
    private static final int WAITING_SMS = -10801011;

    private Activity activity;
    private CallBack callBack;
    // Whether this task holds the limiter; only the holder resets it.
    boolean acquired = false;

    private ReportRecord loginStat = null;
    private ReportRecord guidStat = null;
    private ReportRecord smsStat = null;
    private ReportRecord verifyStat = null;

    public MobileLoginTask(CallBack aCallBack, Activity aActivity) {
        callBack = aCallBack;
        activity = aActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress("检查通讯网络情况");
    }

    protected void showProgress(String message) {
        if (AppState.showProgress) {
            AppState.showProgressMessage(activity, message);
        }
    }

    protected String mobileLoginInBackground(String... params) {
        // Only a task that got the limiter resets it later, so a refused task cannot release a
        // hold taken by another task.
        acquired = RateLimiter.tryAcquire();
        if (!acquired) {
            AppState.resultCode = -10801019;
            return null;
        }
        doMobileLogin();
        return null;
    }

    private void doMobileLogin() {
        // 1. 取得GUID
        long start = System.currentTimeMillis();
        TimedPair guidPair = PtLoginService.fetchGuid(activity, "201");
        guidStat = new ReportRecord(activity, AppState.operationCode, "110", start,
                guidPair == null ? AppState.resultCode : 0,
                System.currentTimeMillis() - start, 0);
        if (guidPair == null) {
            return;
        }

        // 2. 上行短信, 不需要下行验证码
        showProgress("正在发送短信");
        start = System.currentTimeMillis();
        // The upstream SMS flow needs no downstream verification code, so the shared flag is
        // cleared before the server is polled.
        AppState.needVerifyCode = false;
        boolean sent = MobileService.sendSms(activity,
                MobileService.buildSmsBody(guidPair.getKey()));
        // A failed send becomes -10801006 unless AppState.isVerifyError() reports that a
        // verification code is already set; in that case that code is kept.
        if (!sent && !AppState.isVerifyError()) {
            AppState.resultCode = -10801006;
        }
        // The SMS step records 0 when sent, otherwise the current failure code.
        smsStat = new ReportRecord(activity, AppState.operationCode, "120", start,
                sent ? 0 : AppState.resultCode, System.currentTimeMillis() - start, 0);
        if (!sent) {
            return;
        }

        // 3. 等待服务器收到短信
        showProgress("等待短信校验");
        start = System.currentTimeMillis();
        // Starting from the waiting code means a poll that leaves the code unchanged still counts
        // as waiting.
        AppState.resultCode = WAITING_SMS;
        sleep(SdkConfig.getIntervalFirstTry(activity));
        int tries = 0;
        while (true) {
            MobileService.verifySmsCode(activity, null);
            tries++;
            // The timeout is checked only after each poll, so at least one poll always happens.
            // For example, with a 30000 ms timeout and 5000 ms intervals, the last poll can start
            // just before 30000 ms and finish after it.
            if (AppState.resultCode != WAITING_SMS
                    || System.currentTimeMillis() - start >= pollTimeout(activity)) {
                break;
            }
            sleep(SdkConfig.getIntervalNextTry(activity));
        }
        // A code still at waiting after the timeout becomes -10801012.
        if (AppState.resultCode == WAITING_SMS) {
            AppState.resultCode = -10801012;
        }
        // The number of polls goes in the record's last argument; for example, four polls give 4.
        verifyStat = new ReportRecord(activity, AppState.operationCode, "130", start,
                AppState.resultCode, System.currentTimeMillis() - start, tries);
    }

    /** How long the poll waits for the server to receive the SMS. */
    protected long pollTimeout(Activity activity) {
        return SdkConfig.getTimeoutTryLogin(activity);
    }

    private static void sleep(long millis) {
        // An interrupt only cuts the wait short, and polling goes on.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignore this.
        }
    }

    protected void handleLoginResult(String param) {
        super.onPostExecute(param);
        if (acquired) {
            RateLimiter.reset();
        }
        Logger.logInfo("MobileLoginTask", "loginStat " + AppState.resultCode);
        // 快速登录(operation code 15)的总体统计由FastLoginCallBack上报
        if (AppState.operationCode != 15) {
            loginStat = new ReportRecord(activity, AppState.operationCode, "0",
                    AppState.startTime.getTime(), AppState.resultCode,
                    new Date().getTime() - AppState.startTime.getTime(), 0);
            DataCollectionQueue.enqueue(activity, loginStat);
        }
        // Step records are queued for every operation, with the "03" suffix under operation 15.
        // For operation 15, though, this task starts no submit.
        enqueueStat(guidStat);
        enqueueStat(smsStat);
        enqueueStat(verifyStat);
        if (AppState.operationCode != 15) {
            new SubmitDataTask(activity).execute(new String[0]);
        }

        // 清进度条
        try {
            if (AppState.showProgress) {
                AppState.dismissProgress();
                // On failure the toast shows OpenAPI.getStatusText() instead of the success text.
                Toast.makeText(activity, AppState.resultCode == 0 ? "登录成功"
                        : OpenAPI.getStatusText(), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // If showing the toast throws, the result becomes -10801002, even after a successful
            // login, and the feedback task below is then skipped.
            AppState.resultCode = -10801002;
        }

        if (AppState.resultCode == 0) {
            new LoginFeedBackPopTask(activity).execute(new String[0]);
        }
        // On -10256123 the cached guid is dropped through GuidService.clearGuid.
        if (AppState.resultCode == -10256123) {
            GuidService.clearGuid();
        }

        // 调用应用注册的回调函数
        callBack.doCallBack();
    }

    /**
     * operation code 15 时加 "03", 例如 "110" 变成 "11003"
     */
    private void enqueueStat(ReportRecord record) {
        // A step that never ran left its record null.
        if (record == null) {
            return;
        }
        if (AppState.operationCode == 15) {
            record.setStep(record.getStep() + "03");
        }
        DataCollectionQueue.enqueue(activity, record);
    }

    @Override
    protected void onPostExecute(Object param) {
        handleLoginResult((String) param);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return mobileLoginInBackground();
    }
}
