package com.elmeno.legend.ui.activities;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

/**
 * Response handler for FFmpeg commands with extra failure callbacks
 */
public abstract class FFMpegListener extends ExecuteBinaryResponseHandler {

    /**
     * Method called when failure in rendering process due to un-supporting device
     * @param e exception that caused the failure
     */
    public abstract void onUnSupportDevice(Exception e);
    /**
     * Called when a command is requested while another FFmpeg command is still running.
     */
    public abstract void onFFmpegCommandAlreadyRunning();
}
