/*
 * Renaming a constant leaves stored rows holding the old name.
 */
package com.melvivia.flosdk.enums;

/**
 * The kind of connection a data source is; name() is stored in DATA_SOURCE.MOBILE_RADIOACTIVE_TYPE.
 */
public enum MobileRadioactiveType {
    TWO_G,
    THREE_G,
    FOUR_G,
    UNKNOWN,
    WIFI;
}
