/*
 * Jackson bean for the data the gateway takes on a sync. NON_NULL drops any unset part, so a reply
 * can carry only some of the four. Setters keep the map references they are given rather than
 * copying them, so later changes to those maps show up when the object is serialised.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * What the Secure Gateway Server fetches from the server on each sync: whether it opens the web console,
 * the server's security settings it applies, its proxy file and the server's certificate.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecureGatewayServerSyncData {

    /**
     * Boolean, so an unset value is omitted instead of sent as false.
     */
    @JsonProperty("enableUI")
    private Boolean enableUI;

    /**
     * Sent as "securityConfiguration", not under the field's name; its values can be any JSON.
     */
    @JsonProperty("securityConfiguration")
    private Map<String, Object> secureGatewayServerSecurityConfiguration;

    @JsonProperty("proxyFileData")
    private String proxyFileData;

    /**
     * Sent as "certificate"; both keys and values are strings.
     */
    @JsonProperty("certificate")
    private Map<String, String> secureGatewayServerCertificate;

    public Boolean getEnableUI() {
        return enableUI;
    }

    public void setEnableUI(Boolean enableUI) {
        this.enableUI = enableUI;
    }

    public Map<String, Object> getSecureGatewayServerSecurityConfiguration() {
        return secureGatewayServerSecurityConfiguration;
    }

    public void setSecureGatewayServerSecurityConfiguration(Map<String, Object> secureGatewayServerSecurityConfiguration) {
        this.secureGatewayServerSecurityConfiguration = secureGatewayServerSecurityConfiguration;
    }

    public String getProxyFileData() {
        return proxyFileData;
    }

    public void setProxyFileData(String proxyFileData) {
        this.proxyFileData = proxyFileData;
    }

    public Map<String, String> getSecureGatewayServerCertificate() {
        return secureGatewayServerCertificate;
    }

    public void setSecureGatewayServerCertificate(Map<String, String> secureGatewayServerCertificate) {
        this.secureGatewayServerCertificate = secureGatewayServerCertificate;
    }
}
