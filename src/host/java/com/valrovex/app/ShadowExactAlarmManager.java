/*
 * Puts a check of canScheduleExactAlarms in front of the three exact setters of Robolectric's
 * AlarmManager shadow. When the check is false the setter throws SecurityException; otherwise it
 * hands on to the inherited setter, which records the alarm as before.
 */
package com.valrovex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Android's part that Robolectric's AlarmManager leaves out: from Android 12 on, an app that may not
 * schedule exact alarms gets a SecurityException for setAlarmClock, setExact and
 * setExactAndAllowWhileIdle. Registered for the host in robolectric.properties.
 */
@Implements(AlarmManager.class)
public class ShadowExactAlarmManager extends ShadowAlarmManager {

    /**
     * Runs before super in each override, so a refused call records no alarm in the shadow's list.
     */
    private void checkExact() {
        if (!canScheduleExactAlarms()) throw new SecurityException("exact alarms are not allowed");
    }

    @Implementation
    @Override
    protected void setAlarmClock(AlarmManager.AlarmClockInfo info, PendingIntent operation) {
        checkExact();
        super.setAlarmClock(info, operation);
    }

    @Implementation
    @Override
    protected void setExact(int type, long triggerAtTime, PendingIntent operation) {
        checkExact();
        super.setExact(type, triggerAtTime, operation);
    }

    @Implementation
    @Override
    protected void setExactAndAllowWhileIdle(int type, long triggerAtTime, PendingIntent operation) {
        checkExact();
        super.setExactAndAllowWhileIdle(type, triggerAtTime, operation);
    }
}
