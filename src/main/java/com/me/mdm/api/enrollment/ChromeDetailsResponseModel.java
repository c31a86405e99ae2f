/*
 * Holds the Chrome enrollment summary returned by the sync_details endpoint: three device counts,
 * a managed-domains context and a list of per-sync status entries. The controller fills it by
 * mapping a JSON object onto it, so each JsonProperty name must match a key in that JSON. Unknown
 * keys are ignored, and any field still null is left out when the model is written back as JSON.
 */
package com.me.mdm.api.enrollment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChromeDetailsResponseModel {
    /**
     * The counts are Integer rather than int, so a key missing from the source JSON stays null and
     * is dropped from the response instead of appearing as 0.
     */
    @JsonProperty("unAssignedDeviceCount")
    private Integer unAssignedDeviceCount;
    @JsonProperty("adminEnrolledDeviceCount")
    private Integer adminEnrolledDeviceCount;
    @JsonProperty("unEnrolledDeviceCount")
    private Integer unEnrolledDeviceCount;
    @JsonProperty("additional_context")
    private ManagedDomainsModel additional_context;
    /**
     * The list reference is stored and returned as given, and a null list is omitted from the
     * output.
     */
    @JsonProperty("sync_status_details")
    private List<ChromeSyncStatusDetailModel> sync_status_details;

    public List<ChromeSyncStatusDetailModel> getSync_status_details() {
        return sync_status_details;
    }

    public Integer getUnAssignedDeviceCount() {
        return unAssignedDeviceCount;
    }

    public void setUnAssignedDeviceCount(Integer unAssignedDeviceCount) {
        this.unAssignedDeviceCount = unAssignedDeviceCount;
    }

    public Integer getAdminEnrolledDeviceCount() {
        return adminEnrolledDeviceCount;
    }

    public void setAdminEnrolledDeviceCount(Integer adminEnrolledDeviceCount) {
        this.adminEnrolledDeviceCount = adminEnrolledDeviceCount;
    }

    public Integer getUnEnrolledDeviceCount() {
        return unEnrolledDeviceCount;
    }

    public void setUnEnrolledDeviceCount(Integer unEnrolledDeviceCount) {
        this.unEnrolledDeviceCount = unEnrolledDeviceCount;
    }

    public ManagedDomainsModel getAdditional_context() {
        return additional_context;
    }

    public void setAdditional_context(ManagedDomainsModel additional_context) {
        this.additional_context = additional_context;
    }

    public void setSync_status_details(List<ChromeSyncStatusDetailModel> sync_status_details) {
        this.sync_status_details = sync_status_details;
    }
}
