/*
 * Connects the web layer to the review alarm. It stores the time, mode and dates through
 * AlarmScheduler, starts or stops AlarmService with action intents, opens system and vendor
 * settings pages, reads and clears EventLog, and handles the notification permission. Many methods
 * resolve with snapshot, so the caller sees the stored state after its change. The hour and minute
 * checks repeat in setEnabled, setTime and setSchedule. AlarmService.ringing is a static flag
 * shared with the service; isRinging and snapshot read it, and stopAlarm clears it.
 */
package com.valrovex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * ReviewAlarm 原生插件：设/取消复习闹钟、持久化配置、打开系统设置页、通知权限。
 *
 * 调试相关：
 *   getDiagnostics —— 自检：通知权限/SDK/省电原始值等
 *   testAlarm      —— 测试响：立刻触发一次闹钟流程
 *   stopAlarm      —— 兜底停止：强制停声并收尾
 *   isRinging      —— 返回 AlarmService.ringing
 *   getLog / clearLog —— app 内事件日志
 */
@CapacitorPlugin(
    name = "ReviewAlarm",
    permissions = {
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
    }
)
public class ReviewAlarmPlugin extends Plugin {

    // Builds the common response from fresh reads on each call. None of these values are cached
    // here.
    private JSObject snapshot(Context ctx) {
        JSObject r = new JSObject();
        r.put("enabled", AlarmScheduler.isEnabled(ctx));
        r.put("hour", AlarmScheduler.getHour(ctx));
        r.put("minute", AlarmScheduler.getMinute(ctx));
        r.put("canExact", AlarmScheduler.canScheduleExact(ctx));
        r.put("nextAt", AlarmScheduler.getNextAt(ctx));
        r.put("ringing", AlarmService.ringing);
        r.put("mode", AlarmScheduler.getMode(ctx));
        r.put("dateCount", AlarmScheduler.getDateCount(ctx));
        // 应用待机桶：40 = RARE，45 = RESTRICTED，这两档视为闹钟可能被推迟
        int bkt = AlarmScheduler.getStandbyBucket(ctx);
        r.put("standbyBucket", bkt);
        r.put("standbyBucketName", AlarmScheduler.bucketName(bkt));
        r.put("bucketDeferred", bkt == 40 || bkt == 45);
        // 最近一次排闹钟的诊断标记
        r.put("lastMech", AlarmScheduler.getLastMech(ctx));
        r.put("lastExact", AlarmScheduler.getLastExact(ctx));
        // 系统当前排队的下一个闹钟
        r.put("systemNextAlarm", AlarmScheduler.getSystemNextAlarm(ctx));
        r.put("vendor", VendorSettings.getVendorLabel());
        r.put("needsWhitelist", VendorSettings.needsWhitelist());
        r.put("powerSave", AlarmScheduler.isPowerSave(ctx));
        return r;
    }

    @PluginMethod
    public void getSettings(PluginCall call) {
        call.resolve(snapshot(getContext()));
    }

    /** 自检：在设置快照上附加通知权限、SDK 与省电原始值。 */
    @PluginMethod
    public void getDiagnostics(PluginCall call) {
        Context ctx = getContext();
        JSObject r = snapshot(ctx);
        r.put("notifGranted", hasNotifPermission());
        r.put("sdk", Build.VERSION.SDK_INT);
        // 省电原始值，同时记录一次省电状态变化日志
        r.put("powerSaveRaw", AlarmScheduler.getPowerSaveRaw(ctx));
        AlarmScheduler.logPowerSaveChange(ctx);
        call.resolve(r);
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        Context ctx = getContext();
        // Boolean.TRUE.equals turns a null into false, so a call without "enabled" disables the
        // alarm.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // When a field is absent, the stored value is used as its default.
        Integer hi = call.getInt("hour", AlarmScheduler.getHour(ctx));
        Integer mi = call.getInt("minute", AlarmScheduler.getMinute(ctx));
        // An out-of-range value falls back to 20:00, not to the stored value, and each part is
        // checked separately. For example, hour 24 with minute 30 becomes 20:30.
        int hour = (hi != null && hi >= 0 && hi <= 23) ? hi : 20;
        int minute = (mi != null && mi >= 0 && mi <= 59) ? mi : 0;
        // The values are saved before scheduling; schedule receives only the Context.
        AlarmScheduler.save(ctx, enabled, hour, minute);
        if (enabled) AlarmScheduler.schedule(ctx); else AlarmScheduler.cancel(ctx);
        call.resolve(snapshot(ctx));
    }

    /** 改定时锚点（不改开关）：开着就立刻按新锚重排。 */
    @PluginMethod
    public void setTime(PluginCall call) {
        Context ctx = getContext();
        Integer hi = call.getInt("hour", AlarmScheduler.getHour(ctx));
        Integer mi = call.getInt("minute", AlarmScheduler.getMinute(ctx));
        int hour = (hi != null && hi >= 0 && hi <= 23) ? hi : 20;
        int minute = (mi != null && mi >= 0 && mi <= 59) ? mi : 0;
        // Writes the enabled flag back unchanged, so only the time changes.
        AlarmScheduler.save(ctx, AlarmScheduler.isEnabled(ctx), hour, minute);
        if (AlarmScheduler.isEnabled(ctx)) { AlarmScheduler.schedule(ctx); }
        call.resolve(snapshot(ctx));
    }

    /** 一次写完整定时方案（模式、时间、日期序列）并重排。 */
    @PluginMethod
    public void setSchedule(PluginCall call) {
        Context ctx = getContext();
        // The mode string is passed on as given and is not checked here.
        String mode = call.getString("mode", "daily");
        Integer hi = call.getInt("hour", AlarmScheduler.getHour(ctx));
        Integer mi = call.getInt("minute", AlarmScheduler.getMinute(ctx));
        int hour = (hi != null && hi >= 0 && hi <= 23) ? hi : 20;
        int minute = (mi != null && mi >= 0 && mi <= 59) ? mi : 0;
        // Null items are skipped, strings shorter than 10 characters are dropped, and longer ones
        // are cut to their first 10 characters. For example, a 19-character timestamp keeps its
        // date part. The format itself is not checked.
        List<String> dates = new ArrayList<>();
        try {
            JSArray arr = call.getArray("dates");
            if (arr != null) {
                List<Object> items = arr.toList();
                for (Object o : items) {
                    if (o == null) continue;
                    String s = String.valueOf(o);
                    if (s.length() >= 10) dates.add(s.substring(0, 10)); // 只保留前 10 位 YYYY-MM-DD
                }
            }
        } catch (Exception ignore) {}
        AlarmScheduler.saveSchedule(ctx, mode, hour, minute, dates);
        // The enabled flag is kept as stored. Unlike setTime, the schedule call below runs whether
        // or not the alarm is enabled.
        AlarmScheduler.save(ctx, AlarmScheduler.isEnabled(ctx), hour, minute);
        AlarmScheduler.schedule(ctx);
        call.resolve(snapshot(ctx));
    }

    /** 设提醒模式：只改 mode，沿用已存的时间/日期。 */
    @PluginMethod
    public void setMode(PluginCall call) {
        Context ctx = getContext();
        String mode = call.getString("mode", "daily");
        // The stored hour, minute and dates are written back with only the mode replaced.
        AlarmScheduler.saveSchedule(ctx, mode,
            AlarmScheduler.getHour(ctx), AlarmScheduler.getMinute(ctx), AlarmScheduler.getDates(ctx));
        if (AlarmScheduler.isEnabled(ctx)) AlarmScheduler.schedule(ctx); // 模式变了，重排
        call.resolve(snapshot(ctx));
    }

    @PluginMethod
    public void reschedule(PluginCall call) {
        Context ctx = getContext();
        if (AlarmScheduler.isEnabled(ctx)) AlarmScheduler.schedule(ctx);
        call.resolve(snapshot(ctx));
    }

    /** 测试响：立刻触发一次闹钟流程。 */
    @PluginMethod
    public void testAlarm(PluginCall call) {
        Context ctx = getContext();
        // An explicit intent with the start action goes to AlarmService. Android O and later need
        // startForegroundService to start it. Failures are ignored, and the snapshot may still
        // show ringing as false because the service starts asynchronously.
        Intent fire = new Intent(ctx, AlarmService.class);
        fire.setAction("com.valrovex.app.ALARM_START");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(fire);
            else ctx.startService(fire);
        } catch (Exception ignore) {}
        call.resolve(snapshot(ctx));
    }

    /** 兜底停止：强制停声 + 收尾；无论是否在响都可调用。 */
    @PluginMethod
    public void stopAlarm(PluginCall call) {
        Context ctx = getContext();
        Intent stop = new Intent(ctx, AlarmService.class);
        stop.setAction("com.valrovex.app.ALARM_STOP");
        try { ctx.startService(stop); } catch (Exception ignore) {}
        // The flag is cleared here directly, so the snapshot shows not ringing even before the
        // service has handled the stop.
        AlarmService.ringing = false;
        call.resolve(snapshot(ctx));
    }

    /** 用浏览器打开 http/https 链接，其它一律拒绝。 */
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || url.isEmpty() || !(url.startsWith("http://") || url.startsWith("https://"))) {
            call.reject("url 无效");
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required because this starts an activity from a non-Activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            // The event is logged only after startActivity succeeds.
            EventLog.add(getContext(), "更新", "已用浏览器打开 " + url);
            call.resolve();
        } catch (Exception e) {
            call.reject("无法打开浏览器：" + e.getMessage());
        }
    }

    @PluginMethod
    public void openAppDetails(PluginCall call) {
        VendorSettings.openAppDetailsForUnrestrict(getContext());
        call.resolve(snapshot(getContext()));
    }

    /** 打开厂商后台耗电页；打不开则回落 App 详情页。 */
    @PluginMethod
    public void openBackgroundPowerList(PluginCall call) {
        Context ctx = getContext();
        // The Context argument selects the private overload, which opens the details page itself
        // and does not resolve the call.
        if (!VendorSettings.openBackgroundPowerPage(ctx)) openAppDetails(ctx);
        call.resolve(snapshot(ctx));
    }

    /** 打开厂商电池页；打不开则尝试系统省电设置，再不行回落 App 详情页。 */
    @PluginMethod
    public void openPowerSaveSettings(PluginCall call) {
        Context ctx = getContext();
        // Three levels of fallback: the vendor page, then the system battery saver page, then App
        // details.
        if (!VendorSettings.openBatteryPage(ctx)) {
            try {
                Intent i = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Exception e) {
                openAppDetails(ctx);
            }
        }
        call.resolve(snapshot(ctx));
    }

    @PluginMethod
    public void isRinging(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ringing", AlarmService.ringing);
        call.resolve(r);
    }

    /** 读 app 内事件日志。 */
    @PluginMethod
    public void getLog(PluginCall call) {
        JSObject r = new JSObject();
        r.put("log", EventLog.get(getContext()));
        call.resolve(r);
    }

    /** 清空事件日志，并记一条清空记录。 */
    @PluginMethod
    public void clearLog(PluginCall call) {
        EventLog.clear(getContext());
        // Clearing comes first, so the new log starts with exactly this one entry.
        EventLog.add(getContext(), "APP", "日志已清空");
        call.resolve(new JSObject());
    }

    /** 打开系统 App 详情页。 */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        openAppDetails(getContext());
        call.resolve(snapshot(getContext()));
    }

    /** 打开 TTS 设置页；ok / vendorPage 均为是否打开成功。 */
    @PluginMethod
    public void openTtsSettings(PluginCall call) {
        boolean opened = VendorSettings.openTtsSettings(getContext());
        JSObject r = new JSObject();
        r.put("ok", opened);
        // Both fields carry the same value.
        r.put("vendorPage", opened);
        call.resolve(r);
    }

    /** 打开系统 App 详情页，失败静默。 */
    private void openAppDetails(Context ctx) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI makes the page show this app's own details.
            i.setData(Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e2) {}
    }

    /* ===================== 通知权限 ===================== */

    /** 查询当前通知是否已授权（无副作用，<33 恒 true）。 */
    @PluginMethod
    public void checkNotificationPermission(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", hasNotifPermission());
        call.resolve(r);
    }

    /** 请求通知权限（<33 直接算授予）。已授权则立刻 resolve；未授权才弹系统授权框。 */
    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // Below API 33 notifications need no runtime permission, so the result is always granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject r = new JSObject();
            r.put("granted", true);
            call.resolve(r);
            return;
        }
        if (hasNotifPermission()) {
            JSObject r = new JSObject();
            r.put("granted", true);
            call.resolve(r);
            return;
        }
        // The result arrives in notifCallback. The string must match the name of that
        // @PermissionCallback method.
        requestPermissionForAlias("notifications", call, "notifCallback");
    }

    @PermissionCallback
    private void notifCallback(PluginCall call) {
        JSObject r = new JSObject();
        // A denial resolves with granted false; it does not reject the call.
        r.put("granted", hasNotifPermission());
        call.resolve(r);
    }

    private boolean hasNotifPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        try {
            // Uses Capacitor's permission state for the alias. If that throws, it checks the
            // Android permission directly, and if that also throws it reports not granted.
            PermissionState st = getPermissionState("notifications");
            return st == PermissionState.GRANTED;
        } catch (Exception e) {
            try {
                return getContext().checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
            } catch (Exception e2) { return false; }
        }
    }

    /** 打开厂商自启动管理页，或回落 App 详情页。 */
    @PluginMethod
    public void openAutoStartSettings(PluginCall call) {
        // Returns vendor information only, not whether a page opened.
        VendorSettings.openAutoStartOrDetails(getContext());
        JSObject r = new JSObject();
        r.put("vendor", VendorSettings.getVendorLabel());
        r.put("needsWhitelist", VendorSettings.needsWhitelist());
        call.resolve(r);
    }

}
