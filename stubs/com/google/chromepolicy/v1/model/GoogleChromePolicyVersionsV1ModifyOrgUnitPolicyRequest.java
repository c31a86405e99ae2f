// Stand-in for the model classes of Google's Chrome Policy API (v1): a request to set a policy for a target.
package com.google.chromepolicy.v1.model;

public class GoogleChromePolicyVersionsV1ModifyOrgUnitPolicyRequest {

    private GoogleChromePolicyVersionsV1PolicyTargetKey policyTargetKey;
    private GoogleChromePolicyVersionsV1PolicyValue policyValue;
    private String updateMask;

    public GoogleChromePolicyVersionsV1PolicyTargetKey getPolicyTargetKey() {
        return policyTargetKey;
    }

    public GoogleChromePolicyVersionsV1ModifyOrgUnitPolicyRequest setPolicyTargetKey(GoogleChromePolicyVersionsV1PolicyTargetKey policyTargetKey) {
        this.policyTargetKey = policyTargetKey;
        return this;
    }

    public GoogleChromePolicyVersionsV1PolicyValue getPolicyValue() {
        return policyValue;
    }

    public GoogleChromePolicyVersionsV1ModifyOrgUnitPolicyRequest setPolicyValue(GoogleChromePolicyVersionsV1PolicyValue policyValue) {
        this.policyValue = policyValue;
        return this;
    }

    /** The fields of the value to change, comma separated. */
    public String getUpdateMask() {
        return updateMask;
    }

    public GoogleChromePolicyVersionsV1ModifyOrgUnitPolicyRequest setUpdateMask(String updateMask) {
        this.updateMask = updateMask;
        return this;
    }
}
