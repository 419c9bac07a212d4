/*
 * Holds one row of the DATA_SOURCE table: a connection name, a client IP, a mobileRadioactiveType
 * string, a usage pattern and an open-Wi-Fi flag, keyed by a nullable id. DataSourceDao copies
 * these fields to and from columns through the getters and setters.
 */
package com.melvivia.flosdk.models;

public class DataSource {

    private String mobileRadioactiveType;
    private String connectionName;
    private String clientIP;
    /**
     * Null until the row is inserted; DataSourceDao then stores the SQLite row id here.
     */
    private Long id;
    private String usage_pattern;
    /**
     * Primitive, so it defaults to false and maps to a NOT NULL column.
     */
    private boolean isOpenWifi;

    public DataSource() {
    }

    /**
     * Argument order follows the table's column order, which DataSourceDao.readEntity relies on
     * when it builds an object from a row.
     */
    public DataSource(Long id, String mobileRadioactiveType, String connectionName, String clientIP, String usage_pattern, boolean isOpenWifi) {
        this.id = id;
        this.mobileRadioactiveType = mobileRadioactiveType;
        this.connectionName = connectionName;
        this.clientIP = clientIP;
        this.usage_pattern = usage_pattern;
        this.isOpenWifi = isOpenWifi;
    }

    public String getClientIP() {
        return clientIP;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public Long getId() {
        return id;
    }

    public boolean getIsOpenWifi() {
        return isOpenWifi;
    }

    public String getMobileRadioactiveType() {
        return mobileRadioactiveType;
    }

    public String getUsage_pattern() {
        return usage_pattern;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsOpenWifi(boolean isOpenWifi) {
        this.isOpenWifi = isOpenWifi;
    }

    public void setMobileRadioactiveType(String mobileRadioactiveType) {
        this.mobileRadioactiveType = mobileRadioactiveType;
    }

    public void setUsage_pattern(String usage_pattern) {
        this.usage_pattern = usage_pattern;
    }

}
