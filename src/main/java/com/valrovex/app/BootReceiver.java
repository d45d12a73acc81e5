/*
 * Reschedules reminder alarms through AlarmScheduler.schedule after boot, a quick-boot power-on
 * broadcast or an update of this package. Every other action is ignored, and scheduling failures
 * are swallowed.
 */
package com.valrovex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收：开机 / 应用升级后，重新排上提醒闹钟。
 * 只对开机/重装等"应该重新排闹钟"的事件生效。
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            try { AlarmScheduler.schedule(context); } catch (Exception ignored) {}
        }
    }
}
