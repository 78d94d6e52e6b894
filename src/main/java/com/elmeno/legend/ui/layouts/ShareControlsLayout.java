/*
 * Shows a row of five export buttons (save to file, tune, share, add music, Messenger share) that
 * slide vertically in and out and pass taps on to an OnShareActionListener. Construction inflates
 * the row, binds the buttons and queues a one-time slide-in for the first draw. The public show
 * and hide calls toggle controlsShowed and route into one private showControls. That method either
 * staggers the per-button animations or snaps the buttons to their end state. Messenger-only mode
 * hides the general share button and leaves it out of every later visibility change.
 */
package com.elmeno.legend.ui.layouts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elmeno.legend.R;

public class ShareControlsLayout extends LinearLayout {

    @BindView(R.id.btnSaveToFile) ImageButton btnSaveToFile;
    @BindView(R.id.btnTune)  ImageButton btnTune;
    @BindView(R.id.btnShare)   ImageButton btnShare;
    @BindView(R.id.btnAddMusic)   ImageButton btnAddMusic;
    @BindView(R.id.btnShareMessenger)   ImageButton btnShareMessenger;

    /**
     * Duration in milliseconds of each button's slide. The staggered starts add up to 200 ms more,
     * so a full show or hide ends at delay + 600 ms.
     */
    private static final long ANIM_DURATION = 400;
    private static final Interpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
    private static final Interpolator DECCELERATE_INTERPOLATOR = new DecelerateInterpolator();
    /**
     * Overshoot is used when sliding in, so the buttons bounce past their rest position.
     * Accelerate is used when sliding out.
     */
    private static final Interpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();
    private OnShareActionListener onShareActionListener;
    /**
     * True while the controls should be on screen. It starts true so the first draw plays the
     * slide-in, and the public show and hide methods flip it only on a real change.
     */
    private boolean controlsShowed = true;
    /**
     * Set to true by setFbMessengerOnlyMode, and nothing in this class sets it back. While true,
     * the general share button is skipped by animations and by the visibility helpers.
     */
    private boolean fbMessengerMode;

    public ShareControlsLayout(Context context) {
        super(context);
        init();
    }

    public ShareControlsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShareControlsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShareControlsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Order matters because binding finds the buttons by id, so they must be inflated first. The
     * pre-draw hook reads controlsShowed at first draw, not now, so a hideControls call before the
     * first draw suppresses the intro.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_share_controls, this, true);
        ButterKnife.bind(this);
        setUpIntroAnimation();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // When disabled, the whole row is dimmed to 30% opacity. Each button is also disabled
        // directly, because disabling a parent view does not disable its children.
        setAlpha(enabled? 1f : 0.3f);
        btnSaveToFile.setEnabled(enabled);
        btnTune.setEnabled(enabled);
        btnAddMusic.setEnabled(enabled);
        btnShare.setEnabled(enabled);
        btnShareMessenger.setEnabled(enabled);
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnShareMessenger)
    public void fbMessengerShare(View v) {
        // Taps are ignored while no listener is set, and the tune and add-music buttons behave the
        // same way.
        if (onShareActionListener != null) {
            onShareActionListener.onFbMessengerShareAction();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnTune)
    public void onSettings(View v) {
        if (onShareActionListener != null) {
            onShareActionListener.onSettingsChange();
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnShare)
    public void generalShare(View v) {
        // The share and save buttons both open a popup anchored on the tapped button. The menu
        // resource decides which items appear, and one shared listener maps item ids to callbacks.
        showPopupExportMenu(v, R.menu.share_menu);
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnSaveToFile)
    public void saveToFile(View v) {
        showPopupExportMenu(v, R.menu.save_to_file_menu);
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.btnAddMusic)
    public void saveMusic(View v) {
        if (onShareActionListener != null) {
            onShareActionListener.onMusicMp4Action();
        }
    }

    private void showPopupExportMenu(View v, int menuRes) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.inflate(menuRes);
        popup.setOnMenuItemClickListener(getPopupMenuListener());
        popup.show();
    }

    /**
     * Returns false (not handled) when no listener is attached. Otherwise it reports the tap as
     * handled, even for an item id it does not recognise.
     */
    private PopupMenu.OnMenuItemClickListener getPopupMenuListener() {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (onShareActionListener == null) {
                    return false;
                }
                switch (item.getItemId()) {
                    case R.id.save_to_gif:
                        onShareActionListener.onSaveAsGifAction();
                        break;
                    case R.id.save_to_mp4:
                        onShareActionListener.onSaveAsMp4Action();
                        break;
                    case R.id.share_gif:
                        onShareActionListener.onShareAsGifAction();
                        break;
                    case R.id.share_mp4:
                        onShareActionListener.onShareAsMp4Action();
                        break;
                    default:
                        break;
                }
                return true;
            }
        };
    }

    /**
     * The hook runs once because it removes itself first, so later redraws don't restart the
     * intro. By first draw the layout has a height, which showControls needs for a nonzero slide
     * distance; the first button then starts after 500 ms.
     */
    private void setUpIntroAnimation() {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                ShareControlsLayout.this.getViewTreeObserver().removeOnPreDrawListener(this);
                if (controlsShowed) {
                    showControls(true, true, 500);
                }
                // Returning true lets this frame draw normally.
                return true;
            }
        });
    }

    /**
     * Acts only when the state actually changes, as does hideControls, so repeated calls neither
     * restart nor stack animations.
     */
    public void showControls (boolean animated) {
        if (!controlsShowed) {
            showControls(true, animated, 0);
            controlsShowed = true;
        }
    }

    public void hideControls (boolean animated) {
        if (controlsShowed) {
            showControls(false, animated, 0);
            controlsShowed = false;
        }
    }

    /**
     * The slide distance is 2.5 times this layout's height; for example, a 64 px row moves the
     * buttons 160 px. Buttons are disabled while hidden, but only when the layout itself is
     * enabled, so a disabled row stays fully disabled.
     */
    private void showControls(final boolean showed, boolean animated, int delay) {
        final int moveTo = (int) (2.5 * getHeight());
        if (isEnabled()) {
            btnShareMessenger.setEnabled(showed);
            btnShare.setEnabled(showed);
            btnSaveToFile.setEnabled(showed);
            btnTune.setEnabled(showed);
            btnAddMusic.setEnabled(showed);
        }
        // Before layout the height is 0, so moveTo is 0 and the change snaps instead of animating,
        // even when animated is true.
        if (animated && moveTo > 0) {
            final int targetTransYValue = showed ? 0 : moveTo;
            final Interpolator interpolator = showed ? OVERSHOOT_INTERPOLATOR : ACCELERATE_INTERPOLATOR;

            // Every button is made visible first so that a hide can be seen on its way out; the
            // end listeners then apply the final visibility.
            allViewVisible();
            showShareMessenger(showed, delay, moveTo, targetTransYValue, interpolator);
            showSaveToFile(showed, delay, moveTo, targetTransYValue, interpolator);
            // In Messenger-only mode the general share button is not animated, so it keeps its
            // hidden state.
            if (!fbMessengerMode) {
                showShare(showed, delay, moveTo, targetTransYValue, interpolator);
            }
        } else {
            // A show or hide still animating would apply its own end state later.
            btnShareMessenger.animate().cancel();
            btnShare.animate().cancel();
            btnSaveToFile.animate().cancel();
            btnTune.animate().cancel();
            btnAddMusic.animate().cancel();
            if (showed) {
                allViewVisible();
            } else {
                allViewInvisible();
            }
        }
    }

    /**
     * Each slide starts from the opposite end. Showing jumps the button to moveTo and animates it
     * to 0, while hiding starts at 0 and animates it to moveTo. Messenger starts at delay, share
     * at delay + 100 ms, and the other three at delay + 200 ms.
     */
    private void showShareMessenger(final boolean showed, int delay, int moveTo, int targetTransYValue, Interpolator interpolator) {
        btnShareMessenger.setTranslationY(showed ? moveTo : 0f);
        btnShareMessenger.animate()
                .translationY(targetTransYValue)
                .setInterpolator(interpolator)
                .setStartDelay(delay)
                .setDuration(ANIM_DURATION).start();
    }

    private void showShare(final boolean showed, int delay, int moveTo, int targetTransYValue, Interpolator interpolator) {
        btnShare.setTranslationY(showed ? moveTo : 0f);
        btnShare.animate()
                .translationY(targetTransYValue)
                .setInterpolator(interpolator)
                .setStartDelay(delay + 100)
                .setDuration(ANIM_DURATION).start();
    }

    private void showSaveToFile(final boolean showed, int delay, int moveTo, int targetTransYValue, Interpolator interpolator) {
        btnSaveToFile.setTranslationY(showed ? moveTo : 0f);
        // The end listeners on save, tune and add-music each apply the final visibility for all
        // buttons. The other buttons depend on them, because these three finish last.
        btnSaveToFile.animate().setListener(null)
                .translationY(targetTransYValue)
                .setInterpolator(interpolator)
                .setStartDelay(delay + 200)
                .setDuration(ANIM_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (showed) {
                            allViewVisible();
                        } else {
                            allViewInvisible();
                        }
                    }
                }).start();
        btnTune.setTranslationY(showed ? moveTo : 0f);
        btnTune.animate().setListener(null)
                .translationY(targetTransYValue)
                .setInterpolator(interpolator)
                .setStartDelay(delay + 200)
                .setDuration(ANIM_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (showed) {
                            allViewVisible();
                        } else {
                            allViewInvisible();
                        }
                    }
                }).start();
        btnAddMusic.setTranslationY(showed ? moveTo : 0f);
        btnAddMusic.animate().setListener(null)
                .translationY(targetTransYValue)
                .setInterpolator(interpolator)
                .setStartDelay(delay + 200)
                .setDuration(ANIM_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (showed) {
                            allViewVisible();
                        } else {
                            allViewInvisible();
                        }
                    }
                }).start();
    }

    /**
     * Resets the translation of every button, including share, so a snapped show leaves no
     * leftover offset. In Messenger-only mode the share button's visibility is left untouched.
     */
    private void allViewVisible() {
        btnSaveToFile.setTranslationY(0);
        btnTune.setTranslationY(0);
        btnAddMusic.setTranslationY(0);
        btnShare.setTranslationY(0);
        btnShareMessenger.setTranslationY(0);
        btnShareMessenger.setVisibility(View.VISIBLE);
        btnSaveToFile.setVisibility(View.VISIBLE);
        btnTune.setVisibility(View.VISIBLE);
        btnAddMusic.setVisibility(View.VISIBLE);
        if (!fbMessengerMode) {
            btnShare.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps each button's layout space, so the row keeps its size while
     * hidden.
     */
    private void allViewInvisible() {
        btnShareMessenger.setVisibility(View.INVISIBLE);
        btnSaveToFile.setVisibility(View.INVISIBLE);
        btnTune.setVisibility(View.INVISIBLE);
        btnAddMusic.setVisibility(View.INVISIBLE);
        if (!fbMessengerMode) {
            btnShare.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Restyles the Messenger button as a round blue badge with no icon and shrinks it and the
     * other three buttons to 80%. The share button is hidden and disabled. Children are then
     * removed and re-added in the order share, Messenger, save, add-music, tune; share stays
     * INVISIBLE, so it still takes its slot.
     */
    public void setFbMessengerOnlyMode() {
        this.fbMessengerMode = true;
        btnShareMessenger.setBackgroundResource(R.drawable.messenger_button_blue_bg_round);
        btnShareMessenger.setImageDrawable(null);
        btnShareMessenger.setScaleX(0.8f);
        btnShareMessenger.setScaleY(0.8f);
        btnSaveToFile.setScaleX(0.8f);
        btnTune.setScaleX(0.8f);
        btnAddMusic.setScaleX(0.8f);
        btnSaveToFile.setScaleY(0.8f);
        btnTune.setScaleY(0.8f);
        btnAddMusic.setScaleY(0.8f);
        btnShare.setVisibility(View.INVISIBLE);
        btnShare.setEnabled(false);
        removeAllViews();
        addView(btnShare);
        addView(btnShareMessenger);
        addView(btnSaveToFile);
        addView(btnAddMusic);
        addView(btnTune);
    }

    /**
     * Replaces any earlier listener. With null, every button tap does nothing and popup items
     * report unhandled.
     */
    public void setOnShareActionListener(OnShareActionListener onShareActionListener) {
        this.onShareActionListener = onShareActionListener;
    }

    /**
     * The four format actions come from the two popup menus; the other three each come from a
     * single button.
     */
    public interface OnShareActionListener {

        void onSaveAsGifAction();

        void onSaveAsMp4Action();

        void onShareAsGifAction();

        void onShareAsMp4Action();

        void onMusicMp4Action();

        void onSettingsChange();

        void onFbMessengerShareAction();
    }
}
