/*
 * Drives the call-statistics tab through a real MainActivity under Robolectric's paused looper,
 * with CallLogFixture supplying the call log and the granted permissions before each start. Every
 * test installs the fixture first and then calls start, which builds the activity and finds the
 * call tab's root view among the stats page's child fragments; the small view helpers all read
 * from that root. Clicks go through click, which settles the looper so posted loads and UI updates
 * finish before anything is asserted. Expected figures come from the fixture's standard log, where
 * today totals 1320 s and the daily average over ten days with calls is 840 s.
 */
package com.jalvovan.fonebalance.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.ContactListActivity;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.activities.NewContactUsageDetailActivity;
import com.jalvovan.fonebalance.activities.SettingsActivity;
import com.jalvovan.fonebalance.usage.CallLogFixture;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.FormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;

import static com.jalvovan.fonebalance.usage.CallLogFixture.dayEnd;
import static com.jalvovan.fonebalance.usage.CallLogFixture.dayStart;
import static com.jalvovan.fonebalance.usage.CallLogFixture.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Call tab of Stats (NewCallFragment inside MainActivity's NewStatsFragment) on the host's call log. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NewCallFragmentTest {

    private MainActivity activity;
    /**
     * The call tab's view, set by start. It stays null when no matching fragment with a view is
     * attached, and every helper then fails with a NullPointerException.
     */
    private View root;

    /**
     * Settling after setup lets the initial loads post their results before the fragment tree is
     * searched. Only fragments nested one level inside a NewStatsFragment are checked, and the
     * last NewCallFragment found wins.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        for (Fragment stats : activity.getSupportFragmentManager().getFragments()) {
            if (stats instanceof NewStatsFragment) {
                for (Fragment f : stats.getChildFragmentManager().getFragments()) {
                    if (f instanceof NewCallFragment) root = f.getView();
                }
            }
        }
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * getChildAt indexes laid-out child views, not adapter positions. It matches list order only
     * while the list shows its rows from the top, as the three-row lists here do.
     */
    private View row(int position) {
        return ((RecyclerView) root.findViewById(R.id.rv_topDataUsageApps)).getChildAt(position);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Settling after the click lets handlers that post work reach the screen before an assertion.
     * Tests that must see the state between two clicks call performClick directly instead.
     */
    private void click(int id) {
        root.findViewById(id).performClick();
        settle();
    }

    private BarChart chart() {
        return root.findViewById(R.id.bc_dataUsage);
    }

    /**
     * Formats with the default locale and the same d MMM pattern as the date label, so the
     * expected text follows the host's locale and clock.
     */
    private static String day(int daysAgo) {
        return new SimpleDateFormat("d MMM").format(dayStart(daysAgo));
    }

    @Test
    public void summaryCardShowsTheDayAgainstTheAverage() {
        CallLogFixture.installAllowed().standardLog();
        start();
        assertEquals(day(0), text(R.id.tv_date));
        assertEquals("00:22:00", text(R.id.tv_totalDataUsage));
        assertEquals("00:13:00", text(R.id.tv_usedByMeDataUsage));
        assertEquals("00:09:00", text(R.id.tv_backGrDataUsage));
        // Both percentages are truncated: 540 of 1320 s is 40.9 %, shown as 40, and 780 of 1320 s
        // is 59.09 %, shown as 59. The two bars therefore need not sum to 100.
        assertEquals(40, ((ProgressBar) root.findViewById(R.id.pb_background_usage)).getProgress());
        assertEquals(59, ((ProgressBar) root.findViewById(R.id.pb_foreground_usage)).getProgress());
        // 10 days with calls (9 days ago .. today) total 8400 s: average 840 s; today's 1320 s is 57 % up
        assertEquals("57%", text(R.id.tv_averageCallDuration));
        assertEquals(View.VISIBLE, root.findViewById(R.id.iv_consume).getVisibility());
    }

    @Test
    public void historyChartStacksDaysWithTheAverageLineAndABarTapSelectsItsDay() {
        CallLogFixture.installAllowed().standardLog();
        start();
        BarDataSet bars = chart().getData().getDataSetByIndex(0);
        // placeholder + the days from the first day with calls (9 days ago) to today
        assertEquals(11, bars.getEntryCount());
        // Each entry stacks used-by-me seconds, then background seconds. Index 10 is today (780 +
        // 540 = 1320 s), index 9 is yesterday (3000 s, the 00:50:00 seen by the arrow test) and
        // index 1 is the oldest day, nine days ago.
        assertArrayEquals(new float[]{780, 540}, bars.getEntryForIndex(10).getYVals(), 0f);
        assertArrayEquals(new float[]{1800, 1200}, bars.getEntryForIndex(9).getYVals(), 0f);
        assertArrayEquals(new float[]{0, 3660}, bars.getEntryForIndex(1).getYVals(), 0f);
        // The limit line sits at the 840 s average, and its label shows that in minutes: 840 / 60
        // gives 14.
        assertEquals(840f, chart().getAxisLeft().getLimitLines().get(0).getLimit(), 0f);
        assertEquals("14 Min", text(R.id.tv_avgText));

        // Entry x counts from the placeholder, so today is 10 and three days ago is 10 − 3 = 7.
        // Passing true for callListeners routes the highlight through the same selection handler
        // that a tap would use.
        chart().highlightValue(7, 0, true); // the bar of 3 days ago
        settle();
        assertEquals(day(3), text(R.id.tv_date));
        assertEquals("00:07:00", text(R.id.tv_totalDataUsage));
        assertEquals("00:07:00", text(R.id.tv_usedByMeDataUsage));
        // Three days ago had 420 s against the 840 s average, which is half of it, so 50% is
        // shown.
        assertEquals("50%", text(R.id.tv_averageCallDuration));
        assertEquals("Bob", rowText(0, R.id.tv_name));
    }

    @Test
    public void topThreeContactsWithNamesPhotosSharesAndViewAll() {
        CallLogFixture.installAllowed().standardLog();
        start();
        // Exactly three rows are laid out for today, and the view-all control is visible to reach
        // the full list.
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.rv_topDataUsageApps)).getChildCount());
        assertEquals("Alice", rowText(0, R.id.tv_name));
        // Each row's share is the hint of its percent view, appended here to the duration. Shares
        // are truncated fractions of today's 1320 s: for example, 900 s is 68.18 %, shown as 68%,
        // and 240 s is 18.18 %, shown as 18%.
        assertEquals("00:15:00(68%)", rowText(0, R.id.tv_duration) + share(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.iv_tag).getVisibility());
        assertEquals("Bob", rowText(1, R.id.tv_name));
        // The second row carries a one-letter text tag instead of the first row's image tag. The
        // third caller has no name and is listed by its number.
        assertEquals("B", rowText(1, R.id.tv_tag));
        assertEquals("00:04:00(18%)", rowText(1, R.id.tv_duration) + share(1));
        assertEquals("5550009999", rowText(2, R.id.tv_name));
        assertEquals("00:02:00(9%)", rowText(2, R.id.tv_duration) + share(2));
        assertEquals(View.VISIBLE, root.findViewById(R.id.RVViewAll).getVisibility());
    }

    /**
     * The adapter puts the share on the hint of the percent view, not on its text.
     */
    private String share(int position) {
        return ((TextView) row(position).findViewById(R.id.tv_durationInPercent)).getHint().toString();
    }

    @Test
    public void turnOnRowAsksForContactsThenOpensAppSettingsOnceAsked() {
        // The contacts permission is left out, so the first row is the turn-on row that asks for
        // it instead of a caller.
        CallLogFixture.install(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE).standardLog();
        start();
        row(0).findViewById(R.id.vw_turnOn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not answer a permission request by itself. The grant is set on the
        // application and then reported to the activity with the recorded request code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals("Alice", rowText(0, R.id.tv_name));
        assertEquals("5550009999", rowText(2, R.id.tv_name));

        // taken back in the system settings: after a refresh the row is back, and as the prompt was
        // already shown (and the system gives no rationale), it opens the app's settings page
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        // SwipeRefreshLayout has no public way to fire its listener, so the registered listener is
        // read from its private field and invoked directly. Idling the main looper for a second
        // then lets work posted with a delay of up to a second run.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(
                root.findViewById(R.id.swipeRefLyt_frag_new_data), "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        row(0).findViewById(R.id.vw_turnOn).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names this package through a package: URI, the form the
        // application-details screen expects.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void arrowsSpinnerAndPullToRefresh() {
        CallLogFixture fixture = CallLogFixture.installAllowed().standardLog();
        start();
        // Next is disabled while today is shown, because there is no later day to step to.
        assertFalse(root.findViewById(R.id.iBtn_nextDate).isEnabled());
        click(R.id.iBtn_prevDate);
        assertEquals(day(1), text(R.id.tv_date));
        assertEquals("00:50:00", text(R.id.tv_totalDataUsage));
        // The chart highlight moves with the date: yesterday is x 9 and today is x 10.
        assertEquals(9f, chart().getHighlighted()[0].getX(), 0f);
        assertTrue(root.findViewById(R.id.iBtn_nextDate).isEnabled());
        click(R.id.iBtn_nextDate);
        assertEquals(day(0), text(R.id.tv_date));
        assertEquals("00:22:00", text(R.id.tv_totalDataUsage));
        assertEquals(10f, chart().getHighlighted()[0].getX(), 0f);

        ((AppCompatSpinner) root.findViewById(R.id.sp_dateMode)).setSelection(1);
        settle();
        HashMap<String, Date> week = DateUtils2.getWeekRange(new Date(), 0);
        SimpleDateFormat format = new SimpleDateFormat("d MMM");
        assertEquals(format.format(week.get("start_date")) + "\n" + format.format(week.get("end_date")), text(R.id.tv_date));
        String weekTotal = FormatUtils.formatDuration(fixture.seconds(week.get("start_date"), week.get("end_date"), null));
        assertEquals(weekTotal, text(R.id.tv_totalDataUsage));

        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(
                root.findViewById(R.id.swipeRefLyt_frag_new_data), "mListener");
        refresh.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a refresh a toast confirms the update and the week total is unchanged, so
        // refreshing keeps the current mode and range.
        assertEquals(activity.getString(R.string.stats_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(weekTotal, text(R.id.tv_totalDataUsage));
    }

    @Test
    public void twoQuickTapsOnPreviousStepOneDay() throws InterruptedException {
        CallLogFixture.installAllowed().standardLog();
        start();
        // Both taps land before any load finishes. Waiting for the app's worker threads and then
        // settling must leave the screen one day back, not two.
        root.findViewById(R.id.iBtn_prevDate).performClick();
        root.findViewById(R.id.iBtn_prevDate).performClick();
        CallLogFixture.awaitAppThreads();
        settle();
        assertEquals(day(1), text(R.id.tv_date));
        assertEquals("00:50:00", text(R.id.tv_totalDataUsage));
        assertEquals(9f, chart().getHighlighted()[0].getX(), 0f);
        click(R.id.btnRVViewAll);
        // The view-all intent carries position 1 for yesterday, which shows the second tap did not
        // advance the shared position either.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("date_pos", -1));
    }

    @Test
    public void figuresAndRowsOpenTheListAndDetailAndSideActionsAct() {
        CallLogFixture.installAllowed().standardLog();
        start();
        click(R.id.btnRVViewAll);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactListActivity.class.getName(), list.getComponent().getClassName());
        // In the default day mode the list opens with date_mode 1, position 0 (today), filter 1,
        // and today's start and end bounds.
        assertEquals(1, list.getIntExtra("date_mode", 0));
        assertEquals(0, list.getIntExtra("date_pos", -1));
        assertEquals(1, list.getIntExtra("current_list_filter", 0));
        assertEquals(dayStart(0), list.getSerializableExtra("start_date"));
        assertEquals(dayEnd(0), list.getSerializableExtra("end_date"));
        assertTrue(list.hasExtra("min_date") && list.hasExtra("max_date"));
        int[] figures = {R.id.tv_totalDataUsage, R.id.tv_usedByMeDataUsage, R.id.tv_backGrDataUsage};
        // Tapping the total, used-by-me and background figures opens the list with filters 1, 2
        // and 3, in array order.
        for (int filter = 1; filter <= 3; filter++) {
            click(figures[filter - 1]);
            assertEquals(filter, shadowOf(activity).getNextStartedActivity().getIntExtra("current_list_filter", 0));
        }

        row(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewContactUsageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping the first row passes that caller's number and today's range to the detail
        // screen.
        assertEquals("5551230001", detail.getStringExtra("mobile_number"));
        assertEquals(0, detail.getIntExtra("date_pos", -1));
        assertEquals(dayStart(0), detail.getSerializableExtra("start_date"));

        click(R.id.ivConsumeView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The prompt compares today's 22 minutes with the 14-minute average, the same 57 % shown
        // on the summary card.
        assertTrue(message, message.startsWith("Your usage today (22:00 ) is up 57 % from your average daily usage (14:00 )"));

        click(R.id.alarmSettingCV);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.shareBtn);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.txt_share_as_defualt_3), share.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.speedCheckStart);
        // The start button switches the main pager to its second page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vwPager_main)).getCurrentItem());
    }
}
