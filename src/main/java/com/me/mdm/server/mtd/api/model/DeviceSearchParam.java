/*
 * Holds the paging and filter values for a device search. Group and device ids are tied through
 * @SearchParam to table columns, and null fields are left out of the JSON output.
 */
package com.me.mdm.server.mtd.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.annotations.SearchParam;
import com.me.dmj.core.paging.model.Pagination;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceSearchParam extends Pagination {
    /**
     * The JSON name "group" maps to the group id, which filters on the group column of the group
     * membership relation, not on the device's own resource row.
     */
    @SearchParam(value = "groupId", tableName = "CustomGroupMemberRel", columnName = "GROUP_RESOURCE_ID", comparator = 0)
    @JsonProperty(value = "group")
    private Long groupId;
    @SearchParam(value = "deviceId", tableName = "Resource", columnName = "RESOURCE_ID", comparator = 0)
    @JsonProperty(value = "deviceId")
    private Long deviceId;
    @JsonProperty(value = "after")
    private Long lastRequestTime;
    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public Long getLastRequestTime() {
        return lastRequestTime;
    }

    public void setLastRequestTime(Long lastRequestTime) {
        this.lastRequestTime = lastRequestTime;
    }
}
