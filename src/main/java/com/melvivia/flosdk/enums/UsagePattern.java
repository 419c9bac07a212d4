/*
 * UNKNOWN is the only constant, hence the only storable name.
 */
package com.melvivia.flosdk.enums;

/**
 * How a data source is used; name() is stored in DATA_SOURCE.USAGE_PATTERN.
 */
public enum UsagePattern {
    UNKNOWN;
}
