/*
 * Adds a collect_location flag and a remarks text to the device model, and Jackson maps each under
 * its own field name.
 */
package com.me.mdm.server.distribution.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.mdm.server.device.api.model.DeviceModel;

public class ComplianceDeviceModel extends DeviceModel {

    @JsonProperty("collect_location")
    private Boolean collect_location;

    @JsonProperty("remarks")
    private String remarks;

    public Boolean getCollect_location() {
        return collect_location;
    }

    public void setCollect_location(Boolean collect_location) {
        this.collect_location = collect_location;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
