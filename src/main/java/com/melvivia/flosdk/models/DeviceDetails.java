/*
 * A mutable holder for one device's identity and SIM data. DeviceDetailsDao reads it through the
 * getters when binding and fills it through the seventeen-argument constructor or the setters when
 * reading a row. Fields pair up by SIM slot, with a separate MNC, MCC, IMEI and operator name for
 * slot 1 and slot 2. Ints cannot be null, so the DAO always stores a number for them, while each
 * String left null is stored as NULL.
 */
package com.melvivia.flosdk.models;

import java.io.Serializable;

/**
 * A row of DEVICE_DETAILS, filled by DeviceInfoCollector.collectDeviceDetails. Serializable
 * because AnalyticsLog carries it.
 */
public class DeviceDetails implements Serializable {

    /**
     * Every field is a Long, int or String, all serializable, so Serializable needs no custom
     * handling; a non-serializable field added here would make serialization fail.
     */
    private Long id;
    /**
     * Stored in a NOT NULL column; left unset, it is 0.
     */
    private int androidVersion;
    private int appVersion;
    private String deviceId;
    private String sourcePackage;
    /**
     * Slot 1 fields sit at DAO ordinals 5–8, and the slot 2 fields below sit at 9–12.
     */
    private int mncSim1;
    private int mccSim1;
    private String deviceIMEISim1;
    private String operatorNameSim1;
    private int mncSim2;
    private int mccSim2;
    private String deviceIMEISim2;
    private String operatorNameSim2;
    private String deviceManufacturer;
    private String deviceModel;
    /**
     * A plain String like the others; DeviceDetailsDao writes it to USER_TOKEN as given.
     */
    private String userToken;
    private String deviceCountry;

    /**
     * Leaves id and all strings null and all ints 0.
     */
    public DeviceDetails() {
    }

    /**
     * Parameter order equals DEVICE_DETAILS column order, so DeviceDetailsDao.readEntity passes
     * cursor values positionally; adjacent ints such as mncSim1 and mccSim1 can be swapped without
     * a compile error.
     */
    public DeviceDetails(Long id, int androidVersion, int appVersion, String deviceId, String sourcePackage, int mncSim1, int mccSim1, String deviceIMEISim1, String operatorNameSim1, int mncSim2, int mccSim2, String deviceIMEISim2, String operatorNameSim2, String deviceManufacturer, String deviceModel, String userToken, String deviceCountry) {
        this.id = id;
        this.androidVersion = androidVersion;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.sourcePackage = sourcePackage;
        this.mncSim1 = mncSim1;
        this.mccSim1 = mccSim1;
        this.deviceIMEISim1 = deviceIMEISim1;
        this.operatorNameSim1 = operatorNameSim1;
        this.mncSim2 = mncSim2;
        this.mccSim2 = mccSim2;
        this.deviceIMEISim2 = deviceIMEISim2;
        this.operatorNameSim2 = operatorNameSim2;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
        this.userToken = userToken;
        this.deviceCountry = deviceCountry;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(int androidVersion) {
        this.androidVersion = androidVersion;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSourcePackage() {
        return sourcePackage;
    }

    public void setSourcePackage(String sourcePackage) {
        this.sourcePackage = sourcePackage;
    }

    public int getMncSim1() {
        return mncSim1;
    }

    public void setMncSim1(int mncSim1) {
        this.mncSim1 = mncSim1;
    }

    public int getMccSim1() {
        return mccSim1;
    }

    public void setMccSim1(int mccSim1) {
        this.mccSim1 = mccSim1;
    }

    public String getDeviceIMEISim1() {
        return deviceIMEISim1;
    }

    public void setDeviceIMEISim1(String deviceIMEISim1) {
        this.deviceIMEISim1 = deviceIMEISim1;
    }

    public String getOperatorNameSim1() {
        return operatorNameSim1;
    }

    public void setOperatorNameSim1(String operatorNameSim1) {
        this.operatorNameSim1 = operatorNameSim1;
    }

    public int getMncSim2() {
        return mncSim2;
    }

    public void setMncSim2(int mncSim2) {
        this.mncSim2 = mncSim2;
    }

    public int getMccSim2() {
        return mccSim2;
    }

    public void setMccSim2(int mccSim2) {
        this.mccSim2 = mccSim2;
    }

    public String getDeviceIMEISim2() {
        return deviceIMEISim2;
    }

    public void setDeviceIMEISim2(String deviceIMEISim2) {
        this.deviceIMEISim2 = deviceIMEISim2;
    }

    public String getOperatorNameSim2() {
        return operatorNameSim2;
    }

    public void setOperatorNameSim2(String operatorNameSim2) {
        this.operatorNameSim2 = operatorNameSim2;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getDeviceCountry() {
        return deviceCountry;
    }

    public void setDeviceCountry(String deviceCountry) {
        this.deviceCountry = deviceCountry;
    }
}
