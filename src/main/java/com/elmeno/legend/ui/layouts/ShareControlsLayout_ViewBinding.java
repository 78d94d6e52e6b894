/*
 * Wires up the five buttons of a ShareControlsLayout. Each one is looked up by id under a source
 * view, cast to ImageButton and stored in the layout's field. It also gets a click listener that
 * calls the matching handler. The found views are kept so that unbind can detach the listeners and
 * clear the fields.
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

public class ShareControlsLayout_ViewBinding implements Unbinder {
  private ShareControlsLayout target;

  private View saveToFileView;

  private View btnTuneView;

  private View btnShareView;

  private View btnAddMusicView;

  private View btnShareMessengerView;

  @UiThread
  public ShareControlsLayout_ViewBinding(ShareControlsLayout target) {
    // The layout serves as its own search root, because its buttons are inflated into it.
    this(target, target);
  }

  @UiThread
  public ShareControlsLayout_ViewBinding(final ShareControlsLayout target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing under source; the text names the field and the handler for the
    // error message.
    view = Utils.findRequiredView(source, R.id.btnSaveToFile, "field 'btnSaveToFile' and method 'saveToFile'");
    target.btnSaveToFile = Utils.castView(view, R.id.btnSaveToFile, "field 'btnSaveToFile'", ImageButton.class);
    saveToFileView = view;
    // The debouncing listener ignores further clicks until a re-enable posted to the main thread
    // has run, so a quick double tap reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveToFile(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTune, "field 'btnTune' and method 'onSettings'");
    target.btnTune = Utils.castView(view, R.id.btnTune, "field 'btnTune'", ImageButton.class);
    btnTuneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettings(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'generalShare'");
    target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", ImageButton.class);
    btnShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.generalShare(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAddMusic, "field 'btnAddMusic' and method 'saveMusic'");
    target.btnAddMusic = Utils.castView(view, R.id.btnAddMusic, "field 'btnAddMusic'", ImageButton.class);
    btnAddMusicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveMusic(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnShareMessenger, "field 'btnShareMessenger' and method 'fbMessengerShare'");
    target.btnShareMessenger = Utils.castView(view, R.id.btnShareMessenger, "field 'btnShareMessenger'", ImageButton.class);
    btnShareMessengerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fbMessengerShare(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Can run only once, because the null target marks bindings as cleared and a second call
    // throws. After this the layout's button fields are null, so the layout must not touch its
    // buttons again.
    ShareControlsLayout target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnSaveToFile = null;
    target.btnTune = null;
    target.btnShare = null;
    target.btnAddMusic = null;
    target.btnShareMessenger = null;

    // Each stored view loses its click listener, so taps after unbinding no longer reach the
    // layout.
    saveToFileView.setOnClickListener(null);
    saveToFileView = null;
    btnTuneView.setOnClickListener(null);
    btnTuneView = null;
    btnShareView.setOnClickListener(null);
    btnShareView = null;
    btnAddMusicView.setOnClickListener(null);
    btnAddMusicView = null;
    btnShareMessengerView.setOnClickListener(null);
    btnShareMessengerView = null;
  }
}
