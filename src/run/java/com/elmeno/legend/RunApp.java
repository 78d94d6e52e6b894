package com.elmeno.legend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.meltatia.androidbridge.SXAndroidBridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app under Robolectric, as its host: the run plays the phone's part only. It creates
 * the manifest's content providers and keeps the public folders in the external storage
 * (PhoneProcess, as the tests do), grants the permissions the app asks for (a user tapping
 * Allow), starts the manifest's launcher activity (LegendApplication runs first), waits until the
 * bridge library reports installed, writes a screenshot to target/run-app.png and prints the
 * legend text shown.
 *
 *   mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        PhoneProcess.start();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(AppRun.PERMISSIONS);
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        long deadline = System.currentTimeMillis() + 20000;
        while (!SXAndroidBridge.isInstalled && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        EditText legend = activity.findViewById(R.id.etLegendText);
        System.out.println("RUN started " + activity.getClass().getName() + ", library installed: "
                + SXAndroidBridge.isInstalled);
        System.out.println("RUN legend text: " + legend.getText());
        System.out.println("RUN screenshot: " + screenshot(activity, "run-app.png").getAbsolutePath());
    }

    /** Draws the activity's window into target/fileName, as a PNG. */
    public static File screenshot(Activity activity, String fileName) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", fileName);
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RunApp.class);
        result.getFailures().forEach(failure -> System.out.println("RUN failure: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
