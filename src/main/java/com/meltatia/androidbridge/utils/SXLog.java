package com.meltatia.androidbridge.utils;

import timber.log.Timber;

public class SXLog {

    /**
     * Every priority, including unknown ones, is logged at debug level; the thread name is logged
     * as its own line before the message.
     */
    public static void log(int prio, String threadName, String msg) {
        Timber.d(threadName);
        switch (prio) {
            case 0:
                Timber.d(msg);
                break;
            case 2:
                Timber.d(msg);
                break;
            case 3:
                Timber.d(msg);
                break;
            case 4:
                Timber.d(msg);
                break;
            case 5:
                Timber.d(msg);
                break;
            case 6:
                Timber.d(msg);
                break;
            default:
                Timber.d(msg);
                break;
        }
    }

}
