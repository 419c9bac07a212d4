/*
 * Decides at launch whether a returning user skips the tutorial, and otherwise runs a swipeable
 * tutorial pager. onCreate reads stored flags and starts an asynchronous fetch of survey settings
 * from the realtime database. It then either forwards to the survey or splash screen, or binds the
 * pager views. In tutorial mode a Timer thread posts to a main-thread Handler every two seconds.
 * The posted runnable and onPageScrolled both write currentPage, so manual swipes and auto-sliding
 * share one cursor. transformPage moves each page's images at their own rates while the page is
 * part-way on screen.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.OnboardingPagerAdapter;
import com.jalvovan.fonebalance.ui.AdjustableScroller;
import com.jalvovan.fonebalance.ui.AppUsageUtils;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.views.CircleIndicator;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class OnBoardingTutorialActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener,
        ViewPager.PageTransformer, View.OnClickListener {

    private OnboardingPagerAdapter adapter;
    private ViewPager viewPager;
    private Timer autoSlideTimer;
    private CircleIndicator pageIndicator;
    /**
     * The page the next auto-slide shows. The auto-slide runnable advances this value, and
     * onPageScrolled overwrites it with the page after the pager position, so sliding carries on
     * from whatever page is showing.
     */
    private int currentPage = 0;
    private Button letsFloButton;
    /**
     * Timer delay before the first auto-slide, in milliseconds, as passed to Timer.schedule.
     */
    private final long slideDelayMs = 1000;
    /**
     * Interval between auto-slides in milliseconds; with the delay above, slides fire at 1 s, 3 s,
     * 5 s and so on after startAutoSlide.
     */
    private final long slidePeriodMs = 2000;
    /**
     * Holds the database root that fetchSurveyConfig reads the survey node from.
     */
    private DatabaseReference surveyRef;
    private TextView termsText;

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.vp_onBoardingSlider);
        pageIndicator = (CircleIndicator) findViewById(R.id.ci_onBoardSlider);
        letsFloButton = (Button) findViewById(R.id.btn_letsFlo);
        termsText = (TextView) findViewById(R.id.tncTV);
    }

    private void setupPager() {

        // The auto-slide runnable reads this adapter's page count on every tick.
        adapter = new OnboardingPagerAdapter(this);
        viewPager.setAdapter(adapter);
        pageIndicator.setViewPager(viewPager);
        // This activity is passed as the pager's transformer, so transformPage below handles each
        // page's offset.
        viewPager.setPageTransformer(false, this);
        try {
            // replace the pager's private scroller to slow down page changes
            final Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            AdjustableScroller scrollerInstance = new AdjustableScroller(
                    viewPager.getContext());
            scrollerInstance.setDuration(750);

            scroller.set(viewPager, scrollerInstance);
        } catch (Exception e) {
            // keep the default scroller
        }


    }

    private void setListeners() {
        viewPager.addOnPageChangeListener(this);
        letsFloButton.setOnClickListener(this);
        termsText.setOnClickListener(this);
    }

    /**
     * Must run after setupPager, because the runnable reads adapter and viewPager. Timer callbacks
     * run on the timer's own thread, so each tick posts to this Handler. It is created on the main
     * thread during onCreate, so every pager change happens on the UI thread.
     */
    private void startAutoSlide() {
        final Handler handler = new Handler();

        final Runnable slideRunnable = new Runnable() {
            @Override
            public void run() {
                // Wraps back to page 0 once currentPage reaches the count given by adapter.getCount().
                if (currentPage == adapter.getCount()) {
                    currentPage = 0;
                }
                // Shows currentPage, then steps it. With four pages the ticks show 0, 1, 2 and 3;
                // the next tick finds currentPage == 4, resets it and shows page 0 again.
                viewPager.setCurrentItem(currentPage++, true);
            }
        };

        autoSlideTimer = new Timer();
        autoSlideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(slideRunnable);
            }
        }, slideDelayMs, slidePeriodMs);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // No-op; the listener interface requires this method, as it does onPageSelected below.
        return;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                  int positionOffsetPixels) {

        // Only the position is kept, as the page after it. The offset arguments are ignored.
        currentPage = position + 1;

    }

    @Override
    public void onPageSelected(int position) {
        return;
    }

    // Custom Transformer
    @Override
    public void transformPage(View page, float position) {
        // position is the page's offset from the centre in page widths: 0 when centred, -1 or 1
        // when a full page off either side.
        float pageWidth = page.getWidth();
        // Example: a page 1000 px wide at position 0.4 gives translationX 400.
        float translationX = position * pageWidth;

        // Only pages part-way on screen are moved; centred or fully hidden pages keep whatever
        // translations they last received.
        if (position <= -1.0f || position >= 1.0f || position == 0.0f) {
            //IGNORE
        } else {
            View ivMobileBkg = page.findViewById(R.id.iv_onboard_mobile_bkg);

            if (ivMobileBkg != null) {
                // Negating the offset moves the background against the page's own shift; at
                // position 0.4 and width 1000 it moves by -400.
                ivMobileBkg.setTranslationX(translationX * -1.0f);
            }

            View ivAvgDailyUsage = page.findViewById(R.id.iv_onboard_avg_daily);

            if (ivAvgDailyUsage != null) {
                // The strips below shift further in the page's direction by their own fractions,
                // so they drift apart during a swipe. At translationX 400 this image moves 200 px
                // and alarm strip 2 moves 360 px.
                ivAvgDailyUsage.setTranslationX(translationX * 0.5f);
            }

            View ivAppWiseStrip1 = page.findViewById(R.id.iv_onboard_app_wise_strip_1);

            if (ivAppWiseStrip1 != null) {
                ivAppWiseStrip1.setTranslationX(translationX * 0.3f);
            }

            View ivAppWiseStrip2 = page.findViewById(R.id.iv_onboard_app_wise_strip_2);

            if (ivAppWiseStrip2 != null) {
                ivAppWiseStrip2.setTranslationX(translationX * 0.6f);
            }

            View ivAppWiseStrip3 = page.findViewById(R.id.iv_onboard_app_wise_strip_3);

            if (ivAppWiseStrip3 != null) {
                ivAppWiseStrip3.setTranslationX(translationX * 0.3f);
            }

            View ivAlarmStrip1 = page.findViewById(R.id.iv_onboard_alarm_strip_1);

            if (ivAlarmStrip1 != null) {
                ivAlarmStrip1.setTranslationX(translationX * 0.1f);
            }

            View ivAlarmStrip2 = page.findViewById(R.id.iv_onboard_alarm_strip_2);

            if (ivAlarmStrip2 != null) {
                ivAlarmStrip2.setTranslationX(translationX * 0.9f);
            }

            View ivRestrictStrip1 = page.findViewById(R.id.iv_onboard_restrict_strip_1);

            if (ivRestrictStrip1 != null) {
                ivRestrictStrip1.setTranslationX(translationX * 0.5f);
            }

            View ivRestrictStrip2 = page.findViewById(R.id.iv_onboard_restrict_strip_2);

            if (ivRestrictStrip2 != null) {
                ivRestrictStrip2.setTranslationX(translationX * 0.1f);
            }

        }
    }

    /**
     * Both forwarders finish this activity after starting the next one, so back navigation does
     * not return to the tutorial.
     */
    private void openSplashScreen() {
        Intent splashScreen = new Intent(OnBoardingTutorialActivity.this,
                SplashScreenActivity.class);
        startActivity(splashScreen);
        finish();
    }

    private void openSurveyScreen() {
        Intent surveyScreen = new Intent(OnBoardingTutorialActivity.this,
                SurveyActivity.class);
        startActivity(surveyScreen);
        finish();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // Records lifecycle times for start-up performance tracing, before super is called;
        // onStart and onResume do the same.
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.OnBoardingTutorialActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboard_backup);
        // Defaults of true mean a device with nothing stored sees the tutorial and is eligible for
        // the survey.
        boolean isFirstTime = PreferenceUtils.getBoolean(this, "should_show_onboarding_screen", true);
        boolean isPermissionGranted = PermissionUtils.hasPermissions(this);
        boolean shouldShowSurvey = PreferenceUtils.getBoolean(this, "should_show_survey", true);
        long surveyShownMillis = PreferenceUtils.getLong(this, "survey_shown_time", 0);
        long SurveyShowAfterNDays = PreferenceUtils.getLong(this, "survey_show_after_n_days", 4);
        long diffInDays = AppUsageUtils.daysBetween(surveyShownMillis, System.currentTimeMillis());

        // The fetch answers asynchronously, after the interval above has already been read, so the
        // values it stores only take effect on a later launch.
        fetchSurveyConfig();

        // The tutorial is skipped only when the onboarding flag has been cleared and permissions
        // are held; missing either shows the tutorial again.
        if (!isFirstTime && isPermissionGranted) {
            // The test is strictly greater: with the default interval 4, a diffInDays of 5 opens
            // the survey and 4 opens the splash screen. Before the survey opens, the current time
            // is stored, restarting the count.
            if(shouldShowSurvey && diffInDays > SurveyShowAfterNDays) {
                PreferenceUtils.putLong(this, "survey_shown_time", System.currentTimeMillis());
                openSurveyScreen();
            }else {
                openSplashScreen();
            }
        } else {
            // Views must be bound before the pager is set up, and the pager must exist before
            // auto-slide starts.
            bindViews();
            setupPager();
            startAutoSlide();
            setListeners();
            AppUsageUtils.recordFirstLaunch(this);
        }
    }

    @Override
    public void onClick(View v) {

        // Only the button and the terms text are given this listener, so the else branch handles
        // the terms text.
        if (v == letsFloButton) {
            AppUtils.logFirebaseEvent(this, "btn_click", "click_lets_flo");
            Intent startPermissionScreenIntent = new Intent(OnBoardingTutorialActivity.this,
                    PermissionAndOTPActivity.class);
            startActivity(startPermissionScreenIntent);
            finish();
        } else{
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            // Opens the terms page in a custom tab and leaves this activity open beneath it.
            customTabsIntent.launchUrl(this, Uri.parse("https://app.example/terms"));
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(OnBoardingTutorialActivity.this.getApplicationContext());
            Bundle params = new Bundle();
            params.putString("value", "btn_click");
            firebaseAnalytics.logEvent("click_tnc_on_board", params);
        }
    }

    private void fetchSurveyConfig() {
        // Reads the "Survey" node once; the listener is dropped after the first answer.
        surveyRef = FirebaseDatabase.getInstance().getReference();
        surveyRef.child("Survey")
                .addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A database without a "Survey" node answers with no value; the stored
                        // settings then stay as they are.
                        if (dataSnapshot.getValue() == null) return;
                        // Each child is read through toString and then parsed, so the numbers can
                        // be stored in the database either as numbers or as numeric strings.
                        int showType = Integer.parseInt(((HashMap) dataSnapshot.getValue()).get("type").toString());
                        int randomization = Integer.parseInt(((HashMap) dataSnapshot.getValue()).get("randomhead").toString());
                        long showAfterNDays = Long.parseLong(((HashMap) dataSnapshot.getValue()).get("repeat_interval").toString());
                        // Written under the key that onCreate reads as the survey interval.
                        PreferenceUtils.putLong(OnBoardingTutorialActivity.this, "survey_show_after_n_days", showAfterNDays);
                        PreferenceUtils.putInt(OnBoardingTutorialActivity.this, "survey_head_type", showType);
                        PreferenceUtils.putInt(OnBoardingTutorialActivity.this, "survey_head_random", randomization);
                    }

                    // On cancellation nothing is stored, so earlier preference values remain.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.OnBoardingTutorialActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.OnBoardingTutorialActivity");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Null when a returning user was forwarded before the tutorial started sliding.
        if (autoSlideTimer != null) autoSlideTimer.cancel();
        super.onDestroy();
    }
}
