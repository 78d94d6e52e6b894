package com.elmeno.legend.ui.activities;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

/**
 * Runs FFmpeg commands and reports them to one FFMpegListener, including the device and
 * already-running failures that the library raises as exceptions.
 */
public class FFmpegUtils {

    private final FFmpeg ffmpeg;
    private FFMpegListener listener;

    private FFmpegUtils(Context context) {
        ffmpeg = FFmpeg.getInstance(context);
    }

    public static FFmpegUtils newInstance(Context context) {
        return new FFmpegUtils(context);
    }

    public FFmpegUtils listener(FFMpegListener listener) {
        this.listener = listener;
        return this;
    }

    public void loadFFMpegBinary() {
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            listener.onUnSupportDevice(e);
        }
    }

    public void executeCommand(String[] command) {
        try {
            ffmpeg.execute(command, listener);
        } catch (FFmpegCommandAlreadyRunningException e) {
            listener.onFFmpegCommandAlreadyRunning();
        }
    }
}
