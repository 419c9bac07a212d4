/*
 * Date helpers built on a default-time-zone Calendar: they cut a date back to midnight, shift it
 * by whole days, find where its week or month starts or ends, and list the week, month or
 * monthly-cycle dates between two dates. The list methods step a Calendar forward and compare each
 * step with the start of the end date's period, so they depend on startOfWeek and startOfMonth
 * producing exact midnights. The two endOfMonthFromDay methods give the end of a one-month period
 * that starts on a given day. Every method makes its own Calendar, so no state is shared between
 * calls.
 */
package com.melvivia.flosdk.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarUtils {
    /**
     * Returns midnight of the current day. HOUR_OF_DAY, HOUR and AM_PM are all cleared because
     * clearing only one could let Calendar rebuild the hour from the others; unset fields count as
     * zero when getTime recomputes.
     */
    public static Date today() {
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.setTime(new Date());
        lCalendar.clear(Calendar.HOUR_OF_DAY);
        lCalendar.clear(Calendar.HOUR);
        lCalendar.clear(Calendar.AM_PM);
        lCalendar.clear(Calendar.MINUTE);
        lCalendar.clear(Calendar.SECOND);
        lCalendar.clear(Calendar.MILLISECOND);

        return lCalendar.getTime();
    }

    public static Date truncateToDay(Date date) {
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.setTime(date);
        lCalendar.clear(Calendar.HOUR_OF_DAY);
        lCalendar.clear(Calendar.HOUR);
        lCalendar.clear(Calendar.AM_PM);
        lCalendar.clear(Calendar.MINUTE);
        lCalendar.clear(Calendar.SECOND);
        lCalendar.clear(Calendar.MILLISECOND);
        return lCalendar.getTime();
    }

    /**
     * The date is truncated first, so the result is always a midnight; adding to DAY_OF_MONTH
     * rolls over months and years, e.g. Jan 30 plus 3 gives Feb 2 (non-leap year) and a negative
     * delta goes back.
     */
    public static Date addDays(Date date, int dayDelta) {
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.setTime(date);
        lCalendar.clear(Calendar.HOUR_OF_DAY);
        lCalendar.clear(Calendar.HOUR);
        lCalendar.clear(Calendar.AM_PM);
        lCalendar.clear(Calendar.MINUTE);
        lCalendar.clear(Calendar.SECOND);
        lCalendar.clear(Calendar.MILLISECOND);
        lCalendar.add(Calendar.DAY_OF_MONTH, dayDelta);
        return lCalendar.getTime();
    }

    /**
     * Returns the Sunday midnight of every week from start's week to end's week, both included,
     * stepping 7 days; expects end's week to be on or after start's week. Example: a Wednesday
     * start and an end nine days later give two Sundays.
     */
    public static List<Date> listWeekStarts(Date start, Date end) {
        List<Date> lDates = new ArrayList<Date>();
        lDates.add(startOfWeek(start));
        if (!startOfWeek(start).equals(startOfWeek(end))) {
            Calendar lCalendar = Calendar.getInstance();
            lCalendar.setTime(startOfWeek(start));
            // Each step is compared for equality with end's week start, so steps must land on
            // exact midnights; adding DATE keeps the wall-clock time at 00:00.
            while (!lCalendar.getTime().equals(startOfWeek(end))) {
                lCalendar.add(Calendar.DATE, 7);
                lDates.add(lCalendar.getTime());
            }
        }
        return lDates;
    }

    /**
     * Sets the time fields to zero, unlike truncateToDay, which clears them; both give midnight in
     * the default zone.
     */
    private static void clearTime(Calendar lCalendar) {
        lCalendar.set(Calendar.HOUR_OF_DAY, 0);
        lCalendar.set(Calendar.MINUTE, 0);
        lCalendar.set(Calendar.SECOND, 0);
        lCalendar.set(Calendar.MILLISECOND, 0);
    }

    public static Date startOfWeek(Date date) {
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.setTime(date);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so moving back DOW-1 days always
        // reaches Sunday, whatever the locale's first day of the week; a Wednesday (4) goes back 3
        // days.
        int L_DOW = lCalendar.get(Calendar.DAY_OF_WEEK);
        lCalendar.add(Calendar.DAY_OF_MONTH, -L_DOW + 1);
        return truncateToDay(lCalendar.getTime());
    }

    /**
     * First-of-month midnights from start's month to end's month inclusive, e.g. Jan 15 to Mar 2
     * gives Jan 1, Feb 1, Mar 1; like listWeekStarts it expects end's month on or after start's.
     */
    public static List<Date> listMonthStarts(Date start, Date end) {
        List<Date> lDates = new ArrayList<Date>();
        lDates.add(startOfMonth(start));
        if (!startOfMonth(start).equals(startOfMonth(end))) {
            Calendar lCalendar = Calendar.getInstance();
            lCalendar.setTime(startOfMonth(start));
            while (!lCalendar.getTime().equals(startOfMonth(end))) {
                lCalendar.add(Calendar.MONTH, 1);
                lDates.add(lCalendar.getTime());
            }
        }
        return lDates;
    }

    public static Date endOfWeek(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int L_DOW = cal.get(Calendar.DAY_OF_WEEK);
        // Goes forward to the next Sunday, truncates to its midnight, then steps back one second,
        // so the end is Saturday 23:59:59.000, not the .999 that endOfMonth uses.
        cal.add(Calendar.DAY_OF_MONTH, -L_DOW + 1 + 7);
        cal.setTime(truncateToDay(cal.getTime()));
        cal.add(Calendar.SECOND, -1);
        return cal.getTime();
    }

    /**
     * Lists monthly cycle dates: the start of the day of date, then that day plus 1, 2, ...
     * months, keeping only dates strictly before end.
     */
    public static List<Date> listMonthsBetween(Date date, Date end) {
        List<Date> lDates = new ArrayList<Date>();
        lDates.add(startOfDay(date));
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.setTime(startOfDay(date));
        lCalendar.add(Calendar.MONTH, 1);
        // When one month later is already past end, only the first date is returned. When it
        // equals end exactly, the loop below adds nothing, with the same result.
        if (lCalendar.getTime().getTime() > end.getTime()) {
            return lDates;
        }
        // Each date is counted from the start, so a day lowered in a short month comes back in
        // the next one: Jan 31 gives Feb 29, then Mar 31.
        int months = 1;
        // Strict comparison: date Jan 10 with end Mar 10 gives Jan 10 and Feb 10, but not Mar 10.
        while (lCalendar.getTime().getTime() < end.getTime()) {
            lDates.add(lCalendar.getTime());
            lCalendar.setTime(startOfDay(date));
            lCalendar.add(Calendar.MONTH, ++months);
        }
        return lDates;
    }

    public static Date startOfMonth(Date date) {
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.setTime(date);
        // The actual minimum of DAY_OF_MONTH is 1 in the Gregorian calendar, so this moves to the
        // first of the month.
        lCalendar.set(Calendar.DAY_OF_MONTH, lCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        clearTime(lCalendar);
        return lCalendar.getTime();
    }

    public static Date endOfMonth(Date date) {
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.setTime(startOfMonth(date));
        lCalendar.add(Calendar.MONTH, 1);
        // One month past the first, minus 1 ms, is the last instant of the month: Feb 2024 gives
        // Feb 29 23:59:59.999.
        lCalendar.add(Calendar.MILLISECOND, -1);
        return lCalendar.getTime();
    }

    public static Date startOfDay(Date date) {
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.setTime(date);
        clearTime(lCalendar);
        return lCalendar.getTime();
    }

    /**
     * End of the month-long period starting on date's day: Jan 10 gives Feb 9 23:59:59.999. Adding
     * MONTH clamps to the shorter month, so Jan 31 gives Feb 28 23:59:59.999 in 2024.
     */
    public static Date endOfMonthFromDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startOfDay(date));
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    /**
     * The same end for a date of listMonthsBetween(cycleStart, ...): the day before the next
     * date, so Feb 29 of cycles starting Jan 31 gives Mar 30 23:59:59.999.
     */
    public static Date endOfMonthFromDay(Date date, Date cycleStart) {
        Calendar start = Calendar.getInstance();
        start.setTime(cycleStart);
        Calendar cal = Calendar.getInstance();
        cal.setTime(startOfDay(date));
        cal.add(Calendar.MONTH, 1);
        // The cycle start's day is put back after the month is added but capped at the new month's
        // length. For cycleStart day 31 and date Mar 31, adding one month gives Apr 30, min(31,
        // 30) keeps Apr 30, and the result is Apr 29 23:59:59.999.
        cal.set(Calendar.DAY_OF_MONTH, Math.min(start.get(Calendar.DAY_OF_MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

}
