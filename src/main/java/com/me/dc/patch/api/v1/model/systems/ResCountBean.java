/*
 * Carries two Long identifiers and a set of per-category system counts as a plain bean. The
 * Jackson type annotations make it serialize wrapped in a single-key object named resourcecount,
 * for example {"resourcecount":{"techId":-1,"scanSystems":0,...}}, and they expect that wrapper
 * when it is read back. Every setter stores its argument as given, null included. Nothing checks
 * that the counts agree with one another.
 */
package com.me.dc.patch.api.v1.model.systems;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("resourcecount")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class ResCountBean {

    /**
     * Both identifiers default to -1 rather than null, so an unset one still serializes as a
     * number.
     */
    private Long techId = -1l;
    private Long custId = -1l;
    /**
     * Every count starts at 0, so an object built with the no-argument constructor reports all
     * categories as empty.
     */
    private Integer scanSystems = 0;
    private Integer managedSystems = 0;
    private Integer vulManagedSystems = 0;
    private Integer highlyVulnerable = 0;
    private Integer vulnerableSystems = 0;
    private Integer healthySystems = 0;
    private Integer misconfiguredSystems = 0;
    private Integer webMisconfiguredSys = 0;
    private Integer riskySWSystems = 0;
    private Integer biosCredentialUnmapped = 0;

    public Integer getManagedSystems() {
        return managedSystems;
    }

    /**
     * Unlike the setters in DownloadSettings, none of these check for null; a null here replaces
     * the 0 default.
     */
    public void setManagedSystems(Integer managedSystems) {
        this.managedSystems = managedSystems;
    }

    public Integer getHealthySystems() {
        return healthySystems;
    }

    public void setHealthySystems(Integer healthySystems) {
        this.healthySystems = healthySystems;
    }

    public Integer getMisconfiguredSystems() {
        return misconfiguredSystems;
    }

    public void setMisconfiguredSystems(Integer misconfiguredSystems) {
        this.misconfiguredSystems = misconfiguredSystems;
    }

    public Integer getHighlyVulnerable() {
        return highlyVulnerable;
    }

    public void setHighlyVulnerable(Integer highlyVulnerable) {
        this.highlyVulnerable = highlyVulnerable;
    }

    public Integer getVulnerableSystems() {
        return vulnerableSystems;
    }

    public void setVulnerableSystems(Integer vulnerableSystems) {
        this.vulnerableSystems = vulnerableSystems;
    }

    public Long getTechId() {
        return techId;
    }

    public void setTechId(Long techId) {
        this.techId = techId;
    }

    public Long getCustId() {
        return custId;
    }

    public void setCustId(Long custId) {
        this.custId = custId;
    }

    public Integer getRiskySWSystems() {
        return riskySWSystems;
    }

    public void setRiskySWSystems(Integer riskySWSystems) {
        this.riskySWSystems = riskySWSystems;
    }

    public Integer getVulManagedSystems() {
        return vulManagedSystems;
    }

    public void setVulManagedSystems(Integer vulManagedSystems) {
        this.vulManagedSystems = vulManagedSystems;
    }

    /**
     * The JSON property name webMisconfiguredSys comes from this getter and setter pair, and it is
     * shorter than the ...Systems names the other counts use.
     */
    public Integer getWebMisconfiguredSys() { return webMisconfiguredSys; }

    public void setWebMisconfiguredSys(Integer webMisconfiguredSys) { this.webMisconfiguredSys = webMisconfiguredSys; }

    public Integer getScanSystems() {
        return scanSystems;
    }

    public void setScanSystems(Integer scanSystems) {
        this.scanSystems = scanSystems;
    }

    public Integer getBiosCredentialUnmapped() {
        return biosCredentialUnmapped;
    }

    /**
     * The parameter name has no effect on JSON; the property stays biosCredentialUnmapped, taken
     * from the setter name.
     */
    public void setBiosCredentialUnmapped(Integer biosCredentialUnmappedCount) {
        this.biosCredentialUnmapped = biosCredentialUnmappedCount;
    }
}
