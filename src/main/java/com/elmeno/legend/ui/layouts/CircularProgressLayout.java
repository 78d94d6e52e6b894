/*
 * Shows export progress as a bar, a text label and a cancel button, inflated into this
 * RelativeLayout from a fixed layout. Every constructor ends in init, which inflates the children
 * and binds them, so the public methods can use the bound views right away. Progress values go to
 * the bar's secondary progress, and showExportProgressControls toggles visibility and the cancel
 * button together.
 */
package com.elmeno.legend.ui.layouts;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elmeno.legend.R;

public class CircularProgressLayout extends RelativeLayout {

    @BindView(R.id.btnCancelExport)
    ImageButton btnCancelExport;
    @BindView(R.id.pbExportProgress)
    ProgressBar pbExportProgress;

    @BindView(R.id.tvExportProgress)
    TextView tvExportProgress;



    public CircularProgressLayout(Context context) {
        super(context);
        init();

    }

    public CircularProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * This constructor form exists only from API 21, as the annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircularProgressLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // With attachToRoot true, the inflated views become children of this layout, so the bind
        // call below can find them under this view.
        LayoutInflater.from(getContext()).inflate(R.layout.view_circular_progress,this,true);
        // Uses this view as both target and source, matching the one-argument binding constructor.
        ButterKnife.bind(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    /**
     * Hiding uses INVISIBLE, so the space is kept, and it also disables the cancel button so a
     * hidden control cannot fire.
     */
    public void showExportProgressControls( boolean show) {

        setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        btnCancelExport.setEnabled(show);

    }

    /**
     * Resets the same secondary progress that setProgress writes.
     */
    public void clearExportProgress(){
        pbExportProgress.setSecondaryProgress(0);
    }

    public void updateExportProgressText(String s) {
        tvExportProgress.setText(s);
    }

     /**
      * Writes the secondary progress, not the primary one, so callers and clearExportProgress must
      * use the same channel.
      */
     public void setProgress(int progress) {
        pbExportProgress.setSecondaryProgress(progress);
    }
}
