/*
 * Any broadcast it receives switches the shared FlagNotifier singleton to enabled; it never
 * disables it and ignores the intent's content.
 */
package com.jalvovan.fonebalance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvovan.fonebalance.notifiers.FlagNotifier;

/**
 * Broadcast receiver to handle data updates.
 */
public class UpdateData extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        FlagNotifier.getInstance().setEnabled(true);

    }
}
