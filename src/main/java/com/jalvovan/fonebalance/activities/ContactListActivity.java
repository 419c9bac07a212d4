/*
 * Lists call duration per contact for one day or one week, largest first, with filters for total,
 * outgoing or incoming time. onCreate reads the period, its bounds, a step offset and the filter
 * from the launching intent. Each later change (arrow taps, filter buttons, the daily/weekly
 * spinner) takes the same path: hide the list behind a skeleton view, load per-contact totals on a
 * new thread through loadUsage, then post a runnable through a Handler made on the UI thread that
 * calls showUsage and restores the list. The fields dateMode, dateOffset, listFilter, startDate
 * and endDate are the shared state that worker threads update and posted runnables read. Tapping a
 * row opens a detail screen for the same period.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.CallUsageAdapter;
import com.jalvovan.fonebalance.usage.MobileUsageManager;
import com.jalvovan.fonebalance.usage.model.ContactUsage;
import com.jalvovan.fonebalance.listeners.RecyclerItemClickListener;
import com.jalvovan.fonebalance.ui.ItemClickSupport;
import com.jalvovan.fonebalance.ui.LineDividerDecoration;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.views.FloatingMenuCustom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import toan.android.floatingactionmenu.FloatingActionButton;

public class ContactListActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, RecyclerItemClickListener {
    /**
     * Filter buttons inside filterMenu; in onClick the incoming one sets listFilter to 3, the
     * total one to 1 and the outgoing one to 2.
     */
    private FloatingActionButton incomingFilterFab;
    private FloatingActionButton totalFilterFab;
    private FloatingActionButton outgoingFilterFab;
    private RecyclerView usageRecyclerView;
    private CallUsageAdapter adapter;
    private TextView dateTextView;
    private ImageView prevDateButton;
    private ImageView nextDateButton;
    private AppCompatSpinner dateModeSpinner;
    private Toolbar toolbar;
    /**
     * Bounds of the period on screen, first taken from the intent. The arrow and spinner threads
     * replace them with the start and end of the chosen day or week, and filter reloads, the
     * arrows and the detail screen use them as they stand.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Limits from the intent, not changed here; updateDateArrows disables an arrow once the period
     * reaches one of them.
     */
    private Date minDate;
    private Date maxDate;
    /**
     * Text for dateTextView, built on worker threads with the pattern d MMM (for example 5 Mar)
     * and applied in the posted runnable. The weekly view shows the two week labels on two lines.
     */
    private String dayLabel;
    private String weekStartLabel;
    private String weekEndLabel;
    /**
     * Result of the last arrow load, kept apart from usageList; showUsage sorts and trims
     * whichever list it receives in place.
     */
    private List<ContactUsage> loadedUsage;
    /**
     * While an incoming or outgoing filter is active, the filter bar with its label and clear
     * button is shown and the floating menu is hidden. The total and clear path swaps them back.
     */
    private FloatingMenuCustom filterMenu;
    private View filterBar;
    private TextView filterLabel;
    private Button clearFilterButton;
    /**
     * The activity itself, set in onCreate and used as the Context inside anonymous classes and
     * helpers.
     */
    private AppCompatActivity activity;
    /**
     * Placeholder shown in place of the list while a load thread runs.
     */
    private View skeletonLoader;

    /**
     * onCreate also handles mode 3, which uses the intent's startDate and endDate as given, sets
     * no spinner selection and no date label, and is left unchanged by the arrow threads.
     */
    private int dateMode = 1; //1-Daily 2-Weekly
    /**
     * showUsage, sortUsage and removeEmptyUsage read this to pick which duration to sum, sort by
     * and test for zero. The filter threads set it before loading.
     */
    private int listFilter = 1; //1-Total 2-Outgoing 3-Incoming
    /**
     * How many days or weeks the period lies before the current one. 0 is today or this week, prev
     * adds one, next subtracts one only while above 0, and the spinner resets it to 0. The detail
     * screen receives it as date_pos.
     */
    private int dateOffset = 0;
    private int navigationCount = 0;
    /**
     * The first onItemSelected call is dropped, so the spinner selection set in onCreate does not
     * run the reset branch, and the offset and filter from the intent stay.
     */
    private boolean skipSpinnerEvent = true; //Skip first spinner event
    /**
     * Set by an arrow thread only when it moved the period. The posted runnable updates label,
     * arrows and list only while it is set, then clears it. A next tap at offset 0 leaves it
     * false, so that tap just hides and restores the current list.
     */
    private boolean dateChanged = false;
    /**
     * Set on the UI thread when a load thread starts and cleared in the runnable that applies its
     * result. Arrow and filter taps in between are ignored, so the offset, dates, filter and list
     * move one step at a time.
     */
    private boolean loading = false;

    private final int defaultLimit = 30;
    private final int maxLimit = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports this class to Firebase Performance's app start trace as the launcher activity's
        // onCreate time, before the super call.
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.ContactListActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        activity = this;

        // Extras are read first because setupRecyclerView builds the adapter with listFilter, and
        // the branches below depend on dateMode, dateOffset and the dates. bindViews must come
        // before every step that touches a view.
        readIntentExtras(getIntent());
        bindViews();
        setupToolbar();
        // Listeners are set before the branches below, because performClick on a filter button
        // only reaches onClick once its listener is registered.
        setupListeners();
        setupRecyclerView();
        setupDateModeSpinner();
        usageRecyclerView.addItemDecoration(new LineDividerDecoration(activity));

        // Position 0 is daily and 1 weekly, the order setupDateModeSpinner adds them in; false
        // turns off the selection animation.
        if (dateMode == 1) {
            dateModeSpinner.setSelection(0, false);
            // The label is built from dateOffset, while the load below uses startDate and endDate
            // from the intent as given.
            Date selectedDate = DateUtils2.subtractDays(new Date(), dateOffset);
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
            dayLabel = dateFormat.format(selectedDate);
            dateTextView.setText("" + dayLabel);

            // Only the total filter loads here. For outgoing or incoming, performClick runs
            // onClick, which shows the filter bar, sets listFilter and starts the load itself.
            if (listFilter == 1) {
                usageRecyclerView.setVisibility(View.GONE);
                // The Handler is created on the UI thread, so the runnable posted from the worker
                // runs there and may touch views.
                final Handler handler = new Handler();
                skeletonLoader.setVisibility(View.VISIBLE);
                loading = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // usageList is written on the worker thread and read only in the runnable
                        // posted after it.
                        usageList = loadUsage(startDate, endDate);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loading = false;
                                skeletonLoader.setVisibility(View.GONE);
                                showUsage(usageList);
                                usageRecyclerView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }).start();
            } else if (listFilter == 2) {
                outgoingFilterFab.performClick();
            } else if (listFilter == 3) {
                incomingFilterFab.performClick();
            }
        } else if (dateMode == 2) {
            dateModeSpinner.setSelection(1, false);
            // getWeekRange returns a map read through the keys start_date and end_date. Both ends
            // are widened to whole days for the load.
            final HashMap<String, Date> dateRange = DateUtils2.getWeekRange(new Date(), dateOffset);
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
            weekStartLabel = dateFormat.format(dateRange.get("start_date"));
            weekEndLabel = dateFormat.format(dateRange.get("end_date"));

            // The weekly label puts the start and end on two lines.
            dateTextView.setText(weekStartLabel + "\n" + weekEndLabel);
            if (listFilter == 1) {
                usageRecyclerView.setVisibility(View.GONE);
                final Handler handler = new Handler();
                skeletonLoader.setVisibility(View.VISIBLE);
                loading = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        usageList = loadUsage(DateUtils2.getStartOfDay(dateRange.get("start_date")),
                                DateUtils2.getEndOfDay(dateRange.get("end_date")));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loading = false;
                                showUsage(usageList);
                                skeletonLoader.setVisibility(View.GONE);
                                usageRecyclerView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }).start();
            } else if (listFilter == 2) {
                outgoingFilterFab.performClick();
            } else if (listFilter == 3) {
                incomingFilterFab.performClick();
            }
        } else if (dateMode == 3) {
            // Mode 3 widens only the end of the intent's range to the end of that day. The start
            // is used as given.
            if (listFilter == 1) {
                final Handler handler = new Handler();
                usageRecyclerView.setVisibility(View.GONE);
                skeletonLoader.setVisibility(View.VISIBLE);
                loading = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        usageList = loadUsage(startDate, DateUtils2.getEndOfDay(endDate));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loading = false;
                                showUsage(usageList);
                                skeletonLoader.setVisibility(View.GONE);
                                usageRecyclerView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }).start();
            } else if (listFilter == 2) {
                outgoingFilterFab.performClick();
            } else if (listFilter == 3) {
                incomingFilterFab.performClick();
            }
        }

        // Arrow states are set from the dates at once, not after the load. startDate, endDate,
        // minDate and maxDate must all be present, because updateDateArrows dereferences each one.
        updateDateArrows();
        // Logs this screen view through AppUtils with the given event name and value.
        AppUtils.logFirebaseEvent(activity, "screen_view", "screen_view_act_contactlist");
    }

    /**
     * The same two type codes are passed on every load. Without the required permissions the
     * result is an empty list.
     */
    private List<ContactUsage> loadUsage(Date startDate, Date endDate) {
        if (PermissionUtils.hasRequiredPermissions(this)) {
            // A new manager is created for each call, on the worker thread that calls this method.
            MobileUsageManager mobileUsageManager = new MobileUsageManager(this);
            return mobileUsageManager.getCallTotals(new Integer[]{CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE},
                    startDate, endDate);
        }
        // A new ArrayList rather than a shared empty list, because showUsage sorts the list and
        // removes rows from it in place.
        return new ArrayList<>();
    }

    /**
     * Starts the detail screen with the contact number and the period on screen. The keys match
     * those readIntentExtras reads, so the detail screen gets the same bounds and offset; the
     * Dates travel as Serializable extras. The dateMode parameter shadows the field, while
     * date_pos comes from the field dateOffset.
     */
    private void openUsageDetail(String contactNumber, int dateMode, Date startDate, Date endDate) {
        Intent intent = new Intent(activity, NewContactUsageDetailActivity.class);
        intent.putExtra("mobile_number", contactNumber);
        intent.putExtra("date_mode", dateMode);
        intent.putExtra("date_pos", dateOffset);
        intent.putExtra("start_date", startDate);
        intent.putExtra("end_date", endDate);
        intent.putExtra("min_date", minDate);
        intent.putExtra("max_date", maxDate);
        startActivity(intent);
    }

    /**
     * Filled by the onCreate, filter and spinner loads; the worker that fills it and the runnable
     * it posts both use this field.
     */
    List<ContactUsage> usageList;

    /**
     * Called on the UI thread from the posted runnables. The list is sorted and trimmed in place,
     * and that same list instance goes to the adapter together with the total.
     */
    private void showUsage(List<ContactUsage> usageList) {
        // The total is summed over the duration that matches the active filter, before zero rows
        // are removed. Those rows add nothing, so the figure is unchanged. For example, total
        // durations 60, 0 and 30 give 90, and two rows are shown. loadUsage returns an empty list
        // when permissions are missing.
        long durationTotal = 0;
        for (ContactUsage u : usageList) {
            if (listFilter == 1) {
                durationTotal = durationTotal + u.getTotalDuration();
            } else if (listFilter == 2) {
                durationTotal = durationTotal + u.getOutgoingDuration();
            } else if (listFilter == 3) {
                durationTotal = durationTotal + u.getIncomingDuration();
            }
        }

        sortUsage(usageList);
        removeEmptyUsage(usageList);
        // The adapter receives the same listFilter that was used for the sum, the sort and the
        // removal, so all three agree on one duration.
        adapter.updateData(usageList, durationTotal, listFilter);
    }


    /**
     * Sorts in place, largest first, by the duration the filter selects: outgoing for 2, incoming
     * for 3, total otherwise. For example, totals 10, 50 and 30 come out as 50, 30, 10.
     * Collections.sort is stable, so rows with equal durations keep the order loadUsage gave them.
     */
    private void sortUsage(List<ContactUsage> usageList) {
        Collections.sort(usageList, new Comparator<ContactUsage>() {
            // Returns 1, -1 or 0 by comparing rather than by subtracting, so large long durations
            // cannot overflow an int result.
            private int compareDurations(long duration1, long duration2) {
                if (duration1 > duration2) {
                    return 1;
                }
                if (duration1 < duration2) {
                    return -1;
                }
                return 0;
            }

            public int compareUsage(ContactUsage usage1, ContactUsage usage2) {
                if (listFilter == 2) {
                    // usage2 is passed first, which reverses the natural order and puts the larger
                    // duration first.
                    return compareDurations(usage2.getOutgoingDuration(), usage1.getOutgoingDuration());
                } else if (listFilter == 3) {
                    return compareDurations(usage2.getIncomingDuration(), usage1.getIncomingDuration());
                }
                return compareDurations(usage2.getTotalDuration(), usage1.getTotalDuration());
            }

            @Override
            public int compare(ContactUsage usage1, ContactUsage usage2) {
                return compareUsage(usage1, usage2);
            }
        });
    }

    /**
     * Missing extras fall back to daily mode, offset 0 and the total filter. getSerializableExtra
     * gives null for a missing date, and onCreate and updateDateArrows later use all four dates.
     */
    private void readIntentExtras(Intent intent) {
        dateMode = intent.getIntExtra("date_mode", 1);

        startDate = (Date) intent.getSerializableExtra("start_date");
        endDate = (Date) intent.getSerializableExtra("end_date");
        minDate = (Date) intent.getSerializableExtra("min_date");
        maxDate = (Date) intent.getSerializableExtra("max_date");
        dateOffset = intent.getIntExtra("date_pos", 0);
        listFilter = intent.getIntExtra("current_list_filter", 1);
    }


    /**
     * Drops rows whose duration for the active filter is 0. Removal goes through the iterator so
     * the list can shrink during the walk. With filter 2 and outgoing durations 40, 0 and 15, two
     * rows stay.
     */
    private void removeEmptyUsage(List<ContactUsage> usageList) {
        Iterator<ContactUsage> usageIterator = usageList.iterator();
        while (usageIterator.hasNext()) {
            if (listFilter == 1) {
                if (usageIterator.next().getTotalDuration() == 0) {
                    usageIterator.remove();
                }
            } else if (listFilter == 2) {
                if (usageIterator.next().getOutgoingDuration() == 0) {
                    usageIterator.remove();
                }
            } else if (listFilter == 3) {
                if (usageIterator.next().getIncomingDuration() == 0) {
                    usageIterator.remove();
                }
            }
        }
    }

    /**
     * Sets the toolbar as the action bar and makes its back view behave like the system back key.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.vw_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ContactListActivity.this.onBackPressed();
                    }
                });
    }


    /**
     * Starts with an empty list and a total of 0 so the list has an adapter before any load ends;
     * showUsage fills it later through updateData. The activity is passed in as the row click
     * listener.
     */
    private void setupRecyclerView() {
        adapter = new CallUsageAdapter(activity, new ArrayList<ContactUsage>(), 0L, listFilter, this);
        usageRecyclerView.setAdapter(adapter);
        usageRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * The incoming and outgoing filter fields are bound to the fabBackground and fabForeground
     * ids.
     */
    private void bindViews() {
        usageRecyclerView = (RecyclerView) findViewById(R.id.rv_topDataUsageApps);
        dateTextView = (TextView) findViewById(R.id.tv_date);
        prevDateButton = (ImageView) findViewById(R.id.iBtn_prevDate);
        nextDateButton = (ImageView) findViewById(R.id.iBtn_nextDate);
        dateModeSpinner = (AppCompatSpinner) findViewById(R.id.sp_dateMode);
        filterMenu = (FloatingMenuCustom) findViewById(R.id.multiple_actions_left);
        incomingFilterFab = (FloatingActionButton) findViewById(R.id.fabBackground);
        totalFilterFab = (FloatingActionButton) findViewById(R.id.fabTotal);
        outgoingFilterFab = (FloatingActionButton) findViewById(R.id.fabForeground);
        filterBar = findViewById(R.id.filterBar);
        filterLabel = (TextView) findViewById(R.id.filterText);
        clearFilterButton = (Button) findViewById(R.id.clearFilter);
        skeletonLoader = findViewById(R.id.skeletonLoaderView);

    }

    /**
     * Adds daily, then weekly, so positions 0 and 1 match the setSelection calls in onCreate.
     * onItemSelected later tells the items apart by comparing their text with the same two
     * strings.
     */
    private void setupDateModeSpinner() {
        List<String> dateModeList = new ArrayList<>();
        dateModeList.add(getString(R.string.daily));
        dateModeList.add(getString(R.string.weekly));
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity,
                R.layout.spinner_item_duration, dateModeList);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dateModeSpinner.setAdapter(dataAdapter);
    }

    /**
     * onClick handles the arrow and filter taps, onItemSelected handles spinner changes, and
     * onItemClick handles row taps that arrive through ItemClickSupport.
     */
    private void setupListeners() {
        prevDateButton.setOnClickListener(this);
        nextDateButton.setOnClickListener(this);
        dateModeSpinner.setOnItemSelectedListener(this);
        incomingFilterFab.setOnClickListener(this);
        outgoingFilterFab.setOnClickListener(this);
        totalFilterFab.setOnClickListener(this);
        clearFilterButton.setOnClickListener(this);
        ItemClickSupport.attachTo(usageRecyclerView)
                .setClickListener(this);
    }

    /**
     * An arrow is enabled only while the period lies strictly inside its bound: prev while
     * startDate is after minDate, next while endDate is before maxDate. If startDate equals
     * minDate, compareTo returns 0 and prev gets the disabled image and stops taking taps. Prev
     * steps are limited only by this disabled state.
     */
    private void updateDateArrows() {
        if (!(startDate.compareTo(minDate) == 0 || startDate.before(minDate))) {
            prevDateButton.setImageResource(R.drawable.ic_left_forw_arrow);
            prevDateButton.setEnabled(true);
        } else {
            prevDateButton.setImageResource(R.drawable.ic_disable_left_forw_arrow);
            prevDateButton.setEnabled(false);
        }

        if (!(endDate.compareTo(maxDate) == 0 || endDate.after(maxDate))) {
            nextDateButton.setImageResource(R.drawable.ic_right_forw_arrow);
            nextDateButton.setEnabled(true);
        } else {
            nextDateButton.setImageResource(R.drawable.ic_disable_right_forw_arrow);
            nextDateButton.setEnabled(false);
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View childView, int position) {
        // Only taps on the row view with id adapter_item_call_usage open details. The number comes
        // from the adapter's contact at that position.
        if (childView.getId() == R.id.adapter_item_call_usage) {
            openUsageDetail(adapter.getContact(position).getNumber(), dateMode, startDate, endDate);
        }
    }

    /**
     * Its View parameter fits the form of a handler named in a layout onClick attribute. It closes
     * the screen directly, without going through onBackPressed.
     */
    public void finishActivity(View v) {
        finish();
    }

    /**
     * Each branch first returns if a load is running, then hides the list behind the skeleton and
     * starts one worker thread. The runnable that thread posts clears loading and shows the list
     * again.
     */
    @Override
    public void onClick(View v) {

        if (v == prevDateButton) {
            if (loading) return;
            // The list is dimmed as well as hidden; the posted runnable sets alpha back to 1.
            usageRecyclerView.setAlpha(0.2f);
            usageRecyclerView.setVisibility(View.GONE);
            skeletonLoader.setVisibility(View.VISIBLE);
            final Handler handler = new Handler();
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Prev moves one day or week further back. dateOffset and the dates change on
                    // the worker before the load, so the posted runnable and later filter taps see
                    // the new period.
                    if (dateMode == 1) {
                        dateChanged = true;
                        dateOffset++;
                        Date selectedDate = DateUtils2.subtractDays(new Date(), dateOffset);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        dayLabel = dateFormat.format(selectedDate);
                        startDate = DateUtils2.getStartOfDay(selectedDate);
                        endDate = DateUtils2.getEndOfDay(selectedDate);
                        loadedUsage = loadUsage(DateUtils2.getStartOfDay(selectedDate), DateUtils2.getEndOfDay(selectedDate));
                    } else if (dateMode == 2) {
                        dateChanged = true;
                        dateOffset++;
                        HashMap<String, Date> dateRange = DateUtils2.getWeekRange(new Date(), dateOffset);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        weekStartLabel = dateFormat.format(dateRange.get("start_date"));
                        weekEndLabel = dateFormat.format(dateRange.get("end_date"));

                        // Kept as whole days, so a later filter tap, which loads from startDate to
                        // endDate as they stand, covers the full week.
                        startDate = DateUtils2.getStartOfDay(dateRange.get("start_date"));
                        endDate = DateUtils2.getEndOfDay(dateRange.get("end_date"));
                        loadedUsage = loadUsage(DateUtils2.getStartOfDay(dateRange.get("start_date")),
                                DateUtils2.getEndOfDay(dateRange.get("end_date")));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            usageRecyclerView.setAlpha(1.0f);
                            usageRecyclerView.setVisibility(View.VISIBLE);
                            skeletonLoader.setVisibility(View.GONE);
                            // Label, arrows and list change only if this thread moved the period.
                            // In mode 3 neither branch above ran, so the old list is simply shown
                            // again.
                            if (dateMode == 1 && dateChanged) {
                                navigationCount--;
                                dateChanged = false;
                                dateTextView.setText("" + dayLabel);
                                updateDateArrows();
                                showUsage(loadedUsage);
                            } else if (dateMode == 2 && dateChanged) {
                                dateChanged = false;
                                dateTextView.setText(weekStartLabel + "\n" + weekEndLabel);
                                updateDateArrows();
                                showUsage(loadedUsage);
                            }
                        }
                    });
                }
            }).start();
        } else if (v == nextDateButton) {
            if (loading) return;
            usageRecyclerView.setAlpha(0.2f);
            usageRecyclerView.setVisibility(View.GONE);
            skeletonLoader.setVisibility(View.VISIBLE);
            final Handler handler = new Handler();
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Next moves only while dateOffset is above 0, so the period never passes
                    // today or the current week. At 0, dateChanged stays false and the runnable
                    // only restores the list.
                    if (dateMode == 1 && dateOffset > 0) {
                        dateChanged = true;
                        dateOffset--;
                        Date selectedDate = DateUtils2.subtractDays(new Date(), dateOffset);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        dayLabel = dateFormat.format(selectedDate);
                        startDate = DateUtils2.getStartOfDay(selectedDate);
                        endDate = DateUtils2.getEndOfDay(selectedDate);
                        loadedUsage = loadUsage(DateUtils2.getStartOfDay(selectedDate), DateUtils2.getEndOfDay(selectedDate));
                    } else if (dateMode == 2 && dateOffset > 0) {
                        dateOffset--;
                        dateChanged = true;
                        HashMap<String, Date> dateRange = DateUtils2.getWeekRange(new Date(), dateOffset);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                        weekStartLabel = dateFormat.format(dateRange.get("start_date"));
                        weekEndLabel = dateFormat.format(dateRange.get("end_date"));
                        startDate = DateUtils2.getStartOfDay(dateRange.get("start_date"));
                        endDate = DateUtils2.getEndOfDay(dateRange.get("end_date"));
                        loadedUsage = loadUsage(DateUtils2.getStartOfDay(dateRange.get("start_date")),
                                DateUtils2.getEndOfDay(dateRange.get("end_date")));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            usageRecyclerView.setAlpha(1.0f);
                            usageRecyclerView.setVisibility(View.VISIBLE);
                            skeletonLoader.setVisibility(View.GONE);
                            if (dateMode == 1 && dateChanged) {
                                navigationCount++;
                                dateChanged = false;
                                dateTextView.setText("" + dayLabel);
                                updateDateArrows();
                                showUsage(loadedUsage);
                            } else if (dateMode == 2 && dateChanged) {
                                navigationCount++;
                                dateChanged = false;
                                dateTextView.setText(weekStartLabel + "\n" + weekEndLabel);
                                updateDateArrows();
                                showUsage(loadedUsage);
                            }
                        }
                    });
                }
            }).start();
        } else if (incomingFilterFab == v) {
            // The incoming filter loads the period again instead of reusing usageList, because
            // showUsage has already removed the rows that were zero under the old filter.
            if (loading) return;
            filterBar.setVisibility(View.VISIBLE);
            filterMenu.setVisibility(View.GONE);
            filterLabel.setText(getResources().getString(R.string.incoming));
            final Handler handler = new Handler();
            usageRecyclerView.setAlpha(0.2f);
            usageRecyclerView.setVisibility(View.GONE);
            skeletonLoader.setVisibility(View.VISIBLE);
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // listFilter changes on the worker before the load, so showUsage in the posted
                    // runnable sums, sorts and trims by incoming time.
                    listFilter = 3;
                    usageList = loadUsage(startDate, endDate);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            showUsage(usageList);
                            usageRecyclerView.setAlpha(1.0f);
                            usageRecyclerView.setVisibility(View.VISIBLE);
                            skeletonLoader.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
            // collapse runs on the UI thread right after the thread starts, while the load is
            // still running.
            filterMenu.collapse();
            AppUtils.logFirebaseEvent(activity, "btn_click", "click_filter_incoming");
        } else if (outgoingFilterFab == v) {
            // Same steps as the incoming branch, with the outgoing label and listFilter 2.
            if (loading) return;
            filterBar.setVisibility(View.VISIBLE);
            filterMenu.setVisibility(View.GONE);
            filterLabel.setText(getResources().getString(R.string.outgoing));
            final Handler handler = new Handler();
            usageRecyclerView.setAlpha(0.2f);
            usageRecyclerView.setVisibility(View.GONE);
            skeletonLoader.setVisibility(View.VISIBLE);
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listFilter = 2;
                    usageList = loadUsage(startDate, endDate);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            showUsage(usageList);
                            usageRecyclerView.setAlpha(1.0f);
                            usageRecyclerView.setVisibility(View.VISIBLE);
                            skeletonLoader.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
            filterMenu.collapse();
            AppUtils.logFirebaseEvent(activity, "btn_click", "click_filter_outgoing");
        } else if (totalFilterFab == v || clearFilterButton == v) {
            if (loading) return;
            filterBar.setVisibility(View.GONE);
            filterMenu.setVisibility(View.VISIBLE);
            final Handler handler = new Handler();
            usageRecyclerView.setVisibility(View.GONE);
            skeletonLoader.setVisibility(View.VISIBLE);
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listFilter = 1;
                    usageList = loadUsage(startDate, endDate);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            showUsage(usageList);
                            usageRecyclerView.setVisibility(View.VISIBLE);
                            skeletonLoader.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
            filterMenu.collapse();
            AppUtils.logFirebaseEvent(activity, "btn_click", "click_filter_clear");
        }
    }


    /**
     * A daily/weekly change jumps to the current day or week with the total filter and reloads.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        if (parent == dateModeSpinner) {
            if (skipSpinnerEvent) {
                skipSpinnerEvent = false;
            } else {
                // Offset and filter reset at once on the UI thread before the load, while dateMode
                // itself changes inside the worker.
                dateOffset = 0;
                listFilter = 1;
                filterBar.setVisibility(View.GONE);
                filterMenu.setVisibility(View.VISIBLE);
                // The mode is chosen by comparing the item text with the daily and weekly strings,
                // ignoring case, not by position.
                if (parent.getItemAtPosition(position).toString()
                        .equalsIgnoreCase(getString(R.string.daily))) {
                    // Logs the choice to Firebase Analytics, with btn_click as the value
                    // parameter.
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.VALUE, "btn_click");
                    mFirebaseAnalytics.logEvent("click_call_view_daily", bundle);
                    final Handler handler = new Handler();
                    usageRecyclerView.setVisibility(View.GONE);
                    skeletonLoader.setVisibility(View.VISIBLE);
                    loading = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            dateMode = 1;
                            // An offset of 0 gives the current day. startDate and endDate become
                            // its start and end, so the arrows and later filter taps cover the
                            // whole day.
                            Date selectedDate = DateUtils2.subtractDays(new Date(), 0);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                            dayLabel = dateFormat.format(selectedDate);
                            startDate = DateUtils2.getStartOfDay(selectedDate);
                            endDate = DateUtils2.getEndOfDay(selectedDate);
                            usageList = loadUsage(DateUtils2.getStartOfDay(selectedDate), DateUtils2.getEndOfDay(selectedDate));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loading = false;
                                    dateTextView.setText("" + dayLabel);
                                    showUsage(usageList);
                                    usageRecyclerView.setVisibility(View.VISIBLE);
                                    skeletonLoader.setVisibility(View.GONE);
                                    updateDateArrows();
                                }
                            });
                        }
                    }).start();
                } else if (parent.getItemAtPosition(position).toString()
                        .equalsIgnoreCase(getString(R.string.weekly))) {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.VALUE, "btn_click");
                    mFirebaseAnalytics.logEvent("click_call_view_weekly", bundle);
                    final Handler handler = new Handler();
                    usageRecyclerView.setVisibility(View.GONE);
                    skeletonLoader.setVisibility(View.VISIBLE);
                    loading = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            dateMode = 2;
                            // Offset 0 selects the current week; its ends are widened to whole
                            // days below, as in the arrow branches.
                            HashMap<String, Date> dateRange = DateUtils2.getWeekRange(new Date(), 0);

                            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM");
                            weekStartLabel = dateFormat.format(dateRange.get("start_date"));
                            weekEndLabel = dateFormat.format(dateRange.get("end_date"));

                            startDate = DateUtils2.getStartOfDay(dateRange.get("start_date"));
                            endDate = DateUtils2.getEndOfDay(dateRange.get("end_date"));
                            usageList = loadUsage(DateUtils2.getStartOfDay(dateRange.get("start_date")),
                                    DateUtils2.getEndOfDay(dateRange.get("end_date")));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loading = false;
                                    dateTextView.setText(weekStartLabel + "\n" + weekEndLabel);
                                    showUsage(usageList);
                                    usageRecyclerView.setVisibility(View.VISIBLE);
                                    skeletonLoader.setVisibility(View.GONE);
                                    // Arrows are updated only after the new startDate and endDate
                                    // are in place.
                                    updateDateArrows();
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Nothing to do when the selection clears; the period and list stay as they are.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    @Override
    protected void onResume() {
        // Records the onResume time for Firebase Performance's app start trace before the super
        // call.
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.ContactListActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Records the onStart time for the same app start trace before the super call.
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.ContactListActivity");
        super.onStart();
    }
}
