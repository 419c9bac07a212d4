/*
 * Mutable per-number accumulator: MobileUsageManager adds each incoming or outgoing call's
 * DURATION value, in seconds in the call log, to the matching total. getTotalDuration sums both
 * directions for sorting. The number is fixed at construction, and the no-argument constructor
 * leaves it null.
 */
package com.jalvovan.fonebalance.usage.model;

public class ContactUsage {
    private String number;
    private long incomingDuration;
    private long outgoingDuration;

    public ContactUsage() {
    }

    public ContactUsage(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }

    public void setOutgoingDuration(long outgoingDuration) {
        this.outgoingDuration = outgoingDuration;
    }

    public long getOutgoingDuration() {
        return this.outgoingDuration;
    }

    public void setIncomingDuration(long incomingDuration) {
        this.incomingDuration = incomingDuration;
    }

    public long getIncomingDuration() {
        return this.incomingDuration;
    }

    public long getTotalDuration() {
        return this.incomingDuration + this.outgoingDuration;
    }

}
