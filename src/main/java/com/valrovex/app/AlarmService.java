/*
 * Runs a foreground service in one of two modes: ringing, which loops an alarm sound with
 * vibration and a partial wake lock behind a high-priority full-screen notification, or armed,
 * which posts only a minimum-priority notification and logs a heartbeat every minute without
 * sound. onStartCommand sends ACTION_STOP and ACTION_ARM to their modes and every other action,
 * ACTION_START included, to ringing. The static ringing flag links the two paths: arming is
 * ignored while ringing, and startRing does nothing if it is already ringing. Stopping the ring
 * goes back to armed mode while reminders are enabled; otherwise the service leaves the foreground
 * and stops itself.
 */
package com.valrovex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 前台服务：到点响铃，或仅保活待命（不响铃）。
 */
public class AlarmService extends Service {

    public static final String ACTION_START = "com.valrovex.app.ALARM_START"; // 响铃
    public static final String ACTION_STOP = "com.valrovex.app.ALARM_STOP";   // 停止响铃
    public static final String ACTION_ARM = "com.valrovex.app.ALARM_ARM";     // 仅保活（不响铃）

    private static final String CHANNEL_ID = "review_alarm_channel";
    private static final String ARMED_CHANNEL_ID = "review_alarm_armed";
    private static final int NOTI_ID = 8801;
    private static final int NOTI_ARMED_ID = 8803;

    /**
     * Static and volatile, so it is shared by every instance in the process and visible across
     * threads. It is set to true only in startRing and cleared in stopRingOnly and onDestroy.
     */
    public static volatile boolean ringing = false;

    private MediaPlayer player;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    /**
     * Both heartbeat fields are null whenever no heartbeat is scheduled. The repeating task checks
     * them before reposting, so nulling them ends the loop.
     */
    private Handler heartbeat;       // 心跳
    private Runnable heartbeatTask;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Every branch returns START_STICKY, so the system may recreate the service with a null
     * intent, which the first branch handles.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent 为 null：系统带 START_STICKY 重启服务
        if (intent == null) {
            EventLog.add(this, "服务", "系统重启服务（intent=null）→ 只保活，不响铃");
            // A sticky restart never rings. It only re-arms while reminders are enabled, and
            // otherwise stops the service.
            if (AlarmScheduler.isEnabled(this)) enterArmedMode();
            else stopSelf();
            return START_STICKY;
        }
        String action = intent.getAction();
        EventLog.add(this, "服务", "onStartCommand action=" + shortName(action));
        if (ACTION_STOP.equals(action)) { stopEverything(); return START_STICKY; }
        if (ACTION_ARM.equals(action)) { enterArmedMode(); return START_STICKY; }
        // 其他（ALARM_START 及兜底）：响铃
        enterRingingMode();
        return START_STICKY;
    }

    /** 仅保活待命：起前台服务但绝不播放铃声 */
    private void enterArmedMode() {
        // Returning here keeps the ringing notification and its stop button in the foreground
        // instead of swapping it for the armed one.
        if (ringing) {
            EventLog.add(this, "服务", "正在响铃，忽略保活请求（保留关闭按钮）");
            return;
        }
        try {
            // Calling startForeground with the armed id replaces the foreground notification. If
            // this throws, the failure is only logged and no heartbeat starts.
            startForeground(NOTI_ARMED_ID, buildArmedNotification());
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Once armed, the ringing and fallback notifications are cancelled so only the armed
            // notification stays posted.
            if (nm != null) { nm.cancel(NOTI_ID); nm.cancel(AlarmReceiver.FALLBACK_ID); }
            EventLog.add(this, "服务", "✅ 保活待命中（系统不会冻结本 APP）");
            startHeartbeat();
        } catch (Exception e) {
            EventLog.add(this, "服务", "❌ 保活启动失败 → " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /** 心跳：每分钟记一条"进程存活"事件 + 当前是否 Doze / 省电 */
    private void startHeartbeat() {
        // Clearing any earlier loop first keeps repeated arm requests, such as one per keep-alive
        // wake, from stacking several heartbeats.
        stopHeartbeat();
        heartbeat = new Handler(Looper.getMainLooper());
        heartbeatTask = new Runnable() {
            @Override public void run() {
                EventLog.add(AlarmService.this, "保活",
                        "心跳 " + new SimpleDateFormat("HH:mm:ss", Locale.US)
                                .format(new Date())
                                + "（进程存活） Doze=" + AlarmScheduler.isDeviceIdle(AlarmService.this)
                                + " 省电模式=" + AlarmScheduler.isPowerSave(AlarmService.this));
                // 继续下一轮
                if (heartbeat != null && heartbeatTask != null) heartbeat.postDelayed(this, 60 * 1000L);
            }
        };
        // The first tick comes after 60 000 ms, not at once. Each run posts itself again on the
        // main looper 60 000 ms later.
        heartbeat.postDelayed(heartbeatTask, 60 * 1000L);
    }

    private void stopHeartbeat() {
        try {
            if (heartbeat != null && heartbeatTask != null) heartbeat.removeCallbacks(heartbeatTask);
        } catch (Exception ignore) {}
        // Nulling both fields also stops a run already in progress from reposting itself, because
        // it checks them first.
        heartbeat = null;
        heartbeatTask = null;
    }

    /** 真正响铃：startForeground + 播放铃声 + 震动 + 唤醒 CPU */
    private void enterRingingMode() {
        // Ringing replaces armed mode, so the heartbeat stops here. It comes back only when
        // stopEverything re-enters armed mode.
        stopHeartbeat();
        try {
            // If startForeground throws, the error is logged and startRing still runs, so sound
            // and vibration can start without the notification.
            startForeground(NOTI_ID, buildRingingNotification());
            EventLog.add(this, "服务", "startForeground 成功");
        } catch (Exception e) {
            EventLog.add(this, "服务", "❌ startForeground 失败 → " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        startRing();
    }

    /**
     * Turns the full action string into a short label for the log. Unknown actions are logged as
     * they are, and null is logged as "null" through String.valueOf.
     */
    private String shortName(String a) {
        if (ACTION_START.equals(a)) return "ALARM_START";
        if (ACTION_STOP.equals(a)) return "ALARM_STOP";
        if (ACTION_ARM.equals(a)) return "ALARM_ARM";
        return String.valueOf(a);
    }

    /** 播放铃声 + 震动 + 唤醒 CPU */
    private void startRing() {
        // A second ringing request re-posts the notification but does not create another player,
        // vibration or wake lock.
        if (ringing) return;
        ringing = true;

        // 铃声（USAGE_ALARM，循环播放）
        try {
            // USAGE_ALARM plays through the alarm volume stream rather than media volume. The
            // attributes go to create, since Android takes them only before prepare.
            player = MediaPlayer.create(this, R.raw.review_alarm, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
            // MediaPlayer.create returns null when the resource cannot be prepared. In that case
            // vibration and the wake lock still start and ringing stays true.
            if (player != null) {
                player.setLooping(true);
                // A volume of 1.0 is the player's full gain, which is still scaled by the alarm
                // stream volume.
                player.setVolume(1.0f, 1.0f);
                player.start();
                EventLog.add(this, "服务", "✅ 铃声已开始播放 loop=" + player.isLooping());
            } else {
                EventLog.add(this, "服务", "❌ MediaPlayer.create 返回 null（音频资源有问题）");
            }
        } catch (Exception e) {
            EventLog.add(this, "服务", "❌ 播放铃声失败 → " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }

        // 震动（循环）
        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // The values alternate between wait and vibrate in milliseconds: 0 wait, then 600
                // on, 400 off, 600 on, 400 off, 600 on, 900 off, which makes 3500 ms per cycle. A
                // repeat index of 0 loops from the start until cancel.
                long[] pattern = {0, 600, 400, 600, 400, 600, 900};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception ignored) {}

        // 唤醒 CPU
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // The timeout of 10*60*1000 = 600 000 ms lets the lock lapse after ten minutes
                // even if stopRingOnly never runs.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "langapp:reviewAlarm");
                wakeLock.acquire(10 * 60 * 1000L);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Each resource is released in its own try, so one failure does not skip the others. Nulling
     * the fields makes a second call do nothing.
     */
    private void stopRingOnly() {
        ringing = false;
        try { if (player != null) { if (player.isPlaying()) player.stop(); player.release(); } } catch (Exception ignored) {}
        player = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
        vibrator = null;
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        wakeLock = null;
    }

    /** 关掉：停铃 → 提醒仍开启则继续保活（下次到点照响） */
    private void stopEverything() {
        // The ring must stop first, because stopRingOnly clears ringing and enterArmedMode ignores
        // requests while ringing is true.
        stopRingOnly();
        stopHeartbeat();
        EventLog.add(this, "服务", "停止响铃");
        if (AlarmScheduler.isEnabled(this)) {
            enterArmedMode();
        } else {
            // STOP_FOREGROUND_REMOVE also takes away the posted notification before the service
            // stops.
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
            stopSelf();
        }
    }

    /** 用户从「最近任务」划掉 APP：请求立即重启保活服务 */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        EventLog.add(this, "保活", "⚠️ 用户划掉了最近任务（onTaskRemoved）");
        super.onTaskRemoved(rootIntent);
        // Sends ACTION_ARM rather than start, so if the alarm is ringing the running instance
        // ignores the request and keeps ringing.
        if (!AlarmScheduler.isEnabled(this)) return;
        try {
            Intent restart = new Intent(getApplicationContext(), AlarmService.class);
            restart.setAction(ACTION_ARM);
            // From Android O on, a service started with startForegroundService must call
            // startForeground soon, which enterArmedMode does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(restart);
            } else {
                getApplicationContext().startService(restart);
            }
            EventLog.add(this, "保活", "✅ 已请求立刻重启保活服务");
        } catch (Exception e) {
            EventLog.add(this, "保活", "❌ 重启失败 → " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * A channel is created only when its id is missing. Changes to the name, importance or sound
     * here do not reach a channel that already exists.
     */
    private void ensureChannel(String id, String name, String desc, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(id) == null) {
                NotificationChannel ch = new NotificationChannel(id, name, importance);
                ch.setDescription(desc);
                // The channel has no sound or vibration because startRing produces both, so the
                // notification would otherwise duplicate them.
                ch.setSound(null, null); // 铃声由 MediaPlayer(USAGE_ALARM) 播放
                ch.enableVibration(false);
                nm.createNotificationChannel(ch);
            }
        }
    }

    /** 点通知打开 APP 的 Intent（带 FLAG_IMMUTABLE） */
    private PendingIntent openAppIntent(int requestCode) {
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity reads this extra to show over the lock screen and turn the screen on.
        openApp.putExtra("fromReviewAlarm", true);
        return PendingIntent.getActivity(this, requestCode, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 点关闭按钮 → 回到本服务去关铃 */
    private PendingIntent stopIntent(int requestCode) {
        // This action goes back through onStartCommand to stopEverything.
        Intent stop = new Intent(this, AlarmService.class);
        stop.setAction(ACTION_STOP);
        return PendingIntent.getService(this, requestCode, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 响铃前台通知（全屏 + 关闭按钮） */
    private Notification buildRingingNotification() {
        ensureChannel(CHANNEL_ID, "复习提醒", "到点提醒你复习单词", NotificationManager.IMPORTANCE_HIGH);
        Intent fullIntent = new Intent(this, MainActivity.class);
        fullIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fullIntent.putExtra("fromReviewAlarm", true);
        // Request code 12 differs from the 10 used for the content intent, so the two
        // PendingIntents stay separate even though their Intents match.
        PendingIntent fullPi = PendingIntent.getActivity(this, 12, fullIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing and not auto-cancelling, so the user cannot swipe it away. The stop action is
        // what ends the ring.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("🔔 该复习单词啦")
                .setContentText("点开看看今天有哪些单词到期")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(openAppIntent(10))
                .setFullScreenIntent(fullPi, true)
                .addAction(0, "关闭响铃", stopIntent(11))
                .build();
    }

    /** 保活待命通知（低优先级、常驻，显示下次提醒） */
    private Notification buildArmedNotification() {
        ensureChannel(ARMED_CHANNEL_ID, "提醒状态", "显示下次复习提醒时间", NotificationManager.IMPORTANCE_MIN);
        // A value of 0 or less shows the unscheduled label. The mode "ebb" selects the plan label,
        // and any other value shows the daily one.
        long at = AlarmScheduler.getNextAt(this);
        String t = at > 0
                ? new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(at))
                : "未排程";
        String modeLabel = "ebb".equals(AlarmScheduler.getMode(this)) ? "按复习计划" : "每天";
        return new NotificationCompat.Builder(this, ARMED_CHANNEL_ID)
                .setContentTitle("🔔 复习提醒已开启")
                .setContentText("下次：" + t + "（" + modeLabel + "）")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(openAppIntent(30))
                .build();
    }

    /**
     * Releases the player, vibration, wake lock and heartbeat, so none of them outlive the
     * service. The ringing value is logged before it is cleared.
     */
    @Override
    public void onDestroy() {
        EventLog.add(this, "保活", "❌ 服务被销毁（onDestroy）ringing=" + ringing);
        ringing = false;
        stopRingOnly();
        stopHeartbeat();
        super.onDestroy();
    }
}
