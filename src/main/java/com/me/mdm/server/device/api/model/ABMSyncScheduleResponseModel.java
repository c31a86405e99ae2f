/*
 * Response that returns the configured daily sync time and the next scan time. Both fields start
 * as null, so under NON_NULL a response with neither setter called serializes to an empty object.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ABMSyncScheduleResponseModel {

    //--------------------------- Response -------------------------//
    @JsonProperty("daily_time")
    private String dailyTime = null;

    @JsonProperty("next_scan_time")
    private Long nextScanTime = null;

    public String getDailyTime() {
        return dailyTime;
    }

    public Long getNextScanTime() {
        return nextScanTime;
    }

    public void setDailyTime(String dailyTime) {
        this.dailyTime = dailyTime;
    }

    /**
     * Takes a primitive long that is boxed on assignment, so this setter cannot clear the value
     * back to null.
     */
    public void setNextScanTime(long nextScanTime) {
        this.nextScanTime = nextScanTime;
    }

}
