// Stand-in for com.github.mikephil.charting.listener.OnChartValueSelectedListener
// (MPAndroidChart), which is not available to this build. Called by the BarChart stand-in when a
// tap selects a bar or clears the selection (and by highlightValue when asked to).
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
