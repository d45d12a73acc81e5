/*
 * Schedules review reminders with the system AlarmManager and keeps the plan in one
 * SharedPreferences file. The plan is either a daily time or an explicit list of dates, and
 * computeTriggers turns it into timestamps. schedule then cancels every old slot and registers the
 * first timestamp four times with different alarm methods. It registers later timestamps once
 * each, stores the first one as nextAt, and calls syncKeepAlive. That call reads nextAt and either
 * starts the keep-alive service and the 15-minute wake-up alarm or stops both. The power-save,
 * standby-bucket and next-alarm readers only feed diagnostic EventLog lines.
 */
package com.valrovex.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 复习提醒闹钟调度器。
 *
 * 两种形态：
 *  - MODE_DAILY：每天固定 N 点（最多预占 3 天）
 *  - MODE_EBB  ：艾宾浩斯——只在指定的复习日期触发
 *
 * 计划保存在 SharedPreferences 中。
 */
public class AlarmScheduler {

    /**
     * Every accessor below reads and writes this one file, so the keys here and the "psLast" key
     * used for power-save logging share one namespace.
     */
    public static final String PREFS = "review_alarm";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_HOUR = "hour";
    public static final String KEY_MINUTE = "minute";
    public static final String KEY_NEXT_AT = "nextAt"; // 下一次触发的毫秒时间戳（0=未排）
    public static final String KEY_MODE = "mode";       // "daily" 或 "ebb"
    public static final String KEY_DATES = "dates";     // 逗号分隔的 yyyy-MM-dd 复习日期（仅 ebb）
    /**
     * Both diagnostic keys are written only by schedule: lastMech through setOne for slot 0, and
     * lastExact from canScheduleExact.
     */
    public static final String KEY_LAST_MECH = "lastMech";
    public static final String KEY_LAST_EXACT = "lastExact";
    public static final String MODE_DAILY = "daily";
    public static final String MODE_EBB = "ebb";

    /**
     * Alarm slot n uses request code REQ_BASE + n, which gives 9001 to 9045 for the 45 slots and
     * stays clear of the 9100 keep-alive and 9200 activity request codes.
     */
    private static final int REQ_BASE = 9001;
    /**
     * Caps both the date triggers computeTriggers returns and the slot indexes schedule and
     * cancelAll touch.
     */
    private static final int MAX_SLOTS = 45;
    // 每日循环模式预排天数（天）
    private static final int DAILY_SLOTS = 3;
    // 保活服务通知 ID
    private static final int ARMED_ID = 8803;

    // ---- prefs helpers ----
    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context c) {
        return prefs(c).getBoolean(KEY_ENABLED, false);
    }

    public static int getHour(Context c) {
        // An out-of-range stored hour falls back to 20 rather than failing; save itself stores any
        // value, so this read is where the range 0..23 is enforced.
        int h = prefs(c).getInt(KEY_HOUR, 20);
        return (h < 0 || h > 23) ? 20 : h;
    }

    public static int getMinute(Context c) {
        // Same fallback as getHour: any minute outside 0..59 reads as 0.
        int m = prefs(c).getInt(KEY_MINUTE, 0);
        return (m < 0 || m > 59) ? 0 : m;
    }

    public static long getNextAt(Context c) {
        return prefs(c).getLong(KEY_NEXT_AT, 0L);
    }

    public static String getMode(Context c) {
        String m = prefs(c).getString(KEY_MODE, MODE_DAILY);
        // Any stored value other than "ebb", including null or a typo, is treated as daily.
        return MODE_EBB.equals(m) ? MODE_EBB : MODE_DAILY;
    }

    /** 已规划的复习日期列表（"yyyy-MM-dd"），只保留长度为 10 的项。 */
    public static List<String> getDates(Context c) {
        List<String> out = new ArrayList<>();
        String raw = prefs(c).getString(KEY_DATES, "");
        // An empty or missing date string yields an empty list, which makes computeTriggers return
        // nothing in ebb mode.
        if (raw == null || raw.length() == 0) return out;
        for (String s : raw.split(",")) {
            s = s.trim();
            // Only length is checked, so a 10-character entry that is not a real date is kept here
            // and later rejected by atDate returning 0.
            if (s.length() == 10) out.add(s);
        }
        return out;
    }

    public static int getDateCount(Context c) {
        return getDates(c).size();
    }

    /**
     * Writes only the switch and time; mode and dates stay as the last saveSchedule left them, and
     * no alarms change until schedule is called.
     */
    public static void save(Context c, boolean enabled, int hour, int minute) {
        prefs(c).edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putInt(KEY_HOUR, hour)
            .putInt(KEY_MINUTE, minute)
            .apply();
    }

    /** 保存完整计划（模式 + 时间 + 日期）。 */
    public static void saveSchedule(Context c, String mode, int hour, int minute, List<String> dates) {
        // A null list is stored as an empty string; entries are joined in the given order, and
        // that order is the order computeTriggers walks.
        StringBuilder sb = new StringBuilder();
        if (dates != null) {
            for (int i = 0; i < dates.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(dates.get(i));
            }
        }
        // Unlike save, this leaves the enabled flag untouched.
        prefs(c).edit()
            .putString(KEY_MODE, MODE_EBB.equals(mode) ? MODE_EBB : MODE_DAILY)
            .putInt(KEY_HOUR, hour)
            .putInt(KEY_MINUTE, minute)
            .putString(KEY_DATES, sb.toString())
            .apply();
    }

    // ---- 被闹钟叫醒后的自检（仅用于日志诊断） ----

    /** 系统是否正处在 Doze 设备空闲模式。 */
    public static boolean isDeviceIdle(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // Any failure to read Doze state is reported as not idle.
            return pm != null && pm.isDeviceIdleMode();
        } catch (Exception e) { return false; }
    }

    // ---- 省电模式自检（诊断用） ----

    /** 原生省电模式。 */
    private static boolean isStdPowerSave(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isPowerSaveMode();
        } catch (Exception e) { return false; }
    }

    private static int secureInt(Context c, String key) {
        // The default -1 marks a setting that is missing or unreadable; callers treat any negative
        // result as unknown.
        try { return Settings.Secure.getInt(c.getContentResolver(), key, -1); }
        catch (Exception e) { return -1; }
    }

    private static int systemInt(Context c, String key) {
        try { return Settings.System.getInt(c.getContentResolver(), key, -1); }
        catch (Exception e) { return -1; }
    }

    /** 厂商设置项 power_save_type：先读 Secure，读不到再读 System。 */
    public static int getPowerSaveType(Context c) {
        int t = secureInt(c, "power_save_type");
        // A Secure value of 0 or more wins; the System table is consulted only when Secure gave
        // -1.
        return t >= 0 ? t : systemInt(c, "power_save_type");
    }

    /** 任一信号表明省电开启 → true */
    public static boolean isPowerSave(Context c) {
        if (isStdPowerSave(c)) return true;
        // The value 2 from power_save_type and 1 from bbk_power_assistant are the only vendor
        // readings that count as on; any other value, including -1, does not.
        if (getPowerSaveType(c) == 2) return true;
        if (secureInt(c, "bbk_power_assistant") == 1) return true;
        return false;
    }

    /** 省电相关原始读数（用于诊断日志）。 */
    public static String getPowerSaveRaw(Context c) {
        // The string is compared verbatim by logPowerSaveChange, so changing its format makes the
        // next call log once even when nothing changed.
        return "isPowerSaveMode=" + (isStdPowerSave(c) ? 1 : 0)
            + " secure.power_save_type=" + secureInt(c, "power_save_type")
            + " system.power_save_type=" + systemInt(c, "power_save_type")
            + " bbk_power_assistant=" + secureInt(c, "bbk_power_assistant");
    }

    /** 仅在省电读数变化时记一条日志。 */
    public static void logPowerSaveChange(Context c) {
        try {
            String raw = getPowerSaveRaw(c);
            String last = prefs(c).getString("psLast", "");
            // The first call ever compares against "" and therefore always logs and stores the
            // current reading.
            if (raw.equals(last)) return;
            prefs(c).edit().putString("psLast", raw).apply();
            EventLog.add(c, "电池", (isPowerSave(c) ? "判定=省电模式，闹钟可能不响" : "判定=非省电模式") + " · " + raw);
        } catch (Exception ignored) {}
    }

    public static boolean canScheduleExact(Context c) {
        // The permission check exists only from API 31; on older releases exact alarms are assumed
        // to be allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                return am != null && am.canScheduleExactAlarms();
            } catch (Exception e) {
                return false;
            }
        }
        return true; // <=30 默认允许精确排程
    }

    // ---- App 待机桶自检（诊断用） ----

    /** 当前应用的待机桶（API 28+）。无法读取返回 -1。 */
    public static int getStandbyBucket(Context c) {
        // Standby buckets exist from API 28; earlier releases and any read failure report -1,
        // which bucketName shows as unknown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1;
        try {
            UsageStatsManager usm = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) return -1;
            return usm.getAppStandbyBucket();
        } catch (Exception e) { return -1; }
    }

    /** 桶常量的中文名。 */
    public static String bucketName(int b) {
        // The numbers are the UsageStatsManager standby-bucket constants; any other value, such as
        // -1, falls to the default label.
        switch (b) {
            case 10: return "ACTIVE 活跃";
            case 20: return "WORKING_SET 工作集";
            case 30: return "FREQUENT 常用";
            case 40: return "RARE 不常用【闹钟会被延迟】";
            case 45: return "RESTRICTED 受限【闹钟会被延迟】";
            case 50: return "NEVER 从未使用";
            default: return "未知(" + b + ")";
        }
    }

    // ---- PendingIntent helpers ----

    private static PendingIntent pending(Context c, int slot, long fireAt, String mech) {
        // The explicit action and component make every slot's Intent identical apart from its
        // extras.
        Intent intent = new Intent(c, AlarmReceiver.class);
        intent.setAction("com.valrovex.app.REVIEW_ALARM");
        intent.putExtra("slot", slot);
        intent.putExtra("scheduledAt", fireAt);
        intent.putExtra("mech", mech == null ? "auto" : mech);
        // PendingIntent matching ignores extras, so cancelAll can rebuild a slot with fireAt 0 and
        // "auto" and still cancel the alarm set with the real extras. FLAG_UPDATE_CURRENT swaps in
        // the new extras when a slot is reused.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is what separates the slots, because their Intents differ only in
        // extras.
        return PendingIntent.getBroadcast(c, REQ_BASE + slot, intent, flags);
    }

    // ---- time helpers ----

    /**
     * 返回下一次 (hour, minute) 再往后推 dayOffset 天的时间戳。
     * dayOffset=0 即"今天或明天"，1 即"再下一天"。
     */
    public static long nextTrigger(int hour, int minute, int dayOffset) {
        // Starts from the current date and local time zone, then overwrites the time of day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long nowMs = System.currentTimeMillis();
        long first = cal.getTimeInMillis();
        // A time that is at or within 2 seconds of now moves to tomorrow. At 21:00 with hour 20,
        // today 20:00 has passed, so offset 0 gives tomorrow 20:00 and offset 2 gives the day
        // after that plus one.
        if (first <= nowMs + 2000) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Uses calendar days, not 24-hour blocks, so the wall-clock time stays fixed across a
        // daylight-saving change.
        if (dayOffset > 0) cal.add(Calendar.DAY_OF_MONTH, dayOffset);
        return cal.getTimeInMillis();
    }

    /** 把"yyyy-MM-dd"+指定 hour/minute 转成触发时间戳。失败返回 0。 */
    public static long atDate(String yyyyMMdd, int hour, int minute) {
        try {
            // "2024-3-5" also parses, because only the part count and integer parsing are checked;
            // a non-number throws and ends in 0.
            String[] p = yyyyMMdd.split("-");
            if (p.length != 3) return 0L;
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.parseInt(p[0]));
            cal.set(Calendar.MONTH, Integer.parseInt(p[1]) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(p[2]));
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // The Calendar is lenient by default, so an out-of-range day rolls into the next month
            // instead of throwing.
            return cal.getTimeInMillis();
        } catch (Exception e) {
            // 0 sits far in the past, so computeTriggers skips a date that failed to parse.
            return 0L;
        }
    }

    /**
     * 回读系统里"实际注册的下一个闹钟"：
     *  - 显示正确下一响时间 → 闹钟已注册
     *  - 显示无 / 显示旧时间 → 排程本身就没生效
     * 注意：只能回读 setAlarmClock 注册的那种。
     */
    public static String getSystemNextAlarm(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return "无法读取";
            // Returns null when no alarm clock is registered; only alarms set through
            // setAlarmClock show up here.
            AlarmManager.AlarmClockInfo info = am.getNextAlarmClock();
            if (info == null) return "系统里没有任何闹钟";
            long t = info.getTriggerTime();
            String when = new SimpleDateFormat("M月d日 HH:mm:ss", Locale.CHINA).format(new Date(t));
            // A trigger time earlier than now means the registered alarm should already have
            // fired; the text adds a marker for that case.
            boolean passed = t < System.currentTimeMillis();
            return when + (passed ? "【已过期但仍未触发】" : "");
        } catch (Exception ex) {
            return "读取失败:" + ex.getClass().getSimpleName();
        }
    }

    private static PendingIntent showIntent(Context c) {
        Intent show = new Intent(c, MainActivity.class);
        show.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // One fixed request code is shared by all slot-0 alarm clocks; it is the activity opened
        // when the user taps the system's alarm-clock indicator.
        return PendingIntent.getActivity(c, 9200, show, f);
    }

    /**
     * 排一个闹钟。机制由 mech 指定（用于多机制并行实测哪种能真正唤醒）。
     * mech: "clock" = setAlarmClock
     *       "exact" = setExact（精确、不带空闲窗口）
     *       "exactIdle" = setExactAndAllowWhileIdle（精确并穿透 Doze）
     *       "idle" = setAndAllowWhileIdle（非精确、能穿透 Doze）
     *       "auto" = 可精确走 setExactAndAllowWhileIdle，否则走 setAndAllowWhileIdle
     * 排程抛异常时被外层 catch 走降级兜底。
     */
    private static void setOne(Context c, AlarmManager am, int slot, long fireAt, boolean canExact, String mech) {
        // The extras record the requested mech, not usedMech, so after a fallback the receiver
        // still sees the requested method.
        PendingIntent pi = pending(c, slot, fireAt, mech); // 携带 mech + 期望触发时间
        String usedMech = mech;
        try {
            if ("clock".equals(mech)) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(fireAt, showIntent(c)), pi);
                usedMech = "setAlarmClock";
            } else if ("exactIdle".equals(mech)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi);
                usedMech = "setExactAndAllowWhileIdle";
            } else if ("exact".equals(mech)) {
                am.setExact(AlarmManager.RTC_WAKEUP, fireAt, pi);
                usedMech = "setExact";
            } else if ("idle".equals(mech)) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi);
                usedMech = "setAndAllowWhileIdle";
            } else {
                // auto
                if (canExact) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi);
                    usedMech = "setExactAndAllowWhileIdle";
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi);
                    usedMech = "setAndAllowWhileIdle";
                }
            }
        } catch (Exception e) {
            // If the chosen method throws, for example because exact alarms are not permitted, the
            // alarm is retried with inexact setAndAllowWhileIdle and then plain set; usedMech
            // records the chain.
            usedMech = "降级(" + mech + "失败:" + e.getClass().getSimpleName() + ")";
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi);
                usedMech += "→setAndAllowWhileIdle";
            } catch (Exception e2) {
                try {
                    // If this last attempt also throws, the failure is silent apart from usedMech,
                    // which is logged only for slot 0.
                    am.set(AlarmManager.RTC_WAKEUP, fireAt, pi);
                    usedMech += "→set";
                } catch (Exception ignored) {}
            }
        }
        // Only slot 0, the setAlarmClock copy of the first reminder, is logged and stored as
        // lastMech.
        if (slot == 0) {
            EventLog.add(c, "排程", "slot0 实际机制=" + usedMech);
            // 记住首次提醒的实际机制，便于事后诊断
            prefs(c).edit().putString(KEY_LAST_MECH, usedMech).apply();
        }
    }

    /** 上次排程首次提醒用的实际机制（无则"未排程"）。 */
    public static String getLastMech(Context c) {
        return prefs(c).getString(KEY_LAST_MECH, "未排程");
    }

    public static boolean getLastExact(Context c) {
        return prefs(c).getBoolean(KEY_LAST_EXACT, false);
    }

    public static void saveLastExact(Context c, boolean v) {
        prefs(c).edit().putBoolean(KEY_LAST_EXACT, v).apply();
    }

// ---- 守护闹钟：定期叫醒 App 进程 ----
// 守护闹钟每 15 分钟自触发一次，使用独立的 PendingIntent（不带 clock info），
// 可精确时用 setExactAndAllowWhileIdle，否则用 setAndAllowWhileIdle。

private static final int KEEPALIVE_REQ = 9100;
/**
 * 15 minutes in milliseconds, measured from the moment scheduleKeepAlive runs.
 */
private static final long KEEPALIVE_INTERVAL = 15 * 60 * 1000L; 


    private static PendingIntent keepAlivePending(Context c) {
        Intent i = new Intent(c, KeepAliveReceiver.class);
        i.setAction("com.valrovex.app.KEEPALIVE");
        int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // One fixed request code means each new keep-alive alarm replaces the pending one instead
        // of adding another.
        return PendingIntent.getBroadcast(c, KEEPALIVE_REQ, i, f);
    }

    /** 排下一次守护（15 分钟后）。未开启提醒就取消守护、不排。 */
    public static void scheduleKeepAlive(Context c) {
        // A disabled switch also clears any keep-alive alarm still pending from an earlier run.
        if (!isEnabled(c)) { cancelKeepAlive(c); return; }
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long at = System.currentTimeMillis() + KEEPALIVE_INTERVAL;
        PendingIntent pi = keepAlivePending(c);
        try {
            // The alarm fires once; another wake-up only exists if this method runs again after it
            // fires.
            if (canScheduleExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            EventLog.add(c, "守护", "已排下一次唤醒（15 分钟后）");
        } catch (Exception e) {
            // On failure the alarm falls back to plain set, which may be deferred during Doze, and
            // the success log line is skipped.
            try { am.set(AlarmManager.RTC_WAKEUP, at, pi); } catch (Exception ignored) {}
        }
    }

    public static void cancelKeepAlive(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Cancelling needs a matching PendingIntent, which keepAlivePending rebuilds with the same
        // request code and Intent.
        try { am.cancel(keepAlivePending(c)); } catch (Exception ignored) {}
    }

    /**
     * 基于当前时间/模式/参数算出触发时间列表。
     *  - DAILY：每天固定 N 点，预占 3 天
     *  - EBB  ：只在 dates 中指定的日期触发（fireAt > now + 1s），最多 MAX_SLOTS 个
     */
    public static List<Long> computeTriggers(Context c) {
        List<Long> triggers = new ArrayList<>();
        int hour = getHour(c);
        int minute = getMinute(c);
        long nowMs = System.currentTimeMillis();
        String mode = getMode(c);
        // In ebb mode the hour and minute apply to every date; in daily mode the dates list is
        // ignored.
        if (MODE_EBB.equals(mode)) {
            List<String> dates = getDates(c);
            for (String d : dates) {
                long fireAt = atDate(d, hour, minute);
                // Dates that have passed, fall within one second of now, or failed to parse (0)
                // are skipped without using a slot.
                if (fireAt <= nowMs + 1000) continue;       // 已过去的日期跳过
                triggers.add(fireAt);
                if (triggers.size() >= MAX_SLOTS) break;     // 槽位上限
            }
        } else {
            // Offsets 0, 1 and 2 give three consecutive days starting from the next occurrence of
            // the time.
            for (int i = 0; i < DAILY_SLOTS; i++) {
                triggers.add(nextTrigger(hour, minute, i));
            }
        }
        return triggers;
    }

    /**
     * 取消旧闹钟后按当前计划重排。
     * 首次提醒同时用 4 种机制排好（slot 0~3），后续日期只排单一机制（slot 4 起）。
     */
    public static void schedule(Context c) {
        // Clears all 45 slots first, so a shorter new plan leaves no stale alarms from a longer
        // old one.
        cancelAll(c);
        if (!isEnabled(c)) {
            // nextAt 0 is what sends syncKeepAlive down its stop branch; here that call is not
            // reached, so only the stored value changes.
            prefs(c).edit().putLong(KEY_NEXT_AT, 0L).apply();
            EventLog.add(c, "排程", "开关关闭，未排闹钟");
            return;
        }
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            EventLog.add(c, "排程", "❌ 拿不到 AlarmManager");
            return;
        }
        // Computed once and passed to every setOne call; only the "auto" slots and the keep-alive
        // alarm branch on it.
        boolean canExact = canScheduleExact(c);
        saveLastExact(c, canExact);

        List<Long> triggers = computeTriggers(c);

        // 首次提醒：同时排 4 种机制（共用同一时刻、各自独立 PendingIntent）。
        if (!triggers.isEmpty()) {
            // The first entry is the earliest only because daily triggers are produced in order
            // and ebb triggers follow the stored date order.
            long firstFire = triggers.get(0);
            setOne(c, am, 0, firstFire, canExact, "clock");        // setAlarmClock
            setOne(c, am, 1, firstFire, canExact, "exactIdle");    // 精确 + 穿透 Doze
            setOne(c, am, 2, firstFire, canExact, "exact");        // 纯精确
            setOne(c, am, 3, firstFire, canExact, "idle");         // 非精确 + 穿透 Doze
            EventLog.add(c, "排程", "首次提醒已同时排 4 种机制（实测休眠唤醒）");
        }

        // 后续提醒从 slot 4 起逐个排单一机制
        int slotIdx = 4;
        // Later reminders start at slot 4 and stop at slot 44, so at most 41 of them are
        // registered. With daily mode's three triggers they take slots 4 and 5.
        for (int i = 1; i < triggers.size() && slotIdx < MAX_SLOTS; i++, slotIdx++) {
            setOne(c, am, slotIdx, triggers.get(i), canExact, "auto");
        }

        // Written before syncKeepAlive, which reads it; apply updates the in-memory value at once,
        // so the read sees it.
        long nextAt = triggers.isEmpty() ? 0L : triggers.get(0);
        prefs(c).edit().putLong(KEY_NEXT_AT, nextAt).apply();

        EventLog.add(c, "排程",
            "mode=" + getMode(c)
            + " 时间=" + getHour(c) + ":" + (getMinute(c) < 10 ? "0" : "") + getMinute(c)
            + " 计划天数=" + getDateCount(c)
            + " 实排=" + Math.min(triggers.size(), MAX_SLOTS)
            + " 精确=" + canExact
            + " 待机桶=" + bucketName(getStandbyBucket(c))
            + " 下次=" + (nextAt == 0L ? "无" : String.valueOf(new Date(nextAt))));

        // 回读系统实际注册的下一个闹钟，用于区分「排程没生效」vs「生效了但系统没唤醒」
        try { EventLog.add(c, "排程", "回读系统闹钟：" + getSystemNextAlarm(c)); } catch (Exception ignored) {}
        // 同步保活服务与守护闹钟
        syncKeepAlive(c);
    }

    /**
     * Covers every slot index 0..44, whichever mode or method set it.
     */
    private static void cancelAll(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        for (int i = 0; i < MAX_SLOTS; i++) {
            // The fireAt and mech values do not matter here, because matching ignores extras.
            try { am.cancel(pending(c, i, 0L, "auto")); } catch (Exception ignored) {}
        }
    }

    public static void cancel(Context c) {
        cancelAll(c);
        cancelKeepAlive(c);   // 把守护闹钟一并取消
        // With nextAt at 0, the syncKeepAlive call below always takes the stop branch, even though
        // the enabled flag may still be true.
        prefs(c).edit().putLong(KEY_NEXT_AT, 0L).apply();
        try { EventLog.add(c, "排程", "回读系统闹钟：" + getSystemNextAlarm(c)); } catch (Exception ignored) {}
        // 同步保活服务与守护闹钟
        syncKeepAlive(c);
    }

    /**
     * 把保活服务跟复习提醒状态对齐：
     *   - 开关开 + 有下一次触发 → 启动保活服务并排守护闹钟
     *   - 否则                  → 停掉服务、取消守护闹钟并撤掉自己的通知
     */
    public static void syncKeepAlive(Context c) {
        // Both conditions are needed: enabled with an empty plan, for example every ebb date
        // already past, stops the service just as a disabled switch does.
        if (isEnabled(c) && getNextAt(c) > 0L) {
            try {
                Intent svc = new Intent(c, AlarmService.class);
                svc.setAction("com.valrovex.app.ALARM_ARM");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a background start must use startForegroundService; a failure is
                    // only logged, so the keep-alive alarm below is still attempted.
                    c.startForegroundService(svc);
                } else {
                    c.startService(svc);
                }
            } catch (Exception e) {
                // 保活服务启动失败只记日志，提醒闹钟照样排
                EventLog.add(c, "排程", "⚠️ 保活服务启动受限（不影响守护闹钟）：" + e.getClass().getSimpleName());
            }
            // 独立 try：即使保活服务启动失败，守护闹钟照样排上。
            try { scheduleKeepAlive(c); } catch (Exception e) {
                EventLog.add(c, "排程", "❌ 守护闹钟排程失败：" + e.getClass().getSimpleName());
            }
        } else {
            // The stop request goes to the same service through startService with a stop action;
            // any refusal is ignored.
            try {
                Intent stop = new Intent(c, AlarmService.class);
                stop.setAction("com.valrovex.app.ALARM_STOP");
                c.startService(stop);
            } catch (Exception ignored) {}
            try { cancelKeepAlive(c); } catch (Exception ignored) {}
            // 只取消本应用自己的通知
            try {
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // Clears the armed notification (8803) and the receiver's fallback
                    // notification, leaving other apps' notifications alone.
                    nm.cancel(ARMED_ID);
                    nm.cancel(AlarmReceiver.FALLBACK_ID);
                }
            } catch (Exception ignored) {}
        }
    }
}
