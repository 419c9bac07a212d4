/*
 * Formats a chart value as a byte count, using the largest unit that is a power of 1024 and is not
 * above the value.
 */
package com.jalvovan.fonebalance.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class DataSizeValueFormatter implements ValueFormatter {

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        String suffix = "";
        if (value < 1024) {
            suffix = " B";
            return String.format("%.0f %s", value, suffix);
        }
        // exp counts whole factors of 1024. For 1,572,864, exp is 2, which picks "M" at index 1.
        // The scaled 1.5 is then rounded by %.0f to "2 MB".
        int exp = (int) (Math.log(value) / Math.log(1024));
        String pre = "" + "KMGTPE".charAt(exp-1);
        return String.format("%.0f %sB", value / Math.pow(1024, exp), pre);
    }
}
