/*
 * Lists stored speed test results and lets the user filter them to Wi-Fi or mobile tests. The
 * first load runs from onCreate through loadSpeedTests, and later ones run from the filter buttons
 * in onClick. Each load hides the list behind a skeleton view and reads logs from
 * SpeedTestLogRepository on a new worker thread into the speedTests field. It then posts back
 * through a Handler, which hands the logs to the adapter via showSpeedTests and swaps the views
 * back. Tapping a row opens SpeedResultItemActivity for that log's id. initViews must run before
 * setClickListeners and loadSpeedTests, which use its view fields.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.SpeedTestHistoryAdapter;
import com.jalvovan.fonebalance.listeners.RecyclerItemClickListener;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.ui.ItemClickSupport;
import com.jalvovan.fonebalance.ui.LineDividerDecoration;
import com.jalvovan.fonebalance.views.FloatingMenuCustom;
import com.melvivia.flosdk.data.SpeedTestLogRepository;
import com.melvivia.flosdk.models.SpeedTestLog;

import java.util.ArrayList;
import java.util.List;

import toan.android.floatingactionmenu.FloatingActionButton;

/**
 * Serves as the click listener for the filter buttons and, through ItemClickSupport, for list
 * rows.
 */
public class SpeedResultListActivity extends AppCompatActivity implements View.OnClickListener, RecyclerItemClickListener {

    private int filterMode = 1; // set to 2 when the Wi-Fi filter is applied

    /**
     * Written on a worker thread and then read in the runnable that thread posts to the main
     * thread; holds the last list loaded.
     */
    List<SpeedTestLog> speedTests;
    private AppCompatActivity activityContext;
    private Toolbar toolbar;
    private RecyclerView resultsList;
    private SpeedTestHistoryAdapter resultAdapter;
    private FloatingMenuCustom floatingMenu;
    private FloatingActionButton backgroundFab;
    private FloatingActionButton totalFab;
    private FloatingActionButton foregroundFab;
    private View filterBar;
    private TextView filterText;
    private Button clearFilterButton;
    /**
     * Shown from the start of each load until its results are posted back, and onClick reads its
     * visibility as a busy flag.
     */
    private View skeletonView;

    /**
     * Must run on the main thread; callers reach it only through handler.post. The adapter is
     * updated even for an empty list, but a divider is added only when there are entries and
     * only once, so repeated filters do not stack dividers.
     */
    private void showSpeedTests(List<SpeedTestLog> speedTests){
        if (speedTests.size() > 0 && resultsList.getItemDecorationCount() == 0){
            resultsList.addItemDecoration(new LineDividerDecoration(activityContext));
        }
        resultAdapter.updateData(speedTests);
    }

    private void loadSpeedTests(){
        // Starts with an empty list so the RecyclerView has an adapter before any data arrives;
        // showSpeedTests later swaps in the loaded logs.
        resultAdapter = new SpeedTestHistoryAdapter(activityContext, new ArrayList<SpeedTestLog>());
        resultsList.setAdapter(resultAdapter);
        resultsList.setLayoutManager(new LinearLayoutManager(activityContext));
        // Created here on the main thread, so its posts run on the main thread, where views may be
        // touched.
        final Handler handler = new Handler();
        resultsList.setVisibility(View.GONE);
        skeletonView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, so the repository read does not block the UI.
                speedTests = new SpeedTestLogRepository().getAllSpeedTestLogs();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Restores full opacity. Filter taps dim the list to 0.2 before reloading,
                        // and this post undoes that.
                        resultsList.setAlpha(1f);
                        showSpeedTests(speedTests);
                        resultsList.setVisibility(View.VISIBLE);
                        skeletonView.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.vw_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initViews() {
        resultsList = (RecyclerView) findViewById(R.id.rv_speedResults);

        floatingMenu = (FloatingMenuCustom) findViewById(R.id.multiple_actions_left);
        backgroundFab = (FloatingActionButton) findViewById(R.id.fabBackground);
        totalFab = (FloatingActionButton) findViewById(R.id.fabTotal);
        foregroundFab = (FloatingActionButton) findViewById(R.id.fabForeground);
        filterBar = findViewById(R.id.filterBar);
        filterText = (TextView) findViewById(R.id.filterText);
        clearFilterButton = (Button) findViewById(R.id.clearFilter);
        skeletonView = findViewById(R.id.skeletonLoaderView);
    }

    private void setClickListeners() {
        backgroundFab.setOnClickListener(this);
        foregroundFab.setOnClickListener(this);
        totalFab.setOnClickListener(this);
        clearFilterButton.setOnClickListener(this);
        // Row taps reach onItemClick through ItemClickSupport rather than through listeners on
        // each row.
        ItemClickSupport.attachTo(resultsList).setClickListener(this);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // Only rows whose view id is adapter_item_speed_result open the detail screen.
        if (view.getId() == R.id.adapter_item_speed_result) {
            SpeedTestLog log = resultAdapter.getLog(position);
            Intent intent = new Intent(activityContext, SpeedResultItemActivity.class);
            // The key must match the "speed_test_id" extra that SpeedResultItemActivity reads;
            // there, a missing extra falls back to id 1.
            intent.putExtra("speed_test_id", log.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // All three filter branches follow the same sequence. They update the filter bar and menu,
        // dim and hide the list, show the skeleton, load on a worker thread, then restore the
        // views on the main thread. A tap while the skeleton still shows a load is ignored, so no
        // older read can finish last and overwrite the list of the filter shown.
        if (skeletonView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (backgroundFab == v){
            // Shows the filter bar and hides the menu, so returning to all results goes through
            // the clear button in the bar.
            filterBar.setVisibility(View.VISIBLE);
            floatingMenu.setVisibility(View.GONE);
            filterText.setText(getResources().getString(R.string.wifi));
            floatingMenu.collapse();
            filterMode = 2;
            resultsList.setAlpha(0.2f);
            final Handler handler = new Handler();
            resultsList.setVisibility(View.GONE);
            skeletonView.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Loads only the logs the repository counts as Wi-Fi.
                    speedTests = new SpeedTestLogRepository().getWifiSpeedTestLogs();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultsList.setAlpha(1f);
                            showSpeedTests(speedTests);
                            resultsList.setVisibility(View.VISIBLE);
                            skeletonView.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
            AppUtils.logFirebaseEvent(getApplicationContext(), "btn_click", "click_filter_wifi");
        } else if(foregroundFab == v){
            // Mirrors the Wi-Fi branch but loads non-Wi-Fi logs and leaves filterMode unchanged.
            filterBar.setVisibility(View.VISIBLE);
            floatingMenu.setVisibility(View.GONE);
            filterText.setText(getResources().getString(R.string.mobile));
            floatingMenu.collapse();
            resultsList.setAlpha(0.2f);
            final Handler handler = new Handler();
            resultsList.setVisibility(View.GONE);
            skeletonView.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    speedTests = new SpeedTestLogRepository().getNonWifiSpeedTestLogs();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultsList.setAlpha(1f);
                            showSpeedTests(speedTests);
                            resultsList.setVisibility(View.VISIBLE);
                            skeletonView.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
            AppUtils.logFirebaseEvent(getApplicationContext(), "btn_click", "click_filter_mobile");
        } else if (totalFab == v || v == clearFilterButton){
            filterBar.setVisibility(View.GONE);
            floatingMenu.setVisibility(View.VISIBLE);
            resultsList.setAlpha(0.2f);
            final Handler handler = new Handler();
            resultsList.setVisibility(View.GONE);
            skeletonView.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    speedTests = new SpeedTestLogRepository().getAllSpeedTestLogs();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultsList.setAlpha(1f);
                            showSpeedTests(speedTests);
                            resultsList.setVisibility(View.VISIBLE);
                            skeletonView.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
            AppUtils.logFirebaseEvent(getApplicationContext(), "btn_click", "click_filter_clear");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the create time with the performance start trace before the superclass runs, as
        // onStart and onResume do for their stages.
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.SpeedResultListActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_result_list);
        activityContext = this;
        initViews();
        initToolbar();
        setClickListeners();
        // Runs after the listeners are set. The skeleton it shows makes onClick ignore filter taps
        // until this first load posts back.
        loadSpeedTests();
        AppUtils.logFirebaseEvent(activityContext, "screen_view", "screen_view_act_speedlist");
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.SpeedResultListActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.SpeedResultListActivity");
        super.onStart();
    }
}
