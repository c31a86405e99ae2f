package com.me.mdm.googlemgmt.Model;

import java.util.List;
import java.util.Map;

/**
 * The result of one Android Management API command run, handed to GoogleMgmtCommandProcessor: the
 * command, the customer, the resources it succeeded and failed on (with the reason per failed
 * resource), the collections it was for, additional data, and the API's own response object.
 */
public class CommandProcessorModel {

    private String commandName;

    private Long customerID;

    private List<Long> successResourceIds;

    private List<Long> failedResourceIds;

    private Map<Long, String> failedResourceToErrorReason;

    private List<Long> collectionIds;

    private Map additionalData;

    private Object object;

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

    public List<Long> getSuccessResourceIds() {
        return successResourceIds;
    }

    public void setSuccessResourceIds(List<Long> successResourceIds) {
        this.successResourceIds = successResourceIds;
    }

    public List<Long> getFailedResourceIds() {
        return failedResourceIds;
    }

    public void setFailedResourceIds(List<Long> failedResourceIds) {
        this.failedResourceIds = failedResourceIds;
    }

    public Map<Long, String> getFailedResourceToErrorReason() {
        return failedResourceToErrorReason;
    }

    public void setFailedResourceToErrorReason(Map<Long, String> failedResourceToErrorReason) {
        this.failedResourceToErrorReason = failedResourceToErrorReason;
    }

    public List<Long> getCollectionIds() {
        return collectionIds;
    }

    public void setCollectionIds(List<Long> collectionIds) {
        this.collectionIds = collectionIds;
    }

    public Map getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map additionalData) {
        this.additionalData = additionalData;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
