/*
 * Starts DataUsageService and SpeedService on every start command and tries to keep itself
 * running. It asks to be recreated after being killed, starts itself again from onDestroy, and on
 * task removal sets a repeating alarm that restarts it. Binding is not offered.
 */
package com.jalvovan.fonebalance.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

public class MyService extends Service {
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startService(new Intent(this,DataUsageService.class));
        startService(new Intent(this, SpeedService.class));
        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // may then be null.
        return START_STICKY;
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Asks for a new start from inside onDestroy so the service comes back after a normal
        // stop.
        startService(new Intent(this,MyService.class));
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, 0);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Fires at once and then every 30,000 ms on the elapsed-realtime clock, waking the device,
        // and restarts this service each time.
        alarmService.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 30 * 1000, restartServicePendingIntent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind.
        return null;
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        return false;
    }
}
