package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One located position of a device (a row of MdDeviceLocationDetails): latitude, longitude and altitude as
 * the device sent them, and when it was located (milliseconds). Any value never set is left out of the JSON.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceLocationModel {
    @JsonProperty("device_id")
    private Long deviceId;
    @JsonProperty("latitude")
    private String latitude;
    @JsonProperty("longitude")
    private String longitude;
    @JsonProperty("altitude")
    private String altitude;
    @JsonProperty("located_time")
    private Long locatedTime;
}
