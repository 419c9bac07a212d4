/*
 * Onboarding screen that asks for the call and storage permissions, plus SMS when everything is
 * requested at once. A tap picks which request to make from the permissions still missing. A
 * per-permission preference flag records that the dialog was shown before. When that flag is set
 * and the rationale check returns false, the app's system settings page opens instead of the
 * dialog. Once both call and storage are held, the host context, cast to IntCallback, receives
 * onInt(3), whether from the tap, the permission result, or onResume after the user comes back
 * from settings.
 */
package com.jalvovan.fonebalance.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.listeners.IntCallback;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

public class AskPermissionFragment extends Fragment implements View.OnClickListener {

    private Button giveAccessButton;
    private TextView mandatoryText;
    private Context context;
    /**
     * Set to true whenever the settings page is opened, and cleared in onResume once both required
     * permissions are held.
     */
    private boolean waitingForSettings = false;

    @SuppressLint("NewApi")
    private void requestCallPermission() {
        // A false rationale after an earlier request means the system dialog will not appear
        // again, so settings opens instead; on the first request the flag is still false, which
        // sends the code to the dialog branch and sets the flag.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE) && PreferenceUtils.getBoolean(FacebookSdk.getApplicationContext(),"call_permission_asked") ) {
            waitingForSettings = true;
            openPermissionSettings();
        } else {
            PreferenceUtils.putBoolean(FacebookSdk.getApplicationContext(),"call_permission_asked", true);
            // Request code 1 is matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},1);
        }
    }

    private void openPermissionSettings() {
        AppUtils.logFirebaseEvent(context, "give_permission", "onboard_settings_open");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Targets this app's own package, so the details page shown is the app's own permission
        // settings.
        Uri uri = Uri.fromParts("package", FacebookSdk.getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    private void requestStoragePermission() {
        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && PreferenceUtils.getBoolean(FacebookSdk.getApplicationContext(), "storage_permission_asked")) {
            waitingForSettings = true;
            openPermissionSettings();
        } else {
            PreferenceUtils.putBoolean(FacebookSdk.getApplicationContext(), "storage_permission_asked", true);
            // Request code 2 is matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    private void bindViews(View view) {
        giveAccessButton = (Button) view.findViewById(R.id.btn_giveAccess);
        mandatoryText = (TextView) view.findViewById(R.id.tv_mandatory);
    }

    @SuppressLint("NewApi")
    private void requestAllPermissions() {

        // Settings opens only when all three permissions report no rationale and all three asked
        // flags are set; otherwise a single dialog covering all three is shown with request code
        // 3.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)
                && PreferenceUtils.getBoolean(FacebookSdk.getApplicationContext(),"sms_permission_asked") && !shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)
                && PreferenceUtils.getBoolean(FacebookSdk.getApplicationContext(), "storage_permission_asked") && PreferenceUtils.getBoolean(FacebookSdk.getApplicationContext(), "call_permission_asked")) {
            waitingForSettings = true;
            openPermissionSettings();
        } else {
            // All three flags are set before the request, so a later denial with no rationale
            // leads to the settings page on the next tap.
            PreferenceUtils.putBoolean(FacebookSdk.getApplicationContext(), "storage_permission_asked", true);
            PreferenceUtils.putBoolean(FacebookSdk.getApplicationContext(), "call_permission_asked", true);
            PreferenceUtils.putBoolean(FacebookSdk.getApplicationContext(), "sms_permission_asked", true);
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.SEND_SMS
            }, 3);
        }
    }

    private void setListeners(View view) {
        giveAccessButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ask_permission, container, false);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // All three request codes are handled the same way. Success depends on the live state from
        // PermissionUtils rather than on grantResults, and only call and storage are checked, so
        // SMS may stay denied. On failure, the mandatory-notice text blinks.
        if (requestCode == 3/*PERMISSION_ALL*/) {
            if (PermissionUtils.hasCallPermission(context) && PermissionUtils.hasStoragePermission(context)) {
                // The host context must implement IntCallback, or this cast throws
                // ClassCastException.
                AppUtils.logFirebaseEvent(context, "give_permission", "oboard_both_perm_recev");
                ((IntCallback) context).onInt(3);
            } else {
                Animation anim = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.blinking_animation);
                mandatoryText.startAnimation(anim);
            }
        } else if (requestCode == 1/*PERMISSION_CALL*/) {
            if (PermissionUtils.hasCallPermission(context) && PermissionUtils.hasStoragePermission(context)) {
                AppUtils.logFirebaseEvent(context, "give_permission", "oboard_both_perm_recev");
                ((IntCallback) context).onInt(3);
            } else {
                Animation anim = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.blinking_animation);
                mandatoryText.startAnimation(anim);
            }
        } else if (requestCode == 2/*PERMISSION_STORAGE*/) {
            if (PermissionUtils.hasCallPermission(context) && PermissionUtils.hasStoragePermission(context)) {
                AppUtils.logFirebaseEvent(context, "give_permission", "oboard_both_perm_recev");
                ((IntCallback) context).onInt(3);
            } else {
                Animation anim = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.blinking_animation);
                mandatoryText.startAnimation(anim);
            }
        }
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        this.context = ctx;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setListeners(view);
    }

    @Override
    public void onClick(View v) {
        AppUtils.logFirebaseEvent(context, "btn_click", "click_give_access");
        // If both permissions are missing, all are requested together; if one is missing, only
        // that one is requested; if both are held, the screen completes at once.
        if (!PermissionUtils.hasCallPermission(context) && !PermissionUtils.hasStoragePermission(context)) {
            requestAllPermissions();
        } else if (!PermissionUtils.hasCallPermission(context)) {
            requestCallPermission();
        } else if (!PermissionUtils.hasStoragePermission(context)) {
            requestStoragePermission();
        } else {
            AppUtils.logFirebaseEvent(context, "give_permission", "oboard_both_perm_recev");
            ((IntCallback) context).onInt(3);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers a return from the settings page and also a screen opened with the permissions
        // already granted, completing without a tap.
        if (PermissionUtils.hasCallPermission(context) && PermissionUtils.hasStoragePermission(context)) {
            waitingForSettings = false;
            ((IntCallback) context).onInt(3);
        }
    }
}
