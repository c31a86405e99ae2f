/*
 * Holds constant resource type ids, JSON key names and display labels for managed workstations,
 * servers and mobile devices.
 */
package com.me.dc.integration.core;

/**
 * Developed to store resource types
 */

public class ResourceTypeConstants {

    public static final Long WORKSTATION_ID = 1L;
    public static final Long SERVER_ID = 1L;
    public static final Long MOBILE_DEVICE_ID = 120L;

    /**
     * These are the key names that carry a resource type label and its id.
     */
    public static final String RESOURCE_TYPE = "resourceType";
    public static final String RESOURCE_TYPE_ID = "resourceTypeID";

    public static final String WORKSTATION = "Managed Workstation";
    public static final String SERVER = "Managed Server";
    public static final String MOBILE_DEVICE = "Mobile Device";
}
