/*
 * Base for the app's tests: each test gets a fresh host started from the launcher and stopped
 * afterwards. ok and rejected read the success flag of the bridge's answer and return either its
 * data or its error message. The alarm helpers read what Robolectric's AlarmManager recorded and
 * tie each alarm to a receiver by the component of the intent saved in its PendingIntent.
 */
package com.valrovex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.stream.Collectors;

/** Starts the app through its host before each test and stops it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected Application app;
    protected AppHost host;

    @Before
    public void startApp() {
        // The static flag lives on across tests in the same class loader, so it is reset before
        // the host starts.
        AlarmService.ringing = false;
        app = RuntimeEnvironment.getApplication();
        host = AppHost.start(null);
    }

    @After
    public void stopApp() {
        host.stop();
    }

    /** The data of a resolved call; fails when it was rejected. */
    protected JSObject ok(String plugin, String method, String options) throws Exception {
        JSObject answer = host.call(plugin, method, options);
        assertTrue(answer.toString(), answer.getBool("success"));
        // A resolved call without data gives an empty object rather than null.
        return answer.getJSObject("data", new JSObject());
    }

    /** The message of a rejected call; fails when it resolved. */
    protected String rejected(String plugin, String method, String options) throws Exception {
        JSObject answer = host.call(plugin, method, options);
        assertFalse(answer.toString(), answer.getBool("success"));
        return answer.getJSObject("error").getString("message");
    }

    protected ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    protected List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return alarmManager().getScheduledAlarms();
    }

    /** The alarms that fire the given receiver. */
    protected List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(Class<?> receiver) {
        // Matches by the class name of the saved intent's component, so an alarm counts for the
        // receiver it would deliver to.
        return alarms().stream().filter(a -> receiver.getName().equals(
                shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).collect(Collectors.toList());
    }

    /** How many alarms fire the given receiver. */
    protected long alarmsFor(Class<?> receiver) {
        return alarmsOf(receiver).size();
    }

    protected String log() {
        return EventLog.get(app);
    }
}
