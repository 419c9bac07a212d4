/*
 * Builds and shows a number-wheel dialog for choosing an age, either directly or as a birth year.
 * Settings are held in fields and read only when build runs, so setup and every set* call must
 * come before build. show must follow build, because the dialog is created there. The OK handler
 * turns the main wheel's value into an age and stores it before calling the caller's OK listener.
 */
package com.jalvovan.fonebalance.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Picks an age. setup gives the latest allowed birth year and month, the starting age and the OK
 * and cancel listeners; the set* calls shape the picker, build makes it and show opens it. In age
 * mode the wheel lists ages from the minimum to the maximum age; otherwise it lists birth years,
 * with month and day wheels when asked for. getSelectedAge gives the age last confirmed with OK
 * (the starting age until then), and is already updated when the OK listener runs.
 */
public class AgePickerDialog {

    private Activity activity;
    /**
     * The latest birth year the year wheel may reach; it is used only outside age mode.
     */
    private int year;
    /**
     * A zero-based month; the month wheel shows it as one more.
     */
    private int month;
    private int selectedAge;
    private DialogInterface.OnClickListener okListener;
    private DialogInterface.OnClickListener cancelListener;
    private boolean ageMode = true;
    private boolean showMonth = false;
    private boolean showDay = false;
    private int minAge = 0;
    private int maxAge = 100;
    private AlertDialog dialog;

    public AgePickerDialog(Activity activity) {
        this.activity = activity;
    }

    public void setup(int year, int month, int defaultAge, DialogInterface.OnClickListener okListener,
                      DialogInterface.OnClickListener cancelListener) {
        this.year = year;
        this.month = month;
        this.selectedAge = defaultAge;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
    }

    public int getSelectedAge() {
        return selectedAge;
    }

    public void setAgeMode(boolean ageMode) {
        this.ageMode = ageMode;
    }

    public void setShowMonth(boolean showMonth) {
        this.showMonth = showMonth;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public void setShowDay(boolean showDay) {
        this.showDay = showDay;
    }

    public void build() {
        LinearLayout wheels = new LinearLayout(activity);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);

        final int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        final NumberPicker mainPicker = new NumberPicker(activity);
        mainPicker.setWrapSelectorWheel(false);
        // The starting age is clamped to [minAge, maxAge]: with limits of 18 and 100, a default of
        // 10 starts at 18.
        int age = Math.max(minAge, Math.min(maxAge, selectedAge));
        if (ageMode) {
            mainPicker.setMinValue(minAge);
            mainPicker.setMaxValue(maxAge);
            mainPicker.setValue(age);
        } else {
            // Birth years from maxAge years ago up to the latest allowed year given to setup.
            mainPicker.setMinValue(thisYear - maxAge);
            // Math.max keeps the top of the range from falling below the bottom when the given
            // year is earlier than thisYear minus maxAge.
            mainPicker.setMaxValue(Math.max(thisYear - maxAge, year));
            // The wheel starts at the birth year for the clamped age, pulled back to the latest
            // allowed year if needed. With the current year as Y, age 30 and a limit of Y - 18, it
            // starts at Y - 30.
            mainPicker.setValue(Math.min(year, thisYear - age));
            if (showMonth) {
                NumberPicker monthPicker = new NumberPicker(activity);
                monthPicker.setMinValue(1);
                monthPicker.setMaxValue(12);
                // Month 0 shows as 1, and month 11 shows as 12.
                monthPicker.setValue(month + 1);
                wheels.addView(monthPicker);
            }
            if (showDay) {
                NumberPicker dayPicker = new NumberPicker(activity);
                dayPicker.setMinValue(1);
                dayPicker.setMaxValue(31);
                // Index 0 puts the day wheel first, so the wheels read day, month, year from left
                // to right.
                wheels.addView(dayPicker, 0);
            }
        }
        wheels.addView(mainPicker);

        dialog = new AlertDialog.Builder(activity)
                .setView(wheels)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // In year mode the age is this year minus the chosen year, so choosing Y -
                        // 30 gives 30.
                        selectedAge = ageMode ? mainPicker.getValue() : thisYear - mainPicker.getValue();
                        if (okListener != null) {
                            okListener.onClick(d, which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
