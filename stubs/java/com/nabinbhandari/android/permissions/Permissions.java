/*
 * Small replacement for the permissions helper library (not served). It checks each permission
 * with the platform: all granted calls onGranted(); otherwise onDenied() gets the missing ones.
 * The system's permission dialog is the phone's part and is not shown here.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    public static void check(Context context, String[] permissions, String rationale,
                             Options options, PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            handler.onGranted();
        } else {
            handler.onDenied(context, denied);
        }
    }

    /**
     * The rationale dialog is the system's part here, so its title is not shown.
     */
    public static class Options {

        public Options setRationaleDialogTitle(String rationaleDialogTitle) {
            return this;
        }
    }
}
