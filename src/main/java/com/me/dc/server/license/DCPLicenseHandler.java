/*
 * Switches the installation into and out of the "DCM" application mode as licenses change, through
 * the three ServiceHandler callbacks. migrate turns the "DCM" application on and "DC", "OSD" and
 * "MDM" off, and sets "dcp_ro_disabled" to "true"; reset restores the opposite flags and sets it
 * back to "false". StartUp rebuilds the search index and does a one-time setup guarded by the
 * "DCP_INSTALL" parameter. On non-SAS setups it then loads a handler class by name and runs it.
 * Each callback logs any exception it catches, so a failing step skips the steps after it without
 * reaching the caller.
 */
package com.me.dc.server.license;

import com.adventnet.sym.server.agent.slot.AgentSlotProvider;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.me.dc.server.addons.utils.SecurityAddonHandlerUtil;
import com.me.dc.server.factory.smp.SMPAPIFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.ServiceHandler;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.search.AdvSearchProductSpecificHandler;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.smp.common.util.UESParamUtil;
import com.me.smp.dcm.core.service.DCPOpService;
import com.me.smp.dcm.core.service.DCPServiceUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DCPLicenseHandler implements ServiceHandler {

    /**
     * Logger.getLogger returns the same shared logger for the name "DCMLogger", so these entries
     * go wherever other code using that name logs.
     */
    private Logger logger;
    private String sourceClass;
    /**
     * Set only in StartUp, and only when the install is not SAS; it holds the instance whose
     * synchronousInitiate was run.
     */
    private ServiceHandlerAPI handlerObj;
    /**
     * Class name set in the static initializer and instantiated reflectively in StartUp.
     */
    private static String dcmOnPremiseHandler;

    public DCPLicenseHandler() {
        this.logger = Logger.getLogger("DCMLogger");
        this.sourceClass = DCPLicenseHandler.class.getName();
        this.handlerObj = null;
    }

    @Override
    public void migrate(JSONObject licenseDiffChecker,
            License oldLicenseobject, License newLicenseObject) {
        // This call is outside the try block, so an exception here reaches the caller instead of
        // being logged.
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        try {
            logger.log(Level.INFO, "DCPLicenseHandler, Migrate method invoked");
            if (!isMSP) {
                // Runs before getDefaultCustomer so the customer lookup below follows the reset.
                CustomerInfoUtil.resetCustomerInfoUtil();
                Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                UserLogonUtil.getInstance().disableUserLogonTracking(customerID);
                SecurityAddonHandlerUtil securityAddonHandlerUtil = new SecurityAddonHandlerUtil();
                securityAddonHandlerUtil.enableOrDisableSecurityManager(0);
                DCPServiceUtil.generateAuditFileAndMeta(customerID);
                // reset sets this parameter back to "false".
                SyMUtil.updateSyMParameter("dcp_ro_disabled", "true");
            }
            // From here the steps run for both MSP and non-MSP installs; setDCModulesInExtn comes
            // after the four status updates so it sees the new flags.
            SMPAPIFactoryProvider.getDCMAPI().enableDeviceCtrlModule();
            DMApplicationHandler.updateDMApplicationStatus("DCM", true);
            DMApplicationHandler.updateDMApplicationStatus("DC", false);
            DMApplicationHandler.updateDMApplicationStatus("OSD", false);
            DMApplicationHandler.updateDMApplicationStatus("MDM", false);
            DMApplicationHandler.setDCModulesInExtn();
            RoleHandlerImpl.getInstance().handleUserModuleRoles();
            // reset calls the same method with "reset".
            SMPAPIFactoryProvider.getDCMAPI().modifyAgentSettings("migrate");
            // The server info is read from the DCM API and handed to the UES API in one call.
            SMPAPIFactoryProvider.getUESAPI().updateHelpUrlInServerInfoProps(SMPAPIFactoryProvider.getDCMAPI().getServerInfo());
        } catch (final Exception ex) {
            this.logger.log(Level.SEVERE, "Exception in ::" + this.sourceClass + ":migrate::", ex);
        }
    }

    @Override
    public void StartUp() {
        try {
            this.logger.log(Level.INFO, "DCPLicenseHandler, Startup method invoked");
            final AdvSearchProductSpecificHandler searchProductSpecificHandler = ApiFactoryProvider.getSearchProductSpecificHandler();
            searchProductSpecificHandler.updateMainIndexFile(Boolean.FALSE, "DCM startup");

            // A null value means "DCP_INSTALL" was never stored, so this is the first start. If a
            // step before the parameter is stored throws, the block runs again on the next
            // startup; a failure after that point is not retried.
            String isFirstStart = SyMUtil.getSyMParameterFromDB("DCP_INSTALL");
            if (isFirstStart == null) {
                SyMUtil.updateSyMParameter("dcp_ro_disabled", "true");
                SMPAPIFactoryProvider.getDCMAPI().createDeviceCtrlSchedulers();
                DCPServiceUtil.generateAuditFileAndMeta(CustomerInfoUtil.getInstance().getCustomerId());
                SyMUtil.updateSyMParameter("DCP_INSTALL", "true");
                SMPAPIFactoryProvider.getDCMAPI().enableDeviceCtrlModule();
                DMApplicationHandler.updateDMApplicationStatus("DCM", true);
                DMApplicationHandler.updateDMApplicationStatus("DC", false);
                DMApplicationHandler.updateDMApplicationStatus("OSD", false);
                DMApplicationHandler.updateDMApplicationStatus("MDM", false);
                DMApplicationHandler.setDCModulesInExtn();
                RoleHandlerImpl.getInstance().handleUserModuleRoles();
                DMUserHandler.deleteEnterpriseRoleForExistingUsers();
                // Converted to the string "true" by the concatenations below.
                Boolean val = Boolean.valueOf(true);
                CustomerParamsHandler.getInstance().addOrUpdateParameter("DCP_ADDON_ENABLED", val + "", CustomerInfoUtil.getInstance().getCustomerId());
                CustomerInfoUtil.setIsDCPAddonEnabledProperty(val + "");
                SMPAPIFactoryProvider.getDCMAPI().modifyAgentSettings("migrate");
            }

            if (!CustomerInfoUtil.getInstance().isSAS()) {

                // Class.forName plus newInstance needs a public no-argument constructor; any
                // failure here is caught below and also skips the ADSYNC step.
                this.handlerObj = (ServiceHandlerAPI) Class.forName(DCPLicenseHandler.dcmOnPremiseHandler).newInstance();
                this.handlerObj.synchronousInitiate();
            }
            String msgStatus = UESParamUtil.getUESParameter("ADSYNC_NOT_SCHEDULE");
            // A missing parameter counts as "true". For example, null hides the message and stores
            // "false", so later startups skip this; "FALSE" skips it at once.
            boolean value = msgStatus == null || msgStatus.equalsIgnoreCase("true");
            if (value) {
                MessageProvider.getInstance().hideMessage("ADSYNC_NOT_SCHEDULE", null);
                UESParamUtil.addOrUpdateUESParameter("ADSYNC_NOT_SCHEDULE", "false");
            }
        } catch (final Exception ex) {
            this.logger.log(Level.SEVERE, "Exception in ::" + this.sourceClass + "::", ex);
        }
    }

    @Override
    public void reset(JSONObject licenseDiffChecker,
            License oldLicenseobject, License newLicenseObject) {

        try {
            logger.log(Level.INFO, "DCPLicenseHandler, reset method invoked");
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();

            if (!isMSP) {
                Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                UserLogonUtil.getInstance().enableUserLogonTracking(customerID);
            }
            // These flags are the inverse of the ones set in migrate.
            DMApplicationHandler.updateDMApplicationStatus("DCM", false);
            DMApplicationHandler.updateDMApplicationStatus("DC", true);
            DMApplicationHandler.updateDMApplicationStatus("OSD", true);
            DMApplicationHandler.updateDMApplicationStatus("MDM", true);
            DMApplicationHandler.resetApplicationState();
            DMApplicationHandler.setDCModulesInExtn();
            SMPAPIFactoryProvider.getDCMAPI().modifyAgentSettings("reset");
            SyMUtil.updateSyMParameter("dcp_ro_disabled", "false");
            SMPAPIFactoryProvider.getDCMAPI().disableDeviceCtrlModule();
            // Passes a single policy setting, REFRESH_INTERVAL set to 90, to the agent slot
            // provider.
            Hashtable aspsHash = new Hashtable();
            aspsHash.put("REFRESH_INTERVAL", 90);
            AgentSlotProvider.getInstance().updateAgentSlotPolicySettings(aspsHash);
            // Here the reset comes after the other steps, unlike migrate, where it comes before
            // the customer lookup.
            CustomerInfoUtil.resetCustomerInfoUtil();
            DMModuleHandler.setIsOSDEnabled(null);
            ApiFactory.getCacheAccessAPI().removeCache("IS_LINUX_ENABLED", 2);
        } catch (final Exception ex) {
            this.logger.log(Level.SEVERE, "Exception in ::" + this.sourceClass + "::", ex);
        }
    }

    static {
        // Runs once when the class is loaded, before any instance can call StartUp.
        DCPLicenseHandler.dcmOnPremiseHandler = DCPOpService.class.getName();
    }

}
