/*
 * Builds share and view intents through IntentUtils and either starts them at once or wraps them
 * in PendingIntents for notifications. It also hands a file to the Messenger SDK or returns it as
 * an activity result.
 */
package com.elmeno.legend.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import timber.log.Timber;

public class ShareUtils {

    public static void startShareIntent(
            final Context context, final Uri fileUri, final String mimeType, final String title) {
        Timber.d("Sharing %s from %s", mimeType, fileUri);
        Intent intent = IntentUtils.getShareIntent(fileUri, mimeType);
        // If no installed app can handle the intent, nothing is started and the call returns
        // silently.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // The chooser shows the title and lets the user pick the target app each time.
            context.startActivity(Intent.createChooser(intent, title));
        }
    }
    public static void startViewIntent(final Context context, final Uri fileUri, final String mimeType) {
        Timber.d("Viewing %s from %s", mimeType, fileUri);
        Log.e("---->","Share View");
        Intent intent = IntentUtils.getViewIntent(fileUri, mimeType);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void shareToFBMessenger(final Activity activity, final Uri fileUri,
                                          final String mimeType, final int requestCode,final boolean isFromLegend) {
        // The params are built in both branches but used only when sharing through Messenger.
        ShareToMessengerParams shareToMessengerParams =
                ShareToMessengerParams.newBuilder(fileUri, mimeType).build();
        // When true, the Uri and type go back to the calling activity as a RESULT_OK result and
        // this activity finishes. Otherwise Messenger is opened with the request code, so its
        // answer comes back through the activity's result callback.
        if(isFromLegend){
            Intent resultIntent = new Intent();
            resultIntent.setDataAndType(fileUri, mimeType);
            activity.setResult(Activity.RESULT_OK, resultIntent);
            activity.finish();
        }else {
            MessengerUtils.shareToMessenger(activity, requestCode, shareToMessengerParams);
        }

    }

    public static PendingIntent getSharePendingIntent(final Context context,
                                                      final Uri fileUri,
                                                      final String mimeType,
                                                      final String title) {
        Timber.d("Pending sharing %s from %s", mimeType, fileUri);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later chooser, whose intent matches an
        // earlier one by action, reuses that PendingIntent and overwrites its extras. As a result,
        // an older notification's tap opens the newest file.
        return PendingIntent.getActivity(
                context, 0,
                Intent.createChooser(
                        IntentUtils.getShareIntent(fileUri, mimeType), title),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getViewPendingIntent(final Context context,
                                                     final Uri fileUri,
                                                     final String mimeType) {
        Timber.d("Pending viewing %s from %s", mimeType, fileUri);
        // Uses the same request code and flag. View intents for different Uris differ by their
        // data, so each gets its own PendingIntent.
        return PendingIntent.getActivity(
                context, 0, IntentUtils.getViewIntent(fileUri, mimeType),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
