// Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart), which is not
// available to this build: a y axis of a BarChart, with its label position, the space above the
// highest value (percent of the range) and whether a zero line is drawn.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private YAxisLabelPosition labelPosition = YAxisLabelPosition.OUTSIDE_CHART;

    private float spaceTop = 10f;

    private boolean drawZeroLine;

    public void setPosition(YAxisLabelPosition position) {
        this.labelPosition = position;
    }

    public YAxisLabelPosition getLabelPosition() {
        return labelPosition;
    }

    public void setSpaceTop(float percent) {
        this.spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }

    public void setDrawZeroLine(boolean enabled) {
        this.drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        boolean customMax = isAxisMaxCustom();
        // Floors the minimum at 0 and adds no bottom space, which the library's y axis has. For
        // example, data 5 to 20 with spaceTop 10 gives an axis of 0 to 22.
        super.calculate(Math.min(0f, dataMin), dataMax);
        if (!customMax) {
            axisMaximum += Math.abs(axisMaximum - axisMinimum) / 100f * spaceTop;
        }
    }
}
