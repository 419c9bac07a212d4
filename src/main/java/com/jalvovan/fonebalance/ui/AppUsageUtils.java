/*
 * Keeps simple app-usage records in preferences through static helpers: a launch count, the time
 * of the first launch and a rated flag. Each helper reads or writes one preference key.
 */
package com.jalvovan.fonebalance.ui;

import android.content.Context;

import com.jalvovan.fonebalance.utils.PreferenceUtils;

public class AppUsageUtils {

    private static final String LAUNCH_COUNT_KEY = "launch_count";

    private static final String FIRST_LAUNCH_MILLIS_KEY = "first_launch_millis";

    private static final String APP_RATED_KEY = "app_rated";

    public static long daysBetween(long start, long end) {
        // Integer division drops partial days, so 36 hours gives 1. An end earlier than start
        // gives a negative count.
        return  (end - start)/(1000L*3600*24);
    }
    public static void markAppRated(Context context) {
        PreferenceUtils.putBoolean(context, APP_RATED_KEY, true);
    }

    public static void incrementLaunchCount(Context context) {
        // Reads the stored count and writes back one more. Two calls from different threads can
        // overlap between the read and the write.
        int launchCount = PreferenceUtils.getInt(context, LAUNCH_COUNT_KEY);
        PreferenceUtils.putInt(context, LAUNCH_COUNT_KEY, launchCount + 1);
    }

    public static boolean isAppRated(Context context) {
        return PreferenceUtils.getBoolean(context, APP_RATED_KEY);
    }

    public static void recordFirstLaunch(Context context) {
        long firstLaunchMillis = PreferenceUtils.getLong(context, FIRST_LAUNCH_MILLIS_KEY, 0L);
        // A stored value of 0 means nothing has been recorded yet. Only the first call stores the
        // current time, and later calls leave it untouched.
        if (firstLaunchMillis == 0) {
            PreferenceUtils.putLong(context, FIRST_LAUNCH_MILLIS_KEY, System.currentTimeMillis());
        }
    }
}
