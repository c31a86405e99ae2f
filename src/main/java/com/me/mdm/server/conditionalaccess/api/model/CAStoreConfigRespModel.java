/*
 * Holds the body returned by the conditional access store_config call. It is a plain bean whose
 * Boolean fields Jackson writes under the snake_case names given on them. The boxed Boolean type
 * lets a field stay null when it has not been set.
 */
package com.me.mdm.server.conditionalaccess.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether the app stores and the authenticator apps that conditional access needs are set up, and whether a
 * conditional access policy applies to the Android and iOS devices of the domain.
 */
public class CAStoreConfigRespModel {

    @JsonProperty("app_for_android_configured")
    private Boolean appForAndroidConfigured;

    @JsonProperty("app_for_ios_configured")
    private Boolean appForIosConfigured;

    /**
     * Written as pfw_configured, while the field, getter and setter use the spelling pwf.
     */
    @JsonProperty("pfw_configured")
    private Boolean pwfConfigured;

    @JsonProperty("vpp_configured")
    private Boolean vppConfigured;

    /**
     * Written as ca_policy_applied: whether a conditional access policy applies to the domain's
     * Android and iOS devices.
     */
    @JsonProperty("ca_policy_applied")
    private Boolean caPolicyApplied;

    public Boolean getAppForAndroidConfigured() {
        return appForAndroidConfigured;
    }

    public void setAppForAndroidConfigured(Boolean appForAndroidConfigured) {
        this.appForAndroidConfigured = appForAndroidConfigured;
    }

    public Boolean getAppForIosConfigured() {
        return appForIosConfigured;
    }

    public void setAppForIosConfigured(Boolean appForIosConfigured) {
        this.appForIosConfigured = appForIosConfigured;
    }

    public Boolean getPwfConfigured() {
        return pwfConfigured;
    }

    public void setPwfConfigured(Boolean pwfConfigured) {
        this.pwfConfigured = pwfConfigured;
    }

    public Boolean getVppConfigured() {
        return vppConfigured;
    }

    public void setVppConfigured(Boolean vppConfigured) {
        this.vppConfigured = vppConfigured;
    }

    public Boolean getCaPolicyApplied() {
        return caPolicyApplied;
    }

    public void setCaPolicyApplied(Boolean caPolicyApplied) {
        this.caPolicyApplied = caPolicyApplied;
    }
}
