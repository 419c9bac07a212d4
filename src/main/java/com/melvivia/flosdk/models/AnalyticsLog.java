/*
 * Serializable holder pairing a list of DataUsage entries with one DeviceDetails; both start null,
 * and setDataUsages keeps the caller's list itself, so later edits to that list show through the
 * getter.
 */
package com.melvivia.flosdk.models;

import java.io.Serializable;
import java.util.List;

public class AnalyticsLog implements Serializable
{
    private List<DataUsage> dataUsages;
    private DeviceDetails deviceDetails;


    public List<DataUsage> getDataUsages() {
        return dataUsages;
    }

    public DeviceDetails getDeviceDetails() {
        return deviceDetails;
    }

    public void setDataUsages(List<DataUsage> dataUsages) {
        this.dataUsages = dataUsages;
    }

    public void setDeviceDetails(DeviceDetails deviceDetails) {
        this.deviceDetails = deviceDetails;
    }
}
