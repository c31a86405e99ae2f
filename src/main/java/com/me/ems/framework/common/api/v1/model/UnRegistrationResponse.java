package com.me.ems.framework.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer to a device's request to stop its notifications.
 */
public class UnRegistrationResponse {
    @JsonProperty("status")
    private String status;

    public String getStatus() { return status; }

    public void setStatus(String status) { this.status = status; }
}
