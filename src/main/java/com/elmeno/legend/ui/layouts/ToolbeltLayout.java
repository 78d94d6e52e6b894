/*
 * Hosts a central toggle button with four side buttons that fan out horizontally, two to each
 * side, and forwards each button's click to a single listener. Three flags track the open state.
 * openToolbelt and closeToolbelt check them to ignore calls that would repeat or cut into a
 * transition, and the animations set them as they start and finish. Animated transitions run
 * through ViewPropertyAnimator, and the end listener on the capture-photo button marks the end of
 * each one. Without animation, the same end positions are applied at once.
 */
package com.elmeno.legend.ui.layouts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elmeno.legend.R;

public class ToolbeltLayout extends FrameLayout {

    /**
     * Side buttons move for the full 400 ms, while the toggle button's spin uses half of it, 200
     * ms.
     */
    private static final long ANIM_DURATION = 400;

    /**
     * Values animation interpolators
     */
    private static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
    private static final Interpolator DECCELERATE_INTERPOLATOR = new DecelerateInterpolator();
    private static final Interpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();

    /**
     * The binding class in this package writes these fields directly by name, so they can't be
     * private. They are null until init binds them.
     */
    @BindView(R.id.btnFabCapturePhoto) ImageButton btnFabCapturePhoto;

    @BindView(R.id.btnFabDeleteMedia) ImageButton btnFabDeleteMedia;

    @BindView(R.id.btnFabPickMedia) ImageButton btnFabPickMedia;

    @BindView(R.id.btnFabSearch) ImageButton btnFabSearch;

    @BindView(R.id.btnFabToggleToolbelt) ImageButton btnFabToggleToolbelt;

    /**
     * Pixel size of one button, read from R.dimen.btn_fab_size. Each side button's open offset is
     * a multiple of it.
     */
    private float translationValue;

    /**
     * Under the guards in openToolbelt and closeToolbelt, isOpening and isClosing are never both
     * set. isOpened becomes true only when an open finishes and stays true for the whole close
     * animation.
     */
    private boolean isClosing;
    private boolean isOpened;
    private boolean isOpening;

    private OnToolbeltActionListener onToolbeltActionListener;

    public ToolbeltLayout(Context context) {
        super(context);
        isClosing = false;
        isOpened = false;
        isOpening = false;
        translationValue = getResources().getDimension(R.dimen.btn_fab_size);

        init();
    }

    public ToolbeltLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        isClosing = false;
        isOpened = false;
        isOpening = false;
        translationValue = getResources().getDimension(R.dimen.btn_fab_size);

        init();
    }

    public ToolbeltLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        isClosing = false;
        isOpened = false;
        isOpening = false;
        translationValue = getResources().getDimension(R.dimen.btn_fab_size);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ToolbeltLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        isClosing = false;
        isOpened = false;
        isOpening = false;
        translationValue = getResources().getDimension(R.dimen.btn_fab_size);

        init();
    }

    private void init() {
        // Inflates the toolbelt children into this layout itself, so ButterKnife.bind(this) can
        // find them by id here. Binding must come before resetFabsInitialState, which uses the
        // bound fields.
        LayoutInflater.from(getContext()).inflate(R.layout.view_toolbelt, this, true);
        ButterKnife.bind(this);

        resetFabsInitialState();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * View.setEnabled does not cascade to children, so each button is switched one by one. A
     * disabled button fires no click, so its listener call stops too.
     */
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        btnFabToggleToolbelt.setEnabled(enabled);
        btnFabSearch.setEnabled(enabled);
        btnFabCapturePhoto.setEnabled(enabled);
        btnFabDeleteMedia.setEnabled(enabled);
        btnFabPickMedia.setEnabled(enabled);
    }

    private void resetFabsInitialState() {
        resetFab(btnFabCapturePhoto);
        resetFab(btnFabSearch);
        resetFab(btnFabDeleteMedia);
        resetFab(btnFabPickMedia);
    }

    /**
     * Closed state for one side button: invisible, fully transparent and back at zero horizontal
     * offset, so it takes no touches.
     */
    private void resetFab(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(0);
        view.setTranslationX(0);
    }

    /**
     * Open state without animation, using the same values the open animation ends on.
     */
    private void openFab(View view, float translationX) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1f);
        view.setTranslationX(translationX);
    }

    @OnClick(R.id.btnFabToggleToolbelt)
    public void onBtnFabToggleToolbelt() {
        // While open or opening, and not closing, a tap reports onStartAction instead of toggling;
        // otherwise it asks for an animated open. During a close isOpened is still true, so
        // openToolbelt returns and the tap does nothing.
        if ((isOpened || isOpening) && !isClosing) {
            if (onToolbeltActionListener != null) onToolbeltActionListener.onStartAction();
        } else {
            openToolbelt(true);
        }
    }

    @OnClick(R.id.btnFabPickMedia)
    public void onBtnFabPickMedia() {
        if (onToolbeltActionListener != null) onToolbeltActionListener.onPickMediaAction();
    }

    @OnClick(R.id.btnFabSearch)
    public void onBtnFabSearch() {
        if (onToolbeltActionListener != null) onToolbeltActionListener.onSearchAction();
    }

    @OnClick(R.id.btnFabCapturePhoto)
    public void onBtnFabCapturePhoto() {
        if (onToolbeltActionListener != null) onToolbeltActionListener.onCapturePhotoAction();
    }

    @OnClick(R.id.btnFabDeleteMedia)
    public void onBtnFabDeleteMedia() {
        if (onToolbeltActionListener != null) onToolbeltActionListener.onDeleteMediaAction();
    }


    /**
     * Toolbelt State Methods
     */

    public void openToolbelt(boolean animationOn) {

        // Repeated or overlapping opens are ignored. An open during a close is refused too,
        // because isOpened is still true then.
        if (isOpening || isOpened) {
            return;
        }

        if (animationOn) {
            performOpenAnimation();
        } else {
            isOpened = true;
            // The side buttons jump to where the animated open leaves them.
            openFab(btnFabSearch, translationValue);
            // Example: with a 56 px button size, search sits at +56 px, delete at +106.4 px, pick
            // at -56 px and capture at -106.4 px.
            openFab(btnFabDeleteMedia, translationValue * 1.9f);
            openFab(btnFabPickMedia, -translationValue);
            openFab(btnFabCapturePhoto, -translationValue * 1.9f);
        }
    }

    private void performOpenAnimation() {
        isOpening = true;

        // Starts half a turn back and spins to 0 over 200 ms. The icon switches to the play arrow
        // as the spin starts.
        btnFabToggleToolbelt.setRotation(-180);

        btnFabToggleToolbelt.animate().rotation(0)
            .setDuration(ANIM_DURATION / 2).setInterpolator(DECCELERATE_INTERPOLATOR)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    btnFabToggleToolbelt.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
            });

        // Visibility must be set before animating, because resetFab left the button INVISIBLE and
        // raising alpha alone would not show it.
        btnFabSearch.setVisibility(View.VISIBLE);
        btnFabSearch.animate().alpha(1f).translationX(translationValue).setDuration(ANIM_DURATION)
            .setInterpolator(new OvershootInterpolator());

        btnFabDeleteMedia.setVisibility(View.VISIBLE);
        btnFabDeleteMedia.animate().alpha(1f).translationX(translationValue * 1.9f)
            .setDuration(ANIM_DURATION).setInterpolator(OVERSHOOT_INTERPOLATOR);

        btnFabPickMedia.setVisibility(View.VISIBLE);
        btnFabPickMedia.animate().alpha(1f).translationX(-translationValue)
            .setDuration(ANIM_DURATION).setInterpolator(OVERSHOOT_INTERPOLATOR);

        btnFabCapturePhoto.setVisibility(View.VISIBLE);
        // All four side animations start together with the same duration, so this end listener
        // marks the whole open as done. A ViewPropertyAnimator keeps its listener for later
        // animations until it is replaced, which performCloseAnimation does.
        btnFabCapturePhoto.animate().alpha(1f).translationX(-translationValue * 1.9f)
            .setDuration(ANIM_DURATION).setInterpolator(new OvershootInterpolator())
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    isOpened = true;
                    isOpening = false;
                }
            });
    }

    public void closeToolbelt(boolean animationOn) {

        // Only a fully opened toolbelt can close. A close during an open animation is ignored,
        // because isOpened is set only when that animation ends.
        if (isClosing || !isOpened) {
            return;
        }

        if (animationOn) {
            performCloseAnimation();
        } else {
            // Jumps straight to the closed state; isClosing is never set on this path.
            isOpened = false;
            resetFabsInitialState();
        }
    }

    private void performCloseAnimation() {
        isClosing = true;

        // Mirrors the open spin, turning half a turn from the other side at a linear pace. The
        // icon switches to the check mark as the spin starts.
        btnFabToggleToolbelt.setRotation(180);

        btnFabToggleToolbelt.animate().rotation(0)
            .setDuration(ANIM_DURATION / 2).setInterpolator(new LinearInterpolator())
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    btnFabToggleToolbelt.setImageResource(R.drawable.ic_check_black_24dp);
                }
            });

        // The buttons stay VISIBLE while they fade and slide back, so they still receive taps
        // until the end listener hides them.
        btnFabDeleteMedia.animate().alpha(0f).translationX(0)
            .setDuration(ANIM_DURATION).setInterpolator(OVERSHOOT_INTERPOLATOR);

        btnFabPickMedia.animate().alpha(0f).translationX(0)
            .setDuration(ANIM_DURATION).setInterpolator(OVERSHOOT_INTERPOLATOR);

        btnFabSearch.animate().alpha(0f).translationX(0)
            .setDuration(ANIM_DURATION).setInterpolator(OVERSHOOT_INTERPOLATOR);

        btnFabCapturePhoto.animate().alpha(0f).translationX(0)
            .setDuration(ANIM_DURATION).setInterpolator(OVERSHOOT_INTERPOLATOR)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Sets INVISIBLE and snaps alpha and offset exactly to zero, then clears the
                    // flags so a new open is allowed.
                    resetFabsInitialState();
                    isClosing = false;
                    isOpened = false;
                }
            });
    }

    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Holds a single listener. Passing null silences all five buttons' actions, since each handler
     * checks for null first.
     */
    public void setOnToolbeltActionListener(OnToolbeltActionListener toolbeltActionListener) {
        onToolbeltActionListener = toolbeltActionListener;
    }

    /**
     * One callback per button: onStartAction fires when the toggle is tapped while open, and the
     * rest fire for the side buttons.
     */
    public interface OnToolbeltActionListener {
        void onStartAction();
        void onDeleteMediaAction();
        void onPickMediaAction();
        void onSearchAction();
        void onCapturePhotoAction();
    }
}
