/*
 * Calendar-based helpers, all using the default time zone; the range builders normalise their ends
 * through range(), so callers may pass any time of day.
 */
package com.jalvovan.fonebalance.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Date helpers in local time. Ranges come as a HashMap with the keys "start_date" (00:00:00.000
 * of the first day) and "end_date" (23:59:59.999 of the last day). Weeks start on Sunday, as in
 * AppUtils.getWeekStart.
 */
public class DateUtils2 {

    /** 00:00:00.000 of that day. */
    public static Date getStartOfDay(Date date) {
        return AppUtils.getStartOfDay(date);
    }

    /** 23:59:59.999 of that day. */
    public static Date getEndOfDay(Date date) {
        // The date part is kept and the time is set to the last millisecond.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /** 00:00 of today. */
    public static Date getStartOfToday() {
        return AppUtils.getStartOfToday();
    }

    /** The same time of day, days calendar days earlier; a negative count goes forward. */
    public static Date subtractDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add rolls over months and years, e.g. 1 March minus 1 day gives 28 or 29
        // February.
        cal.add(Calendar.DATE, -days);
        return cal.getTime();
    }

    /** The same day and time, months calendar months earlier; a negative count goes forward. */
    public static Date subtractMonths(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar clamps a day that doesn't exist, e.g. 31 March minus 1 month gives 28 or 29
        // February.
        cal.add(Calendar.MONTH, -months);
        return cal.getTime();
    }

    /** 00:00 of the day before that day. */
    public static Date yesterdayOf(Date date) {
        return subtractDays(getStartOfDay(date), 1);
    }

    /**
     * 00:00 of the given day of the current month. A day past the end of the month gives the
     * month's last day.
     */
    public static Date getDateOfMonth(int day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getStartOfToday());
        int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Examples: day 31 in a 30-day month gives the 30th; day 0 or a negative day gives the
        // 1st.
        cal.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(day, lastDay)));
        return cal.getTime();
    }

    /** Sunday to Saturday of the week weeksBack weeks before the week of date (0 = that week). */
    public static HashMap<String, Date> getWeekRange(Date date, int weeksBack) {
        // Example: weeksBack 1 from a Wednesday gives the previous Sunday-to-Saturday week; -6
        // moves forward six days.
        Date weekStart = subtractDays(AppUtils.getWeekStart(date), 7 * weeksBack);
        return range(weekStart, subtractDays(weekStart, -6));
    }

    /** First to last day of the month monthsBack months before the month of date (0 = that month). */
    public static HashMap<String, Date> getMonthRange(Date date, int monthsBack) {
        Calendar cal = Calendar.getInstance();
        // Steps back from the month start, then one month forward and one day back gives the last
        // day, e.g. a May date with monthsBack 1 gives 1–30 April.
        cal.setTime(AppUtils.getMonthStart(date));
        cal.add(Calendar.MONTH, -monthsBack);
        Date monthStart = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        return range(monthStart, cal.getTime());
    }

    /** The one-month cycle that starts on that day: that day to the day before it a month later. */
    public static HashMap<String, Date> getMonthRangeFrom(Date startDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getStartOfDay(startDate));
        cal.add(Calendar.MONTH, 1);
        // Examples: 15 March gives 15 March to 14 April; 31 January gives 31 January to 27 or 28
        // February, because the month step clamps to February's end.
        cal.add(Calendar.DATE, -1);
        return range(startDate, cal.getTime());
    }

    /** The one-month cycle that ends the day before that day. */
    public static HashMap<String, Date> getPreviousMonthRange(Date startDate) {
        Date start = getStartOfDay(startDate);
        // Example: 15 April gives 15 March to 14 April; 31 March gives 28 or 29 February to 30
        // March.
        return range(subtractMonths(start, 1), subtractDays(start, 1));
    }

    /**
     * Normalises first to 00:00:00.000 and last to 23:59:59.999, so the end day is fully included.
     */
    private static HashMap<String, Date> range(Date first, Date last) {
        HashMap<String, Date> range = new HashMap<>();
        range.put("start_date", getStartOfDay(first));
        range.put("end_date", getEndOfDay(last));
        return range;
    }
}
