/*
 * A short success popup that closes itself after about a second and finishes the SDPMainActivity
 * that showed it, with RESULT_OK. buildDialog creates a themed instance with the success layout
 * centered and stores it in the static instance field. show() starts a one-second Timer whose
 * ticks post to the handler. On the last tick the handler dismisses that instance and ends the
 * activity. The context must be an SDPMainActivity, since the handler casts it.
 */
package com.zaltedex.sdpmerchantpaysdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.zaltedex.sdpmerchantpaysdk.ui.SDPMainActivity;

import java.util.Timer;
import java.util.TimerTask;

public final class SuccessDialog extends Dialog {

    private final int TOTAL_SECONDS = 2;

    private Context context;
    private Timer timer;
    private TimerTask timerTask;
    private int remainingSeconds = TOTAL_SECONDS;
    /**
     * Holds the dialog last made by buildDialog; the handler dismisses this one, so show() is
     * meant for the object buildDialog returns.
     */
    private static SuccessDialog instance = null;

    public SuccessDialog(Context context) {
        super(context);
        this.context = context;
    }

    private SuccessDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public final SuccessDialog buildDialog() {
        Resources resources = context.getResources();
        int theme = resources.getIdentifier("SDPLoadingDialogTheme", "style", context.getPackageName());
        instance = new SuccessDialog(context, theme);

        int layoutId = resources.getIdentifier("sdp_dialog_succ", "layout", context.getPackageName());
        instance.setContentView(layoutId);
        instance.getWindow().getAttributes().gravity = Gravity.CENTER;

        return instance;
    }

    @Override
    public final void show() {
        super.show();
        timer = new Timer();
        if (timerTask != null) {
            timerTask.cancel();
        }

        timerTask = new TimerTask() {
            @Override
            public final void run() {
                // With TOTAL_SECONDS at 2, the first tick runs at once and leaves 1, so the
                // handler does nothing; one second later the count hits 0, goes back to 2 and the
                // timer stops, and the handler then closes everything.
                remainingSeconds--;
                if (remainingSeconds == 0) {
                    remainingSeconds = TOTAL_SECONDS;
                    timer.cancel();
                }
                handler.sendEmptyMessage(0);
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the reset value triggers the close, so the earlier tick leaves the dialog up.
            if (remainingSeconds == TOTAL_SECONDS) {
                instance.dismiss();
                if (timer != null) {
                    timer.cancel();

                    if (timerTask != null) {
                        timerTask.cancel();
                    }
                }
                ((SDPMainActivity) context).setResult(Activity.RESULT_OK);
                ((SDPMainActivity) context).finish();
            }
        }
    };

}
