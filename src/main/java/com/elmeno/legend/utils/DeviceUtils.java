/*
 * Static helpers that read device and app details from Build, the default Locale,
 * BuildConfiguration and ActivityManager.
 */
package com.elmeno.legend.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.elmeno.legend.BuildConfiguration;

import java.util.Locale;

public class DeviceUtils {

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The match is case-sensitive. With manufacturer "acme" and model "acme X1" the result is
        // "Acme X1"; with model "Z2" the result is "Acme Z2".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getLanguage()
    {
        // Returns the locale's full name written in the default locale's own language, for example
        // "English (United States)", not a language code.
        return Locale.getDefault().getDisplayName();
    }

    public static String getBuildName()
    {
        return Build.DISPLAY;
    }

    public static String getAppVersion() {
        return BuildConfiguration.VERSION_NAME;
    }

    private static String capitalize(String s) {
        // Null or empty input gives "" instead of throwing.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static long getTotalMemory(final Context context)
    {
        ActivityManager actManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // The total is in bytes, as filled in by ActivityManager.getMemoryInfo.
        return memInfo.totalMem;
    }
}
