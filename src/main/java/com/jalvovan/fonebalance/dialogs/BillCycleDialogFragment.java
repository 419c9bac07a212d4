/*
 * Builds an alert dialog from a start-day picker, a limit text field and a unit spinner, and fills
 * them from preferences when a cycle is already stored. The Save listener parses the limit before
 * it writes anything, so bad input leaves every stored value unchanged. The bill_cycle_set flag is
 * written last, after the three values it vouches for. Cancel has no listener and only closes the
 * dialog.
 */
package com.jalvovan.fonebalance.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

/**
 * Sets or edits the monthly bill cycle: the start day (1 to 28, so it exists in every month), the
 * data limit and its unit. Save writes bill_cycle_set, bill_cycle_start_day, bill_cycle_data_limit
 * and bill_cycle_data_limit_unit, which SettingsActivity reads when the dialog closes. A stored
 * cycle is shown again for editing.
 */
public class BillCycleDialogFragment extends DialogFragment {

    /**
     * Order matters: position 0 is GB and 1 is MB, both when restoring (MB maps to 1, anything
     * else to 0) and when saving, where UNITS[selected position] is stored.
     */
    private static final String[] UNITS = {"GB", "MB"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent works because setView below attaches the view to the dialog's own
        // container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_bill_cycle, null);
        final NumberPicker startDayPicker = (NumberPicker) view.findViewById(R.id.np_billCycleStartDay);
        final EditText dataLimitEdit = (EditText) view.findViewById(R.id.et_billCycleDataLimit);
        final Spinner unitSpinner = (Spinner) view.findViewById(R.id.sp_billCycleDataLimitUnit);

        // The picker offers only 1 to 28, matching the clamp applied to a stored day below.
        startDayPicker.setMinValue(1);
        startDayPicker.setMaxValue(28);
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, UNITS);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);

        if (PreferenceUtils.getBoolean(getActivity(), "bill_cycle_set", false)) {
            // A stored day outside 1–28 is clamped before display, e.g. 31 shows as 28 and 0 shows
            // as 1.
            startDayPicker.setValue(Math.max(1, Math.min(28, PreferenceUtils.getInt(getActivity(), "bill_cycle_start_day"))));
            dataLimitEdit.setText(String.valueOf(PreferenceUtils.getInt(getActivity(), "bill_cycle_data_limit")));
            // A missing or unrecognised unit falls back to position 0, GB.
            unitSpinner.setSelection("MB".equals(PreferenceUtils.getString(getActivity(), "bill_cycle_data_limit_unit")) ? 1 : 0);
        } else {
            // With no stored cycle the limit field stays empty and the spinner stays on its first
            // item, GB.
            startDayPicker.setValue(1);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bill_cycle)
                .setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int dataLimit;
                        try {
                            // Surrounding spaces are trimmed, so " 2 " parses to 2; an empty
                            // field, "1.5" or a number beyond int range throws and ends in the
                            // toast below.
                            dataLimit = Integer.parseInt(dataLimitEdit.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            Toast.makeText(getActivity(), R.string.incomplete_details, Toast.LENGTH_SHORT).show();
                            // Returning here skips every write; the dialog still closes, as an
                            // AlertDialog button does by default.
                            return;
                        }
                        PreferenceUtils.putInt(getActivity(), "bill_cycle_start_day", startDayPicker.getValue());
                        PreferenceUtils.putInt(getActivity(), "bill_cycle_data_limit", dataLimit);
                        PreferenceUtils.putString(getActivity(), "bill_cycle_data_limit_unit", UNITS[unitSpinner.getSelectedItemPosition()]);
                        // Written after the values, so the flag is never true while the values are
                        // missing.
                        PreferenceUtils.putBoolean(getActivity(), "bill_cycle_set", true);
                        Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
