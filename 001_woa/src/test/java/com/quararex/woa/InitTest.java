package com.quararex.woa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InitTest extends WoaTestBase {
    @Test
    public void initStoresServedConfig() throws Exception {
        assertEquals(200L, SdkConfig.getIntervalFirstTry(activity));
    }
}
