package com.elmeno.legend.ui.layouts;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquaredFrameLayout extends FrameLayout {

    /**
     * A ratio of 1 keeps the view square until setRatio is called.
     */
    private double ratio = 1f;

    public SquaredFrameLayout(Context context) {
        super(context);
    }

    public SquaredFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquaredFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Stores width/height and lays the view out again; for example 16 and 9 give about 1.78. A
     * height of 0 gives an infinite ratio.
     */
    public void setRatio(double width, double height) {
        this.ratio = width / height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 means UNSPECIFIED with size 0; that side then follows the other one's size
        // through the ratio, in the other one's mode.
        if (heightMeasureSpec == 0) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    (int) (MeasureSpec.getSize(widthMeasureSpec) / ratio), MeasureSpec.getMode(widthMeasureSpec)));
        } else if (widthMeasureSpec == 0) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(
                    (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio), MeasureSpec.getMode(heightMeasureSpec)), heightMeasureSpec);
        } else {
            // Fit the aspect ratio into the available space.
            int availW = MeasureSpec.getSize(widthMeasureSpec);
            int availH = MeasureSpec.getSize(heightMeasureSpec);

            // Fills the width first and shrinks to the height only when it overflows. With
            // available 1000×500 at ratio 16/9, the height would be 562, so h becomes 500 and w
            // becomes 888.
            int w = availW;
            int h = (int) (availW * (1.0 / ratio));
            if (h > availH) {
                h = availH;
                w = (int) (h * ratio);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }
}
