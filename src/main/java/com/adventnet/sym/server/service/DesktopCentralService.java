/*
 * Runs the startup and shutdown work for the service through the framework's lifecycle callbacks,
 * passing the main work to the handler from DCApiFactoryProvider. synchronousCreate initializes
 * that handler and registers the REST controller classes. synchronousStart picks the web server
 * helper class, runs the handler's synchronous initiation, and then runs a series of one-time
 * upgrade steps. Most of those steps are triggered by a marker row in the SoMParams table, or by a
 * SoM or SyM parameter, and clear the marker once their work is done, so a later start skips them.
 * The agent protection steps share the AgentProtectionSettings and AgentPostInstSettings tables,
 * so their order in synchronousStart matters.
 */
package com.adventnet.sym.server.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.scheduler.SchedulerConstants;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SoMApprovalUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.jersey.DCCoreJerseyController;
import com.me.dc.common.core.DCProvider;
import com.me.dc.common.customcolumn.core.CustomColumnCoreUtil;
import com.me.dc.common.customcolumn.reports.CRCustomColumnListenerImpl;
import com.me.dc.common.customcolumn.reports.FilterCustomColumnListenerImpl;
import com.me.dc.configuration.api.jersey.ConfigJerseyController;
import com.me.dc.credential.api.v1.controller.CredentialJerseyControllers;
import com.me.dc.customgroup.api.jersey.CGJerseyControllers;
import com.me.dc.integration.api.jersey.EmsAlertJerseyControllers;
import com.me.dc.integration.api.jersey.IntegrationJerseyControllers;
import com.me.dc.integration.mdm.mdmactions.LicenseAction;
import com.me.dc.inventory.api.jersey.InventoryJerseyController;
import com.me.dc.license.api.v1.controller.LicenseJerseyController;
import com.me.dc.securitymgmt.api.jersey.SecurityMgmtJerseyControllers;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.server.jersey.DCJerseyController;
import com.me.dc.softwaredeployment.api.jersey.SoftwareDeployJerseyController;
import com.me.dc.som.api.jersey.SoMJerseyControllers;
import com.me.dc.tools.common.api.jersey.ToolsJerseyControllers;
import com.me.dc.uac.api.v1.controller.UacJerseyControllers;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONObject;

public class DesktopCentralService extends AbstractServiceImpl
{
    /**
     * All startup steps log here, and most of them catch their own failures and log them, so a
     * failed step does not stop the next one.
     */
    private Logger logger = Logger.getLogger("DCServiceLogger");
    /**
     * Chosen by synchronousStart: the cloud name when CustomerInfoUtil reports SAS, otherwise this
     * on-premise name.
     */
    private static final String ONPREMISE_WEBSERVERUTIL_IMPL = "com.me.galderel.start.util.WebServerUtilImpl";
    private static final String CLOUD_WEBSERVERUTIL_IMPL = "com.me.dccloud.start.util.WebServerUtilImpl";

    /**
     * Method to create DesktopCentral Service
     * implemented: AbstractServiceImpl::synchronousCreate
     * @param dobj
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @return void
     */
    @Override
    public void synchronousCreate(DataObject dobj) throws ClassNotFoundException, IllegalAccessException, InstantiationException 
    {
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        logger.log(Level.INFO, "Creating DesktopCentral Service...");
        logger.log(Level.INFO, "_____________________________________________________________________________________________");

        // The handler is initialized before the controllers are registered; both happen once, when
        // the service is created.
        DCApiFactoryProvider.getDCServiceHandler().initialize();
        registerJerseyControllers();
    }

    /**
     * Nothing is released here; teardown of the handler happens in synchronousStop.
     */
    @Override
    public void synchronousDestroy() {
    }
    /**
     * Method to start DesktopCentral Service
     * implemented: AbstractServiceImpl::asynchronousStart
     * @throws Exception
     * @return void
     */
    @Override
    public void asynchronousStart() throws Exception 
    {
        // Only the handler's asynchronous start runs here; all of the upgrade steps run in
        // synchronousStart.
        DCApiFactoryProvider.getDCServiceHandler().asynchronousInitiate();
    }
    
    @Override
    public void synchronousStart() throws Exception
    {
        logger.log(Level.INFO, "Starting DesktopCentral Service...");
        
        // The web server helper class is set before the handler's synchronous initiation and
        // before every later step in this method.
        if (!CustomerInfoUtil.getInstance().isSAS()) {
            WebServerUtil.setInstanceClass(ONPREMISE_WEBSERVERUTIL_IMPL);
        }
        else {
            WebServerUtil.setInstanceClass(CLOUD_WEBSERVERUTIL_IMPL);
        }

        // The upgrade steps below run only after this call returns without throwing, because an
        // exception here leaves synchronousStart.
        DCApiFactoryProvider.getDCServiceHandler().synchronousInitiate();

        // Read from the database; a missing parameter counts the same as "false".
        String migrationFlag = SyMUtil.getSyMParameterFromDB("CONFIG_CRED_MIGRATION");
        // Any value other than a case-insensitive "false", such as "true", skips the migration.
        // This method never writes the flag itself.
        if (migrationFlag == null || migrationFlag.equalsIgnoreCase("false")) {
            // execute Config Cred migration Task
            HashMap taskInfoMap = new HashMap();
            taskInfoMap.put("taskName", "ConfigCredMigrationTask");
            Properties taskProp = new Properties();
            // Runs on the "asynchThreadPool" pool, so startup does not wait for the migration to
            // finish.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.config.task.ConfigCredentialMigrationTask", taskInfoMap, taskProp, "asynchThreadPool");
        }
        // Runs before regenerateAgentProtectionSettings. When it builds the default customer's
        // row, it also deletes the AGENT_PROT_SETTING marker, so the regeneration step then finds
        // no marker and returns early.
        populateDefaultCustomerProtectionSettings();
        regenerateAgentProtectionSettings();
        regenerateSecretKey();

        // store the approval settings associated to default customer
        associateApprovalSettingsForDefaultCustomer();
        // check for Free PPM and handle free edition managing more computers than allowed
        handleFreeLicenseWithMoreComputers();
        // Each start adds new listener objects for custom reports and for filters.
        registerCustomColumnListenerForCR();
        registerCustomColumnListenerForFilters();
        // The custom report sync task is queued only on MSP setups.
        if(CustomerInfoUtil.getInstance().isMSP()) {
            createCustomReportModificationTask();
        }
        // Runs last; it only does work while the UNMANAGED_DOMAIN_CLEANUP_PPM parameter exists.
        scheduleUnmanagedDomainTask();
    }

    /**
     * One-time check triggered by the FREE_EDITION_EXCESS_HANDLING SoM parameter. On a free
     * license that is over its limit, it sets free_edition_computer_defined to "false". The
     * trigger is deleted afterward whatever the license outcome, but an exception before the
     * delete keeps it for the next start.
     */
    void handleFreeLicenseWithMoreComputers() {
        try {
            String paramName = "FREE_EDITION_EXCESS_HANDLING";
            // A null value means the check has already run or was never requested.
            String somParam = SoMUtil.getSoMParameter(paramName);
            if (somParam == null) {
                return;
            }
            boolean isFreeLicense = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
            if (isFreeLicense) {
                boolean isLicenseResolveRequired = isLicenseResolveRequired();
                if (isLicenseResolveRequired) {
                    // reset param value
                    String symParam = SyMUtil.getSyMParameter("free_edition_computer_defined");
                    // The flag is only overwritten when it already exists; an absent flag is left
                    // absent.
                    if (symParam != null) {
                        SyMUtil.updateSyMParameter("free_edition_computer_defined", "false");
                        logger.log(Level.INFO, "Updated system param to false to force license");
                    }
                }
            }
            SoMUtil.deleteSoMParameter(paramName);
        } catch (Exception e) {
            // The exception itself is not logged, only this message.
            logger.log(Level.INFO, "Exception while handling free edition excess PPM");
        }
    }

    /**
     * Returns true when the free edition is over its limits. It counts managed computers, adds MDM
     * devices when modern management is available, and adds managed servers when a server license
     * property is present. For example, 20 computers, 4 devices and 3 servers give 27, which is
     * over 25, so it returns true. With 6 servers it returns true straight away.
     */
    private boolean isLicenseResolveRequired() {
        boolean serverPropertyPresent = LicenseProvider.getInstance().isServerPropertyPresent();
        // The same serverPropertyPresent flag decides both how computers are counted here and
        // whether servers are added below.
        int managedComputersCount = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(serverPropertyPresent);
        // include modern mgmt count if available
        boolean isModernManagementCapable = ApiFactoryProvider.getMDMDCIntegrationUtilAPI().isModernManagementCapable();
        int serverLicenseCount = 0;

        if (isModernManagementCapable) {
            JSONObject licenseDetails = SoMApiFactoryProvider.getSoMDependenciesApi().licenseListener(LicenseAction.GET_USAGE_DETAILS);
            // A null response, or one with no "managedCount", adds 0 devices.
            int managedDeviceCount = licenseDetails != null ? licenseDetails.optInt("managedCount", 0) : 0;
            managedComputersCount += managedDeviceCount;
        }

        if (serverPropertyPresent) { // handle Multiple servers license
            try {
                serverLicenseCount = SoMUtil.getInstance().getManagedServersCount(null);
                // More than 5 managed servers is enough on its own, without adding up the totals.
                if (serverLicenseCount > 5) {
                    return true;
                }
            } catch (Exception e) {
                // If the count throws, serverLicenseCount stays 0, so only computers and devices
                // are compared with 25.
                this.logger.log(Level.INFO, "Exception in get managed server count in PPM", e);
            }
        }
        // serverLicenseCount is still 0 here unless the server branch ran and returned 5 or fewer.
        managedComputersCount += serverLicenseCount;
        // The check is strictly greater, so exactly 25 is still within the limit.
        if (managedComputersCount > 25) { // allocated free edition license limit
            return true;
        }
        return false;
    }

    /**
     * Queues the one-time custom report task only while CR_SYNC_TASK_STATUS is "false". Failures
     * are logged as SEVERE and do not stop startup.
     */
    private void createCustomReportModificationTask(){
        try{
            // A true status means the sync is treated as done, or was never requested, so nothing
            // is queued.
            if(!getCustomReportModificationTaskStatus()) {
                Properties taskProps = new Properties();
                taskProps.put("taskName","CustomReportModificationTask");
                String taskClassName = "com.adventnet.sym.server.admin.task.CustomReportModificationOneTimeTask";
                HashMap taskInfoMap = new HashMap();
                taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                // Uses the "somAsynchPool" pool, with the current time as the scheduler time.
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(taskClassName, taskInfoMap, taskProps, "somAsynchPool");
            }
        }catch(Exception e){
            this.logger.log(Level.SEVERE, "Exception while creating CustomReportModificationTask", e);
        }
    }
    
    /**
     * Returns false only when the parameter equals "false", ignoring case. A missing parameter or
     * any other value gives true.
     */
    private boolean getCustomReportModificationTaskStatus() throws Exception{
        String paramName = "CR_SYNC_TASK_STATUS";
        boolean status = Boolean.TRUE;
        String somParamValue = SoMUtil.getSoMParameter(paramName);
        if(somParamValue != null && somParamValue.equalsIgnoreCase("false")){
            status = Boolean.FALSE;
        }
        return status;
    }
    /*
     * This method is to associate In-App Approval settings to default customer for Migration and Standalone
     * This method wont work on MSP and SAS
     */
    private void associateApprovalSettingsForDefaultCustomer(){
        // The instance is fetched before the MSP/SAS check, but it is used only inside it.
        SoMApprovalUtil somApprovalUtil = SoMApprovalUtil.getInstance();
        if(!CustomerInfoUtil.getInstance().isMSPorSAS()){
            Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
            // Settings are associated only when the default customer has none yet, so repeated
            // starts do not add them again.
            if(customerId != null && somApprovalUtil.getApprovalSettingsDO(customerId).isEmpty()){
                somApprovalUtil.associateApprovalSettings(customerId, "false");
                // The DNS name criteria are prefilled only on a standalone instance, after the
                // settings are associated.
                if(SyMUtil.isStandaloneInstance()){
                    somApprovalUtil.prefillDnsNameCriteria(customerId);//Preparing the masterlist of data for DNS Criteria
                }
            }
        }
    }

    private void registerCustomColumnListenerForFilters()
    {
        FilterCustomColumnListenerImpl filterCustomColumnListener = new FilterCustomColumnListenerImpl();
        CustomColumnCoreUtil.addCustomColumnListener(filterCustomColumnListener);
    }

    /**
     * Static and synchronized on the class, unlike the filter registration. Each call adds another
     * listener object.
     */
    private static synchronized void registerCustomColumnListenerForCR()
    {
        CRCustomColumnListenerImpl crCustomColumnListener = new CRCustomColumnListenerImpl();
        CustomColumnCoreUtil.addCustomColumnListener(crCustomColumnListener);
    }
  
    /**
     * Upgrade step triggered by the AGENT_PROT_SETTING marker row in SoMParams. It builds one
     * AgentProtectionSettings row for each customer from that customer's AgentPostInstSettings,
     * gives each row a new encrypted secret key, updates the global row on MSP, rewrites the
     * settings files, and only then deletes the marker. If it fails partway, the marker stays and
     * the step runs again on the next start.
     */
    private void regenerateAgentProtectionSettings()
    {
        try {
            //When agent protections settings are stored in a file
            DataObject dataObject = DataAccess.get("SoMParams", new Criteria(Column.getColumn("SoMParams", "PARAM_NAME"), "AGENT_PROT_SETTING", 0, false));
            // No marker means the settings were already moved, or there is nothing to move.
            if (dataObject.isEmpty()) {
                return;
            }

            // A null list returns early and leaves the marker in place.
            Long[] customersList = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);

            if (customersList == null) {
                return;
            }

            DataObject protectionSettingsDO = new WritableDataObject();
            // Both flags start true and are ANDed with each customer's values. The global flag
            // ends as 1 only if every customer has it set. For example, customers with
            // HIDE_UNINSTALL true and false give 0.
            boolean agentUninstallRestrictStatus = true;
            boolean agentStopRestrictStatus = true;

            // All post-install rows are read in one query and then matched to each customer in
            // memory.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AgentPostInstSettings"));
            selectQuery.addSelectColumn(Column.getColumn("AgentPostInstSettings", "*"));
            DataObject postInstDO = DataAccess.get(selectQuery);

            for (Long customerID : customersList) {
                // A customer with no post-install row gets both restrictions set to 0, and this
                // also makes the global flags false.
                Row postInstRow = postInstDO.getRow("AgentPostInstSettings", new Criteria(new Column("AgentPostInstSettings", "CUSTOMER_ID"), customerID, 0));
                //Key rotation
                // Characters for the key are taken from the current time and customer ID
                String secretKey = String.valueOf(SyMUtil.getCurrentTimeInMillis()) + customerID;
                // 16 - length of key
                secretKey = RandomStringUtils.random(16, 0, 0, false, false, secretKey.toCharArray(), new SecureRandom());
                // The key is made of 16 characters drawn at random, with repeats, from the digits
                // of the current time and the customer ID, and is then encrypted before it is
                // stored.
                secretKey = ApiFactoryProvider.getCryptoAPI().encrypt(secretKey, 9);
                boolean hideUninstall = false;
                boolean protectService = false;
                if (postInstRow != null) {
                    hideUninstall = (Boolean) postInstRow.get("HIDE_UNINSTALL");
                    protectService = (Boolean) postInstRow.get("SERVICE_PROTECT");
                }
                // These totals are used only for the MSP global update below.
                agentUninstallRestrictStatus &= hideUninstall;
                agentStopRestrictStatus &= protectService;
                // Integer columns: the booleans are stored as 1 or 0.
                Row protectionRow = new Row("AgentProtectionSettings");
                protectionRow.set("CUSTOMER_ID", customerID);
                protectionRow.set("AGENT_UNINSTALL_RESTRICT", hideUninstall ? 1 : 0);
                protectionRow.set("AGENT_STOP_RESTRICT", protectService ? 1 : 0);
                protectionRow.set("SECRET_KEY", secretKey);
                protectionSettingsDO.addRow(protectionRow);
            }
            // All customers' rows are added in one call after the loop.
            DataAccess.add(protectionSettingsDO);
            // Update global settings row
            if(CustomerInfoUtil.getInstance().isMSP()) {
                // No criteria is set, so every GlobalAgentProtectionSettings row is updated.
                UpdateQuery updateQuery = new UpdateQueryImpl("GlobalAgentProtectionSettings");
                updateQuery.setUpdateColumn("AGENT_UNINSTALL_RESTRICT", agentUninstallRestrictStatus ? 1 : 0);
                updateQuery.setUpdateColumn("AGENT_STOP_RESTRICT", agentStopRestrictStatus ? 1 : 0);
                DataAccess.update(updateQuery);
            }
            // regenerate setting file
            for (Long customerID : customersList) {
                // Called once for each customer, with a single-customer list each time.
                AgentSettingsUtil.regenerateAgentProtectionSettings(Collections.singletonList(customerID), true, true, true);
            }
            // Deleted only after the add, the update and every file rewrite have finished without
            // throwing.
            DataAccess.delete("SoMParams", new Criteria(Column.getColumn("SoMParams", "PARAM_NAME"), "AGENT_PROT_SETTING", 0, false));
        } catch (DataAccessException | SyMException ex) {
            // Exceptions of these two types are logged without their details. Any other exception
            // type leaves this method.
            this.logger.log(Level.WARNING, "Caught exception while regenerating agent protection setting files, method :: regenerateAgetProtectionSettings()");
        }
    }

    /**
     * Creates the default customer's AgentProtectionSettings row if it is missing (non-MSP,
     * non-SAS only). If the AGENT_PROT_SETTING marker exists, the restriction flags are copied
     * from AgentPostInstSettings and the marker is consumed; otherwise both flags are 0. The row
     * gets a new encrypted key, and the settings file is rewritten.
     */
    private void populateDefaultCustomerProtectionSettings() {
        if (!CustomerInfoUtil.getInstance().isMSPorSAS()) {
            try {
                Long customerID = CustomerInfoUtil.getInstance().getDefaultCustomer();
                // An existing row means the work was already done, so nothing changes.
                DataObject protectionSettingsDO = SyMUtil.getPersistence().get("AgentProtectionSettings", new Criteria(Column.getColumn("AgentProtectionSettings", "CUSTOMER_ID"), customerID, 0));
                if (protectionSettingsDO.isEmpty()) {
                    boolean agentUninstallRestrict = false;
                    boolean agentStopRestrict = false;
                    Row row = new Row("AgentProtectionSettings");
                    row.set("CUSTOMER_ID", customerID);
                    // The marker is checked only once the row has been found missing. The flag
                    // values are then taken from the post-install settings.
                    DataObject somParamsDO = DataAccess.get("SoMParams", new Criteria(Column.getColumn("SoMParams", "PARAM_NAME"), "AGENT_PROT_SETTING", 0, false));
                    if (!somParamsDO.isEmpty()) {
                        DataObject postInstDO = DataAccess.get("AgentPostInstSettings", new Criteria(Column.getColumn("AgentPostInstSettings", "CUSTOMER_ID"), customerID, 0,false));
                        Row postInstRow = postInstDO.getRow("AgentPostInstSettings", new Criteria(new Column("AgentPostInstSettings", "CUSTOMER_ID"), customerID, 0));
                        if (postInstRow != null) {
                            agentUninstallRestrict = (Boolean) postInstRow.get("HIDE_UNINSTALL");
                            agentStopRestrict = (Boolean) postInstRow.get("SERVICE_PROTECT");
                        }
                        // Deleted before the new row is added. If the add fails, the marker is
                        // already gone and regenerateAgentProtectionSettings will not redo this
                        // customer.
                        DataAccess.delete("SoMParams", new Criteria(Column.getColumn("SoMParams", "PARAM_NAME"), "AGENT_PROT_SETTING", 0, false));
                    }
                    // With no marker or no post-install row, both restrictions are stored as 0.
                    row.set("AGENT_UNINSTALL_RESTRICT", agentUninstallRestrict ? 1 : 0);
                    row.set("AGENT_STOP_RESTRICT", agentStopRestrict ? 1 : 0);
                    //Key rotation
                    // Characters for the key are taken from the current time and customer ID
                    String key = String.valueOf(SyMUtil.getCurrentTimeInMillis()) + customerID;
                    //16- length of key
                    key = RandomStringUtils.random(16, 0, 0, false, false, key.toCharArray(), new SecureRandom());
                    // Built the same way as in regenerateAgentProtectionSettings: 16 random
                    // characters from the time and customer ID digits, then encrypted.
                    key = ApiFactoryProvider.getCryptoAPI().encrypt(key, 9);
                    row.set("SECRET_KEY", key);
                    protectionSettingsDO.addRow(row);
                    // Added to the same DataObject the lookup returned, which was empty.
                    DataAccess.add(protectionSettingsDO);
                    // The settings file is rewritten only after the row is stored.
                    AgentSettingsUtil.regenerateAgentProtectionSettings(Collections.singletonList(customerID), true, true, true);
                }
            } catch (DataAccessException ex) {
                this.logger.log(Level.WARNING, "Caught exception while adding default customer for agent security setting method :: populateDefaultCustomer()");
            }
        }
    }

    /**
     * Upgrade step triggered by the SECRET_KEY_REGENERATION marker, for the default customer on
     * non-MSP, non-SAS setups. It makes a new key only when the stored key is an empty string. The
     * marker is deleted in both branches, but it stays if an exception happens first.
     */
    private void regenerateSecretKey() {
        try {
            if (CustomerInfoUtil.getInstance().isMSPorSAS()) {
                return;
            }
            Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
            // No marker means nothing to do, and the stored key is not read.
            DataObject dataObject = DataAccess.get("SoMParams", new Criteria(Column.getColumn("SoMParams", "PARAM_NAME"), "SECRET_KEY_REGENERATION", 0, false));
            if (dataObject.isEmpty()) {
                return;
            }
            // The key is read through the uninstall OTP parameters, not straight from the table.
            HashMap agentParams = AgentSettingsUtil.getUninstallOTPParams(customerId);
            // Only an empty key is replaced; a key that is already set is kept and only the marker
            // is removed.
            if ( agentParams.get("SECRET_KEY").equals("")) {
                //Characters for the key are taken from the current time and customer ID
                String secretKey=String.valueOf(SyMUtil.getCurrentTimeInMillis())+customerId;
                //16- length of key
                secretKey= RandomStringUtils.random(16, 0, 0, false, false, secretKey.toCharArray(), new SecureRandom());
                // The same 16-character, encrypted key as in the other protection steps.
                secretKey=ApiFactoryProvider.getCryptoAPI().encrypt(secretKey, 9);
                // Only the default customer's row is updated; no new row is added if none exists.
                UpdateQuery updateQuery = new UpdateQueryImpl("AgentProtectionSettings");
                Criteria criteria = new Criteria(Column.getColumn("AgentProtectionSettings", "CUSTOMER_ID"), customerId,0);
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("SECRET_KEY", secretKey);
                SyMUtil.getPersistence().update(updateQuery);
                // The file is rewritten before the marker is deleted, so a failure here keeps the
                // marker.
                AgentSettingsUtil.regenerateAgentProtectionSettings(Collections.singletonList(customerId), true, true, true);
                DataAccess.delete("SoMParams", new Criteria(Column.getColumn("SoMParams", "PARAM_NAME"), "SECRET_KEY_REGENERATION", 0, false));
            } else {
                // The key is already set, so the marker is cleared without regeneration.
                DataAccess.delete("SoMParams", new Criteria(Column.getColumn("SoMParams", "PARAM_NAME"), "SECRET_KEY_REGENERATION", 0, false));
            }
        }
        catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception in regenerating Secret Key : ", ex);
        }
    }

    /**
     * Method to stop DesktopCentral Service
     * implemented: AbstractServiceImpl::synchronousStop
     * @throws Exception
     * @return void
     */
    @Override
    public void synchronousStop() throws Exception 
    {
        // All shutdown work is done by the handler; synchronousDestroy does nothing.
        DCApiFactoryProvider.getDCServiceHandler().destroy();
    }
    
    /**
     * Adds controller supplier methods to JerseyControllerLoader, grouped by provider key. Most go
     * under DCProvider.DCAPI, one goes under the framework EMSAPI provider, and three go under the
     * key each controller class returns from getProvider().
     */
    private void registerJerseyControllers() {
    	JerseyControllerLoader instance = JerseyControllerLoader.getInstance();
		instance.addControllerClasses(DCProvider.DCAPI, DCJerseyController::dcCoreAPIJerseyControllers);
        instance.addControllerClasses(DCProvider.DCAPI, DCJerseyController::dcReportsAPIJerseyControllers);
        // Two supplier methods are registered under one call and one provider key.
        instance.addControllerClasses(DCProvider.DCAPI, SoMJerseyControllers::somJerseyControllers, CGJerseyControllers::cgJerseyControllers);
        instance.addControllerClasses(DCProvider.DCAPI, IntegrationJerseyControllers::integrationJerseyControllers);
		instance.addControllerClasses(JerseyControllerLoader.FWProvider.EMSAPI, EmsAlertJerseyControllers::emsAlertJerseyControllers);
		// The provider key comes from the controller class itself, not from a constant.
		instance.addControllerClasses(CredentialJerseyControllers.getProvider(), CredentialJerseyControllers::getJerseyControllers);
		instance.addControllerClasses(UacJerseyControllers.getProvider(), UacJerseyControllers::getJerseyControllers);
        instance.addControllerClasses(LicenseJerseyController.getProvider(), LicenseJerseyController::getJerseyControllers);
        instance.addControllerClasses(DCProvider.DCAPI, SecurityMgmtJerseyControllers::getSecurityMgmtJerseyControllers);
        instance.addControllerClasses(DCProvider.DCAPI, ConfigJerseyController::configJerseyController);
        instance.addControllerClasses(DCProvider.DCAPI, SoftwareDeployJerseyController::softwareDeployJerseyController);
        instance.addControllerClasses(DCProvider.DCAPI, InventoryJerseyController::inventoryJerseyController);
        instance.addControllerClasses(DCProvider.DCAPI, ToolsJerseyControllers::toolsJerseyControllers);
        instance.addControllerClasses(DCProvider.DCAPI, DCJerseyController::customFieldAPIJerseyControllers);
        instance.addControllerClasses(DCProvider.DCAPI, DCCoreJerseyController::dcCoreJerseyControllers);
    }

    /**
     * One-time step triggered by the UNMANAGED_DOMAIN_CLEANUP_PPM SoM parameter. For each customer
     * it finds that customer's "meta-data.xml" rows in MasterRepository whose name matches none of
     * the customer's managed domain resources, and schedules a cleanup for each. The parameter is
     * deleted only when every customer's query succeeds.
     */
    private void scheduleUnmanagedDomainTask(){
        String paramName = "UNMANAGED_DOMAIN_CLEANUP_PPM";
        String somParam = SoMUtil.getSoMParameter(paramName);
        if (somParam == null) {
            return;
        }
        // A null result, meaning no customer rows or a failed read, returns and keeps the
        // parameter, so the step runs again on the next start.
        Long[] customerIds = getCustomerIdsFromDB();
        if(customerIds == null){
            return;
        }

        // Only a query failure clears this flag. Failures inside scheduleTask are caught there, so
        // they never clear it.
        boolean allCustomersProcessed = true;
        for(Long customerID: customerIds){
            // A new query is built for each customer because the customer ID is used both inside
            // the subquery and in the outer criteria.
            SelectQuery masterRepoQuery = new SelectQueryImpl(new Table("MasterRepository"));
            Column repositoryName = Column.getColumn("MasterRepository", "REPOSITORY_NAME");

            SelectQuery managedDomainsSelectQuery = new SelectQueryImpl(new Table("Resource"));
            Column name = Column.getColumn("SUB_QUERY","NAME");
            // Joins a repository row to the subquery row whose NAME equals REPOSITORY_NAME.
            Criteria subQueryCri = new Criteria(repositoryName,name, 0);
            Join managedDomainJoin = new Join("Resource","ManagedDomain", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            managedDomainsSelectQuery.addJoin(managedDomainJoin);
            managedDomainsSelectQuery.addSelectColumn(Column.getColumn("Resource","NAME"));
            Criteria customerIdCriteria = new Criteria(new Column("Resource", "CUSTOMER_ID"),customerID,0);
            managedDomainsSelectQuery.setCriteria(customerIdCriteria);
            DerivedTable derivedTable = new DerivedTable("SUB_QUERY",managedDomainsSelectQuery);
            // A left join keeps repository rows that have no matching managed domain; their
            // SUB_QUERY.NAME is null.
            Join subQueryJoin = new Join(new Table("MasterRepository"),derivedTable, subQueryCri,Join.LEFT_JOIN);
            masterRepoQuery.addJoin(subQueryJoin);

            masterRepoQuery.addSelectColumn(Column.getColumn("MasterRepository","REPOSITORY_ID"));
            masterRepoQuery.addSelectColumn(repositoryName);
            Column repoFileNameCriteria = Column.getColumn("MasterRepository","REPOSITORY_FILE_NAME");
            masterRepoQuery.addSelectColumn(repoFileNameCriteria);
            masterRepoQuery.addSelectColumn(Column.getColumn("MasterRepository","REPOSITORY_FILE_PATH"));
            masterRepoQuery.addSelectColumn(Column.getColumn("MasterRepository","REPOSITORY_MODIFIED_TIME"));
            masterRepoQuery.addSelectColumn(Column.getColumn("MasterRepository","CUSTOMER_ID"));
            // The file name must be "meta-data.xml", the joined NAME must be null, and the row
            // must belong to this customer.
            Criteria excludeAvailableDomainsCriteria = new Criteria(repoFileNameCriteria,"meta-data.xml", 0).and(new Criteria(name,null,0));
            excludeAvailableDomainsCriteria = excludeAvailableDomainsCriteria.and(new Criteria(Column.getColumn("MasterRepository","CUSTOMER_ID"),customerID,0));
            masterRepoQuery.setCriteria(excludeAvailableDomainsCriteria);
            try{
                DataObject dataObject = DataAccess.get(masterRepoQuery);
                Iterator iterator = dataObject.getRows("MasterRepository");
                // The default is 90 days, used when UNMANAGED_DOMAIN_CLEANUP_DAYS is missing or
                // empty.
                Long cleanupDays = 90L;
                // Read again for each customer, inside the loop.
                String cleanupDaysStr = SoMCoreUtil.getSoMParameter("UNMANAGED_DOMAIN_CLEANUP_DAYS");
                if(cleanupDaysStr != null && !cleanupDaysStr.isEmpty()){
                    cleanupDays = Long.parseLong(cleanupDaysStr);
                }
                // Each matching repository row gets its own one-time scheduler.
                while(iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    Long customerId = (Long) row.get("CUSTOMER_ID");
                    String domainName =(String) row.get("REPOSITORY_NAME");
                    scheduleTask(customerId,domainName,cleanupDays);
                }
            }catch(DataAccessException e){
                // The remaining customers are still processed, but the parameter will be kept.
                allCustomersProcessed = false;
                logger.log(Level.INFO,"Exception in unmanaged domain cleanup ppm",e);
            }
        }
        // Deleted only after every customer has been processed without a query failure; otherwise
        // the parameter is kept and scheduling is tried again on the next start.
        if(allCustomersProcessed){
            SoMUtil.deleteSoMParameter(paramName);
        }
    }

    /**
     * Creates and enables a one-time scheduler that runs UnmanagedDomainCleanupTask cleanupDays
     * from now. Exceptions are only logged, so one failed domain does not stop the others.
     */
    void scheduleTask(Long customerID,String domainName,Long cleanupDays){
        try{
            // cleanupDays is a Long, so the product is computed in long arithmetic. For example,
            // 90 days gives 7,776,000,000 ms, which is too large for an int.
            String dateTime = DateTimeUtil.longdateToString(System.currentTimeMillis()+cleanupDays * 24 * 60 * 60 * 1000 , "MM/dd/yyyy HH:mm:ss");
            // The pattern has a single space between the date and the time, so index 0 is
            // "MM/dd/yyyy" and index 1 is "HH:mm:ss".
            String result[] = dateTime.split(" ");
            String scheduledDate = result[0];
            String scheduledTime = result[1];
            // The name includes the customer ID and the domain name; the same name is used below
            // to enable the scheduler.
            String schedulerName = "UnmanagedDomainCleanupScheduler_" + customerID+"_"+domainName;
            String description = "unmanaged domain cleanup for customer ID "+ customerID;
            HashMap schedulerProps = new HashMap();
            schedulerProps.put("workEngineId", "DesktopCentral");
            schedulerProps.put("operationType", String.valueOf(95100));
            schedulerProps.put("workflowName", "UnmanagedDomainCleanupTask_" + domainName);
            schedulerProps.put("schedulerName", schedulerName);
            schedulerProps.put("taskName", "UnmanagedDomainCleanupTask_" + domainName);
            schedulerProps.put("className", "com.adventnet.sym.server.admin.task.UnmanagedDomainCleanupTask");
            schedulerProps.put("description", description);
            // A one-time schedule, with its date and time taken from the string computed above.
            schedulerProps.put("schType", "Once");
            schedulerProps.put("time", scheduledTime);
            schedulerProps.put("date", scheduledDate);
            schedulerProps.put("customerID",customerID);
            schedulerProps.put("skip_missed_schedule", "false");
            // The scheduler is created first and then enabled by its name.
            ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, schedulerName);
            logger.log(Level.INFO,"Scheduled : Unmanaged domain cleanup task, Customer ID: {0} , schedulerProps : {1} during PPM", new Object[]{customerID,schedulerProps});
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception in UnmanagedDomainCleanupListener - on domainsDeleted",e);
        }
    }
    /**
     * Returns the customer IDs of CustomerInfo rows whose SCOPE is 1. It returns null, not an
     * empty array, when there are no rows or the read fails.
     */
    private Long[] getCustomerIdsFromDB(){
        Long customerIds[] = null;
        // Used only as a prefix in the log message.
        String sourceMethod = "CustomerInfoUtilFW::getCustomerIdsFromDB";
        try {
            Criteria scopeCriteria = new Criteria(new Column("CustomerInfo", "SCOPE"), 1, 0);
            DataObject cmInfoDO = DataAccess.get("CustomerInfo", scopeCriteria);
            // The array is sized from the row count, so each row fills one slot in the order it is
            // read.
            if (!cmInfoDO.isEmpty()) {
                int size = cmInfoDO.size("CustomerInfo");
                customerIds = new Long[size];
                Iterator cmInfoRows = cmInfoDO.getRows("CustomerInfo");
                int count = 0;
                while (cmInfoRows.hasNext()) {
                    Row cmInfoRow = (Row) cmInfoRows.next();
                    customerIds[count] = (Long) cmInfoRow.get("CUSTOMER_ID");
                    count++;
                }
            }
        }
        catch (DataAccessException ex) {
            logger.log(Level.WARNING, sourceMethod + "--> Exception while getting customer info list", ex);
        }
        // Callers must check for null; scheduleUnmanagedDomainTask returns early on null.
        return customerIds;
    }
}
