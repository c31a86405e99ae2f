/*
 * Holds the paging and filter values for a group search. The group id and device id are tied to
 * resource columns through @SearchParam, and null fields are left out of the JSON output.
 */
package com.me.mdm.server.mtd.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.annotations.SearchParam;
import com.me.dmj.core.paging.model.Pagination;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroupSearchParam extends Pagination {
    @JsonProperty(value = "group_id")
    @SearchParam(value = "groupId", tableName = "Resource", columnName = "RESOURCE_ID")
    private Long groupId;

    private List groupTypes;

    @JsonProperty(value = "devices")
    @SearchParam(value = "deviceId", tableName = "ManagedDevice", columnName = "RESOURCE_ID")
    private Long deviceId;

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public List getGroupTypes() {
        return groupTypes;
    }

    public void setGroupTypes(List groupTypes) {
        this.groupTypes = groupTypes;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }
}
