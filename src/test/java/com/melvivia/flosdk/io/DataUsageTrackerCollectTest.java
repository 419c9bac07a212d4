/*
 * Runs DataUsageTracker.collectCurrentUsage several times against fake per-uid counters and checks
 * what it stores. The telephony shadow provides a default data subscription with subscriber id,
 * carrier name and LTE type, Wi-Fi is off, and uid 10001 maps to one package; FakeNetworkStats
 * serves the counters set by usage. Each pass returns the current counter totals, while the stored
 * rows (one per-app log for today, one data source, one usage row linked to it) only grow by what
 * changed since the previous pass.
 */
package com.melvivia.flosdk.io;

import static android.app.usage.NetworkStats.Bucket.STATE_DEFAULT;
import static android.app.usage.NetworkStats.Bucket.STATE_FOREGROUND;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.melvivia.flosdk.SdkDatabase;
import com.melvivia.flosdk.models.DaoSession;
import com.melvivia.flosdk.models.DataSource;
import com.melvivia.flosdk.models.DataUsage;
import com.melvivia.flosdk.models.DataUsageLog;
import com.melvivia.flosdk.util.CalendarUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeNetworkStats.Manager.class, FakeNetworkStats.Stats.class})
public class DataUsageTrackerCollectTest {

    @Test
    public void collectStoresTodaysUsageThenTheDifference() {
        // Must run before the tracker asks the context for the network stats service, or no
        // NetworkStatsManager is handed out.
        FakeNetworkStats.install();
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Subscription 1 is mapped back to the same telephony manager so that a lookup by
        // subscription sees the values set below.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(tm).setSubscriberId("sub-1");
        shadowOf(tm).setSimOperatorName("Carrier");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf(context.getPackageManager()).setNameForUid(10001, "com.example.video");
        DataUsageTracker tracker = new DataUsageTracker();

        // First pass: mobile is 1000 foreground + 200 background = 1200, Wi-Fi 3000 + 0.
        usage(1000, 200, 3000, 0);
        DataUsageLog first = tracker.collectCurrentUsage(context);
        assertEquals(1200, first.getTotalMobileData());
        assertEquals(3000, first.getTotalWifiData());

        usage(1500, 300, 3000, 0);
        // 1500 + 300 = 1800: the return value is the counters' current total, not the growth since
        // the first pass.
        DataUsageLog second = tracker.collectCurrentUsage(context);
        assertEquals(1800, second.getTotalMobileData());
        // a third pass finds the same source and adds to the same DATA_USAGE row
        usage(1700, 300, 3000, 0);
        tracker.collectCurrentUsage(context);

        DaoSession session = SdkDatabase.getInstance().getSession();
        List<DataUsageLog> logs = session.getDataUsageLogDao().loadAll();
        // One log row per app per day. Its foreground diff sums each pass's growth, 1000 + 500 +
        // 200 = 1700, and background 200 + 100 + 0 = 300, while mobileForeground holds the latest
        // counter.
        assertEquals(1, logs.size());
        assertEquals("com.example.video", logs.get(0).getAppId());
        assertEquals(CalendarUtils.today(), logs.get(0).getLogDate());
        assertEquals(1700, logs.get(0).getMobileForeground());
        assertEquals(1700, logs.get(0).getMobileForegroundDiff());
        assertEquals(300, logs.get(0).getMobileBackgroundDiff());

        List<DataSource> sources = session.getDataSourceDao().loadAll();
        assertEquals(1, sources.size());
        assertEquals("Carrier", sources.get(0).getConnectionName());
        // The LTE network type is stored as the FOUR_G radio type.
        assertEquals("FOUR_G", sources.get(0).getMobileRadioactiveType());
        List<DataUsage> usages = session.getDataUsageDao().loadAll();
        assertEquals(1, usages.size());
        // 700 and 100 are only the growth after the first pass (1700 − 1000, 300 − 200), so the
        // first pass's counts reach the per-app log but not this row; Wi-Fi never changed.
        assertEquals(700, usages.get(0).getForegroundData());
        assertEquals(100, usages.get(0).getBackgroundData());
        assertEquals((long) sources.get(0).getId(), usages.get(0).getDataSourceId());

        // the counters restart (a reboot): what was counted since then is added once
        usage(400, 100, 600, 0);
        tracker.collectCurrentUsage(context);
        DataUsageLog afterReset = session.getDataUsageLogDao().load(logs.get(0).getId());
        assertEquals(2100, afterReset.getMobileForegroundDiff());
        assertEquals(400, afterReset.getMobileBackgroundDiff());
        assertEquals(3600, afterReset.getWifiForegroundDiff());
        assertEquals(1100, session.getDataUsageDao().load(usages.get(0).getId()).getForegroundData());
    }

    private static void usage(long mobileFg, long mobileBg, long wifiFg, long wifiBg) {
        // Rows are {uid, state, rx, tx}. Background is split into equal rx and tx halves, so the
        // expected totals hold only if both directions are added; STATE_DEFAULT rows count as
        // background.
        FakeNetworkStats.BUCKETS.put(TYPE_MOBILE, Arrays.asList(new long[]{10001, STATE_FOREGROUND, mobileFg, 0},
                new long[]{10001, STATE_DEFAULT, mobileBg / 2, mobileBg / 2}));
        FakeNetworkStats.BUCKETS.put(TYPE_WIFI, Arrays.asList(new long[]{10001, STATE_FOREGROUND, wifiFg, 0},
                new long[]{10001, STATE_DEFAULT, wifiBg, 0}));
    }
}
