/*
 * Watches for changes in the foreground window and ends lock task mode when a window from another
 * app comes to the front. onServiceConnected limits delivery to window state changes.
 * onAccessibilityEvent then drops this app, platform packages, input methods, system UI and
 * launcher-like packages. For any other package it first records the package and class with
 * LockTask.setUnpinReason, and after that calls stopLockTask on MainActivity.sInstance, but only
 * while lock task mode is active.
 */
package com.tormenia.swiftassess;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.accessibility.AccessibilityEvent;

import es.selranor.plugins.LockTask;

public class MyAccessibilityService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        // Set the type of events that this service wants to listen to.  Others
        // won't be passed to this service.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

        // Set the type of feedback your service will provide.
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

        // The info built here replaces the service's current configuration at runtime, so only
        // window state change events reach onAccessibilityEvent.
        this.setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence packageName = event.getPackageName();
            CharSequence className = event.getClassName();
            if (packageName != null && className != null) {

                // Events with an empty package name are ignored.
                if (packageName.length() > 0) {
                    System.out.println("package: " + packageName.toString());
                    String pkg = packageName.toString();
                    // Package names are checked by prefix, so for example "com.android.settings"
                    // returns early. Class names are checked by substring or equality.
                    String cls = className.toString();
                    // Ignore this app, system UI, input methods and launchers
                    if(pkg.equals("com.tormenia.swiftassess") || pkg.equals("android") || cls.equals("android") || cls.contains("android.app.")||cls.contains("android.view.inputmethod") || cls.contains("android.inputmethodservice")||cls.contains("com.android.systemui") || pkg.startsWith("com.android") ||   pkg.startsWith("com.google")||  pkg.startsWith("android") ||   pkg.startsWith("com.samsung.android")||  pkg.startsWith("com.huawei.android") ||  pkg.startsWith("com.miui.home") || pkg.startsWith("com.huawei.stylus") || pkg.startsWith("com.sec.android.app") ||
                    pkg.startsWith("com.tblenovo.launcher"))
                        return;
                    try {

                    // Depends on the static MainActivity.sInstance. If it is not set, the
                    // resulting exception is caught below and printed. Checking the lock task
                    // state first means stopLockTask is called only while the app is pinned.
                    ActivityManager activityManager = (ActivityManager) MainActivity.sInstance.getSystemService(Context.ACTIVITY_SERVICE);
                    int lockTaskState = activityManager.getLockTaskModeState();
                    if(lockTaskState != ActivityManager.LOCK_TASK_MODE_NONE) {
                        // The reason is stored before lock task mode is stopped.
                        LockTask.setUnpinReason(pkg, cls);
                        MainActivity.sInstance.stopLockTask();
                    }
                }
                    catch(Exception err)
                    {
                        System.out.println(err.getMessage());
                    }
                }

            }
        }
    }

    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onInterrupt() {
        // An interruption is only printed; no state is reset.
        System.out.println("interrupted");
    }
}
