package com.me.devicemanagement.onpremise.server.license.thresholdvalidator;

import org.json.JSONObject;

/**
 * Provides Data access methods to fetch Threshold details data for ME Track
 */
public class LicenseThresholdMETrackData {

    /**
     * Every field starts at a marker meaning no value was recorded: -1 for numbers and "-" for
     * text. The JSON constructor keeps that marker for any key that is absent.
     */
    private boolean isThresholdReached = false;
    private long licenseAppliedTime = -1L;
    private int licenseAppliedBuildNumber = -1;
    /**
     * Endpoint and tech values each come as a count, a threshold and a limit module. The two sets
     * are read and set independently of each other.
     */
    private long licEndpointCount = -1L;
    private long endpointThreshold = -1L;
    private String endpointLimitModule = "-";
    private long licTechCount = -1L;
    private long techThreshold = -1L;
    private String techLimitModule = "-";
    private String failureReason = "-";

    /**
     * Instantiates a new License threshold ME Track data.
     */
    public LicenseThresholdMETrackData(){

    }

    /**
     * Instantiates a new License threshold ME Track data.
     *
     * @param meTrackJSON the me track json
     */
    public LicenseThresholdMETrackData(JSONObject meTrackJSON) {
        // A null object leaves every field at its marker value instead of throwing.
        if(meTrackJSON != null) {
            // The opt readers return the given default when a key is missing or cannot be
            // converted. For example, a non-numeric "licTechCount" yields -1.
            isThresholdReached = meTrackJSON.optBoolean("isThresholdReached", false);
            // These fallbacks match the field initialisers, so a partial JSON and the no-argument
            // constructor agree on which fields are unset.
            licenseAppliedTime = meTrackJSON.optLong("licenseAppliedTime", -1);
            licenseAppliedBuildNumber = meTrackJSON.optInt("licenseAppliedBuildNumber", -1);
            licEndpointCount = meTrackJSON.optLong("licEndpointCount", -1);
            endpointThreshold = meTrackJSON.optLong("endpointThreshold", -1);
            endpointLimitModule = meTrackJSON.optString("endpointLimitModule", "-");
            licTechCount = meTrackJSON.optLong("licTechCount", -1);
            techThreshold = meTrackJSON.optLong("techThreshold", -1);
            techLimitModule = meTrackJSON.optString("techLimitModule", "-");
            failureReason = meTrackJSON.optString("failureReason", "-");
        }
    }

    /**
     * Gets license applied time.
     *
     * @return the license applied time
     */
    public long getLicenseAppliedTime() {
        return licenseAppliedTime;
    }

    /**
     * Sets license applied time.
     *
     * @param licenseAppliedTime the license applied time
     */
    public void setLicenseAppliedTime(long licenseAppliedTime) {
        // Setters store the value as given, with no range or null check, so -1 or null can be
        // written back.
        this.licenseAppliedTime = licenseAppliedTime;
    }

    /**
     * Gets license applied build number.
     *
     * @return the license applied build number
     */
    public int getLicenseAppliedBuildNumber() {
        return licenseAppliedBuildNumber;
    }

    /**
     * Sets license applied build number.
     *
     * @param licenseAppliedBuildNumber the license applied build number
     */
    public void setLicenseAppliedBuildNumber(int licenseAppliedBuildNumber) {
        this.licenseAppliedBuildNumber = licenseAppliedBuildNumber;
    }

    /**
     * Is threshold reached boolean.
     *
     * @return the boolean
     */
    public boolean isThresholdReached() {
        return isThresholdReached;
    }

    /**
     * Sets threshold reached.
     *
     * @param thresholdReached the threshold reached
     */
    public void setThresholdReached(boolean thresholdReached) {
        isThresholdReached = thresholdReached;
    }

    /**
     * Gets lic tech count.
     *
     * @return the lic tech count
     */
    public long getLicTechCount() {
        return licTechCount;
    }

    /**
     * Sets lic tech count.
     *
     * @param licTechCount the lic tech count
     */
    public void setLicTechCount(long licTechCount) {
        this.licTechCount = licTechCount;
    }

    /**
     * Gets tech threshold.
     *
     * @return the tech threshold
     */
    public long getTechThreshold() {
        return techThreshold;
    }

    /**
     * Sets tech threshold.
     *
     * @param techThreshold the tech threshold
     */
    public void setTechThreshold(long techThreshold) {
        this.techThreshold = techThreshold;
    }

    /**
     * Gets lic endpoint count.
     *
     * @return the lic endpoint count
     */
    public long getLicEndpointCount() {
        return licEndpointCount;
    }

    /**
     * Sets lic endpoint count.
     *
     * @param licEndpointCount the lic endpoint count
     */
    public void setLicEndpointCount(long licEndpointCount) {
        this.licEndpointCount = licEndpointCount;
    }

    /**
     * Gets endpoint threshold.
     *
     * @return the endpoint threshold
     */
    public long getEndpointThreshold() {
        return endpointThreshold;
    }

    /**
     * Sets endpoint threshold.
     *
     * @param endpointThreshold the endpoint threshold
     */
    public void setEndpointThreshold(long endpointThreshold) {
        this.endpointThreshold = endpointThreshold;
    }

    /**
     * Gets endpoint limit module.
     *
     * @return the endpoint limit module
     */
    public String getEndpointLimitModule() {
        return endpointLimitModule;
    }

    /**
     * Sets endpoint limit module.
     *
     * @param endpointLimitModule the endpoint limit module
     */
    public void setEndpointLimitModule(String endpointLimitModule) {
        this.endpointLimitModule = endpointLimitModule;
    }

    /**
     * Gets tech limit module.
     *
     * @return the tech limit module
     */
    public String getTechLimitModule() {
        return techLimitModule;
    }

    /**
     * Sets tech limit module.
     *
     * @param techLimitModule the tech limit module
     */
    public void setTechLimitModule(String techLimitModule) {
        this.techLimitModule = techLimitModule;
    }

    /**
     * Gets failure reason.
     *
     * @return the failure reason
     */
    public String getFailureReason() {
        return failureReason;
    }

    /**
     * Sets failure reason.
     *
     * @param failureReason the failure reason
     */
    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
