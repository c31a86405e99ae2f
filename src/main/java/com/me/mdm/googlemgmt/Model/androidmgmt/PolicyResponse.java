package com.me.mdm.googlemgmt.Model.androidmgmt;

import com.google.api.services.androidmanagement.v1.model.Policy;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of a policy read or update: the policy per policy ID that succeeded, and the error text
 * per policy ID that failed.
 */
public class PolicyResponse {

    private final Map<String, Policy> policyIDToPolicy = new HashMap<>();

    private final Map<String, String> failedPolicyIDToErrorReason = new HashMap<>();

    public Map<String, Policy> getPolicyIDToPolicy() {
        return policyIDToPolicy;
    }

    public Map<String, String> getFailedPolicyIDToErrorReason() {
        return failedPolicyIDToErrorReason;
    }
}
