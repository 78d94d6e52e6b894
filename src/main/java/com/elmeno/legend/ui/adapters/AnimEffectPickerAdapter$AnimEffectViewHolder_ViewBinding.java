/*
 * Wires the two views of an effect row's holder by looking them up by id in the row view and
 * assigning them to its fields, then clears those fields on unbind; ButterKnife.bind in the
 * holder's constructor creates it.
 */
package com.elmeno.legend.ui.adapters;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elmeno.legend.R;

public class AnimEffectPickerAdapter$AnimEffectViewHolder_ViewBinding implements Unbinder {
  private AnimEffectPickerAdapter.AnimEffectViewHolder target;

  @UiThread
  public AnimEffectPickerAdapter$AnimEffectViewHolder_ViewBinding(AnimEffectPickerAdapter.AnimEffectViewHolder target, View source) {
    this.target = target;

    // Both lookups throw if the id is missing from the row layout, so a bad layout fails here and
    // not later when the field is first used.
    target.ivEffectAnim = Utils.findRequiredViewAsType(source, R.id.ivEffectAnim, "field 'ivEffectAnim'", ImageView.class);
    target.vSelectBorder = Utils.findRequiredView(source, R.id.vSelectBorder, "field 'vSelectBorder'");
  }

  @Override
  @CallSuper
  public void unbind() {
    AnimEffectPickerAdapter.AnimEffectViewHolder target = this.target;
    // A second unbind fails, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivEffectAnim = null;
    target.vSelectBorder = null;
  }
}
