/*
 * Shows a project preview inside a FrameLayout that sizes itself to the project's aspect ratio,
 * draws through a TextureView, and exposes playback through MediaPlayerControl. load stores the
 * input and waits for installation; onSXDataInstalled then either reloads into the current surface
 * or adds a new TextureView, whose onSurfaceTextureAvailable starts the render thread and calls
 * loadProject. loadProject asks the Python interpreter for element end times, then sends the JSON
 * input to the render thread's handler. Render-thread callbacks are posted to the UI thread, where
 * they switch the progress, error and pause views and notify the Listener, while Choreographer
 * callbacks forward each vsync time to the render thread. seekTime holds the playback position in
 * seconds across seeks, reloads and saved instance state.
 */
package com.meltatia.androidbridge.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltatia.androidbridge.SXAndroidBridge;
import com.meltatia.androidbridge.models.SXDirectorInput;
import com.meltatia.androidbridge.models.SXProject;
import com.meltatia.androidbridge.python.SXPythonInterpreter;
import com.meltatia.androidbridge.rendering.SXRenderThread;

import java.util.Locale;

@SuppressWarnings("unused") public class SXPreview extends FrameLayout implements Choreographer.FrameCallback
    , TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl
    , SXAndroidBridge.InstallationCallback, SXRenderThread.Listener
{
  // Defaults
  public static final int MAX_RENDERING_HEIGHT = 640;

  // State
  public static final String STATE_SEEK_POSITION = "STATE_SEEK_POSITION";

  /**
   * Created in onSurfaceTextureAvailable and set to null in finishRenderThread; load treats a
   * non-null value as a sign that a resize will trigger the reload.
   */
  private SXRenderThread sxRenderThread;
  /**
   * Cumulative end time in seconds of each element, parsed from the Python result; null until
   * loaded and again after unloadProject. With {2.0, 5.0, 9.0}, element 1 runs from 2.0 to 5.0 and
   * the duration is 9000 ms.
   */
  private double[] assetTimes;
  /**
   * Position in seconds, sent with every load message to the render thread.
   */
  private double seekTime = 0;
  /**
   * Render size as {width, height}, computed by updateRenderDimensions before each thread start.
   */
  private int[] renderDimensions;
  private SXDirectorInput sxDirectorInput;
  private boolean isPaused = false;
  private Listener listener;

  // Debug fields
  private TextView debugRenderView;
  private TextView debugStateTextView;

  // Views
  private TextureView textureView;
  private View progressView;
  private Animation progressViewAnimation;
  private View pauseView;
  private View errorView;

  // Preferences
  private double[] ratio = {1, 1};
  /**
   * Identifier of the pending Python call, kept so unloadProject can cancel it.
   */
  private String pyCallIdentifier;
  /**
   * A value of -1 means there is no pending seekToAsset request waiting for assetTimes.
   */
  private int startAsset = -1;
  private boolean startAssetAtStart;


  // Lifecycle ------------------------------------------------------------------------------------------------

  public SXPreview(Context context) {
    super(context);
  }

  public SXPreview(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SXPreview(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public SXPreview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Width over height; the default {1, 1} gives 1.0.
   */
  private double getRatio() {
    return ratio[0] / ratio[1];
  }

  /**
   * The child views come from the inflated layout by platform ids; every one is optional, so each
   * later use checks it for null.
   */
  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    setKeepScreenOn(true);

    // Retrieve views
    progressView = findViewById(android.R.id.progress);
    pauseView = findViewById(android.R.id.button1);
    errorView = findViewById(android.R.id.message);
  }

  /**
   * Added in the bottom end corner; showDebugViews removes it before creating a new one.
   */
  private void setUpRenderDebugViews() {
    debugRenderView = new TextView(getContext());
    debugRenderView.setBackgroundColor(Color.GRAY);
    addView(debugRenderView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity
        .BOTTOM | Gravity.END));
  }

  /**
   * Added in the bottom start corner, opposite the render stats view.
   */
  private void setUpStateTextView() {
    debugStateTextView = new TextView(getContext());
    debugStateTextView.setBackgroundColor(Color.GRAY);
    addView(debugStateTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity
        .BOTTOM | Gravity.START));
  }


  // Api ---------------------------------------------------------------------------------------------------


  public void load(SXProject sxProject) {
    load(new SXDirectorInput(sxProject));
  }

  public void load(SXDirectorInput sxDirectorInput) {
    load(sxDirectorInput, false);
  }

  /**
   * A pending seek is only cleared when resetSeek is true, so plain reloads resume at seekTime.
   */
  public void load(SXDirectorInput sxDirectorInput, boolean resetSeek) {
    // Setup input as most as we can
    this.sxDirectorInput = sxDirectorInput;
    isPaused = false;
    hidePauseAction();
    if (resetSeek) {
      seekTime = 0;
    }

    // Compute dimensions from output
    double[] newRatio = sxDirectorInput.parameters.getRatio();

    // When the ratio changes while a thread is running, only a relayout is requested; the new
    // surface size reaches onSurfaceTextureSizeChanged, which calls load again with the ratio now
    // equal and so runs the full path below.
    if (newRatio[0] != ratio[0] || newRatio[1] != ratio[1]) {
      ratio = newRatio;
      if (sxRenderThread != null) {
        requestLayout();
        return;
      }
    }

    // Update view
    showProgress();
    hideError();

    // Load everything ASAP
    SXAndroidBridge.notifyWhenInstalled(this);
  }


  // Load Input ------------------------------------------------------------------------------------------------


  @Override public void onSXDataInstalled() {
    startProject();
  }

  /**
   * With an attached, available texture the running thread is reused: the old project is unloaded
   * and the new one loaded. Otherwise a new TextureView is added and its surface callback starts
   * the thread.
   */
  private void startProject() {
    if (isTextureViewAttached() && textureView.isAvailable()) {
      unloadProject();
      loadProject();
    } else {
      setUpTextureView();
    }
  }

  /**
   * Removing the previous TextureView lets its surface-destroyed callback shut the old render
   * thread down. Index 0 keeps the texture beneath the progress, pause and error views.
   */
  private void setUpTextureView() {
    destroySurface();
    textureView = new TextureView(getContext());
    textureView.setSurfaceTextureListener(this);
    // Making sure textureView is at the bottom in z order
    addView(textureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /**
   * indexOfChild gives -1 for a null or detached view.
   */
  private boolean isTextureViewAttached() {
    return indexOfChild(textureView) >= 0;
  }


  // TextureView.SurfaceTextureListener ----------------------------------------------------------------------


  @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    // The ratio is compared as integer percentages: 640x640 gives 100 and 1280x720 gives 177, a
    // difference of 77, so the project reloads at the new shape; a difference of 1 or less is
    // ignored.
    updateRenderDimensions(width, height);
    int oldWidth = sxRenderThread.getSurfaceWidth();
    int oldHeight = sxRenderThread.getSurfaceHeight();

    sxRenderThread.setSurfaceSize(width, height);

    // Check ratio, reload if necessary
    // To prevent the case where everything is updated at the same time (ratio was set in SXPreview::load, and rendering size is updated in onSurfaceTextureAvailable)
    // it's ok to use ints here, we don't need the precision
    if (Math.abs(oldWidth * 100 / oldHeight - width * 100 / height) > 1) {
      load(sxDirectorInput);
    }
  }

  /**
   * renderDimensions is updated first because loadProject writes it into the input.
   */
  @Override public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    updateRenderDimensions(width, height);
    sxRenderThread = SXRenderThread.newInstance(getDisplayRefreshRate(getContext()), surfaceTexture, width, height);
    sxRenderThread.setListener(this);
    sxRenderThread.start();

    loadProject();
  }


  // Load Output -----------------------------------------------------------------------------------------------


  private void updateRenderDimensions(int width, int height) {
    // Rendering height is capped, width follows the ratio
    renderDimensions = new int[]{(int) (Math.min(height, MAX_RENDERING_HEIGHT) * getRatio()), Math.min(height, MAX_RENDERING_HEIGHT)};

  }

  /**
   * The render size is written into the parameters before serializing, so the JSON carries it.
   */
  private void loadProject() {
    sxDirectorInput.parameters.width = renderDimensions[0];
    sxDirectorInput.parameters.height = renderDimensions[1];
    Log.e("---->", sxDirectorInput.parameters.width + "---" + sxDirectorInput.parameters.height);
    final String directorInput = sxDirectorInput.toJson();
    Log.e("--->",directorInput);

    pyCallIdentifier = SXPythonInterpreter.executeFunction("get_elements_end_times", "director.api.mobile", new String[]{directorInput}
        , new SXPythonInterpreter.Listener() {
          @Override public void onSuccess(String identifier, String result) {
            // A pending seekToAsset is applied here; an index beyond the loaded elements is
            // discarded.
            assetTimes = new Gson().fromJson(result, double[].class);

            if (startAsset > -1) {
              if (startAsset < assetTimes.length) {
                seekTime = getTimeForAsset(startAsset, startAssetAtStart);
              }
              startAsset = -1;
            }

            notifyDurationReady();

            // The duration notice is posted before the load is sent, so listeners can read
            // getDuration.
            updateRenderThread(directorInput);
          }

          @Override public void onError(String identifier, String message) {
            SXPreview.this.onError(message);
          }
        });
  }

  /**
   * After the load message the play or pause state is reapplied, so a paused preview stays paused
   * through a reload.
   */
  private void updateRenderThread(String directorInput) {
    if (sxRenderThread != null) {
      // The handler is null only when the thread is not running.
      SXRenderThread.RenderHandler renderHandler = sxRenderThread.getHandler();
      if (renderHandler != null) {
        renderHandler.sendLoadProject(
            directorInput,
            seekTime,
            sxDirectorInput.project.hasAudio()
        );
      }
      if (isPaused) {
        sxRenderThread.pause();
      } else {
        sxRenderThread.play();
      }
    }
  }

  /**
   * Returning false keeps the TextureView from releasing the texture itself.
   */
  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    unloadProject();
    finishRenderThread(surfaceTexture);

    // The surface texture is released in finishRenderThread
    return false;
  }

  /**
   * Removing the frame callback stops doFrame messages; cancelling the Python call keeps a stale
   * result from arriving; clearing assetTimes makes getDuration return 0 and seekToAsset defer.
   */
  private void unloadProject() {
    Choreographer.getInstance().removeFrameCallback(this);

    SXPythonInterpreter.cancelCall(pyCallIdentifier);
    assetTimes = null;

    hidePauseAction();
    resetStatsViews();

    if (listener != null) {
      listener.onProjectDestroyed();
    }
  }

  /**
   * Without a handler the thread is not running, so there is nothing to join, but the texture is
   * still released.
   */
  private void finishRenderThread(SurfaceTexture surfaceTexture) {
    if (sxRenderThread != null ) {
      SXRenderThread.RenderHandler handler = sxRenderThread.getHandler();
      if (handler != null) {
        // Shutdown is queued and join waits for the thread to exit, before the texture is released.
        handler.sendShutdown();
        try {
          sxRenderThread.join();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      surfaceTexture.release();
      sxRenderThread = null;
      Choreographer.getInstance().removeFrameCallback(this);
    }
  }

  public void resetStatsViews() {
    if (debugStateTextView != null) {
      debugStateTextView.setText(null);
    }
    if (debugRenderView != null) {
      debugRenderView.setText(null);
    }
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    // Ignore, everything is handled on the GLThread side
  }

  /**
   * Before times are loaded, the request is stored and loadProject applies it. Converting to
   * milliseconds truncates, so seekTime is then set to the exact value.
   */
  public void seekToAsset(int asset, boolean atStart) {
    if (assetTimes == null) {
      // No asset times loaded yet !
      startAsset = asset;
      startAssetAtStart = atStart;
    } else {
      if(asset>=0 && asset<assetTimes.length){
        double timeToSeek = getTimeForAsset(asset, atStart);
        seekTo((int) (1000 * timeToSeek));
        seekTime = timeToSeek;
      }
    }
  }

  /**
   * Returns the element's start time, or, when atStart is false, a point one second in, capped at
   * half the element's length. With {2.0, 5.0, 9.0} element 1 gives 3.0 (1 second beats half of
   * 3.0); with {1.2, ...} element 0 gives 0.6.
   */
  private double getTimeForAsset(int asset, boolean atStart) {
    double assetStartTime = asset > 0 ? assetTimes[asset - 1] : 0;

    double assetEndTime;
    if (atStart) {
      assetEndTime = assetStartTime;
    } else {
      double framesDuration = 1; // One second
      double assetDuration = assetTimes[asset] - assetStartTime;

      assetEndTime = assetStartTime + framesDuration > assetStartTime + assetDuration / 2 ? assetStartTime + assetDuration / 2 : assetStartTime + framesDuration;
    }

    return assetEndTime;
  }


  /**
   * Returns the first element whose end lies after the position in ms: position 5000 with {2, 5,
   * 9} gives index 2. Past the last end it falls back to the pending start asset or 0.
   * getCurrentPosition also refreshes seekTime.
   */
  public int getCurrentAssetIndex() {
    if (assetTimes != null) {
      int seek = getCurrentPosition();
      for (int i = 0; i < assetTimes.length; i++) {
        if (seek < (int) (assetTimes[i] * 1000)) {
          return i;
        }
      }
    }
    return startAsset >= 0 ? startAsset : 0;
  }


  // MediaPlayerControl -----------------------------------------------------------------------------------------------------------

  @Override public boolean canPause() {
    return true;
  }

  @Override public boolean canSeekBackward() {
    return true;
  }

  @Override public boolean canSeekForward() {
    return true;
  }

  @Override public int getAudioSessionId() {
    return 0;
  }

  @Override public int getBufferPercentage() {
    return 0;
  }

  /**
   * Guarded by isPaused so repeat calls do nothing; without a thread the flag alone is kept and
   * applied by updateRenderThread.
   */
  @Override
  public void start() {
    if (isPaused) {
      isPaused = false;
      hidePauseAction();
      if (sxRenderThread != null) {
        sxRenderThread.play();
        setStateText("Playing");
      }
    }
  }

  @Override
  public void pause() {
    if (!isPaused) {
      isPaused = true;
      showPauseAction();
      if (sxRenderThread != null) {
        sxRenderThread.pause();
      }
      setStateText("Paused");
    }
  }

  /**
   * The last cumulative end time is the total length, in milliseconds.
   */
  @Override
  public int getDuration() {
    return assetTimes != null ? (int) (assetTimes[assetTimes.length - 1] * 1000) : 0;
  }

  @Override
  public int getCurrentPosition() {
    if (sxRenderThread != null) {
      seekTime = sxRenderThread.position();
    }
    return (int) (1000 * seekTime);
  }

  /**
   * Converts milliseconds to the seconds used everywhere else.
   */
  @Override
  public void seekTo(int pos) {
    seekTime = pos / 1000.0;
    if (sxRenderThread != null) {
      sxRenderThread.seek(seekTime);
    }
  }

  @Override
  public boolean isPlaying() {
    // Playing needs all of: not paused, the first frame shown, and element times loaded.
    return !isPaused && isRendering() && assetTimes != null;
  }


  // View Part -------------------------------------------------------------------------------------------------------


  public boolean isRendering() {
    // Rendering means the progress indicator is no longer visible, since onFirstFrame hides it;
    // without a progress view there is nothing to wait for.
    return progressView == null || progressView.getVisibility() != VISIBLE;
  }

  /**
   * Ignored until the first frame has hidden the progress view.
   */
  public void togglePause() {
    if (!isRendering()) {
      return;
    }
    if (isPaused) {
      start();
    } else {
      pause();
    }
  }

  /**
   * Removing the texture view leads to surface destruction, which shuts the render thread down.
   */
  public void stop() {
    hideProgress();
    destroySurface();
  }

  /**
   * Returns whether a texture view was removed.
   */
  private boolean destroySurface() {
    if (isTextureViewAttached()) {
      removeView(textureView);
    } else {
      return false;
    }
    return true;
  }


  // Choreographer ---------------------------------------------------------------------------------------------------


  @Override public void doFrame(long frameTimeNanos) {
    if (sxRenderThread != null ) {
      SXRenderThread.RenderHandler handler = sxRenderThread.getHandler();
      if (handler != null) {
        Choreographer.getInstance().postFrameCallback(this);
        handler.sendDoFrame(frameTimeNanos);
      }
    }
  }


  // SxRenderThread.Listener -----------------------------------------------------------------------------------------


  @Override public void readyToDraw() {
    // readyToDraw is async to wait for all previous messages to be processed
    // It's only used to display some useful info
    // And to say that the player is able to receive events and display stuff
    post(new Runnable() {
      @Override public void run() {
        setStateText(isPaused ? "Paused" : "Playing");
        // Starts the vsync chain that drives doFrame.
        Choreographer.getInstance().postFrameCallback(SXPreview.this);

        if (listener != null) {
          listener.onReadyToDraw();
        }
      }
    });
  }

  @Override
  public void onRenderDebugUpdate(int mTotalFrames, int mDroppedFrames, double ratio) {
    // Example: 60, 2 and 1.5 give "60fps-2drop-1.50"; Locale.US keeps the decimal separator a dot.
    final String format = String.format(Locale.US, "%1$dfps-%2$ddrop-%3$.2f", mTotalFrames, mDroppedFrames, ratio);

    post(new Runnable() {
      @Override public void run() {
        if (debugRenderView != null) {
          debugRenderView.setText(format);
        }
      }
    });
  }

  @Override
  public void onFirstFrame() {
    post(new Runnable() {
      @Override public void run() {
        // Progress is hidden first, making isRendering true, which showPauseAction requires.
        hideProgress();
        hideError();
        if (isPaused) {
          showPauseAction();
        }

        if (listener != null) {
          listener.onFirstFrame();
        }
      }
    });
  }

  /**
   * Posted because this is reached from render-thread and interpreter callbacks as well as the
   * view.
   */
  @Override public void onError(String message) {
    post(new Runnable() {
      @Override public void run() {
        showError();
        hideProgress();
      }
    });
  }

  private void notifyDurationReady() {
    post(new Runnable() {
      @Override public void run() {
        if (listener != null) {
          listener.onDurationReady();
        }
      }
    });
  }


  // Views -----------------------------------------------------------------------------------------------------------


  private void showProgress() {
    // Starts the animation only if one was set through setProgressAnimation.
    if (progressView != null) {
      progressView.setVisibility(VISIBLE);
      if (progressViewAnimation != null) {
        progressView.startAnimation(progressViewAnimation);
      }
    }
  }

  private void hideProgress() {
    if (progressView != null) {
      progressView.clearAnimation();
      progressView.setVisibility(GONE);
    }
  }

  /**
   * Only shown once rendering, so the pause icon never sits on top of the progress view.
   */
  private void showPauseAction() {
    if (pauseView != null && isRendering()) {
      pauseView.setVisibility(VISIBLE);
      pauseView.animate().setListener(null).alpha(1).setDuration(150);
    }
  }

  /**
   * The view is made visible so the fade runs from its current alpha and becomes GONE when it
   * ends; clearing the listener in showPauseAction stops an interrupted hide from later making it
   * GONE.
   */
  private void hidePauseAction() {
    if (pauseView != null) {
      pauseView.setVisibility(VISIBLE);
      pauseView.animate().setListener(null).alpha(0).setDuration(150).setListener(new AnimatorListenerAdapter() {
        @Override public void onAnimationEnd(Animator animation) {
          pauseView.setVisibility(GONE);
        }
      });
    }
  }

  private void showError() {
    if (errorView != null) {
      errorView.setVisibility(VISIBLE);
    }
  }

  private void hideError() {
    if (errorView != null) {
      errorView.setVisibility(GONE);
    }
  }

  private void setStateText(String text) {
    if (debugStateTextView != null) {
      debugStateTextView.setText(text);
    }
  }


  // Misc ----------------------------------------------------------------------------------------------------------


  public static double getDisplayRefreshRate(Context context) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    return display.getRefreshRate();
  }


  // Measuring -----------------------------------------------------------------------------------------------------


  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // A spec of 0 is UNSPECIFIED mode with size 0. Example: width 1080 at 16/9 gives a height of
    // 607 in the width's mode.
    if (heightMeasureSpec == 0) {
      // Unspecified height, derive it from the width and the ratio.

      int implicitHeight = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) / getRatio()),
          MeasureSpec.getMode(widthMeasureSpec));
      super.onMeasure(widthMeasureSpec, implicitHeight);
      return;
    }

    if (widthMeasureSpec == 0) {
      // This case should not happen. If we have an exact or implicit width, use it.

      int implicitWidth = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * getRatio()),
          MeasureSpec.getMode(heightMeasureSpec));
      super.onMeasure(implicitWidth, heightMeasureSpec);
      return;
    }

    // Example at 16/9: 1080x1920 becomes 1080x607; 1920x600 would need 1080 high, so width becomes
    // 1066. The width is passed as AT_MOST and the height as EXACTLY.
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Check if width is implicit
    int newHeightSize = (int) (widthSize * (1 / getRatio()));
    if (newHeightSize > heightSize) {
      // If implicit dimension doesn't fit in set rect, then it can't be a match_parent / exact value, use heightSize instead
      widthSize = (int) (heightSize * getRatio());
    } else {
      // Height fits, derive it from the width
      heightSize = newHeightSize;
    }

    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightSize, View.MeasureSpec.EXACTLY));
  }


  // Configure SXPreview ---------------------------------------------------------------------------------------------


  public void setProgressAnimation(int animationId) {
    // An id of 0 or less is ignored and the previous animation kept.
    if (animationId > 0) {
      progressViewAnimation = AnimationUtils.loadAnimation(getContext(), animationId);
    }
  }

  public void showDebugViews(boolean show) {
    // Old views are removed first so repeated calls do not stack duplicates.
    removeView(debugRenderView);
    removeView(debugStateTextView);

    if (show) {
      setUpRenderDebugViews();
      setUpStateTextView();
    }
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }


  // Instance state ----------------------------------------------------------------------------------------------------


  @Override protected Parcelable onSaveInstanceState() {
    // Position is saved in seconds; restoring writes it to seekTime, which the next load sends to
    // the render thread.
    Bundle state = new Bundle();
    state.putParcelable("superState", super.onSaveInstanceState());
    state.putDouble(STATE_SEEK_POSITION, getCurrentPosition() / 1000.0);
    return state;
  }

  @Override protected void onRestoreInstanceState(Parcelable state) {
    // A non-Bundle state is passed to the superclass unchanged.
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      Parcelable superState = bundle.getParcelable("superState");
      seekTime = bundle.getDouble(STATE_SEEK_POSITION);
      state = superState;
    }

    super.onRestoreInstanceState(state);
  }


  // Interfaces --------------------------------------------------------------------------------------------------------------


  public interface Listener {
    void onReadyToDraw();
    void onFirstFrame();
    void onDurationReady();
    void onProjectDestroyed();
  }
}
