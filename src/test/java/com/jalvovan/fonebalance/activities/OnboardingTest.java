/*
 * Walks the app's entry and onboarding flow under Robolectric. It covers the tutorial slider and
 * its timer, the survey-or-splash routing for returning users, the splash and call-permission
 * gate, the permission, phone and OTP pages of the onboarding pager, and the avatar page that ends
 * onboarding. ShellFixture supplies permission grants, database content from JSON, looper idling,
 * waitFor for conditions and next, which gives the class name of the next started activity or
 * null. tearDown clears the database content, so a node set by one test does not reach the next.
 */
package com.jalvovan.fonebalance.activities;

import static com.jalvovan.fonebalance.activities.ShellFixture.app;
import static com.jalvovan.fonebalance.activities.ShellFixture.grant;
import static com.jalvovan.fonebalance.activities.ShellFixture.idle;
import static com.jalvovan.fonebalance.activities.ShellFixture.next;
import static com.jalvovan.fonebalance.activities.ShellFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.FragmentTabsAdapter;
import com.jalvovan.fonebalance.fragments.AskPermissionFragment;
import com.jalvovan.fonebalance.fragments.GenderSelectionFragment;
import com.jalvovan.fonebalance.fragments.VerifyMobileFragment;
import com.jalvovan.fonebalance.fragments.VerifyOtpFragment;
import com.jalvovan.fonebalance.ui.AdjustableScroller;
import com.jalvovan.fonebalance.utils.Constants;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;

import com.sun.net.httpserver.HttpServer;

import servers.OtpServer;

/** Entry routing, tutorial, permissions, phone/OTP, avatar, splash gate. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OnboardingTest {

    @After
    public void tearDown() throws Exception {
        // null removes the JSON content a test may have set.
        ShellFixture.database(null);
    }

    private static PermissionAndOTPActivity onboardingPager() {
        // setup runs create, start and resume, so the pager is shown on its first page.
        return Robolectric.buildActivity(PermissionAndOTPActivity.class).setup().get();
    }

    private static ViewPager pager(PermissionAndOTPActivity a) {
        return a.findViewById(R.id.vp_permission_and_otp);
    }

    /** Taps the positive button of the dialog on screen. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work the click queued before the caller asserts.
        idle();
    }

    @Test
    public void firstLaunchShowsAutoSlidingTutorialThenLetsFloOpensTheOnboardingPager() throws Exception {
        ActivityController<OnBoardingTutorialActivity> controller = Robolectric.buildActivity(OnBoardingTutorialActivity.class).setup();
        OnBoardingTutorialActivity tutorial = controller.get();
        // The timer field is fetched up front so that the finally block can cancel the real Timer
        // even when an assertion fails; otherwise its thread could keep ticking into later tests.
        Field timer = OnBoardingTutorialActivity.class.getDeclaredField("autoSlideTimer");
        timer.setAccessible(true);
        try {
            ViewPager slider = tutorial.findViewById(R.id.vp_onBoardingSlider);
            assertEquals(4, slider.getAdapter().getCount());
            // mScroller is ViewPager's private scroller, so finding an AdjustableScroller there
            // shows the slider replaced it.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            assertTrue(scroller.get(slider) instanceof AdjustableScroller);
            // The real Timer ticks after 1 s, then every 2 s, each tick showing the next page.
            waitFor(() -> slider.getCurrentItem() == 1);

            // The terms link opens as a custom tab, which the session extra on the intent shows.
            tutorial.findViewById(R.id.tncTV).performClick();
            Intent terms = shadowOf(tutorial).getNextStartedActivity();
            assertEquals(Uri.parse("https://app.example/terms"), terms.getData());
            assertTrue(terms.hasExtra(CustomTabsIntent.EXTRA_SESSION));

            // The start button opens the onboarding pager and finishes the tutorial.
            tutorial.findViewById(R.id.btn_letsFlo).performClick();
            assertEquals(PermissionAndOTPActivity.class.getName(), next(tutorial));
            assertTrue(tutorial.isFinishing());
            // Once the finished tutorial is destroyed, its slides stop.
            controller.pause().stop().destroy();
            int shown = slider.getCurrentItem();
            // Sleeping 2.5 s spans more than one 2 s tick, so a timer still running after destroy
            // would have moved the page.
            Thread.sleep(2500);
            idle();
            assertEquals(shown, slider.getCurrentItem());
        } finally {
            ((Timer) timer.get(tutorial)).cancel();
        }
        // The pager holds four pages in order: permissions, phone number, OTP and avatar; onInt(n)
        // in later tests jumps to page n.
        FragmentTabsAdapter steps = (FragmentTabsAdapter) pager(onboardingPager()).getAdapter();
        assertEquals(4, steps.getCount());
        assertTrue(steps.getItem(0) instanceof AskPermissionFragment);
        assertTrue(steps.getItem(1) instanceof VerifyMobileFragment);
        assertTrue(steps.getItem(2) instanceof VerifyOtpFragment);
        assertTrue(steps.getItem(3) instanceof GenderSelectionFragment);
    }

    @Test
    public void returningUserGetsTheSurveyWhenDueElseTheSplashAndSurveyNodeIsStored() throws Exception {
        Context app = app();
        // Onboarding done with the two permissions it requires.
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceUtils.putBoolean(app, "should_show_onboarding_screen", false);
        // The Survey node's type, randomhead and repeat_interval become survey_head_type,
        // survey_head_random and survey_show_after_n_days, as asserted below.
        ShellFixture.database("{\"Survey\": {\"type\": 2, \"randomhead\": 1, \"repeat_interval\": 7}}");

        // Never shown (time 0): more than 4 days ago, so the survey is due.
        OnBoardingTutorialActivity entry = Robolectric.buildActivity(OnBoardingTutorialActivity.class).setup().get();
        assertEquals(SurveyActivity.class.getName(), next(entry));
        // Routing to the survey stamps survey_shown_time with the current time.
        assertTrue(System.currentTimeMillis() - PreferenceUtils.getLong(app, "survey_shown_time") < 60000);
        // idle runs pending main-looper work, and the database values are checked only after it.
        idle();
        assertEquals(7, PreferenceUtils.getLong(app, "survey_show_after_n_days"));
        assertEquals(2, PreferenceUtils.getInt(app, "survey_head_type"));
        assertEquals(1, PreferenceUtils.getInt(app, "survey_head_random"));

        // Shown just now: not due, so the splash.
        entry = Robolectric.buildActivity(OnBoardingTutorialActivity.class).setup().get();
        assertEquals(SplashScreenActivity.class.getName(), next(entry));
        // Survey answered: never again.
        PreferenceUtils.putLong(app, "survey_shown_time", 0);
        PreferenceUtils.putBoolean(app, "should_show_survey", false);
        entry = Robolectric.buildActivity(OnBoardingTutorialActivity.class).setup().get();
        assertEquals(SplashScreenActivity.class.getName(), next(entry));
        // A database without the Survey node leaves the stored interval.
        ShellFixture.database("{}");
        entry = Robolectric.buildActivity(OnBoardingTutorialActivity.class).setup().get();
        // idle lets the empty database read finish; the stored interval of 7 must survive it.
        idle();
        assertEquals(SplashScreenActivity.class.getName(), next(entry));
        assertEquals(7, PreferenceUtils.getLong(app, "survey_show_after_n_days"));
    }

    @Test
    public void splashOpensMainWithPermissionsElseTheCallGateWhichMovesOnOnceGranted() {
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash waits before routing: nothing has started until the looper is advanced by 200
        // ms.
        assertNull(next(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), next(splash));

        // Without CALL_PHONE the splash goes to the call-permission gate instead of Main.
        ShellFixture.deny(Manifest.permission.CALL_PHONE);
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(AskPermissionActivity.class.getName(), next(splash));

        ActivityController<AskPermissionActivity> gate = Robolectric.buildActivity(AskPermissionActivity.class).setup();
        // Created while the permission is still denied, the gate stays where it is.
        assertNull(next(gate.get()));
        gate.get().findViewById(R.id.tv_givePermission).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(gate.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        grant(Manifest.permission.CALL_PHONE);
        // Pause and resume make the gate check again; with the grant in place it opens Main.
        gate.pause().resume();
        assertEquals(MainActivity.class.getName(), next(gate.get()));
    }

    @Test
    public void permissionsPageMovesOnOnlyWhenCallAndStorageAreGranted() {
        ActivityController<PermissionAndOTPActivity> c = Robolectric.buildActivity(PermissionAndOTPActivity.class).setup();
        PermissionAndOTPActivity a = c.get();
        a.findViewById(R.id.btn_giveAccess).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The page asks for storage, call and SMS together, in this order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
                Manifest.permission.SEND_SMS}, asked.requestedPermissions);

        grant(Manifest.permission.CALL_PHONE);
        // The results are passed by hand in request order: only call is granted.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The mandatory label animates and the pager stays on page 0; storage is required, while
        // SMS is not, as the later move on without it shows.
        assertFalse(shadowOf((View) a.findViewById(R.id.tv_mandatory)).getAnimations().isEmpty());
        assertEquals(0, pager(a).getCurrentItem());

        // Asked before and no rationale: the app's settings screen, then back with storage granted.
        a.findViewById(R.id.btn_giveAccess).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pause and resume after the settings screen make the page check again.
        c.pause().resume();
        // AskPermissionFragment moves on with onInt(3): the avatar page.
        assertEquals(3, pager(a).getCurrentItem());
    }

    @Test
    public void phoneAndOtpPagesAgainstTheOtpServer() throws Exception {
        // Port 0 lets the system pick a free port, and the OTP service URL is pointed at it.
        HttpServer server = OtpServer.start(0);
        Constants.OTP_SERVICE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/otp/";
        try {
            // A SIM country of "in" makes the phone page show the "+91" prefix.
            shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
            ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network is kept so it can be restored after the offline step.
            NetworkInfo network = cm.getActiveNetworkInfo();
            PermissionAndOTPActivity a = onboardingPager();
            // onInt(1) jumps straight to the phone page.
            a.onInt(1);
            idle();
            assertEquals("+91", ((TextView) a.findViewById(R.id.tv_mcc)).getText().toString());
            EditText number = a.findViewById(R.id.et_mobileNumber);
            number.setText("9876543210");

            // With no active network, the dialog's positive button opens the system settings.
            shadowOf(cm).setActiveNetworkInfo(null);
            a.findViewById(R.id.btn_getOTP).performClick();
            confirm();
            assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
            shadowOf(cm).setActiveNetworkInfo(network);

            // A five-digit number is rejected: a toast appears, the field animates, and the pager
            // stays on page 1.
            number.setText("12345");
            a.findViewById(R.id.btn_getOTP).performClick();
            confirm();
            waitFor(() -> "Please enter a valid mobile number".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(shadowOf(number).getAnimations().isEmpty());
            assertEquals(1, pager(a).getCurrentItem());

            // A valid ten-digit number reaches the server; on reply the pager moves to the OTP
            // page and stores the verification id, a timeout of 120 and the number.
            number.setText("9876543210");
            a.findViewById(R.id.btn_getOTP).performClick();
            confirm();
            waitFor(() -> pager(a).getCurrentItem() == 2);
            String id = PreferenceUtils.getString(a, "verification_id");
            assertEquals("120", PreferenceUtils.getString(a, "time_out"));
            assertEquals("9876543210", PreferenceUtils.getString(a, "mobile_number"));
            // codeFor returns the code the server issued for that verification id.
            String code = OtpServer.codeFor(id);
            assertNotNull(code);

            EditText otp = a.findViewById(R.id.et_otpNumber);
            // The wrong code is one more than the real one, or 1000 when the real one is 9999, so
            // it never grows to five digits.
            otp.setText(String.valueOf(Integer.parseInt(code) == 9999 ? 1000 : Integer.parseInt(code) + 1));
            a.findViewById(R.id.btn_verifyOTP).performClick();
            waitFor(() -> "Please enter the correct OTP".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(2, pager(a).getCurrentItem());

            // The right code moves the pager to the avatar page.
            otp.setText(code);
            a.findViewById(R.id.btn_verifyOTP).performClick();
            waitFor(() -> pager(a).getCurrentItem() == 3);
        } finally {
            // Stopping the server in finally frees the port even when a wait fails.
            server.stop(0);
        }
    }

    @Test
    public void avatarPageStoresGenderEndsOnboardingAndOpensTheSplash() {
        PermissionAndOTPActivity a = onboardingPager();
        a.findViewById(R.id.btn_giveAccess).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        grant(asked.requestedPermissions);
        // All zeros means PERMISSION_GRANTED for each of the three, so the page goes straight to
        // the avatar page.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[3]);
        assertEquals(3, pager(a).getCurrentItem());
        idle();

        // Done without an avatar only shows a toast, and onboarding continues.
        a.findViewById(R.id.btn_done).performClick();
        assertEquals("Please select an avatar", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // The female avatar stores gender 2, clears the onboarding flag and hands over to the
        // splash.
        a.findViewById(R.id.iv_femaleAvatar).performClick();
        a.findViewById(R.id.btn_done).performClick();
        assertEquals(2, PreferenceUtils.getInt(a, "gender"));
        assertFalse(PreferenceUtils.getBoolean(a, "should_show_onboarding_screen", true));
        assertEquals(SplashScreenActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }
}
