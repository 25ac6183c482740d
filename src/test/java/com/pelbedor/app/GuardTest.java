/*
 * Tests the guard: the stored policy of blocked apps and screens, the installed-apps list,
 * device-owner hiding, the accessibility service that leaves blocked content, and refresh from a
 * policy server. Before each test, GuardPolicy's static cache and untouchable set are cleared. A
 * local PolicyServer on a free port then serves a temp file, and serve rewrites that file, so
 * every refresh reads the reply last written. A wrong token or a suspended status makes refresh
 * return false and keeps the saved policy.
 */
package com.pelbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.sun.net.httpserver.HttpServer;

import dart.DartSide;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import policy.PolicyServer;

public class GuardTest extends AppTest {
    /**
     * The policy includes entries that get dropped: "android" and an empty name among apps, a
     * blank match and a screen with an empty package. The assertions show only com.game and
     * com.video's Shorts rule are kept.
     */
    static final String POLICY = "{\"blocked_apps\": [\"com.game\", \"android\", \"\"], \"blocked_screens\": "
            + "[{\"package\": \"com.video\", \"match\": [\"Shorts\", \" \"]}, {\"package\": \"\", \"match\": [\"x\"]}]}";
    private final GuardPolicy guard = GuardPolicy.INSTANCE;
    private HttpServer server;
    private Path device;

    @Before
    public void noPolicy() throws Exception {
        // Static state outlives a single test, so the cached policy is reset here to keep an
        // earlier test's policy out.
        ReflectionHelpers.setStaticField(GuardPolicy.class, "cached", null);
        // The untouchable set is reset for the same reason.
        ReflectionHelpers.setStaticField(GuardPolicy.class, "untouchable", Collections.emptySet());
        device = Files.createTempFile("device", ".json");
        // Port 0 lets the system pick a free port, and api() reads the real one back.
        server = PolicyServer.start(device, "secret", 0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String api() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(String status, String policy) throws Exception {
        // Writes the whole reply body: a status string, plus the policy inserted as raw JSON text.
        Files.writeString(device, "{\"status\": \"" + status + "\", \"device_policy\": " + policy + "}");
    }

    /**
     * Builds a launcher entry with a non-localized label, so no resources are needed; the
     * FLAG_SYSTEM bit becomes the system field that installedApps reports.
     */
    private static ResolveInfo app(String pkg, String label, boolean system) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.nonLocalizedLabel = label;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        return info;
    }

    @Test
    public void setGuardPolicySavesPolicyAndCredentials() {
        assertEquals(true, ok("setGuardPolicy", "policy", POLICY, "api", api(), "token", "secret"));
        GuardPolicy.Policy policy = guard.get(app);
        assertEquals(Set.of("com.game"), policy.getApps());
        assertEquals(List.of(new GuardPolicy.Screen("com.video", List.of("Shorts"))), policy.getScreens());
        // The api is stored without the trailing slash that api() adds.
        assertEquals(api().substring(0, api().length() - 1), app.getSharedPreferences("fp_guard", 0).getString("api", null));
        // The token is kept in SecureStore, not in the plain preferences.
        assertEquals("secret", new SecureStore(app).get("guard_token"));
        // A call with no policy and a blank token clears everything: the policy is stored as {},
        // and both the api and the token are removed.
        ok("setGuardPolicy", "api", api(), "token", " ");
        assertTrue(guard.get(app).isEmpty());
        assertEquals("{}", app.getSharedPreferences("fp_guard", 0).getString("policy", null));
        assertNull(app.getSharedPreferences("fp_guard", 0).getString("api", null));
        assertNull(new SecureStore(app).get("guard_token"));
    }

    @Test
    public void deviceOwnerHidesBlockedAppsAndUnhidesFreedOnes() {
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DeviceAdmin.class);
        shadowOf(dpm).setDeviceOwner(admin);
        shadowOf(dpm).setActiveAdmin(admin);
        // Installs real packages so that hiding has targets.
        for (String pkg : List.of("com.a", "com.b", "com.c", "com.keys")) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The input method setting is package/class, which makes com.keys the active keyboard.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.keys/.Ime");
        ok("setGuardPolicy", "policy", "{\"blocked_apps\": [\"com.a\", \"com.b\", \"com.keys\"]}");
        assertTrue(dpm.isApplicationHidden(admin, "com.a") && dpm.isApplicationHidden(admin, "com.b"));
        // The active keyboard stays visible even though the policy lists it.
        assertFalse(dpm.isApplicationHidden(admin, "com.keys"));
        // In the second policy com.a is dropped and must be unhidden, com.b stays hidden, and
        // com.c is newly hidden.
        ok("setGuardPolicy", "policy", "{\"blocked_apps\": [\"com.b\", \"com.c\"]}");
        assertFalse(dpm.isApplicationHidden(admin, "com.a"));
        assertTrue(dpm.isApplicationHidden(admin, "com.b") && dpm.isApplicationHidden(admin, "com.c"));
    }

    @Test
    public void installedAppsAreLaunchableTouchableAndSortedByLabel() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The entries include a duplicate com.maps, the home app, the default keyboard, the
        // settings app and this app itself; the expected result keeps only Maps and zoo, once
        // each.
        for (ResolveInfo info : List.of(app("com.zoo", "zoo", false), app("com.maps", "Maps", true),
                app("com.maps", "Maps", true), app("com.launcher", "Launcher", true), app("com.keys", "Keys", false),
                app("com.android.settings", "Settings", true), app(app.getPackageName(), "FilterPhone", false))) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        // com.launcher is also registered as the home app, and the expected list leaves it out.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, app("com.launcher", "Launcher", true));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.keys/.Ime");
        assertEquals(List.of(Map.of("package", "com.maps", "label", "Maps", "system", true),
                Map.of("package", "com.zoo", "label", "zoo", "system", false)), ok("installedApps"));
    }

    @Test
    public void isGuardEnabledWhenTheServiceIsOn() {
        assertEquals(false, ok("isGuardEnabled"));
        // The setting is a colon-separated list of package/class names, and the guard is found
        // even when it is not the first entry.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Reader:com.pelbedor.app/.GuardService");
        assertEquals(true, ok("isGuardEnabled"));
    }

    private static AccessibilityEvent window(String pkg, String text) {
        // Builds a window-change event whose root has one child holding the text, and the screen
        // rules match against that text.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo label = AccessibilityNodeInfo.obtain();
        label.setText(text);
        shadowOf(root).addChild(label);
        shadowOf(event).setSourceNode(root);
        return event;
    }

    @Test
    public void guardServiceLeavesBlockedAppsAndScreens() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        GuardService service = Robolectric.setupService(GuardService.class);
        List<Integer> actions = shadowOf(service).getGlobalActionsPerformed();
        // With no policy saved, even a package that POLICY blocks gets no action.
        service.onAccessibilityEvent(window("com.game", null));
        assertEquals(List.of(), actions);
        guard.save(app, POLICY);
        service.onAccessibilityEvent(window("com.game", null));
        service.onAccessibilityEvent(window("com.game", null));
        // Two events in a row for the blocked app give a single action. 2 is GLOBAL_ACTION_HOME,
        // so a blocked app sends the user home.
        assertEquals(List.of(2), actions);
        assertEquals(app.getString(R.string.guard_app_blocked), ShadowToast.getTextOfLatestToast());
        service.onAccessibilityEvent(window("com.video", "the shorts tab"));
        // Lowercase text containing shorts still matches. 1 is GLOBAL_ACTION_BACK, so a blocked
        // screen goes back instead of home.
        assertEquals(List.of(2, 1), actions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four seconds later the screen is acted on again, and SHORTS in capitals still matches.
        service.onAccessibilityEvent(window("com.video", "SHORTS"));
        assertEquals(app.getString(R.string.guard_screen_blocked), ShadowToast.getTextOfLatestToast());
        service.onAccessibilityEvent(window("com.video", "home"));
        service.onAccessibilityEvent(window("com.news", null));
        AccessibilityEvent focus = window("com.game", null);
        focus.setEventType(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        service.onAccessibilityEvent(focus);
        // Text without the match, an unlisted package, and a focus event instead of a window
        // change add nothing.
        assertEquals(List.of(2, 1, 1), actions);
    }

    @Test
    public void refreshSavesAChangedPolicyFromTheServer() throws Exception {
        // Without credentials, refresh returns false.
        assertFalse(guard.refreshFromServer(app));
        guard.setCredentials(app, api(), "secret");
        serve("active", POLICY);
        // true means a changed policy was fetched and saved.
        assertTrue(guard.refreshFromServer(app));
        assertEquals(Set.of("com.game"), guard.get(app).getApps());
        serve("suspended", "{\"blocked_apps\": [\"com.other\"]}");
        // A suspended status returns false, and the final assertion shows the earlier policy is
        // kept.
        assertFalse(guard.refreshFromServer(app));
        guard.setCredentials(app, api(), "wrong");
        serve("active", "{\"blocked_apps\": [\"com.other\"]}");
        // A wrong token also returns false, even though the status is active.
        assertFalse(guard.refreshFromServer(app));
        assertEquals(Set.of("com.game"), guard.get(app).getApps());
    }

    @Test
    public void guardServiceRefreshesAfter20sThenEvery30Minutes() throws Exception {
        guard.setCredentials(app, api(), "secret");
        serve("active", "{\"blocked_apps\": [\"com.one\"]}");
        GuardService service = Robolectric.setupService(GuardService.class);
        // Connecting the service starts the refresh schedule, and the first fetch is due 20
        // seconds later.
        service.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        // At 19 seconds nothing has been fetched yet.
        assertTrue(guard.get(app).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The fetch runs on the io thread, not the looper, so the test polls instead of asserting
        // at once.
        awaitApps(Set.of("com.one"));
        serve("active", "{\"blocked_apps\": [\"com.two\"]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        awaitApps(Set.of("com.two"));
        // onDestroy removes the pending refresher, so the next 30 minutes fetch nothing and
        // com.two remains.
        service.onDestroy();
        serve("active", "{\"blocked_apps\": [\"com.three\"]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(Set.of("com.two"), guard.get(app).getApps());
    }

    private void awaitApps(Set<String> apps) {
        assertTrue(DartSide.await(() -> guard.get(app).getApps().equals(apps)));
    }

    @Test
    public void policyRules() {
        // Truncated JSON and null both parse to an empty policy instead of throwing.
        assertTrue(guard.parse("{\"blocked_apps\": [").isEmpty());
        assertTrue(guard.parse(null).isEmpty());
        GuardPolicy.Policy policy = guard.parse(POLICY);
        // com.game is blocked as an app whatever its text.
        assertEquals(GuardPolicy.Block.APP, guard.check(app, policy, "com.game", "Shorts"));
        assertEquals(GuardPolicy.Block.SCREEN, guard.check(app, policy, "com.video", "new sHoRtS"));
        // An unlisted package is not blocked even when its text matches another app's screen rule.
        assertNull(guard.check(app, policy, "com.other", "Shorts"));
        // This app's own package is not reported, even when the policy lists it.
        assertNull(guard.check(app, guard.parse("{\"blocked_apps\": [\"" + app.getPackageName() + "\"]}"),
                app.getPackageName(), null));
    }
}
