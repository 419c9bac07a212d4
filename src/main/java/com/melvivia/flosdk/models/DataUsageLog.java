/*
 * A mutable holder that DataUsageLogDao reads through the getters when binding and fills through
 * the long constructor or the setters when reading a row. The short constructor delegates with a
 * null id, which marks the object as not yet inserted until the DAO writes back the row id.
 * getTotalData builds on getTotalMobileData and getTotalWifiData. All three recompute from the
 * current diff fields on each call, so a setter change shows up at once.
 */
package com.melvivia.flosdk.models;

import android.graphics.drawable.Drawable;

import java.util.Date;

/**
 * A row of DATA_USAGE_LOG: one app on one day. The four raw counters hold the last readings of the
 * platform's counters; the four *Diff fields hold the usage credited to the day. Aggregates built
 * by DataUsageTracker carry only diffs, so the totals below add up the diffs. appName, appIcon and
 * systemApp are not stored; screens fill them in for display.
 */
public class DataUsageLog {

    /**
     * Null until DataUsageLogDao stores the inserted row id here.
     */
    private Long id;
    private String appId;
    private Date logDate;
    /**
     * Raw readings, bound and read by DataUsageLogDao at columns 3–6; nothing in this class
     * derives from them.
     */
    private long mobileForeground;
    private long mobileBackground;
    private long wifiForeground;
    private long wifiBackground;
    /**
     * Per-day amounts; the total getters read only these four fields.
     */
    private long mobileForegroundDiff;
    private long mobileBackgroundDiff;
    private long wifiForegroundDiff;
    private long wifiBackgroundDiff;

    private String appName;
    private Drawable appIcon;
    private boolean systemApp;

    /**
     * Leaves id null and every number 0; DataUsageLogDao can fill it through the setters.
     */
    public DataUsageLog() {
    }

    /**
     * For rows not yet inserted: delegates with a null id so the insert assigns one.
     */
    public DataUsageLog(String appId, Date logDate, long mobileForeground, long mobileBackground, long wifiForeground, long wifiBackground, long mobileForegroundDiff, long mobileBackgroundDiff, long wifiForegroundDiff, long wifiBackgroundDiff) {
        this(null, appId, logDate, mobileForeground, mobileBackground, wifiForeground, wifiBackground, mobileForegroundDiff, mobileBackgroundDiff, wifiForegroundDiff, wifiBackgroundDiff);
    }

    /**
     * DataUsageLogDao.readEntity passes the columns in this order, id first.
     */
    public DataUsageLog(Long id, String appId, Date logDate, long mobileForeground, long mobileBackground, long wifiForeground, long wifiBackground, long mobileForegroundDiff, long mobileBackgroundDiff, long wifiForegroundDiff, long wifiBackgroundDiff) {
        this.id = id;
        this.appId = appId;
        this.logDate = logDate;
        this.mobileForeground = mobileForeground;
        this.mobileBackground = mobileBackground;
        this.wifiForeground = wifiForeground;
        this.wifiBackground = wifiBackground;
        this.mobileForegroundDiff = mobileForegroundDiff;
        this.mobileBackgroundDiff = mobileBackgroundDiff;
        this.wifiForegroundDiff = wifiForegroundDiff;
        this.wifiBackgroundDiff = wifiBackgroundDiff;
    }

    public long getTotalMobileData() {
        // E.g. a foreground diff of 300 and a background diff of 200 give 500.
        return mobileForegroundDiff + mobileBackgroundDiff;
    }

    public long getTotalWifiData() {
        return wifiForegroundDiff + wifiBackgroundDiff;
    }

    /**
     * E.g. 500 mobile plus 1,000 Wi-Fi gives 1,500; long sums stay correct for values past
     * Integer.MAX_VALUE.
     */
    public long getTotalData() {
        return getTotalMobileData() + getTotalWifiData();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Date getLogDate() {
        return logDate;
    }

    /**
     * Keeps the Date reference; the DAO stores its getTime() value.
     */
    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public long getMobileForeground() {
        return mobileForeground;
    }

    public void setMobileForeground(long mobileForeground) {
        this.mobileForeground = mobileForeground;
    }

    public long getMobileBackground() {
        return mobileBackground;
    }

    public void setMobileBackground(long mobileBackground) {
        this.mobileBackground = mobileBackground;
    }

    public long getWifiForeground() {
        return wifiForeground;
    }

    public void setWifiForeground(long wifiForeground) {
        this.wifiForeground = wifiForeground;
    }

    public long getWifiBackground() {
        return wifiBackground;
    }

    public void setWifiBackground(long wifiBackground) {
        this.wifiBackground = wifiBackground;
    }

    public long getMobileForegroundDiff() {
        return mobileForegroundDiff;
    }

    public void setMobileForegroundDiff(long mobileForegroundDiff) {
        this.mobileForegroundDiff = mobileForegroundDiff;
    }

    public long getMobileBackgroundDiff() {
        return mobileBackgroundDiff;
    }

    public void setMobileBackgroundDiff(long mobileBackgroundDiff) {
        this.mobileBackgroundDiff = mobileBackgroundDiff;
    }

    public long getWifiForegroundDiff() {
        return wifiForegroundDiff;
    }

    public void setWifiForegroundDiff(long wifiForegroundDiff) {
        this.wifiForegroundDiff = wifiForegroundDiff;
    }

    public long getWifiBackgroundDiff() {
        return wifiBackgroundDiff;
    }

    public void setWifiBackgroundDiff(long wifiBackgroundDiff) {
        this.wifiBackgroundDiff = wifiBackgroundDiff;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    @Override
    public String toString() {
        // Prints the raw counters, not the diffs, so its numbers need not match getTotalData.
        return appId + ", " + logDate + ", " + mobileForeground + ", " + mobileBackground + ", " + wifiForeground + ", " + wifiBackground;
    }
}
