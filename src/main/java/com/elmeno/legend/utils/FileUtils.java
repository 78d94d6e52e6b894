/*
 * Static file helpers: channel-based copying, names built from timestamps, a cache Uri for JPEG
 * files, directory creation and recursive deletion.
 */
package com.elmeno.legend.utils;

import android.content.Context;
import android.net.Uri;

import com.elmeno.legend.LegendConfig;
import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FileUtils {

    /**
     * Errors are logged and swallowed, so callers cannot tell whether the copy worked; a failure
     * can leave the target partly written.
     */
    public static void copyFileTo(final File src, final File dst) {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // Copies the source from offset 0 through its current size straight into the target
            // channel.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (final Throwable t) {
            Timber.d(t, t.getMessage());
            t.printStackTrace();
        }
    }

    public static String getDateStringForFileName() {
        // Gives a 15-character name: year, month and day, an underscore, then 24-hour time to the
        // second, in the default locale.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
                Calendar.getInstance().getTime());
    }

    public static Uri getRandomCachedFile(final Context context) {
        // The name is the current time in milliseconds plus ".jpg", so two calls within the same
        // millisecond return the same Uri. The file itself is not created here.
        return Uri.fromFile(new File(LegendConfig.getAppCache(context), String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".jpg"));
    }

    public static String getDirectory(final String directoryName) {
        File dir = new File(directoryName);
        // mkdirs also creates any missing parent folders. The absolute path is returned whatever
        // the mkdirs result is.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static void deleteRecursive(final File fileOrDirectory) {
        // Children are deleted first because File.delete does not remove a directory that still
        // has entries.
        if (fileOrDirectory.isDirectory())
            for (final File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
