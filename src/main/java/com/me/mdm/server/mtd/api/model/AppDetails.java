/*
 * Jackson model of one app's details, written with snake_case keys and no null fields, and read
 * with unknown keys ignored.
 */
package com.me.mdm.server.mtd.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One app installed on a device; managed when it is in that device's catalog.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppDetails {
    /**
     * The id is a Long, so it stays null, and absent from the output, until set.
     */
    @JsonProperty("id")
    private Long id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("identifier")
    private String identifier;
    @JsonProperty("version")
    private String version;
    /**
     * Version and build number are kept as strings, so values such as 1.2.3 or 45a pass through
     * unchanged.
     */
    @JsonProperty("build_number")
    private String buildNumber;
    /**
     * Boolean objects rather than primitives, so an unknown flag stays null and is left out of the
     * JSON instead of being written as false.
     */
    @JsonProperty("managed")
    private Boolean managed;
    @JsonProperty("enterprise_app")
    private Boolean enterpriseApp;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public Boolean getManaged() {
        return managed;
    }

    public void setManaged(Boolean managed) {
        this.managed = managed;
    }

    public Boolean getEnterpriseApp() {
        return enterpriseApp;
    }

    public void setEnterpriseApp(Boolean enterpriseApp) {
        this.enterpriseApp = enterpriseApp;
    }
}
