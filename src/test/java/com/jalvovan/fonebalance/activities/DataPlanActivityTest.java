/*
 * Tests the data plan editor. Each test opens it and fills the spinners, text fields and date
 * pickers as a user would, then saves. It checks what went into preferences and opens a second
 * instance to see the stored plan shown again. A successful save shows a toast, starts the usage
 * service, returns to the main screen with CLEAR_TOP and finishes; a refused save stores nothing.
 * choose and pick idle the paused looper after each change so listeners run before the next step,
 * while type relies on setText alone.
 */
package com.jalvovan.fonebalance.activities;

import static com.jalvovan.fonebalance.ScreenFixture.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.services.DataUsageService;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The data plan editor. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DataPlanActivityTest {

    /**
     * Stored values are read back through this application context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Dates are compared in this day-level format, so a difference in time of day between the
     * picked calendar and the stored millis does not matter.
     */
    private final SimpleDateFormat shown = new SimpleDateFormat("dd / MM / yyyy");

    private DataPlanActivity open() {
        // It is opened without extras, so a second open can only show what an earlier save stored.
        DataPlanActivity a = Robolectric.buildActivity(DataPlanActivity.class).setup().get();
        idle();
        a.onUserInteraction();
        return a;
    }

    private void choose(DataPlanActivity a, int spinner, int pos) {
        ((Spinner) a.findViewById(spinner)).setSelection(pos);
        // Idling after a selection lets the spinner's listener run before the next step.
        idle();
    }

    private void type(DataPlanActivity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    private String text(DataPlanActivity a, int field) {
        return ((EditText) a.findViewById(field)).getText().toString();
    }

    /** Picks the date days from today in the picker the field opens. */
    private Calendar pick(DataPlanActivity a, int field, int days) {
        a.findViewById(field).performClick();
        Calendar c = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over into other months, so -10 early in a month lands in
        // the previous one.
        c.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, the same as Calendar.MONTH, so the values pass
        // through unchanged.
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // The positive button hands the chosen date to the field's listener, and idle lets the
        // field update.
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        return c;
    }

    private void saveAndExpectMain(DataPlanActivity a) {
        a.findViewById(R.id.btn_Save).performClick();
        idle();
        assertEquals(str(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertTrue(serviceStarted(DataUsageService.class));
        Intent main = nextStarted(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP is checked by masking, since other flags may be set on the same intent.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void postPaidMonthlyPlanIsSavedAndShownAgain() {
        DataPlanActivity a = open();
        choose(a, R.id.sc_planType, 1);
        choose(a, R.id.sc_billCycle, 0);
        // Position 14 is the 15th day, as the stored start day of 15 shows.
        choose(a, R.id.sc_startDayMonthly, 14);
        type(a, R.id.et_DataLimit, "2");
        saveAndExpectMain(a);
        assertEquals(str(R.string.post_paid), PreferenceUtils.getString(app, "custom_plan_type"));
        assertEquals(str(R.string.monthly), PreferenceUtils.getString(app, "custom_cycle_type"));
        assertEquals(15, PreferenceUtils.getInt(app, "bill_cycle_start_day"));
        assertEquals(2, PreferenceUtils.getInt(app, "bill_cycle_data_limit"));
        // With the unit spinner left at its default the unit stored is GB; the custom test picks
        // position 1 and gets MB.
        assertEquals("GB", PreferenceUtils.getString(app, "bill_cycle_data_limit_unit"));
        // A save sets both the general and the custom bill-cycle flags.
        assertTrue(PreferenceUtils.getBoolean(app, "bill_cycle_set") && PreferenceUtils.getBoolean(app, "custom_bill_cycle_set"));

        DataPlanActivity b = open();
        assertEquals(1, ((Spinner) b.findViewById(R.id.sc_planType)).getSelectedItemPosition());
        // Reopening selects the stored plan type and shows the stored start day and limit.
        assertEquals("15", ((Spinner) b.findViewById(R.id.sc_startDayMonthly)).getSelectedItem().toString());
        assertEquals("2", text(b, R.id.et_DataLimit));
        // Save stays disabled on a freshly opened form that only shows the stored plan.
        assertFalse(b.findViewById(R.id.btn_Save).isEnabled());
    }

    @Test
    public void postPaidCustomPlanIsSavedAndShownAgain() {
        DataPlanActivity a = open();
        choose(a, R.id.sc_planType, 1);
        choose(a, R.id.sc_billCycle, 1);
        // The custom cycle starts 10 days before today.
        Calendar start = pick(a, R.id.sc_StartDate, -10);
        type(a, R.id.sc_CycleDuration, "30");
        type(a, R.id.et_DataLimit, "500");
        choose(a, R.id.sc_DataLimit, 1);
        saveAndExpectMain(a);
        assertEquals(str(R.string.custom), PreferenceUtils.getString(app, "custom_cycle_type"));
        assertEquals(shown.format(start.getTime()), shown.format(PreferenceUtils.getLong(app, "custom_cycle_start_date")));
        assertEquals(30, PreferenceUtils.getInt(app, "custom_cycle_duration"));
        assertEquals(500, PreferenceUtils.getInt(app, "bill_cycle_data_limit"));
        assertEquals("MB", PreferenceUtils.getString(app, "bill_cycle_data_limit_unit"));

        DataPlanActivity b = open();
        assertEquals(1, ((Spinner) b.findViewById(R.id.sc_billCycle)).getSelectedItemPosition());
        assertEquals(shown.format(start.getTime()), text(b, R.id.sc_StartDate));
        assertEquals("30", text(b, R.id.sc_CycleDuration));
        assertEquals(1, ((Spinner) b.findViewById(R.id.sc_DataLimit)).getSelectedItemPosition());
    }

    @Test
    public void prePaidPlanIsSavedAndShownAgain() {
        DataPlanActivity a = open();
        choose(a, R.id.sc_planType, 0);
        Calendar start = pick(a, R.id.sc_StartDate, -3);
        // A prepaid plan is given a start date 3 days back and an end date 25 days ahead, both
        // stored as millis.
        Calendar end = pick(a, R.id.sc_EndDate, 25);
        type(a, R.id.et_DataLimit, "10");
        saveAndExpectMain(a);
        assertEquals(str(R.string.pre_paid), PreferenceUtils.getString(app, "custom_plan_type"));
        assertEquals(shown.format(start.getTime()), shown.format(PreferenceUtils.getLong(app, "pre_paid_plan_start_time")));
        assertEquals(shown.format(end.getTime()), shown.format(PreferenceUtils.getLong(app, "pre_paid_plan_end_time")));
        assertEquals(10, PreferenceUtils.getInt(app, "bill_cycle_data_limit"));

        DataPlanActivity b = open();
        assertEquals(0, ((Spinner) b.findViewById(R.id.sc_planType)).getSelectedItemPosition());
        assertEquals(shown.format(end.getTime()), text(b, R.id.sc_EndDate));
        assertEquals("10", text(b, R.id.et_DataLimit));
    }

    /** Save is refused with the incomplete-details message; nothing, not even the plan type, is stored. */
    private void saveIsRefused(DataPlanActivity a) {
        // The refusal is checked without idling, so the toast must come from the click itself.
        a.findViewById(R.id.btn_Save).performClick();
        assertEquals(str(R.string.incomplete_details), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The flag, the limit and the plan type all read back as their defaults, so the refused
        // save wrote none of them.
        assertFalse(PreferenceUtils.getBoolean(app, "bill_cycle_set"));
        assertEquals(0, PreferenceUtils.getInt(app, "bill_cycle_data_limit"));
        assertEquals("", PreferenceUtils.getString(app, "custom_plan_type", ""));
    }

    @Test
    public void missingOrOutOfRangeLimitIsNotStored() {
        DataPlanActivity a = open();
        choose(a, R.id.sc_planType, 1);
        // No limit has been typed yet, so this first save is refused.
        saveIsRefused(a);

        // 99999999999 is above the int maximum of 2147483647, so the limit is out of range for the
        // int it is stored as.
        type(a, R.id.et_DataLimit, "99999999999");
        saveIsRefused(a);
        choose(a, R.id.sc_billCycle, 1);
        pick(a, R.id.sc_StartDate, -1);
        type(a, R.id.sc_CycleDuration, "30");
        // The custom cycle now has a start date and a duration, but the oversized limit still
        // blocks the save.
        saveIsRefused(a);
        choose(a, R.id.sc_planType, 0);
        pick(a, R.id.sc_EndDate, 5);
        // Switching to prepaid with an end date is refused for the same limit.
        saveIsRefused(a);
        // None of the refused saves started the usage service.
        assertFalse(serviceStarted(DataUsageService.class));
    }
}
