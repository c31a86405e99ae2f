package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.List;

/**
 * Profiles (or app update policies) to associate with, or dissociate from, devices: the device
 * counterpart of ProfileAssociationToGroupModel. all_devices (network) targets every managed device
 * of the customer outside the groups.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProfileAssociationtoDeviceModel extends BaseAPIModel {

    @JsonAlias(value = {"app_update_policy_ids"})
    @JsonProperty("profile_ids")
    private List<Long> profileIds;

    @JsonProperty("device_ids")
    private List<Long> deviceIds;

    @JsonProperty("all_devices")
    private Boolean network = false;

    /**
     * TRUE to associate, FALSE to dissociate.
     */
    private Boolean association;

    private Boolean isdisableEventLog = false;

    public List<Long> getProfileIds() {
        return profileIds;
    }

    public void setProfileIds(List<Long> profileIds) {
        this.profileIds = profileIds;
    }

    public List<Long> getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(List<Long> deviceIds) {
        this.deviceIds = deviceIds;
    }

    public Boolean getNetwork() {
        return network;
    }

    public void setNetwork(Boolean network) {
        this.network = network;
    }

    public Boolean getAssociation() {
        return association;
    }

    public void setAssociation(Boolean association) {
        this.association = association;
    }

    public Boolean getIsdisableEventLog() {
        return isdisableEventLog;
    }

    public void setIsdisableEventLog(Boolean isdisableEventLog) {
        this.isdisableEventLog = isdisableEventLog;
    }
}
