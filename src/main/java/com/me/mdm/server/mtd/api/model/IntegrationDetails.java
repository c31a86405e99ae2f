/*
 * Sends out only base_url and user_name. The integration type travels with them inside the server
 * but never reaches the JSON.
 */
package com.me.mdm.server.mtd.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.mdm.server.mtd.datahandler.model.MTDIntegrationModel;

/**
 * What an MTD vendor needs before it integrates: the server's MTD address and the user name it signs in with.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntegrationDetails {
    /**
     * Excluded from JSON in both directions, so a request body cannot set it and a response never
     * shows it; it can only be filled through setType.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    private MTDIntegrationModel.TYPE type;
    @JsonProperty("base_url")
    private String baseUrl;
    @JsonProperty("user_name")
    private String userName;

    public MTDIntegrationModel.TYPE getType() {
        return type;
    }

    public void setType(MTDIntegrationModel.TYPE type) {
        this.type = type;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
