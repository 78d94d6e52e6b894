/*
 * Replacement for the FFmpeg wrapper library (see FFmpeg): the callbacks of loadBinary.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}
