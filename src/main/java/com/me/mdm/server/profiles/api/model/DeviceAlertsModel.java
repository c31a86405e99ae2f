/*
 * Model for a device-alerts compliance: alert policies, notification email ids, target groups and
 * the alert_user flag, under snake_case keys. Name and description start with fixed defaults that
 * are sent unless they are replaced. Group data takes two forms. group_ids holds full group
 * entries from JSON. addGroupIds and removeGroupIds are marked @JsonIgnore, so they are set and
 * read only through their accessors. getGroupIdsAsList reduces group_ids to plain ids.
 */
package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.dmj.core.BaseAPIModel;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceAlertsModel extends BaseAPIModel {

    /**
     * Starts null, so a model without policies leaves out the "policies" key.
     */
    @JsonProperty("policies")
    private List<DeviceAlertsPolicyModel> policies = null;

    @JsonProperty("device_alert_email_ids")
    private List<DeviceAlertEmailIdsModel> deviceAlertEmailIds;

    /**
     * These defaults survive deserialization when the input has no compliance_name or description
     * key. An explicit JSON null replaces them, and the key is then omitted on output.
     */
    @JsonProperty("compliance_name")
    private String complianceName = "Device Alerts";
    
    @JsonProperty("compliance_id")
    private Long complianceId;
    
    @JsonProperty("description")
    private String description = "device alerts";
    
    /**
     * Primitive, so it is false when absent from the input and is always written.
     */
    @JsonProperty("alert_user")
    private boolean alertUser;
    
    @JsonIgnore
    private List<Long> addGroupIds;

    @JsonIgnore
    private List<Long> removeGroupIds;

    @JsonProperty("group_ids")
    private List<DeviceAlertGroupDetailsModel> groupIds;
    
    
    public List<DeviceAlertsPolicyModel> getPolicies() {
        return policies;
    }

    public void setPolicies(List<DeviceAlertsPolicyModel> policies) {
        this.policies = policies;
    }

    public List<DeviceAlertEmailIdsModel> getDeviceAlertEmailIds() {
        return deviceAlertEmailIds;
    }

    public void setDeviceAlertEmailIds(List<DeviceAlertEmailIdsModel> deviceAlertEmailIds) {
        this.deviceAlertEmailIds = deviceAlertEmailIds;
    }
    
    
    public String getComplianceName() {
        return complianceName;
    }

    public void setComplianceName(String complianceName) {
        this.complianceName = complianceName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAlertUser() {
        return alertUser;
    }

    public void setAlertUser(boolean alertUser) {
        this.alertUser = alertUser;
    }

    public Long getComplianceId() {
        return complianceId;
    }

    public void setComplianceId(Long complianceId) {
        this.complianceId = complianceId;
    }

    public List<Long> getAddGroupIds() {
        return addGroupIds;
    }

    public void setAddGroupIds(List<Long> addGroupIds) {
        this.addGroupIds = addGroupIds;
    }

    public List<Long> getRemoveGroupIds() {
        return removeGroupIds;
    }

    public void setRemoveGroupIds(List<Long> removeGroupIds) {
        this.removeGroupIds = removeGroupIds;
    }

    public List<DeviceAlertGroupDetailsModel> getGroupIds() {
        return groupIds;
    }
    
    /**
     * Copies each entry's group id in list order; entries with ids 5 and 9 give [5, 9], and
     * duplicates and null ids are kept. groupIds must be non-null, because the loop dereferences
     * it and throws NullPointerException otherwise.
     */
    public List<Long> getGroupIdsAsList() {
        List<Long> groupIdList = new ArrayList<>();
        for (DeviceAlertGroupDetailsModel groupDetailsModel : groupIds) {
            groupIdList.add(groupDetailsModel.getGroupId());
        }
        return groupIdList;
    }

    public void setGroupIds(List<DeviceAlertGroupDetailsModel> groupIds) {
        this.groupIds = groupIds;
    }

 
}
