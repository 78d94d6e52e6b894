/*
 * Wraps a native task-request handle and runs it on its own thread. The constructor allocates the
 * handle, the add*Argument calls append arguments while the handle is live, and run() takes the
 * handle over before handing it to native code. Result, error and progress callbacks go to the
 * listener until cancel() clears it, and progress is throttled to at most one update per second.
 */
package com.meltatia.androidbridge.task;

import android.util.Log;

public class SXTaskRequest extends Thread {
    /**
     * A value of 0 means there is no handle: it was released, or run() took it. Every read and
     * write except the first check in run() holds this object's monitor.
     */
    private long nativePtr;
    private Listener listener;
    private boolean cancelled;
    /**
     * Starts at construction time, so any progress reported within the first second after creation
     * is dropped.
     */
    private long progressUpdate = System.currentTimeMillis();

    public interface Listener {
        void onError(String message);

        void onProgress(double progress);

        void onSuccess(String result);
    }

    public SXTaskRequest(String taskName, boolean threadSafe, Listener listener) {
        this.nativePtr = nativeCreate(taskName, threadSafe);

        // A 0 pointer means native allocation failed, and the object is never built.
        if (this.nativePtr == 0) {
            throw new RuntimeException("Could not allocate TM::TaskRequest");
        }

        this.listener = listener;
        this.cancelled = false;
    }

    public synchronized void addIntArgument(int value) {
        if (this.nativePtr != 0) {
            this.nativeAddIntArgument(this.nativePtr, value);
        }
    }

    public synchronized void addStringArgument(String value) {
        if (this.nativePtr != 0) {
            this.nativeAddStringArgument(this.nativePtr, value);
        }
    }

    @Override
    public void run() {
        if (this.nativePtr != 0) {
            long ptr;

            // The pointer is copied and cleared under the lock, so release() cannot free a handle
            // that native run is using, and a second run() finds 0 and does nothing.
            synchronized (this) {
                ptr = nativePtr;
                nativePtr = 0;
            }

            // This is called outside the lock, so cancel() and the synchronized callbacks from
            // other threads are not blocked for the whole run.
            nativeRun(ptr);
        }
    }

    /**
     * This only drops the listener, so later callbacks are ignored; the native run itself is not
     * stopped.
     */
    public synchronized void cancel() {
        this.cancelled = true;
        this.listener = null;
    }

    public synchronized boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Once run() has cleared nativePtr this does nothing, so release only frees a request that was
     * never run; it clears nativePtr too, so a released request is neither run nor freed again.
     */
    public synchronized void release() {
        if (nativePtr != 0) {
            nativeRelease(this.nativePtr);
            nativePtr = 0;
        }
    }

    private synchronized void onSuccess(String result) {
        if (this.listener != null) {
            this.listener.onSuccess(result);
        }
    }

    private synchronized void onError(String message) {
        if (this.listener != null) {
            this.listener.onError(message);
        }
    }

    private synchronized void onProgress(double pct) {
        if (this.listener != null) {
            long now = System.currentTimeMillis();
            long delta = now - progressUpdate;
            // Updates are dropped, not queued. For example, with the last delivery at 0 ms, a call
            // at 800 ms is skipped, and a call at 1200 ms is delivered and moves the mark to 1200.
            if(delta > 1000){
                progressUpdate = now;
                Log.e("---D", pct+"--");
                this.listener.onProgress(pct);
            }

        }
    }

    private native long nativeCreate(String taskName, boolean threadSafe);

    private native void nativeAddIntArgument(long ptr, int value);

    private native void nativeAddStringArgument(long ptr, String value);

    private native void nativeRelease(long ptr);

    private native void nativeRun(long ptr);

}
