/*
 * Checks which settings page each ReviewAlarm open call starts, by setting the phone maker through
 * ShadowBuild and registering or removing activities in the shadow PackageManager. A maker page
 * opens only when its component is registered; otherwise the call falls back to the app details
 * page or the system battery saver page. The vendor and needsWhitelist fields the plugin returns
 * change with the maker.
 */
package com.valrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** The settings pages, through the ReviewAlarm plugin: the maker's page where it exists, else the fallback. */
public class VendorSettingsTest extends HostedTest {
    /**
     * Flattened package/class names, the same form opened returns, so the comparisons are exact
     * string matches.
     */
    private static final String AUTO_START =
        "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity";
    private static final String BACKGROUND = "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivity";
    private static final String BATTERY = "com.miui.securitycenter/com.miui.powercenter.PowerSettings";

    /** The one activity that the call opened: its component, else its action. */
    private String opened(String method) throws Exception {
        ok("ReviewAlarm", method, "{}");
        // The call must have started at least one activity; the first one started is the one
        // compared.
        Intent i = host.openedActivities().get(0);
        return i.getComponent() != null ? i.getComponent().flattenToString() : i.getAction();
    }

    @Test
    public void makerPagesOpenWhereThePhoneHasThem() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        for (String page : new String[]{AUTO_START, BACKGROUND, BATTERY}) {
            // Registering the three components makes them resolvable; without it the maker pages
            // count as absent.
            AppHost.addActivity(shadowOf(app.getPackageManager()), page, null, null);
        }
        JSObject s = ok("ReviewAlarm", "getSettings", "{}");
        assertEquals("小米", s.getString("vendor"));
        assertTrue(s.getBool("needsWhitelist"));
        assertEquals(AUTO_START, opened("openAutoStartSettings"));
        assertEquals(BACKGROUND, opened("openBackgroundPowerList"));
        // openAppDetails goes to the background power page when present, not to app details.
        assertEquals(BACKGROUND, opened("openAppDetails"));
        assertEquals(BATTERY, opened("openPowerSaveSettings"));
    }

    @Test
    public void missingMakerPagesFallBackToSystemPages() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        String details = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        // With no maker pages registered, the app-level calls land on app details and the battery
        // call on battery saver settings.
        assertEquals(details, opened("openAutoStartSettings"));
        assertEquals(details, opened("openBackgroundPowerList"));
        assertEquals(details, opened("openAppDetails"));
        assertEquals(details, opened("openAppSettings"));
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, opened("openPowerSaveSettings"));
    }

    @Test
    public void otherMakersNeedNoWhitelistAndTtsPageOpensOnlyIfPresent() throws Exception {
        // For this maker the manufacturer string comes back unchanged as vendor, no whitelist is
        // needed, and auto-start opens the app's own details by a package: URI.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        JSObject s = ok("ReviewAlarm", "openAutoStartSettings", "{}");
        assertEquals("Google", s.getString("vendor"));
        assertFalse(s.getBool("needsWhitelist"));
        assertEquals("package:com.valrovex.app", host.openedActivities().get(0).getDataString());

        // The TTS settings action resolves here by default; once its component is removed,
        // openTtsSettings opens nothing and reports vendorPage false.
        assertTrue(ok("ReviewAlarm", "openTtsSettings", "{}").getBool("ok"));
        assertEquals("com.android.settings.TTS_SETTINGS", host.openedActivities().get(0).getAction());
        shadowOf(app.getPackageManager()).removeActivity(
                ComponentName.unflattenFromString("com.android.settings/.TextToSpeechSettings"));
        assertFalse(ok("ReviewAlarm", "openTtsSettings", "{}").getBool("vendorPage"));
        assertTrue(host.openedActivities().isEmpty());
    }
}
