/*
 * Shows one app's mobile and Wi-Fi data usage for a chosen period. Each network gets a front card
 * of totals and a history card with a stacked bar chart. onCreate reads the starting period from
 * the intent (dateMode, datePosition and the start, end, min and max dates), builds the pagers,
 * cards and charts, and then loads data on a worker thread that posts its view updates back
 * through a Handler. The spinner, the previous and next arrows and bar taps all change the same
 * shared state (dateMode, datePosition, startDate, endDate, selectedBarIndex), and every load and
 * reload method repeats that worker-then-post pattern. Summaries come from a ranked query over the
 * selected range, while the charts come from per-period logs with a zero row prepended so that a
 * bar's x value equals its list index.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.ViewListPagerAdapter;
import com.jalvovan.fonebalance.chart.MegabyteValueFormatter;
import com.jalvovan.fonebalance.chart.UsageLogDateAxisFormatter;
import com.jalvovan.fonebalance.chart.ValueUnitFormatter;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.FormatUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.views.CustomPageIndicator;
import com.jalvovan.fonebalance.views.CustomViewPager;
import com.jalvovan.fonebalance.views.RobotoMediumButton;
import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.models.DataUsageLog;
import com.melvivia.flosdk.io.DataUsageTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own listener for arrow and restrict-button clicks, spinner selection, radio changes
 * and chart bar selection. setupListeners attaches this object to each view, and each callback
 * tells its sources apart by comparing the view or adapter it receives with the stored fields.
 */
public class NewAppUsageDetailActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, OnChartValueSelectedListener {

    private TextView dateText;
    private ImageView prevDateButton;
    private ImageView nextDateButton;
    private AppCompatSpinner dateModeSpinner;
    private CustomViewPager mobileViewPager;
    private CustomPageIndicator mobilePageIndicator;
    private CustomViewPager wifiViewPager;
    private CustomPageIndicator wifiPageIndicator;
    private View restrictBackView;
    private RobotoMediumButton restrictButton;
    private ViewGroup mobileFrontCard;
    private ViewGroup mobileHistoryCard;
    private ViewListPagerAdapter mobileAdapter;
    private View mobileDataView;
    private View wifiDataView;
    private BarChart mobileChart;
    private BarChart wifiChart;
    private TextView mobileTotalText;
    private TextView mobileTotalUnitText;
    private TextView mobileUsedByMeText;
    private TextView mobileUsedByMeUnitText;
    private TextView mobileBackgroundText;
    private TextView mobileBackgroundUnitText;
    private View mobileNoDataView;
    private TextView mobileAverageText;
    private TextView mobileAverageDescText;
    private ImageView mobileConsumeIcon;
    private View mobileConsumeView;
    private View mobileAvgView;
    private TextView mobileAvgValueText;
    /**
     * Hold the summary row last shown on each front card. The show*Summary methods set them either
     * to the single row returned for the range or to a new all-zero DataUsageLog for this app when
     * the result has zero rows or more than one.
     */
    private DataUsageLog mobileUsageLog;
    private DataUsageLog wifiUsageLog;
    private ProgressBar mobileBackgroundBar;
    private ProgressBar mobileForegroundBar;
    private ViewGroup wifiFrontCard;
    private ViewGroup wifiHistoryCard;
    private ViewListPagerAdapter wifiAdapter;
    /**
     * Byte average of the rows behind the last chart built. showCharts writes it for the mobile
     * chart and then again for the Wi-Fi chart, so after a full run it holds the Wi-Fi value. The
     * limit lines use this byte value because bar heights are raw byte counts, not megabytes.
     */
    private long averageBytes;

    private TextView wifiTotalText;
    private TextView wifiTotalUnitText;
    private TextView wifiUsedByMeText;
    private TextView wifiUsedByMeUnitText;
    private TextView wifiBackgroundText;
    private TextView wifiBackgroundUnitText;
    private View wifiNoDataView;
    private TextView wifiAverageText;
    private TextView wifiAverageDescText;
    private ImageView wifiConsumeIcon;
    private View wifiConsumeView;
    private View wifiAvgView;
    private TextView wifiAvgValueText;
    private ProgressBar wifiBackgroundBar;
    private ProgressBar wifiForegroundBar;
    private RadioGroup networkRadioGroup;
    /**
     * 1 shows the mobile views and 2 the Wi-Fi views. It is read from the intent with 1 as default
     * and is changed afterwards only by a user tap in the radio group.
     */
    private int usageType;
    private TextView appNameText;
    private TextView restrictBackText;

    private Toolbar toolbar;

    private String startLabel;
    private String endLabel;
    private Date startDate;
    private Date endDate;

    /**
     * Number of periods back from the current one in the active mode, where 0 is the current day,
     * week, month or cycle. showPreviousPeriod adds one, showNextPeriod subtracts one and the
     * spinner resets it to 0. showCharts and onValueSelected convert it to and from a bar index.
     */
    private int datePosition;
    /**
     * Active period kind, as the load methods set it: 1 daily, 2 weekly, 3 monthly, 4 bill cycle,
     * 5 pre-paid plan, 6 custom cycle. Navigation and bar taps branch on it, and no branch in
     * either handles modes 5 or 6.
     */
    private int dateMode;
    private Context context;
    private String appName;
    /**
     * Lets onItemSelected drop its first spinner callback. That first callback follows the
     * selection made in onCreate, so dropping it keeps the period already loaded from the intent
     * from loading a second time.
     */
    private boolean ignoreFirstSelection = true;
    /**
     * Rows for the selected range only, which feed the front-card summaries. Worker threads assign
     * the field before posting, and the posted runnable reads the field itself at the time it
     * runs.
     */
    private List<DataUsageLog> usageLogs = new ArrayList<>();
    /**
     * Per-period rows for the charts. showCharts prepends a zero entry to this list.
     */
    private List<DataUsageLog> dailyUsageLogs = new ArrayList<>();
    /**
     * Bounds for enabling the arrows and for the full chart span. updateNavButtons compares
     * startDate and endDate against them, and the initial chart loads query from the start of
     * minDate's day to the end of maxDate's day.
     */
    private Date minDate;
    private Date maxDate;
    /**
     * Index of the highlighted bar in the chart data, where index 0 is the zero row added by
     * showCharts. The arrows move it by one in step with datePosition.
     */
    private int selectedBarIndex = 0;
    /**
     * Set on the worker thread only when showNextPeriod actually moves the range, then read and
     * cleared in the posted runnable. A press at datePosition 0 in modes 1 to 3 therefore only
     * restores the pager alpha.
     */
    private boolean navigatingFlag = false;
    /**
     * Labels for the range reached by the previous arrow. They live in fields so the posted
     * runnable can read what the worker thread formatted.
     */
    private String prevStartLabel;
    private String prevEndLabel;
    private String prevDayLabel;
    private String prevMonthLabel;
    /**
     * Labels for the range reached by the next arrow. Like the previous-arrow labels, they carry
     * values from the worker thread to the posted runnable.
     */
    private String nextStartLabel;
    private String nextEndLabel;
    private String nextDayLabel;
    private String nextMonthLabel;
    private String dayLabel;
    private String monthLabel;
    /**
     * Id passed to every tracker query and used as the package name for the settings screen.
     * hideRestrictBanner also compares it with a few fixed names.
     */
    private String appId;

    private int selectionState;

    /**
     * Fills the period spinner with labels that depend on two preferences. With
     * custom_bill_cycle_set the list is Daily, Weekly, Monthly, Data plan. Otherwise, with
     * bill_cycle_set it is Daily, Weekly, Bill cycle, and with neither it is Daily, Weekly,
     * Monthly. onItemSelected matches items by label text, not position, because position 2 means
     * different things across these lists.
     */
    private void initSpinners() {
        // Spinner Drop down elements
        List<String> categories = new ArrayList<>();
        categories.add(getString(R.string.daily));
        categories.add(getString(R.string.weekly));
        if (PreferenceUtils.getBoolean(context, "custom_bill_cycle_set", false)) {
            categories.add(getString(R.string.monthly));
            categories.add(getString(R.string.data_plan));
        } else if (PreferenceUtils.getBoolean(context, "bill_cycle_set", false)) {
            categories.add(getString(R.string.bill_cycle));
        } else {
            categories.add(getString(R.string.monthly));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_duration, categories);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dateModeSpinner.setAdapter(dataAdapter);

        List<String> filterCategories = new ArrayList<>();
        filterCategories.add(getString(R.string.total));
        filterCategories.add(getString(R.string.used_by_me));
        filterCategories.add(getString(R.string.background));

        ArrayAdapter<String> filterDataAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_filters, filterCategories);
        filterDataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    /**
     * Must run after findViews, setupCardPagers and initCharts, since it reads the arrow, spinner,
     * chart, button and radio fields those methods fill.
     */
    private void setupListeners() {
        prevDateButton.setOnClickListener(this);
        nextDateButton.setOnClickListener(this);
        dateModeSpinner.setOnItemSelectedListener(this);
        mobileChart.setOnChartValueSelectedListener(this);
        wifiChart.setOnChartValueSelectedListener(this);
        restrictButton.setOnClickListener(this);
        networkRadioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Used for the pre-paid and custom cycle modes, which have no per-period chart. It hides both
     * charts and both average views, shows only the mobile no-data view, and disables both arrows,
     * so those modes can't be stepped.
     */
    private void showNoData() {
        nextDateButton.setEnabled(false);
        prevDateButton.setEnabled(false);
        nextDateButton.setImageResource(R.drawable.ic_disable_right_forw_arrow);
        prevDateButton.setImageResource(R.drawable.ic_disable_left_forw_arrow);
        mobileChart.setVisibility(View.GONE);
        mobileNoDataView.setVisibility(View.VISIBLE);
        wifiNoDataView.setVisibility(View.GONE);
        wifiChart.setVisibility(View.GONE);
        mobileConsumeView.setVisibility(View.GONE);
        wifiAvgView.setVisibility(View.GONE);
        mobileAvgView.setVisibility(View.GONE);
    }

    /**
     * Disables the previous arrow when startDate is on or before minDate, and the next arrow when
     * endDate is on or after maxDate, swapping each icon to match. With a week starting exactly at
     * minDate, compareTo returns 0 and the previous arrow turns off.
     */
    private void updateNavButtons() {
        if (startDate.compareTo(minDate) == 0 || startDate.before(minDate)) {
            prevDateButton.setImageResource(R.drawable.ic_disable_left_forw_arrow);
            prevDateButton.setEnabled(false);
        } else {
            prevDateButton.setImageResource(R.drawable.ic_left_forw_arrow);
            prevDateButton.setEnabled(true);
        }

        if (endDate.compareTo(maxDate) == 0 || endDate.after(maxDate)) {
            nextDateButton.setImageResource(R.drawable.ic_disable_right_forw_arrow);
            nextDateButton.setEnabled(false);
        } else {
            nextDateButton.setImageResource(R.drawable.ic_right_forw_arrow);
            nextDateButton.setEnabled(true);
        }
    }

    /**
     * A chart whose getData is null, as before its first setData, is skipped. Otherwise the values
     * are emptied and both the data and the chart are notified, so the next showCharts starts from
     * an empty set.
     */
    private void clearCharts() {
        if (mobileChart.getData() != null) {
            mobileChart.getData().clearValues();
            mobileChart.getData().notifyDataChanged();
            mobileChart.notifyDataSetChanged();
            mobileChart.invalidate();
        }

        if (wifiChart.getData() != null) {
            wifiChart.getData().clearValues();
            wifiChart.getData().notifyDataChanged();
            wifiChart.notifyDataSetChanged();
            wifiChart.invalidate();
        }
    }

    /**
     * Builds a custom cycle range from two preferences: the stored start time and
     * custom_cycle_duration. The end date comes from subtractDays with a negated count, so a
     * duration of 30 passes -29. The labels are joined with a hyphen, and no chart is drawn for
     * this mode.
     */
    private void loadCustomCycle() {
        // Handler() binds to the looper of the thread that creates it, so this method and the
        // other loaders must be called on the UI thread for the posted runnables to run there.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Date start;
                Date end;
                dateMode = 6;
                start = new Date();
                end = new Date();
                start.setTime(PreferenceUtils.getLong(context, "custom_cycle_start_date"));
                // With the default duration of 0, the expression -(0 - 1) passes 1 as the count.
                end.setTime(DateUtils2.subtractDays(start, ((-1) * (PreferenceUtils.getInt(context, "custom_cycle_duration", 0) - 1))).getTime());
                startDate = start;
                endDate = end;
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                startLabel = sdf.format(startDate);
                endLabel = sdf.format(endDate);
                // The query and label formatting run on the worker thread, and only the view
                // changes go through handler.post.
                usageLogs = getUsageLogs(startDate, endDate);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dateText.setText(startLabel + "-" + endLabel);

                        // showNoData runs first, so the charts and arrows are already off when the
                        // summaries fill the front cards.
                        showNoData();
                        showMobileSummary(usageLogs);
                        showWifiSummary(usageLogs);
                    }
                });
            }
        }).start();
    }

    /**
     * Follows the same flow as loadCustomCycle, but both ends come straight from the pre-paid plan
     * start and end time preferences instead of from a duration.
     */
    private void loadPrePaid() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Date start;
                Date end;
                dateMode = 5;
                start = new Date();
                end = new Date();
                start.setTime(PreferenceUtils.getLong(context, "pre_paid_plan_start_time"));
                end.setTime(PreferenceUtils.getLong(context, "pre_paid_plan_end_time"));
                startDate = start;
                endDate = end;
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                startLabel = sdf.format(startDate);
                endLabel = sdf.format(endDate);
                usageLogs = getUsageLogs(startDate, endDate);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dateText.setText(startLabel + "-" + endLabel);

                        showNoData();
                        showMobileSummary(usageLogs);
                        showWifiSummary(usageLogs);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the system app-details screen for appId as a package URI, then shows a long toast
     * telling the user where to tap next.
     */
    private void openAppSettings() {

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", appId, null));
        startActivity(intent);
        Toast.makeText(context, R.string.tap_on_data_usage, Toast.LENGTH_LONG).show();
    }

    /**
     * Range query behind every front-card summary, always for this activity's appId.
     */
    private List<DataUsageLog> getUsageLogs(Date startDate, Date endDate) {
        return getAppUsageLogs(startDate, endDate, appId);
    }

    /**
     * Returns the tracker's logs for appId over the range, split by timePeriod. These rows become
     * chart bars, one per period.
     */
    private List<DataUsageLog> getUsageLogsForPeriod(Date startDate, Date endDate, TimePeriod timePeriod) {
        DataUsageTracker tracker = new DataUsageTracker();
        return tracker.getLogsByPeriod(startDate, endDate, appId, timePeriod);
    }

    /**
     * Asks the tracker for ranked logs, using the four traffic fields as sort keys. Each row is
     * then given a label, an icon and a system flag from the PackageManager. A row whose id is not
     * an installed package keeps its id as its name, a null icon and false for system.
     */
    private List<DataUsageLog> getAppUsageLogs(Date startDate, Date endDate, String appId) {
        DataUsageTracker tracker = new DataUsageTracker();

        ArrayList<String> sortField = new ArrayList<>();
        sortField.add("mobileForeground");
        sortField.add("mobileBackground");
        sortField.add("wifiForeground");
        sortField.add("wifiBackground");
        List<DataUsageLog> list = new ArrayList<>();
        // addAll puts the tracker's rows into a new ArrayList owned by this method.
        list.addAll(tracker.getRankedAppLogs(startDate, endDate, appId, sortField));

        PackageManager pm = getApplicationContext().getPackageManager();
        for (int i = 0; i < list.size(); i++) {
            String appName;
            Drawable appIcon;
            boolean isSystemApp;
            try {
                // getApplicationInfo is called three times per row, and NameNotFoundException from
                // any of the calls sends the whole row to the fallback values.
                appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(list.get(i).getAppId(), PackageManager.GET_META_DATA));
                appIcon = pm.getApplicationIcon(pm.getApplicationInfo(list.get(i).getAppId(), PackageManager.GET_META_DATA));
                isSystemApp = ((pm.getApplicationInfo(list.get(i).getAppId(), PackageManager.GET_META_DATA).flags) & ApplicationInfo.FLAG_SYSTEM) != 0;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appName = list.get(i).getAppId();
                appIcon = null;
                isSystemApp = false;
            }

            list.get(i).setAppName(appName);
            list.get(i).setAppIcon(appIcon);
            list.get(i).setSystemApp(isSystemApp);
        }

        return list;
    }

    /**
     * Fills the mobile front card only when the range query returned exactly one row. Zero rows
     * and several rows both fall through to the zero display. Each map from
     * FormatUtils.formatDataSize supplies a "value" and a "unit" string.
     */
    private void showMobileSummary(final List<DataUsageLog> usageLogs) {

        if (usageLogs.size() == 1) {
            mobileUsageLog = usageLogs.get(0);
            HashMap<String, String> totalDataMap = FormatUtils.formatDataSize(mobileUsageLog.getTotalMobileData());
            HashMap<String, String> usedByMeDataMap = FormatUtils.formatDataSize(mobileUsageLog.getMobileForegroundDiff());
            HashMap<String, String> backGrDataMap = FormatUtils.formatDataSize(mobileUsageLog.getMobileBackgroundDiff());

            mobileTotalText.setText("" + totalDataMap.get("value"));
            mobileTotalUnitText.setText("" + totalDataMap.get("unit"));
            mobileUsedByMeText.setText("" + usedByMeDataMap.get("value"));
            mobileUsedByMeUnitText.setText("" + usedByMeDataMap.get("unit"));
            mobileBackgroundText.setText("" + backGrDataMap.get("value"));
            mobileBackgroundUnitText.setText("" + backGrDataMap.get("unit"));

            // Progress is the part's share of the total times 100, cut toward zero by the int
            // cast. For example, 300 foreground bytes of a 1200-byte total gives 0.25 * 100 = 25.
            // A 0 part with a 0 total makes 0/0f, which is NaN, and the cast turns NaN into 0.
            mobileForegroundBar.setProgress((int) ((mobileUsageLog.getMobileForegroundDiff() / (float) mobileUsageLog.getTotalMobileData()) * 100));
            mobileBackgroundBar.setProgress((int) ((mobileUsageLog.getMobileBackgroundDiff() / (float) mobileUsageLog.getTotalMobileData()) * 100));
        } else {
            mobileTotalText.setText(AppUtils.formatNumber(0.0));
            mobileTotalUnitText.setText("KB");
            mobileUsedByMeText.setText(AppUtils.formatNumber(0.0));
            mobileUsedByMeUnitText.setText("KB");
            mobileBackgroundText.setText(AppUtils.formatNumber(0.0));
            mobileBackgroundUnitText.setText("KB");

            mobileAverageText.setText("");
            mobileAverageDescText.setText("");
            mobileConsumeIcon.setVisibility(View.GONE);
            mobileConsumeView.setVisibility(View.GONE);
            // Assigning the zero row here means that after each call, mobileUsageLog reflects the
            // current range rather than the previous one.
            mobileUsageLog = new DataUsageLog(appId, new Date(), 0, 0, 0, 0, 0, 0, 0, 0);
        }

    }

    /**
     * Builds both bar charts from the per-period rows. It changes the caller's list by inserting a
     * zero row at index 0, which makes each bar's x value equal its list index. The same list
     * becomes each chart's tag and feeds the x-axis formatter, so reloadCycle and onValueSelected
     * can index it with entry.getX(). Every caller fetches a fresh list just before calling, so
     * each list gets one zero row.
     */
    private void showCharts(final List<DataUsageLog> usageLogs, TimePeriod timePeriod) {

        // Both charts are shown first, and the empty checks below hide any network whose summed
        // megabytes come to zero.
        mobileChart.setVisibility(View.VISIBLE);
        mobileNoDataView.setVisibility(View.GONE);
        mobileAvgView.setVisibility(View.VISIBLE);

        wifiChart.setVisibility(View.VISIBLE);
        wifiNoDataView.setVisibility(View.GONE);
        wifiAvgView.setVisibility(View.VISIBLE);

        usageLogs.add(0, new DataUsageLog(appId, new Date(), 0, 0, 0, 0, 0, 0, 0, 0));

        float mobileForegroundDataDiff;
        float mobileBackgroundDataDiff;
        float wifiForegroundDataDiff;
        float wifiBackgroundDataDiff;
        List<BarEntry> mobileValues = new ArrayList<>();
        List<BarEntry> wifiValues = new ArrayList<>();
        float mobileTotalDataUsageMB = 0F;
        float wifiTotalDataUsageMB = 0F;
        long totalBytes = 0;
        long totalWifiBytes = 0;
        int averageCount = 0;

        // Each row becomes a stacked bar of [foreground, background] bytes at x = i. Byte totals
        // and megabyte totals are summed for the averages and the empty checks, and averageCount
        // ends equal to the list size, zero row included.
        for (int i = 0; i < usageLogs.size(); i++) {

            mobileForegroundDataDiff = usageLogs.get(i).getMobileForegroundDiff();
            mobileBackgroundDataDiff = usageLogs.get(i).getMobileBackgroundDiff();
            totalBytes = totalBytes + usageLogs.get(i).getTotalMobileData();
            mobileTotalDataUsageMB = mobileTotalDataUsageMB + FormatUtils.bytesToMegabytes(usageLogs.get(i).getTotalMobileData());
            mobileValues.add(new BarEntry(i, new float[]{mobileForegroundDataDiff, mobileBackgroundDataDiff}));

            wifiForegroundDataDiff = usageLogs.get(i).getWifiForegroundDiff();
            wifiBackgroundDataDiff = usageLogs.get(i).getWifiBackgroundDiff();
            totalWifiBytes = totalWifiBytes + usageLogs.get(i).getTotalWifiData();
            wifiTotalDataUsageMB = wifiTotalDataUsageMB + FormatUtils.bytesToMegabytes(usageLogs.get(i).getTotalWifiData());
            wifiValues.add(new BarEntry(i, new float[]{wifiForegroundDataDiff, wifiBackgroundDataDiff}));
            averageCount++;
        }

        // A network whose summed megabytes are exactly 0 shows its no-data view instead of a
        // chart, but its chart data is still set below.
        if (mobileTotalDataUsageMB == 0f) {
            mobileChart.setVisibility(View.GONE);
            mobileNoDataView.setVisibility(View.VISIBLE);
            mobileAvgView.setVisibility(View.GONE);
        }

        if (wifiTotalDataUsageMB == 0F) {
            wifiChart.setVisibility(View.GONE);
            wifiNoDataView.setVisibility(View.VISIBLE);
            wifiAvgView.setVisibility(View.GONE);
        }

        BarDataSet mobileBarDataSet = new BarDataSet(mobileValues, "MobileDataUsage");
        // The two colors go to the foreground and background segments of each stack, in that
        // order.
        mobileBarDataSet.setColors(new int[]{Color.parseColor("#c0c0c0"), Color.parseColor("#f7f6f6")});
        mobileBarDataSet.setDrawValues(false);
        mobileBarDataSet.setHighLightColor(Color.parseColor("#f06292"));
        BarData mobileBarData = new BarData(mobileBarDataSet);
        mobileBarData.setValueTextSize(8f);
        mobileBarData.setBarWidth(0.4f);
        mobileBarData.setValueFormatter(new ValueUnitFormatter(false, "MB", 2, 2));
        mobileBarData.setDrawValues(true);
        // styleXAxes sets each x-axis minimum to 0, and the setAxisMinValue call after it replaces
        // that with minus half a bar width. Because of this order, the later value wins and the
        // first bar isn't cut in half.
        styleXAxes();
        mobileChart.setData(mobileBarData);
        mobileChart.setDrawValueAboveBar(true);
        // With bar width 0.4 and 8 entries, the axis runs from -0.2 to 7.8, so bar 0 at x = 0
        // spans -0.2 to 0.2 and is fully shown.
        mobileChart.getXAxis().setAxisMinValue(-(mobileBarData.getBarWidth() / 2F));
        mobileChart.getXAxis().setAxisMaxValue(mobileValues.size() - (mobileBarData.getBarWidth() / 2F));

        mobileChart.getXAxis().setValueFormatter(new UsageLogDateAxisFormatter(usageLogs, timePeriod));
        mobileChart.setHighlightPerDragEnabled(false);
        mobileChart.setHighlightFullBarEnabled(true);
        mobileChart.getLegend().setEnabled(false);

        mobileChart.setTouchEnabled(true);
        mobileChart.getXAxis().setDrawAxisLine(false);
        // Shows between 3 and 5 bars at once and scrolls to the right end, where the newest period
        // sits.
        mobileChart.setVisibleXRange(3f, 5f);
        mobileChart.moveViewToX(mobileChart.getXChartMax());
        // Old limit lines are removed before the average is added, so repeated loads don't stack
        // lines from earlier ranges.
        mobileChart.getAxisLeft().removeAllLimitLines();
        // The first entry is the zero placeholder added above, so it is left out of the average
        try {
            YAxis mobileAxisLeft = mobileChart.getAxisLeft();
            float average;
            // For example, 7 periods totalling 14 MB give averageCount 8 and an average of 14 / 7
            // = 2.00 MB. With no periods, averageCount is 1: the float division gives NaN, and
            // then the long division by zero throws ArithmeticException. The empty catch swallows
            // it, leaving no line and the earlier average text.
            average = mobileTotalDataUsageMB / (averageCount - 1);
            averageBytes = totalBytes / (averageCount - 1);
            if (average > 0) {
                mobileAvgValueText.setText(String.format("%.2f", average) + " MB");
                LimitLine averageLine = new LimitLine(averageBytes, "");
                averageLine.setLineColor(Color.parseColor("#935dd5"));
                averageLine.setLineWidth(0.5f);
                averageLine.enableDashedLine(30.0f, 15.0f, 0.0f);
                averageLine.setTextColor(Color.BLACK);
                averageLine.setTextSize(11f);
                mobileAxisLeft.addLimitLine(averageLine);
            }
        } catch (Exception e) {
        }

        // Converts datePosition to a bar index counted from the right end. With 8 rows and
        // datePosition 2, the index is 8 - 3 = 5. A negative datePosition selects the last bar.
        if (datePosition >= 0) {
            selectedBarIndex = (usageLogs.size() - (datePosition + 1));
        } else {
            selectedBarIndex = usageLogs.size() - 1;
        }

        mobileChart.setTag(usageLogs);
        mobileChart.invalidate();
        // Passing false for the listener marks the bar without calling onValueSelected, which
        // would otherwise reload the range.
        mobileChart.highlightValue(selectedBarIndex, 0, false);

        // The Wi-Fi chart repeats the mobile setup on the same list and the same selectedBarIndex,
        // so both charts highlight the same period.
        BarDataSet wifiBarDataSet = new BarDataSet(wifiValues, "WifiDataUsage");
        wifiBarDataSet.setColors(new int[]{Color.parseColor("#c0c0c0"), Color.parseColor("#f7f6f6")});
        wifiBarDataSet.setDrawValues(false);
        wifiBarDataSet.setHighLightColor(Color.parseColor("#f06292"));
        BarData wifiBarData = new BarData(wifiBarDataSet);
        wifiBarData.setValueTextSize(8f);
        wifiBarData.setBarWidth(0.4f);
        wifiBarData.setValueFormatter(new ValueUnitFormatter(false, "MB", 2, 2));
        wifiBarData.setDrawValues(true);
        styleXAxes();
        wifiChart.setData(wifiBarData);
        wifiChart.setDrawValueAboveBar(true);
        wifiChart.getXAxis().setAxisMinValue(-(wifiBarData.getBarWidth() / 2F));
        wifiChart.getXAxis().setAxisMaxValue(wifiValues.size() - (wifiBarData.getBarWidth() / 2F));

        wifiChart.getXAxis().setValueFormatter(new UsageLogDateAxisFormatter(usageLogs, timePeriod));
        wifiChart.setHighlightPerDragEnabled(false);
        wifiChart.setHighlightFullBarEnabled(true);
        wifiChart.getLegend().setEnabled(false);
        wifiChart.setTouchEnabled(true);
        wifiChart.getXAxis().setDrawAxisLine(false);
        wifiChart.setVisibleXRange(3f, 5f);
        wifiChart.moveViewToX(wifiChart.getXChartMax());
        wifiChart.getAxisLeft().removeAllLimitLines();
        try {
            YAxis wifiAxisLeft = wifiChart.getAxisLeft();
            float average;
            average = wifiTotalDataUsageMB / (averageCount - 1);
            // This overwrites the mobile value that averageBytes held.
            averageBytes = totalWifiBytes / (averageCount - 1);
            if (average > 0) {
                wifiAvgValueText.setText(String.format("%.2f", average) + " MB");
                LimitLine averageLine = new LimitLine(averageBytes, "");
                averageLine.setLineColor(Color.parseColor("#935dd5"));
                averageLine.setLineWidth(0.5f);
                averageLine.enableDashedLine(30.0f, 15.0f, 0.0f);
                averageLine.setTextColor(Color.BLACK);
                averageLine.setTextSize(11f);
                wifiAxisLeft.addLimitLine(averageLine);
            }
        } catch (Exception e) {
        }

        // Tagged with the same list as mobileChart, which is why the tap handlers can read either
        // tag.
        wifiChart.setTag(usageLogs);
        wifiChart.invalidate();
        wifiChart.highlightValue(selectedBarIndex, 0, false);

    }

    /**
     * Weekly-mode counterpart that repeats showMobileSummary exactly: the one-row rule, the size
     * maps, the progress math and the zero fallback.
     */
    private void showMobileWeeklySummary(List<DataUsageLog> usageLogs) {
        if (usageLogs.size() == 1) {
            mobileUsageLog = usageLogs.get(0);
            HashMap<String, String> totalDataMap = FormatUtils.formatDataSize(mobileUsageLog.getTotalMobileData());
            HashMap<String, String> usedByMeDataMap = FormatUtils.formatDataSize(mobileUsageLog.getMobileForegroundDiff());
            HashMap<String, String> backGrDataMap = FormatUtils.formatDataSize(mobileUsageLog.getMobileBackgroundDiff());

            mobileTotalText.setText("" + totalDataMap.get("value"));
            mobileTotalUnitText.setText("" + totalDataMap.get("unit"));
            mobileUsedByMeText.setText("" + usedByMeDataMap.get("value"));
            mobileUsedByMeUnitText.setText("" + usedByMeDataMap.get("unit"));
            mobileBackgroundText.setText("" + backGrDataMap.get("value"));
            mobileBackgroundUnitText.setText("" + backGrDataMap.get("unit"));

            mobileForegroundBar.setProgress((int) ((mobileUsageLog.getMobileForegroundDiff() / (float) mobileUsageLog.getTotalMobileData()) * 100));
            mobileBackgroundBar.setProgress((int) ((mobileUsageLog.getMobileBackgroundDiff() / (float) mobileUsageLog.getTotalMobileData()) * 100));
        } else {
            mobileTotalText.setText(AppUtils.formatNumber(0.0));
            mobileTotalUnitText.setText("KB");
            mobileUsedByMeText.setText(AppUtils.formatNumber(0.0));
            mobileUsedByMeUnitText.setText("KB");
            mobileBackgroundText.setText(AppUtils.formatNumber(0.0));
            mobileBackgroundUnitText.setText("KB");

            mobileAverageText.setText("");
            mobileAverageDescText.setText("");
            mobileConsumeIcon.setVisibility(View.GONE);
            mobileConsumeView.setVisibility(View.GONE);
            mobileUsageLog = new DataUsageLog(appId, new Date(), 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Reads the launch state, with defaults of type 1, position 0 and mode 1. The four dates and
     * the app id have no defaults, and updateNavButtons, the onCreate queries and the charts all
     * use them.
     */
    private void readIntentExtras(Intent intent) {
        usageType = intent.getIntExtra("type", 1);
        datePosition = intent.getIntExtra("date_pos", 0);
        dateMode = intent.getIntExtra("date_mode", 1);
        startDate = (Date) intent.getSerializableExtra("start_date");
        endDate = (Date) intent.getSerializableExtra("end_date");
        minDate = (Date) intent.getSerializableExtra("min_date");
        maxDate = (Date) intent.getSerializableExtra("max_date");
        appId = intent.getStringExtra("app_id");
        appName = intent.getStringExtra("app_name");
    }

    /**
     * Monthly-mode counterpart that repeats showMobileSummary exactly, including the zero row when
     * the query doesn't return exactly one row.
     */
    private void showMobileMonthlySummary(List<DataUsageLog> usageLogs) {
        if (usageLogs.size() == 1) {
            mobileUsageLog = usageLogs.get(0);
            HashMap<String, String> totalDataMap = FormatUtils.formatDataSize(mobileUsageLog.getTotalMobileData());
            HashMap<String, String> usedByMeDataMap = FormatUtils.formatDataSize(mobileUsageLog.getMobileForegroundDiff());
            HashMap<String, String> backGrDataMap = FormatUtils.formatDataSize(mobileUsageLog.getMobileBackgroundDiff());

            mobileTotalText.setText("" + totalDataMap.get("value"));
            mobileTotalUnitText.setText("" + totalDataMap.get("unit"));
            mobileUsedByMeText.setText("" + usedByMeDataMap.get("value"));
            mobileUsedByMeUnitText.setText("" + usedByMeDataMap.get("unit"));
            mobileBackgroundText.setText("" + backGrDataMap.get("value"));
            mobileBackgroundUnitText.setText("" + backGrDataMap.get("unit"));

            mobileForegroundBar.setProgress((int) ((mobileUsageLog.getMobileForegroundDiff() / (float) mobileUsageLog.getTotalMobileData()) * 100));
            mobileBackgroundBar.setProgress((int) ((mobileUsageLog.getMobileBackgroundDiff() / (float) mobileUsageLog.getTotalMobileData()) * 100));
        } else {
            mobileTotalText.setText(AppUtils.formatNumber(0.0));
            mobileTotalUnitText.setText("KB");
            mobileUsedByMeText.setText(AppUtils.formatNumber(0.0));
            mobileUsedByMeUnitText.setText("KB");
            mobileBackgroundText.setText(AppUtils.formatNumber(0.0));
            mobileBackgroundUnitText.setText("KB");

            mobileAverageText.setText("");
            mobileAverageDescText.setText("");
            mobileConsumeIcon.setVisibility(View.GONE);
            mobileConsumeView.setVisibility(View.GONE);
            mobileUsageLog = new DataUsageLog(appId, new Date(), 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Bill-cycle counterpart that repeats showMobileSummary exactly, including the zero row when
     * the query doesn't return exactly one row.
     */
    private void showMobileCycleSummary(List<DataUsageLog> usageLogs) {
        if (usageLogs.size() == 1) {
            mobileUsageLog = usageLogs.get(0);
            HashMap<String, String> totalDataMap = FormatUtils.formatDataSize(mobileUsageLog.getTotalMobileData());
            HashMap<String, String> usedByMeDataMap = FormatUtils.formatDataSize(mobileUsageLog.getMobileForegroundDiff());
            HashMap<String, String> backGrDataMap = FormatUtils.formatDataSize(mobileUsageLog.getMobileBackgroundDiff());

            mobileTotalText.setText("" + totalDataMap.get("value"));
            mobileTotalUnitText.setText("" + totalDataMap.get("unit"));
            mobileUsedByMeText.setText("" + usedByMeDataMap.get("value"));
            mobileUsedByMeUnitText.setText("" + usedByMeDataMap.get("unit"));
            mobileBackgroundText.setText("" + backGrDataMap.get("value"));
            mobileBackgroundUnitText.setText("" + backGrDataMap.get("unit"));

            mobileForegroundBar.setProgress((int) ((mobileUsageLog.getMobileForegroundDiff() / (float) mobileUsageLog.getTotalMobileData()) * 100));
            mobileBackgroundBar.setProgress((int) ((mobileUsageLog.getMobileBackgroundDiff() / (float) mobileUsageLog.getTotalMobileData()) * 100));
        } else {
            mobileTotalText.setText(AppUtils.formatNumber(0.0));
            mobileTotalUnitText.setText("KB");
            mobileUsedByMeText.setText(AppUtils.formatNumber(0.0));
            mobileUsedByMeUnitText.setText("KB");
            mobileBackgroundText.setText(AppUtils.formatNumber(0.0));
            mobileBackgroundUnitText.setText("KB");

            mobileAverageText.setText("");
            mobileAverageDescText.setText("");
            mobileConsumeIcon.setVisibility(View.GONE);
            mobileConsumeView.setVisibility(View.GONE);
            mobileUsageLog = new DataUsageLog(appId, new Date(), 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Wi-Fi counterpart of showMobileSummary, reading the Wi-Fi totals and diffs. Every mode uses
     * this single method for the Wi-Fi card.
     */
    private void showWifiSummary(List<DataUsageLog> usageLogs) {
        if (usageLogs.size() == 1) {
            wifiUsageLog = usageLogs.get(0);
            HashMap<String, String> totalDataMap = FormatUtils.formatDataSize(wifiUsageLog.getTotalWifiData());
            HashMap<String, String> usedByMeDataMap = FormatUtils.formatDataSize(wifiUsageLog.getWifiForegroundDiff());
            HashMap<String, String> backGrDataMap = FormatUtils.formatDataSize(wifiUsageLog.getWifiBackgroundDiff());

            wifiTotalText.setText("" + totalDataMap.get("value"));
            wifiTotalUnitText.setText("" + totalDataMap.get("unit"));
            wifiUsedByMeText.setText("" + usedByMeDataMap.get("value"));
            wifiUsedByMeUnitText.setText("" + usedByMeDataMap.get("unit"));
            wifiBackgroundText.setText("" + backGrDataMap.get("value"));
            wifiBackgroundUnitText.setText("" + backGrDataMap.get("unit"));

            // Same share-times-100 math as the mobile bars, so a total of 0 with a 0 part gives
            // NaN, which casts to 0.
            wifiForegroundBar.setProgress((int) ((wifiUsageLog.getWifiForegroundDiff() / (float) wifiUsageLog.getTotalWifiData()) * 100));
            wifiBackgroundBar.setProgress((int) ((wifiUsageLog.getWifiBackgroundDiff() / (float) wifiUsageLog.getTotalWifiData()) * 100));

        } else {
            wifiTotalText.setText(AppUtils.formatNumber(0.0));
            wifiTotalUnitText.setText("KB");
            wifiUsedByMeText.setText(AppUtils.formatNumber(0.0));
            wifiUsedByMeUnitText.setText("KB");
            wifiBackgroundText.setText(AppUtils.formatNumber(0.0));
            wifiBackgroundUnitText.setText("KB");

            wifiAverageText.setText("");
            wifiAverageDescText.setText("");
            wifiConsumeIcon.setVisibility(View.GONE);
            wifiConsumeView.setVisibility(View.GONE);
            wifiUsageLog = new DataUsageLog(appId, new Date(), 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Below Android M the restrict banner is always hidden. From M on it is hidden only for the
     * listed ids, which include this app's own package; for any other id its visibility stays as
     * the layout sets it.
     */
    private void hideRestrictBanner() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            restrictBackView.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (appId.equalsIgnoreCase("Android System") ||
                        appId.equalsIgnoreCase("Android Services") ||
                        appId.equalsIgnoreCase("Tethering/Hotspot") ||
                        appId.equalsIgnoreCase("com.jalvovan.fonebalance"))
                ) {

            restrictBackView.setVisibility(View.GONE);

        }
    }

    /**
     * Looks up the activity-level views. The card contents are found later by bindCardViews inside
     * the inflated cards.
     */
    private void findViews() {
        dateText = (TextView) findViewById(R.id.tv_date);
        prevDateButton = (ImageView) findViewById(R.id.iBtn_prevDate);
        nextDateButton = (ImageView) findViewById(R.id.iBtn_nextDate);
        dateModeSpinner = (AppCompatSpinner) findViewById(R.id.sp_dateMode);
        mobileViewPager = (CustomViewPager) findViewById(R.id.detailHistoryVP);
        mobilePageIndicator = (CustomPageIndicator) findViewById(R.id.detailHistoryIndicator);
        wifiViewPager = (CustomViewPager) findViewById(R.id.wifidetailHistoryVP);
        wifiPageIndicator = (CustomPageIndicator) findViewById(R.id.wifidetailHistoryIndicator);
        restrictBackView = findViewById(R.id.vw_restricBack);
        restrictButton = (RobotoMediumButton) findViewById(R.id.restrictBtn);
        mobileDataView = findViewById(R.id.mobileDataView);
        wifiDataView = findViewById(R.id.wifiDataView);
        networkRadioGroup = (RadioGroup) findViewById(R.id.radioGroupView);
        appNameText = (TextView) findViewById(R.id.tvAppName);
        restrictBackText = (TextView) findViewById(R.id.tv_restrictBack);
    }

    /**
     * Installs the layout's toolbar as the action bar and routes its back view to onBackPressed.
     */
    private void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        View backButton = toolbar.findViewById(R.id.vw_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * Each chart is taken from its own history card, so the same id resolves to a different chart
     * in each. Scaling and pinch zoom are off, while dragging stays on so the user can scroll
     * through the bars.
     */
    private void initCharts() {
        mobileChart = (BarChart) mobileHistoryCard.findViewById(R.id.bc_dataUsage);
        mobileChart.setDrawBarShadow(false);
        mobileChart.setDrawValueAboveBar(false);
        mobileChart.setDescription("");
        mobileChart.setPinchZoom(false);
        mobileChart.setScaleEnabled(false);
        mobileChart.setDragEnabled(true);
        mobileChart.setDrawGridBackground(false);

        mobileChart.getAxisRight().setEnabled(false);

        wifiChart = (BarChart) wifiHistoryCard.findViewById(R.id.bc_dataUsage);
        wifiChart.setDrawBarShadow(false);
        wifiChart.setDrawValueAboveBar(false);
        wifiChart.setDescription("");
        wifiChart.setPinchZoom(false);
        wifiChart.setScaleEnabled(false);
        wifiChart.setDragEnabled(true);
        wifiChart.setDrawGridBackground(false);

        wifiChart.getAxisRight().setEnabled(false);

    }

    /**
     * Called from showCharts before each setData. Its minimum of 0 is replaced right after, while
     * the bottom position, granularity 1 (labels only at whole x values, one per bar) and the
     * label color remain.
     */
    private void styleXAxes() {
        XAxis mobileXAxis = mobileChart.getXAxis();
        mobileXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        mobileXAxis.setDrawGridLines(false);
        mobileXAxis.setAxisMinValue(0f);
        mobileXAxis.setGranularity(1f);
        mobileXAxis.setTextColor(Color.parseColor("#A4A4A4"));
        mobileXAxis.setDrawAxisLine(false);

        XAxis wifiXAxis = wifiChart.getXAxis();
        wifiXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        wifiXAxis.setDrawGridLines(false);
        wifiXAxis.setAxisMinValue(0f);
        wifiXAxis.setGranularity(1f);
        wifiXAxis.setTextColor(Color.parseColor("#A4A4A4"));
        wifiXAxis.setDrawAxisLine(false);

    }

    /**
     * Runs once in onCreate. The left axis is not drawn, but it keeps a minimum of 0 and 15
     * percent headroom, and showCharts adds its average limit lines to it.
     */
    private void styleYAxes() {
        YAxis mobileAxisLeft = mobileChart.getAxisLeft();
        mobileAxisLeft.setEnabled(false);
        mobileAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        mobileAxisLeft.setDrawGridLines(false);
        mobileAxisLeft.setAxisMinValue(0f);
        mobileAxisLeft.setSpaceTop(15f);
        mobileAxisLeft.setLabelCount(5, true);
        mobileAxisLeft.setDrawZeroLine(false);
        mobileAxisLeft.setTextColor(Color.parseColor("#A4A4A4"));
        mobileAxisLeft.setValueFormatter(new MegabyteValueFormatter());
        mobileAxisLeft.setDrawAxisLine(false);

        YAxis wifiAxisLeft = wifiChart.getAxisLeft();
        wifiAxisLeft.setEnabled(false);
        wifiAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        wifiAxisLeft.setDrawGridLines(false);
        wifiAxisLeft.setAxisMinValue(0f);
        wifiAxisLeft.setSpaceTop(15f);
        wifiAxisLeft.setLabelCount(5, true);
        wifiAxisLeft.setDrawZeroLine(false);
        wifiAxisLeft.setTextColor(Color.parseColor("#A4A4A4"));
        wifiAxisLeft.setValueFormatter(new MegabyteValueFormatter());
        wifiAxisLeft.setDrawAxisLine(false);
    }

    /**
     * Resolves each network's front-card text and progress views and its history-card no-data and
     * average views. Both sets share ids, so each lookup is scoped to the card it searches, and
     * setupCardPagers must have inflated the cards first.
     */
    private void bindCardViews() {

        mobileTotalText = (TextView) mobileFrontCard.findViewById(R.id.tv_totalDataUsage);
        mobileTotalUnitText = (TextView) mobileFrontCard.findViewById(R.id.tv_totalDataUsageUnit);
        mobileUsedByMeText = (TextView) mobileFrontCard.findViewById(R.id.tv_usedByMeDataUsage);
        mobileUsedByMeUnitText = (TextView) mobileFrontCard.findViewById(R.id.tv_usedByMeDataUsageUnit);
        mobileBackgroundText = (TextView) mobileFrontCard.findViewById(R.id.tv_backGrDataUsage);
        mobileBackgroundUnitText = (TextView) mobileFrontCard.findViewById(R.id.tv_backGrDataUsageUnit);
        mobileAverageText = (TextView) mobileFrontCard.findViewById(R.id.tv_averageDataUsage);
        mobileAverageDescText = (TextView) mobileFrontCard.findViewById(R.id.tv_averageDataUsageDesc);
        mobileConsumeIcon = (ImageView) mobileFrontCard.findViewById(R.id.iv_consume);
        mobileConsumeView = mobileFrontCard.findViewById(R.id.ivConsumeView);
        mobileNoDataView = mobileHistoryCard.findViewById(R.id.noDataView);
        mobileAvgValueText = (TextView) mobileHistoryCard.findViewById(R.id.tv_avgText);
        mobileAvgView = mobileHistoryCard.findViewById(R.id.avgView);
        mobileBackgroundBar = (ProgressBar) mobileFrontCard.findViewById(R.id.pb_background_usage);
        mobileForegroundBar = (ProgressBar) mobileFrontCard.findViewById(R.id.pb_foreground_usage);
        // setup visibility

        mobileConsumeView.setVisibility(View.GONE);
        mobileConsumeIcon.setVisibility(View.GONE);


        wifiTotalText = (TextView) wifiFrontCard.findViewById(R.id.tv_totalDataUsage);
        wifiTotalUnitText = (TextView) wifiFrontCard.findViewById(R.id.tv_totalDataUsageUnit);
        wifiUsedByMeText = (TextView) wifiFrontCard.findViewById(R.id.tv_usedByMeDataUsage);
        wifiUsedByMeUnitText = (TextView) wifiFrontCard.findViewById(R.id.tv_usedByMeDataUsageUnit);
        wifiBackgroundText = (TextView) wifiFrontCard.findViewById(R.id.tv_backGrDataUsage);
        wifiBackgroundUnitText = (TextView) wifiFrontCard.findViewById(R.id.tv_backGrDataUsageUnit);
        wifiAverageText = (TextView) wifiFrontCard.findViewById(R.id.tv_averageDataUsage);
        wifiAverageDescText = (TextView) wifiFrontCard.findViewById(R.id.tv_averageDataUsageDesc);
        wifiConsumeIcon = (ImageView) wifiFrontCard.findViewById(R.id.iv_consume);
        wifiConsumeView = wifiFrontCard.findViewById(R.id.ivConsumeView);
        wifiNoDataView = wifiHistoryCard.findViewById(R.id.noDataView);
        wifiAvgValueText = (TextView) wifiHistoryCard.findViewById(R.id.tv_avgText);
        wifiAvgView = wifiHistoryCard.findViewById(R.id.avgView);
        wifiBackgroundBar = (ProgressBar) wifiFrontCard.findViewById(R.id.pb_background_usage);
        wifiForegroundBar = (ProgressBar) wifiFrontCard.findViewById(R.id.pb_foreground_usage);

        // setup visibility

        wifiConsumeView.setVisibility(View.GONE);
        wifiConsumeIcon.setVisibility(View.GONE);

    }

    /**
     * Inflates a front and a history card for each network from shared layouts and adds them as
     * pages 0 and 1 of that network's pager. The page margin is 8 dp rounded to pixels: at density
     * 2.0, 8 * 2 + 0.5 = 16.5 becomes 16, and at 1.5 it becomes 12.
     */
    private void setupCardPagers() {
        mobileAdapter = new ViewListPagerAdapter();
        mobileFrontCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card_layout_mdata_front, null, false);
        mobileHistoryCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card_layout_mdata_history, null, false);

        mobileViewPager.setAdapter(mobileAdapter);

        mobileAdapter.addView(mobileFrontCard, 0);
        mobileAdapter.addView(mobileHistoryCard, 1);
        mobileAdapter.notifyDataSetChanged();
        mobilePageIndicator.setViewPager(mobileViewPager);

        int margin = (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f);
        mobileViewPager.setPageMargin(margin);
        mobileViewPager.setPagingEnabled(true);

        wifiAdapter = new ViewListPagerAdapter();
        wifiFrontCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card_layout_mdata_front, null, false);
        wifiHistoryCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card_layout_mdata_history, null, false);

        wifiViewPager.setAdapter(wifiAdapter);

        wifiAdapter.addView(wifiFrontCard, 0);
        wifiAdapter.addView(wifiHistoryCard, 1);
        wifiAdapter.notifyDataSetChanged();
        wifiPageIndicator.setViewPager(wifiViewPager);

        wifiViewPager.setPageMargin(margin);
        wifiViewPager.setPagingEnabled(true);

    }

    /**
     * Reloads the summaries for the range that getMonthRangeFrom builds from the tapped bar's log
     * date. The chart and its highlight are left as they are. The tag on mobileChart must already
     * be set by showCharts.
     */
    public void reloadCycle(final Entry entry) {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The tag is read from mobileChart even when the Wi-Fi chart was tapped, because
                // both charts are tagged with the same list.
                HashMap<String, Date> dateMap = DateUtils2.getMonthRangeFrom(((DataUsageLog) ((List) mobileChart.getTag()).get((int) entry.getX())).getLogDate());
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                startLabel = sdf.format(dateMap.get("start_date"));
                endLabel = sdf.format(dateMap.get("end_date"));
                // The stored range is widened to whole days, while the labels use the dates as
                // returned.
                startDate = DateUtils2.getStartOfDay(dateMap.get("start_date"));
                endDate = DateUtils2.getEndOfDay(dateMap.get("end_date"));
                usageLogs = getUsageLogs(startDate, endDate);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dateText.setText(startLabel + "\n" + endLabel);
                        showMobileSummary(usageLogs);
                        showWifiSummary(usageLogs);
                        updateNavButtons();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onValueSelected(final Entry entry, Highlight highlight) {
        // A chart hidden behind its no-data view stays hidden when both are shown again below.
        final int mobileShown = mobileChart.getVisibility(), wifiShown = wifiChart.getVisibility();
        mobileChart.setVisibility(View.GONE);
        wifiChart.setVisibility(View.GONE);
        // Index 0 is the leading zero entry added in showCharts. Picking it passes
        // selectedBarIndex back to the chart and loads nothing, so the previous choice stays in
        // effect.
        if (entry.getX() == 0.0f) {
            mobileChart.highlightValue(selectedBarIndex, 0, false);
        } else {

            selectedBarIndex = (int) entry.getX();
            // This is the inverse of the selectedBarIndex formula in showCharts, so
            // datePosition counts back from the newest entry. With a tag list of 8 (the zero entry
            // plus 7 periods), entry.getX() of 7 gives datePosition 0, the current period, and 1
            // gives 6.
            datePosition = (int) (((List) mobileChart.getTag()).size() - 1 - entry.getX());
            mobileChart.highlightValue(selectedBarIndex, 0, false);
            wifiChart.highlightValue(selectedBarIndex, 0, false);
            // Only the summaries reload here, and the bars stay as built. Modes 5 and 6 match no
            // branch, so for them only the highlight moves.
            if (dateMode == 1) {
                reloadDay();
            } else if (dateMode == 2) {
                reloadWeek();
            } else if (dateMode == 3) {
                reloadMonth();
            } else if (dateMode == 4) {
                reloadCycle(entry);
            }

        }
        mobileChart.setVisibility(mobileShown);
        wifiChart.setVisibility(wifiShown);
    }

    /**
     * Runs when a tap lands off every bar. Both charts are given selectedBarIndex back so a
     * highlight stays visible.
     */
    @Override
    public void onNothingSelected() {
        mobileChart.highlightValue(selectedBarIndex, 0, false);
        wifiChart.highlightValue(selectedBarIndex, 0, false);
    }

    /**
     * Steps one period back. In modes 1 to 3 the range is computed from today and the raised
     * datePosition; in mode 4 it is the month range before the current startDate. The worker also
     * refetches dailyUsageLogs for the new range, but the charts aren't rebuilt, so the highlight
     * just moves one bar left. The limit at minDate comes only from updateNavButtons disabling the
     * arrow.
     */
    public void showPreviousPeriod() {
        // Dims the mobile pager while loading, and the posted runnable restores alpha 1.
        mobileViewPager.setAlpha(0.2f);
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Date> dateMap = null;
                SimpleDateFormat sdf;
                if (dateMode == 1) {
                    datePosition = datePosition + 1;
                    Date dayDate = DateUtils2.subtractDays(new Date(), datePosition);

                    sdf = new SimpleDateFormat("d MMM");
                    prevDayLabel = sdf.format(dayDate);
                    startDate = DateUtils2.getStartOfDay(dayDate);
                    endDate = DateUtils2.getEndOfDay(dayDate);
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(startDate, endDate, TimePeriod.DAILY);
                } else if (dateMode == 2) {
                    datePosition = datePosition + 1;
                    dateMap = DateUtils2.getWeekRange(new Date(), datePosition);
                    sdf = new SimpleDateFormat("d MMM");
                    prevStartLabel = sdf.format(dateMap.get("start_date"));
                    prevEndLabel = sdf.format(dateMap.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(dateMap.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(dateMap.get("end_date"));
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(startDate, endDate, TimePeriod.WEEKLY);
                } else if (dateMode == 3) {
                    datePosition = datePosition + 1;
                    dateMap = DateUtils2.getMonthRange(new Date(), datePosition);
                    sdf = new SimpleDateFormat("MMM yyyy");
                    prevMonthLabel = sdf.format(dateMap.get("start_date"));
                    startDate = DateUtils2.getStartOfDay(dateMap.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(dateMap.get("end_date"));
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(startDate, endDate, TimePeriod.MONTHLY);
                } else if (dateMode == 4) {
                    datePosition = datePosition + 1;

                    // Mode 4 steps from the current startDate rather than from today, so
                    // datePosition here only keeps the bar index in step.
                    dateMap = DateUtils2.getPreviousMonthRange(startDate);

                    sdf = new SimpleDateFormat("d MMM");
                    prevStartLabel = sdf.format(dateMap.get("start_date"));
                    prevEndLabel = sdf.format(dateMap.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(dateMap.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(dateMap.get("end_date"));
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(startDate, endDate, TimePeriod.CYCLE);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mobileViewPager.setAlpha(1f);
                        if (dateMode == 1) {

                            dateText.setText("" + prevDayLabel);
                            updateNavButtons();
                            showMobileSummary(usageLogs);
                            showWifiSummary(usageLogs);
                            // The bar index moves left in step with datePosition. With 8 rows,
                            // going from position 0 to 1 moves the highlight from index 7 to 6,
                            // matching 8 - (1 + 1) in showCharts.
                            selectedBarIndex = selectedBarIndex - 1;
                            mobileChart.highlightValue(selectedBarIndex, 0, false);
                            wifiChart.highlightValue(selectedBarIndex, 0, false);
                        } else if (dateMode == 2) {
                            dateText.setText(prevStartLabel + "\n" + prevEndLabel);
                            updateNavButtons();
                            showMobileWeeklySummary(usageLogs);
                            showWifiSummary(usageLogs);
                            selectedBarIndex = selectedBarIndex - 1;
                            mobileChart.highlightValue(selectedBarIndex, 0, false);
                            wifiChart.highlightValue(selectedBarIndex, 0, false);
                        } else if (dateMode == 3) {
                            dateText.setText("" + prevMonthLabel);
                            updateNavButtons();
                            showMobileMonthlySummary(usageLogs);
                            showWifiSummary(usageLogs);
                            selectedBarIndex = selectedBarIndex - 1;
                            mobileChart.highlightValue(selectedBarIndex, 0, false);
                            wifiChart.highlightValue(selectedBarIndex, 0, false);
                        } else if (dateMode == 4) {
                            dateText.setText(prevStartLabel + "\n" + prevEndLabel);
                            updateNavButtons();
                            showMobileCycleSummary(usageLogs);
                            showWifiSummary(usageLogs);
                            selectedBarIndex = selectedBarIndex - 1;
                            mobileChart.highlightValue(selectedBarIndex, 0, false);
                            wifiChart.highlightValue(selectedBarIndex, 0, false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Mirrors showPreviousPeriod in the other direction. Modes 1 to 3 move only while datePosition
     * is above 0, so the current period is the forward limit. Mode 4 has no such guard and moves
     * to the range getMonthRangeFrom builds from subtractDays(endDate, -1).
     */
    public void showNextPeriod() {
        mobileViewPager.setAlpha(0.2f);
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Date> dateMap = null;
                SimpleDateFormat sdf;
                if (dateMode == 1 && datePosition > 0) {
                    navigatingFlag = true;
                    datePosition = datePosition - 1;
                    Date dayDate = DateUtils2.subtractDays(new Date(), datePosition);
                    sdf = new SimpleDateFormat("d MMM");
                    nextDayLabel = sdf.format(dayDate);
                    startDate = DateUtils2.getStartOfDay(dayDate);
                    endDate = DateUtils2.getEndOfDay(dayDate);
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(startDate, endDate, TimePeriod.DAILY);
                } else if (dateMode == 2 && datePosition > 0) {
                    navigatingFlag = true;
                    datePosition = datePosition - 1;
                    dateMap = DateUtils2.getWeekRange(new Date(), datePosition);
                    sdf = new SimpleDateFormat("d MMM");
                    nextStartLabel = sdf.format(dateMap.get("start_date"));
                    nextEndLabel = sdf.format(dateMap.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(dateMap.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(dateMap.get("end_date"));
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(startDate, endDate, TimePeriod.WEEKLY);
                } else if (dateMode == 3 && datePosition > 0) {
                    navigatingFlag = true;
                    datePosition = datePosition - 1;
                    dateMap = DateUtils2.getMonthRange(new Date(), datePosition);
                    sdf = new SimpleDateFormat("MMM yyyy");
                    nextMonthLabel = sdf.format(dateMap.get("start_date"));
                    startDate = DateUtils2.getStartOfDay(dateMap.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(dateMap.get("end_date"));
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(startDate, endDate, TimePeriod.MONTHLY);
                } else if (dateMode == 4) {
                    navigatingFlag = true;
                    datePosition = datePosition - 1;

                    dateMap = DateUtils2.getMonthRangeFrom(DateUtils2.subtractDays(endDate, -1));

                    sdf = new SimpleDateFormat("d MMM");
                    nextStartLabel = sdf.format(dateMap.get("start_date"));
                    nextEndLabel = sdf.format(dateMap.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(dateMap.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(dateMap.get("end_date"));
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(startDate, endDate, TimePeriod.CYCLE);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mobileViewPager.setAlpha(1f);
                        // Checking navigatingFlag means a worker that took no branch leaves the
                        // labels, summaries and highlight untouched.
                        if (dateMode == 1 && navigatingFlag) {
                            navigatingFlag = false;
                            dateText.setText("" + nextDayLabel);
                            updateNavButtons();
                            showMobileSummary(usageLogs);
                            showWifiSummary(usageLogs);
                            selectedBarIndex = selectedBarIndex + 1;
                            mobileChart.highlightValue(selectedBarIndex, 0, false);
                            wifiChart.highlightValue(selectedBarIndex, 0, false);
                        } else if (dateMode == 2 && navigatingFlag) {
                            navigatingFlag = false;
                            dateText.setText(nextStartLabel + "\n" + nextEndLabel);
                            updateNavButtons();
                            showMobileWeeklySummary(usageLogs);
                            showWifiSummary(usageLogs);
                            selectedBarIndex = selectedBarIndex + 1;
                            mobileChart.highlightValue(selectedBarIndex, 0, false);
                            wifiChart.highlightValue(selectedBarIndex, 0, false);
                        } else if (dateMode == 3 && navigatingFlag) {
                            navigatingFlag = false;
                            dateText.setText("" + nextMonthLabel);
                            showMobileMonthlySummary(usageLogs);
                            showWifiSummary(usageLogs);
                            selectedBarIndex = selectedBarIndex + 1;
                            mobileChart.highlightValue(selectedBarIndex, 0, false);
                            wifiChart.highlightValue(selectedBarIndex, 0, false);
                            // In mode 3 updateNavButtons runs after the highlight rather than
                            // before. The arrow states come out the same, since it reads only the
                            // dates.
                            updateNavButtons();
                        } else if (dateMode == 4 && navigatingFlag) {
                            navigatingFlag = false;
                            dateText.setText(nextStartLabel + "\n" + nextEndLabel);
                            updateNavButtons();
                            showMobileCycleSummary(usageLogs);
                            showWifiSummary(usageLogs);
                            selectedBarIndex = selectedBarIndex + 1;
                            wifiChart.highlightValue(selectedBarIndex, 0, false);
                            mobileChart.highlightValue(selectedBarIndex, 0, false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Switches to daily mode on today's date and rebuilds the charts over the full minDate to
     * maxDate span, split by TimePeriod.DAILY. onItemSelected sets datePosition to 0 before
     * calling this, so showCharts highlights the last bar.
     */
    public void loadDailyView() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {

                dateMode = 1;
                Date dayDate = DateUtils2.subtractDays(new Date(), 0);
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                final String dayLabelFinal = sdf.format(dayDate);
                startDate = DateUtils2.getStartOfDay(dayDate);
                endDate = DateUtils2.getEndOfDay(dayDate);
                usageLogs = getUsageLogs(startDate, endDate);

                dailyUsageLogs = getUsageLogsForPeriod(DateUtils2.getStartOfDay(minDate), DateUtils2.getEndOfDay(maxDate), TimePeriod.DAILY);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dateText.setText("" + dayLabelFinal);
                        updateNavButtons();
                        // clearCharts runs before showCharts, so the old data set is emptied
                        // before the new one replaces it.
                        clearCharts();
                        showMobileSummary(usageLogs);
                        showWifiSummary(usageLogs);
                        showCharts(dailyUsageLogs, TimePeriod.DAILY);
                    }
                });
            }
        }).start();

    }

    /**
     * Weekly version of loadDailyView: the current week comes from getWeekRange at position 0, and
     * the chart rows span minDate to maxDate split by TimePeriod.WEEKLY.
     */
    public void loadWeeklyView() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                dateMode = 2;
                HashMap<String, Date> dateMap = DateUtils2.getWeekRange(new Date(), 0);
                startDate = DateUtils2.getStartOfDay(dateMap.get("start_date"));
                endDate = DateUtils2.getEndOfDay(dateMap.get("end_date"));
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                startLabel = sdf.format(dateMap.get("start_date"));
                endLabel = sdf.format(dateMap.get("end_date"));

                usageLogs = getUsageLogs(startDate, endDate);

                dailyUsageLogs = getUsageLogsForPeriod(DateUtils2.getStartOfDay(minDate), DateUtils2.getEndOfDay(maxDate), TimePeriod.WEEKLY);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dateText.setText(startLabel + "\n" + endLabel);
                        updateNavButtons();
                        clearCharts();
                        showMobileWeeklySummary(usageLogs);
                        showWifiSummary(usageLogs);
                        showCharts(dailyUsageLogs, TimePeriod.WEEKLY);
                    }
                });
            }
        }).start();
    }

    /**
     * Monthly version of loadDailyView: the current month comes from getMonthRange at position 0,
     * the label uses "MMM yyyy", and the chart rows are split by TimePeriod.MONTHLY.
     */
    public void loadMonthlyView() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                dateMode = 3;
                HashMap<String, Date> dateMap = DateUtils2.getMonthRange(new Date(), 0);
                SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
                final String monthLabelFinal = sdf.format(dateMap.get("start_date"));
                startDate = DateUtils2.getStartOfDay(dateMap.get("start_date"));
                endDate = DateUtils2.getEndOfDay(dateMap.get("end_date"));
                usageLogs = getUsageLogs(startDate, endDate);

                dailyUsageLogs = getUsageLogsForPeriod(DateUtils2.getStartOfDay(minDate), DateUtils2.getEndOfDay(maxDate), TimePeriod.MONTHLY);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dateText.setText("" + monthLabelFinal);
                        updateNavButtons();
                        clearCharts();
                        showMobileMonthlySummary(usageLogs);
                        showWifiSummary(usageLogs);
                        showCharts(dailyUsageLogs, TimePeriod.MONTHLY);
                    }
                });

            }
        }).start();
    }

    /**
     * Sets mode 4 on the calling thread before any worker starts, unlike the other loaders, which
     * set the mode inside the worker. The cycle start is the date getDateOfMonth returns for the
     * bill_cycle_start_day preference.
     */
    public void loadBillCycleView() {
        dateMode = 4;

        final Date cycleStart = DateUtils2.getDateOfMonth(PreferenceUtils.getInt(context, "bill_cycle_start_day"));

        // If the cycle day is still ahead this month, the range comes from getPreviousMonthRange
        // of that day. If it has passed or is today, the range comes from getMonthRangeFrom. Only
        // this first branch also calls showCharts.
        if (DateUtils2.getStartOfDay(cycleStart).after(DateUtils2.getStartOfDay(new Date()))) {
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Date> monthRange = DateUtils2.getPreviousMonthRange(DateUtils2.getStartOfDay(cycleStart));
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    startLabel = sdf.format(monthRange.get("start_date"));
                    endLabel = sdf.format(monthRange.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(monthRange.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(monthRange.get("end_date"));
                    usageLogs = getUsageLogs(startDate, endDate);
                    // Unlike the mode 4 load in onCreate, these chart rows cover only this cycle,
                    // not the whole minDate to maxDate span.
                    dailyUsageLogs = getUsageLogsForPeriod(startDate, endDate, TimePeriod.CYCLE);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dateText.setText(startLabel + "\n" + endLabel);
                            updateNavButtons();
                            clearCharts();
                            showMobileCycleSummary(usageLogs);
                            showWifiSummary(usageLogs);
                            showCharts(dailyUsageLogs, TimePeriod.CYCLE);
                        }
                    });
                }
            }).start();
        } else if (DateUtils2.getStartOfDay(cycleStart).before(DateUtils2.getStartOfDay(new Date()))) {
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Date> monthRange = DateUtils2.getMonthRangeFrom(DateUtils2.getStartOfDay(cycleStart));
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    startLabel = sdf.format(monthRange.get("start_date"));
                    endLabel = sdf.format(monthRange.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(monthRange.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(monthRange.get("end_date"));
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(startDate, endDate, TimePeriod.CYCLE);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dateText.setText(startLabel + "\n" + endLabel);
                            updateNavButtons();
                            clearCharts();
                            showMobileCycleSummary(usageLogs);
                            showWifiSummary(usageLogs);
                        }
                    });
                }
            }).start();
        } else {
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Date> monthRange = DateUtils2.getMonthRangeFrom(DateUtils2.getStartOfDay(cycleStart));
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    startLabel = sdf.format(monthRange.get("start_date"));
                    endLabel = sdf.format(monthRange.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(monthRange.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(monthRange.get("end_date"));
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(startDate, endDate, TimePeriod.CYCLE);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dateText.setText(startLabel + "\n" + endLabel);
                            updateNavButtons();
                            clearCharts();
                            showMobileCycleSummary(usageLogs);
                            showWifiSummary(usageLogs);
                        }
                    });
                }
            }).start();
        }


    }

    /**
     * Reads the checked button from the group and acts only when that button is both pressed and
     * checked. The check() calls in onCreate run after setupListeners, so they reach this method
     * with an unpressed button and show no toast or analytics event.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int id = networkRadioGroup.getCheckedRadioButtonId();
        RadioButton radioButton = (RadioButton) networkRadioGroup.findViewById(id);
        if (radioButton.isPressed() && radioButton.isChecked()) {
            switch (id) {
                case R.id.mobileRadio:
                    usageType = 1;
                    mobileDataView.setVisibility(View.VISIBLE);
                    wifiDataView.setVisibility(View.GONE);
                    Toast.makeText(context, getString(R.string.showing_mobile), Toast.LENGTH_SHORT).show();
                    AppUtils.logFirebaseEvent(context, "btn_click", "click_app_page_mobile_mode");
                    break;

                case R.id.wifiRadio:
                    usageType = 2;
                    mobileDataView.setVisibility(View.GONE);
                    wifiDataView.setVisibility(View.VISIBLE);
                    Toast.makeText(context, getString(R.string.showing_wifi), Toast.LENGTH_SHORT).show();
                    AppUtils.logFirebaseEvent(context, "btn_click", "click_app_page_wifi_mode");
                    break;

                default:
                    break;
            }
        }

    }

    // OnClickListener method
    @Override
    public void onClick(View v) {
        // Compares the clicked view by identity with the stored arrows and button. The restrict
        // path opens settings first and then logs the click_bkg_data_restrict event.
        if (v == prevDateButton) {
            showPreviousPeriod();
        } else if (v == nextDateButton) {
            showNextPeriod();
        } else if (v == restrictButton) {
            openAppSettings();
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            Bundle params = new Bundle();
            params.putString("value", "btn_click");
            firebaseAnalytics.logEvent("click_bkg_data_restrict", params);
        }
    }

    /**
     * The call order matters. context is set before setupCardPagers inflates with it, and
     * setupCardPagers runs before bindCardViews and initCharts search inside the cards. initCharts
     * runs before styleYAxes and setupListeners use the charts, and the listeners are attached
     * before the radio check below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.NewAppUsageDetailActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_app_usage_detail);
        context = this;

        readIntentExtras(getIntent());
        findViews();
        setupToolbar();
        setupCardPagers();
        bindCardViews();
        initCharts();
        styleYAxes();
        initSpinners();
        setupListeners();
        hideRestrictBanner();

        appNameText.setText(appName);
        // Replaces the APPNAME placeholder in the layout's restrict text with the app name from
        // the intent.
        restrictBackText.setText(restrictBackText.getText().toString().replace("APPNAME", appName));

        if (usageType == 1) {
            mobileDataView.setVisibility(View.VISIBLE);
            wifiDataView.setVisibility(View.GONE);
            networkRadioGroup.check(R.id.mobileRadio);
        } else {
            mobileDataView.setVisibility(View.GONE);
            wifiDataView.setVisibility(View.VISIBLE);
            networkRadioGroup.check(R.id.wifiRadio);
        }

        // Each mode sets the spinner without animation, shows its label at once on the UI thread,
        // and then loads on a worker. Modes 1 to 4 build charts over the full minDate to maxDate
        // span, while modes 5 and 6 call showNoData instead.
        if (dateMode == 1) {
            dateModeSpinner.setSelection(0, false);
            // In mode 1 the label is derived from datePosition, while the queries use the intent's
            // startDate and endDate.
            final Date dayDate = DateUtils2.subtractDays(new Date(), datePosition);
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
            dayLabel = sdf.format(dayDate);
            dateText.setText("" + dayLabel);

            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(DateUtils2.getStartOfDay(minDate), DateUtils2.getEndOfDay(maxDate), TimePeriod.DAILY);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateNavButtons();
                            showMobileSummary(usageLogs);
                            showWifiSummary(usageLogs);
                            showCharts(dailyUsageLogs, TimePeriod.DAILY);
                        }
                    });
                }
            }).start();
        } else if (dateMode == 2) {
            dateModeSpinner.setSelection(1, false);
            HashMap<String, Date> dateMap = DateUtils2.getWeekRange(new Date(), datePosition);
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
            startLabel = sdf.format(dateMap.get("start_date"));
            endLabel = sdf.format(dateMap.get("end_date"));

            dateText.setText(startLabel + "\n" + endLabel);

            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(DateUtils2.getStartOfDay(minDate), DateUtils2.getEndOfDay(maxDate), TimePeriod.WEEKLY);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateNavButtons();
                            showMobileWeeklySummary(usageLogs);
                            showWifiSummary(usageLogs);
                            showCharts(dailyUsageLogs, TimePeriod.WEEKLY);
                        }
                    });
                }
            }).start();

        } else if (dateMode == 3) {
            dateModeSpinner.setSelection(2, false);
            HashMap<String, Date> dateMap = DateUtils2.getMonthRange(new Date(), datePosition);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
            monthLabel = sdf.format(dateMap.get("start_date"));
            dateText.setText("" + monthLabel);
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(DateUtils2.getStartOfDay(minDate), DateUtils2.getEndOfDay(maxDate), TimePeriod.MONTHLY);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateNavButtons();
                            showMobileMonthlySummary(usageLogs);
                            showWifiSummary(usageLogs);
                            showCharts(dailyUsageLogs, TimePeriod.MONTHLY);
                        }
                    });
                }
            }).start();
        } else if (dateMode == 4) {
            // Modes 3 and 4 both select position 2, which is Monthly or Bill cycle depending on
            // which list initSpinners built.
            dateModeSpinner.setSelection(2, false);
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
            startLabel = sdf.format(startDate);
            endLabel = sdf.format(endDate);

            dateText.setText(startLabel + "\n" + endLabel);
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    usageLogs = getUsageLogs(startDate, endDate);
                    dailyUsageLogs = getUsageLogsForPeriod(DateUtils2.getStartOfDay(minDate), DateUtils2.getEndOfDay(maxDate), TimePeriod.CYCLE);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateNavButtons();
                            showMobileCycleSummary(usageLogs);
                            showWifiSummary(usageLogs);
                            showCharts(dailyUsageLogs, TimePeriod.CYCLE);

                        }
                    });
                }
            }).start();

        } else if (dateMode == 6) {
            // Position 3 exists only in the four-item list built when custom_bill_cycle_set is
            // true.
            dateModeSpinner.setSelection(3, false);
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
            startLabel = sdf.format(startDate);
            endLabel = sdf.format(endDate);

            dateText.setText(startLabel + "\n" + endLabel);
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    usageLogs = getUsageLogs(startDate, endDate);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNoData();
                            showMobileSummary(usageLogs);
                            showWifiSummary(usageLogs);
                        }
                    });
                }
            }).start();

        } else if (dateMode == 5) {
            dateModeSpinner.setSelection(3, false);
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
            startLabel = sdf.format(startDate);
            endLabel = sdf.format(endDate);

            dateText.setText(startLabel + "\n" + endLabel);
            final Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    usageLogs = getUsageLogs(startDate, endDate);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNoData();
                            showMobileSummary(usageLogs);
                            showWifiSummary(usageLogs);
                        }
                    });
                }
            }).start();

        }
        // Logged once per creation, after the loads have started but before they finish.
        AppUtils.logFirebaseEvent(context, "screen_view", "screen_view_app_detail_new");

    }

    /**
     * Ignores adapters other than the period spinner. After the first callback it resets
     * datePosition to 0 and loads the view whose label matches the chosen item. The Monthly label
     * is tested before Bill cycle and Data plan, so a Monthly item always reaches loadMonthlyView.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
        if (adapter == dateModeSpinner) {

            if (ignoreFirstSelection) {
                ignoreFirstSelection = false;
            } else {
                datePosition = 0;
                selectionState = 1;
                if (adapter.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.daily))) {
                    loadDailyView();
                    AppUtils.logFirebaseEvent(getApplicationContext(), "btn_click", "click_data_view_daily");
                } else if (adapter.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.weekly))) {
                    loadWeeklyView();
                    AppUtils.logFirebaseEvent(getApplicationContext(), "btn_click", "click_data_view_weekly");
                } else if (adapter.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.monthly))) {
                    loadMonthlyView();
                    AppUtils.logFirebaseEvent(getApplicationContext(), "btn_click", "click_data_view_monthly");
                } else if (adapter.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.bill_cycle))) {
                    loadBillCycleView();
                    AppUtils.logFirebaseEvent(getApplicationContext(), "btn_click", "click_data_view_bill");
                } else if (adapter.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.data_plan))) {
                    // Both plan preferences are read with "Unknown" as default. A missing plan
                    // type is therefore treated as not pre-paid, and a missing cycle type as not
                    // monthly, which leads to loadCustomCycle.
                    if (PreferenceUtils.getString(context, "custom_plan_type", "Unknown").equalsIgnoreCase(getString(R.string.pre_paid))) {
                        loadPrePaid();
                    } else {
                        if (PreferenceUtils.getString(context, "custom_cycle_type", "Unknown").equalsIgnoreCase(getString(R.string.monthly))) {
                            loadBillCycleView();
                        } else {
                            loadCustomCycle();
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Passes this activity's class name to AppStartTrace before the superclass call.
     */
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.NewAppUsageDetailActivity");
        super.onResume();
    }

    /**
     * Passes this activity's class name to AppStartTrace before the superclass call.
     */
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.NewAppUsageDetailActivity");
        super.onStart();
    }


    /**
     * Reloads only the summaries for the day given by datePosition, as set by onValueSelected. The
     * charts, the highlight and dailyUsageLogs are left unchanged.
     */
    public void reloadDay() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Date dayDate = DateUtils2.subtractDays(new Date(), datePosition);
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                final String dayLabelFinal = sdf.format(dayDate);
                startDate = DateUtils2.getStartOfDay(dayDate);
                endDate = DateUtils2.getEndOfDay(dayDate);
                usageLogs = getUsageLogs(startDate, endDate);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dateText.setText("" + dayLabelFinal);
                        showMobileSummary(usageLogs);
                        showWifiSummary(usageLogs);
                        updateNavButtons();
                    }
                });
            }
        }).start();
    }

    /**
     * Weekly version of reloadDay, taking the range from getWeekRange at the current datePosition.
     */
    public void reloadWeek() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Date> dateMap = DateUtils2.getWeekRange(new Date(), datePosition);
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                final String startLabelFinal = sdf.format(dateMap.get("start_date"));
                final String endLabelFinal = sdf.format(dateMap.get("end_date"));

                startDate = DateUtils2.getStartOfDay(dateMap.get("start_date"));
                endDate = DateUtils2.getEndOfDay(dateMap.get("end_date"));

                usageLogs = getUsageLogs(startDate, endDate);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dateText.setText(startLabelFinal + "\n" + endLabelFinal);
                        updateNavButtons();
                        showMobileWeeklySummary(usageLogs);
                        showWifiSummary(usageLogs);
                    }
                });
            }
        }).start();
        // This call runs on the calling thread right after start(), before the worker has
        // necessarily changed startDate and endDate. The posted runnable repeats it with the new
        // range.
        updateNavButtons();
    }

    /**
     * Monthly version of reloadDay, taking the range from getMonthRange at the current
     * datePosition and formatting the label as "MMM yyyy".
     */
    public void reloadMonth() {
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Date> dateMap = DateUtils2.getMonthRange(new Date(), datePosition);
                SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
                final String monthLabelFinal = sdf.format(dateMap.get("start_date"));
                startDate = DateUtils2.getStartOfDay(dateMap.get("start_date"));
                endDate = DateUtils2.getEndOfDay(dateMap.get("end_date"));
                usageLogs = getUsageLogs(startDate, endDate);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dateText.setText("" + monthLabelFinal);
                        updateNavButtons();
                        showMobileMonthlySummary(usageLogs);
                        showWifiSummary(usageLogs);
                    }
                });
            }
        }).start();

    }
}
