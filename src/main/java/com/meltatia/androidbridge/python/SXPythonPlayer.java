/*
 * A Java handle on a native Python-driven player. The constructor creates the native object, and
 * every call passes its pointer back; run() then starts the script with JSON input. onReady() and
 * onError() set the state and wake a thread blocked in waitForReadyState(). The state values are
 * ordered, so checks such as state >= READY accept ready, paused or playing. dispose() frees the
 * native object and zeroes the pointer.
 */
package com.meltatia.androidbridge.python;

import timber.log.Timber;

public class SXPythonPlayer {

    /**
     * Comparisons below rely on the order NONE < READY < PAUSED < PLAYING.
     */
    public final int PLAYER_STATE_NONE = 0;
    public final int PLAYER_STATE_READY = 1;
    public final int PLAYER_STATE_PAUSED = 2;
    public final int PLAYER_STATE_PLAYING = 3;

    private long cptr;
    /**
     * Volatile so that drawFrame(), which is not synchronized, still sees changes made under the
     * lock.
     */
    private volatile int state = PLAYER_STATE_NONE;
    private boolean cancelled;
    private String pythonTraceError;
    private String inputJson;

    public SXPythonPlayer(String pythonModule, String inputMethod) {
        this(pythonModule, inputMethod, true);
    }

    public SXPythonPlayer(String pythonModule, String inputMethod, boolean enableAudio) {
        cptr = create(pythonModule, inputMethod, enableAudio);
        cancelled = false;
        pythonTraceError = null;
    }

    protected native long create(String pythonModule, String inputMethod, boolean enableAudio);
    protected native void run(long cptr, String input);
    protected native void dispose(long cptr);
    protected native void setupViewerAsEmbedded(long cptr, int x, int y, int width, int height);
    protected native void setViewport(long cptr, int x, int y, int width, int height);
    protected native void drawFrame(long cptr);
    protected native void play(long cptr);
    protected native void pause(long cptr);
    protected native void seek(long cptr, double position);
    protected native double position(long cptr);

    public synchronized void setupViewerAsEmbedded(int x, int y, int width, int height) {
        setupViewerAsEmbedded(cptr, x, y, width, height);
    }

    public synchronized void setViewport(int x, int y, int width, int height) {
        setViewport(cptr, x, y, width, height);
    }

    public void drawFrame() {
        // Draws only once paused or playing; a player that is merely ready is skipped.
        if (state >= PLAYER_STATE_PAUSED) {
            drawFrame(cptr);
        }
    }

    public synchronized void pause() {
        if (state >= PLAYER_STATE_READY) {
            state = PLAYER_STATE_PAUSED;
            pause(cptr);
        }
    }

    public synchronized void play() {
        if (state >= PLAYER_STATE_READY) {
            state = PLAYER_STATE_PLAYING;
            play(cptr);
        }
    }

    public synchronized void dispose() {
        state = PLAYER_STATE_NONE;
        dispose(cptr);
        cptr = 0;
    }

    public synchronized void run(String inputJson) {
        // Clearing the flag lets a later waitForReadyState() block again; the input is kept for
        // the message of a possible SXPythonException.
        cancelled = false;
        this.inputJson = inputJson;
        run(cptr, inputJson);
    }

    public synchronized void cancel() {
        cancelled = true;
        // Wakes a thread in waitForReadyState(), which then returns false.
        notify();
    }

    public synchronized void seek(double position) {
        if (state >= PLAYER_STATE_READY) {
            seek(cptr, position);
        }
    }

    public synchronized double position() {
        if (state < PLAYER_STATE_READY) {
            return 0;
        }
        return position(cptr);
    }

    private synchronized void onReady() {
        state = PLAYER_STATE_READY;
        notify();
    }

    private synchronized void onError(String pythonTraceError) {
        state = PLAYER_STATE_NONE;
        // Once set, the trace makes waitForReadyState() throw; run() does not clear it.
        this.pythonTraceError = pythonTraceError;
        notify();
    }

    // Blocks until the player is ready, has failed or is cancelled; returns false when cancelled
    public synchronized boolean waitForReadyState() {
        synchronized (this) {
            // The conditions are checked again after every wake, because wait() can return
            // spuriously or on an interrupt, which is only logged.
            while (state < PLAYER_STATE_READY && pythonTraceError == null && !cancelled) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                    Timber.d("PythonPlayer.waitForReadyState() got interrupted");
                }
            }

            // wake
            if (pythonTraceError != null) {
                // An error takes precedence over readiness and cancellation; the trace is split
                // into lines for SXPythonException.
                throw new SXPythonException(inputJson, pythonTraceError.split("\n"));
            }

            return !cancelled;
        }
    }

    public int getState () {
        return state;
    }
}
