/*
 * Lets the user change notification switches, a bill cycle and a daily data budget, each stored in
 * preferences. Stored states are applied to the switches before their listeners are attached, and
 * onCheckedChanged then writes each toggle back under the same key. refreshBillCycleView draws the
 * bill cycle row from the stored cycle and sets billCycleSet. A click on the row then either opens
 * the edit dialog or offers edit and delete. Spinner budget choices are stored in megabytes, and
 * both budget changes and cycle deletion start DataUsageService after saving.
 */
package com.jalvovan.fonebalance.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.dialogs.BillCycleDialogFragment;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.services.DataUsageService;

public class SettingsActivity extends AppCompatActivity implements
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The first onItemSelected call is dropped, so the initial selection reported when the spinner
     * is laid out saves no budget and shows no toast.
     */
    private boolean skipFirstSelection = true;
    private Toolbar toolbar;
    private SwitchCompat bgDataUsageSwitch, dailySummarySwitch, weeklySummarySwitch, monthlySummarySwitch;
    private SwitchCompat forecastWarningSwitch;
    private ImageView billCycleIcon;
    private TextView billCycleDesc;
    /**
     * Copied from the stored bill_cycle_set flag by refreshBillCycleView and read by
     * onBillCycleClick.
     */
    private boolean billCycleSet = false;

    /**
     * Set visibility for forecast warning notification LinearLayout
     */
    private void setForecastWarningVisibility(int visibility) {
        // refreshBillCycleView shows this row only while a bill cycle is stored.
        findViewById(R.id.lnrLyt_forecastUsageWarning).setVisibility(visibility);
    }

    /**
     * Setup the toolbar
     */
    private void setupToolbar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back view inside the toolbar behaves like the system back key.
        toolbar.findViewById(R.id.vw_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Bind all views
     */
    private void bindViews() {
        bgDataUsageSwitch = (SwitchCompat) findViewById(R.id.sc_bkgDataUsage);
        dailySummarySwitch = (SwitchCompat) findViewById(R.id.sc_dailySummary);
        weeklySummarySwitch = (SwitchCompat) findViewById(R.id.sc_weeklySummary);
        monthlySummarySwitch = (SwitchCompat) findViewById(R.id.sc_MonthlySummary);
        forecastWarningSwitch = (SwitchCompat) findViewById(R.id.sc_forecastUsageWarning);
        billCycleIcon = (ImageView) findViewById(R.id.iv_setBillCycle);
        billCycleDesc = (TextView) findViewById(R.id.tv_billCycleDesc);
    }

    /**
     * Load switch states
     */
    private void loadSwitchStates() {

        // Defaults: the usage monitor and the weekly, monthly and forecast notices start on, and
        // the daily summary starts off.
        bgDataUsageSwitch.setChecked(PreferenceUtils.getBoolean(this,
                "data_usage_monitor", true));

        dailySummarySwitch.setChecked(PreferenceUtils.getBoolean(this,
                "daily_summary_notif", false));

        weeklySummarySwitch.setChecked(PreferenceUtils.getBoolean(this,
                "weekly_summary_notif", true));

        monthlySummarySwitch.setChecked(PreferenceUtils.getBoolean(this,
                "monthly_summary_notif", true));

        forecastWarningSwitch.setChecked(PreferenceUtils.getBoolean(this,
                "forecast_data_usage_summary_notif", true));

        // Listeners are attached only after the stored states are applied, so those setChecked
        // calls do not write back to preferences or log enable events.
        bgDataUsageSwitch.setOnCheckedChangeListener(this);
        dailySummarySwitch.setOnCheckedChangeListener(this);
        weeklySummarySwitch.setOnCheckedChangeListener(this);
        monthlySummarySwitch.setOnCheckedChangeListener(this);
        forecastWarningSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * update the billcycle view
     */
    private void refreshBillCycleView() {

        //check if bill cycle is set or not
        if (PreferenceUtils.getBoolean(this, "bill_cycle_set", false)) {

            billCycleSet = true;

            // Context.getDrawable(int) exists from API 21 on; older devices go through
            // Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                billCycleIcon.setImageDrawable(getDrawable(R.drawable
                        .ic_edit_bill_cycle));
            } else {
                billCycleIcon.setImageDrawable(getResources().getDrawable(R
                        .drawable.ic_edit_bill_cycle));
            }

            // Example: start day 5, limit 2 and unit GB give the start-day label followed by 5, a
            // line break, then the limit label followed by "2 GB".
            billCycleDesc.setText(getString(R.string.start_day_of_month) + PreferenceUtils
                    .getInt(this, "bill_cycle_start_day") + "\n" + getString(R
                    .string.data_limit) + PreferenceUtils.getInt(this,
                    "bill_cycle_data_limit") + " " + PreferenceUtils.getString(this,
                    "bill_cycle_data_limit_unit"));

            //show forecast warning setting button
            setForecastWarningVisibility(View.VISIBLE);

            // Logged on every refresh while a cycle is set, including when the screen opens and
            // after each dialog is dismissed.
            AppUtils.logFirebaseEvent(SettingsActivity.this, "btn_click", "bill_cycle");

        } else {
            billCycleSet = false;
            //set image as a blue forward arrow
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                billCycleIcon.setImageDrawable(getDrawable(R
                        .drawable.ic_blue_right_forw_arrow));

            } else {

                billCycleIcon.setImageDrawable(getResources().getDrawable(R
                        .drawable.ic_blue_right_forw_arrow));
            }

            billCycleDesc.setText(R.string.not_set);

            //hide forecast warning setting button
            setForecastWarningVisibility(View.GONE);

        }

    }

    /**
     * Pop up bill cycle set/ edit dialog
     */
    private void showBillCycleDialog() {

        BillCycleDialogFragment fragment = new BillCycleDialogFragment();
        // show commits the fragment transaction asynchronously. Running pending transactions at
        // once creates the dialog, so getDialog() below returns it instead of null.
        fragment.show(getSupportFragmentManager(), "bill cycle dailog");
        getSupportFragmentManager().executePendingTransactions();
        // Setting a dismiss listener on the dialog replaces the one the DialogFragment installs,
        // so this handler forwards to fragment.onDismiss before redrawing the row from the newly
        // stored values.
        fragment.getDialog().setOnDismissListener
                (new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        fragment.onDismiss(dialog);
                        refreshBillCycleView();
                    }
                });

    }

    /**
     * Show a confirmation dailog before deleting bill cycle.
     */
    private void confirmDeleteBillCycle() {

        AlertDialog.Builder builder = new AlertDialog
                .Builder(this);

        builder.setTitle(R.string.are_you_sure);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // With all four keys removed, refreshBillCycleView finds no cycle, reverts the row
                // to "not set" and hides the forecast row.
                PreferenceUtils.remove(SettingsActivity.this, "bill_cycle_set");
                PreferenceUtils.remove(SettingsActivity.this, "bill_cycle_start_day");
                PreferenceUtils.remove(SettingsActivity.this, "bill_cycle_data_limit");
                PreferenceUtils.remove(SettingsActivity.this, "bill_cycle_data_limit_unit");

                refreshBillCycleView();
                Toast.makeText(SettingsActivity.this, R.string.deleted, Toast.LENGTH_SHORT).show();
                //send a notify message to DataUsageService
                Intent notifyDataUsageService = new Intent(SettingsActivity.this, DataUsageService.class);
                startService(notifyDataUsageService);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Show edit/ delete bill cycle menu.
     */
    private void showBillCycleMenu() {

        // The menu is anchored to the bill cycle icon, so it opens beside it.
        PopupMenu popupMenu = new PopupMenu(SettingsActivity.this, billCycleIcon);
        popupMenu.getMenuInflater().inflate(R.menu.edit_bill_cycle, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.menu_edit) {
                    showBillCycleDialog();

                } else if (item.getItemId() == R.id.menu_delete) {
                    confirmDeleteBillCycle();
                }

                // Returning true marks every click as handled, including items other than edit and
                // delete.
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Public, with a single View parameter; the branch depends on billCycleSet as of the last
     * refresh.
     */
    public void onBillCycleClick(View view) {
        if (billCycleSet) {
            showBillCycleMenu();
        } else {
            showBillCycleDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.SettingsActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        AppUtils.logFirebaseEvent(this, "screen_view", "screen_view_NewSettingsActivity");
        setupToolbar();
        // Views must be bound before the switch states and the bill cycle row are loaded, because
        // both use the bound fields.
        bindViews();
        loadSwitchStates();
        refreshBillCycleView();
        ((AdapterView<?>) findViewById(R.id.sp_alertLimit)).setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {

        if (skipFirstSelection) {
            skipFirstSelection = false;
        } else {
            // The chosen entry's text is compared case-insensitively against fixed labels.
            String item = parent.getItemAtPosition(pos).toString();

            if (item.equalsIgnoreCase(getString(R.string.off))) {
                // Off stores a budget of 0.
                PreferenceUtils.setDailyBudget(this, 0);
            } else {
                // Budgets are stored in megabytes, so "1 GB" becomes 1024 and "2 GB" 2048. The 1.5
                // GB label is built with AppUtils.formatNumber, so it is compared in the form that
                // helper produces, and it is stored as 1536. A label matching none of these stores
                // nothing, but the toast and service start below still run.
                if (item.equalsIgnoreCase("25 MB"))
                    PreferenceUtils.setDailyBudget(this, 25);
                else if (item.equalsIgnoreCase("50 MB"))
                    PreferenceUtils.setDailyBudget(this, 50);
                else if (item.equalsIgnoreCase("75 MB"))
                    PreferenceUtils.setDailyBudget(this, 75);
                else if (item.equalsIgnoreCase("100 MB"))
                    PreferenceUtils.setDailyBudget(this, 100);
                else if (item.equalsIgnoreCase("150 MB"))
                    PreferenceUtils.setDailyBudget(this, 150);
                else if (item.equalsIgnoreCase("200 MB"))
                    PreferenceUtils.setDailyBudget(this, 200);
                else if (item.equalsIgnoreCase("250 MB"))
                    PreferenceUtils.setDailyBudget(this, 250);
                else if (item.equalsIgnoreCase("300 MB"))
                    PreferenceUtils.setDailyBudget(this, 300);
                else if (item.equalsIgnoreCase("350 MB"))
                    PreferenceUtils.setDailyBudget(this, 350);
                else if (item.equalsIgnoreCase("400 MB"))
                    PreferenceUtils.setDailyBudget(this, 400);
                else if (item.equalsIgnoreCase("450 MB"))
                    PreferenceUtils.setDailyBudget(this, 450);
                else if (item.equalsIgnoreCase("500 MB"))
                    PreferenceUtils.setDailyBudget(this, 500);
                else if (item.equalsIgnoreCase("600 MB"))
                    PreferenceUtils.setDailyBudget(this, 600);
                else if (item.equalsIgnoreCase("700 MB"))
                    PreferenceUtils.setDailyBudget(this, 700);
                else if (item.equalsIgnoreCase("800 MB"))
                    PreferenceUtils.setDailyBudget(this, 800);
                else if (item.equalsIgnoreCase("900 MB"))
                    PreferenceUtils.setDailyBudget(this, 900);
                else if (item.equalsIgnoreCase("1 GB"))
                    PreferenceUtils.setDailyBudget(this, 1024);
                else if (item.equalsIgnoreCase(AppUtils.formatNumber(1.5) + " GB"))
                    PreferenceUtils.setDailyBudget(this, 1536);
                else if (item.equalsIgnoreCase("2 GB"))
                    PreferenceUtils.setDailyBudget(this, 2048);
            }

            Toast.makeText(SettingsActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();

            //send a notify message to DataUsageService
            Intent notifyDataUsageService = new Intent(this, DataUsageService.class);
            // Started after every selection except the dropped first one.
            startService(notifyDataUsageService);

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.SettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.SettingsActivity");
        super.onStart();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Each switch writes its own key with the new state; an analytics event is logged only
        // when a switch is turned on, never when it is turned off.
        if (buttonView == bgDataUsageSwitch) {
            PreferenceUtils.putBoolean(this, "data_usage_monitor", isChecked);

            if (isChecked)
                AppUtils.logFirebaseEvent(SettingsActivity.this, "btn_click", "on_data_usage_alert");

        } else if (buttonView == dailySummarySwitch) {
            PreferenceUtils.putBoolean(this, "daily_summary_notif", isChecked);

            if (isChecked)
                AppUtils.logFirebaseEvent(SettingsActivity.this, "btn_click", "on_daily_summary");

        } else if (buttonView == weeklySummarySwitch) {
            PreferenceUtils.putBoolean(this, "weekly_summary_notif", isChecked);

            if (isChecked)
                AppUtils.logFirebaseEvent(SettingsActivity.this, "btn_click", "on_weekly_summary");

        } else if (buttonView == monthlySummarySwitch) {
            PreferenceUtils.putBoolean(this, "monthly_summary_notif", isChecked);

            if (isChecked)
                AppUtils.logFirebaseEvent(SettingsActivity.this, "btn_click", "on_monthly_summary");

        } else if (buttonView == forecastWarningSwitch) {
            PreferenceUtils.putBoolean(this, "forecast_data_usage_summary_notif", isChecked);

            if (isChecked)
                AppUtils.logFirebaseEvent(SettingsActivity.this, "btn_click", "on_forecast_usage_summary");

        }
    }
}
