/*
 * Tests the main shell: its three pages and titles, disabled swiping and the double-back exit. It
 * also covers the routing of notification taps to pages, a speed check started by a tap on an open
 * activity, the update dialog driven by version info that ShellFixture supplies, and the alarm and
 * config refresh started on launch. setUp grants the call and contacts permissions and turns off
 * onboarding, so main opens its own pages. tearDown resets the database content between tests. The
 * helpers build the activity with setup, idle the paused looper, and find pages by the tags
 * FragmentPagerAdapter assigns.
 */
package com.jalvovan.fonebalance.activities;

import static com.jalvovan.fonebalance.activities.ShellFixture.app;
import static com.jalvovan.fonebalance.activities.ShellFixture.grant;
import static com.jalvovan.fonebalance.activities.ShellFixture.idle;
import static com.jalvovan.fonebalance.activities.ShellFixture.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.fragments.NewStatsFragment;
import com.jalvovan.fonebalance.fragments.ProfileFragment;
import com.jalvovan.fonebalance.fragments.SpeedTestFragment;
import com.jalvovan.fonebalance.services.ConfigRefreshService;
import com.jalvovan.fonebalance.services.MyService;
import com.jalvovan.fonebalance.utils.Constants;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import com.sun.net.httpserver.HttpServer;

import servers.SpeedTestServer;

/** Main shell, notification routing, update check, background scheduling. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        // With onboarding left on, the speed check test shows that main starts the tutorial and
        // finishes instead.
        PreferenceUtils.putBoolean(app(), "should_show_onboarding_screen", false);
    }

    @After
    public void tearDown() throws Exception {
        // Passes null to the same call updateDialog uses to supply version info, so no update data
        // is left over for the next test.
        ShellFixture.database(null);
    }

    private static MainActivity main(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static ViewPager pager(MainActivity a) {
        return a.findViewById(R.id.vwPager_main);
    }

    private static Fragment page(MainActivity a, int position) {
        // "android:switcher:" plus the pager id and the position is the tag FragmentPagerAdapter
        // gives each page fragment, so pages are found without going through the adapter.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vwPager_main + ":" + position);
    }

    private static String title(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void mainShellHasThreePagesTitlesFollowTabsNoSwipingAndBackTwiceExits() {
        MainActivity a = main(new Intent());
        assertTrue(page(a, 0) instanceof NewStatsFragment);
        assertTrue(page(a, 1) instanceof SpeedTestFragment);
        assertTrue(page(a, 2) instanceof ProfileFragment);
        assertEquals("Usage", title(a));
        TabLayout tabs = a.findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        assertEquals(2, pager(a).getCurrentItem());
        assertEquals("More", title(a));
        tabs.getTabAt(1).select();
        assertEquals(1, pager(a).getCurrentItem());
        assertEquals("Speed Test", title(a));

        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Neither touch handler takes a down event, so a swipe cannot start and pages change only
        // through the tabs.
        assertFalse(pager(a).onInterceptTouchEvent(down));
        assertFalse(pager(a).onTouchEvent(down));

        a.onBackPressed();
        // The first back press only shows the toast.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // After 2.1 seconds the first press has lapsed, so the next press only repeats the toast,
        // and the third, coming right after it, exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void eachNotificationTapLandsOnItsPageWithItsSourceInThePagesArguments() {
        String[] extras = {"fixed_notification_default_data_usage", "fixed_notification_daily_data_usage",
                "fixed_notification_bill_cycle_data_usage", "speed_check_notification"};
        String[] actions = {"notifi_recev_monthly", "notifi_recev_weekly", "notifi_recev_daily", "notifi_recev_alert",
                "notifi_bkg_recev_alert", "notification_recev_bill_cycle_forecast", "notification_recev_bill_cycle"};
        // Eleven taps are tried: four carry a via_notification extra and seven arrive as an intent
        // action.
        for (int i = 0; i < extras.length + actions.length; i++) {
            Intent tap = i < extras.length ? new Intent().putExtra("via_notification", extras[i])
                    : new Intent(actions[i - extras.length]);
            String source = i < extras.length ? extras[i] : actions[i - extras.length];
            MainActivity a = main(tap);
            // Only the speed check tap lands on page 1; the failure message names the source being
            // tried.
            assertEquals(source, source.equals("speed_check_notification") ? 1 : 0, pager(a).getCurrentItem());
            for (int p = 0; p < 3; p++) {
                // All three pages get the tap's source as an argument, whichever page is selected.
                assertEquals(source, page(a, p).getArguments().getString("FROM_IN_APP_NOTIFICATION"));
            }
        }
    }

    @Test
    public void speedCheckTapOnAnOpenMainStartsATestUnlessOnboardingIsPending() throws Exception {
        // Port 0 lets the system choose a free port; the base URL is then pointed at this local
        // server.
        HttpServer server = SpeedTestServer.start(0);
        Constants.SPEED_TEST_BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/speedcheck/";
        try {
            grant(Manifest.permission.ACCESS_FINE_LOCATION);
            // singleTop in the manifest, so a tap while Main is open reaches onNewIntent.
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app().getPackageManager()
                    .getActivityInfo(new ComponentName(app(), MainActivity.class), 0).launchMode);
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
            MainActivity a = c.get();
            Intent tap = new Intent().putExtra("via_notification", "speed_check_notification");
            // newIntent delivers the tap to the activity that is already running.
            c.newIntent(tap);
            assertEquals(1, pager(a).getCurrentItem());
            View speedPage = page(a, 1).getView();
            // A hidden start button and a visible progress view mean a speed test is under way.
            assertEquals(View.GONE, speedPage.findViewById(R.id.btn_StartSpeedTest).getVisibility());
            assertEquals(View.VISIBLE, speedPage.findViewById(R.id.speedProgressView).getVisibility());

            // Once onboarding is pending, the same tap starts the tutorial and finishes main.
            PreferenceUtils.putBoolean(a, "should_show_onboarding_screen", true);
            c.newIntent(tap);
            assertEquals(OnBoardingTutorialActivity.class.getName(), next(a));
            assertTrue(a.isFinishing());
        } finally {
            // Stopped in finally so that a failed assert does not leave the server running.
            server.stop(0);
        }
    }

    private static Dialog updateDialog(String versionInfo) throws Exception {
        // Supplies the version info as JSON, then resets the recorded dialogs so that
        // getLatestDialog returns null when the new main shows none.
        ShellFixture.database("{\"VersionInfo\": " + versionInfo + "}");
        ShadowDialog.reset();
        main(new Intent());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void updateCheckShowsMandatoryOptionalOrWhatsNewOncePerVersion() throws Exception {
        // The manifest's versionCode is 1.
        Dialog mandatory = updateDialog("{\"min\": 2, \"latest\": 3, \"release_notes\": \"<b>Fixes</b>\"}");
        assertEquals("Update required", text(mandatory, R.id.tvUpdateTitle));
        // The HTML tags in the release notes are rendered, leaving only their text.
        assertEquals("Fixes", text(mandatory, R.id.tvRelaeseNotes));
        assertFalse(shadowOf(mandatory).isCancelable());
        assertEquals(View.GONE, mandatory.findViewById(R.id.btnNegative).getVisibility());
        mandatory.findViewById(R.id.btnPositive).performClick();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());

        // min 1 is met but latest 2 is newer, so the dialog is optional and can be cancelled.
        Dialog optional = updateDialog("{\"min\": 1, \"latest\": 2, \"release_notes\": \"New\"}");
        assertEquals("Update available", text(optional, R.id.tvUpdateTitle));
        assertTrue(shadowOf(optional).isCancelable());
        assertEquals(View.VISIBLE, optional.findViewById(R.id.btnNegative).getVisibility());

        // latest equals the installed version, so the notes are shown as what's new and version 1
        // is recorded in cl_version_shown.
        Dialog whatsNew = updateDialog("{\"min\": 1, \"latest\": 1, \"release_notes\": \"Notes\"}");
        assertEquals("What's new", text(whatsNew, R.id.tvUpdateTitle));
        assertEquals(1, PreferenceUtils.getInt(app(), "cl_version_shown"));
        // With that version recorded, the same info opens no dialog the second time.
        assertNull(updateDialog("{\"min\": 1, \"latest\": 1, \"release_notes\": \"Notes\"}"));
    }

    @Test
    public void mainSchedulesMyServiceAndConfigRefreshSubscribesAllDevicesOnce() {
        MainActivity a = main(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // MyService is scheduled as a repeating RTC_WAKEUP alarm every 30000 ms, which is 30
        // seconds.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(30000, alarm.getIntervalMs());
        Intent repeated = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(MyService.class.getName(), repeated.getComponent().getClassName());

        Intent refresh;
        // Started services are drained until ConfigRefreshService turns up, skipping intents
        // without a component; assertNotNull fails if the queue runs out first.
        do {
            refresh = shadowOf(app()).getNextStartedService();
            assertNotNull(refresh);
        } while (refresh.getComponent() == null
                || !ConfigRefreshService.class.getName().equals(refresh.getComponent().getClassName()));
        // The flag is still false before the refresh service has run.
        assertFalse(PreferenceUtils.getBoolean(a, "allDevices"));
        // Running the intent service by hand subscribes the device to the allDevices topic and
        // sets the flag.
        Robolectric.buildIntentService(ConfigRefreshService.class, refresh).create().handleIntent();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("allDevices"));
        assertTrue(PreferenceUtils.getBoolean(a, "allDevices"));
    }
}
