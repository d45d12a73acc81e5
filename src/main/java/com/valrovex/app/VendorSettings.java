/*
 * Matches the device's maker and brand against a keyword table to find a family. It then maps the
 * family and a page kind to candidate settings components and opens the first one that resolves on
 * the device. Each open method reports whether an activity started; auto-start and unrestrict fall
 * back to the system app-details page. Each vendor page opened is written to the event log. A
 * device outside the table has no candidates, so its vendor pages never open and needsWhitelist is
 * false.
 */
package com.valrovex.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * 厂商设置页：识别手机厂商，打开各家的自启动 / 后台耗电 / 电池页面。
 * 每个页面先确认系统里真有（resolveActivityInfo），打不开的不算打开，由调用方回落。
 */
public class VendorSettings {

    // Build 字段里的关键字 → 显示名 → 页面所属系列（同系列共用一套系统管家）
    private static final String[][] VENDORS = {
        {"xiaomi", "小米", "xiaomi"}, {"redmi", "小米", "xiaomi"},
        {"huawei", "华为", "huawei"}, {"honor", "荣耀", "huawei"},
        {"oppo", "OPPO", "oppo"}, {"realme", "realme", "oppo"}, {"oneplus", "一加", "oppo"},
        {"vivo", "vivo", "vivo"}, {"iqoo", "vivo", "vivo"},
        {"meizu", "魅族", "meizu"},
        {"samsung", "三星", "samsung"},
    };

    /**
     * Page kinds; the family and the kind joined by "/" form the switch key in components.
     */
    private static final String PAGE_AUTO_START = "autostart";
    private static final String PAGE_BACKGROUND = "background";
    private static final String PAGE_BATTERY = "battery";

    /** 命中的厂商行；不在表里（原生/其他）返回 null。 */
    private static String[] vendor() {
        // Maker and brand are joined and lowercased, so a keyword in either one matches. The first
        // row in table order wins.
        String s = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        for (String[] v : VENDORS) {
            if (s.contains(v[0])) return v;
        }
        return null;
    }

    public static String getVendorLabel() {
        String[] v = vendor();
        if (v != null) return v[1];
        // A maker not in the table shows its raw manufacturer, or a fixed placeholder when that is
        // null or empty.
        return Build.MANUFACTURER == null || Build.MANUFACTURER.isEmpty() ? "未知" : Build.MANUFACTURER;
    }

    /** 表里这些厂商都会压后台闹钟，需要用户手动放行后台运行。 */
    public static boolean needsWhitelist() {
        return vendor() != null;
    }

    /** 厂商某个页面的候选组件（包名/类名），按顺序尝试。 */
    private static String[] components(String page) {
        String[] v = vendor();
        // No family gives no candidates, so openVendorPage loops zero times and returns false.
        if (v == null) return new String[0];
        // Several keys share one list. A family with no entry for a page falls to default and gets
        // no candidates.
        switch (v[2] + "/" + page) {
            case "xiaomi/autostart": return new String[]{
                "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity"};
            case "xiaomi/background": return new String[]{
                "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivity"};
            case "xiaomi/battery": return new String[]{
                "com.miui.securitycenter/com.miui.powercenter.PowerSettings"};
            case "huawei/autostart": return new String[]{
                "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity"};
            case "huawei/background":
            case "huawei/battery": return new String[]{
                "com.huawei.systemmanager/com.huawei.systemmanager.power.ui.HwPowerManagerActivity"};
            case "oppo/autostart": return new String[]{
                "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
                "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity"};
            case "oppo/background":
            case "oppo/battery": return new String[]{
                "com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"};
            case "vivo/autostart": return new String[]{
                "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"};
            case "vivo/background":
            case "vivo/battery": return new String[]{
                "com.vivo.abe/com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity",
                "com.iqoo.powersaving/com.iqoo.powersaving.PowerSavingManagerActivity"};
            case "meizu/autostart":
            case "meizu/background": return new String[]{
                "com.meizu.safe/com.meizu.safe.permission.SmartBGActivity"};
            case "meizu/battery": return new String[]{
                "com.meizu.safe/com.meizu.safe.powerui.PowerAppPermissionActivity"};
            case "samsung/background":
            case "samsung/battery": return new String[]{
                "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity"};
            default: return new String[0];
        }
    }

    /** 只启动系统里能解析到的 Intent；成功返回 true。 */
    private static boolean start(Context ctx, Intent i) {
        try {
            // resolveActivityInfo returning null means no activity on the device takes the intent,
            // so nothing is started. An exception from startActivity, such as a SecurityException,
            // also counts as not opened.
            if (i.resolveActivityInfo(ctx.getPackageManager(), 0) == null) return false;
            // NEW_TASK is required when ctx is not an activity, as with the application context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 依次尝试厂商页面，打开第一个存在的。 */
    private static boolean openVendorPage(Context ctx, String page) {
        for (String c : components(page)) {
            Intent i = new Intent().setComponent(ComponentName.unflattenFromString(c));
            // Both spellings of the package extra are set, so a page that reads either key gets
            // this app's package.
            i.putExtra("package_name", ctx.getPackageName());
            i.putExtra("packageName", ctx.getPackageName());
            // The first candidate that starts wins, and the rest are not tried.
            if (start(ctx, i)) {
                EventLog.add(ctx, "设置", "已打开厂商页面 " + c);
                return true;
            }
        }
        return false;
    }

    private static boolean openAppDetails(Context ctx) {
        // The package: URI opens the details page of this app only.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + ctx.getPackageName()));
        return start(ctx, i);
    }

    /** 让用户把本 App 设为"无限制"：厂商后台耗电页，没有就进系统 App 详情页。 */
    public static void openAppDetailsForUnrestrict(Context ctx) {
        // Tries the background page, not the battery page, and goes to app details if no vendor
        // page opened; the fallback's result is not returned.
        if (!openBackgroundPowerPage(ctx)) openAppDetails(ctx);
    }

    public static boolean openBackgroundPowerPage(Context ctx) {
        return openVendorPage(ctx, PAGE_BACKGROUND);
    }

    public static boolean openBatteryPage(Context ctx) {
        return openVendorPage(ctx, PAGE_BATTERY);
    }

    public static boolean openTtsSettings(Context ctx) {
        // An implicit action, so it opens only where some activity declares it in a
        // default-category filter.
        return start(ctx, new Intent("com.android.settings.TTS_SETTINGS"));
    }

    public static void openAutoStartOrDetails(Context ctx) {
        if (!openVendorPage(ctx, PAGE_AUTO_START)) openAppDetails(ctx);
    }
}
