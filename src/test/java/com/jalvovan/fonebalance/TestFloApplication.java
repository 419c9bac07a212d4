/*
 * Starts the three local servers once per JVM. For each test's new application, it points
 * Constants at them before FloApplication's own start-up runs.
 */
package com.jalvovan.fonebalance;

import com.facebook.FacebookSdk;
import com.jalvovan.fonebalance.utils.Constants;

import java.io.IOException;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import servers.IpLookupServer;
import servers.OtpServer;
import servers.SpeedTestServer;

/**
 * Robolectric creates this in place of FloApplication in every test. A device process initialises Facebook's SDK
 * once, but Robolectric keeps the SDK's statics across tests, so its context is pointed at this test's application.
 * The app's server settings point at the stand-ins of stubs/servers on 127.0.0.1, started once per test JVM.
 * Like a device without Play services, the host refuses the advertising-id service Facebook's SDK binds to
 * (Robolectric would accept the binding and never connect it, leaving the SDK's worker waiting for good).
 */
public class TestFloApplication extends FloApplication {
    /**
     * These are static so the URLs outlive each test's application instance; otp being null marks
     * the servers as not yet started.
     */
    private static String otp, ipLookup, speedTest;

    @Override
    public void onCreate() {
        // This is set before super.onCreate so the SDK's initialisation there uses this test's
        // application.
        ReflectionHelpers.setStaticField(FacebookSdk.class, "applicationContext", this);
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            if (otp == null) {
                otp = "http://127.0.0.1:" + OtpServer.start(0).getAddress().getPort() + "/otp/";
                ipLookup = "http://127.0.0.1:" + IpLookupServer.start(0).getAddress().getPort() + "/json";
                // Port 0 lets each server take a free port, and each URL is built from the port
                // the server really bound.
                speedTest = "http://127.0.0.1:" + SpeedTestServer.start(0).getAddress().getPort() + "/speedcheck/";
            }
        } catch (IOException e) {
            // A server that cannot start stops application creation, so the test fails at once
            // instead of calling an unreachable address.
            throw new IllegalStateException(e);
        }
        Constants.OTP_SERVICE_URL = otp;
        Constants.IP_LOOKUP_URL = ipLookup;
        Constants.SPEED_TEST_BASE_URL = speedTest;
        // Called last because the app's start-up reads the settings assigned above.
        super.onCreate();
    }
}
