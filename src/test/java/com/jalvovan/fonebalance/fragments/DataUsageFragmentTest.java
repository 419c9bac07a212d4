/*
 * Tests DataUsageFragment hosted in MainActivity, with usage seeded through DataFixture. launch()
 * builds the activity, takes the fragment's view and waits for its skeleton to go. The period
 * spinner, arrows, chart taps and notification intents all make a worker recompute, so each check
 * first waits for the date label that worker posts. Plan and cycle settings are written to
 * preferences before they are read. Day d back totals 10(d+1) + 8 MB: 18, 28, 38, 48 and 58 MB.
 */
package com.jalvovan.fonebalance.fragments;

import static com.jalvovan.fonebalance.fragments.DataFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.AppListActivity;
import com.jalvovan.fonebalance.activities.DataPlanActivity;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.activities.SettingsActivity;
import com.jalvovan.fonebalance.services.DataUsageService;
import com.jalvovan.fonebalance.services.MyService;
import com.melvivia.flosdk.io.FakeNetworkStats;
import com.jalvovan.fonebalance.activities.NewAppUsageDetailActivity;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.melvivia.flosdk.util.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DataUsageFragmentTest {

    /**
     * Set by launch() and replaced on each call; root is the DataUsageFragment's view, where every
     * lookup starts.
     */
    private MainActivity activity;
    private View root;

    @Before
    public void realSpinners() {
        // spinners select as on a device (one onItemSelected, from layout), not by Robolectric's direct call
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Cleared after each test so the property does not leak into other test classes running in the
     * same JVM.
     */
    @After
    public void clearSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private void launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        root = find(activity, DataUsageFragment.class).getView();
        // The first load has finished once the skeleton loader is gone.
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return root.findViewById(R.id.skeletonLoaderView).getVisibility() == View.GONE;
            }
        });
    }

    /** Waits until the date label reads what the worker posts. */
    private void awaitDate(final String label) {
        settle(new Callable<Boolean>() {
            public Boolean call() {
                // settle stops early once the label matches; the assertEquals after it gives a
                // clear failure if it never did.
                return text(root, R.id.tv_date).equals(label);
            }
        });
        assertEquals(label, text(root, R.id.tv_date));
    }

    /**
     * Amount and unit views joined with a space, for example "18 MB".
     */
    private String total() {
        return text(root, R.id.tv_totalDataUsage) + " " + text(root, R.id.tv_totalDataUsageUnit);
    }

    private BarChart chart() {
        return (BarChart) root.findViewById(R.id.bc_dataUsage);
    }

    private static String dayLabel(int daysAgo) {
        return new SimpleDateFormat("d MMM").format(day(daysAgo));
    }

    /**
     * Lays out the top-apps list on a 1000 by 3000 area so its rows exist as children, then
     * returns row i.
     */
    private View row(int i) {
        RecyclerView list = (RecyclerView) root.findViewById(R.id.rv_topDataUsageApps);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(i);
    }

    /**
     * Uses settle() with no condition, because a selection that leaves the date label unchanged
     * gives nothing to wait on.
     */
    private void choose(int spinnerId, int position) {
        ((AdapterView<?>) root.findViewById(spinnerId)).setSelection(position);
        settle();
    }

    /**
     * Whole megabytes, truncated; the seeded totals are exact multiples, so nothing is lost.
     */
    private static String mb(long bytes) {
        return bytes / MB + " MB";
    }

    /** The stored device mobile total of the days (0..4 back) from start on. */
    private static long storedSince(Date start) {
        // Adds each stored day's mobile total (foreground plus 4 MB of background) for days not
        // before start. With start = day(1) this gives 18 + 28 = 46 MB.
        long sum = 0;
        for (int d = 0; d < 5; d++) {
            if (!day(d).before(start)) sum += mobileFg(d) + 4 * MB;
        }
        return sum;
    }

    @Test
    public void periodChoiceShowsTheDayWeekMonthCycleAndDataPlan() {
        // Five days of history: 58, 48, 38, 28 and 18 MB, from four days ago to today.
        storeUsage(5);
        SimpleDateFormat dm = new SimpleDateFormat("d MMM");
        // a post-paid monthly plan from today's day of the month, as DataPlanActivity saves it
        PreferenceUtils.putString(app(), "custom_plan_type", app().getString(R.string.post_paid));
        PreferenceUtils.putString(app(), "custom_cycle_type", app().getString(R.string.monthly));
        // A start day equal to today's day of the month makes the current cycle begin today.
        PreferenceUtils.putInt(app(), "bill_cycle_start_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        PreferenceUtils.putBoolean(app(), "custom_bill_cycle_set", true);
        PreferenceUtils.putBoolean(app(), "bill_cycle_set", true);
        launch(new Intent());

        // Position 1 is the week: the label runs from the week start to six days later, and the
        // total counts only the stored days inside it.
        choose(R.id.sp_dateMode, 1);
        Date weekStart = CalendarUtils.startOfWeek(new Date());
        awaitDate(dm.format(weekStart) + "\n" + dm.format(CalendarUtils.addDays(weekStart, 6)));
        assertEquals(mb(storedSince(weekStart)), total());

        // Position 2 is the month, and its chart is shown.
        choose(R.id.sp_dateMode, 2);
        awaitDate(new SimpleDateFormat("MMM yyyy").format(new Date()));
        assertEquals(mb(storedSince(CalendarUtils.startOfMonth(new Date()))), total());
        assertEquals(View.VISIBLE, chart().getVisibility());

        // Position 3 is the cycle, from today to one day before the same date next month. Only
        // today is stored in it: 18 MB, of which Video's mobile share is 10 + 1 = 11 MB.
        choose(R.id.sp_dateMode, 3);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.DATE, -1);
        awaitDate(dayLabel(0) + "\n" + dm.format(end.getTime()));
        assertEquals("18 MB", total());
        assertEquals("Video", text(row(0), R.id.tv_appName));
        assertEquals("11 MB", text(row(0), R.id.tv_appDataUsage));

        // a pre-paid plan from 3 days ago to yesterday: summary only, no chart, no steps
        PreferenceUtils.putString(app(), "custom_plan_type", app().getString(R.string.pre_paid));
        // The plan runs from three days ago to one hour after yesterday's date value, so days 3, 2
        // and 1 count: 48 + 38 + 28 = 114 MB.
        PreferenceUtils.putLong(app(), "pre_paid_plan_start_time", day(3).getTime());
        PreferenceUtils.putLong(app(), "pre_paid_plan_end_time", day(1).getTime() + 3600000);
        // Switching to the day view and back to the cycle makes the worker recompute with the new
        // plan preferences.
        choose(R.id.sp_dateMode, 0);
        awaitDate(dayLabel(0));
        choose(R.id.sp_dateMode, 3);
        awaitDate(dayLabel(3) + "-" + dayLabel(1));
        assertEquals("114 MB", total());
        // For a pre-paid plan the chart is hidden and the back arrow is disabled.
        assertEquals(View.GONE, chart().getVisibility());
        assertFalse(root.findViewById(R.id.iBtn_prevDate).isEnabled());

        // a custom two-day cycle from 4 days ago
        PreferenceUtils.putString(app(), "custom_plan_type", app().getString(R.string.post_paid));
        PreferenceUtils.putString(app(), "custom_cycle_type", app().getString(R.string.custom));
        // A two-day cycle starting four days ago covers days 4 and 3: 58 + 48 = 106 MB.
        PreferenceUtils.putLong(app(), "custom_cycle_start_date", day(4).getTime());
        PreferenceUtils.putInt(app(), "custom_cycle_duration", 2);
        choose(R.id.sp_dateMode, 0);
        awaitDate(dayLabel(0));
        choose(R.id.sp_dateMode, 3);
        awaitDate(dayLabel(4) + "-" + dayLabel(3));
        assertEquals("106 MB", total());
    }

    @Test
    public void firstViewShowsTodayTheThirtyDayChartAndTheTopApps() {
        storeUsage(5);
        launch(new Intent());

        // Today shows 18 MB, of which 14 MB is foreground and 4 MB background.
        assertEquals(dayLabel(0), text(root, R.id.tv_date));
        assertEquals("18 MB", total());
        assertEquals("14", text(root, R.id.tv_usedByMeDataUsage));
        assertEquals("4", text(root, R.id.tv_backGrDataUsage));
        // 18 MB today against a 38 MB daily average (18, 28, 38, 48, 58)
        assertEquals("52%", text(root, R.id.tv_averageDataUsage));
        assertEquals(activity.getString(R.string.from_daily_avg), text(root, R.id.tv_averageDataUsageDesc));
        // The daily average is 190 / 5 = 38 MB, shown with two decimals. 52% is consistent with
        // (38 − 18) / 38 ≈ 52.6% with the fraction dropped.
        assertEquals("38.00 MB", text(root, R.id.tv_avgText));

        BarDataSet bars = chart().getData().getDataSets().get(0);
        assertEquals(6, bars.getEntryCount()); // the leading placeholder and five days
        // The last entry is today, stacked as 14 MB foreground and 4 MB background; entry 1 is
        // four days ago with 58 MB in all. The delta of 1 absorbs float rounding.
        assertEquals(14 * MB, bars.getEntryForIndex(5).getYVals()[0], 1f);
        assertEquals(4 * MB, bars.getEntryForIndex(5).getYVals()[1], 1f);
        assertEquals(58 * MB, bars.getEntryForIndex(1).getY(), 1f);
        // the average line sits at 38 MB on the byte scale of the bars
        assertEquals(38 * MB, chart().getAxisLeft().getLimitLines().get(0).getLimit(), 1f);
        // Today's bar, at x = 5, is highlighted when the screen opens.
        assertEquals(5f, chart().getHighlighted()[0].getX(), 0f);

        assertEquals("Video", text(row(0), R.id.tv_appName));
        assertEquals("11 MB", text(row(0), R.id.tv_appDataUsage));
        // Video's 11 MB of today's 18 MB is 61.1%, shown in the hint as (61%).
        assertEquals("(61%)", ((TextView) row(0).findViewById(R.id.tv_appDataUsageInPercent)).getHint().toString());
        assertEquals("Mail", text(row(1), R.id.tv_appName));
        // The list holds three rows and the View all button is shown.
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.rv_topDataUsageApps)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, root.findViewById(R.id.RVViewAll).getVisibility());

        // The consumption icon opens a dialog whose message repeats today's figure, the percentage
        // and the average.
        root.findViewById(R.id.ivConsumeView).performClick();
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("(18.00MB)") && message.contains("52 %") && message.contains("(38.00MB)"));
    }

    @Test
    public void arrowsStepWithinTheStoredDaysAndABarTapOpensItsDay() {
        storeUsage(5);
        launch(new Intent());
        View prev = root.findViewById(R.id.iBtn_prevDate), next = root.findViewById(R.id.iBtn_nextDate);
        // Today is the newest day, so the next arrow starts disabled.
        assertFalse(next.isEnabled());

        // One step back shows yesterday at 28 MB, highlights the bar at x = 4 and enables the next
        // arrow.
        prev.performClick();
        awaitDate(dayLabel(1));
        assertEquals("28 MB", total());
        assertEquals(4f, chart().getHighlighted()[0].getX(), 0f);
        assertTrue(next.isEnabled());
        // Three more steps reach four days ago at 58 MB, where the previous arrow disables because
        // no earlier day is stored.
        for (int d = 2; d <= 4; d++) {
            prev.performClick();
            awaitDate(dayLabel(d));
        }
        assertEquals("58 MB", total());
        assertFalse(prev.isEnabled()); // the first stored day

        // One step forward shows three days ago at 48 MB.
        next.performClick();
        awaitDate(dayLabel(3));
        assertEquals("48 MB", total());

        chart().highlightValue(5f, 0, true); // a tap on today's bar
        // A chart selection drives the same reload as the arrows: back to today, with the next
        // arrow disabled again.
        awaitDate(dayLabel(0));
        assertEquals("18 MB", total());
        assertFalse(next.isEnabled());
    }

    @Test
    @Config(shadows = {FakeNetworkStats.Manager.class, FakeNetworkStats.Stats.class})
    public void pullToRefreshCollectsUsageAndReloadsTheTab() {
        // Usage access is allowed, a default data subscription with a subscriber id is set up, and
        // uid 10050 gets a package name so its row can show it.
        FakeNetworkStats.install();
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(tm).setSubscriberId("sub-1");
        shadowOf(app().getPackageManager()).setNameForUid(10050, "com.example.game");
        // Mobile buckets for uid 10050: a foreground one with 20 + 10 MB and a default one with 2
        // MB, totalling 32 MB, of which 30 MB is foreground.
        FakeNetworkStats.BUCKETS.put(ConnectivityManager.TYPE_MOBILE, Arrays.asList(
                new long[]{10050, NetworkStats.Bucket.STATE_FOREGROUND, 20 * MB, 10 * MB},
                new long[]{10050, NetworkStats.Bucket.STATE_DEFAULT, 2 * MB, 0}));
        launch(new Intent());
        // Nothing is stored yet, so the total reads zero.
        assertEquals("00.00 KB", total());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefLyt_frag_new_data);
        // The listener is read from the layout's private field and called directly, because
        // setRefreshing alone does not notify it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // the system runs MyService, which starts DataUsageService
        Intent myService = startedService(MyService.class);
        // MyService is created and run once with the intent the app started; DataUsageService then
        // handles its own intent synchronously, collecting usage from the buckets.
        Robolectric.buildService(MyService.class, myService).create().startCommand(0, 1);
        Robolectric.buildIntentService(DataUsageService.class, startedService(DataUsageService.class)).create().handleIntent();
        // Waits until the reloaded tab shows the collected 32 MB.
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return total().equals("32 MB");
            }
        });

        assertEquals("32 MB", total());
        assertEquals("30", text(root, R.id.tv_usedByMeDataUsage));
        // The top row is the game package, the spinner stops, and the stats-updated toast appears.
        assertEquals("com.example.game", text(row(0), R.id.tv_appName));
        assertFalse(swipe.isRefreshing());
        assertEquals(app().getString(R.string.stats_updated), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Consumes started-service intents in order until it finds one for cls. Earlier intents are
     * dropped, so each call moves past the previous match; it throws when none remain.
     */
    private Intent startedService(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    @Test
    public void notificationsOpenThePeriodTheyName() {
        storeUsage(5);
        SimpleDateFormat dm = new SimpleDateFormat("d MMM");
        // The weekly notification opens the week before the current one, starting seven days
        // before this week's start. Its total is the difference of two storedSince sums, which
        // leaves only the stored days in that range.
        launch(new Intent("notifi_recev_weekly"));
        Date weekStart = CalendarUtils.addDays(CalendarUtils.startOfWeek(new Date()), -7);
        awaitDate(dm.format(weekStart) + "\n" + dm.format(CalendarUtils.addDays(weekStart, 6)));
        assertEquals(mb(storedSince(weekStart) - storedSince(CalendarUtils.addDays(weekStart, 7))), total());
        // The history pager moves to page 1, and the bar before the last, the previous week, is
        // highlighted.
        assertEquals(1, ((ViewPager) root.findViewById(R.id.detailHistoryVP)).getCurrentItem());
        int bars = chart().getData().getDataSets().get(0).getEntryCount();
        assertEquals(bars - 2, chart().getHighlighted()[0].getX(), 0f);

        // The background-alert intent shows today and also opens AppListActivity with filter 2.
        launch(new Intent("notifi_bkg_recev_alert"));
        assertEquals("18 MB", total());
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.getIntExtra("current_list_filter", 0));

        // a bill cycle from today's day of the month: the notification names the last full cycle
        PreferenceUtils.putBoolean(app(), "bill_cycle_set", true);
        PreferenceUtils.putInt(app(), "bill_cycle_start_day", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // With the cycle starting on today's day of the month, the last full cycle runs from the
        // same date last month to yesterday. It holds stored days 1 to 4: 28 + 38 + 48 + 58 = 172
        // MB.
        launch(new Intent("notification_recev_bill_cycle"));
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -1);
        awaitDate(dm.format(start.getTime()) + "\n" + dayLabel(1));
        assertEquals("172 MB", total());
    }

    @Test
    public void settingsRowAndShortcutsDoTheirJobs() {
        // Usage access is ignored and nothing is stored, so the list's first row is the turn-on
        // prompt.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_IGNORED);
        launch(new Intent());
        // no usage access and no data: the list offers the usage-access row
        row(0).findViewById(R.id.vw_turnOn).performClick();
        // The prompt opens the usage-access settings for a result and shows a hint toast.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(app().getString(R.string.tap_on_flo_permission), ShadowToast.getTextOfLatestToast());

        // Clears the started services so startedService below only finds those started by the
        // spinner.
        shadowOf(app()).clearStartedServices();
        // Daily-budget position 6 stores 200; the fallback of 100 ensures the value was really
        // written.
        choose(R.id.sp_dailyMobileBudget, 6);
        assertEquals(200, PreferenceUtils.getDailyBudget(app(), 100));
        assertEquals(app().getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        startedService(DataUsageService.class);

        View notifSwitch = root.findViewById(R.id.sc_fixedNotif);
        // Each click of the fixed-notification switch writes its flag, and the toggles are
        // expected to start DataUsageService.
        notifSwitch.performClick();
        assertFalse(PreferenceUtils.getBoolean(app(), "display_data_usage_notification", true));
        notifSwitch.performClick();
        assertTrue(PreferenceUtils.getBoolean(app(), "display_data_usage_notification", false));
        startedService(DataUsageService.class);

        // The shortcuts: bill cycle opens DataPlanActivity, the alarm card opens SettingsActivity,
        // share sends ACTION_SEND, and speed check moves the main pager to page 1.
        root.findViewById(R.id.billCycleView).performClick();
        assertEquals(DataPlanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.alarmSettingCV).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.shareBtn).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        root.findViewById(R.id.speedCheckStart).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vwPager_main)).getCurrentItem());
    }

    @Test
    public void appRowViewAllAndFiguresOpenTheirScreens() {
        storeUsage(5);
        launch(new Intent());
        // The Video row opens the detail screen with the app id, label, type 1, date mode 1,
        // position 0, today as the start date, and the oldest stored day as the minimum date.
        row(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewAppUsageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(VIDEO, detail.getStringExtra("app_id"));
        assertEquals("Video", detail.getStringExtra("app_name"));
        assertEquals(1, detail.getIntExtra("type", 0));
        assertEquals(1, detail.getIntExtra("date_mode", 0));
        assertEquals(0, detail.getIntExtra("date_pos", -1));
        assertEquals(day(0), detail.getSerializableExtra("start_date"));
        assertEquals(day(4), detail.getSerializableExtra("min_date"));

        // Each figure opens the app list with its own filter: View all and the total give 1, used
        // by me gives 3, background gives 2. All of them use day mode starting today.
        int[] views = {R.id.btnRVViewAll, R.id.tv_totalDataUsage, R.id.tv_usedByMeDataUsage, R.id.tv_backGrDataUsage};
        int[] filters = {1, 1, 3, 2};
        for (int i = 0; i < views.length; i++) {
            root.findViewById(views[i]).performClick();
            Intent list = shadowOf(activity).getNextStartedActivity();
            assertEquals(AppListActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(filters[i], list.getIntExtra("current_list_filter", 0));
            assertEquals(1, list.getIntExtra("date_mode", 0));
            assertEquals(day(0), list.getSerializableExtra("start_date"));
        }
    }
}
