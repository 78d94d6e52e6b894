/*
 * Maps each video container to its file extension, which toString returns.
 */
package com.elmeno.legend.ui.activities;

public enum VideoEncode {

    MP4(".mp4"),
    AVI(".avi");

    private String data;

    VideoEncode(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data;
    }

}
