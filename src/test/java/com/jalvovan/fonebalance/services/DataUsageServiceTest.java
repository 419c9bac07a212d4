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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.notifiers.FlagNotifier;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.io.FakeNetworkStats;
import com.melvivia.flosdk.models.DailyDataUsageLog;
import com.melvivia.flosdk.models.TotalDataUsageLog;
import com.melvivia.flosdk.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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

    private static final long MB = 1024L * 1024L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void eachRunCollectsUsageKeepsTheNotificationsAndSignalsTheTabs() {
        deviceWithUsageAccess();
        TotalDataUsageLog days = new TotalDataUsageLog();
        Date today = CalendarUtils.today();
        days.save(new DailyDataUsageLog(CalendarUtils.addDays(today, -1), 3 * MB, MB, 0, 0, 0, 0, 0, 0));
        days.save(new DailyDataUsageLog(CalendarUtils.addDays(today, -2), 2 * MB, 0, 0, 0, 0, 0, 0, 0));
        PreferenceUtils.putBoolean(app, "daily_summary_notif", true);
        PreferenceUtils.setDailyBudget(app, 1);
        final List<Object> signals = new ArrayList<>();
        Observer observer = (o, arg) -> signals.add(arg);
        FlagNotifier.getInstance().addObserver(observer);

        usage(3 * MB, 2 * MB);
        run();
        assertEquals(5 * MB, days.findByDate(today, TimePeriod.DAILY).getMobileUsage());
        assertEquals(Arrays.<Object>asList(true), signals);
        FlagNotifier.getInstance().deleteObserver(observer);

        Notification fixed = posted("Mobile data");
        assertEquals(AppUtils.formatBytes(5 * MB) + " used today of your 1 MB daily limit", text(fixed));
        assertTrue((fixed.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTap(fixed, "fixed_notification_daily_data_usage", null, "notifi_recev_f_daily");

        Notification daily = posted("Yesterday's data usage");
        assertEquals(AppUtils.formatBytes(4 * MB) + " of mobile data used", text(daily));
        View big = daily.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Yesterday's data usage", ((TextView) big.findViewById(R.id.mNotifTitle)).getText().toString());
        assertNotNull(((ImageView) big.findViewById(R.id.bc_dataUsage)).getDrawable());
        assertTrue(((TextView) big.findViewById(R.id.lowerTextBigNoti)).getText().toString()
                .startsWith("Mobile data used this month: "));
        assertTap(daily, null, "notifi_recev_daily", "notifi_recev_daily");
        assertTap(posted("Daily data limit reached"), null, "notifi_recev_alert", "notifi_recev_alert");
        assertTap(posted("Background data alert"), null, "notifi_bkg_recev_alert", "notifi_bkg_recev_alert");

        // a later run puts the new usage into today's total and the ongoing notification
        usage(4 * MB, 2 * MB);
        run();
        assertEquals(6 * MB, days.findByDate(today, TimePeriod.DAILY).getMobileUsage());
        assertEquals(AppUtils.formatBytes(6 * MB) + " used today of your 1 MB daily limit", text(posted("Mobile data")));

        // the Data tab's switch: off removes the ongoing notification and runs leave it off; on brings it back
        DataUsageService.hideFixedNotification(app);
        assertFalse(PreferenceUtils.getBoolean(app, "display_data_usage_notification", true));
        run();
        assertNull(posted("Mobile data"));
        shadowOf(app).clearStartedServices();
        DataUsageService.showFixedNotification(app);
        assertTrue(PreferenceUtils.getBoolean(app, "display_data_usage_notification", false));
        assertEquals(DataUsageService.class.getName(), nextStartedService(app));
        run();
        assertNotNull(posted("Mobile data"));
    }

    private void run() {
        Robolectric.buildIntentService(DataUsageService.class, new Intent(app, DataUsageService.class))
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted(String title) {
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
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        Intent tap = intents[intents.length - 1];
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(extra, tap.getStringExtra("via_notification"));
        assertEquals(action, tap.getAction());
        FirebaseAnalytics.clearLoggedEvents();
        Robolectric.buildActivity(MainActivity.class, tap).create();
        boolean routed = false;
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getLoggedEvents()) {
            routed |= e.name.equals(routedEvent);
        }
        assertTrue(routedEvent, routed);
    }

    private void deviceWithUsageAccess() {
        FakeNetworkStats.install();
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(tm).setSubscriberId("sub-1");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf(app.getPackageManager()).setNameForUid(10001, "com.example.video");
    }

    private static void usage(long mobileForeground, long mobileBackground) {
        FakeNetworkStats.BUCKETS.clear();
        FakeNetworkStats.BUCKETS.put(TYPE_MOBILE, Arrays.asList(
                new long[]{10001, STATE_FOREGROUND, mobileForeground, 0},
                new long[]{10001, STATE_DEFAULT, mobileBackground, 0}));
    }
}
