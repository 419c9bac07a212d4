/*
 * Values carry no data or behavior; callers decide how each grouping splits dates.
 */
package com.melvivia.flosdk.enums;

/**
 * How reports group days: one entry per day, week (Sunday start), calendar month, bill cycle
 * (a month from the cycle's start day), or one entry for a custom range.
 */
public enum TimePeriod {
    DAILY,
    WEEKLY,
    MONTHLY,
    CYCLE,
    CUSTOM;
}
