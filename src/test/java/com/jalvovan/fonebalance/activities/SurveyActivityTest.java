/*
 * Tests SurveyActivity: the landing heading, the four-question flow and the income currency.
 * open() sets the SIM country before the activity is built, and that country decides whether
 * income choices are in INR or USD. Multiple-choice answers go through answer(), which returns
 * every option text so the test can check the ranges offered. Answers are written to preferences
 * keyed by the question strings; after the last one the survey is marked done and Continue
 * launches SplashScreenActivity. The Firebase JSON property is cleared after each test so one
 * test's database cannot answer in the next.
 */
package com.jalvovan.fonebalance.activities;

import static com.jalvovan.fonebalance.ScreenFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** The survey. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SurveyActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noDatabase() {
        System.clearProperty(FirebaseDatabase.JSON_FILE_PROPERTY);
    }

    /**
     * The country is set on the TelephonyManager shadow before setup(), so the activity already
     * sees it during its first create.
     */
    private SurveyActivity open(String simCountry) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(simCountry);
        SurveyActivity s = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        idle();
        return s;
    }

    private String head(SurveyActivity s) {
        return ((TextView) s.findViewById(R.id.survey_head_tv)).getText().toString();
    }

    /** Answers the open multiple-choice question with option i, as a tap does; gives the option texts. */
    private String answer(SurveyActivity s, int i) {
        RadioGroup group = s.findViewById(R.id.respRadioGroup);
        StringBuilder texts = new StringBuilder();
        // Collects each option's text followed by '|', giving the list shown for the current
        // question.
        for (int k = 0; k < group.getChildCount(); k++) texts.append(((RadioButton) group.getChildAt(k)).getText()).append('|');
        RadioButton b = (RadioButton) group.getChildAt(i);
        // Pressed state first, then the click, in the same order as a real touch.
        b.setPressed(true);
        b.performClick();
        return texts.toString();
    }

    @Test
    public void landingHeadFollowsStoredVariantThenTheDatabase() throws Exception {
        // Stored variant: random off, type 1.
        PreferenceUtils.putInt(app, "survey_head_random", 0);
        PreferenceUtils.putInt(app, "survey_head_type", 1);
        File db = File.createTempFile("survey", ".json");
        // The database JSON gives type 2, random 0 and a repeat interval of 7.
        Files.write(db.toPath(), "{\"Survey\": {\"type\": 2, \"randomhead\": 0, \"repeat_interval\": 7}}".getBytes("UTF-8"));
        System.setProperty(FirebaseDatabase.JSON_FILE_PROPERTY, db.getPath());
        // Only create() runs and the looper is not drained, so the heading shown comes from the
        // stored type 1 before the database answers.
        SurveyActivity s = Robolectric.buildActivity(SurveyActivity.class).create().get();
        assertEquals(str(R.string.text_survey_head1), head(s));
        // Draining the looper delivers the database answer: the heading switches to variant 2, and
        // all three values are stored, the interval under survey_show_after_n_days.
        idle();
        assertEquals(str(R.string.text_survey_head2), head(s));
        assertEquals(2, PreferenceUtils.getInt(app, "survey_head_type"));
        assertEquals(0, PreferenceUtils.getInt(app, "survey_head_random"));
        assertEquals(7, PreferenceUtils.getLong(app, "survey_show_after_n_days"));
    }

    @Test
    public void fourAnswersAreStoredThenTheSplashOpens() {
        SurveyActivity s = open("in");
        s.findViewById(R.id.btnTake).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.survey_qna_view).getVisibility());
        TextView question = s.findViewById(R.id.question);
        assertEquals(str(R.string.ques_age_ask), question.getText().toString());
        NumberPicker age = s.findViewById(R.id.numberPickerQnA);
        // The age picker covers 13 to 100 and starts at 35.
        assertEquals(13, age.getMinValue());
        assertEquals(100, age.getMaxValue());
        assertEquals(35, age.getValue());
        age.setValue(40);
        s.findViewById(R.id.setNPBtn).performClick();
        // Age 40 is stored as a birth date of the first of January of the current year minus 40,
        // and as the int 40 under the age question's text.
        assertEquals("01/01/" + (Calendar.getInstance().get(Calendar.YEAR) - 40), PreferenceUtils.getString(app, "dob"));
        assertEquals(40, PreferenceUtils.getInt(app, str(R.string.ques_age_ask)));
        assertEquals(str(R.string.ques_qual_ask), question.getText().toString());

        // Option 2 of qualification, 0 of occupation and 4 of income; for country in, the income
        // list shows INR ranges.
        answer(s, 2);
        answer(s, 0);
        String income = answer(s, 4);
        assertTrue(income, income.contains("INR 5 lakh - INR 10 lakh"));
        assertEquals("Graduate", PreferenceUtils.getString(app, str(R.string.ques_qual_ask)));
        assertEquals("Student", PreferenceUtils.getString(app, str(R.string.ques_occup_ask)));
        // Income option 4 stores the top band, the survey flag turns false, and the done view
        // appears.
        assertEquals("Above INR 15 lakh", PreferenceUtils.getString(app, str(R.string.ques_income_ask)));
        assertFalse(PreferenceUtils.getBoolean(app, "should_show_survey", true));
        assertEquals(View.VISIBLE, s.findViewById(R.id.survey_done).getVisibility());

        s.findViewById(R.id.btnContinue).performClick();
        // Continue launches the splash screen and finishes the survey activity.
        assertEquals(SplashScreenActivity.class.getName(), nextStarted(s).getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    @Test
    public void incomeIsAskedInUsdOutsideIndia() {
        SurveyActivity s = open("us");
        s.findViewById(R.id.btnTake).performClick();
        // The age is confirmed at its default of 35.
        s.findViewById(R.id.setNPBtn).performClick();
        answer(s, 1);
        answer(s, 1);
        String income = answer(s, 0);
        // For us the options are in USD with no INR anywhere, and option 0 stores the lowest band.
        assertTrue(income, income.contains("50,001 USD  - 150,000 USD") && !income.contains("INR"));
        assertEquals("Below 10,000 USD", PreferenceUtils.getString(app, str(R.string.ques_income_ask)));
    }
}
