/*
 * Data holder for one location record: an optional id, a day as a Date, an int hour, a
 * latitude/longitude pair and four nullable text fields for address, city, region and country.
 * LocationLogDao fills it through the nine-argument constructor or the setters in column order.
 */
package com.melvivia.flosdk.models;

import java.util.Date;

/**
 * A row of LOCATION_LOG (schema v4): where the device was at a given day and hour.
 */
public class LocationLog {

    /**
     * Null until insert; LocationLogDao then sets it from the generated row id.
     */
    private Long id;
    private Date logDate;
    private int hour;
    /**
     * Primitive doubles default to 0.0, so an unset coordinate is stored as 0.0 and cannot be told
     * apart from a real reading at zero.
     */
    private double latitude;
    private double longitude;
    private String address;
    private String city;
    private String region;
    private String country;

    public LocationLog() {
    }

    /**
     * Arguments follow the table's column order, which the DAO relies on when building rows from a
     * cursor.
     */
    public LocationLog(Long id, Date logDate, int hour, double latitude, double longitude, String address, String city, String region, String country) {
        this.id = id;
        this.logDate = logDate;
        this.hour = hour;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.city = city;
        this.region = region;
        this.country = country;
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

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
