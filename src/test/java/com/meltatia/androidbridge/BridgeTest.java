/*
 * Robolectric tests of the Android bridge: setUp calls AppRun.newProcess and blocks until
 * SXAndroidBridge.isInstalled, so every test begins with library data under
 * SXAndroidBridge.BUNDLE_PATH. The tests then cover installation and uninstall, the project models
 * through JSON and Parcel, Python traceback parsing and interpreter calls, task requests, the MP4
 * audio encoder, the preview view and small buffer, log and file helpers. SXTaskRequest's private
 * engine callbacks are invoked through ReflectionHelpers, and ShadowSystemClock moves time forward
 * so progress throttling is checked without sleeping.
 */
package com.meltatia.androidbridge;

import static com.elmeno.legend.AppRun.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.os.Parcel;

import com.elmeno.legend.AppRun;
import com.google.gson.reflect.TypeToken;
import com.meltatia.androidbridge.models.SXDirectorInput;
import com.meltatia.androidbridge.models.SXLegendProject;
import com.meltatia.androidbridge.models.SXProject;
import com.meltatia.androidbridge.models.SXReplayProject;
import com.meltatia.androidbridge.nio.SXBufferWrapper;
import com.meltatia.androidbridge.python.SXPythonException;
import com.meltatia.androidbridge.python.SXPythonInterpreter;
import com.meltatia.androidbridge.task.SXTaskRequest;
import com.meltatia.androidbridge.utils.FileUtils;
import com.meltatia.androidbridge.utils.LibDataUtils;
import com.meltatia.androidbridge.utils.SXLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Before
    public void setUp() {
        AppRun.newProcess();
        // The application started the library install; it ends on the main thread.
        AppRun.waitUntil(() -> SXAndroidBridge.isInstalled);
    }

    /**
     * Shared input with every legend field set, so that a lost field shows up in the round-trip
     * and interpreter tests.
     */
    private static SXDirectorInput<SXLegendProject> legendInput() {
        SXDirectorInput<SXLegendProject> input = new SXDirectorInput<>(SXLegendProject.class);
        input.project.setLegendText("Stay curious");
        input.project.color = "mustard";
        input.project.effect = 7;
        input.parameters.aspect_ratio = SXDirectorInput.ASPECT_RATIO_9_16;
        return input;
    }

    @Test
    public void installCallbacksAndInitializationCheck() throws Exception {
        List<String> calls = new ArrayList<>();
        // setUp has already waited for the install, so the callback is expected to run at once,
        // before notifyWhenInstalled returns.
        SXAndroidBridge.notifyWhenInstalled(() -> calls.add("now"));
        assertEquals(1, calls.size());

        AppRun.newProcess();
        SXAndroidBridge.InstallationCallback waiting = () -> calls.add("later");
        // A fresh process with a new install in flight: a callback registered now must wait until
        // the install ends.
        SXAndroidBridge.initLibrary(app(), SXAndroidBridge.INSTALL_INTERNAL, true);
        SXAndroidBridge.notifyWhenInstalled(waiting);
        // Still one entry, which proves the "later" callback was queued rather than run.
        assertEquals(1, calls.size());
        AppRun.waitUntil(() -> SXAndroidBridge.isInstalled);
        assertEquals("later", calls.get(1));
        // names.json is part of the installed library data; the buffer test below deletes it and
        // expects the import to bring it back.
        assertTrue(new File(SXAndroidBridge.BUNDLE_PATH, "effects/names.json").isFile());
        // Once installed, checkInitialization returns without throwing.
        SXAndroidBridge.checkInitialization();

        // Kept in a local because uninstall sets LIB_ROOT_PATH to null, which is also how the test
        // detects that it has finished.
        String root = SXAndroidBridge.LIB_ROOT_PATH;
        new SXAndroidBridge().uninstallLibrary();
        AppRun.waitUntil(() -> SXAndroidBridge.LIB_ROOT_PATH == null);
        // list() returns non-null, so the root directory still exists, but it must be empty.
        assertEquals(0, new File(root).list().length);
        try {
            SXAndroidBridge.checkInitialization();
            fail();
        } catch (RuntimeException expected) {
            // The error is expected to name initLibrary, the call that restores the bridge.
            assertTrue(expected.getMessage().contains("initLibrary"));
        }
        // Installed again before the next test, so that no install of this one ends in it.
        AppRun.newProcess();
        SXAndroidBridge.initLibrary(app(), SXAndroidBridge.INSTALL_INTERNAL, false);
        AppRun.waitUntil(() -> SXAndroidBridge.isInstalled);
    }

    @Test
    public void directorInputGoesThroughJsonAndParcel() {
        SXDirectorInput<SXLegendProject> input = legendInput();
        String json = input.toJson();
        SXDirectorInput<SXLegendProject> fromJson = SXDirectorInput.fromJson(json,
                new TypeToken<SXDirectorInput<SXLegendProject>>() { }.getType());
        assertEquals("Stay curious", fromJson.project.getLegendText());
        assertEquals("mustard", fromJson.project.color);
        assertEquals(7, fromJson.project.effect);
        // ASPECT_RATIO_9_16 must serialize as "stories", the name that ratiosFollowTheAspectRatio
        // maps to 9:16.
        assertEquals("stories", fromJson.parameters.aspect_ratio);
        // The input JSON carries the install location as environment.bundle_path, exactly as
        // BUNDLE_PATH reads.
        assertTrue(json.contains("\"bundle_path\":\"" + SXAndroidBridge.BUNDLE_PATH + "\""));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(input, 0);
        parcel.setDataPosition(0);
        // The class loader lets the Parcel create SXDirectorInput, including its generic project,
        // from the written class name.
        SXDirectorInput<SXLegendProject> fromParcel = parcel.readParcelable(SXDirectorInput.class.getClassLoader());
        parcel.recycle();
        // Comparing whole JSON strings checks that the Parcel path keeps every field that the JSON
        // path keeps.
        assertEquals(json, fromParcel.toJson());
    }

    @Test
    public void ratiosFollowTheAspectRatio() {
        SXDirectorInput.Parameters parameters = new SXDirectorInput.Parameters();
        String[] ratios = {"large", "horizontal", "square", "vertical", "stories", "unknown"};
        // Each pair is width then height; "unknown" falls back to 1:1, and the zero delta demands
        // exact values such as 1.91.
        double[][] expected = {{16, 9}, {1.91, 1}, {1, 1}, {4, 5}, {9, 16}, {1, 1}};
        for (int i = 0; i < ratios.length; i++) {
            parameters.aspect_ratio = ratios[i];
            assertArrayEquals(ratios[i], expected[i], parameters.getRatio(), 0);
        }
    }

    @Test
    public void legendTextFollowsTheMediaTypeAndCopiesAreDeep() {
        SXLegendProject project = new SXLegendProject();
        // A new project has no text part yet, so the getter returns null rather than an empty
        // string.
        assertNull(project.getLegendText());
        project.setLegendText("Hello");
        SXProject.ProjectContent.VideoPart part = project.getProjectContent().videoParts.get(0);
        assertEquals("Hello", part.text);

        // For an image, the text moves from the part's own text field into its first text addon,
        // while getLegendText still reads it.
        project.setupLegendForImage("/photo.jpg");
        part = project.getProjectContent().videoParts.get(0);
        assertEquals("Hello", project.getLegendText());
        assertNull(part.text);
        assertEquals("Hello", part.addons.textAddons.get(0).text);
        assertEquals("/photo.jpg", project.getMediaFilePath());

        project.setupLegendForVideo("/clip.mp4");
        // Switching to a video keeps the text, so the text survives a change of media type.
        assertTrue(project.getProjectContent().videoParts.get(0).isVideo());
        assertEquals("Hello", project.getLegendText());
        // An empty string clears the legend, and the getter reports it as null, the same as a new
        // project.
        project.setLegendText("");
        assertNull(project.getLegendText());

        project.setLegendText("Copied");
        SXLegendProject copy = project.copy();
        // A distinct content object and equal JSON show a deep copy, and the edit to the copy must
        // leave the original's text alone.
        assertNotSame(project.getProjectContent(), copy.getProjectContent());
        assertEquals(project.toJson(), copy.toJson());
        copy.setLegendText("Changed");
        assertEquals("Copied", project.getLegendText());
    }

    @Test
    public void replayProjectAssetsAudioAndParcel() {
        SXReplayProject replay = new SXReplayProject();
        replay.addImageAsset("/a.jpg", "fit");
        // Inserting at 0 places the video before the image added first, so the order is /b.mp4,
        // /a.jpg, then the title as the third part.
        replay.insertVideoAsset(0, "/b.mp4", "fill");
        replay.addTitle("The end");
        assertTrue(replay.containAsset("/a.jpg"));
        // A null path answers false instead of throwing.
        assertFalse(replay.containAsset(null));
        assertEquals("/b.mp4", replay.getProjectContent().videoParts.get(0).url);
        // hasAudio is expected to be true when the assets' volume is above zero or an audio asset
        // exists; at this point neither holds.
        assertFalse(replay.hasAudio());
        replay.setAssetsVolume(50);
        assertTrue(replay.hasAudio());
        replay.setAssetsVolume(0);
        // With the volume back at 0, only the added audio asset makes hasAudio true.
        replay.addAudioAsset("id", "/song.m4a", null, "Song", 12);
        assertEquals("Song", replay.getAudioAsset().name);
        assertTrue(replay.hasAudio());
        replay.branding = true;
        replay.style = "retro";

        Parcel parcel = Parcel.obtain();
        // Written directly and read back through CREATOR, with no class name stored in the Parcel.
        replay.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SXReplayProject read = SXReplayProject.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("retro", read.style);
        assertTrue(read.branding);
        // Both assets and the title survive the Parcel, in their order.
        assertEquals(3, read.getProjectContent().videoParts.size());
        assertEquals("The end", read.getProjectContent().videoParts.get(2).getText());
        // In JSON, style is stored under the key "theme".
        assertTrue(replay.toJson().contains("\"theme\":\"retro\""));
        replay.clearAssets();
        replay.clearAudio();
        assertNull(replay.getAudioAsset());
    }

    @Test
    public void pythonTraceBecomesTheStackTrace() {
        String[] trace = {"Traceback (most recent call last):",
                "  File \"/data/python_lib/director/api/mobile.py\", line 12, in render",
                "  File \"/data/python_lib/director/effects/bars.py\", line 3, in draw",
                "RuntimeError: Task export failed"};
        SXPythonException exception = new SXPythonException("{\"in\":1}", trace);
        // The message is the traceback's last line, a newline, then the input JSON.
        assertEquals("RuntimeError: Task export failed\n{\"in\":1}", exception.getMessage());
        StackTraceElement[] stack = exception.getStackTrace();
        // Four trace lines give three elements: one for the failed task, named from "Task export
        // failed", followed by the two file frames in reverse order, innermost first.
        assertEquals(3, stack.length);
        assertEquals("MobileTaskManager", stack[0].getClassName());
        assertEquals("export", stack[0].getMethodName());
        // The class name is the file's path below python_lib with dots for slashes and without
        // .py; the file name and line number come from the frame line.
        assertEquals("director.effects.bars", stack[1].getClassName());
        assertEquals("draw", stack[1].getMethodName());
        assertEquals("bars.py", stack[1].getFileName());
        assertEquals(3, stack[1].getLineNumber());
        assertEquals("director.api.mobile", stack[2].getClassName());
    }

    @Test
    public void interpreterCallsAnswerOrReportAPythonError() throws Exception {
        String input = legendInput().toJson();
        // Two calls are made and each ends in exactly one callback, which may arrive on another
        // thread; hence the latch and the AtomicReferences.
        CountDownLatch done = new CountDownLatch(2);
        AtomicReference<String> times = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        SXPythonInterpreter.Listener listener = new SXPythonInterpreter.Listener() {
            @Override
            public void onSuccess(String taskId, String result) {
                times.set(result);
                done.countDown();
            }

            @Override
            public void onError(String taskId, String reason) {
                error.set(reason);
                done.countDown();
            }
        };
        SXPythonInterpreter.executeFunction("get_elements_end_times", "director.api.mobile", new String[]{input}, listener);
        // "{}" has no project object, so this call must fail and reach onError.
        SXPythonInterpreter.executeFunction("get_elements_end_times", "director.api.mobile", new String[]{"{}"}, listener);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The legend input is expected to give a single part ending at 5.0 seconds.
        assertEquals("[5.0]", times.get());
        // The reason is a full traceback text, split into lines here as the bridge's own parsing
        // would receive it.
        SXPythonException exception = new SXPythonException("{}", error.get().split("\n"));
        assertEquals("KeyError: 'project'\n{}", exception.getMessage());
        // With no "Task … failed" line in this traceback, the first element is expected to be the
        // director module frame itself.
        assertEquals("director.api.mobile", exception.getStackTrace()[0].getClassName());
    }

    @Test
    public void taskRequestThrottlesProgressAndStopsCallbacksOnCancel() throws Exception {
        List<Double> progress = new ArrayList<>();
        List<String> results = new ArrayList<>();
        SXTaskRequest.Listener listener = new SXTaskRequest.Listener() {
            @Override
            public void onError(String message) {
                results.add("error: " + message);
            }

            @Override
            public void onProgress(double value) {
                progress.add(value);
            }

            @Override
            public void onSuccess(String result) {
                results.add(result);
            }
        };
        SXTaskRequest request = new SXTaskRequest("export_project", true, listener);
        // The engine reports through the request's private callbacks.
        report(request, 0.1);
        // Only the report after the 1001 ms gap may reach the listener; 0.1 arrives with no time
        // passed, and 0.3 only 400 ms after 0.2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        report(request, 0.2);
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        report(request, 0.3);
        assertEquals(List.of(0.2), progress);

        // Without its arguments the export task fails.
        request.run();
        assertEquals(1, results.size());
        // The listener adds "error: ", so the engine's message must begin with "Task
        // export_project failed"; the full text is the assertion's message when it fails.
        assertTrue(results.get(0), results.get(0).startsWith("error: Task export_project failed"));

        request.cancel();
        assertTrue(request.isCancelled());
        // The 2000 ms gap would let progress through on time alone, so the unchanged list below
        // can only come from the cancel.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        report(request, 0.9);
        // A late success after cancel must be dropped as well: results still hold only the earlier
        // error.
        ReflectionHelpers.callInstanceMethod(request, "onSuccess", ClassParameter.from(String.class, "late"));
        assertEquals(List.of(0.2), progress);
        assertEquals(1, results.size());
        request.release();

        // A released request no longer reaches the engine.
        SXTaskRequest released = new SXTaskRequest("export_project", true, listener);
        released.release();
        released.run();
        // run on a released request produces neither a result nor an error callback.
        assertEquals(1, results.size());
    }

    /**
     * Calls the request's private onProgress as the engine would, for one value.
     */
    private static void report(SXTaskRequest request, double value) {
        ReflectionHelpers.callInstanceMethod(request, "onProgress", ClassParameter.from(double.class, value));
    }

    @Test
    public void audioEncoderWritesPcmBuffersToAnMp4() throws Exception {
        // The phone's AAC encoder: Robolectric's codec passes the samples through.
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        File output = new File(app().getCacheDir(), "audio.mp4");
        com.meltatia.androidbridge.media.SXMP4AudioEncoder encoder = new com.meltatia.androidbridge.media.SXMP4AudioEncoder();
        encoder.configure(2, 44100, 128000, output.getPath());
        encoder.start();
        for (int i = 0; i < 5; i++) {
            SXBufferWrapper buffer = encoder.getBuffer();
            ByteBuffer pcm = buffer.getByteBuffer();
            pcm.clear();
            // Fills the whole buffer with 16-bit samples of a sine wave; an amplitude of 8000
            // stays within the short range.
            while (pcm.remaining() >= 2) {
                pcm.putShort((short) (Math.sin(pcm.position() / 20.0) * 8000));
            }
            // flip sets the limit to the bytes written and the position back to 0, so the encoder
            // reads exactly the filled part.
            pcm.flip();
            encoder.pushBuffer(buffer);
        }
        // End of stream lets the encoder thread drain and finish; join is capped at 10 seconds so
        // a hang fails the test instead of blocking it.
        encoder.signalEndOfStream();
        encoder.join(10000);
        assertFalse(encoder.isAlive());
        assertTrue(output.length() > 0);

        // The encoder has run: it can't start again, and buffers are refused instead of queued.
        encoder.configure(2, 44100, 128000, output.getPath());
        assertThrows(RuntimeException.class, encoder::start);
        // A wrapper around null is enough here, because the buffer is rejected before it is used.
        assertThrows(RuntimeException.class, () -> encoder.pushBuffer(SXBufferWrapper.wrapByteBuffer(null)));
    }

    @Test
    public void anErrorInTheAudioEncoderStopsIt() throws Exception {
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
                    // An Error, not an Exception: the encoder thread must still stop, and
                    // afterwards getBuffer throws.
                    throw new OutOfMemoryError("codec");
                }));
        com.meltatia.androidbridge.media.SXMP4AudioEncoder encoder = new com.meltatia.androidbridge.media.SXMP4AudioEncoder();
        encoder.configure(2, 44100, 128000, new File(app().getCacheDir(), "audio.mp4").getPath());
        encoder.start();
        SXBufferWrapper buffer = encoder.getBuffer();
        buffer.getByteBuffer().clear();
        encoder.pushBuffer(buffer);
        encoder.join(10000);
        assertFalse(encoder.isAlive());
        assertThrows(RuntimeException.class, encoder::getBuffer);
    }

    @Test
    public void aPreviewBuiltInCodeTogglesPauseAndKeepsItsRatio() {
        androidx.appcompat.app.AppCompatActivity activity =
                org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        com.meltatia.androidbridge.widgets.SXPreview preview = new com.meltatia.androidbridge.widgets.SXPreview(activity);
        // Pausing a new preview leaves it not playing.
        preview.togglePause();
        assertFalse(preview.isPlaying());

        SXDirectorInput<SXLegendProject> input = legendInput();
        input.parameters.aspect_ratio = SXDirectorInput.ASPECT_RATIO_16_9;
        preview.load(input);
        // A height spec of 0 is UNSPECIFIED, so the height follows the width and the ratio: 320 ×
        // 9 / 16 = 180.
        preview.measure(android.view.View.MeasureSpec.makeMeasureSpec(320, android.view.View.MeasureSpec.EXACTLY), 0);
        assertEquals(180, preview.getMeasuredHeight());
    }

    @Test
    public void buffersLogsFilesAndFrameListener() throws Exception {
        ByteBuffer bytes = ByteBuffer.allocate(16);
        SXBufferWrapper java = SXBufferWrapper.wrapByteBuffer(bytes);
        // The wrapper hands back the same buffer object it was given, not a copy.
        assertSame(bytes, java.getByteBuffer());
        SXBufferWrapper codec = SXBufferWrapper.wrapMediaCodecBuffer(3, bytes);
        assertEquals(SXBufferWrapper.MEMORY_ALLOCATOR_MEDIACODEC, codec.getAllocator());
        assertEquals(3, codec.getNativePtr());
        // Release drops the buffer, zeroes the pointer and switches the allocator to
        // MEMORY_ALLOCATOR_JAVA.
        codec.release();
        assertNull(codec.getByteBuffer());
        assertEquals(0, codec.getNativePtr());
        assertEquals(SXBufferWrapper.MEMORY_ALLOCATOR_JAVA, codec.getAllocator());
        SXBufferWrapper malloc = SXBufferWrapper.wrapMallocBuffer(42, 16);
        assertEquals(SXBufferWrapper.MEMORY_ALLOCATOR_MALLOC, malloc.getAllocator());
        malloc.release();
        assertEquals(0, malloc.getNativePtr());

        List<String> logged = new ArrayList<>();
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(message);
            }
        };
        Timber.plant(tree);
        try {
            // Priority 6 is Android's Log.ERROR; the tag and the message are expected to reach
            // Timber as two separate log messages.
            SXLog.log(6, "render", "frame dropped");
        } finally {
            // Uprooted in finally, so the tree cannot collect logs from later tests even when the
            // call throws.
            Timber.uproot(tree);
        }
        assertEquals(List.of("render", "frame dropped"), logged);

        File dir = new File(app().getCacheDir(), "tree");
        assertTrue(new File(dir, "a/b").mkdirs());
        FileUtils.createNoMediaFile(dir.getPath());
        assertTrue(new File(dir, ".nomedia").isFile());
        // false keeps the top directory and removes everything below it, including the .nomedia
        // file.
        FileUtils.deleteRecursive(dir, false);
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        // The extension to remove is passed in, so only that exact suffix is stripped.
        assertEquals("clip", FileUtils.filenameWithoutExtension("clip.mp4", ".mp4"));

        assertEquals(1070204, LibDataUtils.getAppVersionCode(app()));
        assertFalse(LibDataUtils.isStorageLow(app()));
        new File(SXAndroidBridge.BUNDLE_PATH, "effects/names.json").delete();
        // Importing restores the file deleted just above, even though the library was already
        // installed.
        LibDataUtils.importLibraryDataOnDevice(app(), true);
        assertTrue(new File(SXAndroidBridge.BUNDLE_PATH, "effects/names.json").isFile());

        org.welnorel.OnFrameAvailableListener frames = new org.welnorel.OnFrameAvailableListener();
        frames.setNativePtr(7);
        // A frame callback is expected to leave the native pointer it was given unchanged.
        frames.onFrameAvailable(new SurfaceTexture(0));
        assertEquals(7, frames.getNativePtr());
    }
}
