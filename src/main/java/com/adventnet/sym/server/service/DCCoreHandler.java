/*
 * Registers this product's listeners with the framework's event registries at startup and runs the
 * per-organisation startup tasks. handleSystem calls a fixed series of private register methods.
 * Each one creates a listener and adds it to a singleton registry such as SoMHandler,
 * CustomGroupUtil, CustomerHandler, UserListenerHandler, LicenseListenerHandler,
 * CredentialListenerHandler or ADTreeSyncHandler, and many are gated by CustomerInfoUtil edition
 * checks (isSAS, isMSP, isMSPorSAS, isRAP, isDC). handleOrg fills MDM enrollment settings, calls
 * the two abstract hooks a subclass supplies, and queues asynchronous scheduler tasks.
 * asynchronousInitiate creates default summary scopes and refreshes inventory and agent data;
 * apart from a logger, the class keeps no state of its own.
 */
package com.adventnet.sym.server.service;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.activedir.ADListener;
import com.adventnet.sym.server.activedir.ADListenerForSoM;
import com.adventnet.sym.server.activedir.ADListenerImpl;
import com.adventnet.sym.server.activedir.SoMListenerForAD;
import com.adventnet.sym.server.activedir.connect.ADConnectorHandler;
import com.adventnet.sym.server.admin.ComputerCustomFieldListenerImpl;
import com.adventnet.sym.server.admin.CriteriaCustomGroupUtil;
import com.adventnet.sym.server.admin.CustomGroupFactory;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.CustomerCustomFieldListenerImpl;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.GeneralCustomerListenerImpl;
import com.adventnet.sym.server.admin.MessageSoMListener;
import com.adventnet.sym.server.admin.RBCASoMListener;
import com.adventnet.sym.server.admin.SoMAdSyncListener;
import com.adventnet.sym.server.admin.SoMApprovalCredentialListener;
import com.adventnet.sym.server.admin.SoMApprovalListener;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.admin.SoMListener;
import com.adventnet.sym.server.admin.SoMMgrListenerImpl;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.UnmanagedDomainCleanupListener;
import com.adventnet.sym.server.admin.integration.SDPMSPCustomerListenerImpl;
import com.adventnet.sym.server.admin.integration.SDPMSPROListenerImpl;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.common.DCUserListenerImpl;
import com.adventnet.sym.server.common.ServerUserListenerImpl;
import com.adventnet.sym.server.component.AgentDSNginxComponentsUpgrade;
import com.adventnet.sym.server.config.ConfigCustomGroupListenerImpl;
import com.adventnet.sym.server.config.ConfigCustomerListenerImpl;
import com.adventnet.sym.server.config.ConfigUserListenerImpl;
import com.adventnet.sym.server.crawler.DBSyncHandler;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventListener;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.distributionserver.BranchDSListenerHandler;
import com.adventnet.sym.server.distributionserver.SoMListenerForDS;
import com.adventnet.sym.server.inventory.InvCustomGroupListenerImpl;
import com.adventnet.sym.server.inventory.InvOnDemandScanListener;
import com.adventnet.sym.server.inventory.InvSoMListenerImpl;
import com.adventnet.sym.server.inventory.InvUserListenerImpl;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.server.inventory.InventoryCustomerListenerImpl;
import com.adventnet.sym.server.ldap.ADTreeDeleteHandler;
import com.adventnet.sym.server.ldap.ADTreeDeleteListener;
import com.adventnet.sym.server.ldap.ADTreeSyncHandler;
import com.adventnet.sym.server.ldap.ADTreeSyncListener;
import com.adventnet.sym.server.mobileapp.MobileAppUserListenerImpl;
import com.adventnet.sym.server.patch.data.CGListernerForPatchImpl;
import com.adventnet.sym.server.report.ReportUserListenerImpl;
import com.adventnet.sym.server.report.SoMListenerForADReport;
import com.adventnet.sym.server.resource.ResourceDataPopulator;
import com.adventnet.sym.server.sdp.HelpDeskRequestInterface;
import com.adventnet.sym.server.swpackage.SWUserListenerImpl;
import com.adventnet.sym.server.swpackage.SoftwareMeteringListenerImpl;
import com.adventnet.sym.server.swpackage.SwPackageSoMListenerImpl;
import com.adventnet.sym.server.swpackage.SwPublishPkgCustomGroupListenerImpl;
import com.adventnet.sym.server.tools.RemoteShutdownCustomGPListnerImpl;
import com.adventnet.sym.server.tools.SoMListenerForToolsLog;
import com.adventnet.sym.server.tools.ToolsCustomerListenerImpl;
import com.adventnet.sym.server.tools.ToolsUserListenerImpl;
import com.adventnet.sym.server.tools.WakeOnLanStatusListener;
import com.adventnet.sym.server.tools.rds.RDSConnectionListener;
import com.adventnet.sym.server.tools.rds.RDSUserRefreshListener;
import com.adventnet.sym.server.tools.util.RAPSoMListenerImpl;
import com.adventnet.sym.server.usb.SoMListenerForUSBReport;
import com.adventnet.sym.server.userlogon.SoMListenerForULT;
import com.adventnet.sym.server.userlogon.UserLogonUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.som.TargetADChangeListenerImpl;
import com.adventnet.sym.webclient.reports.ReportBIQueryUtilDCImpl;
import com.me.dc.configuration.listener.ConfigLicenseListenerImpl;
import com.me.dc.configuration.listener.ConfigSOMListenerImpl;
import com.me.dc.customgroup.core.CustomGroupCoreUtil;
import com.me.dc.customgroup.core.CustomGroupSoMListener;
import com.me.dc.customgroup.core.CustomGroupUserListenerImpl;
import com.me.dc.integration.core.connectwise.listener.CWManageCustomerListenerImpl;
import com.me.dc.integration.core.handler.AssetHandlerInterface;
import com.me.dc.integration.core.listener.IntegratedSoMListener;
import com.me.dc.integration.factory.IntegratedAssetHandler;
import com.me.dc.integration.factory.IntegratedTicketHandler;
import com.me.dc.integration.mdm.SoMListenerForModernMgmt;
import com.me.dc.integration.mdm.UEMCGListernerImpl;
import com.me.dc.integration.mdm.UEMLicenseListener;
import com.me.dc.integration.mdm.UEMUserListernerImpl;
import com.me.dc.integration.osd.listeners.OSDSoMListenerImpl;
import com.me.dc.msp.core.billing.BillingCustomerListenerImpl;
import com.me.dc.msp.core.billing.BillingSoMListenerImpl;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.softwaredeployment.listener.SDLicenceListenerImpl;
import com.me.dc.som.core.SoMOnboardUtil;
import com.me.dc.som.core.remoteoffice.RemoteOfficeListenerUtil;
import com.me.dc.som.listeners.SoMLicenseListenerImpl;
import com.me.dc.som.listeners.SoMRemoteOfficeListenerImpl;
import com.me.dc.summaryscope.DCSummaryScopeUtil;
import com.me.dc.summaryscope.SummaryScopeROListenerImpl;
import com.me.dc.summaryscope.SummaryScopeSoMListenerImpl;
import com.me.dc.uac.core.aduserprovision.scope.ComputerScopeImpl;
import com.me.dc.uac.core.aduserprovision.scope.DeviceScopeImpl;
import com.me.dc.uac.core.aduserprovision.scope.MspCustomerScopeImpl;
import com.me.dc.uac.core.aduserprovision.scope.NetworkDeviceScopeImpl;
import com.me.dc.uac.listener.RoleMgmtLicenseListenerImpl;
import com.me.devicemanagement.framework.server.admin.CredentialListenerHandler;
import com.me.devicemanagement.framework.server.admin.MSPCustomerListenerImpl;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.authorization.RoleListenerHandler;
import com.me.devicemanagement.framework.server.common.MSPUserListenerImpl;
import com.me.devicemanagement.framework.server.components.ComponentUpgrade;
import com.me.devicemanagement.framework.server.customer.CustomerAsyncListener;
import com.me.devicemanagement.framework.server.customer.CustomerHandler;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.devicemanagement.framework.server.customer.CustomerSummaryScopeListenerImpl;
import com.me.devicemanagement.framework.server.customer.IntegratedProductCustomerListener;
import com.me.devicemanagement.framework.server.customer.IntegratedProductROListener;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupDetails;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.integration.IntegrationReportListener;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.OnelineLoggerRoleListener;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.OnelineLoggerUserListenerImpl;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.ems.framework.summaryscope.listenerimpl.SummaryScopeCGListenerImpl;
import com.me.ems.framework.summaryscope.listenerimpl.SummaryScopeCustomerListenerImpl;
import com.me.ems.framework.summaryscope.listenerimpl.SummaryScopeUserListenerImpl;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;
import com.me.ems.framework.uac.aduserprovision.scope.ScopeFactoryProvider;
import com.me.emsalerts.common.listener.AlertsCustomerListenerImpl;
import com.me.emsalerts.common.listener.AlertsUserListenerImpl;
import com.me.emsalerts.notifications.core.PreferenceUserListenerImpl;
import com.me.uems.patch_mgmt.common.listeners.CredentialListenerForPatchImpl;
import com.me.uems.patch_mgmt.listener.PatchADSyncListenerImpl;
import com.me.uems.patch_mgmt.listener.PatchCustomerAsyncListnerImpl;
import com.me.uems.patch_mgmt.listener.PatchCustomerListenerImpl;
import com.me.uems.patch_mgmt.listener.PatchLicenseListenerImpl;
import com.me.uems.patch_mgmt.listener.PatchScanOnDemandListener;
import com.me.uems.patch_mgmt.listener.PatchSoMListenerImpl;
import com.me.uems.patch_mgmt.listener.PatchSummaryScopeListener;
import com.me.uems.patch_mgmt.listener.PatchUserListenerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract because handleOrg depends on updateDCServerInfo and addOrUpdateChecksum, which a
 * concrete subclass must implement. Static synchronized register methods lock the class object,
 * while the public synchronized instance methods lock the handler instance, so the two groups do
 * not exclude each other.
 */
public abstract class DCCoreHandler implements ServiceHandlerAPI {
    /**
     * Shared by the static and instance methods; every failure that is caught here is reported
     * through it instead of being rethrown.
     */
    private static Logger logger = Logger.getLogger(DCCoreHandler.class.getName());
    
    /**
     * Nothing here catches exceptions, so a throw from any register call stops the rest of the
     * sequence. For example, if the asset handler cast fails, the ticket handlers, the component
     * listener and the report BI listener are never registered. Listeners going into the same
     * registry are added in the order of these calls.
     */
    public void handleSystem() {
        registerSoMListenerForULT();
        registerInvSoMListenerImpl();
        registerInvCGListenerImpl();
        registerConfigCGListenerImpl(); // Configuration handler related changes
        registerRemoteShutdownCustomGPListener(); // Remote shutdown handler related changes
        registerPatchCustomGPListener();
        registerSwPublishPkgCustomGPListener();
        registerSwPkgSoMListenerImpl();
        registerConfigSoMListenerImpl();
        // For the SAS edition the UEM license listener is skipped; registerLicenseListenerImpl
        // applies the same check to the OSD license listener.
        if(!CustomerInfoUtil.isSAS()){
            registerUEMLicenseListenerImpl();
        }
        registerUEMCGListener();
        registerMDMModernMgmtListenerImpl();
        registerSoMListenerForADReport();
        registerSoMListenerForDS();
        registerSoMListenerForRBCA();
        // Three AD-related registrations run back to back. One is a SoM listener on SoMHandler,
        // and two are ADListener instances added to ResourceDataPopulator for tracking AD changes.
        registerSoMListernerForAD();
        registerADListenerForADChangesTracking();
        registerSoMListernerForADChangesTracking();
        registerSoMMgrListener();
        registerCustomGPSomListener();
        registerCRSChangeListener();
        registerToolsLogSoMListener();
        // This call and the customer, billing and define-target calls below register nothing
        // unless the edition is MSP or SAS.
        registerDCCustomerListener();
        registerADSyncListenerForDefineTarget();
        registerADSyncDeleteListener();
        registerPatchADSyncListenerImpl();
        registerMessageSoMListerner();
        registerCustomerListenerForConfig();
        registerBillingCustomerListener();
        registerIntegratedProductCustomerListener();
        registerIntegratedProductRoListener();
        registerMessageSoMListerner();
        registerBillingSomListener();
        registerSoMListenerForADSync();
        registerSoMListenerForApproval();
        registerSoMCredentialListenerForApproval();
        registerUnmanagedDomainCleanupListener();
        registerSoMListenerForUSBReport();
        registerPatchUserListenerImpl();
        registerPatchSoMListenerImpl();
        registerPatchSummaryScopeListenerImpl();
        registerOSDSoMListenerImpl();
        registerRAPSOMListenerImpl();
        registerInventoryUserListenerImpl();
        registerToolsUserListenerImpl();
        registerDCUserListenerImpl();
        registerMobileAppUserListenerImpl();
        registerReportUserListenerImpl();
        registerConfigUserListenerImpl();
        registerServerUserListenerImpl();
        registerServerUserListenerImpl();
        registerSWUserListenerImpl();
        registerCustomGroupListenerImpl();
        registerLicenseListenerImpl();
        registerBranchListenerImpl();
        registerAlertsListenerImpl();
        registerCredentialListenerImpl();
        registerSummaryScopeListeners();
        registerMSPUserListenerImpl();
        registerMSPCustomerListenerImpl();
        registerOneLineLoggerListenerImpl();
        registerCustomerCustomFieldListener();
        registerComputerCustomFieldListener();
        alertNotificationPreferenceListenerImpl();
        registerAdSecurityGroupListener();
        registerLicenseListenerForSoM();
        registerRemoteOfficeListenerForSoM();
        registerLicenseListeners();
        // Start of Other Integration Related Modules
        registerIntegratedSoMListener();
        registerAssetHandlers();
        registerTicketHandlers();
        registerReportBIQueryUtil();
    }
    
    private void registerIntegratedSoMListener()
    {
        IntegratedSoMListener integratedSoMListener=new IntegratedSoMListener();
        SoMHandler.getInstance().addSoMListener(integratedSoMListener);
    }
    
    private void registerAssetHandlers()
    {
        // Add AssetHandlers Below
        // Currently, Connectwise is the only Asset handler
    	AssetHandlerInterface cwManageAssetHandler = (AssetHandlerInterface)ApiFactoryProvider.getImplClassInstance("CW_MANAGE_ASSET_HANDLER_CLASS"); //No I18N
        IntegratedAssetHandler.getInstance().registerAssetHandler(cwManageAssetHandler);
    }
    
    /** The select queries of this product's report BI tables (product code DC), which ReportBIQueryUtil.getSelectQuery looks up. */
    private void registerReportBIQueryUtil()
    {
        IntegrationReportListener.getInstance().addIntegrationReportListeners(ReportBIQueryUtilDCImpl.getInstance());
    }

    private void registerTicketHandlers()
    {
        // Add Ticket Handlers Below
    	HelpDeskRequestInterface cwManageTicketHandler = (HelpDeskRequestInterface)ApiFactoryProvider.getImplClassInstance("CW_MANAGE_TICKET_HANDLER_CLASS"); //No I18N
        // The ticket handler is registered through a static method, unlike the asset handler,
        // which goes through the IntegratedAssetHandler singleton.
        IntegratedTicketHandler.registerTicketHandler(cwManageTicketHandler);
        // Registering the component listener here means it happens only after the ticket handler
        // registration has succeeded, and it takes effect only for SAS.
        registerComponentListener();
    }
    
    private void registerOSDSoMListenerImpl(){
        OSDSoMListenerImpl osdSoMListener = new OSDSoMListenerImpl();
        SoMHandler.getInstance().addSoMListener(osdSoMListener);
    }
    
    private void registerPatchSummaryScopeListenerImpl(){
        // This goes into the same SummaryScopeUtil registry that registerScopeCustomerListenerImpl
        // later uses for CustomerSummaryScopeListenerImpl; unlike that one, it is registered in
        // every edition.
        PatchSummaryScopeListener scopeListener = new PatchSummaryScopeListener();
        SummaryScopeUtil.getInstance().addSummaryScopeListener(scopeListener);
    }
    
    /**
     * Both populate calls use the customer id that CustomerInfoUtil reports at call time, with the
     * Mac notification window settings written before the MDM enrollment settings. The method is
     * public, so it can be run outside handleOrg as well.
     */
    public void addMDMEnrollmentSettingsDetails(){
        SoMOnboardUtil.getInstance().populateMacNotificationWindowSettings(CustomerInfoUtil.getInstance().getCustomerId());
        SoMOnboardUtil.getInstance().populateMDMEnrollmentSettings(CustomerInfoUtil.getInstance().getCustomerId());
    }
    
    /**
     * The order is enrollment settings, then the checksum hook, then the server info hook, then
     * the agent install status check, then the user logon scheduler. After that come the non-SAS
     * group listeners and startup task, the slot allocation task, and the Mac unique id step. An
     * exception from the steps before the scheduler call is not caught here.
     */
    public void handleOrg() {
        addMDMEnrollmentSettingsDetails();
        addOrUpdateChecksum();
        updateDCServerInfo();
        checkAndTriggerAgentInstallStatus();
        UserLogonUtil.getInstance().enableUserLogonScheduler();
        if(!CustomerInfoUtil.isSAS()){
            registerGroupEventListeners();
            checkAndTriggerServerStartUpHandler();
        }
        // Adding task to update available slot count
        HashMap taskInfoMap = new HashMap();
        taskInfoMap.put("taskName", "AgentSlotAllocationHandler"); //No I18N
        taskInfoMap.put("schedulerTime", System.currentTimeMillis()); //No I18N
        
        Properties taskProp = new Properties();
        
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.agent.slot.AgentSlotAllocationHandler", taskInfoMap, taskProp, "somAsynchPool"); // No I18N
			
        // Mac unique ids are enabled only on an instance that is neither a probe nor a summary
        // server; failures inside are logged, not thrown.
        if(!SyMUtil.isProbeInstance() && !SyMUtil.isSummaryInstance())
        {
            enableUniqueIdForMacOS();
        }
    }
    
    /**
     * The task is queued only when the SyM parameter enableServerStartUp equals "true", compared
     * ignoring case. A null or any other value, such as "yes", skips it. Any exception is logged
     * as a warning, so handleOrg carries on to the slot allocation task.
     */
    private void checkAndTriggerServerStartUpHandler()
    {
        try {
            String isServerStartUpEnabled = SyMUtil.getSyMParameter("enableServerStartUp");     //No I18N 
            if(isServerStartUpEnabled != null && isServerStartUpEnabled.equalsIgnoreCase("true"))   //No I18N
            {
                HashMap taskInfoMap = new HashMap();
                Properties attributes = new Properties();        
                taskInfoMap.put("taskName", "ServerStartUpTask"); // No I18N
                taskInfoMap.put("schedulerTime", System.currentTimeMillis()); // No I18N
                // The logged attributes are always the empty Properties created just above.
                logger.log(Level.INFO, "Task info which is passed to Scheduler.executeAsynchronously(): " + taskInfoMap + 
                        " and with attributes :: " + attributes); // No I18N
                ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.adventnet.sym.server.admin.ServerStartUpHandler", taskInfoMap, attributes, "asynchThreadPool"); // No I18N
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while checkAndTriggerServerStartUpHandler:", e);
        }
    }
    
    /**
     * Each listener is bound to one action constant of GroupEventNotifier. A single
     * WakeOnLanStatusListener instance handles both the on-demand and the scheduled Wake On LAN
     * status actions. The method is called only from handleOrg and only outside SAS.
     */
    private static void registerGroupEventListeners(){
        GroupEventListener patchOnDemandListener = new PatchScanOnDemandListener();
        GroupEventNotifier.getInstance().addEventListenerForAction(GroupEventNotifierConstants.PATCH_SCAN_ONDEMAND, patchOnDemandListener);
        // Adding Group event Listener for Inventory scan on demand action
        GroupEventListener invScanListener = new InvOnDemandScanListener();
        GroupEventNotifier.getInstance().addEventListenerForAction(GroupEventNotifierConstants.INV_SCAN_ONDEMAND, invScanListener);
        logger.log(Level.INFO, "Adding Group event listener for RDS"); //No I18N
        GroupEventListener rdsListener = new RDSConnectionListener();
        GroupEventNotifier.getInstance().addEventListenerForAction(GroupEventNotifierConstants.RDS_CONNECTION, rdsListener);
       logger.log(Level.INFO, "Adding Group event listener for RDS user refresh");//No I18N
        GroupEventListener rdsuserListener = new RDSUserRefreshListener();
        GroupEventNotifier.getInstance().addEventListenerForAction(GroupEventNotifierConstants.RDS_USER_REFRESH, rdsuserListener);
        logger.log(Level.INFO, "Adding Group event listener for Wake On LAN Status Update");//No I18N
        GroupEventListener wolStatusListener = new WakeOnLanStatusListener();
        GroupEventNotifier.getInstance().addEventListenerForAction(GroupEventNotifierConstants.WOL_STATUS_UPDATE_ONDEMAND, wolStatusListener);
        GroupEventNotifier.getInstance().addEventListenerForAction(GroupEventNotifierConstants.WOL_STATUS_UPDATE_SCHED, wolStatusListener);
    }

    /**
     * Creates a one-time schedule for the inventory file scan rules populator, set two minutes
     * ahead. It does so only when no schedule named InvFileScanRulesPopulatorScheduler exists yet,
     * so a later call after the schedule exists does nothing. Failures are logged and never reach
     * the caller.
     */
    public static void addFileScanRulesPopulatorTask() {
        try {
            if (!ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("InvFileScanRulesPopulatorScheduler")) { // No I18N
                long currentTime = System.currentTimeMillis();
                // 1000 * 60 * 2 is 120000 ms. For example, a current time of 23:59:00 becomes
                // 00:01:00, and the formatted date moves to the next day with it.
                currentTime += (1000 * 60 * 2); //Two minutes later
                String currentTimeStr =  DateTimeUtil.longdateToString(currentTime, "MM/dd/yyyy HH:mm:ss"); //No I18N
                // The "MM/dd/yyyy HH:mm:ss" pattern has exactly one space, so the split yields the
                // date at index 0 and the time at index 1.
                String[] dateTime = currentTimeStr.split(" ");  //No I18N
                String time = dateTime[1],date = dateTime[0];
                HashMap schedulerProps = new HashMap();
                schedulerProps.put("operationType", "2"); // No I18N
                schedulerProps.put("workflowName", "InvFileScanRulesPopulatorTemplate"); // No I18N
                schedulerProps.put("schedulerName","InvFileScanRulesPopulatorScheduler"); // No I18N
                schedulerProps.put("taskName","InvFileScanRulesPopulatorScheduler"); // No I18N
                schedulerProps.put("className","com.adventnet.sym.server.inventory.task.InvFileScanRulesPopulatorScheduler"); // No I18N
                schedulerProps.put("skip_missed_schedule", false); // No I18N
                schedulerProps.put("description", "adding file scan rules"); // No I18N
                // With schType "Once", the separate time and date strings above fix the single
                // moment the scheduler fires.
                schedulerProps.put("schType", "Once"); // No I18N
                schedulerProps.put("time", time); //No I18N
                schedulerProps.put("date", date); // No I18N
                ApiFactoryProvider.getSchedulerAPI().createScheduler(schedulerProps);
            }
        } catch (Exception e) {
            // The exception is caught and logged at SEVERE, so a failed schedule creation leaves
            // no schedule and raises nothing.
            logger.log(Level.SEVERE, "Exception while adding file scan rules populator task {0}", e);
        }
    }
    
    /**
     * Subclass hook; handleOrg calls it after addOrUpdateChecksum and after the MDM enrollment
     * settings.
     */
    public abstract void updateDCServerInfo();

    /**
     * Subclass hook; handleOrg calls it second, before updateDCServerInfo.
     */
    public abstract void addOrUpdateChecksum();

    /**
     * This SoMMgrListenerImpl instance serves SoMHandler; registerBranchListenerImpl registers a
     * separate instance of the same class with BranchDSListenerHandler.
     */
    private static synchronized void  registerSoMMgrListener() {
        SoMMgrListenerImpl somMsgLisn = new SoMMgrListenerImpl();
        SoMHandler.getInstance().addSoMListener(somMsgLisn);
    }
    
    private static synchronized void registerSoMListenerForULT() {
        SoMListenerForULT ultSoMListener = new SoMListenerForULT();
        SoMHandler.getInstance().addSoMListener(ultSoMListener);
    }

    private static synchronized void registerInvSoMListenerImpl(){
        InvSoMListenerImpl invSoMListener = new InvSoMListenerImpl();
        SoMHandler.getInstance().addSoMListener(invSoMListener);
    }
    
    private static synchronized void registerInvCGListenerImpl(){
        InvCustomGroupListenerImpl invCGListener = new InvCustomGroupListenerImpl();
        // Custom group listeners go through the static CustomGroupUtil.addCustomGroupListener, not
        // a singleton instance.
        CustomGroupUtil.addCustomGroupListener(invCGListener);
    }

    private static synchronized void registerConfigCGListenerImpl(){
        ConfigCustomGroupListenerImpl configCGListener = new ConfigCustomGroupListenerImpl();
        CustomGroupUtil.addCustomGroupListener(configCGListener);
    }

    private static synchronized void registerSoMListenerForADReport() {
        SoMListenerForADReport adReportSoMListener = new SoMListenerForADReport();
        SoMHandler.getInstance().addSoMListener(adReportSoMListener);
    }

    private static synchronized void registerSoMListenerForDS() {
        SoMListenerForDS soMListenerForDS = new SoMListenerForDS();
        SoMHandler.getInstance().addSoMListener(soMListenerForDS);
    }
    private static synchronized void registerRemoteShutdownCustomGPListener() {
        RemoteShutdownCustomGPListnerImpl customGroupListener = new RemoteShutdownCustomGPListnerImpl();
        CustomGroupUtil.addCustomGroupListener(customGroupListener);
    }
    
    private static synchronized void registerPatchCustomGPListener() {
        CGListernerForPatchImpl cgListenerForDeclinePatch = new CGListernerForPatchImpl();
        CustomGroupUtil.addCustomGroupListener(cgListenerForDeclinePatch);
    }
    
    private static synchronized void registerSwPublishPkgCustomGPListener(){
        SwPublishPkgCustomGroupListenerImpl cgListenerForSWPublishPkg = new SwPublishPkgCustomGroupListenerImpl();
        CustomGroupUtil.addCustomGroupListener(cgListenerForSWPublishPkg);
    }
    
    private static synchronized void registerSwPkgSoMListenerImpl(){
        SwPackageSoMListenerImpl sdSoMListener = new SwPackageSoMListenerImpl();
        SoMHandler.getInstance().addSoMListener(sdSoMListener);
    }
    
    private static synchronized void registerConfigSoMListenerImpl(){
        ConfigSOMListenerImpl configSoMListener = new ConfigSOMListenerImpl();
        SoMHandler.getInstance().addSoMListener(configSoMListener);
    }
    
    private static synchronized void registerCustomGPSomListener(){
        CustomGroupSoMListener customGroupListener = new CustomGroupSoMListener();
        SoMHandler.getInstance().addSoMListener(customGroupListener);
    }
    
    private static synchronized void registerToolsLogSoMListener(){
        SoMListenerForToolsLog toolsLogSoMListener = new SoMListenerForToolsLog();
        SoMHandler.getInstance().addSoMListener(toolsLogSoMListener);
    }
    
    private static synchronized void registerSoMListenerForUSBReport(){
        SoMListenerForUSBReport usbSoMListener = new SoMListenerForUSBReport();
        SoMHandler.getInstance().addSoMListener(usbSoMListener);
    }
    
    /**
     * Does nothing unless the edition is MSP or SAS. In that case it adds five synchronous
     * customer listeners, a tools listener and one async patch listener, and optionally the OSD
     * listener from the factory.
     */
    private static synchronized void registerDCCustomerListener() {
        if(CustomerInfoUtil.getInstance().isMSPorSAS()){
            CustomerListener generalCustomerListener = new GeneralCustomerListenerImpl();
            CustomerListener patchCustomerListner = new PatchCustomerListenerImpl();
            CustomerAsyncListener patchCustomerAsyncListner = new PatchCustomerAsyncListnerImpl();
            CustomerListener inventoryCustomerListener = new InventoryCustomerListenerImpl();
            AlertsCustomerListenerImpl alertsCustomerListener = new AlertsCustomerListenerImpl();
            CustomerHandler.getInstance().addCustomerListener(generalCustomerListener);
            CustomerHandler.getInstance().addCustomerListener(patchCustomerListner);
            CustomerHandler.getInstance().addCustomerAsyncListener(patchCustomerAsyncListner);
            CustomerHandler.getInstance().addCustomerListener(inventoryCustomerListener);
            CustomerHandler.getInstance().addCustomerListener(alertsCustomerListener);
            CustomerHandler.getInstance().addCustomerListener(new ToolsCustomerListenerImpl());
            // The factory is called once for the null check and again for the value. The OSD
            // listener is added only when the first call returns non-null.
            if(DCApiFactoryProvider.getCustomerListenerAPIForOSD() != null)
            {
                CustomerHandler.getInstance().addCustomerListener(DCApiFactoryProvider.getCustomerListenerAPIForOSD());
            }
        }
    }
    
    private static synchronized void registerCustomerListenerForConfig() {
        if(CustomerInfoUtil.getInstance().isMSPorSAS()) {
            CustomerListener configCustomerListener = new ConfigCustomerListenerImpl();
            CustomerHandler.getInstance().addCustomerListener(configCustomerListener);
        } 
    }
    
    private static synchronized void registerBillingCustomerListener() {
        if(CustomerInfoUtil.getInstance().isMSPorSAS()){
            CustomerListener BillingCustomerListener = new BillingCustomerListenerImpl();
            CustomerHandler.getInstance().addCustomerListener(BillingCustomerListener);
        }
    }
    
    /**
     * The SDP MSP listener needs MSP and not SAS, while the CW Manage listener needs MSP or SAS.
     * So an MSP non-SAS edition gets both, SAS gets only CW Manage, and other editions get
     * neither.
     */
    private static synchronized void registerIntegratedProductCustomerListener() {
        if(CustomerInfoUtil.getInstance().isMSP() && !CustomerInfoUtil.getInstance().isSAS()){
            IntegratedProductCustomerListener SDPMSPCustomerListenerImpl = new SDPMSPCustomerListenerImpl();
            CustomerHandler.getInstance().addIntegratedProductCustomerListener(SDPMSPCustomerListenerImpl);
        }
        if(CustomerInfoUtil.getInstance().isMSPorSAS())
        {
        	CustomerHandler.getInstance().addIntegratedProductCustomerListener(new CWManageCustomerListenerImpl());
        }        
    }

    
    /**
     * Uses the same MSP-but-not-SAS guard as the SDP customer listener above.
     */
    private static synchronized void registerIntegratedProductRoListener() {
        if(CustomerInfoUtil.getInstance().isMSP() && !CustomerInfoUtil.getInstance().isSAS()){
            IntegratedProductROListener SDPMSPROListenerImpl = new SDPMSPROListenerImpl();
            CustomerHandler.getInstance().addIntegratedProductRoListener(SDPMSPROListenerImpl);
        }
    }

    private static synchronized void registerMessageSoMListerner() {
        MessageSoMListener soMListener = new MessageSoMListener();
        SoMHandler.getInstance().addSoMListener(soMListener);
    }

    /**
     * TargetADChangeListenerImpl is added as a tree-sync listener only for MSP or SAS. The delete
     * registration below uses a separate instance of the same class in every edition.
     */
    private static synchronized void registerADSyncListenerForDefineTarget() {
        if(CustomerInfoUtil.getInstance().isMSPorSAS()){
            ADTreeSyncListener targetChangeListener = new TargetADChangeListenerImpl();
            ADTreeSyncHandler.getInstance().addADTreeSyncListener(targetChangeListener);
        }
    }
    
    /**
     * The same class is used as both ADTreeSyncListener and ADTreeDeleteListener; here a fresh
     * instance is registered for deletes with no edition check.
     */
    private void registerADSyncDeleteListener() {
        ADTreeDeleteListener adTreeDeleteListener = new TargetADChangeListenerImpl();
        ADTreeDeleteHandler.getInstance().addADTreeDeleteListener(adTreeDeleteListener);
    }
    
    /**
     * The billing SoM listener is limited to MSP or SAS, like the billing customer listener.
     */
    private static synchronized void registerBillingSomListener() {
        if(CustomerInfoUtil.getInstance().isMSPorSAS()){
            BillingSoMListenerImpl billingSoMListener = new BillingSoMListenerImpl();
            SoMHandler.getInstance().addSoMListener(billingSoMListener);
        }
    }
    
    private static void registerSoMListenerForADSync()
    {
        SoMAdSyncListener syncListener = new SoMAdSyncListener();
        SoMHandler.getInstance().addSoMListener(syncListener);
    }
    
    private void registerSoMListenerForApproval()
    {
        SoMApprovalListener soMApprovalListener = new SoMApprovalListener();
        SoMHandler.getInstance().addSoMListener(soMApprovalListener);
    }
    
    private void registerSoMCredentialListenerForApproval()
    {
        SoMApprovalCredentialListener somCredentialListener = new SoMApprovalCredentialListener();
        CredentialListenerHandler.getInstance().addCredentialListener(somCredentialListener);
    }
    
    private static void registerSoMListernerForAD()
    {
        SoMListenerForAD soMListenerForAD = new SoMListenerForAD();
        SoMHandler.getInstance().addSoMListener(soMListenerForAD);
    }
    
    private static void registerADListenerForADChangesTracking()
    {
        ADListener adListen = new ADListenerImpl();
        // Registered with the static ResourceDataPopulator.addADListener; the log line includes
        // the listener's toString so the registration can be confirmed.
        ResourceDataPopulator.addADListener(adListen);
        logger.log(Level.INFO,"Registered ADListener: "+adListen);
    }

    private static void registerSoMListernerForADChangesTracking()
    {
        ADListener adListen = new ADListenerForSoM();
        // This second ADListener is registered with the same ResourceDataPopulator call right
        // after ADListenerImpl, which gives the order in which the two are added.
        ResourceDataPopulator.addADListener(adListen);
        logger.log(Level.INFO,"Registered ADListener: "+adListen);
    }

    private void registerUnmanagedDomainCleanupListener()
    {
        UnmanagedDomainCleanupListener unmanagedDomainListener = new UnmanagedDomainCleanupListener();
        SoMHandler.getInstance().addSoMListener(unmanagedDomainListener);
    }

    private static synchronized  void registerCRSChangeListener(){
        // Software metering listens to DBSyncHandler change events, not to SoM events.
        DBSyncHandler.getInstance().addChangeListener(new SoftwareMeteringListenerImpl());
    }
    
    private static synchronized void registerSoMListenerForRBCA() {
        RBCASoMListener listener = new RBCASoMListener();
        SoMHandler.getInstance().addSoMListener(listener);
    }
    
    private static synchronized void registerPatchUserListenerImpl() {
        PatchUserListenerImpl userListener = new PatchUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(userListener);
    }
    
    private static synchronized void registerPatchSoMListenerImpl() {
        PatchSoMListenerImpl somListener = new PatchSoMListenerImpl();
        SoMHandler.getInstance().addSoMListener(somListener);
    }
    
    private static synchronized void registerInventoryUserListenerImpl() {
        InvUserListenerImpl invUserListener = new InvUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(invUserListener);
    }
    
    /**
     * Added only when CustomerInfoUtil reports a RAP edition; otherwise nothing is registered.
     */
    private static synchronized void registerRAPSOMListenerImpl() {
        if(CustomerInfoUtil.getInstance().isRAP()){
            RAPSoMListenerImpl rapSoMListener = new RAPSoMListenerImpl();
            SoMHandler.getInstance().addSoMListener(rapSoMListener);
        }
    }
    
    private static synchronized void registerToolsUserListenerImpl() {
        ToolsUserListenerImpl toolsUserListener = new ToolsUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(toolsUserListener);
    }
    
    private static synchronized void registerDCUserListenerImpl() {
        DCUserListenerImpl dcUserListener = new DCUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(dcUserListener);
    }
    
    private static synchronized void registerReportUserListenerImpl() {
        ReportUserListenerImpl reportsUserListener = new ReportUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(reportsUserListener);
    }
    
    private static synchronized void registerMobileAppUserListenerImpl() {
        MobileAppUserListenerImpl mobileAppUserListener = new MobileAppUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(mobileAppUserListener);
    }
    
    private static synchronized void registerConfigUserListenerImpl() {
        ConfigUserListenerImpl configUserListener = new ConfigUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(configUserListener);
    }
    
    private static synchronized void registerServerUserListenerImpl() {
        // Unlike its siblings, this one registers the ServerUserListenerImpl inline without a
        // local variable.
        UserListenerHandler.getInstance().addUserListener(new ServerUserListenerImpl());
    }
    
    private static synchronized void registerSWUserListenerImpl() {
        SWUserListenerImpl swUserListener = new SWUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(swUserListener);
    }
    
    private static synchronized void registerAlertsListenerImpl() {
        AlertsUserListenerImpl alertsUserListener = new AlertsUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(alertsUserListener);
    }
    
    private static synchronized void registerCustomGroupListenerImpl() {
        CustomGroupUserListenerImpl customGroupUserListener = new CustomGroupUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(customGroupUserListener);
    }

    
    /**
     * The DC license listener from the factory is always added; the OSD license listener is added
     * only outside SAS. It is public synchronized, so it locks the handler instance, not the
     * class.
     */
    public synchronized void registerLicenseListenerImpl() {
        LicenseListenerHandler.getInstance().addLicenseListener(DCApiFactoryProvider.getLicenseListenerAPI());
        if(!CustomerInfoUtil.isSAS()){
            LicenseListenerHandler.getInstance().addLicenseListener(DCApiFactoryProvider.getLicenseListenerAPIForOSD());
        }
    }
    
    public synchronized void registerCredentialListenerImpl() {
        // The OSD credential listener from the factory goes in before the patch credential
        // listener; the SoM approval credential listener was added earlier in handleSystem.
        CredentialListenerHandler.getInstance().addCredentialListener(DCApiFactoryProvider.getCredentialListenerAPIForOSD());

        CredentialListenerForPatchImpl credentialListenerForPatch = new CredentialListenerForPatchImpl();
        CredentialListenerHandler.getInstance().addCredentialListener(credentialListenerForPatch);
    }
    
    /**
     * Registers an ADConnectorHandler and a new SoMMgrListenerImpl with the branch distribution
     * server registry; this instance is separate from the one on SoMHandler.
     */
    private static synchronized void registerBranchListenerImpl(){
        ADConnectorHandler adConnectHandler = new ADConnectorHandler();
        BranchDSListenerHandler.getInstance().addBranchDSListener(adConnectHandler);
        SoMMgrListenerImpl soMMgrListener = new SoMMgrListenerImpl();
        BranchDSListenerHandler.getInstance().addBranchDSListener(soMMgrListener);
    }

    /**
     * Registers five summary scope listeners: custom group, remote office, user, customer (only
     * for MSP or SAS, inside that method) and SoM. Each goes to its own registry.
     */
    private void registerSummaryScopeListeners() {
        registerScopeCGListenerImpl();
        registerScopeROListenerImpl();
        registerScopeUserListenerImpl();
        registerScopeCustomerListenerImpl();
        registerScopeSoMListenerImpl();
    }

    /**
     * Called from asynchronousInitiate. The all-managed scope is ensured only when the edition is
     * not MSP, while the local office remote-office scope is ensured in every edition.
     */
    private static synchronized void createDefaultScopes() {
        DCSummaryScopeUtil dcSummaryScopeUtil = new DCSummaryScopeUtil();
        if(!CustomerInfoUtil.getInstance().isMSP()){
            dcSummaryScopeUtil.getOrCreateAllManagedScope();
        }
        dcSummaryScopeUtil.getOrCreateLocalOfficeROScope();
    }

    private static synchronized void registerScopeSoMListenerImpl() {
        SummaryScopeSoMListenerImpl summaryScopeSoMListener = new SummaryScopeSoMListenerImpl();
        SoMHandler.getInstance().addSoMListener(summaryScopeSoMListener);
    }

    private static synchronized void registerScopeCGListenerImpl() {
        SummaryScopeCGListenerImpl summaryScopeCGListener = new SummaryScopeCGListenerImpl();
        CustomGroupUtil.addCustomGroupListener(summaryScopeCGListener);
    }

    private static synchronized void registerScopeROListenerImpl() {
        SummaryScopeROListenerImpl summaryScopeROListener = new SummaryScopeROListenerImpl();
        RemoteOfficeListenerUtil.addRemoteOfficeListener(summaryScopeROListener);
    }

    private static synchronized void registerScopeUserListenerImpl() {
        SummaryScopeUserListenerImpl summaryScopeUserListener = new SummaryScopeUserListenerImpl();
        UserListenerHandler.getInstance().addUserListener(summaryScopeUserListener);
    }

    /**
     * For MSP or SAS only. It wires two directions: a summary scope listener for customer events
     * on CustomerHandler, and a customer listener for summary scope events on SummaryScopeUtil.
     */
    private static synchronized void registerScopeCustomerListenerImpl() {
        if(CustomerInfoUtil.getInstance().isMSPorSAS()){
            SummaryScopeCustomerListenerImpl summaryScopeCustomerListener = new SummaryScopeCustomerListenerImpl();
            CustomerHandler.getInstance().addCustomerListener(summaryScopeCustomerListener);
            CustomerSummaryScopeListenerImpl customerSummaryScopeListener = new CustomerSummaryScopeListenerImpl();
            SummaryScopeUtil.getInstance().addSummaryScopeListener(customerSummaryScopeListener);
        }
    }
    
    /**
     * Check whether the agent meta data needs to be regenerated and, if so, regenerate it and reset the flag.
     */
    @SuppressWarnings("deprecation") // No I18N
    private static synchronized void checkAndTriggerAgentInstallStatus()
    { 
        // A null parameter or any value other than "true", ignoring case, leaves the metadata
        // untouched.
        String isRegenerate = SoMUtil.getSoMParameter("TRIGGER_AGENT_INSTALL_STATUS");
        if(isRegenerate!=null && isRegenerate.equalsIgnoreCase("true"))
        {
            SoMUtil.getInstance().updateSoMLastSyncTimeAndRegenerateMeta();
            // The flag is reset only after regeneration returns. If regeneration throws, the flag
            // stays "true" and the exception leaves handleOrg.
            SoMUtil.updateSoMParameter("TRIGGER_AGENT_INSTALL_STATUS","false");
        }        
    }
    
    /**
     * Builds each group described in conf/PrePopulateCustomGroup.json under the server home and
     * adds it via CustomGroupFactory. A missing file, bad JSON or a missing key throws out of the
     * method. Groups added before the failing entry stay added, because nothing here rolls them
     * back.
     */
    public void createDefaultCGFromFile() throws Exception{
    	// Files.readAllBytes loads the whole file into memory, and new String(encoded) decodes it
    	// with the platform default charset.
    	byte[] encoded = Files.readAllBytes(Paths.get(ApiFactoryProvider.getUtilAccessAPI().getServerHome()+File.separator+"conf"+File.separator+"PrePopulateCustomGroup.json")); //No I18N
        JSONObject accessJSON = new JSONObject(new String(encoded));
        JSONArray preDefinedGroups = accessJSON.getJSONArray("PreDefinedCustomGroups"); //No I18N
    	for(int i=0; i<preDefinedGroups.length(); i++){
    		JSONObject parameters = (JSONObject)preDefinedGroups.get(i);
            
    	    CustomGroupDetails cgDetails = new CustomGroupDetails();
			cgDetails.isStaticUniqueCG = parameters.getBoolean("isStaticUniqueCG"); //No I18N
			cgDetails.isCriteriaCG = parameters.getBoolean("isCriteriaCG"); //No I18N
            // groupName and groupDescription in the file are message keys, and I18N.getMsg turns
            // them into the text that is stored.
            cgDetails.groupName = I18N.getMsg(parameters.get("groupName").toString()); //No I18N
            CustomerInfoUtil.getInstance();
			// For SAS, the group is owned by the current customer from CustomerInfoUtil. Otherwise
			// the file's customerId is used as given, and its absence throws.
			cgDetails.customerId = CustomerInfoUtil.isSAS() ? CustomerInfoUtil.getInstance().getCustomerId() : parameters.getLong("customerId"); //No I18N
			cgDetails.groupType = parameters.getInt("groupType"); //No I18N
			cgDetails.platformType = parameters.getInt("platformType"); //No I18N
			cgDetails.isEditable = parameters.getBoolean("isEditable"); //No I18N
            cgDetails.groupDescription = I18N.getMsg(parameters.get("groupDescription").toString()); //No I18N
			// No explicit resources are attached: resourceIds is null and resourceIdStr is empty.
			cgDetails.resourceIds = null;
            // splitCGParams turns the raw criteriaParams string into a list of maps, each read
            // below for andOr, columnName, criteriaType and criteriaValue.
            ArrayList criteriaList = (ArrayList) CriteriaCustomGroupUtil.splitCGParams(parameters.get("criteriaParams").toString()); //No I18N
            StringBuilder criteriaParams = new StringBuilder();
            // Each criterion is re-encoded as "andOr,key,criteriaType,criteriaValue$", with
            // columnName mapped through getKeyForUVHValues. Two criteria give
            // "a1,k1,t1,v1$a2,k2,t2,v2$", and an empty list gives "". A missing map value is
            // appended as the text "null".
            for (Object criteria : criteriaList) {
                Map criteriaHash = (Map) criteria;
                criteriaParams.append(criteriaHash.get("andOr")).append(","); //No I18N
                criteriaParams.append(CustomGroupCoreUtil.getKeyForUVHValues((String) criteriaHash.get("columnName"))).append(","); //No I18N
                criteriaParams.append(criteriaHash.get("criteriaType")).append(","); //No I18N
                criteriaParams.append(criteriaHash.get("criteriaValue")).append("$"); //No I18N
            }
            cgDetails.criteriaParams = criteriaParams.toString();
            cgDetails.resourceIdStr = "";
			cgDetails.groupPlatformType = parameters.getInt("groupPlatformType"); //No I18N
            cgDetails.isDummyDomain = parameters.getBoolean("isDummyDomain");
			cgDetails.isAllComputerGroup = parameters.getBoolean("isAllComputerGroup"); //No I18N
			
			// Each group is added as soon as it is built, one addGroup call per file entry.
			CustomGroupFactory.getCGObject().addGroup(cgDetails);
    	}
    }

	/**
	 * handleSystem calls this only outside SAS; it is public synchronized, so it locks on the
	 * handler instance.
	 */
	public synchronized void registerUEMLicenseListenerImpl()
    {
		LicenseListenerHandler.getInstance().addLicenseListener(new UEMLicenseListener());
	}
	
	/**
	 * Not called by handleSystem; being protected static, it can be called by a subclass.
	 */
	protected static synchronized void registerUEMUserListenerImpl()
    {
		UserListenerHandler.getInstance().addUserListener(new UEMUserListernerImpl());
	}
	
	private static synchronized void registerUEMCGListener()
    {
		CustomGroupUtil.addCustomGroupListener(new UEMCGListernerImpl());
	}
    
	private static synchronized void registerMDMModernMgmtListenerImpl()
    {
        // The ModernMgmt SoM listener is registered only when CustomerInfoUtil.isDC() is true.
        boolean isDC = CustomerInfoUtil.isDC();
        if(isDC)
        {
            SoMListenerForModernMgmt soMListenerForModernMgmt = new SoMListenerForModernMgmt();
            SoMHandler.getInstance().addSoMListener(soMListenerForModernMgmt);
        }	
	}
    
    /**
     * Registers four license listeners in a fixed order: role management, patch, configuration,
     * then software deployment.
     */
    public synchronized void registerLicenseListeners()
    {
		LicenseListenerHandler.getInstance().addLicenseListener(new RoleMgmtLicenseListenerImpl());
        LicenseListenerHandler.getInstance().addLicenseListener(new PatchLicenseListenerImpl());
        LicenseListenerHandler.getInstance().addLicenseListener(new ConfigLicenseListenerImpl());
        LicenseListenerHandler.getInstance().addLicenseListener(new SDLicenceListenerImpl());
    }
    
    private static synchronized void registerMSPUserListenerImpl() {
		// MSP user and customer listeners from the framework are registered only for SAS, the
		// reverse of the MSP-but-not-SAS checks used elsewhere here.
		if(CustomerInfoUtil.isSAS()) {
			MSPUserListenerImpl mspUserListener = new MSPUserListenerImpl();
			UserListenerHandler.getInstance().addUserListener(mspUserListener);
		}
	}
	
    private static synchronized void registerMSPCustomerListenerImpl() {
		if(CustomerInfoUtil.isSAS()){
			MSPCustomerListenerImpl mspCustomerListener = new MSPCustomerListenerImpl();
			CustomerHandler.getInstance().addCustomerListener(mspCustomerListener);
		}
	}
    
    private static synchronized void registerCustomerCustomFieldListener() {
        // Customer custom fields apply only to an MSP edition that is not SAS.
        if(CustomerInfoUtil.getInstance().isMSP() && (!CustomerInfoUtil.getInstance().isSAS())){
            CustomerListener customerCustomerListener = new CustomerCustomFieldListenerImpl();
            CustomerHandler.getInstance().addCustomerListener(customerCustomerListener);
        }
    }
   
   private static synchronized void registerOneLineLoggerListenerImpl() {
       // Checked once during handleSystem. If the security logger is disabled at that point,
       // neither the user nor the role one-line logger listener is registered by this code.
       if (ApiFactoryProvider.getSecOnlineLogAPI().isSecurityLoggerEnabled()) {
           UserListenerHandler.getInstance().addUserListener(new OnelineLoggerUserListenerImpl());
           RoleListenerHandler.getInstance().addRoleListener(new OnelineLoggerRoleListener());
       }
   }

    private static synchronized void registerComputerCustomFieldListener() {
        // Computer custom field listening is registered for every edition except SAS.
        if(!CustomerInfoUtil.isSAS()){
           SoMListener computerCustomFieldListener = new ComputerCustomFieldListenerImpl();
           SoMHandler.getInstance().addSoMListener(computerCustomFieldListener);
        }
    }

    private static synchronized void registerAdSecurityGroupListener() {
        // Computer, device and network device scopes are registered in every edition, and the MSP
        // customer scope only for MSP that is not SAS.
        ScopeFactoryProvider.INSTANCE.registerScopeImpl(new ComputerScopeImpl());
        ScopeFactoryProvider.INSTANCE.registerScopeImpl(new DeviceScopeImpl());
        ScopeFactoryProvider.INSTANCE.registerScopeImpl(new NetworkDeviceScopeImpl());
        if (CustomerInfoUtil.getInstance().isMSP() && (!CustomerInfoUtil.getInstance().isSAS())) {
             ScopeFactoryProvider.INSTANCE.registerScopeImpl(new MspCustomerScopeImpl());
        }
    }
    
    private static synchronized void alertNotificationPreferenceListenerImpl() {
        // Notification preferences follow user events through UserListenerHandler, with no edition
        // check.
        UserListenerHandler.getInstance().addUserListener(new PreferenceUserListenerImpl());
    }
   
    private static synchronized void registerLicenseListenerForSoM()
    {
        // Adds the SoM license listener after the DC and OSD license listeners from
        // registerLicenseListenerImpl, and before the four from registerLicenseListeners.
        LicenseListenerHandler.getInstance().addLicenseListener(new SoMLicenseListenerImpl());
    }
    
    private static synchronized void registerRemoteOfficeListenerForSoM()
    {
        SoMRemoteOfficeListenerImpl  soMRemoteOfficeListener= new SoMRemoteOfficeListenerImpl();
        // Shares RemoteOfficeListenerUtil with the summary scope remote-office listener registered
        // in registerSummaryScopeListeners.
        RemoteOfficeListenerUtil.addRemoteOfficeListener(soMRemoteOfficeListener);
    }
    
    private void registerComponentListener()
    {
    	// Only SAS registers the multi-version upgrade handler for the "Agent DS Nginx
    	// CustomNginx" component; other editions register nothing here.
    	if (CustomerInfoUtil.isSAS()) 
    	{
    		ComponentUpgrade.getInstance().setMultiVersionSupportComponents("Agent DS Nginx CustomNginx", new AgentDSNginxComponentsUpgrade());
    	}
    	
    }
    
    private static synchronized void registerPatchADSyncListenerImpl() {
        // The patch AD sync listener is added in every edition, unlike TargetADChangeListenerImpl,
        // which is tree-sync only for MSP or SAS.
        ADTreeSyncListener adSyncListener = new PatchADSyncListenerImpl();
        ADTreeSyncHandler.getInstance().addADTreeSyncListener(adSyncListener);
    }
    
    private static void enableUniqueIdForMacOS()
    {
        // Any exception is caught and logged as a warning, so a failure here does not escape
        // handleOrg, which calls this as its last step.
        try {
            logger.log(Level.INFO, "Enabling UniqueID for Mac OS on First Server Startup");
            SoMComputerUtil.getInstance().enableUniqueIdForMacOS();
        }catch(Exception ex) {
            logger.log(Level.WARNING, "Exception caught in enableUniqueIdForMacOS", ex);
        }
    }
    
    /**
     * Executed asynchronously after the server starts.
     * Creates the default scopes, regenerates the inventory WMI classes XML
     * and records the tray last modified time.
     */
    @Override
    public void asynchronousInitiate() {
        // In an MSP edition, this step ensures only the local office remote-office scope.
        createDefaultScopes();
        new InvUtil().regenrateInvWMIClassesXML();
        new AgentUtil().addTrayLastModifiedTime();
    }
}
