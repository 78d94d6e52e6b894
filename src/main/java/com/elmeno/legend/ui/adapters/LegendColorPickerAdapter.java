/*
 * Shows a fixed list of legend colors, each row previewing a font color against a background
 * color, and reports a tapped color to a listener. The list is given once to the constructor and
 * must not be null. Binding runs the same staggered scale-in as the effect picker until the first
 * animation finishes, and it marks the selected row by shrinking its foreground sample.
 * toggleSelection moves selectedItem, redraws both rows, and requests an interstitial ad on every
 * fourth position. setSelection looks an entry up by color name, and getSelectedItem reads it back
 * by index.
 */
package com.elmeno.legend.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elmeno.legend.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.meltatia.androidbridge.models.SXLegendProject.LegendColor;

import java.util.List;

public class LegendColorPickerAdapter extends RecyclerView.Adapter<LegendColorPickerAdapter.LegendColorViewHolder> {

    /**
     * The selected row's foreground sample is drawn at 87% of its width and height.
     */
    public static final float SCALE_REDUCTION_SELECTION = 0.87f;
    public static final int ANIMATION_DELAY_FACTOR = 20;
    public static final OvershootInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();
    public static final int ANIM_DURATION = 300;
    /**
     * -1 means nothing is picked. setSelection also produces -1 when the name is not found.
     */
    private int selectedItem = -1;
    private List<LegendColor> legendColors;
    private boolean animationsLocked;
    private InterstitialAd interstitialAd = null;

    Context context;

    public LegendColorPickerAdapter(List<LegendColor> legendColors, Context context) {
        this.context = context;
        if (legendColors == null) {
            throw new IllegalArgumentException("legendColors must not be null");
        }

        this.legendColors = legendColors;
    }

    @Override
    public LegendColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
        final LegendColorViewHolder legendColorViewHolder =
                new LegendColorViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_legend_color, parent, false));
        legendColorViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(legendColorViewHolder.getAdapterPosition());
            }
        });
        return legendColorViewHolder;
    }

    @Override
    public void onBindViewHolder(final LegendColorViewHolder holder, int position) {
        runEnterAnimation(holder.itemView, position);
        // vForegroundSample gets bgColor, while vBackgroundSample gets fontColor, the same color
        // as the text sample.
        LegendColor legendColor = legendColors.get(position);
        holder.tvTextColorSample.setTextColor(legendColor.fontColor);
        holder.vForegroundSample.setBackgroundColor(legendColor.bgColor);
        holder.vBackgroundSample.setBackgroundColor(legendColor.fontColor);
        holder.setSelected(selectedItem == position);
    }

    private void runEnterAnimation(View view, int position) {
        if (!animationsLocked) {
            view.setScaleY(0);
            view.setScaleX(0);
            // Delay is 500 ms plus 20 ms per position, so position 3 waits 560 ms before its 300
            // ms overshoot.
            view.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setStartDelay(500+(ANIMATION_DELAY_FACTOR * position))
                    .setInterpolator(OVERSHOOT_INTERPOLATOR)
                    .setDuration(ANIM_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animationsLocked = true;
                        }
                    })
                    .start();
        }
    }

    public class LegendColorViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvTextColorSample)
        public TextView tvTextColorSample;
        @BindView(R.id.vBackgroundSample)
        public View vBackgroundSample;
        @BindView(R.id.vForegroundSample)
        public View vForegroundSample;

        public LegendColorViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void setSelected(boolean isSelected) {
            vForegroundSample.setScaleX(isSelected ? SCALE_REDUCTION_SELECTION : 1);
            vForegroundSample.setScaleY(isSelected ? SCALE_REDUCTION_SELECTION : 1);
        }
    }

    @Override
    public int getItemCount() {
        return legendColors.size();
    }

    public void toggleSelection(int position) {
        // Unlike the effect picker, the selection moves even when no listener is set; only the
        // callback is skipped.
        if (selectedItem == position) return;

        // Positions 0, 4, 8 and so on request an ad, which is shown only if it already reports
        // loaded at this check.
        if (position % 4 == 0) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

        int previousSelectedPosition = selectedItem;
        selectedItem = position;
        // Rebinding both rows restores the old foreground sample to full scale and shrinks the new
        // one.
        this.notifyItemChanged(previousSelectedPosition);
        this.notifyItemChanged(position);
        if (onColorSelectedListener != null) {
            onColorSelectedListener.onColorSelected(legendColors.get(position));
        }
    }

    public void setSelection(String colorName) {
        // indexOf compares entries with LegendColor.equals against a probe carrying the name and
        // zero colors. Whether a match is found therefore depends on that equality; no match gives
        // -1. No row is redrawn here.
        selectedItem = legendColors.indexOf(new LegendColor(colorName,0,0));
    }

    public LegendColor getSelectedItem() {
        // Requires a current selection, because List.get throws IndexOutOfBoundsException when
        // selectedItem is -1.
        return legendColors.get(selectedItem);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(LegendColor legendColor);
    }

    /**
     * Stays null until it is set; toggleSelection checks for null before calling it.
     */
    private OnColorSelectedListener onColorSelectedListener;

    public void setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        this.onColorSelectedListener = onColorSelectedListener;
    }
}
