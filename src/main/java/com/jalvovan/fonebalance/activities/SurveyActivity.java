/*
 * Runs a four-question profile survey: a landing screen with a headline variant, one question at a
 * time with a row of progress dots, then a done screen. onCreate binds views and listeners, shows
 * a headline chosen from stored preferences, and asks Firebase for newer headline settings. It
 * then builds the questions and captures layout templates from the inflated layout. Taking the
 * survey turns each question into either a number picker or generated radio buttons. Each answer
 * is saved to preferences under the question text and advances the 1-based currentIndex until the
 * done screen, which clears the should_show_survey flag.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.models.BalanceData;
import com.jalvovan.fonebalance.models.StringPair;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.views.RobotoLightTextView;
import com.jalvovan.fonebalance.views.RobotoMediumButton;
import com.jalvovan.fonebalance.views.RobotoRegularTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * One instance handles clicks for all four buttons and check changes in the option group; onClick
 * tells them apart by comparing the view with the bound fields.
 */
public class SurveyActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
    private View landingView;
    private View qnaView;
    private View doneView;
    private ViewGroup progressContainer;
    private ViewGroup numberPickerContainer;
    private ViewGroup mcqContainer;
    private RobotoMediumButton takeButton;
    private TextView cancelButton;
    private RobotoMediumButton continueButton;
    private RobotoMediumButton setNpButton;
    private NumberPicker numberPicker;
    private RobotoRegularTextView questionText;
    private RobotoRegularTextView headText;
    private RadioGroup optionGroup;
    /**
     * 1-based position of the question on screen; showQuestion and both answer handlers read
     * questions.get(currentIndex - 1).
     */
    private int currentIndex;
    private RobotoLightTextView subHeadText;
    /**
     * Set to 1 or 2 by whichever headline is shown last, and appended to the start, later and
     * continue event names so they can be told apart per headline.
     */
    private int headVariant=1;
    /**
     * Copied from the first child of each container in initPickerDefaults and reused for every
     * generated progress dot and radio button.
     */
    ViewGroup.LayoutParams progressItemParams;
    ViewGroup.LayoutParams optionItemParams;
    private DatabaseReference surveyRef;
    /**
     * Order here fixes the question order and the number of progress dots; filled once by
     * buildQuestions.
     */
    private ArrayList<BalanceData> questions = new ArrayList<BalanceData>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports this activity's create time to Firebase Performance start tracing, before
        // super.onCreate as the other lifecycle overrides do.
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.SurveyActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        // Order matters: views must be bound before listeners, headline text or picker setup touch
        // them. initPickerDefaults must run before showQuestion first clears the option group, or
        // there would be no child left to copy layout params from.
        bindViews();
        prepareState();
        setListeners();
        // The fetch is asynchronous, so its result usually arrives after showInitialHead and may
        // replace the headline it set.
        loadSurveyFromFirebase();
        showInitialHead();
        buildQuestions();
        initPickerDefaults();

    }
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.SurveyActivity");
        super.onResume();
    }
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.SurveyActivity");
        super.onStart();
    }
    /**
     * index is 1-based. Any value from 1 to questions.size() shows that question, and the next
     * value, size + 1, shows the done screen. With four questions, index 5 ends the survey.
     */
    private void showQuestion(int index){
        if(index<=questions.size()){
            questionText.setText(questions.get(index-1).getPlanName());
            // Cleared for numerical questions as well, so no options from the previous question
            // remain in the hidden group.
            optionGroup.removeAllViews();
            // A status of "numerical" shows the picker, and its answer comes back through
            // setNpButton. Any other status builds radio buttons from the usage map.
            if(questions.get(index-1).getStatus().equalsIgnoreCase("numerical")){
                mcqContainer.setVisibility(View.GONE);
                numberPickerContainer.setVisibility(View.VISIBLE);
            }
            else{ mcqContainer.setVisibility(View.VISIBLE);
                numberPickerContainer.setVisibility(View.GONE);
            int i = 0;
            // The usage maps are TreeMaps keyed 0..4, so buttons appear in key order. Each button
            // shows the display name, and its tag carries the value that gets saved as the answer.
            for (Map.Entry<Integer, StringPair> entry : questions.get(index - 1).getUsageMap().entrySet()) {
                i++;
                AppCompatRadioButton radioButton = new AppCompatRadioButton(this);
                radioButton.setText(entry.getValue().getName());
                radioButton.setTag(entry.getValue().getValue());
                // The fallback id encodes the question and option: the third option of question 2
                // gets 2 * 10 + 3 = 23.
                radioButton.setId(makeViewId(index*10 + i));
                radioButton.setChecked(false);
                radioButton.setLayoutParams(optionItemParams);

                optionGroup.addView(radioButton);

            }
            optionGroup.refreshDrawableState();
        }
        }else{
            //DONE SCREEN HERE
            PreferenceUtils.putBoolean(SurveyActivity.this, "should_show_survey", false);
            qnaView.setVisibility(View.GONE);
            doneView.setVisibility(View.VISIBLE);
            AppUtils.logFirebaseEvent(this, "survey_click", "survey_click_done");
        }
    }
    /**
     * Only acts when the fetched pair differs from what is stored. A random of 1 picks head 1 or 2
     * at random; any other value uses type as the head number, where only 1 gives head 1.
     */
    private void applySurveyHead(int random, int type) {
        // Stored values default to 1 here, so the first fetch of random = 1, type = 1 changes
        // nothing on screen. Saving the new pair first lets the next showInitialHead start from
        // the fetched settings.
        if (random != PreferenceUtils.getInt(this, "survey_head_random", 1) || type != PreferenceUtils.getInt(this, "survey_head_type", 1)) {
            PreferenceUtils.putInt(this, "survey_head_type", type);
            PreferenceUtils.putInt(this, "survey_head_random", random);
            try {
                int head = 1;
                if (random == 1) {
                    Random rand = new Random();
                    // nextInt(2) yields 0 or 1, so head is 1 or 2 with equal chance.
                    head = rand.nextInt(2) + 1;
                } else {
                    head = type;
                }
                if (head== 1) {
                    headVariant = 1;
                    headText.setText(getResources().getString(R.string.text_survey_head1));
                    subHeadText.setText(getResources().getString(R.string.text_survey_subhead1));
                } else {
                    headVariant = 2;
                    headText.setText(getResources().getString(R.string.text_survey_head2));
                    subHeadText.setText(getResources().getString(R.string.text_survey_subhead2));
                }

            } catch (Exception e) {
            }
        }
    }
    /**
     * View.generateViewId exists from API 17, so older devices fall back to the caller's computed
     * id.
     */
    private int makeViewId(int defaultId) {
        int id;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            id = View.generateViewId();
        } else {
            id = defaultId;
        }
        return id;
    }
    private void initPickerDefaults(){
        // Both containers must hold at least one child in the inflated layout, or getChildAt(0)
        // returns null here.
        progressItemParams = progressContainer.getChildAt(0).getLayoutParams();
        optionItemParams = optionGroup.getChildAt(0).getLayoutParams();
        // Limits the age answer to 13..100 with 35 preselected. The value is read back when
        // setNpButton is clicked.
        numberPicker.setMinValue(13);
        numberPicker.setMaxValue(100);
        numberPicker.setValue(35);
    }
    private void buildQuestions(){
        // The SIM country picks the currency brackets for the income question: "IN" gives INR lakh
        // ranges, and any other code gives USD ranges.
        String MobileCountry = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();


        BalanceData question1 = new BalanceData();
        List<String> stringsOptions1 = new ArrayList<String>();
        question1.setPlanName(getResources().getString(R.string.ques_age_ask));
        // Left empty because question 1 is numerical and never builds radio buttons; its age bands
        // appear only in the options list.
        TreeMap<Integer, StringPair> hashMap = new TreeMap<>();
        stringsOptions1.add("13-17 "+getResources().getString(R.string.years));
        stringsOptions1.add("18-24 "+getResources().getString(R.string.years));
        stringsOptions1.add("25-34 "+getResources().getString(R.string.years));
        stringsOptions1.add("35-44 "+getResources().getString(R.string.years));
        stringsOptions1.add("45-54 "+getResources().getString(R.string.years));

        question1.setOptions(stringsOptions1);
        question1.setStatus("numerical");
        // Each question's setExpiry value is a fixed English key, separate from the localized
        // question text used as the preference key.
        question1.setExpiry("age");
        question1.setUsageMap(hashMap);
        questions.add(question1);

        BalanceData question2 = new BalanceData();
        List<String> stringsOptions2 = new ArrayList<String>();
        question2.setPlanName(getResources().getString(R.string.ques_qual_ask));
        Map<Integer, StringPair> hashMap2 = new TreeMap<>();
        // Each StringPair holds the localized label shown to the user and an English value that is
        // stored as the answer.
        hashMap2.put(0, new StringPair(getResources().getString(R.string.ques_qual_opt1), "12th or lower"));
        hashMap2.put(1, new StringPair(getResources().getString(R.string.ques_qual_opt2), "Diploma"));
        hashMap2.put(2, new StringPair(getResources().getString(R.string.ques_qual_opt3), "Graduate"));
        hashMap2.put(3, new StringPair(getResources().getString(R.string.ques_qual_opt4), "Post graduate/ Ph. D."));
        hashMap2.put(4, new StringPair(getResources().getString(R.string.ques_qual_opt5), "Other"));
        stringsOptions2.add(getResources().getString(R.string.ques_qual_opt1));
        stringsOptions2.add(getResources().getString(R.string.ques_qual_opt2));
        stringsOptions2.add(getResources().getString(R.string.ques_qual_opt3));
        stringsOptions2.add(getResources().getString(R.string.ques_qual_opt4));
        stringsOptions2.add(getResources().getString(R.string.ques_qual_opt5));
        question2.setOptions(stringsOptions2);
        question2.setExpiry("education");
        question2.setStatus("mcq");
        question2.setUsageMap(hashMap2);
        questions.add(question2);

        BalanceData question3 = new BalanceData();
        List<String> stringsOptions3 = new ArrayList<String>();
        question3.setPlanName(getResources().getString(R.string.ques_occup_ask));
        Map<Integer, StringPair> hashMap3 = new TreeMap<>();
        hashMap3.put(0, new StringPair(getResources().getString(R.string.ques_occup_opt1), "Student"));
        hashMap3.put(1, new StringPair(getResources().getString(R.string.ques_occup_opt2), "Private Sector job"));
        hashMap3.put(2, new StringPair(getResources().getString(R.string.ques_occup_opt3), "Public Sector job"));
        hashMap3.put(3, new StringPair(getResources().getString(R.string.ques_occup_opt4),"Own business"));
        hashMap3.put(4, new StringPair(getResources().getString(R.string.ques_occup_opt5), "Not working"));
        question3.setUsageMap(hashMap3);
        stringsOptions3.add(getResources().getString(R.string.ques_occup_opt1));
        stringsOptions3.add(getResources().getString(R.string.ques_occup_opt2));
        stringsOptions3.add(getResources().getString(R.string.ques_occup_opt3));
        stringsOptions3.add(getResources().getString(R.string.ques_occup_opt4));
        stringsOptions3.add(getResources().getString(R.string.ques_occup_opt5));
        question3.setStatus("mcq");
        question3.setOptions(stringsOptions3);
        question3.setExpiry("occupation");
        questions.add(question3);


        BalanceData question4 = new BalanceData();
        List<String> stringsOptions4 = new ArrayList<String>();
        question4.setPlanName(getResources().getString(R.string.ques_income_ask));
        Map<Integer, StringPair> hashMap4 = new TreeMap<>();
        if(MobileCountry.equalsIgnoreCase("IN")) {
            // The displayed label and the saved value are built separately, so only the "below"
            // and "above" words are localized while the stored value stays English.
            hashMap4.put(0, new StringPair(getResources().getString(R.string.below)+" INR 2 lakh", "Below  INR 2 lakh"));
            hashMap4.put(1, new StringPair("INR 2 lakh - INR 5 lakh ", "INR 2 lakh - INR 5 lakh "));
            hashMap4.put(2, new StringPair("INR 5 lakh - INR 10 lakh ", "INR 5 lakh - INR 10 lakh "));
            hashMap4.put(3, new StringPair("INR 10 lakh - INR 15 lakh ", "INR 10 lakh - INR 15 lakh "));
            hashMap4.put(4, new StringPair(getResources().getString(R.string.above)+" INR 15 lakh", "Above INR 15 lakh"));
            stringsOptions4.add(getResources().getString(R.string.below) + " INR 2 lakh");
            stringsOptions4.add("INR 2 lakh - INR 5 lakh ");
            stringsOptions4.add("INR 5 lakh - INR 10 lakh ");
            stringsOptions4.add("INR 10 lakh - INR 15 lakh ");
            stringsOptions4.add(getResources().getString(R.string.above) + " INR 15 lakh");
        }
        else {
            hashMap4.put(0, new StringPair( getResources().getString(R.string.below)+" 10,000 USD", "Below 10,000 USD"));
            hashMap4.put(1, new StringPair("10,001 USD  - 50,000 USD", "10,001 USD  - 50,000 USD"));
            hashMap4.put(2, new StringPair("50,001 USD  - 150,000 USD", "50,001 USD  - 150,000 USD"));
            hashMap4.put(3, new StringPair("150,001 USD  - 300,000 USD", "150,001 USD  - 300,000 USD"));
            hashMap4.put(4, new StringPair(getResources().getString(R.string.above)+" 300,000 USD", "Above 300,000 USD"));
            stringsOptions4.add(getResources().getString(R.string.below) + " 10,000 USD");
            stringsOptions4.add("10,001 USD  - 50,000 USD");
            stringsOptions4.add("50,001 USD  - 150,000 USD");
            stringsOptions4.add("150,001 USD  - 300,000 USD");
            stringsOptions4.add(getResources().getString(R.string.above) + " 300,000 USD");
        }
        question4.setStatus("mcq");
        question4.setOptions(stringsOptions4);
        question4.setExpiry("income");
        question4.setUsageMap(hashMap4);
        questions.add(question4);
    }
    private void bindViews(){
        landingView = findViewById(R.id.survey_landing_view);
        qnaView = findViewById(R.id.survey_qna_view);
        doneView = findViewById(R.id.survey_done);
        progressContainer = (ViewGroup) findViewById(R.id.horizontalProgress);
        takeButton = (RobotoMediumButton) findViewById(R.id.btnTake);
        cancelButton = (TextView) findViewById(R.id.btnCancel);
        continueButton = (RobotoMediumButton) findViewById(R.id.btnContinue);
        questionText = (RobotoRegularTextView) findViewById(R.id.question);
        optionGroup = (RadioGroup) findViewById(R.id.respRadioGroup);
        subHeadText = (RobotoLightTextView) findViewById(R.id.survey_sub_head_tv);
        headText = (RobotoRegularTextView) findViewById(R.id.survey_head_tv);
        numberPicker = (NumberPicker) findViewById(R.id.numberPickerQnA);
        numberPickerContainer = (ViewGroup) findViewById(R.id.numberPickerView);
        mcqContainer = (ViewGroup) findViewById(R.id.mcqView);
        setNpButton = (RobotoMediumButton) findViewById(R.id.setNPBtn);
    }
    private void prepareState(){

    }
    private void setListeners(){
        takeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        optionGroup.setOnCheckedChangeListener(this);
        setNpButton.setOnClickListener(this);
    }
    private void startSurvey(){
        // INVISIBLE rather than GONE keeps the landing view's space in the layout.
        landingView.setVisibility(View.INVISIBLE);
        qnaView.setVisibility(View.VISIBLE);
        currentIndex = 1;
        // Any template dots from the layout are removed and rebuilt, one per question, so the dot
        // count matches questions.size().
        progressContainer.removeAllViews();
        for(int x =0; x<questions.size(); x++) {
            View viewDot = new View(this);
            // With four questions the fallback id is (4 + 999) * 11000 + x = 11033000 + x, far
            // from the small ids used for radio buttons.
            viewDot.setId(makeViewId((questions.size()+999)*11000+x));
            viewDot.setLayoutParams(progressItemParams);
            viewDot.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            // Dots start white. An answered question turns its dot, index currentIndex - 1, to the
            // dark primary colour.
            progressContainer.addView(viewDot, x);
        }
        progressContainer.refreshDrawableState();
        showQuestion(currentIndex);
    }
    private void exitToSplash(){
        // finish() after starting the splash screen removes this activity from the back stack.
        Intent i = new Intent(SurveyActivity.this, SplashScreenActivity.class);
        startActivity(i);
        finish();
    }
    private void loadSurveyFromFirebase(){
        surveyRef = FirebaseDatabase.getInstance().getReference();
        // Reads the Survey node once. Its value is cast to a map and must contain repeat_interval,
        // type and randomhead.
        surveyRef.child("Survey").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // The repeat interval is stored before type and randomhead are parsed. If
                    // either of those fails, the interval is still saved and the headline stays as
                    // it is.
                    PreferenceUtils.putLong(SurveyActivity.this, "survey_show_after_n_days",Long.parseLong(((HashMap) dataSnapshot.getValue()).get("repeat_interval").toString()));
                    int type = Integer.parseInt(((HashMap) dataSnapshot.getValue()).get("type").toString());
                    int random = Integer.parseInt(((HashMap) dataSnapshot.getValue()).get("randomhead").toString());
                    applySurveyHead(random, type);
                } catch (NumberFormatException ne) {
                } catch (Exception e) {
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
    private void showInitialHead(){
        int head = 1;
        int random = PreferenceUtils.getInt(this, "survey_head_random", 1);
        // Defaults differ from applySurveyHead's: with nothing stored, random is 1 and the head is
        // random. With random 0 and nothing stored for type, type 2 gives head 2.
        int type = PreferenceUtils.getInt(this, "survey_head_type", 2);
        if (random == 1) {
            Random rand = new Random();
            head = rand.nextInt(2) + 1;
        } else {
            // Any type other than 1 selects head 2; for example, type 3 shows the second headline.
            head = type;
        }
        if (head== 1) {
            headVariant = 1;
            headText.setText(getResources().getString(R.string.text_survey_head1));
            subHeadText.setText(getResources().getString(R.string.text_survey_subhead1));
        } else {
            headVariant = 2;
            headText.setText(getResources().getString(R.string.text_survey_head2));
            subHeadText.setText(getResources().getString(R.string.text_survey_subhead2));

        }
        AppUtils.logFirebaseEvent(this, "survey_click", "survey_screen_shown");
    }
    @Override
    public void onClick(View view) {
        if(view==takeButton){
            startSurvey();
            // Logs after startSurvey, so the event name uses the headVariant current at that
            // moment.
            AppUtils.logFirebaseEvent(this, "survey_click", "survey_click_start_"+headVariant);
        }else if(view==cancelButton){
            exitToSplash();
            AppUtils.logFirebaseEvent(this, "survey_click", "survey_click_later_"+headVariant);
        }else if(view==continueButton){
            // Clears the flag again even though reaching the done screen already cleared it.
            PreferenceUtils.putBoolean(SurveyActivity.this, "should_show_survey", false);
            exitToSplash();
            AppUtils.logFirebaseEvent(this, "survey_click", "survey_click_done_continue_"+headVariant);
        }else if(view==setNpButton){
            //Save the state of the numberpicker
            questions.get(currentIndex-1).setMessage(""+numberPicker.getValue());
            Date dateEntry = new Date();
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(dateEntry);
            // Only the year is derived from the age. With current year Y and the picker on 35,
            // "dob" becomes "01/01/" + (Y - 35).
            int calculatedYear = calendar1.get(Calendar.YEAR) - numberPicker.getValue();
            PreferenceUtils.putString(this, "dob", "01/01/"+calculatedYear);

            PreferenceUtils.putInt(this, questions.get(currentIndex-1).getPlanName(), numberPicker.getValue());
            // Colours the dot for the question just answered before currentIndex moves on to the
            // next one.
            progressContainer.getChildAt(currentIndex - 1).setBackgroundColor(ContextCompat.getColor(this, R.color.new_colorPrimaryDark));
            AppUtils.logFirebaseEvent(this, "survey_click", "survey_answer_q_"+currentIndex);
            currentIndex++;
            // If the numerical question was last, this call shows the done screen.
            showQuestion(currentIndex);


        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // The group reports the new id through the parameter i, but the code reads the checked id
        // from the group again and looks that button up.
        int selectedRadioButtonID = radioGroup.getCheckedRadioButtonId();
        AppCompatRadioButton selectedRadioButton = (AppCompatRadioButton) radioGroup.findViewById(selectedRadioButtonID);
        // For questions before the last, only a button that is both pressed and checked advances;
        // a check change with no press in progress does nothing here.
        if(selectedRadioButton.isPressed() && selectedRadioButton.isChecked() && currentIndex<questions.size()) {
            // Saves the English tag value, not the localized label, under the question text as
            // key.
            PreferenceUtils.putString(this, questions.get(currentIndex-1).getPlanName(), selectedRadioButton.getTag().toString());
            questions.get(currentIndex-1).setMessage(selectedRadioButton.getTag().toString());
            progressContainer.getChildAt(currentIndex - 1).setBackgroundColor(ContextCompat.getColor(this, R.color.new_colorPrimaryDark));
            AppUtils.logFirebaseEvent(this, "survey_click", "survey_answer_q_"+currentIndex);
            currentIndex++;
            showQuestion(currentIndex);
        }
        else if(selectedRadioButton.isChecked() && currentIndex==questions.size()) {
            PreferenceUtils.putString(this, questions.get(currentIndex-1).getPlanName(), selectedRadioButton.getTag().toString());
            questions.get(currentIndex-1).setMessage(selectedRadioButton.getTag().toString());
            progressContainer.getChildAt(currentIndex - 1).setBackgroundColor(ContextCompat.getColor(this, R.color.new_colorPrimaryDark));
            qnaView.setVisibility(View.GONE);
            doneView.setVisibility(View.VISIBLE);
            PreferenceUtils.putBoolean(SurveyActivity.this, "should_show_survey", false);
            AppUtils.logFirebaseEvent(this, "survey_click", "survey_answer_q_"+currentIndex);
            // Logged together with the last answer, matching the event showQuestion logs when the
            // survey ends on a numerical question.
            AppUtils.logFirebaseEvent(this, "survey_click", "survey_click_done");
        }
    }
}
