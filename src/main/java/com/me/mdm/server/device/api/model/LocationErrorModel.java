package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Why a device's location could not be had (MdDeviceLocationToErrCode joined to ErrorCode): the error code,
 * its short description and its knowledge-base link. Any value never set is left out of the JSON.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationErrorModel {
    @JsonProperty("error_code")
    private Integer errorCode;
    @JsonProperty("short_desc")
    private String shortDesc;
    @JsonProperty("kb_url")
    private String kbUrl;
}
