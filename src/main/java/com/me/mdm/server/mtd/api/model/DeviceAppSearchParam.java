/*
 * Narrows paging searches for installed apps to one device. The SearchParam annotation binds
 * deviceId to the RESOURCE_ID column of MdInstalledAppResourceRel. The customer and user ids shown
 * in toString are inherited.
 */
package com.me.mdm.server.mtd.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.annotations.SearchParam;
import com.me.dmj.core.paging.model.Pagination;

/**
 * Search filters for the apps installed on one device.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceAppSearchParam extends Pagination {
    @SearchParam(value = "deviceId", tableName = "MdInstalledAppResourceRel", columnName = "RESOURCE_ID", comparator = 0)
    @JsonProperty(value = "deviceId")
    private Long deviceId;

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        // Prints only the ids and leaves out any other inherited fields.
        return "DeviceAppSearchParam{deviceId=" + deviceId + ", customerId=" + getCustomerId() + ", userId=" + getUserId() + "}";
    }
}
