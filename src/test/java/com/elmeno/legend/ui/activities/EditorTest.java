/*
 * Robolectric tests that drive the main editor activity through its user flows: first start,
 * permission denial, typing and saving the legend text, the toolbelt of side buttons, picking,
 * capturing, cropping and deleting a background image, store and web links, feedback mail, the
 * reply flow and the shape of the legend square. Tests launch MainActivity through start(), which
 * grants permissions before AppRun.launch, then read state through the activity's fields and its
 * SXLegendProject. Results from other screens are played back with receiveResult, and started
 * intents are read with getNextStartedActivity, so only uCrop actually runs.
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
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elmeno.legend.AppRun;
import com.elmeno.legend.LegendConfig;
import com.elmeno.legend.R;
import com.elmeno.legend.RunApp;
import com.elmeno.legend.helpers.ExportPreferencesHelper;
import com.meltatia.androidbridge.SXAndroidBridge;
import com.meltatia.androidbridge.models.SXDirectorInput;
import com.meltatia.androidbridge.models.SXLegendProject;
import com.meltatia.androidbridge.models.SXProject;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /**
     * Kept so tests can pause, resume, stop and recreate the editor; activity has to be fetched
     * again after a recreate, because the controller then holds a new instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        AppRun.newProcess();
    }

    private void start(Intent intent) {
        // Permissions are granted before launch; the denial test skips this call and sees the
        // editor left without its quote.
        AppRun.grantPermissions();
        controller = AppRun.launch(MainActivity.class, intent);
        activity = controller.get();
    }

    private void start() {
        // The launcher intent gives the same start as opening the app from the home screen.
        start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    private SXLegendProject project() {
        // The project being edited lives in the director input, so text and media checks read it
        // from there.
        return activity.sxDirectorInput.project;
    }

    private List<String> quotes() {
        return Arrays.asList(activity.getResources().getStringArray(R.array.quotes));
    }

    private void openToolbelt() {
        activity.findViewById(R.id.btnFabToggleToolbelt).performClick();
        // One second lets the opening animation finish before isOpened is checked.
        AppRun.idle(1000);
        assertTrue(activity.lToolbelt.isOpened());
    }

    @Test
    public void startInstallsTheLibraryAndShowsARandomQuote() {
        start();
        // The application was created before the test could leave a legacy cache behind.
        File legacyTemp = new File(LegendConfig.EXTERNAL_DIRECTORY_PATH, "temp");
        assertTrue(new File(legacyTemp, "old").mkdirs());
        // removeLegacyCache is called by name through reflection, after the folder exists, since
        // the app's own start ran before the test could make it.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(app(), "removeLegacyCache");

        assertTrue(SXAndroidBridge.isInstalled);
        assertTrue(new File(SXAndroidBridge.LIB_DATA_INSTALL_PATH, "effects/names.json").isFile());
        assertTrue(SXAndroidBridge.LIB_DATA_INSTALL_PATH.endsWith("data_" + 1070204 + File.separator));
        assertTrue(new File(SXAndroidBridge.LIB_ROOT_PATH, ".nomedia").exists());
        // The folder disappears some time after the call, so the test polls until it is gone.
        AppRun.waitUntil(() -> !legacyTemp.exists());

        String text = activity.etLegendText.getText().toString();
        // The starting text is one of R.array.quotes, copied into the project, and the status line
        // shows its length in characters.
        assertTrue(quotes().contains(text));
        assertEquals(text, project().getLegendText());
        assertEquals(String.valueOf(text.length()), activity.tvStatusText.getText().toString());
        assertNotNull(activity.etLegendText.getTypeface());
    }

    @Test
    public void deniedPermissionsAreNamedInAToast() {
        // Launched without AppRun.grantPermissions, so the permission request ends in a denial and
        // a toast.
        controller = AppRun.launch(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.startsWith("Denied:"));
        assertTrue(toast, toast.contains("android.permission.CAMERA"));
        // Nothing was set up: no quote, and the toolbelt has no listener.
        assertEquals("", controller.get().etLegendText.getText().toString());
    }

    @Test
    public void legendTextIsCountedSavedOnPauseAndBlankTextFallsBack() {
        start();
        activity.etLegendText.setText("Hello legend");
        // Hello legend is 12 characters, and the count follows the text as it changes, before any
        // pause.
        assertEquals("12", activity.tvStatusText.getText().toString());
        controller.pause();
        assertEquals("Hello legend", project().getLegendText());
        controller.resume();

        // Blank text is not saved on pause: the field and the project both fall back to the last
        // saved text.
        activity.etLegendText.setText("   ");
        controller.pause();
        assertEquals("Hello legend", activity.etLegendText.getText().toString());
        assertEquals("Hello legend", project().getLegendText());
    }

    @Test
    public void restoreKeepsUserText() {
        start();
        activity.etLegendText.setText("My own words");
        // Pausing stores the text in the project, as the test above shows; after the rebuild the
        // field must show it again.
        controller.pause();
        controller.recreate();
        activity = controller.get();
        assertEquals("My own words", activity.etLegendText.getText().toString());
    }

    @Test
    public void toolbeltOpensClosesAndStartsTheShareScreen() throws Exception {
        start();
        openToolbelt();
        RunApp.screenshot(activity, "editor-toolbelt.png");
        int[] sideButtons = {R.id.btnFabPickMedia, R.id.btnFabCapturePhoto, R.id.btnFabSearch, R.id.btnFabDeleteMedia};
        // Positions after the animated open, kept as the target that an instant open must reach.
        float[] opened = new float[sideButtons.length];
        for (int i = 0; i < sideButtons.length; i++) {
            opened[i] = activity.findViewById(sideButtons[i]).getTranslationX();
        }
        // A tap on the root layout closes the toolbelt.
        activity.lRoot.performClick();
        AppRun.idle(1000);
        assertFalse(activity.lToolbelt.isOpened());

        // Opened without animation, the side buttons stand where the animation leaves them.
        activity.lToolbelt.openToolbelt(false);
        for (int i = 0; i < sideButtons.length; i++) {
            View button = activity.findViewById(sideButtons[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(1f, button.getAlpha(), 0);
            assertEquals(opened[i], button.getTranslationX(), 0.5f);
        }
        activity.lRoot.performClick();
        AppRun.idle(1000);

        openToolbelt();
        // Back with the toolbelt open only closes it; the activity keeps running.
        activity.onBackPressed();
        AppRun.idle(1000);
        assertFalse(activity.lToolbelt.isOpened());
        assertFalse(activity.isFinishing());

        openToolbelt();
        activity.etLegendText.setText("Off we go");
        // With the toolbelt already open, the toggle moves on to the share screen, passing the
        // project with the text typed just before.
        activity.findViewById(R.id.btnFabToggleToolbelt).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        SXDirectorInput<SXLegendProject> input = next.getParcelableExtra(BaseActivity.EXTRA_DIRECTOR_INPUT);
        assertEquals("Off we go", input.project.getLegendText());
    }

    @Test
    public void pickedImageIsCroppedAndShownAsTheBackground() throws Exception {
        start();
        String text = activity.etLegendText.getText().toString();
        openToolbelt();
        activity.findViewById(R.id.btnFabPickMedia).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real pick request in EXTRA_INTENT, which is where the action and
        // type are read.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File picked = AppRun.ffmpeg(new File(app().getCacheDir(), "picked.jpg"),
                "-f", "lavfi", "-i", "color=c=red:s=120x80", "-frames:v", "1");
        // The picked 120x80 red JPEG comes back as a file URI; the editor answers by starting
        // uCrop, which AppRun.follow brings up and crop() completes.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropResult = crop(AppRun.follow(activity, UCropActivity.class));

        // The crop result is delivered as if from UCropActivity; after it the media path names a
        // real file, the first part is an image and the legend text is unchanged.
        shadowOf(activity).receiveResult(new Intent(activity, UCropActivity.class), Activity.RESULT_OK, cropResult);
        String media = project().getMediaFilePath();
        assertTrue(new File(media).isFile());
        assertTrue(project().getProjectContent().videoParts.get(0).isImage());
        assertEquals(text, project().getLegendText());
        // The background drawable appears after the project is updated, so it is polled.
        AppRun.waitUntil(() -> activity.ivLegendMedia.getDrawable() != null);
    }

    /** Plays the user's part in uCrop: taps its crop button once the image is loaded. */
    private Intent crop(ActivityController<UCropActivity> crop) {
        UCropActivity cropActivity = crop.get();
        // The crop button only works once the crop view holds its image, hence the wait for both
        // the view and its drawable.
        AppRun.waitUntil(() -> cropActivity.findViewById(com.yalantis.ucrop.R.id.image_view_crop) != null
                && ((com.yalantis.ucrop.view.GestureCropImageView)
                cropActivity.findViewById(com.yalantis.ucrop.R.id.image_view_crop)).getDrawable() != null);
        shadowOf(cropActivity).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        // The crop activity finishes only after its result is set, so finishing is the signal to
        // read the result.
        AppRun.waitUntil(cropActivity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropActivity).getResultCode());
        return shadowOf(cropActivity).getResultIntent();
    }

    @Test
    public void aPickWithoutDataOrACropErrorShowsAToast() {
        start();
        openToolbelt();
        activity.findViewById(R.id.btnFabPickMedia).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // An OK result without a data URI is rejected with a toast, and no crop screen is started.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(activity.getString(R.string.error_background_pick), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowToast.reset();
        // A crop error reaches the same toast, and the first part stays text because no media was
        // set.
        activity.onActivityResult(UCrop.REQUEST_CROP, UCrop.RESULT_ERROR,
                new Intent().putExtra(UCrop.EXTRA_ERROR, new IllegalStateException("no crop")));
        assertEquals(activity.getString(R.string.error_background_pick), ShadowToast.getTextOfLatestToast());
        assertTrue(project().getProjectContent().videoParts.get(0).isText());
    }

    @Test
    public void capturedPhotoGoesToTheMediaStoreAndToTheCrop() throws Exception {
        // The ratio is stored before start, so the editor reads 16:9 from preferences when it
        // launches.
        new ExportPreferencesHelper(app()).setAspectRatio(SXDirectorInput.ASPECT_RATIO_16_9);
        start();
        openToolbelt();
        activity.findViewById(R.id.btnFabCapturePhoto).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content URI from the app's own file provider authority, not a raw
        // file path.
        assertEquals("com.elmeno.legend.files", output.getAuthority());
        // The phone recreates the editor while the camera app is in front.
        controller.recreate();
        activity = controller.get();

        // The camera app writes the photo through the content URI it was given.
        File photo = AppRun.ffmpeg(new File(app().getCacheDir(), "photo.jpg"),
                "-f", "lavfi", "-i", "color=c=blue:s=64x64", "-frames:v", "1");
        try (java.io.OutputStream out = app().getContentResolver().openOutputStream(output)) {
            out.write(java.nio.file.Files.readAllBytes(photo.toPath()));
        }
        // The camera returns no data, so the editor must still know the output URI after the
        // recreate above.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // A media scanner broadcast for the same URI asks the system to index the new photo.
        Intent scan = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(output, scan.getData());
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(output, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // The crop keeps the editor's 16:9 frame.
        assertEquals(16f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(9f, crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
    }

    @Test
    public void deleteMediaRemovesTheFileAndGoesBackToText() throws Exception {
        start();
        // A real file in the app cache, so its removal can be seen on disk.
        File media = new File(LegendConfig.getAppCache(activity), "media.jpg");
        assertTrue(media.createNewFile());
        project().setupLegendForImage(media.getPath());
        openToolbelt();
        activity.findViewById(R.id.btnFabDeleteMedia).performClick();
        assertFalse(media.exists());
        // After the delete, the first part is text again, has no url and holds a fresh quote.
        SXProject.ProjectContent.VideoPart part = project().getProjectContent().videoParts.get(0);
        assertEquals(SXProject.MEDIA_TYPE_TEXT, part.type);
        assertNull(part.url);
        assertTrue(quotes().contains(part.getText()));
    }

    /** A browser on the phone that opens the page. */
    private static void installBrowserFor(Uri page) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Makes the page's ACTION_VIEW intent resolvable, which matters once checkActivities(true)
        // makes starts without a handler fail.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
    }

    @Test
    public void searchOpensTheStorePageOrElseTheWebPage() {
        start();
        openToolbelt();
        activity.findViewById(R.id.btnFabSearch).performClick();
        // Robolectric does not check for a handler by default, so the market link is started as it
        // is.
        assertEquals(Uri.parse("market://details?id=com.elmeno.legend"), shadowOf(activity).getNextStartedActivity().getData());

        // Without a store app the web page is opened.
        shadowOf(app()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.elmeno.legend"));
        installBrowserFor(web.getData());
        AppRun.idle(10);
        activity.findViewById(R.id.btnFabSearch).performClick();
        // With no handler for market links, the editor falls back to the http store page that the
        // browser opens.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void feedbackIsMailedWithDeviceDetailsUnlessEmpty() {
        start();
        // Negative is the send button here; with an empty field, pressing it starts nothing.
        activity.btnFeedback.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle(10);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.btnFeedback.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etFeedback)).setText("Love it");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle(10);
        // The mail sits inside a chooser; its body begins with the user's text and then adds build
        // details.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.mail_feedback_recipient), mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Love it") && body.contains("1.7.2.677-b1cbe6a"));
    }

    @Test
    public void messengerReplyFlowSendsTheSharedFileBack() {
        // AppRun.messengerReply gives the launch intent of the reply flow, in which the step back
        // button is shown.
        start(AppRun.messengerReply());
        assertEquals(View.VISIBLE, activity.btnStepBack.getVisibility());
        openToolbelt();
        activity.findViewById(R.id.btnFabToggleToolbelt).performClick();
        // The share screen is started for a result, with the reply request code and the reply flag
        // set.
        ShadowActivityResult started = new ShadowActivityResult(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(BaseActivity.REQUEST_CODE_BACK_TO_FB_MESSENGER, started.requestCode);
        assertTrue(started.intent.getBooleanExtra(BaseActivity.EXTRA_IS_FB_REPLY_FLOW, false));

        Uri shared = Uri.parse("content://com.elmeno.legend.files/legends/LEGEND.gif");
        // A shared GIF coming back finishes the editor with RESULT_OK, the same URI and the thread
        // token thread-1.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setDataAndType(shared, "image/gif"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(shared, shadowOf(activity).getResultIntent().getData());
        assertEquals("thread-1", shadowOf(activity).getResultIntent().getStringExtra(BaseActivity.EXTRA_FB_THREAD_TOKEN));
    }

    /**
     * Copies the intent and request code out of Robolectric's IntentForResult for shorter access.
     */
    private static final class ShadowActivityResult {
        final Intent intent;
        final int requestCode;

        ShadowActivityResult(org.robolectric.shadows.ShadowActivity.IntentForResult result) {
            intent = result.intent;
            requestCode = result.requestCode;
        }
    }

    @Test
    public void largeAspectRatioChosenElsewhereMakesTheSquareSixteenByNineOnReturn() {
        start();
        AppRun.idle(100);
        // At first the square is as tall as it is wide.
        int width = activity.lLegendSquare.getWidth();
        assertTrue(width > 0);
        assertEquals(width, activity.lLegendSquare.getHeight());

        controller.pause().stop();
        // The ratio changes while the editor is stopped, as another screen would change it, and
        // the square picks it up on return.
        new ExportPreferencesHelper(app()).setAspectRatio(SXDirectorInput.ASPECT_RATIO_16_9);
        controller.restart().start().resume();
        AppRun.idle(100);
        assertEquals(width, activity.lLegendSquare.getWidth());
        // Height is width times 9/16: a width of 1080 gives 607.5, so a tolerance of 1 allows for
        // rounding.
        assertEquals(width * 9 / 16.0, activity.lLegendSquare.getHeight(), 1);

        // Measured with no height given, the height still follows the width.
        activity.lLegendSquare.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0);
        assertEquals(width * 9 / 16.0, activity.lLegendSquare.getMeasuredHeight(), 1);
    }

    @Test
    public void rateDialogShowsAfterEnoughLaunchesAndOpensTheStore() {
        // Six stored launches are enough for the rate dialog to show during this start.
        app().getSharedPreferences("rate_this_app", 0).edit().putInt("launch_times", 6).apply();
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(10);
        assertEquals(Uri.parse("market://details?id=com.elmeno.legend"), shadowOf(activity).getNextStartedActivity().getData());
        // Accepting opens the store page and stores opt_out as true.
        assertTrue(app().getSharedPreferences("rate_this_app", 0).getBoolean("opt_out", false));
    }

    @Test
    public void linkButtonsOpenTheirPages() {
        start();
        // From here, starts fail without a handler, so each page gets a browser first.
        shadowOf(app()).checkActivities(true);
        for (String page : new String[]{"http://instagram.com/example_account", "https://twitter.com/example_account",
                "https://play.google.com/store/apps/details?id=com.elmeno.legendpro"}) {
            installBrowserFor(Uri.parse(page));
        }
        android.view.ViewGroup links = activity.findViewById(R.id.lLinks);
        // The link children open their pages in layout order.
        links.getChildAt(0).performClick();
        assertEquals("http://instagram.com/example_account", shadowOf(activity).getNextStartedActivity().getDataString());
        links.getChildAt(1).performClick();
        assertEquals("https://twitter.com/example_account", shadowOf(activity).getNextStartedActivity().getDataString());
        links.getChildAt(2).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.elmeno.legendpro",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
