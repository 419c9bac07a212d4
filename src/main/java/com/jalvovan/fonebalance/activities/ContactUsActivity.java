/*
 * Shows a contact screen with a toolbar back button and an email action. onCreate records
 * start-trace timing, logs a screen_view_ContactUsActivity analytics event and then wires the
 * toolbar, with the view and listener setup steps left empty.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;

public class ContactUsActivity extends AppCompatActivity {
    Toolbar toolbar;

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back view inside the toolbar calls onBackPressed, matching the system back key.
        toolbar.findViewById(R.id.vw_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initViews() {

    }

    private void initListeners() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	AppStartTrace.setLauncherActivityOnCreateTime(ContactUsActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        Bundle params=new Bundle();
        params.putString(FirebaseAnalytics.Param.VALUE, "screen_view");
        firebaseAnalytics.logEvent("screen_view_ContactUsActivity", params);

        initToolbar();
        initViews();
        initListeners();
    }

    /**
     * Sends a plain-text ACTION_SEND with only the recipient array filled in. No subject or body
     * is set, and no chooser is shown, so the system resolves the handler directly.
     */
    public void onEmail(View v) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});

        startActivity(email);
    }

    @Override
    protected void onStart() {
    	AppStartTrace.setLauncherActivityOnStartTime(ContactUsActivity.class.getCanonicalName());
        super.onStart();
    }

    @Override
    protected void onResume() {
    	AppStartTrace.setLauncherActivityOnResumeTime(ContactUsActivity.class.getCanonicalName());
        super.onResume();
    }
}
