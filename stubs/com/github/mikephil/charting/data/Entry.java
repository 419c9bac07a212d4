// Stand-in for com.github.mikephil.charting.data.Entry (MPAndroidChart v3 API), which is not
// available to this build. One point of chart data: an x position and a y value.
package com.github.mikephil.charting.data;

/**
 * Unlike the library's Entry, x and y have no setters.
 */
public class Entry {

    private final float x;

    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Entry, x: " + x + " y: " + getY();
    }
}
