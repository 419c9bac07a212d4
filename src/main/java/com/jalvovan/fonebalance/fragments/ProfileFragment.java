/*
 * Shows the user's profile (name, age, city and two phone numbers) from stored preferences, lets
 * each item be edited, and offers links to the survey, sharing, rating and info pages. A phone
 * number is verified in three steps: showMobileNumberDialog collects it and runs OtpSendTask, the
 * reply opens showOtpVerifyDialog with a countdown, and OtpVerifyTask's reply stores the number
 * under the preference chosen by activeNumberSlot. Codes that arrive by SMS reach accept, which
 * fills the code field and triggers the verify button. Editing a number first needs SMS
 * permission, which requestSmsPermission asks for and which onRequestPermissionsResult or
 * onActivityResult picks up again. onViewCreated must run bindViews before any other setup,
 * because every later step uses the bound fields.
 */
package com.jalvovan.fonebalance.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.AboutUsActivity;
import com.jalvovan.fonebalance.activities.ContactUsActivity;
import com.jalvovan.fonebalance.activities.SurveyActivity;
import com.jalvovan.fonebalance.listeners.StringCallback;
import com.jalvovan.fonebalance.listeners.StringConsumer;
import com.jalvovan.fonebalance.listeners.StringReceiver;
import com.jalvovan.fonebalance.receivers.FloSmsReceiver;
import com.jalvovan.fonebalance.tasks.OtpSendTask;
import com.jalvovan.fonebalance.tasks.OtpVerifyTask;
import com.jalvovan.fonebalance.telephony.SimInfoHelper;
import com.jalvovan.fonebalance.ui.AppUsageUtils;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.utils.PermissionUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.views.AgePickerDialog;
import com.jalvovan.fonebalance.views.RobotoLightTextView;
import com.jalvovan.fonebalance.views.RobotoMediumButton;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener, so one onClick handles every tap by comparing the tapped view
 * with each bound field. Implements StringConsumer, so the SMS receiver can pass message text into
 * accept. Most state lives in preferences under string keys such as "mobile_number",
 * "alter_mobile_number", "verification_id" and "time_out", which the dialogs write in one step and
 * read in a later one.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener, StringConsumer {
    // stores which mobile is currently being edited/verified (1=primary, 2=secondary)
    private static int activeNumberSlot = 1;
    // picker for dob input
    private AgePickerDialog agePicker;
    // view for name input
    private EditText nameInput;
    /**
     * Code field of the verify dialog. It is rebound each time showOtpVerifyDialog inflates a new
     * dialog and written by accept when an SMS code arrives, so it stays null until the first
     * verify dialog is shown.
     */
    private EditText otpInput;
    // phone number views
    private RobotoLightTextView primaryMobileText;
    private RobotoLightTextView secondaryMobileText;
    // edit icons shown for unverified and verified numbers
    private View primaryEditUnverified;
    private ImageView primaryEditVerified;
    private View secondaryEditUnverified;
    private ImageView secondaryEditVerified;
    private ImageView profilePic;
    private RobotoLightTextView dobText;
    private RobotoLightTextView nameText;
    private TextView cityText;
    private ImageView cityEditIcon;
    private ImageView dobEditIcon;
    private CardView surveyCard;
    private ImageView facebookShareIcon;
    private ImageView whatsAppShareIcon;
    private ImageView otherShareIcon;
    private View aboutUsRow;
    private View contactUsRow;
    private View termsRow;
    private View privacyRow;
    private View faqRow;
    private RobotoMediumButton rateYesButton;
    private RobotoMediumButton rateNoButton;
    private FirebaseAnalytics analytics;


    private View rateUsRow;

    /**
     * Country calling code without the plus sign, taken from the SIM in loadProfileData. Both
     * number rows and the number dialog show it after a "+", and every OtpSendTask receives it as
     * its first argument.
     */
    private String dialCode = "";
    /**
     * Number-entry dialog built by showMobileNumberDialog. It is set to null after a successful
     * send, and each send reply checks for null to tell a first request (number dialog open) from
     * a resend made inside the verify dialog.
     */
    private AlertDialog otpDialog = null;
    /**
     * The verify dialog currently shown. accept only acts when this is non-null, and the verify
     * reply only updates the screen when it is set.
     */
    private AlertDialog verifyDialog = null;
    /**
     * Spinners inside the number dialog and verify dialog layouts. Each is rebound whenever its
     * dialog is inflated, so each one belongs to the most recent dialog of its kind.
     */
    private ProgressBar sendProgress = null;
    private ProgressBar verifyProgress = null;
    /**
     * Number field of the current number dialog. It is read when Get OTP is tapped and shaken when
     * the server rejects the number's format.
     */
    TextView mobileInput = null;
    /**
     * Region code used as the country filter for the city search. loadProfileData replaces the
     * default with the SIM country in upper case.
     */
    private String countryIso = "IN";
    /**
     * Starting age given to the age picker. loadProfileData replaces it with the stored age when
     * that age is above zero.
     */
    private int defaultAge = 35;
    /**
     * Set when the user is sent to the app settings screen instead of the permission prompt.
     */
    private boolean openSettingsPending = false;
    // 1 = primary, 2 = secondary – which number to edit once permission is granted
    private int pendingPermissionSlot = 0;

    private RobotoMediumButton shareButton;
    private View editNameView;
    private Button nameSaveButton;

    /**
     * Host context captured in onAttach. It is used for preferences, toasts, dialogs and system
     * services, and it is cast to Activity where a layout inflater is needed.
     */
    private Context context;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd / MM / yyyy");

    // makes the keyboard "done" action on the name field save the name
    private void setupNameEditor() {
        // Only the Done action is consumed. It toggles the soft keyboard and then reuses the save
        // button's branch in onClick, so saving from the keyboard and saving from the button
        // behave the same. Any other action returns false, so the editor keeps its default
        // handling.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.toggleSoftInput(0,0);
                    nameSaveButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    // builds the age picker dialog and handles selection
    private void setupDobPicker() {
        // Stepping back 13 years from now gives the latest birth year and month the picker offers,
        // which matches the minimum age of 13 that onClick sets before showing it. If the current
        // year is Y, the newest selectable year is Y-13.
        Calendar now = Calendar.getInstance();
        agePicker = new AgePickerDialog(getActivity());

        now.add(Calendar.YEAR, -13);   // min age
        agePicker.setup(now.get(Calendar.YEAR), now.get(Calendar.MONTH), defaultAge, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dobText.setText(""+agePicker.getSelectedAge()); // just as an age
                // An age only implies a birth year, so the date is stored as 1 January of the
                // current year minus the age. Choosing 30 in year Y stores "01/01/(Y-30)".
                // loadProfileData parses this back with "dd/MM/yyyy" and subtracts the years,
                // which gives 30 again.
                Date d = new Date();
                Calendar c = Calendar.getInstance();
                c.setTime(d);

                // we need to work out year of birth to persist sensibly
                String dob = "01/01/"+(c.get(Calendar.YEAR)-agePicker.getSelectedAge());
                PreferenceUtils.putString(context, "dob", dob);
                AppUtils.logFirebaseEvent(context, "ua_btn_click","ua_dob_done_click");
            }
        },null);
    }

    // wires up most of the click listeners for various rows and buttons
    private void bindClickListeners() {
        // Every listener is this fragment, so onClick must compare against the same fields bound
        // here. A view given this listener without a matching branch in onClick does nothing when
        // tapped.
        nameText.setOnClickListener(this);
        dobText.setOnClickListener(this);
        nameSaveButton.setOnClickListener(this);
        primaryEditUnverified.setOnClickListener(this);
        secondaryEditUnverified.setOnClickListener(this);
        cityText.setOnClickListener(this);
        surveyCard.setOnClickListener(this);
        cityEditIcon.setOnClickListener(this);
        dobEditIcon.setOnClickListener(this);
        surveyCard.setOnClickListener(this);
        facebookShareIcon.setOnClickListener(this);
        whatsAppShareIcon.setOnClickListener(this);
        otherShareIcon.setOnClickListener(this);
        aboutUsRow.setOnClickListener(this);
        termsRow.setOnClickListener(this);
        contactUsRow.setOnClickListener(this);
        privacyRow.setOnClickListener(this);
        faqRow.setOnClickListener(this);
        rateYesButton.setOnClickListener(this);
        rateNoButton.setOnClickListener(this);
        // Registers this fragment as the receiver's consumer, so incoming SMS text goes to accept.
        FloSmsReceiver.setSmsListener(this);
        shareButton.setOnClickListener(this);
    }

    /**
     * Runs when an unverified edit icon is tapped, after onClick has set pendingPermissionSlot.
     * The system prompt is used the first time, or while Android still offers a rationale. After a
     * permanent denial no prompt would appear, so the user is sent to app settings instead, and
     * onActivityResult carries on with request code 5.
     */
    private void requestSmsPermission() {
        if (!PermissionUtils.hasSmsPermission(context)) {
            // request runtime SMS permission, or send the user to the app settings
            if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS) || !PreferenceUtils.getBoolean(context, "sms_permission_asked")) {
                // The flag is written before the prompt appears. A later call can then tell a
                // first request from a permanent denial, because in both cases Android reports
                // that no rationale is needed.
                PreferenceUtils.putBoolean(FacebookSdk.getApplicationContext(), "sms_permission_asked", true);
                // Request code 1 is matched in onRequestPermissionsResult, which opens the number
                // dialog for pendingPermissionSlot if the permission was granted.
                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 1);
            } else {
                openSettingsPending = true;
                openAppSettings();
            }
        } else {
            // permission already granted, show dialog for the slot user clicked
            if (pendingPermissionSlot > 0) {
                // With the permission already held, the dialog opens at once for the tapped slot.
                // pendingPermissionSlot stays 0 until an edit icon sets it, and while it is 0
                // nothing opens.
                showMobileNumberDialog(pendingPermissionSlot);
            }
        }
    }

    /**
     * Opens this app's details page in system settings, using a package URI built from the
     * application's package name, and shows a long toast telling the user where to tap.
     */
    private void openAppSettings() {
        AppUtils.logFirebaseEvent(context,"give_permission","onboard_settings_open");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", FacebookSdk.getApplicationContext().getPackageName(), null));
        // onActivityResult checks request code 5 and opens the number dialog if SMS permission is
        // held once the user returns.
        startActivityForResult(intent, 5);
        Toast.makeText(context, context.getResources().getString(R.string.tap_on_permission), Toast.LENGTH_LONG).show();
    }

    // displays the OTP verification dialog and starts countdown timer
    private void showOtpVerifyDialog() {
        // Builds a new verify dialog on every call and rebinds otpInput and verifyProgress to its
        // views. A resend reply dismisses the current dialog and calls this method again, so only
        // the newest dialog is live.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.otp_verify_sep_layout, null);

        otpInput = (EditText) dialogView.findViewById(R.id.et_otpNumber);
        final TextView otpCountDown = (TextView) dialogView.findViewById(R.id.tv_otpCountDown);
        final View resendOtp = dialogView.findViewById(R.id.ll_resendOTP);
        final TextView resendOtpTV = (TextView) dialogView.findViewById(R.id.tv_resendOTP);
        verifyProgress = (ProgressBar) dialogView.findViewById(R.id.pb_verifyOTP);
        final RelativeLayout verifyLoader = (RelativeLayout) dialogView.findViewById(R.id.verifyLoader);
        final TextView mytextProgress = (TextView) dialogView.findViewById(R.id.myTextProgress);

        // Resend sends again the number stored under "alter_mobile_number_underverify". After the
        // first successful send otpDialog is null, so the reply normally takes the else branch: it
        // dismisses this dialog and, on success or "REQUEST_ALREADY_EXISTS", stores the new
        // verification id and timeout and opens a new verify dialog. Any other reply just leaves
        // the dialog closed.
        resendOtpTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendProgress.setVisibility(View.VISIBLE);
                // This is the number saved at the confirm step, or the mobileNumber value that the
                // last successful send reply stored in its place.
                String m = PreferenceUtils.getString(context, "alter_mobile_number_underverify", "");
                AppUtils.logFirebaseEvent(context,"ua_otp_resend_click","ua_resend_otp_click_send");

                new OtpSendTask(new StringCallback() {
                    @Override
                    public void onString(String str) {
                        sendProgress.setVisibility(View.GONE);
                        if (otpDialog != null) {
                            otpDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                            otpDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                            try {
                                JSONObject jo = new JSONObject(str);
                                if (jo.optString("responseCode", "").equals("200") || jo.optString("errorMessage").equals("REQUEST_ALREADY_EXISTS")) {
                                    PreferenceUtils.putString(context, "verification_id", jo.optString("verificationId", ""));
                                    PreferenceUtils.putString(context, "time_out", jo.optString("timeout", "0"));
                                    PreferenceUtils.putString(context, "alter_mobile_number_underverify", jo.optString("mobileNumber", ""));
                                    otpDialog.dismiss();
                                    AppUtils.logFirebaseEvent(context,"ua_otp_get_recev","ua_get_otp_recev_ok");
                                    showOtpVerifyDialog();
                                } else if (jo.optString("errorMessage", "").equals("INVALID_MOBILE_NUMBERFORMAT")) {
                                    final Animation shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shaking_animation);
                                    mobileInput.startAnimation(shakeAnim);
                                    Toast.makeText(context, R.string.please_enter_the_valid_mobile, Toast.LENGTH_SHORT).show();
                                    AppUtils.logFirebaseEvent(context,"ua_otp_get_recev","ua_get_otp_recev_invalid");
                                } else {
                                    Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                    AppUtils.logFirebaseEvent(context,"ua_otp_get_recev","ua_get_otp_recev_serr");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (verifyDialog != null) {
                                verifyDialog.dismiss();
                            }
                            try {
                                JSONObject jo = new JSONObject(str);
                                if (jo.optString("responseCode", "").equals("200") || jo.optString("errorMessage").equals("REQUEST_ALREADY_EXISTS")) {
                                    PreferenceUtils.putString(context, "verification_id", jo.optString("verificationId", ""));
                                    PreferenceUtils.putString(context, "time_out", jo.optString("timeout", "0"));
                                    PreferenceUtils.putString(context, "alter_mobile_number_underverify", jo.optString("mobileNumber", ""));
                                    AppUtils.logFirebaseEvent(context,"ua_otp_resend_recev","ua_resend_otp_recev_ok");
                                    showOtpVerifyDialog();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).execute(dialCode, m);
            }
        });

        // The server's timeout is stored as a string of seconds with a default of "0". Multiplying
        // by 1000 gives milliseconds for the timer, so "60" gives 60000 ms and sixty one-second
        // ticks. A value that is not numeric makes parseLong throw NumberFormatException.
        long timeout = Long.parseLong(PreferenceUtils.getString(context, "time_out")) * 1000;

        // Each tick shows the remaining whole seconds through formatDuration, so 75000 ms left
        // shows "01:15". When time runs out, the cancel button reappears, the countdown and loader
        // are hidden and the resend link is shown, so the user can leave or ask for a new code.
        otpTimer = new CountDownTimer(timeout, 1000) {
            public void onTick(long millisUntilFinished) {
                otpCountDown.setText(getString(R.string.otp_valid_for) + formatDuration(millisUntilFinished / 1000));
            }

            public void onFinish() {
                verifyDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                otpCountDown.setVisibility(View.GONE);
                verifyLoader.setVisibility(View.GONE);
                resendOtp.setVisibility(View.VISIBLE);
            }
        };

        // The builder's button listeners are empty and exist only so the buttons are created. The
        // real positive handler is attached after show, because a builder listener closes the
        // dialog on every tap, even when the code field is empty.
        builder.setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(R.string.verify, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // getButton only returns the buttons once the dialog has been shown, so show must come
        // before the listener and the visibility changes below.
        verifyDialog = builder.show();

        otpTimer.start();

        // An empty code shakes the field and returns with the dialog still open. Otherwise the
        // loader takes the place of both buttons while OtpVerifyTask sends the stored verification
        // id together with the code. accept reaches this same handler through performClick.
        verifyDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (otpInput.getText().toString().isEmpty()) {
                    final Animation shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shaking_animation);
                    otpInput.startAnimation(shakeAnim);
                    Toast.makeText(context, R.string.please_enetr_the_otp, Toast.LENGTH_SHORT).show();
                    AppUtils.logFirebaseEvent(context,"ua_otp_verify_click","ua_verify_otp_click_empty");
                    return;
                }

                verifyLoader.setVisibility(View.VISIBLE);
                mytextProgress.setText("Verifying OTP");
                verifyDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                verifyDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                final String otp = otpInput.getText().toString();
                AppUtils.logFirebaseEvent(context,"ua_otp_verify_click","ua_verify_otp_click_ok");

                new OtpVerifyTask(new StringReceiver() {
                    @Override
                    public void onText(String str) {
                        // Every reply stops the countdown first, so onFinish cannot show the
                        // resend link over a result. Only the fallback branch starts it again.
                        otpTimer.cancel();
                        if (verifyDialog != null) {
                            verifyLoader.setVisibility(View.GONE);
                            try {
                                JSONObject jo = new JSONObject(str);
                                if (jo.optString("responseCode", "").equals("200")) {

                                    // On "200" the number stored under
                                    // "alter_mobile_number_underverify" becomes verified. It is
                                    // read from preferences, not from the field, because the send
                                    // reply may have replaced it with the reply's mobileNumber.
                                    // Slot 1 writes "mobile_number" and slot 2 writes
                                    // "alter_mobile_number", and the matching row swaps its
                                    // unverified icon for the verified one.
                                    String verifiedNumber = PreferenceUtils.getString(context, "alter_mobile_number_underverify", "");
                                    if (activeNumberSlot == 1) {
                                        PreferenceUtils.putString(context, "mobile_number", verifiedNumber);
                                        primaryMobileText.setText(verifiedNumber);
                                        primaryEditUnverified.setVisibility(View.GONE);
                                        primaryEditVerified.setVisibility(View.VISIBLE);
                                    } else {
                                        secondaryMobileText.setText(verifiedNumber);
                                        PreferenceUtils.putString(context, "alter_mobile_number", verifiedNumber);
                                        secondaryEditUnverified.setVisibility(View.GONE);
                                        secondaryEditVerified.setVisibility(View.VISIBLE);
                                    }

                                    verifyDialog.dismiss();
                                    AppUtils.logFirebaseEvent(context,"ua_otp_verify_recev","ua_verify_otp_recev_ok");

                                } else if (jo.optString("verificationStatus", "").equals("WRONG_OTP_PROVIDED")) {
                                    verifyDialog.dismiss();
                                    Toast.makeText(context, R.string.please_enetr_the_correct_otp, Toast.LENGTH_SHORT).show();
                                    AppUtils.logFirebaseEvent(context,"ua_otp_verify_recev","ua_verify_otp_recev_invalid");

                                } else if (jo.optString("verificationStatus", "").equals("TRYING_FALLBACK_SMS_NOT_DELIVERED")) {
                                    // When the server falls back to sending a new SMS, cancel
                                    // followed by start restarts the countdown from the full
                                    // stored timeout, and the dialog stays open for the new code.
                                    otpTimer.cancel();
                                    otpTimer.start();
                                    Toast.makeText(context, R.string.we_have_send_u_new_otp, Toast.LENGTH_SHORT).show();
                                    AppUtils.logFirebaseEvent(context,"ua_otp_verify_recev","ua_verify_otp_recev_fberr");

                                } else if (jo.optString("verificationStatus", "").equals("VERIFICATION_FAILED")) {
                                    verifyDialog.dismiss();
                                    Toast.makeText(context, R.string.verfication_failed, Toast.LENGTH_SHORT).show();
                                    AppUtils.logFirebaseEvent(context,"ua_otp_verify_recev","ua_verify_otp_recev_else");

                                } else {
                                    verifyDialog.dismiss();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A reply that is not JSON, such as the empty body of a failed
                                // request, also closes the dialog: its buttons are hidden and the
                                // countdown is stopped, so it would have no way out.
                                verifyDialog.dismiss();
                                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }).execute(PreferenceUtils.getString(context, "verification_id"), otp);
            }
        });

        // Both buttons start hidden. The cancel button comes back when the countdown finishes, and
        // during a check the loader stands in their place.
        verifyDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        verifyDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }

    /**
     * Shown when Get OTP is tapped without a connection. Settings opens the general settings
     * screen with request code 0, which onActivityResult has no branch for, so returning leaves
     * the number dialog as it was.
     */
    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.internet_not_available);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.logFirebaseEvent(context,"ua_otp_click_settings","ua_get_otp_settings_ok");

                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.logFirebaseEvent(context,"ua_otp_click_settings","ua_get_otp_settings_cancel");
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // hide secondary mobile section when only one SIM is available / supported
    private void hideSecondaryNumberIfUnavailable(View v) {
        // From API level 22 the number of active subscriptions decides, and fewer than two hides
        // the secondary number block. Older versions ask SimInfoHelper and hide the block unless
        // both SIM slots report ready.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subsManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            int subsCount = subsManager.getActiveSubscriptionInfoCount();
            if (subsCount < 2) {
                v.findViewById(R.id.secNumberHead).setVisibility(View.GONE);
            }
        } else {
            SimInfoHelper simInfoHelper = SimInfoHelper.getInstance(context);
            if (!simInfoHelper.isFirstSimReady() || !simInfoHelper.isSecondSimReady()) {
                v.findViewById(R.id.secNumberHead).setVisibility(View.GONE);
            }
        }
    }

    // binds view references from the layout
    private void bindViews(View v) {
        // Every field used later is looked up here, so this must run before setupDobPicker,
        // bindClickListeners, setupNameEditor and loadProfileData.
        profilePic = (ImageView) v.findViewById(R.id.iv_profilePic);
        nameInput = (EditText) v.findViewById(R.id.et_name);
        primaryMobileText = (RobotoLightTextView) v.findViewById(R.id.et_mobileNumber_1);
        secondaryMobileText = (RobotoLightTextView) v.findViewById(R.id.et_mobileNumber_2);
        primaryEditUnverified = v.findViewById(R.id.iconEditPrmUnVerified);
        secondaryEditUnverified = v.findViewById(R.id.iconEditSecUnVerified);
        primaryEditVerified = (ImageView) v.findViewById(R.id.iconEditPrmVerified);
        secondaryEditVerified = (ImageView) v.findViewById(R.id.iconEditSecVerified);
        dobText = (RobotoLightTextView) v.findViewById(R.id.et_dob);
        nameText = (RobotoLightTextView) v.findViewById(R.id.tv_name);
        editNameView = v.findViewById(R.id.editNameView);
        nameSaveButton = (Button) v.findViewById(R.id.NameSaveIcon);
        cityText = (TextView) v.findViewById(R.id.tv_cityName);
        // TYPE_NULL stops the age field from opening a keyboard. Taps on it go to onClick, which
        // opens the age picker instead.
        dobText.setInputType(InputType.TYPE_NULL);
        cityEditIcon = (ImageView) v.findViewById(R.id.city_edit_icon);
        dobEditIcon = (ImageView) v.findViewById(R.id.dob_edit_pencil);
        surveyCard = (CardView) v.findViewById(R.id.takeSurvey_CV);
        facebookShareIcon = (ImageView) v.findViewById(R.id.iv_shareWithFB);
        whatsAppShareIcon = (ImageView) v.findViewById(R.id.iv_shareWithWhatsApp);
        otherShareIcon = (ImageView) v.findViewById(R.id.iv_shareWithOthers);
        aboutUsRow = v.findViewById(R.id.rv_AboutUs);
        termsRow = v.findViewById(R.id.rv_Tnc);
        contactUsRow = v.findViewById(R.id.rv_ContactUs);
        privacyRow = v.findViewById(R.id.rv_Privacy);
        faqRow = v.findViewById(R.id.rv_Faq);
        rateYesButton = (RobotoMediumButton) v.findViewById(R.id.btn_rate_yes);
        rateNoButton = (RobotoMediumButton) v.findViewById(R.id.btn_rate_no);
        rateUsRow = v.findViewById(R.id.lv_rateUs);
        shareButton = (RobotoMediumButton) v.findViewById(R.id.shareBtn);

        // The survey card shows unless "should_show_survey" is stored as false, since the default
        // passed is true. The rate row stays hidden once the app is recorded as rated, the same
        // flag that showRateUsDialog sets.
        if (PreferenceUtils.getBoolean(context, "should_show_survey", true)) {
            surveyCard.setVisibility(View.VISIBLE);
        } else {
            surveyCard.setVisibility(View.GONE);
        }

        if (AppUsageUtils.isAppRated(context)) {
            rateUsRow.setVisibility(View.GONE);
        }
    }

    /**
     * Records the slot in activeNumberSlot for the later verify reply, fills the field with that
     * row's current number and shows the dialing-code prefix. It is called only from the
     * permission paths, each of which first confirms that SMS permission is held.
     */
    private void showMobileNumberDialog(final int slot) {
        activeNumberSlot = slot;
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.phone_edit_sep_layout, null);

        sendProgress = (ProgressBar) dialogView.findViewById(R.id.pb_waitingForOTP);

        mobileInput = (TextView) dialogView.findViewById(R.id.et_mobileNumber);

        if (slot == 1) {
            mobileInput.setText(primaryMobileText.getText());
        } else {
            mobileInput.setText(secondaryMobileText.getText());
        }
        ((TextView) dialogView.findViewById(R.id.tv_mcc)).setText("+" + dialCode);

        // The builder's positive listener is empty, so that the listener attached after show can
        // keep the dialog open on bad input. The cancel button logs the event and closes the
        // dialog.
        otpDialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.get_otp), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppUtils.logFirebaseEvent(context,"ua_otp_get_pop_up","ua_get_otp_cancel_click");
                        dialog.dismiss();
                    }
                })
                .create();

        otpDialog.show();

        // A tap has three outcomes: an empty field shakes and warns, no connection opens
        // showNoInternetDialog, and otherwise the number dialog is hidden while a confirmation
        // dialog repeats the number. The number dialog is hidden rather than dismissed, so it can
        // be shown again.
        otpDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mobileInput.getText().toString().isEmpty()) {
                    final Animation shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shaking_animation);
                    mobileInput.startAnimation(shakeAnim);
                    Toast.makeText(context, R.string.please_enter_the_mobile_number, Toast.LENGTH_SHORT).show();
                    AppUtils.logFirebaseEvent(context,"ua_otp_get_click","ua_get_otp_click_empty");
                } else if (AppUtils.isNetworkConnected(context)) {
                    AppUtils.logFirebaseEvent(context,"ua_otp_get_click","ua_get_otp_click_winternet");
                    final String mobileNumber = mobileInput.getText().toString();
                    otpDialog.hide();
                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(context);
                    confirmBuilder.setCancelable(false);
                    confirmBuilder.setMessage(getString(R.string.verification_sms_on) + mobileNumber + getString(R.string.please_confirm));
                    confirmBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            otpDialog.show();
                            // Every reply hides the spinner first. While otpDialog is still set,
                            // as it is on a first request, its buttons come back so the user can
                            // try again. Success or "REQUEST_ALREADY_EXISTS" stores the
                            // verification id, the timeout in seconds and the number, then closes
                            // and clears otpDialog and opens the verify dialog.
                            // "INVALID_MOBILE_NUMBERFORMAT" shakes the field, any other reply
                            // shows a toast, and a reply that is not JSON only prints the stack
                            // trace.
                            OtpSendTask otpSend = new OtpSendTask(new StringCallback() {
                                @Override
                                public void onString(String str) {
                                    sendProgress.setVisibility(View.GONE);
                                    if (otpDialog != null) {
                                        otpDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                                        otpDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                                        try {
                                            JSONObject jo = new JSONObject(str);
                                            // "REQUEST_ALREADY_EXISTS" is treated like success, so
                                            // asking again while a request is pending still moves
                                            // on to the verify dialog with the id the reply
                                            // returns.
                                            if (jo.optString("responseCode", "").equals("200") || jo.optString("errorMessage").equals("REQUEST_ALREADY_EXISTS")) {
                                                PreferenceUtils.putString(context, "verification_id", jo.optString("verificationId", ""));
                                                PreferenceUtils.putString(context, "time_out", jo.optString("timeout", "0"));
                                                PreferenceUtils.putString(context, "alter_mobile_number_underverify", jo.optString("mobileNumber", ""));
                                                otpDialog.dismiss();
                                                // Clearing otpDialog makes the null check in every
                                                // send reply, including the resend handler in
                                                // showOtpVerifyDialog, take its verify-dialog branch
                                                // from now on.
                                                otpDialog = null;
                                                AppUtils.logFirebaseEvent(context,"ua_otp_get_recev","ua_get_otp_recev_ok");
                                                showOtpVerifyDialog();
                                            } else if (jo.optString("errorMessage", "").equals("INVALID_MOBILE_NUMBERFORMAT")) {
                                                final Animation shakeAnim = AnimationUtils.loadAnimation(context, R.anim.shaking_animation);
                                                mobileInput.startAnimation(shakeAnim);
                                                Toast.makeText(context, R.string.please_enter_the_valid_mobile, Toast.LENGTH_SHORT).show();
                                                AppUtils.logFirebaseEvent(context,"ua_otp_get_recev","ua_get_otp_recev_invalid");
                                            } else {
                                                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                                AppUtils.logFirebaseEvent(context,"ua_otp_get_recev","ua_get_otp_recev_serr");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Here no number dialog is open, so the reply belongs to
                                        // the verify dialog. That dialog is closed and is
                                        // reopened, with the new id and timeout, only on success.
                                        if (verifyDialog != null) {
                                            verifyDialog.dismiss();
                                        }
                                        try {
                                            JSONObject jo = new JSONObject(str);
                                            if (jo.optString("responseCode", "").equals("200") || jo.optString("errorMessage").equals("REQUEST_ALREADY_EXISTS")) {
                                                PreferenceUtils.putString(context, "verification_id", jo.optString("verificationId", ""));
                                                PreferenceUtils.putString(context, "time_out", jo.optString("timeout", "0"));
                                                PreferenceUtils.putString(context, "alter_mobile_number_underverify", jo.optString("mobileNumber", ""));
                                                AppUtils.logFirebaseEvent(context,"ua_otp_resend_recev","ua_resend_otp_recev_ok");
                                                showOtpVerifyDialog();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            // The entered number is saved before the task starts, and the buttons
                            // become INVISIBLE rather than GONE, so they keep their place in the
                            // layout behind the spinner until the reply shows them again.
                            PreferenceUtils.putString(context, "alter_mobile_number_underverify", mobileNumber);
                            otpSend.execute(dialCode, mobileNumber);
                            sendProgress.setVisibility(View.VISIBLE);
                            otpDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                            otpDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
                            dialogInterface.dismiss();
                            AppUtils.logFirebaseEvent(context,"ua_otp_get_cnfrm","ua_get_otp_cnfrm_click_ok");
                        }
                    });

                    // Edit brings back the hidden number dialog with its field unchanged, so the
                    // number can be corrected before asking again.
                    confirmBuilder.setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            otpDialog.show();
                            dialogInterface.dismiss();
                            AppUtils.logFirebaseEvent(context,"ua_otp_get_cnfrm","ua_get_otp_cnfrm_click_cancel");
                        }
                    });


                    AlertDialog confirmDialog = confirmBuilder.create();
                    confirmDialog.show();

                } else {
                    AppUtils.logFirebaseEvent(context,"ua_otp_get_click","ua_get_otp_click_wointernet");
                    showNoInternetDialog();
                }
            }
        });
    }

    // loads saved profile data into the fields
    private void loadProfileData(View v) {
        // The dialing code comes from the SIM's country through libphonenumber: a SIM country "in"
        // becomes "IN" and gives 91. getCountryCodeForRegion returns 0 for a region it does not
        // know.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        countryIso = manager.getSimCountryIso().toUpperCase();
        dialCode = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(manager.getSimCountryIso().toUpperCase()));

        int gender = PreferenceUtils.getInt(context, "gender");

        // A stored gender of 1 picks the male avatar, and any other value picks the female one.
        profilePic.setImageResource(gender == 1 ? R.drawable.ic_selected_male_avtar : R.drawable.ic_selected_female_avtar);
        nameInput.setText(PreferenceUtils.getString(context, "name", ""));
        nameText.setText(PreferenceUtils.getString(context, "name", ""));

        ((TextView) v.findViewById(R.id.tv_ccMobileNumber_1)).setText("+" + dialCode);
        String mobileNo = PreferenceUtils.getString(context, "mobile_number", "");

        primaryMobileText.setText(mobileNo);

        ((TextView) v.findViewById(R.id.tv_ccMobileNumber_2)).setText("+" + dialCode);

        // This class writes both number keys only after a code is verified, so an empty value
        // shows the unverified edit icon and a stored one shows the verified icon. The secondary
        // number below follows the same rule.
        if(mobileNo.isEmpty()) {
            primaryEditUnverified.setVisibility(View.VISIBLE);
            primaryEditVerified.setVisibility(View.GONE);
        } else {
            primaryEditUnverified.setVisibility(View.GONE);
            primaryEditVerified.setVisibility(View.VISIBLE);
        }

        mobileNo = PreferenceUtils.getString(context, "alter_mobile_number", "");
        secondaryMobileText.setText(mobileNo);

        if(mobileNo.isEmpty()) {
            secondaryEditUnverified.setVisibility(View.VISIBLE);
            secondaryEditVerified.setVisibility(View.GONE);
        } else {
            secondaryEditUnverified.setVisibility(View.GONE);
            secondaryEditVerified.setVisibility(View.VISIBLE);
        }

        // The age is worked out again on each load from the stored date's year, so a stored year
        // of Y-30 gives 30 in year Y. If parsing fails, date keeps the current time and the age
        // comes out as 0. Only ages above zero are shown, copied into defaultAge and stored under
        // "age".
        String dob = PreferenceUtils.getString(context, "dob", "");
        if (!dob.isEmpty()) {
            int yearNow = 0;
            int age = 0;

            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            yearNow = cal.get(Calendar.YEAR);

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            try {
                date = format.parse(dob);
            } catch (ParseException e) {

            }

            cal = Calendar.getInstance();
            cal.setTime(date);
            int yearDob = cal.get(Calendar.YEAR);
            age = yearNow - yearDob;
            if (age > 0) {
                defaultAge = age;
                PreferenceUtils.putInt(context, "age", age);
                dobText.setText("" + age);
            }
        }

        cityText.setText(PreferenceUtils.getString(context, "city", ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_more, container, false);
    }

    /**
     * Turns seconds into "MM:SS" and drops whole hours: 75 gives "01:15", 45 gives "00:45", and
     * 3725 gives "02:05" because 3725 mod 3600 is 125. The "00" pattern pads both parts to two
     * digits.
     */
    public String formatDuration(long sec) {
        DecimalFormat df = new DecimalFormat("00");
        long minutes = (sec % 3600) / 60;
        long seconds = (sec % 3600) % 60;

        return minutes > 0 ? df.format(minutes) + ":" + df.format(seconds) : "00:" + df.format(seconds);
    }

    // displays dialog to edit user name
    public void showNameEditDialog() {
        // Opens a popup filled with the stored name. Save copies the text to the name label and to
        // preferences and then closes the popup, while Cancel closes it through the builder's
        // default behaviour. The inflater comes from casting context to Activity, which works
        // because context is the host activity passed to onAttach.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.pop_up_edit_name, null);

        final TextInputEditText et_name_popUp = (TextInputEditText) dialogView.findViewById(R.id.et_name_pop_up);
        et_name_popUp.setText(PreferenceUtils.getString(context, "name", ""));

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameText.setText(et_name_popUp.getText());
                PreferenceUtils.putString(context, "name", "" + et_name_popUp.getText().toString());
                dialog.dismiss();
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the city search started from onClick. RESULT_OK puts the chosen
        // place's name on the label and stores the label text under "city". Result code 2 reads
        // the status and logs an event, and cancel only logs. Other request codes fall through to
        // the settings check below.
        switch (requestCode) {
            // city autocomplete result
            case 1:
                if (resultCode == Activity.RESULT_OK) {

                    AppUtils.logFirebaseEvent(context,"ua_btn_click","ua_city_change_save");
                    String cityName = PlaceAutocomplete.getPlace(context, data).getName().toString();
                    cityText.setText(cityName);
                    PreferenceUtils.putString(context, "city", "" + cityText.getText().toString());

                } else if (resultCode == 2) {
                    PlaceAutocomplete.getStatus(context, data);
                    AppUtils.logFirebaseEvent(context,"ua_btn_click","ua_city_recev_error");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    AppUtils.logFirebaseEvent(context,"ua_btn_click","ua_city_request_cancel");
                }
                break;
        }

        // back from the app settings screen
        if (requestCode == 5) {
            // The user is back from the app settings page opened by openAppSettings. If SMS
            // permission was granted there, the number dialog opens for the slot whose edit icon
            // was tapped.
            if (PermissionUtils.hasSmsPermission(context)) {
                showMobileNumberDialog(pendingPermissionSlot);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the request code used in requestSmsPermission. The permission is checked again
        // instead of reading grantResults, and a denial does nothing, so the edit icon has to be
        // tapped again.
        if(requestCode == 1) {
            if(PermissionUtils.hasSmsPermission(context)) {
                if (pendingPermissionSlot > 0) {
                    AppUtils.logFirebaseEvent(context,"give_permission","ua_sms_perm_recev");
                    showMobileNumberDialog(pendingPermissionSlot);
                }
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for as long as the fragment is attached. Every helper uses it, so none of them may
        // run before onAttach.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: bindViews runs first because the other setup steps dereference the fields
        // it sets. analytics is fetched last and is only read by the rate dialog's buttons.
        bindViews(view);
        setupDobPicker();
        bindClickListeners();
        setupNameEditor();
        loadProfileData(view);
        analytics = FirebaseAnalytics.getInstance(context);

        // The SIM check runs only when hasCallPermission holds. Otherwise the secondary number
        // block stays visible.
        if (PermissionUtils.hasCallPermission(context))
            hideSecondaryNumberIfUnavailable(view);
    }

    /**
     * Reached from the thumbs-up button. The five-star button opens the store page for this
     * package, records the app as rated and hides the rate row, and bindViews keeps the row hidden
     * on later loads. Maybe later only logs the event and closes the dialog.
     */
    public void showRateUsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.pop_up_rate_us, null);

        builder.setView(dialogView);

        builder.setPositiveButton(R.string._5_stars, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });

        builder.setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openPlayStore(context, context.getPackageName());
                dialog.dismiss();
                AppUsageUtils.markAppRated(context);
                Bundle bundle = new Bundle();
                bundle.putString("value", "rate_action");
                analytics.logEvent("rate_review_on_gplay", bundle);
                rateUsRow.setVisibility(View.GONE);
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("value", "rate_action");
                analytics.logEvent("rate_later", bundle);
                dialog.dismiss();
            }
        });
        // The button only exists after show, so the colour can be set only here, once the dialog
        // is on screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.black_overlay));
    }

    // called from the SMS receiver to handle verification via incoming OTP
    @Override
    public void accept(String otpMsg) {
        // Finds the first run of four consecutive digits anywhere in the message, because the
        // empty alternative lets the match start at any position. "Your code is 4821." yields
        // "4821", and "123456" yields "1234". A message with no four-digit run is ignored.
        Pattern p1 = Pattern.compile("(|^)\\d{4}");
        Matcher m1 = p1.matcher(otpMsg);
        if (m1.find() && verifyDialog != null) {
            otpInput.setText(m1.group(0));
            // Fills the code and submits it through the verify button's click handler. The
            // receiver listener is registered as soon as the view is set up, so a code that
            // arrives before showOtpVerifyDialog has set otpInput and verifyDialog is ignored.
            verifyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Countdown for the current verify dialog, replaced each time showOtpVerifyDialog runs. It is
     * cancelled on every verify reply and when the fragment is hidden, stopped or destroyed.
     */
    private CountDownTimer otpTimer;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (otpTimer != null) otpTimer.cancel();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Called with the page's visibility. Becoming visible logs a screen view, but only once
        // the view exists, and becoming hidden cancels the OTP countdown.
        if (isVisibleToUser) {
            if( getView()!=null ) {
                AppUtils.logFirebaseEvent(context,"screen_view","screen_view_NewMoreFragment");
            }
        } else {
            if( otpTimer!=null ) otpTimer.cancel();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onClick(View v) {
        // Handles the tap by checking the tapped view's identity against fields set in bindViews.
        // Before every show the age picker is set up again, for years only and ages 13 to 100, and
        // rebuilt.
        if (v == dobText || v == dobEditIcon) {
            agePicker.setAgeMode(true);
            agePicker.setShowMonth(false);
            agePicker.setMinAge(13);
            agePicker.setMaxAge(100);
            agePicker.setShowDay(false);
            agePicker.build();
            agePicker.show();
            AppUtils.logFirebaseEvent(context,"ua_btn_click","ua_dob_change_click");
        } else if (v == nameText) {
            showNameEditDialog();
        } else if (v == nameSaveButton) {
            // Saving from the inline editor copies the text to the label, stores it under "name"
            // and swaps the editor for the label. The Done action set in setupNameEditor also ends
            // up here.
            nameText.setText(nameInput.getText());
            PreferenceUtils.putString(context, "name", "" + nameInput.getText().toString());
            nameText.setVisibility(View.VISIBLE);
            editNameView.setVisibility(View.GONE);
            AppUtils.logFirebaseEvent(context,"ua_btn_click","ua_name_save_click");
        } else if (v == primaryEditUnverified) {
            AppUtils.logFirebaseEvent(context,"ua_btn_click","ua_prm_no_edit_click");
            // The slot is recorded before the permission check, because a grant can come back
            // through onRequestPermissionsResult or onActivityResult, and both read
            // pendingPermissionSlot to open the right dialog.
            pendingPermissionSlot = 1;
            requestSmsPermission();
        } else if (v == secondaryEditUnverified) {
            AppUtils.logFirebaseEvent(context,"ua_btn_click","ua_sec_no_edit_click");
            pendingPermissionSlot = 2;
            requestSmsPermission();
        } else if (v == cityText || v == cityEditIcon) {
            AppUtils.logFirebaseEvent(context,"ua_btn_click","ua_city_change_click");
            //noinspection TryWithIdenticalCatches
            try {
                // The city search is limited to the SIM's country through countryIso, and its
                // result comes back to onActivityResult under request code 1. If Play services is
                // missing or needs repair, the exception is caught and nothing opens.
                AutocompleteFilter typeFilter = new AutocompleteFilter.Builder().setCountry(countryIso).setTypeFilter(5).build();
                Intent intent =
                        new PlaceAutocomplete.IntentBuilder(2)
                                .setFilter(typeFilter)
                                .build(getActivity());
                startActivityForResult(intent, 1);
            } catch (GooglePlayServicesRepairableException e) {
            } catch (GooglePlayServicesNotAvailableException e) {
            }
        } else if (v == surveyCard) {
            // The remaining branches open a page or a share sheet and log an analytics event whose
            // "value" parameter names the group of actions.
            startActivity(new Intent(context, SurveyActivity.class));
            AppUtils.logFirebaseEvent(context,"btn_click","survey_click_start_nav");
        } else if (v == aboutUsRow) {
            AppUtils.logFirebaseEvent(context,"btn_click","click_about_us");
            startActivity(new Intent(context, AboutUsActivity.class));
        } else if (v == contactUsRow) {
            startActivity(new Intent(context, ContactUsActivity.class));
            Bundle bundle = new Bundle();
            bundle.putString("value", "btn_click");
            FirebaseAnalytics.getInstance(context).logEvent("click_contact_us", bundle);
        } else if (v == faqRow) {
            new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse("https://app.example/faqs"));
            Bundle bundle = new Bundle();
            bundle.putString("value", "btn_click");
            FirebaseAnalytics.getInstance(context).logEvent("click_faq", bundle);
        } else if (v == privacyRow) {
            new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse("https://app.example/home"));
            Bundle bundle = new Bundle();
            bundle.putString("value", "btn_click");
            FirebaseAnalytics.getInstance(context).logEvent("click_privacy", bundle);
        } else if (v == termsRow) {
            new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse("https://app.example/termsandconditions"));
            Bundle bundle = new Bundle();
            bundle.putString("value", "btn_click");
            FirebaseAnalytics.getInstance(context).logEvent("click_faq", bundle);
        } else if (v == facebookShareIcon) {
            AppUtils.shareTextViaFacebook(context);
            Bundle bundle = new Bundle();
            bundle.putString("value", "share");
            FirebaseAnalytics.getInstance(context).logEvent("share_facebook", bundle);
        } else if (v == whatsAppShareIcon) {
            AppUtils.shareTextViaWhatsApp(context);
            Bundle bundle = new Bundle();
            bundle.putString("value", "share");
            FirebaseAnalytics.getInstance(context).logEvent("share_whatsapp", bundle);
        } else if (v == otherShareIcon) {
            AppUtils.shareDefaultText(context);
            Bundle bundle = new Bundle();
            bundle.putString("value", "share");
            FirebaseAnalytics.getInstance(context).logEvent("share_native", bundle);
        } else if (v == rateNoButton) {
            // Thumbs down opens the contact page rather than the store, while thumbs up leads to
            // showRateUsDialog.
            context.startActivity(new Intent(context, ContactUsActivity.class));
            Bundle bundle = new Bundle();
            bundle.putString("value", "rate_action");
            FirebaseAnalytics.getInstance(context).logEvent("rate_thumb_down", bundle);
        } else if (v == rateYesButton) {
            Bundle bundle = new Bundle();
            bundle.putString("value", "rate_action");
            FirebaseAnalytics.getInstance(context).logEvent("rate_thumb_up", bundle);
            showRateUsDialog();
        } else if (v == shareButton) {
            AppUtils.shareFromCard(context);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the fragment cancels the countdown so that it stops ticking while the screen is
        // stopped. onDestroy and hiding the page cancel it the same way.
        if (otpTimer != null) otpTimer.cancel();
    }
}
