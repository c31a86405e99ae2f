/*
 * Request body for the API key and integration endpoints, holding service details, a scope group
 * code and the key details. The JSON names use "service" where the Java names say "product". The
 * modify flag is not read from JSON; the controller sets it from the query string.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.ems.onpremise.apikeymgmt.core.ApiKeyMgmtConstants;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiKeyRequestModel {

    @JsonProperty("serviceId")
    private Long productId; // Add-on Info
    @JsonProperty("serviceName")
    private String productName; // Add-on Info
    @JsonProperty("description")
    private String description; // Add-on Info
    @JsonProperty("scopeGroupType")
    private Integer scopeGroupType; // Scope Group Type

    @JsonProperty("apiKeyDetails")
    private APIKeyModel apiKeyDetails; // API Key Info

    @JsonIgnore
    private Boolean modify;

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

    public Integer getScopeGroupType() {
        return scopeGroupType;
    }

    public void setScopeGroupType(Integer scopeGroupType) {
        this.scopeGroupType = scopeGroupType;
    }

    public APIKeyModel getApiKeyDetails() {
        return apiKeyDetails;
    }

    public void setApiKeyDetails(APIKeyModel apiKeyDetails) {
        this.apiKeyDetails = apiKeyDetails;
    }

    public ApiKeyMgmtConstants.ScopeGroup getScopeGroup() {
        // Converted on every call, not cached, so it always reflects the current scopeGroupType.
        return ApiKeyMgmtConstants.ScopeGroup.getScopeGroup(this.scopeGroupType);
    }

    /**
     * Returns the boxed value, which is null if never set, so unboxing it directly can throw.
     */
    public Boolean isModify() {
        return modify;
    }

    public void setModify(Boolean modify) {
        this.modify = modify;
    }
}
