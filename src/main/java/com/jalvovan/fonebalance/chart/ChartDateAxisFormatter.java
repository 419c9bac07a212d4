/*
 * Turns chart x-axis positions into date labels by using each position as an index into a list of
 * period usage records. The label is that record's date, and the format depends on the period.
 * Position zero gets an empty label. So does a position past the end of the list or a period not
 * matched below.
 */
package com.jalvovan.fonebalance.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.jalvovan.fonebalance.usage.model.PeriodUsage;
import com.jalvovan.fonebalance.period.UsagePeriod;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChartDateAxisFormatter implements AxisValueFormatter {

    private UsagePeriod period;

    private List<PeriodUsage> logs;

    public ChartDateAxisFormatter(List<PeriodUsage> logs, UsagePeriod period) {
        this.logs = logs;
        this.period = period;
    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        // Index 0 never gets a label, so the first record's date is never drawn on the axis.
        if (value == 0) {
            return "";
        } else if ((period == UsagePeriod.DAILY || period == UsagePeriod.CYCLE) && logs.size() > value) {
            Date date = logs.get((int) value).getDate();
            return new SimpleDateFormat("d MMM").format(date);
        } else if (period == UsagePeriod.WEEKLY && logs.size() > value) {
            Date date = logs.get((int) value).getDate();
            return new SimpleDateFormat("d MMM").format(date);
        } else if (period == UsagePeriod.MONTHLY && logs.size() > value) {
            Date date = logs.get((int) value).getDate();
            return new SimpleDateFormat("MMM").format(date);
        } else {
            return "";
        }
    }
}
