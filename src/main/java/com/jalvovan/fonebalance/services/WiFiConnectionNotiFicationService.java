/*
 * Posts a notification with the Wi-Fi network name and signal strength taken from the incoming
 * intent's extras. A tap opens MainActivity. Each intent builds a fresh builder and posts it under
 * the fixed id from Constants, so a newer notice replaces the older one. It only alerts once and
 * clears itself when tapped.
 */
package com.jalvovan.fonebalance.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.utils.Constants;

public class WiFiConnectionNotiFicationService extends IntentService {

    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private NotificationCompat.Builder builder;
    private Notification notification;

    public WiFiConnectionNotiFicationService() {
        super("WiFiConnectionNotiFicationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras must be present; otherwise nothing is posted.
        if (intent != null && intent.hasExtra("wifi_connection_name") && intent.hasExtra("rssi_strength")) {
            RemoteViews notificationView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.custom_wifi_connected_notification);
            String wifiName = intent.getStringExtra("wifi_connection_name");
            // Names longer than 12 characters become their first 9 plus " ...": "HomeNetwork5G"
            // shows as "HomeNetwo ...". Names of 10 to 12 characters are shown whole.
            if (wifiName.length() > 12) {
                notificationView.setTextViewText(R.id.tv_connection_name, wifiName.substring(0, 9) + " ...");
            }
            else {
                notificationView.setTextViewText(R.id.tv_connection_name, wifiName);
            }
            // The strength is shown exactly as the caller formatted it.
            notificationView.setTextViewText(R.id.tv_signal_strength, intent.getStringExtra("rssi_strength"));
            Intent intentReportTab = new Intent(getApplicationContext(), MainActivity.class);
            intentReportTab.putExtra("via_notification", "speed_check_notification");
            intentReportTab.setAction("via_notification");
            notificationView.setOnClickPendingIntent(R.id.btn_speed_notification, PendingIntent.getActivity(this, 0, intentReportTab,
                    PendingIntent.FLAG_ONE_SHOT));
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            builder = new NotificationCompat.Builder(this);
            builder.setCustomContentView(notificationView);
            // Same request code 0 and intent as the button's click, so both use the same
            // PendingIntent.
            pendingIntent = PendingIntent.getActivity(this, 0, intentReportTab, PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.ic_stat_wifi_noti);
            // Reposting under the same id updates the notice silently, and a tap dismisses it.
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(true);
            builder.setColor(Color.WHITE);
            notification = builder.build();
            notificationManager.notify(Constants.WIFI_NOTIFICATION_ID, notification);
        }
    }
}
