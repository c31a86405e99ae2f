package com.me.mdm.googlemgmt.Model;

import java.util.List;

/**
 * A request to the Android Management API for one customer: the kind of management
 * (googleMgmtType), the page asked for, the devices it is about, and the request's own model where
 * the call needs one (e.g. InventoryQueueData, PolicyCreationCallbackModel).
 */
public class GoogleMgmtRequestModel {

    private Long customerID;

    private Integer googleMgmtType;

    private PagingRequest pagingRequest;

    private List<String> deviceIDs;

    protected Object requestModel;

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Integer getGoogleMgmtType() {
        return googleMgmtType;
    }

    public void setGoogleMgmtType(Integer googleMgmtType) {
        this.googleMgmtType = googleMgmtType;
    }

    public PagingRequest getPagingRequest() {
        return pagingRequest;
    }

    public void setPagingRequest(PagingRequest pagingRequest) {
        this.pagingRequest = pagingRequest;
    }

    public List<String> getDeviceIDs() {
        return deviceIDs;
    }

    public void setDeviceIDs(List<String> deviceIDs) {
        this.deviceIDs = deviceIDs;
    }

    public Object getRequestModel() {
        return requestModel;
    }

    public void setRequestModel(Object requestModel) {
        this.requestModel = requestModel;
    }
}
