package com.me.dc.som.core.remoteoffice;

/**
 * A remote office of a customer was added, modified or deleted.
 */
public class RemoteOfficeEvent {

    private final Long remoteOfficeID;
    private final Long customerID;

    public RemoteOfficeEvent(Long remoteOfficeID, Long customerID) {
        this.remoteOfficeID = remoteOfficeID;
        this.customerID = customerID;
    }

    public Long getRemoteOfficeID() {
        return remoteOfficeID;
    }

    public Long getCustomerID() {
        return customerID;
    }
}
