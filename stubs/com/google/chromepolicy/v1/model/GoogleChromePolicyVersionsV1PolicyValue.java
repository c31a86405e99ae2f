// Stand-in for the model classes of Google's Chrome Policy API (v1): the value of one policy.
package com.google.chromepolicy.v1.model;

import java.util.Map;

public class GoogleChromePolicyVersionsV1PolicyValue {

    private String policySchema;
    private Map<String, Object> value;

    public String getPolicySchema() {
        return policySchema;
    }

    public GoogleChromePolicyVersionsV1PolicyValue setPolicySchema(String policySchema) {
        this.policySchema = policySchema;
        return this;
    }

    public Map<String, Object> getValue() {
        return value;
    }

    public GoogleChromePolicyVersionsV1PolicyValue setValue(Map<String, Object> value) {
        this.value = value;
        return this;
    }
}
