/*
 * Holds one day's data usage: a log date, four per-day counters split by mobile or Wi-Fi and by
 * foreground or background, and four matching total counters. Equality and hashing rest on logDate
 * alone, so hashed collections keep one object per date whatever its counters hold. The sum
 * methods add only the per-day counters, never the totals. DailyDataUsageLogDao stores it in
 * DAILY_DATA_USAGE_LOG, where LOG_DATE is UNIQUE.
 */
package com.melvivia.flosdk.models;

import java.util.Date;

public class DailyDataUsageLog {
    
    /**
     * Null until inserted, when the DAO fills in the row id; the constructor without an id leaves
     * it null, so an insert gets a new id.
     */
    private Long id;
    /**
     * Date equality compares milliseconds, so only logDates with the exact same instant make equal
     * logs or collide on the UNIQUE column.
     */
    private Date logDate;
    private long mobileForeground;
    private long mobileBackground;
    private long wifiForeground;
    private long wifiBackground;
    /**
     * Stored and read back by the DAO, but not included in getMobileUsage, getWifiUsage,
     * getTotalDataUsage or toString.
     */
    private long totalMobileForeground;
    private long totalMobileBackground;
    private long totalWifiForeground;
    private long totalWifiBackground;

    public DailyDataUsageLog() {
    }

    public DailyDataUsageLog(Long id, Date logDate, long mobileForeground, long mobileBackground, long wifiForeground, long wifiBackground, long totalMobileForeground, long totalMobileBackground, long totalWifiForeground, long totalWifiBackground) {
        this.id = id;
        this.logDate = logDate;
        this.mobileForeground = mobileForeground;
        this.mobileBackground = mobileBackground;
        this.wifiForeground = wifiForeground;
        this.wifiBackground = wifiBackground;
        this.totalMobileForeground = totalMobileForeground;
        this.totalMobileBackground = totalMobileBackground;
        this.totalWifiForeground = totalWifiForeground;
        this.totalWifiBackground = totalWifiBackground;
    }

    public DailyDataUsageLog(Date logDate, long mobileForeground, long mobileBackground, long wifiForeground, long wifiBackground, long totalMobileForeground, long totalMobileBackground, long totalWifiForeground, long totalWifiBackground) {
        this.logDate = logDate;
        this.mobileForeground = mobileForeground;
        this.mobileBackground = mobileBackground;
        this.wifiForeground = wifiForeground;
        this.wifiBackground = wifiBackground;
        this.totalMobileForeground = totalMobileForeground;
        this.totalMobileBackground = totalMobileBackground;
        this.totalWifiForeground = totalWifiForeground;
        this.totalWifiBackground = totalWifiBackground;
    }

    /**
     * Counters are ignored: two logs with the same logDate but different usage are equal.
     */
    @Override
    public boolean equals(Object o) {
        // null, another type or a different (or only one null) logDate gives false.
        if (!(o instanceof DailyDataUsageLog)) return false;
        Date otherDate = ((DailyDataUsageLog) o).getLogDate();
        return this.getLogDate() == null ? otherDate == null : this.getLogDate().equals(otherDate);
    }

    public Long getId() {
        return id;
    }

    public Date getLogDate() {
        return logDate;
    }

    public long getMobileBackground() {
        return mobileBackground;
    }

    public long getMobileForeground() {
        return mobileForeground;
    }
    
    /**
     * For example, mobileForeground 100 and mobileBackground 50 give 150.
     */
    public long getMobileUsage() {
        return mobileForeground + mobileBackground;
    }

    /**
     * Adds only the four per-day counters: with mobile 100 and 50 and Wi-Fi 200 and 0, it returns
     * 350, whatever the total fields hold.
     */
    public long getTotalDataUsage() {
        return mobileForeground + mobileBackground + wifiForeground + wifiBackground;
    }
    
    public long getTotalMobileBackground() {
        return totalMobileBackground;
    }

    public long getTotalMobileForeground() {
        return totalMobileForeground;
    }

    public long getTotalWifiBackground() {
        return totalWifiBackground;
    }

    public long getTotalWifiForeground() {
        return totalWifiForeground;
    }

    public long getWifiBackground() {
        return wifiBackground;
    }

    public long getWifiForeground() {
        return wifiForeground;
    }
    
    public long getWifiUsage() {
        return wifiForeground + wifiBackground;
    }

    /**
     * Uses logDate alone, matching equals, so equal logs hash alike.
     */
    @Override
    public int hashCode() {
        return logDate.hashCode();
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public void setMobileBackground(long mobileBackground) {
        this.mobileBackground = mobileBackground;
    }

    public void setMobileForeground(long mobileForeground) {
        this.mobileForeground = mobileForeground;
    }

    public void setTotalMobileBackground(long totalMobileBackground) {
        this.totalMobileBackground = totalMobileBackground;
    }

    public void setTotalMobileForeground(long totalMobileForeground) {
        this.totalMobileForeground = totalMobileForeground;
    }

    public void setTotalWifiBackground(long totalWifiBackground) {
        this.totalWifiBackground = totalWifiBackground;
    }

    public void setTotalWifiForeground(long totalWifiForeground) {
        this.totalWifiForeground = totalWifiForeground;
    }

    public void setWifiBackground(long wifiBackground) {
        this.wifiBackground = wifiBackground;
    }

    public void setWifiForeground(long wifiForeground) {
        this.wifiForeground = wifiForeground;
    }

    /**
     * Prints the date, its epoch milliseconds and the four per-day counters, comma separated with
     * a trailing newline, so concatenating several logs gives one line per day.
     */
    @Override
    public String toString() {
        return logDate.toString() + ", " + logDate.getTime() + ", " + mobileForeground + ", " + mobileBackground + ", " + wifiForeground + ", " + wifiBackground + "\n";
    }
    
    
}
