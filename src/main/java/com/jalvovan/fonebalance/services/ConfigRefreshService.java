package com.jalvovan.fonebalance.services;

import android.app.IntentService;
import android.content.Intent;

import com.jalvovan.fonebalance.utils.AppUtils;

public class ConfigRefreshService extends IntentService {
    public ConfigRefreshService() {
        // The name is passed on to IntentService, which uses it to name its worker thread.
        super("ConfigRefreshService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every start request renews the topic subscription.
        AppUtils.subscribeAllDevicesTopic(getApplicationContext());
    }
}
