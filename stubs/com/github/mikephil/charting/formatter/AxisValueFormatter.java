// Stand-in for com.github.mikephil.charting.formatter.AxisValueFormatter (MPAndroidChart
// v3.0.0-beta1, renamed IAxisValueFormatter in v3.0.0), which is not available to this build.
// Gives the text of an axis label.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface AxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}
