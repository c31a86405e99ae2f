/*
 * Carries one API key's details between the controllers, the service and JSON. Several values are
 * kept in two forms: a typed or raw field that Jackson ignores, and a serializable mirror that a
 * setter fills. setStatus fills statusType, setCreatedTime fills createdDateAndTime and
 * setModifiedTime fills modifiedDateAndTime. These mirrors stay in step only when values are set
 * through those setters.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.akm.onpremise.AKMConstants;
import com.me.akm.onpremise.model.AKMDeviceInfoModel;
import com.me.akm.onpremise.model.AKMPermissionModel;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.Map;
import java.util.Set;

/**
 * Null fields are left out of the JSON entirely rather than written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class APIKeyModel {

    @JsonProperty("scopeDetails")
    private Map<String, ModuleScopeRelModel> scopeDetails;
    @JsonIgnore
    private Set<AKMPermissionModel> permissions;
    private UserModel user;
    @JsonProperty("expiresOn")
    private Long expiresOn;
    /**
     * Has no annotation, but Jackson still serializes it as "inActiveAfter" through its public
     * getter.
     */
    private Long inActiveAfter;
    @JsonProperty("apiKeyId")
    private Long apiKeyId;
    private String apiKey;
    @JsonIgnore
    private AKMConstants.Status status;
    @JsonProperty("status")
    private Integer statusType;
    private UserModel createdBy;
    private UserModel modifiedBy;
    @JsonIgnore
    private Long createdTime;
    @JsonProperty("createdTime")
    private String createdDateAndTime;
    @JsonIgnore
    private Long modifiedTime;
    @JsonProperty("modifiedTime")
    private String modifiedDateAndTime;
    @JsonIgnore
    private Boolean needScopeDetails;
    @JsonIgnore
    private boolean generate;
    @JsonIgnore
    private AKMDeviceInfoModel mobileAppParams;
    @JsonProperty("apiKeyActions")
    private ApiKeyActionsModel apiKeyActions;

    public Set<AKMPermissionModel> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<AKMPermissionModel> permissions) {
        this.permissions = permissions;
    }

    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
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
        // The status argument must be non-null because its value is read to fill statusType.
        this.statusType = status.getValue();
    }

    public UserModel getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(UserModel createdBy) {
        this.createdBy = createdBy;
    }

    public UserModel getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(UserModel modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
        // Passes through Utils.getDate; the raw and formatted times are updated together.
        this.createdDateAndTime =  Utils.getDate(createdTime);
    }

    public Long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Long modifiedTime) {
        this.modifiedTime = modifiedTime;
        this.modifiedDateAndTime =  Utils.getDate(modifiedTime);
    }

    public Boolean getNeedScopeDetails() {
        return needScopeDetails;
    }

    public void setNeedScopeDetails(Boolean needScopeDetails) {
        this.needScopeDetails = needScopeDetails;
    }

    public boolean getGenerate() {
        return generate;
    }

    public void setGenerate(boolean generate) {
        this.generate = generate;
        // Sets status to ACTIVE whatever the argument is, and assigns the field directly, so
        // statusType keeps its earlier value.
        status = AKMConstants.Status.ACTIVE;
    }

    public AKMDeviceInfoModel getMobileAppParams() {
        return mobileAppParams;
    }

    public void setMobileAppParams(final AKMDeviceInfoModel mobileAppParams) {
        this.mobileAppParams = mobileAppParams;
    }

    public Map<String, ModuleScopeRelModel> getScopeDetails() {
        return scopeDetails;
    }

    public void setScopeDetails(Map<String, ModuleScopeRelModel> scopeDetails) {
        this.scopeDetails = scopeDetails;
    }

    public void setApiKeyActions(ApiKeyActionsModel apiKeyActions) {
        this.apiKeyActions = apiKeyActions;
    }
}
