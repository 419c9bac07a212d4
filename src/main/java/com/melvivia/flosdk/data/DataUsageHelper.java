/*
 * Builds per-app and daily data usage figures, adding received plus sent bytes into wifi or mobile
 * and foreground or background counters. getDataUsageLogs picks a source by API level. From API 23
 * it queries NetworkStatsManager summaries for today and feeds each one to accumulateBuckets.
 * Below that it parses the per-uid qtaguid file read through FileUtils. Logs are gathered in a
 * TreeMap keyed by uid, so each uid appears once and the result is in ascending uid order.
 * getDailyDataUsageLog totals per-interface counters into a single record for the day.
 */
package com.melvivia.flosdk.data;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melvivia.flosdk.io.FileUtils;
import com.melvivia.flosdk.models.DailyDataUsageLog;
import com.melvivia.flosdk.models.DataUsageLog;
import com.melvivia.flosdk.util.CalendarUtils;
import com.melvivia.flosdk.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class DataUsageHelper {

    /**
     * The per-uid file is read with its first line skipped, while the per-interface file is read
     * whole.
     */
    public static class StatsPaths {
        public static String qtaguidStatsPath() {
            return "/proc/net/xt_qtaguid/stats";
        }

        public static String ifaceStatsPath() {
            return "/proc/net/xt_qtaguid/iface_stat_all";
        }
    }

    /**
     * Both public methods are static synchronized, so they share the class lock and never run at
     * the same time; the result is an empty list when nothing could be read.
     */
    public synchronized static List<DataUsageLog> getDataUsageLogs(Context context) {

        // Keying by uid merges rows or buckets for the same uid from several subscriber ids,
        // interfaces or states into one log.
        final TreeMap<Integer, DataUsageLog> logs = new TreeMap<>();

        PackageManager pm = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any exception here, for example a permission failure from the telephony or stats
            // services, is logged, and the logs gathered so far are still returned.
            try {
                List<String> deviceIds = new ArrayList<>();

                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // From API 24 only the default data subscription is queried, giving one id; on API
                // 23 with more than one active subscription, each id comes from getSubscriberIds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    deviceIds.add(telephonyManager.createForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId()).getSubscriberId());
                } else if (subscriptions != null && subscriptions.size() > 1) {
                    deviceIds = getSubscriberIds(telephonyManager, subscriptions);
                } else {
                    deviceIds.add(telephonyManager.getSubscriberId());
                }

                NetworkStatsManager networkStatsManager = context.getSystemService(NetworkStatsManager.class);

                // Each subscriber id gets its own mobile summary from midnight today until now,
                // all adding into the same logs; two ids each reporting 500 bytes for a uid give
                // 1000.
                for (int i = 0; i < deviceIds.size(); i++) {
                    String subscriberId = deviceIds.get(i);

                    NetworkStats networkStatsMobile = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId, CalendarUtils.truncateToDay(new Date()).getTime(), System.currentTimeMillis());
                    accumulateBuckets(logs, pm, networkStatsMobile, true);

                }
                // Wifi is queried once, with an empty subscriber id, over the same window; a uid
                // already seen on mobile gets its wifi bytes added to that same log.
                NetworkStats networkStatsWifi = networkStatsManager.querySummary(ConnectivityManager.TYPE_WIFI, "", CalendarUtils.truncateToDay(new Date()).getTime(), System.currentTimeMillis());
                accumulateBuckets(logs, pm, networkStatsWifi, false);

            } catch (Exception e) {
                Log.e(e.getMessage(), "", e);
            }
        } else {
            // A missing file reads as an empty string, which splits into one empty row and so
            // yields an empty list.
            String[] stats = FileUtils.readFile(StatsPaths.qtaguidStatsPath(), false).split("\n");
            for (String stat : stats) {
                if (!stat.equals("")) {
                    // Fields are separated by single spaces: index 1 is the interface, 3 the uid,
                    // 4 the state compared with 1 for foreground, and 5 and 7 are summed as bytes.
                    String[] fields = stat.split(" ");
                    String iface = fields[1];
                    int uid = Integer.parseInt(fields[3]);
                    int state = Integer.parseInt(fields[4]);
                    long rx = Long.parseLong(fields[5]);
                    long tx = Long.parseLong(fields[7]);

                    // Uid 0 and the system uid are dropped here, whereas the API 23+ path labels
                    // them "Android Services" and "Android System".
                    if (uid == 0 || uid == Process.SYSTEM_UID) continue;
                    // Tagged rows (field 2 other than 0x0) repeat part of the uid's untagged rows.
                    if (!fields[2].equals("0x0")) continue;
                    DataUsageLog dataUsageLog = logs.get(uid);

                    if (dataUsageLog == null) {
                        // The name lookup and the shared-name check run only the first time a uid
                        // is met; a name such as "a:b" keeps only "a".
                        if (pm.getNameForUid(uid) == null) continue;
                        String appId = pm.getNameForUid(uid).split(":")[0];
                        if (appId.equals("com.google.uid.shared")) continue;
                        dataUsageLog = new DataUsageLog();
                        dataUsageLog.setAppId(appId);
                    }
                    // Only wlan counts as wifi, and only rmnet or ccmni count as mobile. Rows on
                    // other interfaces leave the byte totals untouched, but the log is still
                    // stored for the uid. A uid's rows on several interfaces and counter sets add
                    // up.
                    if (iface.contains("wlan")) {
                        // Example: a wlan row with state 1, rx 3000 and tx 1000 adds 4000 to wifi
                        // foreground; with state 0 the same bytes go to wifi background.
                        if (state == 1) {
                            dataUsageLog.setWifiForeground(dataUsageLog.getWifiForeground() + rx + tx);
                        } else {
                            dataUsageLog.setWifiBackground(dataUsageLog.getWifiBackground() + rx + tx);
                        }

                    } else if (iface.contains("rmnet") || iface.contains("ccmni")) {
                        if (state == 1) {
                            dataUsageLog.setMobileForeground(dataUsageLog.getMobileForeground() + rx + tx);
                        } else {
                            dataUsageLog.setMobileBackground(dataUsageLog.getMobileBackground() + rx + tx);
                        }

                    }
                    logs.put(uid, dataUsageLog);
                }
            }
        }
        Log.d("DataUsageHelper", logs.toString());
        return new ArrayList<>(logs.values());
    }

    /**
     * Returns one id per active subscription by calling, with each subscription id, a
     * TelephonyManager method found by name at run time. Subscriber-id methods are tried first,
     * then SIM serial methods, and the single default subscriber id is the fallback when neither
     * is found.
     */
    private static List<String> getSubscriberIds(TelephonyManager telephonyManager, List<SubscriptionInfo> subscriptions) {
        List<String> deviceIds = new ArrayList<>();
        String[] subscriberFunctions = {"getSubscriberId", "getSubscriberIdGemini"};
        String[] simSerialFunctions = {"getSimSerialNumber", "getSimSerialNumberGemini"};
        Method subscriberMethod = ReflectionUtils.findSingleArgMethodByName(telephonyManager.getClass(), new ArrayList<String>(Arrays.asList(subscriberFunctions)));
        Method simSerialMethod = ReflectionUtils.findSingleArgMethodByName(telephonyManager.getClass(), new ArrayList<String>(Arrays.asList(simSerialFunctions)));

        if (subscriberMethod != null) {
            for (int i = 0; i < subscriptions.size(); i++) {
                SubscriptionInfo info = subscriptions.get(i);
                deviceIds.add((String) ReflectionUtils.invokeMethod(subscriberMethod, telephonyManager, info.getSubscriptionId()));
            }
        } else if (simSerialMethod != null) {
            for (int i = 0; i < subscriptions.size(); i++) {
                SubscriptionInfo info = subscriptions.get(i);
                deviceIds.add((String) ReflectionUtils.invokeMethod(simSerialMethod, telephonyManager, info.getSubscriptionId()));
            }
        } else
            deviceIds.add(telephonyManager.getSubscriberId());
        return deviceIds;
    }

    /**
     * Adds each bucket's rx + tx to its uid's log, under mobile or wifi and foreground or other
     * states. Null stats does nothing. A bucket is skipped when its uid has no name or the name is
     * the shared "com.google.uid.shared". The stats are closed once read.
     */
    private static void accumulateBuckets(TreeMap<Integer, DataUsageLog> logs, PackageManager pm, NetworkStats networkStats, boolean isMobile) {
        if (networkStats == null) return;
        while (networkStats.hasNextBucket()) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            networkStats.getNextBucket(bucket);
            Log.i("DataUsageHelper", "UID:" + bucket.getUid());
            DataUsageLog dataUsageLog = logs.get(bucket.getUid());
            String appId = null;

            try {
                // Special uids get fixed labels instead of a package lookup; an error thrown by
                // getNameForUid leaves appId null, so the bucket is skipped.
                if (bucket.getUid() == NetworkStats.Bucket.UID_TETHERING)// Tethering special case
                    appId = "Tethering/Hotspot";
                else if (bucket.getUid() == 0)// System special case
                    appId = "Android Services";
                else if (bucket.getUid() == Process.SYSTEM_UID)
                    appId = "Android System";
                else
                    appId = pm.getNameForUid(bucket.getUid());

            } catch (Throwable t) {
            }
            if (appId != null) {
                appId = appId.split(":")[0];
                // The shared-name check applies only when the uid has no log yet; a uid already in
                // the map keeps adding under its first label.
                if (dataUsageLog == null) {
                    if (bucket == null || appId == null || appId.equals("com.google.uid.shared")) {
                        continue; //skip
                    }
                    dataUsageLog = new DataUsageLog();
                    dataUsageLog.setAppId(appId);
                }

                int uid = bucket.getUid();
                long rx = bucket.getRxBytes();
                long tx = bucket.getTxBytes();
                Log.d("DataUsageHelper", "Time:" + bucket.getStartTimeStamp() + "-" + bucket.getEndTimeStamp() + " " + uid + " RX-" + String.valueOf(rx) + " TX-" + String.valueOf(tx) + " State: " + bucket.getState());
                // Any state other than STATE_FOREGROUND counts as background. Example: a wifi
                // bucket in the background with rx 2048 and tx 512 adds 2560 to wifi background.
                if (isMobile) {
                    if (bucket.getState() == NetworkStats.Bucket.STATE_FOREGROUND) {
                        dataUsageLog.setMobileForeground(dataUsageLog.getMobileForeground() + rx + tx);
                    } else {
                        dataUsageLog.setMobileBackground(dataUsageLog.getMobileBackground() + rx + tx);
                    }
                } else {
                    if (bucket.getState() == NetworkStats.Bucket.STATE_FOREGROUND) {
                        dataUsageLog.setWifiForeground(dataUsageLog.getWifiForeground() + rx + tx);
                    } else {
                        dataUsageLog.setWifiBackground(dataUsageLog.getWifiBackground() + rx + tx);
                    }
                }
                logs.put(uid, dataUsageLog);
            }

        }
        networkStats.close();
    }

    /**
     * Totals per-interface counters, not per-app ones, into a record for today; a missing or empty
     * file leaves every counter at zero.
     */
    public synchronized static DailyDataUsageLog getDailyDataUsageLog(Context context) {

        final TreeMap<Integer, DataUsageLog> logs = new TreeMap<>();
        String[] stats = FileUtils.readFile(StatsPaths.ifaceStatsPath(), true).split("\n");
        PackageManager pm = context.getPackageManager();

        final int statsLength = stats.length;
        // Only the wifi and mobile foreground totals are added to below; the other six counters
        // stay zero.
        DailyDataUsageLog dailyDataUsageLog = new DailyDataUsageLog(CalendarUtils.today(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);

        for (int i = 0; i < statsLength; i++) {
            String stat = stats[i];
            if (!stat.equals("")) {
                // Index 0 is the interface; fields 6 and 8 are summed as bytes, so a wlan0 row
                // with 10000 and 2000 adds 12000 to the wifi total.
                String[] fields = stat.split(" ");
                String iface = fields[0];
                long rx = Long.parseLong(fields[6]);
                long tx = Long.parseLong(fields[8]);

                // Several wlan or mobile interfaces add up.
                if (iface.contains("wlan")) {
                    dailyDataUsageLog.setTotalWifiForeground(dailyDataUsageLog.getTotalWifiForeground() + rx + tx);
                } else if (iface.contains("rmnet") || iface.contains("ccmni")) {
                    dailyDataUsageLog.setTotalMobileForeground(dailyDataUsageLog.getTotalMobileForeground() + rx + tx);
                }
            }
        }

        return dailyDataUsageLog;
    }
}
