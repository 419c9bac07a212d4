/*
 * Shows call-log usage for one day or one week: a card with total, incoming and outgoing durations
 * and the change from the average, a bar chart of recent periods, and a short sorted contact list.
 * onViewCreated binds views and styles the chart, then loadInitialData fetches today's figures on
 * a worker thread and posts them back through a Handler. The spinner, the arrows and bar taps each
 * change dateMode, dateOffset, startDate and endDate, reload on a worker thread, then run
 * updateSummaryViews, updateListView and showChangeFromAverage in that order. The loading flag
 * keeps loads one at a time, and chartIndex tracks dateOffset.
 */
package com.jalvovan.fonebalance.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.ContactListActivity;
import com.jalvovan.fonebalance.activities.NewContactUsageDetailActivity;
import com.jalvovan.fonebalance.activities.SettingsActivity;
import com.jalvovan.fonebalance.adapters.CallUsageAdapter;
import com.jalvovan.fonebalance.adapters.ViewListPagerAdapter;
import com.jalvovan.fonebalance.period.UsagePeriod;
import com.jalvovan.fonebalance.chart.ChartDateAxisFormatter;
import com.jalvovan.fonebalance.chart.MegabyteValueFormatter;
import com.jalvovan.fonebalance.chart.ValueUnitFormatter;
import com.jalvovan.fonebalance.listeners.IntCallback;
import com.jalvovan.fonebalance.listeners.RecyclerItemClickListener;
import com.jalvovan.fonebalance.ui.ItemClickSupport;
import com.jalvovan.fonebalance.ui.LineDividerDecoration;
import com.jalvovan.fonebalance.usage.MobileUsageManager;
import com.jalvovan.fonebalance.usage.model.ContactUsage;
import com.jalvovan.fonebalance.usage.model.PeriodUsage;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.DialogUtils;
import com.jalvovan.fonebalance.utils.FormatUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.views.CustomPageIndicator;
import com.jalvovan.fonebalance.views.CustomViewPager;
import com.jalvovan.fonebalance.views.RobotoMediumButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NewCallFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemSelectedListener, OnChartValueSelectedListener, RecyclerItemClickListener {

    /**
     * Request code passed to requestPermissions for READ_CONTACTS; onRequestPermissionsResult acts
     * only when the returned code equals it.
     */
    private static final int CONTACTS_PERMISSION_REQUEST_CODE = 1;

    private RecyclerView topContactsList;
    private BarChart usageChart;
    private SwipeRefreshLayout refreshLayout;
    private TextView totalUsageText, totalUsageUnit;
    private TextView outgoingText, outgoingUnit;
    private TextView incomingText, incomingUnit;
    private TextView averageDurationText, averageText;
    private View averageView, viewAllView;
    private AppCompatSpinner dateModeSpinner;
    private ImageView prevDateButton, nextDateButton, consumeIcon;
    private TextView averageDescText;
    /**
     * Sentence comparing the shown period with its average, rebuilt by showChangeFromAverage and
     * shown by the dialog opened from consumeView. It stays empty until the first
     * showChangeFromAverage call.
     */
    private String usageSummaryText="";
    private RobotoMediumButton viewAllButton,shareButton;
    private View noDataView, consumeView;
    private ProgressBar incomingProgress, outgoingProgress;
    /**
     * Days of history the charts ask for, counted back from the start of today; dailyRangeDays
     * also sets minDate, the earliest point the previous arrow may reach. The weekly chart asks
     * for WEEKLY periods over that same 30-day span, not over 30 weeks.
     */
    private final int dailyRangeDays = 30;
    private final int weeklyRangeDays = 30;
    private TextView dateText;
    private boolean skipFirstSpinnerEvent = true;
    /**
     * Navigation bounds, set once in onViewCreated: minDate is dailyRangeDays before that moment
     * and maxDate is that moment. updateNavArrows compares startDate and endDate with them, and
     * both are passed on to the contact list and detail screens.
     */
    private Date minDate, maxDate;
    private RobotoMediumButton speedCheckButton;
    private TextView speedCheckText;
    private boolean initialized = true;
    /**
     * 1 for daily and 2 for weekly. Only the spinner handlers assign it, on their worker threads,
     * and the reload and result paths read it to choose day or week ranges and texts.
     */
    private int dateMode = 1;
    /**
     * Which duration the contact list ranks and filters by: 1 total, 2 outgoing, 3 incoming. The
     * spinner resets it to 1; nothing else in this class assigns the field.
     */
    private int contactFilter = 1;
    /**
     * Periods back from the current one: 0 is today or this week, 1 the one before. The arrows
     * change it by one, a bar tap sets it from the bar index, and the spinner resets it to 0; day
     * and week ranges are rebuilt from it against the current time.
     */
    private int dateOffset = 0;
    private ProgressBar loadingBar;
    /**
     * Index of the highlighted bar. After showChart it is the last bar, and each arrow step moves
     * it opposite to dateOffset, so it stays equal to the last index minus dateOffset.
     */
    private int chartIndex = 0;
    /**
     * Start and end of the shown period, first today. Worker threads in the arrow, bar and spinner
     * handlers assign them before posting results, and the UI thread reads them for the arrows,
     * the contact list and the detail screens.
     */
    private Date startDate = DateUtils2.getStartOfDay(new Date());
    private Date endDate = DateUtils2.getEndOfDay(new Date());
    private CustomViewPager viewPager;
    private CustomPageIndicator pageIndicator;
    private ViewListPagerAdapter cardAdapter;
    private ViewGroup frontCard, dataHistoryCard;
    private CardView alarmCard;
    private ImageView alarmButton;
    /**
     * Results handed from the arrow worker threads to the posted UI runnables. pendingShift is set
     * only when the worker actually moved dateOffset, and the runnable applies the pending lists
     * and moves chartIndex only in that case.
     */
    List<PeriodUsage> pendingSummaries = null;
    List<ContactUsage> pendingEntries = null;
    long pendingTotal = 0L;
    private Boolean pendingShift = false;
    /**
     * Set on the UI thread when a load thread starts and cleared in the runnable that applies its
     * result. Arrow and bar taps in between are ignored, so dateOffset, the dates, the pending
     * fields and the highlight move one step at a time.
     */
    private boolean loading = false;
    /**
     * Placeholder shown where the contact list sits while a load runs; every load path swaps the
     * two back when its result arrives.
     */
    private View skeletonView;
    private String prevDayLabel, nextDayLabel;
    private String prevWeekStartLabel, prevWeekEndLabel;
    private String nextWeekStartLabel, nextWeekEndLabel;
    /**
     * The period the card shows, replaced by updateSummaryViews and updateSummaryViewsCompact. It
     * is null until the first of them runs, and updateListView and the showChangeFromAverage calls
     * read it, so those calls must come after.
     */
    private PeriodUsage currentSummary;
    private CallUsageAdapter usageAdapter;
    /**
     * Size used to cut the contact preview: updateListView shows previewCount - 1 rows, three
     * here, once the list has more than three entries.
     */
    private int previewCount = 4;
    private Context context;
    /**
     * Average duration per chart bar, placeholder excluded, set by showChart and renderChart and
     * passed into every showChangeFromAverage call. It is reset to 0 before each average is taken.
     */
    private long averageCallUsage;

    public NewCallFragment() {
        // Required empty public constructor
    }

    /**
     * Builds usageSummaryText for mode 1 (daily) or 2 (weekly) and sets the card's arrow and
     * percentage from how dayUsage compares with avgUsage. The division is done in double, so an
     * avgUsage of 0 gives infinity or NaN without throwing, and that case falls to the final
     * branch. The return value is always 0.
     */
    private float showChangeFromAverage(long avgUsage, long dayUsage, int mode) {
        long change = dayUsage - avgUsage;
        double percentChange = ((double)(change)/avgUsage)*100;
        double percentChangeAbs = Math.abs(percentChange);
        if (mode == 1){
            averageDescText.setText(R.string.from_daily_avg);
            usageSummaryText =  context.getResources().getString(R.string.your_usage_today) + " "+"("+DateUtils.formatElapsedTime(dayUsage)+" ) "+ (percentChange > 0 ? context.getResources().getString(R.string.is_up):context.getResources().getString(R.string.is_down)) + " "+ (int)(percentChangeAbs)+" % "+context.getResources().getString(R.string.from_your_average)+" "+context.getResources().getString(R.string.daily_usage)+" ("+DateUtils.formatElapsedTime(avgUsage)+" ).";
        }
        else if (mode == 2){
            averageDescText.setText(R.string.from_weekly_avg);
            usageSummaryText =  context.getResources().getString(R.string.your_usage_in_week) + " "+"("+DateUtils.formatElapsedTime(dayUsage)+" ) "+ (percentChange > 0 ? context.getResources().getString(R.string.is_up):context.getResources().getString(R.string.is_down)) + " "+ (int)(percentChangeAbs)+" % "+context.getResources().getString(R.string.from_your_average)+" "+context.getResources().getString(R.string.weekly_usage)+" ("+DateUtils.formatElapsedTime(avgUsage)+" ).";
        }

        // Both sides require avgUsage above 0, so a zero average or an equal usage lands in the
        // last branch, which also blanks averageDescText even though it was set for the mode just
        // above. Example: avgUsage 120 and dayUsage 180 give change 60 and percentChange 50, so
        // the up arrow shows with 50%.
        if (change > 0 && avgUsage > 0) {
            // At 1000 percent or more the label is capped. Example: avgUsage 10 and dayUsage 200
            // give change 190 and 1900 percent, shown as >1000%.
            if (percentChangeAbs < 1000) {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeView.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                averageDurationText.setText((int) percentChangeAbs + "%");
            } else {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
                consumeView.setVisibility(View.VISIBLE);
                averageDurationText.setText(">1000%");
            }
        } else if (change < 0 && avgUsage > 0) {
            if (percentChangeAbs > -1000) {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                consumeView.setVisibility(View.VISIBLE);
                averageDurationText.setText((int) (percentChangeAbs) + "%");
            } else {
                consumeIcon.setVisibility(View.VISIBLE);
                consumeIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
                consumeView.setVisibility(View.VISIBLE);
                averageDurationText.setText("<1000%");
            }
        }
        else {
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            averageDurationText.setText("");
            averageDescText.setText("");

        }
        return 0;
    }


    /**
     * Summary for one week: asks MobileUsageManager for incoming and outgoing calls from start to
     * the end of the end day, grouped WEEKLY. When PermissionUtils.hasContactsPermission is false
     * it returns a new empty list, which updateSummaryViewsCompact shows as zeros.
     */
    private List<PeriodUsage> loadWeeklySummaries(Date start, Date end) {
        List<PeriodUsage> summaries;
        if (PermissionUtils.hasContactsPermission(context)) {
            summaries = new MobileUsageManager(context).getPeriodUsage(new Integer[]{
                            CallLog.Calls.INCOMING_TYPE,
                            CallLog.Calls.OUTGOING_TYPE,
                    },
                    start, DateUtils2.getEndOfDay(end),
                    UsagePeriod.WEEKLY);

        } else {
            summaries = new ArrayList<>();
        }
        return summaries;
    }

    /**
     * Opens ContactListActivity with the mode, offset, period and navigation bounds; the Date
     * extras go in as Serializable. The contactFilter parameter hides the field, so the caller's
     * value is sent, which lets the total, incoming and outgoing texts open the list on 1, 3 and
     * 2.
     */
    private void openContactList(int viewId, int offset, Date start, Date end, int contactFilter) {
        Intent intent = new Intent(context, ContactListActivity.class);
        intent.putExtra("date_mode", viewId);
        intent.putExtra("date_pos", offset);
        intent.putExtra("start_date", start);
        intent.putExtra("end_date", end);
        intent.putExtra("min_date", minDate);
        intent.putExtra("max_date", maxDate);
        intent.putExtra("current_list_filter", contactFilter);
        startActivity(intent);

    }

    /**
     * Opens the detail screen for one number. date_pos comes from the dateOffset field rather than
     * a parameter, so it matches the period only when start and end are the current startDate and
     * endDate, as in onItemClick.
     */
    private void openContactDetail(String number, int dateMode, Date start, Date end) {
        Intent intent = new Intent(context, NewContactUsageDetailActivity.class);
        intent.putExtra("mobile_number", number);
        intent.putExtra("date_pos", dateOffset);
        intent.putExtra("date_mode", dateMode);
        intent.putExtra("start_date", start);
        intent.putExtra("end_date", end);
        intent.putExtra("min_date", minDate);
        intent.putExtra("max_date", maxDate);
        startActivity(intent);
    }

    /**
     * Sorts entries in place, largest first by the column contactFilter picks; updateListView
     * calls it before dropping zero rows and cutting the preview, so the preview holds the top
     * contacts.
     */
    private void sortEntries(List<ContactUsage> entries) {
        Collections.sort(entries, new Comparator<ContactUsage>() {
            @Override
            public int compare(ContactUsage o1, ContactUsage o2) {
                // Arguments are swapped (o2 before o1), so the order is descending. Filter 2 sorts
                // by outgoing, 3 by incoming, and anything else by total. The filter is read at compare time,
                // not when the comparator is created.
                if (contactFilter == 2) {
                    return compareLongs(o2.getOutgoingDuration(), o1.getOutgoingDuration());
                } else if (contactFilter == 3) {
                    return compareLongs(o2.getIncomingDuration(), o1.getIncomingDuration());
                } else {
                    return compareLongs(o2.getTotalDuration(), o1.getTotalDuration());
                }
            }


             // Returns 1, -1 or 0 from a direct comparison of the two longs, like Long.compare,
             // without subtracting them.
             private int compareLongs(long lhs, long rhs) {
                return lhs > rhs ? 1 : (lhs < rhs ? -1 : 0);
            }
        });
    }

    /**
     * Draws the history chart: drops leading empty periods, adds a zero placeholder in front,
     * builds one two-part stacked bar per period, and computes the average for the limit line and
     * averageCallUsage. It scrolls to the newest bar, stores the list as the chart tag for
     * onValueSelected, and resets chartIndex to the last bar, so callers should have dateOffset at
     * 0. Used on first load and on spinner changes; refresh uses renderChart.
     */
    private void showChart(List<PeriodUsage> summaries, UsagePeriod period) {
        removeLeadingEmpty(summaries);
        usageChart.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        averageView.setVisibility(View.VISIBLE);
        int index;
        List<BarEntry> entries = new ArrayList<>();
        float averageMinutes = 0f;
        int barCount = 0;

        // The zero placeholder goes in after removeLeadingEmpty; inserted earlier, it would be
        // stripped as a leading zero. It puts the real periods at bar 1 onward. onValueSelected
        // ignores a pick at index 0, and the averages below divide by barCount - 1 to leave it out.
        // This changes the caller's list, which later becomes the chart tag.
        summaries.add(0,new PeriodUsage(0, 0, new Date()));
        // Every bar, placeholder included, adds to totalUsage, averageMinutes and barCount; the
        // placeholder adds 0, so only the count needs the minus one below. Each BarEntry sits at
        // its list index with outgoing as the first stack part and incoming as the second.
        long totalUsage=0;
        for (index = 0; index < summaries.size(); index++) {
            {
                totalUsage=totalUsage+(summaries.get(index).getTotalDuration());
                averageMinutes = averageMinutes + FormatUtils.secondsToMinutes(summaries.get(index).getTotalDuration());
                entries.add(new BarEntry(index, new float[]{
                        summaries.get(index).getOutgoingDuration(), summaries.get(index).getIncomingDuration()
                }));
            }
            barCount++;
        }
        // An all-zero list hides the chart and the average and shows noDataView; the chart data is
        // still built and set below while hidden.
        if(totalUsage == 0 ){
            usageChart.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            averageView.setVisibility(View.GONE);
        }
        BarDataSet set = new BarDataSet(entries, "CallUsage");
        // One colour per stack part, in the same order as the values in each BarEntry: the first
        // for outgoing, the second for incoming.
        set.setColors(new int[]{
                Color.parseColor("#c0c0c0"),
                Color.parseColor("#f7f6f6")

        });
        set.setDrawValues(false);
        set.setHighLightColor(Color.parseColor("#f06292"));
        BarData data = new BarData(set);
        data.setValueTextSize(8f);
        data.setBarWidth(0.4f);


        data.setValueFormatter(new ValueUnitFormatter( false, "min", 2,1));
        data.setDrawValues(true);
        styleXAxis();


        usageChart.setData(data);
        usageChart.setDrawValueAboveBar(true);
        // Bars are 0.4 wide on a unit step, so the axis runs from -0.2 to entries.size() - 0.2.
        // Example: 31 entries give -0.2 to 30.8, and the outer bars are not clipped.
        usageChart.getXAxis().setAxisMinValue(-data.getBarWidth() / 2);
        usageChart.getXAxis().setAxisMaxValue(entries.size() - data.getBarWidth() / 2);
        usageChart.getXAxis().setValueFormatter(new ChartDateAxisFormatter(summaries, period));
        usageChart.setHighlightPerDragEnabled(true);
        usageChart.setHighlightPerTapEnabled(true);
        usageChart.setHighlightFullBarEnabled(true);
        usageChart.getLegend().setEnabled(false);
        usageChart.setTouchEnabled(true);

        // Between 3 and 5 x units are shown at once, and moveViewToX scrolls to the far end so the
        // latest periods are in view first.
        usageChart.setVisibleXRange(3f, 5f);
        usageChart.moveViewToX(usageChart.getXChartMax());


        // Limit lines pile up on the axis, so the previous average line is removed before a new
        // one may be added.
        usageChart.getAxisLeft().removeAllLimitLines();

        final YAxis usageAxis = usageChart.getAxisLeft();
        float avg=0f;
        averageCallUsage = 0;
        // the leading placeholder bar is not counted in the averages
        try { avg = averageMinutes = averageMinutes / (barCount - 1);
            // Example: trimmed periods totalling 360 seconds over three bars give barCount 4 and
            // averageCallUsage 360 / 3 = 120. If trimming emptied the list, barCount - 1 is 0. The
            // float division gives NaN without throwing, but this long division throws
            // ArithmeticException. The empty catch then skips the limit line and averageCallUsage
            // stays 0, so no change from the average is shown.
            averageCallUsage=totalUsage/(barCount - 1);


            if (avg > 0) {
                float hrs = FormatUtils.secondsToMinuteValue(Math.round(averageMinutes));
                String unit;

                // An hrs value of exactly 1 still gets the minutes label. The limit line is drawn
                // at the average in seconds, the unit of the bars, in both cases.
                if (hrs > 1) {
                    unit = Math.round(hrs) + " Hrs";
                } else {
                    unit = Math.round(averageMinutes) + " Min";
                }
                final LimitLine averageLine = new LimitLine(averageCallUsage, "");
                averageLine.setLineColor(Color.parseColor("#935dd5"));
                averageText.setText(unit);
                averageLine.setLineWidth(0.5f);
                averageLine.enableDashedLine(30f, 15f, 0f);
                averageLine.setTextColor(Color.BLACK);
                averageLine.setTextSize(11f);
                usageAxis.addLimitLine(averageLine);


            }

        }
        catch(Exception ex){}

        // chartIndex points at the last bar, which the arrow and bar logic treat as dateOffset 0;
        // the tag is this same list, placeholder included, that onValueSelected uses to turn a bar
        // index into dateOffset.
        chartIndex = summaries.size() - 1;
        usageChart.setTag(summaries);
        usageChart.invalidate();
        usageChart.highlightValue(summaries.size(), 0, false);

    }

    /**
     * Pins the left axis minimum to 0 with 15 percent headroom above the tallest bar and hides its
     * line, grid and labels; the right axis is switched off in setupChart.
     */
    private void configureLeftAxis() {
        YAxis axis = usageChart.getAxisLeft();
        axis.setEnabled(false);
        axis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        axis.setDrawGridLines(false);
        axis.setAxisMinValue(0f);
        axis.setSpaceTop(15f);
        axis.setLabelCount(5, true);
        axis.setDrawZeroLine(false);
        axis.setTextColor(Color.parseColor("#A4A4A4"));
        axis.setValueFormatter(new MegabyteValueFormatter());
        axis.setDrawAxisLine(false);
    }

    /**
     * Creates the adapter with an empty list and a total of 0; updateListView fills it later. It
     * runs again after the contacts permission is granted, replacing the adapter the list had.
     */
    private void setupRecycler() {
        usageAdapter = new CallUsageAdapter(context, new ArrayList<ContactUsage>(), 0, contactFilter, this);
        topContactsList.setAdapter(usageAdapter);
        topContactsList.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Fills the date spinner with the daily and weekly labels. onItemSelected compares the chosen
     * label text with these same strings, so the text here decides which mode loads.
     */
    private void setupSpinners() {
        List<String> dateSpinnerValues = new ArrayList<>();
        dateSpinnerValues.add(getString(R.string.daily));
        dateSpinnerValues.add(getString(R.string.weekly));
        ArrayAdapter<String> dateSpinnerAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_duration, dateSpinnerValues);
        dateSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dateModeSpinner.setAdapter(dateSpinnerAdapter);
        dateModeSpinner.setSelection(0);

        List<String> contactSpinnerValues = new ArrayList<>();
        contactSpinnerValues.add(getString(R.string.total));
        contactSpinnerValues.add(getString(R.string.outgoing));
        contactSpinnerValues.add(getString(R.string.incoming));
        ArrayAdapter<String> contactSpinnerAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_filters, contactSpinnerValues);
        contactSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    }

    /**
     * First load: shows the skeleton, sets loading, then on a worker thread reads today's summary,
     * the daily chart range and today's contacts. The Handler is created here on the UI thread, so
     * the posted runnable applies results there. In it, updateSummaryViews must precede
     * updateListView and showChangeFromAverage because it sets currentSummary, and showChart must
     * precede showChangeFromAverage because it sets averageCallUsage.
     */
    private void loadInitialData() {
        final Handler handler = new Handler();
        skeletonView.setVisibility(View.VISIBLE);
        topContactsList.setVisibility(View.GONE);
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PeriodUsage> summaries = loadDailySummaries(new Date());
                // The chart range starts dailyRangeDays before startDate, which still holds the
                // start of today at this point.
                final List<PeriodUsage> chartSummaries = loadSummaries(DateUtils2.subtractDays(startDate, dailyRangeDays), new Date(), UsagePeriod.DAILY);
                final List<ContactUsage> entries = loadContactEntries(startDate, endDate);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        loadingBar.setVisibility(View.GONE);
                        updateNavArrows();
                        updateSummaryViews(summaries);
                        showChart(chartSummaries, UsagePeriod.DAILY);
                        updateListView(entries);
                        showChangeFromAverage(averageCallUsage,currentSummary.getTotalDuration(), 1);
                        skeletonView.setVisibility(View.GONE);
                        topContactsList.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }



    /**
     * Chooses between the system prompt and the app settings screen.
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user chose not to be asked again, so the stored read_contact_permission_asked flag tells the
     * cases apart: unset means ask and set the flag, set means open the app's details page where
     * the permission can be granted by hand.
     */
    @SuppressLint("NewApi")
    private void requestContactPermission() {
        if (!shouldShowRequestPermissionRationale("android.permission.READ_CONTACTS")
                && PreferenceUtils.getBoolean(FacebookSdk.getApplicationContext(), "read_contact_permission_asked")) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", FacebookSdk.getApplicationContext().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } else {
            PreferenceUtils.putBoolean(FacebookSdk.getApplicationContext(), "read_contact_permission_asked", true);
            requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, CONTACTS_PERMISSION_REQUEST_CODE);
        }

    }

    /**
     * Empties the current chart data and redraws, dropping the old bars and highlight before
     * showChart sets new data on a mode change. Any exception from these calls is swallowed, so
     * the caller goes on either way.
     */
    private void clearChartHighlight() {
        try {
            usageChart.getData().clearValues();
            usageChart.getData().notifyDataChanged();
            usageChart.notifyDataSetChanged();
            usageChart.invalidate();
        } catch (Exception ex) {
        }
    }

    /**
     * Disables an arrow and swaps in its disabled icon when the period touches or passes a bound:
     * prev when startDate is at or before minDate, next when endDate is at or after maxDate. Only
     * setEnabled gates the taps; the prev click handler does not check minDate itself, while the
     * next handler also stops at dateOffset 0.
     */
    private void updateNavArrows() {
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
     * Earliest navigable moment, dailyRangeDays before now, computed once in onViewCreated.
     */
    private Date minDateFor() {
        return DateUtils2.subtractDays(new Date(), dailyRangeDays);
    }

    /**
     * Per-contact incoming and outgoing totals for the range from MobileUsageManager, or a new
     * empty list without permission. updateListView sorts and filters the returned list in place.
     */
    private List<ContactUsage> loadContactEntries(Date start, Date end) {
        if (PermissionUtils.hasContactsPermission(context)) {
            return new MobileUsageManager(context).getCallTotals(new Integer[]{
                    CallLog.Calls.INCOMING_TYPE,
                    CallLog.Calls.OUTGOING_TYPE,
            }, start, end);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Looks up the card views in frontCard and dataHistoryCard, so setupCardPager must have
     * inflated them first; the rest come from the fragment layout. It also hides the three unit
     * labels, puts today's day and short month in dateText, and adds the row divider to the
     * contact list.
     */
    private void bindViews(View v) {
        consumeIcon = (ImageView) frontCard.findViewById(R.id.iv_consume);
        consumeView = frontCard.findViewById(R.id.ivConsumeView);

        dateModeSpinner = (AppCompatSpinner) v.findViewById(R.id.sp_dateMode);
        noDataView = v.findViewById(R.id.noDataView);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefLyt_frag_new_data);
        dateText = (TextView) v.findViewById(R.id.tv_date);
        totalUsageText = (TextView) frontCard.findViewById(R.id.tv_totalDataUsage);
        totalUsageUnit = (TextView) frontCard.findViewById(R.id.tv_totalDataUsageUnit);
        outgoingText = (TextView) frontCard.findViewById(R.id.tv_usedByMeDataUsage);
        outgoingUnit = (TextView) frontCard.findViewById(R.id.tv_usedByMeDataUsageUnit);
        incomingText = (TextView) frontCard.findViewById(R.id.tv_backGrDataUsage);
        incomingUnit = (TextView) frontCard.findViewById(R.id.tv_backGrDataUsageUnit);
        averageDurationText = (TextView) frontCard.findViewById(R.id.tv_averageCallDuration);
        averageDescText = (TextView) frontCard.findViewById(R.id.tv_averageDataUsageDesc);
        prevDateButton = (ImageView) v.findViewById(R.id.iBtn_prevDate);
        nextDateButton = (ImageView) v.findViewById(R.id.iBtn_nextDate);
        averageText = (TextView) dataHistoryCard.findViewById(R.id.tv_avgText);
        averageView = dataHistoryCard.findViewById(R.id.avgView);
        topContactsList = (RecyclerView) v.findViewById(R.id.rv_topDataUsageApps);
        viewAllView = v.findViewById(R.id.RVViewAll);
        viewAllButton = (RobotoMediumButton) v.findViewById(R.id.btnRVViewAll);
        topContactsList.addItemDecoration(new LineDividerDecoration(context));

        dateModeSpinner = (AppCompatSpinner) v.findViewById(R.id.sp_dateMode);
        // This second lookup replaces the one above, so noDataView ends up as the view inside
        // dataHistoryCard beside the chart.
        noDataView = dataHistoryCard.findViewById(R.id.noDataView);
        loadingBar = (ProgressBar) v.findViewById(R.id.pb_dataUsageLoading);
        speedCheckButton = (RobotoMediumButton) v.findViewById(R.id.speedCheckStart);

        incomingUnit.setVisibility(View.GONE);
        totalUsageUnit.setVisibility(View.GONE);
        outgoingUnit.setVisibility(View.GONE);

        String today = new SimpleDateFormat("d MMM").format(new Date());
        dateText.setText("" + today);

        incomingProgress = (ProgressBar) frontCard.findViewById(R.id.pb_background_usage);
        outgoingProgress = (ProgressBar) frontCard.findViewById(R.id.pb_foreground_usage);

        speedCheckText = (TextView) v.findViewById(R.id.tv_speed_check_plugin);
        speedCheckText.setText(context.getResources().getString(R.string.check_and_compare_your_data_speed_with_others));

    }
    /**
     * Drops contacts whose duration in the filter's column is zero, for filters 1 total, 2
     * outgoing and 3 incoming. In each of those branches next is called once per pass, so remove
     * acts on the entry just read.
     */
    private void removeEmptyEntries(List<ContactUsage> entries) {
        Iterator<ContactUsage> iterator = entries.iterator();
        while (iterator.hasNext()) {
            if (contactFilter == 1) {
                if (iterator.next().getTotalDuration() == 0) {
                    iterator.remove();
                }
            } else if (contactFilter == 2) {
                if (iterator.next().getOutgoingDuration() == 0) {
                    iterator.remove();
                }
            } else if (contactFilter == 3) {
                if (iterator.next().getIncomingDuration() == 0) {
                    iterator.remove();
                }
            }
        }
    }
    /**
     * Same chart build as showChart, used by onRefresh. It differs in three ways: empty periods
     * are stripped after the views are made visible, the no-data check uses the summed minute
     * values instead of the summed durations, and it neither resets chartIndex nor highlights a
     * bar, so onRefresh highlights the kept chartIndex afterwards.
     */
    private void renderChart(List<PeriodUsage> summaries, UsagePeriod period) {
        usageChart.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        averageView.setVisibility(View.VISIBLE);
        int index;
        List<BarEntry> entries = new ArrayList<>();
        removeLeadingEmpty(summaries);
        long totalUsage=0;
        float averageMinutes = 0f;
        int barCount = 0;
        // The placeholder goes in after removeLeadingEmpty for the same reason as in showChart,
        // keeping the tag's last index on the current period for onValueSelected.
        summaries.add(0,new PeriodUsage(0, 0, new Date()));
        for (index = 0; index < summaries.size(); index++) {
            {
                totalUsage=totalUsage+(summaries.get(index).getTotalDuration());
                averageMinutes = averageMinutes + FormatUtils.secondsToMinutes(summaries.get(index).getTotalDuration());
                entries.add(new BarEntry(index, new float[]{
                        summaries.get(index).getOutgoingDuration(), summaries.get(index).getIncomingDuration()
                }));

            }
            barCount++;
        }
        if(averageMinutes == 0 ){
            usageChart.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            averageView.setVisibility(View.GONE);
        }
        BarDataSet set = new BarDataSet(entries, "CallUsage");
        set.setColors(new int[]{
                Color.parseColor("#c0c0c0"),
                Color.parseColor("#f7f6f6")

        });
        set.setDrawValues(false);
        set.setHighLightColor(Color.parseColor("#f06292"));
        BarData data = new BarData(set);
        data.setValueTextSize(8f);
        data.setBarWidth(0.4f);
        data.setValueFormatter(new ValueUnitFormatter( false, "min", 2,1));

        data.setDrawValues(true);
        styleXAxis();


        usageChart.setData(data);
        usageChart.setDrawValueAboveBar(true);
        usageChart.getXAxis().setAxisMinValue(-data.getBarWidth() / 2);
        usageChart.getXAxis().setAxisMaxValue(entries.size() - data.getBarWidth() / 2);
        usageChart.getXAxis().setValueFormatter(new ChartDateAxisFormatter(summaries, period));
        usageChart.setHighlightPerDragEnabled(true);
        usageChart.setHighlightPerTapEnabled(true);
        usageChart.setHighlightFullBarEnabled(true);
        usageChart.getLegend().setEnabled(false);
        usageChart.setTouchEnabled(true);

        usageChart.setVisibleXRange(3f, 5f);
        usageChart.moveViewToX(usageChart.getXChartMax());

        usageChart.getAxisLeft().removeAllLimitLines();

        final YAxis usageAxis = usageChart.getAxisLeft();
        float avg=0f;
        averageCallUsage = 0;
        // the leading placeholder bar is not counted in the averages
        try { avg = averageMinutes = averageMinutes / (barCount - 1) ;
            // Same rule as showChart: only the placeholder is left out of the count, and an empty
            // trimmed list throws here and leaves averageCallUsage at 0.
            averageCallUsage=totalUsage/(barCount - 1);


            if (avg > 0) {
                float hrs = FormatUtils.secondsToMinuteValue(Math.round(averageMinutes));
                String unit;

                if (hrs > 1) {
                    unit = Math.round(hrs) + " Hrs";
                } else {
                    unit = Math.round(averageMinutes) + " Min";
                }
                final LimitLine averageLine = new LimitLine(averageCallUsage, "");
                averageLine.setLineColor(Color.parseColor("#935dd5"));
                averageText.setText(unit);
                averageLine.setLineWidth(0.5f);
                averageLine.enableDashedLine(30f, 15f, 0f);
                averageLine.setTextColor(Color.BLACK);
                averageLine.setTextSize(11f);
                usageAxis.addLimitLine(averageLine);


            }

        }
        catch(Exception ex){}
        usageChart.setTag(summaries);
        usageChart.invalidate();
    }

    /**
     * Puts period labels under the bars with one label per whole index; granularity 1 keeps
     * fractional x values from getting labels. The minimum of 0 set here is replaced right after
     * by showChart and renderChart with minus half the bar width.
     */
    private void styleXAxis() {
        XAxis axis = usageChart.getXAxis();
        axis.setPosition(XAxis.XAxisPosition.BOTTOM);
        axis.setDrawGridLines(false);
        axis.setAxisMinValue(0f);
        axis.setGranularity(1f);
        axis.setTextColor(Color.parseColor("#A4A4A4"));
        axis.setDrawAxisLine(false);
    }

    /**
     * Builds the two-page card pager: frontCard, the summary, as page 0 and dataHistoryCard, the
     * chart, as page 1, both inflated without a parent so the adapter can attach them. The 8 dp
     * page margin is converted to pixels with rounding; for example density 2 gives 16.5, cast to
     * 16.
     */
    private void setupCardPager(View v) {
        cardAdapter = new ViewListPagerAdapter();
        frontCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card_layout_mcall_front, null, false);
        dataHistoryCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card_layout_mdata_history, null, false);


        viewPager.setAdapter(cardAdapter);
        cardAdapter.addView(frontCard, 0);
        cardAdapter.addView(dataHistoryCard, 1);
        cardAdapter.notifyDataSetChanged();
        pageIndicator.setViewPager(viewPager);
        int pageMargin = (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f);
        viewPager.setPageMargin(pageMargin);
    }

    /**
     * Removes zero-total periods from the front until the first non-zero one, leaving later zeros
     * in place. Example: totals 0, 0, 5, 0 become 5, 0; an all-zero list becomes empty.
     */
    private void removeLeadingEmpty(List<PeriodUsage> summaries) {

        Iterator<PeriodUsage> iterator = summaries.iterator();
        while (iterator.hasNext()) {
            PeriodUsage pu = iterator.next();
            if (pu.getTotalDuration() == 0) {
                iterator.remove();
            } else {
                break;
            }
        }
    }

    /**
     * Looks up the pager, indicator, alarm card, skeleton and share button; it must run before
     * setupCardPager, which uses viewPager and pageIndicator.
     */
    private void bindCardViews(View v) {

        viewPager = (CustomViewPager) v.findViewById(R.id.detailHistoryVP);
        pageIndicator = (CustomPageIndicator) v.findViewById(R.id.detailHistoryIndicator);
        alarmButton = (ImageView) v.findViewById(R.id.alarmSettingBtn);
        alarmCard = (CardView) v.findViewById(R.id.alarmSettingCV);
        skeletonView = v.findViewById(R.id.skeletonLoaderView);
        shareButton = (RobotoMediumButton) v.findViewById(R.id.shareBtn);
    }

    /**
     * Fills the summary card from a daily result. A two-element list shows the element at index 1
     * and a one-element list its only element; any other size shows zeros, hides the change
     * indicator and sets currentSummary to an empty PeriodUsage, so later reads of currentSummary
     * stay non-null.
     */
    private void updateSummaryViews(List<PeriodUsage> summaries) {

        final PeriodUsage summary;
        if (summaries.size() == 2) {
            summary = summaries.get(1);
            currentSummary = summary;
        } else if (summaries.size() == 1) {
            summary = summaries.get(0);
            currentSummary = summary;
        } else {
            totalUsageText.setText("00:00:00");
            incomingText.setText("00:00:00");
            outgoingText.setText("00:00:00");
            averageDurationText.setText("");
            averageDescText.setText("");
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            currentSummary = new PeriodUsage(0L,0L,new Date());
            return;
        }
        totalUsageText.setText("" + FormatUtils.formatDuration(summary.getTotalDuration()));
        incomingText.setText("" + FormatUtils.formatDuration(summary.getIncomingDuration()));
        outgoingText.setText("" + FormatUtils.formatDuration(summary.getOutgoingDuration()));
        // These are float divisions, so a total of 0 does not throw: 0/0 gives NaN, which casts to
        // 0, and a positive value over 0 gives infinity, which casts to Integer.MAX_VALUE.
        // Example: incoming 30 over total 120 gives progress 25.
        incomingProgress.setProgress((int) (((float) summary.getIncomingDuration() / summary.getTotalDuration()) * 100));
        outgoingProgress.setProgress((int) (((float) summary.getOutgoingDuration() / summary.getTotalDuration()) * 100));
    }

    /**
     * Same as updateSummaryViews, called on the weekly paths; it picks the element the same way,
     * so a two-period weekly result shows the one at index 1.
     */
    private void updateSummaryViewsCompact(List<PeriodUsage> summaries) {

        final PeriodUsage summary;
        if (summaries.size() == 2) {
            summary = summaries.get(1);
            currentSummary = summary;
        } else if (summaries.size() == 1) {
            summary = summaries.get(0);
            currentSummary = summary;
        } else {
            totalUsageText.setText("00:00:00");
            incomingText.setText("00:00:00");
            outgoingText.setText("00:00:00");
            averageDurationText.setText("");
            averageDescText.setText("");
            consumeIcon.setVisibility(View.GONE);
            consumeView.setVisibility(View.GONE);
            currentSummary = new PeriodUsage(0L,0L,new Date());
            return;
        }
        totalUsageText.setText("" + FormatUtils.formatDuration(summary.getTotalDuration()));
        incomingText.setText("" + FormatUtils.formatDuration(summary.getIncomingDuration()));
        outgoingText.setText("" + FormatUtils.formatDuration(summary.getOutgoingDuration()));
        incomingProgress.setProgress((int) (((float) summary.getIncomingDuration() / summary.getTotalDuration()) * 100));
        outgoingProgress.setProgress((int) (((float) summary.getOutgoingDuration() / summary.getTotalDuration()) * 100));
    }

    /**
     * Turns on swiping between the summary card and the chart card.
     */
    private void enablePaging(View view) {
        viewPager.setPagingEnabled(true);
    }

    /**
     * Takes the chart from dataHistoryCard, so setupCardPager must come first. Scaling and pinch
     * zoom are off while drag stays on, so the user can scroll along the bars but not zoom.
     */
    private void setupChart(View base) {
        usageChart = (BarChart) dataHistoryCard.findViewById(R.id.bc_dataUsage);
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
     * Fills the contact list for the current period. The total given to the adapter is
     * currentSummary's duration in the filter's column, so a summary update must have run first.
     * Example: 10 contacts, 2 of them zero, leave 8 after removal; that is more than three, so the
     * first previewCount - 1 = 3 are shown with the view-all row. Three or fewer are shown in full
     * and the row is hidden.
     */
    private void updateListView(List<ContactUsage> entries) {
        long totalUsage = 0;
        if (contactFilter == 1) {
            totalUsage += currentSummary.getTotalDuration();
        } else if (contactFilter == 2) {
            totalUsage += currentSummary.getOutgoingDuration();
        } else if (contactFilter == 3) {
            totalUsage += currentSummary.getIncomingDuration();
        }
        sortEntries(entries);
        removeEmptyEntries(entries);
        if (entries.size() <= 3) {
            viewAllView.setVisibility(View.GONE);
            usageAdapter.updateData(entries, totalUsage, contactFilter);
        } else {
            usageAdapter.updateData(entries.subList(0, previewCount - 1), totalUsage, contactFilter);
            viewAllView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires every tap source to this fragment; ItemClickSupport delivers contact row taps to
     * onItemClick. bindViews, bindCardViews and setupChart must have run, since all these fields
     * are read here.
     */
    private void setListeners(View view) {
        refreshLayout.setOnRefreshListener(this);
        prevDateButton.setOnClickListener(this);
        nextDateButton.setOnClickListener(this);
        dateModeSpinner.setOnItemSelectedListener(this);
        viewAllButton.setOnClickListener(this);
        usageChart.setOnChartValueSelectedListener(this);
        ItemClickSupport.attachTo(topContactsList).setClickListener(this);
        alarmCard.setOnClickListener(this);
        alarmButton.setOnClickListener(this);
        speedCheckButton.setOnClickListener(this);
        consumeView.setOnClickListener(this);
        totalUsageText.setOnClickListener(this);
        outgoingText.setOnClickListener(this);
        incomingText.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_new_call, container, false);
    }

    /**
     * Daily summary around date: asks for DAILY periods from DateUtils2.yesterdayOf(date) to the
     * end of date, and updateSummaryViews shows the element at index 1 of a two-element result.
     * Without permission it returns an empty list.
     */
    public List<PeriodUsage> loadDailySummaries(Date date) {
        List<PeriodUsage> summaries;

        if (PermissionUtils.hasContactsPermission(context)) {

            
            MobileUsageManager usageManager = new MobileUsageManager(context);

            summaries = usageManager.getPeriodUsage(new Integer[]{
                            CallLog.Calls.INCOMING_TYPE,
                            CallLog.Calls.OUTGOING_TYPE,
                    },
                    DateUtils2.yesterdayOf(date), DateUtils2.getEndOfDay(date),
                    UsagePeriod.DAILY);


        } else {
            summaries = new ArrayList<>();
        }
        return summaries;
    }

    /**
     * Chart history: DAILY or WEEKLY periods from DateUtils2.yesterdayOf(from) to the end of to,
     * or an empty list without permission. Callers pass from as dailyRangeDays or weeklyRangeDays
     * before today and to as now.
     */
    public List<PeriodUsage> loadSummaries(Date from, Date to, UsagePeriod usagePeriod) {
        List<PeriodUsage> summaries;

        if (PermissionUtils.hasContactsPermission(context)) {
            MobileUsageManager usageManager = new MobileUsageManager(context);

            summaries = usageManager.getPeriodUsage(new Integer[]{
                            CallLog.Calls.INCOMING_TYPE,
                            CallLog.Calls.OUTGOING_TYPE,
                    },
                    DateUtils2.yesterdayOf(from), DateUtils2.getEndOfDay(to),
                    usagePeriod);

        } else {
            summaries = new ArrayList<>();
        }
        return summaries;
    }

    /**
     * Pull to refresh. The analytics event is logged at once, and the reload runs one second later
     * on the UI thread, with the loads done there directly instead of on a worker thread. It
     * rebuilds startDate and endDate from dateOffset, redraws with renderChart, re-highlights the
     * kept chartIndex and stops the refresh spinner. The loading flag is neither checked nor set
     * here.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (dateMode == 1) {
                    // The day is taken relative to the current time, so it is the day dateOffset
                    // days back from the moment of the refresh.
                    Date date = DateUtils2.subtractDays(new Date(), dateOffset);
                    String day = new SimpleDateFormat("d MMM").format(date);
                    startDate = DateUtils2.getStartOfDay(date);
                    endDate = DateUtils2.getEndOfDay(date);
                    dateText.setText("" + day);

                    updateSummaryViews(loadDailySummaries(DateUtils2.getStartOfDay(date)));
                    updateListView(loadContactEntries(DateUtils2.getStartOfDay(date), DateUtils2.getEndOfDay(date)));
                    renderChart(loadSummaries(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), dailyRangeDays), new Date(), UsagePeriod.DAILY), UsagePeriod.DAILY);
                    // averageCallUsage has just been recomputed by renderChart, so the change is
                    // measured against the refreshed chart's average.
                    showChangeFromAverage(averageCallUsage,currentSummary.getTotalDuration(), 1);
                    usageChart.highlightValue(chartIndex, 0, false);
                } else if (dateMode == 2) {
                    // Weekly refresh uses getWeekRange with the kept dateOffset, like the weekly
                    // bar-tap path.
                    HashMap<String, Date> date = DateUtils2.getWeekRange(new Date(), dateOffset);
                    String startDay = new SimpleDateFormat("d MMM").format(date.get("start_date"));
                    String endDay = new SimpleDateFormat("d MMM").format(date.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(date.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(date.get("end_date"));
                    dateText.setText(startDay + "\n" + endDay);
                    updateSummaryViewsCompact(loadWeeklySummaries(date.get("start_date"), date.get("end_date")));
                    updateListView(loadContactEntries(DateUtils2.getStartOfDay(date.get("start_date")), DateUtils2.getEndOfDay(date.get("end_date"))));
                    renderChart(loadSummaries(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), weeklyRangeDays), new Date(), UsagePeriod.WEEKLY), UsagePeriod.WEEKLY);
                    showChangeFromAverage(averageCallUsage,currentSummary.getTotalDuration(), 2);
                    usageChart.highlightValue(chartIndex, 0, false);

                }
                refreshLayout.setRefreshing(false);
                Toast.makeText(context, R.string.stats_updated, Toast.LENGTH_SHORT).show();
            }
        }, 1000);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(FacebookSdk.getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString("value", "pull_refresh");
        mFirebaseAnalytics.logEvent("click_refresh_call", bundle);


    }

    /**
     * Checks the permission afresh rather than reading grantResults; if granted, it makes a new
     * adapter and loads the list for the current startDate and endDate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CONTACTS_PERMISSION_REQUEST_CODE) {
            if (PermissionUtils.hasContactsPermission(context)) {
                setupRecycler();
                updateListView(loadContactEntries(startDate, endDate));
                AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "granted_contact_log_permission");

            }
        }

    }

    /**
     * Keeps the host context for all later lookups and loads; the field is null until the fragment
     * is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * A tap on a contact row opens its detail for the current mode and period; position indexes
     * the adapter's data, which holds only the preview rows when the list is cut.
     */
    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {

        if (view.getId() == R.id.adapter_item_call_usage ) {
            ContactUsage contact = usageAdapter.getContact(position);
            openContactDetail(contact.getNumber(), dateMode,startDate,endDate);
            }



    }

    /**
     * Setup order matters: card views and pager before bindViews and setupChart, which read views
     * inside the inflated cards; listeners after all views exist; minDate and maxDate before
     * loadInitialData, whose result runs updateNavArrows against them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindCardViews(view);
        setupCardPager(view);
        enablePaging(view);
        bindViews(view);
        setupChart(view);
        configureLeftAxis();
        setupRecycler();
        setupSpinners();
        setListeners(view);
        minDate = minDateFor();
        maxDate = new Date();
        loadInitialData();

    }

    /**
     * Chart tap handler. The chart is hidden while the tap is handled and shown again at the end;
     * a real bar sets chartIndex and dateOffset, then reloads the summary and contacts for that
     * day or week on a worker thread, which also moves startDate and endDate. The chart data is
     * not reloaded, so the bars stay as they were.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

        usageChart.setVisibility(View.GONE);
        // An e.getX() of 0 is the placeholder's index. It, and a tap while a load is running, puts
        // the previous highlight back on chartIndex and nothing reloads.
        if (e.getX() == 0f || loading) {
            usageChart.highlightValue(chartIndex, 0, false);
        } else {
            chartIndex = (int) e.getX();
            // The tag list includes the placeholder, so its last index is the current period.
            // Example: 31 entries and an e.getX() of 28 give dateOffset 31 - 1 - 28 = 2, which is two
            // days back in daily mode or two weeks back in weekly mode.
            dateOffset = (int) (((List<PeriodUsage>) usageChart.getTag()).size() - 1 - e.getX());
            // Daily mode: the bar's day is dateOffset days before now. The result runnable clears
            // loading and updates arrows, card and list in the same order as the first load.
            if (dateMode == 1) {

                final Handler handler = new Handler();
                topContactsList.setVisibility(View.GONE);
                skeletonView.setVisibility(View.VISIBLE);
                loading = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Date barDate = DateUtils2.subtractDays(new Date(), dateOffset);
                        final String day = new SimpleDateFormat("d MMM").format(barDate);
                        startDate = DateUtils2.getStartOfDay(barDate);
                        endDate = DateUtils2.getEndOfDay(barDate);
                        final List<PeriodUsage> summaryData = loadDailySummaries(DateUtils2.getStartOfDay(barDate));
                        final List<ContactUsage> topContacts = loadContactEntries(DateUtils2.getStartOfDay(barDate),DateUtils2.getEndOfDay(barDate));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loading = false;
                                topContactsList.setVisibility(View.VISIBLE);
                                skeletonView.setVisibility(View.GONE);
                                dateText.setText("" + day);
                                updateNavArrows();
                                updateSummaryViews(summaryData);
                                updateListView(topContacts);
                                showChangeFromAverage(averageCallUsage,currentSummary.getTotalDuration(), 1);
                            }
                        });
                    }
                }).start();

            } else {
                // Weekly mode: getWeekRange gives the week dateOffset weeks back, and its
                // start_date and end_date keys supply both the label lines and the query range.
                if (dateMode == 2) {
                    final Handler handler = new Handler();
                    topContactsList.setVisibility(View.GONE);
                    skeletonView.setVisibility(View.VISIBLE);
                    loading = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, Date> range = DateUtils2.getWeekRange(new Date(), dateOffset);
                            final String startDay = new SimpleDateFormat("d MMM").format(range.get("start_date"));
                            final String endDay = new SimpleDateFormat("d MMM").format(range.get("end_date"));
                            startDate = DateUtils2.getStartOfDay(range.get("start_date"));
                            endDate = DateUtils2.getEndOfDay(range.get("end_date"));
                            final List<PeriodUsage> summaryData = loadWeeklySummaries(range.get("start_date"),range.get("end_date"));
                            final List<ContactUsage> topContacts = loadContactEntries(DateUtils2.getStartOfDay(range.get("start_date")),DateUtils2.getEndOfDay(range.get("end_date")));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loading = false;
                                    topContactsList.setVisibility(View.VISIBLE);
                                    skeletonView.setVisibility(View.GONE);
                                    dateText.setText(startDay + "\n" + endDay);
                                    updateNavArrows();
                                    updateSummaryViewsCompact(summaryData);
                                    updateListView(topContacts);
                                    showChangeFromAverage(averageCallUsage,currentSummary.getTotalDuration(), 2);
                                }
                            });
                        }
                    }).start();
                }
            }
        }
        // Shows again the chart hidden at the top of this method, on every path through it.
        usageChart.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNothingSelected() {
        // A tap off any bar would drop the highlight, so the bar at chartIndex is highlighted
        // again.
        usageChart.highlightValue(chartIndex, 0, false);
    }

    /**
     * Logs a screen view when this page becomes visible, but only once its view exists; before
     * onViewCreated no event is sent.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if(getView()!=null &&  isVisibleToUser ){
                AppUtils.logFirebaseEvent(context, "screen_view", "screen_view_NewCallFragment");
            }
    }

    /**
     * Dispatches taps by the clicked view. The two arrows share one scheme: refuse while loading,
     * dim the pager and list, move dateOffset by one and load on a worker thread, then post a
     * runnable that restores the views and applies the pending results.
     */
    @Override
    public void onClick(View v) {
        if (v == prevDateButton) {
            // There is no bound check here; a disabled prevDateButton is what stops stepping past
            // minDate. Example: at dateOffset 0 with chartIndex 30, one tap gives dateOffset 1 and
            // chartIndex 29.
            if (loading) return;
            loading = true;
            viewPager.setAlpha(0.2f);
            topContactsList.setAlpha(0.2f);
            skeletonView.setVisibility(View.VISIBLE);
            topContactsList.setVisibility(View.GONE);
            final Handler handler = new Handler();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (dateMode == 1) {
                        // pendingShift is set only in modes 1 and 2, so in any other mode the
                        // posted runnable has nothing to apply.
                        pendingShift = true;
                        dateOffset = dateOffset + 1;

                        Date date = DateUtils2.subtractDays(new Date(), dateOffset);
                        prevDayLabel = new SimpleDateFormat("d MMM").format(date);
                        startDate = DateUtils2.getStartOfDay(date);
                        endDate = DateUtils2.getEndOfDay(date);

                        pendingSummaries = loadDailySummaries(DateUtils2.getStartOfDay(date));
                        pendingEntries = loadContactEntries(DateUtils2.getStartOfDay(date), DateUtils2.getEndOfDay(date));
                    } else if (dateMode == 2) {
                        pendingShift = true;
                        dateOffset = dateOffset + 1;
                        HashMap<String, Date> date = DateUtils2.getWeekRange(new Date(), dateOffset);
                        prevWeekStartLabel = new SimpleDateFormat("d MMM").format(date.get("start_date"));
                        prevWeekEndLabel = new SimpleDateFormat("d MMM").format(date.get("end_date"));
                        startDate = DateUtils2.getStartOfDay(date.get("start_date"));
                        endDate = DateUtils2.getEndOfDay(date.get("end_date"));

                        pendingSummaries = loadWeeklySummaries(date.get("start_date"), date.get("end_date"));
                        pendingEntries = loadContactEntries(DateUtils2.getStartOfDay(date.get("start_date")), DateUtils2.getEndOfDay(date.get("end_date")));
                    }
                    // The Handler was made on the UI thread when the tap came in, so this runnable
                    // runs there and is the one place loading is cleared for this tap.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            viewPager.setAlpha(1f);
                            topContactsList.setAlpha(1f);
                            skeletonView.setVisibility(View.GONE);
                            topContactsList.setVisibility(View.VISIBLE);
                            if (dateMode == 1) {
                                // Stepping back one period moves the highlight one bar left,
                                // keeping chartIndex equal to the last index minus dateOffset; the
                                // card must update before the list and the change text because
                                // both read currentSummary.
                                if (pendingShift) {
                                    chartIndex = chartIndex - 1;
                                    usageChart.highlightValue(chartIndex, 0, false);
                                    pendingShift = false;
                                    dateText.setText("" + prevDayLabel);
                                    updateNavArrows();
                                    updateSummaryViews(pendingSummaries);
                                    updateListView(pendingEntries);
                                    pendingTotal = currentSummary.getTotalDuration();
                                    showChangeFromAverage(averageCallUsage,pendingTotal, 1);
                                }
                            } else if (dateMode == 2) {
                                if (pendingShift) {
                                    chartIndex = chartIndex - 1;
                                    usageChart.highlightValue(chartIndex, 0, false);
                                    pendingShift = false;
                                    dateText.setText(prevWeekStartLabel + "\n" + prevWeekEndLabel);
                                    updateNavArrows();
                                    updateSummaryViewsCompact(pendingSummaries);
                                    updateListView(pendingEntries);
                                    pendingTotal = currentSummary.getTotalDuration();

                                    showChangeFromAverage(averageCallUsage,pendingTotal, 2);
                                }
                            }
                        }
                    });
                }
            }).start();
        } else if (v == nextDateButton) {
            if (loading) return;
            loading = true;

            topContactsList.setAlpha(0.2f);
            viewPager.setAlpha(0.2f);
            skeletonView.setVisibility(View.VISIBLE);
            topContactsList.setVisibility(View.GONE);
            final Handler handler = new Handler();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // At dateOffset 0 nothing loads and pendingShift stays false, so the posted
                    // runnable only restores the dimmed views and clears loading.
                    if (dateMode == 1 && dateOffset > 0) {
                        pendingShift = true;
                        dateOffset = dateOffset - 1;
                        Date date = DateUtils2.subtractDays(new Date(), dateOffset);
                        nextDayLabel = new SimpleDateFormat("d MMM").format(date);
                        startDate = DateUtils2.getStartOfDay(date);
                        endDate = DateUtils2.getEndOfDay(date);
                        pendingSummaries = loadDailySummaries(DateUtils2.getStartOfDay(date));
                        pendingEntries = loadContactEntries(DateUtils2.getStartOfDay(date), DateUtils2.getEndOfDay(date));


                    } else if (dateMode == 2 && dateOffset > 0) {
                        dateOffset = dateOffset - 1;
                        pendingShift = true;
                        HashMap<String, Date> date = DateUtils2.getWeekRange(new Date(), dateOffset);
                        nextWeekStartLabel = new SimpleDateFormat("d MMM").format(date.get("start_date"));
                        nextWeekEndLabel = new SimpleDateFormat("d MMM").format(date.get("end_date"));
                        startDate = DateUtils2.getStartOfDay(date.get("start_date"));
                        endDate = DateUtils2.getEndOfDay(date.get("end_date"));

                        pendingSummaries = loadWeeklySummaries(date.get("start_date"), date.get("end_date"));
                        pendingEntries = loadContactEntries(DateUtils2.getStartOfDay(date.get("start_date")), DateUtils2.getEndOfDay(date.get("end_date")));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            viewPager.setAlpha(1f);
                            topContactsList.setAlpha(1f);
                            skeletonView.setVisibility(View.GONE);
                            topContactsList.setVisibility(View.VISIBLE);
                            if (dateMode == 1) {
                                if (pendingShift) {
                                    // Stepping forward moves the highlight one bar right,
                                    // mirroring the previous-arrow branch.
                                    chartIndex = chartIndex + 1;
                                    usageChart.highlightValue(chartIndex, 0, false);
                                    pendingShift = false;
                                    dateText.setText("" + nextDayLabel);
                                    updateNavArrows();
                                    updateSummaryViews(pendingSummaries);
                                    updateListView(pendingEntries);
                                    pendingTotal = currentSummary.getTotalDuration();
                                    showChangeFromAverage(averageCallUsage,pendingTotal, 1);
                                }
                            } else if (dateMode == 2) {
                                if (pendingShift) {
                                    chartIndex = chartIndex + 1;
                                    usageChart.highlightValue(chartIndex, 0, false);

                                    pendingShift = false;
                                    dateText.setText(nextWeekStartLabel + "\n" + nextWeekEndLabel);
                                    updateNavArrows();
                                    updateSummaryViewsCompact(pendingSummaries);
                                    updateListView(pendingEntries);
                                    pendingTotal = currentSummary.getTotalDuration();
                                    showChangeFromAverage(averageCallUsage,pendingTotal, 2);
                                }
                            }
                        }
                    });
                }
            }).start();
        } else if (R.id.vw_turnOn == v.getId()) {
            // A tap on the turn-on view logs the event and then asks for contacts access, or opens
            // app settings, as requestContactPermission decides.
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_contact_log_permission");
            requestContactPermission();
        } else if (speedCheckButton == v) {
            ((IntCallback) context).onInt(1);
            // The cast above requires the host activity to implement IntCallback, or the tap
            // throws ClassCastException; the speed check is handed to it as the value 1.
            AppUtils.logFirebaseEvent(context, "plugin_click", "click_speed_test_plugin");

        }else if(v == alarmCard || v==alarmButton){
            // The alarm card and its button both open SettingsActivity.
            startActivity(new Intent(context, SettingsActivity.class));
            AppUtils.logFirebaseEvent(context, "plugin_click", "click_view_all_alarm");
        }
        else if(v == viewAllButton){
            // View all always opens the list on filter 1, total, whatever contactFilter holds.
            openContactList(dateMode, dateOffset, startDate, endDate, 1);
            AppUtils.logFirebaseEvent(context, "btn_click", "click_view_all_call");
        }else if(v == consumeView){
            // Shows usageSummaryText as last built by showChangeFromAverage for the period on
            // screen.
            DialogUtils.showConsumeDialog(context,usageSummaryText);
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_consume_call");
        }else if(v == totalUsageText){
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_tv_total_call");
            // The filter codes match sortEntries: total 1, incoming 3, outgoing 2, so the list
            // opens ranked by the tapped figure.
            openContactList(dateMode, dateOffset, startDate, endDate, 1);
        }else if(v == incomingText){
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_tv_incoming_call");
            openContactList(dateMode, dateOffset, startDate, endDate, 3);
        }
        else if(v == outgoingText){
            AppUtils.logFirebaseEvent(FacebookSdk.getApplicationContext(), "btn_click", "click_tv_outgoing_call");
            openContactList(dateMode, dateOffset, startDate, endDate, 2);
        }
        else if(v == shareButton){
            AppUtils.shareFromCard(context);
        }
    }




    /**
     * Date spinner handler. A real change resets dateOffset to 0 and contactFilter to 1, then
     * reloads summary, chart and list for today or this week on a worker thread. dateMode is
     * assigned on that thread before loading, and the posted runnable clears the old chart, then
     * runs showChart before showChangeFromAverage so the new average is used. The mode is picked
     * by matching the label text against the strings set in setupSpinners.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == dateModeSpinner) {
            // the spinner fires once on setup; that first event is ignored
            if (skipFirstSpinnerEvent) {
                skipFirstSpinnerEvent = false;
                return;
            }
            // Reset before the thread starts, so the new chart's last-bar chartIndex and
            // dateOffset agree.
            dateOffset = 0;
            contactFilter = 1;

            if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.daily))) {
                final Handler handler = new Handler();
                topContactsList.setVisibility(View.GONE);
                skeletonView.setVisibility(View.VISIBLE);
                loading = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                            dateMode=1;
                            // Offset 0 is today; the label goes in prevDayLabel, which the result
                            // runnable shows.
                            Date date = DateUtils2.subtractDays(new Date(), 0);
                            prevDayLabel = new SimpleDateFormat("d MMM").format(date);
                            startDate = DateUtils2.getStartOfDay(date);
                            endDate = DateUtils2.getEndOfDay(date);
                            final List<PeriodUsage> summaryData = loadDailySummaries(DateUtils2.getStartOfDay(date));
                            final List<PeriodUsage> chartData = loadSummaries(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), dailyRangeDays), new Date(), UsagePeriod.DAILY);
                            final List<ContactUsage> topContacts = loadContactEntries(DateUtils2.getStartOfDay(date),DateUtils2.getEndOfDay(date));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loading = false;
                                    topContactsList.setVisibility(View.VISIBLE);
                                    skeletonView.setVisibility(View.GONE);
                                    dateText.setText("" + prevDayLabel);
                                    updateNavArrows();
                                    clearChartHighlight();
                                    updateSummaryViews(summaryData);
                                    showChart(chartData, UsagePeriod.DAILY);
                                    updateListView(topContacts);
                                    showChangeFromAverage(averageCallUsage,currentSummary.getTotalDuration(), 1);
                                }
                            });

                    }
                }).start();
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(FacebookSdk.getApplicationContext());
                Bundle bundle = new Bundle();
                bundle.putString("value", "btn_click");
                mFirebaseAnalytics.logEvent("click_call_view_daily", bundle);
            }
            else if(parent.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.weekly))){
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(FacebookSdk.getApplicationContext());
                Bundle bundle = new Bundle();
                bundle.putString("value", "btn_click");
                mFirebaseAnalytics.logEvent("click_call_view_weekly", bundle);
                final Handler handler = new Handler();
                topContactsList.setVisibility(View.GONE);
                skeletonView.setVisibility(View.VISIBLE);
                loading = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        dateMode=2;
                            // getWeekRange with offset 0 gives the current week's start and end.
                            HashMap<String, Date> date = DateUtils2.getWeekRange(new Date(), 0);
                            final String startDay = new SimpleDateFormat("d MMM").format(date.get("start_date"));
                            final String endDay = new SimpleDateFormat("d MMM").format(date.get("end_date"));
                            startDate = DateUtils2.getStartOfDay(date.get("start_date"));
                            endDate = DateUtils2.getEndOfDay(date.get("end_date"));
                            final List<PeriodUsage> summaryData = loadWeeklySummaries(
                                    date.get("start_date"),
                                    date.get("end_date"));

                            final List<PeriodUsage> chartData = loadSummaries(
                                    DateUtils2.subtractDays(DateUtils2.getStartOfToday(), weeklyRangeDays),
                                    new Date(),
                                    UsagePeriod.WEEKLY);

                            final List<ContactUsage> topContacts = loadContactEntries(DateUtils2.getStartOfDay(date.get("start_date")),DateUtils2.getEndOfDay(date.get("end_date")));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loading = false;
                                    topContactsList.setVisibility(View.VISIBLE);
                                    skeletonView.setVisibility(View.GONE);
                                    dateText.setText(startDay + "\n" + endDay);
                                    updateNavArrows();
                                    clearChartHighlight();
                                    updateSummaryViewsCompact(summaryData);
                                    // Weekly chart over the last weeklyRangeDays days; showChart
                                    // resets chartIndex to its last bar, matching the dateOffset
                                    // of 0 set above.
                                    showChart(chartData, UsagePeriod.WEEKLY);
                                    updateListView(topContacts);
                                    showChangeFromAverage(averageCallUsage,currentSummary.getTotalDuration(), 2);
                                }
                            });

                    }
                }).start();
            }

        }
    }

    /**
     * Required by the spinner listener; losing the selection changes nothing.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
