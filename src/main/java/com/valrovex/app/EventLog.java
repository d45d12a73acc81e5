/*
 * Keeps a rolling text log in one private SharedPreferences string, newest line first and capped
 * at 80 lines. add prepends a timestamped line, get returns the text or a placeholder, and clear
 * removes it. Every method swallows its exceptions, so logging never breaks the caller.
 */
package com.valrovex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 轻量级"提醒日志"：记录关键事件到 SharedPreferences（最新的在最前）。
 * 用来排查保活在哪一步掉线。
 */
public class EventLog {
    private static final String PREFS = "alarm_log";
    private static final String KEY = "lines";
    private static final int MAX_LINES = 80;

    public static void add(Context ctx, String tag, String msg) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The timestamp has no year, so entries from different years sort only by month and
            // day.
            String ts = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
            String line = ts + "  [" + tag + "] " + msg;
            String old = sp.getString(KEY, "");
            // Prepending builds the newest-first order. For example, stored "A\nB" plus new line L
            // becomes "L\nA\nB".
            String merged = line + (old == null || old.length() == 0 ? "" : "\n" + old);
            // 只保留最近 MAX_LINES 条
            String[] arr = merged.split("\n");
            // Trimming keeps the first 80 entries and drops the oldest ones at the end. A message
            // that contains "\n" counts as several lines.
            if (arr.length > MAX_LINES) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < MAX_LINES; i++) { if (i > 0) sb.append('\n'); sb.append(arr[i]); }
                merged = sb.toString();
            }
            sp.edit().putString(KEY, merged).apply();
        } catch (Exception ignored) {}
    }

    public static String get(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String s = sp.getString(KEY, "");
            return (s == null || s.length() == 0) ? "(暂无日志)" : s;
        } catch (Exception e) {
            return "(读取失败)";
        }
    }

    public static void clear(Context ctx) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply();
        } catch (Exception ignored) {}
    }
}
