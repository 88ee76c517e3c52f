/*
 * Robolectric tests for MainActivity's startup: it publishes itself as sInstance, registers the
 * LockTask plugin and loads the start page from the app assets. They also check that the bundled
 * page includes cordova.js and the plugin script, and that both scripts exist. appView is shared
 * with the other test classes to reach the Cordova web view.
 */
package com.tormenia.swiftassess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import es.selranor.plugins.LockTask;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The web view that Cordova made for the activity (CordovaActivity keeps it protected). */
    static CordovaWebView appView(CordovaActivity activity) throws Exception {
        // Reads CordovaActivity's own field named appView; a rename there makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    @Test
    public void startRegistersLockTaskAndRequestsTheStartPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, MainActivity.sInstance);

        CordovaWebView appView = appView(activity);
        assertTrue(appView.getPluginManager().getPlugin("LockTask") instanceof LockTask);
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) appView.getView()).getLastLoadedUrl());
    }

    @Test
    public void assetsHoldTheStartPageWithCordovaAndThePluginScript() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Removes the asset URL prefix, so the last loaded URL becomes the asset path
        // www/index.html.
        String page = shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl().replace("file:///android_asset/", "");
        String html;
        try (InputStream in = activity.getAssets().open(page)) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.contains("src=\"cordova.js\"") && html.contains("src=\"js/LockTask.js\""));
        // Opening the asset throws if it is missing; closing it at once only proves that it
        // exists.
        activity.getAssets().open("www/cordova.js").close();
        try (InputStream in = activity.getAssets().open("www/js/LockTask.js")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("window.LockTask"));
        }
    }
}
