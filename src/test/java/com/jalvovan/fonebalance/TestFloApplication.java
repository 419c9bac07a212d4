package com.jalvovan.fonebalance;

import com.facebook.FacebookSdk;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric creates this in place of FloApplication in every test. A device process initialises Facebook's SDK
 * once, but Robolectric keeps the SDK's statics across tests, so its context is pointed at this test's application.
 */
public class TestFloApplication extends FloApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(FacebookSdk.class, "applicationContext", this);
        super.onCreate();
    }
}
