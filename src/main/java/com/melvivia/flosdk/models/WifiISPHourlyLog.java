/*
 * Plain entity for one wifi observation within a given date and hour, linking that slot to a
 * WifiISP id and a wifi name. WifiISPHourlyLogDao maps it to a table whose unique index allows
 * only one row per date and hour.
 */
package com.melvivia.flosdk.models;

import java.util.Date;

public class WifiISPHourlyLog {
    private Long id;
    private Date logDate;
    /**
     * A primitive int, so it is never null. It defaults to 0 with the empty constructor, and the
     * table declares it NOT NULL.
     */
    private int hour;
    private Long wifiISPId;
    private String wifiName;

    public WifiISPHourlyLog() {
    }

    /**
     * WifiISPHourlyLogDao.readEntity calls this constructor with its arguments in column order.
     */
    public WifiISPHourlyLog(Long id, Date logDate, int hour, Long wifiISPId, String wifiName) {
        this.id = id;
        this.logDate = logDate;
        this.hour = hour;
        this.wifiISPId = wifiISPId;
        this.wifiName = wifiName;
    }

    public int getHour() {
        return hour;
    }

    public Long getId() {
        return id;
    }

    public Date getLogDate() {
        return logDate;
    }

    public Long getWifiISPId() {
        return wifiISPId;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public void setWifiISPId(Long wifiISPId) {
        this.wifiISPId = wifiISPId;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }
}
