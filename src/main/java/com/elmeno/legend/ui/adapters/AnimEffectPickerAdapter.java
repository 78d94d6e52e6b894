/*
 * Shows a list of effect names as animated thumbnails, lets the user pick one, and reports the
 * pick to a listener. setEffects supplies the names. Each bind resolves a name to the drawable
 * with the same name, starts it as a frame animation, scales the row in, and draws a border on the
 * selected row. A tap goes through toggleSelection, which moves selectedPosition, redraws the old
 * and new rows, and requests an interstitial ad when the position is a multiple of four.
 * getCurrentMarketingEffectName maps the current pick through Effects.marketMap.
 */
package com.elmeno.legend.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elmeno.legend.R;
import com.elmeno.legend.datas.Effects;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AnimEffectPickerAdapter extends RecyclerView.Adapter<AnimEffectPickerAdapter.AnimEffectViewHolder> {

    public static final int ANIMATION_DELAY_FACTOR = 20;
    public static final OvershootInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();
    public static final int ANIM_DURATION = 300;
    /**
     * Index into effects of the picked row. It starts at 0, so the first row shows as selected
     * before any tap. setSelection changes it without redrawing any row.
     */
    protected int selectedPosition = 0;
    private OnEffectSelectedListener onEffectSelectedListener;
    private String[] effects;
    /**
     * Set once the first enter animation ends. After that, rows bound later, such as while
     * scrolling, stay at full size without animating.
     */
    private boolean animationsLocked;
    private InterstitialAd interstitialAd = null;
    Context context;

    public AnimEffectPickerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public AnimEffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A new ad object is built on every holder creation, and toggleSelection uses whichever
        // was built last.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
        final AnimEffectViewHolder animEffectViewHolder = new AnimEffectViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anim_effect, parent, false));
        animEffectViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the holder's current index, because the holder is
                // reused for other rows.
                toggleSelection(animEffectViewHolder.getAdapterPosition());
            }
        });
        return animEffectViewHolder;
    }

    @Override
    public void onBindViewHolder(AnimEffectViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        runEnterAnimation(holder.itemView, position);
        // The effect name must equal a drawable resource name; getIdentifier returns 0 when
        // nothing matches.
        int id = context.getResources().getIdentifier(effects[position], "drawable", context.getPackageName());
        holder.startAnimation(id);
        holder.setSelected(selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        // The list is empty until setEffects is called.
        return effects != null ? effects.length : 0;
    }

    private void runEnterAnimation(View view, int position) {
        if (!animationsLocked) {
            view.setScaleY(0);
            view.setScaleX(0);
            // Each row waits 500 ms plus 20 ms per position, so position 5 starts after 600 ms,
            // and rows pop in one after another with a 300 ms overshoot.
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

    public void toggleSelection(int position) {
        // A tap on the already selected row, or any tap before a listener is set, changes nothing.
        if (selectedPosition == position || onEffectSelectedListener==null) return;

        // Positions 0, 4, 8 and so on request an ad, which is shown only if it already reports
        // loaded at this check.
        if (position % 4 == 0) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

        int previousSelectedPosition = selectedPosition;
        selectedPosition = position;
        // Both rows are rebound, so the old border hides and the new one shows.
        this.notifyItemChanged(previousSelectedPosition);
        this.notifyItemChanged(position);
        if (onEffectSelectedListener!=null) {
            onEffectSelectedListener.onEffectSelected(position);
        }
    }

    public void setEffects(String[] effectNames) {
        this.effects = effectNames;
        this.notifyDataSetChanged();
    }

    public void setSelection(int selectionPosition) {
        this.selectedPosition = selectionPosition;
    }

    public String getCurrentMarketingEffectName() {
        // Requires setEffects to have been called and selectedPosition to be within the array.
        return Effects.marketMap.get(effects[selectedPosition]);

    }

    public void setOnEffectSelectedListener(OnEffectSelectedListener onEffectSelectedListener) {
        this.onEffectSelectedListener = onEffectSelectedListener;
    }

    public interface OnEffectSelectedListener {
        void onEffectSelected(int position);
    }

    public class AnimEffectViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivEffectAnim)
        public ImageView ivEffectAnim;
        @BindView(R.id.vSelectBorder)
        public View vSelectBorder;

        public AnimEffectViewHolder(View itemView) {
            super(itemView);
            // Fills ivEffectAnim and vSelectBorder from itemView through the matching view binding
            // class.
            ButterKnife.bind(this, itemView);
        }

        public void setSelected(boolean isSelected) {
            vSelectBorder.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }

        public void startAnimation(int id) {
            ivEffectAnim.setBackgroundResource(id);
            // The cast assumes the drawable is an animation-list; starting it plays its frames as
            // the image's background.
            AnimationDrawable frameAnimation = (AnimationDrawable)
                    ivEffectAnim.getBackground();
            frameAnimation.start();
        }
    }
}
