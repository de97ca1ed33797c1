/*
 * Robolectric tests of user name registration and lookup, device id fetching, and the SMS-based
 * password reset and mobile-relation calls. The name callbacks append their arguments to answers,
 * so each test waits on its size and reads codes in arrival order; the other calls report through
 * a Recorder. The SMS checks pass the last text the device sent to the stub server through
 * deliverSms and compare the body the server recorded.
 */
package com.quararex.woa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.quararex.woa.android.OpenAPI;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.woa.AccountPaths;
import stubs.woa.AccountServicePaths;

public class AccountServicesTest extends WoaTestBase {
    /** Answers of the user name callbacks: code, message, name, existing. */
    private final List<Object[]> answers = new ArrayList<>();

    private void register(String name, String password) {
        OpenAPI.userNameRegister((code, msg, user, ext) -> answers.add(new Object[]{code, msg, user}),
                "1", name, password, activity, "");
    }

    private void exists(String name) {
        OpenAPI.userNameExists((code, msg, user, existing, ext) -> answers.add(new Object[]{code, msg, user, existing}),
                "1", name, activity, "");
    }

    /** Hands the SMS the device last sent to the stand-in, as a carrier does; returns what it received. */
    private String deliverSms() throws Exception {
        // The number given is the sending phone the server sees; the result is the newest entry of
        // the server's SMS list.
        deliverSms("13900000000");
        return AccountServicePaths.sms.get(AccountServicePaths.sms.size() - 1);
    }

    @Test
    public void userNameRegisterHoldsNewName() throws Exception {
        // nanoTime makes the name unique, so it is new to the stub server's shared accounts.
        String name = "neo" + System.nanoTime();
        register(name, "pw 1");
        await(() -> answers.size() == 1);
        assertEquals(0, answers.get(0)[0]);
        Recorder login = new Recorder();
        // Logging in with the new name and its password containing a space shows that registration
        // stored both.
        OpenAPI.pwdLogin(login, "1", name, "pw 1", false, false, activity, null);
        await(() -> login.calls > 0);
        assertEquals(0, login.status);

        register(name, "other");
        await(() -> answers.size() == 2);
        assertEquals(AccountServicePaths.NAME_TAKEN, answers.get(1)[0]);
        assertEquals(AccountServicePaths.NAME_TAKEN_MESSAGE, answers.get(1)[1]);

        // A blank name and an empty password are both refused synchronously: answers reaches four
        // with no wait, and both give -10801023.
        register(" ", "pw");
        register(name, "");
        assertEquals(4, answers.size());
        assertEquals(-10801023, answers.get(2)[0]);
        assertEquals(-10801023, answers.get(3)[0]);
    }

    @Test
    public void userNameExistsAsksTheService() throws Exception {
        // Putting the name straight into AccountPaths.passwords makes it exist on the server; it
        // mixes CJK characters with a space.
        AccountPaths.passwords.put("已有 name", "pw");
        exists("已有 name");
        await(() -> answers.size() == 1);
        exists("nobody" + System.nanoTime());
        await(() -> answers.size() == 2);
        // An empty name is answered synchronously with -10801023, so three answers are counted
        // without waiting.
        exists("");
        assertEquals(3, answers.size());
        assertEquals(0, answers.get(0)[0]);
        assertEquals(true, answers.get(0)[3]);
        assertEquals(0, answers.get(1)[0]);
        assertEquals(false, answers.get(1)[3]);
        assertEquals(-10801023, answers.get(2)[0]);
    }

    /** A task turned away while another holds the limiter leaves it held. */
    @Test
    public void refusedTasksLeaveTheLimiterToItsHolder() throws Exception {
        // The test holds the limiter itself, so both calls are refused with -10801019; the last
        // tryAcquire failing shows neither refusal released it.
        assertTrue(RateLimiter.tryAcquire());
        register("neo" + System.nanoTime(), "pw");
        exists("nobody" + System.nanoTime());
        await(() -> answers.size() == 2);
        assertEquals(-10801019, answers.get(0)[0]);
        assertEquals(-10801019, answers.get(1)[0]);
        assertFalse(RateLimiter.tryAcquire());
    }

    @Test
    public void getDeviceIdFetchesOnceThenAnswersAtOnce() throws Exception {
        Recorder recorder = new Recorder();
        OpenAPI.getDeviceId(recorder, "1", false, activity, "");
        await(() -> recorder.calls == 1);
        assertEquals(0, recorder.status);
        String deviceId = OpenAPI.getDeviceId(activity);
        assertEquals("1", AccountServicePaths.devices.get(deviceId));

        // The second call must answer from the stored id with no new obtain request, and
        // synchronously, since its call count is checked without waiting.
        int asked = stub.received("/woa/device/obtain.shtm").size();
        OpenAPI.getDeviceId(recorder, "1", false, activity, "");
        assertEquals(2, recorder.calls);
        assertEquals(0, recorder.status);
        assertEquals(asked, stub.received("/woa/device/obtain.shtm").size());
    }

    @Test
    public void resetPwdSendsCodeToServiceNumber() throws Exception {
        Recorder recorder = new Recorder();
        // With no device id yet, resetPwd fails synchronously with -10801104; the getDeviceId
        // below then supplies one.
        OpenAPI.resetPwd(recorder, "1", "1234", true, activity, "");
        assertEquals(1, recorder.calls);
        assertEquals(-10801104, recorder.status);

        OpenAPI.getDeviceId(recorder, "1", false, activity, "");
        await(() -> recorder.calls == 2);
        OpenAPI.resetPwd(recorder, "1", "1234", true, activity, "");
        await(() -> recorder.calls == 3);
        assertEquals(0, recorder.status);
        assertEquals("重置密码短信发送成功", ShadowToast.getTextOfLatestToast());
        // The reset body is SJM, then the device id, #, and the new password; resetPwdByUserId
        // puts the given user id where the device id was.
        assertEquals("SJM" + OpenAPI.getDeviceId(activity) + "#1234", deliverSms());

        OpenAPI.resetPwdByUserId(recorder, "1", "u42", "5678", true, activity, "");
        await(() -> recorder.calls == 4);
        assertEquals(0, recorder.status);
        assertEquals("SJMu42#5678", deliverSms());
    }

    @Test
    public void relateUserMobileSendsCodeToServiceNumber() throws Exception {
        Recorder recorder = new Recorder();
        OpenAPI.relateUserMobile(recorder, "1", "8642", true, activity, "");
        await(() -> recorder.calls == 1);
        assertEquals(0, recorder.status);
        assertEquals("数字账号关联手机号码的短信发送成功", ShadowToast.getTextOfLatestToast());
        // The expected relation body ends with the given code 8642.
        assertEquals("WOUM1-8642", deliverSms());
    }

    /**
     * Runs both SMS calls in turn and checks that each reports code; the offsets from calls stop
     * earlier reports from satisfying the waits.
     */
    private void resetAndRelateGive(int code, Recorder recorder) throws Exception {
        int calls = recorder.calls;
        OpenAPI.resetPwdByUserId(recorder, "1", "u42", "5678", true, activity, "");
        await(() -> recorder.calls == calls + 1);
        assertEquals(code, recorder.status);
        OpenAPI.relateUserMobile(recorder, "1", "8642", true, activity, "");
        await(() -> recorder.calls == calls + 2);
        assertEquals(code, recorder.status);
    }

    /** -10801603 without SEND_SMS; -10801006 when the SMS cannot go (no service number). */
    @Test
    public void refusedSmsGivesItsCode() throws Exception {
        Recorder recorder = new Recorder();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        // With SEND_SMS denied, both calls report -10801603, the code that SmsSender sets on a
        // refused send.
        resetAndRelateGive(-10801603, recorder);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Clearing the stored ssn and blanking the stub's leaves no service number, which gives
        // -10801006; the finally restores the stub for later tests.
        PrefsStore.putString(activity, "ssn", null, true);
        String ssn = stub.ssn;
        stub.ssn = "";
        try {
            resetAndRelateGive(-10801006, recorder);
        } finally {
            stub.ssn = ssn;
        }
        // Neither failure shows a toast, unlike the successful sends above.
        assertFalse(ShadowToast.shownToastCount() > 0);
    }
}
