/*
 * Status payload for app profiles that adds update counts and three configured flags to the
 * profile type and counts inherited from ProfileStatusModel. Under NON_NULL, any field left null
 * is omitted from the JSON, so a caller can fill in only the values it has computed.
 */
package com.me.mdm.server.profiles.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AppStatusModel extends ProfileStatusModel {
    /**
     * Boxed Integer and Boolean types let an unset value stay null and drop out of the output,
     * where a primitive would always be written with its default.
     */
    private Integer updateCount;
    private Integer storeAppUpdateCount;
    private Boolean bstoreConfigured;
    private Boolean vppConfigured;
    private Boolean pfwConfigured;

    public Boolean getPfwConfigured() {
        return pfwConfigured;
    }
    public void setPfwConfigured(Boolean pfwConfigured) {
        this.pfwConfigured = pfwConfigured;
    }
    public Integer getUpdateCount() {
        return updateCount;
    }
    public void setUpdateCount(Integer updateCount) {
        this.updateCount = updateCount;
    }
    public Integer getStoreAppUpdateCount() {
        return storeAppUpdateCount;
    }
    public void setStoreAppUpdateCount(Integer storeAppUpdateCount) {
        this.storeAppUpdateCount = storeAppUpdateCount;
    }
    public Boolean getBstoreConfigured() {
        return bstoreConfigured;
    }
    public void setBstoreConfigured(Boolean bstoreConfigured) {
        this.bstoreConfigured = bstoreConfigured;
    }
    public Boolean getVppConfigured() {
        return vppConfigured;
    }
    public void setVppConfigured(Boolean vppConfigured) {
        this.vppConfigured = vppConfigured;
    }
   
}
