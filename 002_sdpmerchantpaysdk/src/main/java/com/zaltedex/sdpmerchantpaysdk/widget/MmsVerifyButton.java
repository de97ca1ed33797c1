/*
 * A button that, after startCountdown, disables itself and counts 60 seconds down on its label
 * before it returns to its original send-code text. A Timer ticks once a second off the main
 * thread and lowers remainingSeconds, then posts to the handler, which updates the button on the
 * main thread. resetCountdown stops the count early and restores the button.
 */
package com.zaltedex.sdpmerchantpaysdk.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

public class MmsVerifyButton extends Button {

    private final int totalSeconds = 60;

    private Timer timer;
    private TimerTask tickTask;
    private int remainingSeconds = totalSeconds;

    public MmsVerifyButton(Context context) {
        this(context, null);
    }

    public MmsVerifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {

            // remainingSeconds equal to totalSeconds marks the idle state, so the label is
            // restored; any other value shows "N(s)".
            if (remainingSeconds == totalSeconds) {
                setClickable(true);
                setEnabled(true);
                setText("发送验证码");
            } else {
                setClickable(false);
                setEnabled(false);
                setText(remainingSeconds + "(s)");
            }
            super.handleMessage(msg);
        }
    };

    public final void startCountdown() {
        timer = new Timer();
        if (tickTask != null) {
            tickTask.cancel();
        }
        tickTask = new TimerTask() {
            @Override
            public final void run() {
                // The first tick runs at once, so the label shows 59(s) at once; on the 60th tick
                // the count hits 0, goes back to 60 and the timer stops, and that message
                // re-enables the button.
                remainingSeconds--;
                if (remainingSeconds == 0) {
                    remainingSeconds = totalSeconds;
                    timer.cancel();
                }
                handler.sendEmptyMessage(0);
            }
        };
        timer.schedule(tickTask, 0, 1000);
    }

    /**
     * Does nothing before the first startCountdown, while timer is still null.
     */
    public final void resetCountdown() {
        if (timer != null) {
            setSelected(false);
            setClickable(true);
            setEnabled(true);
            setText("发送验证码");
            remainingSeconds = totalSeconds;
            timer.cancel();
            if (tickTask != null) {
                tickTask.cancel();
            }
        }
    }

}
