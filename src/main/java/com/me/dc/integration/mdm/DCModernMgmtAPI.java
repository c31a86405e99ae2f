/*
 * Declares one listener for each family of MDM action enum, eight in all. Each listener takes an
 * action constant, most of them also a JSON request, and returns a JSON reply.
 */
package com.me.dc.integration.mdm;

import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.integration.mdm.mdmactions.ConfigurationAction;
import com.me.dc.integration.mdm.mdmactions.FeatureParamAction;
import com.me.dc.integration.mdm.mdmactions.InventoryAction;
import com.me.dc.integration.mdm.mdmactions.LicenseAction;
import com.me.dc.integration.mdm.mdmactions.MobileDeviceAction;
import com.me.dc.integration.mdm.mdmactions.PatchOsAction;
import com.me.dc.integration.mdm.mdmactions.RBDAAction;
import org.json.JSONObject;

/**
 * The modern management API as DC calls it: each listener hands one kind of action, with its request, to MDM and answers MDM's reply.
 */
public interface DCModernMgmtAPI {

    JSONObject computerListener(ComputerAction computerAction, JSONObject requestJson);

    JSONObject rbdaListener(RBDAAction rbdaAction, JSONObject requestJson);

    /**
     * Unlike the other seven listeners, this one gets no request JSON, so a LicenseAction has to
     * be served from the action alone.
     */
    JSONObject licenseListener(LicenseAction licenseAction);

    JSONObject featureParamListener(FeatureParamAction featureParamAction,JSONObject requestJSON);

    JSONObject configurationListener(ConfigurationAction configurationAction, JSONObject requestJSON);

    JSONObject patchOsActionListener(PatchOsAction patchOsAction, JSONObject requestJSON);

    JSONObject inventoryActionListener(InventoryAction inventoryAction, JSONObject requestJSON);

    /**
     * MobileDeviceAction names the serving class as well as the method, whereas the other action
     * enums name only a method.
     */
    JSONObject mobileDeviceActionListener(MobileDeviceAction mobileDeviceAction, JSONObject requestJSON);
}
