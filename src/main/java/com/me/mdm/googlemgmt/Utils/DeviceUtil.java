package com.me.mdm.googlemgmt.Utils;

import java.time.Instant;

/**
 * Reads the values of the devices the Android Management API answers with.
 */
public class DeviceUtil {

    private static final DeviceUtil INSTANCE = new DeviceUtil();

    public static DeviceUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The device's id: the last part of its resource name, enterprises/{enterprise}/devices/{device}.
     */
    public String getDeviceID(String deviceName) {
        if (deviceName == null) {
            return null;
        }
        return deviceName.substring(deviceName.lastIndexOf('/') + 1);
    }

    /**
     * The milliseconds of an RFC 3339 UTC time such as 2024-05-01T10:15:30.123Z; null for no time.
     */
    public Long convertZuluToMillis(String zuluTime) {
        if (zuluTime == null || zuluTime.isEmpty()) {
            return null;
        }
        return Instant.parse(zuluTime).toEpochMilli();
    }
}
