package com.elmeno.legend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elmeno.legend.events.ExportBus;
import com.elmeno.legend.helpers.ExportPreferencesHelper;
import com.elmeno.legend.services.ExportService;
import com.elmeno.legend.ui.notifications.ExportNotification;
import com.meltatia.androidbridge.SXAndroidBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as the phone would: a fresh process, the user's answer to the permission dialog,
 * activities started from the intents the app sends, and time passing on the main thread.
 */
public final class AppRun {

    public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private AppRun() {
    }

    /**
     * Robolectric keeps the app's classes between tests; a new process would start with their
     * static state as the first commit declares it.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(SXAndroidBridge.class, "isInstalled", false);
        ReflectionHelpers.setStaticField(SXAndroidBridge.class, "installCallbacks", new ArrayList<>());
        ReflectionHelpers.setStaticField(LegendConfig.class, "cachePath", null);
        ReflectionHelpers.setStaticField(ExportPreferencesHelper.class, "quality", 0);
        ReflectionHelpers.setStaticField(ExportPreferencesHelper.class, "aspectRatio", null);
        ReflectionHelpers.setStaticField(ExportNotification.class, "notificationBuilder", null);
        ExportService.isRunning = false;
        org.robolectric.shadows.ShadowChoreographer.setPostFrameCallbackDelay(0);
        // ButterKnife re-enables clicks from a task on the main looper, which a finished test drops.
        ReflectionHelpers.setStaticField(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        Map<?, ?> handlers = ReflectionHelpers.getField(ExportBus.getInstance(), "handlersByType");
        handlers.clear();
        // FileProvider caches its roots, which lie in this test's own folders.
        Map<?, ?> fileProviderRoots = ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache");
        fileProviderRoots.clear();
        ReflectionHelpers.setStaticField(com.squareup.picasso.Picasso.class, "singleton", null);
        PhoneProcess.start();
    }

    /** Another app on the phone that handles the action for the type, e.g. a viewer or a share target. */
    public static void installAppFor(String action, String mimeType) throws Exception {
        android.content.ComponentName component = new android.content.ComponentName("other.app." + action, "Handler");
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The intent of the last service of that class the app started. */
    public static Intent startedService(Class<?> serviceClass) {
        Intent intent;
        do {
            // (the Facebook SDK asks for Google services too)
            intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                throw new AssertionError("expected " + serviceClass.getSimpleName() + " to be started");
            }
        } while (intent.getComponent() == null || !serviceClass.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Plays the system's part for a service the app started: runs it until it stops itself. */
    public static <T extends android.app.Service> T runService(Class<T> serviceClass) {
        Intent intent = startedService(serviceClass);
        org.robolectric.android.controller.ServiceController<T> service =
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        return service.get();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    /** Starts the launcher activity with the given intent's action and extras, if any. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        waitUntil(() -> SXAndroidBridge.isInstalled);
        return controller;
    }

    /** Starts the activity that the given one started last, from the very intent it sent. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> activityClass) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !activityClass.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + activityClass.getSimpleName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(activityClass, next).setup();
    }

    /** Lets the main thread run, as time passes, until the condition holds (or fails after 60 s). */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the machine's ffmpeg, as a camera, a gallery or a music app would make the file. */
    public static java.io.File ffmpeg(java.io.File out, String... args) throws Exception {
        java.util.List<String> command = new ArrayList<>(java.util.Arrays.asList("ffmpeg", "-y", "-v", "error"));
        command.addAll(java.util.Arrays.asList(args));
        command.add(out.getAbsolutePath());
        out.getParentFile().mkdirs();
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new AssertionError("ffmpeg failed for " + out);
        }
        return out;
    }

    /** Width, height and codec of the first video stream, and whether there is an audio stream. */
    public static String probe(java.io.File file) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,codec_name,width,height", "-of", "csv=p=0", file.getAbsolutePath()).start();
        String out = new String(process.getInputStream().readAllBytes()).trim().replace('\n', ';');
        process.waitFor();
        return out;
    }

    /**
     * The display's vsync comes every 16 ms: Robolectric's default of 0 never lets time pass while
     * a view keeps asking for frames, as the preview does.
     */
    public static void vsyncEvery16Ms() {
        org.robolectric.shadows.ShadowChoreographer.setPostFrameCallbackDelay(16);
    }

    /** Messenger starts the app so, for a reply in one of its threads. */
    public static Intent messengerReply() {
        android.os.Bundle extras = new android.os.Bundle();
        extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-1");
        android.os.Bundle appLink = new android.os.Bundle();
        appLink.putBundle("extras", extras);
        return new Intent(Intent.ACTION_PICK).setClassName(app(), "com.elmeno.legend.ui.activities.MainActivity")
                .addCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314").putExtra("al_applink_data", appLink);
    }

    /** The notification the app shows under that id, or null. */
    public static android.app.Notification notification(int id) {
        return shadowOf(app().getSystemService(android.app.NotificationManager.class)).getNotification(id);
    }

    public static String text(android.app.Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
