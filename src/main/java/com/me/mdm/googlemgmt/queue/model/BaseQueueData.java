package com.me.mdm.googlemgmt.queue.model;

import java.util.List;

/**
 * One request queued for the Android Management API: the command (e.g. InstallProfile,
 * RemoveProfile, PolicySyncTask, AMAPIEnrollmentSync), the customer, and the collections and
 * devices it is for. It travels through the queue as JSON (Jackson, property names from the
 * getters, so "commandName" and "customerID").
 */
public class BaseQueueData {

    private String commandName;

    private Long customerID;

    private List<Long> collectionIds;

    private List<Long> resourceIds;

    private Long businessStoreID;

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public List<Long> getCollectionIds() {
        return collectionIds;
    }

    public void setCollectionIds(List<Long> collectionIds) {
        this.collectionIds = collectionIds;
    }

    public List<Long> getResourceIds() {
        return resourceIds;
    }

    public void setResourceIds(List<Long> resourceIds) {
        this.resourceIds = resourceIds;
    }

    public Long getBusinessStoreID() {
        return businessStoreID;
    }

    public void setBusinessStoreID(Long businessStoreID) {
        this.businessStoreID = businessStoreID;
    }
}
