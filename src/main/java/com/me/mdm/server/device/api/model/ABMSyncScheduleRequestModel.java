/*
 * Holds the daily sync time read from a request body under the key daily_time, as a string whose
 * format is not checked here.
 */
package com.me.mdm.server.device.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

/**
 * Null fields are left out when the model is serialized, and unknown keys in incoming JSON are
 * skipped instead of failing the read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ABMSyncScheduleRequestModel extends BaseAPIModel {
    //--------------------------- Request --------------------------//
    @JsonProperty("daily_time")
    private String dailyTime;

    public String getDailyTime() {
        return dailyTime;
    }

    public void setDailyTime(String dailyTime) {
        this.dailyTime = dailyTime;
    }
}
