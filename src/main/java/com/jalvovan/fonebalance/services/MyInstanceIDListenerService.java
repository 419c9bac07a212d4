/*
 * Whenever Firebase refreshes the instance ID token, hands the application context to
 * AppUtils.subscribeAllDevicesTopic so the topic subscription is made again under the new token.
 */
package com.jalvovan.fonebalance.services;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.jalvovan.fonebalance.utils.AppUtils;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        AppUtils.subscribeAllDevicesTopic(getApplicationContext());
    }

}
