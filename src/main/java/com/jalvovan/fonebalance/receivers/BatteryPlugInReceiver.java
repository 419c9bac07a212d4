/*
 * Turns any broadcast it receives into a repeating alarm that starts MyService every 30 seconds,
 * beginning at the current wall-clock time. The alarm uses RTC, so it does not wake a sleeping
 * device and fires once the device is awake again.
 */
package com.jalvovan.fonebalance.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvovan.fonebalance.services.MyService;

import java.util.Calendar;

/**
 * Receiver to invoke background service every 30 seconds.
 */
public class BatteryPlugInReceiver extends BroadcastReceiver {
    private void scheduleServiceAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        int interval = 30 * 1000; // 30 seconds;
        Calendar calendar = Calendar.getInstance();
        long currentTimeInMills = calendar.getTimeInMillis();
        Intent intentAlarm = new Intent(context, MyService.class);
        // Request code 0 with this same MyService intent matches the PendingIntent built by
        // DeviceStateChangeReceiver, so setRepeating replaces the existing alarm rather than
        // adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intentAlarm,
                0);
        alarmManager.setRepeating(AlarmManager.RTC, currentTimeInMills, interval, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        scheduleServiceAlarm(context);
    }
}
