/*
 * Summary entry for one device-alert compliance: its name, id, description, and who last modified
 * it and when. Jackson maps each field to the snake_case key in its @JsonProperty, ignores unknown
 * incoming keys and leaves null fields out of the output. DeviceAlertsListModel carries a list of
 * these under "device_alerts".
 */
package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceAlertsBasicDetailsModel extends BaseAPIModel {

    @JsonProperty("compliance_name")
    private String complianceName;
    @JsonProperty("compliance_id")
    private Long complianceId;
    @JsonProperty("description")
    private String description;
    @JsonProperty("modified_by_name")
    private String modifiedByName;
    /**
     * A Long, so an absent time stays null and is omitted instead of being written as 0; nothing
     * in this class fixes the unit of the value.
     */
    @JsonProperty("modified_time")
    private Long modifiedTime;

    public String getComplianceName() {
        return complianceName;
    }

    public void setComplianceName(String complianceName) {
        this.complianceName = complianceName;
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public Long getComplianceId() {
        return complianceId;
    }

    public void setComplianceId(Long complianceId) {
        this.complianceId = complianceId;
    }

    public String getModifiedByName() {
        return modifiedByName;
    }

    public void setModifiedByName(String modifiedByName) {
        this.modifiedByName = modifiedByName;
    }
    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
