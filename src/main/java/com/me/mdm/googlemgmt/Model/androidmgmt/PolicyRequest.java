package com.me.mdm.googlemgmt.Model.androidmgmt;

import com.google.api.services.androidmanagement.v1.model.Policy;
import com.me.mdm.googlemgmt.Model.GoogleMgmtRequestModel;

import java.util.List;
import java.util.Map;

/**
 * A request to read or update policies: the policy IDs, for an update the policy per ID, and the
 * update mask (the changed fields, comma separated).
 */
public class PolicyRequest extends GoogleMgmtRequestModel {

    private List<String> policyIDs;

    private Map<String, Policy> policyIDToPolicy;

    private String updateMask;

    public List<String> getPolicyIDs() {
        return policyIDs;
    }

    public void setPolicyIDs(List<String> policyIDs) {
        this.policyIDs = policyIDs;
    }

    public Map<String, Policy> getPolicyIDToPolicy() {
        return policyIDToPolicy;
    }

    public void setPolicyIDToPolicy(Map<String, Policy> policyIDToPolicy) {
        this.policyIDToPolicy = policyIDToPolicy;
    }

    public String getUpdateMask() {
        return updateMask;
    }

    public void setUpdateMask(String updateMask) {
        this.updateMask = updateMask;
    }
}
