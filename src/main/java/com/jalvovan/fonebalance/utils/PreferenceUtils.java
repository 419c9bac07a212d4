/*
 * Reads and writes typed values in one private SharedPreferences file, always opened through the
 * application context, so any Activity or Service reaches the same store. Every put opens its own
 * editor and calls apply. apply updates the in-memory values at once and writes to disk in the
 * background, so a get right after a put already sees the new value. The daily budget pair wraps
 * an int under a fixed key.
 */
package com.jalvovan.fonebalance.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every key the app reads and writes lives in this one SharedPreferences file. Each getter has a
 * form without a default, which answers false, 0 or "" for a key that was never written.
 */
public class PreferenceUtils {

    private static final String PREFS_NAME = "fonebalance_prefs";

    /** Daily data alert limit in MB; 0 turns the alert off. */
    private static final String DAILY_BUDGET_KEY = "daily_data_alert_limit";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // Each call is a separate edit and apply, so several puts in a row are applied one after
        // another rather than as one batch.
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, 0L);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    public static void putFloat(Context context, String key, float value) {
        getPrefs(context).edit().putFloat(key, value).apply();
    }

    public static void remove(Context context, String key) {
        // After a key is removed, the getters return their default again; for example,
        // getInt(context, key) returns 0.
        getPrefs(context).edit().remove(key).apply();
    }

    public static void setDailyBudget(Context context, int megabytes) {
        putInt(context, DAILY_BUDGET_KEY, megabytes);
    }

    /**
     * The caller's default is returned only when the key was never set or was removed. A stored 0
     * comes back as 0, which the key's comment treats as the alert being off.
     */
    public static int getDailyBudget(Context context, int defaultMegabytes) {
        return getInt(context, DAILY_BUDGET_KEY, defaultMegabytes);
    }
}
