package com.me.idps.core.model;

/**
 * A directory domain the server syncs (a DMDomain row): its id, name, the directory kind (CLIENT_ID, 2 for
 * Active Directory) and its customer.
 */
public class DomainModel {

    private final Long domainID;
    private final String name;
    private final Integer clientID;
    private final Long customerID;

    public DomainModel(Long domainID, String name, Integer clientID, Long customerID) {
        this.domainID = domainID;
        this.name = name;
        this.clientID = clientID;
        this.customerID = customerID;
    }

    public Long getDomainID() {
        return this.domainID;
    }

    public String getName() {
        return this.name;
    }

    public Integer getClientID() {
        return this.clientID;
    }

    public Long getCustomerID() {
        return this.customerID;
    }
}
