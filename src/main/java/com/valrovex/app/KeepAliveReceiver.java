/*
 * Handles a periodic keep-alive broadcast. It logs the wake, and if reminders are disabled it
 * returns without scheduling again, which ends the chain. Otherwise it starts AlarmService with
 * ACTION_ARM, falls back to startService if the foreground start throws, and schedules the next
 * wake through AlarmScheduler.scheduleKeepAlive.
 */
package com.valrovex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 保活唤醒接收器：定时被唤醒时把前台"保活服务"拉起。
 * 如果提醒已关闭，则不会拉起，也不再排下一次唤醒。
 */
public class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        EventLog.add(ctx, "守护", "定时唤醒（解冻/拉起 APP）");
        if (!AlarmScheduler.isEnabled(ctx)) {
            EventLog.add(ctx, "守护", "提醒已关闭，停止唤醒");
            return;
        }
        // 拉起保活服务（不响铃）
        try {
            Intent svc = new Intent(ctx, AlarmService.class);
            // ACTION_ARM never rings, and AlarmService ignores it while an alarm is already
            // ringing.
            svc.setAction(AlarmService.ACTION_ARM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(svc);
            } else {
                ctx.startService(svc);
            }
        } catch (Exception e) {
            EventLog.add(ctx, "守护", "⚠️ 前台服务启动受限 → " + e.getClass().getSimpleName());
            // 前台服务启动被拒的话退化用 startService
            try {
                // This fallback starts the service without the foreground requirement. Any failure
                // is only logged, and the next wake is still scheduled.
                Intent svc = new Intent(ctx, AlarmService.class);
                svc.setAction(AlarmService.ACTION_ARM);
                ctx.startService(svc);
            } catch (Exception e2) {
                EventLog.add(ctx, "守护", "❌ 降级也失败 → " + e2.getClass().getSimpleName());
            }
        }
        // 重新排下一次唤醒
        AlarmScheduler.scheduleKeepAlive(ctx);
    }
}
