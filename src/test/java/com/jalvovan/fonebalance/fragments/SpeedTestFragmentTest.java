/*
 * Drives MainActivity's Speed page end to end: each test starts a local speed-test HTTP server,
 * points the app's base URL at it, fakes Wi-Fi and a fixed location fix, then clicks through the
 * page. With the looper in PAUSED mode, background downloads and geocoding run on real threads
 * while idleUntil pumps the main looper until stored rows or visible views show the outcome. Tests
 * then check stored rows, preferences, started activities and services, toasts and dialogs.
 * runTest assumes location permission is already granted and the store is empty, because it waits
 * for exactly one row.
 */
package com.jalvovan.fonebalance.fragments;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.anastr.speedviewlib.SpeedView;
import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.activities.SpeedResultListActivity;
import com.jalvovan.fonebalance.services.SpeedService;
import com.jalvovan.fonebalance.utils.Constants;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.melvivia.flosdk.models.SpeedTestLog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import servers.SpeedTestServer;

import static com.jalvovan.fonebalance.fragments.SpeedFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Speed page of MainActivity: first view, a test run, the location, sharing, the two switches. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {SpeedFixture.LastLocation.class, SpeedFixture.CityGeocoder.class})
public class SpeedTestFragmentTest {

    // Started fresh before each test and stopped after it, so no requests leak between tests.
    private HttpServer server;
    private MainActivity activity;
    // Root view of the SpeedTestFragment found by openSpeedPage; it stays null if no such fragment
    // is attached.
    private View page;

    @Before
    public void wifiAndServer() throws Exception {
        onWifi("HomeNet");
        // Port 0 lets the system pick a free port, which is read back to build the base URL on the
        // next line.
        server = SpeedTestServer.start(0);
        Constants.SPEED_TEST_BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/speedcheck/";
        // SERVED records the requested file names; clearing it here makes its size count only this
        // test's downloads.
        SpeedTestServer.SERVED.clear();
        Location fix = new Location("fused");
        fix.setLatitude(18.52);
        fix.setLongitude(73.85);
        // Every test starts with the same fix (18.52, 73.85), which the location tests later find
        // in preferences and the stored row.
        LastLocation.last = fix;
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once; the error test also stops it early, mid-test.
        server.stop(0);
    }

    private View openSpeedPage() {
        // setup() takes the activity through create, start and resume, so the ViewPager's
        // fragments have their views by the time the loop below runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SpeedTestFragment) page = f.getView();
        }
        return page;
    }

    private void grantLocation() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Start pressed, waits for phase 2 to store its row. */
    private SpeedTestLog runTest() throws Exception {
        page.findViewById(R.id.btn_StartSpeedTest).performClick();
        // Waits for exactly one stored row, so it only works on an empty store with location
        // already granted; otherwise the permission dialog appears and nothing is stored within
        // the 60 s limit.
        idleUntil(() -> stored().size() == 1, 60000);
        return stored().get(0);
    }

    @Test
    public void firstViewShowsDateNetworkSwitchesAndLastThreeTests() {
        long now = System.currentTimeMillis();
        // Stores four rows from i = 4 down to 1, each i minutes old with i Mbps, so Net1/City1 at
        // 1 Mbps is the newest and the oldest of the four drops out of the three-row preview.
        for (int i = 4; i >= 1; i--) store("Wifi", "Net" + i, "City" + i, 1000000L * i, now - i * 60000L);
        // The notification switch should start checked from this preference; the Wi-Fi alert
        // switch has no preference set and should start unchecked.
        PreferenceUtils.putBoolean(app(), "current_speed_notification", true);
        PreferenceUtils.putString(app(), "last_location", "Pune");

        openSpeedPage();

        assertEquals(new SimpleDateFormat("MM/dd/yy").format(new Date()), text(page, R.id.tv_date));
        assertFalse(text(page, R.id.tv_time).isEmpty());
        assertEquals("HomeNet", text(page, R.id.tv_deviceNetworkName));
        assertEquals(R.drawable.ic_wifi, iconOf(page, R.id.iv_deviceNetwork));
        assertEquals("Pune", hint(page, R.id.tv_DeviceNetworkType));
        assertEquals("WIFI", PreferenceUtils.getString(app(), "CURRENT_NETWORK_TYPE"));
        assertTrue(((SwitchCompat) page.findViewById(R.id.sc_current_speed)).isChecked());
        assertFalse(((SwitchCompat) page.findViewById(R.id.sc_wifi_connected)).isChecked());
        RecyclerView list = page.findViewById(R.id.rv_speedResults);
        assertEquals(3, list.getAdapter().getItemCount());
        // The RecyclerView creates no child rows until it is measured and laid out, so getChildAt
        // would return null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        assertEquals("City1", text(list.getChildAt(0), R.id.tv_name));
        // 1000000 bps shown as megabits with two decimals gives 1.00 Mbps.
        assertEquals("1.00 Mbps", text(list.getChildAt(0), R.id.tv_speed));
        assertEquals(View.VISIBLE, page.findViewById(R.id.RVViewAll).getVisibility());

        page.findViewById(R.id.btnRVViewAll).performClick();
        assertEquals(SpeedResultListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startAsksForLocationThenRunsBothPhasesAndStoresOneTest() throws Exception {
        openSpeedPage();
        page.findViewById(R.id.btn_StartSpeedTest).performClick();
        // Without the permission the page shows its own explanation dialog first; the system
        // request only follows its positive button.
        AlertDialog own = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(own.isShowing());
        own.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        assertTrue(stored().isEmpty());

        grantLocation();
        // Grants the permission in the shadow before delivering the callback, so any later
        // permission check the page makes also passes.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Waits for both the stored row and the shown result view, since the row is written before
        // the result panel appears.
        idleUntil(() -> stored().size() == 1 && page.findViewById(R.id.vw_speed_result_1).isShown(), 60000);

        SpeedTestLog log = stored().get(0);
        assertEquals("1mb.zip", SpeedTestServer.SERVED.get(0));
        // Two requests are served, the first being 1mb.zip, matching the two phases of one run.
        assertEquals(2, SpeedTestServer.SERVED.size());
        assertEquals("HomeNet", log.getNetworkName());
        assertEquals("Wifi", log.getNetworkType());
        assertEquals("Pune", log.getCity());
        assertEquals("India", log.getCountry());
        assertEquals(18.52, log.getLatitude(), 1e-9);
        // The floor of 3000000 bps checks that a real measured rate was stored, not zero or a
        // placeholder.
        assertTrue(log.getSpeed() > 3000000);
        assertTrue(System.currentTimeMillis() - log.getLogDate().getTime() < 60000);
        // The label is the stored speed divided by 1000000, formatted with two decimals plus "
        // Mbps", e.g. 4523000 becomes 4.52 Mbps.
        assertEquals(String.format("%.2f", log.getSpeed() / 1000000f) + " Mbps", text(page, R.id.tv_speed));
        assertEquals("Mb/s", ((SpeedView) page.findViewById(R.id.speedResultPointer)).getUnit());
        for (int id : new int[]{R.id.rb_browsing, R.id.rb_gaming, R.id.rb_video_streaming}) {
            assertEquals(5f, ((RatingBar) page.findViewById(id)).getRating(), 0f);
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.vw_speed_result_share).getVisibility());
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.rv_speedResults)).getAdapter().getItemCount());
    }

    @Test
    public void aDeniedLocationOpensTheAppsSettingsPage() {
        openSpeedPage();
        page.findViewById(R.id.btn_StartSpeedTest).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Robolectric records requestPermissions as a started activity with this action; reading
        // it here also removes it, so the next read returns the settings intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.jalvovan.fonebalance", settings.getDataString());
        // A refused permission must not start a run, so the history stays empty and shows its
        // empty-text row.
        assertTrue(stored().isEmpty());
        RecyclerView list = page.findViewById(R.id.rv_speedResults);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        assertEquals(app().getString(R.string.no_history_to_show), text(list.getChildAt(0), R.id.tv_emptyText));
    }

    @Test
    public void noNetworkOrADownloadErrorShowsAToastAndStoresNothing() throws Exception {
        // Granted before the page opens so neither click below gets the permission dialog.
        grantLocation();
        openSpeedPage();
        offline();
        page.findViewById(R.id.iv_test_again).performClick();
        assertEquals("Turn on internet first", ShadowToast.getTextOfLatestToast());

        onWifi("HomeNet");
        // With the server stopped the download fails, exercising the error path rather than the
        // offline check.
        server.stop(0);
        page.findViewById(R.id.btn_StartSpeedTest).performClick();
        // The start button hides as soon as a run begins and must return once the error toast is
        // shown.
        assertEquals(View.GONE, page.findViewById(R.id.btn_StartSpeedTest).getVisibility());
        String error = app().getString(R.string.speed_error_text);
        idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_StartSpeedTest).getVisibility());
        // Gives any late background work half a second to post results, then runs them, so the
        // empty-store check also catches a late write.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(stored().isEmpty());
    }

    @Test
    public void theLastFixAndItsCityGoToPrefsAndTheLabel() throws Exception {
        grantLocation();
        openSpeedPage();
        page.findViewById(R.id.btn_StartSpeedTest).performClick();
        // Both the label and the JSON log preference are written after the geocoder answers, so
        // waiting for both avoids racing the lookup.
        idleUntil(() -> "Pune".equals(text(page, R.id.tv_DeviceNetworkType))
                && !PreferenceUtils.getString(app(), "last_location_log").isEmpty(), 10000);

        assertFalse("geocoded on the UI thread", CityGeocoder.onMainThread);
        assertEquals("Pune", PreferenceUtils.getString(app(), "last_location"));
        // Coordinates are stored as floats, so a 1e-4 tolerance absorbs the float rounding of
        // 18.52 and 73.85.
        assertEquals(18.52f, app().getSharedPreferences("fonebalance_prefs", 0).getFloat("current_lattitude", 0), 1e-4f);
        assertEquals(73.85f, app().getSharedPreferences("fonebalance_prefs", 0).getFloat("current_longitude", 0), 1e-4f);
        String json = PreferenceUtils.getString(app(), "last_location_log");
        assertTrue(json, json.contains("\"city\":\"Pune\"") && json.contains("\"hour\":0"));
        idleUntil(() -> stored().size() == 1, 60000);
        assertEquals("Pune", stored().get(0).getCity());
    }

    @Test
    public void backOnThePageMidTestTheTestGoesOnAndTheHistoryKeepsOneDivider() throws Exception {
        // One row is stored first, so a finished run makes the total two and the list already has
        // content when the view is rebuilt.
        store("Wifi", "Net1", "City1", 1000000L, System.currentTimeMillis() - 60000L);
        grantLocation();
        openSpeedPage();
        ViewPager tabs = activity.findViewById(R.id.vwPager_main);
        tabs.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        page.findViewById(R.id.btn_StartSpeedTest).performClick();
        // Switching tabs while the run is in progress checks that the page keeps the running state
        // rather than resetting.
        tabs.setCurrentItem(0); // away and back while the first phase runs
        tabs.setCurrentItem(1);
        assertEquals(View.GONE, page.findViewById(R.id.btn_StartSpeedTest).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.speedProgressView).getVisibility());
        idleUntil(() -> stored().size() == 2 && page.findViewById(R.id.vw_speed_result_1).isShown(), 60000);
        tabs.setCurrentItem(0);
        tabs.setCurrentItem(1);
        // Rebuilding the page view must not add another divider to the RecyclerView, so exactly
        // one item decoration is expected.
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.rv_speedResults)).getItemDecorationCount());
    }

    @Test
    public void aSpeedPageWithoutArgumentsOpens() {
        openSpeedPage();
        SpeedTestFragment bare = new SpeedTestFragment();
        // commitNow attaches the fragment synchronously, so its view exists for the check on the
        // next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bare).commitNow();
        assertEquals(View.VISIBLE, bare.getView().findViewById(R.id.btn_StartSpeedTest).getVisibility());
    }

    @Test
    public void aResultIsSharedAsAJpegAndTheRatingsExplained() throws Exception {
        grantLocation();
        openSpeedPage();
        runTest();
        for (String pkg : new String[]{"com.twitter.android", "com.whatsapp", "com.facebook.katana"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Registers the three share targets as installed so the targeted share intents resolve
            // to them.
            shadowOf(app().getPackageManager()).installPackage(info);
        }
        int[] icons = {R.id.iv_share_twitter, R.id.iv_share_whatsapp, R.id.iv_share_fb, R.id.iv_share_messenger};
        // Each icon maps to the package its intent must name; the last icon's intent names no
        // package.
        String[] targets = {"com.twitter.android", "com.whatsapp", "com.facebook.katana", null};
        for (int i = 0; i < icons.length; i++) {
            page.findViewById(icons[i]).performClick();
            // Each click starts a chooser; sharedImage unwraps the inner intent and checks that
            // its JPEG was written.
            Intent share = sharedImage(shadowOf(activity).getNextStartedActivity());
            assertEquals(targets[i], share.getPackage());
            assertEquals(app().getString(R.string.speed_share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        }

        page.findViewById(R.id.shareBtn).performClick();
        Intent text = shadowOf(activity).getNextStartedActivity();
        // The share button sends plain text, not the screenshot.
        assertEquals(app().getString(R.string.txt_share_as_defualt_3), text.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.sec_gaming).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the gaming section opens a dialog whose message explains that rating.
        assertEquals(app().getString(R.string.dialog_gaming_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theTwoSwitchesWriteTheirPrefsAndStartTheLiveSpeedService() {
        openSpeedPage();
        while (shadowOf((Application) app()).getNextStartedService() != null) ;
        page.findViewById(R.id.sc_current_speed).performClick();
        // The assertions pass defaults opposite to the expected value, so a missing key fails
        // instead of matching by default.
        assertTrue(PreferenceUtils.getBoolean(app(), "current_speed_notification", false));
        Intent started = shadowOf((Application) app()).getNextStartedService();
        assertNotNull(started);
        assertEquals(SpeedService.class.getName(), started.getComponent().getClassName());

        page.findViewById(R.id.sc_wifi_connected).performClick();
        assertTrue(PreferenceUtils.getBoolean(app(), "wifi_connection_alert_notification", false));
        page.findViewById(R.id.sc_wifi_connected).performClick();
        assertFalse(PreferenceUtils.getBoolean(app(), "wifi_connection_alert_notification", true));
    }
}
