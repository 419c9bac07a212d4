/*
 * Data holder for one speed test result: an optional id, a logged Date, network name and type, a
 * coordinate pair, nullable city, region and country text, a long speed and a nullable address.
 * SpeedTestLogDao builds it through the eleven-argument constructor, whose argument order matches
 * the table's column order.
 */
package com.melvivia.flosdk.models;

import java.util.Date;

/**
 * A row of SPEED_TEST_LOG (schema v2): one finished speed test. networkType is "Wifi" for
 * Wi-Fi tests (SpeedTestLogRepository.getWifiSpeedTestLogs); speed is in bit/s.
 */
public class SpeedTestLog {

    /**
     * Null until inserted; the DAO then sets it from the generated row id.
     */
    private Long id;
    private Date logDate;
    private String networkName;
    private String networkType;
    /**
     * Primitive, so an unset value is 0.0 and is stored that way under the NOT NULL column.
     */
    private double latitude;
    private double longitude;
    private String city;
    private String region;
    private String country;
    /**
     * Primitive long: 0 when never set, and always written since SPEED is NOT NULL.
     */
    private long speed;
    /**
     * Placed last in both the fields and the constructor to match ADDRESS being the final column.
     */
    private String address;

    public SpeedTestLog() {
    }

    public SpeedTestLog(Long id, Date logDate, String networkName, String networkType, double latitude, double longitude, String city, String region, String country, long speed, String address) {
        this.id = id;
        this.logDate = logDate;
        this.networkName = networkName;
        this.networkType = networkType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.region = region;
        this.country = country;
        this.speed = speed;
        this.address = address;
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

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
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

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
