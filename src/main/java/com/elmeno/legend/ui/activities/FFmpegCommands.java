package com.elmeno.legend.ui.activities;

import java.util.Locale;

/**
 * Builds FFmpeg argument lists.
 */
public class FFmpegCommands {

    private static final FFmpegCommands INSTANCE = new FFmpegCommands();

    public static FFmpegCommands getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the video stream as it is and puts the audio under it from fromSec seconds on; the
     * output ends with the shorter of the two.
     */
    public String[] genVideoWithAudio(String videoPath, String audioPath, String outputPath, float fromSec) {
        return new String[]{
                "-y",
                "-i", videoPath,
                "-ss", String.format(Locale.US, "%.3f", fromSec),
                "-i", audioPath,
                "-map", "0:v:0", "-map", "1:a:0",
                "-c:v", "copy", "-c:a", "aac",
                "-shortest",
                outputPath
        };
    }
}
