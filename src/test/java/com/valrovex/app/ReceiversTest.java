/*
 * Drives the alarm chain the way the system would: each test stores a reminder through the
 * ReviewAlarm plugin or AlarmScheduler.save, then delivers an alarm's PendingIntent, a boot
 * broadcast or a direct onReceive call, and checks what follows. Broadcasts and fired alarms are
 * queued on the main looper, so each is followed by idling it before host.runServices() reports
 * the service starts. Outcomes are read from the shared EventLog text, the shadow AlarmManager's
 * remaining alarms and the shadow NotificationManager.
 */
package com.valrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Alarms and broadcasts as Android delivers them to AlarmReceiver, BootReceiver and KeepAliveReceiver. */
public class ReceiversTest extends HostedTest {

    /**
     * Takes the first alarm alarmsOf lists for that receiver; get(0) throws
     * IndexOutOfBoundsException when none is scheduled, so callers schedule first.
     */
    private ShadowAlarmManager.ScheduledAlarm firstAlarmFor(Class<?> receiver) {
        return alarmsOf(receiver).get(0);
    }

    /**
     * fireAlarm only queues the PendingIntent's broadcast; idling the main looper runs the
     * receiver before the caller checks services or alarms.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarmManager().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firedAlarmRingsLogsLateDeliveryAndSchedulesTheNext() throws Exception {
        ok("ReviewAlarm", "setEnabled", "{\"enabled\":true,\"hour\":7,\"minute\":30}");
        // Draining the start that enabling causes means the later get(0) sees only the start from
        // the alarm; clearing the log leaves only lines written by the delivery.
        host.runServices();
        EventLog.clear(app);
        // The alarm's own intent, delivered 45 s after its time.
        Intent held = shadowOf(firstAlarmFor(AlarmReceiver.class).operation).getSavedIntent();
        // Copying the saved intent keeps its receiver target, and the scheduledAt extra, 45 000 ms
        // before now, is what the receiver measures the delay from.
        app.sendBroadcast(new Intent(held).putExtra("scheduledAt", System.currentTimeMillis() - 45_000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmService.ACTION_START, host.runServices().get(0).getAction());
        assertTrue(AlarmService.ringing);
        assertTrue(log(), log().contains("系统延迟投递") && log().contains("实际延迟 45 秒"));
        assertTrue(log(), log().contains("已排下一次：" + AlarmScheduler.nextTrigger(7, 30, 0)));
        // Six AlarmReceiver alarms is the count setEnabled leaves, so after ringing the full set
        // is back in place.
        assertEquals(6, alarmsFor(AlarmReceiver.class));
    }

    @Test
    public void alarmThatCannotStartTheServicePostsTheFallbackNotification() {
        AlarmScheduler.save(app, true, 7, 30);
        // Both ways of starting a service throw, as a background start refusal does, forcing the
        // receiver onto its fallback notification.
        Context refusing = new ContextWrapper(app) {
            @Override public ComponentName startForegroundService(Intent service) { throw new IllegalStateException("bg"); }
            @Override public ComponentName startService(Intent service) { throw new IllegalStateException("bg"); }
        };
        new AlarmReceiver().onReceive(refusing, new Intent().putExtra("scheduledAt", System.currentTimeMillis()));
        // 8802 is the notification id the fallback is looked up by; its text carries the
        // exception's simple name and message.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8802);
        assertNotNull(n);
        assertEquals("响铃服务异常：IllegalStateException: bg", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // scheduledAt equal to now gives no late-delivery line.
        assertFalse(log(), log().contains("系统延迟投递"));
        // Even with the service refused, the next trigger is still saved.
        assertEquals(AlarmScheduler.nextTrigger(7, 30, 0), AlarmScheduler.getNextAt(app));
    }

    @Test
    public void bootReceiverReschedulesOnItsThreeActionsOnly() {
        AlarmScheduler.save(app, true, 7, 30);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                "android.intent.action.QUICKBOOT_POWERON"}) {
            // Cancelling first means the six alarms counted afterwards can only come from this
            // broadcast; setPackage limits delivery to this app.
            AlarmScheduler.cancel(app);
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, 6, alarmsFor(AlarmReceiver.class));
        }
        AlarmScheduler.cancel(app);
        // Calling onReceive directly skips intent filters, so zero alarms shows BootReceiver
        // itself ignores a time zone change.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(0, alarmsFor(AlarmReceiver.class));
    }

    @Test
    public void guardAlarmArmsTheServiceAndStopsTheChainWhenOff() throws Exception {
        ok("ReviewAlarm", "setEnabled", "{\"enabled\":true}");
        host.runServices();
        ShadowAlarmManager.ScheduledAlarm guard = firstAlarmFor(KeepAliveReceiver.class);
        fire(guard);
        assertEquals(AlarmService.ACTION_ARM, host.runServices().get(0).getAction());
        // After the guard fires exactly one guard alarm remains, so the chain continues.
        assertEquals(1, alarmsFor(KeepAliveReceiver.class));

        // Turns reminders off in stored settings only, without cancelling, so the guard receiver
        // itself must notice and end its chain.
        AlarmScheduler.save(app, false, 7, 30);
        fire(firstAlarmFor(KeepAliveReceiver.class));
        assertTrue(host.runServices().isEmpty());
        assertEquals(0, alarmsFor(KeepAliveReceiver.class));
        assertTrue(log(), log().contains("提醒已关闭，停止唤醒"));
    }
}
