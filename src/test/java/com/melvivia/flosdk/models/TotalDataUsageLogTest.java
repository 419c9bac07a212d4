/*
 * Tests TotalDataUsageLog, which keeps one DailyDataUsageLog per day and reads it back for a
 * single day or grouped into daily, weekly, monthly, billing-cycle or one custom total. record
 * saves a row with only mobile and Wi-Fi set; the grouping test spreads five rows across a month
 * boundary so that every grouping has to split or merge them.
 */
package com.melvivia.flosdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.util.CalendarUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TotalDataUsageLogTest {

    private final TotalDataUsageLog total = new TotalDataUsageLog();

    /**
     * Cleared before setting, so the date is a local midnight with zero milliseconds and matches
     * stored log dates exactly.
     */
    private static Date day(int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month, dayOfMonth);
        return c.getTime();
    }

    private void record(Date date, long mobile, long wifi) {
        total.save(new DailyDataUsageLog(date, mobile, 0L, wifi, 0L, 0L, 0L, 0L, 0L));
    }

    @Test
    public void todaysRowIsInsertedThenOverwritten() {
        // Saving for the same day twice must leave one row holding the second values: 25 + 5 = 30,
        // with the earlier 10 gone rather than added.
        total.createUpdateDailyDataUsageLog(new DailyDataUsageLog(CalendarUtils.today(), 10L, 0L, 0L, 0L, 0L, 0L, 0L, 0L));
        total.createUpdateDailyDataUsageLog(new DailyDataUsageLog(CalendarUtils.today(), 25L, 5L, 0L, 0L, 0L, 0L, 0L, 0L));

        assertEquals(1, total.findByDate(CalendarUtils.addDays(new Date(), -1), new Date()).size());
        assertEquals(30, total.findByDate(CalendarUtils.today()).getMobileUsage());
    }

    @Test
    public void dailyLogsAreEqualByDateOnly() {
        // Equality looks only at the log date, so rows with different counts still compare equal.
        DailyDataUsageLog log = new DailyDataUsageLog(day(Calendar.MARCH, 1), 1L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        assertEquals(log, new DailyDataUsageLog(day(Calendar.MARCH, 1), 2L, 0L, 0L, 0L, 0L, 0L, 0L, 0L));
        assertFalse(log.equals(null));
        assertFalse(log.equals(day(Calendar.MARCH, 1)));
        // A log without a date never equals a dated one, in either direction.
        assertFalse(new DailyDataUsageLog().equals(log));
        assertFalse(log.equals(new DailyDataUsageLog()));
    }

    @Test
    public void findByDateGroupsDaysByPeriod() {
        // Wed 28 Feb, Fri 1, Sat 2, Sun 3 and Tue 5 March 2024 (weeks start on Sunday)
        record(day(Calendar.FEBRUARY, 28), 100, 1);
        record(day(Calendar.MARCH, 1), 200, 2);
        record(day(Calendar.MARCH, 2), 300, 3);
        record(day(Calendar.MARCH, 3), 400, 4);
        record(day(Calendar.MARCH, 5), 500, 5);

        // Five days including the 4th, which has no row and comes back as a zero entry; the last
        // entry is the 5th's 500.
        List<DailyDataUsageLog> daily = total.findByDate(day(Calendar.MARCH, 1), day(Calendar.MARCH, 5), TimePeriod.DAILY);
        assertEquals(5, daily.size());
        assertEquals(day(Calendar.MARCH, 4), daily.get(3).getLogDate());
        assertEquals(0, daily.get(3).getMobileUsage());
        assertEquals(500, daily.get(4).getMobileUsage());

        // The first week adds 28 Feb, 1 and 2 Mar, 100 + 200 + 300 = 600; the next starts on 3 Mar
        // with 400 + 500 = 900.
        List<DailyDataUsageLog> weekly = total.findByDate(day(Calendar.FEBRUARY, 25), day(Calendar.MARCH, 9), TimePeriod.WEEKLY);
        assertEquals(2, weekly.size());
        assertEquals(600, weekly.get(0).getMobileUsage());
        assertEquals(day(Calendar.MARCH, 3), weekly.get(1).getLogDate());
        assertEquals(900, weekly.get(1).getMobileUsage());
        // A single-day lookup with WEEKLY returns the week holding that day: Wi-Fi 4 + 5 = 9.
        assertEquals(9, total.findByDate(day(Calendar.MARCH, 4), TimePeriod.WEEKLY).getWifiUsage());

        // February holds only 100; March adds 200 + 300 + 400 + 500 = 1400.
        List<DailyDataUsageLog> monthly = total.findByDate(day(Calendar.FEBRUARY, 10), day(Calendar.MARCH, 20), TimePeriod.MONTHLY);
        assertEquals(2, monthly.size());
        assertEquals(100, monthly.get(0).getMobileUsage());
        assertEquals(1400, monthly.get(1).getMobileUsage());

        // bill cycle starting on the 2nd: 2 Feb - 1 Mar, 2 Mar - 1 Apr
        List<DailyDataUsageLog> cycles = total.findByDate(day(Calendar.FEBRUARY, 2), day(Calendar.APRIL, 1), TimePeriod.CYCLE);
        // The first cycle takes 28 Feb and 1 Mar, 100 + 200 = 300; the second takes the 2nd, 3rd
        // and 5th, 300 + 400 + 500 = 1200.
        assertEquals(2, cycles.size());
        assertEquals(300, cycles.get(0).getMobileUsage());
        assertEquals(1200, cycles.get(1).getMobileUsage());

        // The range ends with the week of 2 Mar, which is that same Saturday, so only the 1st and
        // 2nd count: mobile 500, Wi-Fi 2 + 3 = 5.
        List<DailyDataUsageLog> custom = total.findByDate(day(Calendar.MARCH, 1), CalendarUtils.endOfWeek(day(Calendar.MARCH, 2)), TimePeriod.CUSTOM);
        assertEquals(1, custom.size());
        assertEquals(500, custom.get(0).getMobileUsage());
        assertEquals(5, custom.get(0).getWifiUsage());
        // The earliest stored day is the first date with data.
        assertEquals(day(Calendar.FEBRUARY, 28), total.getDataAvailableFromDate());
    }
}
