/*
 * Plain data holder for one hourly usage record: an optional id, a day as a java.util.Date and an
 * int hour, which HourlyUsageLogDao reads and writes by column position.
 */
package com.melvivia.flosdk.models;

import java.util.Date;

/**
 * A row of HOURLY_USAGE_LOG (schema v3): one entry per day and hour.
 */
public class HourlyUsageLog {

    /**
     * Null until the DAO inserts the row and copies back the generated key.
     */
    private Long id;
    private Date logDate;
    /**
     * Primitive, so an unset hour is 0; nothing here checks its range.
     */
    private int hour;

    public HourlyUsageLog() {
    }

    public HourlyUsageLog(Long id, Date logDate, int hour) {
        this.id = id;
        this.logDate = logDate;
        this.hour = hour;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getLogDate() {
        return logDate;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }
}
