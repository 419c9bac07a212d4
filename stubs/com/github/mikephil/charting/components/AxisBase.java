// Stand-in for com.github.mikephil.charting.components.AxisBase (MPAndroidChart v3.0.0-beta1
// API), which is not available to this build. Keeps an axis's settings, its label formatter and
// its limit lines; its range is the custom minimum / maximum where set, else the data's bounds.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no colours, widths or dash settings for the grid and axis lines, which the library's axis
 * has. It also keeps no list of computed label values, so labels are made one value at a time
 * through getFormattedLabel.
 */
public abstract class AxisBase extends ComponentBase {

    private AxisValueFormatter valueFormatter;

    private boolean drawGridLines = true;

    private boolean drawAxisLine = true;

    private float granularity = 1f;

    private int labelCount = 6;

    private boolean forceLabels;

    private final List<LimitLine> limitLines = new ArrayList<LimitLine>();

    private boolean customAxisMin;

    private boolean customAxisMax;

    protected float axisMinimum;

    protected float axisMaximum;

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setLabelCount(int count, boolean force) {
        this.labelCount = Math.max(2, Math.min(25, count));
        this.forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    public void setValueFormatter(AxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** The formatter set, or null for plain numbers. */
    public AxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setAxisMinValue(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public void setAxisMaxValue(float max) {
        customAxisMax = true;
        axisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return customAxisMax;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** Sets the range from the data's bounds, keeping a custom minimum / maximum where one is set. */
    public void calculate(float dataMin, float dataMax) {
        axisMinimum = customAxisMin ? axisMinimum : dataMin;
        axisMaximum = customAxisMax ? axisMaximum : dataMax;
        if (axisMinimum == axisMaximum) {
            if (!customAxisMax) {
                axisMaximum += 1f;
            }
            if (!customAxisMin) {
                axisMinimum -= 1f;
            }
        }
    }

    /** The label text for value: the formatter's, or the plain number. */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
    }
}
