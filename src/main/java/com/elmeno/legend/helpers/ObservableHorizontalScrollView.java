/*
 * A HorizontalScrollView that passes each scroll position to a listener. It also signals scroll
 * end when a step is small or the view sits at either edge.
 */
package com.elmeno.legend.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {

    private OnScrollListener listener;
    
    public interface OnScrollListener {
        void onScrolled(int x, int y);
        void onScrollEnd();
    }

    /**
     * Only the layout-inflation constructor is defined, so the view is created from XML.
     */
    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnScrollListener onScrollListener) {
        listener = onScrollListener;
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);

        if (listener != null) {
            // Fires on every change, before the end check below.
            listener.onScrolled(l, t);
        }

        if (listener == null) {
            return;
        }

        //Notify only if not moving
        if (Math.abs(l - oldl) > 2 && l < computeHorizontalScrollRange() - computeHorizontalScrollExtent()
                && l != 0) {
            return;
        } else {
            listener.onScrollEnd();
        }
    }
}
