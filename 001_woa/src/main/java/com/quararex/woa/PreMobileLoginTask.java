/*
 * Runs the same SMS login steps silently, with its own poll timeout. When it finishes it only
 * releases the rate limiter: no reports, toast or callback, which is null here.
 */
package com.quararex.woa;

import android.app.Activity;

/**
 * 预取本机号码: 提前进行与 MobileLoginTask 相同的号码校验（请求与应答见 MobileLoginTask）,
 * 不显示进度, 不上报, 不回调。成功后号码和token已由 MobileService.verifySmsCode 保存（locMobile, loginMobile）。
 */
public class PreMobileLoginTask extends MobileLoginTask {

    public PreMobileLoginTask(Activity activity) {
        super(null, activity);
    }

    @Override
    protected void showProgress(String message) {
    }

    @Override
    protected long pollTimeout(Activity activity) {
        return SdkConfig.getTimeoutPreMobileLoginProcess(activity);
    }

    @Override
    protected void onPostExecute(Object param) {
        if (acquired) {
            RateLimiter.reset();
        }
    }
}
