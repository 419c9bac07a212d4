/*
 * Plain mutable holder whose fields start null and are filled only through setters, without any
 * checks. Getters hand back the very objects stored, so a caller that changes a list or map after
 * setting it changes what this object holds.
 */
package com.jalvovan.fonebalance.models;

import java.util.List;
import java.util.Map;

/**
 * A plan entry: name, options, status, expiry, per-key usage and a message. SurveyActivity also
 * uses it as a question holder (question text, kind, topic, answer options and the answer).
 */
public class BalanceData {

    private String planName;
    private List<String> options;
    private String status;
    private String expiry;
    /**
     * Integer keys map to a StringPair each; the map is kept by reference, not copied.
     */
    private Map<Integer, StringPair> usageMap;
    private String message;

    /**
     * Leaves every field null until the matching setter runs.
     */
    public BalanceData() {
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public Map<Integer, StringPair> getUsageMap() {
        return usageMap;
    }

    public void setUsageMap(Map<Integer, StringPair> usageMap) {
        this.usageMap = usageMap;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
