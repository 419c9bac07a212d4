/*
 * Collects a mobile number, has the user confirm it, and requests an OTP for it along with a
 * calling code taken from the SIM's country. A tap on the get-OTP button, or the keyboard's done
 * action (which clicks the button), checks that the field is not empty and that the network is up,
 * then shows a confirmation dialog. Its OK button starts OtpSendTask with this fragment as the
 * callback. onString parses the JSON reply and stores the verification id, timeout and number in
 * preferences for the next screen, then signals the hosting context through IntCallback. The
 * lifecycle order matters: onAttach sets appContext before onCreate uses it, and onViewCreated
 * binds the views before any listener can fire.
 */
package com.jalvovan.fonebalance.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.listeners.IntCallback;
import com.jalvovan.fonebalance.listeners.StringCallback;
import com.jalvovan.fonebalance.tasks.OtpSendTask;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyMobileFragment extends Fragment implements View.OnClickListener, StringCallback{

    private TextView mccLabel;
    private EditText mobileNumberField;
    private Button getOtpButton;
    private ProgressBar progressBar;
    /**
     * Calling code as decimal digits without the '+'. For example, region "IN" gives "91". It is
     * set once in onCreate, shown with a '+' in mccLabel and sent with the OTP request. For a
     * region it does not know, the library returns 0, which gives "0".
     */
    private String countryCode;
    /**
     * Hosting context captured in onAttach. onString also casts it to IntCallback, so the host
     * must implement that interface or a ClassCastException is thrown.
     */
    private Context appContext;

    /**
     * Presses the get OTP button when the keyboard's done action is used
     */

    private void setEditorActionListener(){
        mobileNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action is consumed by returning true. Other actions return false,
                // so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Toggles the soft keyboard that is open while typing. The click then runs the
                    // same validation path as a tap on the button.
                    imm.toggleSoftInput(0, 0);
                    getOtpButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shows dialog that there is no internet
     */
    private void showNoInternetDialog(){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
        alertDialogBuilder.setTitle(R.string.internet_not_available)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.logFirebaseEvent(appContext, "otp_get_settings", "get_otp_settings_open");
                        // Opens the system settings screen so the user can turn on a connection,
                        // with request code 0. The user must tap the button again afterwards,
                        // because nothing here retries the request.
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.logFirebaseEvent(appContext, "otp_get_settings", "get_otp_settings_cancel");
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Binds view with their ids
     * @param view View
     */

    private void bindViews(View view){
        mccLabel = (TextView) view.findViewById(R.id.tv_mcc);
        mobileNumberField = (EditText) view.findViewById(R.id.et_mobileNumber);
        getOtpButton = (Button) view.findViewById(R.id.btn_getOTP);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_waitingForOTP);
        // Relies on onCreate having set countryCode before the view exists. For example, "91" is
        // displayed as "+91".
        mccLabel.setText("+" + countryCode);
    }

    /**
     * Sets click listener to the views
     * @param view View
     */

    private void setClickListeners(View view){
        // Only the get-OTP button is registered, so onClick handles that one view and never
        // inspects its argument.
        getOtpButton.setOnClickListener(this);
    }

    /**
     * Asks the user to confirm the number before the OTP is requested
     * @param mobile Mobile Number of the user
     */

    private void showConfirmDialog(final String mobile){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
        // The message is two string resources joined around the number exactly as typed, with no
        // formatting or country code added.
        alertDialogBuilder.setMessage(getString(R.string.verification_sms_on) + mobile + getString(R.string.please_confirm))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the code and the raw typed number without a '+' or normalization.
                        // The button stays hidden and the spinner shown until onString restores
                        // them.
                        new OtpSendTask(VerifyMobileFragment.this).execute(countryCode, mobile);
                        getOtpButton.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        AppUtils.logFirebaseEvent(appContext, "otp_get_confirmation", "get_otp_conf_confirm");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Edit only closes the dialog. The typed number stays in the field for
                        // correction.
                        AppUtils.logFirebaseEvent(appContext, "otp_get_confirmation", "get_otp_conf_cancel");
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_verify_mobile, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // countryCode is derived once from the SIM's upper-cased country ISO and sent with every
        // OTP request. appContext must already be set by onAttach(Context) before this runs.
        countryCode = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(tm.getSimCountryIso().toUpperCase())); //Get the country code from the ISO
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setClickListeners(view);
        setEditorActionListener();
    }

    @Override
    public void onString(String s) {
        //On Get OTP response from the server
        getOtpButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(s);
            // Success is the string "200" in responseCode. A REQUEST_ALREADY_EXISTS error also
            // takes this path, so the stored values then come from that error reply.
            if((jsonObject.optString("responseCode", "")).equals("200") || jsonObject.optString("errorMessage").equals("REQUEST_ALREADY_EXISTS")) { //An already running verification is handled like a new one
                //We are saving the verification id and timeout value for the timer
                PreferenceUtils.putString(appContext, "verification_id", jsonObject.optString("verificationId", ""));
                // The timeout falls back to "0". VerifyOtpFragment reads these three keys back,
                // parses time_out as seconds and multiplies it by 1000 for its countdown.
                PreferenceUtils.putString(appContext, "time_out", jsonObject.optString("timeout", "0"));
                PreferenceUtils.putString(appContext, "mobile_number", jsonObject.optString("mobileNumber", ""));
                // After logging, the host receives 2 through the IntCallback cast on the next
                // line.
                AppUtils.logFirebaseEvent(appContext, "otp_get_recev", "get_otp_resp_ok");
                ((IntCallback) appContext).onInt(2);
            }
            else if(jsonObject.optString("errorMessage", "").equals("INVALID_MOBILE_NUMBERFORMAT")) { //In case entered number is invalid
                // The shake animation is loaded through the FacebookSdk application context, not
                // appContext.
                Animation shakeAnimation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.shaking_animation);
                mobileNumberField.startAnimation(shakeAnimation);
                Toast.makeText(appContext, R.string.please_enter_the_valid_mobile, Toast.LENGTH_SHORT).show();
                AppUtils.logFirebaseEvent(appContext, "otp_get_recev", "get_otp_resp_invalid");
            }
            else {
                // Any other reply, including a missing errorMessage, gets the generic error toast.
                Toast.makeText(appContext, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                AppUtils.logFirebaseEvent(appContext, "otp_get_recev", "get_otp_resp_server_err");
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON gets the same toast as a server error, but is logged
            // under its own event name.
            Toast.makeText(appContext, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            AppUtils.logFirebaseEvent(appContext, "otp_get_recev", "get_otp_resp_parse_err");
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        //On click of getOtpButton
        if(mobileNumberField.getText().toString().isEmpty()){
            // Only emptiness is checked on the client. Format checking is left to the server,
            // whose INVALID_MOBILE_NUMBERFORMAT reply is handled in onString.
            Animation shakeAnimation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.shaking_animation);
            mobileNumberField.startAnimation(shakeAnimation);
            Toast.makeText(appContext, R.string.please_enter_the_mobile_number, Toast.LENGTH_SHORT).show();
            AppUtils.logFirebaseEvent(appContext, "otp_get_click", "get_otp_click_emptynumber");
        }
        else {
            // The connection is checked before the dialog, so the confirmation is shown only while
            // a network is available.
            if (AppUtils.isNetworkConnected(appContext)) {
                String mobileNumber = mobileNumberField.getText().toString();
                AppUtils.logFirebaseEvent(appContext, "otp_get_click", "get_otp_click_winternet");
                // The number is sent only after the user presses OK in this dialog.
                showConfirmDialog(mobileNumber);
            }
            else {
                AppUtils.logFirebaseEvent(appContext, "otp_get_click", "get_otp_click_wointernet");
                showNoInternetDialog();
            }
        }
    }
}
