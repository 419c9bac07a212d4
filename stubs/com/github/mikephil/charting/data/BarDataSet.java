// Stand-in for com.github.mikephil.charting.data.BarDataSet (MPAndroidChart v3 API), which is not
// available to this build. Keeps its entries, label, colours (one per stack level), highlight
// colour and how its values are drawn, so a run can read what the chart shows.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

    private final List<BarEntry> values;

    private final String label;

    private final List<Integer> colors = new ArrayList<Integer>();

    private int highLightColor = Color.rgb(255, 187, 115);

    private boolean drawValues = true;

    private float valueTextSize = 17f;

    private ValueFormatter valueFormatter;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.values = yVals == null ? new ArrayList<BarEntry>() : yVals;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public String getLabel() {
        return label;
    }

    public int getEntryCount() {
        return values.size();
    }

    public BarEntry getEntryForIndex(int index) {
        return values.get(index);
    }

    public void setColors(int... colors) {
        this.colors.clear();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    public List<Integer> getColors() {
        return colors;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setHighLightColor(int color) {
        this.highLightColor = color;
    }

    public int getHighLightColor() {
        return highLightColor;
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setValueTextSize(float size) {
        // Kept as given; the library converts the size to pixels.
        this.valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        // Gives null when no formatter was set; the library's getter falls back to a default
        // formatter instead.
        return valueFormatter;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (BarEntry e : values) {
            min = Math.min(min, e.getX());
        }
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (BarEntry e : values) {
            max = Math.max(max, e.getX());
        }
        return max;
    }

    /**
     * Uses each entry's total. The library uses a stack's negative and positive sums, so a stack
     * {-3, 5} gives 2 here but -3 and 5 there.
     */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (BarEntry e : values) {
            min = Math.min(min, e.getY());
        }
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (BarEntry e : values) {
            max = Math.max(max, e.getY());
        }
        return max;
    }
}
