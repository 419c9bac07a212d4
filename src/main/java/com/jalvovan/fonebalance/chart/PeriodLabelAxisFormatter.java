/*
 * Builds x-axis labels from a list of daily usage logs. The last index gets a relative phrase for
 * the period, and other indexes show the log's date. Unlike the sibling date formatters, position
 * 0 is not blanked and does get a date. Positions past the list, or an unmatched period, give an
 * empty label.
 */
package com.jalvovan.fonebalance.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.models.DailyDataUsageLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PeriodLabelAxisFormatter implements AxisValueFormatter {

    private TimePeriod period;

    private List<DailyDataUsageLog> logs;

    public PeriodLabelAxisFormatter(List<DailyDataUsageLog> logs, TimePeriod period) {
        this.logs = logs;
        this.period = period;
    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // With 5 logs and DAILY, position 4 gives "Yesterday" and position 2 gives the date of
        // logs[2]. The last-index tests use exact float equality, so only the exact integer
        // position gets the phrase.
        if ((period == TimePeriod.DAILY || period == TimePeriod.CYCLE) && logs.size() > value) {
            if (logs.size() - 1 == value && period == TimePeriod.DAILY) {
                return "Yesterday";
            } else if (logs.size() - 1 == value && period == TimePeriod.CYCLE) {
                return "Last Cycle";
            }else {
                Date logDate = logs.get((int) value).getLogDate();
                return new SimpleDateFormat("d MMM").format(logDate);
            }
        } else if (period == TimePeriod.WEEKLY && logs.size() > value) {
            // For weekly axes the last bar reads "Last Week" and earlier bars show day and month.
            if (logs.size()-1 == value) {
                return "Last Week";
            } else {
                Date logDate = logs.get((int) value).getLogDate();
                return new SimpleDateFormat("d MMM").format(logDate);
            }
        } else if (period == TimePeriod.MONTHLY && logs.size() > value) {
            // For monthly axes the last bar reads "Last Month" and earlier bars show just the
            // month name.
            if(logs.size() -1 == value) {
                return "Last Month";
            } else {
                Date logDate = logs.get((int) value).getLogDate();
                return new SimpleDateFormat("MMM").format(logDate);
            }
        } else {
            return "";
        }
    }
}
