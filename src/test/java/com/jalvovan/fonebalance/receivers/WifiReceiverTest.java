/*
 * Exercises WifiReceiver through the connectivity broadcasts routed to it, with network state set
 * up in Robolectric shadows by connect. Before each test Constants.IP_LOOKUP_URL is pointed at a
 * local IpLookupServer, and it is restored after, so the receiver's ISP lookup stays on the
 * machine. broadcast returns the services the receiver started, in order; from these the tests
 * check SpeedService, the connected alert, stored preferences and the ISP log written in the
 * background. The alert is followed through WiFiConnectionNotiFicationService to the notification
 * and on to MainActivity, opened from its tap.
 */
package com.jalvovan.fonebalance.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.services.SpeedService;
import com.jalvovan.fonebalance.services.WiFiConnectionNotiFicationService;
import com.jalvovan.fonebalance.utils.Constants;
import com.jalvovan.fonebalance.utils.PreferenceUtils;
import com.jalvovan.fonebalance.views.CustomViewPager;
import com.melvivia.flosdk.data.WifiISPRepository;
import com.melvivia.flosdk.models.WifiISPLog;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import servers.IpLookupServer;

/** WifiReceiver as the system drives it (manifest broadcasts) and the "connected" notification it asks for. */
@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started fresh before each test and stopped after it.
     */
    private HttpServer server;
    /**
     * Holds the URL from before the test, put back in stopLookupServer because
     * Constants.IP_LOOKUP_URL is static and shared by every test.
     */
    private String defaultUrl;

    @Before
    public void startLookupServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        server = IpLookupServer.start(0);
        defaultUrl = Constants.IP_LOOKUP_URL;
        Constants.IP_LOOKUP_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/json";
    }

    @After
    public void stopLookupServer() {
        Constants.IP_LOOKUP_URL = defaultUrl;
        server.stop(0);
    }

    private void connect(int type, String extraInfo, int rssi) {
        // A connected, available network of the given type becomes the active one; its extra info
        // is the quoted SSID for Wi-Fi and null for mobile.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(extraInfo);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi counts as enabled only for a Wi-Fi connection.
        wifi.setWifiEnabled(type == ConnectivityManager.TYPE_WIFI);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setRssi(rssi);
        // With null extra info the SSID is left unset.
        if (extraInfo != null) shadowOf(wifiInfo).setSSID(extraInfo);
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
    }

    private List<Intent> broadcast(String action) {
        // Cleared first so the returned list holds only the services this one broadcast started,
        // in start order.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(action));
        // Runs the receiver before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) started.add(next);
        return started;
    }

    private static String classOf(List<Intent> intents, int i) {
        return intents.get(i).getComponent().getClassName();
    }

    @Test
    public void wifiConnectionStoresNetworkLooksUpItsIspAndStartsSpeedService() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI, "\"HomeNet\"", -60);
        List<Intent> started = broadcast("android.net.wifi.STATE_CHANGE");

        // The quoted SSID is stored without its quotes, along with network type Wifi.
        assertEquals("Wifi", PreferenceUtils.getString(app, "CURRENT_NETWORK_TYPE"));
        assertEquals("HomeNet", PreferenceUtils.getString(app, "current_network_name"));
        // Here SpeedService is the only service started.
        assertEquals(1, started.size());
        assertEquals(SpeedService.class.getName(), classOf(started, 0));

        WifiISPRepository repository = new WifiISPRepository();
        // The ISP lookup finishes in the background. This polls up to 500 times, 10 ms apart
        // (about 5 s), idling the main looper each time so posted work can complete, and stops as
        // soon as a log exists.
        for (int i = 0; i < 500 && repository.getAllWifiISPLogs().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<WifiISPLog> logs = repository.getAllWifiISPLogs();
        // One log per connection, tagged with the SSID and filled from the local server's reply;
        // the raw reply is kept and contains its query field.
        assertEquals(1, logs.size());
        WifiISPLog log = logs.get(0);
        assertEquals("HomeNet", log.getWifiName());
        assertEquals("Loopback Broadband", log.getIsp());
        assertEquals("Bengaluru", log.getCity());
        assertEquals("Karnataka", log.getRegion());
        assertEquals("India", log.getCountry());
        assertEquals(12.9716, log.getLatitude(), 1e-6);
        assertEquals(77.5946, log.getLongitude(), 1e-6);
        assertTrue(log.getData().contains("\"query\""));
    }

    @Test
    public void changeOfNetworkShowsConnectedNotificationThatOpensTheSpeedPage() {
        // With the alert enabled and HomeNet stored as the last network, connecting to another
        // SSID counts as a change.
        PreferenceUtils.putBoolean(app, "wifi_connection_alert_notification", true);
        PreferenceUtils.putString(app, "current_network_name", "HomeNet");
        connect(ConnectivityManager.TYPE_WIFI, "\"CoffeeShopGuest5G\"", -70);
        List<Intent> started = broadcast("android.net.wifi.STATE_CHANGE");

        // The alert service is started before SpeedService.
        assertEquals(2, started.size());
        Intent alert = started.get(0);
        assertEquals(WiFiConnectionNotiFicationService.class.getName(), classOf(started, 0));
        assertEquals(SpeedService.class.getName(), classOf(started, 1));
        // The receiver turns RSSI -70 into the label Medium (66 %) and passes it to the alert as
        // an extra.
        assertEquals("Medium (66 %)", alert.getStringExtra("rssi_strength"));

        // Delivers the alert intent straight to the service so the notification gets posted.
        Robolectric.buildIntentService(WiFiConnectionNotiFicationService.class, alert).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(Constants.WIFI_NOTIFICATION_ID);
        // Inflating the RemoteViews lets the displayed texts be read.
        View shown = notification.contentView.apply(app, null);
        // Long names are cut to their first nine characters plus " ...", so CoffeeShopGuest5G
        // becomes CoffeeSho ...
        assertEquals("CoffeeSho ...", ((TextView) shown.findViewById(R.id.tv_connection_name)).getText().toString());
        assertEquals("Medium (66 %)", ((TextView) shown.findViewById(R.id.tv_signal_strength)).getText().toString());

        // The intent saved behind the notification's tap opens MainActivity, which must land on
        // page 1 of its pager.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(1, ((CustomViewPager) main.findViewById(R.id.vwPager_main)).getCurrentItem());

        // the same network again is no change: no second alert
        List<Intent> again = broadcast("android.net.wifi.STATE_CHANGE");
        // The stored name is now CoffeeShopGuest5G, so only SpeedService starts.
        assertEquals(1, again.size());
        assertEquals(SpeedService.class.getName(), classOf(again, 0));
    }

    @Test
    public void mobileConnectionStoresCarrierAndStartsSpeedService() {
        // A mobile connection: no SSID and RSSI -127.
        connect(ConnectivityManager.TYPE_MOBILE, null, -127);
        // The SIM operator name is what becomes the stored network name.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Airtel");
        // Mobile changes arrive as CONNECTIVITY_ACTION rather than the Wi-Fi state broadcast.
        List<Intent> started = broadcast(ConnectivityManager.CONNECTIVITY_ACTION);

        assertEquals("Mobile", PreferenceUtils.getString(app, "CURRENT_NETWORK_TYPE"));
        assertEquals("Airtel", PreferenceUtils.getString(app, "current_network_name"));
        assertEquals(1, started.size());
        assertEquals(SpeedService.class.getName(), classOf(started, 0));
        // broadcast already drained the queue, and nothing more was started after it.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
