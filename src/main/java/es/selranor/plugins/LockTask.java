/*
 * Exposes kiosk-style lock task control and device checks to a Cordova page, with each JavaScript
 * action name mapped to one method here. Every action is run on the activity's UI thread, and each
 * method answers through its own callback. Starting the lock also starts a one-second poll that
 * watches the system lock state and calls back into the page when the lock is entered or left. A
 * static reason and class pair records what the emulator and root checks found; it is set through
 * setUnpinReason and read once by getUnpinReason, which then clears it.
 */
package es.selranor.plugins;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.tormenia.swiftassess.Helper;
import com.tormenia.swiftassess.MyAccessibilityService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This plugin will lock the tablet on the current app in Kiosk mode
 */
public class LockTask extends CordovaPlugin {
    /**
     * Static so that the static event helpers can reach the page; it holds whichever web view the
     * most recent initialize saw.
     */
    private static CordovaWebView webView;
    private Activity activity;
    private ActivityManager activityManager;
    /**
     * The single polling handler shared by all instances; each new poll cancels the one before it
     * so that only one loop runs at a time.
     */
    private static Handler handlerLockTaskActive;
    /**
     * Detail of the last check that matched, such as a path or package name; it is empty until a
     * check matches and empty again after getUnpinReason.
     */
    private static String UnpinReason;
    /**
     * Short tag naming which check matched, such as DIR_EM or PKG_EM, kept in step with
     * UnpinReason.
     */
    private static String UnpinClass;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Reads the base plugin's web view field rather than the parameter, and stores it in the
        // static field used by sendJavascript.
        this.webView = super.webView;
        this.activity = cordova.getActivity();
        this.activityManager = (ActivityManager)this.activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Starts each plugin instance with no recorded reason, so a value left by an earlier
        // instance in the static fields is dropped.
        this.UnpinReason = "";
        this.UnpinClass = "";
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }

    @Override
    public void onDestroy() {
        // Drops any pending poll so that it can no longer run and fire events after the plugin has
        // been torn down.
        if(handlerLockTaskActive != null)
            handlerLockTaskActive.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    private enum Actions {
        START_LOCK_TASK, STOP_LOCK_TASK, IS_LOCK_TASK_SUPPORTED, IS_TASK_LOCKED, IS_ACCESSIBILITY_ENABLED, GET_UNPIN_REASON, ASK_ACCESSIBILITY_PERMISSION, GET_ANDROID_TYPE, IS_EMULATOR, GET_BUILD_INFO
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
            // An unknown action name makes valueOf throw IllegalArgumentException; the catch below
            // reports its message and returns false.
            Actions act = Actions.valueOf(action);

            switch (act) {
                case START_LOCK_TASK:
                    // The work is posted, so execute returns true before it runs, and the
                    // JavaScript side is answered later through callbackContext.
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             startLockTask(callbackContext);
                        }
                    });
                    break;
                case STOP_LOCK_TASK:
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             stopLockTask(callbackContext);
                        }
                    });
                    break;
                case IS_LOCK_TASK_SUPPORTED:
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             isLockTaskSupported(callbackContext);
                        }
                    });
                    break;
                case IS_TASK_LOCKED:
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             isTaskLocked(callbackContext);
                        }
                    });
                    break;
                case IS_ACCESSIBILITY_ENABLED:
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             isAccessibilityEnabled(callbackContext);
                        }
                    });
                    break;
                case GET_UNPIN_REASON:
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             getUnpinReason(callbackContext);
                        }
                    });
                    break;
                case ASK_ACCESSIBILITY_PERMISSION:
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             // args is handed on unchanged; this method does not read or check it.
                             askAccessibilityPermission(callbackContext, args);
                        }
                    });
                    break;
                case GET_ANDROID_TYPE:
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             getAndroidType(callbackContext);
                        }
                    });
                    break;
                case IS_EMULATOR:
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             isEmulator(callbackContext);
                        }
                    });
                    break;
                case GET_BUILD_INFO:
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             getBuildInfo(callbackContext);
                        }
                    });
                    break;
                default:
                    callbackContext.error("The method '" + action + "' does not exist.");
                    return false;
            }

            return true;
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            return false;
        }
    }

    /**
     * Any state other than NONE counts as locked, so both a full lock and screen pinning give
     * true.
     */
    protected boolean isLocked() {
        return this.activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /*
     *  Start Lock the task
     */
    public boolean startLockTask(CallbackContext callbackContext) {
        // startLockTask runs only when no lock is active, and the stored reason is cleared at the
        // same point, so a reason recorded during a lock survives a repeated start call.
        if(!isLocked()) {
            this.activity.startLockTask();
            this.UnpinReason = "";
            this.UnpinClass = "";
        }

        // Called on every start, even when already locked, so the poll is always restarted fresh
        // with its started flag reset.
        initLockTaskInterval(this.activityManager);

        // Hide system bars
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(this.activity.getWindow().getDecorView());
        if (windowInsetsController != null) {
            // Bars hidden this way come back for a moment on an edge swipe and then hide again.
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
        }

        callbackContext.success();
        return true;
    }

    /*
     *  Stop Lock the task
     */
    public boolean stopLockTask(CallbackContext callbackContext) {
        if(isLocked()) {
            // Does not stop the poll itself; the poll sees the unlocked state on its next tick and
            // fires LockTaskModeExiting, but only if it had first seen the lock.
            this.activity.stopLockTask();
        }

        callbackContext.success();
        return true;
    }

    /*
     * isLockTaskSupported
     */
    protected boolean isLockTaskSupported(CallbackContext callbackContext) {
        // Always reports true without asking the system.
        PluginResult r = new PluginResult(PluginResult.Status.OK, true);
        callbackContext.sendPluginResult(r);
        return true;
    }

    /*
     * isTaskLocked
     */
    protected boolean isTaskLocked(CallbackContext callbackContext) {
        int activityManagerLockState = this.activityManager.getLockTaskModeState();
        boolean isLocked = activityManagerLockState != ActivityManager.LOCK_TASK_MODE_NONE;

        PluginResult r = new PluginResult(PluginResult.Status.OK, isLocked);
        callbackContext.sendPluginResult(r);
        return true;
    }

    /*
     * isAccessibilityEnabled
     */
    protected boolean isAccessibilityEnabled(CallbackContext callbackContext) {
        // Checks whether MyAccessibilityService is currently enabled for this app.
        boolean isEnabled = Helper.isAccessibilityServiceEnabled(this.cordova.getContext(), MyAccessibilityService.class);

        PluginResult r = new PluginResult(PluginResult.Status.OK, isEnabled);
        callbackContext.sendPluginResult(r);
        return true;
    }

    /*
     * getUnpinReason
     */
    protected boolean getUnpinReason(CallbackContext callbackContext) {
        // Reason and class are joined by one space; the pair is cleared straight after sending, so
        // a second call only returns what was recorded since.
        PluginResult r = new PluginResult(PluginResult.Status.OK, this.UnpinReason+" "+this.UnpinClass);
        callbackContext.sendPluginResult(r);

        this.UnpinReason = "";
        this.UnpinClass = "";
        return true;
    }

    /*
     * askAccessibilityPermission
     */
    public boolean askAccessibilityPermission(CallbackContext callbackContext, JSONArray properties) {
        Helper.askAccessibilityPermission(this.activity, properties);
        callbackContext.success();
        return true;
    }

    /*
     * getAndroidType
     */
    protected boolean getAndroidType(CallbackContext callbackContext) {
        DisplayMetrics m = new DisplayMetrics();
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(m);
        int width = m.widthPixels;
        int height = m.heightPixels;
        float widthDpi = m.xdpi;
        float heightDpi = m.ydpi;
        // Pixels divided by dots per inch give physical inches; for example 1200 x 1920 px at 240
        // dpi is 5 x 8 inches, a diagonal of about 9.43, which gives TABLET.
        float widthInches = width / widthDpi;
        float heightInches = height / heightDpi;
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
        String type = "";

        // A 1080 x 1920 px screen at 420 dpi is about 2.57 x 4.57 inches, a diagonal of about
        // 5.24, which gives PHONE; a diagonal of zero or less leaves the type empty.
        if(diagonalInches >= 6.6)
            type = "TABLET";
        else if(diagonalInches > 0)
            type = "PHONE";

        PluginResult r = new PluginResult(PluginResult.Status.OK, type);
        callbackContext.sendPluginResult(r);
        return true;
    }

    /*
     * isEmulator
     */
    protected boolean isEmulator(CallbackContext callbackContext) {
        // This is the value finally sent back; it ends up true when any of the stages below finds
        // a match.
        boolean rooted = false;
        // First stage compares the build properties against known emulator values, with some
        // compared case-insensitively through toLowerCase.
        boolean isEmulator = Build.MANUFACTURER.contains("Genymotion")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.toLowerCase().contains("droid4x")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || "goldfish".equals(Build.HARDWARE.toLowerCase())
            || "vbox86".equals(Build.HARDWARE.toLowerCase())
            || Build.HARDWARE.toLowerCase().contains("nox")
            || Build.FINGERPRINT.contains("generic")
            || Build.FINGERPRINT.contains("unknown")
            || "sdk".equals(Build.PRODUCT.toLowerCase())
            || "google_sdk".equals(Build.PRODUCT.toLowerCase())
            || "sdk_x86".equals(Build.PRODUCT.toLowerCase())
            || "vbox86p".equals(Build.PRODUCT.toLowerCase())
            || Build.PRODUCT.toLowerCase().contains("nox")
            || Build.BOARD.toLowerCase().contains("nox")
            || Build.SERIAL.toLowerCase().contains("nox")
            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));

        if(isEmulator) {
            String BuildInfo =  "MANUFACTURER:"+Build.MANUFACTURER+
            ",MODEL:"+Build.MODEL+
            ",HARDWARE:"+Build.HARDWARE+
            ",FINGERPRINT:"+Build.FINGERPRINT+
            ",PRODUCT:"+Build.PRODUCT+
            ",BOARD:"+Build.BOARD+
            ",SERIAL:"+Build.SERIAL+
            ",BRAND:"+Build.BRAND+
            ",DEVICE:"+Build.DEVICE;
            // The full property list is stored as the reason so the matching field can be seen
            // afterwards.
            this.setUnpinReason(BuildInfo, "BUILD_EM");
        }

        // Each later stage runs only while nothing has matched yet, so the stored reason always
        // comes from the first stage that matched.
        if(!isEmulator) {
            // Some entries are absolute paths while others are bare file names, which File
            // resolves against the process's working directory.
            String[] checkDirectorys = {
                "/mnt/windows/BstSharedFolder",
                "/storage/emulated/0/storage/secure",
                "/storage/emulated/0/Android/data/com.android.ld.appstore",
                "/storage/emulated/0/Android/data/com.bluestacks.home",
                "/storage/emulated/0/Android/data/com.bluestacks.settings",
                "/storage/emulated/0/windows/BstSharedFolder",

                //Genymotion
                "/dev/socket/genyd",
                "/dev/socket/baseband_genyd",
            
                //Known QEMU settings
                "/dev/socket/qemud",
                "/dev/qemu_pipe",
                "ueventd.android_x86.rc", //Genymotion
                "x86.prop", //Genymotion
                "ueventd.ttVM_x86.rc",
                "init.ttVM_x86.rc",
                "fstab.ttVM_x86",
                "fstab.vbox86",//Genymotion
                "init.vbox86.rc", //Genymotion
                "ueventd.vbox86.rc", //Genymotion
                "fstab.andy",
                "ueventd.andy.rc",
            
                //Nox
                "fstab.nox",
                "init.nox.rc",
                "ueventd.nox.rc"
            };

            for(final String checkDirectory: checkDirectorys) {
                if(new File(checkDirectory).exists()) {
                    this.setUnpinReason(checkDirectory, "DIR_EM");
                    isEmulator = true;
                    // Stops at the first path that exists, so only that path is recorded.
                    break;
                }
            }
        }

        if(!isEmulator) {
            String[] checkPackages = {
                //Genymotion
                "com.google.android.launcher.layouts.genymotion",
                //BlueStacks
				"com.bluestacks",
                //NOX
                "com.bignox.app",

                "com.android.ld.appstore"
            };

            final PackageManager packageManager = this.activity.getApplicationContext().getPackageManager();
            // No break here, so when more than one package matches, the last one checked is the
            // one recorded.
            for (final String packageName : checkPackages) {
                Intent tryIntent = packageManager.getLaunchIntentForPackage(packageName);
                if (tryIntent != null) {
                    // A package counts only when its launch intent resolves to at least one
                    // activity.
                    List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(tryIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (!resolveInfo.isEmpty()) {
                        isEmulator = true;
                        this.setUnpinReason(packageName, "PKG_EM");
                    }
                }
            }
        }

        if(!isEmulator) {
            String tags = Build.TAGS;
            // Build.TAGS may be null, so it is checked before calling contains.
            if (tags != null && tags.contains("test-keys")) {
                isEmulator = true;
                this.setUnpinReason(tags, "TAGS_EM");
            }
        }

        if(!isEmulator) {
            // Usual install locations of an su binary; the first one that exists is recorded.
            String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
            for (String path : paths) {
                if (new File(path).exists()) {
                    this.setUnpinReason(path, "ROOTPATH_EM");
                    isEmulator = true;
                    break;
                }
            }
        }

        if(!isEmulator) {
            Process process = null;
            try {
                // Any line of output from which means an su binary is on the path; an exec or read
                // failure is swallowed and leaves rooted false.
                process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                if (in.readLine() != null) {
                    this.setUnpinReason("su", "SU_ROOT_EM");
                    rooted = true;
                }
            } catch (Throwable t) {} finally {
                if (process != null) {
                    // Destroyed in finally so the child process is ended whether or not the read
                    // succeeded.
                    process.destroy();
                }
            }
        } else {
            // A match in any earlier stage is passed on as the result.
            rooted = isEmulator;
        }

        PluginResult r = new PluginResult(PluginResult.Status.OK, rooted);
        callbackContext.sendPluginResult(r);

        return true;
    }

    /*
     * getBuildInfo
     */
    protected boolean getBuildInfo(CallbackContext callbackContext) {
        // Each field is put on its own so that a failure on one does not stop the others; a failed
        // field is stored as an empty string.
        JSONObject r = new JSONObject();

        try {
            r.put("manufacturer", Build.MANUFACTURER);
        } catch(JSONException e) {
            try {
                r.put("manufacturer", "");
            } catch (JSONException ignored) {
            }
        }
        try {
            r.put("model", Build.MODEL);
        } catch(JSONException e) {
            try {
                r.put("model", "");
            } catch (JSONException ignored) {
            }
        }
        try {
            r.put("hardware", Build.HARDWARE);
        } catch(JSONException e) {
            try {
                r.put("hardware", "");
            } catch (JSONException ignored) {
            }
        }
        try {
            r.put("fingerprint", Build.FINGERPRINT);
        } catch(JSONException e) {
            try {
                r.put("fingerprint", "");
            } catch (JSONException ignored) {
            }
        }
        try {
            r.put("product", Build.PRODUCT);
        } catch(JSONException e) {
            try {
                r.put("product", "");
            } catch (JSONException ignored) {
            }
        }
        try {
            r.put("board", Build.BOARD);
        } catch(JSONException e) {
            try {
                r.put("board", "");
            } catch (JSONException ignored) {
            }
        }
        try {
            r.put("serial", Build.SERIAL);
        } catch(JSONException e) {
            try {
                r.put("serial", "");
            } catch (JSONException ignored) {
            }
        }
        try {
            r.put("brand", Build.BRAND);
        } catch(JSONException e) {
            try {
                r.put("brand", "");
            } catch (JSONException ignored) {
            }
        }
        try {
            r.put("device", Build.DEVICE);
        } catch(JSONException e) {
            try {
                r.put("device", "");
            } catch (JSONException ignored) {
            }
        }

        // Sent as a JSON string, not a JSON object, so the page has to parse it.
        PluginResult pl = new PluginResult(PluginResult.Status.OK, r.toString());
        callbackContext.sendPluginResult(pl);

        return true;
    }

    /**
     * Writes the shared static reason slot that getUnpinReason reads and clears; being public and
     * static, it can be called without a plugin instance.
     */
    public static void setUnpinReason(String reason, String className) {
        UnpinReason = reason;
        UnpinClass = className;
    }

    static void fireEvent(String name) {
        // Runs the page-side window.LockTask.fireEvent with the name placed inside double quotes
        // as a string argument.
        sendJavascript("window.LockTask.fireEvent(\"" + name + "\")");
    }

    /**
     * Synchronized on the class, so concurrent callers post their scripts one at a time.
     */
    private static synchronized void sendJavascript(final String js) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + js);
            }
        };

        try {
            // Post through the web view, falling back to the activity's UI thread
            webView.getClass().getMethod("post", Runnable.class).invoke(webView, command);
        } catch(Exception e) {
            ((Activity)webView.getContext()).runOnUiThread(command);
        }
    }

    /**
     * Polls the system lock state every second and turns changes into page events. The no-argument
     * Handler binds to the calling thread's looper, which is the UI thread because startLockTask
     * is only reached through runOnUiThread.
     */
    private static void initLockTaskInterval(final ActivityManager activityManager) {
        if(handlerLockTaskActive != null)
            handlerLockTaskActive.removeCallbacksAndMessages(null);

        handlerLockTaskActive = new Handler();
        handlerLockTaskActive.postDelayed(new Runnable() {
            // Belongs to this one Runnable, so each restart of the poll begins again from not
            // started.
            private boolean isStarted = false;

            @Override
            public void run() {
                boolean isLocked = activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;

                // For example, after a start the first tick sees locked, fires
                // LockTaskModeEntering and sets the flag; later ticks just reschedule; the first
                // tick that sees unlocked fires LockTaskModeExiting and ends the loop.
                if(!isLocked && isStarted) {
                    // Stop checking if locked task exiting
                    handlerLockTaskActive.removeCallbacksAndMessages(null);

                    fireEvent("LockTaskModeExiting");
                } else {
                    if(isLocked && !isStarted) {
                        fireEvent("LockTaskModeEntering");

                        isStarted = true;
                    }

                    // Rescheduling itself keeps the check alive while locked, and also while
                    // waiting for the lock to take effect. If the lock never starts, this keeps
                    // polling until the next startLockTask replaces it or the plugin is destroyed.
                    handlerLockTaskActive.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }
}
