/*
 * Runs an SXFileExporter as a foreground service and relays its results. startService packs the
 * director input, output path, format and quality into an intent; onCreate promotes the service to
 * the foreground with the export notification and sets isRunning, and onStartCommand unpacks the
 * extras and starts the exporter. The exporter reports back through progress, error and finished,
 * which post ExportBus events and update the notification; finished also copies the output to the
 * external directory. error, finished and a removed task all stop the service, and onDestroy
 * clears isRunning and cancels any exporter still held.
 */
package com.elmeno.legend.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elmeno.legend.BuildConfiguration;
import com.elmeno.legend.LegendConfig;
import com.elmeno.legend.events.ExportBus;
import com.elmeno.legend.ui.notifications.ExportNotification;
import com.elmeno.legend.utils.CommonUtils;
import com.elmeno.legend.utils.FileUtils;
import timber.log.Timber;
import com.meltatia.androidbridge.exporter.SXFileExporter;
import com.meltatia.androidbridge.models.SXDirectorInput;

import java.io.File;

public class ExportService extends Service implements SXFileExporter.Listener {

    private static final String EXTRA_EXPORT_QUALITY = "com.meltatia.androidbridge.extras.EXTRA_EXPORT_QUALITY";
    public static final String EXTRA_EXPORT_FORMAT = "com.meltatia.androidbridge.extras.EXPORT_FORMAT";
    public static final String EXTRA_DIRECTOR_INPUT = "com.elmeno.legend.extras.DIRECTOR_INPUT";
    public static final String EXTRA_EXPORT_PATH = "com.meltatia.androidbridge.extras.EXPORT_PATH";

    /**
     * Static, so other code can check it without binding; it is true from onCreate until
     * onDestroy.
     */
    public static boolean isRunning = false;

    private SXFileExporter sxFileExporter;

    public static void startService(@NonNull final Context context,
                                    @NonNull final SXDirectorInput directorInput, @NonNull final String exportPath,
                                    @NonNull final String format, int exportQuality) {

        final Intent intent = new Intent(context, ExportService.class);
        intent.putExtra(EXTRA_DIRECTOR_INPUT, directorInput);
        intent.putExtra(EXTRA_EXPORT_PATH, exportPath);
        intent.putExtra(EXTRA_EXPORT_FORMAT, format);
        intent.putExtra(EXTRA_EXPORT_QUALITY, exportQuality);
        // From Android O a service started this way must call startForeground soon after, which
        // onCreate does right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind(%s)", intent);
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(ExportNotification.NOTIFICATION_ID, ExportNotification.getNotification(this));
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final SXDirectorInput directorInput = intent.getParcelableExtra(EXTRA_DIRECTOR_INPUT);
        final String exportFormat = intent.getStringExtra(EXTRA_EXPORT_FORMAT);
        // 512 is used when the quality extra is missing.
        final int exportQuality = intent.getIntExtra(EXTRA_EXPORT_QUALITY, 512);
        final String exportPath = intent.getStringExtra(EXTRA_EXPORT_PATH);
        startExport(directorInput, exportFormat, exportQuality, exportPath);
        // START_NOT_STICKY: the system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    private void startExport(final @NonNull SXDirectorInput directorInput,
                             final @NonNull String exportFormat, int exportQuality,
                             final @NonNull String exportPath) {

        // The service itself is the listener, so progress, error and finished are called on it.
        sxFileExporter = new SXFileExporter(directorInput, exportFormat, exportQuality, exportPath, this);
        sxFileExporter.start();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Timber.d("onTaskRemoved");
        // Swiping the app away stops the export through onDestroy and dispose.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        isRunning = false;
        dispose();
        super.onDestroy();
    }

    /**
     * Nulls the exporter after cancelling it, so a later call only cancels the notification.
     */
    private void dispose() {
        Timber.d("Dispose");
        ExportNotification.cancel(this, ExportNotification.NOTIFICATION_ID);
        if (sxFileExporter != null) {
            sxFileExporter.cancel();
            sxFileExporter = null;
        }
    }

    @Override
    public void progress(int value) {
        // Each progress value goes to bus subscribers and to the notification.
        ExportBus.getInstance().post(new ExportBus.ProgressEvent(value));
        ExportNotification.notifyExportProgress(this, value);
    }

    private void updateNotifExportFinished(String path, String extension) {
        File file = new File(path);
        Uri uri;
        // Prefers a content URI from the FileProvider authority; getUriForFile throws when the
        // path lies outside the provider's configured roots, and then a plain file URI is used.
        try {
            uri = FileProvider.getUriForFile(this, BuildConfiguration.FILE_AUTHORITY, file);
        } catch (Throwable t) {
            Timber.d(t, "Failed to create content uri");
            uri = Uri.fromFile(file);
        }

        // "gif" gives the MIME type image/gif; any other extension, e.g. "mp4", gives video/mp4.
        String mediaType = extension.equals("gif") ? "image" : "video";

        ExportNotification.notifyExportFinished(getApplicationContext(), uri, mediaType + "/" + extension);
    }

    private void saveOnExternalStorage(String path) {

        File backedUpFile = new File(path);
        // Keeps the file name, e.g. a file named out.mp4 is copied to out.mp4 inside the external
        // directory; the original stays where the exporter wrote it, and that path is what the
        // notification and bus event use.
        File targetFile = new File(FileUtils.getDirectory(LegendConfig.EXTERNAL_DIRECTORY_PATH) + File.separator
                + backedUpFile.getName());
        FileUtils.copyFileTo(backedUpFile, targetFile);

        // The copy, not the original, is registered with the media store.
        CommonUtils.addFileToMediaStore(getApplicationContext(), Uri.fromFile(targetFile));
    }

    @Override
    public void error(String message) {
        Timber.d("Export error: %s", message);
        ExportBus.getInstance().post(new ExportBus.ErrorEvent(message));
        ExportNotification.notifyExportError(getApplicationContext());
        stopSelf();
    }

    @Override
    public void finished(String path, String extension, String probe) {
        Timber.d("Export finished at path: %s", path);

        // The copy runs before the notification and the event, so subscribers hear of the export
        // only after the external copy step.
        saveOnExternalStorage(path);

        updateNotifExportFinished(path, extension);

        ExportBus.getInstance().post(new ExportBus.FinishedEvent(path, extension));

        // Stopping ends in onDestroy, which clears isRunning and drops the exporter.
        stopSelf();
    }
}
