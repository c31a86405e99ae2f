package com.me.devicemanagement.framework.server.api;

/**
 * The product's own work when the server's services start.
 */
public interface StartUpServiceApi {

    /** Creates the default customer of a managed service provider's server where the licence calls for one. */
    void defaultMspCustomerCreation();
}
