package com.me.devicemanagement.framework.server.util;

/**
 * Names of the services (add-on modules) the server runs beside its product.
 */
public class ServiceConstants {

    /** The security add-on's modules, by the names their agents and add-on rows carry. */
    public static final String[] SECURITY_GROUP = {"Vulnerability", "BrowserSecurity", "ApplicationControl", "DeviceControl", "BitLocker", "EndpointDLP"};

    /** The security add-on's modules offered to the customers of an MSP server. */
    public static final String[] SECURITY_GROUP_MSP = {"Vulnerability", "BrowserSecurity", "ApplicationControl", "DeviceControl", "BitLocker"};
}
