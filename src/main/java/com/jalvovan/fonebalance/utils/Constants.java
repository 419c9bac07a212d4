/*
 * Public, non-final statics, so they can be reassigned while the app runs; users such as
 * OtpSendTask read them when they build a request, so a change applies to requests started
 * afterwards.
 */
package com.jalvovan.fonebalance.utils;

public class Constants {

    /**
     * IP-geolocation service that WifiReceiver POSTs to; it answers JSON with isp, city,
     * regionName, country, lat and lon. A setting: runs and tests may point it elsewhere.
     */
    public static String IP_LOOKUP_URL = "http://127.0.0.1:8091/json";

    /** Base address of the OTP service used by OtpSendTask / OtpVerifyTask. A setting as well. */
    public static String OTP_SERVICE_URL = "http://127.0.0.1:8090/otp/";

    /**
     * Base address of the speed-test files (1mb.zip … 20mb.zip) SpeedTestFragment downloads. A setting:
     * runs and tests point it at the stand-in, e.g. "http://127.0.0.1:8092/speedcheck/".
     */
    public static String SPEED_TEST_BASE_URL = "http://speedcheck.example/speedcheck/";

    /** Notification id of the "connected to Wi-Fi" notification. */
    public static int WIFI_NOTIFICATION_ID = 1001;
}
