/*
 * Request body for a mailed location report, bound from JSON by Jackson under snake_case keys;
 * unknown keys are ignored, and null fields are left out when written.
 */
package com.me.mdm.server.location;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;
import java.util.List;

/**
 * A request to mail a report of device locations with their addresses; empty lists mean defaults (all columns, all groups).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationReportWithAddressModel extends BaseAPIModel {
    /**
     * The lists start empty rather than null, so a request that leaves them out still gives empty
     * lists.
     */
    @JsonProperty("required_columns")
    private List<String> requiredColumns = new java.util.ArrayList<String>();
    /**
     * This is an Integer rather than an int, so an absent platform stays null.
     */
    @JsonProperty("platform_type")
    private Integer platformType;
    @JsonProperty("email")
    private List<String> email = new java.util.ArrayList<String>();
    /**
     * The JSON key group_ids maps to groupIdList.
     */
    @JsonProperty("group_ids")
    private List<Long> groupIdList = new java.util.ArrayList<Long>();

    public List<String> getRequiredColumns() {
        return requiredColumns;
    }

    public void setRequiredColumns(List<String> requiredColumns) {
        this.requiredColumns = requiredColumns;
    }

    public Integer getPlatformType() {
        return platformType;
    }

    public void setPlatformType(Integer platformType) {
        this.platformType = platformType;
    }

    public List<String> getEmail() {
        return email;
    }

    public void setEmail(List<String> email) {
        this.email = email;
    }

    public List<Long> getGroupIdList() {
        return groupIdList;
    }

    public void setGroupIdList(List<Long> groupIdList) {
        this.groupIdList = groupIdList;
    }
}
