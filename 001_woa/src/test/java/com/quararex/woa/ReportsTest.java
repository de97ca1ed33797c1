/*
 * Checks the reporting path end to end. Report lines from OpenAPI calls and LogFacade events pass
 * through SdoAnalyzeAgent, wait in a cache file under the app's files directory while they cannot
 * be sent, and reach the stub's report path, which keeps each line and each JSON header it
 * received. The helper lines() reads what the server got, and cacheHolds() reads the agent's cache
 * file. LogFacade.start queues an event and LogFacade.flush asks for an upload; the agent's thread
 * handles these in order, which is how the tests know that a flush has run. The last tests cover
 * the login-feedback toast loop and UrlCodec's escaping, keyed XOR encryption and parameter
 * lookup.
 */
package com.quararex.woa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.quararex.woa.android.OpenAPI;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.woa.ReportPaths;

/** Report lines and LogFacade events reach the stand-in through SdoAnalyzeAgent; UrlCodec. */
public class ReportsTest extends WoaTestBase {

    /** The report lines of this code the stand-in received, split into their columns. */
    private static List<String[]> lines(String code) {
        // The -1 limit keeps trailing empty columns, so every line of a given code keeps its full
        // column count, 22 for codes 10 and 40.
        return ReportPaths.lines.stream().map(line -> line.split("\\|", -1))
                .filter(columns -> columns[0].equals(code)).collect(Collectors.toList());
    }

    private boolean cacheHolds(String text) {
        // The cache file is named after the package; a missing or unreadable file counts as not
        // holding the text.
        File cache = new File(activity.getFilesDir(), "SDO_agent_cached_" + activity.getPackageName());
        try {
            // The file is read with the default charset, which is harmless here because every text
            // searched for is ASCII.
            return cache.exists() && new String(Files.readAllBytes(cache.toPath())).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    /** init's report went up, and with it LogFacade's one-time flush of the first start. */
    private static void awaitInitReport() throws InterruptedException {
        await(() -> !lines("10").isEmpty());
    }

    @Test
    public void initAndLoginLinesReachServerWithHeader() throws Exception {
        Recorder recorder = new Recorder();
        // Column 5 holds a millisecond time, and login lines stamped at or after this mark belong
        // to this test, since lines from earlier tests stay in ReportPaths.lines.
        long before = System.currentTimeMillis();
        OpenAPI.autoLogin(recorder, "1", false, activity, "/sdcard/woa");
        // The status is read with no wait, so the callback has already run by the time autoLogin
        // returns.
        assertEquals(-10801025, recorder.status);
        // init's line is queued once per JVM, by the first test's init
        await(() -> !lines("10").isEmpty()
                && lines("40").stream().anyMatch(columns -> Long.parseLong(columns[5]) >= before));
        // The first init line comes from whichever test ran init first; its column 2 holds the app
        // key "1" that init was given.
        String[] init = lines("10").get(0);
        String[] login = lines("40").stream().filter(columns -> Long.parseLong(columns[5]) >= before).findFirst().get();
        assertEquals(22, init.length);
        assertEquals(22, login.length);
        assertEquals("1", init[2]);
        // Columns 4, 6 and 18 of the login line carry 0, the callback's status and the same value
        // that getVersion returns.
        assertEquals("0", login[4]);
        assertEquals("-10801025", login[6]);
        assertEquals("2.2.6", login[18]);
        // Each upload posts a JSON header, and its appkey and package must match what init was
        // given.
        JSONObject header = ReportPaths.headers.get(ReportPaths.headers.size() - 1);
        assertEquals("1", header.getString("appkey"));
        assertEquals(activity.getPackageName(), header.getString("package"));
        assertTrue(header.has("os_version") && header.has("device_model") && header.has("network")
                && header.has("orientation"));
    }

    private void setNetwork(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is set up or down while mobile always stays disconnected, so the active network is
        // either Wi-Fi or none.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, up,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false,
                NetworkInfo.State.DISCONNECTED));
        shadowOf(manager).setActiveNetworkInfo(up ? wifi : null);
    }

    @Test
    public void withoutNetworkMessagesStayCachedUntilFlushWithNetwork() throws Exception {
        // nanoTime makes the label unique, so the cache and server checks cannot match events left
        // by earlier tests.
        String first = "offline-" + System.nanoTime();
        String second = first + "-2";
        setNetwork(false);
        LogFacade.start(activity, "woa_report", first);
        // With no active network, this flush must leave the first event in the cache.
        LogFacade.flush(activity);
        LogFacade.start(activity, "woa_report", second);
        // the agent's thread takes messages in order: the flush is done once the next event is cached
        await(() -> cacheHolds(second));
        assertTrue(cacheHolds(first));
        // No agent log line starting with "Log is" may name the first event while the device is
        // offline.
        assertFalse(ShadowLog.getLogsForTag("SDOAnalyzeAgent").stream()
                .anyMatch(log -> log.msg.startsWith("Log is") && log.msg.contains(first)));
        setNetwork(true);
        // a failed upload keeps them too
        WoaConstants.defaultHosts[0] = "127.0.0.1:1";
        LogFacade.flush(activity);
        String third = "after-" + first;
        LogFacade.start(activity, "woa_report", third);
        await(() -> cacheHolds(third));
        assertTrue(cacheHolds(second));
        // With the stub host restored, the next flush delivers both cached events.
        WoaConstants.defaultHosts[0] = stub.host();
        LogFacade.flush(activity);
        await(() -> ReportPaths.lines.contains(first) && ReportPaths.lines.contains(second));
        // Events leave the cache only after an upload succeeds.
        await(() -> !cacheHolds(first));
        // the header is built at upload time, on the network there is now
        assertEquals("Wi-Fi", ReportPaths.headers.get(ReportPaths.headers.size() - 1).getString("network"));
    }

    @Test
    public void logFacadeEventGoesWithNextFlushAndMessagesAreLogged() throws Exception {
        awaitInitReport();
        String label = "event-" + System.nanoTime();
        LogFacade.start(activity, "page_open", label);
        await(() -> cacheHolds(label));
        // The event has waited in the cache until now; this flush sends it, and the label arrives
        // as its own line.
        LogFacade.flush(activity);
        await(() -> ReportPaths.lines.contains(label));
        // info is logged at INFO and error at WARN under the SDOAnalyzeAgent tag.
        LogFacade.info("info-" + label);
        LogFacade.error("error-" + label);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SDOAnalyzeAgent");
        assertTrue(logs.stream().anyMatch(log -> log.type == Log.INFO && log.msg.equals("info-" + label)));
        assertTrue(logs.stream().anyMatch(log -> log.type == Log.WARN && log.msg.equals("error-" + label)));
    }

    @Test
    public void brokenCacheIsDroppedSmallEventWaitsLargeOneGoesAtOnce() throws Exception {
        awaitInitReport();
        // Content that cannot be parsed is dropped when the next event is cached, so the file then
        // holds the small event but not "{broken".
        Files.write(new File(activity.getFilesDir(), "SDO_agent_cached_" + activity.getPackageName()).toPath(),
                "{broken".getBytes());
        String small = "small-" + System.nanoTime();
        StringBuilder large = new StringBuilder("large-" + System.nanoTime());
        // Pads the label, about 25 characters long, to exactly 1000 characters, the size at which
        // the event is expected to go out without a flush.
        while (large.length() < 1000) {
            large.append('x');
        }
        LogFacade.start(activity, "woa_report", small);
        await(() -> cacheHolds(small));
        assertFalse(cacheHolds("{broken"));
        // 1000 characters or more are sent without a flush, with what was cached
        LogFacade.start(activity, "woa_report", large.toString());
        await(() -> ReportPaths.lines.contains(large.toString()) && ReportPaths.lines.contains(small));
        // Sending the large event also clears the small one from the cache.
        await(() -> !cacheHolds(small));
    }

    @Test
    public void feedbackToastRepeatsAsConfiguredUntilLoginFeedBack() throws Exception {
        // Raising configVersion makes updateConfig fetch the new loginFeedbackPopTimes of 2; the
        // finally block sets it back to 0 and bumps the version again so that later tests fetch
        // that value.
        stub.config.put("loginFeedbackPopTimes", 2);
        stub.config.put("configVersion", (Integer) stub.config.get("configVersion") + 1);
        try {
            ObtainConfigService.updateConfig(activity);
            // as LoginTask leaves things after a login that gave 0
            AppState.resetLoginState();
            AppState.operationCode = 50;
            AppState.resultCode = 0;
            AppState.sessionId = "S" + System.nanoTime();
            // The start time of the reset login state marks the lines from this run, and the
            // feedback line's column 5 must equal it.
            long start = AppState.startTime.getTime();
            LoginFeedBackPopTask popups = new LoginFeedBackPopTask(activity);
            popups.execute(new String[0]);
            await(() -> popups.getStatus() == AsyncTask.Status.FINISHED);
            // There are two toasts, matching loginFeedbackPopTimes, and each one also queues a
            // line with code 21.
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals("\u8bf7\u53ca\u65f6\u8c03\u7528loginFeedBack\u8fdb\u884c\u53cd\u9988",
                    ShadowToast.getTextOfLatestToast());
            await(() -> lines("21").stream().filter(columns -> Long.parseLong(columns[5]) >= start).count() == 2);

            LoginFeedBackPopTask again = new LoginFeedBackPopTask(activity);
            again.execute(new String[0]);
            // Time measured before loginFeedBack is a lower bound on the duration that the
            // feedback line reports in column 7.
            long elapsed = System.currentTimeMillis() - start;
            // Calling loginFeedBack right after the second task starts stops any more toasts, so
            // the count stays at 2.
            OpenAPI.loginFeedBack(activity, "", false);
            await(() -> again.getStatus() == AsyncTask.Status.FINISHED && lines("50").stream()
                    .anyMatch(columns -> columns[4].equals("199") && columns[5].equals(String.valueOf(start))));
            assertEquals(2, ShadowToast.shownToastCount());
            String[] feedback = lines("50").stream().filter(columns -> columns[4].equals("199")
                    && columns[5].equals(String.valueOf(start))).findFirst().get();
            assertTrue(Long.parseLong(feedback[7]) >= elapsed);
        } finally {
            stub.config.put("loginFeedbackPopTimes", 0);
            stub.config.put("configVersion", (Integer) stub.config.get("configVersion") + 1);
            AppState.sessionId = null;
        }
    }

    @Test
    public void urlCodecEscapesEncryptsUnderKeyAndExtractsParams() throws Exception {
        for (char c : "/=[]<>{}~# %+&'.^\\".toCharArray()) {
            // Each character must become % followed by its hex code, case ignored; for example a
            // space gives a%20 and % gives a%25.
            assertTrue(c + "", UrlCodec.urlEncode("a" + c).equalsIgnoreCase(String.format("a%%%02X", (int) c)));
        }
        // Letters, digits and these punctuation marks pass through unchanged.
        assertEquals("aZ09-_!*(),;:?@$\"", UrlCodec.urlEncode("aZ09-_!*(),;:?@$\""));

        UrlCodec.setKey("k1");
        String one = UrlCodec.encrypt("text 文字");
        UrlCodec.setKey("k2");
        assertNotEquals(one, UrlCodec.encrypt("text 文字"));
        // Sets the key back to empty for later tests, which share UrlCodec's static key.
        UrlCodec.setKey("");
        // Undoes encrypt by hand: URL-decode, Base64-decode, XOR with the 20-byte key repeated,
        // then read as GB2312. The assertion holds only if encrypt used k1 extended to that key.
        byte[] mixed = Base64.decode(URLDecoder.decode(one, "UTF-8"), Base64.DEFAULT);
        byte[] key = "k1123456789012345678".getBytes("UTF-8");
        for (int i = 0; i < mixed.length; i++) {
            mixed[i] ^= key[i % key.length];
        }
        assertEquals("text 文字", new String(mixed, "GB2312"));

        // Names match with case ignored in either direction, a pair is also found inside JSON
        // text, and a name that is absent gives null.
        assertEquals("Bob", UrlCodec.extractParam("a=1&NAME=Bob&c=3", "name", "&"));
        assertEquals("Bob", UrlCodec.extractParam("a=1&name=Bob", "Name", "&"));
        assertEquals("Bob", UrlCodec.extractParam("{\"q\":\"name=Bob\"}", "name", "&"));
        assertNull(UrlCodec.extractParam("a=1", "name", "&"));
    }
}
