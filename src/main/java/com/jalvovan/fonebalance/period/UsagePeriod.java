/*
 * Five period kinds for grouping usage, from HOURLY up to CYCLE.
 */
package com.jalvovan.fonebalance.period;

public enum UsagePeriod {
    HOURLY, DAILY, WEEKLY, MONTHLY, CYCLE
}
