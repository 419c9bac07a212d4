// Stand-in for com.github.mikephil.charting.utils.ViewPortHandler (MPAndroidChart), which is not
// available to this build. The app only meets it as a parameter of ValueFormatter; the BarChart
// stand-in hands its own instance, which carries the chart's size.
package com.github.mikephil.charting.utils;

/**
 * Keeps only the chart's size, none of the library's content rect or matrices.
 */
public class ViewPortHandler {

    private float chartWidth;

    private float chartHeight;

    public ViewPortHandler() {
    }

    public void setChartDimens(float width, float height) {
        this.chartWidth = width;
        this.chartHeight = height;
    }

    public float getChartWidth() {
        return chartWidth;
    }

    public float getChartHeight() {
        return chartHeight;
    }
}
