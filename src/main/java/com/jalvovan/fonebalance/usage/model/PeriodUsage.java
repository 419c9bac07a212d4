/*
 * Mutable totals for one time bucket: date holds the bucket start produced by MobileUsageManager's
 * period truncation or padding. The incoming and outgoing fields collect the call durations added
 * there, and padding entries keep both at zero. getTotalDuration returns the sum of both
 * directions.
 */
package com.jalvovan.fonebalance.usage.model;

import java.util.Date;

public class PeriodUsage {
    private long outgoingDuration;
    private long incomingDuration;
    private Date date;

    public PeriodUsage() {
    }

    /**
     * Note the argument order: outgoing comes before incoming, then the bucket date.
     */
    public PeriodUsage(long outgoingDuration, long incomingDuration, Date date) {
        this.outgoingDuration = outgoingDuration;
        this.incomingDuration = incomingDuration;
        this.date = date;
    }

    public long getIncomingDuration() {
        return this.incomingDuration;
    }

    public void setIncomingDuration(long incomingDuration) {
        this.incomingDuration = incomingDuration;
    }

    public long getOutgoingDuration() {
        return this.outgoingDuration;
    }

    public void setOutgoingDuration(long outgoingDuration) {
        this.outgoingDuration = outgoingDuration;
    }

    public long getTotalDuration() {
        return this.incomingDuration + this.outgoingDuration;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

}
