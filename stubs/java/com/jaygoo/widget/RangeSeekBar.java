/*
 * Small replacement for the range seek bar library (not served): a bar on 0..100 with a left
 * thumb that the user drags; every change is reported with whether it came from the user.
 */
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {

    private static final float MIN = 0;
    /**
     * The range is fixed at 0 to 100 here, while the library lets it be changed with setRange.
     */
    private static final float MAX = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float leftValue = MIN;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.LTGRAY);
        thumbPaint.setColor(Color.DKGRAY);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setValue(float value) {
        changeValue(value, false);
    }

    private void changeValue(float value, boolean isFromUser) {
        leftValue = Math.max(MIN, Math.min(MAX, value));
        invalidate();
        if (listener != null) {
            // The right value is always reported as the maximum, since this stub has only the left
            // thumb; the library's bar can also be a two-thumb range whose right value moves.
            listener.onRangeChanged(this, leftValue, MAX, isFromUser);
        }
    }

    private float thumbRadius() {
        return getHeight() / 2f;
    }

    private float valueAt(float x) {
        float start = thumbRadius();
        float width = getWidth() - 2 * start;
        return width <= 0 ? MIN : (x - start) / width * (MAX - MIN) + MIN;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, true);
                }
                changeValue(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                changeValue(valueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                changeValue(valueAt(event.getX()), true);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = thumbRadius();
        float centerY = getHeight() / 2f;
        canvas.drawRect(radius, centerY - radius / 4, getWidth() - radius, centerY + radius / 4, trackPaint);
        float x = radius + (getWidth() - 2 * radius) * (leftValue - MIN) / (MAX - MIN);
        canvas.drawCircle(x, centerY, radius, thumbPaint);
    }
}
