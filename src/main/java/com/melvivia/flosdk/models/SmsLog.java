/*
 * Data holder for one SMS log record holding only an optional id and a nullable Date; SmsLogDao
 * reads and writes both through the constructor and setters.
 */
package com.melvivia.flosdk.models;

import java.util.Date;

/**
 * A row of SMS_LOG (schema v4), dated when it was logged.
 */
public class SmsLog {

    private Long id;
    private Date logDate;

    public SmsLog() {
    }

    public SmsLog(Long id, Date logDate) {
        this.id = id;
        this.logDate = logDate;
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
}
