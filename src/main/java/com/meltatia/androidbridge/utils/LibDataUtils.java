/*
 * Installs bundled library data from a zip asset onto the device and removes it again, plus two
 * device queries. importLibraryDataOnDevice clears the old data, unpacks the asset into the
 * install path, then marks the root with .nomedia. Paths come from SXAndroidBridge constants.
 */
package com.meltatia.androidbridge.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.util.Log;

import com.meltatia.androidbridge.SXAndroidBridge;
import timber.log.Timber;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LibDataUtils {

    public static void importLibraryDataOnDevice(Context context, boolean dev) {
        File destDir = new File(SXAndroidBridge.LIB_DATA_INSTALL_PATH);
        // Reinstalls on every call in dev mode, and otherwise only when the install directory is
        // missing.
        if (dev || !destDir.exists()) {
            deleteLibraryData();
            try {
                unzipDataToDevice(SXAndroidBridge.DATA_ZIP_NAME, SXAndroidBridge.LIB_DATA_INSTALL_PATH, context.getAssets());
            } catch (IOException e) {
                // An unzip failure is only printed, and the .nomedia file is still created.
                e.printStackTrace();
            }
            FileUtils.createNoMediaFile(SXAndroidBridge.LIB_ROOT_PATH);
        }
    }

    private static void unzipDataToDevice(String assetFileName, String destinationPath, AssetManager assetManager) throws IOException {
        InputStream iS = assetManager.open(assetFileName);
        ZipInputStream zis = new ZipInputStream(iS);
        Log.e("Start", " unzipping & installing our data to" + assetFileName);
        long time = System.currentTimeMillis();
        ZipEntry entry;
        OutputStream of = null;
        BufferedOutputStream os = null;
        byte[] buff = new byte[1024];
        while ((entry = zis.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                // Entry names are joined to destinationPath by string concatenation, so the path
                // must end with a separator.
                File directory = new File(destinationPath + entry.getName());
                if (!directory.isDirectory()) {
                    directory.mkdirs();
                }
                continue;
            }
            try {
                // No parent directories are made here, so a file is written only if its directory
                // exists or came as an earlier entry. Otherwise the catch logs the error and the
                // loop moves on to the next entry.
                of = new FileOutputStream(destinationPath + entry.getName());
                os = new BufferedOutputStream(of);
                int c;
                // After getNextEntry, read returns -1 at the end of the current entry, so each
                // file gets only its own bytes.
                while ((c = zis.read(buff)) != -1) {
                    os.write(buff, 0, c);
                }
                zis.closeEntry();
                os.close();
                of.close();
            } catch (Throwable e) {
                Log.e("Error", " while installing %s" + e.getMessage());
                zis.closeEntry();
                if (os != null) {
                    os.close();
                }
                if (of != null) {
                    of.close();
                }
            }
        }
        zis.close();
        Timber.d("Unzipping complete in %d ms", System.currentTimeMillis() - time);
    }

    public static void deleteLibraryData() {
        Timber.d("Start remove library data at %s", SXAndroidBridge.LIB_ROOT_PATH);
        long time = System.currentTimeMillis();
        // The root directory itself is kept and only its contents are removed, while the cache
        // directory is deleted entirely.
        FileUtils.deleteRecursive(new File(SXAndroidBridge.LIB_ROOT_PATH), false);
        FileUtils.deleteRecursive(new File(SXAndroidBridge.LIB_CACHE_PATH), true);
        Timber.d("Remove library data complete in %d ms", System.currentTimeMillis() - time);
    }

    public static int getAppVersionCode(Context context) {
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            Timber.d(t, t.getMessage());
        }
        return version;
    }

    public static boolean isStorageLow(Context context) {
        // With a null receiver, registerReceiver returns the current sticky broadcast, so non-null
        // means the low-storage broadcast is in effect.
        Intent lowMemoryIntent = context.registerReceiver(
                null, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
        return lowMemoryIntent != null;
    }


}
