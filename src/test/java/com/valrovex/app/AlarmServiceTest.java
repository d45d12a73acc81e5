/*
 * Checks the alarm service end to end. Enabling the review alarm through its plugin starts the
 * service with ACTION_ARM. The service goes to the foreground with notification 8803 showing the
 * next trigger time, logs a heartbeat once the main looper passes a minute, and asks for a restart
 * when its task is removed.
 */
package com.valrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

public class AlarmServiceTest extends HostedTest {

    @Test
    public void armedServiceShowsTheNextTimeBeatsAndAsksForRestartWhenRemoved() throws Exception {
        ok("ReviewAlarm", "setEnabled", "{\"enabled\":true,\"hour\":7,\"minute\":30}");
        assertEquals(AlarmService.ACTION_ARM, host.runServices().get(0).getAction());
        AlarmService service = (AlarmService) host.service(AlarmService.class.getName()).get();
        assertEquals(8803, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The expected text is built from the scheduler's next trigger time in the same pattern,
        // so the test holds at any current time.
        String next = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(AlarmScheduler.getNextAt(app)));
        assertEquals("下次：" + next + "（每天）", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        assertTrue(log(), !log().contains("心跳"));
        // Moves the main looper's clock 61 s ahead, running every delayed task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(log(), log().contains("心跳"));

        service.onTaskRemoved(null);
        // runServices returns only intents started since the last drain, so index 0 is the restart
        // request.
        assertEquals(AlarmService.ACTION_ARM, host.runServices().get(0).getAction());
        assertTrue(log(), log().contains("已请求立刻重启保活服务"));
    }
}
