/*
 * Each listener takes an action constant and, except licenseListener, a request JSON, and returns
 * a JSON reply. The implementation comes from MDMApiFactoryProvider.getMDMModernMgmtAPI, which
 * gives null when MDM_MODERN_MGMT_API_CLASS is not set.
 */
package com.me.mdm.server.factory;

import com.me.mdm.uem.actionconstants.ConfigurationAction;
import com.me.mdm.uem.actionconstants.DeviceAction;
import com.me.mdm.uem.actionconstants.EventAction;
import com.me.mdm.uem.actionconstants.InventoryAction;
import com.me.mdm.uem.actionconstants.LicenseAction;
import com.me.mdm.uem.actionconstants.PatchOsAction;

import org.json.JSONObject;

/**
 * Hands MDM's actions to the endpoint management side; each listener answers with the JSON its action gives.
 */
public interface MDMModernMgmtAPI {

    JSONObject deviceListener(DeviceAction action, JSONObject requestObject);

    JSONObject licenseListener(LicenseAction action);

    JSONObject configurationListener(ConfigurationAction action, JSONObject requestObject);

    JSONObject sendMdmEventsToDc(EventAction eventAction, JSONObject requestObject);

    JSONObject inventoryListener(InventoryAction action, JSONObject requestObject);

    JSONObject patchOsUpdateListener(PatchOsAction patchOsAction, JSONObject requestObject);
}
