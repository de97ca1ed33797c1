/*
 * Robolectric tests of phone-number login: automatic mobile login whose uplink SMS is delivered to
 * the stub server, dialog-driven custom login with a country code, code login read from an
 * in-memory SMS inbox or typed by hand, auto-login with stored mobile tokens, fastLogin's
 * fallbacks, and pre-login. Results are checked through Recorder callbacks, the PrefsStore keys
 * locMobile and loginMobile, and counts of requests the stub server received. One test changes the
 * served timeouts and restores them in a finally block.
 */
package com.quararex.woa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.quararex.woa.android.OpenAPI;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;

import stubs.woa.SmsPaths;

/** Phone-number logins: the SMS goes up through the stand-in's carrier path, codes come down into the inbox. */
public class MobileLoginTest extends WoaTestBase {
    /**
     * ROOT is passed as the last argument of every login call in this class.
     */
    private static final String ROOT = "/sdcard/woa";
    private static final String PHONE = "13800000001";

    /** The device's SMS inbox, content://sms/inbox. */
    public static class SmsInbox extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, so each provider instance starts with an
            // empty inbox.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table inbox (_id integer primary key, address text, body text, service_center text, date integer)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored; every query reads the inbox table with the caller's projection,
            // selection and sort order.
            return db.query("inbox", projection, selection, args, null, null, sortOrder);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri with the new row id appended.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("inbox", null, values)));
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * delete and update change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void clearSentSms() {
        // The SmsManager shadow's record of the last sent message is cleared, so each test starts
        // with no outgoing SMS on record.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * A null phone skips delivery, so the login ends on its own error or timeout.
     */
    private Recorder mobileLogin(String phone) throws Exception {
        Recorder login = new Recorder();
        OpenAPI.mobileLogin(login, "1", false, activity, ROOT);
        if (phone != null) {
            deliverSms(phone);
        }
        await(() -> login.calls > 0);
        return login;
    }

    private static AlertDialog awaitDialog(int fieldId) throws Exception {
        // The wait requires the field as well, since a dialog from another step may still be the
        // latest one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(fieldId) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        await(() -> true);
    }

    /** OK on the empty field shows the hint, whose OK opens the dialog again. */
    private static AlertDialog refuseBlank(int fieldId, String hint) throws Exception {
        click(awaitDialog(fieldId), DialogInterface.BUTTON_POSITIVE);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(hint, shadowOf(shown).getMessage().toString());
        click(shown, DialogInterface.BUTTON_POSITIVE);
        return awaitDialog(fieldId);
    }

    /** Enter in the field, which keeps what was typed for OK. */
    private static void enter(AlertDialog dialog, int fieldId) {
        dialog.findViewById(fieldId).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private String stored(String key) {
        return PrefsStore.getString(activity, key);
    }

    /**
     * Removing the connectivity service is how this class makes the device offline.
     */
    private void noNetwork() {
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void mobileLoginStoresNumberAndTokenOnceTheSmsArrives() throws Exception {
        Recorder login = mobileLogin(PHONE);
        assertEquals(0, login.status);
        // Session ids from the mobile path begin with SID.
        assertTrue(OpenAPI.getSessionId(activity).startsWith("SID"));
        assertTrue(AppState.hasLocalCredentials(activity));
        assertEquals(PHONE, stored("locMobile"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        // Without SEND_SMS the uplink is refused, and the login ends with SmsSender's -10801603.
        assertEquals(-10801603, mobileLogin(null).status);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // The try-login timeout becomes 600 ms, pre-login 1700 ms and the retry interval 1000 ms;
        // configVersion changes with them so that updateConfig stores the new values.
        stub.config.put("timeoutTryLogin", 600);
        stub.config.put("timeoutPreMobileLoginProcess", 1700);
        stub.config.put("intevalNextTry", 1000);
        stub.config.put("configVersion", 2);
        try {
            ObtainConfigService.updateConfig(activity);
            List<Map<String, String>> polls = stub.received("/woa/autologin/verifyClient.shtm");
            int before = polls.size();
            // No SMS is delivered, so verifyClient polling runs out and the login reports
            // -10801012.
            assertEquals(-10801012, mobileLogin(null).status);
            assertEquals(before + 2, polls.size()); // 200 and 1200 ms in; none after 600 ms
            OpenAPI.preMobileLogin("1", activity, ROOT);
            await(() -> polls.size() > before + 2);
            await(RateLimiter::tryAcquire); // the pre-login has ended
            RateLimiter.reset();
            assertEquals(before + 5, polls.size()); // 200, 1200 and 2200 ms in; none after 1700 ms
        } finally {
            // Restores the values the other tests rely on: 3000 ms timeouts and a 200 ms retry
            // interval.
            stub.config.put("timeoutTryLogin", 3000);
            stub.config.put("timeoutPreMobileLoginProcess", 3000);
            stub.config.put("intevalNextTry", 200);
            stub.config.put("configVersion", 3);
        }
    }

    @Test
    public void customMobileLoginAsksForTheNumberThenForTheCode() throws Exception {
        Recorder login = new Recorder();
        OpenAPI.customMobileLogin(login, "1", true, activity, ROOT);
        // The blank-number hint must appear before any SMS is sent.
        AlertDialog phone = refuseBlank(101, "请输入手机号码");
        // Field 101 is the number and 102 the country spinner, which appears only when the third
        // argument is true.
        Spinner countries = phone.findViewById(102);
        // Index 1 of the served list is 香港, so the SMS goes to 852-13800000002: the code, a
        // hyphen, then the number.
        countries.setSelection(1);
        assertEquals("香港", countries.getSelectedItem());
        ((EditText) phone.findViewById(101)).setText("13800000002");
        enter(phone, 101);
        click(phone, DialogInterface.BUTTON_POSITIVE);
        AlertDialog code = awaitDialog(111);
        assertEquals(1, SmsPaths.sentTo("852-13800000002").size());

        // Cancelling at the code step (field 111) ends the login with -10801017 after a single
        // callback.
        click(code, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, login.calls);
        assertEquals(-10801017, login.status);

        OpenAPI.customMobileLogin(login, "1", false, activity, ROOT);
        phone = awaitDialog(101);
        // With the flag false, the number dialog has no country spinner.
        assertEquals(null, phone.findViewById(102));
        click(phone, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, login.calls);
        assertEquals(-10801017, login.status);
    }

    @Test
    public void codeLoginReadsTheInboxWithASim() throws Exception {
        String number = "86-13800000003";
        // A subscriber id gives the device a SIM, and with one the code is read from the inbox
        // instead of being asked for.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        Recorder login = new Recorder();
        OpenAPI.customMobileLogin(login, "1", number, false, activity, ROOT);
        await(() -> !SmsPaths.sentTo(number).isEmpty());
        Thread.sleep(300); // the SMS reaches the phone a little after the server sends it
        ContentValues sms = new ContentValues();
        // The inserted row carries the server's text as its body; once the SDK finds the code in
        // it, the login completes.
        sms.put("address", "10690000");
        sms.put("body", SmsPaths.sentTo(number).get(0));
        sms.put("service_center", "+8613800100500");
        sms.put("date", System.currentTimeMillis());
        activity.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        await(() -> login.calls > 0);
        assertEquals(0, login.status);
        // locMobile keeps the number with its country prefix, exactly as given.
        assertEquals(number, stored("locMobile"));
    }

    @Test
    public void codeLoginTakesTheTypedCodeWithoutASim() throws Exception {
        String number = "86-13800000004";
        Recorder login = new Recorder();
        OpenAPI.customMobileLogin(login, "1", number, true, activity, ROOT);
        AlertDialog code = refuseBlank(111, "请输入验证码");
        ((EditText) code.findViewById(111)).setText("1");
        enter(code, 111);
        click(code, DialogInterface.BUTTON_POSITIVE);
        await(() -> login.calls > 0);
        // The typed code 1 is wrong, so the login ends with -10801026; validateCodeLogin then
        // retries on the same Recorder.
        assertEquals(-10801026, login.status);

        // replaceAll strips every non-digit, leaving the bare code from the SMS text.
        OpenAPI.validateCodeLogin(login, SmsPaths.sentTo(number).get(0).replaceAll("\\D", ""), activity);
        await(() -> login.calls > 1);
        assertEquals(0, login.status);
        assertEquals(number, stored("locMobile"));
    }

    @Test
    public void autoLoginsTradeTheStoredTokenForANewSession() throws Exception {
        mobileLogin(PHONE);
        // The token and session are captured to show that the auto-login replaces both.
        String token = stored("loginMobile");
        String session = AppState.sessionId;
        Recorder auto = new Recorder();
        OpenAPI.autoLogin(auto, "1", false, activity, ROOT);
        await(() -> auto.calls > 0);
        assertEquals(0, auto.status);
        assertNotEquals(session, AppState.sessionId);
        // loginMobile changes on each auto-login, so the captured token is now out of date.
        assertNotEquals(token, stored("loginMobile"));

        String newToken = stored("loginMobile");
        // Putting back the superseded token makes mobileAutoLogin fail with -10801027.
        PrefsStore.putString(activity, "loginMobile", token, true);
        Recorder stale = new Recorder();
        OpenAPI.mobileAutoLogin(stale, "1", false, activity, ROOT);
        await(() -> stale.calls > 0);
        assertEquals(-10801027, stale.status);

        // Putting back the current token succeeds, so the failure above came from the token
        // itself.
        PrefsStore.putString(activity, "loginMobile", newToken, true);
        Recorder mobile = new Recorder();
        OpenAPI.mobileAutoLogin(mobile, "1", false, activity, ROOT);
        await(() -> mobile.calls > 0);
        assertEquals(0, mobile.status);

        OpenAPI.clearAutoLoginData(activity);
        Recorder none = new Recorder();
        OpenAPI.autoLogin(none, "1", false, activity, ROOT);
        // With the stored data cleared, autoLogin fails at once with -10801025; removing
        // connectivity then makes mobileAutoLogin give -10801005 without a wait.
        assertEquals(-10801025, none.status);
        noNetwork();
        OpenAPI.mobileAutoLogin(none, "1", false, activity, ROOT);
        assertEquals(-10801005, none.status);
    }

    @Test
    public void fastLoginUsesStoredCredentialsElseRetriesMobileLogin() throws Exception {
        Recorder first = new Recorder();
        // With no stored credentials the first fastLogin runs a mobile login, which completes once
        // the SMS is delivered.
        OpenAPI.fastLogin(first, "1", false, 1, false, false, activity, ROOT);
        deliverSms(PHONE);
        await(() -> first.calls > 0);
        assertEquals(0, first.status);
        assertTrue(AppState.hasLocalCredentials(activity));

        int autoLogins = stub.received("/woa/autologin/autoLogin.shtm").size();
        Recorder stored = new Recorder();
        OpenAPI.fastLogin(stored, "1", false, 1, false, false, activity, ROOT);
        await(() -> stored.calls > 0);
        assertEquals(0, stored.status);
        // Once credentials exist, fastLogin makes exactly one autoLogin request instead of a
        // mobile login.
        assertEquals(autoLogins + 1, stub.received("/woa/autologin/autoLogin.shtm").size());

        OpenAPI.clearAutoLoginData(activity);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        int guids = stub.received("/woa/accquirguid/guid.shtm").size();
        Recorder failing = new Recorder();
        // With the data cleared and SEND_SMS denied, the count 2 gives two guid requests before a
        // single report of -10801603.
        OpenAPI.fastLogin(failing, "1", false, 2, false, false, activity, ROOT);
        await(() -> failing.calls > 0);
        assertEquals(-10801603, failing.status);
        assertEquals(guids + 2, stub.received("/woa/accquirguid/guid.shtm").size());

        // with the dialog and progress UI the number is asked for, and its cancel is the one report
        Recorder asked = new Recorder();
        OpenAPI.fastLogin(asked, "1", true, 0, true, false, activity, ROOT);
        click(awaitDialog(101), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, asked.calls);
        assertEquals(-10801017, asked.status);

        noNetwork();
        Recorder offline = new Recorder();
        OpenAPI.fastLogin(offline, "1", false, 1, false, false, activity, ROOT);
        // With no connectivity service, fastLogin fails synchronously with -10801303; failing
        // still having one call shows its retries ended in a single callback.
        assertEquals(-10801303, offline.status);
        assertEquals(1, failing.calls);
    }

    @Test
    public void preMobileLoginStoresNumberAndTokenAhead() throws Exception {
        OpenAPI.preMobileLogin("1", activity, ROOT);
        deliverSms(PHONE);
        // preMobileLogin has no callback, so the test waits for stored credentials and then for
        // the limiter to be free.
        await(() -> AppState.hasLocalCredentials(activity));
        await(RateLimiter::tryAcquire); // done: its result has freed the SDK for the next login
        RateLimiter.reset();
        assertEquals(PHONE, stored("locMobile"));
        Recorder auto = new Recorder();
        // mobileAutoLogin succeeding shows the pre-login stored a usable token.
        OpenAPI.mobileAutoLogin(auto, "1", false, activity, ROOT);
        await(() -> auto.calls > 0);
        assertEquals(0, auto.status);
    }
}
