/*
 * Handles a fired alarm broadcast. It logs how late the alarm arrived, tries to start AlarmService
 * in the foreground, falls back to a plain startService, and then falls back to a standalone
 * notification. Finally it asks AlarmScheduler for the next alarm. Each stage sits in its own
 * try/catch, so a failure in one still lets the later stages run. Every outcome is written to
 * EventLog under the same tag.
 */
package com.valrovex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Date;

/**
 * 闹钟触发接收器。
 * 做两件事：
 *   1) 启动前台服务 AlarmService
 *   2) 排下一次闹钟
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String FALLBACK_CHANNEL = "review_alarm_fallback";
    static final int FALLBACK_ID = 8802;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing intent or extra yields 0, which later steps treat as unknown rather than
        // measuring a delay from the epoch.
        long scheduledAt = intent != null ? intent.getLongExtra("scheduledAt", 0) : 0;
        String mech = intent != null ? intent.getStringExtra("mech") : "?";
        long now = System.currentTimeMillis();
        // Integer division truncates, so a scheduledAt 45,900 ms before now prints as "45 秒".
        String delay = scheduledAt > 0 ? ((now - scheduledAt) / 1000) + " 秒" : "未知";

        // Only delays of 30 seconds or more get the extra warning entry; 29,999 ms truncates to 29
        // and is not flagged.
        if (scheduledAt > 0 && (now - scheduledAt) / 1000 >= 30) {
            EventLog.add(context, "闹钟", "⚠️ 系统延迟投递！计划=" + new Date(scheduledAt)
                    + " 实际延迟 " + ((now - scheduledAt) / 1000) + " 秒");
        }

        EventLog.add(context, "闹钟", "✅ 机制[" + mech + "] 触发了 AlarmReceiver（延迟 " + delay + "）");

        // 启动前台服务。启动可能抛异常，必须 catch 住，否则下面排下一次闹钟就执行不到了。
        Intent svc = new Intent(context, AlarmService.class);
        svc.setAction("com.valrovex.app.ALARM_START");
        // started decides whether the fallback notification is posted, and lastErr carries the
        // first failure's text into that notification.
        boolean started = false;
        String lastErr = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
            started = true;
            EventLog.add(context, "闹钟", "前台服务已启动");
        } catch (Exception e) {
            lastErr = e.getClass().getSimpleName() + ": " + e.getMessage();
            EventLog.add(context, "闹钟", "❌ 前台服务启动失败 → " + lastErr);

            // 降级：再试 startService
            try {
                // The retry reuses the same intent and start action. On O and later a background
                // startService can itself throw, which the inner catch records.
                context.startService(svc);
                started = true;
                EventLog.add(context, "闹钟", "降级 startService 成功");
            } catch (Exception e2) {
                EventLog.add(context, "闹钟", "❌ startService 也失败 → " + e2.getClass().getSimpleName());
            }
        }

        // 服务没起来 → 发一条兜底通知
        if (!started) {
            // Reached only when both start attempts failed; a failure here is logged and does not
            // stop rescheduling.
            try {
                postFallbackNotification(context, lastErr);
            } catch (Exception e) {
                EventLog.add(context, "闹钟", "❌ 发通知失败 → " + e.getClass().getSimpleName());
            }
        }

        // 无论服务是否起来，都排下一次
        try {
            // Runs regardless of the service outcome so the alarm chain keeps going.
            AlarmScheduler.schedule(context);
            EventLog.add(context, "闹钟", "已排下一次：" + AlarmScheduler.getNextAt(context));
        } catch (Exception e) {
            EventLog.add(context, "闹钟", "❌ 排下一次失败 → " + e.getClass().getSimpleName());
        }
    }

    /**
     * 兜底通知：前台服务起不来时，用普通通知提醒复习。
     */
    private void postFallbackNotification(Context context, String err) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing is posted and no exception is raised, so the
        // caller logs no error.
        if (nm == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when absent, so later calls leave the existing channel
            // as it is.
            if (nm.getNotificationChannel(FALLBACK_CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(
                        FALLBACK_CHANNEL, "复习提醒（兜底）",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("响铃服务异常时的备用提醒");
                nm.createNotificationChannel(ch);
            }
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 20 and 21 keep the two PendingIntents distinct; FLAG_UPDATE_CURRENT
        // refreshes an existing one with the same code.
        PendingIntent pi = PendingIntent.getActivity(context, 20, openIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(context, AlarmService.class);
        stopIntent.setAction("com.valrovex.app.ALARM_STOP");
        // The action button sends the stop action straight to AlarmService.
        PendingIntent piStop = PendingIntent.getService(context, 21, stopIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, FALLBACK_CHANNEL)
                .setContentTitle("🔔 该复习单词啦")
                .setContentText(err != null ? ("响铃服务异常：" + err) : "点开看看今天有哪些单词到期")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .addAction(0, "关闭响铃", piStop);

        // The fixed FALLBACK_ID makes a later fallback replace the previous notification instead
        // of stacking.
        nm.notify(FALLBACK_ID, b.build());
    }
}
