/*
 * Links the settings dialog's fields to the views in an inflated layout by looking up each id in
 * the given root and checking the view's type, and clears those fields again on unbind. The
 * constructor does all the lookups at once; unbind can run only once per instance.
 */
package com.elmeno.legend.ui.dialogs;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmeno.legend.R;

public class SettingsDialogFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks this binding as cleared.
   */
  private SettingsDialogFragment target;

  @UiThread
  public SettingsDialogFragment_ViewBinding(SettingsDialogFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing from the layout or the view has another
    // type, so a layout change surfaces here.
    target.rb1080p = Utils.findRequiredViewAsType(source, R.id.rb1080p, "field 'rb1080p'", RadioButton.class);
    target.rb512p = Utils.findRequiredViewAsType(source, R.id.rb512p, "field 'rb512p'", RadioButton.class);
    target.rb720p = Utils.findRequiredViewAsType(source, R.id.rb720p, "field 'rb720p'", RadioButton.class);
    target.rbLarge = Utils.findRequiredViewAsType(source, R.id.rbLarge, "field 'rbLarge'", RadioButton.class);
    target.rbInsta = Utils.findRequiredViewAsType(source, R.id.rbInsta, "field 'rbInsta'", RadioButton.class);
    target.rbSquare = Utils.findRequiredViewAsType(source, R.id.rbSquare, "field 'rbSquare'", RadioButton.class);
    target.rgAspectRatio = Utils.findRequiredViewAsType(source, R.id.rgAspectRatio, "field 'rgAspectRatio'", RadioGroup.class);
    // The field name and the layout id differ: rgQuality is bound to rgExportQuality.
    target.rgQuality = Utils.findRequiredViewAsType(source, R.id.rgExportQuality, "field 'rgQuality'", RadioGroup.class);
    target.tvVideoExportOnly = Utils.findRequiredViewAsType(source, R.id.tvVideoExportOnly, "field 'tvVideoExportOnly'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsDialogFragment target = this.target;
    // A second unbind throws instead of silently nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, any dialog code that touches these fields would hit null references.
    target.rb1080p = null;
    target.rb512p = null;
    target.rb720p = null;
    target.rbLarge = null;
    target.rbInsta = null;
    target.rbSquare = null;
    target.rgAspectRatio = null;
    target.rgQuality = null;
    target.tvVideoExportOnly = null;
  }
}
