/*
 * Uses Glide to make JPEG thumbnails, synchronously, from an image or from a video frame. Each
 * load blocks on get() until Glide decodes the bitmap, then writes it at quality 99 to the
 * destination path. Failures are logged or printed, and the caller gets no result or signal.
 */
package com.meltatia.androidbridge.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;
import com.bumptech.glide.signature.StringSignature;
import timber.log.Timber;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class SXImageUtils {

    public static void resizeImage(Context con, String srcPath, String destPath, int size, boolean highRes) {
        Timber.d("resizeImage %dpx task started for %s", size, srcPath);
        try {
            // fitCenter into a size by size box keeps the aspect ratio, so one side may be shorter
            // than size.
            Bitmap thumb = Glide.with(con).load(srcPath).asBitmap().fitCenter().into(size, size).get();
            try (FileOutputStream out = new FileOutputStream(destPath)) {
                thumb.compress(Bitmap.CompressFormat.JPEG, 99, out);
            }
        } catch (Throwable t) {
            // Errors from both loading and writing end up here. A partly written file may be left
            // at destPath.
            Timber.d(t, t.getMessage());
        }
    }

    public static void createVideoThumbnail(Context context, final String videoUri, final String thumbnailUri, final int width, final int height, final long timeMs) {
        Timber.d("createVideoThumbnail %dx%d task started for %s", width, height, videoUri);
        Bitmap thumbnail = null;
        // A plain load is tried only for a negative timeMs.
        if (timeMs < 0) {
            try {
                thumbnail = Glide.with(context)
                        .load(videoUri)
                        .asBitmap()
                        .fitCenter()
                        .into(width, height)
                        .get();
            } catch (Throwable t) {
                Timber.d(t, t.getMessage());
                try {
                    throw t;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        try {
            // This load runs for every timeMs. If it throws, thumbnail keeps the result of the
            // earlier plain load, if any.
            thumbnail = Glide.with(context)
                    .load(videoUri)
                    .asBitmap()
                    .fitCenter()
                    .signature(new StringSignature(Long.toString(timeMs)))
                    .videoDecoder(new FileDescriptorBitmapDecoder(
                            // The decoder takes microseconds; a negative time keeps its default frame.
                            new VideoBitmapDecoder((int) (timeMs < 0 ? timeMs : timeMs * 1000)),
                            Glide.get(context).getBitmapPool(),
                            DecodeFormat.PREFER_ARGB_8888))
                    .into(width, height)
                    .get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Both loads failed: there is no frame to write.
        if (thumbnail == null) {
            return;
        }
        // The file at thumbnailUri is created or overwritten. An IOException is printed, and the
        // completion log below still runs.
        try (FileOutputStream out = new FileOutputStream(thumbnailUri)) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 99, out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Timber.d("createVideoThumbnail %dx%d task completed at %s", width, height, thumbnailUri);
    }
}
