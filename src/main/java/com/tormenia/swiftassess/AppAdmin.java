package com.tormenia.swiftassess;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

/**
 * Adds the restriction each time lock task mode starts; nothing in this class removes it on exit.
 */
public class AppAdmin extends DeviceAdminReceiver {
    @Override
    public void onLockTaskModeEntering (Context context, Intent intent, String pkg) {

        /* Called after lock task mode has been started.
           The following restriction doesn't allow the user to create new windows
           while in lock task mode.
         */

        getManager(context).addUserRestriction(getWho(context), UserManager.DISALLOW_CREATE_WINDOWS);

    }
}
