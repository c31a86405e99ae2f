/*
 * Bundles the Google management state for one customer: the customer's AFW settings are loaded
 * into a GoogleESAUtil, and the context, URI builder and API client are all built from that one
 * settings object.
 */
package com.me.mdm.googlemgmt;

import com.google.api.services.androidmanagement.v1.AndroidManagement;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.mdm.server.apps.businessstore.android.GoogleCallBacks;

import java.util.logging.Logger;

public class BaseContext {
    public GoogleESAUtil googleESAUtil;
    public AndroidManagement googleManagement;
    public GoogleMgmtContext googleMgmtContext;
    public GoogleMgmtURIBuilder uriBuilder;
    public GoogleCallBacks googleCallBacks;
    public Logger logger=Logger.getLogger("MDMGoogleMgmtLogger");

    public BaseContext(Long customerID){
        googleESAUtil = new GoogleESAUtil(customerID,GoogleForWorkSettings.SERVICE_TYPE_AFW);
        googleMgmtContext = new GoogleMgmtContext(googleESAUtil);
        uriBuilder = new GoogleMgmtURIBuilder(googleESAUtil);
        googleCallBacks = new GoogleCallBacks();
        // The client is built last because it comes from the management context; it is null when
        // credential or transport setup failed.
        googleManagement = googleMgmtContext.getDefaultGoogleManagementClient();
    }
}
