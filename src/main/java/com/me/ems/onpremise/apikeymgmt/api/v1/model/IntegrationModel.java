/*
 * Describes one integration product, with its scope details and an optional API key, for JSON
 * responses. The two enum fields, integrationType and scopeGroupType, are hidden from JSON. Their
 * setters copy the enum's integer value into type and scopeGroup, and those integers are what
 * clients see under "integrationType" and "scopeGroupType". Audit fields, permissions and internal
 * flags are ignored by Jackson, while null visible fields are omitted. The service fills this
 * model, and the controllers return it unchanged.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.akm.onpremise.model.AKMPermissionModel;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;

import java.util.Map;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class IntegrationModel {

    @JsonProperty("serviceId")
    private Long productId;
    @JsonProperty("serviceName")
    private String productName;
    @JsonProperty("description")
    private String description;
    @JsonIgnore
    private ApiKeyMgmtConstants.Type integrationType;
    /**
     * Internal key of the scope group, never sent to clients.
     */
    @JsonIgnore
    private Long scopeGroupId;
    @JsonIgnore
    private ApiKeyMgmtConstants.ScopeGroup scopeGroupType;
    @JsonIgnore
    private UserModel createdBy;
    @JsonIgnore
    private UserModel modifiedBy;
    /**
     * Held here as strings, unlike APIKeyModel, which stores raw longs and formats them.
     */
    @JsonIgnore
    private String createdTime;
    @JsonIgnore
    private String modifiedTime;
    @JsonProperty("scopeDetails")
    private Map<String, ModuleScopeRelModel> scopeDetails; //Scope Info
    @JsonIgnore
    private Set<AKMPermissionModel> permissions;
    @JsonProperty("apiKeyDetails")
    private APIKeyModel apiKeyModel; // API Key Info
    @JsonIgnore
    private Boolean needScopeDetails;
    @JsonIgnore
    @JsonProperty("serviceAlreadyExists")
    private Boolean isExisting;
    @JsonIgnore
    @JsonProperty("isKeyAlreadyExists")
    private Boolean isKeyAlreadyExists;
    @JsonProperty("scopeGroupType")
    private Integer scopeGroup;
    @JsonProperty("integrationType")
    private Integer type;

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ApiKeyMgmtConstants.Type getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(ApiKeyMgmtConstants.Type integrationType) {
        this.integrationType = integrationType;
        // The argument must be non-null because its integer value is read here.
        this.type = integrationType.getValue();
    }

    public Long getScopeGroupId() {
        return scopeGroupId;
    }

    public void setScopeGroupId(Long scopeGroupId) {
        this.scopeGroupId = scopeGroupId;
    }

    public ApiKeyMgmtConstants.ScopeGroup getScopeGroupType() {
        return scopeGroupType;
    }

    public void setScopeGroupType(ApiKeyMgmtConstants.ScopeGroup scopeGroupType) {
        this.scopeGroupType = scopeGroupType;
        // As with the integration type, passing null throws while reading the integer value.
        this.scopeGroup = scopeGroupType.getValue();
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

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public Set<AKMPermissionModel> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<AKMPermissionModel> permissions) {
        this.permissions = permissions;
    }

    public APIKeyModel getApiKeyModel() {
        return apiKeyModel;
    }

    public void setApiKeyModel(APIKeyModel apiKeyModel) {
        this.apiKeyModel = apiKeyModel;
    }

    public Boolean getNeedScopeDetails() {
        return needScopeDetails;
    }

    public void setNeedScopeDetails(Boolean needScopeDetails) {
        this.needScopeDetails = needScopeDetails;
    }

    /**
     * Accessors drop the "is" prefix: getKeyAlreadyExists and getExisting read isKeyAlreadyExists
     * and isExisting.
     */
    public Boolean getKeyAlreadyExists() {
        return isKeyAlreadyExists;
    }

    public void setKeyAlreadyExists(Boolean keyAlreadyExists) {
        isKeyAlreadyExists = keyAlreadyExists;
    }

    public Boolean getExisting() {
        return isExisting;
    }

    public void setExisting(Boolean existing) {
        isExisting = existing;
    }

    public Map<String, ModuleScopeRelModel> getScopeDetails() {
        return scopeDetails;
    }

    public void setScopeDetails(Map<String, ModuleScopeRelModel> scopeDetails) {
        this.scopeDetails = scopeDetails;
    }

}
