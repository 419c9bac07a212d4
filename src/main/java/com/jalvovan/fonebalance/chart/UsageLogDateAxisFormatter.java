/*
 * Turns chart x-axis positions into date labels by indexing a list of data usage logs and
 * formatting the log date of that entry according to the time period. Position zero gets an empty
 * label. So does any index at or beyond the list size and any unmatched period.
 */
package com.jalvovan.fonebalance.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.models.DataUsageLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UsageLogDateAxisFormatter implements AxisValueFormatter {

    private TimePeriod period;

    private List<DataUsageLog> logs;

    public UsageLogDateAxisFormatter(List<DataUsageLog> logs, TimePeriod period) {
        this.logs = logs;
        this.period = period;
    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        // The first position is always left blank, whatever log sits at index 0.
        if (value == 0) {
            return "";
        } else if ((period == TimePeriod.DAILY || period == TimePeriod.CYCLE) && logs.size() > value) {
            Date logDate = logs.get((int) value).getLogDate();
            return new SimpleDateFormat("d MMM").format(logDate);
        } else if (period == TimePeriod.WEEKLY && logs.size() > value) {
            Date logDate = logs.get((int) value).getLogDate();
            return new SimpleDateFormat("d MMM").format(logDate);
        } else if (period == TimePeriod.MONTHLY && logs.size() > value) {
            Date logDate = logs.get((int) value).getLogDate();
            // Monthly labels carry only the month, such as "Mar", while the other periods use "d
            // MMM".
            return new SimpleDateFormat("MMM").format(logDate);
        } else {
            return "";
        }
    }
}
