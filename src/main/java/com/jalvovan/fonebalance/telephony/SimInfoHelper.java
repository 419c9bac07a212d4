/*
 * A lazily built singleton keeps a TelephonyManager and the per-slot method found once by
 * reflection; isFirstSimReady and isSecondSimReady both delegate to isSlotReady with indexes 0 and
 * 1. When the reflective call is unavailable or returns null, the answer falls back to the
 * single-SIM state.
 */
package com.jalvovan.fonebalance.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.melvivia.flosdk.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tells whether SIM slots 1 and 2 are ready, for devices older than SubscriptionManager. Slot
 * states are read through the per-slot getSimState(int) that dual-SIM builds expose, found by
 * reflection. Without it only slot 1 is known, from TelephonyManager.getSimState().
 */
public class SimInfoHelper {

    /**
     * Built with the first caller's application context; contexts passed later are ignored.
     */
    private static SimInfoHelper instance;

    private TelephonyManager telephonyManager;
    private Method slotStateMethod;

    private SimInfoHelper(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // May be null when no candidate name is found, as isSlotReady checks.
        slotStateMethod = ReflectionUtils.findSingleArgMethodByName(telephonyManager.getClass(),
                new ArrayList<>(Arrays.asList("getSimStateGemini", "getSimStateDs", "getSimState")));
    }

    public static SimInfoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SimInfoHelper(context.getApplicationContext());
        }
        return instance;
    }

    private boolean isSlotReady(int slot) {
        if (slotStateMethod != null) {
            // The zero-based slot index is passed as the single argument.
            Object state = ReflectionUtils.invokeMethod(slotStateMethod, telephonyManager, slot);
            if (state != null) {
                // The result is compared through its string form, e.g. an Integer 5 becomes "5"
                // and then 5; a non-numeric result throws NumberFormatException.
                return Integer.parseInt(state.toString()) == TelephonyManager.SIM_STATE_READY;
            }
        }
        // Fallback: index 0 uses the default SIM state and any other index is false.
        return slot == 0 && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isFirstSimReady() {
        return isSlotReady(0);
    }

    public boolean isSecondSimReady() {
        return isSlotReady(1);
    }
}
