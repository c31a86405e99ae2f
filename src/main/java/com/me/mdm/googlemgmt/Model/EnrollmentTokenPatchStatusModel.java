/*
 * Records a token patch batch: removed tokens go in a set, and the error for each token that
 * remained is keyed by token ID.
 */
package com.me.mdm.googlemgmt.Model;

import com.google.api.client.googleapis.json.GoogleJsonError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EnrollmentTokenPatchStatusModel {

    Set<String> removedTokensList = new HashSet<>();
    Map<String, GoogleJsonError> persistTokenList = new HashMap<>();

    public Set<String> getRemovedTokensList() {
        return removedTokensList;
    }

    public Map<String, GoogleJsonError> getPersistTokenList() {
        return persistTokenList;
    }

    public void addPersistTokenList(String tokenID, GoogleJsonError errorDetails) {
        this.persistTokenList.put(tokenID, errorDetails);
    }

    /**
     * Duplicate values collapse to one entry because the collection is a HashSet.
     */
    public void addRemovedTokensList(String tokenValue) {
        this.removedTokensList.add(tokenValue);
    }
}
