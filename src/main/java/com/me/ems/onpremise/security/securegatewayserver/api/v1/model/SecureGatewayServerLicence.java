package com.me.ems.onpremise.security.securegatewayserver.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether the Secure Gateway Server may run: under a licence that includes it, or a running trial.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecureGatewayServerLicence {

    @JsonProperty("isValid")
    private Boolean isValid;

    public Boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(Boolean isValid) {
        this.isValid = isValid;
    }

    @Override
    public String toString() {
        return "SecureGatewayServerLicence{isValid=" + isValid + "}";
    }
}
