/*
 * Exercises the OpenAPI entry points against the stub sign-in server that WoaTestBase starts. It
 * checks the order of country codes, first from the served config and then from the built-in list.
 * It checks the status getters after a password login and the single report that a new session id
 * produces. It also checks how every login entry point handles a null callback, a null activity
 * and a missing init. Logins finish in the background and report through a CallBack, so each check
 * waits on a Recorder's count before it reads OpenAPI's static status.
 */
package com.quararex.woa;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.AsyncTask;

import com.quararex.woa.android.CallBack;
import com.quararex.woa.android.OpenAPI;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.Test;

import stubs.woa.AccountPaths;

public class OpenApiTest extends WoaTestBase {
    @Test
    public void countryCodesKeepTheServedOrderAnd86LeadsTheDefault() {
        // The key list is compared in order, so getCountryCodes must return a map that keeps the
        // order the config was served in.
        Map codes = OpenAPI.getCountryCodes(activity);
        assertEquals(Arrays.asList("86", "852", "886", "1"), new ArrayList<>(codes.keySet()));
        assertEquals("美国", codes.get("1"));
        // Clearing the stored conf_countryCode makes getCountryCodes fall back to its built-in
        // list, which has 853 where the served list had 1.
        PrefsStore.putString(activity, "conf_countryCode", null, true);
        assertEquals(Arrays.asList("86", "852", "853", "886"), new ArrayList<>(OpenAPI.getCountryCodes(activity).keySet()));
    }

    @Test
    public void statusCallsTellWhatTheLastLoginSet() throws Exception {
        Recorder done = new Recorder();
        // extParamIn goes out with the login request and comes back through getExtParamOut, as
        // checked below.
        OpenAPI.pwdLogin(done, "1", "reader01", "pass1234", false, false, activity, "ext-1");
        await(() -> done.calls == 1);
        // The stub records every body posted to this path, and the last one is the body this login
        // sent.
        List<Map<String, String>> sent = stub.received("/woa/autologin/ptLogin.shtm");
        assertEquals("ext-1", sent.get(sent.size() - 1).get("extParamIn"));
        assertEquals(0, OpenAPI.getStatus());
        assertEquals("成功", OpenAPI.getStatusText());
        assertEquals("ext-1", OpenAPI.getExtParamOut());
        assertEquals("2.2.6", OpenAPI.getVersion());

        // A new session id is reported once. The serial executor is held, so that no submit task
        // takes the report lines off the queue before they are read here.
        CountDownLatch holding = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                holding.countDown();
                try {
                    // The wait is bounded at 15 seconds, so a failing test cannot keep the
                    // executor blocked for good.
                    release.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return null;
            }
        }.execute();
        holding.await(15, TimeUnit.SECONDS);
        // Drains the lines the login queued, so that only what getSessionId adds is read below.
        while (DataCollectionQueue.poll() != null) {
        }
        String sessionId = OpenAPI.getSessionId(activity);
        // A second call returns the same id and queues nothing more, which is why steps is
        // expected to hold a single entry.
        assertEquals(sessionId, OpenAPI.getSessionId(activity));
        List<String> steps = new ArrayList<>();
        for (String line; (line = DataCollectionQueue.poll()) != null;) {
            // Report lines are pipe-separated, and column 4 holds the step code that is checked
            // against 160.
            steps.add(line.split("\\|")[4]);
        }
        release.countDown();
        // The stub maps each session id it issued to its account, which proves the id belongs to
        // reader01.
        assertEquals("reader01", AccountPaths.sessions.get(sessionId));
        assertEquals(Collections.singletonList("160"), steps);
    }

    @Test
    public void entryPointsGuardNullCallbackNullActivityAndNoInit() throws Exception {
        // Entry points that also check init; the three added to all below are checked only for
        // null arguments.
        List<BiConsumer<CallBack, Activity>> initChecked = Arrays.asList(
                (c, a) -> OpenAPI.mobileLogin(c, "1", false, a, null),
                (c, a) -> OpenAPI.customMobileLogin(c, "1", false, a, null),
                (c, a) -> OpenAPI.customMobileLogin(c, "1", "", false, a, null),
                (c, a) -> OpenAPI.autoLogin(c, "1", false, a, null),
                (c, a) -> OpenAPI.fastLogin(c, "1", false, 0, true, false, a, null),
                (c, a) -> OpenAPI.pwdLogin(c, "1", a, null),
                (c, a) -> OpenAPI.pwdLogin(c, "1", "reader01", "pass1234", false, false, a, null),
                (c, a) -> OpenAPI.resetPwd(c, "1", "0", false, a, null),
                (c, a) -> OpenAPI.resetPwdByUserId(c, "1", "u", "0", false, a, null),
                (c, a) -> OpenAPI.getDeviceId(c, "1", false, a, null),
                (c, a) -> OpenAPI.relateUserMobile(c, "1", "0", false, a, null),
                (c, a) -> OpenAPI.mobileAutoLogin(c, "1", false, a, null));
        List<BiConsumer<CallBack, Activity>> all = new ArrayList<>(initChecked);
        all.add((c, a) -> OpenAPI.eCardLogin(c, new String[] { "1", "2", "3" }, a));
        all.add((c, a) -> OpenAPI.eKeyLogin(c, "1", a));
        all.add((c, a) -> OpenAPI.validateCodeLogin(c, "1", a));
        for (BiConsumer<CallBack, Activity> call : all) {
            // Resetting resultCode before each call means the status read afterwards comes from
            // this call and not from the previous one.
            AppState.resultCode = 0;
            // A null callback cannot be called, so the guard shows only through getStatus.
            call.accept(null, activity);
            assertEquals(-10801023, OpenAPI.getStatus());
            Recorder noActivity = new Recorder();
            // With a null activity the callback still runs exactly once and sees the same code.
            call.accept(noActivity, null);
            assertEquals(1, noActivity.calls);
            assertEquals(-10801023, noActivity.status);
        }

        // before init: only a fresh AppState shows it, so its flag is cleared for a moment
        Field initialized = AppState.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // initialized is static, so the target is null; the finally block restores it because
        // every later test in the JVM shares this state.
        initialized.set(null, false);
        try {
            for (BiConsumer<CallBack, Activity> call : initChecked) {
                AppState.resultCode = 0;
                Recorder early = new Recorder();
                call.accept(early, activity);
                assertEquals(1, early.calls);
                // Before init, each of these entry points calls back once with -10801099 instead
                // of the null-argument code.
                assertEquals(-10801099, early.status);
            }
        } finally {
            initialized.set(null, true);
        }
    }
}
