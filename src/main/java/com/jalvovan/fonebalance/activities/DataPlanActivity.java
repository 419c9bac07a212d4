/*
 * Lets the user describe a mobile data plan on one form, stores it through PreferenceUtils, starts
 * DataUsageService and returns to MainActivity. onCreate binds the views, fills the spinners and
 * attaches listeners, and then restoreSavedPlan reloads any stored plan into the form and greys
 * out the save button. A pre-paid plan keeps a start and an end time. A post-paid plan is either
 * monthly, with a day of the month, or custom, with a start date and a typed duration. Spinner
 * changes, text edits and date picks enable the save button, and savePlan checks the visible
 * fields, showing a toast when they are incomplete.
 */
package com.jalvovan.fonebalance.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.services.DataUsageService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for the save button and the two date fields, and as the selection
 * listener for all five spinners. Each handler therefore dispatches on the view id.
 */
public class DataPlanActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private AppCompatSpinner billCycleSpinner;
    private AppCompatSpinner startDaySpinner;
    private AppCompatSpinner alreadyUsedUnitSpinner;
    private AppCompatSpinner dataLimitSpinner;
    private AppCompatSpinner planTypeSpinner;
    private DatePickerDialog startDatePicker;
    private DatePickerDialog endDatePicker;
    private Button saveButton;
    private Toolbar toolbar;
    private Context context;
    private EditText alreadyUsedEdit;
    private EditText dataLimitEdit;
    /**
     * Day-of-month choices for a monthly cycle run from 1 to 28, so every choice exists in every
     * month, February included. A spinner position is the day minus one: day 15 sits at index 14.
     */
    private String[] startDayOptions = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28"};
    private TextView planTypeText;
    private TextView billCycleText;
    private TextView alreadyUsedText;
    private TextView dataLimitText;
    private EditText startDateEdit;
    private EditText endDateEdit;
    private EditText cycleDurationEdit;
    /**
     * Monthly start day, parsed from the start-day spinner on save and loaded from the
     * bill_cycle_start_day key by showMonthlyLayout.
     */
    private int billCycleStartDay;
    /**
     * Epoch milliseconds of the chosen start date. It is set by the start date picker or by a
     * restore layout, and read by savePlan for custom cycles and pre-paid plans. It stays zero
     * until one of those sets it.
     */
    private long startTimeMillis;
    /**
     * End of a pre-paid plan in epoch milliseconds, set by the end date picker or by
     * showPrePaidLayout.
     */
    private long endTimeMillis;
    private View startDayView;
    private View cycleDurationView;
    private View billCycleView;
    private View endDateView;
    private View planTypeView;
    private View startDateView;
    // Spinner selections are ignored until the user has touched the screen
    private boolean userInteracted = false;


    /**
     * Looks up every widget in activity_data_plan, so it has to run after setContentView; every
     * later setup step dereferences these fields.
     */
    private void initViews() {
        billCycleText = (TextView) findViewById(R.id.tv_BillCycle);
        alreadyUsedText = (TextView) findViewById(R.id.tv_AlreadyUsed);
        dataLimitText = (TextView) findViewById(R.id.tv_DataLimit);
        endDateText = (TextView) findViewById(R.id.tv_EndDate);
        startDateText = (TextView) findViewById(R.id.tv_StartDate);
        planTypeText = (TextView) findViewById(R.id.tv_PlanType);
        billCycleSpinner = (AppCompatSpinner) findViewById(R.id.sc_billCycle);
        alreadyUsedUnitSpinner = (AppCompatSpinner) findViewById(R.id.sc_Already_Used);
        dataLimitSpinner = (AppCompatSpinner) findViewById(R.id.sc_DataLimit);
        endDateEdit = (EditText) findViewById(R.id.sc_EndDate);
        startDateEdit = (EditText) findViewById(R.id.sc_StartDate);
        planTypeSpinner = (AppCompatSpinner) findViewById(R.id.sc_planType);
        startDaySpinner = (AppCompatSpinner) findViewById(R.id.sc_startDayMonthly);
        dataLimitEdit = (EditText) findViewById(R.id.et_DataLimit);
        alreadyUsedEdit = (EditText) findViewById(R.id.et_AlreadyUsed);
        billCycleView = findViewById(R.id.billCycleView);
        endDateView = findViewById(R.id.endDateView);
        planTypeView = findViewById(R.id.PlanTypeView);
        startDateView = findViewById(R.id.startDateView);
        startDayView = findViewById(R.id.startDayView);
        cycleDurationView = findViewById(R.id.cycleDurationView);
        cycleDurationEdit = (EditText) findViewById(R.id.sc_CycleDuration);
        saveButton = (Button) findViewById(R.id.btn_Save);
    }

    /**
     * Makes the layout's toolbar the action bar and wires its back view to the normal back
     * behaviour, which leaves the screen without saving.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        View view = toolbar.findViewById(R.id.vw_back);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void setupAdapters() {
        List<String> alreadyUsedItems = new ArrayList<>();
        alreadyUsedItems.add("GB");
        alreadyUsedItems.add("MB");
        // One adapter, with GB at index 0 and MB at index 1, backs both unit spinners. That is why
        // the restore methods map a stored "mb" to selection 1 and anything else, including a
        // missing unit, to 0.
        ArrayAdapter<String> alreadyUsedAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item_duration, alreadyUsedItems);
        alreadyUsedAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        alreadyUsedUnitSpinner.setAdapter(alreadyUsedAdapter);
        dataLimitSpinner.setAdapter(alreadyUsedAdapter);
        // Plan type index 0 is pre-paid and index 1 is post-paid; the restore layouts select by
        // these positions.
        List<String> planTypeItems = new ArrayList<>();
        planTypeItems.add(this.getResources().getString(R.string.pre_paid));
        planTypeItems.add(this.getResources().getString(R.string.post_paid));
        ArrayAdapter<String> planTypeAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item_duration, planTypeItems);
        planTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        planTypeSpinner.setAdapter(planTypeAdapter);
        // Bill cycle index 0 is monthly and index 1 is custom, matching the selections made in
        // showMonthlyLayout and showCustomLayout.
        List<String> billCycleItems = new ArrayList<>();
        billCycleItems.add(this.getResources().getString(R.string.monthly));
        billCycleItems.add(this.getResources().getString(R.string.custom));
        ArrayAdapter<String> billCycleAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item_duration, billCycleItems);
        billCycleAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        billCycleSpinner.setAdapter(billCycleAdapter);
        // The start-day spinner uses its own item layout, and its list wraps the startDayOptions
        // array.
        ArrayAdapter<String> startDayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item_bill_cycle, Arrays.asList(startDayOptions));
        startDayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        startDaySpinner.setAdapter(startDayAdapter);
    }

    /**
     * Spinner changes, the two watched text fields and the date picks all lead to
     * enableSaveButton. These listeners are attached before restoreSavedPlan runs, so the setText
     * calls made during a restore fire the watchers too.
     */
    private void setListeners() {
        saveButton.setOnClickListener(this);
        billCycleSpinner.setOnItemSelectedListener(this);
        planTypeSpinner.setOnItemSelectedListener(this);
        dataLimitSpinner.setOnItemSelectedListener(this);
        alreadyUsedUnitSpinner.setOnItemSelectedListener(this);
        endDateEdit.setOnClickListener(this);
        startDateEdit.setOnClickListener(this);
        startDaySpinner.setOnItemSelectedListener(this);
        // The watcher enables saving after every edit, even one that clears the field; savePlan is
        // what rejects an empty limit.
        dataLimitEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                enableSaveButton();
            }
        });
        cycleDurationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                enableSaveButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Opens a picker seeded with today and capped at today, so a start date cannot lie in the
     * future. Picking a date formats it into the start field, echoes it in a toast, stores its
     * millis and enables saving.
     */
    private void showStartDatePicker() {
        Calendar calendar = Calendar.getInstance();
        startDatePicker = new DatePickerDialog(DataPlanActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                Calendar calendar = Calendar.getInstance();
                // Calendar.set changes only the year, month and day, so the stored millis keep the
                // current time of day from getInstance. The picker's month is zero-based like
                // Calendar's: the third month arrives as 2 and the format prints it as 03.
                calendar.set(i, i1, i2);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd / MM / yyyy");
                Toast.makeText(DataPlanActivity.this.context, simpleDateFormat.format(calendar.getTime()).toString(), Toast.LENGTH_SHORT).show();
                startDateEdit.setText(simpleDateFormat.format(calendar.getTime()).toString());
                startTimeMillis = calendar.getTimeInMillis();
                enableSaveButton();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        Date currentTime = calendar.getTime();
        // setMaxDate takes the epoch millis of the current moment, captured when the dialog was
        // built.
        startDatePicker.getDatePicker().setMaxDate(currentTime.getTime());
        startDatePicker.show();
        AppUtils.logFirebaseEvent(this.getApplicationContext(), "btn_click", "click_data_plan_start_date");
    }

    /**
     * Mirrors the start picker for the pre-paid end date, except that today is the earliest choice
     * instead of the latest.
     */
    private void showEndDatePicker() {
        Calendar calendar = Calendar.getInstance();
        endDatePicker = new DatePickerDialog(DataPlanActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(i, i1, i2);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd / MM / yyyy");
                Toast.makeText(DataPlanActivity.this.context, simpleDateFormat.format(calendar.getTime()).toString(), Toast.LENGTH_SHORT).show();
                endDateEdit.setText(simpleDateFormat.format(calendar.getTime()).toString());
                endTimeMillis = calendar.getTimeInMillis();
                enableSaveButton();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        Date currentTime = calendar.getTime();
        // With the minimum set to now, the dialog does not offer dates before today, so an end
        // date cannot lie in the past.
        endDatePicker.getDatePicker().setMinDate(currentTime.getTime());
        endDatePicker.show();
        AppUtils.logFirebaseEvent(this.getApplicationContext(), "btn_click", "click_data_plan_end_date");
    }


    /**
     * Validates and stores whichever of the three plan shapes the spinners select, then starts
     * DataUsageService and returns to MainActivity. Plan and cycle types are found by comparing
     * the selected text case-insensitively with string resources. Any plan text other than
     * post-paid takes the pre-paid branch.
     */
    private void savePlan() {
        // The plan type, and the cycle type below it, are written only once the field checks have
        // passed. An early return for incomplete details leaves every stored key unchanged.
        String planString = planTypeSpinner.getSelectedItem().toString();
        if (planString.equalsIgnoreCase(getString(R.string.post_paid))) {
            String billCycleTypeString = billCycleSpinner.getSelectedItem().toString();
            if (billCycleTypeString.equalsIgnoreCase(getString(R.string.monthly))) {
                // Only emptiness is checked here. Text that is not a whole number, or a number
                // beyond int range such as 3000000000, fails Integer.parseInt and ends in the
                // NumberFormatException toast.
                if (dataLimitEdit.getText().toString().isEmpty()) {
                    Toast.makeText(context, getString(R.string.incomplete_details), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    int dataLimitValue = Integer.parseInt(dataLimitEdit.getText().toString());
                    PreferenceUtils.putInt(context, "bill_cycle_data_limit", dataLimitValue);
                    // Spinner items are the strings "1" to "28", so this parse succeeds for any
                    // selection.
                    billCycleStartDay = Integer.parseInt(startDaySpinner.getSelectedItem().toString());
                    String billCycleLimitUnit = dataLimitSpinner.getSelectedItem().toString();
                    PreferenceUtils.putString(context, "bill_cycle_data_limit_unit", billCycleLimitUnit);
                    PreferenceUtils.putInt(context, "bill_cycle_start_day", billCycleStartDay);
                    PreferenceUtils.putBoolean(context, "custom_bill_cycle_set", true);
                    PreferenceUtils.putBoolean(context, "bill_cycle_set", true);
                } catch (NumberFormatException e) {
                    Toast.makeText(context, getString(R.string.incomplete_details), Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                }
            } else {
                // A custom cycle needs the limit, a start date and a duration. The start date is
                // checked as text, and startTimeMillis holds the value that was picked or restored
                // along with that text.
                if (dataLimitEdit.getText().toString().isEmpty() || startDateEdit.getText().toString().isEmpty() || cycleDurationEdit.getText().toString().isEmpty()) {
                    Toast.makeText(context, getString(R.string.incomplete_details), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The duration is parsed before any write, and the limit is parsed as the
                    // argument of putInt before that call runs. A bad number in either field
                    // therefore returns before a key changes.
                    int cycleDuration = Integer.parseInt(cycleDurationEdit.getText().toString());
                    PreferenceUtils.putInt(context, "bill_cycle_data_limit", Integer.parseInt(dataLimitEdit.getText().toString()));
                    String billCycleLimitUnit = dataLimitSpinner.getSelectedItem().toString();
                    PreferenceUtils.putString(context, "bill_cycle_data_limit_unit", billCycleLimitUnit);
                    PreferenceUtils.putLong(context, "custom_cycle_start_date", startTimeMillis);
                    PreferenceUtils.putInt(context, "custom_cycle_duration", cycleDuration);
                    PreferenceUtils.putBoolean(context, "custom_bill_cycle_set", true);
                    PreferenceUtils.putBoolean(context, "bill_cycle_set", true);
                } catch (NumberFormatException e) {
                    Toast.makeText(context, getString(R.string.incomplete_details), Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                }
            }
            // The cycle type text is stored only for post-paid plans; restoreSavedPlan reads it
            // back to choose between the monthly and custom layouts.
            PreferenceUtils.putString(context, "custom_cycle_type", billCycleTypeString);
        } else {
            // A pre-paid plan needs the limit and both dates as non-empty text.
            if (dataLimitEdit.getText().toString().isEmpty() || startDateEdit.getText().toString().isEmpty() || endDateEdit.getText().toString().isEmpty()) {
                Toast.makeText(context, getString(R.string.incomplete_details), Toast.LENGTH_SHORT).show();
                return;
            }
            int dataLimitValue;
            try {
                // The limit is parsed before the first write, so bad input returns with nothing
                // stored.
                dataLimitValue = Integer.parseInt(dataLimitEdit.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(context, getString(R.string.incomplete_details), Toast.LENGTH_SHORT).show();
                return;
            }
            // The pre-paid branch also sets custom_bill_cycle_set. That lets restoreSavedPlan
            // reach the plan-type check, where a type other than post-paid selects the pre-paid
            // layout.
            PreferenceUtils.putBoolean(context, "bill_cycle_set", true);
            PreferenceUtils.putLong(context, "pre_paid_plan_start_time", startTimeMillis);
            PreferenceUtils.putLong(context, "pre_paid_plan_end_time", endTimeMillis);
            PreferenceUtils.putInt(context, "bill_cycle_data_limit", dataLimitValue);
            String billCycleLimitUnit = dataLimitSpinner.getSelectedItem().toString();
            billCycleStartDay = Integer.parseInt(startDaySpinner.getSelectedItem().toString());
            PreferenceUtils.putString(context, "bill_cycle_data_limit_unit", billCycleLimitUnit);
            PreferenceUtils.putBoolean(context, "custom_bill_cycle_set", true);
            PreferenceUtils.putBoolean(context, "bill_cycle_set", true);
        }
        // Every branch that reaches this point stores the selected plan type text, which
        // restoreSavedPlan compares with the post_paid string on the next visit.
        PreferenceUtils.putString(context, "custom_plan_type", planString);
        Toast.makeText(context, getString(R.string.saved), Toast.LENGTH_SHORT).show();
        // The usage service is started only after all the plan keys for the chosen branch have
        // been written.
        Intent intent1 = new Intent(context, DataUsageService.class);
        context.startService(intent1);
        AppUtils.logFirebaseEvent(this.getApplicationContext(), "btn_click", "click_data_plan_save");
        Intent intent = new Intent(DataPlanActivity.this, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity in the task and brings it
        // forward. finish() then removes this screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();

    }

    /**
     * Rebuilds the form from stored keys. Without bill_cycle_set, the spinners keep their adapter
     * defaults: pre-paid, GB, monthly, day 1. With bill_cycle_set but no custom_bill_cycle_set,
     * the monthly layout is shown. Otherwise custom_plan_type and custom_cycle_type pick the
     * layout.
     */
    private void restoreSavedPlan() {
        if (PreferenceUtils.getBoolean(context, "bill_cycle_set", false)) {
            if (PreferenceUtils.getBoolean(context, "custom_bill_cycle_set", false)) {
                // A missing type reads as "Unknown", which matches neither string. A missing plan
                // type therefore opens the pre-paid layout, and a missing cycle type opens the
                // custom layout.
                String planTypeString = PreferenceUtils.getString(context, "custom_plan_type", "Unknown");
                if (planTypeString.equalsIgnoreCase(getString(R.string.post_paid))) {
                    String billCycleTypeString = PreferenceUtils.getString(context, "custom_cycle_type", "Unknown");
                    if (billCycleTypeString.equalsIgnoreCase(getString(R.string.monthly))) {
                        showMonthlyLayout();
                    } else {
                        showCustomLayout();
                    }
                } else {
                    showPrePaidLayout();
                }
            } else {
                showMonthlyLayout();
            }
        }
        // Disabling comes after the layout methods because their setText calls trigger the text
        // watchers, which would otherwise leave the button enabled. The 0.2 alpha marks the
        // disabled state; enableSaveButton restores it to 1.
        saveButton.setAlpha(0.2f);
        saveButton.setEnabled(false);
    }

    /**
     * Fills the post-paid monthly form with the unit, plan type 1, cycle 0, start day and limit.
     * Of the four cycle rows, it shows only the start-day row.
     */
    private void showMonthlyLayout() {
        String dataLimitUnit = PreferenceUtils.getString(context, "bill_cycle_data_limit_unit", "");
        if (dataLimitUnit.equalsIgnoreCase("mb")) {
            dataLimitSpinner.setSelection(1);
        } else {
            dataLimitSpinner.setSelection(0);
        }
        planTypeSpinner.setSelection(1);
        billCycleSpinner.setSelection(0);
        billCycleStartDay = PreferenceUtils.getInt(context, "bill_cycle_start_day", 1);
        // The default day 1 becomes index 0, and a stored 28 becomes index 27, the last item.
        startDaySpinner.setSelection(billCycleStartDay - 1);
        cycleDurationView.setVisibility(View.GONE);
        startDateView.setVisibility(View.GONE);
        startDayView.setVisibility(View.VISIBLE);
        endDateView.setVisibility(View.GONE);
        // A missing limit shows as "0", because getInt falls back to 0 and is concatenated onto an
        // empty string.
        dataLimitEdit.setText("" + PreferenceUtils.getInt(context, "bill_cycle_data_limit", 0));
    }

    /**
     * Fills the post-paid custom form. It shows the duration and start-date rows, hides the
     * start-day and end-date rows, and loads the start time, limit and duration into their fields.
     */
    private void showCustomLayout() {
        String dataLimitUnit = PreferenceUtils.getString(context, "bill_cycle_data_limit_unit", "");
        if (dataLimitUnit.equalsIgnoreCase("mb")) {
            dataLimitSpinner.setSelection(1);
        } else {
            dataLimitSpinner.setSelection(0);
        }
        planTypeSpinner.setSelection(1);
        billCycleSpinner.setSelection(1);
        cycleDurationView.setVisibility(View.VISIBLE);
        startDateView.setVisibility(View.VISIBLE);
        startDayView.setVisibility(View.GONE);
        endDateView.setVisibility(View.GONE);
        // Without a stored start date the current time is used, so the field shows today, and
        // saving unchanged would store that moment.
        startTimeMillis = PreferenceUtils.getLong(context, "custom_cycle_start_date", System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd / MM / yyyy");
        startDateEdit.setText(simpleDateFormat.format(startTimeMillis).toString());
        dataLimitEdit.setText("" + PreferenceUtils.getInt(context, "bill_cycle_data_limit", 0));
        cycleDurationEdit.setText("" + PreferenceUtils.getInt(context, "custom_cycle_duration", 0));
    }

    /**
     * Fills the pre-paid form. It selects plan type 0, shows the end-date row and hides the
     * duration and bill-cycle rows; the start-date and start-day rows keep whatever visibility
     * they already had.
     */
    private void showPrePaidLayout() {
        String dataLimitUnit = PreferenceUtils.getString(context, "bill_cycle_data_limit_unit", "");
        planTypeSpinner.setSelection(0);
        if (dataLimitUnit.equalsIgnoreCase("mb")) {
            dataLimitSpinner.setSelection(1);
        } else {
            dataLimitSpinner.setSelection(0);
        }
        cycleDurationView.setVisibility(View.GONE);
        endDateView.setVisibility(View.VISIBLE);
        billCycleView.setVisibility(View.GONE);
        // Missing times default to the current time, so both date fields then show today.
        startTimeMillis = PreferenceUtils.getLong(context, "pre_paid_plan_start_time", System.currentTimeMillis());
        endTimeMillis = PreferenceUtils.getLong(context, "pre_paid_plan_end_time", System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd / MM / yyyy");
        startDateEdit.setText(simpleDateFormat.format(startTimeMillis).toString());
        endDateEdit.setText(simpleDateFormat.format(endTimeMillis).toString());
        dataLimitEdit.setText("" + PreferenceUtils.getInt(context, "bill_cycle_data_limit", 0));
    }

    /**
     * Label views for the two date rows, bound in initViews.
     */
    private TextView startDateText;
    private TextView endDateText;

    /**
     * Sets the button usable and fully opaque. Within this class, only restoreSavedPlan disables
     * it, so once enabled it stays enabled until the screen is created again.
     */
    private void enableSaveButton() {
        saveButton.setAlpha(1f);
        saveButton.setEnabled(true);
    }

    /**
     * Dispatches by view id. The two date fields open pickers when clicked, and any other id falls
     * through with no action.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_Save:
                savePlan();
                break;
            case R.id.sc_EndDate:
                showEndDatePicker();
                break;
            case R.id.sc_StartDate:
                showStartDatePicker();
                break;
        }
    }

    /**
     * The order matters. context is assigned before setupAdapters and the restore methods, which
     * use it. The adapters exist before restoreSavedPlan calls setSelection. The listeners are
     * attached before the restore, which is why it disables the save button last.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // The AppStartTrace timing calls run before the superclass call here, in onStart and in
        // onResume.
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.DataPlanActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_plan);
        context = this;
        initViews();
        setupToolbar();
        setupAdapters();
        setListeners();
        restoreSavedPlan();
        AppUtils.logFirebaseEvent(context, "screen_view", "screen_view_act_dataplan");
    }

    /**
     * Spinners report a selection when they are first laid out and after setSelection, which
     * restoreSavedPlan calls. The userInteracted check keeps those reports from enabling save or
     * switching rows before the user has touched the screen.
     */
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (userInteracted) {
            switch (adapterView.getId()) {
                // Monthly shows only the start-day row, and custom shows the duration and
                // start-date rows. The end-date row is hidden either way.
                case R.id.sc_billCycle:
                    enableSaveButton();
                    String billCycle = adapterView.getItemAtPosition(i).toString();
                    if (billCycle.equalsIgnoreCase(getString(R.string.monthly))) {
                        cycleDurationView.setVisibility(View.GONE);
                        startDateView.setVisibility(View.GONE);
                        startDayView.setVisibility(View.VISIBLE);
                        endDateView.setVisibility(View.GONE);
                        AppUtils.logFirebaseEvent(this.getApplicationContext(), "btn_click", "click_data_plan_monthly");
                    } else {
                        cycleDurationView.setVisibility(View.VISIBLE);
                        startDateView.setVisibility(View.VISIBLE);
                        startDayView.setVisibility(View.GONE);
                        endDateView.setVisibility(View.GONE);
                        AppUtils.logFirebaseEvent(this.getApplicationContext(), "btn_click", "click_data_plan_custom");
                    }
                    break;
                // Post-paid shows the bill-cycle and start-day rows, the monthly arrangement,
                // whatever the bill-cycle spinner currently holds. Pre-paid shows both date rows
                // and hides the bill-cycle and start-day rows.
                case R.id.sc_planType:
                    enableSaveButton();
                    String planType = adapterView.getItemAtPosition(i).toString();
                    if (planType.equalsIgnoreCase(getString(R.string.post_paid))) {
                        cycleDurationView.setVisibility(View.GONE);
                        endDateView.setVisibility(View.GONE);
                        billCycleView.setVisibility(View.VISIBLE);
                        startDayView.setVisibility(View.VISIBLE);
                        startDateView.setVisibility(View.GONE);
                        AppUtils.logFirebaseEvent(this.getApplicationContext(), "btn_click", "click_data_plan_post");
                    } else {
                        cycleDurationView.setVisibility(View.GONE);
                        endDateView.setVisibility(View.VISIBLE);
                        billCycleView.setVisibility(View.GONE);
                        startDayView.setVisibility(View.GONE);
                        startDateView.setVisibility(View.VISIBLE);
                        AppUtils.logFirebaseEvent(this.getApplicationContext(), "btn_click", "click_data_plan_pre");
                    }
                    break;
                // A change of either unit only enables saving; the rows stay as they are.
                case R.id.sc_DataLimit:
                    enableSaveButton();
                    break;
                case R.id.sc_Already_Used:
                    enableSaveButton();
                    break;
            }
        }
    }

    /**
     * Nothing happens when a spinner loses its selection.
     */
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * The framework calls this for touch, key and trackball events sent to the activity. The flag
     * is not reset anywhere in this class, so after the first touch later programmatic selections
     * are handled like the user's own.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userInteracted = true;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.DataPlanActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.DataPlanActivity");
        super.onStart();
    }

}
