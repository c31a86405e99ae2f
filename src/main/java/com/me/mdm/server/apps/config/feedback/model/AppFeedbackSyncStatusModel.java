package com.me.mdm.server.apps.config.feedback.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The state of an app's feedback summary sync: NoSync, InProgress, Completed or Failed, with the
 * time of the last finished sync and, for a failed one, its reason. Unset fields are left out of
 * the JSON.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppFeedbackSyncStatusModel {

    @JsonProperty("sync_status")
    private String syncStatus;

    @JsonProperty("last_sync")
    private String lastSync;

    @JsonProperty("failure_reason")
    private String failureReason;

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getLastSync() {
        return lastSync;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

}
