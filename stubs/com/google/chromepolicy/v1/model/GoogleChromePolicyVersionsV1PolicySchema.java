// Stand-in for the model classes of Google's Chrome Policy API (v1): one policy that can be set.
package com.google.chromepolicy.v1.model;

/**
 * Unlike Google's generated client model, which extends GenericJson, this stub is a plain object
 * with only three fields.
 */
public class GoogleChromePolicyVersionsV1PolicySchema {

    private String schemaName;
    private String categoryTitle;
    private GoogleChromePolicyVersionsV1PolicyApiLifecycle policyApiLifecycle;

    public String getSchemaName() {
        return schemaName;
    }

    public GoogleChromePolicyVersionsV1PolicySchema setSchemaName(String schemaName) {
        this.schemaName = schemaName;
        return this;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public GoogleChromePolicyVersionsV1PolicySchema setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
        return this;
    }

    public GoogleChromePolicyVersionsV1PolicyApiLifecycle getPolicyApiLifecycle() {
        return policyApiLifecycle;
    }

    public GoogleChromePolicyVersionsV1PolicySchema setPolicyApiLifecycle(GoogleChromePolicyVersionsV1PolicyApiLifecycle lifecycle) {
        this.policyApiLifecycle = lifecycle;
        return this;
    }
}
