/*
 * Turns millisecond timestamps into short localized text and into elapsed times measured against
 * System.currentTimeMillis at the moment of the call. getBanTime and getFormatedTime both go
 * through formatTime, which picks a day, hour, minute or second string resource. formatDuration
 * reuses the same resources to spell out a span as days, hours and minutes.
 */
package com.elnovik.utilities;

import android.content.res.Resources;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DateTimeUtil {

    public static String getBanTime(long until) {
        long current = System.currentTimeMillis();
        // Passing now minus remaining makes getFormatedTime measure roughly the remaining time. An
        // until two hours ahead gives 7,200,000 ms and the hour text for 2, while an until in the
        // past clamps to 0 and gives the seconds text for 0.
        long remaining = Math.max(until - current, 0);

        return getFormatedTime(current - remaining);
    }

    public static String getFormatedTime(long date) {
        long difference = (System.currentTimeMillis() - date);
        return formatTime(Math.max(0, difference));
    }

    public static String formatTime(long difference) {
        Resources mResources;
        String formatedTime;
        boolean isRTL = ElnoVikApplication.isHebrewApp();
        long dayInterval = Constants.DAY_MILLIS;
        long hourInterval = Constants.HOUR_MILLIS;
        long minInterval = Constants.MINUTE_MILLIS;
        long secondInterval = Constants.SECOND_MILLIS;

        mResources = ElnoVikApplication.getinstance().getResources();
        // The thresholds are strict: exactly 3,600,000 ms is not above an hour, so it shows 60
        // minutes. Counts use integer division, so 90,000,000 ms shows 1 day.
        if (difference > dayInterval) {
            formatedTime = String.format(mResources.getString(R.string.dayAgo), String.valueOf(difference / dayInterval));
        } else if (difference > hourInterval) {
            // When isRTL is set, counts of one hour, two hours and one minute use their own
            // strings instead of the numbered format.
            if (isRTL) {
                if (difference / hourInterval == 1)
                    formatedTime = mResources.getString(R.string.hour);
                else if (difference / hourInterval == 2)
                    formatedTime = mResources.getString(R.string.two_hours);
                else
                    formatedTime = String.format(mResources.getString(R.string.hrAgo), String.valueOf(difference / hourInterval));
            } else
                formatedTime = String.format(mResources.getString(R.string.hrAgo), String.valueOf(difference / hourInterval));
        } else if (difference > minInterval) {
            if (isRTL && difference / minInterval == 1)
                formatedTime = mResources.getString(R.string.minute);
            else
                formatedTime = String.format(mResources.getString(R.string.minAgo), String.valueOf(difference / minInterval));
        } else {
            formatedTime = String.format(mResources.getString(R.string.secAgo), String.valueOf((difference / secondInterval)));
        }
        return formatedTime;
    }


    public static String getFormattedDate(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        // The pattern gives two-digit day, month and year, using the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
        return sdf.format(date);
    }

    /**
     * The result is fractional, not rounded, and negative when ms lies in the future; the sibling
     * methods below work the same way.
     */
    public static double minsSince(long ms) {
        return (System.currentTimeMillis() - ms) / (double) Constants.MINUTE_MILLIS; //(minutes)
    }

    public static double daysSince(long ms) {
        return (System.currentTimeMillis() - ms) / (double) Constants.DAY_MILLIS;
    }

    public static long millisSince(long ms) {
        return (System.currentTimeMillis() - ms);
    }

    public static double hoursSince(long ms) {
        return (System.currentTimeMillis() - ms) / (double) Constants.HOUR_MILLIS;
    }

    public static String formatDuration(long ms){
        Resources resources = ElnoVikApplication.getinstance().getResources();
        long days = TimeUnit.MILLISECONDS.toDays(ms);
        // Seconds are dropped and zero parts are skipped: 90,061,000 ms gives 1 day, 1 hour and 1
        // minute. A span under one minute returns an empty string.
        long remainMillis = ms - TimeUnit.DAYS.toMillis(days);

        long hours = TimeUnit.MILLISECONDS.toHours(remainMillis);
        remainMillis -= TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainMillis);

        StringBuilder duration = new StringBuilder(64);
        if (days > 0) {
            duration.append(resources.getString(R.string.dayAgo, String.valueOf(days)));
            duration.append(" ");
        }
        if (hours > 0){
            duration.append(resources.getString(R.string.hrAgo, String.valueOf(hours)));
            duration.append(" ");
        }
        if (minutes > 0){
            duration.append(resources.getString(R.string.minAgo, String.valueOf(minutes)));
        }

        return duration.toString();
    }
}
