// Stand-in for the model classes of Google's Chrome Policy API (v1): one page of policy schemas.
package com.google.chromepolicy.v1.model;

import java.util.List;

public class GoogleChromePolicyVersionsV1ListPolicySchemasResponse {

    private List<GoogleChromePolicyVersionsV1PolicySchema> policySchemas;
    private String nextPageToken;

    public List<GoogleChromePolicyVersionsV1PolicySchema> getPolicySchemas() {
        return policySchemas;
    }

    public GoogleChromePolicyVersionsV1ListPolicySchemasResponse setPolicySchemas(List<GoogleChromePolicyVersionsV1PolicySchema> policySchemas) {
        this.policySchemas = policySchemas;
        return this;
    }

    /** Null on the last page. */
    public String getNextPageToken() {
        return nextPageToken;
    }

    public GoogleChromePolicyVersionsV1ListPolicySchemasResponse setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
        return this;
    }
}
