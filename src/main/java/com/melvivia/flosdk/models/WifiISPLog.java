/*
 * Plain entity holding one wifi network record: coordinates, city, region, country, an isp string,
 * the wifi name, a free-form data string and a log date. It carries no logic, and every field is
 * read and written through its getter and setter.
 */
package com.melvivia.flosdk.models;

import java.util.Date;

public class WifiISPLog {
    private Long id;
    /**
     * Primitive doubles, so both coordinates default to 0.0 with the empty constructor and can
     * never be null.
     */
    private double latitude;
    private double longitude;
    /**
     * These three fields are capitalized, and their accessors are getCity, getRegion and
     * getCountry with the matching setters.
     */
    private String City;
    private String Region;
    private String Country;
    private String isp;
    private String wifiName;
    private String data;
    private Date logDate;

    public WifiISPLog() {
    }

    /**
     * Arguments follow field declaration order, from id through logDate. The lowercase city,
     * region and country parameters differ from the capitalized fields, so they are assigned
     * without this.
     */
    public WifiISPLog(Long id, double latitude, double longitude, String city, String region, String country, String isp, String wifiName, String data, Date logDate) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        City = city;
        Region = region;
        Country = country;
        this.isp = isp;
        this.wifiName = wifiName;
        this.data = data;
        this.logDate = logDate;
    }

    public String getCity() {
        return City;
    }

    public String getCountry() {
        return Country;
    }

    public String getData() {
        return data;
    }

    public Long getId() {
        return id;
    }

    public String getIsp() {
        return isp;
    }

    public double getLatitude() {
        return latitude;
    }

    public Date getLogDate() {
        return logDate;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getRegion() {
        return Region;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setCity(String city) {
        City = city;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRegion(String region) {
        Region = region;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }
}
