/*
 * Robolectric tests of password login and its follow-up steps: direct account login, the typed
 * password dialog, e-card and e-key second steps, and auto-login from saved data. Each test drives
 * OpenAPI and waits on a Recorder's call count, then checks its status, the session map kept by
 * AccountPaths, and which requests the stub server received. The dialog helpers run the main
 * looper until idle, so posted dialogs appear and clicks take effect before anything is asserted.
 */
package com.quararex.woa;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.quararex.woa.android.OpenAPI;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.woa.AccountPaths;

public class AccountLoginTest extends WoaTestBase {
    private static final String PT_LOGIN = "/woa/autologin/ptLogin.shtm";

    /**
     * Pending main-looper tasks run first, because a dialog may be posted rather than shown at
     * once.
     */
    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(AlertDialog dialog, int id) {
        return (EditText) dialog.findViewById(id);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The call count is captured before starting, so the wait ends on this login's callback and
     * not on an earlier one.
     */
    private void login(Recorder callback, String account, String password, boolean save, boolean dialogs) throws Exception {
        int calls = callback.calls;
        OpenAPI.pwdLogin(callback, "1", account, password, save, dialogs, activity, null);
        await(() -> callback.calls > calls);
    }

    /** OK with a field left blank: the hint, then (its OK) the dialog again. */
    private static AlertDialog hintThenAgain(AlertDialog form, String hintText) {
        click(form, BUTTON_POSITIVE);
        AlertDialog hint = dialog();
        assertEquals(hintText, shadowOf(hint).getMessage());
        // click idles the looper, letting the hint's OK handler post the reopened form before
        // dialog() reads it.
        click(hint, BUTTON_POSITIVE);
        return dialog();
    }

    /** OK on the second step's dialog, filled in: the login ends as account. */
    private void finishSecondStep(AlertDialog form, Recorder callback, String account) throws Exception {
        click(form, BUTTON_POSITIVE);
        // Two calls are expected: the first reported the second-step status and the second reports
        // the finished login.
        await(() -> callback.calls == 2);
        assertEquals(0, callback.status);
        assertEquals(account, OpenAPI.getUserId(activity));
    }

    /** A login whose second step's dialog is cancelled. */
    private void cancelSecondStep(String account, String password) throws Exception {
        Recorder cancelled = new Recorder();
        login(cancelled, account, password, false, true);
        click(dialog(), BUTTON_NEGATIVE);
        assertEquals(2, cancelled.calls);
        // Cancelling the second step still yields a second callback, with -10801017, the same code
        // that cancelling the password dialog gives.
        assertEquals(-10801017, cancelled.status);
    }

    @Test
    public void pwdLoginWithAccount() throws Exception {
        Recorder wrong = new Recorder();
        // With dialogs off, the wrong password is reported straight to the callback.
        login(wrong, "reader01", "wrong", true, false);
        assertEquals(AccountPaths.WRONG_PASSWORD, wrong.status);
        assertEquals("账号或密码错误", OpenAPI.getStatusText());
        assertFalse(AppState.isLoggedIn(activity));

        Recorder right = new Recorder();
        login(right, "reader01", "pass1234", true, false);
        assertEquals(0, right.status);
        assertEquals("reader01", AccountPaths.sessions.get(OpenAPI.getSessionId(activity)));
        assertEquals("reader01", OpenAPI.getUserId(activity));
        assertTrue(AppState.isLoggedIn(activity));
        // The sleep and idle give any late or duplicate callback time to arrive, so the counts
        // below show each login reported exactly once.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, wrong.calls);
        assertEquals(1, right.calls);
    }

    @Test
    public void pwdLoginThroughItsDialog() throws Exception {
        Recorder typed = new Recorder();
        OpenAPI.pwdLogin(typed, "1", activity, null);
        AlertDialog form = dialog();
        // Field 1 is the account and field 3 the password; filling only the account must bring up
        // the hint.
        field(form, 1).setText("reader01");
        form = hintThenAgain(form, "请输入盛大账号和密码");
        field(form, 1).setText("reader01");
        field(form, 3).setText("pass1234");
        click(form, BUTTON_POSITIVE);
        await(() -> typed.calls == 1);
        assertEquals(0, typed.status);
        assertEquals("reader01", OpenAPI.getUserId(activity));

        // the account comes filled in now and Enter keeps it; Enter in the password field logs in once
        Recorder entered = new Recorder();
        OpenAPI.pwdLogin(entered, "1", activity, null);
        form = dialog();
        assertEquals("reader01", field(form, 1).getText().toString());
        field(form, 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field(form, 3).setText("pass1234");
        // The count is taken before Enter, so the later check shows that the key down and key up
        // together sent exactly one ptLogin request.
        int sent = stub.received(PT_LOGIN).size();
        field(form, 3).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field(form, 3).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        await(() -> entered.calls == 1);
        assertEquals(0, entered.status);
        assertEquals(sent + 1, stub.received(PT_LOGIN).size());

        Recorder cancelled = new Recorder();
        OpenAPI.pwdLogin(cancelled, "1", activity, null);
        // Cancelling the password dialog ends the login with one callback and -10801017.
        click(dialog(), BUTTON_NEGATIVE);
        assertEquals(1, cancelled.calls);
        assertEquals(-10801017, cancelled.status);
    }

    @Test
    public void eCardLogin() throws Exception {
        Recorder card = new Recorder();
        login(card, "cardholder", "card5678", false, true);
        // -10801030 reports that the account needs the e-card step; getECardPos then gives three
        // cell labels, which are keys into AccountPaths.card.
        assertEquals(-10801030, card.status);
        String[] cells = OpenAPI.getECardPos();
        AlertDialog form = dialog();
        // Fields 10, 11 and 12 take the digits for cells 0, 1 and 2; the third is left blank here
        // to trigger the hint.
        field(form, 10).setText(AccountPaths.card.get(cells[0]));
        field(form, 11).setText(AccountPaths.card.get(cells[1]));
        form = hintThenAgain(form, "请输入所有提示位置的数字");
        // A digit typed before the hint survives into the reopened form, so only the missing cell
        // is filled afterwards.
        assertEquals(AccountPaths.card.get(cells[1]), field(form, 11).getText().toString());
        field(form, 12).setText(AccountPaths.card.get(cells[2]));
        finishSecondStep(form, card, "cardholder");

        cancelSecondStep("cardholder", "card5678");
    }

    @Test
    public void eKeyLogin() throws Exception {
        Recorder key = new Recorder();
        login(key, "keyholder", "key9012", false, true);
        // -10801010 marks the challenge form of the e-key, which is answered with a code computed
        // from getEKeyChallenge.
        assertEquals(-10801010, key.status);
        AlertDialog form = hintThenAgain(dialog(), "\u8bf7\u8f93\u5165\u52a8\u6001\u5bc6\u7801");
        field(form, 10).setText(AccountPaths.eKeyCode("keyholder", OpenAPI.getEKeyChallenge()));
        finishSecondStep(form, key, "keyholder");

        Recorder digits = new Recorder();
        login(digits, "a8holder", "a8pass34", false, true);
        // -10801020 marks the positional form: one field per character of getEKeyPos, with ids
        // starting at 10.
        assertEquals(-10801020, digits.status);
        String positions = OpenAPI.getEKeyPos();
        String code = AccountPaths.eKeyDigits("a8holder", positions);
        form = dialog();
        // With three positions, fields 10, 11 and 12 each receive one digit of code, in order.
        for (int j = 0; j < positions.length(); j++) {
            field(form, 10 + j).setText(code.substring(j, j + 1));
        }
        finishSecondStep(form, digits, "a8holder");

        cancelSecondStep("keyholder", "key9012");
    }

    @Test
    public void autoLoginReusesTheSavedLoginUntilCleared() throws Exception {
        login(new Recorder(), "reader01", "pass1234", true, false);
        String firstSession = AppState.sessionId;
        Recorder auto = new Recorder();
        OpenAPI.autoLogin(auto, "1", false, activity, null);
        // operationCode is already 402 when autoLogin returns, so it is checked before waiting on
        // the callback.
        assertEquals(402, AppState.operationCode);
        await(() -> auto.calls == 1);
        assertEquals(0, auto.status);
        // The newest ptLogin request carries loginStat, which marks it as the auto-login request.
        assertTrue(stub.received(PT_LOGIN).get(stub.received(PT_LOGIN).size() - 1).containsKey("loginStat"));
        // A new session id shows a fresh server login instead of reuse of the stored session.
        assertNotEquals(firstSession, OpenAPI.getSessionId(activity));
        assertEquals("reader01", AccountPaths.sessions.get(OpenAPI.getSessionId(activity)));

        OpenAPI.clearAutoLoginData(activity);
        assertFalse(AppState.isLoggedIn(activity));
        Recorder cleared = new Recorder();
        OpenAPI.autoLogin(cleared, "1", false, activity, null);
        // With the saved data cleared, autoLogin fails at once with -10801025 and no wait is
        // needed.
        assertEquals(-10801025, cleared.status);
        // With no active network, autoLogin fails at once with -10801005.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Recorder offline = new Recorder();
        OpenAPI.autoLogin(offline, "1", false, activity, null);
        assertEquals(-10801005, offline.status);
    }
}
