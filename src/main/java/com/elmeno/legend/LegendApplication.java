/*
 * Application start-up. It sets up crash reporting first, then starts deleting a leftover temp
 * folder on a background thread. After that it initialises the SX bridge library and the Facebook
 * SDK.
 */
package com.elmeno.legend;

import android.app.Application;

import com.elmeno.legend.utils.FileUtils;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.meltatia.androidbridge.SXAndroidBridge;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class LegendApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        //Crash reporting
        Fabric.with(this, new Crashlytics());

        // Runs on its own thread, so deleting files never blocks onCreate, and the library setup
        // below does not wait for it to finish.
        removeLegacyCache();

        initSXLibrary();

        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    private void removeLegacyCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The target is the temp folder inside the external Legend directory, for example
                // <external storage>/Legend/temp.
                FileUtils.deleteRecursive(new File(LegendConfig.EXTERNAL_DIRECTORY_PATH + File.separator + "temp"));
            }
        }).start();
    }

    private void initSXLibrary() {
        SXAndroidBridge.initLibrary(getApplicationContext(), SXAndroidBridge.INSTALL_INTERNAL, false);
    }

}
