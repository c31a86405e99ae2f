/*
 * Holds the provisioning mode bound from a JSON request body, skipping unknown properties; Jackson
 * treats defaultValue as metadata only, so a missing field leaves the int at zero.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties( ignoreUnknown = true )
public class ProvisioningModel {

    @JsonProperty (value = "provisioning_mode", defaultValue = "1")
    private int provisioningMode;

    public int getProvisioningMode() {
        return provisioningMode;
    }

    public void setProvisioningMode(int provisioningMode) {
        this.provisioningMode = provisioningMode;
    }
}
