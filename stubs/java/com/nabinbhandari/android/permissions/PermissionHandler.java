/*
 * Small replacement for the permissions helper library (not served): the callbacks of a check.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    /**
     * The library's default shows a toast; this one does nothing.
     */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }

    /**
     * Returns true when the handler dealt with the blocked permissions itself.
     */
    public boolean onBlocked(Context context, ArrayList<String> blockedList) {
        return false;
    }

    public void onJustBlocked(Context context, ArrayList<String> justBlockedList,
                              ArrayList<String> deniedPermissions) {
    }
}
