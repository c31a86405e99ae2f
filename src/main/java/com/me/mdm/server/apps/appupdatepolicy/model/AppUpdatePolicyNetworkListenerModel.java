/*
 * Carries three Long values through setters and getters: a profile id, a collection id and an
 * assigned user id. Each stays null until it is set.
 */
package com.me.mdm.server.apps.appupdatepolicy.model;

public class AppUpdatePolicyNetworkListenerModel {
    private Long profileId;
    private Long collectionId;
    private Long assignedUser;

    public AppUpdatePolicyNetworkListenerModel() {}

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public Long getProfileId() {
        return this.profileId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public Long getCollectionId() {
        return this.collectionId;
    }

    public void setAssignedUser(Long assignedUser) {
        this.assignedUser = assignedUser;
    }

    public Long getAssignedUser() {
        return this.assignedUser;
    }
}
