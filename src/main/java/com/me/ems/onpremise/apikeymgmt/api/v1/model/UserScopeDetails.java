/*
 * Holds the API scope response for one user: the user's details and a map of scope relations that
 * Jackson writes under "scopeDetails". A set of permission models sits beside them for server-side
 * use only.
 */
package com.me.ems.onpremise.apikeymgmt.api.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.akm.onpremise.model.AKMPermissionModel;

import java.util.Map;
import java.util.Set;

public class UserScopeDetails {

    private UserModel userDetails;

    @JsonProperty("scopeDetails")
    private Map<String, ModuleScopeRelModel> scopeDetails;

    /**
     * Jackson ignores this field when writing and when reading JSON, so it never appears in the
     * response and is never filled from a request body.
     */
    @JsonIgnore
    private Set<AKMPermissionModel> scopeDetailsSet;

    public UserModel getUserDetails() {
        return userDetails;
    }

    public void setUserDetails(UserModel userDetails) {
        this.userDetails = userDetails;
    }

    public Set<AKMPermissionModel> getScopeDetailsSet() {
        return scopeDetailsSet;
    }

    public void setScopeDetailsSet(Set<AKMPermissionModel> scopeDetailsSet) {
        this.scopeDetailsSet = scopeDetailsSet;
    }

    public Map<String, ModuleScopeRelModel> getScopeDetails() {
        return scopeDetails;
    }

    public void setScopeDetails(Map<String, ModuleScopeRelModel> scopeDetails) {
        this.scopeDetails = scopeDetails;
    }
}
