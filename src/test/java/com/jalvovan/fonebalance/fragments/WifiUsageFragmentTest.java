/*
 * Exercises the Wi-Fi usage tab of MainActivity against stored daily totals and per-app logs. The
 * setup stores 40 MB for today (30 foreground, 10 background), 8 MB (6 + 2) for each of the 70
 * days before, four apps used today and one used on the last day of the previous month, then opens
 * the activity and waits until the chart has data and the skeleton loader is gone. Each test then
 * taps, swipes or clicks, calls await to lay out the window, pump the main looper and poll until
 * the date label and loaders settle, and reads totals, chart entries, rows and started intents.
 */
package com.jalvovan.fonebalance.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.NetworkStats;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.AppListActivity;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.activities.NewAppUsageDetailActivity;
import com.jalvovan.fonebalance.activities.SettingsActivity;
import com.jalvovan.fonebalance.services.DataUsageService;
import com.jalvovan.fonebalance.services.MyService;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.views.CustomViewPager;
import com.melvivia.flosdk.io.DataUsageTracker;
import com.melvivia.flosdk.io.FakeNetworkStats;
import com.melvivia.flosdk.models.DailyDataUsageLog;
import com.melvivia.flosdk.models.DataUsageLog;
import com.melvivia.flosdk.models.TotalDataUsageLog;
import com.melvivia.flosdk.util.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The Wi-Fi tab (Stats -> WIFI) as the user meets it: MainActivity started, its WifiUsageFragment read from the
 * screen. Usage: today 30 MB foreground + 10 MB background, each of the 70 days before 6 + 2 MB; four apps today,
 * one app on the last day of the previous month.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeNetworkStats.Manager.class, FakeNetworkStats.Stats.class})
public class WifiUsageFragmentTest {

    // Binary megabyte (1048576 bytes), the unit the expected "MB" labels and chart values are
    // built from.
    private static final long MB = 1024L * 1024L;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WifiUsageFragment fragment;
    private View root;

    private static Date daysAgo(int n) {
        // Counts back whole days from CalendarUtils.today(), so n = 0 is today.
        return CalendarUtils.addDays(CalendarUtils.today(), -n);
    }

    /** An installed app (label = the id's last part, capitalised) and its Wi-Fi use on one day. */
    private void app(String id, int daysAgo, long wifiFg, long wifiBg) {
        PackageInfo info = new PackageInfo();
        info.packageName = id;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = id;
        // The label is the last dotted segment with its first letter upper-cased, e.g.
        // com.example.video becomes "Video", which the row assertions expect.
        String name = id.substring(id.lastIndexOf('.') + 1);
        info.applicationInfo.nonLocalizedLabel = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        shadowOf(app.getPackageManager()).installPackage(info);
        // Records the given foreground and background Wi-Fi bytes for that one day.
        new DataUsageTracker().insertLog(new DataUsageLog(id, daysAgo(daysAgo), 0, 0, wifiFg, wifiBg, 0, 0, wifiFg, wifiBg));
    }

    @Before
    public void storeUsageAndOpenTheTab() throws Exception {
        TotalDataUsageLog total = new TotalDataUsageLog();
        total.save(new DailyDataUsageLog(daysAgo(0), 0, 0, 30 * MB, 10 * MB, 0, 0, 0, 0));
        // Seventy days of history covers the 30-day chart window and all of the previous month,
        // whose total the arrow test computes as 8 MB per day.
        for (int n = 1; n <= 70; n++) {
            total.save(new DailyDataUsageLog(daysAgo(n), 0, 0, 6 * MB, 2 * MB, 0, 0, 0, 0));
        }
        app("com.example.video", 0, 20 * MB, 5 * MB);
        app("com.example.mail", 0, 6 * MB, MB);
        app("com.example.maps", 0, 3 * MB, 0);
        app("com.example.news", 0, MB, 0);
        // Going back as many days as today's day-of-month lands on the last day of the previous
        // month, e.g. on day 15 the log goes 15 days back.
        app("com.example.old", Calendar.getInstance().get(Calendar.DAY_OF_MONTH), 2 * MB, 0);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Stats fragment is taken as the first fragment of the activity, and the Wi-Fi tab is
        // looked up among its child fragments.
        Fragment stats = activity.getSupportFragmentManager().getFragments().get(0);
        for (Fragment f : stats.getChildFragmentManager().getFragments()) {
            if (f instanceof WifiUsageFragment) fragment = (WifiUsageFragment) f;
        }
        root = fragment.getView();
        // Data loads in the background, so the test proceeds only once the chart has data and the
        // skeleton loader is hidden.
        await(() -> chart().getData() != null && gone(R.id.skeletonLoaderView));
    }

    // ---- screen helpers ----

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        // Exact 720x1280 specs give the chart a real size and let the RecyclerView create its
        // child rows.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds with 10 ms sleeps plus layout and idle time; on timeout the failure
        // shows the current date label and total.
        for (int i = 0; i < 500; i++) {
            layout();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("screen did not settle: " + text(R.id.tv_date) + " / " + total());
    }

    private boolean gone(int id) {
        return root.findViewById(id).getVisibility() == View.GONE;
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String total() {
        return text(R.id.tv_totalDataUsage) + " " + text(R.id.tv_totalDataUsageUnit);
    }

    private BarChart chart() {
        return (BarChart) root.findViewById(R.id.bc_dataUsage);
    }

    private RecyclerView list() {
        layout();
        return (RecyclerView) root.findViewById(R.id.rv_topDataUsageApps);
    }

    /** The app rows on screen: "name usage (percent)". */
    private List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_appName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_appDataUsage)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_appDataUsageInPercent)).getHint());
        }
        return rows;
    }

    private void click(int id) {
        assertTrue(root.findViewById(id).performClick());
    }

    private static String day(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private Intent nextActivity() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Some starts go through the application context rather than the activity, so both queues
        // are checked.
        return next != null ? next : shadowOf(app).getNextStartedActivity();
    }

    // ---- tests ----

    @Test
    public void firstViewShowsTodaysTotalsTheHistoryChartTheBadgeAndTopApps() {
        assertEquals(day(new Date(), "d MMM"), text(R.id.tv_date));
        assertEquals("40 MB", total());
        assertEquals("30", text(R.id.tv_usedByMeDataUsage));
        assertEquals("10", text(R.id.tv_backGrDataUsage));
        // 30 of 40 MB is 75% foreground and 10 of 40 MB is 25% background.
        assertEquals(75, ((ProgressBar) root.findViewById(R.id.pb_foreground_usage)).getProgress());
        assertEquals(25, ((ProgressBar) root.findViewById(R.id.pb_background_usage)).getProgress());

        // 30 days back to today, after the placeholder bar; today on the right, highlighted
        BarDataSet bars = chart().getData().getDataSetByIndex(0);
        // 32 entries: the placeholder at index 0, then the 30 previous days and today at index 31.
        assertEquals(32, bars.getEntryCount());
        assertArrayEquals(new float[]{30 * MB, 10 * MB}, bars.getEntryForIndex(31).getYVals(), 0f);
        assertEquals(31f, chart().getHighlighted()[0].getX(), 0f);
        // The average line is (30 days x 8 MB + 40 MB) / 31 = 280/31 MB, about 9471009 bytes,
        // shown as 9.03 MB.
        assertEquals(9471009f, chart().getAxisLeft().getLimitLines().get(0).getLimit(), 1f);
        assertEquals("9.03 MB", text(R.id.tv_avgText));

        // 40 MB against the 9.03 MB average
        assertEquals("342%", text(R.id.tv_averageDataUsage));
        assertEquals(app.getString(R.string.from_daily_avg), text(R.id.tv_averageDataUsageDesc));
        assertEquals(View.VISIBLE, root.findViewById(R.id.iv_consume).getVisibility());

        // Percentages are of the day's 40 MB total: 25/40 = 62.5, 7/40 = 17.5 and 3/40 = 7.5,
        // shown as 62, 17 and 7; News at 1 MB is beyond the three rows shown.
        assertEquals(Arrays.asList("Video 25 MB (62%)", "Mail 7 MB (17%)",
                "Maps 3 MB (7%)"), rows());
        assertEquals(View.VISIBLE, root.findViewById(R.id.RVViewAll).getVisibility());
    }

    @Test
    public void barTapsArrowsAndMonthlyPeriodMoveTotalsLabelAndList() throws Exception {
        // tap the bar two days back
        BarChart chart = chart();
        // Drawing once makes the chart compute its viewport and transforms, which the touch
        // handling relies on.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        float density = app.getResources().getDisplayMetrics().density;
        float low = chart.getLowestVisibleX(), range = chart.getHighestVisibleX() - low;
        // Maps entry x = 29 (two days before today's 31) linearly across the visible x range,
        // inside an 8dp inset on each side of the chart.
        float px = 8 * density + (29 - low) / range * (chart.getWidth() - 16 * density);
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, 20, 0));
        // A down and an up at the same point 50 ms apart form a tap that selects the bar under it.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, 20, 0));
        await(() -> text(R.id.tv_date).equals(day(daysAgo(2), "d MMM")) && gone(R.id.skeletonLoaderView));
        assertEquals("8 MB", total());
        // 8 MB is 0.886 of the 280/31 MB average, 11.4% below it, shown as 11%.
        assertEquals("11%", text(R.id.tv_averageDataUsage)); // 8 MB is below the 9.03 MB average

        // right arrow: one day newer
        click(R.id.iBtn_nextDate);
        await(() -> text(R.id.tv_date).equals(day(daysAgo(1), "d MMM")) && gone(R.id.skeletonLoaderView));
        assertEquals("8 MB", total());
        // One day newer moves the highlight from x = 29 to x = 30.
        assertEquals(30f, chart.getHighlighted()[0].getX(), 0f);

        // monthly: this month's days
        final int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        final String thisMonth = day(new Date(), "MMM yyyy");
        ((Spinner) root.findViewById(R.id.sp_dateMode)).setSelection(2);
        await(() -> text(R.id.tv_date).equals(thisMonth) && gone(R.id.skeletonLoaderView));
        // Today's 40 MB plus 8 MB for each earlier day of the month; on day 10 that is 40 + 72 =
        // 112 MB.
        assertEquals((40 + 8 * (today - 1)) + " MB", total());
        // one bar per month since the first stored day, this month's on the right
        Calendar first = Calendar.getInstance();
        first.setTime(daysAgo(70));
        int months = Calendar.getInstance().get(Calendar.YEAR) * 12 + Calendar.getInstance().get(Calendar.MONTH)
                - first.get(Calendar.YEAR) * 12 - first.get(Calendar.MONTH) + 1;
        BarDataSet bars = chart.getData().getDataSetByIndex(0);
        assertEquals(months + 1, bars.getEntryCount());
        assertArrayEquals(new float[]{(30 + 6 * (today - 1)) * MB, (10 + 2 * (today - 1)) * MB},
                bars.getEntryForIndex(months).getYVals(), 0f);

        // left arrow: the month before, with its own app
        final Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -1);
        click(R.id.iBtn_prevDate);
        await(() -> text(R.id.tv_date).equals(day(previous.getTime(), "MMM yyyy")) && gone(R.id.skeletonLoaderView));
        // Every day of the previous month falls within the 70 stored days, so its total is 8 MB
        // times its length, e.g. 248 MB for a 31-day month.
        assertEquals(8 * previous.getActualMaximum(Calendar.DAY_OF_MONTH) + " MB", total());
        assertEquals(1, rows().size());
        // Only the app logged on that month's last day appears there.
        assertTrue(rows().get(0).startsWith("Old 2 MB"));
        assertTrue(root.findViewById(R.id.iBtn_nextDate).isEnabled());

        // right arrow back to the current month: label, totals and list follow
        click(R.id.iBtn_nextDate);
        await(() -> text(R.id.tv_date).equals(thisMonth) && gone(R.id.skeletonLoaderView));
        assertEquals((40 + 8 * (today - 1)) + " MB", total());
        assertEquals(3, rows().size());
        assertTrue(rows().get(0).startsWith("Video 25 MB"));
        // The next arrow is disabled on the current month, since there is no newer period.
        assertFalse(root.findViewById(R.id.iBtn_nextDate).isEnabled());
    }

    @Test
    public void pullToRefreshCollectsUsageAndReloads() throws Exception {
        // usage access and the phone state the collector reads
        FakeNetworkStats.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(tm).setSubscriberId("sub-1");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The uid is given a package name with no installed package, so the row shows the raw
        // package name instead of a label.
        shadowOf(app.getPackageManager()).setNameForUid(10002, "com.example.stream");
        FakeNetworkStats.BUCKETS.put(ConnectivityManager.TYPE_WIFI,
                Arrays.asList(new long[]{10002, NetworkStats.Bucket.STATE_FOREGROUND, 90 * MB, 0}));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefLyt_frag_new_data);
        shadowOf(app).clearStartedServices();

        // what the layout does on a pull: spinner on, then its listener
        swipe.setRefreshing(true);
        fragment.onRefresh();
        Intent my = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), my.getComponent().getClassName());
        // Robolectric only records startService calls, so each service in the chain is built and
        // run explicitly to reach the collector.
        Robolectric.buildService(MyService.class, my).create().startCommand(0, 1);
        Intent collect = shadowOf(app).getNextStartedService();
        assertEquals(DataUsageService.class.getName(), collect.getComponent().getClassName());
        // Runs the collection synchronously; its results replace today's 40 MB with the 90 MB
        // bucket.
        Robolectric.buildIntentService(DataUsageService.class, collect).create().handleIntent();

        await(() -> total().equals("90 MB") && gone(R.id.skeletonLoaderView));
        // After the reload the refresh spinner must be off and a stats-updated toast shown.
        assertFalse(swipe.isRefreshing());
        assertEquals(app.getString(R.string.stats_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().get(0), rows().get(0).startsWith("com.example.stream 90 MB"));
    }

    @Test
    public void usageAccessRowOpensSettingsAndRestartsOnGrant() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is denied here so the list offers the turn-on row.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // yesterday has no app rows: without access the list offers it
        click(R.id.iBtn_prevDate);
        // Yesterday has no per-app logs, so the only row is the turn-on row.
        await(() -> text(R.id.tv_date).equals(day(daysAgo(1), "d MMM")) && gone(R.id.skeletonLoaderView));
        assertTrue(list().getChildAt(0).findViewById(R.id.vw_turnOn).performClick());
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Settings was opened with startActivityForResult; this read removes the same start from
        // the plain queue so nextActivity below returns the restart.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Granting access and idling lets the app notice the change and restart MainActivity in a
        // cleared task.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = nextActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masks the flags so other flags on the restart intent do not affect the check.
        assertEquals(flags, restart.getFlags() & flags);
        assertTrue(PreferenceUtils.getBoolean(app, "pull_down_to_refresh_shown_on_wifi_data", false));
        assertTrue(PreferenceUtils.getBoolean(app, "pull_down_to_refresh_shown_on_mobile_data", false));

        // back from Settings: the list is rebuilt and, with access, says there is nothing to show
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.no_apps_to_show),
                ((TextView) list().getChildAt(0).findViewById(R.id.tv_emptyText)).getText().toString());
    }

    @Test
    public void linksOpenAppListAppDetailSpeedTestSettingsAndShare() {
        click(R.id.btnRVViewAll);
        Intent all = nextActivity();
        assertEquals(AppListActivity.class.getName(), all.getComponent().getClassName());
        // The app list opens on the same type, date mode, filter and start day as the tab.
        assertEquals(2, all.getIntExtra("type", 0));
        assertEquals(1, all.getIntExtra("date_mode", 0));
        assertEquals(1, all.getIntExtra("current_list_filter", 0));
        assertEquals(CalendarUtils.today(), all.getSerializableExtra("start_date"));

        click(R.id.tv_backGrDataUsage);
        // The background figure opens the list with filter 2, the foreground figure with filter 3.
        assertEquals(2, nextActivity().getIntExtra("current_list_filter", 0));
        click(R.id.tv_usedByMeDataUsage);
        assertEquals(3, nextActivity().getIntExtra("current_list_filter", 0));

        // Child 1 is the second row, Mail, so the detail screen gets its package id.
        assertTrue(list().getChildAt(1).performClick());
        Intent detail = nextActivity();
        assertEquals(NewAppUsageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.mail", detail.getStringExtra("app_id"));
        assertEquals(2, detail.getIntExtra("type", 0));

        click(R.id.alarmSettingBtn);
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
        click(R.id.alarmSettingCV);
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());

        click(R.id.speedCheckStart);
        // Moves the main pager to index 1, the page the Speed tests select with setCurrentItem(1).
        assertEquals(1, ((CustomViewPager) activity.findViewById(R.id.vwPager_main)).getCurrentItem());

        click(R.id.shareBtn);
        Intent share = nextActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.txt_share_as_defualt_3), share.getStringExtra(Intent.EXTRA_TEXT));
        // The shared text must end with the app's download line.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Get the app: https://share.example/app"));
    }
}
