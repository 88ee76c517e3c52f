package com.tormenia.swiftassess;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's Cordova activity. MyAccessibilityService reaches it through sInstance to end lock task
 * mode.
 */
public class MainActivity extends CordovaActivity {
    public static MainActivity sInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
