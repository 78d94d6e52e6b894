/*
 * Date helpers. One formats a timestamp with a given pattern in the US locale. One gives a
 * relative string at day resolution. One checks whether two calendars fall on the same year and
 * day of year.
 */
package com.elmeno.legend.helpers;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {

    /**
     * One formatter is shared by all calls; each call replaces its pattern before formatting, and
     * that last pattern stays set afterwards.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("", Locale.US);

    public static String getFormattedDate(String pattern, long dateTimeMillis){
        formatter.applyPattern(pattern);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTimeMillis);
        // Uses the formatter's default time zone, so "yyyy" on 0 ms gives 1970 or 1969 depending
        // on the zone.
        return formatter.format(calendar.getTime());
    }

    public static CharSequence getRelativeTimeInDays(long dateTimeMillis) {
        // With a minimum resolution of DAY_IN_MILLIS, times earlier today show as today rather
        // than in hours.
        return DateUtils.getRelativeTimeSpanString(dateTimeMillis,
                System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS);

    }

    public static boolean isTheSameDay(Calendar baseDate, Calendar testDay) {

        // Only year and day of year are compared, and each calendar's own time zone decides which
        // day it is in.
        if (testDay.get(Calendar.YEAR) != baseDate.get(Calendar.YEAR)
                || testDay.get(Calendar.DAY_OF_YEAR) != baseDate.get(Calendar.DAY_OF_YEAR)) {
            return false;
        }

        return true;
    }

}
