package com.me.dc.integration.mdm;



/**
 * The integration of mobile device management into the DC server.
 */
public interface MDMIntegrationAPI {

    String getMDMServiceURL();
}
