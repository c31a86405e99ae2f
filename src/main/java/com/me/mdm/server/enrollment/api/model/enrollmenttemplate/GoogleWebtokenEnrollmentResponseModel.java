/*
 * A plain bean: Jackson writes the three fields under snake_case names and, with NON_NULL, omits
 * any unset one, so a response without zero-touch details carries only webtoken.
 */
package com.me.mdm.server.enrollment.api.model.enrollmenttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The web token that opens Google's enrollment page and, for zero-touch, the device policy controller with its extras.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleWebtokenEnrollmentResponseModel {
    @JsonProperty("webtoken")
    private String webtoken;
    @JsonProperty("dpc_id")
    private String dpcId;
    /**
     * The extras are held as one string, so any JSON inside travels as text, not a nested object.
     */
    @JsonProperty("dpc_extras")
    private String dpcExtras;

    public String getWebtoken() {
        return webtoken;
    }

    public void setWebtoken(String webtoken) {
        this.webtoken = webtoken;
    }

    public String getDpcId() {
        return dpcId;
    }

    public void setDpcId(String dpcId) {
        this.dpcId = dpcId;
    }

    public String getDpcExtras() {
        return dpcExtras;
    }

    public void setDpcExtras(String dpcExtras) {
        this.dpcExtras = dpcExtras;
    }
}
