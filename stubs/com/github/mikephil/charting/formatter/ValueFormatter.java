// Stand-in for com.github.mikephil.charting.formatter.ValueFormatter (MPAndroidChart
// v3.0.0-beta1 interface, renamed IValueFormatter in v3.0.0), which is not available to this
// build. Gives the text drawn for a value on the chart.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface ValueFormatter {

    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
