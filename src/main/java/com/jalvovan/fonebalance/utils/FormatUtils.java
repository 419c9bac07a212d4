/*
 * Turns byte counts and second counts into display numbers and strings. The size and duration
 * formatters build their text here, and the megabyte conversion is handed to AppUtils.
 */
package com.jalvovan.fonebalance.utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

public class FormatUtils {

    /**
     * Splits a byte count into a number and a binary unit (K = 1024): "value" holds at most two
     * fraction digits and "unit" one of "KB", "MB", "GB", "TB". Anything under 1 MB is shown in KB.
     */
    public static HashMap<String, String> formatDataSize(long bytes) {
        double K = 1024;
        double M = K * K;
        double G = M * K;
        double T = G * K;
        double value;
        String unit;
        // The thresholds are exact powers of 1024. For example, 1536 bytes is under M, so it gives
        // value "1.5" with unit "KB", and 0 bytes gives "0" KB.
        if (bytes < M) {
            value = bytes / K;
            unit = "KB";
        } else if (bytes < G) {
            value = bytes / M;
            unit = "MB";
        } else if (bytes < T) {
            value = bytes / G;
            unit = "GB";
        } else {
            value = bytes / T;
            unit = "TB";
        }
        HashMap<String, String> result = new HashMap<>();
        // The pattern "0.##" drops trailing zeros, so 2.50 prints as "2.5", and it uses the
        // default locale's decimal separator.
        result.put("value", new DecimalFormat("0.##").format(value));
        result.put("unit", unit);
        return result;
    }

    /** Megabytes (1024 * 1024 bytes), as AppUtils.bytesToMegabytes. */
    public static float bytesToMegabytes(long bytes) {
        return AppUtils.bytesToMegabytes(bytes);
    }

    /** "hh:mm:ss"; hours are not wrapped at 24. */
    public static String formatDuration(long seconds) {
        // For 3725 seconds: 3725 / 3600 = 1, then 125 / 60 = 2, then 3725 % 60 = 5, which gives
        // "01:02:05".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public static float secondsToMinutes(long seconds) {
        return seconds / 60f;
    }

    /** One unit step of 60 up: seconds to minutes, or minutes to hours. */
    public static float secondsToMinuteValue(int value) {
        return value / 60f;
    }
}
