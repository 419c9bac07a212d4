/*
 * Shows Wi-Fi data usage for one day, week or month: totals split into foreground and background
 * with percentage bars, a badge comparing the period with the average, a stacked bar chart of
 * recent periods, and the top apps for the period on display. onViewCreated binds the views and
 * builds a two-page pager (a totals card and a chart card). loadInitialData then fetches today's
 * figures on a worker thread and posts the results back to the UI thread through a Handler. On the
 * UI thread the load paths keep one order: a totals method sets latestLog before the app list and
 * the comparison read it, and where the chart is drawn it sets averageUsage before the comparison
 * uses it. periodMode, periodOffset, rangeStart and rangeEnd are the shared state that the arrows,
 * the spinner, chart taps and the pull-to-refresh observer all read and move.
 */
package com.jalvovan.fonebalance.fragments;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.AppListActivity;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.activities.NewAppUsageDetailActivity;
import com.jalvovan.fonebalance.activities.SettingsActivity;
import com.jalvovan.fonebalance.adapters.DataUsageAdapter;
import com.jalvovan.fonebalance.adapters.ViewListPagerAdapter;
import com.jalvovan.fonebalance.chart.DailyUsageLogDateAxisFormatter;
import com.jalvovan.fonebalance.chart.MegabyteValueFormatter;
import com.jalvovan.fonebalance.chart.ValueUnitFormatter;
import com.jalvovan.fonebalance.listeners.IntCallback;
import com.jalvovan.fonebalance.listeners.RecyclerItemClickListener;
import com.jalvovan.fonebalance.notifiers.FlagNotifier;
import com.jalvovan.fonebalance.notifiers.RefreshNotifier;
import com.jalvovan.fonebalance.services.MyService;
import com.jalvovan.fonebalance.ui.ItemClickSupport;
import com.jalvovan.fonebalance.ui.LineDividerDecoration;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.DialogUtils;
import com.jalvovan.fonebalance.utils.FormatUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.views.CustomPageIndicator;
import com.jalvovan.fonebalance.views.CustomViewPager;
import com.jalvovan.fonebalance.views.RobotoMediumButton;
import com.melvivia.flosdk.enums.TimePeriod;
import com.melvivia.flosdk.io.DataUsageTracker;
import com.melvivia.flosdk.models.DailyDataUsageLog;
import com.melvivia.flosdk.models.DataUsageLog;
import com.melvivia.flosdk.models.TotalDataUsageLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * One instance handles swipe refresh, clicks, spinner selection, chart taps, app-row taps and
 * notifier updates; each callback picks its action by comparing the source view, view id or
 * observable it receives.
 */
public class WifiUsageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, OnChartValueSelectedListener,
        RecyclerItemClickListener, Observer {

    // date modes, also used as the comparison type (4 is the bill cycle)
    private static final int TYPE_DAILY = 1, TYPE_WEEKLY = 2, TYPE_MONTHLY = 3, TYPE_BILL_CYCLE = 4;
    // app list filters
    private static final int FILTER_TOTAL = 1, FILTER_BACKGROUND = 2, FILTER_FOREGROUND = 3;
    // usage type passed to the app list screens and the adapter
    private static final int USAGE_TYPE_WIFI = 2;

    /**
     * Views
     */

    private ViewListPagerAdapter cardAdapter;
    private CustomPageIndicator pageIndicator;
    private SwipeRefreshLayout swipeRefresh;
    private AppCompatSpinner dateModeSpinner;
    private BarChart usageChart;
    /**
     * prevDateButton steps to older periods and nextDateButton back toward the current one,
     * through showNextPeriod and showPreviousPeriod respectively; updateDateArrows enables or
     * disables each of them.
     */
    private ImageView prevDateButton, nextDateButton;
    private TextView dateText, totalUsageText, usedByMeUsageText, backgroundUsageText,
            totalUsageUnitText, usedByMeUnitText, backgroundUnitText,
            averageUsageText, averageDescText, averageChartText, billCycleDesc, speedCheckText;
    private ImageView consumeIcon, alarmSettingButton;
    /**
     * The two pages of historyPager, inflated in initPager. Most totals views are looked up inside
     * frontCard and the chart inside historyCard, so both must exist before bindViews and
     * setupChart run.
     */
    private ViewGroup frontCard, historyCard;
    private RecyclerView topAppsList;
    private RobotoMediumButton viewAllButton, shareButton;
    private View viewAllView, averageChartView;
    private View noDataView;
    private SwitchCompat fixedNotifSwitch;
    private ImageView setBillCycleIcon;
    private View billCycleView, consumeView, skeletonLoader;
    private CardView alarmSettingCard;
    private RobotoMediumButton speedCheckButton;
    /**
     * Helpers
     */

    private ProgressBar foregroundProgress, backgroundProgress, loadingBar;
    /**
     * Set in onAttach and used for inflating, resources, preferences and intents. It is also cast
     * to AppCompatActivity in update and to IntCallback for the speed check, so the host activity
     * must be both.
     */
    private Context context;

    /**
     * Length in days of the trend fetched for the chart in each mode. The daily chart covers 30
     * days of daily logs, the weekly one 60 days grouped by week and the monthly one 90 days
     * grouped by month. The window ends at the start of today, or at rangeStart on the first load.
     */
    private final int dailyWindowDays = 30, weeklyWindowDays = 60, monthlyWindowDays = 90;
    /**
     * topAppCount caps the app query. periodOffset counts periods back from the current one: 0 is
     * today, this week or this month, and 2 is two periods earlier. chartPosition is the index of
     * the highlighted bar, where index 0 is the placeholder bar that the chart code inserts.
     */
    private int topAppCount = 4, periodMode = TYPE_DAILY, filterMode = FILTER_TOTAL, periodOffset = 0, chartPosition = 0;
    /**
     * Bounds of the period on display, from the start of its first day to the end of its last day.
     * They start as today and are rewritten by the loaders on their worker threads before the
     * posted UI step reads them or passes them to other screens.
     */
    private Date rangeStart = DateUtils2.getStartOfDay(new Date()),
            rangeEnd = DateUtils2.getEndOfDay(new Date());

    // flags
    private boolean refreshPending = false,
            ignoreSpinnerSelection = true,
            initialized = true,
            updatePending = false;


    /**
     * Average bytes per fetched trend period. drawUsageChart and redrawUsageChart write it and
     * showUsageComparison reads it; it stays 0 when the chart had no logs to divide by.
     */
    private long averageUsage;
    /**
     * minDate is the first date with data and maxDate is the moment initDateRange ran.
     * updateDateArrows compares rangeStart and rangeEnd against them, and both are passed to the
     * app list and detail screens.
     */
    private Date minDate, maxDate;
    /**
     * Replaced by setupAppAdapter on each RefreshNotifier update, so any reference held elsewhere
     * goes stale after a refresh notice.
     */
    private DataUsageAdapter usageAdapter;

    /**
     * Results of the last arrow navigation. The worker thread of showPreviousPeriod or
     * showNextPeriod writes them and the runnable it posts reads them; pendingLoad keeps a second
     * arrow tap from overwriting them in between.
     */
    List<DailyDataUsageLog> dailyLogs = null;
    List<DataUsageLog> appUsageLogs = null;
    /**
     * The single log of the period on display, or a log built with zero counters when the query
     * returned none or more than one. showAppList and showUsageComparison read it, so a totals
     * method has to run before them.
     */
    private DailyDataUsageLog latestLog;
    /**
     * True from an arrow tap until its posted runnable has shown the period; arrow taps meanwhile
     * are ignored, so two workers never step periodOffset at once.
     */
    private boolean pendingLoad = false;
    /**
     * The usage-access watcher of the last grant tap; replaced by the next tap and stopped with
     * the view.
     */
    private AppOpsManager.OnOpChangedListener usageAccessWatcher;
    private boolean firstLoad = true;
    /**
     * The sentence built by showUsageComparison for the current mode, shown in a dialog when
     * consumeView is tapped. It is empty until the first comparison runs.
     */
    private String consumeMessageText = "";
    private CustomViewPager historyPager;

    /**
     * Lifecycle
     */

    public WifiUsageFragment() {
        // Android recreates fragments through this public no-argument constructor, so no state can
        // be handed in here; the flag is already true from its field initializer.
        initialized = true;
    }

    /**
     * Only app rows are handled. The position is looked up in usageAdapter, so it indexes the list
     * last passed to updateData, and the detail screen opens for the period currently shown.
     */
    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        switch (view.getId()) {
            case R.id.adapter_item_app_data_usage:
                openAppDetail(usageAdapter.getLog(position));
                break;
        }
    }

    /**
     * Sets the badge on the totals card comparing currentUsageBytes with averageUsageBytes, and
     * builds consumeMessageText for the given type. The badge shows an up arrow when the current
     * value exceeds a positive average and a down arrow when it is below one. When the average is
     * 0 or the two are equal, the badge and both of its texts are cleared. The return value is 0
     * on every path, so callers use the method only for its effect on the views.
     */
    private float showUsageComparison(long averageUsageBytes, long currentUsageBytes, int type) {

        // The percentage is (current - average) / average * 100. For example, an average of
        // 200 MB and a current 250 MB give +25, shown as "25%" with an up arrow.
        float averageUsageInMb = AppUtils.bytesToMegabytes(averageUsageBytes);
        float currentUsageInMb = AppUtils.bytesToMegabytes(currentUsageBytes);
        long usageDiff = currentUsageBytes - averageUsageBytes;
        double consumePercentage = 0;

        // Floating-point division, so an average of 0 yields infinity or NaN instead of throwing.
        // Those values can only reach the message text, because the badge branches below require a
        // positive average.
        consumePercentage = (((double) usageDiff / averageUsageBytes) * 100);


        // Only the magnitude is shown; the sign picks the wording and the arrow. For example, 150
        // MB against an average of 200 MB gives -25, shown as 25% with a down arrow.
        double absConsumePercentage = Math.abs(consumePercentage);

        // Each branch sets the short label under the percentage and the full sentence with both
        // sizes in MB to two decimals. The bill cycle type reuses the monthly short label.
        if (type == TYPE_DAILY) {
            averageDescText.setText(R.string.from_daily_avg);
            consumeMessageText =
                    context.getResources().getString(R.string.your_usage_today) + " ("
                            + String.format("%.2f", currentUsageInMb) + "MB) " + (consumePercentage > 0 ?
                            context.getResources().getString(R.string.is_up)
                            : context.getResources().getString(R.string.is_down))
                            + " " + (int) (absConsumePercentage) + " % "+ context.getResources().getString(R.string.from_your_average) + " " +
                            context.getResources().getString(R.string.daily_usage) + " (" + String.format("%.2f", averageUsageInMb) +
                            "MB).";
        } else if (type == TYPE_WEEKLY) {
            averageDescText.setText(R.string.from_weekly_avg);
            consumeMessageText = context.getResources().getString(R.string.your_usage_in_week) + " (" +
                    String.format(" % .2f", currentUsageInMb) + " MB) "
                    + (consumePercentage > 0 ? context.getResources().getString(R.string.is_up) : context.getResources().getString(R.string.is_down)) +
                    " " + (int) absConsumePercentage + " % "+ context.getResources().getString(R.string.from_your_average) + " " +
                    context.getResources().getString(R.string.weekly_usage) +
                    " (" + String.format("%.2f", averageUsageInMb) + "MB).";
        } else if (type == TYPE_MONTHLY) {
            averageDescText.setText(R.string.from_monthly_avg);
            consumeMessageText = context.getResources().getString(R.string.your_usage_in_month) + " (" +
                    String.format("%.2f", currentUsageInMb) + "MB) "
                    + (consumePercentage > 0 ? context.getResources().getString(R.string.is_up) : context.getResources().getString(R.string.is_down)) +
                    " " + (int) absConsumePercentage + " % "+ context.getResources().getString(R.string.from_your_average) + " " +
                    context.getResources().getString(R.string.monthly_usage) + " (" +
                    String.format("%.2f", averageUsageInMb) + "MB).";
        } else if (type == TYPE_BILL_CYCLE) {
            averageDescText.setText(R.string.from_monthly_avg);
            consumeMessageText = context.getResources().getString(R.string.your_usage_in_bill_cycle) + " (" +
                    String.format("%.2f", currentUsageInMb) + "MB) "
                    + (consumePercentage > 0 ? context.getResources().getString(R.string.is_up) : context.getResources().getString(R.string.is_down)) +
                    " " + (int) absConsumePercentage + " % "+ context.getResources().getString(R.string.from_your_average) + " " +
                    context.getResources().getString(R.string.bill_cycle_usage) + " (" +
                    String.format("%.2f", averageUsageInMb) + "MB).";
        }

        // Tests the raw byte difference, not the rounded percentage. A difference of a few bytes
        // still shows an arrow, with the text 0% after the int cast. In the up case, 1000 percent
        // or more is shown as ">1000%".
        if (usageDiff > 0 && averageUsageBytes > 0) {
            if (absConsumePercentage < 1000) {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeView.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                averageUsageText.setText(((int) absConsumePercentage) + "%");
            } else {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                consumeView.setVisibility(View.VISIBLE);
                averageUsageText.setText(">1000%");
            }
        } else if (usageDiff < 0 && averageUsageBytes > 0) {
            if (absConsumePercentage > -1000) {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                averageUsageText.setText(((int) absConsumePercentage) + "%");
                consumeView.setVisibility(View.VISIBLE);
            } else {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                consumeView.setVisibility(View.VISIBLE);
                averageUsageText.setText("<1000%");
            }
        } else {
            // Reached when the average is 0, as after a chart with no logs, or when current equals
            // average. The description text is cleared as well so no stale label remains.
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            averageUsageText.setText("");
            averageDescText.setText("");
        }

        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. All view lookups wait for onViewCreated, which receives this
        // view.
        return inflater.inflate(R.layout.fragment_new_wifi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters. bindHeaderViews finds the pager that initPager fills, and initPager
        // inflates the two cards that bindViews and setupChart search. styleLeftAxis needs the
        // chart, initDateRange must set minDate before loadInitialData calls updateDateArrows, and
        // bindListeners needs every bound view.
        bindHeaderViews(view);
        initPager(view);
        enablePaging(view);
        bindViews(view);
        setupChart(view);
        styleLeftAxis();
        setupAppAdapter();
        setupSpinners();
        registerObservers();
        initDateRange();
        bindListeners(view);
        // The first load starts only after the listeners are attached, so the highlight it sets on
        // the newest bar goes through a chart that already has its selection listener.
        loadInitialData();
    }

    private void initPager(View view) {
        // Page 0 is the totals card and page 1 the chart card. Both are inflated without a parent
        // because the pager adapter adds them itself.
        cardAdapter = new ViewListPagerAdapter();
        frontCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card_layout_mdata_front, null, false);
        historyCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card_layout_mdata_history, null, false);
        historyPager.setAdapter(cardAdapter);
        cardAdapter.addView(frontCard, 0);
        cardAdapter.addView(historyCard, 1);
        cardAdapter.notifyDataSetChanged();

        pageIndicator.setViewPager(historyPager);
        // Converts 8 dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating.
        // For example, a density of 1.33 gives 10.64, then 11.14, then 11 px.
        int pageMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()) + 0.5f);
        historyPager.setPageMargin(pageMargin);
    }

    private void enablePaging(View view) {
        historyPager.setPagingEnabled(true);
    }

    private void styleXAxis() {
        // Granularity 1 keeps one label per bar index, since bars sit at integer x values. The
        // minimum set here is replaced on each draw by the padded range computed in the chart
        // methods.
        XAxis xAxis = usageChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisMinValue(0f);
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.parseColor("#A4A4A4"));
        xAxis.setDrawAxisLine(false);
    }

    private void styleLeftAxis() {
        // The axis is hidden, but its range still applies: it starts at 0 with 15 percent
        // headroom, and the average limit line is attached to it.
        YAxis leftAxis = usageChart.getAxisLeft();
        leftAxis.setEnabled(false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setSpaceTop(15f);
        leftAxis.setLabelCount(5, true);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setTextColor(Color.parseColor("#A4A4A4"));
        leftAxis.setValueFormatter(new MegabyteValueFormatter());
        leftAxis.setDrawAxisLine(false);
    }

    private void setupAppAdapter() {
        // Builds a fresh, empty adapter with total 0 and the current filterMode, then attaches a
        // new layout manager. It runs at view creation and again on each RefreshNotifier update,
        // which empties the list until the next showAppList.
        usageAdapter = new DataUsageAdapter(context,
                new ArrayList<>(), 0l, USAGE_TYPE_WIFI, filterMode, this);
        topAppsList.setAdapter(usageAdapter);
        topAppsList.setLayoutManager(new LinearLayoutManager(context));
    }

    private void setupChart(View view) {
        // The chart lives on the history card, so historyCard must already be inflated. Drag stays
        // on while pinch and scale are off, so the bars scroll sideways at a fixed zoom.
        usageChart = (BarChart) historyCard.findViewById(R.id.bc_dataUsage);
        usageChart.setDrawBarShadow(false);
        usageChart.setDrawValueAboveBar(false);
        usageChart.setDescription("");
        usageChart.setPinchZoom(false);
        usageChart.setScaleEnabled(false);
        usageChart.setDragEnabled(true);
        usageChart.setDrawGridBackground(false);
        usageChart.getAxisRight().setEnabled(false);
    }

    /**
     * Paired with the deleteObserver calls in onDestroyView, so a destroyed view does not keep
     * this instance receiving notices.
     */
    private void registerObservers() {
        RefreshNotifier.getInstance().addObserver(this);
        FlagNotifier.getInstance().addObserver(this);
    }

    private void initDateRange() {
        // maxDate is fixed when the view is created, so on a long-lived screen it stays at that
        // moment rather than advancing.
        minDate = getDataStartDate();
        maxDate = new Date();
    }

    private void setupSpinners() {
        // Item order is daily, weekly, monthly. onItemSelected matches the chosen text against
        // these same strings rather than using the position.
        List<String> spPeriods = new ArrayList<>();
        spPeriods.add(getString(R.string.daily));
        spPeriods.add(getString(R.string.weekly));
        spPeriods.add(getString(R.string.monthly));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item_duration, spPeriods);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dateModeSpinner.setAdapter(adapter);

        List<String> spFilters = new ArrayList<>();
        spFilters.add(getString(R.string.total));
        spFilters.add(getString(R.string.used_by_me));
        spFilters.add(getString(R.string.background));

        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_filters, spFilters);
        filterAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    private void loadInitialData() {
        // Shows the loaders, then does all database and package lookups off the UI thread. The
        // Handler is created here on the UI thread, so the runnable posted to it runs there.
        loadingBar.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Fetches today's single daily log (rangeEnd starts as the end of today), the top
                // apps for today, and the 30 days of daily logs before rangeStart for the chart.
                final List<DailyDataUsageLog> dailyLogs = fetchDailyLogs(rangeEnd);
                final List<DataUsageLog> appUsageLogs = fetchAppLogs(rangeStart, rangeEnd, topAppCount);
                final List<DailyDataUsageLog> logs = fetchTotalLogs(
                        DateUtils2.subtractDays(rangeStart, dailyWindowDays),
                        rangeStart,
                        TimePeriod.DAILY
                );

                handler.post(new Runnable() {
                    public void run() {
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                        // updateDateArrows runs here, after minDate was set in onViewCreated, to
                        // enable or disable the arrows for today's range.
                        updateDateArrows();
                        // showDailyTotals sets latestLog before showAppList reads it, and
                        // drawUsageChart sets averageUsage before showUsageComparison reads it.
                        // Reordering these calls would compare against a stale average or read a
                        // null latestLog.
                        showDailyTotals(dailyLogs);
                        showAppList(appUsageLogs);
                        drawUsageChart(logs, TimePeriod.DAILY);
                        showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_DAILY);
                    }
                });
            }
        });
        thread.start();
    }

    private void showDailyTotals(List<DailyDataUsageLog> dailyLogs) {
        // Only a result of exactly one log is shown. An empty or longer result resets the card to
        // 0 KB and hides the badge.
        if (dailyLogs.size() == 1) {
            DailyDataUsageLog log = dailyLogs.get(0);
            latestLog = log;

            // formatDataSize returns the display value and unit under the keys value and unit,
            // which the three text pairs below use.
            HashMap<String, String> formattedTotalUsage = FormatUtils.formatDataSize(log.getWifiUsage());
            HashMap<String, String> formattedForegroundUsage = FormatUtils.formatDataSize(log.getWifiForeground());
            HashMap<String, String> formattedBackgroundUsage = FormatUtils.formatDataSize(log.getWifiBackground());

            totalUsageText.setText(formattedTotalUsage.get("value") + "");
            totalUsageUnitText.setText(formattedTotalUsage.get("unit") + "");
            usedByMeUsageText.setText(formattedForegroundUsage.get("value") + "");
            usedByMeUnitText.setText(formattedForegroundUsage.get("unit") + "");
            backgroundUsageText.setText(formattedBackgroundUsage.get("value") + "");
            backgroundUnitText.setText(formattedBackgroundUsage.get("unit") + "");

            // Each part as a percent of the total: 30 MB foreground of 120 MB total gives 25. With
            // a single log whose total is 0, the float division gives NaN, and the int cast turns
            // NaN into 0.
            float foregroundProgressInPercent = ((float) log.getWifiForeground() / (float) log.getWifiUsage()) * 100;
            float backgroundProgressInPercent = ((float) log.getWifiBackground() / (float) log.getWifiUsage()) * 100;
            foregroundProgress.setProgress((int) foregroundProgressInPercent);
            backgroundProgress.setProgress((int) backgroundProgressInPercent);
        } else {
            totalUsageText.setText(AppUtils.formatNumber(0.0) + "");
            totalUsageUnitText.setText("KB");
            usedByMeUsageText.setText(AppUtils.formatNumber(0.0) + "");
            usedByMeUnitText.setText("KB");
            backgroundUsageText.setText(AppUtils.formatNumber(0.0) + "");
            backgroundUnitText.setText("KB");
            averageUsageText.setText("");
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            // A log with zero counters keeps latestLog non-null, so the app list and the
            // comparison can still read it.
            latestLog = new DailyDataUsageLog(new Date(), 0l, 0l, 0l, 0l, 0l, 0l, 0l, 0l);
        }

    }

    private void showWeeklyTotals(List<DailyDataUsageLog> logs) {
        // Same handling as showDailyTotals, applied to the week's single log; any other count
        // resets the card to 0 KB.
        if (logs.size() == 1) {
            DailyDataUsageLog log = logs.get(0);
            latestLog = log;
            HashMap<String, String> formattedTotalUsage = FormatUtils.formatDataSize(log.getWifiUsage());
            HashMap<String, String> formattedForegroundUsage = FormatUtils.formatDataSize(log.getWifiForeground());
            HashMap<String, String> formattedBackgroundUsage = FormatUtils.formatDataSize(log.getWifiBackground());

            totalUsageText.setText(formattedTotalUsage.get("value") + "");
            totalUsageUnitText.setText(formattedTotalUsage.get("unit") + "");
            usedByMeUsageText.setText(formattedForegroundUsage.get("value") + "");
            usedByMeUnitText.setText(formattedForegroundUsage.get("unit") + "");
            backgroundUsageText.setText(formattedBackgroundUsage.get("value") + "");
            backgroundUnitText.setText(formattedBackgroundUsage.get("unit") + "");

            float foregroundProgressInPercent = ((float) log.getWifiForeground() / (float) log.getWifiUsage()) * 100;
            float backgroundProgressInPercent = ((float) log.getWifiBackground() / (float) log.getWifiUsage()) * 100;
            foregroundProgress.setProgress((int) foregroundProgressInPercent);
            backgroundProgress.setProgress((int) backgroundProgressInPercent);
        } else {

            totalUsageText.setText(AppUtils.formatNumber(0.0) + "");
            totalUsageUnitText.setText("KB");
            usedByMeUsageText.setText(AppUtils.formatNumber(0.0) + "");
            usedByMeUnitText.setText("KB");
            backgroundUsageText.setText(AppUtils.formatNumber(0.0) + "");
            backgroundUnitText.setText("KB");
            averageUsageText.setText("");
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            latestLog = new DailyDataUsageLog(new Date(), 0l, 0l, 0l, 0l, 0l, 0l, 0l, 0l);
        }
    }

    private void showMonthlyTotals(List<DailyDataUsageLog> dailyLogs) {
        // Same handling as showDailyTotals, applied to the month's single log; any other count
        // resets the card to 0 KB.
        if (dailyLogs.size() == 1) {
            DailyDataUsageLog log = dailyLogs.get(0);
            latestLog = log;

            HashMap<String, String> formattedTotalUsage = FormatUtils.formatDataSize(log.getWifiUsage());
            HashMap<String, String> formattedForegroundUsage = FormatUtils.formatDataSize(log.getWifiForeground());
            HashMap<String, String> formattedBackgroundUsage = FormatUtils.formatDataSize(log.getWifiBackground());

            totalUsageText.setText(formattedTotalUsage.get("value") + "");
            totalUsageUnitText.setText(formattedTotalUsage.get("unit") + "");
            usedByMeUsageText.setText(formattedForegroundUsage.get("value") + "");
            usedByMeUnitText.setText(formattedForegroundUsage.get("unit") + "");
            backgroundUsageText.setText(formattedBackgroundUsage.get("value") + "");
            backgroundUnitText.setText(formattedBackgroundUsage.get("unit") + "");

            float foregroundProgressInPercent = ((float) log.getWifiForeground() / (float) log.getWifiUsage()) * 100;
            float backgroundProgressInPercent = ((float) log.getWifiBackground() / (float) log.getWifiUsage()) * 100;
            foregroundProgress.setProgress((int) foregroundProgressInPercent);
            backgroundProgress.setProgress((int) backgroundProgressInPercent);
        } else {
            totalUsageText.setText(AppUtils.formatNumber(0.0) + "");
            totalUsageUnitText.setText("KB");
            usedByMeUsageText.setText(AppUtils.formatNumber(0.0) + "");
            usedByMeUnitText.setText("KB");
            backgroundUsageText.setText(AppUtils.formatNumber(0.0) + "");
            backgroundUnitText.setText("KB");
            averageUsageText.setText("");
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            latestLog = new DailyDataUsageLog(new Date(), 0l, 0l, 0l, 0l, 0l, 0l, 0l, 0l);
        }

    }

    /**
     * Builds a stacked bar chart from the trend logs, one bar per period, with foreground and
     * background bytes as its two segments. A placeholder log with zero counters is inserted at
     * index 0, so the fetched logs sit at indices 1 to n. The last index is treated as the current
     * period by onValueSelected. After drawing, the chart scrolls to the newest end, highlights
     * the last bar, stores the list as the chart tag and sets averageUsage.
     */
    private void drawUsageChart(List<DailyDataUsageLog> logs, TimePeriod period) {

        usageChart.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        averageChartView.setVisibility(View.VISIBLE);
        // This mutates the caller's list. The placeholder adds nothing to the sums, so the
        // averages below divide by size - 1, the number of fetched logs.
        logs.add(0, new DailyDataUsageLog(new Date(), 0l, 0l, 0l, 0l, 0l, 0l, 0l, 0l));

        float sumUsage = 0f;

        List<BarEntry> dataSet = new ArrayList<>();

        long totalLogSize = 0l;

        for (int i = 0; i < logs.size(); i++) {

            totalLogSize += logs.get(i).getWifiUsage();

            sumUsage += FormatUtils.bytesToMegabytes(logs.get(i).getWifiUsage());

            // The stack order, foreground then background, matches the two colors set on the data
            // set.
            dataSet.add(new BarEntry(i, new float[]{
                    logs.get(i).getWifiForeground(),
                    logs.get(i).getWifiBackground()
            }));

        }

        // With no usage in any period the empty view replaces the chart and the average label; the
        // data set below is still built and set on the chart.
        if (sumUsage == 0) {
            usageChart.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            averageChartView.setVisibility(View.GONE);
        }


        BarDataSet set = new BarDataSet(dataSet, "WiFiDataUsage");
        set.setColors(new int[]{Color.parseColor("#c0c0c0"), Color.parseColor("#f7f6f6")});
        set.setDrawValues(false);
        set.setHighLightColor(Color.parseColor("#f06292"));

        BarData data = new BarData(set);
        data.setValueTextSize(8f);
        data.setBarWidth(0.4f);

        data.setValueFormatter(new ValueUnitFormatter(false, "MB", 2, 2));
        data.setDrawValues(true);
        usageChart.setHighlightPerDragEnabled(true);
        usageChart.setHighlightPerTapEnabled(true);
        styleXAxis();
        usageChart.setData(data);
        usageChart.setDrawValueAboveBar(true);
        XAxis xAxis = usageChart.getXAxis();

        // Adds half a bar of padding at each end. For example, 31 entries with width 0.4 give an x
        // range of -0.2 to 30.8.
        xAxis.setAxisMinValue(-data.getBarWidth() / 2f);
        xAxis.setAxisMaxValue(dataSet.size() - (data.getBarWidth() / 2f));

        xAxis.setValueFormatter(new DailyUsageLogDateAxisFormatter(logs, period));
        usageChart.setHighlightPerDragEnabled(true);
        usageChart.setHighlightFullBarEnabled(true);
        Legend legend = usageChart.getLegend();
        legend.setEnabled(false);
        usageChart.setTouchEnabled(true);
        // Shows between 3 and 5 bars at a time; moveViewToX with getXChartMax then scrolls to the
        // newest end.
        usageChart.setVisibleXRange(3f, 5f);

        usageChart.moveViewToX(usageChart.getXChartMax());

        YAxis leftAxis = usageChart.getAxisLeft();
        // Clears the previous draw's line before a new average is added, so one line at most is
        // shown.
        leftAxis.removeAllLimitLines();

        YAxis yAxis = usageChart.getAxisLeft();
        // The average in megabytes, used for the label. With no fetched logs
        // this is 0f / 0, which is NaN; NaN fails the > 0 test, so no line is added.
        float averageUsageMb = sumUsage / (dataSet.size() - 1);
        averageUsage = 0;
        try {
            // Average in bytes over the real periods, leaving out the placeholder. For example, 30
            // logs totalling 3,000,000,000 bytes give 100,000,000. With no fetched logs the
            // divisor is 0: this long division throws ArithmeticException, the empty catch
            // swallows it, and averageUsage stays 0 (set above), which hides the badge.
            long averageUsageValue = totalLogSize / (dataSet.size() - 1);
            averageUsage = averageUsageValue;
            if (averageUsageMb > 0) {
                // The line sits at the byte average because the bar values are bytes too; the MB
                // text goes to averageChartText instead of the line label.
                LimitLine averageLine = new LimitLine(averageUsageValue, "");
                averageLine.setLineColor(Color.parseColor("#935dd5"));
                averageChartText.setText(String.format("%.2f", averageUsageMb) + " MB");
                averageLine.setLineWidth(0.5f);
                averageLine.enableDashedLine(30f, 15f, 0f);
                averageLine.setTextColor(Color.BLACK);
                averageLine.setTextSize(11f);
                yAxis.addLimitLine(averageLine);
            }
        } catch (Exception e) {
        }


        // On a fresh draw the last bar, the current period, is highlighted. redrawUsageChart keeps
        // the previous chartPosition instead.
        chartPosition = logs.size() - 1;

        // The tag holds the list including the placeholder, so onValueSelected's size - 1 - x maps
        // the last bar to offset 0.
        usageChart.setTag(logs);
        usageChart.invalidate();
        usageChart.highlightValue(chartPosition, 0, false);

    }

    /**
     * Same as drawUsageChart except that chartPosition is left alone, so after a pull-to-refresh
     * the bar the user selected stays highlighted.
     */
    private void redrawUsageChart(List<DailyDataUsageLog> logs, TimePeriod period) {

        logs.add(0, new DailyDataUsageLog(new Date(), 0l, 0l, 0l, 0l, 0l, 0l, 0l, 0l));

        usageChart.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        averageChartView.setVisibility(View.VISIBLE);

        float sumUsage = 0f;
        List<BarEntry> dataSet = new ArrayList<>();

        long totalLogSize = 0l;

        for (int i = 0; i < logs.size(); i++) {

            totalLogSize += logs.get(i).getWifiUsage();

            sumUsage += FormatUtils.bytesToMegabytes(logs.get(i).getWifiUsage());

            dataSet.add(new BarEntry(i, new float[]{
                    logs.get(i).getWifiForeground(),
                    logs.get(i).getWifiBackground()
            }));
        }
        if (sumUsage == 0) {
            usageChart.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            averageChartView.setVisibility(View.GONE);
        }

        BarDataSet set = new BarDataSet(dataSet, "WiFiDataUsage");
        set.setColors(new int[]{Color.parseColor("#c0c0c0"), Color.parseColor("#f7f6f6")});
        set.setDrawValues(false);
        set.setHighLightColor(Color.parseColor("#f06292"));

        BarData data = new BarData(set);
        data.setValueTextSize(8f);
        data.setBarWidth(0.4f);
        data.setValueFormatter(new ValueUnitFormatter(false, "MB", 2, 2));
        data.setDrawValues(true);

        usageChart.setHighlightPerDragEnabled(true);
        usageChart.setHighlightPerTapEnabled(true);
        styleXAxis();
        usageChart.setData(data);
        usageChart.setDrawValueAboveBar(true);
        XAxis xAxis = usageChart.getXAxis();

        xAxis.setAxisMinValue((-data.getBarWidth() / 2f));
        xAxis.setAxisMaxValue(dataSet.size() - (data.getBarWidth() / 2f));

        xAxis.setValueFormatter(new DailyUsageLogDateAxisFormatter(logs, period));
        usageChart.setHighlightPerDragEnabled(true);
        usageChart.setHighlightFullBarEnabled(true);
        Legend legend = usageChart.getLegend();
        legend.setEnabled(false);
        usageChart.setTouchEnabled(true);
        usageChart.setVisibleXRange(3f, 5f);

        usageChart.moveViewToX(usageChart.getXChartMax());

        YAxis leftAxis = usageChart.getAxisLeft();
        leftAxis.removeAllLimitLines();

        YAxis yAxis = usageChart.getAxisLeft();
        // With no fetched logs, this float division is 0f / 0 (NaN) and the long division below
        // throws; the empty catch ends the block with averageUsage still 0.
        float averageUsageMb = sumUsage / (dataSet.size() - 1);
        averageUsage = 0;
        try {
            long averageUsageValue = totalLogSize / (dataSet.size() - 1);
            averageUsage = averageUsageValue;
            if (averageUsageMb > 0) {
                LimitLine averageLine = new LimitLine(averageUsageValue, "");
                averageLine.setLineColor(Color.parseColor("#935dd5"));
                averageChartText.setText(String.format("%.2f", averageUsageMb) + " MB");
                averageLine.setLineWidth(0.5f);
                averageLine.enableDashedLine(30f, 15f, 0f);
                averageLine.setTextColor(Color.BLACK);
                averageLine.setTextSize(11f);
                yAxis.addLimitLine(averageLine);

            }
        } catch (Exception e) {
        }

        usageChart.setTag(logs);
        usageChart.invalidate();
        usageChart.highlightValue(chartPosition, 0, false);

    }

    /**
     * Sorts the list in place, largest first, by the field filterMode selects: the foreground or
     * background diff, or total Wi-Fi bytes for the total filter.
     */
    private void sortByFilter(List<DataUsageLog> appLogs) {

        Collections.sort(appLogs, new Comparator<DataUsageLog>() {

            // Compares without subtraction, so byte differences beyond int range cannot flip the
            // sign of the result.
            private int compareLongs(long x, long y) {
                return (x > y) ? 1 : ((x < y) ? -1 : 0);
            }

            @Override
            public int compare(DataUsageLog o1, DataUsageLog o2) {

                if (filterMode == FILTER_FOREGROUND) {

                    // The arguments are reversed (o2 before o1) for descending order; for example,
                    // apps with 500 and 200 bytes sort as 500, then 200.
                    return compareLongs(o2.getWifiForegroundDiff(), o1.getWifiForegroundDiff());

                } else if (filterMode == FILTER_BACKGROUND) {

                    return compareLongs(o2.getWifiBackgroundDiff(), o1.getWifiBackgroundDiff());

                }
                return compareLongs(o2.getTotalWifiData(), o1.getTotalWifiData());

            }

        });

    }

    private void showAppList(List<DataUsageLog> appUsageLogs) {

        // The share denominator passed to the adapter is latestLog's total, foreground or
        // background bytes, chosen by filterMode, so a totals method must run first.
        long totalUsage = 0l;
        if (filterMode == FILTER_TOTAL) {
            totalUsage = latestLog.getWifiUsage();
        } else if (filterMode == FILTER_FOREGROUND) {
            totalUsage = latestLog.getWifiForeground();
        } else if (filterMode == FILTER_BACKGROUND) {
            totalUsage = latestLog.getWifiBackground();
        }

        // Sorting comes before removal and truncation, so the rows kept are the heaviest users
        // under the current filter.
        sortByFilter(appUsageLogs);

        removeZeroUsage(appUsageLogs);

        // Up to three rows are shown whole and the view-all row is hidden. A longer list is cut to
        // its first topAppCount - 1 entries, three with the default of 4, and view-all appears.
        // Since the query limit is topAppCount, a full result of four shows three rows.
        if (appUsageLogs.size() <= 3) {
            viewAllView.setVisibility(View.GONE);
            usageAdapter.updateData(appUsageLogs, totalUsage, filterMode);
        } else {
            usageAdapter.updateData(appUsageLogs.subList(0, topAppCount - 1), totalUsage, filterMode);
            viewAllView.setVisibility(View.VISIBLE);
        }
    }

    private void updateDateArrows() {
        // The older-period arrow is enabled only when rangeStart is strictly after minDate, and
        // the newer-period arrow only when rangeEnd is strictly before maxDate. Today's range ends
        // at the end of the day, after maxDate, so at offset 0 the newer arrow is disabled. A
        // disabled arrow no longer delivers clicks to onClick.
        if (rangeStart.compareTo(minDate) != 0 && !rangeStart.before(minDate)) {
            prevDateButton.setImageResource(R.drawable.ic_left_forw_arrow);
            prevDateButton.setEnabled(true);
        } else {
            prevDateButton.setImageResource(R.drawable.ic_disable_left_forw_arrow);
            prevDateButton.setEnabled(false);
        }
        if (rangeEnd.compareTo(maxDate) != 0 && !rangeEnd.after(maxDate)) {
            nextDateButton.setImageResource(R.drawable.ic_right_forw_arrow);
            nextDateButton.setEnabled(true);
        } else {
            nextDateButton.setImageResource(R.drawable.ic_disable_right_forw_arrow);
            nextDateButton.setEnabled(false);
        }
    }

    private void clearChartData() {
        // Empties the entries of the chart's current data and notifies the chart before a mode
        // switch draws new data. The chart must already hold data, which the first load provides.
        usageChart.getData().clearValues();
        usageChart.getData().notifyDataChanged();
        usageChart.notifyDataSetChanged();
        usageChart.invalidate();
    }

    /**
     * Database
     */

    private Date getDataStartDate() {
        // A fresh TotalDataUsageLog serves as the query object; each fetch method below creates
        // its own in the same way.
        TotalDataUsageLog log = new TotalDataUsageLog();
        return log.getDataAvailableFromDate();
    }

    private List<DailyDataUsageLog> fetchDailyLogs(Date date) {
        TotalDataUsageLog log = new TotalDataUsageLog();
        // Both bounds are the start of the same day, making this a one-day query. The totals
        // methods expect its result to hold exactly one log.
        return log.findByDate(DateUtils2.getStartOfDay(date), DateUtils2.getStartOfDay(date), TimePeriod.DAILY);
    }


    /**
     * Week and month queries take the caller's bounds as given; the callers normalise them to the
     * start and end of day, except the mode-switch views, which pass the range dates directly.
     */
    private List<DailyDataUsageLog> fetchWeeklyLogs(Date startDate, Date endDate) {
        TotalDataUsageLog log = new TotalDataUsageLog();
        return log.findByDate(startDate, endDate, TimePeriod.WEEKLY);
    }

    private List<DailyDataUsageLog> fetchMonthlyLogs(Date startDate, Date endDate) {
        TotalDataUsageLog log = new TotalDataUsageLog();
        return log.findByDate(startDate, endDate, TimePeriod.MONTHLY);
    }

    private List<DataUsageLog> fetchAppLogs(Date startDate, Date endDate, int limit) {
        return fetchAppUsage(startDate, endDate, limit);
    }

    /**
     * Queries the top apps by the Wi-Fi foreground and background fields between from and to,
     * capped at limit. It then fills in each log's name, icon and system flag from PackageManager.
     * It is called from worker threads.
     */
    private List<DataUsageLog> fetchAppUsage(Date from, Date to, int limit) {

        ArrayList<String> filters = new ArrayList<>();
        filters.add("wifiForeground");
        filters.add("wifiBackground");

        DataUsageTracker tracker = new DataUsageTracker();
        List<DataUsageLog> appLogs = new ArrayList<>();

        appLogs.addAll(tracker.getTopUsage(from, to, filters, limit));

        final PackageManager pm = FacebookSdk.getApplicationContext().getPackageManager();

        for (int i = 0; i < appLogs.size(); i++) {
            Drawable icon = null;
            String name = null;
            boolean isSystemApp = false;
            try {
                // The log's app id is used as the package name for all three PackageManager
                // lookups.
                name = (String) pm.getApplicationLabel(pm.getApplicationInfo(appLogs.get(i).getAppId(), PackageManager.GET_META_DATA));
                icon = pm.getApplicationIcon(pm.getApplicationInfo(appLogs.get(i).getAppId(), PackageManager.GET_META_DATA));
                ApplicationInfo info = pm.getApplicationInfo(appLogs.get(i).getAppId(), PackageManager.GET_META_DATA);
                isSystemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                name = appLogs.get(i).getAppId();
                icon = null;
                isSystemApp = false;
            }
            appLogs.get(i).setAppName(name);
            appLogs.get(i).setAppIcon(icon);
            appLogs.get(i).setSystemApp(isSystemApp);

        }
        return appLogs;

    }

    private void openAppDetail(DataUsageLog log) {
        // Opens the detail screen for the tapped app with the current mode, offset and range, so
        // it shows the same period.
        openAppDetail(log.getAppName(), log.getAppId(), periodMode, periodOffset, rangeStart, rangeEnd);
    }

    /**
     * Drops apps whose byte count is 0 for the current filter. The iterator is used so removal
     * during the walk is allowed; each branch calls next() once per pass.
     */
    private void removeZeroUsage(List<DataUsageLog> appUsageLogs) {
        Iterator<DataUsageLog> iterator = appUsageLogs.iterator();

        while (iterator.hasNext()) {
            if (filterMode == FILTER_TOTAL) {
                if (iterator.next().getTotalWifiData() == 0l) {
                    iterator.remove();
                }
            } else if (filterMode == FILTER_FOREGROUND) {
                if (iterator.next().getWifiForegroundDiff() == 0l) {
                    iterator.remove();
                }
            } else if (filterMode == FILTER_BACKGROUND) {
                if (iterator.next().getWifiBackgroundDiff() == 0l) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Callbacks / Handlers
     */

    @Override
    public void onRefresh() {
        // The flag tells update to reload the current period on the next FlagNotifier notice;
        // MyService is then started.
        refreshPending = true;
        Intent intent = new Intent(context, MyService.class);
        context.startService(intent);
        AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "pull_refresh", "click_refresh_data");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the usage-access settings screen opened from onClick.
        switch (requestCode) {
            case 1:

                // The check runs only above API level 22 (LOLLIPOP_MR1). On a grant,
                // RefreshNotifier notifies its observers, including this fragment's update, which
                // rebuilds the adapter.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (PermissionUtils.hasUsageStatsPermission(context)) {

                        RefreshNotifier.getInstance().notifyChanged();
                        // User has granted permission to track usage stats
                    }
                }

                break;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saved here because onAttach runs before onViewCreated, where every setup method relies
        // on the context.
        this.context = context;
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

        // Bar 0 is the placeholder, so tapping it puts the highlight back on chartPosition. Any
        // other bar becomes the period shown, with its offset equal to its distance from the last
        // bar. For example, with 31 bars, tapping x = 28 gives 31 - 1 - 28 = 2, two periods back.
        // Only the totals and the app list reload; the chart keeps its data.
        usageChart.setVisibility(View.GONE);
        if (e.getX() == 0.0f) {
            usageChart.highlightValue(chartPosition, 0, false);
        } else {
            chartPosition = (int) e.getX();

            periodOffset = (int) (((List<DailyDataUsageLog>) usageChart.getTag()).size() - 1 - e.getX());

            if (periodMode == TYPE_DAILY) {
                reloadDailyPeriod();
            } else if (periodMode == TYPE_WEEKLY) {
                reloadWeeklyPeriod();
            } else if (periodMode == TYPE_MONTHLY) {
                reloadMonthlyPeriod();
            }
        }
        usageChart.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNothingSelected() {

        // Puts the highlight back on chartPosition when the chart drops its selection, so one bar
        // stays marked.
        usageChart.highlightValue(chartPosition, 0, false);
    }

    /**
     * Labels written by the worker thread of showPreviousPeriod and read by the runnable it posts.
     */
    private String prevWeekStart;
    private String prevWeekEnd;
    private String prevDayLabel;
    private String prevMonthLabel;

    /**
     * Moves one period toward the current one, lowering periodOffset by one when it is above 0; at
     * 0 nothing new is fetched. It is bound to nextDateButton in onClick.
     */
    public void showPreviousPeriod() {
        if (pendingLoad) {
            return;
        }
        pendingLoad = true;
        // The pager and list are dimmed and the skeleton shown until the posted step restores
        // them.
        topAppsList.setAlpha(0.2f);
        historyPager.setAlpha(0.2f);
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (periodMode == TYPE_DAILY) {
                    if (periodOffset > 0) {
                        periodOffset--;
                        // Offsets count days back from now: offset 3 gives the day three days ago,
                        // and its start and end of day become the new range.
                        Date prevDate = DateUtils2.subtractDays(new Date(), periodOffset);
                        SimpleDateFormat fmt = new SimpleDateFormat("d MMM");
                        prevDayLabel = fmt.format(prevDate);
                        rangeStart = DateUtils2.getStartOfDay(prevDate);
                        rangeEnd = DateUtils2.getEndOfDay(prevDate);
                        dailyLogs = fetchDailyLogs(prevDate);
                        appUsageLogs = fetchAppLogs(
                                DateUtils2.getStartOfDay(prevDate),
                                DateUtils2.getEndOfDay(prevDate),
                                topAppCount
                        );
                    }
                } else if (periodMode == TYPE_WEEKLY) {
                    if (periodOffset > 0) {

                        periodOffset--;
                        HashMap<String, Date> dateValues = DateUtils2.getWeekRange(new Date(), periodOffset);

                        SimpleDateFormat fmt = new SimpleDateFormat("d MMM");
                        prevWeekStart = fmt.format(dateValues.get("start_date"));
                        prevWeekEnd = fmt.format(dateValues.get("end_date"));
                        rangeStart = DateUtils2.getStartOfDay(dateValues.get("start_date"));
                        rangeEnd = DateUtils2.getEndOfDay(dateValues.get("end_date"));
                        dailyLogs = fetchWeeklyLogs(DateUtils2.getStartOfDay(dateValues.get("start_date")),
                                DateUtils2.getEndOfDay(dateValues.get("end_date")));
                        appUsageLogs = fetchAppLogs(
                                DateUtils2.getStartOfDay(dateValues.get("start_date")),
                                DateUtils2.getEndOfDay(dateValues.get("end_date")),
                                topAppCount
                        );
                    }
                } else if (periodMode == TYPE_MONTHLY) {
                    if (periodOffset > 0) {

                        periodOffset--;
                        HashMap<String, Date> dateValues = DateUtils2.getMonthRange(new Date(), periodOffset);

                        SimpleDateFormat fmt = new SimpleDateFormat("MMM yyyy");
                        prevMonthLabel = fmt.format(dateValues.get("start_date"));

                        rangeStart = DateUtils2.getStartOfDay(dateValues.get("start_date"));
                        rangeEnd = DateUtils2.getEndOfDay(dateValues.get("end_date"));
                        dailyLogs = fetchMonthlyLogs(DateUtils2.getStartOfDay(dateValues.get("start_date")),
                                DateUtils2.getEndOfDay(dateValues.get("end_date")));
                        appUsageLogs = fetchAppLogs(
                                DateUtils2.getStartOfDay(dateValues.get("start_date")),
                                DateUtils2.getEndOfDay(dateValues.get("end_date")),
                                topAppCount
                        );
                    }
                }

                handler.post(new Runnable() {
                    public void run() {
                        // Cleared first, so a further arrow tap is accepted once this result is on
                        // screen.
                        pendingLoad = false;
                        topAppsList.setAlpha(1f);
                        historyPager.setAlpha(1f);
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        // The newer period is one bar to the right in the chart, so the highlight
                        // moves with the navigation.
                        chartPosition += 1;
                        usageChart.highlightValue(chartPosition, 0, false);
                        if (periodMode == TYPE_DAILY) {
                            dateText.setText(prevDayLabel + "");
                            updateDateArrows();
                            showDailyTotals(dailyLogs);
                            showAppList(appUsageLogs);
                            showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_DAILY);
                        } else if (periodMode == TYPE_WEEKLY) {
                            dateText.setText(prevWeekStart + "\n" + prevWeekEnd);
                            updateDateArrows();
                            showWeeklyTotals(dailyLogs);
                            showAppList(appUsageLogs);
                            showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_WEEKLY);
                        } else if (periodMode == TYPE_MONTHLY) {
                            dateText.setText(prevMonthLabel + "");
                            updateDateArrows();
                            showMonthlyTotals(dailyLogs);
                            showAppList(appUsageLogs);
                            showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_MONTHLY);
                        }
                    }
                });
            }
        });

        thread.start();

    }

    /**
     * Switches to daily mode at the offset onItemSelected reset to 0, loads today's figures and
     * the 30-day daily trend, then clears and redraws the chart. periodMode is set on the worker
     * thread before the result is posted.
     */
    public void showDailyView() {

        final Handler handler = new Handler();
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                periodMode = TYPE_DAILY;
                Date today = DateUtils2.subtractDays(new Date(), 0);
                SimpleDateFormat fmt = new SimpleDateFormat("d MMM");
                final String label = fmt.format(today);
                rangeStart = DateUtils2.getStartOfDay(today);
                rangeEnd = DateUtils2.getEndOfDay(today);
                final List<DailyDataUsageLog> logs = fetchDailyLogs(today);
                final List<DataUsageLog> appLogs = fetchAppLogs(
                        DateUtils2.getStartOfDay(today),
                        DateUtils2.getEndOfDay(today),
                        topAppCount
                );
                final List<DailyDataUsageLog> trendLogs = fetchTotalLogs(
                        DateUtils2.subtractDays(DateUtils2.getStartOfToday(), dailyWindowDays),
                        DateUtils2.getStartOfToday(),
                        TimePeriod.DAILY
                );

                handler.post(new Runnable() {
                    public void run() {
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        dateText.setText(label + "");
                        updateDateArrows();
                        clearChartData();
                        showDailyTotals(logs);
                        showAppList(appLogs);
                        drawUsageChart(trendLogs, TimePeriod.DAILY);
                        showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_DAILY);
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Switches to weekly mode for the week containing today, loads its totals and apps, and
     * redraws the chart with 60 days grouped by week.
     */
    public void showWeeklyView() {

        final Handler handler = new Handler();
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                periodMode = TYPE_WEEKLY;
                HashMap<String, Date> dateValues = DateUtils2.getWeekRange(new Date(), 0);
                SimpleDateFormat fmt = new SimpleDateFormat("d MMM");
                final String startLabel = fmt.format(dateValues.get("start_date"));
                final String endLabel = fmt.format(dateValues.get("end_date"));
                rangeStart = DateUtils2.getStartOfDay(dateValues.get("start_date"));
                rangeEnd = DateUtils2.getEndOfDay(dateValues.get("end_date"));

                final List<DailyDataUsageLog> weekLogs = fetchWeeklyLogs(dateValues.get("start_date"), dateValues.get("end_date"));
                final List<DataUsageLog> appLogs = fetchAppLogs(
                        dateValues.get("start_date"),
                        dateValues.get("end_date"),
                        topAppCount
                );
                final List<DailyDataUsageLog> trendLogs = fetchTotalLogs(
                        DateUtils2.subtractDays(DateUtils2.getStartOfToday(), weeklyWindowDays),
                        DateUtils2.getStartOfToday(),
                        TimePeriod.WEEKLY
                );

                handler.post(new Runnable() {
                    public void run() {
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        dateText.setText(startLabel + "\n" + endLabel);
                        updateDateArrows();
                        clearChartData();
                        showWeeklyTotals(weekLogs);
                        showAppList(appLogs);
                        drawUsageChart(trendLogs, TimePeriod.WEEKLY);
                        showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_WEEKLY);
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Switches to monthly mode for the month containing today, loads its totals and apps, and
     * redraws the chart with 90 days grouped by month.
     */
    public void showMonthlyView() {

        final Handler handler = new Handler();
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                periodMode = TYPE_MONTHLY;
                HashMap<String, Date> dateValues = DateUtils2.getMonthRange(new Date(), 0);
                SimpleDateFormat fmt = new SimpleDateFormat("MMM yyyy");
                final String label = fmt.format(dateValues.get("start_date"));
                rangeStart = DateUtils2.getStartOfDay(dateValues.get("start_date"));
                rangeEnd = DateUtils2.getEndOfDay(dateValues.get("end_date"));
                final List<DailyDataUsageLog> monthLogs = fetchMonthlyLogs(dateValues.get("start_date"), dateValues.get("end_date"));
                final List<DataUsageLog> appLogs = fetchAppLogs(
                        dateValues.get("start_date"),
                        dateValues.get("end_date"),
                        topAppCount
                );
                final List<DailyDataUsageLog> trendLogs = fetchTotalLogs(
                        DateUtils2.subtractDays(DateUtils2.getStartOfToday(), monthlyWindowDays),
                        DateUtils2.getStartOfToday(),
                        TimePeriod.MONTHLY
                );

                handler.post(new Runnable() {
                    public void run() {
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        dateText.setText(label + "");
                        updateDateArrows();
                        clearChartData();
                        showMonthlyTotals(monthLogs);
                        showAppList(appLogs);
                        drawUsageChart(trendLogs, TimePeriod.MONTHLY);
                        showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_MONTHLY);
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Reloads the day at periodOffset without touching the chart. Chart taps call it after setting
     * periodOffset, so the average from the last draw stays the basis for the comparison.
     */
    public void reloadDailyPeriod() {

        final Handler handler = new Handler();
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Date day = DateUtils2.subtractDays(new Date(), periodOffset);
                SimpleDateFormat fmt = new SimpleDateFormat("d MMM");
                final String label = fmt.format(day);
                rangeStart = DateUtils2.getStartOfDay(day);
                rangeEnd = DateUtils2.getEndOfDay(day);
                final List<DailyDataUsageLog> logs = fetchDailyLogs(day);
                final List<DataUsageLog> appLogs = fetchAppLogs(
                        DateUtils2.getStartOfDay(day),
                        DateUtils2.getEndOfDay(day),
                        topAppCount
                );

                handler.post(new Runnable() {
                    public void run() {
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        dateText.setText(label + "");
                        updateDateArrows();
                        showDailyTotals(logs);
                        showAppList(appLogs);
                        showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_DAILY);
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Weekly counterpart of reloadDailyPeriod: reloads the week at periodOffset and leaves the
     * chart and averageUsage as they were.
     */
    public void reloadWeeklyPeriod() {

        final Handler handler = new Handler();
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Date> dateValues = DateUtils2.getWeekRange(new Date(), periodOffset);
                SimpleDateFormat fmt = new SimpleDateFormat("d MMM");
                final String startLabel = fmt.format(dateValues.get("start_date"));
                final String endLabel = fmt.format(dateValues.get("end_date"));
                rangeStart = DateUtils2.getStartOfDay(dateValues.get("start_date"));
                rangeEnd = DateUtils2.getEndOfDay(dateValues.get("end_date"));
                final List<DailyDataUsageLog> weekLogs = fetchWeeklyLogs(DateUtils2.getStartOfDay(dateValues.get("start_date")),
                        DateUtils2.getEndOfDay(dateValues.get("end_date")));
                final List<DataUsageLog> appLogs = fetchAppLogs(
                        DateUtils2.getStartOfDay(dateValues.get("start_date")),
                        DateUtils2.getEndOfDay(dateValues.get("end_date")),
                        topAppCount
                );

                handler.post(new Runnable() {
                    public void run() {
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        dateText.setText(startLabel + "\n" + endLabel);
                        updateDateArrows();
                        showWeeklyTotals(weekLogs);
                        showAppList(appLogs);
                        showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_WEEKLY);
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Monthly counterpart of reloadDailyPeriod: reloads the month at periodOffset and leaves the
     * chart and averageUsage as they were.
     */
    public void reloadMonthlyPeriod() {

        final Handler handler = new Handler();
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Date> dateValues = DateUtils2.getMonthRange(new Date(), periodOffset);
                SimpleDateFormat fmt = new SimpleDateFormat("MMM yyyy");
                final String label = fmt.format(dateValues.get("start_date"));
                rangeStart = DateUtils2.getStartOfDay(dateValues.get("start_date"));
                rangeEnd = DateUtils2.getEndOfDay(dateValues.get("end_date"));
                final List<DailyDataUsageLog> monthLogs = fetchMonthlyLogs(DateUtils2.getStartOfDay(dateValues.get("start_date")),
                        DateUtils2.getEndOfDay(dateValues.get("end_date")));
                final List<DataUsageLog> appLogs = fetchAppLogs(
                        DateUtils2.getStartOfDay(dateValues.get("start_date")),
                        DateUtils2.getEndOfDay(dateValues.get("end_date")),
                        topAppCount
                );

                handler.post(new Runnable() {
                    public void run() {
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        dateText.setText(label + "");
                        updateDateArrows();
                        showMonthlyTotals(monthLogs);
                        showAppList(appLogs);
                        showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_MONTHLY);
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Like reloadDailyPeriod, but it also refetches the 30-day trend and redraws the chart through
     * redrawUsageChart, keeping the highlighted bar. update calls it after a pull-to-refresh; the
     * arrows are not re-evaluated here.
     */
    public void refreshDailyPeriod() {

        final Handler handler = new Handler();
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Date day = DateUtils2.subtractDays(new Date(), periodOffset);
                SimpleDateFormat fmt = new SimpleDateFormat("d MMM");
                final String label = fmt.format(day);
                rangeStart = DateUtils2.getStartOfDay(day);
                rangeEnd = DateUtils2.getEndOfDay(day);
                final List<DailyDataUsageLog> logs = fetchDailyLogs(day);
                final List<DataUsageLog> appLogs = fetchAppLogs(
                        DateUtils2.getStartOfDay(day),
                        DateUtils2.getEndOfDay(day),
                        topAppCount
                );
                final List<DailyDataUsageLog> trendLogs = fetchTotalLogs(
                        DateUtils2.subtractDays(DateUtils2.getStartOfToday(), dailyWindowDays),
                        DateUtils2.getStartOfToday(),
                        TimePeriod.DAILY
                );

                handler.post(new Runnable() {
                    public void run() {
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        dateText.setText(label + "");
                        showDailyTotals(logs);
                        showAppList(appLogs);
                        redrawUsageChart(trendLogs, TimePeriod.DAILY);
                        showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_DAILY);
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Weekly refresh: refetches the week at periodOffset and the 60-day weekly trend, then redraws
     * without moving the highlight.
     */
    public void refreshWeeklyPeriod() {

        final Handler handler = new Handler();
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Date> dateValues = DateUtils2.getWeekRange(new Date(), periodOffset);
                SimpleDateFormat fmt = new SimpleDateFormat("d MMM");
                final String startLabel = fmt.format(dateValues.get("start_date"));
                final String endLabel = fmt.format(dateValues.get("end_date"));
                rangeStart = DateUtils2.getStartOfDay(dateValues.get("start_date"));
                rangeEnd = DateUtils2.getEndOfDay(dateValues.get("end_date"));
                final List<DailyDataUsageLog> weekLogs = fetchWeeklyLogs(DateUtils2.getStartOfDay(dateValues.get("start_date")),
                        DateUtils2.getEndOfDay(dateValues.get("end_date")));
                final List<DataUsageLog> appLogs = fetchAppLogs(
                        DateUtils2.getStartOfDay(dateValues.get("start_date")),
                        DateUtils2.getEndOfDay(dateValues.get("end_date")),
                        topAppCount
                );
                final List<DailyDataUsageLog> trendLogs = fetchTotalLogs(
                        DateUtils2.subtractDays(DateUtils2.getStartOfToday(), weeklyWindowDays),
                        DateUtils2.getStartOfToday(),
                        TimePeriod.WEEKLY
                );

                handler.post(new Runnable() {
                    public void run() {
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        dateText.setText(startLabel + "\n" + endLabel);
                        showWeeklyTotals(weekLogs);
                        showAppList(appLogs);
                        redrawUsageChart(trendLogs, TimePeriod.WEEKLY);
                        showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_WEEKLY);
                    }
                });
            }
        });
        thread.start();

    }

    /**
     * Monthly refresh: refetches the month at periodOffset and the 90-day monthly trend, then
     * redraws without moving the highlight.
     */
    public void refreshMonthlyPeriod() {

        final Handler handler = new Handler();
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Date> dateValues = DateUtils2.getMonthRange(new Date(), periodOffset);
                SimpleDateFormat fmt = new SimpleDateFormat("MMM yyyy");
                final String label = fmt.format(dateValues.get("start_date"));
                rangeStart = DateUtils2.getStartOfDay(dateValues.get("start_date"));
                rangeEnd = DateUtils2.getEndOfDay(dateValues.get("end_date"));
                final List<DailyDataUsageLog> monthLogs = fetchMonthlyLogs(DateUtils2.getStartOfDay(dateValues.get("start_date")),
                        DateUtils2.getEndOfDay(dateValues.get("end_date")));
                final List<DataUsageLog> appLogs = fetchAppLogs(
                        DateUtils2.getStartOfDay(dateValues.get("start_date")),
                        DateUtils2.getEndOfDay(dateValues.get("end_date")),
                        topAppCount
                );
                final List<DailyDataUsageLog> trendLogs = fetchTotalLogs(
                        DateUtils2.subtractDays(DateUtils2.getStartOfToday(), monthlyWindowDays),
                        DateUtils2.getStartOfToday(),
                        TimePeriod.MONTHLY
                );

                handler.post(new Runnable() {
                    public void run() {
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        dateText.setText(label + "");
                        showMonthlyTotals(monthLogs);
                        showAppList(appLogs);
                        redrawUsageChart(trendLogs, TimePeriod.MONTHLY);
                        showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_MONTHLY);
                    }
                });
            }
        });
        thread.start();

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Labels written by the worker thread of showNextPeriod and read by the runnable it posts.
     */
    private String nextWeekStart;
    private String nextWeekEnd;
    private String nextDayLabel;
    private String nextMonthLabel;
    /**
     * Moves one period into the past by raising periodOffset. No lower bound is checked here; the
     * bound comes from updateDateArrows disabling the older-period arrow. It is bound to
     * prevDateButton in onClick.
     */
    public void showNextPeriod() {
        if (pendingLoad) {
            return;
        }
        pendingLoad = true;
        historyPager.setAlpha(0.2f);
        topAppsList.setAlpha(0.2f);
        topAppsList.setVisibility(View.GONE);
        skeletonLoader.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (periodMode == TYPE_DAILY) {
                    periodOffset++;
                    Date nextDate = DateUtils2.subtractDays(new Date(), periodOffset);
                    SimpleDateFormat fmt = new SimpleDateFormat("d MMM");
                    nextDayLabel = fmt.format(nextDate);
                    rangeStart = DateUtils2.getStartOfDay(nextDate);
                    rangeEnd = DateUtils2.getEndOfDay(nextDate);
                    dailyLogs = fetchDailyLogs(nextDate);
                    appUsageLogs = fetchAppLogs(
                            DateUtils2.getStartOfDay(nextDate),
                            DateUtils2.getEndOfDay(nextDate),
                            topAppCount
                    );
                } else if (periodMode == TYPE_WEEKLY) {
                    periodOffset++;

                    HashMap<String, Date> dateValues = DateUtils2.getWeekRange(new Date(), periodOffset);
                    SimpleDateFormat fmt = new SimpleDateFormat("d MMM");
                    nextWeekStart = fmt.format(dateValues.get("start_date"));
                    nextWeekEnd = fmt.format(dateValues.get("end_date"));

                    rangeStart = DateUtils2.getStartOfDay(dateValues.get("start_date"));
                    rangeEnd = DateUtils2.getEndOfDay(dateValues.get("end_date"));
                    dailyLogs = fetchWeeklyLogs(DateUtils2.getStartOfDay(dateValues.get("start_date")),
                            DateUtils2.getEndOfDay(dateValues.get("end_date")));
                    appUsageLogs = fetchAppLogs(
                            DateUtils2.getStartOfDay(dateValues.get("start_date")),
                            DateUtils2.getEndOfDay(dateValues.get("end_date")),
                            topAppCount
                    );
                } else if (periodMode == TYPE_MONTHLY) {

                    periodOffset++;

                    HashMap<String, Date> dateValues = DateUtils2.getMonthRange(new Date(), periodOffset);

                    SimpleDateFormat fmt = new SimpleDateFormat("MMM yyyy");
                    nextMonthLabel = fmt.format(dateValues.get("start_date"));

                    rangeStart = DateUtils2.getStartOfDay(dateValues.get("start_date"));
                    rangeEnd = DateUtils2.getEndOfDay(dateValues.get("end_date"));
                    dailyLogs = fetchMonthlyLogs(DateUtils2.getStartOfDay(dateValues.get("start_date")),
                            DateUtils2.getEndOfDay(dateValues.get("end_date")));
                    appUsageLogs = fetchAppLogs(
                            DateUtils2.getStartOfDay(dateValues.get("start_date")),
                            DateUtils2.getEndOfDay(dateValues.get("end_date")),
                            topAppCount
                    );
                }

                handler.post(new Runnable() {
                    public void run() {
                        pendingLoad = false;
                        historyPager.setAlpha(1f);
                        topAppsList.setAlpha(1f);
                        topAppsList.setVisibility(View.VISIBLE);
                        skeletonLoader.setVisibility(View.GONE);
                        // The older period is one bar to the left in the chart, so the highlight
                        // moves with the navigation.
                        chartPosition -= 1;
                        usageChart.highlightValue(chartPosition, 0, false);
                        if (periodMode == TYPE_DAILY) {
                            dateText.setText(nextDayLabel + "");
                            updateDateArrows();
                            showDailyTotals(dailyLogs);
                            showAppList(appUsageLogs);
                            showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_DAILY);
                        } else if (periodMode == TYPE_WEEKLY) {
                            dateText.setText(nextWeekStart + "\n" + nextWeekEnd);
                            updateDateArrows();
                            showWeeklyTotals(dailyLogs);
                            showAppList(appUsageLogs);
                            showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_WEEKLY);
                        } else if (periodMode == TYPE_MONTHLY) {

                            dateText.setText(nextMonthLabel + "");
                            updateDateArrows();
                            showMonthlyTotals(dailyLogs);
                            showAppList(appUsageLogs);
                            showUsageComparison(averageUsage, latestLog.getWifiUsage(), TYPE_MONTHLY);
                        }
                    }
                });
            }
        });

        thread.start();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Logs the screen view only once the view exists and the fragment is visible to the user.
        if (getView() != null && isVisibleToUser) {
            AppUtils.logFirebaseEvent(context, "screen_view", "screen_view_NewWifiFragment");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes registerObservers and stops any usage-access watcher still waiting, so neither
        // calls back into this fragment after its view is gone.
        RefreshNotifier.getInstance().deleteObserver(this);
        FlagNotifier.getInstance().deleteObserver(this);
        if (usageAccessWatcher != null) {
            ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(usageAccessWatcher);
        }
    }


    @Override
    public void onClick(View v) {
        // periodOffset grows into the past, so prevDateButton shows older periods through
        // showNextPeriod and nextDateButton shows newer ones through showPreviousPeriod.
        if (v == prevDateButton) {
            showNextPeriod();
        } else if (v == nextDateButton) {
            showPreviousPeriod();
        } else if (R.id.vw_turnOn == v.getId()) {
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_app_usage_permission");
            final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // A watcher left from an earlier tap is stopped first, so repeated taps do not stack
            // listeners.
            if (usageAccessWatcher != null) {
                appOps.stopWatchingMode(usageAccessWatcher);
            }
            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, FacebookSdk.getApplicationContext().getPackageName(), usageAccessWatcher = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    // Rechecks the op mode for this app's uid, because the callback reports a
                    // change without saying the new mode.
                    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            android.os.Process.myUid(), FacebookSdk.getApplicationContext().getPackageName());
                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        // Stops after the first grant. It then sets both pull-to-refresh hint
                        // flags and starts MainActivity in a new, cleared task.
                        appOps.stopWatchingMode(this);

                        AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "granted_app_usage_permission");
                        Intent mainIntent = new Intent(context, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        PreferenceUtils.putBoolean(context,
                                "pull_down_to_refresh_shown_on_wifi_data", true);
                        PreferenceUtils.putBoolean(context,
                                "pull_down_to_refresh_shown_on_mobile_data", true);
                        FacebookSdk.getApplicationContext().startActivity(mainIntent);
                    }
                }
            });
            // Request code 1 pairs with the case in onActivityResult.
            startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1);
        } else if (speedCheckButton == v) {
            ((IntCallback) context).onInt(1);
            AppUtils.logFirebaseEvent(context, "plugin_click", "click_speed_test_plugin");
        } else if (v == alarmSettingCard || v == alarmSettingButton) {
            Intent intent = new Intent(context, SettingsActivity.class);
            startActivity(intent);
            AppUtils.logFirebaseEvent(context, "plugin_click", "click_view_all_alarm");
        } else if (v == viewAllButton) {
            // View-all opens the list with the total filter; tapping one of the three figures
            // below opens it with that figure's filter.
            openAppList(periodMode, periodOffset, rangeStart, rangeEnd, FILTER_TOTAL);

            AppUtils.logFirebaseEvent(context, "btn_click", "click_view_all_wifi");


        } else if (v == consumeView) {
            // Shows the sentence built by the last showUsageComparison call for the current mode.
            DialogUtils.showConsumeDialog(context, consumeMessageText);
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_consume_wifi");
        } else if (v == totalUsageText) {
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_tv_total_wifi");
            openAppList(periodMode, periodOffset, rangeStart, rangeEnd, FILTER_TOTAL);
        } else if (v == backgroundUsageText) {
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_tv_background_wifi");
            openAppList(periodMode, periodOffset, rangeStart, rangeEnd, FILTER_BACKGROUND);
        } else if (v == usedByMeUsageText) {
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_tv_foreground_wifi");
            openAppList(periodMode, periodOffset, rangeStart, rangeEnd, FILTER_FOREGROUND);
        } else if (v == shareButton) {
            AppUtils.shareFromCard(context);
        }

    }

    private void openAppList(int periodMode, int periodOffset, Date rangeStart, Date rangeEnd, int filterMode) {
        // Passes the usage type, the period on display and the data bounds as extras, using the
        // same keys as openAppDetail.
        Intent intent = new Intent(context, AppListActivity.class);
        intent.putExtra("type", USAGE_TYPE_WIFI);
        intent.putExtra("date_mode", periodMode);
        intent.putExtra("date_pos", periodOffset);
        intent.putExtra("start_date", rangeStart);
        intent.putExtra("end_date", rangeEnd);
        intent.putExtra("min_date", minDate);
        intent.putExtra("max_date", maxDate);
        intent.putExtra("current_list_filter", filterMode);
        startActivity(intent);
    }

    private void openAppDetail(String appName, String appId, int periodMode, int periodOffset, Date rangeStart, Date rangeEnd) {
        Intent intent = new Intent(context, NewAppUsageDetailActivity.class);
        intent.putExtra("type", USAGE_TYPE_WIFI);
        intent.putExtra("app_id", appId);
        intent.putExtra("date_mode", periodMode);
        intent.putExtra("date_pos", periodOffset);
        intent.putExtra("start_date", rangeStart);
        intent.putExtra("end_date", rangeEnd);
        intent.putExtra("min_date", minDate);
        intent.putExtra("max_date", maxDate);
        intent.putExtra("app_name", appName);
        startActivity(intent);
    }

    private List<DailyDataUsageLog> fetchTotalLogs(Date startDate, Date endDate, TimePeriod period) {
        // Fetches the chart trend: logs from startDate to endDate grouped by the given period.
        TotalDataUsageLog totalLog = new TotalDataUsageLog();
        return totalLog.findByDate(startDate, endDate, period);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == dateModeSpinner) {
            // The first selection callback is skipped. After that, a mode change resets the offset
            // to 0 and the filter to total before loading the matching view.
            if (ignoreSpinnerSelection) {
                ignoreSpinnerSelection = false;
                // we do nothing here, this is on creation
            } else {
                periodOffset = 0;
                filterMode = FILTER_TOTAL;
                if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.daily))) {
                    showDailyView();
                    AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_wifi_view_daily");
                } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.weekly))) {
                    showWeeklyView();
                    AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_wifi_view_weekly");
                } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.monthly))) {
                    showMonthlyView();
                    AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_wifi_view_monthly");
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears the Wi-Fi hint flag if it is set, so a flag set when usage access was granted is
        // consumed on the next resume.
        if (PreferenceUtils.getBoolean(context, "pull_down_to_refresh_shown_on_wifi_data", false)) {
            PreferenceUtils.putBoolean(context, "pull_down_to_refresh_shown_on_wifi_data", false);
        }
    }


    @Override
    public void update(Observable observable, Object o) {
        // A RefreshNotifier notice rebuilds the adapter. A FlagNotifier notice acts only while
        // refreshPending is set, and the flag is cleared first so a repeated notice reloads once.
        if (observable instanceof RefreshNotifier) {
            setupAppAdapter();
        } else if (observable instanceof FlagNotifier && refreshPending) {
            refreshPending = false;
            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (periodMode == TYPE_DAILY) {
                        refreshDailyPeriod();
                    } else if (periodMode == TYPE_WEEKLY) {
                        refreshWeeklyPeriod();
                    } else if (periodMode == TYPE_MONTHLY) {
                        refreshMonthlyPeriod();
                    }
                    // The spinner and loading bar stop as soon as the reload thread starts, not
                    // when its data arrives.
                    swipeRefresh.setRefreshing(false);
                    loadingBar.setVisibility(View.GONE);
                    Toast.makeText(context, R.string.stats_updated, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void bindHeaderViews(View view) {
        // Looks up the pager and indicator that initPager needs, along with the header buttons and
        // the skeleton, so it runs first in onViewCreated.
        historyPager = (CustomViewPager) view.findViewById(R.id.detailHistoryVP);
        pageIndicator = (CustomPageIndicator) view.findViewById(R.id.detailHistoryIndicator);
        alarmSettingButton = (ImageView) view.findViewById(R.id.alarmSettingBtn);
        alarmSettingCard = (CardView) view.findViewById(R.id.alarmSettingCV);
        skeletonLoader = view.findViewById(R.id.skeletonLoaderView);
        shareButton = (RobotoMediumButton) view.findViewById(R.id.shareBtn);
    }

    private void bindViews(View view) {
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefLyt_frag_new_data);
        dateText = (TextView) view.findViewById(R.id.tv_date);
        // The totals views belong to frontCard, not the fragment's root view, so they are searched
        // there.
        totalUsageText = (TextView) frontCard.findViewById(R.id.tv_totalDataUsage);
        totalUsageUnitText = (TextView) frontCard.findViewById(R.id.tv_totalDataUsageUnit);
        usedByMeUsageText = (TextView) frontCard.findViewById(R.id.tv_usedByMeDataUsage);
        usedByMeUnitText = (TextView) frontCard.findViewById(R.id.tv_usedByMeDataUsageUnit);
        backgroundUsageText = (TextView) frontCard.findViewById(R.id.tv_backGrDataUsage);
        backgroundUnitText = (TextView) frontCard.findViewById(R.id.tv_backGrDataUsageUnit);
        averageUsageText = (TextView) frontCard.findViewById(R.id.tv_averageDataUsage);
        averageDescText = (TextView) frontCard.findViewById(R.id.tv_averageDataUsageDesc);
        consumeIcon = (ImageView) frontCard.findViewById(R.id.iv_consume);
        consumeView = frontCard.findViewById(R.id.ivConsumeView);
        prevDateButton = (ImageView) view.findViewById(R.id.iBtn_prevDate);
        nextDateButton = (ImageView) view.findViewById(R.id.iBtn_nextDate);
        topAppsList = (RecyclerView) view.findViewById(R.id.rv_topDataUsageApps);
        viewAllView = view.findViewById(R.id.RVViewAll);
        viewAllButton = (RobotoMediumButton) view.findViewById(R.id.btnRVViewAll);
        topAppsList.addItemDecoration(new LineDividerDecoration(context));
        dateModeSpinner = (AppCompatSpinner) view.findViewById(R.id.sp_dateMode);
        fixedNotifSwitch = (SwitchCompat) view.findViewById(R.id.sc_fixedNotif);
        setBillCycleIcon = (ImageView) view.findViewById(R.id.iv_setBillCycle);
        billCycleDesc = (TextView) view.findViewById(R.id.tv_billCycleDesc);
        // The average label, its container and the empty view belong to historyCard, alongside the
        // chart.
        averageChartText = (TextView) historyCard.findViewById(R.id.tv_avgText);
        averageChartView = historyCard.findViewById(R.id.avgView);
        noDataView = historyCard.findViewById(R.id.noDataView);
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_dataUsageLoading);

        billCycleView = view.findViewById(R.id.billCycleView);
        speedCheckButton = (RobotoMediumButton) view.findViewById(R.id.speedCheckStart);

        // The date label shows today in d MMM form until the first load replaces it.
        SimpleDateFormat myFormat = new SimpleDateFormat("d MMM");
        String date = myFormat.format(new Date());
        dateText.setText(date + "");

        backgroundProgress = (ProgressBar) frontCard.findViewById(R.id.pb_background_usage);
        foregroundProgress = (ProgressBar) frontCard.findViewById(R.id.pb_foreground_usage);
        speedCheckText = (TextView) view.findViewById(R.id.tv_speed_check_plugin);
        speedCheckText.setText(context.getResources().getString(R.string.check_and_compare_your_wifi_data_speed_with_others));
    }

    private void bindListeners(View view) {
        // Every click listener is this fragment, so onClick dispatches by view or id; app rows go
        // to onItemClick through ItemClickSupport.
        swipeRefresh.setOnRefreshListener(this);
        prevDateButton.setOnClickListener(this);
        nextDateButton.setOnClickListener(this);
        speedCheckButton.setOnClickListener(this);
        viewAllButton.setOnClickListener(this);
        dateModeSpinner.setOnItemSelectedListener(this);
        usageChart.setOnChartValueSelectedListener(this);
        ItemClickSupport.attachTo(topAppsList).setClickListener(this);
        alarmSettingCard.setOnClickListener(this);
        alarmSettingButton.setOnClickListener(this);
        consumeView.setOnClickListener(this);
        totalUsageText.setOnClickListener(this);
        usedByMeUsageText.setOnClickListener(this);
        backgroundUsageText.setOnClickListener(this);
        shareButton.setOnClickListener(this);


    }

}
