/*
 * Runs a render loop on its own Looper thread: run() creates the RenderHandler, sets up EGL
 * through a subclass's gl hooks, then handles messages until shutdown. Other threads post
 * load-project, draw-frame and shutdown requests through the handler. A load replaces the
 * SXPythonPlayer and blocks this thread until the player is ready. A frame message draws unless it
 * is late or throttled while paused. After the looper quits, the player and EGL resources are
 * released on this thread.
 */
package com.meltatia.androidbridge.rendering;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.meltatia.androidbridge.SXAndroidBridge;
import timber.log.Timber;
import com.meltatia.androidbridge.python.SXPythonPlayer;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

/**
 * Thread that renders a project on an EGL surface through a SXPythonPlayer.
 *
 *  + cancelPlayerLock() unlocks the waitForReadyState() lock of a SXPythonPlayer if necessary.
 */
public abstract class SXRenderThread extends Thread {
    /**
     * While paused, only one frame message in this many is drawn.
     */
    private static final int THROTTLE_FRAME_THRESHOLD = 10;

    /**
     * Zero means the FPS window has not started; the next drawn frame starts it.
     */
    private volatile long fpsCountStartNanos;
    private int fpsCountFrame;
    private int droppedFrames;
    private int throttleFrameCount;
    private boolean firstFrame;
    private long refreshPeriodNanos;
    private WeakReference<Listener> weakListener;

    protected volatile int surfaceWidth;
    protected volatile int surfaceHeight;
    protected SurfaceTexture surfaceTexture;

    private volatile boolean isPaused = false;

    private volatile RenderHandler renderHandler;
    /**
     * Opened once run() has created the handler, so getHandler() can wait for it from other
     * threads.
     */
    private final CountDownLatch renderHandlerReady = new CountDownLatch(1);
    private volatile SXPythonPlayer player;

    // public

    public static SXRenderThread newInstance(double fps, SurfaceTexture surface, int width, int height) {
        // EGL14 needs API 17 (Jelly Bean MR1); older devices use the EGL10 subclass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new SXRenderThreadEGL14(fps, surface, width, height);
        } else {
            return new SXRenderThreadEGL10(fps, surface, width, height);
        }
    }

    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;

        // Can be called from any thread; if a player exists, its viewer and viewport are resized
        // at once.
        if (this.player != null) {
            this.player.setupViewerAsEmbedded(0, 0, surfaceWidth, surfaceHeight);
            this.player.setViewport(0, 0, surfaceWidth, surfaceHeight);
        }
    }

    public int getSurfaceWidth() { return surfaceWidth; }
    public int getSurfaceHeight() { return  surfaceHeight; }

    public abstract String getEglVersion();

    protected SXRenderThread (double fps, SurfaceTexture surface, int width, int height) {
        super("SXRenderThread");

        SXAndroidBridge.checkInitialization();

        // At 60 fps this is round(1e9 / 60) = 16,666,667 ns, the frame budget that
        // shouldDropFrame() uses.
        this.refreshPeriodNanos = Math.round(1000000000.0 / fps);

        this.surfaceTexture = surface;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    @Override
    public void run() {
        // The handler binds to this thread's looper, so Looper.prepare() must come first; the
        // latch then releases callers of getHandler().
        Looper.prepare();
        renderHandler = new RenderHandler(this);
        renderHandlerReady.countDown();
        Log.d("Thread started", "");
        try {
            glInit();

            glMakeCurrentContext();

            // Blocks here handling messages until shutdown() quits the looper.
            Looper.loop();

            Log.d("Looper quit. Thread ", "");
            // Cleanup runs on this thread, the one that made the GL context current.
            if (player != null) {
                player.dispose();
            }
            glRelease();

            weakListener = null;
            surfaceTexture = null;

            Log.d("Resources released..", "");
        } catch (Throwable t) {
            // On any failure the listener is told, then the same cleanup runs.
            complain(t, "RenderThread stopped");
            if (player != null) {
                player.dispose();
            }
            glRelease();

            weakListener = null;
            surfaceTexture = null;

            Log.d("Resources released. ", "");
        }
    }

    private void cancelPlayerLock() {
        // Runs on the sending thread, so a render thread stuck in waitForReadyState() wakes and
        // can reach the next queued message.
        if (player != null) {
            player.cancel();
        }
    }

    private void loadProject(String project, double seekBefore, boolean enableAudio) {
        // The old native player is disposed whatever its state: cancelled or failed ones too.
        if (player != null) {
            Log.d("Destroying previou", "");
            player.dispose();
        }

        Log.d("---Input JSON---: %s", project);

        // Statistics restart for each project, and the first-frame callback fires again.
        firstFrame = false;
        fpsCountStartNanos = 0;
        droppedFrames = 0;

        player = new SXPythonPlayer("avrender_with_director", "director.api.mobile", enableAudio);

        this.player.setupViewerAsEmbedded(0, 0, surfaceWidth, surfaceHeight);
        this.player.setViewport(0, 0, surfaceWidth, surfaceHeight);

        player.run(project);
        try {
            Log.d("Wait for SXPythonPlayer", "--");
            // False means cancelled: the player is then neither seeked nor started and the
            // listener is not told; a failed player throws into the catch below.
            if (player.waitForReadyState()) { // player can be cancelled.
                Log.d("SXPythonPlayer ready. ", "");
                player.seek(seekBefore);

                // Applies to the new player the pause state that play() and pause() set from other
                // threads.
                if (isPaused) {
                    if (player != null) {
                        player.pause();
                    }
                } else {
                    player.play();
                }

                // setListener() must have been called first, because weakListener is read without
                // a null check; doFrame(), updateFPS() and complain() need the same.
                if (weakListener.get() != null) {
                    weakListener.get().readyToDraw();
                }
            }
        } catch (Throwable t) {
            complain(t, "Python execution stopped");
        }
    }

    // Thread-exclusive methods

    private void doFrame(long timeStampNanos) {
        // While paused, nine of every ten frame messages are skipped, so the paused image is still
        // redrawn now and then.
        if (isPaused && throttleFrame()) {
            return;
        }

        // A frame is dropped when handled too late: at 60 fps the limit is 16,666,667 - 2,000,000
        // = 14,666,667 ns after its timestamp.
        if (shouldDropFrame(timeStampNanos)) {
            return;
        }

        player.drawFrame();
        glSwapBuffers();
        updateFPS(timeStampNanos);

        // notify the listener once the first frame has been drawn
        if (!firstFrame) {
            firstFrame = true;
            if (weakListener.get() != null) {
                weakListener.get().onFirstFrame();
            }
        }
    }

    private boolean throttleFrame() {
        // Calls 1 to 9 return true; the tenth resets the count and returns false, so that frame is
        // drawn.
        this.throttleFrameCount++;

        if (this.throttleFrameCount < THROTTLE_FRAME_THRESHOLD) {
            return true;
        }

        this.throttleFrameCount = 0;
        return false;
    }

    private boolean shouldDropFrame(long timeStampNanos) {
        long durationNanos = System.nanoTime() - timeStampNanos;
        if (durationNanos > refreshPeriodNanos - 2000000) {
            droppedFrames ++;
            return true;
        }
        return false;
    }

    private void updateFPS(long timeStampNanos) {
        if (this.fpsCountStartNanos == 0) {
            // We're firing frames for the first time, we can start counting.
            this.fpsCountStartNanos = timeStampNanos;
            this.fpsCountFrame = 0;
            return;
        }

        this.fpsCountFrame += 1;
        // Every ten drawn frames an FPS figure is sent: 10 frames over 200,000,000 ns gives 1e9 *
        // 10 / 2e8 = 50.
        if (this.fpsCountFrame == 10) {
            int fps = (int) (1000000000.0 * this.fpsCountFrame /
                    (timeStampNanos - this.fpsCountStartNanos));

            if (weakListener.get() != null) {
                weakListener.get().onRenderDebugUpdate(fps, droppedFrames, player.position());
            }

            this.fpsCountStartNanos = timeStampNanos;
            this.fpsCountFrame = 0;
        }
    }

    private void shutdown () {
        // Quitting the looper lets run() leave Looper.loop() and release resources; messages still
        // queued are discarded.
        Looper.myLooper().quit();
    }

    public void seek (double position) {
        if (player != null) {
            player.seek(position);
        }
    }

    public double position() {
        if (player == null) {
            return 0;
        }
        return player.position();
    }

    public void play () {
        // Restarting the FPS window keeps paused time out of the next measurement.
        fpsCountStartNanos = 0;
        isPaused = false;
        if (player != null) {
            player.play();
        }
    }

    public void pause () {
        // The flag is kept even with no player, so a project loaded later starts paused.
        isPaused = true;

        if (player != null) {
            player.pause();
        }
    }

    protected abstract void glInit();

    protected abstract void glMakeCurrentContext();

    protected abstract void glRelease();

    protected abstract void glSwapBuffers();

    protected void complain (Throwable t, String msg) {
        Log.d(t.getMessage(), msg);
        if (weakListener.get() != null) {
            weakListener.get().onError(msg);
        }
    }

    public void setListener(Listener listener) {
        this.weakListener = new WeakReference<>(listener);
    }

    /**
     * Once the thread is started, waits until run() has made the handler, so that no message is
     * lost while the thread starts.
     */
    public RenderHandler getHandler() {
        // Before start() there is no wait and the result is null; if the wait is interrupted, the
        // flag is restored and null may come back.
        if (isAlive()) {
            try {
                renderHandlerReady.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return renderHandler;
    }

    public static class RenderHandler extends Handler {
        private static final int MSG_DO_FRAME = 1;
        private static final int MSG_LOAD_PROJECT = 3;
        private static final int MSG_SHUTDOWN = 4;

        /**
         * Weak so that queued messages do not keep the thread object alive; messages that arrive
         * after it is collected are ignored.
         */
        private WeakReference<SXRenderThread> weakRenderThread;

        RenderHandler(SXRenderThread thread) {
            weakRenderThread = new WeakReference<>(thread);
        }

        public void sendDoFrame(long frameTimeNanos) {
            // A long does not fit in one int argument, so the high 32 bits go in arg1 and the low
            // 32 bits in arg2.
            sendMessage(obtainMessage(MSG_DO_FRAME, (int) (frameTimeNanos >> 32), (int) frameTimeNanos));
        }

        public void sendLoadProject(String project, double seekBefore, boolean enableAudio) {
            // The cancel comes before queueing, so a load in progress stops waiting and this
            // message gets handled.
            cancelLock();

            Message msg = obtainMessage(MSG_LOAD_PROJECT);
            Bundle bundle = new Bundle();
            bundle.putDouble("startTime", seekBefore);
            bundle.putString("inputJson", project);
            bundle.putBoolean("enableAudio", enableAudio);
            msg.setData(bundle);

            sendMessage(msg);
        }

        public void sendShutdown() {
            cancelLock();

            Log.d("Sending shutdown ", "---");
            sendMessage(obtainMessage(MSG_SHUTDOWN));
        }

        private void cancelLock() {
            SXRenderThread renderThread = weakRenderThread.get();

            if (renderThread != null) {
                renderThread.cancelPlayerLock();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            SXRenderThread renderThread = weakRenderThread.get();

            if (renderThread == null) {
                Timber.d("weak ref is null");
                return;
            }

            switch (what) {
                case MSG_DO_FRAME:
                    // Masking arg2 undoes sign extension: a low half of 0x80000000 arrives as a
                    // negative int and would otherwise set all the upper bits.
                    long timeStampNanos = (((long) msg.arg1) << 32) |
                            (((long) msg.arg2) & 0xffffffffL);
                    renderThread.doFrame(timeStampNanos);
                    break;
                case MSG_LOAD_PROJECT:
                    Bundle data = msg.getData();
                    renderThread.loadProject(data.getString("inputJson"), data.getDouble("startTime"), data.getBoolean("enableAudio"));
                    break;
                case MSG_SHUTDOWN:
                    renderThread.shutdown();
                    break;
                default:
                    // The exception leaves Looper.loop() and ends the thread through the catch in
                    // run().
                    throw new RuntimeException("unknown message " + what);
            }
        }
    }

    public interface Listener {
        void readyToDraw();

        void onFirstFrame();

        void onRenderDebugUpdate(int fps, int droppedFrames, double position);

        void onError(String complaint);
    }
}
