/*
 * Stores export quality and aspect ratio in a private SharedPreferences file. Static fields cache
 * both values for every instance. The getters use the cache first, then the stored value, then the
 * defaults 512 and SXDirectorInput.ASPECT_RATIO_1_1. clear resets both the caches and the file.
 */
package com.elmeno.legend.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltatia.androidbridge.models.SXDirectorInput;

public class ExportPreferencesHelper {

    public static final String PREFERENCE_KEY = "export_pref";
    public static final String QUALITY_KEY = "export_quality";
    public static final String ASPECT_RATIO_KEY = "export_aspect_ratio";

    private SharedPreferences sharedPref;
    /**
     * Static, so a value set through one instance is seen by all the others; 0 and null mean the
     * value has not been loaded yet.
     */
    private static int quality;
    private static String aspectRatio;

    public ExportPreferencesHelper(Context context) {
        sharedPref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    public void setQuality(int quality) {
        ExportPreferencesHelper.quality = quality;
        sharedPref.edit().putInt(QUALITY_KEY, quality).apply();
    }

    public int getQuality() {
        // Cached value first, stored preference otherwise.
        if (quality == 0) {
            // A quality stored as 0 looks the same as "not loaded", so the preference is read
            // again on every call.
            quality = sharedPref.getInt(QUALITY_KEY, 512);
        }
        return quality;
    }

    public void setAspectRatio(String aspectRatio) {
        ExportPreferencesHelper.aspectRatio = aspectRatio;
        sharedPref.edit().putString(ASPECT_RATIO_KEY, aspectRatio).apply();
    }

    public String getAspectRatio() {
        if (aspectRatio == null) {
            aspectRatio = sharedPref.getString(ASPECT_RATIO_KEY, SXDirectorInput.ASPECT_RATIO_1_1);
        }
        return aspectRatio;
    }

    public void clear() {
        quality = 0;
        // Resetting the caches makes the next getter read again and fall back to the defaults,
        // rather than returning the old static values.
        aspectRatio = null;
        sharedPref.edit().clear().apply();
    }

}
