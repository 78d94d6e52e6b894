/*
 * Connects AddAudioActivity's view fields and click handlers to its layout. The constructor looks
 * up each id in the source view, which defaults to the window's decor view, casts the view to the
 * field's type and assigns it; the two buttons also get listeners that forward to onAddMusic and
 * onShare. The button views are kept so unbind can remove those listeners, and unbind clears every
 * field set on the target.
 */
package com.elmeno.legend.ui.activities;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elmeno.legend.R;
import com.chibde.visualizer.BarVisualizer;
import com.jaygoo.widget.RangeSeekBar;

public class AddAudioActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind, which uses null to detect a second call.
     */
    private AddAudioActivity target;

    private View btnAddMusicView;
    private View btnShareView;

    @UiThread
    public AddAudioActivity_ViewBinding(AddAudioActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AddAudioActivity_ViewBinding(final AddAudioActivity target, View source) {
        this.target = target;

        View view;
        // The description string names the field and method in the exception thrown when the id is
        // missing from the layout.
        view = Utils.findRequiredView(source, R.id.btnAddMusic, "field 'btnAddMusic' and method 'onAddMusic'");
        target.btnAddMusic = Utils.castView(view, R.id.btnAddMusic, "field 'btnAddMusic'", AppCompatImageButton.class);
        btnAddMusicView = view;
        // DebouncingOnClickListener ignores a click that follows another one immediately, so a
        // double tap opens only one picker.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onAddMusic(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.btnShare, "field 'btnShare' and method 'onShare'");
        target.btnShare = Utils.castView(view, R.id.btnShare, "field 'btnShare'", ImageButton.class);
        btnShareView = view;
        // Same debouncing, so a double tap runs onShare once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onShare(clicked);
            }
        });
        // The remaining views need only a lookup with a type check, without listeners.
        target.barVisualizer = Utils.findRequiredViewAsType(source, R.id.visualizer, "field 'barVisualizer'", BarVisualizer.class);
        target.rangeSeekBar = Utils.findRequiredViewAsType(source, R.id.rangeSeekBar, "field 'rangeSeekBar'", RangeSeekBar.class);
        target.startTime = Utils.findRequiredViewAsType(source, R.id.startTime, "field 'startTime'", TextView.class);
        target.endTime = Utils.findRequiredViewAsType(source, R.id.endTime, "field 'endTime'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AddAudioActivity target = this.target;
        // A second call throws rather than clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnAddMusic = null;
        target.btnShare = null;
        target.barVisualizer = null;
        target.rangeSeekBar = null;
        target.startTime = null;
        target.endTime = null;

        // Listeners are detached so the views no longer call into the activity.
        btnAddMusicView.setOnClickListener(null);
        btnAddMusicView = null;
        btnShareView.setOnClickListener(null);
        btnShareView = null;
    }
}
