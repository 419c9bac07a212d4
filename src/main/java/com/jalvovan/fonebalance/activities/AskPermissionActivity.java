/*
 * Gates entry to MainActivity on the CALL_PHONE permission. Tapping tv_givePermission requests the
 * permission when it is missing, or opens this app's settings page once the system will no longer
 * prompt. onResume checks the permission every time the screen becomes visible, for example after
 * the permission dialog closes or the user returns from settings. When the permission is held,
 * onResume shows vw_p1 and moves to MainActivity, while onRequestPermissionsResult only logs
 * whether it was granted or denied.
 */
package com.jalvovan.fonebalance.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

public class AskPermissionActivity extends AppCompatActivity implements View.OnClickListener {
    private FirebaseAnalytics analytics;

    /**
     * The call_permission_asked flag tells a first request apart from a later one. Before the
     * first request the flag is false, so the request always goes through. The flag is written
     * before the dialog appears, so even a dismissed first dialog counts as asked.
     * shouldShowRequestPermissionRationale exists only from API 23, hence the lint suppression.
     */
    @SuppressLint("NewApi")
    private void requestCallPermission() {
        // once asked and rationale no longer shown, the user can only grant it from the app settings
        if(!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE) &&
                PreferenceUtils.getBoolean(getApplicationContext(), "call_permission_asked")) {
            openAppSettings();
        } else {
            PreferenceUtils.putBoolean(getApplicationContext(), "call_permission_asked", true);
            // Request code 1 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(AskPermissionActivity.this, new String[] {Manifest.permission.CALL_PHONE}, 1);
        }
    }

    private void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this screen, so pressing back in MainActivity does not return to the
        // permission prompt.
        finish();
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package-scheme URI makes the settings screen open on this app's details page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        // A tap does nothing when the permission is already held.
        if(!PermissionUtils.hasCallPermission(this)) {
            requestCallPermission();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	AppStartTrace.setLauncherActivityOnCreateTime(AskPermissionActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_permission);
        // Kept in a field because onRequestPermissionsResult logs through it later.
        analytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        Bundle params=new Bundle();
        params.putString(FirebaseAnalytics.Param.VALUE, "screen_view");
        analytics.logEvent("AskPermissionActivity", params);
        findViewById(R.id.tv_givePermission).setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1) {
            // Reads the current permission state instead of grantResults, so the logged outcome
            // matches what onResume will see.
            if(PermissionUtils.hasCallPermission(this)) {
                Bundle params=new Bundle();
                params.putString(FirebaseAnalytics.Param.VALUE, "permission_action");
                analytics.logEvent("granted_permission_phone", params);
            } else {
                Bundle params=new Bundle();
                params.putString(FirebaseAnalytics.Param.VALUE, "permission_action");
                analytics.logEvent("denied_permission_phone", params);
            }
        }
    }

    @Override
    protected void onResume() {
    	AppStartTrace.setLauncherActivityOnResumeTime(AskPermissionActivity.class.getCanonicalName());
        super.onResume();
        // vw_p1 is shown only while the permission is held, and the check below then leaves for
        // MainActivity in the same case.
        if (PermissionUtils.hasCallPermission(this)) {
            findViewById(R.id.vw_p1).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.vw_p1).setVisibility(View.GONE);
        }

        if (PermissionUtils.hasCallPermission(this)) {
            goToMainActivity();
        }
    }

    @Override
    protected void onStart() {
    	AppStartTrace.setLauncherActivityOnStartTime(AskPermissionActivity.class.getCanonicalName());
        super.onStart();
    }
}
