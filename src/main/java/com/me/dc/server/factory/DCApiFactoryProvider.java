/*
 * Supplies the product's shared service implementations through static getters. Each getter passes
 * a fixed settings key to the inherited getImplClassInstance and casts the result to the interface
 * it promises. Most getters keep the result in a static field, so later calls skip the lookup. A
 * null result leaves the field null, so the lookup runs again on the next call. The
 * service-handler getters and the last three lookups look up on every call, and
 * isSingleImplProductClassAvailable lets callers test whether a key resolves to a loadable class
 * before asking for it.
 */
package com.me.dc.server.factory;

import com.adventnet.sym.server.agent.AgentAuthDataProcessApi;
import com.adventnet.sym.server.common.CountryProviderApi;
import com.adventnet.sym.server.factory.DCADAccessAPI;
import com.adventnet.sym.server.factory.DCComplianceScanUtilAPI;
import com.adventnet.sym.server.factory.DCScanUtilAPI;
import com.adventnet.sym.server.integration.IntegrationAPI;
import com.adventnet.sym.server.mesolutions.util.SolutionUtilAPI;
import com.adventnet.sym.server.tools.SystemManagerUtilAPI;
import com.adventnet.sym.server.util.DCRemoteAccessAPI;
import com.adventnet.sym.server.util.DCUtilAccessAPI;
import com.adventnet.sym.webclient.admin.DCServerSettingsAPI;
import com.adventnet.sym.webclient.admin.customcolumn.DCCustomColumnHandler;
import com.adventnet.sym.webclient.reports.ReportAPI;
import com.me.dc.common.core.HomePageAPI;
import com.me.dc.integration.analyticsplus.AnalyticsPlusIntegrationAPI;
import com.me.dc.integration.mdm.MDMDeviceManagementUtil;
import com.me.dc.integration.mdm.MDMIntegrationAPI;
import com.me.dc.msp.core.DCMSPUtilApi;
import com.me.dc.rebrand.core.RebrandSaveAPI;
import com.me.dc.reports.core.ScheduleReportsApi;
import com.me.dc.securitysettings.core.SecuritySettingsAPI;
import com.me.devicemanagement.framework.server.admin.CredentialListener;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;
import com.me.devicemanagement.framework.server.task.GlobalTask;
import com.me.intelligence.core.common.EndpointIntelligenceCommonAPI;
import com.me.intelligence.core.sensor.SensorsFactoryAPI;
import com.me.intelligence.core.workflow.WorkflowFactoryAPI;
import com.me.uems.dashboard.core.util.UEMSDashboardAPI;

/**
 * Inherits getImplClassInstance from DCApiFactoryProviderCore. Every cache here is a static field,
 * so one resolved instance per interface is shared by all callers in the class loader.
 */
public class DCApiFactoryProvider extends DCApiFactoryProviderCore{

    /**
     * Stays null until getDCUtilAccessAPI gets a non-null result from its lookup.
     */
    private static DCUtilAccessAPI dCUtilAccessAPI = null;

    /**
     * Public so other code can use the same key that getAuthTokenAPI passes to
     * getImplClassInstance.
     */
    public static final String DC_AUTHTOKEN_CLASS = "DC_AUTHTOKEN_CLASS";
    private static AuthTokenAPI authtokenapi = null;

    private static CISDBSyncApi cisdbSyncApi = null;

    private static ReportAPI reportAPI = null;

    private static DCOSDApi dcosdApi = null;

    private static MDMDeviceManagementUtil mdmDeviceManagementUtil = null;

    /**
     * Only getSolutionUtilAPI writes this field, and it does so under the class lock. Being
     * volatile, the stored reference is visible to threads that read the public field directly
     * without taking that lock.
     */
    public static volatile SolutionUtilAPI solutionUtilAPI = null;
    private static IntegrationAPI integrationAPI = null;

    private static SystemManagerUtilAPI systemManagerUtilAPI = null;

    /**
     * These four public keys feed the listener getters below. The DC and OSD license keys both
     * fill the single licenseListener field.
     */
    public static final String DC_LICENSE_LISTENER_CLASS = "DC_LICENSE_LISTENER_CLASS";
    public static final String OSD_LICENSE_LISTENER_CLASS ="OSD_LICENSE_LISTENER_CLASS";
    public static final String OSD_CREDENTIAL_LISTENER_CLASS ="OSD_CREDENTIAL_LISTENER_CLASS";
    public static final String OSD_CUSTOMER_LISTENER_CLASS ="OSD_CUSTOMER_LISTENER_CLASS";
    /**
     * Shared by getLicenseListenerAPI and getLicenseListenerAPIForOSD. Whichever of them first
     * gets a non-null result decides the listener both return from then on.
     */
    private static LicenseListener licenseListener = null;
    private static CredentialListener credentialListener = null;
   
    private static DCServerSettingsAPI dcServerSettingUtilAPI = null;
    private static FeatureTrackingAPI featureTrackingAPI = null;

    private static CountryProviderApi countryProviderApi = null;


    private static RebrandSaveAPI rebrandSaveAPI = null;

    private static SupportFileCreationAPI supportFileCreationAPI = null;

    private static CustomerListener osdCustomerListener = null;

    private static UEMSDashboardAPI uemsDashboardAPI = null;
     private static DCRemoteAccessAPI dcRemoteAccessAPI = null;
    /**
     * Typical lazy getter: the first call resolves "DASHBOARD_CLASS_NAME" and stores the result,
     * and every later call returns the stored object. If the configured class does not implement
     * UEMSDashboardAPI, the cast throws ClassCastException and nothing is stored.
     */
    public static UEMSDashboardAPI getUemsDashboardAPI() {
       if (uemsDashboardAPI == null) {
             uemsDashboardAPI = (UEMSDashboardAPI) getImplClassInstance("DASHBOARD_CLASS_NAME");
       }
       return uemsDashboardAPI;
    }
    
    /**
     * Resolved with the literal key "DC_UTIL_ACCESS_API_CLASS" on the first call. It is retried on
     * each call while the lookup keeps giving null.
     */
    public static DCUtilAccessAPI getDCUtilAccessAPI(){
        if(dCUtilAccessAPI==null) {
            dCUtilAccessAPI = (DCUtilAccessAPI) getImplClassInstance("DC_UTIL_ACCESS_API_CLASS");
        }
        return dCUtilAccessAPI;
    }

    /**
     * Checks the shared licenseListener field. If getLicenseListenerAPIForOSD filled it first,
     * this returns the listener resolved from OSD_LICENSE_LISTENER_CLASS, not
     * DC_LICENSE_LISTENER_CLASS.
     */
    public static LicenseListener getLicenseListenerAPI() {
        if (licenseListener == null) {
            licenseListener = (LicenseListener) getImplClassInstance(DC_LICENSE_LISTENER_CLASS);
        }
        return licenseListener;
    }

    /**
     * Same field as getLicenseListenerAPI, but resolved from OSD_LICENSE_LISTENER_CLASS. For
     * example, OSD call first and DC call second means both hold the OSD listener.
     */
    public static LicenseListener getLicenseListenerAPIForOSD(){
        if(licenseListener == null){
                licenseListener = (LicenseListener) getImplClassInstance(OSD_LICENSE_LISTENER_CLASS);
        }
        return licenseListener;
    }
    /**
     * Uses its own field, so the credential listener is cached apart from the license listener.
     */
    public static CredentialListener getCredentialListenerAPIForOSD(){
        if(credentialListener == null){
                credentialListener = (CredentialListener) getImplClassInstance(OSD_CREDENTIAL_LISTENER_CLASS);
        }
        return credentialListener;
    }
    /**
     * Cached in osdCustomerListener, which no other getter in this class touches.
     */
    public static CustomerListener getCustomerListenerAPIForOSD(){
        if(osdCustomerListener == null){
                osdCustomerListener = (CustomerListener) getImplClassInstance(OSD_CUSTOMER_LISTENER_CLASS);
        }
        return osdCustomerListener;
    }

    /**
     * The only getter keyed by a public constant declared in this class rather than by an inline
     * literal.
     */
    public static AuthTokenAPI getAuthTokenAPI(){
        if(authtokenapi==null){
            authtokenapi = (AuthTokenAPI) getImplClassInstance(DC_AUTHTOKEN_CLASS);
        }

        return authtokenapi;
    }

    /**
     * Lazily resolves and caches the report implementation under "DM_REPORTAPI_CLASS".
     */
    public static ReportAPI getReportAPI()
    {
        if(reportAPI==null){
            reportAPI = (ReportAPI) getImplClassInstance("DM_REPORTAPI_CLASS");
        }

        return reportAPI;
    }

    /**
     * Synchronized, so two threads calling at once cannot both resolve and initialize an instance
     * through this method. The second caller waits and then sees the stored field.
     */
    public static synchronized SolutionUtilAPI getSolutionUtilAPI()
    {
        if(solutionUtilAPI==null){
            solutionUtilAPI = (SolutionUtilAPI) getImplClassInstance("DC_SOLUTION_UTIL_CLASS_NAME");
            // initializeDefaultValues runs once, right after a successful lookup and before the
            // first caller gets the instance. A null lookup skips it and leaves the field null for
            // a retry.
            if(solutionUtilAPI != null){
                solutionUtilAPI.initializeDefaultValues();
            }
        }
        return solutionUtilAPI;
    }
    
    public static IntegrationAPI getIntegrationAPI()
    {
        if(integrationAPI==null){
            integrationAPI = (IntegrationAPI) getImplClassInstance("DC_INTEGRATION_UTIL_CLASS_NAME");
        }
        return integrationAPI;
    }
    
    /**
     * Caches the server settings implementation after its first non-null lookup.
     */
    public static DCServerSettingsAPI getDcServerSettingUtilAPI(){
        if(dcServerSettingUtilAPI==null){
            dcServerSettingUtilAPI = (DCServerSettingsAPI) getImplClassInstance("DC_SERVER_SETTINGS_UTIL_CLASS");
        }
        return dcServerSettingUtilAPI;
    }
    
    public static FeatureTrackingAPI getFeatureTrackingAPI(){
        if(featureTrackingAPI==null){
            featureTrackingAPI = (FeatureTrackingAPI) getImplClassInstance("DM_FEATURE_TRACKING_CLASS");
        }
        return featureTrackingAPI;
    }
    
    /**
     * Despite the name, this returns the MDMDeviceManagementUtil resolved from "DC_MSP_MDM_UTIL"
     * and caches it in mdmDeviceManagementUtil.
     */
    public static MDMDeviceManagementUtil getMSPMDMUtilAPI() {
		if(mdmDeviceManagementUtil==null){
			mdmDeviceManagementUtil = (MDMDeviceManagementUtil) getImplClassInstance("DC_MSP_MDM_UTIL");		
		}
		return mdmDeviceManagementUtil;
    }

    /**
     * Declared next to its getter; it starts null, like the other caches.
     */
    private static MDMIntegrationAPI mdmIntegrationAPI=null;

    public static MDMIntegrationAPI getMDMIntegrationAPI() {
        if(mdmIntegrationAPI==null){
            mdmIntegrationAPI = (MDMIntegrationAPI) getImplClassInstance("DC_MDM_INTEG_API");
        }
        return mdmIntegrationAPI;
    }

    /**
     * Lazily resolves "DC_OSD_API_CLASS"; later calls return the stored DCOSDApi.
     */
    public static DCOSDApi getDCOSDApi(){
        if (dcosdApi == null) {
            dcosdApi = (DCOSDApi) getImplClassInstance("DC_OSD_API_CLASS");
        }
        return dcosdApi;
    }
    
    public static CountryProviderApi getCountryProviderApi() {
        if (countryProviderApi == null) {
            countryProviderApi = (CountryProviderApi) getImplClassInstance("DC_COUNTRY_PROVIDER");
        }
        return countryProviderApi;
    }
    
    /**
     * Resolves the support file creation implementation once, then reuses it.
     */
    public static SupportFileCreationAPI getSupportFileCreationAPI() {
        if (supportFileCreationAPI == null) {
            supportFileCreationAPI = (SupportFileCreationAPI) getImplClassInstance("DC_SUPPORTFILE_CREATION_API_CLASS_NAME");
        }
        return supportFileCreationAPI;
    } 
    
    public static RebrandSaveAPI getRebrandSaveAPI() {
        if(rebrandSaveAPI==null){
            rebrandSaveAPI = (RebrandSaveAPI) getImplClassInstance("DC_REBRANDSAVE_API_CLASS_NAME");
        }
        return rebrandSaveAPI;
    }

    /**
     * Uses dcRemoteAccessAPI, declared beside uemsDashboardAPI near the top, as its cache.
     */
    public static DCRemoteAccessAPI getDCRemoteAccessAPI(){
        if(dcRemoteAccessAPI==null){
            dcRemoteAccessAPI = (DCRemoteAccessAPI) getImplClassInstance("DC_REMOTE_ACCESS_API_CLASS");
        }
        return dcRemoteAccessAPI;
    }
    
    /**
     * Fields from here on are declared just above the getter that fills them.
     */
    private static SecuritySettingsAPI securitySettingsAPI=null;
    
    public static SecuritySettingsAPI getSecuritySettingsAPI() {
        if(securitySettingsAPI==null){
            securitySettingsAPI = (SecuritySettingsAPI) getImplClassInstance("DC_SECURITYSETTINGS_API_CLASS_NAME");
        }
        return securitySettingsAPI;
    }

    private static HomePageAPI homePageAPI = null;
    
    public static HomePageAPI getHomePageAPI(){
        if(homePageAPI == null){
            homePageAPI = (HomePageAPI) getImplClassInstance("DC_HOMEPAGE_API_CLASS_NAME");
        }
        return homePageAPI;
    }
    
    private static UserAccountManagementAPI userAccountManagementAPI = null;
    
    /**
     * The first non-null lookup of "DC_USER_ACCOUNT_MANAGEMENT_CLASS" is kept for every later
     * call.
     */
    public static UserAccountManagementAPI getUserAccountManagementAPI() {
        if(userAccountManagementAPI==null){
            userAccountManagementAPI = (UserAccountManagementAPI) getImplClassInstance("DC_USER_ACCOUNT_MANAGEMENT_CLASS");
        }
        return userAccountManagementAPI;
    }

    public static SystemManagerUtilAPI getSystemManagerUtilAPI() {
        if(systemManagerUtilAPI==null){
            systemManagerUtilAPI = (SystemManagerUtilAPI) getImplClassInstance("DC_SYSTEM_MANAGER_API_CLASS");
        }
        return systemManagerUtilAPI;
    }
    
    private static DCChatAPI dcChatApi = null;
    
    public static DCChatAPI getDcChatApi() {
        if(dcChatApi==null){
            dcChatApi = (DCChatAPI) getImplClassInstance("DC_CHAT_API_CLASS");
        }
        return dcChatApi;
    }

    private static AgentAuthDataProcessApi agentAuthDataProcessApi = null;

    private static DCScanUtilAPI scanUtilAPI = null;
     /**
      * The plain scan and compliance scan getters use separate keys and separate fields, so they
      * may resolve to different classes.
      */
     public static DCScanUtilAPI getScanUtilAPI(){
        if(scanUtilAPI==null){
            scanUtilAPI = (DCScanUtilAPI) getImplClassInstance("DC_SCAN_UTIL_API_CLASS");
        }
        return scanUtilAPI;
    }

    private static DCComplianceScanUtilAPI complianceScanUtilAPI = null;
     public static DCComplianceScanUtilAPI getComplianceScanUtilAPI(){
        if(complianceScanUtilAPI==null){
            complianceScanUtilAPI = (DCComplianceScanUtilAPI) getImplClassInstance("DC_COMPLIANCE_SCAN_UTIL_API_CLASS");
        }
        return complianceScanUtilAPI;
    }

    private static AnalyticsPlusIntegrationAPI analyticsPlusIntegrationAPI=null;

    public static AnalyticsPlusIntegrationAPI getAnalyticsPlusIntegrationAPI() {
        if(analyticsPlusIntegrationAPI==null){
            analyticsPlusIntegrationAPI = (AnalyticsPlusIntegrationAPI) getImplClassInstance("DC_ANALYTICS_PLUS_INTEGRATION_API_CLASS");
        }
        return analyticsPlusIntegrationAPI;
    }

    private static DCMSPUtilApi dcmspUtilApi = null;
    /**
     * Caches the MSP utility resolved from "DC_MSP_UTIL". getMSPMDMUtilAPI above uses a different
     * key and field.
     */
    public static DCMSPUtilApi getDCMSPUtilApi(){
        if(dcmspUtilApi==null){
            dcmspUtilApi = (DCMSPUtilApi) getImplClassInstance("DC_MSP_UTIL");
        }
        return dcmspUtilApi;
    }

    private static SoMApprovalApi somApprovalApi = null;
    /**
     * Lazily resolves the approval implementation under "SOM_APPROVAL_API".
     */
    public static SoMApprovalApi getSoMApprovalApi(){
        if (somApprovalApi == null) {
            somApprovalApi = (SoMApprovalApi) getImplClassInstance("SOM_APPROVAL_API");
        }
        return somApprovalApi;
    }
    
    private static ScheduleReportsApi scheduleReportsApi = null;
    
    /**
     * Caches the schedule reports utility after its first successful lookup.
     */
    public static ScheduleReportsApi getScheduleReportsApi() {
        if(scheduleReportsApi==null){
            scheduleReportsApi = (ScheduleReportsApi) getImplClassInstance("SCHEDULEREPORTS_UTIL");
        }
        return scheduleReportsApi;
    }
    /**
     * Caches for the four getters that follow, each filled only by its own getter.
     */
    private static EndpointIntelligenceCommonAPI endpointIntelligenceCommonAPI = null;
    private static GlobalTask probeGlobalTask = null;
    private static SensorsFactoryAPI sensorsFactoryAPI = null;
    private static WorkflowFactoryAPI workflowAPI = null;
    public static EndpointIntelligenceCommonAPI getEndpointIntelligenceCommonAPI() {
        if (endpointIntelligenceCommonAPI == null) {
            endpointIntelligenceCommonAPI = (EndpointIntelligenceCommonAPI) getImplClassInstance("ENDPOINT_INTELLIGENCE_CLASS");
        }
        return endpointIntelligenceCommonAPI;
    }
    /**
     * Returns a GlobalTask resolved from "PROBE_GLOBAL_TASK_CLASS", cached like the API getters.
     */
    public static GlobalTask getProbeGlobalTask(){
        if(probeGlobalTask == null){
            probeGlobalTask = (GlobalTask) getImplClassInstance("PROBE_GLOBAL_TASK_CLASS");
        }
        return probeGlobalTask;
    }
    /**
     * Named getSensorsAPI but caches into sensorsFactoryAPI under "SENSORS_CLASS".
     */
    public static SensorsFactoryAPI getSensorsAPI(){
        if(sensorsFactoryAPI==null){
            sensorsFactoryAPI = (SensorsFactoryAPI)getImplClassInstance("SENSORS_CLASS");
        }
        return sensorsFactoryAPI;
    }
    
    /**
     * Resolves "WORKFLOW_API_IMPL" once and returns the stored WorkflowFactoryAPI afterwards.
     */
    public static WorkflowFactoryAPI getWorkflowAPI(){
        if(workflowAPI==null){
            workflowAPI = (WorkflowFactoryAPI)getImplClassInstance("WORKFLOW_API_IMPL");
        }
        return workflowAPI;
    }
    
    /**
     * Only read by getDCServiceHandler; nothing in this class assigns it.
     */
    private static ServiceHandlerAPI dcServiceHandlerApi = null;
    
    /**
     * The field stays null, so every call returns the result of a new getImplClassInstance lookup
     * for "DC_SERVICE_HANDLER_CLASS" instead of a stored instance.
     */
    public static ServiceHandlerAPI getDCServiceHandler() {
        if(dcServiceHandlerApi==null) {
            return (ServiceHandlerAPI) getImplClassInstance("DC_SERVICE_HANDLER_CLASS");
        }
        return dcServiceHandlerApi;
    }
    
    private static ServiceHandlerAPI pmServiceHandlerApi = null;
    
    /**
     * Same pattern as getDCServiceHandler with "PM_SERVICE_HANDLER_CLASS": the lookup runs on each
     * call.
     */
    public static ServiceHandlerAPI getPMServiceHandler() {
        if(pmServiceHandlerApi==null) {
            return (ServiceHandlerAPI) getImplClassInstance("PM_SERVICE_HANDLER_CLASS");
        }
        return pmServiceHandlerApi;
    }
    
    private static ServiceHandlerAPI pmpServiceHandlerApi = null;
    
    /**
     * Each call resolves "PMP_SERVICE_HANDLER_CLASS" afresh, because pmpServiceHandlerApi is never
     * filled.
     */
    public static ServiceHandlerAPI getPMPServiceHandler() {
        if(pmpServiceHandlerApi==null) {
            return (ServiceHandlerAPI) getImplClassInstance("PMP_SERVICE_HANDLER_CLASS");
        }
        return pmpServiceHandlerApi;
    }
    
    private static ServiceHandlerAPI probeServerServiceHandlerApi = null;
    
    /**
     * Looks up "PROBE_SERVER_SERVICE_HANDLER_CLASS" on every call and returns that result
     * directly.
     */
    public static ServiceHandlerAPI getProbeServerServiceHandler() {
        if(probeServerServiceHandlerApi==null) {
            return (ServiceHandlerAPI) getImplClassInstance("PROBE_SERVER_SERVICE_HANDLER_CLASS");
        }
        return probeServerServiceHandlerApi;
    }
    
    private static ServiceHandlerAPI rapServiceHandlerApi = null;

    /**
     * Resolves "RAP_SERVICE_HANDLER_CLASS" per call, with nothing kept between calls.
     */
    public static ServiceHandlerAPI getRAPServiceHandler() {
        if(rapServiceHandlerApi==null) {
            return (ServiceHandlerAPI) getImplClassInstance("RAP_SERVICE_HANDLER_CLASS");
        }
        return rapServiceHandlerApi;
    }
    
    private static ServiceHandlerAPI rcServiceHandlerApi = null;

    /**
     * Resolves "RC_SERVICE_HANDLER_CLASS" per call, like the other service-handler getters.
     */
    public static ServiceHandlerAPI getRCServiceHandler() {
        if(rcServiceHandlerApi==null) {
            return (ServiceHandlerAPI) getImplClassInstance("RC_SERVICE_HANDLER_CLASS");
        }
        return rcServiceHandlerApi;
    }

    private static ServiceHandlerAPI vmpServiceHandlerApi = null;

    /**
     * Resolves "VMP_SERVICE_HANDLER_CLASS" on each call.
     */
    public static ServiceHandlerAPI getVMPServiceHandlerApi() {
        if(vmpServiceHandlerApi==null) {
            return (ServiceHandlerAPI) getImplClassInstance("VMP_SERVICE_HANDLER_CLASS");
        }
        return vmpServiceHandlerApi;
    }

    private static ServiceHandlerAPI dcpServiceHandlerApi = null;

    /**
     * Resolves "DCP_SERVICE_HANDLER_CLASS" on each call.
     */
    public static ServiceHandlerAPI getDCPServiceHandler() {
        if(dcpServiceHandlerApi==null) {
            return (ServiceHandlerAPI) getImplClassInstance("DCP_SERVICE_HANDLER_CLASS");
        }
        return dcpServiceHandlerApi;
    }

    /**
     * Has no cache field, so every call performs the lookup and cast again.
     */
    public static DCADAccessAPI getDCADAccessAPI() {
        return (DCADAccessAPI) getImplClassInstance("DC_AD_ACCESS_API_CLASS");
    }

    /**
     * Uncached: each call resolves "DC_CUSTOM_COLUMN_HANDLER_CLASS" and casts it.
     */
    public static DCCustomColumnHandler getDCCustomColumnHandler() {
        return (DCCustomColumnHandler) getImplClassInstance("DC_CUSTOM_COLUMN_HANDLER_CLASS");
    }

    /**
     * Uncached: each call resolves "DC_NOTIFICATION_SERVICE_API_CLASS" and casts it.
     */
    public static NotificationServiceAPI getNotificationServiceAPI() {
        return (NotificationServiceAPI) getImplClassInstance("DC_NOTIFICATION_SERVICE_API_CLASS");
    }

    /** True when the key names exactly one implementation class and that class can be loaded. */
    public static boolean isSingleImplProductClassAvailable(String settingsKey) {
        // Class.forName also initializes the class, so its static initializers run here. Several
        // failures all end in false rather than propagating: an exception from
        // getSingleImplProductClass, a null name (NullPointerException), an unknown class
        // (ClassNotFoundException), or a failing initializer or missing dependency
        // (ExceptionInInitializerError and NoClassDefFoundError, both LinkageError).
        try {
            Class.forName(com.me.devicemanagement.framework.server.util.ProductClassLoader.getSingleImplProductClass(settingsKey));
            return true;
        } catch (Exception | LinkageError ex) {
            return false;
        }
    }
}
