/*
 * Checks that the configuration served during test setup is stored and read back through
 * SdkConfig, that a later init with other arguments leaves userName empty, and that updateConfig
 * moves on to the next default host when the first refuses connections.
 */
package com.quararex.woa;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quararex.woa.android.OpenAPI;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class InitTest extends WoaTestBase {
    @Test
    public void initStoresServedConfigOnceAndFallsBackToSecondHost() throws Exception {
        // These values differ from SdkConfig's defaults, so they show the served config was
        // stored; code "1" at index 3 shows the served country list replaced the default one.
        assertEquals(200L, SdkConfig.getIntervalFirstTry(activity));
        assertEquals(200L, SdkConfig.getIntervalReadSMS(activity));
        assertEquals(3000L, SdkConfig.getTimeoutReadSMS(activity));
        assertEquals(200L, SdkConfig.getTimeoutMustLoginFeedback(activity));
        assertEquals("1", SdkConfig.getCountryCodes(activity).get(3).getCode());

        OpenAPI.init(activity, "other", "/elsewhere", "someone");
        assertEquals("", AppState.userName);

        // a port nothing listens on stands for a first host that does not answer
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        WoaConstants.defaultHosts[0] = "127.0.0.1:" + closed.getLocalPort();
        // Clearing the prefs forces a new fetch; afterwards the working stub host sits at index 0,
        // and exactly one config request reached it.
        activity.getSharedPreferences("woa", Context.MODE_PRIVATE).edit().clear().commit();
        int served = stub.received("/woa/config/obtain.shtm").size();
        ObtainConfigService.updateConfig(activity);
        assertEquals(stub.host(), WoaConstants.defaultHosts[0]);
        assertEquals(served + 1, stub.received("/woa/config/obtain.shtm").size());
        assertEquals(3000L, SdkConfig.getTimeoutReadSMS(activity));
    }
}
