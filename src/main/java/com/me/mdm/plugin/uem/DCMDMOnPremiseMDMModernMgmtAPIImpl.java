/*
 * Connects the modern-management API to listener classes by handing every action to
 * UEMUtil.remoteProcedureCall. Each method passes three things: a fully qualified listener class
 * name, the method name taken from the action enum, and an argument array. It returns the
 * JSONObject from that call unchanged, and no state is kept between calls.
 */
package com.me.mdm.plugin.uem;

import com.me.mdm.plugin.util.UEMUtil;
import com.me.mdm.server.factory.MDMModernMgmtAPI;
import com.me.mdm.uem.actionconstants.ConfigurationAction;
import com.me.mdm.uem.actionconstants.DeviceAction;
import com.me.mdm.uem.actionconstants.EventAction;
import com.me.mdm.uem.actionconstants.InventoryAction;
import com.me.mdm.uem.actionconstants.LicenseAction;
import com.me.mdm.uem.actionconstants.PatchOsAction;

import org.json.JSONObject;

public class DCMDMOnPremiseMDMModernMgmtAPIImpl implements MDMModernMgmtAPI
{
    @Override
    public JSONObject deviceListener(DeviceAction action, JSONObject requestObject)
    {
        // The request travels as the only element of a one-item argument array, the same shape
        // every request-taking method here uses.
        return UEMUtil.remoteProcedureCall("com.me.dc.integration.mdm.DeviceActionListenerImpl", action.getMethodName(), new Object[]{requestObject});
    }

    @Override
    public JSONObject licenseListener(LicenseAction action)
    {
        // License actions carry no request, so null is passed where the other methods pass an
        // argument array.
        return UEMUtil.remoteProcedureCall("com.me.dc.integration.mdm.LicenseActionListenerImpl", action.getMethodName(), null);
    }

    @Override
    public JSONObject configurationListener(ConfigurationAction action, JSONObject requestObject)
    {
        return UEMUtil.remoteProcedureCall("com.me.dc.integration.mdm.ConfigurationActionListenerImpl", action.getMethodName(), new Object[]{requestObject});
    }

    @Override
    public JSONObject sendMdmEventsToDc(EventAction eventAction, JSONObject requestObject)
    {
        // Events go to EventActionListenerImpl even though this method is named for sending rather
        // than listening.
        return UEMUtil.remoteProcedureCall("com.me.dc.integration.mdm.EventActionListenerImpl", eventAction.getMethodName(), new Object[]{requestObject});
    }

    @Override
    public JSONObject inventoryListener(InventoryAction action, JSONObject requestObject)
    {
        return UEMUtil.remoteProcedureCall("com.me.dc.integration.mdm.InventoryActionListenerImpl", action.getMethodName(), new Object[]{requestObject});
    }

    @Override
    public JSONObject patchOsUpdateListener(PatchOsAction patchOsAction, JSONObject requestObject) {
        // Patch and OS update actions have their own listener class, and the action contributes
        // only the method name.
        return UEMUtil.remoteProcedureCall("com.me.dc.integration.mdm.PatchOsActionListenerImpl", patchOsAction.getMethodName(), new Object[]{requestObject});
    }

}
