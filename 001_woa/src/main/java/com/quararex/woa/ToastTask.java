/*
 * Shows a short toast in the context of the given LoginFeedBackPopTask; any exception from making
 * or showing it is logged as a warning instead of propagating.
 */
package com.quararex.woa;

import android.widget.Toast;

class ToastTask implements Runnable {

    final LoginFeedBackPopTask task;

    ToastTask(LoginFeedBackPopTask task) {
        this.task = task;
    }

    public void run() {
        try {
            Toast.makeText(task.context, "\u8bf7\u53ca\u65f6\u8c03\u7528loginFeedBack\u8fdb\u884c\u53cd\u9988", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.logWarnWithError("LoginFeedBackPopTask", "\u5f39\u51fatoast\u51fa\u9519: ", e);
        }
    }
}
