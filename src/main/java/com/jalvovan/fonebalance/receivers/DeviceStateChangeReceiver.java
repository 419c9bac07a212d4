/*
 * On each broadcast it first reschedules the repeating MyService alarm and then starts
 * ConfigRefreshService once. The alarm matches the one BatteryPlugInReceiver sets: the same
 * service intent and request code 0. Whichever receiver runs last therefore decides the alarm
 * type, and here it is RTC_WAKEUP, which wakes the device to fire.
 */
package com.jalvovan.fonebalance.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvovan.fonebalance.services.ConfigRefreshService;
import com.jalvovan.fonebalance.services.MyService;

import java.util.Calendar;

/**
 * This receiver schedules the background service every 30 seconds and starts the refresh service.
 */
public class DeviceStateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleServiceAlarm(context);
        startSyncService(context);
    }

    private void scheduleServiceAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        int interval = 30 * 1000; // 30 seconds;
        Calendar calendar = Calendar.getInstance();
        long currentTimeInMills = calendar.getTimeInMillis();
        Intent intentAlarm = new Intent(context, MyService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intentAlarm,
                0);
        // The first firing is at the current time, so MyService starts right away and then once
        // every interval.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, currentTimeInMills, interval, pendingIntent);
    }

    private void startSyncService(Context context) {
        Intent intent = new Intent(context, ConfigRefreshService.class);
        context.startService(intent);
    }
}
