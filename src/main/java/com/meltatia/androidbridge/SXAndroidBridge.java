/*
 * Loads the native libraries when the class is loaded, then initLibrary passes the app context and
 * log level to native code and computes the static data and cache paths. Library data is then
 * imported on a background thread, where the task cache path is set and a Python preload runs. On
 * success, work posted to the handler notifies the registered callbacks and sets isInstalled.
 * Callbacks registered through notifyWhenInstalled are held weakly and run once.
 * checkInitialization and uninstallLibrary both depend on the static paths being set or cleared.
 */
package com.meltatia.androidbridge;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.IntDef;

import com.meltatia.androidbridge.python.SXPythonInterpreter;
import com.meltatia.androidbridge.utils.LibDataUtils;

import timber.log.Timber;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SXAndroidBridge {

    /**
     * Each path stays null until initLibrary runs. All of them except FONT_PATH end with a
     * separator.
     */
    public static String LIB_ROOT_PATH;
    public static String LIB_CACHE_PATH;
    public static String PYTHON_PATH;
    public static String FONT_PATH;
    public static String BUNDLE_PATH;
    public static String LIB_DATA_INSTALL_PATH;

    public static final int INSTALL_INTERNAL = 0;
    public static final int INSTALL_EXTERNAL = 1;

    public static final String SHARED_LIBRARY_NAME = "sx-jni";

    public static final String LIB_DIR_NAME = "libsx_data";
    public static final String CACHE_DIR_NAME = "libsx_cache";
    public static final String DATA_ZIP_NAME = "libsx_data.zip";

    /**
     * A Handler made without a Looper binds to the looper of the thread that first loads this
     * class, so that thread must have one, for example the main thread. Otherwise the constructor
     * throws.
     */
    private static final Handler handler = new Handler();
    /**
     * Weak references avoid keeping the registrants alive. The list is set to null once the
     * callbacks have run.
     */
    private static List<WeakReference<InstallationCallback>> installCallbacks = new ArrayList<>();

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({INSTALL_INTERNAL, INSTALL_EXTERNAL})
    public @interface InstallMode {
    }

    /**
     * Becomes true on the handler's thread, right after the pending callbacks have run.
     */
    public static boolean isInstalled = false;

    public interface InstallationCallback {
        void onSXDataInstalled();
    }

    // ------------------------------------------------
    // Native methods
    //

    private static native void nativePipeSTDOutToLogcat();

    private static native void nativePipeSTDErrToLogcat();

    private static native void nativeSetPythonSharedPath(String pythonSharedDirPath);

    private static native void nativeSetApplicationContext(Context context);

    private static native void nativeSetTaskManagerCachePath(String cachePath);

    private static native void nativeSetLogLevel(int logLevel);

    // ------------------------------------------------
    // Init&Uninit methods
    //
    static {
        // The dependency libraries load before sx-jni, which holds the native methods declared
        // above.
        System.loadLibrary("fribidi");
        System.loadLibrary("avutil");
        System.loadLibrary("avcodec");
        System.loadLibrary("avformat");
        System.loadLibrary("avdevice");
        System.loadLibrary("swresample");
        System.loadLibrary("swscale");
        System.loadLibrary("avfilter");
        System.loadLibrary(SHARED_LIBRARY_NAME);
    }

    public static void initLibrary(Context context, @InstallMode int installMode, boolean forceInstall) {
        // The application context is stored in native code, so it outlives any activity passed in.
        Context appContext = context.getApplicationContext();
        nativeSetApplicationContext(appContext);
        nativeSetLogLevel(Log.VERBOSE);
        initLibPathsFromContext(appContext, installMode);
        // PYTHON_PATH is set only by initLibPathsFromContext, so that call must come first.
        nativeSetPythonSharedPath(PYTHON_PATH);
        // Returns at once; the data import finishes later on its own thread.
        manageLibraryData(appContext, forceInstall);
    }

    private static void initLibPathsFromContext(Context context, @InstallMode int installMode) {
        String rootPath;
        // Any mode other than INSTALL_INTERNAL picks external storage, with the package name
        // appended under the external files folder.
        if (installMode != INSTALL_INTERNAL) {
            rootPath = context.getExternalFilesDir(null) + File.separator + context.getPackageName();
            context.getExternalCacheDir().getAbsolutePath();
        } else {
            rootPath = context.getFilesDir().getAbsolutePath();
            context.getCacheDir().getAbsolutePath();
        }
        LIB_ROOT_PATH = rootPath + File.separator + LIB_DIR_NAME + File.separator;
        // For a root of /files and version code 42, this gives /files/libsx_data/data_42/. A new
        // version code therefore installs into a new folder.
        LIB_DATA_INSTALL_PATH = LIB_ROOT_PATH + "data_" + LibDataUtils.getAppVersionCode(context) + File.separator;
        LIB_CACHE_PATH = rootPath + File.separator + CACHE_DIR_NAME + File.separator;
        PYTHON_PATH = LIB_DATA_INSTALL_PATH;
        // Points to the platform's /system/fonts, with no trailing separator, whatever the install
        // mode.
        FONT_PATH = File.separator + "system" + File.separator + "fonts";
        BUNDLE_PATH = LIB_DATA_INSTALL_PATH;
    }

    private static void manageLibraryData(final Context context, final boolean forceInstall) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Steps run in order: import, task cache path, Python preload. If any of them
                    // throws, the error is only logged, the callbacks never run and isInstalled
                    // stays false.
                    LibDataUtils.importLibraryDataOnDevice(context, forceInstall);
                    nativeSetTaskManagerCachePath(LIB_CACHE_PATH + "tasks");
                    pythonPrefetch();
                    // Moves completion onto the handler's thread, so callbacks run there and not
                    // on this worker.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyInstallation();
                            isInstalled = true;
                            Timber.d("Successfully installed on %s", LIB_DATA_INSTALL_PATH);
                        }
                    });
                    Log.e("---PYINst", "---->Installed");
                } catch (final Throwable tr) {
                    Log.e("---PythonPre", String.valueOf(tr.getMessage()), tr);
                }
            }
        }).start();
    }

    public static void pythonPrefetch()
    {
        Log.e("---->","PreFetch");
        // Runs the function dummy_preload in module director.api.mobile with null arguments, so
        // the later calls find the module already loaded.
        SXPythonInterpreter.executeFunction("dummy_preload","director.api.mobile",null,null);
    }

    private void redirectStdoutToLogcat() {
        new Thread() {
            @Override
            public void run() {
                nativePipeSTDOutToLogcat();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                nativePipeSTDErrToLogcat();
            }
        }.start();
    }

    private static void notifyInstallation() {
        int i;
        // References whose callback has been collected are skipped.
        for (i = 0; i < installCallbacks.size(); i++) {
            InstallationCallback callback = installCallbacks.get(i).get();
            if (callback != null) {
                callback.onSXDataInstalled();
            }
        }
        installCallbacks.clear();
        // Later registrations do not reach this list, because isInstalled is set right after this
        // returns, on the same thread.
        installCallbacks = null;
    }

    public static void notifyWhenInstalled(InstallationCallback callback) {
        // Once installed, the callback runs at once on the caller's thread; otherwise it is
        // deferred to the handler's thread.
        if (isInstalled) {
            callback.onSXDataInstalled();
        } else {
            installCallbacks.add(new WeakReference<>(callback));
        }
    }

    public void uninstallLibrary() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LibDataUtils.deleteLibraryData();
                // The paths are cleared only after deletion finishes on the worker thread; from
                // then on checkInitialization throws.
                BUNDLE_PATH = null;
                FONT_PATH = null;
                LIB_CACHE_PATH = null;
                PYTHON_PATH = null;
                LIB_DATA_INSTALL_PATH = null;
                LIB_ROOT_PATH = null;
            }
        }).start();
    }

    public static void checkInitialization() {
        // LIB_ROOT_PATH serves as the marker: initLibrary sets it and uninstallLibrary clears it.
        if (LIB_ROOT_PATH == null) {
            throw new RuntimeException("SXAndroidBridge install path is null (Did you call initLibrary(...) ?)");
        }
    }
}
