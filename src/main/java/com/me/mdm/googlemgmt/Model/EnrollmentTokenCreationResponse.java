/*
 * Accumulates enrollment tokens in a list that starts empty. setEnrollmentToken appends rather
 * than replaces, and the getter returns the live list.
 */
package com.me.mdm.googlemgmt.Model;

import com.google.api.services.androidmanagement.v1.model.EnrollmentToken;

import java.util.ArrayList;
import java.util.List;

public class EnrollmentTokenCreationResponse {
    List<EnrollmentToken> enrollmentTokens = new ArrayList<>();

    public List<EnrollmentToken> getEnrollmentTokens() {
        return enrollmentTokens;
    }

    public void setEnrollmentToken(EnrollmentToken enrollmentToken) {
        this.enrollmentTokens.add(enrollmentToken);
    }
}
