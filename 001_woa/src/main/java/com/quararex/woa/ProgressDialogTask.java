/*
 * Replaces the progress dialog tracked in AppState with a new cancelable one showing message.
 */
package com.quararex.woa;

import android.app.ProgressDialog;
import android.content.Context;

final class ProgressDialogTask implements Runnable {

    final Context context;

    final String message;

    ProgressDialogTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public void run() {
        try {
            // AppState.dismissProgress runs before progressDialog is overwritten; any exception
            // from these calls is swallowed.
            AppState.dismissProgress();
            AppState.progressDialog = ProgressDialog.show(context, null, message);
            AppState.progressDialog.setCancelable(true);
        } catch (Exception e) {
        }
    }
}
