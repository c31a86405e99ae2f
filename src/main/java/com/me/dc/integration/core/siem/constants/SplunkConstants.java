/*
 * Holds the string constants for the Splunk integration in one place: lowercase section keys such
 * as configuration, integration, apidetails, status and vulnerabilities, a key for the integrated
 * flag, and the names given for the logger and the integration. The class has no state or logic.
 */
package com.me.dc.integration.core.siem.constants;

public class SplunkConstants {
    
    public static final String SPLUNK = "splunk";
    
    public static final String CONFIGURATION = "configuration";
    
    public static final String INTEGRATION = "integration";
    
    public static final String APIDETAILS = "apidetails";
    
    public static final String STATUS = "status";
    
    public static final String VULNERABILITIES = "vulnerabilities";
    
    public static final String IS_SPLUNK_INTEGRATED = "isSplunkIntegrated";
    
    public static final String SPLUNK_INTEGRATION_LOGGER = "SplunkIntegrationLog";
    
    public static final String SPLUNK_INTEGRATION = "SplunkIntegration";
    
}
