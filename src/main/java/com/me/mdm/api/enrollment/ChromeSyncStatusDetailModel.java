/*
 * Plain holder that Jackson turns to and from JSON. Fields left null are left out of the output,
 * and unknown keys in the input are ignored rather than rejected.
 */
package com.me.mdm.api.enrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The state of one sync of the customer's Chrome integration (as ChromeEnrollmentUtil.addOrUpdateChromeIntegrationSyncStatus
 * records it, e.g. sync type ChromeTemplateSync, status InProgress or Completed, and when it last completed).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChromeSyncStatusDetailModel {

    /**
     * The annotations fix the snake_case JSON keys to the field names, independent of how the
     * accessor names would map.
     */
    @JsonProperty("sync_type")
    private String sync_type;
    @JsonProperty("sync_status")
    private String sync_status;
    @JsonProperty("remarks")
    private String remarks;
    /**
     * A Long, so an unset time stays null and is omitted from the output.
     */
    @JsonProperty("last_sync_time")
    private Long last_sync_time;

    public String getSync_type() {
        return sync_type;
    }

    public void setSync_type(String sync_type) {
        this.sync_type = sync_type;
    }

    public String getSync_status() {
        return sync_status;
    }

    public void setSync_status(String sync_status) {
        this.sync_status = sync_status;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Long getLast_sync_time() {
        return last_sync_time;
    }

    public void setLast_sync_time(Long last_sync_time) {
        this.last_sync_time = last_sync_time;
    }
}
