package com.me.mdm.server.mtd.datahandler.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.mdm.core.auth.BasicAuthenticationDataHandler.BasicAuth;

/**
 * A Check Point threat defence integration: the integration and the basic-auth credential the service calls
 * MDM with.
 */
public class CheckPointMTDIntegModel extends MTDIntegrationModel {

    @JsonProperty("basic_auth")
    private BasicAuth basicAuth;

    public CheckPointMTDIntegModel(MTDIntegrationModel mtdIntegration) {
        super(mtdIntegration);
    }

    public BasicAuth getBasicAuth() {
        return this.basicAuth;
    }

    public void setBasicAuth(BasicAuth basicAuth) {
        this.basicAuth = basicAuth;
    }
}
