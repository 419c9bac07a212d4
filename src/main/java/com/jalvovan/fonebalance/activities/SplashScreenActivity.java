/*
 * Shows a splash layout, then after a short delay opens either MainActivity or
 * AskPermissionActivity and finishes itself. Each onResume checks the call and contacts
 * permissions and posts the matching navigation to a Handler after splashDelay milliseconds.
 * onPause clears that pending post, so nothing opens while the screen is away.
 */
package com.jalvovan.fonebalance.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.utils.PermissionUtils;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds; 200 means the next screen opens about 0.2 s after each resume.
     */
    private int splashDelay = 200;
    private String screenName = "SplashScreenActivity";
    private Handler handler = new Handler();

    private void initViews(){
    }

    private void initData(){
    }

    private void navigateNext(){
        // MainActivity needs both permissions. Missing either one, for example contacts granted
        // but call not, leads to AskPermissionActivity.
        if (PermissionUtils.hasCallPermission(this) && PermissionUtils.hasContactsPermission(this)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToMainActivity();
                }
            }, splashDelay);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToAskPermissionActivity();
                }
            }, splashDelay);
        }
    }

    private void goToAskPermissionActivity(){
        Intent intent = new Intent(this, AskPermissionActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Both navigation paths call finish, so this fade applies on every exit from the splash.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.jalvovan.fonebalance.activities.SplashScreenActivity");
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_splah_screen);
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.jalvovan.fonebalance.activities.SplashScreenActivity");
        super.onResume();
        // Posting from onResume rather than onCreate re-checks the permissions each time the
        // screen returns.
        navigateNext();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending open is posted again by the next onResume.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.jalvovan.fonebalance.activities.SplashScreenActivity");
        super.onStart();
    }
}
