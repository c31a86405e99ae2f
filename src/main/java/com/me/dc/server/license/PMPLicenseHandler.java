/*
 * Handles license changes for a patch-only edition through the ServiceHandler callbacks. migrate
 * and reset do most of their work only when licenseDiffChecker's "isProductChanged" holds Boolean
 * true. They then apply mirror-image steps: user roles, the "show_only_patch" flag, the domain
 * listener, agent settings, logon tracking and search-parameter visibility. Both also queue the
 * same two asynchronous tasks and refresh patch update data. Whether the product changed or not,
 * both end by regenerating the agent product module JSON. StartUp maps roles, does a one-time
 * setup guarded by "PMP_INSTALL", and picks an on-premise or cloud handler class by name,
 * depending on isSAS. These three callbacks print caught exceptions to standard error, not to the
 * logger.
 */
package com.me.dc.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.RowIterator;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.patch.util.PMPServiceUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.me.dc.patch.util.PatchTuesdayUtil;
import com.me.dc.tools.common.api.v1.util.RAPAddonLicenseUtil;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.License;
import com.me.devicemanagement.framework.server.license.ServiceHandler;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.search.AdvSearchProductSpecificHandler;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.uems.patch_mgmt.listener.PMPSoMADListenerImpl;
import com.me.uems.patch_mgmt.task.SecurityFeedDownloadTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PMPLicenseHandler implements ServiceHandler {

    private Logger logger;
    /**
     * Used only in the error message of truncateAddonsAndSecurityManagedResources.
     */
    private static String className;
    /**
     * Holds whichever handler StartUp created and initiated, on-premise or cloud.
     */
    private ServiceHandlerAPI handlerObj;
    /**
     * Fully qualified class names set in the static initializer and loaded with Class.forName in
     * StartUp.
     */
    private static String onPremiseHandler;
    private static String cloudHandler;

    public PMPLicenseHandler() {
        this.logger = Logger.getLogger(PMPLicenseHandler.class.getName());
        this.handlerObj = null;
    }

    @Override
    public void migrate(JSONObject licenseDiffChecker,
            License oldLicenseobject, License newLicenseObject) {
        try {
            // JSONObject.get throws when the key is absent, and that exception is caught below,
            // which also skips generateAgentProdutModuleJSON. The value must be a Boolean; a
            // String "true" does not match.
            if (licenseDiffChecker.get("isProductChanged").equals(Boolean.valueOf(true))) {
                DCCoreUserHandler.mapPatchEditionRoleForExistingUsers();
                SyMUtil.updateSyMParameter("show_only_patch", "true");
                // The domain listener is registered only on non-SAS installs, with a new listener
                // instance each time.
                if (!CustomerInfoUtil.getInstance().isSAS()) {
                    final PMPSoMADListenerImpl pmpSomDomainList = new PMPSoMADListenerImpl();
                    DomainHandler.getInstance().addDomainListener(pmpSomDomainList);
                }
                PMPServiceUtil.modifyAgentSettings("migrate");
                final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                // Non-MSP installs also stop logon tracking for the default customer and hide
                // advanced search parameters, both through PMPServiceUtil and through
                // updateSearchParams.
                if (!isMSP) {
                    final Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    UserLogonUtil.getInstance().disableUserLogonTracking(customerID);
                    PMPServiceUtil.retainOnlyPMPUserModules();
                    PMPServiceUtil.hideAdvSearchParams();
                    this.updateSearchParams();
                }
                PMPServiceUtil.enableResumeDownload();
                // The inner catch handles only SyMException, so a failed metadata update does not
                // stop the steps after it; other exception types still go to the outer catch.
                try {
                    final String mdParamName = "ProductCodes";
                    final String mdParamValue = EMSProductUtil.getEMSProductCode().toString();
                    final DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                    metaDataUtil.addOrUpdateMetaDataParam(mdParamName, mdParamValue);
                } catch (final SyMException se) {
                    this.logger.log(Level.WARNING, "Sym Exception while generating meta data when domains added for patch", se);
                }
                // Queues the agent MSI creation task by class name, with the current time as its
                // scheduler time and an operationType property.
                Properties taskProps = new Properties();
                taskProps.put("operationType", 6002);
                final String taskClassName = "com.adventnet.sym.server.agent.task.AsynAgentMSICreationTask";
                HashMap taskInfo = new HashMap();
                taskInfo.put("schedulerTime", System.currentTimeMillis());
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfo, taskProps);
                // This local variable hides the static className field inside this block.
                final String className = SecurityFeedDownloadTask.class.getName();
                final HashMap taskInfoMap = new HashMap();
                final Properties properties = new Properties();
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, taskInfoMap, properties);

                // Roadmap and Tuesday parameters are updated only when the check returns true.
                boolean fileDownloadCheck = PatchTuesdayUtil.checkAndDownloadPatchMgmtUpdates(true);
                if (fileDownloadCheck) {
                    PatchTuesdayUtil patchTuesdayUtil = new PatchTuesdayUtil();
                    patchTuesdayUtil.updateTuesdayParamsAndRoadmaps();
                }
                // Catches and logs its own exceptions, so a failed delete does not stop the steps
                // after it.
                truncateAddonsAndSecurityManagedResources();
                SyMUtil.deleteSyMParameter("SECURITY_ADDON_ENABLED_ONCE");
                RoleHandlerImpl.getInstance().handleUserModuleRoles();
                // Receives the new license so the add-on can be handled for the migrated product.
                RAPAddonLicenseUtil.getInstance().productMigrationHandling(newLicenseObject);
            }
            // Runs on every migrate call that reaches this point, whether the product changed or
            // not.
            PatchUtil.getInstance().generateAgentProdutModuleJSON();

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Loads every SearchParams row, sets IS_VISIBLE to "false" on those whose PARAM_NAME is in the
     * fixed list, and writes the whole DataObject back in one update. A DataAccessException
     * reaches migrate, which skips the remaining migration steps.
     */
    private void updateSearchParams() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SearchParams"));
        selectQuery.addSelectColumn(Column.getColumn("SearchParams", "*"));
        String params = "dc.js.common.CONFIG,dc.js.common.SD,dc.js.common.TOOLS,dc.js.common.REP,dc.js.common.SOM,dc.js.common.RDS,dc.js.common.GENERAL,dm.advsearch.features.articles";
        // Arrays.asList gives a fixed-size list; contains does an exact, case-sensitive match
        // against PARAM_NAME.
        List<String> list = Arrays.asList(params.split(","));

        DataObject object = DataAccess.get(selectQuery);
        RowIterator d = (RowIterator) object.getRows("SearchParams");

        while (d.hasNext()) {
            Row row = (Row) d.next();
            String param = (String) row.get("PARAM_NAME");
            if (list.contains(param)) {
                row.set("IS_VISIBLE", "false");
                // updateRow only records the change in the DataObject; nothing is stored until the
                // persistence update below.
                object.updateRow(row);
            }

        }
        // Runs even when no row matched.
        SyMUtil.getPersistence().update(object);
    }

    @Override
    public void StartUp() {

        try {
            // These two steps run on every startup, not only the first.
            DCCoreUserHandler.mapPatchEditionRoleForExistingUsers();
            SyMUtil.updateSyMParameter("show_only_patch", "true");

            // "PMP_INSTALL" is stored before the other first-start steps, so if
            // modifyAgentSettings throws, the block is not run again on later startups.
            String isFirstStart = SyMUtil.getSyMParameterFromDB("PMP_INSTALL");
            if (isFirstStart == null) {
                SyMUtil.updateSyMParameter("PMP_INSTALL", "true");
                PMPServiceUtil.modifyAgentSettings("migrate");
                // Marks the add-on handling as "NOT_APPLICABLE" on a fresh install.
                SyMUtil.updateSyMParameter("RAP_ADD_ON_HANDLED", "NOT_APPLICABLE");
            }
            final AdvSearchProductSpecificHandler searchProductSpecificHandler = ApiFactoryProvider.getSearchProductSpecificHandler();
            searchProductSpecificHandler.updateMainIndexFile(Boolean.FALSE, "PMP startup");
            // Both handler classes are named PMPServiceHandler but live in different packages;
            // isSAS picks the cloud one.
            if (!CustomerInfoUtil.getInstance().isSAS()) {
                this.handlerObj = (ServiceHandlerAPI) Class.forName(PMPLicenseHandler.onPremiseHandler).newInstance();
                this.handlerObj.synchronousInitiate();
            } else {
                this.handlerObj = (ServiceHandlerAPI) Class.forName(PMPLicenseHandler.cloudHandler).newInstance();
                this.handlerObj.synchronousInitiate();
            }
            // Skipped if loading or initiating the handler throws.
            RoleHandlerImpl.getInstance().handleUserModuleRoles();
        } catch (Exception ee) {
            ee.printStackTrace();
        }

    }

    @Override
    public void reset(JSONObject licenseDiffChecker,
            License oldLicenseobject, License newLicenseObject) {

        try {
            // Same guard as migrate, with the same behavior when the key is missing.
            if (licenseDiffChecker.get("isProductChanged").equals(Boolean.valueOf(true))) {
                DCCoreUserHandler.deletePatchEditionRoleForExistingUsers();
                SyMUtil.updateSyMParameter("show_only_patch", "false");
                PMPSoMADListenerImpl pmpSomDomainList = new PMPSoMADListenerImpl();
                // Unlike migrate, this runs without an isSAS check.
                DomainHandler.getInstance().removeDomainListener(pmpSomDomainList);
                PMPServiceUtil.modifyAgentSettings("reset");
                final boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
                // Non-MSP installs get logon tracking, the MDM application, the DC modules and the
                // advanced search parameters back.
                if (!isMSP) {
                    Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                    UserLogonUtil.getInstance().enableUserLogonTracking(customerID);
                    PMPServiceUtil.setMDMDMApplication(true);
                    DMApplicationHandler.setDCModulesInExtn();
                    PMPServiceUtil.showAdvSearchParams();
                }
                // The scheduler is removed only if it exists; the Boolean result is unboxed in the
                // if statement.
                final Boolean schedule = ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("PCPPromotionScheduler");
                if (schedule) {
                    ApiFactoryProvider.getSchedulerAPI().removeScheduler("PCPPromotionScheduler");
                }
                SolutionUtil.getInstance().setRemoveSDPLink(false);
                // Same metadata refresh as in migrate, so "ProductCodes" matches the product after
                // the reset.
                try {
                    final String mdParamName = "ProductCodes";
                    final String mdParamValue = EMSProductUtil.getEMSProductCode().toString();
                    final DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
                    metaDataUtil.addOrUpdateMetaDataParam(mdParamName, mdParamValue);
                } catch (final SyMException se) {
                    this.logger.log(Level.WARNING, "Sym Exception while generating meta data when domains added for patch", se);
                }
                // Same two asynchronous tasks as in migrate, queued again after the reset.
                Properties taskProps = new Properties();
                taskProps.put("operationType", 6002);
                final String taskClassName = "com.adventnet.sym.server.agent.task.AsynAgentMSICreationTask";
                HashMap taskInfo = new HashMap();
                taskInfo.put("schedulerTime", System.currentTimeMillis());
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfo, taskProps);
                final String className = SecurityFeedDownloadTask.class.getName();
                final HashMap taskInfoMap = new HashMap();
                final Properties properties = new Properties();
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, taskInfoMap, properties);

                boolean fileDownloadCheck = PatchTuesdayUtil.checkAndDownloadPatchMgmtUpdates(true);
                if (fileDownloadCheck) {
                    PatchTuesdayUtil patchTuesdayUtil = new PatchTuesdayUtil();
                    patchTuesdayUtil.updateTuesdayParamsAndRoadmaps();
                }
                // Counterpart to productMigrationHandling in migrate.
                RAPAddonUtil.getInstance().removeRAPAddonDetails();
            }
            // As in migrate, runs even when the product did not change.
            PatchUtil.getInstance().generateAgentProdutModuleJSON();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Reads PARAM_VALUE from the PatchDBDetails row whose PARAM_NAME matches paramKey. Returns
     * null when no row matches or when any exception occurs, and logs the exception as a warning.
     */
    public String getPatchDBParameter(String paramKey) {
        try {
            Column col = Column.getColumn("PatchDBDetails", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, 0, false);
            DataObject sharefolderDO = DataAccess.get("PatchDBDetails", criteria);
            if (sharefolderDO.isEmpty()) {
                return null;
            }
            // If several rows match, only the first row's value is returned.
            Row sfrow = sharefolderDO.getFirstRow("PatchDBDetails");
            String paramValue = (String) sfrow.get("PARAM_VALUE");
            return paramValue;
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while retrieving Patch DB Parameter:" + paramKey + " from DB.", ex);
        }
        return null;
    }

    /**
     * Deletes every row in SecurityManagedResource and SecurityManagedEntity, since neither delete
     * query has criteria. Resources are deleted before entities.
     */
    private void truncateAddonsAndSecurityManagedResources() {
        String methodName = "truncateAddonsAndSecurityManagedResources";
        try {
            DeleteQuery securityManagedResourceDeleteQuery = new DeleteQueryImpl("SecurityManagedResource");
            DeleteQuery securityManagedEntityDeleteQuery = new DeleteQueryImpl("SecurityManagedEntity");
            SyMUtil.getPersistence().delete(securityManagedResourceDeleteQuery);
            SyMUtil.getPersistence().delete(securityManagedEntityDeleteQuery);
        } catch (Exception exp) {
            // Only the exception message is logged, not the stack trace; the method then returns
            // normally.
            logger.log(Level.SEVERE, new StringBuilder().append("Exception occurred in Class : ").append(PMPLicenseHandler.className).append(" :: "
                    + " Method : ").append("truncateAddonsAndSecurityManagedResources").append(".  Exception is :: ").append(exp.getMessage()).toString());
        }
    }

    static {
        // Runs once at class load, so the handler names are set before StartUp can use them.
        PMPLicenseHandler.className = "PMPLicenseHandler";
        PMPLicenseHandler.onPremiseHandler = "com.me.galderel.server.service.PMPServiceHandler";
        PMPLicenseHandler.cloudHandler = "com.me.dccloud.server.service.PMPServiceHandler";
    }
}
