package com.me.uems.patch_mgmt.decline_patch.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;

/**
 * A custom group whose computers must not get the declined patches, applications and families
 * (each entry carries its "id"), for the given customers.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DeclinePatch {

    private long customGroupResID;
    private String customGroupName;
    private Integer customGroupCategory;
    private String description;
    private String lastModifiedUser;
    private String lasModifiedTime;
    private List<Long> customers;
    private List<HashMap<String, Object>> patches;
    private List<HashMap<String, Object>> applications;
    private List<HashMap<String, Object>> families;
    private Boolean isActionApplicable;

    /**
     * Valid with a custom group, at least one customer and at least one patch, application or
     * family to decline.
     */
    public boolean isValid() {
        if (customGroupResID <= 0 || customers == null || customers.isEmpty()) {
            return false;
        }
        return (patches != null && !patches.isEmpty()) || (applications != null && !applications.isEmpty())
                || (families != null && !families.isEmpty());
    }

    public long getCustomGroupResID() {
        return customGroupResID;
    }

    public void setCustomGroupResID(long customGroupResID) {
        this.customGroupResID = customGroupResID;
    }

    public String getCustomGroupName() {
        return customGroupName;
    }

    public void setCustomGroupName(String customGroupName) {
        this.customGroupName = customGroupName;
    }

    public Integer getCustomGroupCategory() {
        return customGroupCategory;
    }

    public void setCustomGroupCategory(Integer customGroupCategory) {
        this.customGroupCategory = customGroupCategory;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLastModifiedUser() {
        return lastModifiedUser;
    }

    public void setLastModifiedUser(String lastModifiedUser) {
        this.lastModifiedUser = lastModifiedUser;
    }

    public String getLasModifiedTime() {
        return lasModifiedTime;
    }

    public void setLasModifiedTime(String lasModifiedTime) {
        this.lasModifiedTime = lasModifiedTime;
    }

    public List<Long> getCustomers() {
        return customers;
    }

    public void setCustomers(List<Long> customers) {
        this.customers = customers;
    }

    public List<HashMap<String, Object>> getPatches() {
        return patches;
    }

    public void setPatches(List<HashMap<String, Object>> patches) {
        this.patches = patches;
    }

    public List<HashMap<String, Object>> getApplications() {
        return applications;
    }

    public void setApplications(List<HashMap<String, Object>> applications) {
        this.applications = applications;
    }

    public List<HashMap<String, Object>> getFamilies() {
        return families;
    }

    public void setFamilies(List<HashMap<String, Object>> families) {
        this.families = families;
    }

    public Boolean getIsActionApplicable() {
        return isActionApplicable;
    }

    public void setIsActionApplicable(Boolean isActionApplicable) {
        this.isActionApplicable = isActionApplicable;
    }
}
