package com.me.mdm.server.device.resource;

import com.google.gson.annotations.SerializedName;

/**
 * A managed device as the device details give it (DeviceFacade.getDevice), read back with Gson.
 */
public class Device {

    @SerializedName("device_id")
    private Long deviceId;

    @SerializedName("platform_type")
    private int platformType;

    public Long getDeviceId() {
        return deviceId;
    }

    public int getPlatformType() {
        return platformType;
    }
}
