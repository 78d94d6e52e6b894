/*
 * Logs the thread name and then the message through Timber at debug level. Every priority branch,
 * including 0 and unknown values, makes the same call, so prio does not change the output.
 */
package com.meltatia.androidbridge.utils;

import android.util.Log;

import timber.log.Timber;

public class SXLog {

    public static void log(int prio, String threadName, String msg) {
        Timber.d(threadName);
        switch (prio) {
            case 0:
                Timber.d(msg);
                break;
            case Log.VERBOSE:
                Timber.d(msg);
                break;
            case Log.DEBUG:
                Timber.d(msg);
                break;
            case Log.INFO:
                Timber.d(msg);
                break;
            case Log.WARN:
                Timber.d(msg);
                break;
            case Log.ERROR:
                Timber.d(msg);
                break;
            default:
                Timber.d(msg);
                break;
        }
    }

}
