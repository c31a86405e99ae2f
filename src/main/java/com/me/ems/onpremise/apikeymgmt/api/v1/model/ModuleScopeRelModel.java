package com.me.ems.onpremise.apikeymgmt.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.akm.onpremise.model.AKMPermissionModel;

import java.util.Set;

/**
 * The scopes of one module in an API key's "scopeDetails": the module's name and the permissions
 * chosen in it.
 */
public class ModuleScopeRelModel {

    @JsonProperty("displayName")
    private String displayName;

    @JsonProperty("permissions")
    private Set<AKMPermissionModel> permissions;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Set<AKMPermissionModel> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<AKMPermissionModel> permissions) {
        this.permissions = permissions;
    }
}
