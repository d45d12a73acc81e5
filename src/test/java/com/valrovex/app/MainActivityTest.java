package com.valrovex.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHost host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void startRegistersPluginsAndLogsStart() {
        host = AppHost.start(null);
        assertNotNull(host.bridge().getPlugin("ReviewAlarm"));
        assertNotNull(host.bridge().getPlugin("OfflineTts"));
        assertNotNull(host.bridge().getPlugin("Alipay"));
        String log = EventLog.get(host.activity);
        assertTrue(log, log.contains("APP 启动"));
        assertTrue(log, log.contains("APP 回到前台"));
    }
}
