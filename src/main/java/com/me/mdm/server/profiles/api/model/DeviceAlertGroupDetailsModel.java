/*
 * Jackson binds this bean to and from a JSON object with the keys group_id and group_name, ignores
 * unknown keys when reading, and leaves out null fields when writing.
 */
package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A group a device alert profile is assigned to.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceAlertGroupDetailsModel {
    /**
     * As a boxed Long, a missing group_id stays null rather than 0, so it is left out when
     * written.
     */
    @JsonProperty("group_id")
    private Long groupId;
    @JsonProperty("group_name")
    private String groupName;

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
