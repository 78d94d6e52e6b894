/*
 * Robolectric tests, with native graphics so bitmaps are really encoded and decoded, for image
 * helpers: resizing a picture, taking a video thumbnail and downloading an image into a cache
 * folder. setUp makes a fresh process and a solid green 400x200 JPEG with ffmpeg's lavfi color
 * source, which the resize and download tests use as input. Calls into SXImageUtils run on a
 * worker thread through onWorkerThread while the test thread keeps waiting. Each test checks the
 * written file by decoding it back.
 */
package com.elmeno.legend.helpers;

import static com.elmeno.legend.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.elmeno.legend.AppRun;
import com.meltatia.androidbridge.utils.SXImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    /**
     * Input picture from setUp, 400 wide by 200 high; its 2:1 shape drives the sizes asserted
     * below.
     */
    private File picture;

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        picture = AppRun.ffmpeg(new File(app().getCacheDir(), "picture.jpg"), "-f", "lavfi", "-i",
                "color=c=green:s=400x200", "-frames:v", "1");
    }

    /** Glide answers on the main thread, so the caller's worker thread waits while it runs. */
    private static void onWorkerThread(Runnable work) throws Exception {
        Thread worker = new Thread(work);
        // The handler is set before start so any throw inside work, a failed assertion included,
        // is kept and rethrown on the test thread; without it a worker's failure would go unseen
        // and the test would pass.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        worker.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        worker.start();
        // Polled through AppRun.waitUntil rather than a blocking join, which would hold the thread
        // the worker's requests are answered on.
        AppRun.waitUntil(() -> !worker.isAlive());
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    @Test
    public void resizeImageFitsThePictureInASquare() throws Exception {
        File resized = new File(app().getCacheDir(), "resized.jpg");
        // A 100px square bound turns 400x200 into 100x50, keeping the 2:1 ratio, and the output
        // stays a JPEG.
        onWorkerThread(() -> SXImageUtils.resizeImage(app(), picture.getPath(), resized.getPath(), 100, false));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resized.getPath(), options);
        assertEquals(100, options.outWidth);
        assertEquals(50, options.outHeight);
        assertEquals("image/jpeg", options.outMimeType);
    }

    @Test
    public void videoThumbnailIsTheFrameAtTheGivenTime() throws Exception {
        File clip = AppRun.ffmpeg(new File(app().getCacheDir(), "clip.mp4"), "-f", "lavfi", "-i",
                "color=c=red:s=64x64:d=2", "-c:v", "libx264", "-pix_fmt", "yuv420p");
        // The phone's decoder: Robolectric's knows the frames of the file behind the descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // The shadow retriever is handed a file descriptor; reading its /proc/self/fd link
                // turns it back into the path the frame below is registered under, which needs a
                // Linux host.
                int number = ReflectionHelpers.getField(fd, "fd");
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Bitmap frame = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // 1500000 microseconds is the 1500 ms asked for below, so this registered frame is the one
        // the helper receives.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1500000L, frame);

        File thumbnail = new File(app().getCacheDir(), "thumbnail.jpg");
        // The 80x40 frame fits a 40x40 box as 40x20, and the pixel at its centre must still be
        // red.
        onWorkerThread(() -> SXImageUtils.createVideoThumbnail(app(), clip.getPath(), thumbnail.getPath(), 40, 40, 1500));
        Bitmap written = BitmapFactory.decodeFile(thumbnail.getPath());
        assertEquals(40, written.getWidth());
        assertEquals(20, written.getHeight());
        assertTrue(Color.red(written.getPixel(20, 10)) > 200 && Color.green(written.getPixel(20, 10)) < 50);

        // A video that can't be decoded gives no thumbnail, and no crash.
        File broken = new File(app().getCacheDir(), "broken.mp4");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        File none = new File(app().getCacheDir(), "none.jpg");
        onWorkerThread(() -> SXImageUtils.createVideoThumbnail(app(), broken.getPath(), none.getPath(), 40, 40, 1500));
        assertFalse(none.exists());
    }

    @Test
    public void downloadedImageIsSavedInTheCacheFolder() throws Exception {
        // Holds the File on success or an error string on failure, so one wait covers both
        // callbacks.
        AtomicReference<Object> result = new AtomicReference<>();
        DownloadImageHelper helper = new DownloadImageHelper();
        DownloadImageHelper.Listener listener = new DownloadImageHelper.Listener() {
            @Override
            public void onDLImageSuccess(File image) {
                result.set(image);
            }

            @Override
            public void onDLImageError(String error) {
                result.set("error: " + error);
            }
        };
        helper.registerListener(listener);
        File dir = new File(app().getFilesDir(), "downloads");
        // The URL is padded with spaces and still loads, so the helper copes with surrounding
        // whitespace.
        helper.downloadImageAndSave(app(), " " + picture.toURI() + " ", dir.getPath(), "cover");
        AppRun.waitUntil(() -> result.get() != null);
        // The file lands in a dlcache folder under the given dir, named from the last argument
        // plus .jpg; a width of 400 shows it is the full picture and not a resized copy.
        assertEquals(new File(dir, "dlcache/cover.jpg"), result.get());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(((File) result.get()).getPath(), options);
        assertEquals(400, options.outWidth);

        result.set(null);
        // A URI to a file that does not exist ends in the error callback and leaves no gone.jpg
        // behind.
        helper.downloadImageAndSave(app(), new File(dir, "missing.jpg").toURI().toString(), dir.getPath(), "gone");
        AppRun.waitUntil(() -> result.get() != null);
        assertTrue(String.valueOf(result.get()).startsWith("error"));
        assertTrue(!new File(dir, "dlcache/gone.jpg").exists());
        // Detaches the listener once both cases have reported.
        helper.clearListener();
    }
}
