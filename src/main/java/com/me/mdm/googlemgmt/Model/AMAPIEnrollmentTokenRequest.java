/*
 * Extends the request model with a list of enrollment tokens that starts empty and is filled
 * through setters that return this for chaining.
 */
package com.me.mdm.googlemgmt.Model;

import com.google.api.services.androidmanagement.v1.model.EnrollmentToken;

import java.util.ArrayList;
import java.util.List;

public class AMAPIEnrollmentTokenRequest extends GoogleMgmtRequestModel{

    private List<EnrollmentToken> enrollmentTokens = new ArrayList<>();

    /**
     * Stores the given list itself, so later setEnrollmentToken calls append to the caller's list.
     */
    public AMAPIEnrollmentTokenRequest setEnrollmentTokens(List<EnrollmentToken> enrollmentToken) {
        this.enrollmentTokens = enrollmentToken;
        return this;
    }

    public AMAPIEnrollmentTokenRequest setEnrollmentToken(EnrollmentToken enrollmentToken) {
        this.enrollmentTokens.add(enrollmentToken);
        return this;
    }

    /**
     * Returns only the first token, and get(0) throws when the list is empty.
     */
    public EnrollmentToken getEnrollmentToken(){
        return enrollmentTokens.get(0);
    }

    public List<EnrollmentToken> getEnrollmentTokens() {
        return enrollmentTokens;
    }
}
