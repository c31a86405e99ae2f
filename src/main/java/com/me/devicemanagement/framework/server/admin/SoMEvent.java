package com.me.devicemanagement.framework.server.admin;

import java.util.Properties;

/**
 * Tells the listeners of the computers managed (SoM) about one computer: its resource id, its customer, and its
 * properties (NAME, DOMAIN_NETBIOS_NAME, FQDN_NAME ...).
 */
public class SoMEvent {

    public Long resourceID;

    public Long customerID;

    public Properties resourceProperties;

    public SoMEvent(Long resourceID, Long customerID) {
        this.resourceID = resourceID;
        this.customerID = customerID;
        this.resourceProperties = new Properties();
    }
}
