/*
 * Runs one intent at a time on the IntentService worker thread, always in the same order: collect
 * usage, refresh or cancel the ongoing notification, check summaries, check alerts, then broadcast
 * to UpdateData. State shared between runs lives in preferences: the display flag, the bill-cycle
 * keys the dialog writes, and the last_*_time keys through which markNewPeriod lets each summary
 * or alert fire once per period. currentBillCycle and billCycleLimitBytes turn those keys into a
 * date range and a byte count.
 */
package com.jalvovan.fonebalance.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.receivers.UpdateData;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.melvivia.flosdk.data.DataUsageHelper;
import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.io.DataUsageTracker;
import com.melvivia.flosdk.models.DailyDataUsageLog;
import com.melvivia.flosdk.models.DataUsageLog;
import com.melvivia.flosdk.models.TotalDataUsageLog;
import com.melvivia.flosdk.util.CalendarUtils;

import java.util.Date;
import java.util.HashMap;

/**
 * Started with a plain intent (by MyService every ~30 s, and by the screens after a setting
 * changes). Each run collects the usage since the last run, keeps the ongoing usage notification
 * in step with "display_data_usage_notification", posts the summaries and alerts the settings
 * switch on (each at most once per day, week, month or bill cycle), and then tells UpdateData,
 * which signals FlagNotifier so the Data and Wi-Fi tabs reload.
 */
public class DataUsageService extends IntentService {

    /**
     * Set on the broadcast, which is also addressed explicitly to the UpdateData class.
     */
    private static final String ACTION_UPDATE_DATA = "com.jalvovan.fonebalance.UPDATE_DATA";

    /**
     * Separate ids let each kind replace only its own earlier notification; they start above
     * Constants.WIFI_NOTIFICATION_ID (1001).
     */
    private static final int FIXED_NOTIFICATION_ID = 1002;
    private static final int DAILY_SUMMARY_ID = 1003;
    private static final int WEEKLY_SUMMARY_ID = 1004;
    private static final int MONTHLY_SUMMARY_ID = 1005;
    private static final int BUDGET_ALERT_ID = 1006;
    private static final int BACKGROUND_ALERT_ID = 1007;
    private static final int FORECAST_ALERT_ID = 1008;

    /**
     * 1,048,576 bytes; the daily budget and the bill-cycle limit are stored in these units.
     */
    private static final long MB = 1024L * 1024L;

    public DataUsageService() {
        // The name labels the worker thread.
        super("DataUsageService");
    }

    /** Turns the ongoing usage notification on; the service posts it with the current numbers. */
    public static void showFixedNotification(Context context) {
        // Set before the start so that the triggered run sees true and posts.
        PreferenceUtils.putBoolean(context, "display_data_usage_notification", true);
        context.startService(new Intent(context, DataUsageService.class));
    }

    public static void hideFixedNotification(Context context) {
        // Cleared first, so the following runs cancel the notification rather than repost it.
        PreferenceUtils.putBoolean(context, "display_data_usage_notification", false);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(FIXED_NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Either branch may give null; postFixedNotification then shows 0 bytes and postAlerts
        // does nothing.
        DailyDataUsageLog today = collectUsage(context);

        // A missing key counts as true, so the notification shows until it is turned off.
        if (PreferenceUtils.getBoolean(context, "display_data_usage_notification", true)) {
            postFixedNotification(context, today);
        } else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(FIXED_NOTIFICATION_ID);
        }
        postSummaries(context);
        postAlerts(context, today);

        // Sent last, so the receiver acts only after this run's numbers and notifications are in
        // place.
        Intent updateData = new Intent(context, UpdateData.class);
        updateData.setAction(ACTION_UPDATE_DATA);
        sendBroadcast(updateData);
    }

    /**
     * With usage access the per-app counters are collected and their sum for today becomes
     * today's device total; without it today is credited with the growth of the interface
     * totals.
     */
    private DailyDataUsageLog collectUsage(Context context) {
        TotalDataUsageLog totalDataUsageLog = new TotalDataUsageLog();
        // With usage access, a record for today is built from this run's differences plus the
        // running totals and passed on for storage.
        if (PermissionUtils.hasUsageStatsPermission(context)) {
            DataUsageLog usage = new DataUsageTracker().collectCurrentUsage(context);
            DailyDataUsageLog totals = DataUsageHelper.getDailyDataUsageLog(context);
            DailyDataUsageLog todayLog = new DailyDataUsageLog(CalendarUtils.today(),
                    usage.getMobileForegroundDiff(), usage.getMobileBackgroundDiff(),
                    usage.getWifiForegroundDiff(), usage.getWifiBackgroundDiff(),
                    totals.getTotalMobileForeground(), totals.getTotalMobileBackground(),
                    totals.getTotalWifiForeground(), totals.getTotalWifiBackground());
            return totalDataUsageLog.createUpdateDailyDataUsageLog(todayLog);
        }
        return totalDataUsageLog.createUpdateDailyDataUsageLogWhenNoPermission(context);
    }

    private void postFixedNotification(Context context, DailyDataUsageLog today) {
        // A null log counts as 0 bytes.
        long todayMobile = today == null ? 0 : today.getMobileUsage();
        // Falls back to 100 when unset; shown as a number in the text, in MB as postAlerts treats
        // it.
        int dailyBudget = PreferenceUtils.getDailyBudget(context, 100);
        String type;
        String text;
        // Precedence: a stored bill cycle wins, then a positive daily budget, then the plain text.
        if (PreferenceUtils.getBoolean(context, "bill_cycle_set", false)) {
            HashMap<String, Date> cycle = currentBillCycle(context);
            // Sums the mobile bytes over the whole current cycle, start 00:00 to end 23:59:59.999.
            long used = new TotalDataUsageLog().findTotalByDate(cycle.get("start_date"), cycle.get("end_date"), TimePeriod.CYCLE).getMobileUsage();
            type = "fixed_notification_bill_cycle_data_usage";
            text = getString(R.string.notif_fixed_text_bill_cycle, AppUtils.formatBytes(used),
                    AppUtils.formatBytes(billCycleLimitBytes(context)));
        } else if (dailyBudget > 0) {
            type = "fixed_notification_daily_data_usage";
            text = getString(R.string.notif_fixed_text_daily, AppUtils.formatBytes(todayMobile), dailyBudget);
        } else {
            type = "fixed_notification_default_data_usage";
            text = getString(R.string.notif_fixed_text_default, AppUtils.formatBytes(todayMobile));
        }

        Intent open = new Intent(context, MainActivity.class);
        open.putExtra("via_notification", type);
        // The same request code together with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
        // its extra is replaced by the latest type on every run.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, FIXED_NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_icon_flo_not)
                .setContentTitle(getString(R.string.notif_fixed_title))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(FIXED_NOTIFICATION_ID, builder.build());
    }

    /** Daily, weekly, monthly or bill-cycle summaries of the last finished period. */
    private void postSummaries(Context context) {
        Date todayStart = CalendarUtils.today();
        TotalDataUsageLog totalDataUsageLog = new TotalDataUsageLog();

        // Daily summaries default to off; weekly and monthly default to on.
        if (PreferenceUtils.getBoolean(context, "daily_summary_notif", false)
                && markNewPeriod(context, "last_daily_summary_time", todayStart)) {
            DailyDataUsageLog yesterday = totalDataUsageLog.findByDate(DateUtils2.yesterdayOf(todayStart), TimePeriod.DAILY);
            if (yesterday != null && yesterday.getMobileUsage() > 0) {
                showSummary(context, R.string.notif_daily_summary_title, yesterday.getMobileUsage(),
                        DAILY_SUMMARY_ID, "notifi_recev_daily");
            }
        }

        if (PreferenceUtils.getBoolean(context, "weekly_summary_notif", true)
                && markNewPeriod(context, "last_weekly_summary_time", AppUtils.getWeekStart(todayStart))) {
            DailyDataUsageLog lastWeek = totalDataUsageLog.findByDate(AppUtils.getLastWeekStart(), TimePeriod.WEEKLY);
            if (lastWeek != null && lastWeek.getMobileUsage() > 0) {
                showSummary(context, R.string.notif_weekly_summary_title, lastWeek.getMobileUsage(),
                        WEEKLY_SUMMARY_ID, "notifi_recev_weekly");
            }
        }

        if (PreferenceUtils.getBoolean(context, "monthly_summary_notif", true)) {
            if (PreferenceUtils.getBoolean(context, "bill_cycle_set", false)) {
                Date cycleStart = currentBillCycle(context).get("start_date");
                if (markNewPeriod(context, "last_bill_cycle_summary_time", cycleStart)) {
                    // Example: start day 15 with a current cycle from 15 March gives 15 Feb 00:00
                    // to 14 March 23:59:59.999.
                    HashMap<String, Date> lastCycle = DateUtils2.getPreviousMonthRange(cycleStart);
                    long used = totalDataUsageLog.findTotalByDate(lastCycle.get("start_date"), lastCycle.get("end_date"), TimePeriod.CYCLE).getMobileUsage();
                    if (used > 0) {
                        showSummary(context, R.string.notif_bill_cycle_summary_title, used,
                                MONTHLY_SUMMARY_ID, "notification_recev_bill_cycle");
                    }
                }
            } else if (markNewPeriod(context, "last_monthly_summary_time", AppUtils.getMonthStart(todayStart))) {
                DailyDataUsageLog lastMonth = totalDataUsageLog.findByDate(AppUtils.getLastMonthStart(), TimePeriod.MONTHLY);
                if (lastMonth != null && lastMonth.getMobileUsage() > 0) {
                    showSummary(context, R.string.notif_monthly_summary_title, lastMonth.getMobileUsage(),
                            MONTHLY_SUMMARY_ID, "notifi_recev_monthly");
                }
            }
        }
    }

    /** The daily limit, the background alert and the bill-cycle forecast. */
    private void postAlerts(Context context, DailyDataUsageLog today) {
        if (today == null) {
            return;
        }
        Date todayStart = CalendarUtils.today();
        // The int budget times the long MB gives a long, e.g. 100 becomes 104,857,600 bytes; a
        // budget of 0 or less turns off both usage alerts.
        long budgetBytes = PreferenceUtils.getDailyBudget(context, 100) * MB;

        // markNewPeriod comes last, so the day is marked only when the alert fires; crossing the
        // budget later the same day still alerts, once.
        if (budgetBytes > 0 && today.getMobileUsage() >= budgetBytes
                && markNewPeriod(context, "last_budget_alert_time", todayStart)) {
            AppUtils.showUsageNotification(context, getString(R.string.notif_budget_alert_title),
                    R.drawable.ic_icon_flo_not,
                    getString(R.string.notif_budget_alert_text, AppUtils.formatBytes(today.getMobileUsage())),
                    MainActivity.class, BUDGET_ALERT_ID, false, true,
                    NotificationCompat.PRIORITY_HIGH, true, "notifi_recev_alert");
        }

        // Only background mobile bytes are compared, against the same daily budget.
        if (PreferenceUtils.getBoolean(context, "data_usage_monitor", true) && budgetBytes > 0
                && today.getMobileBackground() >= budgetBytes
                && markNewPeriod(context, "last_background_alert_time", todayStart)) {
            AppUtils.showUsageNotification(context, getString(R.string.notif_background_alert_title),
                    R.drawable.ic_icon_flo_not,
                    getString(R.string.notif_background_alert_text, AppUtils.formatBytes(today.getMobileBackground())),
                    MainActivity.class, BACKGROUND_ALERT_ID, false, true,
                    NotificationCompat.PRIORITY_HIGH, true, "notifi_bkg_recev_alert");
        }

        long limitBytes = billCycleLimitBytes(context);
        if (PreferenceUtils.getBoolean(context, "forecast_data_usage_summary_notif", true)
                && PreferenceUtils.getBoolean(context, "bill_cycle_set", false) && limitBytes > 0) {
            HashMap<String, Date> cycle = currentBillCycle(context);
            Date start = cycle.get("start_date");
            Date end = cycle.get("end_date");
            // Counts from the cycle start through the end of today.
            long used = new TotalDataUsageLog().findTotalByDate(start, DateUtils2.getEndOfDay(todayStart), TimePeriod.CYCLE).getMobileUsage();
            long dayMillis = 24L * 60 * 60 * 1000;
            // Days elapsed including today: cycle start on the 10th and today the 14th gives 4 + 1
            // = 5.
            long daysGone = (todayStart.getTime() - start.getTime()) / dayMillis + 1;
            // Cycle length in days: 10 March to 9 April gives 30 + 1 = 31.
            long cycleDays = (DateUtils2.getStartOfDay(end).getTime() - start.getTime()) / dayMillis + 1;
            // Linear projection, multiplied before dividing to keep precision: 2 GB used after 5
            // of 31 days forecasts 2 × 31 / 5 = 12.4 GB; max(1, …) prevents division by zero.
            long forecast = used * cycleDays / Math.max(1, daysGone);
            // Keyed on the cycle start, so at most one forecast alert per cycle.
            if (forecast > limitBytes && markNewPeriod(context, "last_forecast_alert_time", start)) {
                AppUtils.showUsageNotification(context, getString(R.string.notif_forecast_title),
                        R.drawable.ic_icon_flo_not,
                        getString(R.string.notif_forecast_text, AppUtils.formatBytes(forecast), AppUtils.formatBytes(limitBytes)),
                        MainActivity.class, FORECAST_ALERT_ID, false, true,
                        NotificationCompat.PRIORITY_DEFAULT, false, "notification_recev_bill_cycle_forecast");
            }
        }
    }

    /**
     * All summaries share the same text resource and default priority and differ only in title, id
     * and type tag.
     */
    private void showSummary(Context context, int titleRes, long mobileBytes, int id, String type) {
        AppUtils.showUsageNotification(context, getString(titleRes), R.drawable.ic_icon_flo_not,
                getString(R.string.notif_summary_text, AppUtils.formatBytes(mobileBytes)),
                MainActivity.class, id, false, true, NotificationCompat.PRIORITY_DEFAULT, false, type);
    }

    /**
     * Stores periodStart under key and answers true when it differs from the stored one, so each
     * summary or alert is posted once per period.
     */
    private boolean markNewPeriod(Context context, String key, Date periodStart) {
        // Start times are compared by exact milliseconds, so callers must pass the same midnight
        // value throughout a period, e.g. CalendarUtils.today().
        if (PreferenceUtils.getLong(context, key) == periodStart.getTime()) {
            return false;
        }
        PreferenceUtils.putLong(context, key, periodStart.getTime());
        return true;
    }

    /** The bill cycle holding today: from the start day in this month, or in the month before. */
    private HashMap<String, Date> currentBillCycle(Context context) {
        // The start day defaults to 1 and is clamped to the current month's length by
        // getDateOfMonth.
        Date cycleStart = DateUtils2.getDateOfMonth(PreferenceUtils.getInt(context, "bill_cycle_start_day", 1));
        // Example with start day 15: today 10 April puts 15 April in the future, so the cycle is
        // 15 March–14 April; today 20 April gives 15 April–14 May.
        if (cycleStart.after(CalendarUtils.today())) {
            return DateUtils2.getPreviousMonthRange(cycleStart);
        }
        return DateUtils2.getMonthRangeFrom(cycleStart);
    }

    private long billCycleLimitBytes(Context context) {
        long limit = PreferenceUtils.getInt(context, "bill_cycle_data_limit");
        // Only "GB" in any case scales by 1024; any other unit, or none, is read as MB.
        if ("GB".equalsIgnoreCase(PreferenceUtils.getString(context, "bill_cycle_data_limit_unit"))) {
            // The long arithmetic avoids overflow: 5 GB is 5 × 1024 × 1,048,576 = 5,368,709,120
            // bytes.
            return limit * 1024 * MB;
        }
        return limit * MB;
    }
}
