/*
 * Runs the setup steps that follow the tutorial as a four-page fragment pager, in the order
 * permission, mobile number, OTP and gender selection. onInt, the IntCallback entry point, moves
 * the pager to the page whose index it is given. Index 4 marks onboarding as done and opens the
 * splash screen.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.FragmentTabsAdapter;
import com.jalvovan.fonebalance.fragments.AskPermissionFragment;
import com.jalvovan.fonebalance.fragments.GenderSelectionFragment;
import com.jalvovan.fonebalance.fragments.VerifyMobileFragment;
import com.jalvovan.fonebalance.fragments.VerifyOtpFragment;
import com.jalvovan.fonebalance.listeners.IntCallback;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.views.CustomViewPager;

public class PermissionAndOTPActivity extends AppCompatActivity implements
        IntCallback {

    private CustomViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.PermissionAndOTPActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permission_and_otp);
        initViews();
        setupPager();
        initListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {

    }

    private void setupPager() {

        pager = (CustomViewPager) findViewById(R.id.vp_permission_and_otp);
        // Paging is switched off on the custom pager; in this class the page changes only through
        // onInt.
        pager.setPagingEnabled(false);

        FragmentTabsAdapter adapter = new FragmentTabsAdapter(getSupportFragmentManager());

        // Insertion order sets the page indices that onInt uses: 0 permission, 1 mobile, 2 OTP, 3
        // gender.
        adapter.addFragment(new FragmentTabsAdapter.FragmentTab(new AskPermissionFragment(), "Permission"));
        adapter.addFragment(new FragmentTabsAdapter.FragmentTab(new VerifyMobileFragment(), "Verfiy Mobile"));
        adapter.addFragment(new FragmentTabsAdapter.FragmentTab(new VerifyOtpFragment(), "Verfiy OTP"));
        adapter.addFragment(new FragmentTabsAdapter.FragmentTab(new GenderSelectionFragment(), "Gender Selection"));

        pager.setAdapter(adapter);
        // Keeps one page on each side of the current page alive.
        pager.setOffscreenPageLimit(1);

    }

    @Override
    public void onInt(int currentIndex) {

        // Index 0 and any value outside 1 to 4 change nothing. Each case catches an
        // IllegalStateException and ignores it, which leaves the current page showing.
        switch (currentIndex) {

            case 1:
                try {
                    pager.setCurrentItem(1);
                } catch (IllegalStateException exp) {
                }
                break;


            case 2:
                try {
                    pager.setCurrentItem(2);
                } catch (IllegalStateException exp) {
                }
                break;

            case 3:
                try {
                    pager.setCurrentItem(3);
                } catch (IllegalStateException exp) {
                }
                break;

            case 4:
                try {
                    // Writing false here lets the tutorial activity skip ahead on later launches,
                    // as long as permissions are also granted. The flag is written before the
                    // screen change.
                    PreferenceUtils.putBoolean(this, "should_show_onboarding_screen", false);
                    openSplashScreen();
                } catch (IllegalStateException exp) {
                }
                break;
        }

    }

    private void initListeners() {
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.PermissionAndOTPActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.PermissionAndOTPActivity");
        super.onStart();
    }

    /**
     * Finishes after starting the splash screen, so back does not return into the setup steps.
     */
    private void openSplashScreen() {
        Intent splashScreen = new Intent(PermissionAndOTPActivity.this,
                SplashScreenActivity.class);
        startActivity(splashScreen);
        finish();
    }

}
