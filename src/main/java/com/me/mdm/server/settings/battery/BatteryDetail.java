/*
 * Holds one device battery reading, fixed at construction because every field is final and no
 * setters exist.
 */
package com.me.mdm.server.settings.battery;

public class BatteryDetail {

    private final double batteryLevel;
    /**
     * Kept as a raw integer code; no mapping to named states happens here.
     */
    private final int batteryState;
    private final long deviceUtcTime;
    /**
     * Stored as text rather than a number, and nothing here checks it for null.
     */
    private final String batteryTemperature;
    private final long deviceTimeDifference;
    private final String deviceLocalTime;

    /**
     * Parameter order differs from field order: local time string, then time difference, then UTC
     * time.
     */
    public BatteryDetail(double batteryLevel,
                         int batteryState,
                         String deviceLocalTime,
                         long deviceTimeDifference,
                         long deviceUtcTime,
                         String batteryTemperature) {
        this.batteryLevel = batteryLevel;
        this.batteryState = batteryState;
        this.deviceLocalTime = deviceLocalTime;
        this.deviceTimeDifference = deviceTimeDifference;
        this.deviceUtcTime = deviceUtcTime;
        this.batteryTemperature = batteryTemperature;
    }

    public double getBatteryLevel() {
        return batteryLevel;
    }


    public int getBatteryState() {
        return batteryState;
    }

    public String getDeviceLocalTime() {
        return deviceLocalTime;
    }

    public long getDeviceTimeDifference() {
        return deviceTimeDifference;
    }

    public long getDeviceUtcTime() {
        return deviceUtcTime;
    }

    public String getBatteryTemperature() {
        return batteryTemperature;
    }
}
