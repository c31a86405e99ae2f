// Stand-in for the model classes of Google's Chrome Policy API (v1): the stage of a policy in its API's life.
package com.google.chromepolicy.v1.model;

public class GoogleChromePolicyVersionsV1PolicyApiLifecycle {

    private String policyApiLifecycleStage;

    /** For example API_CURRENT or API_DEPRECATED. */
    public String getPolicyApiLifecycleStage() {
        return policyApiLifecycleStage;
    }

    public GoogleChromePolicyVersionsV1PolicyApiLifecycle setPolicyApiLifecycleStage(String stage) {
        this.policyApiLifecycleStage = stage;
        return this;
    }
}
