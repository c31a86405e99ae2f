/*
 * Runs the license hooks for the APPCTRL application: StartUp at server start, migrate when the
 * license moves onto this service, and reset when it moves off. StartUp uses the ACP_STARTUP
 * parameter as a one-time marker, so the application switch, role rebuild and customer flag run
 * only on the first start that finds it missing. migrate and reset mirror each other: migrate
 * turns logon tracking off for a non-MSP default customer and starts the scheduler, while reset
 * turns tracking back on and stops it. Each passes its own mode string to modifyAgentSettings.
 */
package com.me.dc.server.license;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.me.dc.server.factory.smp.SMPAPIFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.ServiceHandler;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.smp.common.util.UESParamUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ACPLicenseHandler implements ServiceHandler {

    /**
     * Writes to the shared logger named AppCtrlLogger rather than one named after this class, so
     * its entries land with the other application control logs.
     */
    private Logger logger = Logger.getLogger("AppCtrlLogger");
    private String sourceClass = ACPLicenseHandler.class.getName();
    private static ServiceHandlerAPI handlerObj = null;

    public ACPLicenseHandler() {

    }

    @Override
    public void StartUp() {
        try {
            // Runs on every start, before the marker check, not only the first time.
            ApiFactoryProvider.getSearchProductSpecificHandler().updateMainIndexFile(Boolean.FALSE, "ACP startup");
            String valueInDB = com.adventnet.sym.server.util.SyMUtil.getSyMParameterFromDB("ACP_STARTUP");
            Boolean val;
            // First startup only: switch the product over to Application Control
            if (valueInDB == null) {
                // The marker is stored before the remaining steps, so if a later step throws, the
                // catch below logs it and the block is not retried on the next start.
                com.adventnet.sym.server.util.SyMUtil.updateSyMParameter("ACP_STARTUP", "true");
                val = true;
                DMApplicationHandler.updateDMApplicationStatus("APPCTRL", true);
                DMApplicationHandler.updateDMApplicationStatus("DC", false);
                DMApplicationHandler.updateDMApplicationStatus("OSD", false);
                DMApplicationHandler.updateDMApplicationStatus("MDM", false);
                DMApplicationHandler.setDCModulesInExtn();
                RoleHandlerImpl.getInstance().handleUserModuleRoles();
                DMUserHandler.deleteEnterpriseRoleForExistingUsers();
                CustomerParamsHandler.getInstance().addOrUpdateParameter("ACP_ADDON_ENABLED", val + "", com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().getCustomerId());
                CustomerInfoUtil.setIsACPAddonEnabledProperty(val + "");
                SMPAPIFactoryProvider.getAppCtrlAPI().changeAppCtrlSchedulerState(Boolean.TRUE);
                SMPAPIFactoryProvider.getAppCtrlAPI().modifyAgentSettings("migrate");
            }
            String msgStatus = UESParamUtil.getUESParameter("ADSYNC_NOT_SCHEDULE");
            // True when the parameter is missing or equals "true" in any case. For example, null
            // gives true, so the message is hidden and "false" is stored, and the next start skips
            // this block.
            boolean value = (msgStatus == null) || (msgStatus.equalsIgnoreCase("true")) ? true : false;
            if (value) {
                MessageProvider.getInstance().hideMessage("ADSYNC_NOT_SCHEDULE", null);
                UESParamUtil.addOrUpdateUESParameter("ADSYNC_NOT_SCHEDULE", "false");
            }
        } catch (Exception ee) {
            // Every exception is logged and swallowed here, so a failed startup step never reaches
            // the caller.
            logger.log(Level.SEVERE, "Exception in ::" + sourceClass + "::", ee);

        }
    }

    @Override
    public void migrate(JSONObject licenseDiffChecker, License oldLicenseobject, License newLicenseObject) {
        // On an MSP install the logon tracking step is skipped and customerID stays null.
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        Long customerID = null;
        if (isMSP == false) {
            customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
            UserLogonUtil.getInstance().disableUserLogonTracking(customerID);
        }
        RoleHandlerImpl.getInstance().handleUserModuleRoles();
        // Unlike reset, migrate has no catch, so an exception from any of these calls goes to the
        // caller.
        SMPAPIFactoryProvider.getAppCtrlAPI().changeAppCtrlSchedulerState(Boolean.TRUE);
        SMPAPIFactoryProvider.getAppCtrlAPI().modifyAgentSettings("migrate");
        // The help URL is refreshed from the server info that the application control API returns.
        SMPAPIFactoryProvider.getUESAPI().updateHelpUrlInServerInfoProps(SMPAPIFactoryProvider.getAppCtrlAPI().getServerInfo());
    }

    @Override
    public void reset(JSONObject licenseDiffChecker, License oldLicenseobject, License newLicenseObject) {
        try {
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            Long customerID = null;
            if (isMSP == false) {
                customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                // Undoes the tracking change that migrate makes for the same default customer.
                UserLogonUtil.getInstance().enableUserLogonTracking(customerID);
            }
            DMApplicationHandler.setDCModulesInExtn();
            // Stops the scheduler that migrate and StartUp turn on.
            SMPAPIFactoryProvider.getAppCtrlAPI().changeAppCtrlSchedulerState(Boolean.FALSE);
            SMPAPIFactoryProvider.getAppCtrlAPI().modifyAgentSettings("reset");

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in ::" + sourceClass + "::", ex);
        }

    }

}
