package com.jalvovan.fonebalance;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.melvivia.flosdk.SdkDatabase;

/**
 * Custom application class
 * <p>
 *     Used to initialize present SDK Db and Facebook AppEvent SDK
 * </p>
 */

public class FloApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        SdkDatabase.initialize(getApplicationContext());
    }
}
