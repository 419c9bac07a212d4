/*
 * Lists four data categories: mobile data, Wi-Fi data, launch count and duration used.
 */
package com.melvivia.flosdk.enums;

public enum DataType {
    MOBILE_DATA,
    WIFI_DATA,
    LAUNCH_COUNT,
    DURATION_USED;
}
