package com.me.devicemanagement.framework.server.api;

/**
 * What the device management product tells of its integration with mobile device management.
 */
public interface MDMDCIntegrationUtilAPI {

    Boolean isModernManagementCapable();
}
