package com.jalvovan.fonebalance.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.utils.AppUtils;

public class AboutUsActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView versionText;

    /**
     * The back view inside the toolbar calls onBackPressed, so it behaves the same as the system
     * back key.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.findViewById(R.id.vw_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initVersionView() {
        versionText = (TextView) findViewById(R.id.tv_appVersion);
    }

    private void initListeners() {

    }

    private void showAppVersion() {
        // The resource string is followed directly by the version name with no separator, so any
        // spacing must come from the resource text.
        versionText.setText(getString(R.string.version) + AppUtils.getAppVersionName(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Start-trace timing is recorded before super.onCreate, and onStart and onResume follow
    	// the same pattern for this activity's name.
    	AppStartTrace.setLauncherActivityOnCreateTime(AboutUsActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        AppUtils.logFirebaseEvent(this, "screen_view", "screen_view_AboutUsActivity");

        initToolbar();
        initVersionView();
        initListeners();
        showAppVersion();
    }

    /**
     * Opens the same store listing as onRateUs; only the logged event name, click_join_beta,
     * differs.
     */
    public void onJoinBetaPro(View v) {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
            new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url));
        }

        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, "btn_click");
        // The event is logged after either navigation path, and its VALUE parameter is always
        // btn_click.
        mFirebaseAnalytics.logEvent("click_join_beta", bundle);
    }

    public void onPrivacy(View v) {

        // Unlike the store links, the page opens straight in a Custom Tab with no market-style
        // first attempt.
        new CustomTabsIntent.Builder().build()
                .launchUrl(this, Uri.parse("https://legal.example/home"));

        FirebaseAnalytics mFirebaseAnalytics;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, "btn_click");
        mFirebaseAnalytics.logEvent("click_privacy", bundle);
    }

    public void onRateUs(View v) {
        String appPackageName = getPackageName();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
            new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url));
        }

        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, "btn_click");
        mFirebaseAnalytics.logEvent("click_rate_us", bundle);
    }

    public void onTermsConditions(View v) {

        new CustomTabsIntent.Builder().build()
                .launchUrl(this, Uri.parse("https://legal.example/termsandconditions"));

        FirebaseAnalytics mFirebaseAnalytics;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, "btn_click");
        mFirebaseAnalytics.logEvent("click_tnc", bundle);
    }

    @Override
    protected void onStart() {
    	AppStartTrace.setLauncherActivityOnStartTime(AboutUsActivity.class.getCanonicalName());
        super.onStart();
    }

    @Override
    protected void onResume() {
    	AppStartTrace.setLauncherActivityOnResumeTime(AboutUsActivity.class.getCanonicalName());
        super.onResume();
    }
}
