package com.meltatia.androidbridge.exporter;

import android.os.Handler;
import android.os.Looper;

import com.meltatia.androidbridge.models.SXDirectorInput;
import com.meltatia.androidbridge.task.SXTaskRequest;

/**
 * Exports a project to a GIF or MP4 file through the native task manager. Every callback reaches
 * the listener on the main thread, and none after cancel().
 */
public class SXFileExporter {

    public static final String TASK_NAME = "export_project";

    public interface Listener {
        /**
         * Progress in percent, from 0 to 100.
         */
        void progress(int value);

        void error(String message);

        /**
         * probe is the task's description of the written file.
         */
        void finished(String path, String extension, String probe);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SXDirectorInput input;
    private final String format;
    private final int quality;
    private final String path;
    private final Listener listener;
    private SXTaskRequest request;
    private volatile boolean cancelled;

    /**
     * quality is the output height in pixels; the width follows the input's aspect ratio.
     */
    public SXFileExporter(SXDirectorInput input, String format, int quality, String path, Listener listener) {
        this.input = input;
        this.format = format;
        this.quality = quality;
        this.path = path;
        this.listener = listener;
    }

    public void start() {
        double[] ratio = input.parameters.getRatio();
        // Encoders want even sizes: 566 at 1.91:1 gives 1080x566.
        input.parameters.height = even(quality);
        input.parameters.width = even((int) Math.round(quality * ratio[0] / ratio[1]));

        request = new SXTaskRequest(TASK_NAME, true, new SXTaskRequest.Listener() {
            @Override
            public void onError(final String message) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.error(message);
                    }
                });
            }

            @Override
            public void onProgress(final double progress) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.progress((int) Math.round(100 * Math.max(0, Math.min(1, progress))));
                    }
                });
            }

            @Override
            public void onSuccess(final String result) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.finished(path, format, result);
                    }
                });
            }
        });
        request.addStringArgument(input.toJson());
        request.addStringArgument(format);
        request.addStringArgument(path);
        request.start();
    }

    public void cancel() {
        cancelled = true;
        if (request != null) {
            request.cancel();
            request.release();
        }
    }

    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    callback.run();
                }
            }
        });
    }

    private static int even(int value) {
        return value - value % 2;
    }
}
