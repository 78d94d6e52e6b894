/*
 * Looks up the three sample views of a color row by id and assigns them to the holder's fields,
 * then sets those fields to null on unbind so the holder no longer references the views.
 */
package com.elmeno.legend.ui.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmeno.legend.R;

public class LegendColorPickerAdapter$LegendColorViewHolder_ViewBinding implements Unbinder {
  private LegendColorPickerAdapter.LegendColorViewHolder target;

  @UiThread
  public LegendColorPickerAdapter$LegendColorViewHolder_ViewBinding(LegendColorPickerAdapter.LegendColorViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if its id is absent from the row layout, and the field named in the
    // description string appears in that error.
    target.tvTextColorSample = Utils.findRequiredViewAsType(source, R.id.tvTextColorSample, "field 'tvTextColorSample'", TextView.class);
    target.vBackgroundSample = Utils.findRequiredView(source, R.id.vBackgroundSample, "field 'vBackgroundSample'");
    target.vForegroundSample = Utils.findRequiredView(source, R.id.vForegroundSample, "field 'vForegroundSample'");
  }

  @Override
  @CallSuper
  public void unbind() {
    LegendColorPickerAdapter.LegendColorViewHolder target = this.target;
    // Unbinding twice fails, since the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTextColorSample = null;
    target.vBackgroundSample = null;
    target.vForegroundSample = null;
  }
}
