package com.jalvovan.fonebalance.calllog.types;

/**
 * Kind of a call-log entry.
 */
public enum CallType {
    INCOMING,
    OUTGOING
}
