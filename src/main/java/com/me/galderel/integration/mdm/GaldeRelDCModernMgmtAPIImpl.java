/*
 * Implements DCModernMgmtAPI by forwarding each listener call to UEMUtil.remoteProcedureCall with
 * a target class name and a method name, and returns the JSONObject that comes back. The method
 * name always comes from the action's getMethodName. The target class is a fixed string for each
 * action type, except for mobile device actions, which carry their own class name. No state is
 * kept between calls.
 */
package com.me.galderel.integration.mdm;

import com.me.dc.integration.mdm.DCModernMgmtAPI;
import com.me.dc.integration.mdm.mdmactions.ComputerAction;
import com.me.dc.integration.mdm.mdmactions.ConfigurationAction;
import com.me.dc.integration.mdm.mdmactions.FeatureParamAction;
import com.me.dc.integration.mdm.mdmactions.InventoryAction;
import com.me.dc.integration.mdm.mdmactions.LicenseAction;
import com.me.dc.integration.mdm.mdmactions.MobileDeviceAction;
import com.me.dc.integration.mdm.mdmactions.PatchOsAction;
import com.me.dc.integration.mdm.mdmactions.RBDAAction;
import com.me.mdm.plugin.util.UEMUtil;

import org.json.JSONObject;

public class GaldeRelDCModernMgmtAPIImpl implements DCModernMgmtAPI {

    @Override
    public JSONObject computerListener(ComputerAction computerAction, JSONObject requestJson) {
        // The request JSON is wrapped as the only element of an Object array, so the called method
        // gets it as one argument; every listener here except licenseListener passes it this way.
        return UEMUtil.remoteProcedureCall("com.me.mdm.uem.ComputerActionListenerImpl", computerAction.getMethodName(), new Object[] {requestJson});
    }

    @Override
    public JSONObject rbdaListener(RBDAAction rbdaAction, JSONObject requestJson) {
        return UEMUtil.remoteProcedureCall("com.me.mdm.uem.RBDAActionListenerImpl", rbdaAction.getMethodName(), new Object[] {requestJson});
    }

    @Override
    public JSONObject licenseListener(LicenseAction licenseAction) {
        // License actions take no request, so null is passed where the other listeners pass a
        // one-element argument array.
        return UEMUtil.remoteProcedureCall("com.me.mdm.uem.LicenseActionListenerImpl", licenseAction.getMethodName(), null);
    }

    @Override
    public JSONObject featureParamListener(FeatureParamAction featureParamAction,JSONObject requestJSON) {
        return UEMUtil.remoteProcedureCall("com.me.mdm.uem.MDMFeatureParamActionListenerImpl", featureParamAction.getMethodName(), new Object[] {requestJSON});
    }

    @Override
    public JSONObject configurationListener(ConfigurationAction configurationAction, JSONObject requestJSON) {
        return UEMUtil.remoteProcedureCall("com.me.mdm.uem.MDMConfigurationActionListenerImpl", configurationAction.getMethodName(), new Object[] {requestJSON});
    }

    @Override
    public JSONObject patchOsActionListener(PatchOsAction patchOsAction, JSONObject requestJSON) {
        return UEMUtil.remoteProcedureCall("com.me.mdm.uem.PatchOsActionListenerImpl", patchOsAction.getMethodName(),new Object[] {requestJSON});
    }

    @Override
    public JSONObject inventoryActionListener(InventoryAction inventoryAction, JSONObject requestJSON) {
        return UEMUtil.remoteProcedureCall("com.me.mdm.uem.MDMInventoryActionListenerImpl", inventoryAction.getMethodName(), new Object[] {requestJSON});
    }
    
    @Override
    public JSONObject mobileDeviceActionListener(MobileDeviceAction mobileDeviceAction, JSONObject requestJSON) {
        // The target class is not fixed here but read from the action through getClassName, so
        // each mobile device action can route to its own handler class.
        return UEMUtil.remoteProcedureCall(mobileDeviceAction.getClassName(), mobileDeviceAction.getMethodName(), new Object[] {requestJSON});
    }

    
}
