// Stand-in for com.github.mikephil.charting.data.BarEntry (MPAndroidChart v3 API), which is not
// available to this build. A bar at x; a stacked bar keeps its stack values (bottom first) and its
// y is their sum.
package com.github.mikephil.charting.data;

/**
 * Keeps no negative or positive sums, unlike the library's BarEntry.
 */
public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        this.yVals = vals;
    }

    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        if (vals != null) {
            for (float v : vals) {
                sum += v;
            }
        }
        return sum;
    }
}
