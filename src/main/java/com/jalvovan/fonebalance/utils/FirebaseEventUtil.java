/*
 * Passes its arguments unchanged to AppUtils.logFirebaseEvent, so both call sites log the same
 * event; note that the value comes before the name.
 */
package com.jalvovan.fonebalance.utils;

import android.content.Context;

public class FirebaseEventUtil {

    /** Same event as AppUtils.logFirebaseEvent: logs eventName with the given value. */
    public static void logFirebaseEvent(Context context, String eventValue, String eventName) {
        AppUtils.logFirebaseEvent(context, eventValue, eventName);
    }
}
