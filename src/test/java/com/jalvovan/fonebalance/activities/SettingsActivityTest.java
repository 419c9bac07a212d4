/*
 * Drives SettingsActivity through Robolectric with a paused main looper, so every step that posts
 * work is followed by idle() before views, stored preferences or started services are checked.
 * open() builds and resumes a fresh activity. The tests then click its switches, fill in and
 * confirm the bill-cycle dialog, delete the cycle through its row menu, and move the alert-limit
 * spinner. Preferences persist across activities within one test, and the bill-cycle test relies
 * on this when it opens a second instance that must read the cycle back.
 */
package com.jalvovan.fonebalance.activities;

import static com.jalvovan.fonebalance.ScreenFixture.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.services.DataUsageService;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings switches, bill cycle and data alert limit. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsActivityTest {

    /**
     * The application whose preferences and started-service list every check reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume. In paused looper mode, work posted during those calls
     * runs only at idle(), so callers always get a settled screen.
     */
    private ActivityController<SettingsActivity> open() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return c;
    }

    @Test
    public void switchesShowTheirDefaultsAndWriteTheirKeys() {
        SettingsActivity s = open().get();
        int[] ids = {R.id.sc_bkgDataUsage, R.id.sc_dailySummary, R.id.sc_weeklySummary, R.id.sc_MonthlySummary, R.id.sc_forecastUsageWarning};
        String[] keys = {"data_usage_monitor", "daily_summary_notif", "weekly_summary_notif", "monthly_summary_notif", "forecast_data_usage_summary_notif"};
        boolean[] defaults = {true, false, true, true, true};
        // ids, keys and defaults are parallel arrays, so entry i of each describes the same
        // switch.
        for (int i = 0; i < ids.length; i++) {
            CompoundButton sw = s.findViewById(ids[i]);
            assertEquals(keys[i], defaults[i], sw.isChecked());
            sw.performClick();
            // The old default is passed as the fallback, so the assertion fails if the click did
            // not write the key at all; only a stored, flipped value passes.
            assertEquals(keys[i], !defaults[i], PreferenceUtils.getBoolean(app, keys[i], defaults[i]));
        }
    }

    @Test
    public void billCycleIsSetShownOnOpenAndDeleted() {
        ActivityController<SettingsActivity> c = open();
        SettingsActivity s = c.get();
        TextView desc = s.findViewById(R.id.tv_billCycleDesc);
        assertEquals(str(R.string.not_set), desc.getText().toString());
        // No service start is expected before a cycle exists, which gives the final assertTrue its
        // meaning.
        assertFalse(serviceStarted(DataUsageService.class));
        ((View) desc.getParent().getParent()).performClick();
        idle();
        // The tag must match the activity's fragment tag character for character, or
        // findFragmentByTag returns null and the cast below fails.
        DialogFragment f = (DialogFragment) s.getSupportFragmentManager().findFragmentByTag("bill cycle dailog");
        AlertDialog d = (AlertDialog) f.getDialog();
        ((NumberPicker) d.findViewById(R.id.np_billCycleStartDay)).setValue(5);
        ((EditText) d.findViewById(R.id.et_billCycleDataLimit)).setText("2");
        // Start day 5 and limit "2" produce the start-day label plus 5, a newline, then the
        // data-limit label plus "2 GB".
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String shown = str(R.string.start_day_of_month) + 5 + "\n" + str(R.string.data_limit) + "2 GB";
        assertEquals(shown, desc.getText().toString());
        // Once a cycle is set, the forecast-warning row becomes visible.
        assertEquals(View.VISIBLE, s.findViewById(R.id.lnrLyt_forecastUsageWarning).getVisibility());
        // Leaving and coming back does not bring the closed dialog back.
        c.pause().stop().restart().start().resume();
        idle();
        // The latest dialog is the confirmed bill-cycle one, and it must stay dismissed after the
        // activity goes through stop and restart.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second activity reads the stored cycle, so its description must equal shown without
        // any input.
        SettingsActivity again = open().get();
        TextView desc2 = again.findViewById(R.id.tv_billCycleDesc);
        assertEquals(shown, desc2.getText().toString());
        ((View) desc2.getParent().getParent()).performClick();
        idle();
        ListView menu = null;
        // With a cycle set, the row opens a popup list instead of the dialog. The popup lives in
        // its own window, so every root view is scanned and the last one holding a ListView is
        // kept.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            ListView l = find(WindowManagerGlobal.getInstance().getRootView(name), ListView.class);
            if (l != null) menu = l;
        }
        // Two menu entries; position 1 leads to the delete confirmation whose positive button is
        // pressed next.
        assertEquals(2, menu.getAdapter().getCount());
        menu.performItemClick(null, 1, 1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting clears the set flag, resets the limit to 0, shows not set again and starts
        // DataUsageService.
        assertFalse(PreferenceUtils.getBoolean(app, "bill_cycle_set", false));
        assertEquals(0, PreferenceUtils.getInt(app, "bill_cycle_data_limit"));
        assertEquals(str(R.string.not_set), desc2.getText().toString());
        assertTrue(serviceStarted(DataUsageService.class));
    }

    @Test
    public void alertLimitChoiceIsSavedAndTheServiceStarted() {
        SettingsActivity s = open().get();
        Spinner limit = s.findViewById(R.id.sp_alertLimit);
        int[] positions = {4, 17, 18, 0}; // 100 MB, 1 GB, 1.5 GB, Off
        int[] mb = {100, 1024, 1536, 0};
        // Each spinner position is checked against its megabyte value: 1 GB is 1024, 1.5 GB is
        // 1536, and Off is stored as 0.
        for (int i = 0; i < positions.length; i++) {
            limit.setSelection(positions[i]);
            idle();
            // The fallback -1 is none of the expected values, so an unwritten budget fails; the
            // selected item's text labels the failure.
            assertEquals(limit.getSelectedItem().toString(), mb[i], PreferenceUtils.getDailyBudget(app, -1));
            assertEquals(str(R.string.saved), ShadowToast.getTextOfLatestToast());
            assertTrue(serviceStarted(DataUsageService.class));
        }
    }
}
