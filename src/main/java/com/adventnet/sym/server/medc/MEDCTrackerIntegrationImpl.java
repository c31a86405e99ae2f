/*
 * Gathers integration usage and health figures into one Properties object for the METrackLog
 * tracker. getTrackerProperties resets the shared serviceNowTrackerProperties field, then calls
 * the add* helpers in turn. Each helper reads settings through SolutionUtil, ServiceNowUtil,
 * METrackerUtil or IntegrationMETrackUtil, or queries tables through DataAccess and RelationalAPI,
 * and writes its own section under its own key. The per-integration helpers share one key scheme:
 * a count stored as "INTEGRATIONS_SETTINGS.<module>.<action>" is copied under a tracker name,
 * together with optional createdTime, firstIntegrationTime and daysTakenToIntegrate values. Most
 * helpers catch and log their own failures, so one failing section leaves the others in the
 * result.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.integration.servicenow.util.ServiceNowUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.dc.integration.core.siem.dccore.metracking.MEDCSIEMImpl;
import com.me.dc.integration.core.tracking.IntegrationMETrackUtil;
import com.me.galderel.server.mesolutions.util.SolutionUtilImpl;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method here is synchronized, and every section is written into the one
 * serviceNowTrackerProperties field, so concurrent getTrackerProperties calls on one instance
 * would write into the same object.
 */
public class MEDCTrackerIntegrationImpl implements MEDCTracker{
	/**
	 * Class name passed to every SyMLogger call as the source class.
	 */
	String sourceClass = "MEDCTrackerIntegrationImpl";
	/**
	 * Accumulates every section built during one getTrackerProperties call. It is replaced at the
	 * start of a call when non-empty, and this same object is returned to the caller.
	 */
	private Properties serviceNowTrackerProperties = new Properties();
	private Logger logger = Logger.getLogger("METrackLog");
	/**
	 * Parameter names looked up through ServiceNowUtil.getServiceNowParameter in
	 * getTrackerProperties; each value is copied into the SN_PROPERTIES JSON under a camel-case
	 * key.
	 */
	static final String IS_DATA_IN_SYNC = "IS_DATA_SYNC_COMPLETED";                                                                
    static final String USER_VALIDATION = "USER_VALIDATION";                                                                  
    static final String MULTIPLE_PLUGIN = "MULTIPLE_PLUGIN";                                                                  
    static final String PRIVILEGE_VALIDATION = "PRIVILEGE_VALIDATION";                                                        
    static final String IS_SERVICE_NOW_ENABLED = "IS_SERVICE_NOW_ENABLED";                                                    
    static final String IS_DATA_SYNC_FAILED = "IS_DATA_SYNC_FAILED";                                                          
    static final String IS_DATA_POSTING_FAILED = "IS_DATA_POSTING_FAILED";                                                    
    static final String COMPUTER_CREATED_TIME = "COMPUTER_CREATED_TIME";                                                      
    static final String SOFTWARE_CREATED_TIME = "SOFTWARE_CREATED_TIME";                                                      
    /**
     * Keys of the user-mapping section: the posted and not-posted row counts, and whether mapping
     * is configured ("Y" or "N").
     */
    public static final String USERMAPPING_SUCCESS="SNUserMappingSucc";                                        
    public static final String USERMAPPING_FAILURE="SNUserMappingFail";  
	static final String SOFTWARE_INSTALLATION_CREATED_TIME = "SOFTWARE_INSTALLATION_CREATED_TIME";                            
    static final String MANUFACTURER_CREATED_TIME = "MANUFACTURER_CREATED_TIME";                                              
    static final String NETWORK_ADAPTER_CREATED_TIME = "NETWORK_ADAPTER_CREATED_TIME";                                        
    public static final String USERMAPPING_DETAILS="SNUSERMAPPING_DETAILS";
    public static final String USERMAPPING_CONFIGURED = "SNUserMappingConf";     
    public static final String SERVICENOW_SOFTWARE_USAGE = "SERVICENOW_SOFTWARE_USAGE";
    public static final String SERVICENOW_ENABLED_TIME = "serviceNowEnabledTime";
    
    /**
     * Property key of the integration-interaction section; the next constant is the prefix of
     * every tracking parameter that section reads.
     */
    public static final String INTEGRATIONS_SETTINGS_HEADER = "integration_Interaction_Data";
    public static final String INTEGRATIONS_SETTINGS = "INTEGRATIONS_SETTINGS";
    public static final String DOT = ".";
    /**
     * Suffix pairs. The dotted forms are appended to a stored parameter name to find a first-time
     * value, and the FOR_METRACK forms are appended to the tracker name in the output. For
     * example, ".createdTime" is read and "CreatedTime" is written.
     */
    public static final String CREATE_TIME_WITH_DOT = ".createdTime";
    public static final String CREATE_TIME_FOR_METRACK = "CreatedTime";
    public static final String FIRST_INTEGRATION_TIME = ".firstIntegrationTime";
    public static final String DAYA_TAKEN_TO_INTEGRATE = DOT+"daysTakenToIntegrate";
    public static final String FIRST_INTEGRATION_TIME_FOR_METRACK = "FirstIntegrationTime";
    public static final String DAYA_TAKEN_TO_INTEGRATE_FOR_METRACK = "DaysTakenToIntegrate";
    public static final String DOWNLOAD_ADDON = "downloadAddon";
    public static final String DOWNLOAD_PLUGIN = "downloadPlugin";
    public static final String SERVER_DOWNLOADADDON = "serverDownloadAddon";
    public static final String CLOUD_DOWNLOADADDON = "cloudDownloadAddon";
    public static final String SETTINGS = "settings";
    public static final String INTEGRATION_NOW = "integrationNow";
    
    /**
     * From here on, constants are either tracker names written to the output (such as
     * "sdpBasePageCount") or module and action segments of stored parameter names (such as "sdp"
     * and "launchView").
     */
    public static final String SERVICE_DESK_PLUS = "SDP";
    public static final String SERVICE_DESK_PLUS_OD = "SDPOD";
    public static final String ASSETEXPLORE = "AE";
    public static final String SDP_BASE_PAGE_COUNT = "sdpBasePageCount";
    
    public static final String JIRA = "jira";
    public static final String JIRAOD = "jiraOD";
    public static final String JIRA_DOWNLOAD_PLUGIN = "jiraDownloadPlugin";
    public static final String JIRA_SDP_BASE_PAGE_COUNT = "jiraBasePageCount";
    public static final String JIRA_SERVER_DOWNLOADADDON = "jiraServerDownloadAddon";
    public static final String JIRA_CLOUD_DOWNLOADADDON = "jiraCloudDownloadAddon";
    public static final String JIRA_INTEGRATION_NOW = "jiraIntegrationNow";
    
    public static final String ZENDESK = "zendesk";
    public static final String ZENDESK_BASE_PAGE_COUNT = "zendeskBasePageCount";
    public static final String ZENDESK_INTEGRATE_NOW = "zendeskIntegrateNow";
    public static final String INTEGRATE = "integrate";
    
    public static final String SERVICENOW = "serviceNow";
    public static final String SNOW_DOWNLOAD_PLUGIN = "snowDownloadPlugin";
    public static final String SNOW_BASE_PAGE_COUNT = "snowBasePageCount";
    public static final String INSTALL_APP_SGC = "installAppSGC";
    public static final String CONF_SNOW_SGC = "configureServiceNowSGC";
    public static final String TRY_SERVICE_NOW_SGC = "tryServiceNowSGC";
    
    public static final String ANALYTICS_PLUS = "analyticsPlus";
    public static final String ANALYTICS_PLUS_BASE_PAGE_COUNT = "analyticsPlusBasePageCount";
    public static final String ANALYTICS_PLUS_DOWNLOADADDON = "analyticsPlusDownloadAddon";
    
    public static final String T_BASE_PAGE_COUNT = "tenableBasePageCount";
    public static final String T_TENABLE_IO = "tenableTenableIO";
    public static final String T_TENABLE_SC ="tenableTenableSC";
    public static final String T_SPOTLIGHT ="tenableSpotlight";
    public static final String T_CONF_INSIGHT_VM_CLOUD = "tenableConfInsightVMCloud";
    public static final String T_CONF_INSIGHT_VM_OP = "tenableConfInsightVMOP";
    public static final String T_INTEGRATION_NOW = "tenableIntegration";
    
    public static final String ELA_BASE_PAGE_COUNT ="elaBasePageCount";
    /**
     * Same text as INTEGRATE; the ELA section reads the "integrate" action of module "ela".
     */
    public static final String ELA_INTEGRATE = "integrate";
    
    public static final String ELA = "ela";
    public static final String LAUNCH_VIEW = "launchView";
    
    public static final String SDP = "sdp";
    public static final String CONF_SDP = "configureSDP";
    public static final String CONF_SDPOD = "configureSDPOD";
    public static final String CONF_AE = "configureAE";
    
    public static final String CONF_JIRA= "configureJira";
    public static final String CONF_JIRAOD = "configureJiraOD";
    
    public static final String CONF_SNOW = "configureServiceNow";
    
    /**
     * Module segment shared by the launch-view, integrate-now and five configure actions read in
     * addTenableIntegrationDetails.
     */
    public static final String TP_INEGERATION = "tpIntegration";
    public static final String CONF_TENABLE_IO = "configureTenableIO";
    public static final String CONF_TENABLE_SC = "configureTenableSC";
    public static final String CONF_SPOTLIGHT = "configureSpotlight";
    public static final String CONF_INSIGHTVM_CLOUD = "configureInsightVM(Cloud)";
    public static final String CONF_INSIGHTVM_OP = "configureInsightVM(OP)";
    public static final String ELAINTEGRATION_DETAILS = "ELAINTEGRATION_DETAILS";
    public static final String PAMINTEGRATION_DETAILS = "PAMINTEGRATION_DETAILS";
    
    /**
     * Keys of the Splunk section JSON: whether a Splunk-scope API credential exists, the per-input
     * list and its fields, and the first enabled time.
     */
    public static final String IS_AUTHTOKEN_GENERATED = "isAuthTokenGenerated";
    public static final String SPLUNK_INTEGRAION = "Splunk_Integration";
    public static final String SPLUNK_INPUT_DETAILS = "inputDetails";
    public static final String SPLUNK_MODULE = "module";
    public static final String SPLUNK_INTERVAL = "interval";
    public static final String SPLUNK_STATUS = "status";
    public static final String SPLUNK_REMAKRS = "remarks";
    public static final String SPLUNK_LAST_SUCCESSFUL_SYNC_TIME = "lastSuccessfulSyncTime";
    public static final String SPLUNK_FIRST_ENABLED_TIME = "FirstEnabledTime";
    /**
     * Builds and returns the full tracker property set. Sections are added in a fixed order: user
     * mapping, integration interactions, PAM and Splunk, then the ServiceNow parameter JSON and
     * the ELA details. The first four run before the try block. The last two are set only if
     * everything inside the try succeeds, so a failure there keeps the earlier sections but omits
     * SN_PROPERTIES and ELAINTEGRATION_DETAILS.
     */
    @Override
    public Properties getTrackerProperties() {
    	SyMLogger.info(logger, sourceClass, "getProperties", "ServiceNow implementation starts...");
    	// Replacing the field rather than clearing it means a Properties object returned by an
    	// earlier call is not changed by this one. When the field is empty it is reused as is.
    	if(!serviceNowTrackerProperties.isEmpty()) {
    		serviceNowTrackerProperties =  new Properties();
    	}
    	
 		addUserMappingProperty();
		addInteractionIntegrationDetails();
		addPAMIntegrationProperties();
		addSplunkMeTrackDetails();
		JSONObject jsonObject = new JSONObject();
 		ServiceNowUtil serviceNowUtil = ServiceNowUtil.getInstance();
	 	try {
	 		// The local JSON is written as one string only after all puts, so a failure in any put
	 		// or in the computer count below skips both remaining properties.
	 		jsonObject.put("isDataInSync", serviceNowUtil.getServiceNowParameter(IS_DATA_IN_SYNC));
	 		jsonObject.put("userValidation", serviceNowUtil.getServiceNowParameter(USER_VALIDATION));
	 		jsonObject.put("multiplePlugin", serviceNowUtil.getServiceNowParameter(MULTIPLE_PLUGIN));
	 		jsonObject.put("privilegeValidation", serviceNowUtil.getServiceNowParameter(PRIVILEGE_VALIDATION));
	 		jsonObject.put("isServiceNowEnabled", serviceNowUtil.getServiceNowParameter(IS_SERVICE_NOW_ENABLED));
	 		jsonObject.put("isDataSyncFailed", serviceNowUtil.getServiceNowParameter(IS_DATA_SYNC_FAILED));
	 		jsonObject.put("isDataPostingFailed", serviceNowUtil.getServiceNowParameter(IS_DATA_POSTING_FAILED));
	 		jsonObject.put("computerLastSyncTime", serviceNowUtil.getServiceNowParameter(COMPUTER_CREATED_TIME));
	 		jsonObject.put("softwareLastSyncTime", serviceNowUtil.getServiceNowParameter(SOFTWARE_CREATED_TIME));
	 		jsonObject.put("installationLastSyncTime", serviceNowUtil.getServiceNowParameter(SOFTWARE_INSTALLATION_CREATED_TIME));
	 		jsonObject.put("manufacturerLastSyncTime", serviceNowUtil.getServiceNowParameter(MANUFACTURER_CREATED_TIME));
	 		jsonObject.put("networkAdapterLastSyncTime", serviceNowUtil.getServiceNowParameter(NETWORK_ADAPTER_CREATED_TIME));
	 		// getNoOfComputersSynced declares Exception; anything it throws lands in the generic
	 		// catch below.
	 		jsonObject.put("noOfComputersSynced", getNoOfComputersSynced());
	 		addServiceGraphConnectorData(jsonObject);
			serviceNowTrackerProperties.setProperty("SN_PROPERTIES", jsonObject.toString());
			// Stores the string form of what MEDCSIEMImpl.getTrackerProperties returns, under the
			// ELA key.
			serviceNowTrackerProperties.setProperty(ELAINTEGRATION_DETAILS,MEDCSIEMImpl.getTrackerProperties().toString());
	 	} catch (JSONException e) {
    		SyMLogger.error(logger, sourceClass, "getProperties", "JSONException occurred while constructing servicenow parameters ", e);
    	} catch (Exception e) {
    		SyMLogger.error(logger, sourceClass, "getProperties", "Exception occurred while constructing servicenow parameters ", e);
    	}
	 	SyMLogger.info(logger, sourceClass, "getProperties", "Details Summary : "+ serviceNowTrackerProperties);
    	SyMLogger.info(logger, sourceClass, "getProperties", "ServiceNow implementation ends...");
    	return serviceNowTrackerProperties;
    }
	/**
	 * Adds Service Graph Connector flags and counters to the ServiceNow JSON. Flags are written as
	 * "true" or "false" strings, and counters as returned by IntegrationMETrackUtil.getParam.
	 */
	private void addServiceGraphConnectorData(JSONObject jsonObject) {
		boolean isServiceGraphEnabled = ServiceNowUtil.getInstance().getIsServiceGraphEnabled();
	    jsonObject.put("isServiceGraphEnabled", String.valueOf(isServiceGraphEnabled));
	    // Because of the short-circuit, isSAMEnabled is consulted only when Service Graph is
	    // enabled, so SAM reports "false" whenever Service Graph is off.
	    boolean isSAMEnabled = isServiceGraphEnabled && ServiceNowUtil.getInstance().isSAMEnabled();
	    jsonObject.put("isSAMEnabled", String.valueOf(isSAMEnabled));
	    jsonObject.put("isSoftwareUsageEnabled", String.valueOf(SolutionUtil.getInstance().getIntegrationParams(SERVICENOW_SOFTWARE_USAGE))); 
	    jsonObject.put(SERVICENOW_ENABLED_TIME, IntegrationMETrackUtil.getParam("SERVICE_GRAPH_CONNECTOR_ENABLED_TIME"));
	    jsonObject.put("sgcBatchReachedCount", IntegrationMETrackUtil.getParam("SGC_BATCH_REACHED_COUNT"));
	    jsonObject.put("sgcBatchNotReachedCount", IntegrationMETrackUtil.getParam("SGC_BATCH_NOT_REACHED_COUNT"));
	}
	/**
	 * Builds the PAM section: an enabled flag as 1 or 0, and four iFrame counters read from
	 * integration parameters.
	 */
	private void addPAMIntegrationProperties() {
		JSONObject pamDetails = new JSONObject();
		int isPAMEnabled =0;
		if(SolutionUtil.getInstance().getIntegrationParams("PAM_Integration_Enabled")) {
			isPAMEnabled = 1;
		}
		 pamDetails.put("isEnabled",isPAMEnabled);
		 String  count = SolutionUtilImpl.getInstance().getIntegrationParamsValue("PAM_DC_IFRAME_COUNT");
		 // A null or empty stored value counts as 0. A value that is not an integer makes
		 // Integer.parseInt throw; this method has no catch and is called before the try in
		 // getTrackerProperties, so the exception leaves that method.
		 int intCount = (count!=null && !count.isEmpty()) ? Integer.parseInt(count) : 0;
		 pamDetails.put("iFrameCount", intCount);		//iFrame Called
		 
		 count = SolutionUtilImpl.getInstance().getIntegrationParamsValue("PAM_DC_IFRAME_NO_ACP_ERR_COUNT");
		 intCount = (count!=null && !count.isEmpty()) ? Integer.parseInt(count) : 0;
		 pamDetails.put("iFrameNoACPErrCount", intCount);
		 
		 count = SolutionUtilImpl.getInstance().getIntegrationParamsValue("PAM_DC_IFRAME_NO_USER_ERR_COUNT");
		 intCount = (count!=null && !count.isEmpty()) ? Integer.parseInt(count) : 0;
		 pamDetails.put("iFrameNoUserErrCount", intCount);
		 
		 count = SolutionUtilImpl.getInstance().getIntegrationParamsValue("PAM_DC_IFRAME_NO_ACCESS_ERR_COUNT");
		 intCount = (count!=null && !count.isEmpty()) ? Integer.parseInt(count) : 0;
		 pamDetails.put("iFrameNoAccessErrCount", intCount);
		 // Uses Hashtable put, so the value stored is the JSONObject itself rather than its string
		 // form as in the other sections.
		 serviceNowTrackerProperties.put(PAMINTEGRATION_DETAILS, pamDetails);
		
	}
	/**
	 * Builds the interaction section from every tracking parameter whose name starts with
	 * "INTEGRATIONS_SETTINGS.". Each add*Details call fills the same output object, so tracker
	 * names must stay distinct across integrations or later ones overwrite earlier ones.
	 */
	private void addInteractionIntegrationDetails() {
		JSONObject interactionIntegrationDetails = new JSONObject();
		String sourceMethod = "addInteractionIntegrationDetails";
		try {
			// The lookups below expect this object's keys to be full parameter names, prefix
			// included.
			JSONObject IntegrationDBDetails = METrackerUtil.getMETrackParamsStartsWith(INTEGRATIONS_SETTINGS + DOT);
			addServiceDeskPlusDetails(IntegrationDBDetails, interactionIntegrationDetails);
			addJiraDetails(IntegrationDBDetails, interactionIntegrationDetails);
			addServiceNowDetails(IntegrationDBDetails, interactionIntegrationDetails);
			addZendeskDetails(IntegrationDBDetails, interactionIntegrationDetails);
			addAnalyticsPlusDetails(IntegrationDBDetails, interactionIntegrationDetails);
			addTenableIntegrationDetails(IntegrationDBDetails, interactionIntegrationDetails);
			addELADetails(IntegrationDBDetails, interactionIntegrationDetails);
			
			
			 // Reached when the prefix lookup succeeds. Each helper above catches its own errors,
			 // so one failed integration only leaves its own keys partly filled.
			 serviceNowTrackerProperties.setProperty(INTEGRATIONS_SETTINGS_HEADER, interactionIntegrationDetails.toString());
			
			 
			
		} catch(Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
		}
	}
	
	/**
	 * Adds the ELA count under "elaBasePageCount". Unlike the other modules, it reads the
	 * "integrate" action of "ela" rather than "launchView". As in the sibling helpers, the second
	 * parameter is the output object.
	 */
	private JSONObject addELADetails(JSONObject integrationDetails, JSONObject addServiceDeskPlusDetails) {
		try {
			addServiceDeskPlusDetails.put(ELA_BASE_PAGE_COUNT,getInteractionTrackingCount(integrationDetails, ELA, ELA_INTEGRATE));
			addVeryFirstTimeFieldsEntry(integrationDetails, ELA_BASE_PAGE_COUNT, addServiceDeskPlusDetails, ELA, ELA_INTEGRATE);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addELADetails", "Error: ", e);
		}
		  return addServiceDeskPlusDetails;
	}
	
	/**
	 * Adds four counts: the launch view and the configureSDP, configureSDPOD and configureAE
	 * actions. The counts go first, then the first-time fields for the same four actions. If one
	 * put throws, the rest is skipped and the object keeps what was already added.
	 */
	private JSONObject addServiceDeskPlusDetails(JSONObject integrationDetails, JSONObject addServiceDeskPlusDetails) {
		try {
			addServiceDeskPlusDetails.put(SDP_BASE_PAGE_COUNT,getInteractionTrackingCount(integrationDetails, SDP, LAUNCH_VIEW));
			addServiceDeskPlusDetails.put(SERVICE_DESK_PLUS,getInteractionTrackingCount(integrationDetails, SDP, CONF_SDP));
			addServiceDeskPlusDetails.put(SERVICE_DESK_PLUS_OD,getInteractionTrackingCount(integrationDetails, SDP, CONF_SDPOD));
			addServiceDeskPlusDetails.put(ASSETEXPLORE,getInteractionTrackingCount(integrationDetails, SDP, CONF_AE));
			addVeryFirstTimeFieldsEntry(integrationDetails, SDP_BASE_PAGE_COUNT, addServiceDeskPlusDetails, SDP, LAUNCH_VIEW);
			addVeryFirstTimeFieldsEntry(integrationDetails, SERVICE_DESK_PLUS, addServiceDeskPlusDetails, SDP, CONF_SDP);
			addVeryFirstTimeFieldsEntry(integrationDetails, SERVICE_DESK_PLUS_OD, addServiceDeskPlusDetails, SDP, CONF_SDPOD);
			addVeryFirstTimeFieldsEntry(integrationDetails, ASSETEXPLORE, addServiceDeskPlusDetails, SDP, CONF_AE);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addServiceDeskPlusDetails", "Error: ", e);
		}
		  return addServiceDeskPlusDetails;
	}

	// Copies the created, first-integration and days-taken values of an action when they were recorded
	private void addVeryFirstTimeFieldsEntry(JSONObject integrationDetails, String meTrackName,
			JSONObject addServiceDeskPlusDetails, String moduleName, String dbFieldName) {
		// Example: meTrackName "sdpBasePageCount", module "sdp" and action "launchView" check
		// "INTEGRATIONS_SETTINGS.sdp.launchView.createdTime" and, if it is present, write its
		// value as "sdpBasePageCountCreatedTime".
		if(integrationDetails.has(INTEGRATIONS_SETTINGS + DOT + moduleName + DOT + dbFieldName + CREATE_TIME_WITH_DOT)) {
			addServiceDeskPlusDetails.put(meTrackName + CREATE_TIME_FOR_METRACK,getInteractionTrackingCount(integrationDetails, moduleName, dbFieldName + CREATE_TIME_WITH_DOT));		
			}
		// Only keys actually present are copied, so a missing first-time value leaves no output
		// key rather than a "0".
		if(integrationDetails.has(INTEGRATIONS_SETTINGS + DOT + moduleName + DOT + dbFieldName + FIRST_INTEGRATION_TIME) ) {
			addServiceDeskPlusDetails.put(meTrackName + FIRST_INTEGRATION_TIME_FOR_METRACK,getInteractionTrackingCount(integrationDetails, moduleName, dbFieldName + FIRST_INTEGRATION_TIME));		
			}
		// DAYA_TAKEN_TO_INTEGRATE already starts with a dot, so the key read ends in
		// ".daysTakenToIntegrate" and the key written ends in "DaysTakenToIntegrate".
		if(integrationDetails.has(INTEGRATIONS_SETTINGS + DOT + moduleName + DOT + dbFieldName + DAYA_TAKEN_TO_INTEGRATE)) {
			addServiceDeskPlusDetails.put(meTrackName + DAYA_TAKEN_TO_INTEGRATE_FOR_METRACK,getInteractionTrackingCount(integrationDetails, moduleName, dbFieldName + DAYA_TAKEN_TO_INTEGRATE));		
			}
	}

	/**
	 * Adds seven Jira counts (the launch view, configure, add-on download and integrate-now
	 * actions), then their first-time fields.
	 */
	private JSONObject addJiraDetails(JSONObject integrationDetails, JSONObject addJiraDetails) {
		try {
			addJiraDetails.put(JIRA_SDP_BASE_PAGE_COUNT,getInteractionTrackingCount(integrationDetails, JIRA, LAUNCH_VIEW));
			// The output key here is the module name "jira" itself, holding the configureJira
			// count.
			addJiraDetails.put(JIRA,getInteractionTrackingCount(integrationDetails, JIRA, CONF_JIRA));
			addJiraDetails.put(JIRAOD,getInteractionTrackingCount(integrationDetails, JIRA, CONF_JIRAOD));
			// The tracker name says plugin, but the action read is downloadAddon.
			addJiraDetails.put(JIRA_DOWNLOAD_PLUGIN,getInteractionTrackingCount(integrationDetails, JIRA, DOWNLOAD_ADDON));
			addJiraDetails.put(JIRA_SERVER_DOWNLOADADDON,getInteractionTrackingCount(integrationDetails, JIRA, SERVER_DOWNLOADADDON));
			addJiraDetails.put(JIRA_CLOUD_DOWNLOADADDON, getInteractionTrackingCount(integrationDetails, JIRA, CLOUD_DOWNLOADADDON));
			addJiraDetails.put(JIRA_INTEGRATION_NOW, getInteractionTrackingCount(integrationDetails, JIRA, INTEGRATION_NOW));
			
			addVeryFirstTimeFieldsEntry(integrationDetails, JIRA_SDP_BASE_PAGE_COUNT, addJiraDetails, JIRA, LAUNCH_VIEW);
			addVeryFirstTimeFieldsEntry(integrationDetails, JIRA, addJiraDetails, JIRA, CONF_JIRA);
			addVeryFirstTimeFieldsEntry(integrationDetails, JIRAOD, addJiraDetails, JIRA, CONF_JIRAOD);
			addVeryFirstTimeFieldsEntry(integrationDetails, JIRA_DOWNLOAD_PLUGIN, addJiraDetails, JIRA, DOWNLOAD_ADDON);
			addVeryFirstTimeFieldsEntry(integrationDetails, JIRA_SERVER_DOWNLOADADDON, addJiraDetails, JIRA, SERVER_DOWNLOADADDON);
			addVeryFirstTimeFieldsEntry(integrationDetails, JIRA_CLOUD_DOWNLOADADDON, addJiraDetails, JIRA, CLOUD_DOWNLOADADDON);
			addVeryFirstTimeFieldsEntry(integrationDetails, JIRA_INTEGRATION_NOW, addJiraDetails, JIRA, INTEGRATION_NOW);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addJiraDetails", "Error: ", e);
		}
		  return addJiraDetails;
	}
	
	/**
	 * Adds the Zendesk launch-view count and the "integrate" action count, then their first-time
	 * fields.
	 */
	private JSONObject addZendeskDetails(JSONObject integrationDetails, JSONObject addZendeskDetails) {
		try {
			addZendeskDetails.put(ZENDESK_BASE_PAGE_COUNT,getInteractionTrackingCount(integrationDetails, ZENDESK, LAUNCH_VIEW));
			addZendeskDetails.put(ZENDESK_INTEGRATE_NOW,getInteractionTrackingCount(integrationDetails, ZENDESK, INTEGRATE));
			addVeryFirstTimeFieldsEntry(integrationDetails, ZENDESK_BASE_PAGE_COUNT, addZendeskDetails, ZENDESK, LAUNCH_VIEW);
			addVeryFirstTimeFieldsEntry(integrationDetails, ZENDESK_INTEGRATE_NOW, addZendeskDetails, ZENDESK, INTEGRATE);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addZendeskDetails", "Error: ", e);
		}
		  return addZendeskDetails;
	}
	
	/**
	 * Adds six ServiceNow counts, including the three Service Graph Connector actions, whose
	 * tracker names equal their action names. Unlike its siblings it returns nothing; the caller
	 * ignores every helper's return value.
	 */
	private void addServiceNowDetails(JSONObject integrationDetails, JSONObject addServiceNowDetails) {
		try {
			addServiceNowDetails.put(SNOW_BASE_PAGE_COUNT,getInteractionTrackingCount(integrationDetails, SERVICENOW, LAUNCH_VIEW));
			// Output key "serviceNow" holds the configureServiceNow count.
			addServiceNowDetails.put(SERVICENOW,getInteractionTrackingCount(integrationDetails, SERVICENOW, CONF_SNOW));
			addServiceNowDetails.put(SNOW_DOWNLOAD_PLUGIN,getInteractionTrackingCount(integrationDetails, SERVICENOW, DOWNLOAD_PLUGIN));
			addServiceNowDetails.put(INSTALL_APP_SGC,getInteractionTrackingCount(integrationDetails, SERVICENOW, INSTALL_APP_SGC));
			addServiceNowDetails.put(CONF_SNOW_SGC,getInteractionTrackingCount(integrationDetails, SERVICENOW, CONF_SNOW_SGC));
			addServiceNowDetails.put(TRY_SERVICE_NOW_SGC,getInteractionTrackingCount(integrationDetails, SERVICENOW, TRY_SERVICE_NOW_SGC));
			
			addVeryFirstTimeFieldsEntry(integrationDetails, SNOW_BASE_PAGE_COUNT, addServiceNowDetails, SERVICENOW, LAUNCH_VIEW);
			addVeryFirstTimeFieldsEntry(integrationDetails, SERVICENOW, addServiceNowDetails, SERVICENOW, CONF_SNOW);
			addVeryFirstTimeFieldsEntry(integrationDetails, SNOW_DOWNLOAD_PLUGIN, addServiceNowDetails, SERVICENOW, DOWNLOAD_PLUGIN);
			addVeryFirstTimeFieldsEntry(integrationDetails, INSTALL_APP_SGC, addServiceNowDetails, SERVICENOW, INSTALL_APP_SGC);
			addVeryFirstTimeFieldsEntry(integrationDetails, CONF_SNOW_SGC, addServiceNowDetails, SERVICENOW, CONF_SNOW_SGC);
			addVeryFirstTimeFieldsEntry(integrationDetails, TRY_SERVICE_NOW_SGC, addServiceNowDetails, SERVICENOW, TRY_SERVICE_NOW_SGC);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addServiceNowDetails", "Error: ", e);
		}
	}

	/**
	 * Adds the Analytics Plus launch-view and download counts. The download value is read from the
	 * downloadPlugin action but written under the analyticsPlusDownloadAddon name.
	 */
	private JSONObject addAnalyticsPlusDetails(JSONObject integrationDetails, JSONObject addAnalyticsPlusDetails) {
		try {
			addAnalyticsPlusDetails.put(ANALYTICS_PLUS_BASE_PAGE_COUNT,getInteractionTrackingCount(integrationDetails, ANALYTICS_PLUS, LAUNCH_VIEW));
			addAnalyticsPlusDetails.put(ANALYTICS_PLUS_DOWNLOADADDON, getInteractionTrackingCount(integrationDetails, ANALYTICS_PLUS, DOWNLOAD_PLUGIN));
			addVeryFirstTimeFieldsEntry(integrationDetails, ANALYTICS_PLUS_BASE_PAGE_COUNT, addAnalyticsPlusDetails, ANALYTICS_PLUS, LAUNCH_VIEW);
			addVeryFirstTimeFieldsEntry(integrationDetails, ANALYTICS_PLUS_DOWNLOADADDON, addAnalyticsPlusDetails, ANALYTICS_PLUS, DOWNLOAD_PLUGIN);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addAnalyticsPlusDetails", "Error: ", e);
		}
		  return addAnalyticsPlusDetails;
	}
	
	/**
	 * Adds seven counts for the tpIntegration module (launch view, integrate-now and five
	 * configure actions), then their first-time fields.
	 */
	private JSONObject addTenableIntegrationDetails(JSONObject integrationDetails, JSONObject addTenableIntegrationDetails) {
		try {
			addTenableIntegrationDetails.put(T_BASE_PAGE_COUNT,getInteractionTrackingCount(integrationDetails, TP_INEGERATION, LAUNCH_VIEW));
			addTenableIntegrationDetails.put(T_INTEGRATION_NOW,getInteractionTrackingCount(integrationDetails, TP_INEGERATION, INTEGRATION_NOW));
			addTenableIntegrationDetails.put(T_TENABLE_IO, getInteractionTrackingCount(integrationDetails, TP_INEGERATION, CONF_TENABLE_IO));
			addTenableIntegrationDetails.put(T_TENABLE_SC, getInteractionTrackingCount(integrationDetails, TP_INEGERATION, CONF_TENABLE_SC));
			addTenableIntegrationDetails.put(T_SPOTLIGHT, getInteractionTrackingCount(integrationDetails, TP_INEGERATION, CONF_SPOTLIGHT));
			addTenableIntegrationDetails.put(T_CONF_INSIGHT_VM_CLOUD, getInteractionTrackingCount(integrationDetails, TP_INEGERATION, CONF_INSIGHTVM_CLOUD));
			addTenableIntegrationDetails.put(T_CONF_INSIGHT_VM_OP, getInteractionTrackingCount(integrationDetails, TP_INEGERATION, CONF_INSIGHTVM_OP));
			
			addVeryFirstTimeFieldsEntry(integrationDetails, T_BASE_PAGE_COUNT, addTenableIntegrationDetails, TP_INEGERATION, LAUNCH_VIEW);
			addVeryFirstTimeFieldsEntry(integrationDetails, T_INTEGRATION_NOW, addTenableIntegrationDetails, TP_INEGERATION, INTEGRATION_NOW);
			addVeryFirstTimeFieldsEntry(integrationDetails, T_TENABLE_IO, addTenableIntegrationDetails, TP_INEGERATION, CONF_TENABLE_IO);
			addVeryFirstTimeFieldsEntry(integrationDetails, T_TENABLE_SC, addTenableIntegrationDetails, TP_INEGERATION, CONF_TENABLE_SC);
			addVeryFirstTimeFieldsEntry(integrationDetails, T_SPOTLIGHT, addTenableIntegrationDetails, TP_INEGERATION, CONF_SPOTLIGHT);
			addVeryFirstTimeFieldsEntry(integrationDetails, T_CONF_INSIGHT_VM_CLOUD, addTenableIntegrationDetails, TP_INEGERATION, CONF_INSIGHTVM_CLOUD);
			addVeryFirstTimeFieldsEntry(integrationDetails, T_CONF_INSIGHT_VM_OP, addTenableIntegrationDetails, TP_INEGERATION, CONF_INSIGHTVM_OP);
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, "addTenableIntegrationDetails", "Error: ", e);
		}
		  return addTenableIntegrationDetails;
	}
    /**
     * Builds the user-mapping section from the counts of DCSNOWUserMapping rows posted and not
     * posted, plus whether mapping is configured, all written as one JSON string.
     */
    public void addUserMappingProperty() {
        String sourceMethod = "addUserMappingProperty";
        try{
        	Properties userMappingProperties=new Properties();
            Boolean isdataPosted;
            String userMappingEnabled;
            isdataPosted=true;
            userMappingEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SERVICENOW_USERMAPPING");
            // Only a case-insensitive "true" maps to "Y"; null, empty or any other value gives
            // "N".
            if(userMappingEnabled!=null && !userMappingEnabled.isEmpty() && ((userMappingEnabled.equalsIgnoreCase("true")))){
                    userMappingEnabled="Y";                                
                }else {
                    userMappingEnabled="N";
                }
            
            // isdataPosted is always true here, so the first call counts rows with IS_DATA_POSTED
            // true and the second, given its negation, counts rows with it false.
            userMappingProperties=addUserMappingDetails(userMappingProperties,USERMAPPING_SUCCESS,isdataPosted );                                            
            userMappingProperties=addUserMappingDetails(userMappingProperties,USERMAPPING_FAILURE,!isdataPosted);
            userMappingProperties.setProperty(USERMAPPING_CONFIGURED, userMappingEnabled);                                
            JSONObject addAssetJSONobj=new JSONObject();
            // Converts the three properties into a JSON object so the section is stored as a
            // single string.
            addAssetJSONobj=METrackerUtil.createJSONObject(userMappingProperties);
            serviceNowTrackerProperties.setProperty(USERMAPPING_DETAILS, addAssetJSONobj.toString());
            
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
        }
    }
    /**
     * Counts DCSNOWUserMapping rows whose IS_DATA_POSTED equals isdataPost and stores the count
     * under propertyName in the given Properties, which is also returned. If the query fails, the
     * error is logged and the property is not set.
     */
    public Properties addUserMappingDetails(Properties assetProperties,String propertyName,Boolean isdataPost) {
        String sourceMethod="addUserMappingDetails";
        
        RelationalAPI relationalAPI = null;
        Connection conn = null;
        DataSet ds = null;
        // Stays "-" when the count cell is null, so the tracker then sees "-" rather than a
        // number.
        String dataCount = "-";
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DCSNOWUserMapping"));
            Column resourceCount = new Column("DCSNOWUserMapping", "RESOURCE_ID").count();
            query.addSelectColumn(resourceCount);
            Criteria criteria = new Criteria(new Column("DCSNOWUserMapping", "IS_DATA_POSTED"), isdataPost, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, conn);
            // A count aggregate returns a single row, so the loop ends with that row's first
            // column.
            while (ds.next()) {
                Object value=ds.getValue(1);
                if(value!=null){
                dataCount = value.toString();
                }
            }
            assetProperties.setProperty(propertyName, dataCount);
            return assetProperties;

        }

        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Error: ", e);
            return assetProperties;
        } 
        
        finally {
            // Closes the data set before the connection, and the connection only when still open.
            // Close errors are logged and do not replace the value already returned.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                    conn=null;
                }
            } catch (Exception e) {
                SyMLogger.error(logger, sourceClass, "sourceMethod", "Exception when closing streams : ", e);
            }
            
        }
    
    }
    /**
     * Returns the number of ServiceNowInvComputerMapping rows by loading the mapping and computer
     * IDs of every row and taking the row count from the DataObject. Errors propagate to the
     * caller.
     */
    private Integer getNoOfComputersSynced() throws Exception
    {
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ServiceNowInvComputerMapping"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "MAPPING_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ServiceNowInvComputerMapping", "COMPUTER_ID"));
		DataObject dataObject = DataAccess.get(selectQuery);
		return dataObject.size("ServiceNowInvComputerMapping");
    	
    }
    /**
     * Reads one tracked value as a string, or "0" when absent. Example: module "jira" with key
     * "configureJira" reads "INTEGRATIONS_SETTINGS.jira.configureJira".
     */
    private String getInteractionTrackingCount(JSONObject integrationDetails, String moduleName, String keyName) {
		return integrationDetails.optString(INTEGRATIONS_SETTINGS+DOT+moduleName+DOT+keyName,"0");
    }
    /**
     * Builds the Splunk section: whether an API credential exists for the "SplunkIntegration"
     * scope, the first enabled time, and one entry per configured Splunk input.
     */
    private void addSplunkMeTrackDetails(){
    	String sourceMethod="addSplunkMeTrackDetails";
    	JSONObject splunkMeTrackDetails = new JSONObject();
    	ArrayList splunkInputDetails = new ArrayList<>();
    	try {
			SelectQuery authTokenSq = new SelectQueryImpl(
					Table.getTable("APICREDENTIALSCOPEREL"));
			authTokenSq.addSelectColumn(Column.getColumn(
					"APICREDENTIALSCOPEREL", "*"));

			// The inner join on SCOPE_ID lets the scope-name criteria below filter credential
			// links by their scope.
			authTokenSq
					.addJoin(new Join("APICREDENTIALSCOPEREL",
							"APICREDENTIALSCOPE", new String[] { "SCOPE_ID" },
							new String[] { "SCOPE_ID" }, Join.INNER_JOIN));

			Criteria scopeNameCri = new Criteria(Column.getColumn(
					"APICREDENTIALSCOPE", "SCOPE_NAME"), "SplunkIntegration",
					QueryConstants.EQUAL);
			authTokenSq.setCriteria(scopeNameCri);
			DataObject authTokenDOB = DataAccess.get(authTokenSq);
			// Any matching credential row sets the flag to "true".
			if (!authTokenDOB.isEmpty() && authTokenDOB !=null) {
				splunkMeTrackDetails.put(IS_AUTHTOKEN_GENERATED, "true");
			} else {
				splunkMeTrackDetails.put(IS_AUTHTOKEN_GENERATED, "false");
			}
			
			SelectQuery integrationParamsSq = new SelectQueryImpl(
					new Table("IntegrationParams"));
			integrationParamsSq.addSelectColumn(new Column("IntegrationParams",
					"PARAM_NAME"));
			integrationParamsSq.addSelectColumn(new Column("IntegrationParams",
					"PARAM_VALUE"));

			Criteria splunkCri = new Criteria(new Column("IntegrationParams",
					"PARAM_NAME"), "SPLUNK_ENABLED_TIME", QueryConstants.EQUAL);
			integrationParamsSq.setCriteria(splunkCri);
			DataObject splunkDob = DataAccess.get(integrationParamsSq);
			// getRow gives the first matching row or null, so the enabled time is added only when
			// that parameter exists.
			Row splunkEnabledRow = splunkDob.getRow("IntegrationParams");
			if (splunkEnabledRow != null) {
				splunkMeTrackDetails.put(SPLUNK_FIRST_ENABLED_TIME,
						(Object) splunkEnabledRow.get("PARAM_VALUE"));
			}
			SelectQuery splunkInputDetailsSq = new SelectQueryImpl(new Table("SPLUNKINPUTDETAILS"));
			splunkInputDetailsSq.addSelectColumn(new Column("SPLUNKINPUTDETAILS","*"));
			DataObject dob = DataAccess.get(splunkInputDetailsSq);
			// The section is written only inside this branch, so with no Splunk input rows the
			// Splunk_Integration property is not set at all, even though the token flag and
			// enabled time were computed.
			if(!dob.isEmpty()) {
				Iterator rowItr =dob.getRows("SPLUNKINPUTDETAILS");
			while(rowItr.hasNext()) {
				JSONObject inputDetails = new JSONObject();
				Row row = (Row)rowItr.next();
				// Each row triggers a separate APIDETAILS lookup to turn MODULE_ID into a name; a
				// failed lookup yields an empty name.
				String module_name = getModuleName(row.get("MODULE_ID").toString());
				inputDetails.put(SPLUNK_MODULE, module_name);
				// Interval and last sync time are copied as stored, and org.json put drops the key
				// when the value is null. Status and remarks fall back to "--" instead.
				inputDetails.put(SPLUNK_INTERVAL, row.get("INTERVAL"));
				inputDetails.put(SPLUNK_LAST_SUCCESSFUL_SYNC_TIME, row.get("LAST_SUCCESSFUL_SYNC_TIME"));
				inputDetails.put(SPLUNK_STATUS, (row.get("SYNC_STATUS")==null) ? "--" : row.get("SYNC_STATUS").toString());
				inputDetails.put(SPLUNK_REMAKRS, (row.get("REMARKS")==null) ? "--" : row.get("REMARKS").toString());
				splunkInputDetails.add(inputDetails);
			}
			// org.json wraps the list, so the section holds an array of the per-input objects.
			splunkMeTrackDetails.put(SPLUNK_INPUT_DETAILS, splunkInputDetails);
			serviceNowTrackerProperties.setProperty(SPLUNK_INTEGRAION,
					splunkMeTrackDetails.toString());	
			
			}				
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error in updating Integrations ME TRACK data ", e);
		}
    	
    }
    /**
     * Looks up MODULE_NAME in APIDETAILS for the given MODULE_ID. If no row matches or the lookup
     * fails, the exception is logged and an empty string is returned.
     */
    public String getModuleName(String module_id)
    {
    	String sourceMethod = "getModuleName";
    	String module_name = "";
    	try {
			SelectQuery sq = new SelectQueryImpl(new Table("APIDETAILS"));
			sq.addSelectColumn(new Column("APIDETAILS","MODULE_ID"));
			sq.addSelectColumn(new Column("APIDETAILS","MODULE_NAME"));
			Criteria moduleIdCri = new Criteria(new Column("APIDETAILS","MODULE_ID"), module_id, QueryConstants.EQUAL);
			sq.setCriteria(moduleIdCri);
			DataObject dob = DataAccess.get(sq);
			Row row = dob.getRow("APIDETAILS");
			module_name = row.get("MODULE_NAME").toString();			
		} catch (Exception e) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Error in updating Integrations ME TRACK data ", e);
		}
    	return module_name;
    }
	
}
