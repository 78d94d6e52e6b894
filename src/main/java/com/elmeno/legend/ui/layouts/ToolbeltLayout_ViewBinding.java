/*
 * Connects the toolbelt layout's five buttons to its fields and click handlers. The constructor
 * finds each required view by id, casts it to ImageButton, stores it in the target's field and
 * sets a debouncing click listener that calls the matching handler. It also keeps its own
 * reference to each view, so unbind can still remove the listeners after emptying the target's
 * fields. unbind may run only once.
 */
package com.elmeno.legend.ui.layouts;

import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elmeno.legend.R;

public class ToolbeltLayout_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null to detect a second call.
   */
  private ToolbeltLayout target;

  private View btnFabCapturePhotoView;

  private View btnFabDeleteMediaView;

  private View btnFabPickMediaView;

  private View btnFabSearchView;

  private View btnFabToggleToolbeltView;

  @UiThread
  public ToolbeltLayout_ViewBinding(ToolbeltLayout target) {
    // The layout inflates its buttons into itself, so it serves as both the target and the view
    // searched for ids.
    this(target, target);
  }

  @UiThread
  public ToolbeltLayout_ViewBinding(final ToolbeltLayout target, View source) {
    this.target = target;

    View view;
    // The description string names the field and handler in the error ButterKnife raises when the
    // id is absent or the view is not an ImageButton.
    view = Utils.findRequiredView(source, R.id.btnFabCapturePhoto, "field 'btnFabCapturePhoto' and method 'onBtnFabCapturePhoto'");
    target.btnFabCapturePhoto = Utils.castView(view, R.id.btnFabCapturePhoto, "field 'btnFabCapturePhoto'", ImageButton.class);
    btnFabCapturePhotoView = view;
    // The listener captures the final target parameter, not this.target, so clicks reach the bound
    // layout until unbind removes the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnFabCapturePhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFabDeleteMedia, "field 'btnFabDeleteMedia' and method 'onBtnFabDeleteMedia'");
    target.btnFabDeleteMedia = Utils.castView(view, R.id.btnFabDeleteMedia, "field 'btnFabDeleteMedia'", ImageButton.class);
    btnFabDeleteMediaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnFabDeleteMedia();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFabPickMedia, "field 'btnFabPickMedia' and method 'onBtnFabPickMedia'");
    target.btnFabPickMedia = Utils.castView(view, R.id.btnFabPickMedia, "field 'btnFabPickMedia'", ImageButton.class);
    btnFabPickMediaView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnFabPickMedia();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFabSearch, "field 'btnFabSearch' and method 'onBtnFabSearch'");
    target.btnFabSearch = Utils.castView(view, R.id.btnFabSearch, "field 'btnFabSearch'", ImageButton.class);
    btnFabSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnFabSearch();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFabToggleToolbelt, "field 'btnFabToggleToolbelt' and method 'onBtnFabToggleToolbelt'");
    target.btnFabToggleToolbelt = Utils.castView(view, R.id.btnFabToggleToolbelt, "field 'btnFabToggleToolbelt'", ImageButton.class);
    btnFabToggleToolbeltView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnFabToggleToolbelt();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ToolbeltLayout target = this.target;
    // A second unbind fails here instead of going on to dereference the view references that were
    // nulled the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared first, and the view references kept in this object still reach the
    // buttons below to remove their listeners.
    target.btnFabCapturePhoto = null;
    target.btnFabDeleteMedia = null;
    target.btnFabPickMedia = null;
    target.btnFabSearch = null;
    target.btnFabToggleToolbelt = null;

    btnFabCapturePhotoView.setOnClickListener(null);
    btnFabCapturePhotoView = null;
    btnFabDeleteMediaView.setOnClickListener(null);
    btnFabDeleteMediaView = null;
    btnFabPickMediaView.setOnClickListener(null);
    btnFabPickMediaView = null;
    btnFabSearchView.setOnClickListener(null);
    btnFabSearchView = null;
    btnFabToggleToolbeltView.setOnClickListener(null);
    btnFabToggleToolbeltView = null;
  }
}
