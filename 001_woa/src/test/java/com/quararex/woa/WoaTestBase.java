package com.quararex.woa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.telephony.SmsManager;

import com.quararex.woa.android.CallBack;
import com.quararex.woa.android.OpenAPI;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.woa.SignInStub;

/**
 * Robolectric is the device, SignInStub the server. Robolectric keeps static state across the
 * tests of one JVM, so the stand-in runs once and init happens once; each test gets new app data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WoaTestBase {
    protected SignInStub stub;
    protected Activity activity;

    /** A host app's callback: counts its calls and keeps the status it saw. */
    protected static class Recorder implements CallBack {
        public int calls;
        public int status;

        public void doCallBack() {
            calls++;
            status = OpenAPI.getStatus();
        }
    }

    @Before
    public void startDeviceAndServer() throws Exception {
        stub = SignInStub.start();
        WoaConstants.defaultHosts[0] = stub.host();
        WoaConstants.defaultHosts[1] = stub.host();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        RateLimiter.reset();
        OpenAPI.init(activity, "1", "/sdcard/woa", "");
        // Each test has new app data, so the served config is fetched again.
        ObtainConfigService.updateConfig(activity);
    }

    /** Runs the main looper until done holds (background tasks run on their own threads). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Hands the SMS the device last sent to the stand-in's carrier path, as sent from the number given. */
    protected void deliverSms(String from) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await(() -> sms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        sms.clearLastSentTextMessageParams();
        HttpResponse answer = RequestSender.sendRequest(activity, stub.host(), "/carrier/sms",
                "from=" + URLEncoder.encode(from, "UTF-8") + "&to=" + URLEncoder.encode(sent.getDestinationAddress(), "UTF-8")
                        + "&body=" + URLEncoder.encode(sent.getText(), "UTF-8"), "UTF-8");
        Assert.assertEquals(0, answer.getCode());
        Assert.assertTrue(answer.getBody(), answer.getBody().contains("\"resultCode\":0"));
    }
}
