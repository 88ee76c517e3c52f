/*
 * Robolectric tests that send each LockTask plugin action through execute, as the page would, and
 * check its effects. These include the ActivityManager lock state, window insets, dialogs, started
 * intents and the javascript URL the web view loads last. Events reach the page as javascript:
 * URLs that call window.LockTask.fireEvent after a delay, so tests idle the main looper for a
 * second before reading them. The unpin reason is static state set through LockTask.setUnpinReason
 * and read back by GET_UNPIN_REASON.
 */
package com.tormenia.swiftassess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import es.selranor.plugins.LockTask;

import java.time.Duration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class LockTaskTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CordovaWebView appView;
    private LockTask plugin;

    /** Keeps the plugin's answer, then hands it on to the page as Cordova does. */
    static class Answer extends CallbackContext {
        /**
         * Overwritten on every send, so it holds only the last answer.
         */
        PluginResult result;

        Answer(CordovaWebView webView) {
            // A fixed callback id; every Answer shares it.
            super("LockTask1", webView);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
            // Passing the result on keeps Cordova's normal delivery to the page.
            super.sendPluginResult(pluginResult);
        }
    }

    @Before
    public void startApp() throws Exception {
        // The controller is kept so that a test can drive the activity through pause, stop and
        // destroy.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        appView = MainActivityTest.appView(activity);
        plugin = (LockTask) appView.getPluginManager().getPlugin("LockTask");
    }

    private PluginResult call(String action, String args) throws Exception {
        Answer answer = new Answer(appView);
        // execute must accept the action, and the main looper is idled so that work the plugin
        // posts has run before the status is read; every action sent through call must answer OK.
        assertTrue(plugin.execute(action, new JSONArray(args), answer));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PluginResult.Status.OK.ordinal(), answer.result.getStatus());
        return answer.result;
    }

    private String waitASecondForPage() {
        // One second of looper time covers the plugin's delayed event posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }

    private int lockTaskModeState() {
        return ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
    }

    @Test
    public void startLockTaskLocksHidesBarsAndTellsThePage() throws Exception {
        call("START_LOCK_TASK", "[]");
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskModeState());
        // Besides locking, the start hides the system bars so they only show for a moment on a
        // swipe.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertEquals("javascript:window.LockTask.fireEvent(\"LockTaskModeEntering\")", waitASecondForPage());
    }

    @Test
    public void stopLockTaskUnlocksAndTellsThePage() throws Exception {
        call("START_LOCK_TASK", "[]");
        waitASecondForPage();
        call("STOP_LOCK_TASK", "[]");
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskModeState());
        assertEquals("javascript:window.LockTask.fireEvent(\"LockTaskModeExiting\")", waitASecondForPage());
    }

    @Test
    public void secondStartWhileLockedKeepsTheReasonAndAnnouncesAgain() throws Exception {
        call("START_LOCK_TASK", "[]");
        waitASecondForPage();
        // The reason is set while locked, and the page is reset to about:blank, so the next check
        // passes only if the second start loads the entering event again.
        LockTask.setUnpinReason("reason", "code");
        ((WebView) appView.getView()).loadUrl("about:blank");
        call("START_LOCK_TASK", "[]");
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskModeState());
        assertEquals("javascript:window.LockTask.fireEvent(\"LockTaskModeEntering\")", waitASecondForPage());
        // The second start leaves the reason untouched.
        assertEquals("reason code", call("GET_UNPIN_REASON", "[]").getStrMessage());
    }

    @Test
    public void destroyingThePageStopsThePolling() throws Exception {
        call("START_LOCK_TASK", "[]");
        // After destroy the last URL stays about:blank, so any fireEvent URL loaded during the
        // following second would fail the test.
        controller.pause().stop().destroy();
        assertEquals("about:blank", waitASecondForPage());
    }

    @Test
    public void lockTaskIsSupportedAndTaskLockedFollowsTheLock() throws Exception {
        // Boolean answers come back as the text "true" or "false".
        assertEquals("true", call("IS_LOCK_TASK_SUPPORTED", "[]").getMessage());
        assertEquals("false", call("IS_TASK_LOCKED", "[]").getMessage());
        call("START_LOCK_TASK", "[]");
        assertEquals("true", call("IS_TASK_LOCKED", "[]").getMessage());
    }

    @Test
    public void accessibilityEnabledFollowsTheSecureSetting() throws Exception {
        assertEquals("false", call("IS_ACCESSIBILITY_ENABLED", "[]").getMessage());
        // The secure setting names the service as package/class.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.tormenia.swiftassess/com.tormenia.swiftassess.MyAccessibilityService");
        assertEquals("true", call("IS_ACCESSIBILITY_ENABLED", "[]").getMessage());
    }

    @Test
    public void unpinReasonIsSentOnceThenCleared() throws Exception {
        // With nothing set, the answer is the reason and code joined by a space around two empty
        // values, a single space; after one read the reason is cleared again.
        assertEquals(" ", call("GET_UNPIN_REASON", "[]").getStrMessage());
        LockTask.setUnpinReason("reason", "code");
        assertEquals("reason code", call("GET_UNPIN_REASON", "[]").getStrMessage());
        assertEquals(" ", call("GET_UNPIN_REASON", "[]").getStrMessage());
    }

    /**
     * Six texts, in order: title, message, two button labels and the error dialog's title and
     * message.
     */
    private static final String DIALOG_TEXTS = "[\"Title\",\"Message\",\"Open\",\"Cancel\",\"Error title\",\"Error message\"]";

    @Test
    public void accessibilityPermissionDialogOpensTheSettings() throws Exception {
        call("ASK_ACCESSIBILITY_PERMISSION", DIALOG_TEXTS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void accessibilityPermissionShowsTheErrorDialogWhereNothingHandlesTheSettings() throws Exception {
        // With activity checking on, starting an intent that no activity resolves fails, which
        // forces the error path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call("ASK_ACCESSIBILITY_PERMISSION", DIALOG_TEXTS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error title", shadowOf(error).getTitle().toString());
        assertEquals("Error message", shadowOf(error).getMessage().toString());
        assertEquals("Open", error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    private void setScreen(int width, int height, float dpi) {
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setWidth(width);
        display.setHeight(height);
        display.setXdpi(dpi);
        display.setYdpi(dpi);
    }

    @Test
    public void androidTypeTabletStartsAtSixPointSixInches() throws Exception {
        // Inches are pixels over dpi, and the diagonal decides the type: sqrt(2.5² + 6²) = 6.5
        // gives PHONE, while sqrt(4² + 5.25²) = sqrt(43.5625) ≈ 6.6002 gives TABLET.
        setScreen(400, 960, 160);  // 2.5 x 6 in: 6.5 in
        assertEquals("PHONE", call("GET_ANDROID_TYPE", "[]").getStrMessage());
        setScreen(640, 840, 160);  // 4 x 5.25 in: 6.6002 in
        assertEquals("TABLET", call("GET_ANDROID_TYPE", "[]").getStrMessage());
    }

    @Test
    public void buildInfoIsAJsonStringOfNineFields() throws Exception {
        JSONObject info = new JSONObject(call("GET_BUILD_INFO", "[]").getStrMessage());
        // The answer is a JSON string with nine keys; only model and device are compared with
        // Build.
        assertEquals(9, info.length());
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(Build.DEVICE, info.getString("device"));
    }

    @Test
    public void emulatorChecksFindNothingOnAPlainDevice() throws Exception {
        // On Robolectric's default build no check matches, and no unpin reason is recorded.
        assertEquals("false", call("IS_EMULATOR", "[]").getMessage());
        assertEquals(" ", call("GET_UNPIN_REASON", "[]").getStrMessage());
    }

    @Test
    public void emulatorMatchesByBuildPropertyOrByBuildTags() throws Exception {
        ShadowBuild.setManufacturer("Genymotion");
        assertEquals("true", call("IS_EMULATOR", "[]").getMessage());
        String reason = call("GET_UNPIN_REASON", "[]").getStrMessage();
        // A manufacturer match records MANUFACTURER and MODEL values and ends with the BUILD_EM
        // marker.
        assertTrue(reason, reason.startsWith("MANUFACTURER:Genymotion,MODEL:" + Build.MODEL) && reason.endsWith(" BUILD_EM"));

        ShadowBuild.setManufacturer("maker");
        ShadowBuild.setTags("release-keys,test-keys");
        assertEquals("true", call("IS_EMULATOR", "[]").getMessage());
        // A test-keys entry in the tags also counts, and the reason is the whole tags string
        // followed by TAGS_EM.
        assertEquals("release-keys,test-keys TAGS_EM", call("GET_UNPIN_REASON", "[]").getStrMessage());
    }

    @Test
    public void unknownActionsAnswerTheErrorAndExecuteReturnsFalse() throws Exception {
        // Action names are case-sensitive and an empty name is unknown; either one answers ERROR
        // with a message ending in "." and the action.
        for (String action : new String[] {"is_task_locked", ""}) {
            Answer answer = new Answer(appView);
            assertFalse(plugin.execute(action, new JSONArray(), answer));
            assertEquals(PluginResult.Status.ERROR.ordinal(), answer.result.getStatus());
            assertTrue(answer.result.getStrMessage().endsWith("." + action));
        }
    }
}
