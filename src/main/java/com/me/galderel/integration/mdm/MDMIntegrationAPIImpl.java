/*
 * Implements MDMIntegrationAPI by passing device list and notification-type lookups straight to
 * the ManagedDeviceHandler and MDMAgentSettingsHandler singletons; it keeps no state.
 */
package com.me.galderel.integration.mdm;

import com.adventnet.sym.server.mdm.core.ManagedDeviceHandler;
import com.me.dc.integration.mdm.MDMIntegrationAPI;
import com.me.mdm.server.settings.MDMAgentSettingsHandler;

import org.json.simple.JSONArray;

public class MDMIntegrationAPIImpl implements MDMIntegrationAPI {

    @Override
    public String getMDMServiceURL() {
        // No service URL is supplied, so callers always get null.
        return null;
    }
    
    public JSONArray getManagedDeviceList(Long customerID, Long loginID, String searchVal, int startIndex, int noOfObj) {
        return ManagedDeviceHandler.getInstance().getManagedDeviceList(customerID, loginID, searchVal, startIndex, noOfObj);
    }

    public int getNotificaitonServiceType(int platformType, Long customerID) {
        return MDMAgentSettingsHandler.getInstance().getNotificaitonServiceType(platformType, customerID);
    }
}
