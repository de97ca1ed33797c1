/*
 * Runs one password login against the stub server and prints the status, status text and session
 * id instead of asserting them. Both default hosts point at the stub before init runs. The loop
 * idles the main looper so that the login's callback can be delivered, and it gives up after 15
 * seconds.
 */
package com.quararex.woa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quararex.woa.android.CallBack;
import com.quararex.woa.android.OpenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.woa.SignInStub;

/**
 * The start of 001: a host app's Activity under Robolectric signs in with an account that the
 * sign-in stand-in holds, and prints what OpenAPI then tells.
 */
@RunWith(RobolectricTestRunner.class)
public class WoaStart {
    @Test
    public void signIn() throws Exception {
        SignInStub stub = SignInStub.start();
        WoaConstants.defaultHosts[0] = stub.host();
        WoaConstants.defaultHosts[1] = stub.host();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OpenAPI.init(activity, "1", activity.getFilesDir().getPath(), "");

        // An array lets the anonymous callback set a flag that the enclosing method can read.
        final boolean[] called = { false };
        CallBack callBack = new CallBack() {
            public void doCallBack() {
                called[0] = true;
            }
        };
        OpenAPI.pwdLogin(callBack, "1", "reader01", "pass1234", true, false, activity, null);
        long end = System.currentTimeMillis() + 15000;
        while (!called[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // These print whatever state the login left, even when the callback did not come within
        // the timeout.
        System.out.println("getStatus:     " + OpenAPI.getStatus());
        System.out.println("getStatusText: " + OpenAPI.getStatusText());
        System.out.println("getSessionId:  " + OpenAPI.getSessionId(activity));
    }
}
