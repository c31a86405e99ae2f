package com.adventnet.sym.server.ldap;

/**
 * The Active Directory tree of one domain of a customer was synced with the server's copy.
 */
public class ADTreeSyncEvent {

    public String domainName;

    public Long customerID;

    public ADTreeSyncEvent(String domainName, Long customerID) {
        this.domainName = domainName;
        this.customerID = customerID;
    }

    @Override
    public String toString() {
        return "ADTreeSyncEvent[domain=" + domainName + ", customer=" + customerID + "]";
    }
}
