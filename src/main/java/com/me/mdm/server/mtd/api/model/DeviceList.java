/*
 * Wraps one listing of Device objects under the key devices, together with result_count and
 * total_count. Both counts are stored as given: the class neither derives them from the list nor
 * checks them against it.
 */
package com.me.mdm.server.mtd.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceList {
    /**
     * A null list is omitted from the output, but an empty list is still written as [].
     */
    @JsonProperty("devices")
    private List<Device> deviceList;
    @JsonProperty("result_count")
    private Integer resultCount;
    @JsonProperty("total_count")
    private Integer totalCount;

    public List<Device> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<Device> deviceList) {
        this.deviceList = deviceList;
    }

    public Integer getResultCount() {
        return resultCount;
    }

    public void setResultCount(Integer resultCount) {
        this.resultCount = resultCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }
}
