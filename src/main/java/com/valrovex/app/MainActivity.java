/*
 * Hosts the Capacitor bridge activity. It registers three custom plugins before bridge setup,
 * turns on WebView debugging only for debuggable builds, and logs each start and resume to
 * EventLog. When launched from a reminder notification, it lets the window show over the lock
 * screen and turn the screen on.
 */
package com.valrovex.app;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册自定义 Capacitor 插件（必须在 super.onCreate 之前）
        registerPlugin(ReviewAlarmPlugin.class);
        registerPlugin(OfflineTtsPlugin.class);
        registerPlugin(AlipayPlugin.class);
        // 仅在 debug 版启用 WebView 远程调试
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception ignored) {}
        }
        // super.onCreate builds the bridge, which picks up the plugins registered above.
        super.onCreate(savedInstanceState);
        EventLog.add(this, "APP", "APP 启动（进程 pid=" + android.os.Process.myPid() + "）");

        // 闹钟到点唤醒时，允许越过锁屏并点亮屏幕
        try {
            android.content.Intent intent = getIntent();
            // The extra defaults to false, so only intents from the alarm notifications take this
            // path.
            if (intent != null && intent.getBooleanExtra("fromReviewAlarm", false)) {
                // setShowWhenLocked and setTurnScreenOn exist from API 27 (O_MR1). Older versions
                // skip this step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    setShowWhenLocked(true);
                    setTurnScreenOn(true);
                    EventLog.add(this, "APP", "闹钟唤起的界面：已允许越过锁屏 + 点亮屏幕");
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        EventLog.add(this, "APP", "APP 回到前台");
    }
}
