/*
 * Drives the single-app data-usage detail screen under Robolectric, using usage rows seeded by
 * DataFixture and reading the screen's private text and chart fields by reflection. open builds
 * the activity from intent extras and waits until the mobile chart has data. After each step that
 * reloads, await waits for the date text and the mobile-total text to reach the expected values,
 * then asserts them. The real-spinner property is set before each test and cleared after it, so
 * spinners select as on a device only within this class.
 */
package com.jalvovan.fonebalance.activities;

import static com.jalvovan.fonebalance.fragments.DataFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.AdapterView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.melvivia.flosdk.util.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NewAppUsageDetailActivityTest {

    @Before
    public void realSpinners() {
        // spinners select as on a device (one onItemSelected, from layout), not by Robolectric's direct call
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void clearSpinners() {
        // The property is system-wide, so clearing it keeps it from changing spinner behaviour in
        // tests of other classes run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * The date text uses this day-and-short-month pattern; a range shows two such values joined by
     * a newline.
     */
    private final SimpleDateFormat dm = new SimpleDateFormat("d MMM");
    private NewAppUsageDetailActivity activity;

    private void open(int dateMode, Date start, Date end) {
        // The extras carry the app, the date mode, the first window to show, and the min and max
        // dates, here four days back to now; the keys must match what the activity reads.
        Intent intent = new Intent(app(), NewAppUsageDetailActivity.class).putExtra("type", 1).putExtra("app_id", VIDEO)
                .putExtra("date_mode", dateMode).putExtra("date_pos", 0).putExtra("start_date", start).putExtra("end_date", end)
                .putExtra("min_date", day(4)).putExtra("max_date", new Date()).putExtra("app_name", "Video");
        activity = Robolectric.buildActivity(NewAppUsageDetailActivity.class, intent).setup().get();
        // setup returns before loading finishes, so nothing is asserted until the mobile chart has
        // data.
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return chart("mobileChart").getData() != null;
            }
        });
    }

    private String field(String name) {
        // The name must match a private TextView field of the activity; if that field is renamed,
        // this fails with a reflection error at run time, not at compile time.
        return ((TextView) ReflectionHelpers.getField(activity, name)).getText().toString();
    }

    private BarChart chart(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    private void await(final String date, final String mobileTotal) {
        settle(new Callable<Boolean>() {
            public Boolean call() {
                // Both texts are checked together, so a screen that shows the new date with an old
                // total keeps waiting.
                return field("dateText").equals(date) && field("mobileTotalText").equals(mobileTotal);
            }
        });
        // The asserts repeat the condition so that a mismatch reports the expected and the actual
        // text.
        assertEquals(date, field("dateText"));
        assertEquals(mobileTotal, field("mobileTotalText"));
    }

    @Test
    public void oneAppsTotalsChartsStepsTapsAndRestrictButton() {
        storeUsage(5); // Video: 10 x (d+1) MB foreground + 1 MB background on mobile, 20 MB on Wi-Fi a day
        // The end is one millisecond before day(-1), so the first window is the single day day(0).
        open(1, day(0), new Date(day(-1).getTime() - 1));
        // Today's mobile total is 10 foreground plus 1 background MB, shown as "11"; the
        // used-by-me text holds only the 10 foreground MB.
        await(dm.format(day(0)), "11");
        assertEquals("10", field("mobileUsedByMeText"));
        assertEquals("20", field("wifiTotalText"));
        assertEquals("Video", field("appNameText"));

        BarDataSet bars = chart("mobileChart").getData().getDataSets().get(0);
        // The bars run from index 5 for day(0) back to index 1 for day(4), so the index is 5 - d;
        // index 1 is 10 x 5 + 1 = 51 MB.
        assertEquals(6, bars.getEntryCount());
        assertEquals(51 * MB, bars.getEntryForIndex(1).getY(), 1f);
        // The limit lines are daily averages: mobile is (11 + 21 + 31 + 41 + 51) / 5 = 31 MB, and
        // Wi-Fi is 20 MB every day.
        assertEquals(31 * MB, chart("mobileChart").getAxisLeft().getLimitLines().get(0).getLimit(), 1f);
        assertEquals(20 * MB, chart("wifiChart").getAxisLeft().getLimitLines().get(0).getLimit(), 1f);
        // Today's bar, index 5, is highlighted on opening.
        assertEquals(5f, chart("wifiChart").getHighlighted()[0].getX(), 0f);

        activity.findViewById(R.id.iBtn_prevDate).performClick();
        // One step back shows day(1): 10 x 2 + 1 = 21.
        await(dm.format(day(1)), "21");
        chart("wifiChart").highlightValue(2f, 0, true); // a tap on the bar of 3 days ago
        // Index 2 is day(3), 10 x 4 + 1 = 41, and the tap on the Wi-Fi chart is mirrored onto the
        // mobile chart's highlight.
        await(dm.format(day(3)), "41");
        assertEquals(2f, chart("mobileChart").getHighlighted()[0].getX(), 0f);

        ((AdapterView<?>) activity.findViewById(R.id.sp_dateMode)).setSelection(1);
        // Week mode sums only the seeded days on or after the week start, each 10(d+1)+1 MB, so
        // the expected figure depends on the weekday the test runs.
        Date weekStart = CalendarUtils.startOfWeek(new Date());
        long week = 0;
        for (int d = 0; d < 5; d++) if (!day(d).before(weekStart)) week += 10 * (d + 1) + 1;
        await(dm.format(weekStart) + "\n" + dm.format(CalendarUtils.addDays(weekStart, 6)), String.valueOf(week));

        // The restrict button opens the system app-details screen for the app's package and also
        // shows a hint toast.
        activity.findViewById(R.id.restrictBtn).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + VIDEO, settings.getDataString());
        assertEquals(app().getString(R.string.tap_on_data_usage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBarTapInBillCycleModeOpensThatCycle() {
        // With the cycle start day set to today's day of month, the opening window runs from today
        // to one month later less a day.
        storeUsage(5);
        PreferenceUtils.putBoolean(app(), "bill_cycle_set", true);
        PreferenceUtils.putInt(app(), "bill_cycle_start_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.DATE, -1);
        open(4, day(0), end.getTime());
        await(dm.format(day(0)) + "\n" + dm.format(end.getTime()), "11");

        chart("mobileChart").highlightValue(1f, 0, true); // the one cycle window, from the first stored day
        Calendar cycleEnd = Calendar.getInstance();
        cycleEnd.setTime(day(4));
        cycleEnd.add(Calendar.MONTH, 1);
        cycleEnd.add(Calendar.DATE, -1);
        // The cycle from day(4) holds all five seeded days: 11 + 21 + 31 + 41 + 51 = 155.
        await(dm.format(day(4)) + "\n" + dm.format(cycleEnd.getTime()), "155");
    }
}
