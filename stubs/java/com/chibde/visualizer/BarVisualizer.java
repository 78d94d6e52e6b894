/*
 * Small replacement for the bar visualizer library (not served): a View that draws vertical bars
 * from the waveform that the platform's Visualizer captures from a player's audio session.
 */
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class BarVisualizer extends View {

    /** Ten captures a second. */
    private static final int CAPTURE_RATE_MILLIHERTZ = 10000;

    private final Paint paint = new Paint();
    private float density = 50;
    private byte[] bytes;
    private Visualizer visualizer;

    public BarVisualizer(Context context) {
        super(context);
    }

    public BarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Number of bars drawn across the view's width.
     */
    public void setDensity(float density) {
        this.density = density;
    }

    public void setPlayer(int audioSessionId) {
        if (visualizer != null) {
            visualizer.release();
        }
        visualizer = new Visualizer(audioSessionId);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                bytes = waveform;
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, CAPTURE_RATE_MILLIHERTZ, true, false);
        visualizer.setEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes == null || bytes.length == 0 || density < 1) {
            return;
        }
        int bars = (int) density;
        float barWidth = getWidth() / density;
        paint.setStrokeWidth(barWidth * 0.8f);
        int step = Math.max(1, bytes.length / bars);
        for (int i = 0; i < bars && i * step < bytes.length; i++) {
            // Unsigned 8-bit PCM centred on 128: the bar grows with the distance from silence.
            int amplitude = Math.abs((bytes[i * step] & 0xff) - 128);
            float top = getHeight() - getHeight() * amplitude / 128f;
            float x = i * barWidth + barWidth / 2;
            canvas.drawLine(x, getHeight(), x, top, paint);
        }
    }
}
