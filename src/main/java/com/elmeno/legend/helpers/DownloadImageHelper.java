/*
 * Downloads an image from a URL on a background thread with Picasso and writes it as a JPEG at
 * quality 90 into a dlcache subfolder. It then reports either the saved File or an error message.
 * Results are posted through a Handler created with the helper, so callbacks run on that Handler's
 * looper thread. The listener is held weakly and skipped if it has been collected.
 * registerListener must come before any download or clearListener call, since both use the weak
 * reference directly.
 */
package com.elmeno.legend.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.elmeno.legend.utils.FileUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class DownloadImageHelper {

    public interface Listener {
        void onDLImageSuccess(File image);
        void onDLImageError(String error);
    }

    /**
     * new Handler() binds to the Looper of the thread that creates the helper, so that thread must
     * have one.
     */
    private final Handler handler = new Handler();
    private WeakReference<Listener> weakListener;

    public void registerListener(Listener listener) {
        weakListener = new WeakReference<>(listener);
    }

    public void clearListener() {
        // After clearing, pending and later notifications are silently dropped.
        weakListener.clear();
    }

    public void downloadImageAndSave(final Context context, final String url, final String directory, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap result;
                // get() blocks this worker thread until the bitmap has loaded. Any exception, such
                // as a bad URL or a network failure, becomes an error callback.
                try {
                    // No fit(): Picasso can't fit a synchronous get() to a target.
                    result = Picasso
                            .get()
                            .load(url.trim())
                            .get();

                    // The arguments are trimmed, so " img " and "img" name the same file.
                    saveBitmapOnDisk(result, directory.trim(), fileName.trim());
                } catch (Exception e) {
                    notifyError(e.getMessage());
                }
            }
        }).start();
    }

    private void saveBitmapOnDisk(Bitmap bitmap, String directory, String fileName) {

        // For example, directory /x and name img give /x/dlcache/img.jpg; an existing file there
        // is overwritten by the stream.
        File dlcache = new File(FileUtils.getDirectory(directory + File.separator + "dlcache"), fileName + ".jpg");

        OutputStream outStream = null;
        try {
            dlcache.createNewFile();
            outStream = new FileOutputStream(dlcache);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
        } catch (Exception e) {
            notifyError(e.getMessage());
            // Returning early means a failed write reports only the error and never success, while
            // finally still closes the stream.
            return;
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after the stream has been closed, so the listener receives a fully written
        // file.
        notifySuccess(dlcache);
    }

    private void notifySuccess(final File image) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The reference is read when the callback runs, so a listener cleared or collected
                // after posting gets nothing.
                Listener listener = weakListener.get();
                if (listener != null) {
                    listener.onDLImageSuccess(image);
                }
            }
        });
    }

    private void notifyError(final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Listener listener = weakListener.get();
                if (listener != null) {
                    listener.onDLImageError(error);
                }
            }
        });
    }


}
