/*
 * Builds a unique output path under the legends storage folder, starts ExportService with it, and
 * turns ExportBus events into calls on a weakly held listener. Events arrive only between bind and
 * unbind. registerListener must come before any start, cancel or event, because the notify methods
 * read the weak reference directly. The quality given at start is kept and reported with the
 * finish event, and the last finished path for each format is remembered until resetSavedPath.
 */
package com.elmeno.legend.helpers;

import android.content.Context;
import android.content.Intent;

import com.elmeno.legend.LegendConfig;
import com.elmeno.legend.events.ExportBus;
import com.elmeno.legend.services.ExportService;
import com.squareup.otto.Subscribe;
import timber.log.Timber;
import com.meltatia.androidbridge.models.SXDirectorInput;

import java.lang.ref.WeakReference;

/**
 * Starts and cancels the export service and relays its bus events to a listener.
 */
public class ExportProjectHelper {

    public interface Listener {
        void exportStarted(String formatLabel, int qualityMP4);
        void exportProgress(int progress);
        void exportFinished(String path, String format, int quality);
        void exportError();
    }
    /**
     * Weak, so this helper does not keep the listener alive; it stays null until registerListener
     * is called.
     */
    private WeakReference<Listener> weakListener;

    /**
     * Overwritten on each start and reported on finish. If a second export starts before the first
     * one finishes, both finish callbacks report the second quality.
     */
    private int exportQuality;
    /**
     * Filled by exportFinished according to the event's format and cleared by resetSavedPath.
     */
    private String lastSavedGifPath;
    private String lastSavedMP4Path;

    public ExportProjectHelper() {
    }

    public void registerListener(Listener listener) {
        weakListener = new WeakReference<>(listener);
    }

    public void clearListener() {
        weakListener.clear();
    }

    public void bind() {
        ExportBus.getInstance().register(this);
    }

    public void unbind() {
        ExportBus.getInstance().unregister(this);
    }

    public void resetSavedPath() {
        lastSavedGifPath = null;
        lastSavedMP4Path = null;
    }

    public boolean isExportRunning() {
        // Reads a static flag that ExportService owns; this helper never sets it.
        return ExportService.isRunning;
    }

    //
    // MP4
    //
    public void startMP4Export(Context context, SXDirectorInput directorInput, int qualityMp4) {

        String lastSavedPath = lastSavedMP4Path;
        String fileFormat = "mp4";

        startExport(context, directorInput, fileFormat, lastSavedPath, qualityMp4);
    }

    //
    // GIF
    //
    public void startGIFExport(Context context, SXDirectorInput directorInput) {

        String lastSavedPath = lastSavedGifPath;
        String fileFormat = "gif";
        // GIF export passes 512, and the finish callback later reports this value.
        int qualityMp4 = 512;
        startExport(context, directorInput, fileFormat, lastSavedPath, qualityMp4);
    }

    private void startExport(Context context, SXDirectorInput directorInput, String fileFormat, String lastSavedPath, int qualityMp4) {

        String path = LegendConfig.getLegendsStorage(context);
        // For example, storage <cache>/appcache/legends/ and the unique name LEGEND_x give
        // <cache>/appcache/legends/LEGEND_x.gif.
        String filePath = path + LegendConfig.getLegendUniqueName() + "." + fileFormat;

        startExportService(context, directorInput, filePath, fileFormat, qualityMp4);
    }

    private void startExportService(Context context, SXDirectorInput directorInput, String filePath, String extension, int qualityMp4) {
        exportQuality = qualityMp4;
        ExportService.startService(context, directorInput, filePath, extension, exportQuality);
        // "Started" is reported right after the start request, before the service has done any
        // work.
        notifyExportStarted(extension, exportQuality);
    }

    public void cancelExport(Context context) {
        Intent intent = new Intent(context, ExportService.class);
        Timber.d("Stopping export service");
        // This only stops the service; the method posts no error or finished event itself.
        context.stopService(intent);
    }

    @Subscribe
    public void exportProgress(ExportBus.ProgressEvent event) {
        notifyExportProgress(event.progress);
    }

    @Subscribe
    public void exportFinished(ExportBus.FinishedEvent event) {
        Timber.d("Export finished at path: %s", event.path);
        String path = event.path;
        String extension = event.format;

        // Formats other than gif and mp4 are still forwarded to the listener but are not
        // remembered.
        if (extension.equals("gif")) {
            lastSavedGifPath = path;
        } else if (extension.equals("mp4")) {
            lastSavedMP4Path = path;
        }

        // Reports the quality from the latest start, not a value carried by the event.
        notifyExportFinished(path, extension, exportQuality);
    }

    @Subscribe
    public void exportError(ExportBus.ErrorEvent event) {
        Timber.d("Export error: %s", event.error);
        // The error text is only logged; the listener receives no details.
        notifyExportError();
    }

    //
    // Export Listener
    //
    void notifyExportStarted(String format, int quality) {
        // Skips silently if the listener has been cleared or collected; each notify method below
        // behaves the same way.
        Listener listener = weakListener.get();
        if (listener != null) {
            listener.exportStarted(format, quality);
        }
    }

    void notifyExportProgress(final int progress) {
        Listener listener = weakListener.get();
        if (listener != null) {
            listener.exportProgress(progress);
        }
    }

    void notifyExportFinished(final String path, final String format, final int quality) {
        Listener listener = weakListener.get();
        if (listener != null) {
            listener.exportFinished(path, format, quality);
        }
    }

    void notifyExportError() {
        Listener listener = weakListener.get();
        if (listener != null) {
            listener.exportError();
        }
    }


}
