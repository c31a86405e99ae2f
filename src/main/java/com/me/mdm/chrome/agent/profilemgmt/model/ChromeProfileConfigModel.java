/*
 * Jackson model for one Chrome policy change, held as three strings: a policy schema name, a value
 * and an update mask. Its JSON keys are camelCase, unlike the snake_case keys of the other models.
 * Null fields are dropped on output, and unknown keys are skipped on input.
 */
package com.me.mdm.chrome.agent.profilemgmt.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChromeProfileConfigModel {
    @JsonProperty("policySchema")
    private String policySchema;
    /**
     * Kept as a plain String, so any structured policy value must already be encoded as text by
     * whoever fills it.
     */
    @JsonProperty("value")
    private String value;
    @JsonProperty("updateMask")
    private String updateMask;

    public String getPolicySchema() {
        return policySchema;
    }

    public void setPolicySchema(String policySchema) {
        this.policySchema = policySchema;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUpdateMask() {
        return updateMask;
    }

    public void setUpdateMask(String updateMask) {
        this.updateMask = updateMask;
    }
}
