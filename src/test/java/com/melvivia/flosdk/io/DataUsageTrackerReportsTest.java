/*
 * Checks DataUsageTracker's report queries over six per-app daily logs inserted before each test:
 * sums for one app per day or week, and per-app totals ranked over a chosen list of counter
 * fields. Dates come from day, a local midnight in one fixed month, so week boundaries follow the
 * Sunday start the setup comment describes.
 */
package com.melvivia.flosdk.io;

import static org.junit.Assert.assertEquals;

import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.models.DataUsageLog;
import com.melvivia.flosdk.util.CalendarUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataUsageTrackerReportsTest {

    /**
     * Field names choose which counters the ranking calls add up; MOBILE leaves both Wi-Fi fields
     * out.
     */
    private static final List<String> ALL = Arrays.asList("mobileForeground", "mobileBackground", "wifiForeground", "wifiBackground");
    private static final List<String> MOBILE = Arrays.asList("mobileForeground", "mobileBackground");
    private final DataUsageTracker tracker = new DataUsageTracker();

    private static Date day(int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // Clearing first gives a midnight with zero milliseconds, so these dates equal the stored
        // log dates exactly.
        c.clear();
        c.set(2024, Calendar.MARCH, dayOfMonth);
        return c.getTime();
    }

    private void log(String app, int dayOfMonth, long mobileFg, long mobileBg, long wifiFg) {
        // The four leading counters stay zero; the totals in the asserts come from the last four
        // (mobile foreground, mobile background, Wi-Fi foreground, Wi-Fi background).
        tracker.insertLog(new DataUsageLog(app, day(dayOfMonth), 0, 0, 0, 0, mobileFg, mobileBg, wifiFg, 0));
    }

    @Before
    public void setUp() {
        // Sun 3 - Sat 9 March is one week, Sun 10 starts the next
        log("mail", 4, 100, 10, 0);
        log("mail", 6, 200, 20, 0);
        log("mail", 11, 300, 30, 0);
        log("video", 4, 1000, 0, 5000);
        log("video", 5, 500, 0, 0);
        log("maps", 6, 0, 0, 70);
    }

    @Test
    public void logsByPeriodSumOneAppPerDayOrWeek() {
        // Days 4 to 6 give three entries: day 5 has no log and is filled with a zero row, and day
        // 6 is 200 + 20 = 220.
        List<DataUsageLog> daily = tracker.getLogsByPeriod(day(4), day(6), "mail", TimePeriod.DAILY);
        assertEquals(3, daily.size());
        assertEquals(day(5), daily.get(1).getLogDate());
        assertEquals(0, daily.get(1).getTotalData());
        assertEquals(220, daily.get(2).getTotalMobileData());

        // Two weeks: the first adds days 4 and 6, 110 + 220 = 330, and the second starts on day 10
        // with 300 + 30 = 330.
        List<DataUsageLog> weekly = tracker.getLogsByPeriod(day(3), CalendarUtils.endOfWeek(day(10)), "mail", TimePeriod.WEEKLY);
        assertEquals(2, weekly.size());
        assertEquals(330, weekly.get(0).getTotalMobileData());
        assertEquals(day(10), weekly.get(1).getLogDate());
        assertEquals(330, weekly.get(1).getTotalMobileData());

        List<DataUsageLog> custom = tracker.getLogsByPeriod(day(1), day(31), "video", TimePeriod.CUSTOM);
        // CUSTOM collapses the range into one entry: 1000 + 5000 + 500 = 6500.
        assertEquals(6500, custom.get(0).getTotalData());
    }

    @Test
    public void appsAreSummedAndRankedByTheChosenFields() {
        List<DataUsageLog> ranked = tracker.getRankedAppLogs(day(1), day(31), "mail", MOBILE);
        assertEquals(1, ranked.size());
        // Mail's mobile fields over the month: 110 + 220 + 330 = 660, in a single row.
        assertEquals(660, ranked.get(0).getTotalMobileData());

        // All fields give video 6500, mail 660 and maps 70, ranked largest first.
        List<DataUsageLog> all = tracker.getTopUsage(day(1), day(31), ALL, 10);
        assertEquals(Arrays.asList("video", "mail", "maps"), Arrays.asList(all.get(0).getAppId(), all.get(1).getAppId(), all.get(2).getAppId()));
        assertEquals(6500, all.get(0).getTotalData());

        // Up to day 9 video has 1500 mobile against mail's 330, and the limit of 1 keeps only
        // video.
        List<DataUsageLog> topMobile = tracker.getTopUsage(day(1), day(9), MOBILE, 1);
        assertEquals(1, topMobile.size());
        assertEquals("video", topMobile.get(0).getAppId());

        // Maps has no mobile bytes, so it is left out of the mobile-only list, leaving video then
        // mail.
        List<DataUsageLog> mobile = tracker.getSortedUsageByApp(day(1), day(31), MOBILE);
        assertEquals(2, mobile.size());
        assertEquals("mail", mobile.get(1).getAppId());
    }
}
