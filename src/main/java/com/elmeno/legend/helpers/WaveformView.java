/*
 * Draws a horizontally scrollable waveform with one bar per value in a double array, and maps a
 * scroll offset to a playback time. setup hands in the values, the song duration, the initial
 * selection and a scroll container whose scroll events move the reading head. A one-shot layout
 * listener then places the head and scrolls to the initial selection once the view has a width.
 * Half the root view's width pads both sides of the bars, and readingHeadPosition uses the same x
 * coordinates as the bars: bars left of the head are drawn in the passive color and the rest in
 * the active color.
 */
package com.elmeno.legend.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elmeno.legend.R;

public class WaveformView extends View {

  /**
   * Callbacks for the host: onWaveformScroll gets the value of getSelectedTime on every scroll
   * event, and onWaveformScrollEnd is forwarded when the container reports the end of a scroll.
   */
  public interface Listener {

    void onWaveformScroll(float currentSelection);
    void onWaveformScrollEnd();
  }

  private Paint paint;
  private int byteWidth;
  /**
   * Absolute x of the reading head inside this view, padding included; updateReadingHeadPosition
   * stores the padding plus the scroll offset.
   */
  private int readingHeadPosition;
  private int readingHeadWidth;
  private int byteSpacing;
  private int activeByteColor;
  private int passiveByteColor;
  private int songDuration;
  private float selectionTime;
  private Listener listener;

  /**
   * A single placeholder value, so onMeasure reports width 0 until setup supplies more than one
   * value.
   */
  private double[] bytes = {0};
  private ObservableHorizontalScrollView scrollViewContainer;

  public WaveformView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public WaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public WaveformView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(attrs);
  }

  /**
   * Reads sizes and colors from the WaveformView styled attributes, each defaulting to 0 when
   * absent; the TypedArray is recycled in finally even if a setter throws.
   */
  public void init(AttributeSet attrs) {
    final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
        attrs, R.styleable.WaveformView, 0, 0);

    paint = new Paint();
    try {
      setByteWidth(styledAttributes.getDimensionPixelSize(R.styleable.WaveformView_byteWidth, 0));
      setReadingHeadWidth(styledAttributes.getDimensionPixelSize(R.styleable.WaveformView_readingHeadWidth, 0));
      setByteSpacing(styledAttributes.getDimensionPixelSize(R.styleable.WaveformView_byteSpacing, 0));
      setActiveBytePaint(styledAttributes.getColor(R.styleable.WaveformView_activeByteColor, 0));
      setPassiveBytePaint(styledAttributes.getColor(R.styleable.WaveformView_passiveByteColor, 0));
      // The head starts at the left edge of the first bar, which onDraw places at the padding.
      readingHeadPosition = getPadding();

    } finally {
      styledAttributes.recycle();
    }
  }


  /**
   * Width is one bar plus one gap per value plus the padding on both sides, e.g. 100 values with
   * byteWidth 4, byteSpacing 2 and a 1080 px root view give 600 + 1080 = 1680 px; with one value
   * or fewer it is 0. Height is the spec size whatever its mode.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(
        bytes.length > 1 ? (byteWidth + byteSpacing) * bytes.length + (getPadding() * 2) : 0,
        desiredHeight);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int height = getHeight();
    paint.setColor(passiveByteColor);
    int padding = getPadding();
    Log.e("---Bytes", bytes.length+"---");

    // padding here is the left edge of the current bar, advanced by byteWidth + byteSpacing per
    // value; once a bar's left edge reaches the head the paint switches to the active color and
    // stays there for the rest of the loop.
    for (int i = 0; i < bytes.length; i++) {
      if (padding >= readingHeadPosition) {
        paint.setColor(activeByteColor);
      }

      // A bar is 80% of value times height tall from the bottom, e.g. value 0.5 on a 200 px view
      // spans y 120 to 200.
      canvas.drawRect(padding, (float) (height - (bytes[i] - bytes[i] * .2f) * height), padding + byteWidth,
          height, paint);

      padding += byteWidth + byteSpacing;
    }

    // The head is drawn last so it sits on top of the bars, centered on readingHeadPosition;
    // integer halves make an odd readingHeadWidth one pixel narrower, e.g. 5 gives 4.
    paint.setColor(passiveByteColor);
    canvas.drawRect(readingHeadPosition - (readingHeadWidth / 2), 0, readingHeadPosition + (readingHeadWidth / 2),
        height, paint);

  }

  /**
   * Registers the scroll listener on the container; requestLayout makes onMeasure pick up the new
   * value count, and the layout listener runs initWaveformSelectionValue after that pass, once
   * getWidth reflects it.
   */
  public void setup(double[] bytes, int songDuration, float selectionTime, ObservableHorizontalScrollView scrollViewContainer ) {
    Log.e("--->", "Wave"+bytes.length);
    this.bytes = bytes;
    this.songDuration = songDuration;
    this.scrollViewContainer = scrollViewContainer;
    this.selectionTime = selectionTime;
    this.scrollViewContainer.setListener(getScrollListener());

    requestLayout();
    getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutHandler());
  }



  /**
   * Converts the initial selection to pixels, e.g. 1000 px of bars, songDuration 60000 and
   * selectionTime 15 give 60000 / 15000 = 4 and 1000 / 4 = 250 px; the head and the container move
   * by the same amount so they stay in step.
   */
  private void initWaveformSelectionValue() {
    int initialWaveformSelection = (int) ((getWidth() - getPadding() * 2) /
        (songDuration / (selectionTime * 1000f)));
    updateReadingHeadPosition(initialWaveformSelection);
    scrollViewContainer.scrollTo(initialWaveformSelection, 0);
  }

  private ObservableHorizontalScrollView.OnScrollListener getScrollListener() {
    return new WaveformScrollListener();
  }

  /**
   * Scales the song by the head's share of the bar width, e.g. 1000 px of bars with the head 250
   * px past the padding give ratio 4 and 60000 / 4 = 15000.
   */
  public float getSelectedTime() {
    return songDuration / getWaveformSelectedRatio();
  }

  public float getWaveformSelectedRatio() {
    float width = getWidth() - getPadding() * 2;
    float scroll = getReadingHeadPosition() - getPadding();
    // When the head is at or left of the padding, the ratio falls back to the width itself instead
    // of dividing by zero or a negative scroll.
    return scroll > 0 ? width / scroll : width;
  }

  private int getPadding() {
    return getRootView().getWidth() / 2;
  }

  /**
   * Takes an offset from the left edge of the bars, not an absolute x, and redraws so the bar
   * colors follow the head.
   */
  public void updateReadingHeadPosition(int readingHeadPosition) {
    this.readingHeadPosition = getPadding() + readingHeadPosition;
    invalidate();
  }

  public void setByteWidth(int byteWidth) {
    this.byteWidth = byteWidth;
    invalidate();
  }

  public void setByteSpacing(int byteSpacing) {
    this.byteSpacing = byteSpacing;
    invalidate();
  }

  public void setActiveBytePaint(int activeByteColor) {
    this.activeByteColor = activeByteColor;
    invalidate();
  }

  public void setPassiveBytePaint(int passiveByteColor) {
    this.passiveByteColor = passiveByteColor;
    invalidate();
  }

  public void setReadingHeadWidth(int readingHeadWidth) {
    this.readingHeadWidth = readingHeadWidth;
    invalidate();
  }

  public int getReadingHeadPosition() {
    return readingHeadPosition;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Removes itself after the first global layout so later layouts do not reset the selection and
   * scroll position.
   */
  class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener {
    @Override public void onGlobalLayout() {
      initWaveformSelectionValue();
      getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
  }

  class WaveformScrollListener implements ObservableHorizontalScrollView.OnScrollListener {

    /**
     * The container's x offset becomes the head offset; the listener is called without a null
     * check, so setListener has to be called before scrolling starts.
     */
    @Override public void onScrolled(final int x, int y) {
      updateReadingHeadPosition(x);
      listener.onWaveformScroll(getSelectedTime());
    }

    @Override public void onScrollEnd() {
      listener.onWaveformScrollEnd();
    }
  }
}
