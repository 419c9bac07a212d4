/*
 * Clamps a float to a range; if min exceeds max, the result is always min.
 */
package com.jalvovan.fonebalance.utils;

public class MathUtils {

    /** Keeps value within [min, max]. */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
