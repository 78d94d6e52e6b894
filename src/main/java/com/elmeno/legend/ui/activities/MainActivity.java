/*
 * Runs the legend editor screen: it asks for storage, camera and audio permissions at creation,
 * and only in the grant callback sets the font, fills the text with a random quote on a fresh
 * start, hooks up the media toolbelt, runs the intro animation and offers the rate dialog. Picked
 * or captured images go out through startActivityForResult, come back to onActivityResult, pass
 * through a UCrop crop at the frame's aspect ratio, and the cropped file is shown and recorded in
 * sxDirectorInput.project. The same project holds the legend text, which is saved on pause and
 * before moving to ShareActivity.
 */
package com.elmeno.legend.ui.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.elmeno.legend.BuildConfiguration;
import com.elmeno.legend.R;
import com.elmeno.legend.helpers.RateThisAppHelper;
import com.elmeno.legend.ui.layouts.SquaredFrameLayout;
import com.elmeno.legend.ui.layouts.ToolbeltLayout;
import com.elmeno.legend.utils.CommonUtils;
import com.elmeno.legend.utils.DeviceUtils;
import com.elmeno.legend.utils.FileUtils;
import com.elmeno.legend.utils.UiUtils;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.meltatia.androidbridge.models.SXDirectorInput;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.squareup.picasso.Picasso;
import timber.log.Timber;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends BaseActivity implements ToolbeltLayout.OnToolbeltActionListener {
    private static final int VIDEO_DURATION_LIMIT = 6;

    private static final long ANIM_DURATION_CONTENT_RESIZE = 400;

    /**
     * Delays and durations are in milliseconds, as ViewPropertyAnimator takes them; the long delay
     * lets the frame, text field and toolbelt enter after the status text and feedback button.
     */
    public static final int ANIM_START_DELAY = 300;
    public static final int ANIM_START_DELAY_LONG = 700;
    private static final int ANIM_DURATION_FAB = 400;
    private static final long ANIM_DURATION_CONTENT = 500;
    private static final long ANIM_DURATION_TOPBUTTON = 400;

    /**
     * Request codes routed by onActivityResult; they only need to differ from each other and from
     * UCrop.REQUEST_CROP, since the first matching branch wins.
     */
    private static final int REQUEST_IMAGE_PICK = 2454;
    private static final int REQUEST_IMAGE_CAPTURE = 2453;
    /**
     * Bundle key under which onSaveInstanceState stores photoCaptureURI and onCreate reads it
     * back.
     */
    private static final String STATE_PHOTO_CAPTURE_URI = "com.elmeno.legend.state.PHOTO_CAPTURE_URI";

    /**
     * Content URI the camera app writes to; set in onCapturePhotoAction and read when the capture
     * result arrives, null until a capture has started.
     */
    private Uri photoCaptureURI;

    /**
     * Views filled by ButterKnife.bind in onCreate through MainActivity_ViewBinding; they are null
     * before binding and after unbind.
     */
    @BindView(R.id.btnFeedback)
    Button btnFeedback;
    @BindView(R.id.btnStepBack)
    Button btnStepBack;
    @BindView(R.id.etLegendText)
    EditText etLegendText;
    @BindView(R.id.ivLegendMedia)
    ImageView ivLegendMedia;
    @BindView(R.id.lLegendSquare)
    SquaredFrameLayout lLegendSquare;
    @BindView(R.id.lRoot)
    RelativeLayout lRoot;
    @BindView(R.id.lMediaToolbelt)
    ToolbeltLayout lToolbelt;
    @BindView(R.id.tvStatusText)
    TextView tvStatusText;


    /**
     * Opens the paid app's store page from its https URL with a plain VIEW intent, letting the
     * system pick the handler.
     */
    public void omAdFree(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.elmeno.legendpro"));
        startActivity(intent);
    }

    /**
     * Targets the Instagram app package first so the profile opens in that app; if no activity in
     * that package matches, startActivity throws ActivityNotFoundException and the profile opens
     * from its web URL instead.
     */
    public void onInsta(View view) {
        Uri uri = Uri.parse("http://instagram.com/_u/example_account");
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

        likeIng.setPackage("com.instagram.android");

        try {
            startActivity(likeIng);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/example_account")));
        }
    }

    public void onTwitter(View view) {
        Intent intent = null;
        // getPackageInfo serves only as an installed check: its exception sends control to the web
        // branch, so intent is never null when startActivity runs.
        try {
            // get the Twitter app if possible
            getPackageManager().getPackageInfo("com.twitter.android", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1000000000000000000"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            // no Twitter app, revert to browser
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_account"));
        }
        startActivity(intent);
    }


    /**
     * Interstitial ad built and requested in onCreate; it is shown only if isLoaded() returns true
     * at that single check.
     */
    InterstitialAd interstitialAd = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binds the annotated fields and handlers; this must come before any use of those views,
        // including the restore and permission callbacks below.
        ButterKnife.bind(this);
        if (savedInstanceState != null) {
            // The camera app may still be writing to this URI while the editor is recreated.
            photoCaptureURI = savedInstanceState.getParcelable(STATE_PHOTO_CAPTURE_URI);
        }


        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        // loadAd starts an asynchronous request, so the check below shows an ad only if one is
        // already available at that moment.
        interstitialAd.loadAd(adRequest);

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }


        // Get explicitly ungranted permissions
        Permissions.check(this/*context*/, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                getString(R.string.permission_info)/*rationale*/,
                new Permissions.Options()
                        .setRationaleDialogTitle("Info"),
                new PermissionHandler() {
                    // Every editor setup step runs only from this grant callback, so while
                    // permissions are denied or blocked the font, quote, toolbelt listener and
                    // intro animation stay unset.
                    @Override
                    public void onGranted() {
                        checkReplyFromMessengerApp(MainActivity.this.getIntent());
                        setupLegendTextCustomFont();
                        // A null saved state marks a fresh start; after recreation,
                        // onRestoreInstanceState sets the text instead of a new quote being picked
                        // here.
                        if (savedInstanceState == null) {
                            setLegendTextWithRandomQuote();
                        }
                        // Routes the toolbelt's pick, capture, search, delete and start actions to
                        // this activity.
                        lToolbelt.setOnToolbeltActionListener(MainActivity.this);
                        // The intro animation waits for the first pre-draw so the views already
                        // have their laid-out positions.
                        setUpPreDrawBindings();
                        rateThisAppSetup();
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        // Denial is only reported by toast, listing the permission names.
                        Toast.makeText(context, "Denied:\n" + Arrays.toString(deniedPermissions.toArray()), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public boolean onBlocked(Context context, ArrayList<String> blockedList) {
                        Toast.makeText(context, "Blocked:\n" + Arrays.toString(blockedList.toArray()), Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    @Override
                    public void onJustBlocked(Context context, ArrayList<String> justBlockedList, ArrayList<String> deniedPermissions) {
                        Toast.makeText(context, "Blocked:\n" + Arrays.toString(deniedPermissions.toArray()), Toast.LENGTH_SHORT).show();
                    }
                });


    }

    private void rateThisAppSetup() {
        RateThisAppHelper.onCreate(this);
        RateThisAppHelper.showRateDialogIfNeeded(this);
    }

    /**
     * An ACTION_PICK launch intent marks a reply flow started by another app; it sets the
     * isFBMessengerReplyFlow flag and reveals the step-back button, whose click leaves through
     * super.onBackPressed.
     */
    private void checkReplyFromMessengerApp(final Intent intent) {
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            Timber.d("Reply from messenger app");
            isFBMessengerReplyFlow = true;
            btnStepBack.setVisibility(View.VISIBLE);
        }
    }

    private void setupLegendTextCustomFont() {
        // The font is read from the app's assets on each call; createFromAsset throws if the file
        // is absent.
        Typeface myTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Gibson-SemiBold.ttf");
        etLegendText.setTypeface(myTypeFace);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Rebuilds the editor from sxDirectorInput.project rather than the bundle: user text is
        // kept, while an empty text, or one equal to a stock quote, is replaced with a fresh
        // random quote.
        super.onRestoreInstanceState(savedInstanceState);

        // set legend text
        String legendText = sxDirectorInput.project.getLegendText();
        if (legendText != null && !legendText.isEmpty() && !isRandomQuote(legendText)) {
            etLegendText.setText(legendText);
            // Both branches leave the edit field unfocused after restore.
            etLegendText.clearFocus();
        } else {
            setLegendTextWithRandomQuote();
            etLegendText.clearFocus();
        }

        // setup media
        String mediaPath = sxDirectorInput.project.getMediaFilePath();
        if (mediaPath != null) {
            File mediaFile = new File(mediaPath);
            // String concatenation gives a scheme-less URI, which setImageURI resolves by treating
            // its text as a file path.
            ivLegendMedia.setImageURI(Uri.parse(mediaFile + ""));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored before super so the capture URI is in the bundle onCreate reads back; it may be
        // null when no capture was started.
        outState.putParcelable(STATE_PHOTO_CAPTURE_URI, photoCaptureURI);
        super.onSaveInstanceState(outState);
    }

    @OnTextChanged(value = R.id.etLegendText, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    public void onTextChanged(Editable s) {
        // Shows the current character count, updated after every edit by the binding's
        // TextWatcher; typing "Hi" shows 2.
        tvStatusText.setText(String.valueOf(s.length()));
    }

    private void setLegendTextWithRandomQuote() {
        String randomQuote = pickRandomQuote();
        // The quote goes into the field first and then into the project, so screen and project
        // hold the same text.
        etLegendText.setText(randomQuote);
        saveLegendText();
    }

    private void saveLegendText() {
        String text = etLegendText.getText().toString();
        // Whitespace-only text is never saved: the field is reset to the project's current text,
        // so a blank entry never replaces it. For example, "   " brings back the previous text,
        // while " Hello " is stored untrimmed.
        if (text.trim().isEmpty()) {
            etLegendText.setText(sxDirectorInput.project.getLegendText());
            etLegendText.clearFocus();
            return;
        }
        Timber.d("Save text in legend model");
        sxDirectorInput.project.setLegendText(text);
    }

    private String pickRandomQuote() {
        String[] quotesArray = getResources().getStringArray(R.array.quotes);
        // Picks uniformly from the quotes array; with 10 quotes, nextInt(10) yields an index from
        // 0 to 9, and an empty array would make nextInt throw.
        return quotesArray[new Random().nextInt(quotesArray.length)];
    }

    /**
     * Exact, case-sensitive match against the quotes array, used on restore to tell stock text
     * from user text.
     */
    private boolean isRandomQuote(String text) {
        List<String> quotesArray = Arrays.asList(getResources().getStringArray(R.array.quotes));
        if (quotesArray.contains(text)) return true;
        return false;
    }

    private void setUpPreDrawBindings() {
        lRoot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself on its first call, so the intro runs once per
                // registration; returning true lets that frame draw.
                lRoot.getViewTreeObserver().removeOnPreDrawListener(this);
                startIntroAnimation();
                return true;
            }
        });
    }

    private void startIntroAnimation() {
        // The toolbelt starts two FAB sizes below its place and overshoots back to 0 after the
        // long delay.
        lToolbelt.setTranslationY(2 * getResources().getDimensionPixelOffset(R.dimen.btn_fab_size));
        lToolbelt.animate()
                .translationY(0)
                .setInterpolator(OVERSHOOT_INTERPOLATOR)
                .setStartDelay(ANIM_START_DELAY_LONG)
                .setDuration(ANIM_DURATION_FAB)
                .start();

        // 30 dp in pixels, the distance the status text and feedback button slide up; their
        // animators have no start() call and begin on the next animation frame, as
        // ViewPropertyAnimator does by default.
        int translationY = UiUtils.dpToPx(30);
        tvStatusText.setTranslationY(translationY);
        tvStatusText.animate()
                .translationY(0)
                .setDuration(ANIM_DURATION_FAB)
                .setStartDelay(ANIM_START_DELAY);

        btnFeedback.setTranslationY(translationY);
        btnFeedback.animate()
                .translationY(0)
                .setDuration(ANIM_DURATION_FAB)
                .setStartDelay(ANIM_START_DELAY);

        // The legend frame and text field start a full screen height lower and decelerate into
        // place after the long delay.
        lLegendSquare.setTranslationY(UiUtils.getScreenHeight(this));
        lLegendSquare.animate()
                .translationY(0)
                .setInterpolator(DECCELERATE_INTERPOLATOR)
                .setDuration(ANIM_DURATION_CONTENT)
                .setStartDelay(ANIM_START_DELAY_LONG);

        etLegendText.setTranslationY(UiUtils.getScreenHeight(this));
        etLegendText.animate()
                .translationY(0)
                .setInterpolator(DECCELERATE_INTERPOLATOR)
                .setDuration(ANIM_DURATION_CONTENT)
                .setStartDelay(ANIM_START_DELAY_LONG);
    }

    /**
     * Slides a view between its place and one button height above it: show=true animates
     * translationY from -height to 0, show=false from 0 to -height; with a 48 px button, showing
     * goes from -48 to 0.
     */
    private void toggleTopButton(View view, boolean show) {
        int dist = -getResources().getDimensionPixelOffset(R.dimen.button_height_normal);

        view.setTranslationY((show ? dist : 0));
        view.animate()
                .translationY(!show ? dist : 0)
                .setInterpolator(DECCELERATE_INTERPOLATOR)
                .setDuration(ANIM_DURATION_TOPBUTTON)
                .setStartDelay(ANIM_START_DELAY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // activateApp here pairs with deactivateApp in onPause for app-event logging.
        AppEventsLogger.activateApp(this);
        // Reread on every resume so a ratio preference changed while this screen was hidden
        // applies when it returns.
        updateAspectRatioFromPrefs();
    }

    private void updateAspectRatioFromPrefs() {
        String aspectRatioPref = exportPrefHelper.getAspectRatio();
        float[] newAspectRatio;

        // Any value other than the 16:9 constant, including unknown ones, gives a square 1:1
        // frame; equals is called on the preference, so it must not be null.
        if (aspectRatioPref.equals(SXDirectorInput.ASPECT_RATIO_16_9)) {
            newAspectRatio = new float[]{16.0F, 9.0F};

        } else {
            newAspectRatio = new float[]{1.0F, 1.0F};
        }

        lLegendSquare.setRatio(newAspectRatio[0], newAspectRatio[1]);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        // Saves the typed text before the activity may be stopped or destroyed.
        saveLegendText();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open toolbelt; only a press with the toolbelt closed goes to the
        // default back handling.
        if (lToolbelt.isOpened()) {
            lToolbelt.closeToolbelt(true);

        } else {
            super.onBackPressed();
        }
    }

    public void onNextStep() {
        // Saved first so the project holds the current legend when ShareActivity starts.
        saveLegendText();
        startNextActivity(this, ShareActivity.class);
    }

    @OnClick(R.id.lRoot)
    public void rootClick() {
        // Any tap on the root layout closes the toolbelt.
        lToolbelt.closeToolbelt(true);
    }

    @OnClick(R.id.btnStepBack)
    public void backToFbMessenger(View view) {
        // Calls the superclass back handling directly, skipping the toolbelt check in this class's
        // onBackPressed.
        super.onBackPressed();
    }

    @OnClick(R.id.btnFeedback)
    public void sendFeedback(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        final EditText editText = layout.findViewById(R.id.etFeedback);
        builder.setView(layout);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The button labelled ok sends the feedback.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String feedback = editText.getText().toString();
                // Empty feedback sends nothing; otherwise the text is followed by a body template
                // filled with device name, Android version, build, language and app version.
                if (!feedback.isEmpty()) {
                    CommonUtils.sendEmail(MainActivity.this, getString(R.string.mail_feedback_recipient),
                            getString(R.string.mail_feedback_subject),
                            feedback + getString(R.string.mail_feedback_body, DeviceUtils.getDeviceName(), DeviceUtils.getAndroidVersion(), DeviceUtils.getBuildName(), DeviceUtils.getLanguage(), DeviceUtils.getAppVersion()));
                }
            }
        });
        builder.show();
    }

    /* MEDIA TOOLBELT */

    @Override
    public void onPickMediaAction() {
        Intent intent;
        // Below KitKat, ACTION_GET_CONTENT is used; from KitKat on, ACTION_OPEN_DOCUMENT with
        // CATEGORY_OPENABLE limits results to images that can be opened as streams. Either result
        // returns as REQUEST_IMAGE_PICK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        }
        startActivityForResult(Intent.createChooser(intent, getString(R.string.hint_pick_media_from_disk)), REQUEST_IMAGE_PICK);
    }

    @Override
    public void onCapturePhotoAction() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The URI is kept in a field, and in the saved state, because the camera result intent does
        // not carry it back. The authority must match the manifest's FileProvider declaration.
        photoCaptureURI = FileProvider.getUriForFile(this, BuildConfiguration.FILE_AUTHORITY, createCaptureImageFile());
        // EXTRA_OUTPUT asks the camera app to write the full-size image to this URI rather than
        // return a thumbnail.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoCaptureURI);
        try {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } catch (ActivityNotFoundException ex) {
            // no camera app available, the action is ignored
        }
    }

    private File createCaptureImageFile() {
        // Locale.US keeps the timestamp digits ASCII; two captures in the same second get the same
        // name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";
        // The file is only named here, not created, in the shared public Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imageFileName);
    }

    @Override
    public void onSearchAction() {
        // The market scheme opens the store app on this app's own listing; without a handler for
        // it, the https store page opens instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getBaseContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));
        }
    }

    @Override
    public void onDeleteMediaAction() {
        // The old file is deleted before the project switches to text mode, while its media path
        // can still be read.
        clearPreviousMedia();
        ivLegendMedia.setImageDrawable(null);
        sxDirectorInput.project.setupLegendForText();
        setLegendTextWithRandomQuote();
        etLegendText.clearFocus();
    }

    private void clearPreviousMedia() {
        String mediaPath = sxDirectorInput.project.getMediaFilePath();
        if (mediaPath != null) {
            File mediaFile = new File(mediaPath);
            // A failed delete, such as a missing file, is only logged and the caller carries on.
            boolean isDeleted = mediaFile.delete();
            if (!isDeleted) {
                Timber.d("Can't delete %s", mediaPath);
            }
        }
    }

    @Override
    public void onStartAction() {
        onNextStep();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        Timber.d("onActivityResult with requestCode %s, resultCode %s, data %s", requestCode, resultCode, data);


        // Only RESULT_OK results are routed, so a cancelled pick, capture or crop leaves the media
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_PICK) {
                Uri resultUriImage = data.getData();
                // A pick result without a data URI is reported as a pick error.
                if (resultUriImage != null) {
                    beginCrop(resultUriImage);
                } else {
                    Toast.makeText(this, R.string.error_background_pick, Toast.LENGTH_LONG).show();
                }

            } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // The camera result carries no URI, so the one stored at capture start, possibly
                // restored from the bundle, is added to the media store and cropped.
                CommonUtils.addFileToMediaStore(this, photoCaptureURI);
                beginCrop(photoCaptureURI);

            } else if (requestCode == UCrop.REQUEST_CROP) {
                // UCrop was started with this activity, so its result comes back here too.
                handleCrop(data);
            }

        }

        // Crop failures use UCrop's own result code, checked apart from the RESULT_OK branch.
        if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(data);
        }
    }

    private void beginCrop(Uri source) {
        // The crop writes to a cache URI from FileUtils, leaving the source image as it was.
        Uri destination = FileUtils.getRandomCachedFile(this);

        String aspectRatioPref = exportPrefHelper.getAspectRatio();
        float[] newAspectRatio;
        // The crop keeps the legend frame's ratio.
        if (aspectRatioPref.equals(SXDirectorInput.ASPECT_RATIO_16_9)) {
            newAspectRatio = new float[]{16.0F, 9.0F};

        } else {
            newAspectRatio = new float[]{1.0F, 1.0F};
        }

        UCrop.Options options = new UCrop.Options();
        // Hidden bottom controls keep the user from changing the fixed aspect ratio; the colours
        // come from the app theme.
        options.setHideBottomControls(true);
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.style_color_primary_dark));
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.style_color_accent));
        options.setToolbarColor(ContextCompat.getColor(this, R.color.style_color_primary));

        // Starts the crop screen for a result that returns to onActivityResult as
        // UCrop.REQUEST_CROP.
        UCrop.of(source, destination)
                .withAspectRatio(newAspectRatio[0], newAspectRatio[1])
                .withOptions(options)
                .start(this);

    }

    private void handleCrop(final Intent data) {
        Uri resultUri = UCrop.getOutput(data);
        if (resultUri != null) {
            // The previous media file is deleted before the new one is shown and its path replaced
            // in the project.
            clearPreviousMedia();


            try {
                // Picasso loads the image asynchronously, sized to the image view by fit(); the
                // project then records the cropped file's path.
                Picasso.get()
                        .load(resultUri)
                        .fit()
                        .into(ivLegendMedia);

                sxDirectorInput.project.setupLegendForImage(resultUri.getPath());
                // Returning skips the error toast, which shows only for a null output or an
                // exception.
                return;
            } catch (Exception e) {
                Log.e("-->", String.valueOf(e.getMessage()));
            }


        }
        Toast.makeText(MainActivity.this, R.string.error_background_pick, Toast.LENGTH_LONG).show();
    }

    private void handleCropError(Intent result) {
        Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            // The error is logged when present; the toast shows either way.
            Timber.d(cropError, cropError.getMessage());
        }
        Toast.makeText(MainActivity.this, R.string.error_background_pick, Toast.LENGTH_SHORT).show();
    }
}
