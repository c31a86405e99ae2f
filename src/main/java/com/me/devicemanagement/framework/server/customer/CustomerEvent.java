package com.me.devicemanagement.framework.server.customer;

import java.util.Properties;

/**
 * Tells the customer listeners which customer was added, changed or deleted, with the customer's details.
 */
public class CustomerEvent {

    public Long customerID;

    public Properties customerProperties;

    public CustomerEvent(Long customerID, Properties customerProperties) {
        this.customerID = customerID;
        this.customerProperties = customerProperties;
    }
}
