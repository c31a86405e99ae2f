package com.adventnet.sym.server.mdm.queue;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A queued re-association of a modified telecom (data usage) policy: the policy, its new
 * collection, the customer and the user who changed it. Null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelecomPolicyAssociationQueueData {

    private Long profileId;
    private Long collectionId;
    private Long customerId;
    private Long userId;
    private String userName;

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
