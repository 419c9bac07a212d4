/*
 * Exercises the profile page, pager position 2 of MainActivity, through ScreenFixture helpers,
 * with a SIM country and the call permission set up before each test. Profile edits are checked on
 * screen and in PreferenceUtils, and some again on a freshly started activity to show they
 * persist. Number verification runs against OtpServer, started by startOtpServer. openVerifyDialog
 * walks the number and confirm dialogs, the code is looked up from the stored verification id, and
 * sms builds the SMS_RECEIVED broadcast that the app reads. Waits on network work use idleUntil,
 * because the paused looper only advances when told to.
 */
package com.jalvovan.fonebalance.fragments;

import static com.jalvovan.fonebalance.ScreenFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.AboutUsActivity;
import com.jalvovan.fonebalance.activities.ContactUsActivity;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.activities.SurveyActivity;
import com.jalvovan.fonebalance.ui.AppUsageUtils;
import com.jalvovan.fonebalance.utils.Constants;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import servers.OtpServer;

/** The Profile ("More") page of the Main shell. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void sim() {
        // The SIM country code drives both the country filter of the place picker and the dialling
        // prefix shown beside the number, checked below as IN and +91.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @Test
    public void nameAgeAndCityAreStoredAndShownAgain() {
        MainActivity main = startMain();
        View v = page(main, 2).getView();

        ((EditText) v.findViewById(R.id.et_name)).setText("Asha");
        v.findViewById(R.id.NameSaveIcon).performClick();
        // Saving the name writes it to preferences at once and shows the tappable name label.
        assertEquals("Asha", PreferenceUtils.getString(app, "name", ""));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_name).getVisibility());

        v.findViewById(R.id.tv_name).performClick();
        // Tapping the label reopens the name in a dialog. Its positive button writes the new value
        // and refreshes the label.
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.et_name_pop_up)).setText("Asha K");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Asha K", PreferenceUtils.getString(app, "name", ""));
        assertEquals("Asha K", ((TextView) v.findViewById(R.id.tv_name)).getText().toString());

        v.findViewById(R.id.et_dob).performClick();
        AlertDialog ageDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = find(ageDialog.getWindow().getDecorView(), NumberPicker.class);
        // Age is picked in years from 13 to 100 and stored as a birth date on 1 January of the
        // current year minus the age, so 30 gives 01/01/(year − 30).
        assertEquals(13, picker.getMinValue());
        assertEquals(100, picker.getMaxValue());
        picker.setValue(30);
        ageDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals("01/01/" + (year - 30), PreferenceUtils.getString(app, "dob", ""));
        assertEquals("30", ((TextView) v.findViewById(R.id.et_dob)).getText().toString());

        v.findViewById(R.id.tv_cityName).performClick();
        Intent pick = nextStarted(main);
        assertEquals(PlaceAutocomplete.ACTION_PICK_PLACE, pick.getAction());
        // The picker is limited to the SIM's country, upper-cased from the lower-case code set in
        // sim. The place name in the result is stored as the city.
        assertEquals("IN", pick.getStringExtra(PlaceAutocomplete.EXTRA_COUNTRY));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE_NAME, "Pune"));
        assertEquals("Pune", PreferenceUtils.getString(app, "city", ""));

        // Opened again: the stored profile is shown and the age is derived from dob.
        View again = page(startMain(), 2).getView();
        assertEquals("30", ((TextView) again.findViewById(R.id.et_dob)).getText().toString());
        // The recomputed age is also written back under its own age key.
        assertEquals(30, PreferenceUtils.getInt(app, "age"));
        assertEquals("Pune", ((TextView) again.findViewById(R.id.tv_cityName)).getText().toString());
        assertEquals("+91", ((TextView) again.findViewById(R.id.tv_ccMobileNumber_1)).getText().toString());
    }

    @Test
    public void bothNumbersAreVerifiedByTheSmsCodeFromFonver() throws Exception {
        startOtpServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Two active subscriptions make the second-number row appear. With one, the row is hidden,
        // as secondNumberRowIsHiddenWithOneSim checks.
        twoSims(2);
        View v = page(startMain(), 2).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.secNumberHead).getVisibility());

        // Verifying the primary number stores it and swaps the unverified edit icon for the
        // verified one.
        verifyBySms(v.findViewById(R.id.iconEditPrmUnVerified), "9876543210");
        assertEquals("9876543210", PreferenceUtils.getString(app, "mobile_number", ""));
        assertEquals("9876543210", ((TextView) v.findViewById(R.id.et_mobileNumber_1)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.iconEditPrmVerified).getVisibility());

        verifyBySms(v.findViewById(R.id.iconEditSecUnVerified), "9123456780");
        assertEquals("9123456780", PreferenceUtils.getString(app, "alter_mobile_number", ""));
        // Verifying the second number leaves the primary untouched, so each number keeps its own
        // key.
        assertEquals("9876543210", PreferenceUtils.getString(app, "mobile_number", ""));
        assertEquals(View.VISIBLE, v.findViewById(R.id.iconEditSecVerified).getVisibility());
    }

    @Test
    public void resentCodeReplacesTheExpiredVerifyDialog() throws Exception {
        startOtpServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        View v = page(startMain(), 2).getView();
        final Dialog first = openVerifyDialog(v.findViewById(R.id.iconEditPrmUnVerified), "9988776655");
        // Advancing the paused looper's clock by 121 seconds lets the code's waiting period run
        // out, so the resend row appears without the test really waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_resendOTP).getVisibility());

        first.findViewById(R.id.tv_resendOTP).performClick();
        // Resending closes the old dialog and opens a new one once the new code has been
        // requested.
        idleUntil(() -> ShadowDialog.getLatestDialog() != first);
        final Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        // This code comes from the sender without the prefix used elsewhere and is still accepted,
        // so both sender forms work.
        app.sendBroadcast(sms("FONVER", OtpServer.codeFor(PreferenceUtils.getString(app, "verification_id", ""))));
        idleUntil(() -> !second.isShowing());
        assertEquals("9988776655", PreferenceUtils.getString(app, "mobile_number", ""));
    }

    @Test
    public void codeWithoutVerifyDialogIsIgnoredAndFailedVerifyClosesTheDialog() throws Exception {
        startOtpServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        View v = page(startMain(), 2).getView();
        // With no verify dialog open, a code SMS must change nothing. Idling lets the receiver run
        // before the dialog is opened.
        app.sendBroadcast(sms("VM-FONVER", "Your Flo code is 4821."));
        idle();

        final Dialog verify = openVerifyDialog(v.findViewById(R.id.iconEditPrmUnVerified), "9988776655");
        // The service now answers with an error page, not JSON.
        Constants.OTP_SERVICE_URL = Constants.OTP_SERVICE_URL.replace("/otp/", "/gone/");
        app.sendBroadcast(sms("VM-FONVER", "Your Flo code is 4821."));
        // A reply to the code check that is not JSON closes the dialog, shows the generic error
        // toast and leaves no number stored.
        idleUntil(() -> !verify.isShowing());
        assertFalse(verify.isShowing());
        assertEquals(str(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceUtils.getString(app, "mobile_number", ""));
    }

    @Test
    public void secondNumberRowIsHiddenWithOneSim() {
        twoSims(1);
        // With one subscription the second-number row is removed from the layout: GONE, not
        // INVISIBLE.
        assertEquals(View.GONE, page(startMain(), 2).getView().findViewById(R.id.secNumberHead).getVisibility());
    }

    @Test
    public void surveyLinksShareAndRateOpenTheirScreens() {
        // Registering this package lets the share-to-package button find its target, so it opens a
        // chooser around an intent aimed at that package. The other messaging target is not
        // installed, so its button only shows a toast.
        android.content.pm.PackageInfo fb = new android.content.pm.PackageInfo();
        fb.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(fb);
        MainActivity main = startMain();
        View v = page(main, 2).getView();

        assertEquals(View.VISIBLE, v.findViewById(R.id.takeSurvey_CV).getVisibility());
        v.findViewById(R.id.takeSurvey_CV).performClick();
        assertEquals(SurveyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        v.findViewById(R.id.rv_AboutUs).performClick();
        assertEquals(AboutUsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        v.findViewById(R.id.rv_ContactUs).performClick();
        assertEquals(ContactUsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        int[] rows = {R.id.rv_Faq, R.id.rv_Privacy, R.id.rv_Tnc};
        String[] urls = {"https://app.example/faqs", "https://app.example/home", "https://app.example/termsandconditions"};
        // The FAQ, privacy and terms rows each open their page as a custom tab, recognised by the
        // session extra that custom-tabs intents carry.
        for (int i = 0; i < 3; i++) {
            v.findViewById(rows[i]).performClick();
            Intent tab = nextStarted(main);
            assertEquals(urls[i], tab.getDataString());
            assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        }

        v.findViewById(R.id.iv_shareWithFB).performClick();
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.facebook.katana", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        v.findViewById(R.id.iv_shareWithWhatsApp).performClick();
        assertEquals(str(R.string.dont_have_whats_app), ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.iv_shareWithOthers).performClick();
        assertEquals(str(R.string.txt_share_as_defualt_2), nextStarted(main).getStringExtra(Intent.EXTRA_TEXT));
        v.findViewById(R.id.shareBtn).performClick();
        assertEquals(str(R.string.txt_share_as_defualt_3), nextStarted(main).getStringExtra(Intent.EXTRA_TEXT));

        // The rating buttons behave differently. No opens the contact screen. Yes asks for
        // confirmation, then opens the store page, marks the app rated and hides the rating row,
        // which stays hidden on a new start.
        v.findViewById(R.id.btn_rate_no).performClick();
        assertEquals(ContactUsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        v.findViewById(R.id.btn_rate_yes).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted(main).getDataString());
        assertTrue(AppUsageUtils.isAppRated(app));
        assertEquals(View.GONE, v.findViewById(R.id.lv_rateUs).getVisibility());
        assertEquals(View.GONE, page(startMain(), 2).getView().findViewById(R.id.lv_rateUs).getVisibility());
    }

    /** Enters the number, confirms it and returns the code dialog once the code has been sent. */
    private Dialog openVerifyDialog(View editIcon, String number) throws Exception {
        // Each step takes the latest dialog, so the order matters. The edit icon opens the number
        // dialog, its positive button opens a confirmation, and confirming starts the code
        // request. The wait ends once the latest dialog has a code field.
        editIcon.performClick();
        final AlertDialog numberDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) numberDialog.findViewById(R.id.et_mobileNumber)).setText(number);
        numberDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_otpNumber) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void verifyBySms(View editIcon, String number) throws Exception {
        Dialog verify = openVerifyDialog(editIcon, number);
        assertTrue(verify.isShowing());
        // OtpServer derives the expected code from the verification id the app stored when it
        // requested the code.
        String code = OtpServer.codeFor(PreferenceUtils.getString(app, "verification_id", ""));
        // A message from another sender must leave the code field empty. Only the expected
        // sender's message fills it, with the code picked out of the surrounding words and
        // punctuation; the app then verifies and closes the dialog by itself.
        app.sendBroadcast(sms("VM-BANKER", "Your code is " + code));
        idle();
        assertEquals("", ((EditText) verify.findViewById(R.id.et_otpNumber)).getText().toString());
        app.sendBroadcast(sms("VM-FONVER", "Your Flo code is " + code + ". Do not share it."));
        idle();
        assertEquals(code, ((EditText) verify.findViewById(R.id.et_otpNumber)).getText().toString());
        idleUntil(() -> !verify.isShowing());
        assertFalse(verify.isShowing());
    }

    /**
     * Installs n active subscriptions with ids 1 to n in slots 0 to n − 1, so n = 1 gives a
     * one-SIM phone.
     */
    private void twoSims(int n) {
        List<android.telephony.SubscriptionInfo> infos = new ArrayList<>();
        for (int i = 0; i < n; i++) infos.add(SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i).buildSubscriptionInfo());
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfoList(infos);
    }

    /** An SMS_RECEIVED broadcast with one GSM SMS-DELIVER PDU from an alphanumeric sender. */
    static Intent sms(String from, String body) {
        byte[] addr = pack7(from), text = pack7(body);
        // Sized for the SMSC length, first octet and address length (3), the address type (1), the
        // packed address, PID and DCS (2), a 7-byte timestamp, the user-data length (1) and the
        // packed text.
        byte[] pdu = new byte[3 + 1 + addr.length + 2 + 7 + 1 + text.length];
        int i = 0;
        pdu[i++] = 0; // no SMSC
        pdu[i++] = 0x04; // SMS-DELIVER
        // The address length counts semi-octets of the packed sender: 9 characters are 63 bits,
        // and (63 + 3) / 4 = 16, matching the 8 bytes pack7 returns.
        pdu[i++] = (byte) ((from.length() * 7 + 3) / 4);
        pdu[i++] = (byte) 0xD0; // alphanumeric address
        System.arraycopy(addr, 0, pdu, i, addr.length);
        // PID and DCS stay zero from array creation, so the index only has to skip them.
        i += addr.length + 2; // PID 0, DCS 0 (GSM 7-bit)
        byte[] scts = {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
        System.arraycopy(scts, 0, pdu, i, 7);
        i += 7;
        // For 7-bit text the user-data length counts characters (septets), not packed bytes.
        pdu[i++] = (byte) body.length();
        System.arraycopy(text, 0, pdu, i, text.length);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
    }

    /**
     * GSM 7-bit packing puts character i in bits i·7 to i·7+6 of the output, least significant
     * first, so n characters need (7n + 7) / 8 bytes. Letters, digits, space, '.' and '-' have the
     * same codes in the GSM default alphabet as in ASCII, so masking each char to 7 bits is enough
     * for the strings used here.
     */
    private static byte[] pack7(String s) {
        byte[] out = new byte[(s.length() * 7 + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i) & 0x7f, bit = i * 7;
            out[bit / 8] |= (byte) (c << (bit % 8));
            // A character spills into the next byte only when its start bit within the byte is
            // above 1. At offset 7, for the second character, one bit stays (the byte cast drops
            // the rest) and the top six bits shift down by 1 into the next byte. At offsets 0 and
            // 1 all seven bits fit.
            if (bit % 8 > 1) out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        return out;
    }
}
