/*
 * Checks MainActivity at startup. A launcher start registers the three plugins, logs the start and
 * the foreground entries, and leaves the activity off the lock screen. A start whose intent has
 * fromReviewAlarm set shows over the lock screen, turns the screen on and logs the alarm entry.
 */
package com.valrovex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends HostedTest {

    @Test
    public void startRegistersPluginsAndLogsStart() {
        assertNotNull(host.bridge().getPlugin("ReviewAlarm"));
        assertNotNull(host.bridge().getPlugin("OfflineTts"));
        assertNotNull(host.bridge().getPlugin("Alipay"));
        assertTrue(log(), log().contains("APP 启动"));
        assertTrue(log(), log().contains("APP 回到前台"));
        assertFalse(shadowOf(host.activity).getShowWhenLocked());
    }

    @Test
    public void openedFromAlarmShowsOverLockScreen() {
        // The launcher host from startApp is stopped first; the new host takes its place and is
        // stopped by stopApp.
        host.stop();
        host = AppHost.start(new Intent(app, MainActivity.class).putExtra("fromReviewAlarm", true));
        assertTrue(shadowOf(host.activity).getShowWhenLocked());
        assertTrue(shadowOf(host.activity).getTurnScreenOn());
        assertTrue(log(), log().contains("闹钟唤起的界面"));
    }
}
