/*
 * Robolectric tests that run the manifest-declared accessibility service, device admin receiver
 * and Helper against a live MainActivity and its LockTask plugin. Each test starts a fresh
 * activity, takes the Cordova web view through MainActivityTest.appView and fetches the plugin by
 * its registered name. Locking always goes through plugin.execute, as a page call would. Results
 * are read back from the ActivityManager lock task state, the web view's last loaded URL and the
 * GET_UNPIN_REASON action.
 */
package com.tormenia.swiftassess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.UserManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;

import es.selranor.plugins.LockTask;

import java.time.Duration;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private MainActivity activity;
    private CordovaWebView appView;
    private LockTask plugin;

    @Before
    public void startApp() throws Exception {
        // setup() runs the activity through create, start and resume, so onCreate has already set
        // sInstance and loaded the start page.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        appView = MainActivityTest.appView(activity);
        plugin = (LockTask) appView.getPluginManager().getPlugin("LockTask");
    }

    private void lockThroughThePage() throws Exception {
        // Lets one second of main looper time pass so that work the plugin posts after locking has
        // run before the test goes on.
        plugin.execute("START_LOCK_TASK", new JSONArray(), new LockTaskTest.Answer(appView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private boolean locked() {
        // Any state other than NONE counts as locked, so both pinned and locked modes satisfy the
        // check.
        return ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState()
                != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /** The accessibility service as Android finds it in the manifest, created and connected. */
    private MyAccessibilityService connectedService() throws Exception {
        // The service is found by the accessibility service action, so the test fails unless the
        // manifest declares exactly one such service, guarded by the bind permission, whose
        // configuration listens only to window state changes.
        List<ResolveInfo> found = activity.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", found.get(0).serviceInfo.permission);
        AccessibilityServiceInfo declared = new AccessibilityServiceInfo(found.get(0), activity);
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, declared.eventTypes);
        // The class is loaded by the name the manifest gives, so the test runs whatever class the
        // manifest points at, and that class must extend MyAccessibilityService; the system would
        // call onServiceConnected after binding, so the test calls it here.
        MyAccessibilityService service = (MyAccessibilityService) Robolectric.buildService(
                Class.forName(found.get(0).serviceInfo.name).asSubclass(MyAccessibilityService.class)).create().get();
        service.onServiceConnected();
        return service;
    }

    private static AccessibilityEvent windowOf(String pkg, String cls) {
        // Only the package and class name are set, the two values these tests vary.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        return event;
    }

    @Test
    public void foreignWindowEndsTheLockAndRecordsTheApp() throws Exception {
        lockThroughThePage();
        // The lock has to end before any idling, while the exiting event reaches the page only
        // after a second; the recorded reason is the package and class joined by one space.
        connectedService().onAccessibilityEvent(windowOf("org.telegram.messenger", "org.telegram.ui.LaunchActivity"));
        assertFalse(locked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:window.LockTask.fireEvent(\"LockTaskModeExiting\")",
                shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        LockTaskTest.Answer answer = new LockTaskTest.Answer(appView);
        plugin.execute("GET_UNPIN_REASON", new JSONArray(), answer);
        assertEquals("org.telegram.messenger org.telegram.ui.LaunchActivity", answer.result.getStrMessage());
    }

    @Test
    public void ownSystemAndLauncherWindowsLeaveTheLockAlone() throws Exception {
        lockThroughThePage();
        MyAccessibilityService service = connectedService();
        // Windows that must not end the lock: the app itself, system UI, a launcher, a foreign
        // package whose class is a dialog, and a window with an empty package name.
        service.onAccessibilityEvent(windowOf("com.tormenia.swiftassess", "com.tormenia.swiftassess.MainActivity"));
        service.onAccessibilityEvent(windowOf("com.android.systemui", "android.widget.FrameLayout"));
        service.onAccessibilityEvent(windowOf("com.sec.android.app.launcher", "com.android.launcher3.Launcher"));
        service.onAccessibilityEvent(windowOf("org.telegram.messenger", "android.app.Dialog"));
        service.onAccessibilityEvent(windowOf("", "org.telegram.ui.LaunchActivity"));
        assertTrue(locked());
    }

    @Test
    public void adminForbidsNewWindowsWhenLockTaskModeEnters() throws Exception {
        // Requires exactly one receiver for the admin-enabled action, guarded by the device admin
        // bind permission.
        List<ResolveInfo> found = activity.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals("android.permission.BIND_DEVICE_ADMIN", found.get(0).activityInfo.permission);
        DevicePolicyManager manager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(activity, found.get(0).activityInfo.name);
        // The receiver is made device owner, since user restrictions can only be set by an owner
        // admin.
        shadowOf(manager).setDeviceOwner(admin);

        // The receiver is built by reflection through its no-argument constructor and given the
        // lock-task-entering broadcast directly, with this app as the locking package.
        DeviceAdminReceiver receiver = (DeviceAdminReceiver) Class.forName(admin.getClassName()).getDeclaredConstructor().newInstance();
        receiver.onReceive(activity, new Intent(DeviceAdminReceiver.ACTION_LOCK_TASK_ENTERING)
                .putExtra(DeviceAdminReceiver.EXTRA_LOCK_TASK_PACKAGE, activity.getPackageName()));
        assertTrue(((UserManager) activity.getSystemService(Context.USER_SERVICE)).hasUserRestriction(UserManager.DISALLOW_CREATE_WINDOWS));
    }

    @Test
    public void appIsRunningMatchesTheProcessName() {
        // The Robolectric process carries the app's package name, so only that name matches.
        assertTrue(Helper.isAppRunning(activity, "com.tormenia.swiftassess"));
        assertFalse(Helper.isAppRunning(activity, "org.telegram.messenger"));
    }
}
