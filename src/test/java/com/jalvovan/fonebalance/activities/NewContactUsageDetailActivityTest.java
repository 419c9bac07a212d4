/*
 * Opens one contact's call-detail screen under Robolectric from a seeded call log and checks its
 * header, duration totals, thirty-day bar chart, arrows, spinner and share button. CallLogFixture
 * installs the permissions and the log, and settle drains pending work after each step that
 * reloads. assertTotals joins the total, outgoing and incoming durations into one string, so a
 * failure shows all three at once. The second test installs a narrower permission set and expects
 * every total to read zero.
 */
package com.jalvovan.fonebalance.activities;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.usage.CallLogFixture;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.FormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import static com.jalvovan.fonebalance.usage.CallLogFixture.dayEnd;
import static com.jalvovan.fonebalance.usage.CallLogFixture.dayStart;
import static com.jalvovan.fonebalance.usage.CallLogFixture.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** One contact's detail, opened as the Call tab's row opens it (Alice, whose log number is +1 555 123 0001). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NewContactUsageDetailActivityTest {

    private NewContactUsageDetailActivity activity;

    /**
     * This needs activity to be set by the test first.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertTotals(String total, String outgoing, String incoming) {
        // The three views are the total, used-by-me and background texts, which this screen fills
        // with total, outgoing and incoming call time.
        assertEquals(total + " " + outgoing + " " + incoming, text(R.id.tv_totalDataUsage) + " "
                + text(R.id.tv_usedByMeDataUsage) + " " + text(R.id.tv_backGrDataUsage));
    }

    @Test
    public void contactHeaderTotalsThirtyDayChartArrowsBarTapSpinnerAndShare() {
        CallLogFixture.installAllowed().standardLog();
        // The number is passed as bare digits, while the screen still resolves it to the fixture
        // contact in the log.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewContactUsageDetailActivity.class)
                .putExtra("mobile_number", "5551230001").putExtra("date_pos", 0).putExtra("date_mode", 1)
                .putExtra("start_date", dayStart(0)).putExtra("end_date", dayEnd(0))
                .putExtra("min_date", DateUtils2.subtractDays(new Date(), 30)).putExtra("max_date", new Date());
        activity = Robolectric.buildActivity(NewContactUsageDetailActivity.class, intent).setup().get();
        // settle lets the log and contact lookups finish before anything is read.
        settle();
        assertEquals("Alice", text(R.id.tvContactName));
        assertNotNull(((ImageView) activity.findViewById(R.id.contactIV)).getDrawable());
        assertEquals("Share how much you talk with Alice", text(R.id.contactShareText));
        // Today's log has 10 minutes outgoing and 5 incoming, 15 in total.
        assertTotals("00:15:00", "00:10:00", "00:05:00");

        BarChart chart = activity.findViewById(R.id.bc_dataUsage);
        BarDataSet bars = chart.getData().getDataSetByIndex(0);
        assertEquals(32, bars.getEntryCount()); // placeholder + 30 days back + today
        // Each entry stacks outgoing and incoming seconds; today, at index 31, holds 600 and 300.
        assertArrayEquals(new float[]{600, 300}, bars.getEntryForIndex(31).getYVals(), 0f);
        // Yesterday, at index 30, has only 1200 s incoming.
        assertArrayEquals(new float[]{0, 1200}, bars.getEntryForIndex(30).getYVals(), 0f);
        // The limit line is the mean over the 31 real days: (900 + 1200) / 31 in integer division
        // gives 67 s, which the average text shows as "1 Min".
        assertEquals(2100 / 31, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0f);
        assertEquals("1 Min", text(R.id.tv_avgText));

        chart.highlightValue(30, 0, true); // yesterday's bar
        settle();
        SimpleDateFormat format = new SimpleDateFormat("d MMM");
        // The tap moves the date text and totals to yesterday: 20 minutes, all incoming.
        assertEquals(format.format(dayStart(1)), text(R.id.tv_date));
        assertTotals("00:20:00", "00:00:00", "00:20:00");
        // A step back goes to a day with no calls, and the highlight follows to index 29, so the
        // chart tracks the arrows.
        activity.findViewById(R.id.iBtn_prevDate).performClick();
        settle();
        assertEquals(format.format(dayStart(2)), text(R.id.tv_date));
        assertTotals("00:00:00", "00:00:00", "00:00:00");
        assertEquals(29f, chart.getHighlighted()[0].getX(), 0f);

        ((AppCompatSpinner) activity.findViewById(R.id.sp_dateMode)).setSelection(1);
        settle();
        // The week total is today's 900 s, plus yesterday's 1200 s only when yesterday is on or
        // after the week start.
        HashMap<String, Date> week = DateUtils2.getWeekRange(new Date(), 0);
        assertEquals(format.format(week.get("start_date")) + "\n" + format.format(week.get("end_date")), text(R.id.tv_date));
        boolean yesterdayInWeek = !dayStart(1).before(AppUtils.getWeekStart(new Date()));
        assertEquals(FormatUtils.formatDuration(900 + (yesterdayInWeek ? 1200 : 0)), text(R.id.tv_totalDataUsage));

        // Sharing sends plain text through ACTION_SEND.
        activity.findViewById(R.id.shareContactBtn).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
    }

    @Test
    public void withoutTheCallPermissionTheTotalsShowZeros() {
        // Only the call-log and contacts permissions are granted, not the installAllowed set, so
        // every total shows zero even though the log is seeded.
        CallLogFixture.install(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS).standardLog();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewContactUsageDetailActivity.class)
                .putExtra("mobile_number", "5551230001").putExtra("date_mode", 1)
                .putExtra("start_date", dayStart(0)).putExtra("end_date", dayEnd(0))
                .putExtra("min_date", DateUtils2.subtractDays(new Date(), 30)).putExtra("max_date", new Date());
        activity = Robolectric.buildActivity(NewContactUsageDetailActivity.class, intent).setup().get();
        settle();
        assertTotals("00:00:00", "00:00:00", "00:00:00");
    }
}
