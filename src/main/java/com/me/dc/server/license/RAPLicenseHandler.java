/*
 * Switches the server into and out of RAP according to license changes. When the license diff
 * flags a product change, migrate reconfigures agent settings, filters, roles, user modules and
 * metadata, queues an agent task and registers listeners, and reset undoes the steps that have a
 * counterpart. StartUp refreshes the search index and initiates the cloud or on-premise service
 * handler that the constructor loaded. Every public method catches and logs all exceptions, so a
 * failure part way leaves the earlier steps applied.
 */
package com.me.dc.server.license;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.tools.util.RAPRoleHandler;
import com.adventnet.sym.server.tools.util.RAPServiceHandler;
import com.adventnet.sym.server.tools.util.RAPServiceUtil;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.ServiceHandler;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.search.AdvSearchProductSpecificHandler;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RAPLicenseHandler implements ServiceHandler {

    private Logger logger = Logger.getLogger("ToolsLogger");
    private static String sourceClass = RAPLicenseHandler.class.getSimpleName();
    private static String opServiceHandler = "com.me.galderel.server.service.RAPOnPremiseServiceHandler";
    private static String cloudServiceHandler = "com.me.dccloud.server.service.RAPCloudServiceHandler";
    private RAPServiceHandler serviceHandlerObj;
    private RAPServiceUtil serviceUtilObj;

    /**
     * Picks the handler class by CustomerInfoUtil.isSAS() and loads it reflectively. Construction
     * fails with a checked exception if that class is absent or has no accessible no-arg
     * constructor. It fails with a ClassCastException if the class does not implement
     * RAPServiceHandler.
     */
    public RAPLicenseHandler() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        serviceUtilObj = new RAPServiceUtil();
        if (CustomerInfoUtil.isSAS()) {
            serviceHandlerObj = (RAPServiceHandler) Class.forName(cloudServiceHandler).newInstance();
        } else {
            serviceHandlerObj = (RAPServiceHandler) Class.forName(opServiceHandler).newInstance();
        }
    }

    @Override
    public void migrate(JSONObject licenseDiffChecker, License oldLicenseObject, License newLicenseObject) {
        try {
            // org.json get throws when the key is missing, and the outer catch then skips
            // generateAgentProdutModuleJSON too. Only a Boolean true matches here; a string "true"
            // would not.
            if (licenseDiffChecker.get("isProductChanged").equals(true)) {
                serviceUtilObj.modifyAgentSettings("migrate");
                serviceUtilObj.removeROFromAdvFilter("SoMManagedComputers");
                serviceUtilObj.mapRAPRolesToExistingUsers();
                serviceUtilObj.applyLinuxAgentSettings();
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                boolean isSAS = CustomerInfoUtil.isSAS();
                // Logon tracking, user-module trimming and search hiding apply only to non-MSP
                // setups. Role customization additionally requires on-premise.
                if (!isMSP) {
                    Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    UserLogonUtil.getInstance().disableUserLogonTracking(customerId);
                    serviceUtilObj.retainOnlyRAPUserModules();
                    serviceUtilObj.hideAdvSearchParams();
                    RoleHandlerImpl.getInstance().handleUserModuleRoles();
                    if (!isSAS) {
                        new RAPRoleHandler().customizeDefaultRolesForRAP();
                    }
                }

                // The inner try keeps a SyMException from the metadata write from aborting the
                // task scheduling and listener setup below. Other exception types still reach the
                // outer catch.
                try {
                    // Adding productCode in DCMetaData file
                    String mdParamName = "ProductCodes";
                    String mdParamValue = EMSProductUtil.getEMSProductCode().toString();
                    DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                    metaDataUtil.addOrUpdateMetaDataParam(mdParamName, mdParamValue);
                } catch (SyMException se) {
                    logger.log(Level.SEVERE, "Exception while updating product code in metadata", se);
                }

                Properties taskProps = new Properties();
                // reset queues the same task class with the same properties, so both directions
                // hand the agent task to the scheduler.
                taskProps.put("operationType", 6002);
                String taskClassName = "com.adventnet.sym.server.agent.task.AsynAgentMSICreationTask";
                HashMap taskInfo = new HashMap();
                taskInfo.put("schedulerTime", System.currentTimeMillis());
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfo, taskProps);

                serviceUtilObj.setRAPDomainListener();
                // The SoM listener is added only if absent, which avoids a duplicate on repeated
                // migrations. The domain listener is set on every migration.
                if (!serviceUtilObj.checkIfRAPSOMListenerExists()) {
                    logger.log(Level.INFO, "Going to set RAPSOMListener");
                    serviceUtilObj.setRAPSoMListener();
                }
                // The SAS flag is queried again here rather than reusing isSAS. Discovery is
                // started only on-premise.
                if (!CustomerInfoUtil.isSAS()) {
                    serviceUtilObj.startDiscoveryTask();
                }
            }
            // This runs on every migrate call, whether or not the product changed.
            PatchUtil.getInstance().generateAgentProdutModuleJSON();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while performing license migration tasks", ex);
        }

    }

    @Override
    public void StartUp() {
        try {
            AdvSearchProductSpecificHandler searchProductSpecificHandler = ApiFactoryProvider.getSearchProductSpecificHandler();
            searchProductSpecificHandler.updateMainIndexFile(Boolean.FALSE, "RAP startup");
            serviceHandlerObj.synchronousInitiate();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while performing license migration startup tasks", ex);
        }

    }

    @Override
    public void reset(JSONObject licenseDiffChecker, License oldLicenseObject, License newLicenseObject) {
        try {
            // Mirrors migrate with the opposite calls. There is no counterpart to the Linux agent
            // settings or the default-role customization. Both listeners are removed without an
            // existence check, and no discovery task is started.
            if (licenseDiffChecker.get("isProductChanged").equals(true)) {
                serviceUtilObj.modifyAgentSettings("reset");
                serviceUtilObj.addROToAdvFilter("SoMManagedComputers");
                serviceUtilObj.deleteRAPRolesFromExistingUsers();
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                boolean isSAS = CustomerInfoUtil.isSAS();
                if (!isMSP) {
                    Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    UserLogonUtil.getInstance().enableUserLogonTracking(customerId);
                    serviceUtilObj.populateAllUserModules();
                    serviceUtilObj.showAdvSearchParams();
                }

                try {
                    // Adding productCode in DCMetaData file
                    String mdParamName = "ProductCodes";
                    String mdParamValue = EMSProductUtil.getEMSProductCode().toString();
                    DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                    metaDataUtil.addOrUpdateMetaDataParam(mdParamName, mdParamValue);
                } catch (SyMException se) {
                    logger.log(Level.SEVERE, "Exception while updating product code in metadata", se);
                }

                Properties taskProps = new Properties();
                taskProps.put("operationType", 6002);
                String taskClassName = "com.adventnet.sym.server.agent.task.AsynAgentMSICreationTask";
                HashMap taskInfo = new HashMap();
                taskInfo.put("schedulerTime", System.currentTimeMillis());
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfo, taskProps);
                serviceUtilObj.removeRAPDomainListener();
                serviceUtilObj.removeRAPSoMListener();
            }
            // Like migrate, this regenerates the module JSON even when the product did not change.
            PatchUtil.getInstance().generateAgentProdutModuleJSON();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while performing license migration reset tasks", ex);
        }
    }

}
