/*
 * Holds one configuration key in the shape of the console's JSON; Jackson reads it, skipping
 * properties it does not know, and writes it back without the null fields.
 */
package com.me.mdm.server.apps.config.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One key of a managed app configuration as the console sends it; value may be a nested list of beans for array types.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfigBean {
    @JsonProperty("key")
    private String key;
    @JsonProperty("type")
    private String type;
    /**
     * Typed Object, so Jackson stores whatever JSON form arrives, such as a string, number,
     * boolean, list or map; check what it holds before casting.
     */
    @JsonProperty("value")
    private Object value;
    /**
     * A Boolean wrapper, so it is null when the JSON leaves it out, and is then omitted again on
     * output.
     */
    @JsonProperty("is_admin_configured")
    private Boolean adminConfigured;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Boolean getAdminConfigured() {
        return adminConfigured;
    }

    public void setAdminConfigured(Boolean adminConfigured) {
        this.adminConfigured = adminConfigured;
    }
}
