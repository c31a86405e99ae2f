/*
 * Splits the outcome of fetching enrollment tokens into two maps keyed by token ID. One holds
 * errors for failed fetches and the other holds the returned token for successful ones. A repeated
 * ID overwrites its earlier entry in the same map, and nothing removes an ID from the other map.
 */
package com.me.mdm.googlemgmt.Model;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.services.androidmanagement.v1.model.EnrollmentToken;

import java.util.HashMap;
import java.util.Map;

public class EnrollmentTokenFetchModel {

    Map<String, GoogleJsonError> failedTokenList = new HashMap<>();

    Map<String, EnrollmentToken> successTokenList = new HashMap<>();


    public EnrollmentTokenFetchModel(){

    }

    public Map<String, GoogleJsonError> getFailedTokenList() {
        return failedTokenList;
    }

    public Map<String, EnrollmentToken> getSuccessTokenList() {
        return successTokenList;
    }

    public void addFailedTokenList(String tokenID, GoogleJsonError errorDetails) {
        this.failedTokenList.put(tokenID, errorDetails);
    }

    public void addSuccessTokenList(String tokenID, EnrollmentToken updatedToken) {
        this.successTokenList.put(tokenID, updatedToken);
    }

}
