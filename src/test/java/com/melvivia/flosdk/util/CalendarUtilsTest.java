/*
 * Checks CalendarUtils' week, month and bill-cycle boundaries using 2024 dates. 2024 is a leap
 * year, so February ends on the 29th. Whole Date values are compared, so each expected end carries
 * exact milliseconds: .000 for a week end and .999 for a month or cycle end.
 */
package com.melvivia.flosdk.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class CalendarUtilsTest {

    /**
     * The month is zero-based. clear() first drops every field of the current time, milliseconds
     * included, before the given fields are set.
     */
    private static Date at(int month, int day, int hour, int minute, int second, int millis) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTime();
    }

    private static Date day(int month, int day) {
        return at(month, day, 0, 0, 0, 0);
    }

    @Test
    public void weeksRunFromSundayMidnightToSaturdayEnd() {
        // March 6, 2024 is a Wednesday, so its week runs from Sunday March 3 to Saturday March 9.
        Date wednesday = at(Calendar.MARCH, 6, 15, 30, 0, 0);
        assertEquals(day(Calendar.MARCH, 3), CalendarUtils.startOfWeek(wednesday));
        assertEquals(at(Calendar.MARCH, 9, 23, 59, 59, 0), CalendarUtils.endOfWeek(wednesday));
        assertEquals(day(Calendar.MARCH, 10), CalendarUtils.startOfWeek(day(Calendar.MARCH, 10)));
        // a week crossing the month end
        assertEquals(day(Calendar.FEBRUARY, 25), CalendarUtils.startOfWeek(day(Calendar.MARCH, 1)));
        assertEquals(Arrays.asList(day(Calendar.FEBRUARY, 25), day(Calendar.MARCH, 3), day(Calendar.MARCH, 10)),
                CalendarUtils.listWeekStarts(day(Calendar.FEBRUARY, 29), day(Calendar.MARCH, 16)));
        // Adding a day to 15:30 on March 6 gives March 7 at midnight, so the time of day is
        // dropped.
        assertEquals(day(Calendar.MARCH, 7), CalendarUtils.addDays(wednesday, 1));
    }

    @Test
    public void monthsAndBillCyclesRunToTheirLastMillisecond() {
        Date midFebruary = at(Calendar.FEBRUARY, 14, 8, 0, 0, 0);
        assertEquals(day(Calendar.FEBRUARY, 1), CalendarUtils.startOfMonth(midFebruary));
        assertEquals(at(Calendar.FEBRUARY, 29, 23, 59, 59, 999), CalendarUtils.endOfMonth(midFebruary));
        assertEquals(Arrays.asList(day(Calendar.JANUARY, 1), day(Calendar.FEBRUARY, 1), day(Calendar.MARCH, 1)),
                CalendarUtils.listMonthStarts(day(Calendar.JANUARY, 20), day(Calendar.MARCH, 2)));
        assertEquals(at(Calendar.FEBRUARY, 14, 23, 59, 59, 999), CalendarUtils.endOfMonthFromDay(day(Calendar.JANUARY, 15)));
        // April 14 still lies in the cycle that began March 15, so April 15 is not listed.
        assertEquals(Arrays.asList(day(Calendar.JANUARY, 15), day(Calendar.FEBRUARY, 15), day(Calendar.MARCH, 15)),
                CalendarUtils.listMonthsBetween(day(Calendar.JANUARY, 15), day(Calendar.APRIL, 14)));
        assertEquals(Arrays.asList(day(Calendar.JANUARY, 15)),
                CalendarUtils.listMonthsBetween(day(Calendar.JANUARY, 15), day(Calendar.FEBRUARY, 10)));
        // cycles starting on the 31st come back to the 31st after February, and end the day before
        assertEquals(Arrays.asList(day(Calendar.JANUARY, 31), day(Calendar.FEBRUARY, 29), day(Calendar.MARCH, 31), day(Calendar.APRIL, 30)),
                CalendarUtils.listMonthsBetween(day(Calendar.JANUARY, 31), day(Calendar.MAY, 1)));
        // The second argument is the anchor: from February 29 with anchor January 31, the next
        // start is March 31, so this cycle ends March 30.
        assertEquals(at(Calendar.MARCH, 30, 23, 59, 59, 999), CalendarUtils.endOfMonthFromDay(day(Calendar.FEBRUARY, 29), day(Calendar.JANUARY, 31)));
    }
}
