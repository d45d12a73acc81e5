/*
 * Drives the app without a device under Robolectric. start builds MainActivity through create,
 * start and resume. call turns a plugin call into the JSON the page would post and hands it to the
 * bridge. It then lets the bridge's plugin thread and the main looper run in turns until a
 * fromNative message with the same callbackId appears, answering any new permission request
 * between rounds so that a waiting plugin can go on. runServices and openedActivities take the
 * intents the app handed to the framework, and stop tears everything down. Run and main feed in a
 * calls file and print each answer, event, started service and opened activity.
 */
package com.valrovex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's start: Robolectric hosts the app as Android would. It starts MainActivity (create,
 * start, resume), then plays the web page's part, posting plugin calls through the bridge's
 * MessageHandler exactly as the page's JSON, and Android's part: it starts the services that the
 * app asked for, answers permission dialogs and lists the activities that the app opened.
 *
 * Run: java ... com.valrovex.app.AppHost calls.txt, one call a line: Plugin.method {json options}.
 */
public class AppHost {
    /**
     * Upper bound for one call's polling loop; a call that should answer but sends nothing by then
     * fails with IllegalStateException.
     */
    private static final long ANSWER_TIMEOUT_MS = 60_000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Every message the bridge sent the page (answers and events), oldest first. */
    public final List<JSObject> messages = new ArrayList<>();
    /** How the user answers a permission dialog. */
    public boolean grantPermissions = true;
    /**
     * One controller per service class, so repeated starts reach the same instance, the way
     * Android calls onStartCommand again on a running service. An entry leaves when its service
     * stops itself or when stop() runs.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * getLastRequestedPermission keeps returning the same request, so comparing against the last
     * answered one by identity keeps it from being answered on every round.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;
    /**
     * Ids count up from 1 per host, which lets each call's answer be told apart from earlier
     * answers and events in messages.
     */
    private int nextCallbackId = 1;

    /**
     * The WebView package, the alarm sound's media info and the system apps are registered before
     * setup(), so they are in place while the activity runs create, start and resume.
     */
    private AppHost(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Android's media framework can play the app's alarm sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.valrovex.app/" + R.raw.review_alarm),
                new ShadowMediaPlayer.MediaInfo());
        installSystemApps();
        // setup() runs the activity through create, start, resume and visible, so the bridge
        // exists when the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The system apps of a phone that the app opens pages of: Settings and a browser. */
    private static void installSystemApps() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        addActivity(pm, "com.android.settings/.applications.InstalledAppDetails",
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        addActivity(pm, "com.android.settings/.TextToSpeechSettings", "com.android.settings.TTS_SETTINGS", null);
        addActivity(pm, "com.android.settings/.fuelgauge.BatterySaverSettings", Settings.ACTION_BATTERY_SAVER_SETTINGS, null);
        addActivity(pm, "com.android.browser/.BrowserActivity", Intent.ACTION_VIEW, "http");
        addActivity(pm, "com.android.browser/.BrowserActivity", Intent.ACTION_VIEW, "https");
    }

    /**
     * Registers an activity under a flattened "package/.Class" name. With an action it also adds a
     * filter in the default category, because implicit startActivity matches only DEFAULT filters;
     * a scheme limits the filter to data with that scheme. The component is added once, but each
     * call adds a filter, so the browser ends up with both http and https.
     */
    public static void addActivity(ShadowPackageManager pm, String component, String action, String scheme) {
        ComponentName name = ComponentName.unflattenFromString(component);
        pm.addActivityIfNotPresent(name);
        if (action == null) return;
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(name, filter);
    }

    /** Starts the app from its launcher (intent null) or from the given intent. */
    public static AppHost start(Intent intent) {
        // Null means a launcher start: ACTION_MAIN aimed at MainActivity in the app's package.
        return new AppHost(intent != null ? intent
                : new Intent(Intent.ACTION_MAIN).setClassName("com.valrovex.app", MainActivity.class.getName()));
    }

    public Bridge bridge() {
        return activity.getBridge();
    }

    /** Posts one plugin call as the page does and returns its answer; null for methods that answer nothing. */
    public JSObject call(String pluginId, String methodName, String optionsJson) throws Exception {
        // Post-increment: the first call gets "1", the next "2".
        String callbackId = String.valueOf(nextCallbackId++);
        JSObject msg = new JSObject();
        msg.put("callbackId", callbackId);
        msg.put("pluginId", pluginId);
        msg.put("methodName", methodName);
        // Null or blank options become an empty object, so the message always carries a JSON
        // object.
        msg.put("options", new JSObject(optionsJson == null || optionsJson.isBlank() ? "{}" : optionsJson));
        WebView webView = bridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        PluginHandle plugin = bridge().getPlugin(pluginId);
        // Methods declared with return type "none" never answer, so the loop below runs only one
        // round for them. An unknown plugin or method counts as answering and is waited for until
        // the timeout.
        PluginMethodHandle method = plugin == null ? null : plugin.getMethods().stream()
                .filter(m -> m.getName().equals(methodName)).findFirst().orElse(null);
        boolean answers = method == null || !"none".equals(method.getReturnType());
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        // Each round queues a no-op on the bridge's thread and waits up to 5 s for it, so work
        // queued there earlier has run. It then drains the main looper to collect what the bridge
        // sent the page.
        do {
            CountDownLatch pluginThread = new CountDownLatch(1);
            bridge().execute(pluginThread::countDown);
            pluginThread.await(5, TimeUnit.SECONDS);
            JSObject answer = drainMainLooper(webView, callbackId);
            if (answer != null) return answer;
            // A permission request is answered only after a round without an answer; the plugin
            // gets its result and can answer in the next round.
            answerPermissionDialog();
            Thread.sleep(5);
        } while (answers && System.currentTimeMillis() < deadline);
        if (answers) throw new IllegalStateException("no answer to " + pluginId + "." + methodName);
        return null;
    }

    /** Runs the main looper task by task, keeping each message the bridge sends the page. */
    private JSObject drainMainLooper(WebView webView, String callbackId) throws Exception {
        JSObject answer = null;
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        // Runs one task at a time because getLastEvaluatedJavascript holds only the latest script;
        // running them in bulk would lose every message but the last.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // An unchanged script object means the task evaluated nothing new, and scripts other
            // than fromNative calls are not bridge messages.
            if (js == last || js == null || !js.startsWith("window.Capacitor.fromNative(")) continue;
            last = js;
            // Drops the prefix and the closing parenthesis: window.Capacitor.fromNative({...})
            // leaves {...}.
            JSObject m = new JSObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
            messages.add(m);
            // Every message is kept, but only the first one with this call's callbackId is
            // returned; later ones stay in messages only.
            if (callbackId.equals(m.getString("callbackId")) && answer == null) answer = m;
        }
        return answer;
    }

    /** The system permission dialog, answered as grantPermissions says. */
    private void answerPermissionDialog() {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        if (req == null || req == answeredRequest) return;
        answeredRequest = req;
        // Every requested permission gets the same answer. Granting also marks the permission as
        // held by the application, so later checks pass.
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (grantPermissions) shadowOf(activity.getApplication()).grantPermissions(req.requestedPermissions[i]);
            results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchRequestPermissionsResult is not public API, so it is called reflectively with
        // the names and results in the extras Activity reads. The result reaches the activity
        // through Activity's own dispatch.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, req.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    /** Starts the services that the app asked to start, as Android does; returns their intents. */
    public List<Intent> runServices() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // getNextStartedService takes each intent off the queue, so a service started while
        // another one starts is picked up by the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
            // startId is the count of intents handled in this run (1, 2, ...), and flags are 0.
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, started.size());
            // Iterates over a copy of the keys because removing from the map while walking its key
            // set would throw ConcurrentModificationException. A service that stopped itself is
            // destroyed and forgotten, so its next start creates a new instance.
            for (Class<?> c : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(c).get()).isStoppedBySelf()) services.remove(c).destroy();
            }
        }
        return started;
    }

    /** The running instance of a service, created on its first start. */
    @SuppressWarnings("unchecked")
    public ServiceController<? extends Service> service(String className) {
        try {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(className);
            // The cast is unchecked. computeIfAbsent builds the controller and runs onCreate only
            // on the first start of that class.
            return services.computeIfAbsent(c, k -> Robolectric.buildService(c).create());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(className, e);
        }
    }

    /** The activities that the app asked to open since the last look. */
    public List<Intent> openedActivities() {
        List<Intent> opened = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) opened.add(i);
        return opened;
    }

    /**
     * Services go first, then the activity passes through pause, stop and destroy; the map is
     * cleared so the destroyed controllers are not reused.
     */
    public void stop() {
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        services.clear();
        controller.pause().stop().destroy();
    }

    /** Runs the calls file inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            AppHost host = AppHost.start(null);
            try {
                // The path comes from the appHost.calls property that main sets, since JUnitCore
                // takes no test arguments.
                for (String line : Files.readAllLines(Paths.get(System.getProperty("appHost.calls")))) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // Splits "Plugin.method {json}": the plugin runs up to the first dot, the
                    // method up to the first space, and the options follow. "OfflineTts.speak
                    // {"text":"Hi."}" gives OfflineTts, speak and {"text":"Hi."}; with no space
                    // the options are {}.
                    int dot = line.indexOf('.'), space = line.indexOf(' ');
                    String method = space < 0 ? line.substring(dot + 1) : line.substring(dot + 1, space);
                    System.out.println("> " + line);
                    // Only messages added by this call are printed as events; the answer is
                    // skipped by identity and printed on its own line.
                    int seen = host.messages.size();
                    JSObject answer = host.call(line.substring(0, dot), method, space < 0 ? "{}" : line.substring(space + 1));
                    for (JSObject m : host.messages.subList(seen, host.messages.size())) {
                        if (m != answer) System.out.println("  event " + m);
                    }
                    System.out.println("  " + (answer == null ? "(no answer)" : answer.toString()));
                    // Services and activities are drained after every call, so each one is printed
                    // under the call that caused it.
                    for (Intent s : host.runServices()) System.out.println("  service started: " + s.getAction());
                    for (Intent a : host.openedActivities()) System.out.println("  activity opened: " + describe(a));
                }
                System.out.println("--- event log ---");
                System.out.println(EventLog.get(host.activity));
            } finally {
                host.stop();
            }
        }

        /**
         * Joins the action, the short component and the data, leaving out whichever is null; an
         * implicit browser intent prints as its action and URL.
         */
        private static String describe(Intent i) {
            return (i.getAction() != null ? i.getAction() : "")
                    + (i.getComponent() != null ? " " + i.getComponent().flattenToShortString() : "")
                    + (i.getData() != null ? " " + i.getData() : "");
        }
    }

    public static void main(String[] args) {
        // Passes the file to Run through a system property, prints failure traces to stderr, and
        // exits 0 only when the test passed.
        System.setProperty("appHost.calls", args[0]);
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
