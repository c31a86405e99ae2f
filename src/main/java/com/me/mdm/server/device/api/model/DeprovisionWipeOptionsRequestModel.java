/*
 * A request bean for the wipe-options check; ignoreUnknown lets extra JSON keys through without
 * failing the parse.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;
import java.util.List;

/**
 * The devices about to be deprovisioned, for which the wipe options are asked.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeprovisionWipeOptionsRequestModel extends BaseAPIModel {
    /**
     * DeprovisionService rejects a null or empty list with COM0005, and rejects the request with
     * COM0008 when fewer devices are found than ids are sent.
     */
    @JsonProperty("device_ids")
    private List<Long> deviceIds;

    public List<Long> getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(List<Long> deviceIds) {
        this.deviceIds = deviceIds;
    }
}
