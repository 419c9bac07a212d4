/*
 * Shows mobile data usage for a chosen period in three parts: a summary card with total,
 * foreground and background bytes, a stacked bar chart with an average line, and a short list of
 * the heaviest apps. Most loaders hide the list behind a skeleton view, query TotalDataUsageLog
 * and DataUsageTracker on a new thread, and post the results to a Handler made on the calling
 * thread. Shared fields carry state between loaders: periodType and periodOffset pick the period,
 * startDate and endDate bound it, chartIndex marks the highlighted bar, currentLog holds the last
 * summary row and averageUsage holds the last chart average. A summary update must run before
 * updateAppList and updateAverageText, and a chart build must run before updateAverageText.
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
import com.jalvovan.fonebalance.activities.DataPlanActivity;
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
import com.jalvovan.fonebalance.services.DataUsageService;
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
 * The fragment is its own listener for swipe refresh, clicks, both spinners, chart selection,
 * app-row clicks and the two notifiers, so each handler below branches on which view or observable
 * called it. The host context must be an AppCompatActivity that also implements IntCallback,
 * because update casts it to the first type and the speed-check click casts it to the second.
 */
public class DataUsageFragment extends Fragment
        implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        OnChartValueSelectedListener, RecyclerItemClickListener,
        Observer {

    /**
     * Pull-to-refresh container whose spinner update turns off once a requested reload has been
     * started.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Summary figures and their unit labels. bindViews finds all of these except dateText inside
     * frontCard, so setupPager must have inflated that card first. totalUsageText, usedByMeText
     * and backgroundText are also click targets that open the app list with a matching filter.
     */
    private TextView dateText, totalUsageText, totalUsageUnit, usedByMeText, usedByMeUnit, backgroundText, backgroundUnit;
    private TextView averageText, averageDescText;

    /**
     * prevArrow and nextArrow step the period back and forward, and updateDateArrows swaps their
     * drawables and enabled state. consumeIcon shows an up or down arrow beside the comparison
     * with the average.
     */
    private ImageView prevArrow, nextArrow, consumeIcon;
    private AppCompatSpinner dateModeSpinner, budgetSpinner;
    private RecyclerView appRecycler;
    private RobotoMediumButton viewAllButton, speedCheckButton;
    /**
     * viewAllLayout appears only when updateAppList has more than three rows. noDataView replaces
     * the chart when a chart has no usage. consumeView is the tappable comparison badge that opens
     * the consume dialog.
     */
    private View viewAllLayout, noDataView, consumeView;
    private SwitchCompat fixedNotifSwitch;
    private BarChart usageChart;
    private ImageView billCycleIcon, alarmButton;
    private TextView billCycleDesc, averageBarText;
    /**
     * Rebuilt empty by setupAppAdapter at start-up and again whenever RefreshNotifier reports.
     * updateAppList pushes rows into it together with the parent total that each row's share is
     * measured against.
     */
    private DataUsageAdapter appAdapter;
    private ProgressBar loadingBar, backgroundBar, foregroundBar;
    private Context context;
    /**
     * Listener registered with AppOpsManager when the usage-access button is tapped. It is kept so
     * that a repeated tap and onDestroyView can stop it.
     */
    private AppOpsManager.OnOpChangedListener usageAccessWatcher;
    /**
     * Last summary row shown. Every update*Summary method sets it, and uses a zero-filled row when
     * the query did not return exactly one row, so later getMobileUsage() calls read 0 instead of
     * a value from an older period.
     */
    private DailyDataUsageLog currentLog;
    private View billCycleCard, chartAvgView;
    /**
     * Header labels built on worker threads and read by the posted runnables. The next* labels
     * belong to shiftForward; the prev* labels belong to shiftBack and loadDailyPrev.
     */
    private String nextMonthLabel, nextDayLabel;
    private CardView alarmCard;
    private String nextStartLabel, nextEndLabel;
    private TextView speedCheckText;
    private String prevMonthLabel, prevDayLabel, prevStartLabel, prevEndLabel;

    /**
     * Placeholder shown in place of appRecycler while a query is pending. Each posted runnable
     * hides it again and shows the list.
     */
    private View skeletonView;

    /**
     * Two-page pager. Page 0 is frontCard with the summary and page 1 is historyCard with the
     * chart. The report notification entries call setCurrentItem(1) so the chart page opens in
     * front.
     */
    private CustomViewPager historyPager;
    private ViewListPagerAdapter pagerAdapter;

    /**
     * Pager pages inflated by setupPager. bindViews and setupBarChart look up the summary and
     * chart views inside them rather than in the fragment layout.
     */
    private ViewGroup frontCard, historyCard;

    private RobotoMediumButton shareButton;

    private CustomPageIndicator pageIndicator;

    /**
     * Range labels written by the worker threads of the week and cycle loaders and read by their
     * posted runnables to build the two-line header.
     */
    private String rangeStartText, rangeEndText;

    /**
     * Which usage column the app list uses for sorting, for zero filtering and for the parent
     * total. The value is also passed to AppListActivity as current_list_filter.
     */
    private static final int FILTER_MODE_TOTAL = 1;
    private static final int FILTER_MODE_BACKGROUND = 2;

    private static final int FILTER_MODE_FOREGROUND = 3;

    /**
     * Values held in periodType and sent to the detail and list activities as date_mode. Day,
     * week, month and cycle each have a show, shift and reload path. Prepaid and custom only
     * reload through loadPrePaidCycle and loadCustomCycle.
     */
    private static final int DATE_MODE_DAY = 1;
    private static final int DATE_MODE_WEEK = 2;
    private static final int DATE_MODE_MONTH = 3;

    private static final int DATE_MODE_CYCLE = 4;
    private static final int DATE_MODE_PREPAID = 5;
    private static final int DATE_MODE_CUSTOM = 6;

    /**
     * Request code for the usage-access settings screen. onActivityResult checks the permission
     * only for this code.
     */
    private static final int ACTIVITY_REQUEST = 1;

    /**
     * Chart history spans in days, each ending at the start of today. The daily chart covers the
     * 30 days before today, the weekly chart 60 days and the monthly chart 90 days.
     */
    private final int DAYS_30 = 30;
    private final int DAYS_60 = 60;
    private final int DAYS_90 = 90;


    /**
     * Current period kind, one of the DATE_MODE_* values. Loaders set it either on their worker
     * thread or in their posted runnable, and the shift, reload and chart-tap handlers branch on
     * it.
     */
    private int periodType = DATE_MODE_DAY;
    private int filterMode = FILTER_MODE_TOTAL;

    /**
     * How many periods back from the current one are shown: 0 is the current day, week, month or
     * cycle and 1 is the one before. shiftBack and the *Prev loaders add 1, shiftForward subtracts
     * 1, and onValueSelected derives it from the tapped bar.
     */
    private int periodOffset = 0;

    /**
     * Index of the highlighted bar among the chart entries, where index 0 is the empty
     * placeholder. showBarChart sets it to the last entry, and each step back or forward moves it
     * by one so it stays paired with periodOffset.
     */
    private int chartIndex = 0;

    /**
     * Arrow bounds, set once in initDateRange. minDate is the first date with logged data and
     * maxDate is the moment the view was set up. Both are also sent to the detail and list
     * activities.
     */
    private Date minDate;
    private Date maxDate;

    /**
     * Bounds of the shown period, from the start of its first day to the end of its last day. They
     * begin as today, which loadAlertView and loadBgAlertView rely on, and loaders replace them
     * before updateDateArrows reads them.
     */
    private Date startDate = DateUtils2.getStartOfDay(new Date());
    private Date endDate = DateUtils2.getEndOfDay(new Date());

    /**
     * Average usage in bytes per chart entry from the last chart build, with the placeholder
     * excluded. It is 0 when that chart had no real entries. updateAverageText compares the shown
     * period against it.
     */
    private long averageUsage;

    /**
     * Set by onRefresh. update reloads on a FlagNotifier report only while this is set, then
     * clears it, so reports that do not follow a pull-to-refresh are ignored.
     */
    private boolean refreshRequested = false;
    /**
     * True until the first dateModeSpinner callback, which is swallowed so the spinner's initial
     * selection does not start a load on top of the one onViewCreated starts.
     */
    private boolean ignoreDateSpinner = true;

    private boolean initialized = true;

    /**
     * Worker threads write these and the posted runnables read them. summaryLogs holds the selected
     * period's summary row in every mode, chartLogs holds the chart history and appLogs holds the
     * app rows. dayLogs and dayAppLogs are used only by the two shift methods.
     */
    List<DailyDataUsageLog> dayLogs = null;
    List<DataUsageLog> dayAppLogs = null;
    List<DailyDataUsageLog> summaryLogs = null;

    List<DailyDataUsageLog> chartLogs = null;
    List<DataUsageLog> appLogs = null;

    List<DataUsageLog> prevAppLogs = null;

    /**
     * Usage in bytes of the period reached by the last shift, copied from currentLog after that
     * period's summary update.
     */
    long selectedUsage = 0;
    /**
     * Set by the shiftForward worker thread only when a branch actually moved the period, and
     * cleared by the posted runnable. While it stays false, the runnable restores only the alpha
     * and visibility and leaves the header, summary and chart unchanged.
     */
    private Boolean shiftPending = false;

    /**
     * Swallows the first budgetSpinner callback, which reports the initial selection rather than a
     * user choice, so the stored budget is not saved again and the service is not restarted on
     * start-up.
     */
    private boolean ignoreBudgetSpinner = true;
    private boolean billCycleSet = false;
    /**
     * Passed as the mode argument to DataUsageTracker.getTopUsage by the prev, alert and
     * bill-cycle loaders. In updateAppList it caps the shown rows at appListLimit - 1, so a value
     * of 4 shows three rows.
     */
    private int appListLimit = 4;
    /**
     * Sentence built by updateAverageText for the last compared period. The consume dialog shows
     * it when consumeView is tapped, and it is empty until the first comparison.
     */
    private String consumeDescription = "";


    /**
     * Empty public constructor. The entry point is read from the arguments Bundle in
     * onViewCreated, not passed here.
     */
    public DataUsageFragment() {

    }

    /**
     * Inflates the layout without attaching it. All view binding waits for onViewCreated, which
     * also inflates the two pager cards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_data, container, false);
    }

    /**
     * Pull-to-refresh only starts MyService and marks the request. The swipe spinner stays on
     * until update sees a FlagNotifier report while refreshRequested is set; update then reloads
     * the current period and turns the spinner off.
     */
    @Override
    public void onRefresh() {
        refreshRequested = true;

        Intent serviceIntent = new Intent(context, MyService.class);
        context.startService(serviceIntent);
        AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "pull_refresh", "click_refresh_data");
    }

    /**
     * Handles the return from the usage-access settings screen opened by the turn-on button. On
     * API 23 and above, if the permission is now granted, it notifies RefreshNotifier. This
     * fragment observes that notifier too, so update rebuilds the app adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case ACTIVITY_REQUEST:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (PermissionUtils.hasUsageStatsPermission(context)) {
                        RefreshNotifier.getInstance().notifyChanged();

                        AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "granted_app_usage_permission");
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Context activity) {
        // Keeps the host as context, which supplies resources, preferences, toasts, intents and
        // system services to nearly every method below; it is set here before onViewCreated first
        // uses it.
        super.onAttach(activity);
        //Get Platform Context (Activity), for Toast or dialog
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Only rows with the app usage item id open the detail screen. The row's log is fetched
        // from the adapter by position and sent with the shown period, so the detail screen opens
        // on the same dates.
        if (itemView.getId() == R.id.adapter_item_app_data_usage) {
            //open detail activity with date(s)
            DataUsageLog item = appAdapter.getLog(position);
            openAppDetail(item.getAppName(), item.getAppId(), periodType, periodOffset, startDate, endDate);
        }

    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Setup order matters. bindHistoryViews finds the pager and indicator that setupPager
        // uses. setupPager inflates frontCard and historyCard, which bindViews and setupBarChart
        // search. setupBarChart creates the chart used by setupChartLeftAxis and setListeners.
        // initDateRange must run before any loader calls updateDateArrows.
        super.onViewCreated(view, savedInstanceState);
        bindHistoryViews(view);
        setupPager(view);
        enablePaging(view);
        bindViews(view);
        setupBudgetSpinner(view);
        setupBarChart(view);
        setupChartLeftAxis();
        setupAppAdapter();
        setupSpinners();
        registerObservers();
        initDateRange();
        setListeners(view);
        Bundle args = getArguments();
        // Entries from notifications carry FROM_IN_APP_NOTIFICATION, and its value picks which
        // period opens first. Any other value falls back to today, the same as having no key.
        if (args.containsKey("FROM_IN_APP_NOTIFICATION")) {
            String which = args.getString("FROM_IN_APP_NOTIFICATION", "Default");

            switch (which) {
                // The report cases reset the offset to 0 and then call a *Prev loader, which adds
                // 1, so the previous month, week or day opens with the chart page in front.
                // setSelection with animate false moves the spinner to the matching item, and
                // position 2 is the third item that setupSpinners adds.
                case "notifi_recev_monthly":
                    periodOffset = 0;
                    filterMode = FILTER_MODE_TOTAL;
                    periodType = DATE_MODE_MONTH;
                    dateModeSpinner.setSelection(2, false);
                    loadMonthlyPrev();
                    historyPager.setCurrentItem(1);
                    break;
                case "notifi_recev_weekly":
                    periodOffset = 0;
                    filterMode = FILTER_MODE_TOTAL;
                    periodType = DATE_MODE_WEEK;
                    dateModeSpinner.setSelection(1, false);
                    loadWeeklyPrev();
                    historyPager.setCurrentItem(1);
                    break;
                case "notifi_recev_daily":
                    periodOffset = 0;
                    filterMode = FILTER_MODE_TOTAL;
                    periodType = DATE_MODE_DAY;
                    dateModeSpinner.setSelection(0, false);
                    loadDailyPrev();
                    historyPager.setCurrentItem(1);
                    break;
                // A background alert opens today like the default entry, then clicks
                // backgroundText so the background-filtered app list opens.
                case "notifi_bkg_recev_alert":
                    loadBgAlertView();
                    break;
                case "notifi_recev_alert":
                    loadAlertView();
                    break;
                // Bill-cycle notices select the third spinner item and load a cycle directly. The
                // forecast key and the fixed-notification key share one loader, which picks the
                // cycle that contains today.
                case "notification_recev_bill_cycle":
                    dateModeSpinner.setSelection(2);
                    loadBillCycleCurrent();
                    break;
                case "notification_recev_bill_cycle_forecast":
                case "fixed_notification_bill_cycle_data_usage":
                    dateModeSpinner.setSelection(2);
                    loadBillCycleForecast();
                    break;
                default:
                    loadAlertView();
                    break;
            }
        } else {
            // With no notification key the fragment opens on today, using the field initialisers
            // of startDate and endDate.
            loadAlertView();
        }


        // Sets the bill-cycle card hint from preferences. onResume and setUserVisibleHint call it
        // again, so the hint follows later changes.
        updateBillCycleHint();

    }

    /**
     * Shows the bill cycle that contains the tapped bar. The bar's x value indexes the list kept
     * as the chart tag, where index 0 is the placeholder, and the log date found there goes to
     * getMonthRangeFrom. The chart, chartIndex and periodOffset are left as onValueSelected set
     * them.
     */
    public void showCycleAtEntry(final Entry e) {
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // The casts assume that the chart tag is the List of DailyDataUsageLog stored by
                // showBarChart or showBarChartWithLabels, and that e.getX() is a whole index into
                // it.
                HashMap<String, Date> range = DateUtils2.getMonthRangeFrom(((DailyDataUsageLog) ((List) usageChart.getTag()).get((int) e.getX())).getLogDate());
                SimpleDateFormat f = new SimpleDateFormat("d MMM");
                rangeStartText = f.format(range.get("start_date"));
                rangeEndText = f.format(range.get("end_date"));
                startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                summaryLogs = queryCycleLogs(range.get("start_date"), range.get("end_date"));
                appLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));


                m.post(new Runnable() {
                    @Override
                    public void run() {
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);

                        dateText.setText(rangeStartText + "\n" + rangeEndText);


                        updateDateArrows();
                        updateBillCycleSummary(summaryLogs);
                        updateAppList(appLogs);

                        // currentLog was set by updateBillCycleSummary just above. averageUsage
                        // still holds the average of the cycle chart that was built earlier.
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_CYCLE);
                    }
                });
            }
        });
        t.start();


    }


    @Override
    public void onValueSelected(final Entry highlightEntry, Highlight h1) {
        // The chart is hidden and shown again around this handling. A tap on x 0, the placeholder
        // bar, only restores the highlight on chartIndex, so the placeholder never stays selected.
        usageChart.setVisibility(View.GONE);
        if (highlightEntry.getX() == 0) {
            usageChart.highlightValue(chartIndex, 0, false);
        } else {
            int index = (int) highlightEntry.getX();
            chartIndex = index;


            // The offset counts back from the last entry. With 31 entries in the tag (the
            // placeholder plus 30 days), a tap on x 28 gives 30 - 28 = 2, two periods before the
            // current one, and a tap on the last bar, x 30, gives 0.
            periodOffset = (int) ((((List) usageChart.getTag()).size() - 1) - highlightEntry.getX());

            // Prepaid and custom modes have no branch here, so a tap in those modes only updates
            // chartIndex and periodOffset.
            if (periodType == DATE_MODE_DAY) {
                showDayAt();
            } else if (periodType == DATE_MODE_WEEK) {
                showWeekAt();
            } else if (periodType == DATE_MODE_MONTH) {
                showMonthAt();
            } else if (periodType == DATE_MODE_CYCLE) {
                showCycleAtEntry(highlightEntry);
            }
        }
        usageChart.setVisibility(View.VISIBLE);

    }


    /**
     * Moves one period towards today. Day, week and month move only while periodOffset is above 0,
     * and the worker thread queries into dayLogs and dayAppLogs. The posted runnable then fills
     * the header, arrows, summary, app list and comparison, and moves the chart highlight one bar
     * right. The list and pager are dimmed to 0.2 alpha while the query runs.
     */
    public void shiftForward() {
        appRecycler.setAlpha(0.2f);
        historyPager.setAlpha(0.2f);

        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        final Handler m = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (periodType == DATE_MODE_DAY && periodOffset > 0) {
                    shiftPending = true;
                    periodOffset--;
                    // subtractDays uses the decremented offset, so going from offset 2 to 1 shows
                    // yesterday.
                    Date headerDate = DateUtils2.subtractDays(new Date(), periodOffset);
                    SimpleDateFormat formatter = new SimpleDateFormat("d MMM");
                    nextDayLabel = formatter.format(headerDate);
                    startDate = DateUtils2.getStartOfDay(headerDate);
                    endDate = DateUtils2.getEndOfDay(headerDate);
                    dayLogs = queryDayLogs(headerDate);
                    dayAppLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(headerDate), DateUtils2.getEndOfDay(headerDate));
                } else if (periodType == DATE_MODE_WEEK && periodOffset > 0) {
                    shiftPending = true;
                    periodOffset--;
                    // getWeekRange takes the offset as a count of weeks back from now. startDate
                    // and endDate are normalised to whole days before the app query.
                    HashMap<String, Date> range = DateUtils2.getWeekRange(new Date(), periodOffset);
                    SimpleDateFormat f = new SimpleDateFormat("d MMM");
                    nextStartLabel = f.format(range.get("start_date"));
                    nextEndLabel = f.format(range.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                    dayLogs = queryWeekLogs(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                    dayAppLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                } else if (periodType == DATE_MODE_MONTH && periodOffset > 0) {
                    shiftPending = true;
                    periodOffset--;
                    // Month labels show month and year, because months from different years can
                    // share the chart.
                    HashMap<String, Date> range = DateUtils2.getMonthRange(new Date(), periodOffset);
                    SimpleDateFormat f = new SimpleDateFormat("MMM yyyy");
                    nextMonthLabel = f.format(range.get("start_date"));
                    startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                    dayLogs = queryMonthLogs(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                    dayAppLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                } else if (periodType == DATE_MODE_CYCLE) {
                    shiftPending = true;
                    periodOffset--;
                    // Cycles have no offset guard here. The next cycle is found from the day after
                    // the shown endDate, because subtractDays with -1 adds one day: an endDate of 14
                    // Mar looks up the cycle starting from 15 Mar. Moving past the latest cycle is
                    // prevented only by nextArrow being disabled in updateDateArrows.
                    HashMap<String, Date> range = DateUtils2.getMonthRangeFrom(DateUtils2.subtractDays(endDate, -1));
                    SimpleDateFormat f = new SimpleDateFormat("d MMM");
                    nextStartLabel = f.format(range.get("start_date"));
                    nextEndLabel = f.format(range.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                    dayLogs = queryCycleLogs(range.get("start_date"), range.get("end_date"));
                    dayAppLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                }
                // The runnable tests periodType together with shiftPending. When no branch moved
                // the period, only the alpha and visibility are restored.
                m.post(new Runnable() {
                    @Override
                    public void run() {

                        appRecycler.setAlpha(1f);
                        historyPager.setAlpha(1f);
                        appRecycler.setVisibility(View.VISIBLE);

                        skeletonView.setVisibility(View.GONE);
                        if (periodType == DATE_MODE_DAY && shiftPending) {
                            shiftPending = false;
                            dateText.setText("" + nextDayLabel);
                            updateDateArrows();
                            // chartIndex moves right with the period, so the highlighted bar stays
                            // paired with periodOffset. Going from offset 2 to 1 moves the
                            // highlight from the third-last bar to the second-last bar.
                            chartIndex = chartIndex + 1;
                            usageChart.highlightValue(chartIndex, 0, false);
                            updateDaySummary(dayLogs);
                            updateAppList(dayAppLogs);
                            // selectedUsage is read after updateDaySummary, so it holds the new
                            // day's usage, or 0 when that day had no summary row.
                            selectedUsage = currentLog.getMobileUsage();
                            updateAverageText(averageUsage, selectedUsage, DATE_MODE_DAY);
                        } else if (periodType == DATE_MODE_WEEK && shiftPending) {
                            shiftPending = false;
                            dateText.setText(nextStartLabel + "\n" + nextEndLabel);
                            updateDateArrows();
                            chartIndex = chartIndex + 1;
                            usageChart.highlightValue(chartIndex, 0, false);
                            updateWeekSummary(dayLogs);
                            updateAppList(dayAppLogs);
                            selectedUsage = currentLog.getMobileUsage();
                            updateAverageText(averageUsage, selectedUsage, DATE_MODE_WEEK);
                        } else if (periodType == DATE_MODE_MONTH && shiftPending) {
                            shiftPending = false;
                            dateText.setText("" + nextMonthLabel);
                            chartIndex = chartIndex + 1;
                            usageChart.highlightValue(chartIndex, 0, false);
                            updateDateArrows();
                            updateMonthSummary(dayLogs);
                            updateAppList(dayAppLogs);
                            selectedUsage = currentLog.getMobileUsage();
                            updateAverageText(averageUsage, selectedUsage, DATE_MODE_MONTH);
                        } else if (periodType == DATE_MODE_CYCLE && shiftPending) {
                            shiftPending = false;
                            dateText.setText(nextStartLabel + "\n" + nextEndLabel);
                            updateDateArrows();
                            chartIndex = chartIndex + 1;
                            usageChart.highlightValue(chartIndex, 0, false);
                            updateBillCycleSummary(dayLogs);
                            updateAppList(dayAppLogs);
                            selectedUsage = currentLog.getMobileUsage();
                            updateAverageText(averageUsage, selectedUsage, DATE_MODE_CYCLE);
                        }
                    }
                });
            }
        });
        t.start();

    }


    private void openAppDetail(String appName, String id, int periodType, int periodOffset, Date startDate, Date endDate) {

        // Sends the period and both arrow bounds so the detail screen can show, and step through,
        // the same dates. The Date extras travel as Serializable values, and type is 1 from this
        // fragment, as in openAppList.
        Intent intent = new Intent(context, NewAppUsageDetailActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("app_id", id);
        intent.putExtra("date_mode", periodType);
        intent.putExtra("date_pos", periodOffset);
        intent.putExtra("start_date", startDate);
        intent.putExtra("end_date", endDate);
        intent.putExtra("min_date", minDate);
        intent.putExtra("max_date", maxDate);
        intent.putExtra("app_name", appName);
        startActivity(intent);
    }

    private void updateAverageText(long avg, long actual, int type) {
        // Compares actual with avg as a signed percentage, per = (actual - avg) / avg * 100. With
        // avg 100 MB and actual 150 MB, per is 50 and the badge shows 50% with an up arrow. With
        // actual 25 MB, per is -75 and the badge shows 75% with a down arrow.
        float avgDaily = AppUtils.bytesToMegabytes(avg);
        float currentDaily = AppUtils.bytesToMegabytes(actual);
        long diff = (actual - avg);
        // The division is done in double, so avg 0 gives an infinite or NaN value rather than an
        // exception. Those cases end in the final else branch because avg is not above 0.
        double per = ((double) diff / avg) * 100.0;
        double percentage = Math.abs(per);

        // The dialog sentence is built for the four chart modes whatever the result. A per of
        // exactly 0 picks the is_down string, figures are printed in MB with two decimals, and the
        // percentage is cut to a whole number, so 12.8 becomes 12.
        if (type == DATE_MODE_DAY) {
            averageDescText.setText(R.string.from_daily_avg);
            consumeDescription = context.getResources().getString(R.string.your_usage_today) + " (" + String.format("%.2f", currentDaily) + "MB) " + ((per > 0) ? context.getResources().getString(R.string.is_up) : context.getResources().getString(R.string.is_down)) + " " + (int) percentage + " % " + context.getResources().getString(R.string.from_your_average) + " " + context.getResources().getString(R.string.daily_usage) + " (" + String.format("%.2f", avgDaily) + "MB).";
        } else if (type == DATE_MODE_WEEK) {
            averageDescText.setText(R.string.from_weekly_avg);
            consumeDescription = context.getResources().getString(R.string.your_usage_in_week) + " (" + String.format(" % .2f", currentDaily) + " MB) " + ((per > 0) ? context.getResources().getString(R.string.is_up) : context.getResources().getString(R.string.is_down)) + " " + (int) percentage + " % " + context.getResources().getString(R.string.from_your_average) + " " + context.getResources().getString(R.string.weekly_usage) + " (" + String.format("%.2f", avgDaily) + "MB).";
        } else if (type == DATE_MODE_MONTH) {
            averageDescText.setText(R.string.from_monthly_avg);
            consumeDescription = context.getResources().getString(R.string.your_usage_in_month) + " (" + String.format("%.2f", currentDaily) + "MB) " + ((per > 0) ? context.getResources().getString(R.string.is_up) : context.getResources().getString(R.string.is_down)) + " " + (int) percentage + " % " + context.getResources().getString(R.string.from_your_average) + " " + context.getResources().getString(R.string.monthly_usage) + " (" + String.format("%.2f", avgDaily) + "MB).";
        } else if (type == DATE_MODE_CYCLE) {
            // Bill cycles reuse the monthly average description for the badge caption.
            averageDescText.setText(R.string.from_monthly_avg);
            consumeDescription = context.getResources().getString(R.string.your_usage_in_bill_cycle) + " (" + String.format("%.2f", currentDaily) + "MB) " + ((per > 0) ? context.getResources().getString(R.string.is_up) : context.getResources().getString(R.string.is_down)) + " " + (int) percentage + " % " + context.getResources().getString(R.string.from_your_average) + " " + context.getResources().getString(R.string.bill_cycle_usage) + " (" + String.format("%.2f", avgDaily) + "MB).";
        }

        // Only a positive average with a real difference shows the badge. At 1000 percent or more
        // the text is capped: avg 10 MB and actual 120 MB give 1100, which is shown as >1000%.
        if (diff > 0 && avg > 0) {
            if (percentage < 1000.0) {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeView.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                averageText.setText((int) percentage + "%");
            } else {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                consumeView.setVisibility(View.VISIBLE);
                averageText.setText(">1000%");
            }
        } else if (diff < 0 && avg > 0) {
            if (percentage > -1000.0) {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeView.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                averageText.setText((int) percentage + "%");
            } else {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeView.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                averageText.setText("<1000%");
            }
        } else {
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            averageText.setText("");
            averageDescText.setText("");
        }
    }

    public void showDailyView() {

        // Switches to today in daily mode and rebuilds the chart from the 30 days before the start
        // of today. periodType is set on the worker thread, and the spinner handler that calls
        // this method has already reset periodOffset to 0.
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);


        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                periodType = DATE_MODE_DAY;
                Date headerDate = DateUtils2.subtractDays(new Date(), 0);
                SimpleDateFormat formatter = new SimpleDateFormat("d MMM");
                final String label = formatter.format(headerDate);
                startDate = DateUtils2.getStartOfDay(headerDate);
                endDate = DateUtils2.getEndOfDay(headerDate);
                summaryLogs = queryDayLogs(headerDate);
                appLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(headerDate), DateUtils2.getEndOfDay(headerDate));
                chartLogs = queryPeriodLogs(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), DAYS_30), DateUtils2.getStartOfToday(), TimePeriod.DAILY);

                m.post(new Runnable() {
                    @Override
                    public void run() {
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        dateText.setText("" + label);
                        updateDateArrows();
                        // resetChart clears the old chart before the new data arrives. The summary
                        // runs before the app list and comparison because both read currentLog,
                        // and the chart runs before updateAverageText because building it sets
                        // averageUsage.
                        resetChart();
                        updateDaySummary(summaryLogs);
                        updateAppList(appLogs);
                        showBarChart(chartLogs, TimePeriod.DAILY);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_DAY);

                    }
                });
            }
        });
        t.start();

    }

    public void showWeeklyView() {
        // Switches to the current week, with a WEEKLY chart over the 60 days before the start of
        // today. The app query uses startDate and endDate after they have been normalised to whole
        // days.
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                periodType = DATE_MODE_WEEK;
                HashMap<String, Date> range = DateUtils2.getWeekRange(new Date(), 0);
                SimpleDateFormat f = new SimpleDateFormat("d MMM");
                rangeStartText = f.format(range.get("start_date"));
                rangeEndText = f.format(range.get("end_date"));
                startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                // The week summary query takes the raw range dates, while the app query below
                // takes the normalised ones.
                summaryLogs = queryWeekLogs(range.get("start_date"), range.get("end_date"));
                appLogs = queryAppUsageForRange(startDate, endDate);
                chartLogs = queryPeriodLogs(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), DAYS_60), DateUtils2.getStartOfToday(), TimePeriod.WEEKLY);

                m.post(new Runnable() {
                    @Override
                    public void run() {
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        dateText.setText(rangeStartText + "\n" + rangeEndText);
                        updateDateArrows();
                        resetChart();
                        updateWeekSummary(summaryLogs);
                        updateAppList(appLogs);
                        showBarChart(chartLogs, TimePeriod.WEEKLY);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_WEEK);

                    }
                });
            }
        });

        t.start();


    }

    public void showMonthlyView() {

        // Switches to the current month, with a MONTHLY chart over the 90 days before the start of
        // today. The header is the month and year of the range start.
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                periodType = DATE_MODE_MONTH;
                HashMap<String, Date> range = DateUtils2.getMonthRange(new Date(), 0);
                SimpleDateFormat f = new SimpleDateFormat("MMM yyyy");
                final String label = f.format(range.get("start_date"));
                startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                summaryLogs = queryMonthLogs(range.get("start_date"), range.get("end_date"));
                // This app query takes the raw range dates, not the day-normalised startDate and
                // endDate.
                appLogs = queryAppUsageForRange(range.get("start_date"), range.get("end_date"));
                chartLogs = queryPeriodLogs(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), DAYS_90), DateUtils2.getStartOfToday(), TimePeriod.MONTHLY);


                m.post(new Runnable() {
                    @Override
                    public void run() {
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        dateText.setText("" + label);
                        updateDateArrows();
                        resetChart();
                        updateMonthSummary(summaryLogs);
                        updateAppList(appLogs);
                        showBarChart(chartLogs, TimePeriod.MONTHLY);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_MONTH);
                    }
                });
            }
        });
        t.start();


    }

    public void showBillCycleView() {

        // Opens the bill cycle that contains today. The stored start day becomes a date in the
        // current month through getDateOfMonth. Unlike the other show*View methods, periodType is
        // set at once on the calling thread.
        periodType = DATE_MODE_CYCLE;
        final Date cycleStartDate = DateUtils2.getDateOfMonth(PreferenceUtils.getInt(context, "bill_cycle_start_day"));
        // If the start day is still ahead this month, the range comes from getPreviousMonthRange
        // of it; otherwise it comes from getMonthRangeFrom. With a start day of 20 and today the
        // 10th, the first branch runs; with today the 25th, the second branch runs.
        if (DateUtils2.getStartOfDay(cycleStartDate).after(DateUtils2.getStartOfDay(new Date()))) {
            final Handler m = new Handler();
            appRecycler.setVisibility(View.GONE);
            skeletonView.setVisibility(View.VISIBLE);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Date> range = DateUtils2.getPreviousMonthRange(DateUtils2.getStartOfDay(cycleStartDate));
                    SimpleDateFormat f = new SimpleDateFormat("d MMM");
                    rangeStartText = f.format(range.get("start_date"));
                    rangeEndText = f.format(range.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                    summaryLogs = queryCycleLogs(range.get("start_date"), range.get("end_date"));
                    appLogs = queryAppUsageForRange(range.get("start_date"), range.get("end_date"));
                    // The cycle chart runs from three months before the cycle start to the cycle
                    // end, so it holds the current cycle and the ones before it.
                    chartLogs = queryPeriodLogs(DateUtils2.subtractMonths(range.get("start_date"), 3), range.get("end_date"), TimePeriod.CYCLE);
                    m.post(new Runnable() {
                        @Override
                        public void run() {
                            appRecycler.setVisibility(View.VISIBLE);
                            skeletonView.setVisibility(View.GONE);
                            dateText.setText(rangeStartText + "\n" + rangeEndText);
                            updateDateArrows();
                            resetChart();
                            updateBillCycleSummary(summaryLogs);
                            updateAppList(appLogs);
                            showBarChart(chartLogs, TimePeriod.CYCLE);
                            updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_CYCLE);
                        }
                    });

                }
            });
            t.start();


        } else if (DateUtils2.getStartOfDay(cycleStartDate).before(DateUtils2.getStartOfDay(new Date()))) {
            final Handler m = new Handler();
            appRecycler.setVisibility(View.GONE);
            skeletonView.setVisibility(View.VISIBLE);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Date> range = DateUtils2.getMonthRangeFrom(DateUtils2.getStartOfDay(cycleStartDate));
                    SimpleDateFormat f = new SimpleDateFormat("d MMM");
                    rangeStartText = f.format(range.get("start_date"));
                    rangeEndText = f.format(range.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                    summaryLogs = queryCycleLogs(range.get("start_date"), range.get("end_date"));
                    appLogs = queryAppUsageForRange(range.get("start_date"), range.get("end_date"));
                    chartLogs = queryPeriodLogs(DateUtils2.subtractMonths(range.get("start_date"), 3), range.get("end_date"), TimePeriod.CYCLE);
                    m.post(new Runnable() {
                        @Override
                        public void run() {
                            appRecycler.setVisibility(View.VISIBLE);
                            skeletonView.setVisibility(View.GONE);
                            dateText.setText(rangeStartText + "\n" + rangeEndText);
                            updateDateArrows();
                            resetChart();
                            updateBillCycleSummary(summaryLogs);
                            updateAppList(appLogs);
                            showBarChart(chartLogs, TimePeriod.CYCLE);
                            updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_CYCLE);
                        }
                    });

                }
            });
            t.start();


        } else {
            // Reached only when the start day is today. It does the same as the branch above.
            final Handler m = new Handler();
            appRecycler.setVisibility(View.GONE);
            skeletonView.setVisibility(View.VISIBLE);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Date> range = DateUtils2.getMonthRangeFrom(DateUtils2.getStartOfDay(cycleStartDate));
                    SimpleDateFormat f = new SimpleDateFormat("d MMM");
                    rangeStartText = f.format(range.get("start_date"));
                    rangeEndText = f.format(range.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                    summaryLogs = queryCycleLogs(range.get("start_date"), range.get("end_date"));
                    appLogs = queryAppUsageForRange(range.get("start_date"), range.get("end_date"));
                    chartLogs = queryPeriodLogs(DateUtils2.subtractMonths(range.get("start_date"), 3), range.get("end_date"), TimePeriod.CYCLE);
                    m.post(new Runnable() {
                        @Override
                        public void run() {
                            appRecycler.setVisibility(View.VISIBLE);
                            skeletonView.setVisibility(View.GONE);
                            dateText.setText(rangeStartText + "\n" + rangeEndText);
                            updateDateArrows();
                            resetChart();
                            updateBillCycleSummary(summaryLogs);
                            updateAppList(appLogs);
                            showBarChart(chartLogs, TimePeriod.CYCLE);
                            updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_CYCLE);

                        }
                    });

                }
            });

            t.start();

        }

    }

    public void showDayAt() {
        // Loads the day periodOffset days before now for a chart tap, without rebuilding the
        // chart. onValueSelected has already set periodOffset and chartIndex.
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Date headerDate = DateUtils2.subtractDays(new Date(), (periodOffset));
                SimpleDateFormat formatter = new SimpleDateFormat("d MMM");
                final String label = formatter.format(headerDate);
                startDate = DateUtils2.getStartOfDay(headerDate);
                endDate = DateUtils2.getEndOfDay(headerDate);
                summaryLogs = queryDayLogs(headerDate);
                appLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(headerDate), DateUtils2.getEndOfDay(headerDate));

                m.post(new Runnable() {
                    @Override
                    public void run() {
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        dateText.setText("" + label);
                        updateDateArrows();
                        // averageUsage still comes from the chart that was last built, so the
                        // tapped day is compared with that chart's average.
                        updateDaySummary(summaryLogs);
                        updateAppList(appLogs);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_DAY);
                    }
                });
            }
        });
        t.start();

    }

    public void showWeekAt() {

        // The worker thread here only posts back a visibility reset and an arrow update. The week
        // range, header, summary, app list and comparison are all worked out on the calling thread
        // right after t.start(), so both queries run on that thread.
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {


                m.post(new Runnable() {
                    @Override
                    public void run() {
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        updateDateArrows();
                    }
                });
            }
        });

        t.start();

        // The range comes from periodOffset, which onValueSelected set from the tapped bar before
        // calling this method.
        HashMap<String, Date> range = DateUtils2.getWeekRange(new Date(), periodOffset);
        SimpleDateFormat f = new SimpleDateFormat("d MMM");
        String label = f.format(range.get("start_date"));
        String label2 = f.format(range.get("end_date"));
        startDate = DateUtils2.getStartOfDay(range.get("start_date"));
        endDate = DateUtils2.getEndOfDay(range.get("end_date"));

        dateText.setText(label + "\n" + label2);
        updateDateArrows();
        updateWeekSummary(queryWeekLogs(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date"))));
        updateAppList(queryAppUsageForRange(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date"))));
        // currentLog was set by updateWeekSummary on the line above, so the comparison uses the
        // tapped week.
        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_WEEK);


    }

    public void showMonthAt() {

        // Loads the month periodOffset months before now for a chart tap, without rebuilding the
        // chart.
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Date> range = DateUtils2.getMonthRange(new Date(), periodOffset);
                SimpleDateFormat f = new SimpleDateFormat("MMM yyyy");
                final String label = f.format(range.get("start_date"));
                startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                summaryLogs = queryMonthLogs(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                appLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));

                m.post(new Runnable() {
                    @Override
                    public void run() {
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        dateText.setText("" + label);
                        updateDateArrows();
                        updateMonthSummary(summaryLogs);
                        updateAppList(appLogs);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_MONTH);
                    }
                });
            }
        });
        t.start();


    }

    public void reloadDaily() {


        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Date headerDate = DateUtils2.subtractDays(new Date(), periodOffset);
                SimpleDateFormat formatter = new SimpleDateFormat("d MMM");
                final String label = formatter.format(headerDate);
                startDate = DateUtils2.getStartOfDay(headerDate);
                endDate = DateUtils2.getEndOfDay(headerDate);
                summaryLogs = queryDayLogs(headerDate);
                appLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(headerDate), DateUtils2.getEndOfDay(headerDate));
                // The chart still covers the 30 days before today, whichever day is shown, so the
                // bar that chartIndex points to lines up with the offset as before.
                chartLogs = queryPeriodLogs(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), DAYS_30), DateUtils2.getStartOfToday(), TimePeriod.DAILY);

                m.post(new Runnable() {
                    @Override
                    public void run() {
                        dateText.setText("" + label);
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        updateDateArrows();
                        updateDaySummary(summaryLogs);
                        updateAppList(appLogs);
                        showBarChartWithLabels(chartLogs, TimePeriod.DAILY);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_DAY);
                    }
                });
            }
        });
        t.start();


    }

    public void reloadWeekly() {
        // Refreshes the week at the current periodOffset, keeping the highlight and rebuilding the
        // 60-day weekly chart.
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Date> range = DateUtils2.getWeekRange(new Date(), periodOffset);
                SimpleDateFormat f = new SimpleDateFormat("d MMM");
                rangeStartText = f.format(range.get("start_date"));
                rangeEndText = f.format(range.get("end_date"));
                startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                summaryLogs = queryWeekLogs(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                appLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                chartLogs = queryPeriodLogs(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), DAYS_60), DateUtils2.getStartOfToday(), TimePeriod.WEEKLY);
                m.post(new Runnable() {
                    @Override
                    public void run() {
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        updateDateArrows();
                        dateText.setText(rangeStartText + "\n" + rangeEndText);
                        updateWeekSummary(summaryLogs);
                        updateAppList(appLogs);
                        showBarChartWithLabels(chartLogs, TimePeriod.WEEKLY);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_WEEK);
                    }
                });
            }
        });
        t.start();


    }

    public void reloadMonthly() {
        // Refreshes the month at the current periodOffset, keeping the highlight and rebuilding
        // the 90-day monthly chart.
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                HashMap<String, Date> range = DateUtils2.getMonthRange(new Date(), periodOffset);
                SimpleDateFormat f = new SimpleDateFormat("MMM yyyy");
                final String headerDate = f.format(range.get("start_date"));
                startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                summaryLogs = queryMonthLogs(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                appLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));


                chartLogs = queryPeriodLogs(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), DAYS_90), DateUtils2.getStartOfToday(), TimePeriod.MONTHLY);


                m.post(new Runnable() {
                    @Override
                    public void run() {
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        dateText.setText("" + headerDate);
                        updateDateArrows();
                        updateMonthSummary(summaryLogs);
                        updateAppList(appLogs);
                        showBarChartWithLabels(chartLogs, TimePeriod.MONTHLY);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_MONTH);
                    }
                });
            }
        });
        t.start();


    }

    public void reloadBillCycle() {
        // Refreshes the cycle from the startDate and endDate already shown, so a refresh keeps
        // whichever cycle the user stepped to. The chart spans from three months before that start
        // to its end.
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat f = new SimpleDateFormat("d MMM");
                rangeStartText = f.format(startDate);
                rangeEndText = f.format(endDate);
                startDate = DateUtils2.getStartOfDay(startDate);
                endDate = DateUtils2.getEndOfDay(endDate);
                summaryLogs = queryCycleLogs(startDate, endDate);
                appLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));

                chartLogs = queryPeriodLogs(DateUtils2.subtractMonths(startDate, 3), endDate, TimePeriod.CYCLE);


                m.post(new Runnable() {
                    @Override
                    public void run() {
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        updateDateArrows();
                        dateText.setText(rangeStartText + "\n" + rangeEndText);
                        updateBillCycleSummary(summaryLogs);
                        updateAppList(appLogs);
                        showBarChartWithLabels(chartLogs, TimePeriod.CYCLE);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_CYCLE);
                    }
                });
            }
        });
        t.start();


    }


    private void loadWeeklyPrev() {
        // Opens the week before the current one by raising periodOffset from 0 to 1 on the worker
        // thread. Rebuilding the chart sets chartIndex to the newest bar, and chartIndex - 1 then
        // highlights the bar before it, matching offset 1: with 10 entries the highlight goes from
        // 9 to 8.
        loadingBar.setVisibility(View.VISIBLE);
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                periodOffset += 1;
                HashMap<String, Date> range = DateUtils2.getWeekRange(new Date(), periodOffset);
                SimpleDateFormat f = new SimpleDateFormat("d MMM");
                rangeStartText = f.format(range.get("start_date"));
                rangeEndText = f.format(range.get("end_date"));
                startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                summaryLogs = queryWeekLogs(range.get("start_date"), range.get("end_date"));
                // App rows come from getTopUsage, with appListLimit as its mode argument, instead
                // of from the full sorted list.
                appLogs = queryAppUsageWithMode(range.get("start_date"), range.get("end_date"), appListLimit);
                chartLogs = queryPeriodLogs(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), DAYS_60), DateUtils2.getStartOfToday(), TimePeriod.WEEKLY);


                m.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        dateText.setText(rangeStartText + "\n" + rangeEndText);
                        updateDateArrows();
                        updateWeekSummary(summaryLogs);
                        updateAppList(appLogs);
                        showBarChart(chartLogs, TimePeriod.WEEKLY);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_WEEK);
                        usageChart.invalidate();

                        chartIndex = chartIndex - 1;
                        usageChart.highlightValue(chartIndex, 0, false);
                    }
                });
            }
        });

        t.start();


    }

    private void loadMonthlyPrev() {
        // Opens the month before the current one. periodOffset becomes 1, and the highlight steps
        // back one bar from the newest, as in loadWeeklyPrev.
        loadingBar.setVisibility(View.VISIBLE);
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        final Handler m = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                periodOffset += 1;
                HashMap<String, Date> range = DateUtils2.getMonthRange(new Date(), periodOffset);
                SimpleDateFormat f = new SimpleDateFormat("MMM yyyy");
                final String label = f.format(range.get("start_date"));

                startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                summaryLogs = queryMonthLogs(range.get("start_date"), range.get("end_date"));
                appLogs = queryAppUsageWithMode(startDate, endDate, appListLimit);
                chartLogs = queryPeriodLogs(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), DAYS_90), DateUtils2.getStartOfToday(), TimePeriod.MONTHLY);


                m.post(new Runnable() {
                    @Override
                    public void run() {

                        loadingBar.setVisibility(View.GONE);
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        updateDateArrows();
                        dateText.setText("" + label);
                        updateMonthSummary(summaryLogs);
                        updateAppList(appLogs);
                        showBarChart(chartLogs, TimePeriod.MONTHLY);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_MONTH);
                        usageChart.invalidate();

                        chartIndex = chartIndex - 1;
                        usageChart.highlightValue(chartIndex, 0, false);
                    }
                });
            }
        });

        t.start();


    }

    private void loadDailyPrev() {
        // Opens the day before today. The lists are kept in final locals rather than in the shared
        // fields, so later writes to those fields cannot change what this runnable shows.
        loadingBar.setVisibility(View.VISIBLE);
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        final Handler m = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                periodOffset += 1;
                Date range = DateUtils2.subtractDays(new Date(), periodOffset);
                SimpleDateFormat f = new SimpleDateFormat("d MMM");
                prevDayLabel = f.format(range);
                startDate = DateUtils2.getStartOfDay(range);
                final List<DailyDataUsageLog> dayList = queryDayLogs(startDate);
                final List<DataUsageLog> appList = queryAppUsageWithMode(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(startDate), appListLimit);
                // endDate still holds its old value here because it is replaced on the next line.
                // On the first load it is the end of today from the field initialiser, so the
                // chart runs from 30 days before the shown day to today.
                final List<DailyDataUsageLog> chartList = queryPeriodLogs(DateUtils2.subtractDays(startDate, DAYS_30), endDate, TimePeriod.DAILY);
                endDate = DateUtils2.getEndOfDay(range);

                m.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        dateText.setText("" + prevDayLabel);
                        updateDateArrows();
                        updateDaySummary(dayList);
                        updateAppList(appList);
                        showBarChart(chartList, TimePeriod.DAILY);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_DAY);
                        usageChart.invalidate();
                        chartIndex = chartIndex - 1;
                        usageChart.highlightValue(chartIndex, 0, false);
                    }
                });
            }
        });

        t.start();


    }

    private void loadAlertView() {
        // Default entry: today in daily mode, using the start and end of today from the field
        // initialisers. The header keeps the label that bindViews set.
        loadingBar.setVisibility(View.VISIBLE);
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        final Handler m = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // queryDayLogs takes the start of endDate's day, and the chart covers the 30 days
                // before startDate up to startDate.
                final List<DailyDataUsageLog> dayList = queryDayLogs(endDate);
                final List<DataUsageLog> appList = queryAppUsageWithMode(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate), appListLimit);
                final List<DailyDataUsageLog> chartList = queryPeriodLogs(DateUtils2.subtractDays(startDate, DAYS_30), startDate, TimePeriod.DAILY);
                m.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        updateDateArrows();
                        updateDaySummary(dayList);
                        updateAppList(appList);
                        showBarChart(chartList, TimePeriod.DAILY);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_DAY);
                        usageChart.invalidate();

                    }
                });
            }
        });

        t.start();

    }

    private void loadBgAlertView() {
        // Same as loadAlertView. In addition, it clicks backgroundText in code, which onClick
        // turns into opening AppListActivity with FILTER_MODE_BACKGROUND.
        loadingBar.setVisibility(View.VISIBLE);
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        final Handler m = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<DailyDataUsageLog> dayList = queryDayLogs(endDate);
                final List<DataUsageLog> appList = queryAppUsageWithMode(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate), appListLimit);
                final List<DailyDataUsageLog> chartList = queryPeriodLogs(DateUtils2.subtractDays(startDate, DAYS_30), startDate, TimePeriod.DAILY);
                m.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        updateDateArrows();
                        updateDaySummary(dayList);
                        updateAppList(appList);
                        showBarChart(chartList, TimePeriod.DAILY);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_DAY);
                        backgroundText.performClick();


                    }
                });
            }
        });

        t.start();

    }

    private void loadPrePaidCycle() {
        // Loads the prepaid plan period, whose start and end times are stored in preferences as
        // epoch milliseconds. No chart is built, and showNoDataState hides the chart and disables
        // both arrows. averageUsage and the comparison badge are not updated here.
        loadingBar.setVisibility(View.VISIBLE);
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        final Handler m = new Handler();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                periodType = DATE_MODE_PREPAID;
                Date start = new Date();
                Date end = new Date();
                start.setTime(PreferenceUtils.getLong(context,
                        "pre_paid_plan_start_time"));
                end.setTime(PreferenceUtils.getLong(context,
                        "pre_paid_plan_end_time"));
                startDate = start;
                endDate = end;
                SimpleDateFormat f = new SimpleDateFormat("d MMM");
                rangeStartText = f.format(startDate);
                rangeEndText = f.format(endDate);
                // Custom logs and app rows are queried for the whole days that cover the stored
                // times. The header joins the two dates with a hyphen on one line.
                final List<DailyDataUsageLog> cycleLogs = queryCustomLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));
                final List<DataUsageLog> cycleAppLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));

                m.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        dateText.setText(rangeStartText + "-" + rangeEndText);
                        showNoDataState();
                        updateDaySummary(cycleLogs);
                        updateAppList(cycleAppLogs);
                    }
                });
            }
        });
        t.start();

    }

    private void loadCustomCycle() {
        // Loads a custom plan period. The start time comes from preferences and the end is derived
        // from the stored duration. Like the prepaid loader, it hides the chart and disables both
        // arrows.
        loadingBar.setVisibility(View.VISIBLE);
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        final Handler m = new Handler();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                periodType = DATE_MODE_CUSTOM;
                Date start = new Date();
                Date end = new Date();
                start.setTime(PreferenceUtils.getLong(context,
                        "custom_cycle_start_date"));
                // The end date is start plus (duration - 1) days, because subtractDays with a
                // negative count adds days. A 30-day duration starting 1 Mar ends 30 Mar, keeping
                // start's time of day.
                end.setTime(DateUtils2.subtractDays(start, (PreferenceUtils.getInt(context,
                        "custom_cycle_duration", 0) - 1) * -1).getTime());
                startDate = start;
                endDate = end;
                SimpleDateFormat f = new SimpleDateFormat("d MMM");
                rangeStartText = f.format(startDate);
                rangeEndText = f.format(endDate);
                // startDate and endDate keep the stored time of day, and only the queries are
                // widened to whole days.
                final List<DailyDataUsageLog> cycleLogs = queryCustomLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));
                final List<DataUsageLog> cycleAppLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));

                m.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        dateText.setText(rangeStartText + "-" + rangeEndText);
                        showNoDataState();
                        updateDaySummary(cycleLogs);
                        updateAppList(cycleAppLogs);
                    }
                });
            }
        });
        t.start();

    }

    private void loadBillCycleCurrent() {
        // Opens the cycle given by getPreviousMonthRange of this month's start day, whether or not
        // that day has passed. The worker thread only posts, so the preference reads, queries and
        // view updates all run on the thread that made the Handler. The highlight then steps back
        // one bar from the newest.
        loadingBar.setVisibility(View.VISIBLE);
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                m.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        periodType = DATE_MODE_CYCLE;
                        Date cycleStartDate = DateUtils2.getDateOfMonth(PreferenceUtils.getInt(context, "bill_cycle_start_day"));
                        HashMap<String, Date> cur = DateUtils2.getPreviousMonthRange(DateUtils2.getStartOfDay(cycleStartDate));
                        HashMap<String, Date> prev = DateUtils2.getMonthRangeFrom(DateUtils2.getStartOfDay(cycleStartDate));
                        SimpleDateFormat f = new SimpleDateFormat("d MMM");
                        String startLabel = f.format(cur.get("start_date"));
                        String endLabel = f.format(cur.get("end_date"));
                        startDate = DateUtils2.getStartOfDay(cur.get("start_date"));
                        endDate = DateUtils2.getEndOfDay(cur.get("end_date"));
                        dateText.setText(startLabel + "\n" + endLabel);
                        updateDateArrows();
                        updateBillCycleSummary(queryCycleLogs(startDate, endDate));
                        updateAppList(queryAppUsageWithMode(startDate, endDate, appListLimit));
                        // This chart runs from three months before the cur start to the end of the
                        // prev range from getMonthRangeFrom, so it can reach past endDate.
                        showBarChart(queryPeriodLogs(DateUtils2.subtractMonths(cur.get("start_date"), 3), prev.get("end_date"), TimePeriod.CYCLE), TimePeriod.CYCLE);
                        updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_CYCLE);
                        usageChart.invalidate();

                        chartIndex = chartIndex - 1;
                        usageChart.highlightValue(chartIndex, 0, false);
                    }
                });
            }
        });
        t.start();


    }

    private void loadBillCycleForecast() {
        // Picks the same cycle as showBillCycleView, the one that contains today, but all the work
        // happens inside the posted runnable on the Handler's thread. The highlight stays on the
        // newest bar, as set by showBarChart.
        loadingBar.setVisibility(View.VISIBLE);
        final Handler m = new Handler();
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                m.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        appRecycler.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                        periodType = DATE_MODE_CYCLE;
                        HashMap<String, Date> cur;
                        Date cycleStartDate = DateUtils2.getDateOfMonth(PreferenceUtils.getInt(context, "bill_cycle_start_day"));
                        if (DateUtils2.getStartOfDay(cycleStartDate).after(DateUtils2.getStartOfDay(new Date()))) {
                            cur = DateUtils2.getPreviousMonthRange(DateUtils2.getStartOfDay(cycleStartDate));
                            SimpleDateFormat f = new SimpleDateFormat("d MMM");
                            String startLabel = f.format(cur.get("start_date"));
                            String endLabel = f.format(cur.get("end_date"));

                            startDate = DateUtils2.getStartOfDay(cur.get("start_date"));
                            endDate = DateUtils2.getEndOfDay(cur.get("end_date"));
                            dateText.setText(startLabel + "\n" + endLabel);
                            updateDateArrows();
                            updateBillCycleSummary(queryCycleLogs(cur.get("start_date"), cur.get("end_date")));
                            updateAppList(queryAppUsageWithMode(cur.get("start_date"), cur.get("end_date"), appListLimit));
                            showBarChart(queryPeriodLogs(DateUtils2.subtractMonths(cur.get("start_date"), 3), cur.get("end_date"), TimePeriod.CYCLE), TimePeriod.CYCLE);
                            updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_CYCLE);
                        } else if (DateUtils2.getStartOfDay(cycleStartDate).before(DateUtils2.getStartOfDay(new Date()))) {
                            cur = DateUtils2.getMonthRangeFrom(DateUtils2.getStartOfDay(cycleStartDate));
                            SimpleDateFormat f = new SimpleDateFormat("d MMM");
                            String startLabel = f.format(cur.get("start_date"));
                            String endLabel = f.format(cur.get("end_date"));
                            startDate = DateUtils2.getStartOfDay(cur.get("start_date"));
                            endDate = DateUtils2.getEndOfDay(cur.get("end_date"));
                            dateText.setText(startLabel + "\n" + endLabel);
                            updateDateArrows();
                            updateBillCycleSummary(queryCycleLogs(cur.get("start_date"), cur.get("end_date")));
                            updateAppList(queryAppUsageWithMode(cur.get("start_date"), cur.get("end_date"), appListLimit));
                            showBarChart(queryPeriodLogs(DateUtils2.subtractMonths(cur.get("start_date"), 3), cur.get("end_date"), TimePeriod.CYCLE), TimePeriod.CYCLE);
                            updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_CYCLE);
                        } else {
                            cur = DateUtils2.getMonthRangeFrom(DateUtils2.getStartOfDay(cycleStartDate));
                            SimpleDateFormat f = new SimpleDateFormat("d MMM");
                            String startLabel = f.format(cur.get("start_date"));
                            String endLabel = f.format(cur.get("end_date"));
                            startDate = DateUtils2.getStartOfDay(cur.get("start_date"));
                            endDate = DateUtils2.getEndOfDay(cur.get("end_date"));
                            dateText.setText(startLabel + "\n" + endLabel);
                            updateDateArrows();
                            updateBillCycleSummary(queryCycleLogs(cur.get("start_date"), cur.get("end_date")));
                            updateAppList(queryAppUsageWithMode(cur.get("start_date"), cur.get("end_date"), appListLimit));
                            showBarChart(queryPeriodLogs(DateUtils2.subtractMonths(cur.get("start_date"), 3), cur.get("end_date"), TimePeriod.CYCLE), TimePeriod.CYCLE);
                            updateAverageText(averageUsage, currentLog.getMobileUsage(), DATE_MODE_CYCLE);
                        }
                    }
                });
            }
        });
        t.start();

    }


    public void shiftBack() {
        // Moves one period away from today. Stepping back is limited only by prevArrow, which
        // updateDateArrows disables once startDate reaches minDate. Day, week and month recompute
        // their range from now and the new periodOffset. The posted runnable moves the chart
        // highlight one bar left.
        historyPager.setAlpha(0.2f);
        appRecycler.setAlpha(0.2f);
        appRecycler.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);

        final Handler m = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (periodType == DATE_MODE_DAY) {
                    periodOffset += 1;
                    Date headerDate = DateUtils2.subtractDays(new Date(), periodOffset);
                    SimpleDateFormat formatter = new SimpleDateFormat("d MMM");
                    prevDayLabel = formatter.format(headerDate);
                    startDate = DateUtils2.getStartOfDay(headerDate);
                    endDate = DateUtils2.getEndOfDay(headerDate);
                    dayLogs = queryDayLogs(headerDate);
                    dayAppLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(headerDate), DateUtils2.getEndOfDay(headerDate));
                } else if (periodType == DATE_MODE_WEEK) {
                    periodOffset += 1;
                    HashMap<String, Date> range = DateUtils2.getWeekRange(new Date(), periodOffset);
                    SimpleDateFormat f = new SimpleDateFormat("d MMM");
                    prevStartLabel = f.format(range.get("start_date"));
                    prevEndLabel = f.format(range.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                    dayLogs = queryWeekLogs(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                    dayAppLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                } else if (periodType == DATE_MODE_MONTH) {
                    periodOffset += 1;
                    HashMap<String, Date> range = DateUtils2.getMonthRange(new Date(), periodOffset);
                    SimpleDateFormat f = new SimpleDateFormat("MMM yyyy");
                    prevMonthLabel = f.format(range.get("start_date"));
                    startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                    dayLogs = queryMonthLogs(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                    dayAppLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                } else if (periodType == DATE_MODE_CYCLE) {
                    periodOffset += 1;
                    // The cycle branch steps from the startDate that is currently shown, so each
                    // call moves exactly one cycle back from the cycle on screen, not from today.
                    HashMap<String, Date> range = DateUtils2.getPreviousMonthRange(startDate);
                    SimpleDateFormat f = new SimpleDateFormat("d MMM");
                    prevStartLabel = f.format(range.get("start_date"));
                    prevEndLabel = f.format(range.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                    dayLogs = queryCycleLogs(range.get("start_date"), range.get("end_date"));
                    dayAppLogs = queryAppUsageForRange(DateUtils2.getStartOfDay(range.get("start_date")), DateUtils2.getEndOfDay(range.get("end_date")));
                }

                m.post(new Runnable() {
                    @Override
                    public void run() {
                        appRecycler.setAlpha(1f);
                        historyPager.setAlpha(1f);
                        appRecycler.setVisibility(View.VISIBLE);

                        skeletonView.setVisibility(View.GONE);
                        // Each branch here matches one that moved the period on the worker thread.
                        // Prepaid and custom modes match none, so only the dimming is undone for
                        // them.
                        if (periodType == DATE_MODE_DAY) {
                            dateText.setText("" + prevDayLabel);
                            updateDateArrows();
                            chartIndex = chartIndex - 1;
                            usageChart.highlightValue(chartIndex, 0, false);
                            updateDaySummary(dayLogs);
                            updateAppList(dayAppLogs);
                            selectedUsage = currentLog.getMobileUsage();
                            updateAverageText(averageUsage, selectedUsage, DATE_MODE_DAY);
                        } else if (periodType == DATE_MODE_WEEK) {
                            dateText.setText(prevStartLabel + "\n" + prevEndLabel);
                            updateDateArrows();
                            chartIndex = chartIndex - 1;
                            usageChart.highlightValue(chartIndex, 0, false);
                            updateWeekSummary(dayLogs);
                            updateAppList(dayAppLogs);
                            selectedUsage = currentLog.getMobileUsage();
                            updateAverageText(averageUsage, selectedUsage, DATE_MODE_WEEK);
                        } else if (periodType == DATE_MODE_MONTH) {
                            dateText.setText("" + prevMonthLabel);
                            updateDateArrows();
                            chartIndex = chartIndex - 1;
                            usageChart.highlightValue(chartIndex, 0, false);
                            updateMonthSummary(dayLogs);
                            updateAppList(dayAppLogs);
                            selectedUsage = currentLog.getMobileUsage();
                            updateAverageText(averageUsage, selectedUsage, DATE_MODE_MONTH);
                        } else if (periodType == DATE_MODE_CYCLE) {
                            dateText.setText(prevStartLabel + "\n" + prevEndLabel);
                            updateDateArrows();
                            chartIndex = chartIndex - 1;
                            usageChart.highlightValue(chartIndex, 0, false);
                            updateBillCycleSummary(dayLogs);
                            updateAppList(dayAppLogs);
                            selectedUsage = currentLog.getMobileUsage();
                            updateAverageText(averageUsage, selectedUsage, DATE_MODE_CYCLE);
                        }
                    }
                });
            }
        });
        t.start();

    }

    @Override
    public void onClick(View view) {
        // Dispatches by view identity. The turn-on button is matched by id because no field holds
        // it.
        if (view == prevArrow) {
            shiftBack();
        } else if (view == nextArrow) {
            shiftForward();
        } else if (R.id.vw_turnOn == view.getId()) {
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_app_usage_permission");
            final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // On KitKat and above, the watcher waits until usage access is granted, then stops
                // watching and restarts MainActivity in a cleared task. Both pull-to-refresh hints
                // are marked as shown first, so they do not appear after the restart.
                // A repeated tap replaces the earlier watcher; the last one is stopped with the view.
                if (usageAccessWatcher != null) {
                    appOps.stopWatchingMode(usageAccessWatcher);
                }
                appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, FacebookSdk.getApplicationContext().getPackageName(), usageAccessWatcher = new AppOpsManager.OnOpChangedListener() {
                    @Override
                    public void onOpChanged(String op, String packageName) {
                        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                android.os.Process.myUid(), FacebookSdk.getApplicationContext().getPackageName()) : 0;
                        // Other mode changes, such as the permission being revoked, leave the
                        // watcher running.
                        if (mode == AppOpsManager.MODE_ALLOWED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                appOps.stopWatchingMode(this);
                            }
                            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "granted_app_usage_permission");
                            // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the
                            // application context, and CLEAR_TASK drops the current task so that
                            // MainActivity starts fresh with the permission in place.
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PreferenceUtils.putBoolean(context, "pull_down_to_refresh_shown_on_mobile_data", true);
                            PreferenceUtils.putBoolean(context, "pull_down_to_refresh_shown_on_wifi_data", true);
                            FacebookSdk.getApplicationContext().startActivity(intent);

                        }
                    }
                });
            }
            // The settings screen opens on every version, with ACTIVITY_REQUEST, so
            // onActivityResult can check the permission on return. The toast tells the user which
            // entry to tap.
            startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), ACTIVITY_REQUEST);
            Toast.makeText(context, R.string.tap_on_flo_permission, Toast.LENGTH_LONG).show();
        } else if (speedCheckButton == view) {
            ((IntCallback) context).onInt(1);
            // The line above hands the speed test to the host activity through IntCallback with
            // code 1.
            AppUtils.logFirebaseEvent(context, "plugin_click", "click_speed_test_plugin");
        } else if (view == alarmCard || view == alarmButton) {
            // The alarm card and its button both open SettingsActivity.
            Intent intent = new Intent(context, SettingsActivity.class);

            startActivity(intent);
            AppUtils.logFirebaseEvent(context, "plugin_click", "click_view_all_alarm");
        } else if (view == viewAllButton) {
            // View all opens the full app list for the shown period with the total filter, the
            // same target as tapping the total figure.
            openAppList(periodType, periodOffset, startDate, endDate, FILTER_MODE_TOTAL);
            AppUtils.logFirebaseEvent(context, "btn_click", "click_view_all_data");
        } else if (view == consumeView) {
            // The dialog shows the sentence built by the last updateAverageText call.
            DialogUtils.showConsumeDialog(context, consumeDescription);
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_consume_data");
        } else if (view == totalUsageText) {
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_tv_total_mobile");
            openAppList(periodType, periodOffset, startDate, endDate, FILTER_MODE_TOTAL);
        } else if (view == backgroundText) {
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_tv_background_mobile");
            openAppList(periodType, periodOffset, startDate, endDate, FILTER_MODE_BACKGROUND);
        } else if (view == usedByMeText) {
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_tv_foreground_mobile");
            openAppList(periodType, periodOffset, startDate, endDate, FILTER_MODE_FOREGROUND);
        } else if (view == shareButton) {
            // Sharing is done by AppUtils.shareFromCard with the host context.
            AppUtils.shareFromCard(context);
        }
    }

    private void openAppList(int dateMode, int datePos, Date s, Date e, int listFilter) {

        // Works like openAppDetail but for the full app list, with current_list_filter choosing
        // the usage column the list starts on.
        Intent intent = new Intent(context, AppListActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("date_mode", dateMode);
        intent.putExtra("date_pos", datePos);
        intent.putExtra("start_date", s);
        intent.putExtra("end_date", e);
        intent.putExtra("min_date", minDate);
        intent.putExtra("max_date", maxDate);
        intent.putExtra("current_list_filter", listFilter);
        startActivity(intent);

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // For dateModeSpinner, the item text is matched against localized strings instead of the
        // position, because setupSpinners builds a different list depending on the bill-cycle
        // preferences. Each selection after the first resets periodOffset and filterMode before
        // the loader is picked.
        if (parent == dateModeSpinner) {
            if (ignoreDateSpinner) {
                ignoreDateSpinner = false;
            } else {
                periodOffset = 0;
                filterMode = FILTER_MODE_TOTAL;

                if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.daily))) {
                    showDailyView();
                    AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_data_view_daily");
                } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.weekly))) {
                    showWeeklyView();
                    AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_data_view_weekly");
                } else if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.monthly))) {
                    showMonthlyView();
                    AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_data_view_monthly");
                } else if (parent.getItemAtPosition(position).toString()
                        .equalsIgnoreCase(getString(R.string.bill_cycle))) {
                    showBillCycleView();
                    AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_data_view_bill");
                } else if (parent.getItemAtPosition(position).toString()
                        .equalsIgnoreCase(getString(R.string.data_plan))) {
                    // Data plan entry: a prepaid plan loads its stored period, and a monthly
                    // custom cycle is shown like a bill cycle. Anything else, including unset
                    // preferences, which default to Unknown, loads the custom cycle.
                    if (PreferenceUtils.getString(context, "custom_plan_type", "Unknown")
                            .equalsIgnoreCase(
                                    getString(R.string.pre_paid))) {
                        loadPrePaidCycle();
                    } else if (PreferenceUtils.getString(context, "custom_cycle_type", "Unknown")
                            .equalsIgnoreCase(
                                    getString(R.string.monthly))) {

                        showBillCycleView();

                    } else {
                        loadCustomCycle();
                    }
                }

            }
        } else if (parent == budgetSpinner) {
            if (ignoreBudgetSpinner) {
                ignoreBudgetSpinner = false;
            } else {
                // Labels map to megabytes, and gigabyte labels are multiplied by 1024, so 1.5 GB
                // becomes 1536. The 1.5 GB label is built with AppUtils.formatOneDecimal both here
                // and in setupBudgetSpinner, so the two strings are made the same way.
                String selection = parent.getItemAtPosition(position).toString();
                if (selection.equalsIgnoreCase(getString(R.string.off))) {
                    PreferenceUtils.setDailyBudget(context, 0);
                } else if (selection.equalsIgnoreCase("25 MB")) {
                    PreferenceUtils.setDailyBudget(context, 25);
                } else if (selection.equalsIgnoreCase("50 MB")) {
                    PreferenceUtils.setDailyBudget(context, 50);
                } else if (selection.equalsIgnoreCase("75 MB")) {
                    PreferenceUtils.setDailyBudget(context, 75);
                } else if (selection.equalsIgnoreCase("100 MB")) {
                    PreferenceUtils.setDailyBudget(context, 100);
                } else if (selection.equalsIgnoreCase("150 MB")) {
                    PreferenceUtils.setDailyBudget(context, 150);
                } else if (selection.equalsIgnoreCase("200 MB")) {
                    PreferenceUtils.setDailyBudget(context, 200);
                } else if (selection.equalsIgnoreCase("250 MB")) {
                    PreferenceUtils.setDailyBudget(context, 250);
                } else if (selection.equalsIgnoreCase("300 MB")) {
                    PreferenceUtils.setDailyBudget(context, 300);
                } else if (selection.equalsIgnoreCase("350 MB")) {
                    PreferenceUtils.setDailyBudget(context, 350);
                } else if (selection.equalsIgnoreCase("400 MB")) {
                    PreferenceUtils.setDailyBudget(context, 400);
                } else if (selection.equalsIgnoreCase("450 MB")) {
                    PreferenceUtils.setDailyBudget(context, 450);
                } else if (selection.equalsIgnoreCase("500 MB")) {
                    PreferenceUtils.setDailyBudget(context, 500);
                } else if (selection.equalsIgnoreCase("600 MB")) {
                    PreferenceUtils.setDailyBudget(context, 600);
                } else if (selection.equalsIgnoreCase("700 MB")) {
                    PreferenceUtils.setDailyBudget(context, 700);
                } else if (selection.equalsIgnoreCase("800 MB")) {
                    PreferenceUtils.setDailyBudget(context, 800);
                } else if (selection.equalsIgnoreCase("900 MB")) {
                    PreferenceUtils.setDailyBudget(context, 900);
                } else if (selection.equalsIgnoreCase("1 GB")) {
                    PreferenceUtils.setDailyBudget(context, 1024);
                } else if (selection.equalsIgnoreCase(AppUtils.formatOneDecimal(1.5) + " GB")) {
                    PreferenceUtils.setDailyBudget(context, 1536);
                } else if (selection.equalsIgnoreCase("2 GB")) {
                    PreferenceUtils.setDailyBudget(context, 2048);
                } else if (selection.equalsIgnoreCase("3 GB")) {
                    PreferenceUtils.setDailyBudget(context, 3072);
                } else if (selection.equalsIgnoreCase("4 GB")) {
                    PreferenceUtils.setDailyBudget(context, 4096);
                } else if (selection.equalsIgnoreCase("5 GB")) {
                    PreferenceUtils.setDailyBudget(context, 5120);
                }
                // The toast and the service start follow any selection, including one that matched
                // no label, so DataUsageService is started again after the budget is stored.
                Toast.makeText(context, R.string.saved, Toast.LENGTH_SHORT).show();

                //start service
                Intent intent = new Intent(context, DataUsageService.class);
                context.startService(intent);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }


    @Override
    public void onResume() {
        // Re-reads the bill-cycle preferences so the hint follows their current values whenever
        // getView() is non-null.
        super.onResume();
        if (getView() != null) {

            updateBillCycleHint(); //get bill info

        }
    }


    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        // The view check keeps updateBillCycleHint from running before onViewCreated has bound the
        // views, since the pager can call this method at any point in the lifecycle.
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {

            if (isVisibleToUser) {
                //send screen view analytics
                AppUtils.logFirebaseEvent(context, "screen_view", "screen_view_NewDataFragment");
                //get bill info
                updateBillCycleHint();

            }
        }
    }


    @Override
    public void onDestroyView() {
        // Unregisters from both singleton notifiers, so they stop calling update on a fragment
        // whose views are gone. It also stops the usage-access watcher if one was started.
        RefreshNotifier.getInstance().deleteObserver(this);
        FlagNotifier.getInstance().deleteObserver(this);
        if (usageAccessWatcher != null) {
            ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(usageAccessWatcher);
        }
        super.onDestroyView();
    }


    @Override
    public void onNothingSelected() {
        // A chart tap that selects nothing restores the highlight on chartIndex, so a bar stays
        // highlighted.
        usageChart.highlightValue(chartIndex, 0, false);
    }


    @Override
    public void update(Observable observable, Object data) {
        // RefreshNotifier rebuilds the app adapter empty. FlagNotifier reloads the current period
        // only when this fragment asked for a refresh. runOnUiThread moves the reload onto the
        // main thread, whichever thread the notifier called from.
        if (observable instanceof RefreshNotifier) {

            setupAppAdapter();

        } else if (observable instanceof FlagNotifier) {
            if (refreshRequested) {
                refreshRequested = false;
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (periodType == DATE_MODE_DAY) {
                            reloadDaily();
                        } else if (periodType == DATE_MODE_WEEK) {
                            reloadWeekly();
                        } else if (periodType == DATE_MODE_MONTH) {
                            reloadMonthly();
                        } else if (periodType == DATE_MODE_CYCLE) {
                            reloadBillCycle();
                        } else if (periodType == DATE_MODE_PREPAID) {
                            loadPrePaidCycle();
                        } else if (periodType == DATE_MODE_CUSTOM) {
                            loadCustomCycle();
                        }

                        // The swipe spinner and loading bar are cleared as soon as the reloads
                        // have started, not when their threads finish.
                        swipeRefresh.setRefreshing(false);
                        loadingBar.setVisibility(View.GONE);
                        Toast.makeText(context, getString(R.string.stats_updated), Toast.LENGTH_SHORT).show();

                    }
                });
            }
        }
    }


    private void showNoDataState() {
        // Used by the prepaid and custom loaders, which have no chart. Both arrows are disabled
        // and greyed, and the chart, comparison badge and average view are hidden.
        nextArrow.setEnabled(false);
        prevArrow.setEnabled(false);
        nextArrow.setImageResource(R.drawable.ic_disable_right_forw_arrow);
        prevArrow.setImageResource(R.drawable.ic_disable_left_forw_arrow);
        usageChart.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        consumeView.setVisibility(View.GONE);
        chartAvgView.setVisibility(View.GONE);
    }


    private void updateDaySummary(List<DailyDataUsageLog> daily) {
        // Fills the summary card from a query that should yield exactly one row. With one row,
        // FormatUtils.formatDataSize splits each figure into value and unit, and the bars show
        // each part's share of the total: 30 MB foreground out of 40 MB gives 75. Any other size
        // shows zero KB and clears the comparison.
        if (daily.size() == 1) {
            DailyDataUsageLog log = daily.get(0);
            currentLog = log;
            HashMap<String, String> total = FormatUtils.formatDataSize(log.getMobileUsage());
            HashMap<String, String> foreground = FormatUtils.formatDataSize(log.getMobileForeground());
            HashMap<String, String> background = FormatUtils.formatDataSize(log.getMobileBackground());
            totalUsageText.setText("" + total.get("value"));
            totalUsageUnit.setText("" + total.get("unit"));
            usedByMeText.setText("" + foreground.get("value"));
            usedByMeUnit.setText("" + foreground.get("unit"));
            backgroundText.setText("" + background.get("value"));
            backgroundUnit.setText("" + background.get("unit"));
            // With every figure at 0 the float division is 0/0, which is NaN, and the int cast of
            // NaN is 0, so both bars show empty.
            foregroundBar.setProgress((int) (((float) log.getMobileForeground() / log.getMobileUsage()) * 100f));
            backgroundBar.setProgress((int) (((float) log.getMobileBackground() / log.getMobileUsage()) * 100f));
        } else {
            totalUsageText.setText(AppUtils.formatNumber(0d));
            totalUsageUnit.setText("KB");
            usedByMeText.setText(AppUtils.formatNumber(0d));
            usedByMeUnit.setText("KB");
            backgroundText.setText(AppUtils.formatNumber(0d));
            backgroundUnit.setText("KB");
            averageText.setText("");
            averageDescText.setText("");
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            currentLog = new DailyDataUsageLog(new Date(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }


    }

    private void updateWeekSummary(List<DailyDataUsageLog> daily) {


        if (daily.size() == 1) {
            DailyDataUsageLog log = daily.get(0);
            currentLog = log;
            HashMap<String, String> total = FormatUtils.formatDataSize(log.getMobileUsage());
            HashMap<String, String> foreground = FormatUtils.formatDataSize(log.getMobileForeground());
            HashMap<String, String> background = FormatUtils.formatDataSize(log.getMobileBackground());
            totalUsageText.setText("" + total.get("value"));
            totalUsageUnit.setText("" + total.get("unit"));
            usedByMeText.setText("" + foreground.get("value"));
            usedByMeUnit.setText("" + foreground.get("unit"));
            backgroundText.setText("" + background.get("value"));
            backgroundUnit.setText("" + background.get("unit"));
            foregroundBar.setProgress((int) (((float) log.getMobileForeground() / log.getMobileUsage()) * 100f));
            backgroundBar.setProgress((int) (((float) log.getMobileBackground() / log.getMobileUsage()) * 100f));
        } else {
            totalUsageText.setText(AppUtils.formatNumber(0d));
            totalUsageUnit.setText("KB");
            usedByMeText.setText(AppUtils.formatNumber(0d));
            usedByMeUnit.setText("KB");
            backgroundText.setText(AppUtils.formatNumber(0d));
            backgroundUnit.setText("KB");
            averageText.setText("");
            averageDescText.setText("");
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            currentLog = new DailyDataUsageLog(new Date(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }


    }


    private void updateMonthSummary(List<DailyDataUsageLog> daily) {

        if (daily.size() == 1) {
            DailyDataUsageLog log = daily.get(0);
            currentLog = log;
            HashMap<String, String> total = FormatUtils.formatDataSize(log.getMobileUsage());
            HashMap<String, String> foreground = FormatUtils.formatDataSize(log.getMobileForeground());
            HashMap<String, String> background = FormatUtils.formatDataSize(log.getMobileBackground());
            totalUsageText.setText("" + total.get("value"));
            totalUsageUnit.setText("" + total.get("unit"));
            usedByMeText.setText("" + foreground.get("value"));
            usedByMeUnit.setText("" + foreground.get("unit"));
            backgroundText.setText("" + background.get("value"));
            backgroundUnit.setText("" + background.get("unit"));
            foregroundBar.setProgress((int) (((float) log.getMobileForeground() / log.getMobileUsage()) * 100f));
            backgroundBar.setProgress((int) (((float) log.getMobileBackground() / log.getMobileUsage()) * 100f));
        } else {
            totalUsageText.setText(AppUtils.formatNumber(0d));
            totalUsageUnit.setText("KB");
            usedByMeText.setText(AppUtils.formatNumber(0d));
            usedByMeUnit.setText("KB");
            backgroundText.setText(AppUtils.formatNumber(0d));
            backgroundUnit.setText("KB");
            averageText.setText("");
            averageDescText.setText("");
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            currentLog = new DailyDataUsageLog(new Date(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }
    }


    private void updateBillCycleSummary(List<DailyDataUsageLog> daily) {
        // Same as updateDaySummary, for the single aggregate row of a CYCLE query; currentLog then
        // holds the cycle.
        if (daily.size() == 1) {
            DailyDataUsageLog log = daily.get(0);
            currentLog = log;
            HashMap<String, String> total = FormatUtils.formatDataSize(log.getMobileUsage());
            HashMap<String, String> foreground = FormatUtils.formatDataSize(log.getMobileForeground());
            HashMap<String, String> background = FormatUtils.formatDataSize(log.getMobileBackground());
            totalUsageText.setText("" + total.get("value"));
            totalUsageUnit.setText("" + total.get("unit"));
            usedByMeText.setText("" + foreground.get("value"));
            usedByMeUnit.setText("" + foreground.get("unit"));
            backgroundText.setText("" + background.get("value"));
            backgroundUnit.setText("" + background.get("unit"));
            foregroundBar.setProgress((int) (((float) log.getMobileForeground() / log.getMobileUsage()) * 100f));
            backgroundBar.setProgress((int) (((float) log.getMobileBackground() / log.getMobileUsage()) * 100f));
        } else {
            totalUsageText.setText(AppUtils.formatNumber(0d));
            totalUsageUnit.setText("KB");
            usedByMeText.setText(AppUtils.formatNumber(0d));
            usedByMeUnit.setText("KB");
            backgroundText.setText(AppUtils.formatNumber(0d));
            backgroundUnit.setText("KB");
            averageText.setText("");
            averageDescText.setText("");
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            currentLog = new DailyDataUsageLog(new Date(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
        }

    }

    private void enablePaging(View view) {
        // Turns paging on for the custom pager so that both cards can be swiped.
        historyPager.setPagingEnabled(true);
    }

    private void bindHistoryViews(View view) {
        // Finds the views that setupPager and setListeners need before the cards exist; all of
        // them are in the fragment layout, not in the cards.
        historyPager = (CustomViewPager) view.findViewById(R.id.detailHistoryVP);
        pageIndicator = (CustomPageIndicator) view.findViewById(R.id.detailHistoryIndicator);
        alarmButton = (ImageView) view.findViewById(R.id.alarmSettingBtn);
        alarmCard = (CardView) view.findViewById(R.id.alarmSettingCV);
        skeletonView = view.findViewById(R.id.skeletonLoaderView);
        shareButton = (RobotoMediumButton) view.findViewById(R.id.shareBtn);
    }

    private void bindViews(View view) {
        // Views looked up in frontCard or historyCard belong to the inflated pager cards, which is
        // why setupPager must run first; the rest are in the fragment layout. The date header
        // starts on today's label, which loadAlertView keeps.
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefLyt_frag_new_data);


        dateText = (TextView) view.findViewById(R.id.tv_date);
        totalUsageText = (TextView) frontCard.findViewById(R.id.tv_totalDataUsage);
        totalUsageUnit = (TextView) frontCard.findViewById(R.id.tv_totalDataUsageUnit);

        usedByMeText = (TextView) frontCard.findViewById(R.id.tv_usedByMeDataUsage);
        usedByMeUnit = (TextView) frontCard.findViewById(R.id.tv_usedByMeDataUsageUnit);

        backgroundText = (TextView) frontCard.findViewById(R.id.tv_backGrDataUsage);
        backgroundUnit = (TextView) frontCard.findViewById(R.id.tv_backGrDataUsageUnit);

        averageText = (TextView) frontCard.findViewById(R.id.tv_averageDataUsage);
        averageDescText = (TextView) frontCard.findViewById(R.id.tv_averageDataUsageDesc);

        consumeIcon = (ImageView) frontCard.findViewById(R.id.iv_consume);
        consumeView = frontCard.findViewById(R.id.ivConsumeView);


        prevArrow = (ImageView) view.findViewById(R.id.iBtn_prevDate);
        nextArrow = (ImageView) view.findViewById(R.id.iBtn_nextDate);


        appRecycler = (RecyclerView) view.findViewById(R.id.rv_topDataUsageApps);
        viewAllLayout = view.findViewById(R.id.RVViewAll);
        viewAllButton = (RobotoMediumButton) view.findViewById(R.id.btnRVViewAll);
        // The divider is added once per view creation, and setupAppAdapter can replace the adapter
        // later without adding another divider.
        appRecycler.addItemDecoration(new LineDividerDecoration(context));


        dateModeSpinner = (AppCompatSpinner) view.findViewById(R.id.sp_dateMode);
        fixedNotifSwitch = (SwitchCompat) view.findViewById(R.id.sc_fixedNotif);

        billCycleIcon = (ImageView) view.findViewById(R.id.iv_setBillCycle);
        billCycleDesc = (TextView) view.findViewById(R.id.tv_billCycleDesc);

        noDataView = historyCard.findViewById(R.id.noDataView);
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_dataUsageLoading);
        billCycleCard = view.findViewById(R.id.billCycleView);
        speedCheckButton = (RobotoMediumButton) view.findViewById(R.id.speedCheckStart);

        backgroundBar = (ProgressBar) frontCard.findViewById(R.id.pb_background_usage);
        foregroundBar = (ProgressBar) frontCard.findViewById(R.id.pb_foreground_usage);
        averageBarText = (TextView) historyCard.findViewById(R.id.tv_avgText);
        chartAvgView = historyCard.findViewById(R.id.avgView);
        speedCheckText = (TextView) view.findViewById(R.id.tv_speed_check_plugin);
        speedCheckText.setText(context.getResources().getString(R.string.check_and_compare_your_mobile_data_speed_with_others));

        SimpleDateFormat formatter = new SimpleDateFormat("d MMM");
        String today = formatter.format(new Date());


        dateText.setText("" + today);

    }


    private void setupPager(View view) {

        // Inflates both cards without a parent and hands them to the pager adapter at fixed
        // positions, front at 0 and history at 1.
        pagerAdapter = new ViewListPagerAdapter();

        //inflate views here
        frontCard = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.card_layout_mdata_front, null, false);

        historyCard = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.card_layout_mdata_history, null, false);

        historyPager.setAdapter(pagerAdapter);
        pagerAdapter.addView(frontCard, 0);
        pagerAdapter.addView(historyCard, 1);
        pagerAdapter.notifyDataSetChanged();

        pageIndicator.setViewPager(historyPager);

        // 8dp page margin converted to pixels
        int pageMarginPx = (int) (context.getResources().getDisplayMetrics().density * 8.0f + 0.5f);
        // At a density of 2.0 the margin is 8 × 2 + 0.5 = 16.5, which the cast cuts to 16 px; the
        // added 0.5 rounds to the nearest pixel.
        historyPager.setPageMargin(pageMarginPx);


    }

    private void updateDateArrows() {
        // prevArrow is disabled when startDate is at or before minDate, and nextArrow when endDate
        // is at or after maxDate. For example, with setup at 15:00, today's endDate of 23:59 that
        // day is later than maxDate, so nextArrow is disabled while today is shown.
        if (startDate.compareTo(minDate) == 0 || startDate.before(minDate)) {
            prevArrow.setImageResource(R.drawable.ic_disable_left_forw_arrow);
            prevArrow.setEnabled(false);
        } else {
            prevArrow.setImageResource(R.drawable.ic_left_forw_arrow);
            prevArrow.setEnabled(true);
        }

        if (endDate.compareTo(maxDate) == 0 || endDate.after(maxDate)) {
            nextArrow.setImageResource(R.drawable.ic_disable_right_forw_arrow);
            nextArrow.setEnabled(false);
        } else {
            nextArrow.setImageResource(R.drawable.ic_right_forw_arrow);
            nextArrow.setEnabled(true);
        }


    }

    private void setupBudgetSpinner(View view) {
        // Builds the 23 budget labels and selects the one that matches the stored daily budget in
        // MB, with 100 as the default when nothing is stored. The index equals the list position,
        // so 1024 picks index 17, the 1 GB label. A stored value that is not in the list leaves
        // the spinner on index 0, the off label.
        budgetSpinner = (AppCompatSpinner) view.findViewById(R.id.sp_dailyMobileBudget);
        List<String> list = new ArrayList<String>();

        list.add(getString(R.string.off));
        list.add("25 MB");
        list.add("50 MB");
        list.add("75 MB");
        list.add("100 MB");
        list.add("150 MB");
        list.add("200 MB");
        list.add("250 MB");
        list.add("300 MB");
        list.add("350 MB");
        list.add("400 MB");
        list.add("450 MB");
        list.add("500 MB");
        list.add("600 MB");
        list.add("700 MB");
        list.add("800 MB");
        list.add("900 MB");
        list.add("1 GB");
        list.add(AppUtils.formatOneDecimal(1.5) + " GB");
        list.add("2 GB");
        list.add("3 GB");
        list.add("4 GB");
        list.add("5 GB");

        ArrayAdapter<String> budgetSpinnerAdapter = new ArrayAdapter<>(context, R.layout.spinner_dialy_mobile_budget_item, list);
        budgetSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        budgetSpinner.setAdapter(budgetSpinnerAdapter);
        int budgetLimit = PreferenceUtils.getDailyBudget(context, 100);
        if (budgetLimit == 0) {
            budgetSpinner.setSelection(0);
        } else if (budgetLimit == 25) {
            budgetSpinner.setSelection(1);

        } else if (budgetLimit == 50) {
            budgetSpinner.setSelection(2);

        } else if (budgetLimit == 75) {
            budgetSpinner.setSelection(3);

        } else if (budgetLimit == 100) {
            budgetSpinner.setSelection(4);

        } else if (budgetLimit == 150) {
            budgetSpinner.setSelection(5);

        } else if (budgetLimit == 200) {
            budgetSpinner.setSelection(6);

        } else if (budgetLimit == 250) {
            budgetSpinner.setSelection(7);

        } else if (budgetLimit == 300) {
            budgetSpinner.setSelection(8);

        } else if (budgetLimit == 350) {
            budgetSpinner.setSelection(9);

        } else if (budgetLimit == 400) {
            budgetSpinner.setSelection(10);

        } else if (budgetLimit == 450) {
            budgetSpinner.setSelection(11);

        } else if (budgetLimit == 500) {
            budgetSpinner.setSelection(12);

        } else if (budgetLimit == 600) {
            budgetSpinner.setSelection(13);

        } else if (budgetLimit == 700) {
            budgetSpinner.setSelection(14);

        } else if (budgetLimit == 800) {
            budgetSpinner.setSelection(15);

        } else if (budgetLimit == 900) {
            budgetSpinner.setSelection(16);

        } else if (budgetLimit == 1024) {
            budgetSpinner.setSelection(17);

        } else if (budgetLimit == 1536) {
            budgetSpinner.setSelection(18);

        } else if (budgetLimit == 2048) {
            budgetSpinner.setSelection(19);

        } else if (budgetLimit == 3072) {
            budgetSpinner.setSelection(20);

        } else if (budgetLimit == 4096) {
            budgetSpinner.setSelection(21);

        } else if (budgetLimit == 5120) {
            budgetSpinner.setSelection(22);

        }

    }

    private void setupSpinners() {
        // The period list starts with daily and weekly. A custom bill cycle adds monthly and data
        // plan; otherwise a set bill cycle adds bill_cycle in place of monthly; otherwise only
        // monthly is added. The third item is therefore monthly or bill_cycle, which the
        // notification entries select by position 2.
        List<String> list = new ArrayList<String>();


        list.add(getString(R.string.daily));
        list.add(getString(R.string.weekly));


        if (PreferenceUtils.getBoolean(context, "custom_bill_cycle_set",
                false)) {
            list.add(getString(R.string.monthly));
            list.add(getString(R.string.data_plan));
        } else if (PreferenceUtils.getBoolean(context, "bill_cycle_set",
                false)) {
            list.add(getString(R.string.bill_cycle));

        } else {
            list.add(getString(R.string.monthly));
        }


        ArrayAdapter<String> dataSpinnerAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_duration, list);
        dataSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dateModeSpinner.setAdapter(dataSpinnerAdapter);


        list = new ArrayList<String>();


        list.add(getString(R.string.total));
        list.add(getString(R.string.used_by_me));
        list.add(getString(R.string.background));


        final ArrayAdapter<String> filterDataSpinnerAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_filters, list);
        filterDataSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);


    }

    private void updateBillCycleHint() {
        // When a bill cycle is set, the hint reads the data-limit label followed by the stored
        // limit and unit; otherwise it reads not_set. billCycleSet mirrors the preference.
        if (PreferenceUtils.getBoolean(context, "bill_cycle_set", false)) {
            billCycleSet = true;
            billCycleDesc.setHint(getString(R.string.data_limit) + PreferenceUtils.getInt(context,
                    "bill_cycle_data_limit") + " " + PreferenceUtils.getString(context,
                    "bill_cycle_data_limit_unit"));
            AppUtils.logFirebaseEvent(context, "btn_click", "bill_cycle");
        } else {
            billCycleSet = false;
            billCycleDesc.setHint(R.string.not_set);
        }
    }


    private void initDateRange() {
        // minDate is the first date with data according to TotalDataUsageLog, and maxDate is now.
        // Both stay fixed for the life of the view.
        minDate = queryFirstDate();
        maxDate = new Date();
    }

    private void registerObservers() {
        // Paired with deleteObserver in onDestroyView, so each view creation adds one registration
        // and each destruction removes it.
        RefreshNotifier.getInstance().addObserver(this);
        FlagNotifier.getInstance().addObserver(this);
    }

    private void setListeners(View view) {

        // The spinners get their listeners only now, after their adapters and selections are set.
        // The first callback from each is swallowed by its ignore flag.
        swipeRefresh.setOnRefreshListener(this);
        prevArrow.setOnClickListener(this);
        nextArrow.setOnClickListener(this);
        speedCheckButton.setOnClickListener(this);
        dateModeSpinner.setOnItemSelectedListener(this);
        alarmCard.setOnClickListener(this);
        alarmButton.setOnClickListener(this);
        viewAllButton.setOnClickListener(this);
        budgetSpinner.setOnItemSelectedListener(this);
        usageChart.setOnChartValueSelectedListener(this);
        ItemClickSupport.attachTo(appRecycler).setClickListener(this);


        // setChecked runs before the listener is attached, so restoring the stored state, which
        // defaults to on, does not show or hide the notification.
        fixedNotifSwitch.setChecked(PreferenceUtils.getBoolean(context, "display_data_usage_notification", true));
        fixedNotifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DataUsageService.showFixedNotification(context);
                } else {
                    DataUsageService.hideFixedNotification(context);
                }
            }
        });


        billCycleCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens DataPlanActivity through getActivity(). Any exception is swallowed, and
                // the tap then does nothing.
                try {
                    Intent myIntent = new Intent(context, DataPlanActivity.class);
                    getActivity().startActivity(myIntent);
                } catch (Exception e) {

                }
            }
        });


        consumeView.setOnClickListener(this);
        totalUsageText.setOnClickListener(this);
        usedByMeText.setOnClickListener(this);
        backgroundText.setOnClickListener(this);
        shareButton.setOnClickListener(this);

    }

    /**
     * Each query helper makes a TotalDataUsageLog and calls findByDate with a TimePeriod. The
     * update*Summary methods expect a single aggregate row back for a summary range, and the chart
     * builders expect one row per period.
     */
    private List<DailyDataUsageLog> queryCycleLogs(Date s, Date e) {
        return new TotalDataUsageLog().findByDate(s, e, TimePeriod.CYCLE);
    }

    private List<DailyDataUsageLog> queryPeriodLogs(Date s, Date e, TimePeriod t) {
        return new TotalDataUsageLog().findByDate(s, e, t);
    }

    /**
     * Both bounds are the start of the same day, so one DAILY row is requested whatever the time
     * of day in headerDate.
     */
    private List<DailyDataUsageLog> queryDayLogs(Date headerDate) {
        return new TotalDataUsageLog().findByDate(DateUtils2.getStartOfDay(headerDate), DateUtils2.getStartOfDay(headerDate),
                TimePeriod.DAILY);
    }

    private List<DailyDataUsageLog> queryWeekLogs(Date s, Date e) {
        return new TotalDataUsageLog().findByDate(s, e, TimePeriod.WEEKLY);
    }

    private List<DailyDataUsageLog> queryCustomLogs(Date s, Date e) {
        return new TotalDataUsageLog().findByDate(s, e, TimePeriod.CUSTOM);
    }

    private List<DailyDataUsageLog> queryMonthLogs(Date s, Date e) {
        return new TotalDataUsageLog().findByDate(s, e, TimePeriod.MONTHLY);
    }


    private void setupBarChart(View view) {
        // Fixed-scale chart with no pinch or scale zoom. Dragging stays on so the user can scroll
        // past the three to five bars that showBarChart keeps visible. The right axis is off, and
        // the left axis is set up in setupChartLeftAxis.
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

    private void setupAppAdapter() {

        // Installs a new empty adapter with the current filterMode and this fragment as the
        // row-click listener. update calls it again on RefreshNotifier, which clears the rows
        // until the next load.
        appAdapter = new DataUsageAdapter(context, new ArrayList<DataUsageLog>(), 0L, 1, filterMode, this);
        appRecycler.setAdapter(appAdapter);
        appRecycler.setLayoutManager(new LinearLayoutManager(context));
    }


    private Date queryFirstDate() {
        // Source of minDate, which bounds prevArrow and is sent to the detail and list screens.
        return new TotalDataUsageLog().getDataAvailableFromDate();
    }


    private void showBarChart(List<DailyDataUsageLog> data, TimePeriod period) {
        // Builds the stacked chart from data and changes the caller's list. It inserts a zero
        // placeholder at index 0 and keeps the list as the chart tag, so entry x maps to
        // data.get(x). Each bar stacks foreground under background. It then sets averageUsage and
        // the average line, scrolls to the newest bar and highlights it.
        usageChart.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        chartAvgView.setVisibility(View.VISIBLE);
        // empty entry at the front of the chart data
        data.add(0, new DailyDataUsageLog(new Date(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L));
        long totalCount = 0, averageCount = 0;
        float monthTotal = 0, monthAverage = 0;
        List<BarEntry> yVals = new ArrayList<>();
        BarDataSet set;
        // Entry x equals the list index, so the placeholder is bar 0 and the last log is the
        // rightmost bar.
        for (int i = 0; i < data.size(); i++) {
            totalCount += data.get(i).getMobileUsage();
            monthTotal += FormatUtils.bytesToMegabytes(data.get(i).getMobileUsage());
            yVals.add(new BarEntry(i, new float[]{data.get(i).getMobileForeground(), data.get(i).getMobileBackground()}));
            averageCount++;
        }
        // monthTotal sums megabytes with the placeholder included. A zero sum swaps the chart for
        // the no-data view, but the data is still set below.
        if (monthTotal == 0) {
            usageChart.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            chartAvgView.setVisibility(View.GONE);
        }


        set = new BarDataSet(yVals, "MobileDataUsage");
        set.setColors(new int[]{Color.parseColor("#c0c0c0"), Color.parseColor("#f7f6f6")});
        set.setDrawValues(false);
        set.setHighLightColor(Color.parseColor("#f06292"));


        BarData barData = new BarData(set);
        barData.setValueTextSize(8f);
        barData.setBarWidth(0.4f);
        barData.setValueFormatter(new ValueUnitFormatter(false, "MB", 2, 2));
        barData.setDrawValues(true);

        setupChartXAxis();

        usageChart.setData(barData);
        usageChart.setDrawValueAboveBar(true);
        // The x range is centred on the entry indices 0 to size - 1 and padded by half of
        // barData.getBarWidth() at each end.
        usageChart.getXAxis().setAxisMinValue(-barData.getBarWidth() / 2f);
        usageChart.getXAxis().setAxisMaxValue(yVals.size() - barData.getBarWidth() / 2f);
        usageChart.getXAxis().setValueFormatter(new DailyUsageLogDateAxisFormatter(data, period));
        usageChart.setHighlightPerDragEnabled(false);
        usageChart.setHighlightFullBarEnabled(true);
        usageChart.getLegend().setEnabled(false);
        usageChart.setTouchEnabled(true);

        usageChart.getXAxis().setDrawAxisLine(false);
        // With 31 entries the visible window is 3 to 5 bars wide, and moveViewToX shows the right
        // end, where the newest bars are.
        usageChart.setVisibleXRange(3f, 5f);
        usageChart.moveViewToX(usageChart.getXChartMax());

        usageChart.getAxisLeft().removeAllLimitLines();
        averageUsage = 0;
        try {
            YAxis axis = usageChart.getAxisLeft();
            // The placeholder is left out of the average, so the divisor is the real entry count.
            // For example, 30 days totalling 600 MB give 31 entries, a divisor of 30 and an
            // average line at 20 MB. When the query returns nothing, only the placeholder is left
            // and the divisor becomes 0. The long division of averageUsage then throws
            // ArithmeticException, the catch below drops it, and averageUsage stays 0 (set
            // above), which hides the badge; the average line was removed above.
            averageCount = averageCount - 1;
            monthAverage = (monthTotal / averageCount);
            averageUsage = (totalCount / averageCount);
            // The line is drawn only for a positive average, at averageUsage in bytes to match the
            // byte values of the entries. The text above the chart shows the same average in MB
            // with two decimals.
            if (monthAverage > 0) {
                averageBarText.setText(String.format("%.2f", monthAverage) + " MB");
                LimitLine averageLine = new LimitLine(averageUsage, "");
                averageLine.setLineColor(Color.parseColor("#935dd5"));

                averageLine.setLineWidth(0.5f);
                averageLine.enableDashedLine(30f, 15f, 0f);
                averageLine.setTextColor(Color.BLACK);
                averageLine.setTextSize(11f);
                axis.addLimitLine(averageLine);
            }
        } catch (Exception e) {
        }
        // The newest bar is highlighted, which pairs with periodOffset 0. The *Prev loaders then
        // subtract 1 from this index.
        chartIndex = data.size() - 1;
        usageChart.setTag(data);
        usageChart.invalidate();
        usageChart.highlightValue(chartIndex, 0, false);
    }

    private void setupChartLeftAxis() {
        // The left axis is hidden but still sets the scale: it starts at 0 with 15 percent
        // headroom and holds the average limit line that the chart builders add.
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

    private void setupChartXAxis() {
        // Called on every chart build. The chart builders replace its minimum of 0 right after
        // setData with their padded minimum. Granularity 1 keeps one label per bar.
        XAxis xAxis = usageChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisMinValue(0f);
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.parseColor("#A4A4A4"));
        xAxis.setDrawAxisLine(false);
    }

    private void updateAppList(List<DataUsageLog> dayAppLogs) {
        // Sorts and filters the caller's list in place and shows at most three rows. The parent
        // total comes from currentLog, so a summary update must have run first. With 3 rows or
        // fewer, all are shown and view-all is hidden; with 7 rows, subList(0, appListLimit - 1)
        // shows the top 3 and view-all appears.
        long parentCount = 0;
        if (filterMode == FILTER_MODE_TOTAL) {
            parentCount += currentLog.getMobileUsage();
        } else if (filterMode == FILTER_MODE_FOREGROUND) {
            parentCount += currentLog.getMobileForeground();
        } else if (filterMode == FILTER_MODE_BACKGROUND) {
            parentCount += currentLog.getMobileBackground();
        }
        sortAppLogs(dayAppLogs);
        filterZeroUsage(dayAppLogs);
        if (dayAppLogs.size() <= 3) {
            viewAllLayout.setVisibility(View.GONE);
            appAdapter.updateData(dayAppLogs, parentCount, filterMode);
        } else {
            appAdapter.updateData(dayAppLogs.subList(0, appListLimit - 1), parentCount, filterMode);
            viewAllLayout.setVisibility(View.VISIBLE);
        }
    }

    private void filterZeroUsage(List<DataUsageLog> dayAppLogs) {
        // Removes, through the iterator, the rows whose value for the active filter is 0. next()
        // is called inside the branch for the active filter, so each pass reads one row.
        Iterator<DataUsageLog> value = dayAppLogs.iterator();
        while (value.hasNext()) {
            if (filterMode == FILTER_MODE_TOTAL) {
                if (value.next().getTotalMobileData() == 0) {
                    value.remove();
                }
            } else if (filterMode == FILTER_MODE_FOREGROUND) {
                if (value.next().getMobileForegroundDiff() == 0) {
                    value.remove();
                }
            } else if (filterMode == FILTER_MODE_BACKGROUND) {
                if (value.next().getMobileBackgroundDiff() == 0) {
                    value.remove();
                }
            }
        }
    }

    private void showBarChartWithLabels(List<DailyDataUsageLog> data, TimePeriod period) {
        // empty entry at the front of the chart data
        data.add(0, new DailyDataUsageLog(new Date(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L));
        usageChart.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        chartAvgView.setVisibility(View.VISIBLE);
        long totalCount = 0, averageCount = 0;
        float monthTotal = 0, monthAverage = 0;
        List<BarEntry> yVals = new ArrayList<>();
        BarDataSet set;
        for (int i = 0; i < data.size(); i++) {
            totalCount += data.get(i).getMobileUsage();
            monthTotal += FormatUtils.bytesToMegabytes(data.get(i).getMobileUsage());
            yVals.add(new BarEntry(i, new float[]{data.get(i).getMobileForeground(), data.get(i).getMobileBackground()}));
            averageCount++;
        }
        if (monthTotal == 0) {
            usageChart.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            chartAvgView.setVisibility(View.GONE);
        }
        set = new BarDataSet(yVals, "MobileDataUsage");
        set.setColors(new int[]{Color.parseColor("#c0c0c0"), Color.parseColor("#f7f6f6")});
        set.setDrawValues(false);
        set.setHighLightColor(Color.parseColor("#f06292"));
        BarData barData = new BarData(set);
        barData.setValueTextSize(8f);
        barData.setBarWidth(0.4f);
        barData.setValueFormatter(new ValueUnitFormatter(false, "MB", 2, 2));
        barData.setDrawValues(true);

        setupChartXAxis();

        usageChart.setData(barData);
        usageChart.setDrawValueAboveBar(true);
        usageChart.getXAxis().setAxisMinValue(-barData.getBarWidth() / 2f);
        usageChart.getXAxis().setAxisMaxValue(yVals.size() - barData.getBarWidth() / 2f);
        usageChart.getXAxis().setValueFormatter(new DailyUsageLogDateAxisFormatter(data, period));
        usageChart.setHighlightPerDragEnabled(false);
        usageChart.setHighlightFullBarEnabled(true);
        usageChart.getLegend().setEnabled(false);
        usageChart.setTouchEnabled(true);

        usageChart.setVisibleXRange(3f, 5f);
        usageChart.moveViewToX(usageChart.getXChartMax());
        usageChart.getXAxis().setDrawAxisLine(false);
        usageChart.getAxisLeft().removeAllLimitLines();
        averageUsage = 0;
        try {
            YAxis axis = usageChart.getAxisLeft();
            averageCount = averageCount - 1;
            // This is the same average without the placeholder as in showBarChart. If the divisor
            // is 0, this line throws first, so averageUsage stays 0 (set above).
            averageUsage = (totalCount / averageCount);
            monthAverage = (monthTotal / averageCount);
            if (monthAverage > 0) {
                averageBarText.setText(String.format("%.2f", monthAverage) + " MB");
                LimitLine averageLine = new LimitLine(averageUsage, "");
                averageLine.setLineColor(Color.parseColor("#935dd5"));
                averageLine.setLineWidth(0.5f);
                averageLine.enableDashedLine(30f, 15f, 0f);
                averageLine.setTextColor(Color.BLACK);
                averageLine.setTextSize(11f);
                axis.addLimitLine(averageLine);
            }
        } catch (Exception e) {
        }
        usageChart.setTag(data);
        usageChart.invalidate();
        usageChart.highlightValue(chartIndex, 0, false);
    }

    private void resetChart() {
        // Empties the current chart data and redraws. The show*View methods use it before a new
        // chart loads, and getData() must already have been set by an earlier chart build.
        usageChart.getData().clearValues();
        usageChart.getData().notifyDataChanged();
        usageChart.notifyDataSetChanged();
        usageChart.invalidate();
    }

    private List<DataUsageLog> queryAppUsage(Date startDate, Date endDate) {

        ArrayList<String> selection;

        selection = new ArrayList<>();

        selection.add("mobileForeground");
        selection.add("mobileBackground");
        List<DataUsageLog> allLogs = new ArrayList<DataUsageLog>();

        allLogs.addAll(new DataUsageTracker().getSortedUsageByApp(startDate,
                endDate, selection));

        //get App Name and Icon from Package Name (ID)
        PackageManager pm = FacebookSdk.getApplicationContext().getPackageManager();
        for (int i = 0; i < allLogs.size(); i++) {
            String appName;
            Drawable icon;
            boolean isSystemApp;
            try {
                ApplicationInfo info = pm.getApplicationInfo(allLogs.get(i).getAppId(), PackageManager.GET_META_DATA);
                appName = (String) pm.getApplicationLabel(info);
                icon = pm.getApplicationIcon(pm.getApplicationInfo(allLogs.get(i).getAppId(),
                        PackageManager.GET_META_DATA));
                ApplicationInfo mApplicationInfo = pm.getApplicationInfo(allLogs.get(i).getAppId(), PackageManager.GET_META_DATA);
                isSystemApp = (mApplicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appName = allLogs.get(i).getAppId();
                icon = null;
                isSystemApp = false;
            }

            allLogs.get(i).setAppName(appName);
            allLogs.get(i).setAppIcon(icon);
            allLogs.get(i).setSystemApp(isSystemApp);
        }
        return allLogs;
    }


    private List<DataUsageLog> queryAppUsageWithMode(Date startDate, Date endDate, int mode) {
        // Thin wrapper that passes mode on as the last argument of getTopUsage.
        return queryAppUsageWithModeAndLimit(startDate, endDate, mode);

    }

    private List<DataUsageLog> queryAppUsageForRange(Date startDate, Date endDate) {
        // Thin wrapper for the full, unlimited per-app list.
        return queryAppUsage(startDate, endDate);
    }

    private List<DataUsageLog> queryAppUsageWithModeAndLimit(Date s, Date e, int mode) {

        ArrayList<String> selection = new ArrayList<>();
        selection.add("mobileForeground");
        selection.add("mobileBackground");
        List<DataUsageLog> allLogs = new ArrayList<>();
        allLogs.addAll(new DataUsageTracker().getTopUsage(s, e, selection, mode));
        PackageManager pm = FacebookSdk.getApplicationContext().getPackageManager();
        for (int i = 0; i < allLogs.size(); i++) {
            String appName;
            Drawable icon;
            boolean isSystemApp;
            try {
                ApplicationInfo info = pm.getApplicationInfo(allLogs.get(i).getAppId(), PackageManager.GET_META_DATA);
                appName = (String) pm.getApplicationLabel(info);
                icon = pm.getApplicationIcon(pm.getApplicationInfo(allLogs.get(i).getAppId(),
                        PackageManager.GET_META_DATA));
                ApplicationInfo mApplicationInfo = pm.getApplicationInfo(allLogs.get(i).getAppId(), PackageManager.GET_META_DATA);
                isSystemApp = (mApplicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
                appName = allLogs.get(i).getAppId();
                icon = null;
                isSystemApp = false;
            }
            allLogs.get(i).setAppName(appName);
            allLogs.get(i).setAppIcon(icon);
            allLogs.get(i).setSystemApp(isSystemApp);
        }
        return allLogs;
    }

    private void sortAppLogs(List<DataUsageLog> dayAppLogs) {
        // Sorts in place, largest first, by the column that matches filterMode. compareLong
        // compares instead of subtracting, so values far apart cannot overflow an int result, and
        // the arguments go in as o2, o1 to reverse the order. Rows of 5 MB and 2 MB end up with
        // the 5 MB row first.
        Collections.sort(dayAppLogs, new Comparator<DataUsageLog>() {
            int compareLong(long x, long y) {
                return (x > y) ? 1 : ((x < y) ? -1 : 0);
            }

            @Override
            public int compare(DataUsageLog o1, DataUsageLog o2) {
                if (filterMode == FILTER_MODE_FOREGROUND) {
                    return compareLong(o2.getMobileForegroundDiff(), o1.getMobileForegroundDiff());

                } else if (filterMode == FILTER_MODE_BACKGROUND) {
                    return compareLong(o2.getMobileBackgroundDiff(), o1.getMobileBackgroundDiff());

                }
                // The total filter, like any value other than foreground or background, sorts by
                // total mobile data.
                return compareLong(o2.getTotalMobileData(), o1.getTotalMobileData());

            }
        });

    }
}
