/*
 * Static helpers for a data-usage app: byte and number formatting, local-time date boundaries,
 * contact lookups, notification building, share intents, store links, Firebase topic and event
 * calls, and clock and version readings. The main path runs from showUsageNotification into
 * showUsageNotificationWithViews. For a chart-type key, that method calls createUsageChartImage,
 * which renders an off-screen bar chart of mobile usage to a JPEG on external storage; the file is
 * then shown in a custom expanded view. The key string picks both the query period and how many
 * periods are drawn, and it also becomes the action of the tap intent. The class holds no state of
 * its own; persistent flags are read and written through PreferenceUtils, and usage rows come from
 * TotalDataUsageLog.
 */
package com.jalvovan.fonebalance.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.chart.DataSizeValueFormatter;
import com.jalvovan.fonebalance.chart.PeriodLabelAxisFormatter;
import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.models.DailyDataUsageLog;
import com.melvivia.flosdk.models.TotalDataUsageLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AppUtils {

    /**
     * Two-decimal shorthand; for example 1,572,864 bytes gives "1.5 MB" because the formatter
     * drops trailing zeros.
     */
    public static String formatBytes(long bytes) {
        return formatBytesWithDigits(bytes, 2);
    }

    /**
     * Scales by powers of 1024 and picks the first unit the value stays below: under 1 MiB prints
     * KB, under 1 GiB prints MB, and under 1 TiB prints GB. Anything larger returns an empty
     * string. Sizes under 1 KB still print in KB, so 500 bytes with two digits gives 0.49 KB.
     */
    public static String formatBytesWithDigits(long bytes, int digits) {
        String returnValue = null;

        float convertedValues;

        // Pattern "0" with only a maximum fraction count drops trailing zeros: with digits = 2,
        // 2048 bytes prints "2 KB", not "2.00 KB", and digits = 0 rounds to a whole number.
        DecimalFormat twoDigitFormatter = new DecimalFormat("0");
        twoDigitFormatter.setMaximumFractionDigits(digits);

        float K = 1024;
        float M = K * K;
        float G = M * K;
        float T = G * K;

        convertedValues = (bytes);

        if(convertedValues < M){
            returnValue = (twoDigitFormatter.format((double) bytes / K) + " KB");
        } else if (convertedValues < G){
            returnValue = (twoDigitFormatter.format((double) bytes / M) + " MB");
        } else if (convertedValues < T) {
            returnValue = (twoDigitFormatter.format((double) bytes / G) + " GB");
        } else {
            returnValue = ("");
        }

        return returnValue;
    }

    /**
     * Renders a bar chart of mobile usage per period into a JPEG and returns its absolute path. It
     * returns an empty string when appCase is not one of the four known keys, when fewer than two
     * rows come back, or when writing fails. days is the number of periods drawn. The chart view
     * is never attached to a window, so it is sized and drawn by hand below.
     */
    public static String createUsageChartImage(Context context, int days,
                                               String appCase) {

        float barWidth;
        int noOfValuesInGraph;
        TimePeriod timePeriod = TimePeriod.DAILY;
        List<DailyDataUsageLog> dailyData = null;
        float totalMB = 0;
        long totalBytes = 0;
        BarChart mChart;

        LayoutInflater inflater2 = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout's own layout params are not applied; the
        // explicit layout call further down gives the chart its pixel size.
        mChart = (BarChart) inflater2.inflate(R.layout.notification_chart,
                null);

        mChart.setDrawBarShadow(false);
        mChart.setDescription("");
        mChart.setPinchZoom(false); // if disabled, scaling can be done on
        // x- and y-axis separately
        mChart.setScaleEnabled(false);
        mChart.setDragEnabled(true);
        mChart.setDrawGridBackground(false);

        Date finalStartDate, finalEndDate;

        // Each branch sets the period, builds an inclusive start/end window, queries that window
        // and returns early unless at least two rows come back, so the chart always has at least
        // two bars.
        switch (appCase) {
            case "notifi_recev_daily":
                timePeriod = TimePeriod.DAILY;
                // The window ends with the day before today. subtractDays is passed days-1 (6 when
                // days is 7), one less than the period count because yesterday itself is the last
                // period.
                Date yesterDay = DateUtils2.subtractDays(new Date(), 1);
                Date yesterDayStart = DateUtils2.getStartOfDay(yesterDay);

                finalEndDate = DateUtils2.getEndOfDay(yesterDay);
                finalStartDate = DateUtils2.subtractDays(yesterDayStart, (days-1));

                dailyData = new TotalDataUsageLog().findByDate(
                        finalStartDate, finalEndDate, TimePeriod.DAILY);

                if (dailyData.size() < 2) {
                    return "";
                }

                break;
            case "notifi_recev_weekly":
                timePeriod = TimePeriod.WEEKLY;
                // Both ranges are taken from the same instant: offset 1 supplies the end and
                // offset days (5 from the notification path) supplies the start. Both are then
                // widened to whole days.
                HashMap<String, Date> lastWeek = DateUtils2.getWeekRange(
                        new Date(), 1);
                HashMap<String, Date> twoWeeksBack = DateUtils2
                        .getWeekRange(new Date(), days);

                finalEndDate = lastWeek.get("end_date");
                finalEndDate = DateUtils2.getEndOfDay(finalEndDate);
                finalStartDate = twoWeeksBack.get("start_date");
                finalStartDate = DateUtils2.getStartOfDay(finalStartDate);

                dailyData = new TotalDataUsageLog().findByDate(
                        finalStartDate, finalEndDate, TimePeriod.WEEKLY);

                if (dailyData.size() < 2) {
                    return "";
                }

                break;
            case "notifi_recev_monthly":
                timePeriod = TimePeriod.MONTHLY;

                // Same scheme as the weekly case but with month ranges; the notification path
                // passes 6 as days.
                HashMap<String, Date> lastMonth = DateUtils2.getMonthRange(
                        new Date(), 1);
                HashMap<String, Date> feverMonthsBack = DateUtils2
                        .getMonthRange(new Date(), days);

                finalEndDate = lastMonth.get("end_date");
                finalEndDate = DateUtils2.getEndOfDay(finalEndDate);
                finalStartDate = feverMonthsBack.get("start_date");
                finalStartDate = DateUtils2.getStartOfDay(finalStartDate);

                dailyData = new TotalDataUsageLog().findByDate(
                        finalStartDate, finalEndDate, TimePeriod.MONTHLY);

                if (dailyData.size() < 2) {
                    return "";
                }

                break;
            case "notification_recev_bill_cycle":
                timePeriod = TimePeriod.CYCLE;
                // Reads the stored start day of the billing cycle, then moves to the start of that
                // day in the current month.
                int billCycleDate = PreferenceUtils.getInt(context,
                        "bill_cycle_start_day");
                Date billStartDate = DateUtils2.getDateOfMonth(billCycleDate);

                billStartDate = DateUtils2.getStartOfDay(billStartDate);
                // Before the start day of this month, the running cycle began a month earlier.
                if (billStartDate.after(new Date())) {
                    billStartDate = DateUtils2.subtractMonths(billStartDate, 1);
                }

                // The cycle before the running one supplies the end. Its start is moved back
                // days-1 months (4 when days is 5) so that several cycles are drawn.
                HashMap<String, Date> lastBillMonth = DateUtils2.getPreviousMonthRange(billStartDate);
                finalEndDate = lastBillMonth.get("end_date");
                finalEndDate = DateUtils2.getEndOfDay(finalEndDate);
                finalStartDate = DateUtils2.subtractMonths(lastBillMonth.get("start_date"), (days-1));

                dailyData = new TotalDataUsageLog().findByDate(
                        finalStartDate, finalEndDate, TimePeriod.CYCLE);

                if (dailyData.size() < 2) {
                    return "";
                }

                break;
            // Any other key draws nothing; the empty string tells the caller no chart exists.
            default:
                return "";

        }

        noOfValuesInGraph = dailyData.size();

        // One bar per row at x = 0..n-1, in the order findByDate returned them. Each height is
        // foreground plus background mobile bytes, held as a single-element stack.
        List<BarEntry> yVals1 = new ArrayList<BarEntry>();
        for (int i = 0; i < dailyData.size(); i++) {
            totalBytes = totalBytes + dailyData.get(i).getMobileUsage();
            totalMB += bytesToMegabytes(dailyData.get(i).getMobileUsage());
            yVals1.add(new BarEntry(i, new float[]{dailyData.get(i).getMobileForeground()+dailyData.get(i).getMobileBackground()}));

        }

        // set data

        BarDataSet set1;

        set1 = new BarDataSet(yVals1, "MobileDataUsage");

        // One colour for every bar; the highlight colour set below marks the bar picked by
        // highlightValue.
        int[] stackColors = new int[]{Color.parseColor("#d3d3d3")};

        set1.setColors(stackColors);

        set1.setHighLightColor(Color.parseColor("#f06292"));

        BarData data = new BarData(set1);

        data.setValueTextSize(6f);

        barWidth = 0.5f;

        data.setBarWidth(barWidth);
        data.setValueFormatter(new DataSizeValueFormatter());

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisMinValue(0f);
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.parseColor("#A4A4A4"));

        mChart.setData(data);

        mChart.setDrawValueAboveBar(true);
        mChart.setHighlightPerDragEnabled(false);
        mChart.setHighlightFullBarEnabled(true);

        mChart.getLegend().setEnabled(false);

        // Bars of width 0.5 are centred on integer x, so the axis runs from -0.25 to n - 0.25. For
        // seven rows that is -0.25 to 6.75: the first bar touches the left edge and the last bar
        // has half a unit of space on its right.
        mChart.getXAxis().setAxisMinValue(-(data.getBarWidth() / 2));
        mChart.getXAxis().setAxisMaxValue((yVals1.size())
                - (data.getBarWidth() / 2));
        // The tick formatter gets the same rows list and period as the bars.
        mChart.getXAxis().setValueFormatter(new PeriodLabelAxisFormatter(dailyData, timePeriod));
        mChart.getXAxis().setTextSize(6f);

        // Shows the whole x range at once, so the captured image needs no scrolling.
        mChart.setVisibleXRange(0f, noOfValuesInGraph);

        mChart.getAxisLeft().removeAllLimitLines();
        mChart.getAxisRight().setEnabled(false);
        mChart.getAxisLeft().setEnabled(false);
        // callListener is false, so no selection listener fires while the image is prepared.
        mChart.highlightValue(noOfValuesInGraph, 0, false);
        mChart.invalidate();

        // Because the view has no parent, no layout pass ever sizes it. Laying it out at 600 by
        // 300 pixels here gives the drawing cache a non-empty size; without it, getDrawingCache
        // would have nothing to render.
        mChart.layout(0, 0, 600, 300);

        mChart.setDrawingCacheEnabled(true);

        // { STORE IMAGE
        String savedBitmap = "";
        Date date = new Date();
        long mFilename = date.getTime();
        // The file name is the current time in milliseconds, so each call writes a new file in the
        // root of external storage rather than overwriting the previous chart.
        String mPath = Environment.getExternalStorageDirectory()
                .toString() + '/' + mFilename + ".jpg";

        mChart.setDrawingCacheEnabled(true);
        // createBitmap copies the mutable cache bitmap, so the image survives disabling the cache
        // on the next line, which releases the cache.
        Bitmap back_img = Bitmap.createBitmap(mChart
                .getDrawingCache());
        mChart.setDrawingCacheEnabled(false);
        File imageFile = new File(mPath);

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(imageFile);
            // Quality 100 is the highest JPEG setting. The path is returned only after flush and
            // close succeed; any IOException yields the empty string instead.
            back_img.compress(Bitmap.CompressFormat.JPEG, 100,
                    fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();
            savedBitmap = mPath;
        } catch (IOException e) {
            savedBitmap = "";
        }
        return savedBitmap;
    }

    /**
     * Looks the number up through the phone-lookup filter URI, which matches stored numbers
     * against the given one. Returns the display name of the first hit, or null when the query
     * gives no cursor or no rows.
     */
    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null,
                null, null);
        if (cursor == null) {
            return null;
        }
        String contactName = null;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        }

        // Closed whether or not a row was found, before the name is returned.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

    /**
     * Always prints at least two integer digits and exactly two decimals: 5 gives "05.00", 3.14159
     * gives "03.14" and 123.456 gives "123.46". DecimalFormat.format(Object) accepts only Number
     * values and throws IllegalArgumentException for anything else.
     */
    public static String formatNumber(Object number) {
        DecimalFormat formatter;
        formatter = new DecimalFormat("0");

        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumIntegerDigits(2);
        formatter.setMinimumFractionDigits(2);

        return formatter.format(number);
    }

    /**
     * Returns local midnight at the start of the current day in the default time zone.
     */
    public static Date getStartOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // HOUR_OF_DAY, HOUR and AM_PM are all cleared so none of them is left to set the hour when
        // getTime recomputes the instant; clearing only one would keep the current hour.
        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return cal.getTime();
    }


    /**
     * Sets the time fields to zero rather than clearing them; getMonthStart uses it after moving
     * to the first day.
     */
    private static void clearTimeFields(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Same midnight truncation as getStartOfToday, applied to any given date in the default time
     * zone.
     */
    public static Date getStartOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        return cal.getTime();
    }

    /**
     * Start of the previous local day: today's midnight shifted by -1.
     */
    public static Date getYesterdayStart() {
        return shiftDaysFromStartOfDay(getStartOfToday(), -1);
    }

    /**
     * Truncates to midnight first, then adds shift days through the calendar, so the result stays
     * at local midnight even across daylight-saving changes where a day is not 24 hours. shift may
     * be negative; for example, -1 from a Monday gives the Sunday before.
     */
    public static Date shiftDaysFromStartOfDay(Date date, int shift) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.clear(Calendar.HOUR_OF_DAY);
        cal.clear(Calendar.HOUR);
        cal.clear(Calendar.AM_PM);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);

        cal.add(Calendar.DATE, shift);

        return cal.getTime();
    }

    /**
     * DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7 regardless of locale, so stepping back
     * dayOfWeek - 1 days lands on Sunday: a Wednesday (4) moves back three days. The result is
     * then truncated to midnight.
     */
    public static Date getWeekStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        cal.add(Calendar.DATE, -dayOfWeek + 1);

        return getStartOfDay(cal.getTime());
    }

    /**
     * Lists the Sunday week starts from the week holding startWeekDate to the week holding
     * endWeekDate, both included: a Wednesday and the Monday twelve days later give three Sundays.
     * endWeekDate must not fall in an earlier week, because the loop stops only on an exact match
     * with the last week start.
     */
    public static List<Date> getWeekStartsBetween(Date startWeekDate, Date endWeekDate) {
        List<Date> weekStarts = new ArrayList<>();

        Date firstWeekStart = getWeekStart(startWeekDate);
        weekStarts.add(firstWeekStart);

        Date lastWeekStart = getWeekStart(endWeekDate);

        // When both dates share a week, the single start already added is returned; otherwise the
        // walk begins from that start and appends each following Sunday.
        if (!firstWeekStart.equals(lastWeekStart)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(getWeekStart(startWeekDate));
            // Exact Date equality works because both sides are midnight values built the same way,
            // and adding seven calendar days keeps the time at midnight.
            while (!cal.getTime().equals(getWeekStart(endWeekDate))) {
                cal.add(Calendar.DATE, 7);
                weekStarts.add(cal.getTime());
            }
        }

        return weekStarts;
    }

    /**
     * Moves to this week's Sunday, steps back one day into the previous Saturday, then takes that
     * week's Sunday, giving the previous week's start.
     */
    public static Date getLastWeekStart() {
        return getWeekStart(shiftDaysFromStartOfDay(getWeekStart(new Date()), -1));
    }

    /**
     * Same approach with months: the day before this month's first is the last day of the previous
     * month, and that month's start is returned.
     */
    public static Date getLastMonthStart() {
        return getMonthStart(shiftDaysFromStartOfDay(getMonthStart(new Date()), -1));
    }

    public static Date getMonthStart(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // getActualMinimum(DAY_OF_MONTH) is 1 for the Gregorian calendar, so this moves to the
        // first of the month before the time is zeroed.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        clearTimeFields(cal);

        return cal.getTime();
    }

    /**
     * Cancels the notification posted under notifiId. Any exception from the manager is swallowed,
     * so callers get no signal of failure.
     */
    public static void cancelNotification(Context context, int notifiId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(ns);
        try {
            mNotificationManager.cancel(notifiId);

        } catch (Exception e) {

        }
    }

    /**
     * Convenience form with no custom collapsed view, so the posted notification gets a tap action
     * that opens cls.
     */
    public static void showUsageNotification(Context context, String notifiTitle, int notifi_image,
                                             String notifi_description, Class<?> cls, int notifi_id, boolean preserveNotifi,
                                             boolean cancelOnClick, int priorityLevel, boolean soundAlert, String isChartNotifi) {

        showUsageNotificationWithViews(context, notifiTitle, notifi_image, notifi_description, cls,
                notifi_id, preserveNotifi, cancelOnClick, priorityLevel, soundAlert, isChartNotifi, null);
    }

    /**
     * Builds and posts a notification under notifi_id, replacing any earlier one with that id.
     * isChartNotifi selects the chart case and must be non-null because it is switched on; it is
     * also the action of the tap intent. When contentViews is non-null it becomes the collapsed
     * layout and no tap action is attached.
     */
    public static void showUsageNotificationWithViews(Context context, String notifiTitle, int notifi_image,
                                                      String notifi_description, Class<?> cls, int notifi_id, boolean preserveNotifi,
                                                      boolean cancelOnClick, int priorityLevel, boolean soundAlert, String isChartNotifi, RemoteViews contentViews) {

        // Title, text and icons are set here, before any chart work, and appear even when no chart
        // is attached.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context)
                .setLargeIcon(
                        BitmapFactory.decodeResource(
                                context.getResources(), notifi_image))
                .setSmallIcon(
                        R.drawable.ic_icon_flo_not).setContentTitle(notifiTitle)
                .setOngoing(preserveNotifi)
                .setAutoCancel(cancelOnClick)
                .setPriority(priorityLevel)
                .setContentText(notifi_description);

        Boolean notificationType = false;

        String chartImagePath = "";
        Boolean isMessageRemaining = false;

        // The key sets how many periods createUsageChartImage draws: 7 days, 5 weeks, 5 bill
        // cycles or 6 months. Only the daily and weekly cases add the usage line under the chart.
        switch (isChartNotifi) {
            case "notifi_recev_daily":
                notificationType = true;
                chartImagePath = createUsageChartImage(context, 7,
                        isChartNotifi);
                isMessageRemaining = true;
                break;
            case "notifi_recev_weekly":
                chartImagePath = createUsageChartImage(context, 5,
                        isChartNotifi);
                notificationType = true;
                isMessageRemaining = true;
                break;
            case "notification_recev_bill_cycle":
                chartImagePath = createUsageChartImage(context, 5,
                        isChartNotifi);
                notificationType = true;
                break;
            case "notifi_recev_monthly":
                chartImagePath = createUsageChartImage(context, 6,
                        isChartNotifi);
                notificationType = true;
                break;
            default:
                notificationType = false;
                notifiTitle = "";
                chartImagePath = "";
                break;
        }

        // The expanded chart view is attached only when a chart key matched and the chart file was
        // written; otherwise no custom expanded view is set.
        if (notificationType && !chartImagePath.isEmpty()) {
            RemoteViews bigPictureView = new RemoteViews(
                    context.getPackageName(),
                    R.layout.notification_lyt_monthly_usage_summary);
            // The image is loaded from the JPEG path returned above.
            bigPictureView.setImageViewUri(R.id.bc_dataUsage,
                    Uri.parse(chartImagePath));
            bigPictureView.setTextViewText(R.id.tv_dataUsageToday, notifi_description);
            bigPictureView.setTextViewText(R.id.mNotifTitle, notifiTitle);

            if (isMessageRemaining) {
                DailyDataUsageLog currentModel;
                // Offset 0 takes the month containing now. Its start date, moved to the end of
                // that day, is the instant passed to findByDate for the MONTHLY row.
                HashMap<String, Date> lastWeek = DateUtils2.getMonthRange(
                        new Date(), 0);
                currentModel = new TotalDataUsageLog().findByDate(
                        DateUtils2.getEndOfDay(lastWeek
                                .get("start_date")), TimePeriod.MONTHLY);

                String messageToBeDisplayed = "";
                // The label wording depends on whether a billing cycle has been set. The value
                // appended after it is always the mobile usage of that monthly row, passed through
                // formatBytes.
                if (PreferenceUtils.getBoolean(context, "bill_cycle_set", false)) {

                    messageToBeDisplayed = context.getResources().getString(R.string.data_used_notification_msg_bill_cycle);

                } else {
                    messageToBeDisplayed = context.getResources().getString(R.string.data_used_notification_msg);
                }

                String dataUsage = messageToBeDisplayed +
                        AppUtils.formatBytes(currentModel.getMobileUsage());

                bigPictureView.setTextViewText(R.id.lowerTextBigNoti, dataUsage);
            } else {

                // Bill-cycle and monthly charts hide the lower text line entirely rather than
                // leaving it empty.
                bigPictureView.setViewVisibility(R.id.lowerTextBigNoti, View.GONE);
            }

            mBuilder.setCustomBigContentView(bigPictureView);
        }

        // The device's default notification tone, attached only when soundAlert is true.
        Uri alarmSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (soundAlert) {
            mBuilder.setSound(alarmSound);
        }

        if (contentViews == null) {
            Intent resultIntent = new Intent(context, cls);

            // Setting the chart key as the action lets the opened activity tell which notification
            // launched it, and it keeps PendingIntents for different keys distinct.
            resultIntent.setAction(isChartNotifi);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

            // Adds the parent chain declared for MainActivity in the manifest ahead of the cls
            // intent.
            stackBuilder.addParentStack(MainActivity.class);

            stackBuilder.addNextIntent(resultIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT means a later notification with the same
            // class and action reuses this PendingIntent and overwrites its extras instead of
            // creating a second one.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
        } else {
            mBuilder.setContent(contentViews);
        }

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(notifi_id, mBuilder.build());

    }


    /**
     * Divides by 1024 in integer arithmetic first, so the remainder below 1 KB is dropped before
     * the float step: 1,572,864 bytes gives 1.5, and 1,023 bytes gives 0.
     */
    public static float bytesToMegabytes(long bytes) {
        float megabytes = (bytes / 1024) / 1024f;

        return megabytes;
    }

    /**
     * Finds the first contact matching the number, reads its id and decodes that contact's photo.
     * Returns null when nothing matches, when the contact has no photo, or when decoding fails.
     */
    public static Bitmap loadContactPhoto(Context context, String phoneNumber) {
        Bitmap photo = null;
        String id = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID}, null,
                null, null);
        if (cursor == null) {
            return null;
        }

        if (cursor.moveToFirst()) {
            // id stays null when no row matches; Long.parseLong then throws below, the outer catch
            // absorbs it, and the method returns null.
            id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        try {
            // openContactPhotoInputStream returns null when the contact has no photo, hence the
            // null check.
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)));


            if (inputStream != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel instead of four and drops alpha, halving the
                // memory of the decoded photo.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // 40dp converted to pixels
                options.outWidth = options.outHeight =
                        (int) (context.getResources().getDisplayMetrics().density * 40.0F + 0.5F);

                try {
                    // An OutOfMemoryError or any other decode failure leaves photo null, and
                    // control still reaches the close below.
                    photo = BitmapFactory.decodeStream(inputStream, null,
                            options);

                } catch (OutOfMemoryError e) {


                } catch (Exception e) {

                }
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photo;

    }

    /**
     * Always exactly one decimal and at least one integer digit: 7 gives "7.0", 3.46 gives "3.5"
     * and 0.04 gives "0.0". Non-Number arguments make format throw IllegalArgumentException.
     */
    public static String formatOneDecimal(Object number) {
        DecimalFormat formatter;
        formatter = new DecimalFormat("0");

        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumIntegerDigits(1);
        formatter.setMinimumFractionDigits(1);

        return formatter.format(number);
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * typefacePath is resolved relative to the app's assets folder.
     */
    public static Typeface loadTypeface(Context context, String typefacePath) {
        return Typeface.createFromAsset(context.getAssets(), typefacePath);
    }

    /**
     * The analytics call sends "click_share" as the value and "share_from_card" as the event name,
     * since logFirebaseEvent takes the value before the name. No chooser is wrapped around the
     * send intent, so the system resolves or asks for a handler itself.
     */
    public static void shareFromCard(Context mContext) {

        logFirebaseEvent(mContext, "click_share", "share_from_card");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.txt_share_as_defualt_3));
        sendIntent.setType("text/plain");
        mContext.startActivity(sendIntent);
    }

    /**
     * Shares an image stream with text to one specific package. getPackageInfo throws
     * NameNotFoundException when that package is absent, which shows a toast instead of sharing.
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiver read a content URI passed as image_path.
     */
    public static void shareImageViaFacebook(Context mcontext, String image_path, String description) {
        PackageManager pm = mcontext.getPackageManager();
        try {

            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("image/jpeg");
            waIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image_path));
            waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String text = mcontext.getString(R.string.txt_share_with_facebook);
            PackageInfo info = pm.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.facebook.katana");

            waIntent.putExtra(Intent.EXTRA_TEXT, description);
            mcontext.startActivity(Intent.createChooser(waIntent, mcontext.getString(R.string.share_with_friends)));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(mcontext, R.string.sorry_dont_have_facebook, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pattern as the image share above, with a different target package and missing-app
     * message.
     */
    public static void shareImageViaWhatsApp(Context mcontext, String image_path, String description) {
        PackageManager pm = mcontext.getPackageManager();
        try {

            Uri myuri = Uri.parse(image_path);
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("image/jpeg");
            waIntent.putExtra(Intent.EXTRA_STREAM, myuri);
            waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String text = mcontext.getString(R.string.txt_share_with_whats_app);
            PackageInfo info = pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.whatsapp");

            waIntent.putExtra(Intent.EXTRA_TEXT, description);
            mcontext.startActivity(Intent.createChooser(waIntent, mcontext.getString(R.string.share_with_friends)));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(mcontext, R.string.dont_have_whats_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same image-share pattern for another target package and its own missing-app message.
     */
    public static void shareImageViaTwitter(Context mcontext, String image_path, String description) {
        PackageManager pm = mcontext.getPackageManager();
        try {

            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("image/jpeg");
            waIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image_path));
            waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String text = mcontext.getString(R.string.txt_share_with_whats_app);
            PackageInfo info = pm.getPackageInfo("com.twitter.android", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.twitter.android");

            waIntent.putExtra(Intent.EXTRA_TEXT, description);
            mcontext.startActivity(Intent.createChooser(waIntent, mcontext.getString(R.string.share_with_friends)));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(mcontext, R.string.dont_have_twitter, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same image-share pattern for another target package and its own missing-app message.
     */
    public static void shareImageViaMessenger(Context mcontext, String image_path, String description) {
        PackageManager pm = mcontext.getPackageManager();
        try {

            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("image/jpeg");
            waIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image_path));
            waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String text = mcontext.getString(R.string.txt_share_with_whats_app);
            PackageInfo info = pm.getPackageInfo("com.facebook.orca", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.facebook.orca");

            waIntent.putExtra(Intent.EXTRA_TEXT, description);
            mcontext.startActivity(Intent.createChooser(waIntent, mcontext.getString(R.string.share_with_friends)));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(mcontext, R.string.dont_have_fb_messeger, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Text-only variant: it shares a fixed string resource rather than a caller description, with
     * the same installed-package check.
     */
    public static void shareTextViaFacebook(Context mcontext) {
        PackageManager pm = mcontext.getPackageManager();
        try {
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            String text = mcontext.getString(R.string.txt_share_with_facebook);
            PackageInfo info = pm.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.facebook.katana");

            waIntent.putExtra(Intent.EXTRA_TEXT, text);
            mcontext.startActivity(Intent.createChooser(waIntent, mcontext.getString(R.string.share_with_friends)));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(mcontext, R.string.sorry_dont_have_facebook, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Text-only variant for another target package, with the same installed-package check.
     */
    public static void shareTextViaWhatsApp(Context mcontext) {
        PackageManager pm = mcontext.getPackageManager();
        try {
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("text/plain");
            String text = mcontext.getString(R.string.txt_share_with_whats_app);
            PackageInfo info = pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called
            waIntent.setPackage("com.whatsapp");

            waIntent.putExtra(Intent.EXTRA_TEXT, text);
            mcontext.startActivity(Intent.createChooser(waIntent, mcontext.getString(R.string.share_with_friends)));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(mcontext, R.string.dont_have_whats_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The fixed share address is concatenated directly onto message with no separator, so any
     * space must already end message.
     */
    public static void shareAppLink(Context context, String message) {

        message = message + "https://share.example/app";
        Intent txtIntent = new Intent();
        txtIntent.setAction(Intent.ACTION_SEND);
        txtIntent.putExtra(Intent.EXTRA_TEXT, message);
        txtIntent.setType("text/plain");
        context.startActivity(txtIntent);

    }

    /**
     * Sends a fixed string resource as plain text, letting the system pick or ask for a handler.
     */
    public static void shareDefaultText(Context context) {
        Intent txtIntent = new Intent();
        txtIntent.setAction(Intent.ACTION_SEND);
        txtIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.txt_share_as_defualt_2));
        txtIntent.setType("text/plain");
        context.startActivity(txtIntent);
    }

    /**
     * Unlike shareImageViaWhatsApp, the package check here only decides between sharing and the
     * toast. No target package is set, so the chooser lists every app that accepts a JPEG send.
     */
    public static void shareImageToWhatsAppAny(Context mcontext, String image_path, String description) {
        PackageManager pm = mcontext.getPackageManager();
        try {

            Uri myuri = Uri.parse(image_path);
            Intent waIntent = new Intent(Intent.ACTION_SEND);
            waIntent.setType("image/jpeg");
            waIntent.putExtra(Intent.EXTRA_STREAM, myuri);
            waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String text = mcontext.getString(R.string.txt_share_with_whats_app);
            PackageInfo info = pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            //Check if package exists or not. If not then code
            //in catch block will be called

            waIntent.putExtra(Intent.EXTRA_TEXT, description);
            mcontext.startActivity(Intent.createChooser(waIntent, mcontext.getString(R.string.share_with_friends)));

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(mcontext, R.string.dont_have_whats_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the store app's market scheme first. If no app handles it, ActivityNotFoundException
     * triggers a fallback to the web details page for the same package name.
     */
    public static void openPlayStore(Context context, String appPackageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Subscribes to the all-devices topic only after a messaging token exists, and at most once
     * while the stored flag stays true. With no token yet the call does nothing, so a later call
     * can still subscribe.
     */
    public static void subscribeAllDevicesTopic(Context context) {

        if (!TextUtils.isEmpty(FirebaseInstanceId.getInstance().getToken())) {

            if (!PreferenceUtils.getBoolean(context, "allDevices")) {
                // The flag is written before the subscribe call, so later calls skip subscribing
                // even if this subscription does not complete.
                PreferenceUtils.putBoolean(context, "allDevices", true);
                FirebaseMessaging.getInstance().subscribeToTopic("allDevices");
            }

        }


    }

    /**
     * eventName becomes the analytics event name, and eventValue is sent as the single "value"
     * parameter.
     */
    public static void logFirebaseEvent(Context context, String eventValue, String eventName) {
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle viewBundel = new Bundle();
        viewBundel.putString("value", eventValue);
        mFirebaseAnalytics.logEvent(eventName, viewBundel);

    }

    /**
     * Hour in 24-hour form, 0 to 23, in the default time zone.
     */
    public static int getCurrentHour() {

        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        return cal.get(Calendar.HOUR_OF_DAY);

    }

    /**
     * Minutes since local midnight, 0 to 1439: 14:30 gives 14 * 60 + 30 = 870.
     */
    public static int getMinuteOfDay() {

        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);

        return (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);

    }

    /**
     * Reads this package's versionName; returns the empty string if the lookup throws
     * NameNotFoundException.
     */
    public static String getAppVersionName(Context con) {
        String appVersionName = "";
        try {
            appVersionName = con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appVersionName;
    }
}
