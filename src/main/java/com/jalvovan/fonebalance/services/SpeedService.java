/*
 * Shows an ongoing notification, id 999, with the current network transfer speed. Each handled
 * intent checks the "current_speed_notification" preference and connectivity. If both hold,
 * showInitialNotification posts the notification and replaces the static SpeedMonitor, whose
 * thread samples TrafficStats once a second and calls onIntFloat on this service. Otherwise the
 * notification is cancelled and the monitor stopped. onIntFloat formats the rate and
 * showNotification reposts it with a speed-based small icon. showNotification reuses the builder,
 * manager and pendingIntent fields set by showInitialNotification, so it depends on that call
 * having run first.
 */
package com.jalvovan.fonebalance.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.activities.MainActivity;
import com.jalvovan.fonebalance.listeners.IntFloatCallback;
import com.jalvovan.fonebalance.utils.ConnectivityUtils;
import com.jalvovan.fonebalance.utils.PreferenceUtils;

public class SpeedService extends IntentService implements IntFloatCallback {

    Notification notification;
    NotificationManager notificationManager;
    PendingIntent pendingIntent;
    NotificationCompat.Builder builder;
    private static SpeedMonitor monitor;

    public SpeedService() {
        super("SpeedService");
    }

    /**
     * Truncates a value to the given number of decimal places.
     */
    public static float roundTo(float value, int decimalPlace) {
        // Example: roundTo(3.47f, 1) gives 34.7, cast to 34, then 3.4; the cast truncates toward
        // zero, so -3.47 becomes -3.4.
        long iPart;

        // Shift the digits to keep in front of the point and drop the rest.
        iPart = (long) (value * Math.pow(10, decimalPlace));

        // Shift back to the original magnitude.
        return (float) (iPart / Math.pow(10, decimalPlace));
    }

    /**
     * Builds a drawable name from the speed in KB/s and looks it up; getIdentifier returns 0 when
     * no such drawable exists.
     */
    private int getSpeedIconId (float speedVal) {
        // Truncated to one decimal, so 0.56 becomes 0.5 and 57.8 becomes 57.8 before the integer
        // cast below.
        float mySpeedNum = roundTo(speedVal,1);
        String title = "";
        int resID = 0;
        // Fractional speeds below 1 map to "val" names: 0.5 gives "0.5", then "0a5", then
        // "val0a5".
        if ((mySpeedNum < 1) && (mySpeedNum!=0)) {
            title = "" + mySpeedNum;
            title = title.replace('.', 'a');
            title = title.replace(',', 'a');
            title = "val" + title;

            resID = getResources().getIdentifier(title, "drawable", getPackageName());
        }
        else if (mySpeedNum==0) {
            // Zero uses the same drawable as the initial notification.
            resID = getResources().getIdentifier("wkb0", "drawable", getPackageName());
        }
        else {
            // Whole KB names run up to 999: 57.8 gives "wkb57", and 999.5 still gives "wkb999".
            if ((int) mySpeedNum <= 999) {
                resID = getResources().getIdentifier("wkb" + (int) mySpeedNum, "drawable", getPackageName());
            } else {
                // Converts to MB and truncates: 1600 gives 1.5625, then 1.5, then "wmb1a5"; 1000
                // gives 0.976, then 0.9, then "wmb0a9".
                mySpeedNum = mySpeedNum / 1024;
                mySpeedNum = roundTo(mySpeedNum,1);
                title = ""+mySpeedNum;
                title = title.replace('.','a');
                title = title.replace(',','a');
                // Anything strictly above 10 MB shares one icon; exactly 10.0 takes the
                // whole-number branch and gives "wmb10".
                if (mySpeedNum>10) {
                    resID = getResources().getIdentifier("wmb" + "10plus", "drawable", getPackageName());
                }
                else if ((int) mySpeedNum == mySpeedNum) {
                    // Whole MB values drop the decimal, so 2.0 gives "wmb2" rather than "wmb2a0".
                    resID = getResources().getIdentifier("wmb" + (int) mySpeedNum, "drawable", getPackageName());
                }
                else {
                    resID = getResources().getIdentifier("wmb" + title.toString(), "drawable", getPackageName());
                }
            }
        }
        return resID;
    }

    /**
     * Enable or disable the current speed notification.
     */
    public static void setSpeedNotificationEnabled(boolean enabled, Context context) {
        // Stores the flag first so that onHandleIntent, started next, reads the new value and
        // either posts or cancels the notification.
        PreferenceUtils.putBoolean(context, "current_speed_notification", enabled);
        context.startService(new Intent(context, SpeedService.class));
    }

    @Override
    public void onIntFloat(int id, float speedKB) {
        // Below 10 shows one decimal ("7.3 KB/s"). From 10 up to 1023 shows truncated whole KB
        // ("512 KB/s"). From 1023 up shows MB: 2048 gives "2.0 MB/s". String.format uses the
        // default locale, so the separator can be a comma.
        String speedStr;
        if (speedKB < 10.0f) {
            speedStr = String.format("%.1f KB/s", speedKB);
        }
        else if (speedKB < 1023f) {
            speedStr = (int) speedKB + " KB/s";
        }
        else {
            speedStr = String.format("%.1f MB/s", speedKB/1024);
        }
        showNotification(1, speedKB, speedStr);
    }

    /**
     * Called on the monitor's poll thread once a second, rebuilding the whole view each time. Any
     * exception is caught and ignored, so a failed tick leaves the previous notification in place.
     */
    public void showNotification(int notificationID, float speedKB, String speedStr) {
        if (PreferenceUtils.getBoolean(getApplicationContext(), "current_speed_notification", false)) {
            try {
                if (ConnectivityUtils.isNetworkConnected(getApplicationContext())) {
                        RemoteViews notificationView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.custom_speed_notification);
                        notificationView.setTextViewText(R.id.tv_speed, speedStr);
                        notificationView.setTextViewText(R.id.tv_network, PreferenceUtils.getString(getApplicationContext(), "current_network_name", "Unknown"));
                        // A missing network type defaults to "Wifi", so the Wi-Fi icon is shown.
                        if (PreferenceUtils.getString(getApplicationContext(), "CURRENT_NETWORK_TYPE", "Wifi").equalsIgnoreCase("Wifi")) {
                            notificationView.setImageViewResource(R.id.ic_type_network, R.drawable.ic_wifi);
                        } else {
                            notificationView.setImageViewResource(R.id.ic_type_network, R.drawable.ic_mobile_data);
                        }
                        Intent intentReportTab = new Intent(getApplicationContext(), MainActivity.class);
                        intentReportTab.putExtra("via_notification", "speed_check_notification");
                        intentReportTab.setAction("via_notification");
                        notificationView.setOnClickPendingIntent(R.id.btn_speed_notification, PendingIntent.getActivity(this, 0, intentReportTab,
                                PendingIntent.FLAG_ONE_SHOT));
                        builder.setCustomContentView(notificationView);
                        builder.setOngoing(true);
                        builder.setContentIntent(pendingIntent);
                        // The icon comes from the raw speed, not from the formatted text.
                        builder.setSmallIcon(getSpeedIconId(speedKB));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder.setColor(Color.WHITE);
                        }
                        builder.setPriority(NotificationCompat.PRIORITY_LOW);
                        notification = builder.build();
                        // Reusing id 999 replaces the notification posted by
                        // showInitialNotification instead of adding another.
                        notificationManager.notify(999, notification);
                    }
            }catch (Exception ignored) {

            }
        }
    }

    public void showInitialNotification(Intent intent) {
        RemoteViews expandedView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.custom_speed_notification);
        // Placeholder text until the first monitor tick calls showNotification.
        expandedView.setTextViewText(R.id.tv_speed, "0.0 Kbps");
        expandedView.setTextViewText(R.id.tv_network, PreferenceUtils.getString(getApplicationContext(), "current_network_name","Unknown"));
        if (PreferenceUtils.getString(getApplicationContext(), "CURRENT_NETWORK_TYPE", "Wifi").equalsIgnoreCase("Wifi")) {
            expandedView.setImageViewResource(R.id.ic_type_network, R.drawable.ic_wifi);
        }
        else {
            expandedView.setImageViewResource(R.id.ic_type_network, R.drawable.ic_mobile_data);
        }
        Intent intentReportTab = new Intent(getApplicationContext(), MainActivity.class);
        intentReportTab.putExtra("via_notification", "speed_check_notification");
        intentReportTab.setAction("via_notification");
        expandedView.setOnClickPendingIntent(R.id.btn_speed_notification, PendingIntent.getActivity(this, 0, intentReportTab,
                PendingIntent.FLAG_ONE_SHOT));

        // Each call replaces the poll thread, which measures from the moment it is constructed.
        if (monitor != null) {
            // stop only clears the flag; the old thread finishes its current sleep and may report
            // once more before it exits.
            monitor.stop();
        }
        // The constructor takes the baseline counters, so the first report covers the time from
        // here to the end of the first one-second sleep.
        monitor = new SpeedMonitor(this);
        monitor.start();

        // These fields are kept because showNotification reuses them on every tick.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(this);
        builder.setOngoing(true);
        builder.setCustomContentView(expandedView);
        // Request code 0 matches the button intent above, so both resolve to the same
        // PendingIntent.
        pendingIntent = PendingIntent.getActivity(this, 0, intentReportTab, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.wkb0);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.WHITE);
        }
        notification = builder.build();
        notificationManager.notify(999, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Posts a one-shot restart 1000 ms after now on the non-waking elapsed clock, and the
        // restarted service reads the preference again.
        Log.i("tags", "TASKKKKKK");
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT));
        super.onTaskRemoved(rootIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Three outcomes: enabled and connected posts the notification; enabled but offline, or
        // disabled, cancels 999, stops the service and stops the monitor.
        if (PreferenceUtils.getBoolean(getApplicationContext(), "current_speed_notification", false)) {
            if (ConnectivityUtils.isNetworkConnected(getApplicationContext())) {
                showInitialNotification(intent);
            }
            else {
                try {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(999);
                    // stopSelf does not end the current onHandleIntent, so the monitor is still
                    // stopped on the next line.
                    stopSelf();
                    if (monitor != null) {
                        monitor.stop();
                    }
                }catch (Exception ignored) {

                }
            }
        }
        else {

            // This path has no try/catch, unlike the offline path above.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(999);
            stopSelf();
            if (monitor != null) {
                monitor.stop();
            }
        }
    }

    /**
     * Polls the traffic counters once a second and reports the transfer rate in KB/s.
     */
    public class SpeedMonitor {
        /**
         * "Other" counters hold total minus mobile bytes, so the four fields together add up to
         * all received and sent bytes.
         */
        private long otherRxBytes = 0;
        private long otherTxBytes = 0;
        private long mobileRxBytes = 0;
        private long mobileTxBytes = 0;
        private Thread thread;
        /**
         * Volatile because stop runs on a different thread from the poll loop that reads the flag.
         */
        private volatile boolean running;
        private IntFloatCallback listener;

        public SpeedMonitor(IntFloatCallback listener) {
            // The thread is created here but runs only after start(); a Thread can be started
            // once, which is why each replacement builds a new monitor.
            thread = new Thread(new SpeedPollTask());
            running = true;
            this.listener = listener;
            snapshotCounters();
        }

        private void snapshotCounters() {
            mobileRxBytes = TrafficStats.getMobileRxBytes();
            mobileTxBytes = TrafficStats.getMobileTxBytes();
            otherRxBytes = TrafficStats.getTotalRxBytes() - mobileRxBytes;
            otherTxBytes = TrafficStats.getTotalTxBytes() - mobileTxBytes;
        }

        public void start() {
            running = true;
            thread.start();
        }

        public void stop() {
            running = false;
        }

        class SpeedPollTask implements Runnable {
            @Override
            public void run() {
                while (running) {
                    try {
                        // An interrupt is logged and the loop goes on to measure, so interrupting
                        // does not stop polling; only the running flag does.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) { Log.i("tags", "Error ocured"); }

                    long prevOtherRxBytes = otherRxBytes;
                    long prevOtherTxBytes = otherTxBytes;
                    long prevMobileRxBytes = mobileRxBytes;
                    long prevMobileTxBytes = mobileTxBytes;
                    // Since other is total minus mobile, this sum is total received plus total
                    // sent bytes at the previous sample.
                    long prevTotal = prevOtherRxBytes +
                            prevOtherTxBytes +
                            prevMobileRxBytes +
                            prevMobileTxBytes;
                    snapshotCounters();
                    long newTotal = otherRxBytes +
                            otherTxBytes +
                            mobileRxBytes +
                            mobileTxBytes;

                    // The byte delta is divided by 1024 with no elapsed-time factor, so the value
                    // is KB per tick: 512,000 bytes gives 500.0. Near one second, that matches
                    // KB/s.
                    float speed = (float)((newTotal - prevTotal)/1024.0);
                    if (listener != null) {
                        // Runs on the poll thread, not on the IntentService worker thread.
                        listener.onIntFloat(0, speed);
                    }
                }
            }
        }
    }

}
