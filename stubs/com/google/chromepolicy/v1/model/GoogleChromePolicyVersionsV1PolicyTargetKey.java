// Stand-in for the model classes of Google's Chrome Policy API (v1): what a policy applies to (an organisational unit,
// and for app policies the app).
package com.google.chromepolicy.v1.model;

import java.util.Map;

public class GoogleChromePolicyVersionsV1PolicyTargetKey {

    private String targetResource;
    private Map<String, String> additionalTargetKeys;

    public String getTargetResource() {
        return targetResource;
    }

    public GoogleChromePolicyVersionsV1PolicyTargetKey setTargetResource(String targetResource) {
        this.targetResource = targetResource;
        return this;
    }

    public Map<String, String> getAdditionalTargetKeys() {
        return additionalTargetKeys;
    }

    public GoogleChromePolicyVersionsV1PolicyTargetKey setAdditionalTargetKeys(Map<String, String> additionalTargetKeys) {
        this.additionalTargetKeys = additionalTargetKeys;
        return this;
    }
}
