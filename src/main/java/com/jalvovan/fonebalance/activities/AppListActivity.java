/*
 * Shows a ranked list of apps by mobile or Wi-Fi data use for one date period, and lets the user
 * step between periods, change the period type and filter to total, background or foreground use.
 * onCreate reads the period, its bounds and the filter from the launching intent, builds the
 * views, then starts the first load. Each load follows one path: hide the list behind the skeleton
 * placeholder, fetch logs on a new Thread through fetchUsageLogs, then post back to a main-thread
 * Handler whose runnable calls displayLogs and usually also refreshes the date label and arrows.
 * Workers write shared fields such as startDate, endDate, datePosition, dateMode and the label
 * strings, and the posted runnable reads them afterwards, because handler.post is each worker's
 * last step. Tapping an app opens NewAppUsageDetailActivity with the current period and bounds.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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

import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.DataUsageAdapter;
import com.jalvovan.fonebalance.listeners.RecyclerItemClickListener;
import com.jalvovan.fonebalance.utils.DateUtils2;
import com.jalvovan.fonebalance.utils.FirebaseEventUtil;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.ui.ItemClickSupport;
import com.jalvovan.fonebalance.ui.LineDividerDecoration;
import com.jalvovan.fonebalance.views.FloatingMenuCustom;
import com.melvivia.flosdk.io.DataUsageTracker;
import com.melvivia.flosdk.models.DataUsageLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import toan.android.floatingactionmenu.FloatingActionButton;

/**
 * Acts as its own listener for the arrow views, the three filter buttons, the clear button, the
 * spinner and the list items, so onClick and onItemSelected tell the sources apart by comparing
 * the incoming view or adapter view with the bound fields.
 */
public class AppListActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, RecyclerItemClickListener {

    /**
     * Labels built on a worker thread and shown by its posted runnable: dailyDateText in daily
     * mode, startDateText and endDateText for ranged modes, monthDateText in monthly mode.
     */
    private String dailyDateText, startDateText, endDateText, monthDateText;
    private TextView filterText, dateText;
    private Button clearFilterButton;
    private FloatingMenuCustom filterMenu;
    private AppCompatSpinner dateModeSpinner;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Holds this activity, so the anonymous runnables and the utility calls can pass it as a
     * Context.
     */
    private AppCompatActivity context;
    /**
     * backgroundFab sets filterMode 2, foregroundFab sets 3 and totalFab returns to 1; onClick
     * tells them apart by identity.
     */
    private FloatingActionButton backgroundFab, totalFab, foregroundFab;
    /**
     * Result of the last arrow tap, kept apart from usageLogs; displayLogs sorts and prunes it in
     * place once it is shown.
     */
    private List<DataUsageLog> periodLogs;
    /**
     * The period on screen. Filter reloads fetch from it, updateDateArrows compares it with the
     * bounds, and onItemClick hands it to the detail screen.
     */
    private Date startDate, endDate;
    /**
     * Outer limits for stepping, read from the intent; updateDateArrows disables an arrow once the
     * shown period reaches one of them.
     */
    private Date minDate, maxDate;
    /**
     * Result of the most recent onCreate, spinner or filter load; written by a worker thread and
     * read by that worker's posted runnable.
     */
    List<DataUsageLog> usageLogs;
    /**
     * 1 is total, 2 background and 3 foreground. It picks which getter displayLogs sums, sorts by
     * and prunes on, and readIntentExtras overwrites this starting value.
     */
    private int filterMode = 1;
    private ImageView nextDateButton, prevDateButton;
    /**
     * Starts true so the first onItemSelected call, which a Spinner makes for its initial
     * selection after layout, returns without reloading; without it the list from the intent would
     * be replaced and datePosition and filterMode reset.
     */
    private boolean ignoreSpinnerSelection = true;
    /**
     * Built once in setupRecyclerView; each load replaces its data through updateData rather than
     * creating a new adapter.
     */
    private DataUsageAdapter usageAdapter;
    /**
     * dataType 1 is mobile, anything else is Wi-Fi. dateMode 1 to 6 are daily, weekly, monthly,
     * bill cycle, prepaid and custom. datePosition counts periods back from the current one.
     */
    private int dataType, datePosition, dateMode;
    /**
     * Set by a showNextPeriod worker only when one of its branches actually moved the period. The
     * posted runnable redraws only while it is set and then clears it, so at datePosition 0 in
     * modes 1 to 3 the list is simply shown again unchanged.
     */
    private boolean pendingPeriodChange = false;
    /**
     * True from an arrow tap until its posted runnable has shown the period. Arrow taps meanwhile
     * are ignored, so two workers never step datePosition and the range fields at once.
     */
    private boolean loading = false;
    /**
     * skeletonLoaderView is the placeholder shown while a fetch runs; filterBar replaces the
     * floating filter menu while a background or foreground filter is active, and carries the
     * clear button.
     */
    private View skeletonLoaderView, filterBar;

    /**
     * Order matters here: the extras are read first because setupRecyclerView hands dataType and
     * filterMode to the adapter, and the views must be bound before the listeners and the recycler
     * view are set up. The dateMode branch then sets the spinner, builds the label and starts the
     * first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //App start trace
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.AppListActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);

        context = this;//Self reference
        readIntentExtras(getIntent());//Read intent extras
        bindViews();//Bind UI
        setupToolbar();//Setup Toolbar
        setupListeners();//setup listeners

        setupRecyclerView();//Setup recycler view

        // Builds the spinner entries before the branches below call setSelection on them; the
        // number of entries depends on the bill-cycle preferences.
        setupDateModeSpinner();//Setup date mode spinner.

        //Divider.
        recyclerView.addItemDecoration(new LineDividerDecoration(context));

        //Derive displayed logs on the basis of settings selected.
        if (dateMode == 1) {

            //Daily.
            dateModeSpinner.setSelection(0, false);
            // Label only: datePosition 2 gives the day two days before today, while the list below
            // is fetched for the startDate and endDate passed in the intent.
            Date date = DateUtils2.subtractDays(new Date(), datePosition);//fetching date at current position
            // The "d MMM" pattern prints the day number and the short month name in the default
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
            dailyDateText = sdf.format(date);//formatting date
            dateText.setText("" + dailyDateText);

            // Total is loaded here directly; the background and foreground filters go through
            // performClick, so onClick sets the filter bar, its text and the fetch in one place.
            if (filterMode == 1) {

                //Total
                //Fetch usage logs.
                final Handler handler = new Handler();
                // The list is hidden and dimmed while the skeleton shows; the posted runnable
                // restores full alpha and visibility once the logs arrive.
                recyclerView.setVisibility(View.GONE);
                recyclerView.setAlpha(0.2f);
                skeletonLoaderView.setVisibility(View.VISIBLE);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Fetching logs
                        usageLogs = getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));
                        // Views may be changed only on the main thread, so the fetched logs are
                        // shown through handler.post rather than from the worker.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //Display logs fetched
                                skeletonLoaderView.setVisibility(View.GONE);
                                recyclerView.setAlpha(1f);
                                displayLogs(usageLogs);
                                recyclerView.setVisibility(View.VISIBLE);
                                // The arrows are set only after the list is shown, from the
                                // intent's startDate and endDate against minDate and maxDate.
                                updateDateArrows();
                            }
                        });
                    }
                });
                thread.start();
            } else if (filterMode == 3) {
                //Foreground
                foregroundFab.performClick();
            } else if (filterMode == 2) {
                //Background
                backgroundFab.performClick();
            }
        } else if (dateMode == 2) {

            //Weekly.
            dateModeSpinner.setSelection(1, false);
            // Label only: getWeekRange is called with today and datePosition, while the fetch
            // below still uses the intent's startDate and endDate.
            HashMap<String, Date> weekRange = DateUtils2.getWeekRange(new Date(), datePosition);

            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
            startDateText = sdf.format(weekRange.get("start_date"));
            endDateText = sdf.format(weekRange.get("end_date"));
            dateText.setText(startDateText + "\n" + endDateText);

            // Same total load as in the daily branch; the other two filters again go through
            // performClick.
            if (filterMode == 1) {

                //Total
                //Fetch usage logs.
                recyclerView.setAlpha(0.2f);
                recyclerView.setVisibility(View.GONE);
                skeletonLoaderView.setVisibility(View.VISIBLE);
                final Handler handler = new Handler();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Fetching logs
                        usageLogs = getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //Display logs fetched
                                recyclerView.setAlpha(1f);
                                skeletonLoaderView.setVisibility(View.GONE);
                                displayLogs(usageLogs);
                                recyclerView.setVisibility(View.VISIBLE);
                                updateDateArrows();
                            }
                        });
                    }
                });
                thread.start();

            } else if (filterMode == 3) {
                //Foreground
                foregroundFab.performClick();
            } else if (filterMode == 2) {
                //Background
                backgroundFab.performClick();
            }
        } else if (dateMode == 3) {

            //Monthly.
            dateModeSpinner.setSelection(2, false);
            // Label only, from getMonthRange for today and datePosition; the fetch uses the
            // intent's dates.
            HashMap<String, Date> monthRange = DateUtils2.getMonthRange(new Date(), datePosition);
            // The "MMM yyyy" pattern prints the short month name and the year.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
            monthDateText = sdf.format(monthRange.get("start_date"));
            dateText.setText("" + monthDateText);

            if (filterMode == 1) {

                //Total
                //Fetch usage logs.
                recyclerView.setAlpha(0.2f);
                recyclerView.setVisibility(View.GONE);
                skeletonLoaderView.setVisibility(View.VISIBLE);
                final Handler handler = new Handler();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Fetching logs
                        usageLogs = getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //Display logs fetched
                                recyclerView.setAlpha(1f);
                                displayLogs(usageLogs);
                                recyclerView.setVisibility(View.VISIBLE);
                                skeletonLoaderView.setVisibility(View.GONE);
                                updateDateArrows();
                            }
                        });
                    }
                });
                thread.start();


            } else if (filterMode == 3) {
                //Foreground
                foregroundFab.performClick();
            } else if (filterMode == 2) {
                //Background
                backgroundFab.performClick();
            }

        } else if (dateMode == 4) {

            //Bill cycle.

            dateModeSpinner.setSelection(2, false);//Third spinner entry is selected.

            // Bill cycle has no label formula of its own here, so the label is taken straight from
            // the intent's startDate and endDate, which the fetch also uses.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");//Date formatted into this
            startDateText = sdf.format(startDate);
            endDateText = sdf.format(endDate);
            dateText.setText(startDateText + "\n" + endDateText);

            // Same three-way filter handling as the daily, weekly and monthly branches.
            if (filterMode == 1) {

                //Total
                //Fetch usage logs.
                recyclerView.setAlpha(0.2f);
                recyclerView.setVisibility(View.GONE);
                skeletonLoaderView.setVisibility(View.VISIBLE);
                final Handler handler = new Handler();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Fetching logs
                        usageLogs = getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //Display logs fetched
                                recyclerView.setAlpha(1f);
                                displayLogs(usageLogs);
                                recyclerView.setVisibility(View.VISIBLE);
                                skeletonLoaderView.setVisibility(View.GONE);
                                updateDateArrows();
                            }
                        });
                    }
                });
                thread.start();

            } else if (filterMode == 3) {
                //Foreground
                foregroundFab.performClick();
            } else if (filterMode == 2) {
                //Background
                backgroundFab.performClick();
            }

        } else if (dateMode == 6) {

            //Custom.

            dateModeSpinner.setSelection(3, false);//Data Plan is by default selected in spinner.

            // Custom cycle has no filterMode branch: it always fetches, and ends with both arrows
            // disabled because showPreviousPeriod and showNextPeriod have branches only for modes
            // 1 to 4.
            recyclerView.setVisibility(View.GONE);
            skeletonLoaderView.setVisibility(View.VISIBLE);

            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");//Date formatted into this
            startDateText = sdf.format(startDate);
            endDateText = sdf.format(endDate);
            dateText.setText(startDateText + "\n" + endDateText);

            final Handler handler = new Handler();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //Fetching logs
                    usageLogs = getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //Display logs fetched
                            recyclerView.setAlpha(1f);
                            displayLogs(usageLogs);
                            recyclerView.setVisibility(View.VISIBLE);
                            skeletonLoaderView.setVisibility(View.GONE);
                            disableDateArrows();
                        }
                    });
                }
            });
            thread.start();

        } else if (dateMode == 5) {

            //Prepaid

            dateModeSpinner.setSelection(3, false);//Data Plan is by default selected in spinner.

            // Prepaid loads exactly like the custom branch above; its period cannot be stepped
            // either, so both arrows end disabled.
            recyclerView.setVisibility(View.GONE);
            skeletonLoaderView.setVisibility(View.VISIBLE);

            SimpleDateFormat sdf = new SimpleDateFormat("d MMM");//Date formatted into this
            startDateText = sdf.format(startDate);
            endDateText = sdf.format(endDate);
            dateText.setText(startDateText + "\n" + endDateText);

            final Handler handler = new Handler();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //Fetching logs
                    usageLogs = getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //Display logs fetched
                            recyclerView.setAlpha(1f);
                            displayLogs(usageLogs);
                            recyclerView.setVisibility(View.VISIBLE);
                            skeletonLoaderView.setVisibility(View.GONE);
                            disableDateArrows();
                        }
                    });
                }
            });
            thread.start();

        }

        //Log event
        FirebaseEventUtil.logFirebaseEvent(context, "screen_view", "screen_view_act_applist");

    }

    // Enable or disable the date arrows based on the allowed date range.
    private void updateDateArrows() {

        //For previous date.
        if (startDate.compareTo(minDate) == 0 || startDate.before(minDate)) {
            // Reached when startDate is at or before minDate, so no earlier period may be shown.
            // Both dates must be set, since compareTo and before read their argument.
            prevDateButton.setImageResource(R.drawable.ic_disable_left_forw_arrow);
            prevDateButton.setEnabled(false);
        } else {
            prevDateButton.setImageResource(R.drawable.ic_left_forw_arrow);
            prevDateButton.setEnabled(true);
        }

        //For next date.
        if (endDate.compareTo(maxDate) == 0 || endDate.after(maxDate)) {
            // Reached when endDate is at or after maxDate. In bill-cycle mode showNextPeriod does
            // not check datePosition, so this disabled arrow is what stops stepping past maxDate.
            nextDateButton.setImageResource(R.drawable.ic_disable_right_forw_arrow);
            nextDateButton.setEnabled(false);
        } else {
            nextDateButton.setImageResource(R.drawable.ic_right_forw_arrow);
            nextDateButton.setEnabled(true);
        }
    }

    /**
     * Runs on the main thread from the posted runnables. It sums the value picked by dataType and
     * filterMode into totalUsage, sorts the list by that value with the largest first, drops the
     * entries whose value is zero, and passes the list, total and filterMode to the adapter. The
     * list it receives is changed in place. Example: values 500, 0 and 200 give totalUsage 700 and
     * a shown list of 500 then 200.
     */
    private void displayLogs(List<DataUsageLog> applicationLogs) {

        //For displaying logs
        long totalUsage = 0;

        //If the logs are based on mobile data.
        if (dataType == 1) {

            //Calculate total usage
            //if logs are shown in total.
            if (filterMode == 1) {

                // The sum is taken before zero entries are removed; they add nothing, so the total
                // matches the rows that stay.
                for (int i = 0; i < applicationLogs.size(); i++) {

                    totalUsage += applicationLogs.get(i).getTotalMobileData();

                }

            } else if (filterMode == 3) {//list of logs are shown in foreground.

                for (int i = 0; i < applicationLogs.size(); i++) {
                    totalUsage += applicationLogs.get(i).getMobileForegroundDiff();
                }

            } else if (filterMode == 2) {//list of logs are shown in background

                for (int i = 0; i < applicationLogs.size(); i++) {

                    totalUsage += applicationLogs.get(i).getMobileBackgroundDiff();

                }
            }


            //Sorting logs.
            sortMobileLogs(applicationLogs);

            //Removing zero usage entries from the app list
            removeZeroMobileLogs(applicationLogs);

        } else {//Logs are based on wifi data.

            //Calculating total usage.
            if (filterMode == 1) {//Logs are shown in total.

                // Any dataType other than 1 takes this Wi-Fi branch, with the same sum, sort and
                // prune steps over the Wi-Fi getters.
                for (int i = 0; i < applicationLogs.size(); i++) {

                    totalUsage += applicationLogs.get(i).getTotalWifiData();

                }

            } else if (filterMode == 3) {//Logs are shown in foreground.

                for (int i = 0; i < applicationLogs.size(); i++) {
                    totalUsage += applicationLogs.get(i).getWifiForegroundDiff();
                }

            } else if (filterMode == 2) {//Logs are shown in background.

                for (int i = 0; i < applicationLogs.size(); i++) {

                    totalUsage += applicationLogs.get(i).getWifiBackgroundDiff();

                }
            }

            //Sort the app list
            sortWifiLogs(applicationLogs);

            //Remove the apps with zero usage
            removeZeroWifiLogs(applicationLogs);
        }

        //Updating the adapter with the data
        usageAdapter.updateData(applicationLogs, totalUsage, filterMode);

    }

    //Fetching usage logs for the date range passed in parameters.
    private List<DataUsageLog> getUsageLogs(Date startDate, Date endDate) {
        // Each call in this class is made from a worker thread, keeping the tracker query and the
        // PackageManager lookups off the main thread.
        return fetchUsageLogs(startDate, endDate);
    }

    //Displaying app detail page.
    private void openAppDetail(String applicationName, String applicationId, int dateMode, int datePos, Date startDate, Date endDate) {

        // Passes the shown period, its mode and position, and the stepping bounds, so the detail
        // screen opens on the same period. The type extra is 2 only when dataType is 2; any other
        // value is sent as 1. The dates go as Serializable extras.
        Intent intent = new Intent(context, NewAppUsageDetailActivity.class);
        if (dataType == 2) {
            intent.putExtra("type", 2);
        } else {
            intent.putExtra("type", 1);
        }

        intent.putExtra("app_id", applicationId);
        intent.putExtra("date_mode", dateMode);
        intent.putExtra("date_pos", datePos);
        intent.putExtra("start_date", startDate);
        intent.putExtra("end_date", endDate);
        intent.putExtra("min_date", minDate);
        intent.putExtra("max_date", maxDate);
        intent.putExtra("app_name", applicationName);
        startActivity(intent);

    }

    /**
     * Asks DataUsageTracker for per-app usage over the range for the foreground and background
     * types of the current dataType. The result is copied into a new ArrayList, so the later sort
     * and Iterator.remove calls work on a list this activity built. Each log then gets a display
     * name, an icon and a system flag from PackageManager.
     */
    private List<DataUsageLog> fetchUsageLogs(Date startDate, Date endDate) {

        ArrayList<String> typesList = new ArrayList<>();
        if (dataType == 1) {
            typesList.add("mobileForeground");
            typesList.add("mobileBackground");
        } else {
            typesList.add("wifiForeground");
            typesList.add("wifiBackground");
        }
        //Fetching logs.
        List<DataUsageLog> dataUsageLogs = new ArrayList<>();
        dataUsageLogs.addAll(new DataUsageTracker().getSortedUsageByApp(startDate, endDate, typesList));

        // The application context's PackageManager is used for the lookups on this worker thread.
        PackageManager pm = getApplicationContext().getPackageManager();
        String appName;
        Drawable appIcon;
        boolean isSystem;

        //Resolving app name, icon and system flag for each log.
        for (int i = 0; i < dataUsageLogs.size(); i++) {
            // When PackageManager cannot find the package it throws NameNotFoundException; the log
            // then keeps its app id as its name, has a null icon and counts as a non-system app.
            try {
                appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(dataUsageLogs.get(i).getAppId(), PackageManager.GET_META_DATA));
                appIcon = pm.getApplicationIcon(pm.getApplicationInfo(dataUsageLogs.get(i).getAppId(), PackageManager.GET_META_DATA));
                // FLAG_SYSTEM is one bit of ApplicationInfo.flags, so a non-zero AND marks an app
                // installed as part of the system image.
                isSystem = (pm.getApplicationInfo(dataUsageLogs.get(i).getAppId(), PackageManager.GET_META_DATA).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appName = dataUsageLogs.get(i).getAppId();
                appIcon = null;
                isSystem = false;
            }
            dataUsageLogs.get(i).setAppName(appName);
            dataUsageLogs.get(i).setAppIcon(appIcon);
            dataUsageLogs.get(i).setSystemApp(isSystem);

        }

        return dataUsageLogs;

    }

    //Sorting logs based on the data usage.
    private void sortMobileLogs(List<DataUsageLog> logs) {
        // A raw Comparator over Objects; each pair is cast to DataUsageLog and ranked by
        // compareLogs using the current filterMode.
        Collections.sort(logs, new Comparator() {

            @Override
            public int compare(Object o, Object o2) {
                return compareLogs((DataUsageLog) o, (DataUsageLog) o2);
            }
        });

    }

    /**
     * The arguments go to compareValues swapped, which puts the largest value first. Example: log1
     * at 500 and log2 at 200 give compareValues(200, 500), which is -1, so log1 sorts ahead. Any
     * filterMode other than 2 or 3 ranks by the total.
     */
    private int compareLogs(DataUsageLog log1, DataUsageLog log2) {

        if (filterMode == 3) {
            return compareValues(log2.getMobileForegroundDiff(), log1.getMobileForegroundDiff());
        } else if (filterMode == 2) {
            return compareValues(log2.getMobileBackgroundDiff(), log1.getMobileBackgroundDiff());
        } else {
            return compareValues(log2.getTotalMobileData(), log1.getTotalMobileData());
        }
    }

    /**
     * Returns only the sign through comparisons instead of subtracting, so the result stays right
     * when the long difference would not fit in an int.
     */
    private int compareValues(long first, long second) {
        return first > second ? 1 : (first < second ? -1 : 0);
    }


    //Reading intent extras.
    private void readIntentExtras(Intent intent) {

        //Reading intent extras
        dataType = intent.getIntExtra("type", 1);
        // Missing extras fall back to mobile data, position 0, daily mode and the total filter.
        // The four dates have no fallback and stay null when absent, yet the labels, the fetches
        // and updateDateArrows all expect them to be set.
        datePosition = intent.getIntExtra("date_pos", 0);
        dateMode = intent.getIntExtra("date_mode", 1);
        // getSerializableExtra returns an Object, so each value is cast back to Date.
        startDate = (Date) intent.getSerializableExtra("start_date");
        endDate = (Date) intent.getSerializableExtra("end_date");
        minDate = (Date) intent.getSerializableExtra("min_date");
        maxDate = (Date) intent.getSerializableExtra("max_date");
        filterMode = intent.getIntExtra("current_list_filter", 1);

    }

    /**
     * Removes through the iterator each log whose value for the current filter is exactly zero,
     * leaving the rest in their sorted order. The list must support Iterator.remove; the lists
     * built by fetchUsageLogs are ArrayLists.
     */
    private void removeZeroMobileLogs(List<DataUsageLog> logs) {

        Iterator<DataUsageLog> iterator = logs.iterator();
        while (iterator.hasNext()) {
            if (filterMode == 1) {
                if (iterator.next().getTotalMobileData() == 0) {
                    iterator.remove();
                }

            } else if (filterMode == 3) {
                if (iterator.next().getMobileForegroundDiff() == 0) {
                    iterator.remove();
                }

            } else if (filterMode == 2) {
                if (iterator.next().getMobileBackgroundDiff() == 0) {
                    iterator.remove();
                }

            }
        }

    }

    /**
     * Wi-Fi counterpart of sortMobileLogs, ranking each pair with compareWifiLogs.
     */
    private void sortWifiLogs(List<DataUsageLog> wifiLogs) {
        Collections.sort(wifiLogs, new Comparator() {

            @Override
            public int compare(Object o, Object o2) {
                return compareWifiLogs((DataUsageLog) o, (DataUsageLog) o2);
            }
        });
    }

    /**
     * Wi-Fi counterpart of compareLogs; the swapped arguments again put the largest value first,
     * and any other filterMode ranks by the Wi-Fi total.
     */
    private int compareWifiLogs(DataUsageLog log1, DataUsageLog log2) {

        if (filterMode == 3) {
            return compareValues(log2.getWifiForegroundDiff(), log1.getWifiForegroundDiff());
        } else if (filterMode == 2) {
            return compareValues(log2.getWifiBackgroundDiff(), log1.getWifiBackgroundDiff());
        } else {
            return compareValues(log2.getTotalWifiData(), log1.getTotalWifiData());
        }
    }

    /**
     * Wi-Fi counterpart of removeZeroMobileLogs, testing the Wi-Fi getter for the current
     * filterMode.
     */
    private void removeZeroWifiLogs(List<DataUsageLog> logs) {

        Iterator<DataUsageLog> iterator = logs.iterator();
        while (iterator.hasNext()) {
            if (filterMode == 1) {
                if (iterator.next().getTotalWifiData() == 0) {
                    iterator.remove();
                }

            } else if (filterMode == 3) {
                if (iterator.next().getWifiForegroundDiff() == 0) {
                    iterator.remove();
                }

            } else if (filterMode == 2) {
                if (iterator.next().getWifiBackgroundDiff() == 0) {
                    iterator.remove();
                }

            }
        }

    }

    /**
     * Used for prepaid and custom periods, which the period steppers cannot move. Disabling the
     * views stops their clicks as well as showing the grey icons.
     */
    private void disableDateArrows() {

        nextDateButton.setEnabled(false);
        prevDateButton.setEnabled(false);
        nextDateButton.setImageResource(R.drawable.ic_disable_right_forw_arrow);
        prevDateButton.setImageResource(R.drawable.ic_disable_left_forw_arrow);

    }

    //Standard toolbar setup.
    private void setupToolbar() {
        // The back view inside the toolbar calls onBackPressed, giving the same exit as the system
        // back key.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.vw_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    //Bind all views with java objects.
    private void bindViews() {
        // Must run before setupListeners and setupRecyclerView, which use these fields.
        recyclerView = (RecyclerView) findViewById(R.id.rv_topDataUsageApps);
        dateText = (TextView) findViewById(R.id.tv_date);
        prevDateButton = (ImageView) findViewById(R.id.iBtn_prevDate);
        nextDateButton = (ImageView) findViewById(R.id.iBtn_nextDate);
        dateModeSpinner = (AppCompatSpinner) findViewById(R.id.sp_dateMode);
        filterMenu = (FloatingMenuCustom) findViewById(R.id.multiple_actions_left);
        backgroundFab = (FloatingActionButton) findViewById(R.id.fabBackground);
        totalFab = (FloatingActionButton) findViewById(R.id.fabTotal);
        foregroundFab = (FloatingActionButton) findViewById(R.id.fabForeground);
        filterBar = findViewById(R.id.filterBar);
        filterText = (TextView) findViewById(R.id.filterText);
        clearFilterButton = (Button) findViewById(R.id.clearFilter);
        skeletonLoaderView = findViewById(R.id.skeletonLoaderView);
    }

    //Set up date mode spinner.
    private void setupDateModeSpinner() {

        // Builds four entries, daily, weekly, monthly and data plan, when custom_bill_cycle_set is
        // true. Otherwise it builds three, the third being bill cycle when bill_cycle_set is true
        // and monthly if not. onItemSelected matches entries by their text rather than their
        // index, so either layout reaches the right loader.
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.daily));
        items.add(getString(R.string.weekly));
        //If custom date
        if (PreferenceUtils.getBoolean(context, "custom_bill_cycle_set", false)) {
            items.add(getString(R.string.monthly));
            items.add(getString(R.string.data_plan));
        } else {
            items.add(PreferenceUtils.getBoolean(context, "bill_cycle_set", false) ? getString(R.string.bill_cycle) : getString(R.string.monthly));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item_duration, items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        dateModeSpinner.setAdapter(adapter);

    }

    //Standard listener setups.
    private void setupListeners() {

        // The spinner listener is attached before setupDateModeSpinner gives the spinner an
        // adapter; ignoreSpinnerSelection absorbs the callback for its first selection.
        prevDateButton.setOnClickListener(this);
        nextDateButton.setOnClickListener(this);
        dateModeSpinner.setOnItemSelectedListener(this);
        backgroundFab.setOnClickListener(this);
        foregroundFab.setOnClickListener(this);
        totalFab.setOnClickListener(this);
        clearFilterButton.setOnClickListener(this);

        //Item click support on list
        ItemClickSupport.attachTo(recyclerView).setClickListener(this);

    }

    //Setup recycler view for displaying list of apps.
    private void setupRecyclerView() {

        // Starts with an empty list and a total of 0; each load later fills it through updateData.
        // The adapter also receives dataType and the starting filterMode, which is why
        // readIntentExtras must run first.
        usageAdapter = new DataUsageAdapter(context, new ArrayList<DataUsageLog>(), 0L, dataType, filterMode, this);
        recyclerView.setAdapter(usageAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

    }

    /**
     * Loads a user-defined cycle whose start is stored in millis under custom_cycle_start_date and
     * whose length in days is custom_cycle_duration. The worker sets dateMode 6, stores the two
     * dates as startDate and endDate, fetches from the start of the first day to the end of the
     * last, and the posted runnable shows the list with a one-line label and both arrows disabled.
     */
    private void loadCustomCycle() {
        recyclerView.setVisibility(View.GONE);
        skeletonLoaderView.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                //Flag for date range in list.
                dateMode = 6;

                //Custom date is calculated and then displayed
                Date cycleStartDate = new Date(); //Start date of bill cycle
                // The end is the start moved by -(duration - 1) days through subtractDays, which
                // showNextPeriod also calls with -1 to step forward. A 30-day duration gives -29,
                // so the end lies 29 days on and the inclusive range covers 30 days. A missing
                // duration reads 0, which gives an argument of 1.
                Date cycleEndDate = new Date(); //End date of bill cycle

                //Fetching start date of the cycle from time in millis.
                cycleStartDate.setTime(PreferenceUtils.getLong(context, "custom_cycle_start_date"));
                //Calculating end date of the cycle from date range selected by user.
                cycleEndDate.setTime(DateUtils2.subtractDays(cycleStartDate, (PreferenceUtils.getInt(context, "custom_cycle_duration", 0) - 1) * -1).getTime());

                startDate = cycleStartDate;
                endDate = cycleEndDate;
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                startDateText = sdf.format(startDate);
                endDateText = sdf.format(endDate);
                // Held in a final local rather than the usageLogs field, so the posted runnable
                // shows exactly this fetch.
                final List<DataUsageLog> usageLogs = getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        recyclerView.setVisibility(View.VISIBLE);
                        skeletonLoaderView.setVisibility(View.GONE);
                        // A dash-separated label on one line, unlike the two-line label the other
                        // ranged modes use.
                        dateText.setText(startDateText + "-" + endDateText);
                        disableDateArrows();
                        displayLogs(usageLogs);

                    }
                });

            }
        });

        thread.start();

    }

    /**
     * Loads a prepaid plan whose start and end are both stored in millis, under
     * pre_paid_plan_start_time and pre_paid_plan_end_time. It sets dateMode 5 and otherwise
     * follows loadCustomCycle: raw dates stored, whole days fetched, one-line label, arrows
     * disabled.
     */
    private void loadPrePaidPlan() {
        recyclerView.setVisibility(View.GONE);
        skeletonLoaderView.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                //Flag for date range in list.
                dateMode = 5;

                Date cycleStartDate = new Date(); //Start date of the plan
                Date cycleEndDate = new Date(); //End date of the plan

                //Fetching start date of the plan from time in millis.
                cycleStartDate.setTime(PreferenceUtils.getLong(context, "pre_paid_plan_start_time"));
                //Fetching end date of the plan from time in millis.
                cycleEndDate.setTime(PreferenceUtils.getLong(context, "pre_paid_plan_end_time"));

                // Stored without day widening; only the fetch below stretches them to the start
                // and end of their days.
                startDate = cycleStartDate;
                endDate = cycleEndDate;
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                startDateText = sdf.format(startDate);
                endDateText = sdf.format(endDate);
                final List<DataUsageLog> usageLogs = getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        recyclerView.setVisibility(View.VISIBLE);
                        skeletonLoaderView.setVisibility(View.GONE);
                        dateText.setText(startDateText + "-" + endDateText);
                        disableDateArrows();
                        displayLogs(usageLogs);

                    }
                });

            }
        });

        thread.start();
    }

    /**
     * Only taps on the app row layout open details. The position indexes the adapter's current
     * list, which displayLogs has sorted and pruned, and the current mode, position and dates go
     * along with it.
     */
    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {

        if (view.getId() == R.id.adapter_item_app_data_usage) {
            DataUsageLog dataUsageLog = usageAdapter.getLog(position);
            openAppDetail(dataUsageLog.getAppName(), dataUsageLog.getAppId(), dateMode, datePosition, startDate, endDate);
        }
    }

    /**
     * Public with a single View parameter, the signature a layout android:onClick attribute
     * requires.
     */
    public void finishActivity(View view) {
        finish();
    }

    /**
     * Steps one period back for modes 1 to 4. The loading flag is set on the main thread before
     * the worker starts, so a second tap before the posted runnable clears it returns at once. The
     * worker increments datePosition, recomputes startDate, endDate and the label, and fetches
     * periodLogs; the posted runnable then redraws. Modes 5 and 6 match no branch, so the list
     * just reappears unchanged.
     */
    public void showPreviousPeriod() {

        if (loading) {
            return;
        }
        loading = true;
        recyclerView.setAlpha(0.2f);
        recyclerView.setVisibility(View.GONE);
        skeletonLoaderView.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (dateMode == 1) {

                    // Example: datePosition going from 0 to 1 moves the range to yesterday,
                    // widened to the start and end of that day.
                    datePosition++;
                    Date date = DateUtils2.subtractDays(new Date(), datePosition);//fetching date at current position
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    dailyDateText = sdf.format(date);//formatting date
                    startDate = DateUtils2.getStartOfDay(date);
                    endDate = DateUtils2.getEndOfDay(date);
                    periodLogs = getUsageLogs(DateUtils2.getStartOfDay(date), DateUtils2.getEndOfDay(date));

                } else if (dateMode == 2) {

                    datePosition++;
                    // getWeekRange takes today and the new datePosition, so each step is worked
                    // out from today rather than from the week on screen.
                    HashMap<String, Date> weekRange = DateUtils2.getWeekRange(new Date(), datePosition);
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    startDateText = sdf.format(weekRange.get("start_date"));
                    endDateText = sdf.format(weekRange.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(weekRange.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(weekRange.get("end_date"));
                    periodLogs = getUsageLogs(DateUtils2.getStartOfDay(weekRange.get("start_date")), DateUtils2.getEndOfDay(weekRange.get("end_date")));

                } else if (dateMode == 3) {

                    datePosition++;
                    // Like the weekly case, the month is worked out from today and the new
                    // datePosition.
                    HashMap<String, Date> monthRange = DateUtils2.getMonthRange(new Date(), datePosition);
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
                    monthDateText = sdf.format(monthRange.get("start_date"));
                    startDate = DateUtils2.getStartOfDay(monthRange.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(monthRange.get("end_date"));
                    periodLogs = getUsageLogs(DateUtils2.getStartOfDay(monthRange.get("start_date")), DateUtils2.getEndOfDay(monthRange.get("end_date")));

                } else if (dateMode == 4) //When date mode is billCycle.
                {
                    // Bill cycle steps from the shown startDate through getPreviousMonthRange
                    // instead of from datePosition; datePosition is still incremented and is what
                    // onItemClick passes on.
                    datePosition++;
                    HashMap<String, Date> dateHashMap = DateUtils2.getPreviousMonthRange(startDate);
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    startDateText = sdf.format(dateHashMap.get("start_date"));
                    endDateText = sdf.format(dateHashMap.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(dateHashMap.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(dateHashMap.get("end_date"));
                    periodLogs = getUsageLogs(DateUtils2.getStartOfDay(dateHashMap.get("start_date")), DateUtils2.getEndOfDay(dateHashMap.get("end_date")));
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Cleared on the main thread before redrawing, so the next arrow tap is
                        // accepted.
                        loading = false;
                        recyclerView.setAlpha(1f);
                        skeletonLoaderView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        if (dateMode == 1) {
                            dateText.setText("" + dailyDateText);
                            updateDateArrows();
                            displayLogs(periodLogs);
                        } else if (dateMode == 2) {
                            dateText.setText(startDateText + "\n" + endDateText);
                            updateDateArrows();
                            displayLogs(periodLogs);
                        } else if (dateMode == 3) {
                            dateText.setText("" + monthDateText);
                            updateDateArrows();
                            displayLogs(periodLogs);
                        } else if (dateMode == 4) //When date mode is billCycle.
                        {
                            dateText.setText(startDateText + "\n" + endDateText);
                            updateDateArrows();
                            displayLogs(periodLogs);
                        }

                    }
                });

            }
        });
        thread.start();

    }

    /**
     * Steps one period forward. Modes 1 to 3 move only while datePosition is above 0, so they stop
     * at the current period; mode 4 always moves, and the limit there is updateDateArrows
     * disabling the arrow at maxDate. pendingPeriodChange tells the posted runnable whether
     * anything moved.
     */
    public void showNextPeriod() {

        if (loading) {
            return;
        }
        loading = true;
        recyclerView.setAlpha(0.2f);
        recyclerView.setVisibility(View.GONE);
        skeletonLoaderView.setVisibility(View.VISIBLE);
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // datePosition 0 is the current day, week or month, so a forward step is taken
                // only above it; decrementing from 1 lands back on the current period.
                if (dateMode == 1 && datePosition > 0) {
                    pendingPeriodChange = true;
                    datePosition--;
                    Date date = DateUtils2.subtractDays(new Date(), datePosition);//fetching date at current position
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    dailyDateText = sdf.format(date);//formatting date
                    startDate = DateUtils2.getStartOfDay(date);
                    endDate = DateUtils2.getEndOfDay(date);
                    periodLogs = getUsageLogs(DateUtils2.getStartOfDay(date), DateUtils2.getEndOfDay(date));
                } else if (dateMode == 2 && datePosition > 0) {

                    pendingPeriodChange = true;
                    datePosition--;
                    HashMap<String, Date> weekRange = DateUtils2.getWeekRange(new Date(), datePosition);
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    startDateText = sdf.format(weekRange.get("start_date"));
                    endDateText = sdf.format(weekRange.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(weekRange.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(weekRange.get("end_date"));
                    periodLogs = getUsageLogs(DateUtils2.getStartOfDay(weekRange.get("start_date")), DateUtils2.getEndOfDay(weekRange.get("end_date")));

                } else if (dateMode == 3 && datePosition > 0) {

                    pendingPeriodChange = true;
                    datePosition--;
                    HashMap<String, Date> monthRange = DateUtils2.getMonthRange(new Date(), datePosition);
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
                    monthDateText = sdf.format(monthRange.get("start_date")); //formatting month range.
                    startDate = DateUtils2.getStartOfDay(monthRange.get("start_date")); //setting start date.
                    endDate = DateUtils2.getEndOfDay(monthRange.get("end_date")); //setting end date.
                    periodLogs = getUsageLogs(DateUtils2.getStartOfDay(monthRange.get("start_date")), DateUtils2.getEndOfDay(monthRange.get("end_date")));

                } else if (dateMode == 4) //When date mode is billCycle.
                {
                    pendingPeriodChange = true;
                    datePosition--;
                    // subtractDays(endDate, -1) gives the day after the shown cycle ends, and
                    // getMonthRangeFrom builds the next cycle starting there.
                    HashMap<String, Date> dateHashMap = DateUtils2.getMonthRangeFrom(DateUtils2.subtractDays(endDate, -1));
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    startDateText = sdf.format(dateHashMap.get("start_date"));
                    endDateText = sdf.format(dateHashMap.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(dateHashMap.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(dateHashMap.get("end_date"));
                    periodLogs = getUsageLogs(DateUtils2.getStartOfDay(dateHashMap.get("start_date")), DateUtils2.getEndOfDay(dateHashMap.get("end_date")));
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        loading = false;
                        recyclerView.setAlpha(1f);
                        skeletonLoaderView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // Without a pending change, such as at datePosition 0 or in modes 5 and 6,
                        // no branch runs and the current list is shown again.
                        if (dateMode == 1 && pendingPeriodChange) {
                            pendingPeriodChange = false;
                            dateText.setText("" + dailyDateText);
                            updateDateArrows();
                            displayLogs(periodLogs);
                        } else if (dateMode == 2 && pendingPeriodChange) {
                            pendingPeriodChange = false;
                            dateText.setText(startDateText + "\n" + endDateText);
                            updateDateArrows();
                            displayLogs(periodLogs);
                        } else if (dateMode == 3 && pendingPeriodChange) {
                            pendingPeriodChange = false;
                            dateText.setText("" + monthDateText);
                            updateDateArrows();
                            displayLogs(periodLogs);
                        } else if (dateMode == 4 && pendingPeriodChange) //When date mode is billCycle.
                        {
                            pendingPeriodChange = false;
                            dateText.setText(startDateText + "\n" + endDateText);
                            updateDateArrows();
                            displayLogs(periodLogs);
                        }

                    }
                });

            }
        });
        thread.start();

    }

    //Loading app list with daily date mode.
    public void loadDaily() {
        // Jumps to today in daily mode. It leaves datePosition alone; onItemSelected resets it to
        // 0 first, which matches the today range loaded here. dateMode is set on the worker, and
        // the posted runnable shows the list, label and arrows.
        final Handler handler = new Handler();
        skeletonLoaderView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                dateMode = 1;//Flag for date range in list.
                // Subtracting 0 days yields today through the same call the position-based code
                // uses.
                Date date = DateUtils2.subtractDays(new Date(), 0);//fetching current date
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                dailyDateText = sdf.format(date);//formatting date
                startDate = DateUtils2.getStartOfDay(date);
                endDate = DateUtils2.getEndOfDay(date);
                usageLogs = getUsageLogs(DateUtils2.getStartOfDay(date), DateUtils2.getEndOfDay(date));

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        displayLogs(usageLogs);
                        recyclerView.setVisibility(View.VISIBLE);
                        skeletonLoaderView.setVisibility(View.GONE);
                        dateText.setText("" + dailyDateText);
                        updateDateArrows();

                    }
                });

            }
        });
        thread.start();

    }

    //Show app list with weekly date mode.
    public void loadWeekly() {
        // Shows the current week in weekly mode, the range getWeekRange gives for position 0.
        // startDate and endDate are stored widened to whole days for later filters and arrow
        // checks.
        final Handler handler = new Handler();
        skeletonLoaderView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                dateMode = 2;
                HashMap<String, Date> weekRange = DateUtils2.getWeekRange(new Date(), 0);
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                startDateText = sdf.format(weekRange.get("start_date"));
                endDateText = sdf.format(weekRange.get("end_date"));
                startDate = DateUtils2.getStartOfDay(weekRange.get("start_date"));
                endDate = DateUtils2.getEndOfDay(weekRange.get("end_date"));
                // Unlike loadDaily, this fetch goes straight to fetchUsageLogs with the bounds as
                // getWeekRange returns them, not passed through getStartOfDay and getEndOfDay.
                usageLogs = fetchUsageLogs(weekRange.get("start_date"), weekRange.get("end_date"));

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        displayLogs(usageLogs);
                        recyclerView.setVisibility(View.VISIBLE);
                        skeletonLoaderView.setVisibility(View.GONE);
                        dateText.setText(startDateText + "\n" + endDateText);
                        updateDateArrows();

                    }
                });

            }
        });
        thread.start();
    }

    //Show app list with monthly date mode.
    public void loadMonthly() {

        // Shows the current month in monthly mode, following the same steps as loadWeekly with
        // getMonthRange and a month-and-year label.
        final Handler handler = new Handler();
        skeletonLoaderView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                dateMode = 3;//Flag for date range in list.
                // Position 0 selects the month containing today.
                HashMap<String, Date> monthRange = DateUtils2.getMonthRange(new Date(), 0);

                SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy");
                monthDateText = sdf.format(monthRange.get("start_date"));
                startDate = DateUtils2.getStartOfDay(monthRange.get("start_date"));
                endDate = DateUtils2.getEndOfDay(monthRange.get("end_date"));
                usageLogs = fetchUsageLogs(monthRange.get("start_date"), monthRange.get("end_date"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        displayLogs(usageLogs);
                        recyclerView.setVisibility(View.VISIBLE);
                        skeletonLoaderView.setVisibility(View.GONE);
                        dateText.setText("" + monthDateText);
                        updateDateArrows();

                    }
                });
            }
        });
        thread.start();

    }

    //Show app list with bill cycle date mode.
    public void loadBillCycle() {

        // Set on the main thread before any worker starts, unlike the other loaders, which set
        // dateMode inside their worker.
        dateMode = 4;//Flag for date range in list.


        // cycleStart is the configured bill day within the current month. If that day is still
        // ahead, the running cycle began a month earlier, so the range comes from
        // getPreviousMonthRange; if it has passed, the range starts on it through
        // getMonthRangeFrom. Example: bill day 20 takes the first branch when today is the 10th,
        // the second when today is the 25th, and the final else on the 20th itself.
        Date cycleStart = DateUtils2.getDateOfMonth(PreferenceUtils.getInt(context, "bill_cycle_start_day"));

        if (DateUtils2.getStartOfDay(cycleStart).after(DateUtils2.getStartOfDay(new Date()))) {

            final Handler handler = new Handler();
            skeletonLoaderView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    HashMap<String, Date> startEndDate = DateUtils2.getPreviousMonthRange(DateUtils2.getStartOfDay(cycleStart));
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    startDateText = sdf.format(startEndDate.get("start_date"));
                    endDateText = sdf.format(startEndDate.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(startEndDate.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(startEndDate.get("end_date"));
                    usageLogs = fetchUsageLogs(startEndDate.get("start_date"), startEndDate.get("end_date"));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            displayLogs(usageLogs);
                            recyclerView.setVisibility(View.VISIBLE);
                            skeletonLoaderView.setVisibility(View.GONE);
                            dateText.setText(startDateText + "\n" + endDateText);
                            updateDateArrows();
                        }
                    });

                }
            });
            thread.start();

        } else if (DateUtils2.getStartOfDay(cycleStart).before(DateUtils2.getStartOfDay(new Date()))) {

            final Handler handler = new Handler();
            skeletonLoaderView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    HashMap<String, Date> startEndDate = DateUtils2.getMonthRangeFrom(DateUtils2.getStartOfDay(cycleStart));
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    startDateText = sdf.format(startEndDate.get("start_date"));
                    endDateText = sdf.format(startEndDate.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(startEndDate.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(startEndDate.get("end_date"));
                    usageLogs = fetchUsageLogs(startEndDate.get("start_date"), startEndDate.get("end_date"));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dateText.setText(startDateText + "\n" + endDateText);
                            displayLogs(usageLogs);
                            recyclerView.setVisibility(View.VISIBLE);
                            skeletonLoaderView.setVisibility(View.GONE);
                            updateDateArrows();
                        }
                    });

                }
            });
            thread.start();

        } else {

            // Reached only when cycleStart is today; it loads the same range as the branch above,
            // since the new cycle starts today.
            final Handler handler = new Handler();
            skeletonLoaderView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    HashMap<String, Date> startEndDate = DateUtils2.getMonthRangeFrom(DateUtils2.getStartOfDay(cycleStart));
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
                    startDateText = sdf.format(startEndDate.get("start_date"));
                    endDateText = sdf.format(startEndDate.get("end_date"));
                    startDate = DateUtils2.getStartOfDay(startEndDate.get("start_date"));
                    endDate = DateUtils2.getEndOfDay(startEndDate.get("end_date"));
                    usageLogs = fetchUsageLogs(startEndDate.get("start_date"), startEndDate.get("end_date"));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dateText.setText(startDateText + "\n" + endDateText);
                            displayLogs(usageLogs);
                            recyclerView.setVisibility(View.VISIBLE);
                            skeletonLoaderView.setVisibility(View.GONE);
                            updateDateArrows();
                        }
                    });

                }
            });
            thread.start();

        }

    }

    /**
     * Arrows go to the period steppers. Each filter button sets filterMode, swaps the floating
     * menu and the filter bar, and refetches the current startDate to endDate range. A fresh fetch
     * is needed because displayLogs sorted and pruned the previous list in place, so apps with
     * zero use under the old filter are gone from it. The performClick calls in onCreate also land
     * here.
     */
    @Override
    public void onClick(View view) {

        if (view == prevDateButton) {
            showPreviousPeriod();
        } else if (view == nextDateButton) {
            showNextPeriod();
        } else if (backgroundFab == view) {

            //When background fab is clicked
            filterBar.setVisibility(View.VISIBLE);//Show filter bar
            filterMenu.setVisibility(View.GONE);//Hiding filter menu
            filterText.setText(getResources().getString(R.string.background));
            filterMenu.collapse();
            // Set on the main thread before the worker starts, so displayLogs in the posted
            // runnable sums, sorts and prunes by background use.
            filterMode = 2;

            recyclerView.setAlpha(0.2f);
            recyclerView.setVisibility(View.GONE);
            skeletonLoaderView.setVisibility(View.VISIBLE);//Show skeleton loader
            final Handler handler = new Handler();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    //Fetching logs
                    usageLogs = getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //Display logs fetched
                            recyclerView.setAlpha(1f);
                            recyclerView.setVisibility(View.VISIBLE);
                            skeletonLoaderView.setVisibility(View.GONE);
                            displayLogs(usageLogs);
                        }
                    });

                }
            });
            thread.start();

            FirebaseEventUtil.logFirebaseEvent(context, "btn_click", "click_filter_background");

        } else if (foregroundFab == view) {

            //When foreground fab is clicked.
            filterBar.setVisibility(View.VISIBLE);//Show filter bar
            filterMenu.setVisibility(View.GONE);//Hiding filter menu
            filterText.setText(getResources().getString(R.string.used_by_me));
            filterMenu.collapse();
            // Foreground works like background, with filterMode 3 and the foreground getters in
            // displayLogs.
            filterMode = 3;

            recyclerView.setAlpha(0.2f);
            recyclerView.setVisibility(View.GONE);
            skeletonLoaderView.setVisibility(View.VISIBLE);//Show skeleton loader
            final Handler handler = new Handler();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    //Fetching usage logs
                    usageLogs = getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //Display logs fetched
                            recyclerView.setAlpha(1f);
                            recyclerView.setVisibility(View.VISIBLE);
                            skeletonLoaderView.setVisibility(View.GONE);
                            displayLogs(usageLogs);
                        }
                    });

                }
            });
            thread.start();

            FirebaseEventUtil.logFirebaseEvent(context, "btn_click", "click_filter_foreground");

        } else if (totalFab == view || view == clearFilterButton) {

            //Set the filter in total.
            filterBar.setVisibility(View.GONE);
            filterMenu.setVisibility(View.VISIBLE);
            // Total hides the filter bar and shows the menu again; the clear button takes this
            // same path.
            filterMode = 1;

            final Handler handler = new Handler();
            recyclerView.setAlpha(0.2f);
            recyclerView.setVisibility(View.GONE);
            skeletonLoaderView.setVisibility(View.VISIBLE);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    //Fetching logs

                    usageLogs = getUsageLogs(DateUtils2.getStartOfDay(startDate), DateUtils2.getEndOfDay(endDate));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //Display logs fetched
                            recyclerView.setAlpha(1f);
                            recyclerView.setVisibility(View.VISIBLE);
                            skeletonLoaderView.setVisibility(View.GONE);
                            displayLogs(usageLogs);
                        }
                    });

                }
            });
            thread.start();
            FirebaseEventUtil.logFirebaseEvent(context, "btn_click", "click_filter_clear");

        }

    }

    /**
     * Handles date-mode changes from the spinner. After the skipped first callback, each selection
     * goes back to the current period and the total filter, then picks a loader by comparing the
     * entry text, ignoring case, with the string resources.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        if (adapterView == dateModeSpinner) {
            if (ignoreSpinnerSelection) {
                ignoreSpinnerSelection = false;
                return;
            }
            // Reset before loading, because loadDaily, loadWeekly and loadMonthly always show
            // position 0 and a left-over value would not match the loaded period.
            datePosition = 0;
            filterMode = 1;
            filterBar.setVisibility(View.GONE);
            filterMenu.setVisibility(View.VISIBLE);

            if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.daily))) {

                loadDaily();

            } else if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.weekly))) {

                loadWeekly();

                FirebaseEventUtil.logFirebaseEvent(getApplicationContext(), "btn_click", "click_data_view_weekly");

            } else if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.monthly))) {

                loadMonthly();

            } else if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.bill_cycle))) {

                loadBillCycle();

            }
            //If spinner is with data plan mode.
            else if (adapterView.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.data_plan))) {

                // Data plan dispatches on stored preferences: a prepaid plan type loads the
                // prepaid range, a monthly cycle type reuses the bill-cycle loader, and any other
                // value, including the Unknown default, loads the custom cycle.
                if (PreferenceUtils.getString(context, "custom_plan_type", "Unknown").equalsIgnoreCase(getString(R.string.pre_paid))) {

                    loadPrePaidPlan();

                } else {

                    if (PreferenceUtils.getString(context, "custom_cycle_type", "Unknown").equalsIgnoreCase(getString(R.string.monthly))) {

                        loadBillCycle();

                    } else {

                        loadCustomCycle();

                    }
                }
            }
        }
    }

    /**
     * Left empty: when the spinner reports no selection, the list on screen stays as it is.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Records the resume time for the Firebase Performance app start trace, keyed by this class
     * name, before the framework call.
     */
    @Override
    protected void onResume() {

        //App startup trace
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.AppListActivity");

        super.onResume();
    }

    /**
     * Records the start time for the same Firebase Performance app start trace before the
     * framework call.
     */
    @Override
    protected void onStart() {

        //App start trace
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.AppListActivity");
        super.onStart();
    }

}
