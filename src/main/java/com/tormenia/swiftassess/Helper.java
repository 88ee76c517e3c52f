/*
 * Provides static helpers for activity code: checking whether a process name is among the running
 * app processes, checking whether one of this app's accessibility services is enabled, and showing
 * a dialog that sends the user to the accessibility settings screen. The helpers share no state;
 * each works only from the Context or Activity and the arguments passed in.
 */
package com.tormenia.swiftassess;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

import org.json.JSONArray;

public class Helper {
    /**
     * Scans the list from ActivityManager and compares process names exactly. It returns false
     * when the list is null or when no name matches.
     */
    public static boolean isAppRunning(final Context context, final String processName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (final ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
                if (runningAppProcess.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks in two stages. The first stage looks for an enabled entry whose package equals this
     * app's package and whose class equals the service's fully qualified name. Only when the
     * manager reports an empty list does the code read the secure settings string.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> service) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> enabledAll = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo enabledService : enabledAll) {
            ServiceInfo enabledServiceInfo = enabledService.getResolveInfo().serviceInfo;
            if (enabledServiceInfo.packageName.equals(context.getPackageName()) && enabledServiceInfo.name.equals(service.getName()))
                return true;

        }

        try {

            // Fall back to the secure settings list when the manager reports no enabled services
            if (enabledAll == null || enabledAll.size() <= 0) {
                String prefString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

                // The match is a substring test, not a parse of separate entries, so any setting
                // text that contains both the package name and the class name counts as enabled.
                if (prefString != null && !prefString.isEmpty() && prefString.contains(context.getPackageName()) && prefString.contains(service.getName())) {
                    return true;
                }
            }

        } catch (Exception ex) {
            // A failure while reading the setting is only logged, and the method then returns
            // false.
            Log.e("Error", ex.getMessage());
        }
        return false;
    }

    /**
     * Reads the dialog texts from args by position. Index 0 is the title and 1 is the message.
     * Index 2 is the confirm label, which the error dialog also reuses as its dismiss label. Index
     * 3 is the cancel label, and 4 and 5 are the error dialog's title and message. optString
     * returns an empty string for any missing index. The method returns true as soon as the dialog
     * is shown, whatever the user then picks.
     */
    public static boolean askAccessibilityPermission(final Activity activity, final JSONArray args){
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(args.optString(0))
                .setMessage(args.optString(1))
                .setPositiveButton(args.optString(2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // If no activity can handle the settings intent, a second dialog built
                            // from indexes 4 and 5 appears instead.
                            activity.startActivity(new Intent( Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        } catch(ActivityNotFoundException e) {
                            new AlertDialog.Builder(activity)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(args.optString(4))
                                    .setMessage(args.optString(5))
                                    .setNegativeButton(args.optString(2), null)
                                    .show();
                        }
                    }
                })
                .setNegativeButton(args.optString(3), null)
                .show();
        return true;
    }
}
