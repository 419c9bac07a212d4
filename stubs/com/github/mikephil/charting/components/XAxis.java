// Stand-in for com.github.mikephil.charting.components.XAxis (MPAndroidChart), which is not
// available to this build: the x axis of a BarChart, with where its labels go.
package com.github.mikephil.charting.components;

/**
 * Keeps only the label position, unlike the library's x axis.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
