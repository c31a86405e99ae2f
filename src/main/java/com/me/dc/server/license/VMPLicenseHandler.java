/*
 * Applies and undoes the VMP product setup when the license changes. migrate runs when a license
 * moves to or within VMP, reset runs when it moves away, and StartUp rebuilds the runtime state.
 * migrate and reset roughly mirror each other: one registers the VMP listener set, the domain
 * listener and the schedulers and sets the vulnerability add-on flag to "true", the other removes
 * them and sets the flag to "false". All three callbacks catch every exception and only print its
 * stack trace, so a failure partway leaves the earlier steps applied and skips the rest. The
 * static quarantineLock makes adding and removing the quarantine compliance listener take turns
 * under the fair lock.
 */
package com.me.dc.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.RowIterator;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.patch.util.PMPServiceUtil;
import com.adventnet.sym.server.patch.util.PatchSummaryUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.me.dc.compliance.core.listeners.ComplianceCGListenerImpl;
import com.me.dc.compliance.core.listeners.ComplianceSoMListenerImpl;
import com.me.dc.compliance.core.listeners.QuarantineComplianceCGListenerImpl;
import com.me.dc.compliance.core.utils.ComplianceUtil;
import com.me.dc.core.featureflags.PatchFeatureFlags;
import com.me.dc.patch.util.PatchTuesdayUtil;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.dc.vulnerability.core.summary.MCComputerListenerImpl;
import com.me.dc.vulnerability.core.summary.MCSummaryScopeListener;
import com.me.dc.vulnerability.core.summary.MCUserListenerImpl;
import com.me.dc.vulnerability.core.summary.VulComputerListenerImpl;
import com.me.dc.vulnerability.core.summary.VulUserListenerImpl;
import com.me.dc.vulnerability.core.utils.VulUtil;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.ServiceHandler;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.framework.server.search.AdvSearchProductSpecificHandler;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;
import com.me.ems.framework.uac.handler.UserOperationsHandler;
import com.me.smp.common.util.SMPAddonUtil;
import com.me.uems.patch_mgmt.listener.PMPSoMADListenerImpl;
import com.me.uems.patch_mgmt.task.SecurityFeedDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VMPLicenseHandler implements ServiceHandler {

    /**
     * Passed as the class-name argument to every SyMLogger.info call in this class.
     */
    private static String sourceClass = VMPLicenseHandler.class.getName();
    private static Logger logger = Logger.getLogger(VMPLicenseHandler.class.getName());

    /**
     * Reassigned for each service handler that StartUp creates, so after StartUp it refers to the
     * VMP handler of the chosen deployment.
     */
    private ServiceHandlerAPI handlerObj = null;
    /**
     * Built with new, so it is a distinct object and not the cached Integer for 1 that other code
     * could also lock on; both quarantine listener methods pass it to FairLockInvocationHandler.
     */
    private static final Integer quarantineLock = new Integer(1);
    /**
     * Loaded by name in StartUp: the on-premise pair is used when the deployment is not SAS, the
     * cloud pair otherwise. Each class needs a public no-arg constructor and must implement
     * ServiceHandlerAPI, or newInstance or the cast throws and the rest of StartUp is skipped.
     */
    private static String pmpOnPremiseHandler = "com.me.galderel.server.service.PMPServiceHandler";
    private static String pmpCloudHandler = "com.me.dccloud.server.service.PMPServiceHandler";

    private static String vmpOnPremiseHandler = "com.me.galderel.server.service.VMPServiceHandler";
    private static String vmpCloudHandler = "com.me.dc.vulnerability.core.handler.VMPServiceHandler";

    /**
     * If "isProductChanged" is missing, JSONObject.get throws and the outer catch skips the whole
     * migration. equals(true) compares against Boolean.TRUE, so only a real boolean true selects
     * the product-change branch; the string "true" falls through to the category comparison.
     */
    @Override
    public void migrate(JSONObject licenseDiffChecker, License oldLicenseobject, License newLicenseObject) {
        try {

            // Product changed to VMP: full setup of roles, agent settings, modules, listeners,
            // metadata, background tasks and schedulers.
            if (licenseDiffChecker.get("isProductChanged").equals(true)) {
                DCCoreUserHandler.mapPatchEditionRoleForExistingUsers();
                SyMUtil.updateSyMParameter("show_only_patch", "true");
                setPMPSoMDomainListener();
                PMPServiceUtil.modifyAgentSettings("migrate");
                boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                // Only for a single-customer setup, where the default customer's logon tracking is
                // turned off and the DC, NETDEVMGMT and VULMGMT applications are marked enabled.
                if (!isMSP) {
                    Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    UserLogonUtil.getInstance().disableUserLogonTracking(customerID);
                    DMApplicationHandler.updateDMApplicationStatus("NETDEVMGMT", Boolean.TRUE);
                    DMApplicationHandler.updateDMApplicationStatus("DC", true);
                    DMApplicationHandler.updateDMApplicationStatus("VULMGMT", Boolean.TRUE);
                    PMPServiceUtil.retainOnlyPMPUserModules(true);

                    //To hide modules from Advanced Search
                    PMPServiceUtil.hideAdvSearchParams();
                    //To hide search params
                    updateSearchParams();
                }

                // Resume download and the PCP promotion scheduler are set up here; reset removes
                // the PCPPromotionScheduler if it exists.
                PMPServiceUtil.enableResumeDownload();
                PMPServiceUtil.createPCPPromotionScheduler();
                registerListenersForVMP();
                VulUtil.getInstance().generateVulGlobalMetaData();
                VulUtil.getInstance().generatePatchGlobalMetaData();
                // Inner try, so a SyMException while writing the ProductCodes metadata is only
                // logged and the tasks below still run; other exceptions still reach the outer
                // catch.
                try {
                    String mdParamName = "ProductCodes";
                    String mdParamValue = EMSProductUtil.getEMSProductCode().toString();
                    DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                    metaDataUtil.addOrUpdateMetaDataParam(mdParamName, mdParamValue);
                } catch (SyMException se) {
                    logger.log(Level.WARNING, "Sym Exception while generating meta data when domains added for patch", se);
                }
                // Queues the MSI creation task by class name; the operationType value is passed
                // through unchanged and schedulerTime is the current time in milliseconds.
                Properties taskProps = new Properties();
                taskProps.put("operationType", 6002);
                String taskClassName = "com.adventnet.sym.server.agent.task.AsynAgentMSICreationTask";
                HashMap taskInfo = new HashMap();
                taskInfo.put("schedulerTime", System.currentTimeMillis());
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfo, taskProps);
                // The security feed download is queued with an empty task map and empty
                // properties.
                String className = SecurityFeedDownloadTask.class.getName();
                HashMap taskInfoMap = new HashMap();
                Properties properties = new Properties();
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, taskInfoMap, properties);

                // Tuesday params and roadmaps are updated only when the download check returns
                // true.
                boolean fileDownloadCheck = PatchTuesdayUtil.checkAndDownloadPatchMgmtUpdates(true);
                if (fileDownloadCheck) {
                    PatchTuesdayUtil patchTuesdayUtil = new PatchTuesdayUtil();
                    patchTuesdayUtil.updateTuesdayParamsAndRoadmaps();
                }          
                VulUtil.getInstance().enableVmpSchedulers();
                // Metadata files are regenerated for customers whose SCOPE is 1; if that query
                // fails, the list is empty rather than null.
                List<Long> customerList = getCustomerList();
                Boolean dsMetaUpdateStatus = new SMPAddonUtil().updatedDSMetaDataFiles(customerList);
                logger.log(Level.INFO, "Status of meta data generation:"+dsMetaUpdateStatus);
            } else if (!oldLicenseobject.getProductCategoryString().equalsIgnoreCase(newLicenseObject.getProductCategoryString())) {
                PMPServiceUtil.retainOnlyPMPUserModules(true);

                if ((oldLicenseobject.getProductCategoryString().equalsIgnoreCase("Enterprise") || oldLicenseobject.getProductCategoryString().equalsIgnoreCase("UEM") || oldLicenseobject.getProductCategoryString().equalsIgnoreCase("Security")) && newLicenseObject.getProductCategoryString().equalsIgnoreCase("Professional")) {
                    DCCoreUserHandler.deletePatchEditionRoleForExistingUsers();
                    ComplianceUtil.getInstance().suspendComplianceConfigs();
                } else if (oldLicenseobject.getProductCategoryString().equalsIgnoreCase("Professional")
                        && (newLicenseObject.getProductCategoryString().equalsIgnoreCase("Enterprise") || newLicenseObject.getProductCategoryString().equalsIgnoreCase("UEM") || newLicenseObject.getProductCategoryString().equalsIgnoreCase("Security"))) {
                    DCCoreUserHandler.mapPatchEditionRoleForExistingUsers();
                }
            }
            // Runs after either branch, and also when neither the product nor the category
            // changed.
            NetworkDevicesUtil.getInstance().enableNetworkDeviceScheduler();    

            //To disable schedulers in case of professional version.
            if (newLicenseObject.getProductCode().equalsIgnoreCase("VMP") && newLicenseObject.getProductCategoryString().equalsIgnoreCase("Professional")) {
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), "SummaryGeneration");
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), "PatchResourceSummaryGen");
                logger.log(Level.INFO, "Patch schedulers[SummaryGeneration,PatchResourceSummaryGen] are disabled during migrate.");
                deletePatchTablesForVMPProf();
            }

            // Runs only on a move into VMP from a different product code, not on VMP-to-VMP
            // edition changes.
            if (!oldLicenseobject.getProductCode().equalsIgnoreCase("VMP")&& newLicenseObject.getProductCode().equalsIgnoreCase("VMP")) {
                String sysBaseDir = System.getProperty("server.home");
                String sourceLoc = sysBaseDir + File.separator + "bin" + File.separator + "vmp_uninstall.bat";
                String destLoc = sysBaseDir + File.separator + "bin" + File.separator + "scripts" + File.separator + "uninstall.bat";
                // The destination script is always deleted and replaced only if the source exists,
                // so when vmp_uninstall.bat is absent no uninstall.bat is left in bin/scripts.
                ApiFactoryProvider.getFileAccessAPI().deleteFile(destLoc);
                if(ApiFactoryProvider.getFileAccessAPI().isFileExists(sourceLoc)) {
                    ApiFactory.getFileAccessAPI().copyFile(sourceLoc, destLoc);
                }
                 // Inner try, so a failure while enabling network devices is logged and the shared
                 // steps after this block still run.
                 try {
                    logger.log(Level.SEVERE, "NetworkDevice module enable invoked from VMPLicenseHandler in migrate method");
                    NetworkDevicesUtil.getInstance().enableNetworkDevices();
                    PMPServiceUtil.retainOnlyPMPUserModules(true);                    
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception while trying to execute network devies initial services");
                }
            }

			// Runs for every migrate call: rebuilds the agent product module JSON and the user
			// module roles, then sets the add-on flag to "true" for the current customer in both
			// the customer params and the in-memory property.
			PatchUtil.getInstance().generateAgentProdutModuleJSON();
            RoleHandlerImpl.getInstance().handleUserModuleRoles();
            CustomerParamsHandler.getInstance().addOrUpdateParameter("VULNERABILITY_ADDON_ENABLED","true",com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId());
            com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.setIsVulnerabilityAddonEnabledProperty("true");

        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Null criteria deletes every row of each table in turn. The marker parameter is written only
     * after all four deletes succeed; if one throws, the tables emptied before it stay empty and
     * the marker stays unset. reset deletes the marker when a license leaves Professional.
     */
    public static void deletePatchTablesForVMPProf() {
        try {
            DataAccess.delete("AffectedPatchStatus", (Criteria)null);
            DataAccess.delete("DeclinedAffPatchStatus", (Criteria)null);
            DataAccess.delete("DeletedAffPatchStatus", (Criteria)null);
            DataAccess.delete("InstallPatchStatus", (Criteria)null);
            SyMUtil.updateSyMParameter("DeletePatchTablesForVMPProf", "true");
            logger.log(Level.INFO, "Patch tables are deleted for VMP professional during migration.");
        } catch (DataAccessException daex) {
            logger.log(Level.SEVERE, "Patch tables are not deleted for VMP professional during migration. ", daex);
        }
    }

    /**
     * Loads every SearchParams row, sets IS_VISIBLE to "false" on the rows whose PARAM_NAME
     * exactly matches a listed name, and writes all changes back in one persistence update. Listed
     * names with no matching row are ignored.
     */
    private void updateSearchParams() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SearchParams"));
        selectQuery.addSelectColumn(Column.getColumn("SearchParams", "*"));
        // Comma-separated list of parameter names to hide, split into a list below.
        String params = "dc.js.common.CONFIG,dc.js.common.SD,dc.js.common.TOOLS,dc.js.common.REP,dc.js.common.SOM,dc.js.common.RDS,dc.js.common.GENERAL,dm.advsearch.features.articles";
        List<String> list = Arrays.asList(params.split(","));
        DataObject object = DataAccess.get(selectQuery);
        RowIterator d = (RowIterator) object.getRows("SearchParams");

        while (d.hasNext()) {
            Row row = (Row) d.next();
            String param = (String) row.get("PARAM_NAME");
            if (list.contains(param)) {
                row.set("IS_VISIBLE", "false");
                // updateRow records the change in the DataObject only; nothing reaches the
                // database until the update call after the loop.
                object.updateRow(row);
            }

        }
        SyMUtil.getPersistence().update(object);
    }

    /**
     * Order matters: patch-edition roles and the show_only_patch flag come first, then the search
     * index, then the PMP handler before the VMP handler of the same deployment type.
     */
    @Override
    public void StartUp() {

        try {
            DCCoreUserHandler.mapPatchEditionRoleForExistingUsers();
            SyMUtil.updateSyMParameter("show_only_patch", "true");
            AdvSearchProductSpecificHandler searchProductSpecificHandler = ApiFactoryProvider.getSearchProductSpecificHandler();
            searchProductSpecificHandler.updateMainIndexFile(Boolean.FALSE, "VMP startup");
            // The VMP schedulers are enabled here only on premise; the cloud branch initiates the
            // two handlers and nothing else.
            if (!CustomerInfoUtil.getInstance().isSAS()) {
                handlerObj = (ServiceHandlerAPI) Class.forName(pmpOnPremiseHandler).newInstance();
                handlerObj.synchronousInitiate();
                handlerObj = (ServiceHandlerAPI) Class.forName(vmpOnPremiseHandler).newInstance();
                handlerObj.synchronousInitiate();
                VulUtil.getInstance().enableVmpSchedulers();
            } else {
                handlerObj = (ServiceHandlerAPI) Class.forName(pmpCloudHandler).newInstance();
                handlerObj.synchronousInitiate();
                handlerObj = (ServiceHandlerAPI) Class.forName(vmpCloudHandler).newInstance();
                handlerObj.synchronousInitiate();
            }
            
            //To disable the Scanner/PCP module schedulers if the edition is professional edition
            if(PatchFeatureFlags.getInstance().denyRequestForVMPProfessionalEdition()){
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), "SummaryGeneration");
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE.booleanValue(), "PatchResourceSummaryGen");
                logger.log(Level.INFO, "Patch schedulers[SummaryGeneration,PatchResourceSummaryGen] are disabled during startup.");
            }

            // VMP_INSTALL is absent only on the first start. It is written before
            // modifyAgentSettings, so the agent settings change is tried once; if that call
            // throws, later starts won't repeat it.
            String isFirstStart = SyMUtil.getSyMParameterFromDB("VMP_INSTALL");
            if (isFirstStart == null) {
                SyMUtil.updateSyMParameter("VMP_INSTALL", "true");
                PMPServiceUtil.modifyAgentSettings("migrate");
            }
 
            logger.log(Level.INFO, "Inside VMPLicense startup method");

            // Reapplied on every start, so these application states and module limits hold even if
            // something else changed them while the server was down.
            DMApplicationHandler.updateDMApplicationStatus("NETDEVMGMT", Boolean.TRUE);
            DMApplicationHandler.updateDMApplicationStatus("DC", true);
            DMApplicationHandler.updateDMApplicationStatus("VULMGMT", Boolean.TRUE);
            PMPServiceUtil.retainOnlyPMPUserModules(true);
            logger.log(Level.INFO, "Exit VMPLicense startup method");
             RoleHandlerImpl.getInstance().handleUserModuleRoles();
             // Master metadata is generated for the current customer ID only.
             DCMetaDataUtil metadataUtil=DCMetaDataUtil.getInstance();
             metadataUtil.generateMasterMetaData(CustomerInfoUtil.getInstance().getCustomerId());

        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Reverses migrate when a license moves away from VMP. As in migrate, a missing
     * "isProductChanged" key or any failure stops the remaining steps.
     */
    @Override
    public void reset(JSONObject licenseDiffChecker, License oldLicenseobject, License newLicenseObject) {
        try {
        // Read from the new license so NETDEVMGMT stays enabled when that license still carries a
        // NetworkDevice module.
        Map modulesProperties = newLicenseObject.getModulePropertiesMap();
        boolean isNetworkDeviceModuleExist = modulesProperties.containsKey("NetworkDevice");
        // Product changed away from VMP: removes roles, listeners, schedulers and global metadata,
        // and runs the same background tasks as migrate.
        if (licenseDiffChecker.get("isProductChanged").equals(true)) {
            DCCoreUserHandler.deletePatchEditionRoleForExistingUsers();
            // Sets show_only_patch back to "false", undoing what migrate and StartUp set.
            SyMUtil.updateSyMParameter("show_only_patch", "false");
            PMPSoMADListenerImpl pmpSomDomainList = new PMPSoMADListenerImpl();
            DomainHandler.getInstance().removeDomainListener(pmpSomDomainList);

            PMPServiceUtil.modifyAgentSettings("reset");
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            // Only for a single-customer setup: logon tracking for the default customer is turned
            // back on and the advanced search params are shown again.
            if (!isMSP) {
                Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                UserLogonUtil.getInstance().enableUserLogonTracking(customerID);
                PMPServiceUtil.setMDMDMApplication(true);

                //To show the advanced search params.
                PMPServiceUtil.showAdvSearchParams();
            }
            // The promotion scheduler is removed only if it exists, so a reset without a prior
            // migrate skips this step.
            Boolean schedule = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("PCPPromotionScheduler");
            if (schedule) {
                ApiFactoryProvider.getSchedulerAPI().removeScheduler("PCPPromotionScheduler");
            }
            SolutionUtil.getInstance().setRemoveSDPLink(false);
            removeListenersForVMP();

            // Same ProductCodes metadata refresh as in migrate, logged on a SyMException so the
            // following tasks still run.
            try {
                String mdParamName = "ProductCodes";
                String mdParamValue = EMSProductUtil.getEMSProductCode().toString();
                DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                metaDataUtil.addOrUpdateMetaDataParam(mdParamName, mdParamValue);
            } catch (SyMException se) {
                logger.log(Level.WARNING, "Sym Exception while generating meta data when domains added for patch", se);
            }
            Properties taskProps = new Properties();
            taskProps.put("operationType", 6002);
            String taskClassName = "com.adventnet.sym.server.agent.task.AsynAgentMSICreationTask";
            HashMap taskInfo = new HashMap();
            taskInfo.put("schedulerTime", System.currentTimeMillis());
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfo, taskProps);
            String className = SecurityFeedDownloadTask.class.getName();
            HashMap taskInfoMap = new HashMap();
            Properties properties = new Properties();
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, taskInfoMap, properties);

            boolean fileDownloadCheck = PatchTuesdayUtil.checkAndDownloadPatchMgmtUpdates(true);
            if (fileDownloadCheck) {
                PatchTuesdayUtil patchTuesdayUtil = new PatchTuesdayUtil();
                patchTuesdayUtil.updateTuesdayParamsAndRoadmaps();
            }

            // Vulnerability and compliance global metadata are removed and compliance configs
            // suspended before the VMP schedulers are disabled.
            VulUtil.getInstance().removeVulGlobalMetaData();
            
            ComplianceUtil.getInstance().removeComplianceGlobalMetaData();
            ComplianceUtil.getInstance().suspendComplianceConfigs();
            VulUtil.getInstance().disableVmpSchedulers();
            logger.log(Level.INFO, "NetworkDevice module disabled invoked from VMPLicenseHandler reset method ");
            // For example, if the new license's module map has a "NetworkDevice" key, NETDEVMGMT
            // is left enabled, but network devices are still disabled below and the
            // isNetworkDevicesEnabled row is still deleted.
            if (!isNetworkDeviceModuleExist) {
                DMApplicationHandler.updateDMApplicationStatus("NETDEVMGMT", Boolean.FALSE);
            }
            DMApplicationHandler.setDCModulesInExtn();
            NetworkDevicesUtil.getInstance().disableNetworkDevices();
            DataAccess.delete("SystemParams", new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "isNetworkDevicesEnabled", 0));
        } else if (oldLicenseobject.getProductCode().equalsIgnoreCase("VMP") && newLicenseObject.getProductCode().equalsIgnoreCase("VMP") && oldLicenseobject.getProductCategoryString().equalsIgnoreCase("Enterprise") && newLicenseObject.getProductCategoryString().equalsIgnoreCase("Professional")) {
            NetworkDevicesUtil.getInstance().disableNetworkDeviceScheduler();
        }

            //To enable schedulers when moving away from the professional version.
            if (oldLicenseobject.getProductCode().equalsIgnoreCase("VMP") && oldLicenseobject.getProductCategoryString().equalsIgnoreCase("Professional")) {
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), "SummaryGeneration");
                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE.booleanValue(), "PatchResourceSummaryGen");
                logger.log(Level.INFO, "Patch schedulers[SummaryGeneration,PatchResourceSummaryGen] are enabled during reset.");
                SyMUtil.deleteSyMParameter("DeletePatchTablesForVMPProf");
                //Enabling one time full scan
                PatchSummaryUtil.updateDiffSettings("1", "1");
                logger.log(Level.INFO, "One time full scan is enabled during reset");
            }

            // Runs for every reset: regenerates the agent module JSON and metadata files, marks
            // VULMGMT disabled and sets the add-on flag to "false" for the current customer.
            PatchUtil.getInstance().generateAgentProdutModuleJSON();
            List<Long> customerList = getCustomerList();
            Boolean dsMetaUpdateStatus = new SMPAddonUtil().updatedDSMetaDataFiles(customerList);
            logger.log(Level.INFO, "Status of meta data generation:"+dsMetaUpdateStatus);
            DMApplicationHandler.updateDMApplicationStatus("VULMGMT", Boolean.FALSE);
            CustomerParamsHandler.getInstance().addOrUpdateParameter("VULNERABILITY_ADDON_ENABLED","false",com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId());
            com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.setIsVulnerabilityAddonEnabledProperty("false");

        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    /**
     * Returns the PARAM_VALUE of the first PatchDBDetails row whose PARAM_NAME matches paramKey.
     * Returns null when no row matches, or when a query fails, which is logged with the key. If
     * several rows match, only the first is used.
     */
    public String getPatchDBParameter(String paramKey) {
        try {
            Column col = Column.getColumn("PatchDBDetails", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            DataObject sharefolderDO = DataAccess.get("PatchDBDetails", criteria);
            if (sharefolderDO.isEmpty()) {
                return null;
            }
            Row sfrow = sharefolderDO.getFirstRow("PatchDBDetails");
            String paramValue = (String) sfrow.get("PARAM_VALUE");
            return paramValue;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while retrieving Patch DB Parameter:" + paramKey + " from DB.", ex);
        }
        return null;
    }

    /**
     * Called only from migrate's product-change branch; removeListenersForVMP removes the same set
     * in reset.
     */
    private void registerListenersForVMP() {
        registerVMPUserListener();
        registerVMPCompListener();
        registerVMPSummaryScopeListenerImpl();
        registerComplianceListenersForCG();
        registerComplianceListenerForSoM();
        registerVMPUserCreationListener();
        registerQuarantineComplianceListenersForCG();
    }

    /**
     * The contains check keeps repeated migrations from registering the same class name twice.
     * Being static synchronized, the check and the register step don't interleave with the other
     * synchronized methods of this class.
     */
    private static synchronized void registerVMPUserCreationListener() {
        String sourceMethod = "registerVMPUserCreationListener";
        List<String> userOpoerationImplList = UserOperationsHandler.getInstance().getUserOperationsImplClassNames();
        if (!userOpoerationImplList.contains("com.me.dcop.uac.handlers.VMPUserOperationsImpl")) {
            UserOperationsHandler.registerUserOperationsImpl("com.me.dcop.uac.handlers.VMPUserOperationsImpl");
        }
        SyMLogger.info(logger, sourceClass, sourceMethod, "Added VMP user listeners for vulnerability and misconfiguration module");
    }

    /**
     * Deregisters only when the class name is present, so a reset without a prior migrate does
     * nothing here.
     */
    private static synchronized void removeVMPUserCreationListener() {
        String sourceMethod = "removeVMPUserCreationListener";
        List<String> userOpoerationImplList = UserOperationsHandler.getInstance().getUserOperationsImplClassNames();
        if (userOpoerationImplList.contains("com.me.dcop.uac.handlers.VMPUserOperationsImpl")) {
            UserOperationsHandler.deregisterUserOperationsImpl("com.me.dcop.uac.handlers.VMPUserOperationsImpl");
        }
        SyMLogger.info(logger, sourceClass, sourceMethod, "Removed VMP user listeners for vulnerability and misconfiguration module");
    }

    /**
     * Adds fresh vulnerability and misconfiguration user listeners on each call; unlike
     * registerVMPUserCreationListener there is no presence check.
     */
    private static synchronized void registerVMPUserListener() {
        String sourceMethod = "registerVMPUserListener";
        VulUserListenerImpl vmuserListener = new VulUserListenerImpl();
        MCUserListenerImpl mcUserListener = new MCUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(vmuserListener);
        UserListenerHandler.getInstance().addUserListener(mcUserListener);
        SyMLogger.info(logger, sourceClass, sourceMethod, "Added user listeners for vulnerability and misconfiguration module");
    }

    /**
     * Both computer listeners are added to SoMHandler, the same handler the compliance SoM
     * listener uses.
     */
    private static synchronized void registerVMPCompListener() {
        String sourceMethod = "registerVMPUserListener";
        VulComputerListenerImpl vmComputerListener = new VulComputerListenerImpl();
        MCComputerListenerImpl mcComputerListener = new MCComputerListenerImpl();
        SoMHandler.getInstance().addSoMListener(vmComputerListener);
        SoMHandler.getInstance().addSoMListener(mcComputerListener);
        
        SyMLogger.info(logger, sourceClass, sourceMethod, "Added computer listeners for vulnerability and misconfiguration module");
    }

    /**
     * One misconfiguration scope listener is added to SummaryScopeUtil.
     */
    private static synchronized void registerVMPSummaryScopeListenerImpl() {
        String sourceMethod = "registerVMPSummaryScopeListenerImpl";
        MCSummaryScopeListener mcSummaryScopeListener = new MCSummaryScopeListener();
        SummaryScopeUtil.getInstance().addSummaryScopeListener(mcSummaryScopeListener);
        SyMLogger.info(logger, sourceClass, sourceMethod, "Added scope listeners for vulnerability and misconfiguration module");
    }

    /**
     * The compliance custom-group listener; removeComplianceLisetener removes it together with the
     * SoM one.
     */
    private static synchronized void registerComplianceListenersForCG() {
        ComplianceCGListenerImpl complianceCGListener = new ComplianceCGListenerImpl();
        CustomGroupUtil.addCustomGroupListener(complianceCGListener);
    }
 
    private static synchronized void registerComplianceListenerForSoM() {        
        ComplianceSoMListenerImpl complianceSoMListener = new ComplianceSoMListenerImpl();
        SoMHandler.getInstance().addSoMListener(complianceSoMListener);
    }

    /**
     * Not synchronized: the lambda runs under quarantineLock through FairLockInvocationHandler
     * instead. Its argument is ignored and it returns null. Exceptions from the lock call are
     * caught and logged at info level, so migrate goes on.
     */
    private static void registerQuarantineComplianceListenersForCG() {
        String sourceMethod = "registerQuarantineComplianceListenersForCG";
        FairLockImpAPI fairLockImpAPI = (Object object) -> {
            QuarantineComplianceCGListenerImpl quarantineComplianceCGListener = new QuarantineComplianceCGListenerImpl();
            CustomGroupUtil.addCustomGroupListener(quarantineComplianceCGListener);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Added quarantine compliance som and cg listeners");
            return null;
        };
        try {
            FairLockInvocationHandler.execute(quarantineLock, fairLockImpAPI);
        } catch (Exception e) {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Added quarantine compliance som and cg listeners");
        }        
    }

    /**
     * Removal runs in the order users, computers, scope, user-operations class, compliance,
     * quarantine; the domain listener is removed separately in reset.
     */
    private void removeListenersForVMP() {
        removeVMPUserListener();
        removeVMPCompListener();
        removeVMPScopeListener();
        removeVMPUserCreationListener();
        removeComplianceLisetener();
        removeQuarantineComplianceListener();
    }

    /**
     * Removal passes newly built listener instances rather than the ones stored at registration.
     */
    private static synchronized void removeVMPUserListener() {
        String sourceMethod = "registerVMPUserListener";
        VulUserListenerImpl vmuserListener = new VulUserListenerImpl();
        MCUserListenerImpl mcUserListener = new MCUserListenerImpl();
        UserListenerHandler.getInstance().removeUserListener(vmuserListener);
        UserListenerHandler.getInstance().removeUserListener(mcUserListener);
        SyMLogger.info(logger, sourceClass, sourceMethod, "Removed user listeners for vulnerability and misconfiguration module");
    }

    /**
     * Removes both computer listeners from SoMHandler.
     */
    private static synchronized void removeVMPCompListener() {
        String sourceMethod = "registerVMPUserListener";
        VulComputerListenerImpl vmComputerListener = new VulComputerListenerImpl();
        MCComputerListenerImpl mcComputerListener = new MCComputerListenerImpl();
        SoMHandler.getInstance().removeSoMListener(vmComputerListener);
        SoMHandler.getInstance().removeSoMListener(mcComputerListener);
         
        SyMLogger.info(logger, sourceClass, sourceMethod, "Removed computer listeners for vulnerability and misconfiguration module");
    }

    /**
     * Only the misconfiguration scope listener is removed, matching the single one registered.
     */
    private static synchronized void removeVMPScopeListener() {
        String sourceMethod = "registerVMPScopeListener";
        MCSummaryScopeListener mcSummaryScopeListener = new MCSummaryScopeListener();
        SummaryScopeUtil.getInstance().removeSummaryScopeListener(mcSummaryScopeListener);

        SyMLogger.info(logger, sourceClass, sourceMethod, "Removed scope listeners for misconfiguration module");
    }

    /**
     * Removes both compliance listeners, the SoM one and the custom-group one, which two separate
     * register methods added.
     */
    private static synchronized void removeComplianceLisetener() {
        String sourceMethod = "removeComplianceLisetener";
        ComplianceSoMListenerImpl complianceSoMListener = new ComplianceSoMListenerImpl();
        ComplianceCGListenerImpl complianceCGListener = new ComplianceCGListenerImpl();
        SoMHandler.getInstance().removeSoMListener(complianceSoMListener);
        CustomGroupUtil.removeCustomGroupListener(complianceCGListener);
        SyMLogger.info(logger, sourceClass, sourceMethod, "Removed compliance som and cg listeners");
    }

    /**
     * Uses the same quarantineLock and fair lock as the register method, so the add and the remove
     * take turns. Failures are logged at info level and not rethrown.
     */
    private static void removeQuarantineComplianceListener() {
        String sourceMethod = "removeQuarantineComplianceListener";
        FairLockImpAPI fairLockImpAPI = (Object object) -> {
            QuarantineComplianceCGListenerImpl quarantineComplianceCGListener = new QuarantineComplianceCGListenerImpl();
            CustomGroupUtil.removeCustomGroupListener(quarantineComplianceCGListener);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Removed quarantine compliance som and cg listeners");
            return null;
        };
        try {
            FairLockInvocationHandler.execute(quarantineLock, fairLockImpAPI);
        } catch (Exception e) {
            SyMLogger.info(logger, sourceClass, sourceMethod, "Removed quarantine compliance som and cg listeners");
        }
    }

    /**
     * Public and static; migrate calls it on a product change, and reset removes a
     * PMPSoMADListenerImpl from DomainHandler.
     */
    public static void setPMPSoMDomainListener() {

        PMPSoMADListenerImpl pmpSomDomainList = new PMPSoMADListenerImpl();
        DomainHandler.getInstance().addDomainListener(pmpSomDomainList);
    }

    /**
     * Collects CUSTOMER_ID of every CustomerInfo row whose SCOPE equals 1. On no rows or any
     * exception the caller gets an empty list, never null, so updatedDSMetaDataFiles always
     * receives a list.
     */
    private List<Long> getCustomerList(){
        List<Long> customerList  = new ArrayList<>();
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            selectQuery.addSelectColumn(Column.getColumn("CustomerInfo", "*"));
            selectQuery.setCriteria(new Criteria(new Column("CustomerInfo", "SCOPE"), 1, QueryConstants.EQUAL));
            DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator addonStatusRowIterator = dataObject.getRows("CustomerInfo");
                    customerList = DBUtil.getColumnValuesAsList(addonStatusRowIterator,"CUSTOMER_ID");
            }
        }catch (Exception exp) {
            // Logs only the exception message, to the "SecurityAddonLogger" logger rather than
            // this class's logger.
            Logger.getLogger("SecurityAddonLogger").log(Level.SEVERE,"Error occurred during getCustomerList :: Exception is :: "+exp.getMessage());
        }
        return customerList;
    }
}
