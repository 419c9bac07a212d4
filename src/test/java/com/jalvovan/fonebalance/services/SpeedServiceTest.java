/*
 * Tests the ongoing notification 999 that SpeedService posts. `onHandleIntent` posts it with the
 * speed, the network name from preferences and a mobile-data type icon. Advancing the paused main
 * looper with SpeedFixture's `idleUntil` then shows speeds derived from changes in the
 * TrafficStats counters. `shown` inflates the notification's RemoteViews each time, so helpers
 * always read the latest post. Once the `current_speed_notification` preference is false, a new
 * service instance removes the notification.
 */
package com.jalvovan.fonebalance.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTrafficStats;

import static com.jalvovan.fonebalance.fragments.SpeedFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ongoing live-speed notification 999. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SpeedServiceTest {

    /**
     * Notifications are read through the shadow of the application's NotificationManager, with
     * `app()` coming from SpeedFixture.
     */
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));

    private View shown() {
        return notifications.getNotification(999).contentView.apply(app(), new FrameLayout(app()));
    }

    private String speedShown() {
        return text(shown(), R.id.tv_speed);
    }

    private int typeIcon() {
        return iconOf(shown(), R.id.ic_type_network);
    }

    @Test
    public void liveSpeedFromTrafficDeltasWithItsIconUntilThePrefIsOff() throws Exception {
        // An active connected mobile LTE network is why the type icon is expected to be the
        // mobile-data drawable.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        PreferenceUtils.putString(app(), "current_network_name", "Carrier");
        PreferenceUtils.putString(app(), "CURRENT_NETWORK_TYPE", "4G");
        PreferenceUtils.putBoolean(app(), "current_speed_notification", true);
        // Mobile counters stay zero throughout; only total received bytes change. The speeds shown
        // therefore follow the total counters.
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(1000000);
        SpeedService service = Robolectric.buildIntentService(SpeedService.class).create().get();

        service.onHandleIntent(new Intent(app(), SpeedService.class));
        // The first handling has no earlier sample to compare with, so the speed reads 0.0 Kbps.
        assertEquals("0.0 Kbps", speedShown());
        assertEquals("Carrier", text(shown(), R.id.tv_network));
        assertEquals(R.drawable.ic_mobile_data, typeIcon());
        assertTrue((notifications.getNotification(999).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // 51,200 more received bytes show as "50 KB/s", and the small icon switches to the
        // matching drawable.
        ShadowTrafficStats.setTotalRxBytes(1000000 + 50 * 1024);
        idleUntil(() -> "50 KB/s".equals(speedShown()), 5000);
        assertEquals(R.drawable.wkb50, notifications.getNotification(999).getSmallIcon().getResId());
        assertEquals("Carrier", text(shown(), R.id.tv_network));
        assertEquals(R.drawable.ic_mobile_data, typeIcon());
        // A further 2,097,152 bytes show as "2.0 MB/s", with its own small icon.
        ShadowTrafficStats.setTotalRxBytes(1000000 + 50 * 1024 + 2 * 1024 * 1024);
        idleUntil(() -> "2.0 MB/s".equals(speedShown()), 5000);
        assertEquals(R.drawable.wmb2, notifications.getNotification(999).getSmallIcon().getResId());

        Intent tap = shadowOf(notifications.getNotification(999).contentIntent).getSavedIntent();
        assertEquals("speed_check_notification", tap.getStringExtra("via_notification"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Tapping opens MainActivity on page 1 of the main ViewPager.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vwPager_main)).getCurrentItem());

        PreferenceUtils.putBoolean(app(), "current_speed_notification", false);
        Thread.sleep(1200);
        // A fresh instance handling an empty intent, with the preference now false, leaves no
        // notification 999.
        Robolectric.buildIntentService(SpeedService.class).create().get().onHandleIntent(new Intent());
        assertNull(notifications.getNotification(999));
    }
}
