// Stand-in for the Android Management API model "ListEnrollmentTokensResponse", which the served
// google-api-services-androidmanagement (last on Maven Central: v1-rev20211122-1.32.1) does not hold yet:
// one page of enrollment tokens and the token of the next page, in the form of the library's other
// List*Response models (a GenericJson with @Key fields).
package com.google.api.services.androidmanagement.v1.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import java.util.List;

public final class ListEnrollmentTokensResponse extends GenericJson {

    @Key
    private List<EnrollmentToken> enrollmentTokens;

    @Key
    private String nextPageToken;

    public List<EnrollmentToken> getEnrollmentTokens() {
        return enrollmentTokens;
    }

    public ListEnrollmentTokensResponse setEnrollmentTokens(List<EnrollmentToken> enrollmentTokens) {
        this.enrollmentTokens = enrollmentTokens;
        return this;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public ListEnrollmentTokensResponse setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
        return this;
    }

    @Override
    public ListEnrollmentTokensResponse set(String fieldName, Object value) {
        return (ListEnrollmentTokensResponse) super.set(fieldName, value);
    }

    @Override
    public ListEnrollmentTokensResponse clone() {
        return (ListEnrollmentTokensResponse) super.clone();
    }
}
