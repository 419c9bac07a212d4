// Stand-in for com.github.mikephil.charting.highlight.Highlight (MPAndroidChart), which is not
// available to this build. Names a highlighted entry: its x, its y and its data set.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final float x;

    private final float y;

    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    /**
     * Compares data set and x only; the library also compares the stack index.
     */
    public boolean equalTo(Highlight h) {
        return h != null && h.dataSetIndex == dataSetIndex && h.x == x;
    }

    @Override
    public String toString() {
        return "Highlight, x: " + x + ", y: " + y + ", dataSetIndex: " + dataSetIndex;
    }
}
