/*
 * Tests the share screen end to end under Robolectric. Each test types a legend in the editor,
 * moves on to ShareActivity and waits until the effect picker holds every expected effect. The
 * preview never gets a surface on its own, so handSurface plays the display's part, and tearDown
 * destroys that surface whenever a test created one. Exports run through ExportService, either run
 * by AppRun.runService or built by hand when a test must act mid-export. The tests then check the
 * written files, notifications, snackbar, toasts and the intents the screen starts or returns.
 */
package com.elmeno.legend.ui.activities;

import static com.elmeno.legend.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elmeno.legend.AppRun;
import com.elmeno.legend.LegendConfig;
import com.elmeno.legend.R;
import com.elmeno.legend.RunApp;
import com.elmeno.legend.helpers.ExportPreferencesHelper;
import com.elmeno.legend.services.ExportService;
import com.meltatia.androidbridge.models.SXLegendProject;
import com.meltatia.androidbridge.widgets.SXPreview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareScreenTest {

    /**
     * Only the length is used: the picker must fill with these 22 entries before a test goes on.
     */
    private static final String[] EFFECTS = {"bars", "blink", "cascade", "cross", "dandy", "falling", "focus",
            "framed", "hatches", "stopmo", "initial", "label", "layered", "masking", "meme", "mtv", "number",
            "quote", "radical", "slicing", "spatter", "whoosh"};

    private MainActivity editor;
    private ActivityController<ShareActivity> controller;
    private ShareActivity share;
    /**
     * Set only by handSurface; tearDown acts only when it is set.
     */
    private SurfaceTexture surface;

    @Before
    public void setUp() {
        AppRun.newProcess();
        AppRun.grantPermissions();
    }

    @After
    public void tearDown() {
        if (surface != null) {
            // The display takes the surface away: the render thread ends.
            ((TextureView) share.lPreview.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
        }
    }

    private void openShareScreen(Intent launch) {
        // The launch intent decides the flow; the reply test passes one that hides the general
        // share button.
        editor = AppRun.launch(MainActivity.class, launch).get();
        editor.etLegendText.setText("Hello legend");
        // Two toolbelt clicks with a second of idling between them; AppRun.follow then takes the
        // ShareActivity the editor has started.
        editor.findViewById(R.id.btnFabToggleToolbelt).performClick();
        AppRun.idle(1000);
        editor.findViewById(R.id.btnFabToggleToolbelt).performClick();
        controller = AppRun.follow(editor, ShareActivity.class);
        share = controller.get();
        // The test waits until the picker has an adapter and that adapter holds the full effect
        // count.
        AppRun.waitUntil(() -> share.rvEffectPicker.getAdapter() != null
                && share.rvEffectPicker.getAdapter().getItemCount() == EFFECTS.length);
        AppRun.idle(1000);
    }

    private void openShareScreen() {
        // The package's own launch intent stands for an ordinary start from the launcher.
        openShareScreen(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The preview reaches its first frame. */
    private void showPreview() {
        handSurface();
        // Hiding of the progress view is taken as the sign that the first frame has arrived.
        View progress = share.lPreview.findViewById(android.R.id.progress);
        AppRun.waitUntil(() -> progress.getVisibility() == View.GONE);
    }

    /** Plays the display's part: the preview's TextureView gets its surface. */
    private void handSurface() {
        // Feeds a vsync every 16 ms, so frame-driven work can run while the test waits.
        AppRun.vsyncEvery16Ms();
        // The TextureView appears as the preview's first child only once the screen has set it up;
        // casting before that would fail.
        AppRun.waitUntil(() -> share.lPreview.getChildAt(0) instanceof TextureView);
        surface = new SurfaceTexture(0);
        TextureView textureView = (TextureView) share.lPreview.getChildAt(0);
        textureView.setSurfaceTexture(surface);
        // The listener is called by hand, as the display would call it, with a 640x640 size.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 640);
    }

    private void chooseFromMenu(int button, int item) {
        share.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Picks the item by calling the popup's click listener with the item found by id, without
        // the menu being shown.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private Notification finishedNotification() {
        // The failed-export test reads its text from the same id; null means no notification is
        // posted.
        return AppRun.notification(8220);
    }

    @Test
    public void previewPlaysTheProjectAndATapTogglesPause() throws Exception {
        openShareScreen();
        showPreview();
        // The share controls row fits the screen: its last button is whole.
        View settings = share.findViewById(R.id.btnTune);
        int[] location = new int[2];
        settings.getLocationInWindow(location);
        assertTrue(location[0] + settings.getWidth() <= share.getWindow().getDecorView().getWidth());
        RunApp.screenshot(share, "share-screen.png");
        SXPreview preview = share.lPreview;
        // The text project plays for 5000 ms.
        assertEquals(5000, preview.getDuration());
        assertTrue(preview.isPlaying());
        AppRun.idle(1500);
        // Recreated now, the preview would go on from where it plays.
        android.util.SparseArray<android.os.Parcelable> saved = new android.util.SparseArray<>();
        // The saved state holds the seek position in seconds, so it is compared with the
        // millisecond position divided by 1000, within 0.1 s.
        preview.saveHierarchyState(saved);
        double savedSeconds = ((android.os.Bundle) saved.get(R.id.lPreview)).getDouble(SXPreview.STATE_SEEK_POSITION);
        assertEquals(preview.getCurrentPosition() / 1000.0, savedSeconds, 0.1);
        assertTrue(preview.getCurrentPosition() > 0);

        // A tap pauses and shows the play button, and the position then holds still through a
        // second of idling.
        preview.performClick();
        assertFalse(preview.isPlaying());
        assertEquals(View.VISIBLE, preview.findViewById(android.R.id.button1).getVisibility());
        int paused = preview.getCurrentPosition();
        AppRun.idle(1000);
        assertEquals(paused, preview.getCurrentPosition());
        AppRun.idle(500);
        // A second tap resumes playback.
        preview.performClick();
        assertTrue(preview.isPlaying());
    }

    @Test
    public void aProjectTheEngineRejectsShowsThePreviewError() {
        openShareScreen();
        // With no video parts, the engine rejects the project and the preview shows its error
        // instead of the progress view.
        share.sxDirectorInput.project.getProjectContent().videoParts.clear();
        handSurface();
        View error = share.lPreview.findViewById(android.R.id.message);
        AppRun.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, share.lPreview.findViewById(android.R.id.progress).getVisibility());

        // Loading the next project frees the rejected player.
        Object rejected = ReflectionHelpers.getField(ReflectionHelpers.getField(share.lPreview, "sxRenderThread"), "player");
        // Restores a valid text project; clicking an effect then loads it into the preview.
        share.sxDirectorInput.project.setupLegendForText();
        share.rvEffectPicker.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRun.waitUntil(() -> share.lPreview.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.GONE, error.getVisibility());
        // The rejected player, read by reflection before the reload, must have its cptr field
        // cleared to 0.
        assertEquals(0L, (long) ReflectionHelpers.getField(rejected, "cptr"));
    }

    @Test
    public void effectNamesComeFromTheInterpreterAndChoosingOneRestartsThePreview() {
        openShareScreen();
        // Controls are enabled and the effect progress is hidden before the preview starts.
        assertTrue(share.findViewById(R.id.btnShare).isEnabled());
        assertEquals(View.GONE, share.pbEffectProgress.getVisibility());
        showPreview();

        ImageView third = share.rvEffectPicker.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ivEffectAnim);
        // The third effect's animation is already running in the list.
        assertTrue(((AnimationDrawable) third.getBackground()).isRunning());
        // Choosing position 2 stores index 2 in the project and reloads the preview, which shows
        // progress until the new project's first frame.
        share.rvEffectPicker.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2, share.sxDirectorInput.project.effect);
        assertEquals(View.VISIBLE, share.lPreview.findViewById(android.R.id.progress).getVisibility());
        AppRun.waitUntil(() -> share.lPreview.findViewById(android.R.id.progress).getVisibility() == View.GONE);
    }

    @Test
    public void colourPickerSetsTheProjectColour() {
        openShareScreen();
        String first = share.sxDirectorInput.project.color;
        boolean known = false;
        // The starting colour must be one of the first seven entries of COLORS; the assertion
        // message shows it if not.
        for (int i = 0; i < 7; i++) {
            known |= SXLegendProject.COLORS[i].name.equals(first);
        }
        assertTrue(first, known);
        // Position 3 in the picker maps to COLORS[3].
        share.rvLegendColorPicker.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(SXLegendProject.COLORS[3].name, share.sxDirectorInput.project.color);
    }

    private DialogFragment openSettings() {
        // The settings dialog is a DialogFragment added with the tag tune.
        share.findViewById(R.id.btnTune).performClick();
        AppRun.idle(100);
        return (DialogFragment) share.getSupportFragmentManager().findFragmentByTag("tune");
    }

    @Test
    public void settingsSaveTheRatioAndQualityAndReloadThePreview() {
        openShareScreen();
        showPreview();
        DialogFragment settings = openSettings();
        // Chooses the large ratio and 720p, then confirms with the positive button.
        settings.getDialog().findViewById(R.id.rbLarge).performClick();
        settings.getDialog().findViewById(R.id.rb720p).performClick();
        ((android.app.AlertDialog) settings.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);

        ExportPreferencesHelper preferences = new ExportPreferencesHelper(app());
        assertEquals("large", preferences.getAspectRatio());
        assertEquals(720, preferences.getQuality());
        assertEquals("large", share.sxDirectorInput.parameters.aspect_ratio);
        AppRun.idle(100);
        // The preview is resized to the large ratio: 16/9 is about 1.778, allowed 0.02 either way.
        assertEquals(16 / 9.0, share.lPreview.getWidth() / (double) share.lPreview.getHeight(), 0.02);
    }

    @Test
    public void instaQualityChoosesTheVariantAndTheVideoOnlyHint() {
        openShareScreen();
        DialogFragment settings = openSettings();
        View dialog = settings.getDialog().getWindow().getDecorView();
        // No positive button is pressed here, so each radio click must write the preferences at
        // once, and every step below reads them straight back.
        dialog.findViewById(R.id.rbInsta).performClick();
        ExportPreferencesHelper preferences = new ExportPreferencesHelper(app());
        // The checked 512 button now stands for the horizontal variant.
        assertEquals(share.getString(R.string.horizontal), ((RadioButton) dialog.findViewById(R.id.rb512p)).getText());
        assertEquals("horizontal", preferences.getAspectRatio());
        assertEquals(566, preferences.getQuality());

        // Under this quality, 720p means vertical at 1350 and shows the video-only hint; 1080p
        // means stories at 1920.
        dialog.findViewById(R.id.rb720p).performClick();
        assertEquals("vertical", preferences.getAspectRatio());
        assertEquals(1350, preferences.getQuality());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvVideoExportOnly).getVisibility());
        dialog.findViewById(R.id.rb512p).performClick();
        assertEquals("horizontal", preferences.getAspectRatio());
        dialog.findViewById(R.id.rb1080p).performClick();
        assertEquals("stories", preferences.getAspectRatio());
        assertEquals(1920, preferences.getQuality());

        // Switching to square turns the same buttons back into plain sizes, 1080 and then 512, and
        // hides the hint again.
        dialog.findViewById(R.id.rbSquare).performClick();
        assertEquals("square", preferences.getAspectRatio());
        assertEquals(1080, preferences.getQuality());
        dialog.findViewById(R.id.rb512p).performClick();
        assertEquals(512, preferences.getQuality());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tvVideoExportOnly).getVisibility());
        // Choosing this quality again restores the horizontal variant.
        dialog.findViewById(R.id.rbInsta).performClick();
        assertEquals("horizontal", preferences.getAspectRatio());
    }

    @Test
    public void saveAsGifWritesTheFileCopiesItAndOffersToViewIt() throws Exception {
        openShareScreen();
        // An app for viewing GIFs is registered, so the snackbar action has a target.
        AppRun.installAppFor(Intent.ACTION_VIEW, "image/gif");
        chooseFromMenu(R.id.btnSaveToFile, R.id.save_to_gif);
        // The circular progress shows as soon as the menu item is chosen.
        assertEquals(View.VISIBLE, share.lCircularProgress.getVisibility());
        // Runs the ExportService the menu started.
        AppRun.runService(ExportService.class);

        File[] exported = new File(LegendConfig.getLegendsStorage(app())).listFiles();
        // Exactly one export file must exist: a 512x512 GIF named LEGEND_ with eight digits, an
        // underscore and six digits.
        assertEquals(1, exported.length);
        assertTrue(exported[0].getName().matches("LEGEND_\\d{8}_\\d{6}\\.gif"));
        assertEquals("gif,video,512,512", AppRun.probe(exported[0]));
        // A copy of the same length goes to the external folder, and a media-scanner broadcast
        // must name that copy.
        File copy = new File(LegendConfig.EXTERNAL_DIRECTORY_PATH, exported[0].getName());
        assertEquals(exported[0].length(), copy.length());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(copy).equals(i.getData())));
        // The finished notification offers to view the file.
        assertEquals(share.getString(R.string.notif_export_finished_view), AppRun.text(finishedNotification()));
        // Its channel lets it show.
        assertTrue(app().getSystemService(android.app.NotificationManager.class)
                .getNotificationChannel(finishedNotification().getChannelId()).getImportance() > android.app.NotificationManager.IMPORTANCE_NONE);
        assertEquals(View.INVISIBLE, share.lCircularProgress.getVisibility());

        TextView snackbar = share.findViewById(com.google.android.material.R.id.snackbar_text);
        // The snackbar reports the format and size; its action opens the GIF for viewing through a
        // readable content Uri.
        assertEquals(share.getString(R.string.export_finished, "gif", 512), snackbar.getText().toString());
        share.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent view = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/gif", view.getType());
        assertEquals(exported[0].length(), app().getContentResolver().openInputStream(view.getData()).readAllBytes().length);
    }

    @Test
    public void shareAsMp4ExportsAtTheChosenSizeAndSendsAChooser() throws Exception {
        ExportPreferencesHelper preferences = new ExportPreferencesHelper(app());
        // Preferences are written before the screen opens, so it starts with them.
        preferences.setAspectRatio("large");
        preferences.setQuality(720);
        openShareScreen();
        AppRun.installAppFor(Intent.ACTION_SEND, "video/mp4");
        chooseFromMenu(R.id.btnShare, R.id.share_mp4);
        AppRun.runService(ExportService.class);

        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        // The receiving app gets read access to the Uri, which comes from the app's file provider
        // authority.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elmeno.legend.files", stream.getAuthority());
        File exported = new File(LegendConfig.getLegendsStorage(app()), stream.getLastPathSegment());
        // Large at 720 exports 1280x720: a 16:9 frame 720 pixels high is 720 * 16 / 9 = 1280 wide.
        assertEquals("h264,video,1280,720", AppRun.probe(exported));
        // The chooser replaces the finished notification.
        assertNull(finishedNotification());
    }

    @Test
    public void shareAsGifSendsAGifChooser() throws Exception {
        openShareScreen();
        AppRun.installAppFor(Intent.ACTION_SEND, "image/gif");
        chooseFromMenu(R.id.btnShare, R.id.share_gif);
        AppRun.runService(ExportService.class);
        // The send intent is wrapped as in the MP4 case, here with the GIF type and a stream.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void messengerShareExportsAGifForMessenger() {
        openShareScreen();
        // This button also exports through ExportService before the handoff.
        share.findViewById(R.id.btnShareMessenger).performClick();
        AppRun.runService(ExportService.class);
        // Without Messenger on the phone, the SDK opens its store page.
        Intent started = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getDataString(), started.getDataString().contains("com.facebook.orca"));
    }

    @Test
    public void replyFlowSendsTheGifBackToTheEditor() {
        // The reply launch hides the general share button, leaving only the reply path.
        openShareScreen(AppRun.messengerReply());
        assertEquals(View.INVISIBLE, share.findViewById(R.id.btnShare).getVisibility());
        share.findViewById(R.id.btnShareMessenger).performClick();
        AppRun.runService(ExportService.class);
        // In the reply flow the GIF goes back to the caller as the screen's result, with a content
        // Uri, and the screen finishes.
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        Intent result = shadowOf(share).getResultIntent();
        assertEquals("image/gif", result.getType());
        assertEquals("com.elmeno.legend.files", result.getData().getAuthority());
    }

    @Test
    public void cancelOrBackStopsTheExportAndNothingIsReported() throws Exception {
        openShareScreen();
        chooseFromMenu(R.id.btnSaveToFile, R.id.save_to_mp4);
        // Built and started by hand, so the export is still in progress when cancel is pressed.
        ServiceController<ExportService> service = Robolectric.buildService(ExportService.class,
                AppRun.startedService(ExportService.class)).create().startCommand(0, 1);
        assertTrue(ExportService.isRunning);
        AppRun.idle(100);
        RunApp.screenshot(share, "share-export.png");
        // Cancel must stop the service; destroy then ends its lifecycle, after which isRunning
        // must be false.
        share.findViewById(R.id.btnCancelExport).performClick();
        assertEquals(ExportService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(ExportService.isRunning);
        assertEquals(View.INVISIBLE, share.lCircularProgress.getVisibility());
        // Shown at once while a hide still runs, the controls stay shown.
        share.lShareControls.hideControls(true);
        share.lShareControls.showControls(false);
        AppRun.idle(1000);
        assertEquals(View.VISIBLE, share.findViewById(R.id.btnSaveToFile).getVisibility());
        // Three real seconds pass and the looper idles, so a late finish report would have had
        // time to show; none may.
        Thread.sleep(3000);
        AppRun.idle(100);
        assertNull(finishedNotification());
        assertNull(share.findViewById(com.google.android.material.R.id.snackbar_text));

        AppRun.idle(1000);
        // The second export is stopped with back instead: the screen stays open while the service
        // is stopped.
        chooseFromMenu(R.id.btnSaveToFile, R.id.save_to_gif);
        service = Robolectric.buildService(ExportService.class, AppRun.startedService(ExportService.class))
                .create().startCommand(0, 1);
        share.onBackPressed();
        assertFalse(share.isFinishing());
        assertNotNull(shadowOf(app()).getNextStoppedService());
        service.destroy();
    }

    @Test
    public void anEngineErrorShowsAToastAndTheFailedNotification() throws Exception {
        openShareScreen();
        // Three bytes are not a decodable image, so the engine fails the export.
        File broken = new File(LegendConfig.getAppCache(app()), "broken.jpg");
        java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3});
        share.sxDirectorInput.project.setupLegendForImage(broken.getPath());
        chooseFromMenu(R.id.btnSaveToFile, R.id.save_to_gif);
        AppRun.runService(ExportService.class);
        // The failure shows both as a toast and in the notification, and the progress is hidden.
        assertEquals(share.getString(R.string.notif_export_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(share.getString(R.string.notif_export_failed), AppRun.text(finishedNotification()));
        assertEquals(View.INVISIBLE, share.lCircularProgress.getVisibility());
    }

    @Test
    public void musicExportsAnMp4ThenThePickedAudioGoesToTheMusicScreen() throws Exception {
        openShareScreen();
        // Adding music first exports an MP4, then asks for any audio file.
        share.findViewById(R.id.btnAddMusic).performClick();
        AppRun.runService(ExportService.class);
        Intent pick = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());

        File audio = AppRun.ffmpeg(new File(app().getCacheDir(), "song.m4a"), "-f", "lavfi", "-i", "sine=d=2");
        // The picked file's path and the exported video's path go on to the music screen; the
        // video must be the 512x512 H.264 export.
        shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
        Intent music = shadowOf(share).getNextStartedActivity();
        assertEquals(AddAudioActivity.class.getName(), music.getComponent().getClassName());
        assertEquals(audio.getPath(), music.getStringExtra(share.getString(R.string.audioPath)));
        File video = new File(music.getStringExtra(share.getString(R.string.filePath)));
        assertTrue(video.getName().endsWith(".mp4"));
        assertEquals("h264,video,512,512", AppRun.probe(video));
    }
}
