/*
 * Links the progress layout's three child fields by looking up their ids under a source view and
 * checking each type, and clears them on unbind. The one-argument constructor treats the layout
 * itself as the source, which is the form ButterKnife.bind(this) uses from init.
 */
package com.elmeno.legend.ui.layouts;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmeno.legend.R;

public class CircularProgressLayout_ViewBinding implements Unbinder {
  private CircularProgressLayout target;

  @UiThread
  public CircularProgressLayout_ViewBinding(CircularProgressLayout target) {
    // The layout is its own source, since init inflates the children directly into it.
    this(target, target);
  }

  @UiThread
  public CircularProgressLayout_ViewBinding(CircularProgressLayout target, View source) {
    this.target = target;

    // A missing id or a wrong view type makes the lookup fail during construction, before any
    // progress method can run.
    target.btnCancelExport = Utils.findRequiredViewAsType(source, R.id.btnCancelExport, "field 'btnCancelExport'", ImageButton.class);
    target.pbExportProgress = Utils.findRequiredViewAsType(source, R.id.pbExportProgress, "field 'pbExportProgress'", ProgressBar.class);
    target.tvExportProgress = Utils.findRequiredViewAsType(source, R.id.tvExportProgress, "field 'tvExportProgress'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CircularProgressLayout target = this.target;
    // Only the first unbind clears the fields; a second one throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnCancelExport = null;
    target.pbExportProgress = null;
    target.tvExportProgress = null;
  }
}
