/*
 * Drives the screen where a user previews the project held in sxDirectorInput, picks its text
 * effect and color, and exports it as GIF or MP4 to share, save, send down the fbMessenger path or
 * pair with music. Startup waits for SXAndroidBridge to install its data, then asks the Python
 * interpreter for effect names, and the share controls are enabled in onThemeEffectsRetrieved.
 * Each picker change writes into sxDirectorInput.project and reloads lPreview. An export action
 * sets an action flag and starts ExportProjectHelper, which calls back exportStarted,
 * exportProgress and then exportFinished or exportError; these route the file by the flags and
 * then clear them.
 */
package com.elmeno.legend.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elmeno.legend.BuildConfiguration;
import com.elmeno.legend.R;
import com.elmeno.legend.helpers.ExportProjectHelper;
import com.elmeno.legend.ui.adapters.AnimEffectPickerAdapter;
import com.elmeno.legend.ui.adapters.LegendColorPickerAdapter;
import com.elmeno.legend.ui.dialogs.SettingsDialogFragment;
import com.elmeno.legend.ui.layouts.CircularProgressLayout;
import com.elmeno.legend.ui.layouts.ShareControlsLayout;
import com.elmeno.legend.ui.notifications.ExportNotification;
import com.elmeno.legend.utils.ShareUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.meltatia.androidbridge.SXAndroidBridge;
import timber.log.Timber;
import com.meltatia.androidbridge.models.SXLegendProject;
import com.meltatia.androidbridge.python.SXPythonInterpreter;
import com.meltatia.androidbridge.widgets.SXPreview;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

/**
 * ShareActivity takes care of the preview, effect and color selection
 * and sharing
 * <p>
 * It's uses the following fragments:
 * - {@link SettingsDialogFragment}: Lets the user select an aspect_ratio
 */
public class ShareActivity extends BaseActivity implements
        SXAndroidBridge.InstallationCallback,
        ExportProjectHelper.Listener,
        AnimEffectPickerAdapter.OnEffectSelectedListener,
        LegendColorPickerAdapter.OnColorSelectedListener,
        SettingsDialogFragment.SettingsDialogListener,
        ShareControlsLayout.OnShareActionListener {
    /**
     * Delay in milliseconds before the preview fades in; used with ANIM_DURATION in
     * startIntroAnimation.
     */
    public static final int ANIM_START_DELAY = 500;
    private static final long ANIM_DURATION = 400;
    public static final int PREMIUM_MESSAGE_DURATION = 10000;
    public static final int FINISHED_EXPORT_SNACKBAR_DURATION = 7000;

    public static final String ANALYTICS_ACTION_SAVE = "Save";
    public static final String ANALYTICS_ACTION_SHARE = "Share";
    public static final String ANALYTICS_ACTION_SHARE_FBM = "Share FBM";

    @BindView(R.id.lCircularProgress) CircularProgressLayout lCircularProgress;
    @BindView(R.id.lPreview) SXPreview lPreview;
    @BindView(R.id.lRoot) LinearLayout lRoot;
    @BindView(R.id.lShareControls) ShareControlsLayout lShareControls;
    @BindView(R.id.pbEffectProgress) ProgressBar pbEffectProgress;
    @BindView(R.id.rvEffectPicker) RecyclerView rvEffectPicker;
    @BindView(R.id.rvLegendColorPicker) RecyclerView rvLegendColorPicker;

    private ExportProjectHelper exportProjectHelper;
    private AnimEffectPickerAdapter effectPickerAdapter;
    private LegendColorPickerAdapter legendColorPickerAdapter;

    /**
     * Action flags set by the share-control callbacks just before an export starts and read when
     * it finishes; exportFinished checks shareSelected before saveToFileSelected, so share wins if
     * both are set.
     */
    private boolean saveToFileSelected;
    private boolean shareSelected;
    private boolean fbMessengerShareSelected;
    private boolean saveMusicSelected;

    /**
     * Id of the pending get_text_effect_names call, kept so onDestroy can cancel that call.
     */
    private String pyCallIdentifier;
    private String exportAspectRatio; // Holds the selected aspect ratio for the current export.
    private String exportEffect; // Holds the selected effect for the current export.
    /**
     * Exported MP4 path stored by exportFinished on the music path and read back in
     * onActivityResult after the user picks audio.
     */
    String filePath;
    /**
     * Request code that ties the audio picker's result back to onActivityResult.
     */
    private static final int REQUEST_TAKE_GALLERY_AUDIO = 200;

    /**
     * Interstitial ad loaded once in onCreate; each export action except the fbMessenger one shows
     * it, but only if it has finished loading.
     */
    InterstitialAd interstitialAd=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper must exist before anything uses it; onResume, onBackPressed and every export
        // action dereference it.
        setupExportProjectHelper();
        setContentView(R.layout.activity_share);
        // Fills the @BindView fields through ShareActivity_ViewBinding; every view field is null
        // before this line.
        ButterKnife.bind(this);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        exportProjectHelper.bind();

        // Only a fresh launch picks a random color: nextInt(7) yields an index from 0 to 6 into
        // SXLegendProject.COLORS, so a recreated activity does not pick again.
        if (savedInstanceState == null) {
            sxDirectorInput.project.color = SXLegendProject.COLORS[new Random().nextInt(7)].name;
        }

        setupEffectPicker();
        setupLegendColorPicker();
        // Adapters are attached inside the pre-draw hook, not here, so the pickers first fill on
        // the first frame along with the intro fade.
        setUpPreDrawBindings();
        // Controls start disabled; onThemeEffectsRetrieved enables them once the effect names
        // arrive.
        setupShareControls();
        // Registers for onSXDataInstalled, which starts the effect-name query.
        SXAndroidBridge.notifyWhenInstalled(this);
        startScene();
    }

    private void setupExportProjectHelper() {
        exportProjectHelper = new ExportProjectHelper();
        exportProjectHelper.registerListener(this);
    }

    private void setupEffectPicker() {
        effectPickerAdapter = new AnimEffectPickerAdapter(this);
        // The selection is seeded from the project before any effect names exist; setEffects fills
        // the list later.
        effectPickerAdapter.setSelection(sxDirectorInput.project.effect);
        effectPickerAdapter.setOnEffectSelectedListener(this);
        rvEffectPicker.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvEffectPicker.setHasFixedSize(true);
        // With no item animator, selection changes redraw without the default change animation.
        rvEffectPicker.setItemAnimator(null);
    }

    private void setupLegendColorPicker() {
        legendColorPickerAdapter = new LegendColorPickerAdapter(Arrays.asList(SXLegendProject.COLORS), this);
        legendColorPickerAdapter.setSelection(sxDirectorInput.project.color);
        legendColorPickerAdapter.setOnColorSelectedListener(this);
        rvLegendColorPicker.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvLegendColorPicker.setHasFixedSize(true);
        rvLegendColorPicker.setItemAnimator(null);
    }

    private void setUpPreDrawBindings() {
        lRoot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener is removed first so this runs for the first frame only; returning
                // true lets that frame draw.
                lRoot.getViewTreeObserver().removeOnPreDrawListener(this);
                startIntroAnimation();
                rvLegendColorPicker.setAdapter(legendColorPickerAdapter);
                rvEffectPicker.setAdapter(effectPickerAdapter);
                return true;
            }
        });
    }

    private void startIntroAnimation() {
        // Starts fully transparent and fades to opaque after ANIM_START_DELAY, over ANIM_DURATION
        // ms, using the base class's DECCELERATE_INTERPOLATOR.
        lPreview.setAlpha(0);
        lPreview.animate()
                .alpha(1)
                .setStartDelay(ANIM_START_DELAY)
                .setDuration(ANIM_DURATION)
                .setInterpolator(DECCELERATE_INTERPOLATOR);
    }

    private void setupShareControls() {
        lShareControls.setEnabled(false);
        lShareControls.setOnShareActionListener(this);
        // isFBMessengerReplyFlow comes from the base class; when it is set, the controls are
        // switched through setFbMessengerOnlyMode.
        if (isFBMessengerReplyFlow) {
            lShareControls.setFbMessengerOnlyMode();
        }
    }

    @Override
    public void onSXDataInstalled() {
        // lRoot is enabled while the effects load; onThemeEffectsRetrieved disables it again.
        lRoot.setEnabled(true);
        /*
         * Project has arrived on the filesystem, we can now query
         * the list of available effects.
         */
        pyCallIdentifier = SXPythonInterpreter.executeFunction(
                "get_text_effect_names",
                "director.api.mobile",
                new String[]{sxDirectorInput.toJson()},
                new SXPythonInterpreter.Listener() {
                    @Override
                    public void onSuccess(String identifier, final String result) {
                        // The result is posted to the UI thread before any views are touched.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onThemeEffectsRetrieved(result);
                            }
                        });
                    }

                    // On error the spinner stays visible and the share controls stay disabled.
                    @Override
                    public void onError(String identifier, String message) {
                        // Do nothing.
                    }
                });
    }

    /**
     * Parses a JSON string array, where for example ["a","b"] gives two names, into the effect
     * picker, then hides the spinner and turns on the share controls.
     */
    private void onThemeEffectsRetrieved(String effectNameArrayJson) {
        // Populating the effect picker
        String[] effectNames = new Gson().fromJson(effectNameArrayJson, String[].class);
        effectPickerAdapter.setEffects(effectNames);

        // Switching from 'loading' state to 'preview' state
        pbEffectProgress.setVisibility(View.GONE);
        lShareControls.setEnabled(true);
        lRoot.setEnabled(false);
    }

    private void startScene() {
        // Spinner shown by the widget while the scene loads; load reads the same sxDirectorInput
        // that the pickers edit later.
        lPreview.setProgressAnimation(R.anim.spinner_rotation);
        lPreview.load(sxDirectorInput);
    }

    @Override
    public void onColorSelected(SXLegendProject.LegendColor legendColor) {
        // A color change keeps the current animation position (false), while an effect change
        // restarts it (true).
        Timber.d("Color \"%s\" selected", legendColor.name);
        sxDirectorInput.project.color = legendColor.name;
        reloadPreview(false);
    }

    @Override
    public void onEffectSelected(int effectId) {
        Timber.d("Effect \"%d\" selected", effectId);
        sxDirectorInput.project.effect = effectId;
        reloadPreview(true);
    }

    /**
     * Reloads the preview with the current sxDirectorInput.
     */
    private void reloadPreview(boolean restartAnimation) {
        // Every change to the input drops the helper's saved path; exportProjectHelper is null
        // after onDestroy, hence the check.
        lPreview.load(sxDirectorInput, restartAnimation);
        if (exportProjectHelper != null) {
            exportProjectHelper.resetSavedPath();
        }
    }
    @Override
    public void onBackPressed() {
        // While an export runs, Back cancels it and stays on this screen instead of closing.
        if (exportProjectHelper.isExportRunning()) {
            onCancelExportAction();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lPreview.start();
        // Restores the exporting or idle layout without animation, to match an export that kept
        // running while the activity was paused.
        setExportingUI(exportProjectHelper.isExportRunning(), false);
    }

    @Override
    protected void onPause() {
        // The preview pauses before the superclass call, mirroring onResume, which starts it after
        // its superclass call.
        lPreview.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending effect-name query by the id saved in onSXDataInstalled.
        SXPythonInterpreter.cancelCall(pyCallIdentifier);
        exportProjectHelper.unbind();
        if (exportProjectHelper != null) {
            // Clearing the listener and the reference stops helper callbacks from reaching this
            // activity.
            exportProjectHelper.clearListener();
            exportProjectHelper = null;
        }
    }

    @OnClick(R.id.lPreview)
    public void onPreviewClick(View view) {
        // Tapping the preview toggles between play and pause; the click is wired in
        // ShareActivity_ViewBinding.
        lPreview.togglePause();
    }

    @Override
    public void onSettingsDialogDismissed(SettingsDialogFragment fragment) {
        // Undoes the pause taken in onSettingsChange; the aspect ratio is always written back, but
        // the preview reloads only when it changed.
        lPreview.start();
        sxDirectorInput.parameters.aspect_ratio = fragment.getSelectedAspectRatio();
        if (fragment.didChangeAspectRatio()) {
            reloadPreview(false);
        }
    }

    @Override
    public void onSettingsChange() {
        SettingsDialogFragment settingsDialogFragment = new SettingsDialogFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(settingsDialogFragment, "tune");
        // commitAllowingStateLoss lets the dialog be added even after state is saved, where a
        // plain commit would throw.
        transaction.commitAllowingStateLoss();
        lPreview.pause();
    }

    @Override
    public void onFbMessengerShareAction() {
        shareSelected = true;
        fbMessengerShareSelected = true;
        // No interstitial here, unlike the other export actions; shareSelected together with
        // fbMessengerShareSelected later sends the GIF down shareGIF's fbMessenger branch.
        exportProjectHelper.startGIFExport(this, sxDirectorInput);
    }

    @Override
    public void onSaveAsGifAction() {
        // The ad is shown only if it is already loaded, so the export never waits for it.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        saveToFileSelected = true;
        exportProjectHelper.startGIFExport(this, sxDirectorInput);
    }

    @Override
    public void onSaveAsMp4Action() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        saveToFileSelected = true;
        // MP4 quality comes from exportPrefHelper in the base class.
        exportProjectHelper.startMP4Export(this, sxDirectorInput, exportPrefHelper.getQuality());
    }
    @Override
    public void onMusicMp4Action() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        // Sets neither the share flag nor the save flag, so exportFinished falls through to its
        // audio-picker branch.
        saveMusicSelected = true;
        exportProjectHelper.startMP4Export(this, sxDirectorInput, exportPrefHelper.getQuality());
    }

    @Override
    public void onShareAsGifAction() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        shareSelected = true;
        exportProjectHelper.startGIFExport(this, sxDirectorInput);
    }

    @Override
    public void onShareAsMp4Action() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        shareSelected = true;
        exportProjectHelper.startMP4Export(this, sxDirectorInput, exportPrefHelper.getQuality());
    }

    @OnClick(R.id.btnCancelExport)
    public void onCancelExportAction() {
        // Cancels the helper's export, restores the idle UI with animation and clears the action
        // flags so the next export starts fresh.
        exportProjectHelper.cancelExport(this);
        setExportingUI(false);
        resetActionFlags();
    }

    @Override
    public void exportStarted(String format, int duration) {
        // Resets the ring and labels it; for example, format "gif" and duration 5 are filled into
        // R.string.export_progress.
        lCircularProgress.clearExportProgress();
        lCircularProgress.updateExportProgressText(
                getString(R.string.export_progress, format, duration)
        );
        setExportingUI(true);
        // Anything that is not a save is tagged as share, so the music path, which sets neither
        // flag, counts as EXPORT_FOR_SHARE.
        ExportNotification.exportFor = !saveToFileSelected
                ? ExportNotification.EXPORT_FOR_SHARE : ExportNotification.EXPORT_FOR_SAVE;
        // Aspect ratio and effect name are snapshotted at the start, so later picker changes do
        // not alter what is recorded for this export.
        exportAspectRatio = sxDirectorInput.parameters.aspect_ratio;
        exportEffect = effectPickerAdapter.getCurrentMarketingEffectName();

    }

    @Override
    public void exportProgress(int exportProgressPercent) {
        lCircularProgress.setProgress(exportProgressPercent);
    }
    @Override
    public void exportFinished(String exportedFilePath, String format, int duration) {
        setExportingUI(false);
        // Routing order: share first, then save to file, else the music path, which keeps the file
        // path in filePath and opens an audio picker.
        if (shareSelected) {
            shareContent(exportedFilePath, format);
        } else if (saveToFileSelected) {
            showFinishedSnackBar(exportedFilePath, format, duration);
        }
        else {
            filePath=exportedFilePath;
            try {
                Intent audioIntent = new Intent(Intent.ACTION_PICK);
                audioIntent.setType("audio/*");
                audioIntent.setAction(Intent.ACTION_GET_CONTENT);
                audioIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(audioIntent, REQUEST_TAKE_GALLERY_AUDIO);
            } catch (Exception e) {
            }
        }
        // The flags are still set here for dispatchExportToAnalytics; resetActionFlags clears them
        // after.
        dispatchExportToAnalytics(format, duration);
        resetActionFlags();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful audio pick continues: the chosen URI from data.getData() goes through
        // AppUtil.getRealPath and is sent to AddAudioActivity along with the video path from
        // filePath.
        if (resultCode == RESULT_OK && requestCode == REQUEST_TAKE_GALLERY_AUDIO) {
            String audioPath= AppUtil.getRealPath(this, data.getData());
            Intent intent=new Intent(this,AddAudioActivity.class);
            intent.putExtra(getString(R.string.filePath), filePath);
            intent.putExtra(getString(R.string.audioPath), audioPath);
            startActivity(intent);

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void exportError() {
        // A failure shows a long toast, then returns to the idle UI and clears the flags, as a
        // cancel does.
        Toast.makeText(this, getString(R.string.notif_export_failed), Toast.LENGTH_LONG).show();
        setExportingUI(false);
        resetActionFlags();
    }

    private void dispatchExportToAnalytics(String format, int duration) {
        if (shareSelected && fbMessengerShareSelected) {
        } else if (shareSelected) {
        } else if (saveToFileSelected) {
        }
    }

    private void resetActionFlags() {
        saveToFileSelected = false;
        shareSelected = false;
        fbMessengerShareSelected = false;
    }

    private void setExportingUI(boolean exporting) {
        setExportingUI(exporting, true);
    }

    /**
     * Exporting hides the share controls and parks the preview paused at position 4000; idle shows
     * the controls and resumes playback. animate is false only when called from onResume.
     */
    private void setExportingUI(boolean exporting, boolean animate) {
        lCircularProgress.showExportProgressControls(exporting);
        if (exporting) {
            lShareControls.hideControls(animate);
            lPreview.seekTo(4000);
            lPreview.pause();
        } else {
            lShareControls.showControls(animate);
            lPreview.start();
        }
    }
    private void shareContent(String filePath, String format) {
        // Clears the finished-export notification before handing off; formats other than "mp4" and
        // "gif" share nothing.
        ExportNotification.cancel(this, ExportNotification.FINISHED_NOTIFICATION_ID);
        switch (format) {
            case "mp4":
                shareMP4(filePath);
                break;
            case "gif":
                shareGIF(filePath);
                break;
        }
    }

    private void shareGIF(String filePath) {
        String mimeType = "image/gif";
        // FileProvider turns the exported file into a content URI under
        // BuildConfiguration.FILE_AUTHORITY so the receiving app can read it.
        Uri contentUri = FileProvider.getUriForFile(ShareActivity.this, BuildConfiguration.FILE_AUTHORITY, new File(filePath));
        if (fbMessengerShareSelected) {
            startShareIntentForFBMessenger(contentUri, mimeType);
        } else {
            ShareUtils.startShareIntent(this, contentUri, mimeType, getString(R.string.share_legend));
        }
    }

    private void startShareIntentForFBMessenger(Uri contentUri, String mimeType) {
        Timber.d("Share a %s at %s to FB Messenger", mimeType, contentUri);
        // REQUEST_CODE_SHARE_TO_MESSENGER and isFBMessengerReplyFlow both come from the base
        // class.
        ShareUtils.shareToFBMessenger(this, contentUri, mimeType, REQUEST_CODE_SHARE_TO_MESSENGER, isFBMessengerReplyFlow);
    }

    private void shareMP4(String filePath) {
        ShareUtils.startShareIntent(this,
                FileProvider.getUriForFile(ShareActivity.this, BuildConfiguration.FILE_AUTHORITY, new File(filePath)),
                "video/mp4",
                getString(R.string.share_legend));
    }

    private void showFinishedSnackBar(final String filePath, final String format, int duration) {
        // Long snackbar whose View action opens the exported file in a viewer chosen by format,
        // using the same format switch as shareContent.
        Snackbar.make(lRoot, getString(R.string.export_finished, format, duration), Snackbar.LENGTH_LONG)
                .setAction(R.string.view, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ExportNotification.cancel(ShareActivity.this, ExportNotification.FINISHED_NOTIFICATION_ID);
                        switch (format) {
                            case "mp4":
                                viewMP4(filePath);
                                break;
                            case "gif":
                                viewGIF(filePath);
                                break;
                        }
                    }
                })
                .show();
    }

    private void viewGIF(String filePath) {
        Uri contentUri = FileProvider.getUriForFile(ShareActivity.this, BuildConfiguration.FILE_AUTHORITY, new File(filePath));
        ShareUtils.startViewIntent(this, contentUri, "image/gif");
    }

    private void viewMP4(String filePath) {
        Log.e("--->","ViewMp4");
        Uri contentUri = FileProvider.getUriForFile(ShareActivity.this, BuildConfiguration.FILE_AUTHORITY, new File(filePath));
        ShareUtils.startViewIntent(this, contentUri, "video/mp4");
    }

}
