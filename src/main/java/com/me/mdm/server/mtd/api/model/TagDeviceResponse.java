/*
 * A JSON response that splits tagged device ids into those that succeeded and those that did not
 * exist. A list left null is omitted from the output.
 */
package com.me.mdm.server.mtd.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TagDeviceResponse {
    /**
     * The JSON key is spelled "successfull_devices", so clients must match that exact spelling.
     */
    @JsonProperty(value = "successfull_devices")
    private List<Long> successfullList;
    @JsonProperty(value = "non_existing_devices")
    private List<Long> failureList;

    public List<Long> getSuccessfullList() {
        return successfullList;
    }

    public void setSuccessfullList(List<Long> successfullList) {
        this.successfullList = successfullList;
    }

    public List<Long> getFailureList() {
        return failureList;
    }

    public void setFailureList(List<Long> failureList) {
        this.failureList = failureList;
    }
}
