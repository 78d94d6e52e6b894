package com.elmeno.legend.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.elmeno.legend.R;

import java.util.concurrent.TimeUnit;

/**
 * Counts launches and keeps the first launch time; once either reaches its threshold the rate
 * dialog is shown, until the user rates or asks never to be asked again. "Later" starts the
 * counting over.
 */
public class RateThisAppHelper {

    static final String PREFERENCE_KEY = "rate_this_app";
    static final String KEY_INSTALL_TIME = "install_time";
    static final String KEY_LAUNCH_TIMES = "launch_times";
    static final String KEY_OPT_OUT = "opt_out";

    static final int LAUNCH_TIMES_THRESHOLD = 7;
    static final long INSTALL_DAYS_THRESHOLD = 10;

    public static void onCreate(Activity activity) {
        SharedPreferences preferences = getPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(KEY_INSTALL_TIME)) {
            editor.putLong(KEY_INSTALL_TIME, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, preferences.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public static void showRateDialogIfNeeded(final Activity activity) {
        if (!shouldShowRateDialog(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(activity);
                        setOptOut(activity);
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPreferences(activity).edit()
                                .putLong(KEY_INSTALL_TIME, System.currentTimeMillis())
                                .putInt(KEY_LAUNCH_TIMES, 0)
                                .apply();
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOptOut(activity);
                    }
                })
                .show();
    }

    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        long installTime = preferences.getLong(KEY_INSTALL_TIME, System.currentTimeMillis());
        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - installTime);
        return preferences.getInt(KEY_LAUNCH_TIMES, 0) >= LAUNCH_TIMES_THRESHOLD
                || days >= INSTALL_DAYS_THRESHOLD;
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static void setOptOut(Context context) {
        getPreferences(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }
}
