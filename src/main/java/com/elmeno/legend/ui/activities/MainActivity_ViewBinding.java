/*
 * Wires MainActivity's views and handlers to its layout: the constructor looks up each required id
 * under the source view, casts it to the field's type, assigns it on the activity, and attaches
 * debounced click listeners and a text watcher that call the activity's annotated methods. It
 * keeps its own references to the views that got listeners so unbind can detach them and clear the
 * activity's fields; unbind may run only once.
 */
package com.elmeno.legend.ui.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elmeno.legend.R;
import com.elmeno.legend.ui.layouts.SquaredFrameLayout;
import com.elmeno.legend.ui.layouts.ToolbeltLayout;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Activity receiving the bindings; set to null by unbind, which is how a second unbind is
   * detected.
   */
  private MainActivity target;

  /**
   * Views that carry listeners are kept so unbind can remove those listeners.
   */
  private View btnFeedbackView;

  private View btnStepBackView;

  private View etLegendTextView;

  private TextWatcher etLegendTextTextWatcher;

  private View lRootView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Searches under the window's decor view, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent; the description names the field and method in
    // that error.
    view = Utils.findRequiredView(source, R.id.btnFeedback, "field 'btnFeedback' and method 'sendFeedback'");
    target.btnFeedback = Utils.castView(view, R.id.btnFeedback, "field 'btnFeedback'", Button.class);
    btnFeedbackView = view;
    // The debouncing listener suppresses rapid repeated clicks, then calls the annotated method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendFeedback(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnStepBack, "field 'btnStepBack' and method 'backToFbMessenger'");
    target.btnStepBack = Utils.castView(view, R.id.btnStepBack, "field 'btnStepBack'", Button.class);
    btnStepBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backToFbMessenger(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.etLegendText, "field 'etLegendText' and method 'onTextChanged'");
    target.etLegendText = Utils.castView(view, R.id.etLegendText, "field 'etLegendText'", EditText.class);
    etLegendTextView = view;
    // Only afterTextChanged forwards, matching the AFTER_TEXT_CHANGED callback declared on the
    // activity's method.
    etLegendTextTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        target.onTextChanged(p0);
      }
    };
    ((TextView) view).addTextChangedListener(etLegendTextTextWatcher);
    // Views with no listener are found and cast in one step and not kept here.
    target.ivLegendMedia = Utils.findRequiredViewAsType(source, R.id.ivLegendMedia, "field 'ivLegendMedia'", ImageView.class);
    target.lLegendSquare = Utils.findRequiredViewAsType(source, R.id.lLegendSquare, "field 'lLegendSquare'", SquaredFrameLayout.class);
    view = Utils.findRequiredView(source, R.id.lRoot, "field 'lRoot' and method 'rootClick'");
    target.lRoot = Utils.castView(view, R.id.lRoot, "field 'lRoot'", RelativeLayout.class);
    lRootView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rootClick();
      }
    });
    target.lToolbelt = Utils.findRequiredViewAsType(source, R.id.lMediaToolbelt, "field 'lToolbelt'", ToolbeltLayout.class);
    target.tvStatusText = Utils.findRequiredViewAsType(source, R.id.tvStatusText, "field 'tvStatusText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnFeedback = null;
    target.btnStepBack = null;
    target.etLegendText = null;
    target.ivLegendMedia = null;
    target.lLegendSquare = null;
    target.lRoot = null;
    target.lToolbelt = null;
    target.tvStatusText = null;

    // Listeners are removed and references dropped so the views no longer call into the activity.
    btnFeedbackView.setOnClickListener(null);
    btnFeedbackView = null;
    btnStepBackView.setOnClickListener(null);
    btnStepBackView = null;
    ((TextView) etLegendTextView).removeTextChangedListener(etLegendTextTextWatcher);
    etLegendTextTextWatcher = null;
    etLegendTextView = null;
    lRootView.setOnClickListener(null);
    lRootView = null;
  }
}
