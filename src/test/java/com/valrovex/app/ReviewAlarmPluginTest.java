/*
 * Calls the ReviewAlarm plugin through ok and rejected with JSON argument strings, and checks each
 * returned JS object against the shadow AlarmManager, the started service intents and the shared
 * EventLog. Expected times come from AlarmScheduler.nextTrigger and atDate rather than fixed clock
 * values, so the tests hold on any day. Each host.runServices call returns the service starts
 * since the previous call; where enabling's start was not drained, as in the testAlarm test, the
 * wanted start sits at index 1.
 */
package com.valrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReviewAlarmPluginTest extends HostedTest {
    /**
     * Keys both getSettings and getDiagnostics must carry; only their presence is checked.
     */
    private static final String[] SNAPSHOT_KEYS = {"enabled", "hour", "minute", "canExact", "nextAt", "ringing",
        "mode", "dateCount", "standbyBucket", "lastMech", "lastExact", "systemNextAlarm", "vendor",
        "needsWhitelist", "powerSave"};

    /**
     * Counts alarms set for exactly this time, so several slots stacked on one trigger count
     * together.
     */
    private long alarmsAt(long time) {
        return alarms().stream().filter(a -> a.triggerAtTime == time).count();
    }

    /**
     * Today shifted by whole 86 400 000 ms days, formatted as yyyy-MM-dd in the default zone;
     * offset -2 gives the date two days back.
     */
    private String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(System.currentTimeMillis() + offset * 86_400_000L));
    }

    @Test
    public void settingsAndDiagnosticsAnswerTheSnapshot() throws Exception {
        JSObject s = ok("ReviewAlarm", "getSettings", "{}");
        for (String key : SNAPSHOT_KEYS) assertTrue(key, s.has(key));
        // Fresh defaults: reminders off, hour 20.
        assertFalse(s.getBool("enabled"));
        assertEquals(20, (int) s.getInteger("hour"));

        JSObject d = ok("ReviewAlarm", "getDiagnostics", "{}");
        for (String key : SNAPSHOT_KEYS) assertTrue(key, d.has(key));
        // Holds only while Robolectric runs at SDK 35; notification permission starts ungranted.
        assertEquals(35, (int) d.getInteger("sdk"));
        assertFalse(d.getBool("notifGranted"));
        assertTrue(d.getString("powerSaveRaw").startsWith("isPowerSaveMode=0"));
        ok("ReviewAlarm", "getDiagnostics", "{}");
        // Splitting with limit -1 keeps trailing empties, so pieces minus one counts the battery
        // tag: one tag gives two pieces. After two getDiagnostics calls the count is one, so that
        // line is logged once, not per call.
        assertEquals(log(), 1, log().split("\\[电池\\]", -1).length - 1);
    }

    @Test
    public void setEnabledSchedulesThreeDaysAndTheGuardThenOffCancelsAll() throws Exception {
        // With exact alarms allowed, the first slot goes through setAlarmClock.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        JSObject s = ok("ReviewAlarm", "setEnabled", "{\"enabled\":true,\"hour\":7,\"minute\":30}");
        long first = AlarmScheduler.nextTrigger(7, 30, 0);
        assertEquals(first, (long) s.getLong("nextAt"));
        assertEquals("setAlarmClock", s.getString("lastMech"));
        assertTrue(s.getBool("canExact"));
        // Four alarms stack on the first trigger and one each on the next two days, six
        // AlarmReceiver alarms in all, plus one KeepAliveReceiver guard.
        assertEquals(4, alarmsAt(first));
        assertEquals(1, alarmsAt(AlarmScheduler.nextTrigger(7, 30, 1)));
        assertEquals(1, alarmsAt(AlarmScheduler.nextTrigger(7, 30, 2)));
        assertEquals(6, alarmsFor(AlarmReceiver.class));
        assertEquals(1, alarmsFor(KeepAliveReceiver.class));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only the setAlarmClock slot shows as the system's next alarm clock, and enabling also
        // starts AlarmService with ACTION_ARM.
        assertEquals(first, am.getNextAlarmClock().getTriggerTime());
        assertEquals(AlarmService.ACTION_ARM, host.runServices().get(0).getAction());

        s = ok("ReviewAlarm", "setEnabled", "{\"enabled\":false}");
        // Turning off reports nextAt 0, removes every alarm including the guard, and sends
        // ACTION_STOP.
        assertEquals(0L, (long) s.getLong("nextAt"));
        assertTrue(alarms().isEmpty());
        assertEquals(AlarmService.ACTION_STOP, host.runServices().get(0).getAction());
    }

    @Test
    public void withoutExactAlarmsTheFirstSlotsFallBack() throws Exception {
        // Exact alarms are not granted here, so setAlarmClock throws SecurityException and
        // lastMech records the fallback; the four first-slot alarms are still set, but no alarm
        // clock shows.
        JSObject s = ok("ReviewAlarm", "setEnabled", "{\"enabled\":true,\"hour\":7,\"minute\":30}");
        assertFalse(s.getBool("canExact"));
        assertTrue(s.getString("lastMech"), s.getString("lastMech").startsWith("降级(clock失败:SecurityException)"));
        assertEquals(4, alarmsAt(AlarmScheduler.nextTrigger(7, 30, 0)));
        assertNull(((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock());
    }

    @Test
    public void outOfRangeTimeFallsBackToEightPm() throws Exception {
        // Hour 25 and minute 61 are out of range, so the time becomes 20:00 and nextAt follows it.
        JSObject s = ok("ReviewAlarm", "setEnabled", "{\"enabled\":true,\"hour\":25,\"minute\":61}");
        assertEquals(20, (int) s.getInteger("hour"));
        assertEquals(0, (int) s.getInteger("minute"));
        assertEquals(AlarmScheduler.nextTrigger(20, 0, 0), (long) s.getLong("nextAt"));
    }

    @Test
    public void setTimeReschedulesOnlyWhenEnabled() throws Exception {
        // While disabled, setTime stores the time but schedules nothing.
        JSObject s = ok("ReviewAlarm", "setTime", "{\"hour\":6,\"minute\":15}");
        assertEquals(6, (int) s.getInteger("hour"));
        assertTrue(alarms().isEmpty());

        ok("ReviewAlarm", "setEnabled", "{\"enabled\":true}");
        // Once enabled, setTime moves the schedule and leaves no alarm at the old 06:15.
        s = ok("ReviewAlarm", "setTime", "{\"hour\":9,\"minute\":5}");
        assertEquals(AlarmScheduler.nextTrigger(9, 5, 0), (long) s.getLong("nextAt"));
        assertEquals(0, alarmsAt(AlarmScheduler.nextTrigger(6, 15, 0)));
    }

    @Test
    public void ebbScheduleRingsOnFutureDatesOnlyAndModeSwitchesBack() throws Exception {
        // Two days back, three ahead, and ten ahead written with a time suffix, so setSchedule
        // must accept both date forms.
        String dates = "[\"" + day(-2) + "\",\"" + day(3) + "\",\"" + day(10) + "T00:00:00Z\"]";
        JSObject s = ok("ReviewAlarm", "setSchedule", "{\"mode\":\"ebb\",\"hour\":8,\"minute\":0,\"dates\":" + dates + "}");
        assertEquals("ebb", s.getString("mode"));
        // dateCount includes the past date: dates are stored as given and filtered only when
        // scheduling, and setSchedule alone does not enable.
        assertEquals(3, (int) s.getInteger("dateCount"));
        assertTrue(alarms().isEmpty());

        s = ok("ReviewAlarm", "setEnabled", "{\"enabled\":true}");
        long d3 = AlarmScheduler.atDate(day(3), 8, 0);
        assertEquals(d3, (long) s.getLong("nextAt"));
        // The past date gets nothing; four alarms on day 3 and one on day 10 make five, one fewer
        // than daily mode's three days of 4, 1 and 1.
        assertEquals(4, alarmsAt(d3));
        assertEquals(1, alarmsAt(AlarmScheduler.atDate(day(10), 8, 0)));
        assertEquals(0, alarmsAt(AlarmScheduler.atDate(day(-2), 8, 0)));
        assertEquals(5, alarmsFor(AlarmReceiver.class));

        // Switching back to daily reschedules at the same 08:00 and restores six alarms.
        s = ok("ReviewAlarm", "setMode", "{\"mode\":\"daily\"}");
        assertEquals("daily", s.getString("mode"));
        assertEquals(AlarmScheduler.nextTrigger(8, 0, 0), (long) s.getLong("nextAt"));
        assertEquals(6, alarmsFor(AlarmReceiver.class));

        // Fires every scheduled alarm; reschedule afterwards still answers the next daily time and
        // leaves six alarms.
        alarmManager().getScheduledAlarms().forEach(a -> alarmManager().fireAlarm(a));
        assertEquals(AlarmScheduler.nextTrigger(8, 0, 0), (long) ok("ReviewAlarm", "reschedule", "{}").getLong("nextAt"));
        assertEquals(6, alarmsFor(AlarmReceiver.class));
    }

    @Test
    public void testAlarmRingsAndStopAlarmKeepsTheServiceArmed() throws Exception {
        ok("ReviewAlarm", "setEnabled", "{\"enabled\":true}");
        ok("ReviewAlarm", "testAlarm", "{}");
        // Enabling queued ACTION_ARM first, so testAlarm's ACTION_START is the second start.
        assertEquals(AlarmService.ACTION_START, host.runServices().get(1).getAction());
        AlarmService service = (AlarmService) host.service(AlarmService.class.getName()).get();
        assertTrue(ok("ReviewAlarm", "isRinging", "{}").getBool("ringing"));
        Notification n = shadowOf(service).getLastForegroundNotification();
        // While ringing the foreground notification has id 8801 and its first action sends
        // ACTION_STOP.
        assertEquals(8801, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("关闭响铃", n.actions[0].title.toString());
        assertEquals(AlarmService.ACTION_STOP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        // The player is read by reflection; it must loop the raw review_alarm resource with alarm
        // usage, with vibration and a held wake lock alongside.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertEquals(DataSource.toDataSource("android.resource://com.valrovex.app/" + R.raw.review_alarm),
                shadowOf(player).getDataSource());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).getAudioAttributes().getUsage());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // With reminders on, stopping releases the wake lock and swaps the foreground notification
        // to id 8803 while the service keeps running.
        assertFalse(ok("ReviewAlarm", "stopAlarm", "{}").getBool("ringing"));
        assertEquals(AlarmService.ACTION_STOP, host.runServices().get(0).getAction());
        assertFalse(ok("ReviewAlarm", "isRinging", "{}").getBool("ringing"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(8803, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopAlarmWithRemindersOffStopsTheService() throws Exception {
        // testAlarm without enabling first, so after stopping the service has nothing to stay
        // armed for and stops itself.
        ok("ReviewAlarm", "testAlarm", "{}");
        host.runServices();
        AlarmService service = (AlarmService) host.service(AlarmService.class.getName()).get();
        ok("ReviewAlarm", "stopAlarm", "{}");
        host.runServices();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(AlarmService.ringing);
    }

    @Test
    public void logIsNewestFirstAtMostEightyLinesAndClearLeavesOne() throws Exception {
        for (int i = 0; i < 100; i++) EventLog.add(app, "T", "line " + i);
        String[] lines = ok("ReviewAlarm", "getLog", "{}").getString("log").split("\n");
        assertEquals(80, lines.length);
        assertTrue(lines[0], lines[0].endsWith("line 99"));
        // clearLog leaves a single line recording the clear itself.
        ok("ReviewAlarm", "clearLog", "{}");
        String log = ok("ReviewAlarm", "getLog", "{}").getString("log");
        assertFalse(log, log.contains("\n"));
        assertTrue(log, log.endsWith("日志已清空"));
    }

    @Test
    public void openUrlOpensHttpLinksOnly() throws Exception {
        // An https link opens an ACTION_VIEW activity; a javascript: URL or a missing url is
        // rejected with the same message and opens nothing.
        ok("ReviewAlarm", "openUrl", "{\"url\":\"https://example.com/app.apk\"}");
        List<Intent> opened = host.openedActivities();
        assertEquals(Intent.ACTION_VIEW, opened.get(0).getAction());
        assertEquals("https://example.com/app.apk", opened.get(0).getDataString());
        assertEquals("url 无效", rejected("ReviewAlarm", "openUrl", "{\"url\":\"javascript:alert(1)\"}"));
        assertEquals("url 无效", rejected("ReviewAlarm", "openUrl", "{}"));
        assertTrue(host.openedActivities().isEmpty());
    }

    @Test
    public void notificationPermissionIsAskedAndItsAnswerReported() throws Exception {
        assertFalse(ok("ReviewAlarm", "checkNotificationPermission", "{}").getBool("granted"));
        // grantPermissions sets the host's answer to the dialog: a refusal reports false, a grant
        // reports true and checkNotificationPermission then agrees.
        host.grantPermissions = false;
        assertFalse(ok("ReviewAlarm", "requestNotificationPermission", "{}").getBool("granted"));
        host.grantPermissions = true;
        assertTrue(ok("ReviewAlarm", "requestNotificationPermission", "{}").getBool("granted"));
        assertTrue(ok("ReviewAlarm", "checkNotificationPermission", "{}").getBool("granted"));
        assertNotNull(shadowOf(host.activity).getLastRequestedPermission());
    }
}
