/*
 * Posts and updates the export notifications, all built from one cached static
 * NotificationCompat.Builder that getBuilder creates on first use; on Android O and later it also
 * registers a low-importance channel. Progress calls post under NOTIFICATION_ID. Finish and error
 * calls post under FINISHED_NOTIFICATION_ID, so they do not replace the progress notification. The
 * static exportFor field decides whether the finished notification opens a viewer or a share
 * chooser. Every call changes the same shared builder, so settings carry over from one call to the
 * next until cancel drops the builder and forces a fresh one.
 */
package com.elmeno.legend.ui.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.elmeno.legend.R;
import com.elmeno.legend.utils.CommonUtils;
import com.elmeno.legend.utils.ShareUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ExportNotification {

    /**
     * The two ids are distinct, so a result notification appears next to the progress one rather
     * than replacing it.
     */
    public static final int NOTIFICATION_ID = 8529;
    public static final int FINISHED_NOTIFICATION_ID = 8220;

    public static final int EXPORT_FOR_SAVE = 0;
    public static final int EXPORT_FOR_SHARE = 1;

    /**
     * Read only inside notifyExportFinished, so it must be set before that call. Any value other
     * than the two constants leaves the text null and keeps the earlier content intent.
     */
    public static int exportFor = EXPORT_FOR_SAVE;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({EXPORT_FOR_SAVE, EXPORT_FOR_SHARE})
    public @interface ExportFor {}

    /**
     * Shared by every notify path. For example, after notifyExportFinished has set auto-cancel and
     * a share intent, a later progress call still carries those settings unless cancel has reset
     * this field to null.
     */
    private static NotificationCompat.Builder notificationBuilder;

    public static void notifyExportStarted(final Context context) {
        // Posts a determinate bar at 0 of 100, which replaces the indeterminate bar set in
        // getBuilder.
        notifyExportProgress(context, 0);
    }

    public static Notification getNotification(final Context context)
    {
        return getBuilder(context).getNotification();
    }

    public static void notifyExportProgress(final Context context, final int progress) {
        // The maximum is fixed at 100, so progress is a percentage: 45 draws the bar 45% full.
        // Values are not clamped here.
        final NotificationCompat.Builder builder = getBuilder(context).setProgress(100, progress, false);
        notify(context, NOTIFICATION_ID, builder);
    }

    public static void notifyExportFinished(final Context context,
                                            final Uri fileUri,
                                            final String mimeType) {
        // A zero maximum with indeterminate false removes the progress bar from the result
        // notification.
        final NotificationCompat.Builder builder =
                getBuilder(context).setProgress(0, 0, false).setAutoCancel(true);
        updateBuilderForSharing(context, builder, fileUri, mimeType);
        notify(context, FINISHED_NOTIFICATION_ID, builder);
    }

    public static void notifyExportError(final Context context) {
        final String tickerText = context.getResources().getString(R.string.notif_export_failed);
        final NotificationCompat.Builder builder =
                getBuilder(context).setContentText(tickerText).setProgress(0, 0, false).
                        setAutoCancel(true).setTicker(tickerText);
        notify(context, FINISHED_NOTIFICATION_ID, builder);
    }

    private static void updateBuilderForSharing(final Context context,
                                                final NotificationCompat.Builder builder,
                                                final Uri fileUri,
                                                final String mimeType) {
        final Resources resources = context.getResources();
        PendingIntent intent = null;
        String tickerText = null;
        // The content intent is chosen here: the view intent for save, the share chooser for
        // share.
        switch (exportFor) {
            case EXPORT_FOR_SAVE:
                tickerText = resources.getString(R.string.notif_export_finished_view);
                intent = ShareUtils.getViewPendingIntent(context, fileUri, mimeType);
                break;
            case EXPORT_FOR_SHARE:
                tickerText = resources.getString(R.string.notif_export_finished_share);
                intent = ShareUtils.getSharePendingIntent(
                        context, fileUri, mimeType, resources.getString(R.string.share_legend));
                break;
        }

        // If no intent was chosen, the builder keeps its earlier content intent, which at first is
        // the open-app intent from getBuilder.
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        builder.setContentText(tickerText).setTicker(tickerText);
    }

    private static void notify(final Context context, final int notificationId,
                        final NotificationCompat.Builder builder) {
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds a Notification from the shared builder's state at this moment, so changes made to
        // the builder later do not alter what was posted here.
        notificationManager.notify(notificationId, builder.getNotification());
    }

    private static NotificationCompat.Builder getBuilder(final Context context) {
        // Only the first context passed in supplies the resources, the channel and the open-app
        // intent; later contexts are ignored until cancel clears the builder.
        if (notificationBuilder == null) {
            final Resources resources = context.getResources();
            String channelId = "com.example.simpleapp";
            String channelName = "My Background Service";
            // Notification channels exist only from API 26 on. On older versions
            // NotificationCompat ignores the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel chan = new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                chan.setLightColor(Color.BLUE);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);
            }
            final String title = resources.getString(R.string.notif_export_title);
            final String progress = resources.getString(R.string.notif_export_progress);
            notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(progress)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_stat_l)
                    .setProgress(0, 0, true)
                    .setAutoCancel(false)
                    .setColor(ContextCompat.getColor(context, R.color.style_color_primary))
                    .setContentIntent(CommonUtils.getOpenAppPendingIntent(context));
        }
        return notificationBuilder;
    }

    /**
     * Cancels only the given id. The builder is dropped whatever the id, so the next notification
     * starts again from the defaults in getBuilder.
     */
    public static void cancel(final Context context, final int notificationId) {
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        // Force the creation of new notification builder
        ExportNotification.notificationBuilder = null;
    }
}
