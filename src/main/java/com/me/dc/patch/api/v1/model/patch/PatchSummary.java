/*
 * A plain bean of five patch counts with getters and setters and no logic. A count that is never
 * set stays null rather than zero, so readers must tell an absent count from a zero one.
 */
package com.me.dc.patch.api.v1.model.patch;

/**
 * The patch counts the patches page shows on its tabs: missing, installed, applicable, latest and
 * supported patches.
 */
public class PatchSummary {
    /**
     * Each count is a boxed Integer rather than an int, which is what lets it stay null. No setter
     * checks for negative values.
     */
    private Integer missing;
    private Integer installed;
    private Integer applicable;
    private Integer latest;
    private Integer supported;

    public Integer getMissing() {
        return missing;
    }

    public void setMissing(Integer missing) {
        this.missing = missing;
    }

    public Integer getInstalled() {
        return installed;
    }

    public void setInstalled(Integer installed) {
        this.installed = installed;
    }

    public Integer getApplicable() {
        return applicable;
    }

    public void setApplicable(Integer applicable) {
        this.applicable = applicable;
    }

    public Integer getLatest() {
        return latest;
    }

    public void setLatest(Integer latest) {
        this.latest = latest;
    }

    public Integer getSupported() {
        return supported;
    }

    public void setSupported(Integer supported) {
        this.supported = supported;
    }
}
