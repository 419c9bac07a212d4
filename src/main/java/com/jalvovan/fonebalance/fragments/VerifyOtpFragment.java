/*
 * Takes the OTP the user received, verifies it against the stored verification id, and lets the
 * user ask for a new code once a countdown ends. It reads the verification id, timeout and mobile
 * number that the previous step put in preferences. A CountDownTimer built from the timeout is
 * created when the fragment first becomes visible. It shows the remaining time every second and,
 * when it finishes, swaps the countdown label for the resend layout. The verify button sends the
 * id and OTP through OtpVerifyTask, whose reply is handled in onText. The resend label sends the
 * country code and stored number through OtpSendTask, and onString stores the new values and
 * rebuilds the timer.
 */
package com.jalvovan.fonebalance.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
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
import com.jalvovan.fonebalance.listeners.StringReceiver;
import com.jalvovan.fonebalance.tasks.OtpSendTask;
import com.jalvovan.fonebalance.tasks.OtpVerifyTask;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOtpFragment extends Fragment implements View.OnClickListener, StringCallback, StringReceiver{

    private Context appContext;
    private EditText otpField;
    private TextView resendLabel, countDownLabel;
    private Button verifyButton;
    private ProgressBar resendProgressBar, verifyProgressBar;
    private String countryCode;
    private View resendLayout;

    /**
     * Null until setUserVisibleHint(true) first runs, and replaced by onString after a successful
     * resend. onClick and onText call it without a null check, so they rely on the fragment having
     * been shown first.
     */
    private CountDownTimer otpTimer;
    /**
     * Makes the first visibility build the timer. Later visibilities reuse it, and start() on an
     * existing CountDownTimer begins again from its full original duration.
     */
    private boolean timerStarted = false;

    /**
     * Timer for the OTP
     */

    private void createCountDown(){
        // time_out holds seconds as a decimal string. For example, "120" gives 120000 ms counted
        // down in 1000 ms ticks. A non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        long millisInFuture = (Long.parseLong(PreferenceUtils.getString(appContext, "time_out"))) * 1000;
        otpTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Each tick passes whole seconds to formatTime. For example, 119500 ms left gives
                // 119, shown as "01:59".
                countDownLabel.setText(VerifyOtpFragment.this.getString(R.string.otp_valid_for) + formatTime(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // When time runs out the countdown label is hidden and the resend layout is shown
                // in its place.
                countDownLabel.setVisibility(View.GONE);
                resendLayout.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Sets the editor action listener on OTP field so that when user press the done button OTP can be verified
     */

    private void setEditorActionListener(){
        otpField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action is consumed. Other editor actions return false so their
                // default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Toggles away the keyboard that is open while typing. The click then takes
                    // the same empty-check and verify path as a tap.
                    imm.toggleSoftInput(0, 0);
                    verifyButton.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Binds view with their ids
     * @param view View
     */

    private void bindViews(View view){
        otpField = (EditText) view.findViewById(R.id.et_otpNumber);
        resendLayout = view.findViewById(R.id.ll_resendOTP);
        resendLabel = (TextView) view.findViewById(R.id.tv_resendOTP);
        countDownLabel = (TextView) view.findViewById(R.id.tv_otpCountDown);
        verifyButton = (Button) view.findViewById(R.id.btn_verifyOTP);
        resendProgressBar = (ProgressBar) view.findViewById(R.id.pb_waitingForOTP);
        verifyProgressBar = (ProgressBar) view.findViewById(R.id.pb_verifyOTP);
    }

    /**
     * Sets click listeners to the views
     * @param view View
     */

    private void setClickListeners(View view){
        // Both views share one onClick, which tells them apart by comparing object identity.
        resendLabel.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_verify_otp, container, false);
    }

    /**
     * Formats time
     * @param time Time in seconds
     * @return Formatted String
     */

    public String formatTime(long time) {
        String timeFormat;
        DecimalFormat formatter;
        // The "00" pattern pads each part to two digits. For example, 5 becomes "05".
        formatter = new DecimalFormat("00");
        // Get the minutes part of the time
        long minutes = time % 3600 / 60;
        // The minutes are the remainder after whole hours divided by 60, and the seconds are the
        // remainder within the minute. For example, 125 gives 2 and 5, shown as "02:05". Hours are
        // dropped, so 3725 also shows as "02:05".
        long seconds = time % 3600 % 60;
        // Both branches produce mm:ss. With zero minutes the prefix is written out literally, so
        // 45 gives "00:45".
        if (minutes > 0)
            timeFormat = formatter.format(minutes) + ":" + formatter.format(seconds);
        else
            timeFormat = "00:" + formatter.format(seconds);
        return timeFormat;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The code is computed the same way as on the mobile-number screen, from the SIM's
        // upper-cased country ISO.
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // appContext must already be set by onAttach(Context). countryCode is needed here for resend
        // requests.
        countryCode = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(tm.getSimCountryIso().toUpperCase())); //getting country code from ISO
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
        //On resend OTP response from the server
        resendLabel.setVisibility(View.VISIBLE);
        // Resend label and spinner are restored before parsing, so whatever the reply, the user
        // can try again.
        resendProgressBar.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(s);
            // Unlike the first request, a REQUEST_ALREADY_EXISTS reply is not accepted here and
            // falls through to the generic error toast.
            if ((jsonObject.optString("responseCode", "")).equals("200")) {
                PreferenceUtils.putString(appContext, "verification_id", jsonObject.optString("verificationId", ""));
                PreferenceUtils.putString(appContext, "time_out", jsonObject.optString("timeout", "0"));
                PreferenceUtils.putString(appContext, "mobile_number", jsonObject.optString("mobileNumber", ""));
                // The timer is built again, so it runs for the timeout just stored.
                createCountDown();
                // The previous timer was already cancelled in onClick before the request went out.
                // The countdown label reappears and the resend layout hides while the new timer
                // runs.
                otpTimer.start();
                countDownLabel.setVisibility(View.VISIBLE);
                resendLayout.setVisibility(View.GONE);
                AppUtils.logFirebaseEvent(appContext, "otp_recev_send", "re_otp_resp_ok");
            } else if (jsonObject.optString("errorMessage", "").equals("INVALID_MOBILE_NUMBERFORMAT")) {
                // An invalid-format reply is only logged. No toast is shown and the resend label
                // stays visible.
                AppUtils.logFirebaseEvent(appContext, "otp_recev_send", "re_otp_resp_invalid");
            } else {
                Toast.makeText(appContext, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                AppUtils.logFirebaseEvent(appContext, "otp_recev_send", "re_otp_resp_server_err");
            }
        } catch (JSONException e) {
            // A malformed reply is only printed and logged, with no message to the user.
            e.printStackTrace();
            AppUtils.logFirebaseEvent(appContext, "otp_recev_send", "re_otp_resp_parse_err");
        }
    }

    @Override
    public void onText(String s) {
        //On verify OTP response from the server
        verifyProgressBar.setVisibility(View.GONE);
        // Spinner hidden and button restored before parsing, so the user can submit again whatever
        // the outcome.
        verifyButton.setVisibility(View.VISIBLE);
        try {
            JSONObject jsonObject = new JSONObject(s);
            // On success the host receives 3 through the IntCallback cast. A host without that
            // interface throws ClassCastException.
            if ((jsonObject.optString("responseCode", "")).equals("200")) { //Verification done
                ((IntCallback) appContext).onInt(3);
                AppUtils.logFirebaseEvent(appContext, "otp_recev_verify", "verify_otp_resp_ok");
            } else if (jsonObject.optString("verificationStatus", "").equals("WRONG_OTP_PROVIDED")) { //Entered OTP is wrong
                Toast.makeText(appContext, R.string.please_enetr_the_correct_otp, Toast.LENGTH_SHORT).show();
                AppUtils.logFirebaseEvent(appContext, "otp_recev_verify", "verify_otp_resp_invalid");
            }
            else if(jsonObject.optString("verificationStatus", "").equals("TRYING_FALLBACK_SMS_NOT_DELIVERED")) { //The fall back message has been send
                // cancel() stops the running countdown so that start() counts again from the
                // length the timer was built with. It does not reread time_out.
                otpTimer.cancel();
                otpTimer.start(); //Restarts the timer with the previous duration
                Toast.makeText(appContext, R.string.we_have_send_u_new_otp, Toast.LENGTH_SHORT).show();
                AppUtils.logFirebaseEvent(appContext, "otp_recev_verify", "verify_otp_resp_fallb_error");
            }
            else if(jsonObject.optString("verificationStatus", "").equals("VERIFICATION_FAILED")) { //In-case verification has failed
                // After the toast and log, the host receives 1. Any status other than the ones
                // checked here only restores the button.
                Toast.makeText(appContext, R.string.verfication_failed, Toast.LENGTH_SHORT).show();
                AppUtils.logFirebaseEvent(appContext, "otp_recev_verify", "verify_otp_resp_server_error");
                ((IntCallback) appContext).onInt(1);
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON is printed and logged, with no toast.
            e.printStackTrace();
            AppUtils.logFirebaseEvent(appContext, "otp_recev_verify", "verify_otp_resp_parse_error");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment that was never visible, because the timer is only
        // created in setUserVisibleHint(true).
        if(otpTimer != null)
            otpTimer.cancel();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every time the fragment becomes visible the countdown restarts at full length. Hiding it
        // cancels the countdown, so time spent hidden is not carried over.
        if (isVisibleToUser){
            if(!timerStarted){
                createCountDown();
                timerStarted = true;
            }
            otpTimer.start();
        }
        else {
            // The null check covers the case where the fragment is hidden before it was ever
            // shown.
            if(otpTimer != null)
            otpTimer.cancel();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if(v == verifyButton){ //If user has clicked on the verify OTP, it will check first the OTP is empty whether or not.
            if(otpField.getText().toString().isEmpty()){
                Animation shakeAnimation = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.shaking_animation);
                otpField.startAnimation(shakeAnimation);
                Toast.makeText(appContext, R.string.please_enetr_the_otp, Toast.LENGTH_SHORT).show();
                AppUtils.logFirebaseEvent(appContext, "otp_verify_click", "otp_verify_empty");
            }
            else {
                // The button is swapped for a spinner until onText runs.
                verifyProgressBar.setVisibility(View.VISIBLE);
                verifyButton.setVisibility(View.GONE);
                String otp = otpField.getText().toString();
                // The verification id is the one stored by the send step or by the latest
                // successful resend.
                new OtpVerifyTask(this).execute(PreferenceUtils.getString(appContext, "verification_id"), otp);
                AppUtils.logFirebaseEvent(appContext, "otp_verify_click", "otp_verify_click_ok");
            }
        }
        else if(v == resendLabel){
            // Clears the old code and stops the countdown before sending. A fresh timer is built
            // and started only if onString gets a "200" reply.
            otpField.setText("");
            otpTimer.cancel();
            String mobileNumber = PreferenceUtils.getString(appContext, "mobile_number");
            AppUtils.logFirebaseEvent(appContext, "otp_verify_click", "otp_verify_resend_click");
            new OtpSendTask(this).execute(countryCode, mobileNumber); //Resend OTP for the user phone number
            // The label stays hidden, with its spinner showing, until onString restores it.
            resendLabel.setVisibility(View.GONE);
            resendProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is emptied on every resume, so a partly typed OTP is lost after the fragment
        // pauses.
        otpField.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping cancels the countdown. onResume does not restart it, so it runs again only
        // through setUserVisibleHint(true) or a successful resend.
        if(otpTimer != null)
            otpTimer.cancel();
    }
}
