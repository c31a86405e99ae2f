/*
 * Wraps one count under the key lostDeviceCount for output; being a primitive int, it is always
 * written, as 0 when never set.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class LostDeviceCountModel {
    @JsonProperty("lostDeviceCount")
    private int lostDeviceCount;

    public void setLostDeviceCount(int lostDeviceCount) {
        this.lostDeviceCount = lostDeviceCount;
    }
}
