package com.zaltedex.sdpmerchantpaysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.pay.PaymentStub;

/** The payment stand-in on 127.0.0.1 for each test, a merchant session on it, and view look-ups by name. */
@RunWith(RobolectricTestRunner.class)
public abstract class PayTestBase {
    protected PaymentStub stub;
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void startStub() throws IOException {
        stub = PaymentStub.start();
        System.setProperty("sdp.baseUrl", stub.url());
        ShadowPausedAsyncTask.overrideExecutor(background);
        MerchantSession.getInstance().open(PaymentStub.MERCHANT_NO, PaymentStub.SESSION_TOKEN, "ICBC");
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Nothing listens on port 1. */
    protected static void serverUnreachable() {
        System.setProperty("sdp.baseUrl", "http://127.0.0.1:1/");
    }

    /** Runs the queued AsyncTask work, then what it posted to the main thread, and lays the views out. */
    protected void settle() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static int resId(String name, String type) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, type, RuntimeEnvironment.getApplication().getPackageName());
    }

    /** A view of an Activity, a Dialog or a view, found by its id name. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(Object owner, String name) {
        View root = owner instanceof Dialog ? ((Dialog) owner).getWindow().getDecorView()
                : owner instanceof Activity ? ((Activity) owner).getWindow().getDecorView() : (View) owner;
        return (T) root.findViewById(resId(name, "id"));
    }

    protected static String text(Object owner, String name) {
        return ((TextView) view(owner, name)).getText().toString();
    }

    /** The shown row at position of a list. */
    protected static View row(Object owner, String listName, int position) {
        return ((ListView) view(owner, listName)).getChildAt(position);
    }

    protected static int drawableOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
