/*
 * Resolves where exported legends are written: an appcache folder inside the app's internal cache,
 * a legends subfolder inside it, and a time-based unique file name. The cache path is worked out
 * on the first call and kept in a static field. Later calls return that stored path whatever
 * Context they pass.
 */
package com.elmeno.legend;

import android.content.Context;
import android.os.Environment;

import com.elmeno.legend.utils.FileUtils;

import java.io.File;

public class LegendConfig {

    public static final String APP_CACHE_DIR_NAME = "appcache";
    public static final String FILE_PROVIDER_PATH = "legends";

    public static final String EXTERNAL_DIRECTORY_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + "Legend";

    public static String getLegendsStorage(Context c) {
        // The result ends with a separator, so a file name can be appended directly, for example
        // <cacheDir>/appcache/legends/ followed by the name.
        return FileUtils.getDirectory(getAppCache(c, true)
                + File.separator + LegendConfig.FILE_PROVIDER_PATH) + File.separator;
    }

    public static String getLegendUniqueName() {
        return "LEGEND_" + FileUtils.getDateStringForFileName();
    }

    public static String getAppCache(Context c) {
        return getAppCache(c, false);
    }

    public static String getAppCache(Context c, boolean isMp4) {
        c = c.getApplicationContext();
        // Only the first call builds <cacheDir>/appcache and creates it if it is missing; every
        // later call returns the stored string without touching the disk.
        if (cachePath == null) {
            File f = new File(retrieveInternalCachePath(c), APP_CACHE_DIR_NAME);
            if (!f.exists()) {
                f.mkdirs();
            }
            cachePath = f.getAbsolutePath();
        }
        return cachePath;
    }

    private static String retrieveInternalCachePath(Context c) {
        return c.getCacheDir().getAbsolutePath();
    }

    private static String retrieveExternalCachePath(Context c) {
        File externalCacheDir = c.getExternalCacheDir();
        if (externalCacheDir != null) {
            return externalCacheDir.getAbsolutePath();
        }
        return EXTERNAL_DIRECTORY_PATH;
    }

    /**
     * Private and assigned only by getAppCache, so once it is set it is never reset while the
     * process lives.
     */
    private static String cachePath = null;
}
