/*
 * Holds one usage record for an appId on a log date: foreground and background data counts, linked
 * to a DataSource row through dataSourceId. The no-argument constructor stamps the record with
 * CalendarUtils.today(), while the full constructor takes the date as given.
 */
package com.melvivia.flosdk.models;

import com.melvivia.flosdk.util.CalendarUtils;

import java.util.Date;

public class DataUsage {

    private Long id;
    private String appId;
    /**
     * Primitive long, so it is 0 until set; it holds the DataSource row id, not a reference to the
     * object.
     */
    private long dataSourceId;
    private java.util.Date logDate;
    private long foregroundData;
    private long backgroundData;
    private DataSource dataSource;

    /**
     * Unlike the no-argument constructor, this one stores logDate exactly as passed, including
     * null.
     */
    public DataUsage(Long id, String appId, long dataSourceId, Date logDate, long foregroundData, long backgroundData) {
        this.id = id;
        this.appId = appId;
        this.dataSourceId = dataSourceId;
        this.logDate = logDate;
        this.foregroundData = foregroundData;
        this.backgroundData = backgroundData;
    }

    public String getAppId() {
        return appId;
    }

    public long getBackgroundData() {
        return backgroundData;
    }

    public long getDataSourceId() {
        return dataSourceId;
    }

    public long getForegroundData() {
        return foregroundData;
    }

    public Long getId() {
        return id;
    }

    public java.util.Date getLogDate() {
        return logDate;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBackgroundData(long backgroundData) {
        this.backgroundData = backgroundData;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDataSourceId(long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public void setForegroundData(long foregroundData) {
        this.foregroundData = foregroundData;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLogDate(java.util.Date logDate) {
        this.logDate = logDate;
    }

    public DataUsage() {
        // Only logDate is set here; id stays null and the counts and dataSourceId stay 0 until
        // they are set.
        logDate = CalendarUtils.today();
    }

}
