/*
 * Tests the contact list screen, which ranks contacts by call time over a period and is opened by
 * intent as the call tab would open it for today. Each test installs a call log through
 * CallLogFixture, opens the activity, and reads the visible rows as one comma-joined string of
 * name, duration and share. The main test walks through the filter buttons, the previous-day
 * button, a row tap that starts the contact detail, the date-mode spinner and the back view. The
 * other tests cover the row shown without permissions and taps made before earlier work has
 * finished. With the paused looper, settle follows each action so that its results reach the
 * views.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.usage.CallLogFixture;
import com.jalvovan.fonebalance.utils.DateUtils2;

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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact list, opened as the Call tab opens it ("view all" on today). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContactListActivityTest {

    /**
     * Set by open; every helper reads from the activity opened last.
     */
    private ContactListActivity activity;

    /** Each row as "name duration share". */
    private String rows() {
        // Only rows currently laid out as children are read, so the string covers just the visible
        // rows.
        RecyclerView list = activity.findViewById(R.id.rv_topDataUsageApps);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.tv_name)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.tv_duration)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.tv_durationInPercent)).getHint());
        }
        return rows.toString();
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactListActivity.class)
                .putExtra("date_mode", 1).putExtra("date_pos", 0).putExtra("current_list_filter", 1)
                .putExtra("start_date", dayStart(0)).putExtra("end_date", dayEnd(0))
                .putExtra("min_date", DateUtils2.subtractDays(new Date(), 30)).putExtra("max_date", new Date());
        // setup runs create, start and resume; settle then lets the list load before any test
        // reads it.
        activity = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
        settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    @Test
    public void everyContactOfThePeriodSortedByFilterWithSharesArrowsSpinnerRowAndBack() {
        CallLogFixture fixture = CallLogFixture.installAllowed().standardLog();
        open();
        // The shares are of the day's 22 minutes: 15 minutes is about 68%, and 1 minute, about
        // 4.5%, shows as 4%.
        assertEquals("Alice 00:15:00 (68%), Bob 00:04:00 (18%), 5550009999 00:02:00 (9%), Dave 00:01:00 (4%)", rows());

        click(R.id.fabForeground);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterBar).getVisibility());
        assertEquals("Outgoing", ((TextView) activity.findViewById(R.id.filterText)).getText().toString());
        // Under the first filter only three numbers remain, 13 minutes in all, and 10 of 13 shows
        // with two decimals as 76.92%.
        assertEquals("Alice 00:10:00 (76.92%), 5550009999 00:02:00 (15.38%), Dave 00:01:00 (7.69%)", rows());
        click(R.id.fabBackground);
        // The second filter leaves 9 minutes: 5 of 9 shows as 55% and 4 of 9 as 44%.
        assertEquals("Alice 00:05:00 (55%), Bob 00:04:00 (44%)", rows());
        click(R.id.clearFilter);
        assertEquals(View.GONE, activity.findViewById(R.id.filterBar).getVisibility());
        // Clearing the filter hides the bar and brings back the unfiltered rows and shares.
        assertEquals("Alice 00:15:00 (68%), Bob 00:04:00 (18%), 5550009999 00:02:00 (9%), Dave 00:01:00 (4%)", rows());

        click(R.id.iBtn_prevDate);
        SimpleDateFormat format = new SimpleDateFormat("d MMM");
        assertEquals(format.format(dayStart(1)), ((TextView) activity.findViewById(R.id.tv_date)).getText().toString());
        // One day back, the date shows yesterday and the ranking comes from yesterday's calls: 30
        // and 20 of 50 minutes give 60% and 40%.
        assertEquals("Eve 00:30:00 (60%), Alice 00:20:00 (40%)", rows());
        ((RecyclerView) activity.findViewById(R.id.rv_topDataUsageApps)).getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // Tapping the top row starts the contact detail for that row's number, carrying the period
        // it was viewed in: date_pos 1 and yesterday's start.
        assertEquals(NewContactUsageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5557778888", detail.getStringExtra("mobile_number"));
        assertEquals(1, detail.getIntExtra("date_pos", 0));
        assertEquals(dayStart(1), detail.getSerializableExtra("start_date"));

        ((AppCompatSpinner) activity.findViewById(R.id.sp_dateMode)).setSelection(1);
        settle();
        // Spinner position 1 switches to the current week, whose start and end dates are shown on
        // two lines.
        HashMap<String, Date> week = DateUtils2.getWeekRange(new Date(), 0);
        assertEquals(format.format(week.get("start_date")) + "\n" + format.format(week.get("end_date")),
                ((TextView) activity.findViewById(R.id.tv_date)).getText().toString());
        // Each row's hh:mm:ss is summed as seconds, so the assert checks that the week's rows
        // together hold every second the fixture counts for that range.
        long shown = 0;
        for (String row : rows().split(", ")) {
            String[] hms = row.split(" ")[1].split(":");
            shown += Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
        }
        assertEquals(fixture.seconds(week.get("start_date"), week.get("end_date"), null), shown);

        click(R.id.vw_back);
        // The back view finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPermissionsTheListShowsTheTurnOnRow() {
        // Unlike the other tests, this installs the log with install(), the case the test name
        // calls without permissions; the list then holds a single row carrying the turn-on view
        // instead of contacts.
        CallLogFixture.install().standardLog();
        open();
        RecyclerView list = activity.findViewById(R.id.rv_topDataUsageApps);
        assertEquals(1, list.getChildCount());
        assertNotNull(list.getChildAt(0).findViewById(R.id.vw_turnOn));
    }

    @Test
    public void twoQuickTapsOnPreviousStepOneDayAndAFilterTapMeanwhileIsIgnored() throws InterruptedException {
        CallLogFixture.installAllowed().standardLog();
        open();
        // Both previous-day taps and the filter tap go in before any settle, so they arrive while
        // earlier work is still pending.
        activity.findViewById(R.id.iBtn_prevDate).performClick();
        activity.findViewById(R.id.iBtn_prevDate).performClick();
        activity.findViewById(R.id.fabForeground).performClick();
        // awaitAppThreads is called before settle so that work off the main thread can finish
        // first.
        CallLogFixture.awaitAppThreads();
        settle();
        // Only one day was stepped back despite two taps, and the filter bar stayed hidden, so the
        // filter tap made meanwhile had no effect.
        assertEquals(new SimpleDateFormat("d MMM").format(dayStart(1)), ((TextView) activity.findViewById(R.id.tv_date)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.filterBar).getVisibility());
        assertEquals("Eve 00:30:00 (60%), Alice 00:20:00 (40%)", rows());
        ((RecyclerView) activity.findViewById(R.id.rv_topDataUsageApps)).getChildAt(0).performClick();
        // The detail started from the top row carries date_pos 1, one step back rather than two.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("date_pos", 0));
    }
}
