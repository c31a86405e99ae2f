/*
 * A mutable holder of three strings, filled through the three-argument constructor or through the
 * empty one and then the setters; it overrides neither equals nor hashCode, so two instances
 * holding the same values stay unequal.
 */
package com.me.akm.onpremise.model;

/**
 * The mobile device an API key is issued to.
 */
public class AKMDeviceInfoModel {

    private String deviceID;
    private String osType;
    private String deviceModel;

    public AKMDeviceInfoModel() {
    }

    public AKMDeviceInfoModel(String deviceID, String osType, String deviceModel) {
        this.deviceID = deviceID;
        this.osType = osType;
        this.deviceModel = deviceModel;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order with no quoting; an unset field shows as the word
        // null.
        return "deviceID=" + deviceID + ", osType=" + osType + ", deviceModel=" + deviceModel;
    }
}
