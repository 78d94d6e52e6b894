/*
 * Binds ShareActivity's view fields and click handlers to views found by id, and undoes this in
 * unbind. The one-argument constructor searches the window's decor view, while the two-argument
 * constructor takes any root view. Every lookup is a required one, so a missing id or a wrong view
 * type fails during binding instead of leaving a null field. Both click listeners are debouncing
 * listeners, so rapid repeated taps do not call a handler twice.
 */
package com.elmeno.legend.ui.activities;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elmeno.legend.R;
import com.elmeno.legend.ui.layouts.CircularProgressLayout;
import com.elmeno.legend.ui.layouts.ShareControlsLayout;
import com.meltatia.androidbridge.widgets.SXPreview;

public class ShareActivity_ViewBinding implements Unbinder {
  private ShareActivity target;

  private View lPreviewView;
  private View btnCancelExportView;

  @UiThread
  public ShareActivity_ViewBinding(ShareActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ShareActivity_ViewBinding(final ShareActivity target, View source) {
    this.target = target;

    target.lCircularProgress = Utils.findRequiredViewAsType(source, R.id.lCircularProgress, "field 'lCircularProgress'", CircularProgressLayout.class);
    View view;
    // lPreview is both a field and a click target, so it is found once and then cast.
    view = Utils.findRequiredView(source, R.id.lPreview, "field 'lPreview' and method 'onPreviewClick'");
    target.lPreview = Utils.castView(view, R.id.lPreview, "field 'lPreview'", SXPreview.class);
    lPreviewView = view;
    lPreviewView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPreviewClick(p0);
      }
    });
    target.lRoot = Utils.findRequiredViewAsType(source, R.id.lRoot, "field 'lRoot'", LinearLayout.class);
    target.lShareControls = Utils.findRequiredViewAsType(source, R.id.lShareControls, "field 'lShareControls'", ShareControlsLayout.class);
    target.pbEffectProgress = Utils.findRequiredViewAsType(source, R.id.pbEffectProgress, "field 'pbEffectProgress'", ProgressBar.class);
    target.rvEffectPicker = Utils.findRequiredViewAsType(source, R.id.rvEffectPicker, "field 'rvEffectPicker'", RecyclerView.class);
    target.rvLegendColorPicker = Utils.findRequiredViewAsType(source, R.id.rvLegendColorPicker, "field 'rvLegendColorPicker'", RecyclerView.class);
    // btnCancelExport has no field; only its listener is set, and the view is kept so the listener
    // can be cleared later.
    view = Utils.findRequiredView(source, R.id.btnCancelExport, "method 'onCancelExportAction'");
    btnCancelExportView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelExportAction();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareActivity target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lCircularProgress = null;
    target.lPreview = null;
    target.lRoot = null;
    target.lShareControls = null;
    target.pbEffectProgress = null;
    target.rvEffectPicker = null;
    target.rvLegendColorPicker = null;

    // Removing the listeners means the views no longer reference the activity through them.
    lPreviewView.setOnClickListener(null);
    lPreviewView = null;
    btnCancelExportView.setOnClickListener(null);
    btnCancelExportView = null;
  }
}
