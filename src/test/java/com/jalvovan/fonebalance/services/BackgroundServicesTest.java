/*
 * Checks the app's background services by creating them under Robolectric and calling their
 * lifecycle and callback methods directly. The tests cover MyService's start and its restart
 * alarm, the token and config refresh paths that subscribe to the allDevices topic, and the
 * messaging service's handling of a data message. Started services are read in order through
 * nextStartedService, which the package's tests share.
 */
package com.jalvovan.fonebalance.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** MyService, ConfigRefreshService, MyInstanceIDListenerService and MyFirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Skips started intents without a component and returns the next service's class name, or null
     * when none is queued; any Context works because its application's shadow is read.
     */
    static String nextStartedService(Context context) {
        Intent next;
        do { // the Facebook SDK asks Play services for the ad id: not ours
            next = shadowOf((Application) context.getApplicationContext()).getNextStartedService();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void myServiceStartsBothWorkersAndItsRestartAlarmKeepsFiring() throws Exception {
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create();
        // onStartCommand must return START_STICKY and start DataUsageService, then SpeedService,
        // in that order.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
        assertEquals(DataUsageService.class.getName(), nextStartedService(app));
        assertEquals(SpeedService.class.getName(), nextStartedService(app));

        // Removing the task must schedule a repeating ELAPSED_REALTIME_WAKEUP alarm every 30 000
        // ms.
        controller.get().onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(30 * 1000, alarm.interval);
        // every firing of the repeating alarm must start MyService again, not only the first
        for (int firing = 0; firing < 3; firing++) {
            alarm.operation.send();
            assertEquals(MyService.class.getName(), nextStartedService(app));
        }
    }

    @Test
    public void tokenRefreshAndConfigRefreshSubscribeAllDevicesOnce() {
        // Clears earlier logs so only this test's subscribe calls are counted.
        ShadowLog.clear();
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        // The first token refresh records allDevices in preferences and subscribes to the topic.
        assertTrue(PreferenceUtils.getBoolean(app, "allDevices"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("allDevices"));

        Robolectric.buildIntentService(ConfigRefreshService.class, new Intent()).create().handleIntent();
        // A config refresh and a second token refresh follow; neither may subscribe again, so
        // across all three calls the log must hold exactly one subscribe message.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        int subscribeCalls = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            if (item.msg.equals("subscribeToTopic allDevices")) subscribeCalls++;
        }
        assertEquals(1, subscribeCalls);

        // the app's messaging service takes a data message and does nothing with it
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/allDevices", Collections.singletonMap("k", "v")));
        // No service was started and no notification was posted.
        assertEquals(null, nextStartedService(app));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
