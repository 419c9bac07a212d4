/*
 * Holds one row of app data usage: a key (id), an offer and app pair, three dates, and four
 * counters split by mobile or Wi-Fi and by foreground or background. AppUsageCustomDao stores it
 * in the APP_USAGE_CUSTOM table. The DAO reads rows back through the ten-argument constructor or
 * through the setters, and after an insert it writes the generated row id back through setId.
 */
package com.melvivia.flosdk.models;

import java.util.Date;

public class AppUsageCustom {

    /**
     * Null until the row is inserted; the DAO then sets it to the SQLite row id, and hasKey tests
     * this field.
     */
    private Long id;
    /**
     * Together with appId this forms a unique index in APP_USAGE_CUSTOM, so the database rejects a
     * second row with the same non-null offerId and appId pair.
     */
    private Long offerId;
    private String appId;
    private Date logDate;
    /**
     * Must be set before saving: the DAO calls getStartDate().getTime() without a null check, and
     * the column is NOT NULL.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Primitive counters default to 0 and are always written, matching their NOT NULL columns.
     */
    private long foregroundMobileData;
    private long backgroundMobileData;
    private long foregroundWifiData;
    private long backgroundWifiData;

    public AppUsageCustom() {
    }

    /**
     * Argument order is the column order 0 to 9 that AppUsageCustomDao.readEntity passes in.
     */
    public AppUsageCustom(Long id, Long offerId, String appId, Date logDate, Date startDate, Date endDate, long foregroundMobileData, long backgroundMobileData, long foregroundWifiData, long backgroundWifiData) {
        this.id = id;
        this.offerId = offerId;
        this.appId = appId;
        this.logDate = logDate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.foregroundMobileData = foregroundMobileData;
        this.backgroundMobileData = backgroundMobileData;
        this.foregroundWifiData = foregroundWifiData;
        this.backgroundWifiData = backgroundWifiData;
    }

    public String getAppId() {
        return appId;
    }

    public long getBackgroundMobileData() {
        return backgroundMobileData;
    }

    public long getBackgroundWifiData() {
        return backgroundWifiData;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getForegroundMobileData() {
        return foregroundMobileData;
    }

    public long getForegroundWifiData() {
        return foregroundWifiData;
    }

    public Long getId() {
        return id;
    }

    public Date getLogDate() {
        return logDate;
    }

    public Long getOfferId() {
        return offerId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBackgroundMobileData(long backgroundMobileData) {
        this.backgroundMobileData = backgroundMobileData;
    }

    public void setBackgroundWifiData(long backgroundWifiData) {
        this.backgroundWifiData = backgroundWifiData;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setForegroundMobileData(long foregroundMobileData) {
        this.foregroundMobileData = foregroundMobileData;
    }

    public void setForegroundWifiData(long foregroundWifiData) {
        this.foregroundWifiData = foregroundWifiData;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public void setOfferId(Long offerId) {
        this.offerId = offerId;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
