package com.me.mdm.googlemgmt.Model.androidmgmt;

import com.google.api.services.androidmanagement.v1.model.Policy;

import java.util.HashMap;
import java.util.Map;

/**
 * Policies to create through the Android Management API, by policy ID, and the outcome the batch
 * callbacks report per policy: the policy Google answered, or the error message.
 */
public class PolicyCreationCallbackModel {

    private Map<String, Policy> policies = new HashMap<String, Policy>();

    private Map<String, Policy> createdPolicies = new HashMap<String, Policy>();

    private Map<String, String> failedPolicies = new HashMap<String, String>();

    public Map<String, Policy> getPolicies() {
        return policies;
    }

    public void setPolicies(Map<String, Policy> policies) {
        this.policies = policies;
    }

    public Map<String, Policy> getCreatedPolicies() {
        return createdPolicies;
    }

    /** Records the policy Google answered for the policy ID. */
    public void onPolicyCreated(String policyID, Policy policy) {
        createdPolicies.put(policyID, policy);
    }

    public Map<String, String> getFailedPolicies() {
        return failedPolicies;
    }

    /** Records the error Google answered for the policy ID. */
    public void onPolicyFailed(String policyID, String errorMessage) {
        failedPolicies.put(policyID, errorMessage);
    }
}
