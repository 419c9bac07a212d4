/*
 * Labels y-axis values as megabytes, leaving zero blank.
 */
package com.jalvovan.fonebalance.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

public class MegabyteValueFormatter implements AxisValueFormatter {

    @Override
    public int getDecimalDigits() {
        return 0;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        if (value == 0) {
            return "";
        }

        // Whole values print as integers, so 3 gives "3 MB". Fractions above 4 are rounded, so 4.6
        // gives "5 MB". Smaller fractions keep two decimals, so 1.25 gives "1.25MB".
        return (value == (long) value ? String.valueOf((int)value)+" MB" : (value > 4 ? String.format("%.0f", value)+" MB" :  String.format("%.2f", value) + "MB"));
    }
}
