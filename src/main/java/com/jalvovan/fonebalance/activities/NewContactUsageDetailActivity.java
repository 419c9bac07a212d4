/*
 * Shows one contact's call usage, for the number passed in the launching intent, as a totals card
 * (total, incoming and outgoing duration) and a bar chart of per-day or per-week usage over the
 * last 30 days. onCreate reads the intent, builds the two-card pager and the chart, then loads
 * totals and chart data on the UI thread. Arrow taps, bar selection and the daily/weekly spinner
 * recompute startDate and endDate from datePosition on a worker thread. Each then posts the result
 * back through a Handler made on the UI thread. datePosition, chartIndex, the date range and
 * usageList are shared between those workers and the posted runnables, so the chart highlight and
 * the shown range stay in step only while each change adds or removes exactly one step on both.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.ViewListPagerAdapter;
import com.jalvovan.fonebalance.usage.MobileUsageManager;
import com.jalvovan.fonebalance.usage.model.ContactUsage;
import com.jalvovan.fonebalance.usage.model.PeriodUsage;
import com.jalvovan.fonebalance.period.UsagePeriod;
import com.jalvovan.fonebalance.chart.ChartDateAxisFormatter;
import com.jalvovan.fonebalance.chart.MegabyteValueFormatter;
import com.jalvovan.fonebalance.chart.ValueUnitFormatter;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.FormatUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.views.CircleImageView;
import com.jalvovan.fonebalance.views.CustomPageIndicator;
import com.jalvovan.fonebalance.views.CustomViewPager;
import com.jalvovan.fonebalance.views.RobotoMediumButton;
import com.jalvovan.fonebalance.views.RobotoMediumTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Handles clicks on the two arrows and the share button, selection in the daily/weekly spinner,
 * and bar selection in the chart, all routed to the methods below.
 */
public class NewContactUsageDetailActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, OnChartValueSelectedListener {

    private ImageView prevDateButton;
    private ImageView nextDateButton;
    private TextView dateText;
    private CustomViewPager viewPager;
    private ViewListPagerAdapter cardAdapter;
    private CustomPageIndicator pageIndicator;
    private Context context;
    private int callType;
    private Date startDate;
    private Date endDate;
    /**
     * Lower bound for the shown range: updateNavigationArrows disables the back arrow once
     * startDate reaches or passes it.
     */
    private Date minDate;
    /**
     * Upper bound for the shown range: the forward arrow is disabled once endDate reaches or
     * passes it.
     */
    private Date maxDate;
    private ViewGroup callCard;
    private ViewGroup dataCard;
    private BarChart barChart;
    /**
     * Per-period usage drawn as bars; drawUsageChart inserts a zero entry at index 0 of this same
     * list, so after drawing, bar x equals list index.
     */
    private List<PeriodUsage> chartUsages = new ArrayList<>();
    private PeriodUsage selectedSummary = null;
    /**
     * X index of the highlighted bar. The arrows move it by one in the same direction as the shown
     * range, and onValueSelected sets it from the tapped bar.
     */
    private int chartIndex = 0;
    private RobotoMediumTextView contactNameText;
    private CircleImageView contactImage;
    private String mobileNumber;
    private TextView outgoingText;
    private TextView outgoingUnitText;
    private TextView totalUsageText;
    private TextView incomingText;
    private TextView averageDurationText;
    private TextView averageDescText;
    private TextView incomingUnitText;
    private TextView totalUsageUnitText;
    private TextView shareText;
    private TextView averageText;
    private AppCompatSpinner dateModeSpinner;
    /**
     * 1 selects single days, 2 selects weeks, and 3 is handled only in onCreate, where it sets a
     * month label. It comes from the intent with default 1 and is changed by the spinner.
     */
    private int dateMode;
    private Toolbar toolbar;
    private View averageView;
    /**
     * Mean total duration per real period from the last chart draw, in the same unit as the bar
     * values; it is also the height of the average limit line.
     */
    private long averageDuration;
    /**
     * Steps back from today, counted in days in mode 1 or weeks in mode 2, with 0 meaning today or
     * the current week. Back adds one, forward subtracts one but never below 0, and the spinner
     * resets it to 0.
     */
    private int datePosition;
    private ContactUsage selectedUsage;
    private String dateLabel;
    private String weekStartLabel;
    private ImageView consumeIcon;
    private View consumeView;
    private View noDataView;
    private RobotoMediumButton shareButton;
    private String weekEndLabel;
    private List<ContactUsage> usageList = new ArrayList<>();

    private final int maxHistoryDays = 30;
    /**
     * Days before the start of today where the chart data begins; the chart always ends at the end
     * of today.
     */
    private final int historyWindowDays = 30;
    /**
     * Set by a worker only when it actually moved datePosition; the posted runnable updates the
     * highlight and labels only when this is true and then clears it.
     */
    private boolean dateChanged = false;
    /**
     * Set on the UI thread when an arrow starts a load and cleared in the runnable that applies
     * it. Arrow taps in between are ignored, so each step is applied before the next one starts.
     */
    private boolean loading = false;
    /**
     * Swallows the first spinner callback, which the spinner delivers for its initial item after
     * the listener is attached, so opening the screen does not start a second load.
     */
    private boolean ignoreSpinnerSelection = true;

    /**
     * Returns an empty list when permissions are missing, as fetchChartUsage does.
     */
    private List<ContactUsage> fetchUsage(Date startDate, Date endDate) {
        // Totals for this contact's number over the given range, counting incoming and outgoing
        // calls only; the show methods expect exactly one summary.
        List<ContactUsage> list = new ArrayList<>();
        if (PermissionUtils.hasRequiredPermissions(this)) {
            MobileUsageManager usageManager = new MobileUsageManager(context);
            Integer[] types = {CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE};

            list = usageManager.getContactTotals(types, mobileNumber, startDate, endDate);
        }
        return list;
    }

    /**
     * With exactly one summary, shows its three durations and keeps it as selectedUsage. With none
     * or several, shows zero durations, clears the average texts and resets selectedSummary to a
     * zero usage.
     */
    private void showDailyTotals(List<ContactUsage> list) {
        if (list.size() == 1) {
            ContactUsage summary = list.get(0);
            selectedUsage = summary;
            totalUsageText.setText(FormatUtils.formatDuration(summary.getTotalDuration()) + "");
            incomingText.setText(FormatUtils.formatDuration(summary.getIncomingDuration()) + "");
            outgoingText.setText(FormatUtils.formatDuration(summary.getOutgoingDuration()) + "");
        } else {
            totalUsageText.setText("00:00:00");
            incomingText.setText("00:00:00");
            outgoingText.setText("00:00:00");
            averageDurationText.setText("");
            averageDescText.setText("");
            selectedSummary = new PeriodUsage(0, 0, new Date());
        }
    }

    /**
     * Draws one stacked bar per period, sets the average line and text, and highlights the bar for
     * datePosition. It must run on the UI thread because it changes views.
     */
    private void drawUsageChart(List<PeriodUsage> usages, UsagePeriod period) {
        barChart.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        averageView.setVisibility(View.VISIBLE);

        // The zero entry at x = 0 shifts real periods to x = 1 onward; the averages below divide
        // by size - 1 to leave it out, and onValueSelected refuses to select it.
        usages.add(0, new PeriodUsage(0, 0, new Date()));

        List<BarEntry> callLogEntries = new ArrayList<BarEntry>();
        long totalCallDuration = 0;
        float averageCallDurationMins = 0f;


        // Each bar stacks the outgoing duration below the incoming one, while the totals feed both
        // averages. Example: real totals of 120, 240 and 0 give a sum of 360.
        for (int i = 0; i < usages.size(); i++) {
            totalCallDuration += usages.get(i).getTotalDuration();
            averageCallDurationMins += FormatUtils.secondsToMinutes(usages.get(i).getTotalDuration());
            callLogEntries.add(new BarEntry(i, new float[]{usages.get(i).getOutgoingDuration(), usages.get(i).getIncomingDuration()}));
        }

        // When every period is zero, the no-data view replaces the chart and average view, but the
        // data is still built and set so later highlights have bars to use.
        if (totalCallDuration == 0) {
            barChart.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            averageView.setVisibility(View.GONE);
        }

        // create a dataset and give it a type
        BarDataSet dataSet = new BarDataSet(callLogEntries, "CallUsage");
        // Colours follow the stack order: the first is for the outgoing segment and the second for
        // the incoming one.
        dataSet.setColors(new int[]{Color.parseColor("#c0c0c0"), Color.parseColor("#f7f6f6")});
        dataSet.setDrawValues(false);
        dataSet.setHighLightColor(Color.parseColor("#f06292"));

        // create a data object with the datasets
        BarData data = new BarData(dataSet);
        data.setValueTextSize(8f);
        data.setBarWidth(0.4f);
        data.setValueFormatter(new ValueUnitFormatter(false, "min", 2, 1));
        data.setDrawValues(true);

        // styleXAxis has to run before the axis limits below, because it sets the minimum back to
        // 0, which would cut the first bar in half.
        styleXAxis();
        barChart.setData(data);
        barChart.setDrawValueAboveBar(true);
        // The limits pad half a bar width on each side so the end bars fit. Example: with 8
        // entries and width 0.4, the axis runs from -0.2 to 7.8.
        barChart.getXAxis().setAxisMinValue(-data.getBarWidth() / 2);
        barChart.getXAxis().setAxisMaxValue(callLogEntries.size() - data.getBarWidth() / 2);
        barChart.getXAxis().setValueFormatter(new ChartDateAxisFormatter(usages, period));

        barChart.setHighlightPerDragEnabled(true);
        barChart.setHighlightPerTapEnabled(true);
        barChart.setHighlightFullBarEnabled(true);
        barChart.getLegend().setEnabled(false);
        barChart.setTouchEnabled(true);
        // Shows between 3 and 5 bars at once; moving to the chart's maximum x scrolls to the most
        // recent periods.
        barChart.setVisibleXRange(3f, 5f);
        barChart.moveViewToX(barChart.getXChartMax());

        // Old average lines are cleared first so repeated draws, such as after a spinner change,
        // do not stack lines.
        barChart.getAxisLeft().removeAllLimitLines();
        YAxis leftAxis = barChart.getAxisLeft();
        // Example: with totals 0 (the inserted entry), 120, 240 and 0, averageDuration is 360 / 3
        // = 120. When the fetched list was empty, size - 1 is 0, the long division throws
        // ArithmeticException, and the catch leaves the average line and text unset.
        try {
            averageCallDurationMins = (averageCallDurationMins) / (usages.size() - 1);

            averageDuration = (totalCallDuration) / (usages.size() - 1);

            if (averageCallDurationMins > 0) {
                float averageCallDurationHrs = FormatUtils.secondsToMinuteValue(Math.round(averageCallDurationMins));
                // The converted value labels the average in "Hrs" when it exceeds 1; otherwise the
                // rounded minute average labels it in "Min".
                String averageText = (averageCallDurationHrs > 1) ? Math.round(averageCallDurationHrs) + " Hrs" : Math.round(averageCallDurationMins) + " Min";

                LimitLine averageLine = new LimitLine(averageDuration, "");
                averageLine.setLineColor(Color.parseColor("#935dd5"));
                this.averageText.setText(averageText);
                averageLine.setLineWidth(0.5f);
                averageLine.enableDashedLine(30f, 15f, 0f);
                averageLine.setTextColor(Color.BLACK);
                averageLine.setTextSize(11f);
                leftAxis.addLimitLine(averageLine);
            }
        } catch (Exception e) {
        }

        // Inverse of the mapping in onValueSelected: the newest period is the last bar. Example: 8
        // entries with datePosition 2 give index 5, and datePosition 0 gives index 7.
        if (datePosition >= 0) {
            chartIndex = usages.size() - (datePosition + 1);
        } else {
            chartIndex = usages.size() - 1;
        }

        // The tag keeps the drawn list so onValueSelected can turn a bar x back into datePosition
        // from the list's size.
        barChart.setTag(usages);

        barChart.invalidate();

        // The false argument highlights the bar without calling onValueSelected, so drawing does
        // not start a load.
        barChart.highlightValue(chartIndex, 0, false);
    }

    /**
     * The left axis is hidden, but its 0 minimum and 15% top space still decide the bar scale.
     */
    private void styleLeftAxis() {
        YAxis leftAxis = barChart.getAxisLeft();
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

    /**
     * Granularity 1 gives at most one date label per bar index.
     */
    private void styleXAxis() {
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setAxisMinValue(0f);
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.parseColor("#A4A4A4"));

        xAxis.setDrawAxisLine(false);
    }

    /**
     * Shows and resets the card exactly as showDailyTotals does; the forward arrow uses it for
     * both modes.
     */
    private void showWeeklyTotals(List<ContactUsage> list) {

        if (list.size()==1) {
            ContactUsage summary = list.get(0);
            selectedUsage = summary;
            totalUsageText.setText(FormatUtils.formatDuration(summary.getTotalDuration()) + "");
            incomingText.setText(FormatUtils.formatDuration(summary.getIncomingDuration()) + "");
            outgoingText.setText(FormatUtils.formatDuration(summary.getOutgoingDuration()) + "");
        }
        else{
            totalUsageText.setText("00:00:00");
            incomingText.setText("00:00:00");
            outgoingText.setText("00:00:00");
            averageDurationText.setText("");
            averageDescText.setText("");
            selectedSummary = new PeriodUsage(0, 0, new Date());
        }
    }

    /**
     * Defaults are type 1, position 0 and mode 1. The four date extras have no default, and in
     * modes 1 and 2 onCreate formats startDate and updateNavigationArrows compares all four, so
     * the caller must supply them.
     */
    private void readIntentExtras(Intent intent) {
        callType = intent.getIntExtra("type", 1);
        datePosition = intent.getIntExtra("date_pos", 0);
        dateMode = intent.getIntExtra("date_mode", 1);

        startDate = (Date) intent.getSerializableExtra("start_date");
        endDate = (Date) intent.getSerializableExtra("end_date");
        minDate = (Date) intent.getSerializableExtra("min_date");
        maxDate = (Date) intent.getSerializableExtra("max_date");
        mobileNumber = intent.getStringExtra("mobile_number");
    }

    /**
     * A failed name lookup leaves the name empty, which falls through to showing the bare number.
     */
    private void loadContactHeader() {
        String displayName = "";
        try {
            displayName = AppUtils.getContactName(context, mobileNumber);
        } catch (Exception ignored) {
        }
        // A name counts only when it is non-empty, not the literal "null", and does not start with
        // a digit. The share text then puts the name in place of the English or Spanish
        // placeholder phrase.
        if (!TextUtils.isEmpty(displayName) && !displayName.equalsIgnoreCase("null") && !(displayName.charAt(0) + "").matches("[0-9]+")) {
            Bitmap bitmapProfile = AppUtils.loadContactPhoto(context, mobileNumber);
            contactNameText.setText(displayName);
            shareText.setText(shareText.getText().toString().replace("this contact", displayName));
            shareText.setText(shareText.getText().toString().replace("este contacto", displayName));
            contactImage.setImageBitmap(bitmapProfile);
            contactImage.setBackgroundResource(R.drawable.shape_history_log_name_transparent);
        } else {
            Bitmap bitmapProfile = AppUtils.loadContactPhoto(context, mobileNumber);

            contactNameText.setText(mobileNumber + "");
            // Without a usable name, the photo replaces the default image only when one was found.
            if (bitmapProfile != null) {
                contactImage.setImageBitmap(bitmapProfile);
                contactImage.setBackgroundResource(R.drawable.shape_history_log_name_transparent);
            }
        }
    }

    private void bindClickListeners() {
        /* Bind click events */
        prevDateButton.setOnClickListener(this);
        nextDateButton.setOnClickListener(this);
        dateModeSpinner.setOnItemSelectedListener(this);
        barChart.setOnChartValueSelectedListener(this);
        shareButton.setOnClickListener(this);
    }

    private void findViews() {
        dateText = (TextView) findViewById(R.id.tv_date);
        prevDateButton = (ImageView) findViewById(R.id.iBtn_prevDate);
        nextDateButton = (ImageView) findViewById(R.id.iBtn_nextDate);
        dateModeSpinner = (AppCompatSpinner) findViewById(R.id.sp_dateMode);
        viewPager = (CustomViewPager) findViewById(R.id.detailHistoryVP);
        pageIndicator = (CustomPageIndicator) findViewById(R.id.detailHistoryIndicator);
        contactNameText = (RobotoMediumTextView) findViewById(R.id.tvContactName);
        shareButton = (RobotoMediumButton) findViewById(R.id.shareContactBtn);
        shareText = (TextView) findViewById(R.id.contactShareText);
        contactImage = (CircleImageView) findViewById(R.id.contactIV);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.vw_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The call card is page 0 and the data card with the chart is page 1. Both must exist before
     * bindCardViews and setupBarChart search inside them.
     */
    private void setupCardPager() {
        /* Card pager */

        cardAdapter = new ViewListPagerAdapter();

        callCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card_layout_mcall_front, null, false);
        dataCard = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.card_layout_mdata_history, null, false);

        viewPager.setAdapter(cardAdapter);

        cardAdapter.addView(callCard, 0);
        cardAdapter.addView(dataCard, 1);

        cardAdapter.notifyDataSetChanged();

        pageIndicator.setViewPager(viewPager);

        // Converts 8 dp to pixels and rounds to nearest. Example: density 2.0 gives 16.5, which
        // truncates to 16 px.
        int pageMargin = (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f);
        viewPager.setPageMargin(pageMargin);
        viewPager.setPagingEnabled(true);
    }

    private void setupBarChart() {
        barChart = (BarChart) dataCard.findViewById(R.id.bc_dataUsage);

        barChart.setDrawBarShadow(false);
        barChart.setDrawValueAboveBar(false);
        barChart.setDescription("");
        barChart.setPinchZoom(false);
        barChart.setScaleEnabled(false);
        barChart.setDragEnabled(true);
        barChart.setDrawGridBackground(false);


        barChart.getAxisRight().setEnabled(false);
    }

    private void setupDateModeSpinner() {
        List<String> periodList = new ArrayList<>();
        periodList.add(getString(R.string.daily));
        periodList.add(getString(R.string.weekly));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item_duration, periodList);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dateModeSpinner.setAdapter(dataAdapter);
    }

    /**
     * Equal dates also disable an arrow, so the range never steps to or past minDate or maxDate
     * through these buttons.
     */
    private void updateNavigationArrows() {
        /* Navigation arrows */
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
     * Per-period usage for this contact over whole days from the start of start's day to the end
     * of end's day, grouped by usagePeriod. Without the required permissions it returns an empty
     * list.
     */
    public List<PeriodUsage> fetchChartUsage(Date start, Date end, UsagePeriod usagePeriod) {
        List<PeriodUsage> usages = new ArrayList<>();
        if (PermissionUtils.hasRequiredPermissions(context)) {
            MobileUsageManager usageManager = new MobileUsageManager(context);
            Integer[] types = {CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE};
            // The range is widened by getStartOfDay on the start and getEndOfDay on the end.
            usages = usageManager.getContactPeriodUsage(types, mobileNumber, DateUtils2.getStartOfDay(start), DateUtils2.getEndOfDay(end), usagePeriod);
        }
        return usages;
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // The chart is hidden only while this method runs and is made visible again at its end;
        // the worker's results arrive later.
        barChart.setVisibility(View.GONE);
        // x = 0 is the inserted zero entry, so the previous bar is highlighted again and nothing
        // is loaded.
        if (e.getX() == 0) {
            barChart.highlightValue(chartIndex, 0, false);
        } else {
            chartIndex = (int) e.getX();
            // Example: with 8 drawn entries and x = 5, datePosition becomes 8 - 1 - 5 = 2, meaning
            // two days or weeks ago.
            datePosition = (int) (((List) barChart.getTag()).size() - 1 - e.getX());

            if (dateMode == 1) {
                // The Handler binds to the UI thread this callback runs on, so the posted runnable
                // may touch views.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Steps back datePosition days from the current moment, then widens to
                        // that whole day.
                        final Date date = DateUtils2.subtractDays(new Date(), datePosition);

                        // Format
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        final String label = dateFormat.format(date);

                        // Calculate start & end datetime from date
                        startDate = DateUtils2.getStartOfDay(date);
                        endDate = DateUtils2.getEndOfDay(date);

                        // Check if respective date has entries
                        usageList = fetchUsage(startDate, endDate);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dateText.setText(label + "");
                                showDailyTotals(usageList);
                                updateNavigationArrows();
                            }
                        });
                    }
                }).start();

            } else if (dateMode == 2) {
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The returned map holds the week's bounds under the keys start_date and
                        // end_date for the week datePosition steps before the current one.
                        HashMap<String, Date> data = DateUtils2.getWeekRange(new Date(), datePosition);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        final String label1 = dateFormat.format(data.get("start_date"));
                        final String label2 = dateFormat.format(data.get("end_date"));

                        // Calculate start & end datetime from date
                        startDate = DateUtils2.getStartOfDay(data.get("start_date"));
                        endDate = DateUtils2.getEndOfDay(data.get("end_date"));

                        // Check if respective date has entries
                        usageList = fetchUsage(startDate, endDate);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dateText.setText(label1 + "\n" + label2);
                                showDailyTotals(usageList);
                                updateNavigationArrows();
                            }
                        });
                    }
                }).start();
            }
        }

        barChart.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNothingSelected() {
        barChart.highlightValue(chartIndex, 0, false);
    }

    @Override
    public void onClick(View view) {
        // The back arrow does not check a lower bound here; going back is limited by the enabled
        // state that updateNavigationArrows sets on the arrow.
        if (view == prevDateButton) {
            if (loading) return;
            loading = true;

            // The pager is dimmed while the worker runs and restored, together with loading, in
            // the posted runnable.
            viewPager.setAlpha(0.2f);
            final Handler handler = new Handler();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (dateMode == 1) {
                        dateChanged = true;
                        datePosition = datePosition + 1;
                        Date date = DateUtils2.subtractDays(new Date(), datePosition);

                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        dateLabel = dateFormat.format(date);

                        startDate = DateUtils2.getStartOfDay(date);
                        endDate = DateUtils2.getEndOfDay(date);

                        usageList = fetchUsage(startDate, endDate);
                    } else if (dateMode == 2) {
                        dateChanged = true;
                        datePosition = datePosition + 1;
                        HashMap<String, Date> data = DateUtils2.getWeekRange(new Date(), datePosition);

                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        weekStartLabel = dateFormat.format(data.get("start_date"));
                        weekEndLabel = dateFormat.format(data.get("end_date"));

                        startDate = DateUtils2.getStartOfDay(data.get("start_date"));
                        endDate = DateUtils2.getEndOfDay(data.get("end_date"));
                        usageList = fetchUsage(startDate, endDate);
                    }
                    // A step back moves the highlight one bar left, matching datePosition + 1.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setAlpha(1.0f);
                            loading = false;
                            if (dateMode == 1 && dateChanged) {
                                chartIndex = chartIndex - 1;
                                barChart.highlightValue(chartIndex, 0, false);
                                dateChanged = false;
                                dateText.setText(dateLabel + "");
                                showDailyTotals(usageList);
                                updateNavigationArrows();
                            } else if (dateMode == 2 && dateChanged) {
                                chartIndex = chartIndex - 1;
                                barChart.highlightValue(chartIndex, 0, false);
                                dateChanged = false;
                                dateText.setText(weekStartLabel + "\n" + weekEndLabel);
                                showWeeklyTotals(usageList);
                                updateNavigationArrows();
                            }
                        }
                    });
                }
            }).start();
        } else if (view == nextDateButton) {
            if (loading) return;
            loading = true;
            viewPager.setAlpha(0.2f);
            final Handler handler = new Handler();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Forward steps only while datePosition is above 0, so the range never passes
                    // today or the current week. At 0 the runnable only restores the pager and
                    // clears loading.
                    if (dateMode == 1 && datePosition > 0) {
                        dateChanged = true;
                        datePosition = datePosition - 1;
                        Date date = DateUtils2.subtractDays(new Date(), datePosition);

                        // Format
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        dateLabel = dateFormat.format(date);

                        // Calculate start & end datetime from date
                        startDate = DateUtils2.getStartOfDay(date);
                        endDate = DateUtils2.getEndOfDay(date);

                        usageList = fetchUsage(startDate, endDate);
                    } else if (dateMode == 2 && datePosition > 0) {
                        datePosition = datePosition - 1;
                        dateChanged = true;
                        HashMap<String, Date> data = DateUtils2.getWeekRange(new Date(), datePosition);

                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        weekStartLabel = dateFormat.format(data.get("start_date"));
                        weekEndLabel = dateFormat.format(data.get("end_date"));

                        startDate = DateUtils2.getStartOfDay(data.get("start_date"));
                        endDate = DateUtils2.getEndOfDay(data.get("end_date"));

                        usageList = fetchUsage(startDate, endDate);
                    }
                    // A step forward moves the highlight one bar right, matching datePosition - 1.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setAlpha(1.0f);
                            loading = false;
                            if (dateMode == 1 && dateChanged) {
                                chartIndex = chartIndex + 1;
                                barChart.highlightValue(chartIndex, 0, false);
                                dateChanged = false;
                                dateText.setText(dateLabel + "");
                                showWeeklyTotals(usageList);
                                updateNavigationArrows();
                            } else if (dateMode == 2 && dateChanged) {
                                chartIndex = chartIndex + 1;
                                barChart.highlightValue(chartIndex, 0, false);
                                dateChanged = false;
                                dateText.setText(weekStartLabel + "\n" + weekEndLabel);
                                showWeeklyTotals(usageList);
                                updateNavigationArrows();
                            }
                        }
                    });
                }
            }).start();
        } else if (view == shareButton) {
            // Sharing hands only the context to AppUtils.shareFromCard.
            AppUtils.shareFromCard(context);
        }
    }

    /*--- Activity callbacks ---*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The start, create and resume callbacks report their times to Firebase Performance's app
        // start trace before calling super.
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.NewContactUsageDetailActivity");
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_new_contact_usage_detail);

        // Order matters: the intent fields come first, the pager before bindCardViews and
        // setupBarChart, which look inside its cards, and the chart before its listener is bound.
        context = this;
        readIntentExtras(getIntent());
        findViews();
        setupToolbar();
        setupCardPager();
        bindCardViews();
        setupBarChart();
        styleLeftAxis();
        setupDateModeSpinner();
        bindClickListeners();

        loadContactHeader();
        // Mode 1 loads totals and the chart synchronously on the UI thread, from 30 days before
        // the start of today to the end of today.
        if (dateMode == 1) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
            String label = dateFormat.format(startDate);
            dateText.setText(label + "");

            // Check if respective date has entries
            usageList = fetchUsage(startDate, endDate);
            chartUsages = fetchChartUsage(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), historyWindowDays), DateUtils2.getEndOfDay(new Date()), UsagePeriod.DAILY);

            drawUsageChart(chartUsages, UsagePeriod.DAILY);
            showDailyTotals(usageList);
            updateNavigationArrows();
        } else if (dateMode == 2) {
            // Shows "weekly" in the spinner without animation; the callback this selection
            // produces is the one ignoreSpinnerSelection swallows.
            dateModeSpinner.setSelection(1, false);
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
            String label1 = dateFormat.format(startDate);
            String label2 = dateFormat.format(endDate);
            // The first weekly label joins its two dates with "-", while later weekly labels put
            // them on two lines.
            dateText.setText(label1 + "-" + label2);

            usageList = fetchUsage(startDate, endDate);
            chartUsages = fetchChartUsage(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), historyWindowDays), DateUtils2.getEndOfDay(new Date()), UsagePeriod.WEEKLY);
            drawUsageChart(chartUsages, UsagePeriod.WEEKLY);
            showWeeklyTotals(usageList);
            updateNavigationArrows();
        } else if (dateMode == 3) {
            // Mode 3 shows the month and year and loads totals up to the end of endDate's day; it
            // draws no chart and sets no arrows.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy");
            String label1 = dateFormat.format(startDate);
            dateText.setText(label1 + "");
            usageList = fetchUsage(startDate, DateUtils2.getEndOfDay(endDate));
        }
        AppUtils.logFirebaseEvent(context, "screen_view", "screen_view_call_detail_new");
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView, View view, final int position, long id) {
        if (adapterView == dateModeSpinner) {
            if (ignoreSpinnerSelection) {
                ignoreSpinnerSelection = false;
                return;
            }
            // A mode change restarts at today or the current week, so the redrawn chart highlights
            // its last bar.
            datePosition = 0;
            // The item is matched by its localized text, the same strings setupDateModeSpinner put
            // in the list.
            if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.daily))) {
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dateMode = 1;
                        final Date date = DateUtils2.subtractDays(new Date(), 0);

                        // Format
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        dateLabel = dateFormat.format(date);

                        // Calculate start & end datetime from date
                        startDate = DateUtils2.getStartOfDay(date);
                        endDate = DateUtils2.getEndOfDay(date);

                        // Check if respective date has entries
                        usageList = fetchUsage(startDate, endDate);
                        // The chart list is fetched again because drawUsageChart adds its zero
                        // entry to whatever list it draws.
                        chartUsages = fetchChartUsage(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), historyWindowDays), DateUtils2.getEndOfDay(new Date()), UsagePeriod.DAILY);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dateText.setText(dateLabel + "");
                                showDailyTotals(usageList);
                                drawUsageChart(chartUsages, UsagePeriod.DAILY);
                                updateNavigationArrows();
                            }
                        });
                    }
                }).start();
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                final Bundle params = new Bundle();
                params.putString("value", "btn_click");
                firebaseAnalytics.logEvent("click_call_view_daily", params);

            } else if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.weekly))) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                final Bundle params = new Bundle();
                params.putString("value", "btn_click");
                firebaseAnalytics.logEvent("click_call_view_weekly", params);

                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dateMode = 2;
                        // Position 0 gives the week that contains the current date.
                        HashMap<String, Date> data = DateUtils2.getWeekRange(new Date(), 0);

                        // Format
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        final String label1 = dateFormat.format(data.get("start_date"));
                        final String label2 = dateFormat.format(data.get("end_date"));

                        // Calculate start & end datetime from date
                        startDate = DateUtils2.getStartOfDay(data.get("start_date"));
                        endDate = DateUtils2.getEndOfDay(data.get("end_date"));

                        // Check if respective date has entries
                        usageList = fetchUsage(startDate, endDate);
                        chartUsages = fetchChartUsage(DateUtils2.subtractDays(DateUtils2.getStartOfToday(), historyWindowDays), DateUtils2.getEndOfDay(new Date()), UsagePeriod.WEEKLY);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dateText.setText(label1 + "\n" + label2);
                                showWeeklyTotals(usageList);
                                drawUsageChart(chartUsages, UsagePeriod.WEEKLY);
                                updateNavigationArrows();
                            }
                        });
                    }
                }).start();

            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.NewContactUsageDetailActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.NewContactUsageDetailActivity");
        super.onStart();
    }

    /**
     * The unit labels and consume views are hidden. The date label gets today's "d MMM" text,
     * which onCreate then replaces for modes 1 to 3.
     */
    private void bindCardViews() {
        /* Detail Card - Header */
        totalUsageText = (TextView) callCard.findViewById(R.id.tv_totalDataUsage);
        totalUsageUnitText = (TextView) callCard.findViewById(R.id.tv_totalDataUsageUnit);

        outgoingText = (TextView) callCard.findViewById(R.id.tv_usedByMeDataUsage);
        outgoingUnitText = (TextView) callCard.findViewById(R.id.tv_usedByMeDataUsageUnit);

        incomingText = (TextView) callCard.findViewById(R.id.tv_backGrDataUsage);
        incomingUnitText = (TextView) callCard.findViewById(R.id.tv_backGrDataUsageUnit);

        averageDurationText = (TextView) callCard.findViewById(R.id.tv_averageCallDuration);
        averageDescText = (TextView) callCard.findViewById(R.id.tv_averageDataUsageDesc);

        averageText = (TextView) dataCard.findViewById(R.id.tv_avgText);
        averageView = dataCard.findViewById(R.id.avgView);
        noDataView = dataCard.findViewById(R.id.noDataView);

        consumeIcon = (ImageView) callCard.findViewById(R.id.iv_consume);
        consumeView = callCard.findViewById(R.id.ivConsumeView);

        incomingUnitText.setVisibility(View.GONE);
        totalUsageUnitText.setVisibility(View.GONE);
        outgoingUnitText.setVisibility(View.GONE);


        SimpleDateFormat formatter = new SimpleDateFormat("d MMM");
        Date date = new Date();
        // This local shadows the field of the same name, which is why the label is reached through
        // this.dateText.
        String dateText = formatter.format(date);

        consumeIcon.setVisibility(View.GONE);
        consumeView.setVisibility(View.GONE);

        this.dateText.setText(dateText + "");
    }
}
