/*
 * Drives DataUsageService as a periodic start would: `usage` loads the fake NetworkStats buckets
 * with one uid's mobile foreground and background bytes, then `run` builds the intent service,
 * handles one intent and drains the main looper. Each test first calls `deviceWithUsageAccess` to
 * install the fake stats, grant usage access and set up a default data subscription, and may seed
 * earlier days into a TotalDataUsageLog with `usedOn`. Results are read from the shadow
 * NotificationManager by title through `posted`. `assertSummary` and `assertTap` then check the
 * text, the expanded view, and that a tap opens MainActivity, which logs the expected analytics
 * event. Preferences and the stored usage carry over from one run to the next within a test, so
 * the order of runs and preference changes matters.
 */
package com.jalvovan.fonebalance.services;

import static android.app.usage.NetworkStats.Bucket.STATE_DEFAULT;
import static android.app.usage.NetworkStats.Bucket.STATE_FOREGROUND;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static com.jalvovan.fonebalance.services.BackgroundServicesTest.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.notifiers.FlagNotifier;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.io.FakeNetworkStats;
import com.melvivia.flosdk.models.DailyDataUsageLog;
import com.melvivia.flosdk.models.TotalDataUsageLog;
import com.melvivia.flosdk.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** DataUsageService as MyService starts it every ~30 s, on usage NetworkStatsManager reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeNetworkStats.Manager.class, FakeNetworkStats.Stats.class})
public class DataUsageServiceTest {

    // Declared long so products such as 1024 * MB are computed in long arithmetic.
    private static final long MB = 1024L * 1024L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void eachRunCollectsUsageKeepsTheNotificationsAndSignalsTheTabs() {
        deviceWithUsageAccess();
        Date today = CalendarUtils.today();
        Date lastWeek = AppUtils.getLastWeekStart();
        Date lastMonth = AppUtils.getLastMonthStart();
        // Seeds yesterday, the day before, last week's start and the week before it, and last
        // month's start and the month before it, each with 4 MB of mobile use. That gives the
        // daily, weekly and monthly summaries stored usage to report.
        TotalDataUsageLog days = usedOn(CalendarUtils.addDays(today, -1), CalendarUtils.addDays(today, -2),
                lastWeek, CalendarUtils.addDays(lastWeek, -7), lastMonth, DateUtils2.subtractMonths(lastMonth, 1));
        // Turns on the daily summary, and sets a daily budget that the "1 MB daily limit" text
        // shows, so today's 5 MB is over it and the limit alert is expected.
        PreferenceUtils.putBoolean(app, "daily_summary_notif", true);
        PreferenceUtils.setDailyBudget(app, 1);
        final List<Object> signals = new ArrayList<>();
        // Records every argument FlagNotifier hands its observers; after one run exactly one
        // `true` is expected.
        Observer observer = (o, arg) -> signals.add(arg);
        FlagNotifier.getInstance().addObserver(observer);

        // 3 MB foreground plus 2 MB background gives the 5 MB expected as today's mobile usage.
        usage(3 * MB, 2 * MB);
        run();
        assertEquals(5 * MB, days.findByDate(today, TimePeriod.DAILY).getMobileUsage());
        assertEquals(Arrays.<Object>asList(true), signals);
        // Removed after the first run, so later runs add nothing to `signals` and the observer is
        // not left registered on the instance `getInstance` returns.
        FlagNotifier.getInstance().deleteObserver(observer);

        Notification fixed = posted("Mobile data");
        assertEquals(AppUtils.formatBytes(5 * MB) + " used today of your 1 MB daily limit", text(fixed));
        assertTrue((fixed.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The ongoing notification is identified by its `via_notification` extra and carries no
        // action.
        assertTap(fixed, "fixed_notification_daily_data_usage", null, "notifi_recev_f_daily");

        // the summaries the switches turn on (daily; weekly and monthly by default), each with its chart
        assertSummary("Yesterday's data usage", 4 * MB, "notifi_recev_daily", "Mobile data used this month: ");
        // Weekly and monthly totals are read back from the log rather than written as constants,
        // because other seeded days, such as yesterday, can fall in the same week or month.
        // Yesterday's 4 MB is its 3 MB foreground plus 1 MB background.
        assertSummary("Last week's data usage", days.findByDate(lastWeek, TimePeriod.WEEKLY).getMobileUsage(),
                "notifi_recev_weekly", "Mobile data used this month: ");
        // The monthly summary expects no lower line, so `assertSummary` requires that view to be
        // GONE.
        assertSummary("Last month's data usage", days.findByDate(lastMonth, TimePeriod.MONTHLY).getMobileUsage(),
                "notifi_recev_monthly", null);
        assertTap(posted("Daily data limit reached"), null, "notifi_recev_alert", "notifi_recev_alert");
        assertTap(posted("Background data alert"), null, "notifi_bkg_recev_alert", "notifi_bkg_recev_alert");

        // a later run puts the new usage into today's total and the ongoing notification
        usage(4 * MB, 2 * MB);
        // The reported 4 + 2 = 6 MB becomes today's total, not 5 + 6 = 11 MB. Each run stores what
        // the stats report for today instead of adding it to the stored figure.
        run();
        assertEquals(6 * MB, days.findByDate(today, TimePeriod.DAILY).getMobileUsage());
        assertEquals(AppUtils.formatBytes(6 * MB) + " used today of your 1 MB daily limit", text(posted("Mobile data")));

        // the Data tab's switch: off removes the ongoing notification and runs leave it off; on brings it back
        DataUsageService.hideFixedNotification(app);
        // `hideFixedNotification` stores false under the same preference the service reads, and
        // the next run posts no "Mobile data" notification.
        assertFalse(PreferenceUtils.getBoolean(app, "display_data_usage_notification", true));
        run();
        assertNull(posted("Mobile data"));
        // Cleared so that `nextStartedService` sees only the start that `showFixedNotification`
        // makes.
        shadowOf(app).clearStartedServices();
        DataUsageService.showFixedNotification(app);
        assertTrue(PreferenceUtils.getBoolean(app, "display_data_usage_notification", false));
        assertEquals(DataUsageService.class.getName(), nextStartedService(app));
        // The start is only recorded by Robolectric, so the service must handle an intent before
        // the notification appears again.
        run();
        assertNotNull(posted("Mobile data"));
    }

    @Test
    public void withABillCycleTheCycleSummaryForecastAndOngoingNotificationFollowTheCycle() {
        deviceWithUsageAccess();
        Date today = CalendarUtils.today();
        Calendar cal = Calendar.getInstance();
        PreferenceUtils.putBoolean(app, "bill_cycle_set", true);
        // With the cycle starting on today's day of the month, today is day one of a new cycle.
        // The previous cycle runs from one month ago through yesterday.
        PreferenceUtils.putInt(app, "bill_cycle_start_day", cal.get(Calendar.DAY_OF_MONTH)); // a cycle starts today
        PreferenceUtils.putInt(app, "bill_cycle_data_limit", 100);
        PreferenceUtils.putString(app, "bill_cycle_data_limit_unit", "MB");
        // A zero daily budget is expected to produce no "Daily data limit reached" alert.
        PreferenceUtils.setDailyBudget(app, 0);
        // Yesterday falls in the previous cycle, but the day before that cycle began does not. The
        // last cycle's summary therefore reports only yesterday's 4 MB.
        usedOn(CalendarUtils.addDays(today, -1), CalendarUtils.addDays(DateUtils2.subtractMonths(today, 1), -1));

        usage(3 * MB, 2 * MB);
        run();
        Notification fixed = posted("Mobile data");
        // Today's 3 + 2 = 5 MB is shown against the 100 MB limit set in the preferences.
        assertEquals(AppUtils.formatBytes(5 * MB) + " used this bill cycle of " + AppUtils.formatBytes(100 * MB), text(fixed));
        assertTap(fixed, "fixed_notification_bill_cycle_data_usage", null, "notifi_recev_f_bill_cycle");
        assertSummary("Last bill cycle's data usage", 4 * MB, "notification_recev_bill_cycle", null);
        // 5 MB on the first day of a cycle of about 30 days heads past the 100 MB limit
        assertTap(posted("Bill cycle forecast"), null, "notification_recev_bill_cycle_forecast",
                "notification_recev_bill_cycle_forecast");
        assertNull(posted("Daily data limit reached"));
    }

    @Test
    public void beforeTheStartDayTheCycleSummaryChartEndsWithTheLastFullCycle() {
        deviceWithUsageAccess();
        // cycles start on tomorrow's day of the month, so the running one began a month before tomorrow
        Calendar cycle = Calendar.getInstance();
        cycle.setTime(CalendarUtils.addDays(CalendarUtils.today(), 1));
        PreferenceUtils.putBoolean(app, "bill_cycle_set", true);
        PreferenceUtils.putInt(app, "bill_cycle_start_day", cycle.get(Calendar.DAY_OF_MONTH));
        TotalDataUsageLog days = new TotalDataUsageLog();
        // Each pass moves back one month from tomorrow's date. 1024 MB lands on the start of the
        // running cycle, 350 MB on the start of the last full cycle and 120 MB on the one before.
        // The summary and the chart's last bar must skip the running cycle's 1024 MB.
        for (long used : new long[]{1024 * MB, 350 * MB, 120 * MB}) {
            cycle.add(Calendar.MONTH, -1);
            days.save(new DailyDataUsageLog(cycle.getTime(), used, 0, 0, 0, 0, 0, 0, 0));
        }
        final List<BarChart> charts = new ArrayList<>();
        // Captures every BarChart inflated from a layout during the run. Returning null for other
        // names leaves their inflation to the default path.
        LayoutInflater.from(app).setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                if (!name.equals(BarChart.class.getName())) return null;
                charts.add(new BarChart(context, attrs));
                return charts.get(charts.size() - 1);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // The parentless variant delegates to the four-argument one, so both inflation
                // paths are captured.
                return onCreateView(null, name, context, attrs);
            }
        });

        usage(MB, 0);
        run();
        assertSummary("Last bill cycle's data usage", 350 * MB, "notification_recev_bill_cycle", null);
        // Takes the first BarChart the inflater produced and reads its first data set.
        BarDataSet bars = charts.get(0).getData().getDataSetByIndex(0);
        // A zero delta demands an exact match. 350 × 2^20 and 120 × 2^20 are held exactly by a
        // float, since 350 and 120 fit in its mantissa.
        assertEquals(350 * MB, bars.getEntryForIndex(bars.getEntryCount() - 1).getY(), 0f);
        assertEquals(120 * MB, bars.getEntryForIndex(bars.getEntryCount() - 2).getY(), 0f);
    }

    /** Stores 3 MB foreground and 1 MB background mobile use on each of these days. */
    private static TotalDataUsageLog usedOn(Date... dates) {
        // Each date gets 3 MB foreground and 1 MB background mobile bytes, with every other column
        // zero.
        TotalDataUsageLog days = new TotalDataUsageLog();
        // The LinkedHashSet drops duplicate dates, such as yesterday coinciding with last week's
        // start, so each day is saved once and in the given order.
        for (Date day : new LinkedHashSet<>(Arrays.asList(dates))) {
            days.save(new DailyDataUsageLog(day, 3 * MB, MB, 0, 0, 0, 0, 0, 0));
        }
        return days;
    }

    // Checks a summary's collapsed text, its expanded view and its tap. A null `lowerLine` means
    // the lower text must be hidden; otherwise the text must start with it.
    private void assertSummary(String title, long bytes, String action, String lowerLine) {
        Notification summary = posted(title);
        assertEquals(AppUtils.formatBytes(bytes) + " of mobile data used", text(summary));
        // Applying the RemoteViews inflates a real view tree, so `findViewById` can read the
        // title, chart image and lower line.
        View big = summary.bigContentView.apply(app, new FrameLayout(app));
        assertEquals(title, ((TextView) big.findViewById(R.id.mNotifTitle)).getText().toString());
        assertNotNull(((ImageView) big.findViewById(R.id.bc_dataUsage)).getDrawable());
        TextView lower = big.findViewById(R.id.lowerTextBigNoti);
        // Ties visibility to the expectation both ways: GONE exactly when no lower line is
        // expected.
        assertEquals(lowerLine == null, lower.getVisibility() == View.GONE);
        assertTrue(lowerLine == null || lower.getText().toString().startsWith(lowerLine));
        assertTap(summary, null, action, action);
    }

    private void run() {
        // A fresh service instance handles one intent per call, as one periodic start would.
        Robolectric.buildIntentService(DataUsageService.class, new Intent(app, DataUsageService.class))
                .create().handleIntent();
        // Runs whatever the service posted to the main thread before the test asserts on
        // notifications or signals.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted(String title) {
        // Returns the first notification whose title extra matches, or null. Callers use the null
        // to assert that a notification is absent.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The tap opens MainActivity with the extra or action that MainActivity routes (and logs as event). */
    private void assertTap(Notification n, String extra, String action, String routedEvent) {
        // For a PendingIntent over several intents, the last saved intent is the activity that
        // opens on top, so that one is checked.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        Intent tap = intents[intents.length - 1];
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(extra, tap.getStringExtra("via_notification"));
        assertEquals(action, tap.getAction());
        // Clears earlier events, so only those logged while MainActivity is created from this tap
        // are searched.
        FirebaseAnalytics.clearLoggedEvents();
        Robolectric.buildActivity(MainActivity.class, tap).create();
        boolean routed = false;
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getLoggedEvents()) {
            // Any event with the expected name counts, wherever it appears in the log.
            routed |= e.name.equals(routedEvent);
        }
        assertTrue(routedEvent, routed);
    }

    private void deviceWithUsageAccess() {
        FakeNetworkStats.install();
        // Grants the usage-stats permission the service needs before it reads NetworkStats.
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Sets up a default data subscription 1 that resolves to this TelephonyManager, with a
        // subscriber id and LTE. Wi-Fi is then switched off.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(tm).setSubscriberId("sub-1");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Gives uid 10001, the uid in the buckets `usage` installs, a package name so per-app
        // usage can be resolved.
        shadowOf(app.getPackageManager()).setNameForUid(10001, "com.example.video");
    }

    private static void usage(long mobileForeground, long mobileBackground) {
        // Clearing first makes each call replace the whole reported mobile usage instead of adding
        // to it. One bucket is foreground and one is default-state, both for uid 10001.
        FakeNetworkStats.BUCKETS.clear();
        FakeNetworkStats.BUCKETS.put(TYPE_MOBILE, Arrays.asList(
                new long[]{10001, STATE_FOREGROUND, mobileForeground, 0},
                new long[]{10001, STATE_DEFAULT, mobileBackground, 0}));
    }
}
