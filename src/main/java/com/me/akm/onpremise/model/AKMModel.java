/*
 * A plain mutable record of one API key with no constructor beyond the default, no checks and no
 * equals; every field is a boxed type or a reference, so each starts null and null means not set.
 * Callers fill it with the setters and read it back with the getters.
 */
package com.me.akm.onpremise.model;

import com.me.akm.onpremise.AKMConstants;

import java.util.Set;

/**
 * An API key as stored: its id and value, status, times (ms), expiry and inactivity limits, the
 * permissions it carries and the mobile device it was issued to.
 */
public class AKMModel {

    private Long apiKeyId;
    private String apiKey;
    private AKMConstants.Status status;
    private Long createdTime;
    private Long modifiedTime;
    private Long expiresOn;
    private Long inActiveAfter;
    /**
     * A set, so duplicates are judged by AKMPermissionModel.equals over all six of its fields: two
     * entries for scope 3, one read-only and one read-and-update, both stay.
     */
    private Set<AKMPermissionModel> permissions;
    private AKMDeviceInfoModel mobileAppParams;

    public Long getApiKeyId() {
        return apiKeyId;
    }

    public void setApiKeyId(Long apiKeyId) {
        this.apiKeyId = apiKeyId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public AKMConstants.Status getStatus() {
        return status;
    }

    public void setStatus(AKMConstants.Status status) {
        this.status = status;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Long getExpiresOn() {
        return expiresOn;
    }

    public void setExpiresOn(Long expiresOn) {
        this.expiresOn = expiresOn;
    }

    public Long getInActiveAfter() {
        return inActiveAfter;
    }

    public void setInActiveAfter(Long inActiveAfter) {
        this.inActiveAfter = inActiveAfter;
    }

    public Set<AKMPermissionModel> getPermissions() {
        return permissions;
    }

    /**
     * Keeps the caller's set itself, not a copy, so later changes to that set show through
     * getPermissions.
     */
    public void setPermissions(Set<AKMPermissionModel> permissions) {
        this.permissions = permissions;
    }

    public AKMDeviceInfoModel getMobileAppParams() {
        return mobileAppParams;
    }

    public void setMobileAppParams(AKMDeviceInfoModel mobileAppParams) {
        this.mobileAppParams = mobileAppParams;
    }
}
