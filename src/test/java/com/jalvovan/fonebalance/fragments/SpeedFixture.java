/*
 * Shared test setup for the Speed page tests: it fakes device state (Wi-Fi or offline, last
 * location fix, geocoder answers), stores and reads speed-test rows through the same repository
 * the app uses, and reads back what the screen shows. Tests call onWifi or offline first, then
 * drive the UI, and use idleUntil to pump the paused main looper while real background threads and
 * local sockets finish. LastLocation and CityGeocoder are Robolectric shadows whose public static
 * fields tests set before a run and read after it, so their values are shared by every instance
 * and persist between calls.
 */
package com.jalvovan.fonebalance.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.melvivia.flosdk.data.SpeedTestLogRepository;
import com.melvivia.flosdk.models.SpeedTestLog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setup shared by the speed-test tests (Speed page, history screens, live-speed service). */
public final class SpeedFixture {

    /**
     * Holds only static helpers and shadow classes, so it is never instantiated.
     */
    private SpeedFixture() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Connects the device to the Wi-Fi network ssid. */
    public static void onWifi(String ssid) {
        // The Wi-Fi manager and the connectivity manager are both set so the SSID the page reads
        // and the connected Wi-Fi state agree; a supplicant state of COMPLETED marks the
        // association as finished rather than in progress.
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    public static void offline() {
        // A null active network is how the connectivity manager reports no connection at all, so
        // the page's online check fails.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Stores a finished test as the Speed page does. */
    public static SpeedTestLog store(String type, String name, String city, long speed, long time) {
        // Builds the row with a null id and the given date, name, type, city and speed, filling
        // the remaining fields with fixed values; the repository's returned row is handed back to
        // the caller.
        SpeedTestLog log = new SpeedTestLog(null, new Date(time), name, type, 0, 0, city, "R", "C", speed, "");
        return new SpeedTestLogRepository().insertSpeedTestLog(log);
    }

    public static List<SpeedTestLog> stored() {
        return new SpeedTestLogRepository().getAllSpeedTestLogs();
    }

    /** Runs the main looper until done holds (background threads and sockets keep going meanwhile). */
    public static void idleUntil(Callable<Boolean> done, long maxMillis) throws Exception {
        // The deadline is wall-clock time because the work being waited on runs on real threads;
        // for example a limit of 60000 allows roughly 60 s of idle-and-poll rounds.
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the timeout assertion, so a condition that turns
            // true in the last round still passes.
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets background threads and sockets make progress between looper
            // idles instead of spinning.
            Thread.sleep(20);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String hint(View root, int id) {
        // A view with no hint set makes getHint() return null, and this helper then fails with a
        // NullPointerException.
        return ((TextView) root.findViewById(id)).getHint().toString();
    }

    public static int iconOf(View root, int id) {
        // Returns the drawable resource id the image was inflated from, so tests can compare it
        // with an R.drawable constant.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The chooser's inner share intent; checks the JPEG it points at was written. */
    public static Intent sharedImage(Intent chooser) {
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Takes the string form of the stream extra as a file path, then asserts that the file has
        // a .jpg name and non-zero length before the inner share intent is returned.
        File jpeg = new File(share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(jpeg + " written", jpeg.getName().endsWith(".jpg") && jpeg.length() > 0);
        return share;
    }

    /** Play services' fused location: the device's last fix is LAST (Play services can't run here). */
    @Implements(FusedLocationProviderClient.class)
    public static class LastLocation {
        /**
         * Read on every getLastLocation call; a null value yields a completed task whose result is
         * null.
         */
        public static Location last;

        @Implementation
        protected Task<Location> getLastLocation() {
            // Tasks.forResult returns an already-completed task, so success listeners fire without
            // any real location request.
            return Tasks.forResult(last);
        }
    }

    /** The network geocoder: every point is in CITY. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * The locality written into every returned address; tests may change it before a lookup.
         */
        public static String city = "Pune";
        /** Whether the last lookup ran on the main (UI) thread. */
        public static boolean onMainThread;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available so the app goes on to call getFromLocation instead
            // of skipping the lookup.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Compares the calling thread's looper with the main looper, letting tests assert the
            // lookup ran off the UI thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            Address a = new Address(Locale.US);
            a.setLocality(city);
            a.setAdminArea("Maharashtra");
            a.setCountryName("India");
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            // Always a single address, whatever maxResults asks for, echoing the queried
            // coordinates with fixed admin area and country.
            return Collections.singletonList(a);
        }
    }
}
