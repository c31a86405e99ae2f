/*
 * Gathers usage and configuration metrics about the integration with the help-desk application
 * into one Properties object for tracking. getTrackerProperties resets the shared field
 * sdpdcTrackerProperties and then runs a fixed list of section builders. Each builder fills a
 * local Properties from a database count, a stored METrack parameter or an integration parameter
 * from SolutionUtil. It turns that map into JSON with METrackerUtil.createJSONObject and stores
 * the JSON string under its own section key in the shared field. Every builder catches and logs
 * its own exceptions, so a failure removes or thins out only that section and the other sections
 * are still produced.
 */
package com.adventnet.sym.server.medc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.galderel.webclient.mesolutions.DCPluginUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.general.GeneralConstants;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The returned Properties maps section names such as SDP_Setting or Asset_Detail to JSON text, not
 * to plain values. The two constant interfaces are implemented only to bring their constant names
 * into scope.
 */
public class MEDCTrackerSDPDCImpl implements MEDCTracker, SdpRequestConstants, GeneralConstants
{

	/**
	 * The result map that every add* section method writes one key into and that
	 * getTrackerProperties returns. It lives on the instance, so all calls on one object share it
	 * until getTrackerProperties swaps in a new map.
	 */
	private Properties sdpdcTrackerProperties = new Properties();
	private Logger logger = Logger.getLogger("METrackLog");
	/**
	 * The class label passed to every SyMLogger call. Its text differs from the real class name,
	 * so log searches have to use this string.
	 */
	private String sourceClass = "MEDCSDPDCImpl";
	/**
	 * Key names used inside the section JSON objects. Written values are short codes (S/SO/AE,
	 * HT/HS), Y or N flags, true or false, counts as decimal strings, or "-" when a value could
	 * not be found.
	 */
	public static final String PRODUCT = "Pro";
	public static final String SDP_LICENSE = "SdpLicense";
	public static final String INETGRATED_SDP_LICENSE = "IntegratedSdpLicense";
	public static final String FROM_SDP = "fromSDP";
	public static final String SKIPAUTHENTICATION = "SkipAuthentication";
	public static final String ENABLED_TIME = "Enabled_Time";
	public static final String EXISTING_SDP_CUSTOMER = "Existing_Customer";
	public static final String DCPLUGIN_MODE = "DC_PluginMode";
	public static final String SDP_BUILD_NO = "SDP_Build_No";
	public static final String INTEGRATED_SDP_BUILD = "INTEGRATED_SDP_BUILD_NUMBER";
	public static final String CONNECTION_TYPE = "Conn_Type";
	public static final String AUTH_KEY = "Auth_Key";
	public static final String ASSET_CONFIGURED = "Asset_Conf";
	public static final String RDS_CONFIGURED = "RDS_Conf";
	public static final String HTR_CONFIGURED = "HTR_Conf";
	public static final String SWD_CONFIGURED = "SWD_Conf";
	public static final String DC_MDM_MENU = "DC_MDM_Menu";
	public static final String ASSET_SUCCESS = "Asset_Succ";
	public static final String RMC_USERS_COUNT = "RMC_Users_Count";
	public static final String ASSET_FAILURE = "Asset_Fail";
	public static final String ASSET_SDPMANAGED = "Asset_SDPManaged";
	/**
	 * SDPASSET_POST_TRIAL and SDPASSET_POST serve both as METrack parameter names to look up and
	 * as the output keys, because setMeTrackPropertyValues copies a value under the name it was
	 * looked up by.
	 */
	public static final String SDPASSET_POST_TRIAL = "SDPAsset_Post_Trial";
	public static final String SDPASSET_POST = "SDPAsset_Post";
	public static final String WINDOWS_SDPMANAGED = "Windows_SDPManaged";
	public static final String MAC_SDPMANAGED = "Mac_SDPManaged";
	public static final String LINUX_SDPMANAGED = "Linux_SDPManaged";
	public static final String USER_SDPMANAGED = "User_SDPManaged";
	public static final String IFRAME_USERS_COUNT = "Iframe_Users_Count";
	public static final String IS_DC_PLUGIN = "Is_DC_Plugin";
	public static final String SWD_USAGE = "SWD_Usage";
	public static final String USERMAPPING_SUCCESS = "UserMappingSucc";
	public static final String USERMAPPING_FAILURE = "UserMappingFail";
	public static final String SDP_INV_INTEGRATION = "SDP_INV_INTEGRATION";
	public static final String SDP_SWD_INTEGRATION = "SDP_SWD_INTEGRATION";
	public static final String SDP_HTR_INTEGRATION = "SDP_HTR_INTEGRATION";
	public static final String SDP_RDS_INTEGRATION = "SDP_RDS_INTEGRATION";
	public static final String SDP_PLUGIN_ENABLED = "SDP_PLUGIN_ENABLED";
	public static final String INTEGRATION_STATUS = "INTEGRATION_STATUS";
	public static final String INTEGRATION_STATUS_FROM = "INTEGRATION_STATUS_FROM";
	public static final String TOOLS_DETAILS = "TOOLS_DETAILS";
	public static final String REQUEST_TOOLS_DETAILS="Request_Tools_Details";
	public static final String USERMAPPING_DETAILS = "USERMAPPING_DETAILS";
	public static final String USERMAPPING_CONFIGURED = "UserMappingConf";
	public static final String PROHIBITSW_CONFIGURED = "ProhibitSWConf";
	public static final String SDPOD_DIFFDATA_DETAILS="Sdpod_Datapost_Details";
	public static final String PROHIBITSW_TOTALCOUNT = "ProhibitSWTotalCount";
	public static final String PROHIBITSW_SUCCESSCOUNT = "ProhibitSWSuccessCount";
	/**
	 * This key is private, unlike its siblings, and is used only by prohibitSWDetails for the
	 * failure count.
	 */
	private static final String PROHIBITSW_FAILURECOUNT = "ProhibitSWFailureCount";
	public static final String ACCOUNTS_MAPPED =  "Accounts_Mapped";
	public static final String ACTIVE_MAPPED_ACCOUNTS = "Active_Mapped_Accounts";
	public static final String INACTIVE_MAPPED_ACCOUNTS = "Inactive_Mapped_Accounts";
	public static final String	ALLOCATED_MODEL = "Allocated_Model";
	public static final String UNLIMITED_MODEL = "Unlimited_Model";
	public static final String SITES_MAPPED = "Sites_Mapped";
	public static final String ACTIVE_MAPPED_SITES = "Active_Mapped_Sites";
	public static final String	INACTIVE_MAPPED_SITES = "Inactive_Mapped_Sites";
	public static final String SITES_WITH_DS = "Sites_With_DS";
	public static final String SITES_WITHOUT_DS = "Sites_Without_DS";
	public static final String SSL_CERT_TYPE="SSL_Certificate_Type";



	/**
	 * Builds every section in sequence and returns the shared map. The sections do not read one
	 * another's results, so their order only affects the order of log lines; Properties is a hash
	 * table and does not keep insertion order in the output anyway.
	 */
	@Override
	public Properties getTrackerProperties()
	{
		String sourceMethod = "getTrackerProperties";
		SyMLogger.info(logger, sourceClass, sourceMethod,"######################################### SDP-DC ME Tracking Summary Start #################################");
		SyMLogger.info(logger, sourceClass, sourceMethod, "SDP-DC ME Tracking Implementation starts...");

		// A new map is needed because a section that fails on this run writes nothing. Without the
		// reset, its value from the previous run would be returned again as if it were current. If
		// Asset_Detail was written last time and addAssetProperty throws now, the old Asset_Detail
		// would otherwise survive. A map already handed to a caller is left untouched, since it is
		// replaced and not cleared.
		if(!sdpdcTrackerProperties.isEmpty()){
			sdpdcTrackerProperties = new Properties();
		}

		addSDPSetting();
		addDCSetting();
		addAssetProperty();
		addSWDProperty();
		addHTRProperty();
		addCHATProperty();
		addRDSProperty();
		addDiffProperty();
		addToolsProperty();
		addRequestActionMenuToolsProperty();
		addSDPODDiffProperty();
		addProhibitSWProperty();
		addUserMappingProperty();
		addAccountAndSiteSyncDetails();

		// Logs the full result, every section's JSON included. The auth key appears only as a Y, N
		// or - flag, because addSDPSettingProperty never stores the key itself.
		SyMLogger.info(logger, sourceClass, sourceMethod, "SDP-DC ME Tracking Details Summary : "+sdpdcTrackerProperties);
		SyMLogger.info(logger, sourceClass, sourceMethod, "SDP-DC ME Tracking Implementation ends...");
		SyMLogger.info(logger, sourceClass, sourceMethod,"######################################### SDP-DC ME Tracking Summary End #################################");

		return sdpdcTrackerProperties;
		
	}

	/**
	 * Writes the Prohibit_SW_Details section. prohibitSWDetails catches its own errors and returns
	 * whatever it has filled, so this section is written even when some of its counts failed.
	 */
	public void addProhibitSWProperty()
	{
		String sourceMethod = "äddProhibitSWSettings";
		try{
			Properties prohibitSWProperties = new Properties();
			// prohibitSWDetails fills and returns the same object it is given, so this
			// reassignment keeps the same map.
			prohibitSWProperties = prohibitSWDetails(prohibitSWProperties);

			JSONObject addSDPJSONobj =new JSONObject();
			addSDPJSONobj = METrackerUtil.createJSONObject(prohibitSWProperties);
			sdpdcTrackerProperties.setProperty("Prohibit_SW_Details", addSDPJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}

	/**
	 * Merges two helpers into the single SDP_Setting section. Each helper writes a different set
	 * of keys, so their order does not change any value. Each helper also catches its own
	 * exceptions and returns a partly filled map, which is still turned into JSON here.
	 */
	public void addSDPSetting(){

		String sourceMethod = "addSDPSetting";
		try{
			Properties sdpSettingProperties = new Properties();
			sdpSettingProperties = addSDPSettingProperty(sdpSettingProperties);
			sdpSettingProperties = addSDPFeaturePropery(sdpSettingProperties);

			JSONObject addSDPJSONobj =new JSONObject();
			addSDPJSONobj = METrackerUtil.createJSONObject(sdpSettingProperties);
			sdpdcTrackerProperties.setProperty("SDP_Setting", addSDPJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}

	/**
	 * Writes the DC_Setting section from addDCSettingProperty, which returns whatever it has
	 * collected even after an error.
	 */
	public void addDCSetting(){

		String sourceMethod = "addDCSetting";
		try{
			Properties dcSettingProperties = new Properties();
			dcSettingProperties = addDCSettingProperty(dcSettingProperties);

			JSONObject addDCJSONobj =new JSONObject();
			addDCJSONobj = METrackerUtil.createJSONObject(dcSettingProperties);
			sdpdcTrackerProperties.setProperty("DC_Setting", addDCJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}

	public void addAssetProperty() 
	{
		String sourceMethod = "addAssetProperty";
		try{
			Properties assetProperties = new Properties();
			// The Boolean is used as true for the success count and negated to false for the
			// failure count, on the same IS_DATA_POSTED column.
			Boolean isdataPosted = true;
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DCSDPAssetPostStatus"));
			Column resourceCount = new Column("DCSDPAssetPostStatus", "RESOURCE_ID").count();
			query.addSelectColumn(resourceCount);
			Criteria criteria = new Criteria(new Column("DCSDPAssetPostStatus", "IS_DATA_POSTED"), isdataPosted, QueryConstants.EQUAL);
			assetProperties = addCountDetails(assetProperties,ASSET_SUCCESS,criteria,query);
			criteria = new Criteria(new Column("DCSDPAssetPostStatus", "IS_DATA_POSTED"), (!isdataPosted), QueryConstants.EQUAL);
			assetProperties = addCountDetails(assetProperties,ASSET_FAILURE,criteria,query);
			// A new query on ManagedComputer; the first count over it, Asset_SDPManaged, covers
			// all platforms with MANAGED_STATUS equal to 65.
			query = new SelectQueryImpl(Table.getTable("ManagedComputer"));
			query.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID").count());
			criteria = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"),65, QueryConstants.EQUAL);
			assetProperties = addCountDetails(assetProperties,ASSET_SDPMANAGED,criteria,query);
			// The join to Computer is added only after the all-platform count, so that count runs
			// without the join. The three platform counts that follow can then filter on
			// Computer.OS_PLATFORM.
			query.addJoin(new Join("ManagedComputer","Computer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			Criteria agentCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 1, QueryConstants.EQUAL);
			// Each platform count combines the managed-status condition with one OS_PLATFORM
			// value: 1 goes under Windows_SDPManaged, 2 under Mac_SDPManaged and 3 under
			// Linux_SDPManaged.
			assetProperties = addCountDetails(assetProperties,WINDOWS_SDPMANAGED,criteria.and(agentCriteria),query);
			agentCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 2, QueryConstants.EQUAL);
			assetProperties = addCountDetails(assetProperties,MAC_SDPMANAGED,criteria.and(agentCriteria),query);
			agentCriteria = new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), 3, QueryConstants.EQUAL);
			assetProperties = addCountDetails(assetProperties,LINUX_SDPMANAGED,criteria.and(agentCriteria),query);
			// These two keys appear only if a value is stored for them; when no value is stored
			// the key is left out rather than set to "-".
			assetProperties = setMeTrackPropertyValues(assetProperties,SDPASSET_POST_TRIAL);
			assetProperties = setMeTrackPropertyValues(assetProperties,SDPASSET_POST);

			JSONObject addAssetJSONobj =new JSONObject();
			addAssetJSONobj = METrackerUtil.createJSONObject(assetProperties);
			sdpdcTrackerProperties.setProperty("Asset_Detail", addAssetJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}
	/**
	 * Counts DCUsersCollectionMapping rows whose DC_USER_ID joins to an AaaUser with FIRST_NAME
	 * "SDP-SYSTEM-USER" and writes the count as SWD_Usage in the SWD_Detail section. usageCount
	 * stays "-" when the result has no row or a null value.
	 */
	public void addSWDProperty() 
	{
		String sourceMethod = "addSWDProperty";
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		String usageCount = "-";
		Properties addSWDProperties = new Properties();
		try{
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DCUsersCollectionMapping"));
			query.addJoin(new Join("DCUsersCollectionMapping","AaaUser", new String []{"DC_USER_ID"},new String []{"USER_ID"}, Join.INNER_JOIN));
			Column collectionCount = new Column("DCUsersCollectionMapping", "COLLECTION_ID").count();
			query.addSelectColumn(collectionCount);
			Criteria criteria = new Criteria(new Column("AaaUser", "FIRST_NAME"), "SDP-SYSTEM-USER", QueryConstants.EQUAL);
			query.setCriteria(criteria);
			relationalAPI = RelationalAPI.getInstance();
			conn=relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query,conn);
			// The loop keeps the last non-null value it sees. An ungrouped COUNT returns one row,
			// so this is that count; an empty match gives "0", not "-".
			while (ds.next())
			{
				Object value = ds.getValue(1);
				if(value != null){
					usageCount = value.toString();
				}
			}
			addSWDProperties.setProperty(SWD_USAGE, usageCount);

			JSONObject addSWDJSONobj =new JSONObject();
			addSWDJSONobj = METrackerUtil.createJSONObject(addSWDProperties);
			sdpdcTrackerProperties.setProperty("SWD_Detail", addSWDJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}finally{
			try {
				if (ds != null) { ds.close(); }
				if (!conn.isClosed()) { conn.close();
				}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, "sourceMethod","Exception when closing streams : ", e);
			}
		}
	}
	/**
	 * Copies four stored METrack counters into HTR_Request_Details; any counter without a stored
	 * value is simply left out.
	 */
	public void addHTRProperty() {

		String sourceMethod = "addHTRProperty";
		try{
			Properties addHTRProperties = new Properties();
			addHTRProperties = setMeTrackPropertyValues(addHTRProperties,"HTR_Succ");
			addHTRProperties = setMeTrackPropertyValues(addHTRProperties,"HTR_Fail");
			addHTRProperties = setMeTrackPropertyValues(addHTRProperties,"AHTR_Succ");
			addHTRProperties = setMeTrackPropertyValues(addHTRProperties,"AHTR_Fail");

			JSONObject addHTRJSONobj =new JSONObject();
			addHTRJSONobj = METrackerUtil.createJSONObject(addHTRProperties);
			sdpdcTrackerProperties.setProperty("HTR_Request_Details", addHTRJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}
	/**
	 * Copies twelve stored data-post counters into DATA_POST_DETAILS; any counter without a stored
	 * value is left out of the JSON.
	 */
	public void addDiffProperty() 
	{
		String sourceMethod = "addDataPostProperty";
		try{
			Properties addDataPostProperties = new Properties();
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"TotalCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"SuccessCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"DiffNoFilesAttachedCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"InvalidXMLFormatCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"MaxSizeReachedCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"EmptyFileCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"FullScanFailCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"DiffScanFailCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"CompNACount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"FailCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"SDPNotReachableCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"DCExceptionCount");

			JSONObject addDataPostJSONobj =new JSONObject();
			addDataPostJSONobj = METrackerUtil.createJSONObject(addDataPostProperties);
			sdpdcTrackerProperties.setProperty("DATA_POST_DETAILS", addDataPostJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}
	
	/**
	 * Writes Sdpod_Datapost_Details from seven stored counters. The UserMappingConf flag is added
	 * only when the "HelpDeskOD" server settings report IS_ENABLED as true. This key lives in a
	 * different section from the UserMappingConf written by addUserMappingProperty, so the two do
	 * not collide.
	 */
	public void addSDPODDiffProperty() 
	{
		String sourceMethod = "addsdpodDiffDataPostProperty";
		try{
			Boolean isSDPODEnabled = false;
			Properties props = SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
			// Both null checks keep isSDPODEnabled false when the setting is absent. A stored
			// value that is not a Boolean would throw ClassCastException at the cast; the catch
			// below would then drop the whole section.
			if(props != null && props.get("IS_ENABLED") != null){
				isSDPODEnabled = (Boolean) props.get("IS_ENABLED");
			}
			Properties addDataPostProperties = new Properties();
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"SDPODTotalCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"SDPODFailCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"SDPODInvalidXMLCount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"SDPODCompNACount");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"SDPODInternalErrCnt");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"SDPODLicenseLmtReachedCnt");
			addDataPostProperties = setMeTrackPropertyValues(addDataPostProperties,"SDPODDCExceptionCount");
			if(isSDPODEnabled){
				String userMappingEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_POST_OWNER");
				// The flag is Y only for the value "post", compared without regard to case. For
				// example, "POST" gives Y, while null, an empty value or "none" give N.
				if(userMappingEnabled != null && !userMappingEnabled.isEmpty() && userMappingEnabled.equalsIgnoreCase("post")){
					userMappingEnabled = "Y";	
				}else{
					userMappingEnabled = "N";
				}
				addDataPostProperties.setProperty(USERMAPPING_CONFIGURED,userMappingEnabled);
			}
			JSONObject addDataPostJSONobj =new JSONObject();
			addDataPostJSONobj = METrackerUtil.createJSONObject(addDataPostProperties);
			sdpdcTrackerProperties.setProperty(SDPOD_DIFFDATA_DETAILS, addDataPostJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}

	/**
	 * Copies six stored counters (chat, notes and resolution, each with a success and a failure
	 * count) into Chat_Request_Details.
	 */
	public void addCHATProperty() 
	{
		String sourceMethod = "addCHATProperty";
		try{
			Properties addCHATProperties = new Properties();
			addCHATProperties = setMeTrackPropertyValues(addCHATProperties,"CHTR_Succ");
			addCHATProperties = setMeTrackPropertyValues(addCHATProperties,"CHTR_Fail");
			addCHATProperties = setMeTrackPropertyValues(addCHATProperties,"Notes_Succ");
			addCHATProperties = setMeTrackPropertyValues(addCHATProperties,"Notes_Fail");
			addCHATProperties = setMeTrackPropertyValues(addCHATProperties,"Resol_Succ");
			addCHATProperties = setMeTrackPropertyValues(addCHATProperties,"Resol_Fail");

			JSONObject addCHATJSONobj =new JSONObject();
			addCHATJSONobj = METrackerUtil.createJSONObject(addCHATProperties);
			sdpdcTrackerProperties.setProperty("Chat_Request_Details", addCHATJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}

	/**
	 * Fills RDS_Details with eight stored counters plus one database count of integrated users.
	 */
	public void addRDSProperty() 
	{
		String sourceMethod = "addRDSProperty";
		try{
			Properties addRDSProperties = new Properties();
			addRDSProperties = setMeTrackPropertyValues(addRDSProperties,"RDS_Usage");
			addRDSProperties = setMeTrackPropertyValues(addRDSProperties,"RDS_Setting");
			addRDSProperties = setMeTrackPropertyValues(addRDSProperties,"Wlog_Succ");
			addRDSProperties = setMeTrackPropertyValues(addRDSProperties,"Wlog_Fail");
			addRDSProperties = setMeTrackPropertyValues(addRDSProperties,"SdpNotesCount");
			addRDSProperties = setMeTrackPropertyValues(addRDSProperties,"SdpStatusCount");
			addRDSProperties = setMeTrackPropertyValues(addRDSProperties,"SdpResolutionCount");
			addRDSProperties = setMeTrackPropertyValues(addRDSProperties,"SdpWorklogCount");
			// Counts distinct LOGIN_IDs of IntegratedApplicationUsers whose AaaLogin NAME appears
			// as a LOGON_USER_NAME in RCHistoryResource. The inner joins drop users with no such
			// history. DISTINCT keeps a user with many history rows from being counted more than
			// once.
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("IntegratedApplicationUsers"));
			query.addJoin(new Join("IntegratedApplicationUsers","AaaLogin", new String []{"LOGIN_ID"},new String []{"LOGIN_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("AaaLogin","RCHistoryResource", new String []{"NAME"},new String []{"LOGON_USER_NAME"}, Join.INNER_JOIN));
			query.addSelectColumn(new Column("IntegratedApplicationUsers", "LOGIN_ID").distinct().count());
			// The criteria is null, so addCountDetails leaves this new query unfiltered apart from
			// its joins.
			addRDSProperties = addCountDetails(addRDSProperties,RMC_USERS_COUNT, null, query);

			JSONObject addRDSJSONobj =new JSONObject();
			addRDSJSONobj = METrackerUtil.createJSONObject(addRDSProperties);
			sdpdcTrackerProperties.setProperty("RDS_Details", addRDSJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}

	/**
	 * Copies eight stored request-menu action counters into the Request_Tools_Details section.
	 */
	public void addRequestActionMenuToolsProperty(){
		String sourceMethod = "addRequestActionMenuToolsProperty";
		try{
			Properties addRequestActionMenuToolsProperties = new Properties();
			addRequestActionMenuToolsProperties = setMeTrackPropertyValues(addRequestActionMenuToolsProperties,"RequestRemoteControlCount");
			addRequestActionMenuToolsProperties = setMeTrackPropertyValues(addRequestActionMenuToolsProperties,"RequestLockCount");
			addRequestActionMenuToolsProperties = setMeTrackPropertyValues(addRequestActionMenuToolsProperties,"RequestShutdownCount");
			addRequestActionMenuToolsProperties = setMeTrackPropertyValues(addRequestActionMenuToolsProperties,"RequestRestartCount");
			addRequestActionMenuToolsProperties = setMeTrackPropertyValues(addRequestActionMenuToolsProperties,"RequestHibernateCount");
			addRequestActionMenuToolsProperties = setMeTrackPropertyValues(addRequestActionMenuToolsProperties,"RequestStandbyCount");
			addRequestActionMenuToolsProperties = setMeTrackPropertyValues(addRequestActionMenuToolsProperties,"RequestSysmanagerCount");
			addRequestActionMenuToolsProperties = setMeTrackPropertyValues(addRequestActionMenuToolsProperties,"RequestWakeonlanCount");

			JSONObject addToolsJSONobj =new JSONObject();
			addToolsJSONobj = METrackerUtil.createJSONObject(addRequestActionMenuToolsProperties);
			sdpdcTrackerProperties.setProperty(REQUEST_TOOLS_DETAILS, addToolsJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
		
	}

	/**
	 * Copies seventeen stored tool counters into TOOLS_DETAILS and adds the last stored run-script
	 * access time.
	 */
	public void addToolsProperty()
	{
		String sourceMethod = "addToolsProperty";
		try{
			Properties addToolsProperties = new Properties();
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"ToolsActionCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"ShutdownCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"RestartCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"HibernateCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"LockCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"ToolsChatCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"ToolsSystemManagerCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"ToolsCountfromAsset");	
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"SdpAnnouncementCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"SdpSDCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"TotalShutdownCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"TotalRestartCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"TotalHibernateCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"TotalLockCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"TotalChatCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"TotalSystemManagerCount");
			addToolsProperties = setMeTrackPropertyValues(addToolsProperties,"SdpRunScriptCount");
			
			// Reads the stored time separately. When nothing is stored, SdpRunScLastAccessTime is
			// written as an empty string, so the key is always present, unlike the counters above.
			Properties runScLastAccessTime = METrackerUtil.getMETrackParams("SDPRunSc_LastAccess_Time");
			String lastAccessTime = "";
			if(!runScLastAccessTime.isEmpty()){
				lastAccessTime = runScLastAccessTime.getProperty("SDPRunSc_LastAccess_Time");
			}
			addToolsProperties.put("SdpRunScLastAccessTime", lastAccessTime);
			
			JSONObject addToolsJSONobj =new JSONObject();
			addToolsJSONobj = METrackerUtil.createJSONObject(addToolsProperties);
			sdpdcTrackerProperties.setProperty(TOOLS_DETAILS, addToolsJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}

	/**
	 * Writes USERMAPPING_DETAILS with two DCSDPUserMapping counts, split by IS_DATA_POSTED, and
	 * the UserMappingConf flag. The flag is based on the "HelpDesk" server settings, not the
	 * on-demand ones used in addSDPODDiffProperty.
	 */
	public void addUserMappingProperty()
	{
		String sourceMethod = "addUserMappingProperty";
		try{
			Boolean isSDPEnabled = false;
			Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");
			if(props != null){
				isSDPEnabled = (Boolean) props.get("IS_ENABLED");
			}

			Properties userMappingProperties = new Properties();
			Boolean isdataPosted = true;
			String userMappingEnabled = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_POST_OWNER");
			// Y requires both SDP_POST_OWNER equal to "post" (ignoring case) and HelpDesk
			// IS_ENABLED set to true. For example, "post" with the integration disabled gives N.
			if(userMappingEnabled != null && !userMappingEnabled.isEmpty() && userMappingEnabled.equalsIgnoreCase("post") && isSDPEnabled){
				userMappingEnabled = "Y";	
			}
			else{
				userMappingEnabled = "N";
			}
			userMappingProperties = addUserMappingDetails(userMappingProperties,USERMAPPING_SUCCESS,isdataPosted);
			userMappingProperties = addUserMappingDetails(userMappingProperties,USERMAPPING_FAILURE,(!isdataPosted));
			userMappingProperties.setProperty(USERMAPPING_CONFIGURED,userMappingEnabled);

			JSONObject addAssetJSONobj =new JSONObject();
			addAssetJSONobj = METrackerUtil.createJSONObject(userMappingProperties);
			sdpdcTrackerProperties.setProperty(USERMAPPING_DETAILS, addAssetJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}

	/**
	 * Reads the first enabled ApplnServerSettings row and turns it into short codes. APPNAME
	 * "HelpDesk" gives S, "HelpDeskOD" gives SO, "AssetExplorer" gives AE, and anything else gives
	 * "-". With no enabled row, the result is Product "-", Auth_Key "-", Conn_Type "-",
	 * Enabled_Time 0 and SkipAuthentication false. On an exception the map is returned with
	 * whatever was set before the failure.
	 */
	public Properties addSDPSettingProperty(Properties sdpSettingProperties)
	{
		String sourceMethod = "addSDPSettingProperty";
		String productType = "-";
		String protocolIntegrated = "-";
		String authKeyAvailable = "-";
		String productIntegrated = "";
		String protocol = "";
		String authKey = "";
		String sdpLicense = "-";
		boolean skipAuthentication = false;
		Long enabledTime = 0L;
		try{
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ApplnServerSettings"));
			query.addSelectColumn(new Column("ApplnServerSettings", "APPNAME"));
			query.addSelectColumn(new Column("ApplnServerSettings", "PROTOCOL"));
			query.addSelectColumn(new Column("ApplnServerSettings", "AUTHENDICATION_KEY"));
			query.addSelectColumn(new Column("ApplnServerSettings", "IS_ENABLED"));
			query.addSelectColumn(new Column("ApplnServerSettings", "CREATED_TIME"));
			query.addSelectColumn(new Column("ApplnServerSettings", "SKIP_AUTHENTICATION"));
			query.addSelectColumn(new Column("ApplnServerSettings", "APPLNSERVERSETTINGS_ID"));
			Criteria criteria = new Criteria(new Column("ApplnServerSettings", "IS_ENABLED"),true,0);
			query.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows("ApplnServerSettings");
			// Only one row is read, even if several settings rows are enabled.
			if(rows.hasNext()){
				Row row = (Row)rows.next();
				productIntegrated = (String) row.get("APPNAME");
				protocol = (String) row.get("PROTOCOL");
				authKey = (String) row.get("AUTHENDICATION_KEY");
				// The time is converted through its text form, so any numeric column type works. A
				// null CREATED_TIME becomes the text "null" and throws NumberFormatException; the
				// catch then returns the map without any of this method's keys.
				enabledTime = Long.valueOf(String.valueOf(row.get("CREATED_TIME")));
				// The cast unboxes the stored Boolean into a primitive boolean.
				skipAuthentication = (boolean) row.get("SKIP_AUTHENTICATION");
				// The license parameters are read and written only for the "HelpDesk" application.
				// Each is written only when present and non-empty.
				if(productIntegrated.equalsIgnoreCase("HelpDesk")){
					productType = "S";
					sdpLicense = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_LICENSE");
					String integratedSdpLicense = SolutionUtil.getInstance().getIntegrationParamsValue("INTEGRATED_SDP_LICENSE");
					if(sdpLicense !=null && !sdpLicense.isEmpty()){
						sdpSettingProperties.setProperty(SDP_LICENSE,sdpLicense);
					}
					if(integratedSdpLicense !=null && !integratedSdpLicense.isEmpty()){
						sdpSettingProperties.setProperty(INETGRATED_SDP_LICENSE,integratedSdpLicense);
					}
				}else if(productIntegrated.equalsIgnoreCase("HelpDeskOD")){
					productType = "SO";
				}else if(productIntegrated.equalsIgnoreCase("AssetExplorer")){
					productType = "AE";
				}
				// Protocols are compared without regard to case; anything other than HTTP or HTTPS
				// leaves Conn_Type as "-".
				if(protocol.equalsIgnoreCase("HTTP")){
					protocolIntegrated = "HT";
				}else if(protocol.equalsIgnoreCase("HTTPS")){
					protocolIntegrated = "HS";
				}
				// The else-if condition is the exact opposite of this one, so once a row is found
				// the flag is always Y or N. A stored key of "--" counts as missing and gives N.
				if(authKey != null && !authKey.isEmpty() && !authKey.equalsIgnoreCase("--")){
					authKeyAvailable = "Y";
				}else if(authKey == null || authKey.isEmpty() || authKey.equalsIgnoreCase("--")){
					authKeyAvailable = "N";
				}
			}
			String fromSDP = SolutionUtil.getInstance().getIntegrationParamsValue(FROM_SDP);
			if(fromSDP != null && !fromSDP.isEmpty()){
				sdpSettingProperties.setProperty(FROM_SDP,fromSDP);
			}
			String integratedAppCertType = SolutionUtil.getInstance().getIntegrationParamsValue("SDPCertificateType");
			if(integratedAppCertType != null && !integratedAppCertType.isEmpty()){
				sdpSettingProperties.setProperty(SSL_CERT_TYPE,integratedAppCertType);
			}
			sdpSettingProperties.setProperty(PRODUCT,productType);
			sdpSettingProperties.setProperty(AUTH_KEY,authKeyAvailable);
			sdpSettingProperties.setProperty(PRODUCT,productType);
			sdpSettingProperties.setProperty(AUTH_KEY,authKeyAvailable);
			sdpSettingProperties.setProperty(CONNECTION_TYPE,protocolIntegrated);
			sdpSettingProperties.setProperty(ENABLED_TIME,String.valueOf((enabledTime)));
			sdpSettingProperties.setProperty(SKIPAUTHENTICATION,String.valueOf((skipAuthentication)));
			String isOldSDPCustomer = SolutionUtil.getInstance().getIntegrationParamsValue("isOldSDPCustomer");
			// Existing_Customer falls back to "false" when the parameter is missing, empty, or the
			// literal text "null" in any case.
			sdpSettingProperties.setProperty(EXISTING_SDP_CUSTOMER,(isOldSDPCustomer != null && !isOldSDPCustomer.isEmpty() && !isOldSDPCustomer.equalsIgnoreCase("null")) ? isOldSDPCustomer : "false");
			return sdpSettingProperties;
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
			return sdpSettingProperties;
		}

	}

	/**
	 * Adds build numbers, four integration Y/N flags, an optional MSP bundling value and two user
	 * counts to the SDP settings map. It returns the same map, partly filled if an exception stops
	 * it.
	 */
	public Properties addSDPFeaturePropery(Properties sdpSettingProperties){
		String sourceMethod = "addSDPFeaturePropery";
		Boolean invEnabled = false,swdEnabled = false,rdsEnabled=false,htrEnabled=false;
		String sdpBuildNo = null,sdpIntegratedBuildNo=null,sdpBuildNoValue ="-";
		String invStatus = "-",swdStatus = "-", rdsStatus="-",htrStatus="-";
		try{
			sdpBuildNo = SolutionUtil.getInstance().getIntegrationParamsValue("SDP_BUILD_NUMBER");
			sdpIntegratedBuildNo = SolutionUtil.getInstance().getIntegrationParamsValue("INTEGRATED_SDP_BUILD_NUMBER");	
			invEnabled = SolutionUtil.getInstance().getIntegrationParams(SDP_INV_INTEGRATION);
			swdEnabled = SolutionUtil.getInstance().getIntegrationParams(SDP_SWD_INTEGRATION);
			htrEnabled = SolutionUtil.getInstance().getIntegrationParams(SDP_HTR_INTEGRATION);
			rdsEnabled = SolutionUtil.getInstance().getIntegrationParams(SDP_RDS_INTEGRATION);
			// Each stored integration flag becomes Y when true and N when false.
			if(invEnabled){
				invStatus = "Y";
			}else{
				invStatus= "N"	;	
			}
			if(swdEnabled){
				swdStatus = "Y";
			}else{
				swdStatus= "N"	;	
			}
			if(rdsEnabled){
				rdsStatus = "Y";
			}else{
				rdsStatus = "N";
			}
			if(htrEnabled){
				htrStatus = "Y";
			}else{
				htrStatus = "N";
			}
			// The integrated build number is written only when SDP_BUILD_NUMBER itself is present.
			// When SDP_BUILD_NUMBER is missing, SDP_Build_No becomes "-" and
			// INTEGRATED_SDP_BUILD_NUMBER is never written, even if it is stored.
			if(sdpBuildNo != null && !sdpBuildNo.isEmpty()){
				sdpSettingProperties.setProperty(SDP_BUILD_NO,sdpBuildNo);
				if(sdpIntegratedBuildNo != null && !sdpIntegratedBuildNo.isEmpty()){
					sdpSettingProperties.setProperty(INTEGRATED_SDP_BUILD,sdpIntegratedBuildNo);
				}
			}else{
				sdpSettingProperties.setProperty(SDP_BUILD_NO,sdpBuildNoValue);
			}
			// MSP_BUNDLED is reported only when CustomerInfoUtil reports an MSP setup and a
			// non-empty value is stored.
			if(CustomerInfoUtil.getInstance().isMSP()){
				String mspBundling = SolutionUtil.getInstance().getIntegrationParamsValue("MSP_BUNDLED");
				if(mspBundling != null && !mspBundling.isEmpty()){
					sdpSettingProperties.setProperty("MSP_BUNDLED",mspBundling);
				}
			}
			sdpSettingProperties.setProperty(ASSET_CONFIGURED,invStatus);
			sdpSettingProperties.setProperty(SWD_CONFIGURED,swdStatus);
			sdpSettingProperties.setProperty(RDS_CONFIGURED,rdsStatus);
			sdpSettingProperties.setProperty(HTR_CONFIGURED,htrStatus);
			// User_SDPManaged is the count returned by DCUserHandler.getHiddenPluginUsersCount,
			// written as text.
			int sdpManagedUsersCount = DCUserHandler.getHiddenPluginUsersCount();
			sdpSettingProperties.put(USER_SDPMANAGED, String.valueOf(sdpManagedUsersCount));
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UserParams"));
			query.addSelectColumn(new Column("UserParams", "USER_ACCOUNT_ID").count());
			Criteria criteria = new Criteria(new Column("UserParams", "PARAM_NAME"), "SDP_IFRAME_LOGIN", QueryConstants.EQUAL);
			// Counts UserParams rows whose PARAM_NAME is SDP_IFRAME_LOGIN. The return value is
			// ignored because addCountDetails writes into the map it is given.
			addCountDetails(sdpSettingProperties,IFRAME_USERS_COUNT,criteria,query);
			return sdpSettingProperties;
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
			return sdpSettingProperties;
		}	
	}

	/**
	 * Builds the DC settings map: a stored Auto_Sync_Pack value, the DC_MDM_Menu flag,
	 * Is_DC_Plugin as true or false, and the connection status. It returns the same map, partly
	 * filled if an exception stops it.
	 */
	public Properties addDCSettingProperty(Properties dcSettingProperties){
		String sourceMethod = "addDCSettingProperty";
		Boolean dcMDMMenuEnabled = false;
		String dcMDMMenu = "-";
		try{
			dcSettingProperties = setMeTrackPropertyValues(dcSettingProperties,"Auto_Sync_Pack");
			dcMDMMenuEnabled = SolutionUtil.getInstance().getIntegrationParams(SDP_PLUGIN_ENABLED);
			if(dcMDMMenuEnabled){
				dcMDMMenu = "Y";
			}else{
				dcMDMMenu = "N";
			}
			boolean isPlugin = DCPluginUtil.getInstance().isPlugin();
			dcSettingProperties.setProperty(IS_DC_PLUGIN,String.valueOf(isPlugin));
			dcSettingProperties.setProperty(DC_MDM_MENU,dcMDMMenu);

			String connectionStatus = SolutionUtil.getInstance().getIntegrationParamsValue("connectionStatus");				
			// The status keys are written only when a status is stored. For a status of "0", only
			// INTEGRATION_STATUS is written. For any other value, such as "2", the stored
			// connectionModified value is also written as INTEGRATION_STATUS_FROM.
			if(connectionStatus != null && !connectionStatus.isEmpty()){
				dcSettingProperties.setProperty(INTEGRATION_STATUS,connectionStatus);
				if(!connectionStatus.equals("0")){
					dcSettingProperties.setProperty(INTEGRATION_STATUS_FROM,SolutionUtil.getInstance().getIntegrationParamsValue("connectionModified"));
				}
			}
			return dcSettingProperties;
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
			return dcSettingProperties;
		}
	}

	/**
	 * Shared count helper. It runs the given query on its own connection and writes the first
	 * column of the result under propertyName. The value is "-" only when the result has no row or
	 * a null value; if the query throws, the key is not written at all.
	 */
	public Properties addCountDetails(Properties assetProperties, String propertyName, Criteria criteria,SelectQueryImpl query){
		String sourceMethod = "addCountDetails";
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		String dataCount = "-";
		try{
			// When criteria is given, it replaces the criteria on the caller's own query, which
			// lets addAssetProperty reuse one query for several counts. A null criteria leaves
			// whatever the query already has in place.
			if(criteria != null){
				query.setCriteria(criteria);
			}
			relationalAPI = RelationalAPI.getInstance();
			conn=relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query,conn);
			// The last non-null value wins. An ungrouped COUNT gives one row, so a table with no
			// matching rows yields "0", not "-".
			while (ds.next())
			{
				Object value = ds.getValue(1);
				if(value != null){
					dataCount = value.toString();
				}
			}
			assetProperties.setProperty(propertyName,dataCount);
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}finally{
			try {
				if (ds != null) { ds.close(); }
				if (!conn.isClosed()) { conn.close();}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, "sourceMethod","Exception when closing streams : ", e);
			}
		}
		return assetProperties;
	}


	/**
	 * Fills ProhibitSWConf and three SDPDCRequestMapping counts. The counts are the total, the
	 * rows whose SDP_REQUEST_ID is not "--", and the rows whose SDP_REQUEST_ID is "--". For
	 * example, 10 rows with 3 holding "--" give 10, 7 and 3.
	 */
	public Properties prohibitSWDetails(Properties prohibitSWCountProperties){
		String sourceMethod = "addProhibitSWDetails";
		try{
			// ProhibitSWConf is Y when SolutionUtil reports prohibit-integration mode and N
			// otherwise.
			boolean prohibitIntegrationMode = SolutionUtil.getInstance().isProhibitIntegrationMode();
			String prohibitSWEnabled;
			if (prohibitIntegrationMode) {
				prohibitSWEnabled = "Y";
			} else {
				prohibitSWEnabled = "N";
			}
			prohibitSWCountProperties.setProperty(PROHIBITSW_CONFIGURED,prohibitSWEnabled);

			// The total uses a null criteria, so addProhibitSWDetails counts every row of the
			// table.
			prohibitSWCountProperties = addProhibitSWDetails(prohibitSWCountProperties,PROHIBITSW_TOTALCOUNT,null);
			Criteria successCrit = new Criteria(new Column("SDPDCRequestMapping", "SDP_REQUEST_ID"), "--", QueryConstants.NOT_EQUAL);
			prohibitSWCountProperties = addProhibitSWDetails(prohibitSWCountProperties,PROHIBITSW_SUCCESSCOUNT,successCrit); 
			Criteria failureCrit = new Criteria(new Column("SDPDCRequestMapping", "SDP_REQUEST_ID"), "--", QueryConstants.EQUAL);
			prohibitSWCountProperties = addProhibitSWDetails(prohibitSWCountProperties,PROHIBITSW_FAILURECOUNT,failureCrit); 	
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
		return prohibitSWCountProperties;
	}


	/**
	 * Counts SDP_REQUEST_ID in SDPDCRequestMapping under crit and writes the count as
	 * propertyName. It builds a new query on each call, so criteria never carry over between the
	 * three counts. The default is "-", and nothing is written if the query throws.
	 */
	public Properties addProhibitSWDetails(Properties prohibitSWProperties, String propertyName, Criteria crit){
		String sourceMethod = "addProhibitSWDetails";
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		String dataCount = "-";
		try{
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SDPDCRequestMapping"));
			Column resourceCount = new Column("SDPDCRequestMapping", "SDP_REQUEST_ID").count();
			query.addSelectColumn(resourceCount);
			query.setCriteria(crit);
			relationalAPI = RelationalAPI.getInstance();
			conn=relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query,conn);
			while (ds.next())
			{
				Object value = ds.getValue(1);
				if(value != null){
					dataCount = value.toString();
				}
			}
			prohibitSWProperties.setProperty(propertyName,dataCount);
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}finally{
			try {
				if (ds != null) { ds.close(); }
				if (!conn.isClosed()) { conn.close();}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, "sourceMethod","Exception when closing streams : ", e);
			}
		}
		return prohibitSWProperties;
	}

	/**
	 * Counts RESOURCE_ID in DCSDPUserMapping where IS_DATA_POSTED equals isdataPost and writes the
	 * count under propertyName. It uses a new query and connection on each call, with the same "-"
	 * default and the same behaviour on failure as addCountDetails.
	 */
	public Properties addUserMappingDetails(Properties assetProperties, String propertyName, Boolean isdataPost){
		String sourceMethod = "addUserMappingDetails";
		RelationalAPI relationalAPI = null;
		Connection conn = null;
		DataSet ds = null;
		String dataCount = "-";
		try{
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DCSDPUserMapping"));
			Column resourceCount = new Column("DCSDPUserMapping", "RESOURCE_ID").count();
			query.addSelectColumn(resourceCount);
			Criteria criteria = new Criteria(new Column("DCSDPUserMapping", "IS_DATA_POSTED"), isdataPost, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			relationalAPI = RelationalAPI.getInstance();
			conn=relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(query,conn);
			while (ds.next())
			{
				Object value = ds.getValue(1);
				if(value != null){
					dataCount = value.toString();
				}
			}
			assetProperties.setProperty(propertyName,dataCount);
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}finally{
			try {
				if (ds != null) { ds.close(); }
				if (!conn.isClosed()) { conn.close();}
			} catch (Exception e) {
				SyMLogger.error(logger, sourceClass, "sourceMethod","Exception when closing streams : ", e);
			}
		}
		return assetProperties;
	}

	/**
	 * Copies the stored METrack value named metrackParamName into inputProperties under that same
	 * name. The copy happens only when the lookup returns a non-empty Properties holding that key,
	 * so a missing value leaves the key out instead of writing "-". It returns the same object it
	 * was given.
	 */
	public Properties setMeTrackPropertyValues(Properties inputProperties, String metrackParamName){
		String sourceMethod = "setMeTrackPropertyValues";
		try{
			Properties tempProp = new Properties();
			tempProp = METrackerUtil.getMETrackParams(metrackParamName);
			if(!tempProp.isEmpty() && tempProp.getProperty(metrackParamName) != null){	
				inputProperties.setProperty(metrackParamName,tempProp.getProperty(metrackParamName));
			}
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
		return inputProperties;
	}
	
	/**
	 * Writes Accounts_and_Sites_Sync_Details from the account counts followed by the site counts.
	 * The two helpers write different keys and each returns its map even after an error.
	 */
	public void addAccountAndSiteSyncDetails()
	{
		String sourceMethod = "addAccountAndSiteSyncDetails";
		try{
			Properties accountAndSiteSyncProperties = new Properties();
			accountAndSiteSyncProperties = addAccountDetails(accountAndSiteSyncProperties);
			accountAndSiteSyncProperties = addSiteDetails(accountAndSiteSyncProperties);

			JSONObject addSDPJSONobj =new JSONObject();
			addSDPJSONobj = METrackerUtil.createJSONObject(accountAndSiteSyncProperties);
			sdpdcTrackerProperties.setProperty("Accounts_and_Sites_Sync_Details", addSDPJSONobj.toString());
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
		}
	}

	/**
	 * Fills the account counts only when an integration id exists for "SDP"; otherwise the map is
	 * returned unchanged. Allocated_Model is the larger of two counts: customers with a non-zero
	 * computer limit and customers with a non-zero device limit. Unlimited_Model is the joined
	 * customer count minus that number.
	 */
	public Properties addAccountDetails(Properties accountProperties){
		String sourceMethod = "addAccountDetails";
		Long accountsMapped = 0L;
		Long active = 0L;
		Long inactive = 0L;
		Long allocated = 0L;
		Long computerAllocatedCount = 0L;
		Long unLimited = 0L;
		Long mobileAllocatedCount=0L;
		Long customerCount = 0L;
		try{
			Long productId = IntegrationDBUtil.getIntegrationIdOfIntegrationName("SDP");
			if(productId != null){
				Criteria criteria = new Criteria(new Column("IntegratedProductCustomerMapping", "IS_ACTIVE"), true, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(new Column("IntegratedProductCustomerMapping", "INTEGRATED_PRODUCT_ID"), productId, QueryConstants.EQUAL));
				active = (long) DBUtil.getRecordCount("IntegratedProductCustomerMapping", "CUSTOMER_ID", criteria);
				criteria = new Criteria(new Column("IntegratedProductCustomerMapping", "IS_ACTIVE"), false, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(new Column("IntegratedProductCustomerMapping", "INTEGRATED_PRODUCT_ID"), productId, QueryConstants.EQUAL));
				inactive = (long) DBUtil.getRecordCount("IntegratedProductCustomerMapping", "CUSTOMER_ID", criteria);
				criteria = new Criteria(new Column("ComputerLimitToCustomerMapping", "NO_OF_COMPUTERS"), 0, QueryConstants.NOT_EQUAL);
				SelectQuery query = new SelectQueryImpl(Table.getTable("IntegratedProductCustomerMapping"));
				query.addJoin(new Join("IntegratedProductCustomerMapping", "ComputerLimitToCustomerMapping", new String[] { "CUSTOMER_ID"}, new String[] { "CUSTOMER_ID"}, Join.INNER_JOIN));
				query.setCriteria(criteria);
				computerAllocatedCount = (long) DBUtil.getRecordCount(query, "ComputerLimitToCustomerMapping", "CUSTOMER_ID");
				criteria = new Criteria(new Column("DeviceLimitToCustomerMapping", "NO_OF_DEVICES"), 0, QueryConstants.NOT_EQUAL);
				query = new SelectQueryImpl(Table.getTable("IntegratedProductCustomerMapping"));
				query.addJoin(new Join("IntegratedProductCustomerMapping", "DeviceLimitToCustomerMapping", new String[] { "CUSTOMER_ID"}, new String[] { "CUSTOMER_ID"}, Join.INNER_JOIN));
				query.setCriteria(criteria);
				mobileAllocatedCount = (long) DBUtil.getRecordCount(query, "DeviceLimitToCustomerMapping", "CUSTOMER_ID");
				criteria = new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), 0, QueryConstants.NOT_EQUAL);
				query = new SelectQueryImpl(Table.getTable("IntegratedProductCustomerMapping"));
				query.addJoin(new Join("IntegratedProductCustomerMapping", "CustomerInfo", new String[] { "CUSTOMER_ID"}, new String[] { "CUSTOMER_ID"}, Join.INNER_JOIN));
				query.setCriteria(criteria);
				customerCount = (long) DBUtil.getRecordCount(query, "CustomerInfo", "CUSTOMER_ID");
				// The larger of the two counts is kept rather than their sum. For example, 4
				// computer-limited and 6 device-limited customers give an allocated count of 6.
				if(computerAllocatedCount > mobileAllocatedCount){
					allocated = computerAllocatedCount;
				}else{
					allocated = mobileAllocatedCount;
				}
				// Worked example: with 10 customers joined to CustomerInfo and an allocated count
				// of 6, Unlimited_Model is 4.
				unLimited = customerCount - allocated;
				// Accounts_Mapped is the sum of active and inactive mappings for this integration
				// id. For example, 5 active and 2 inactive give 7.
				accountsMapped = active+inactive;
				accountProperties.setProperty(ACCOUNTS_MAPPED,String.valueOf((accountsMapped)));
				accountProperties.setProperty(ACTIVE_MAPPED_ACCOUNTS,String.valueOf((active)));
				accountProperties.setProperty(INACTIVE_MAPPED_ACCOUNTS,String.valueOf((inactive)));
				accountProperties.setProperty(ALLOCATED_MODEL,String.valueOf((allocated)));
				accountProperties.setProperty(UNLIMITED_MODEL,String.valueOf((unLimited)));
			}
			return accountProperties;
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
			return accountProperties;
		}
		
	}
	
	/**
	 * Fills the site counts only when an integration id exists for "SDP". Active and inactive
	 * counts come from IntegratedProductRemoteOfficeMapping. The with-DS and without-DS counts
	 * come from BranchOfficeDetails, filtered by HAS_MASTERAGENT and limited to the branch offices
	 * mapped to this integration.
	 */
	public Properties addSiteDetails(Properties accountProperties){
		String sourceMethod = "addSiteDetails";
		Long sitesMapped = 0L;
		Long active = 0L;
		Long inactive = 0L;
		Long withDs = 0L;
		Long withoutDs = 0L;
		List officeList = null;
		try{
			Long productId = IntegrationDBUtil.getIntegrationIdOfIntegrationName("SDP");
			if(productId != null){
				Criteria criteria = new Criteria(new Column("IntegratedProductRemoteOfficeMapping", "IS_ACTIVE"), true, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(new Column("IntegratedProductRemoteOfficeMapping", "INTEGRATED_PRODUCT_ID"), productId, QueryConstants.EQUAL));
				active = (long) DBUtil.getRecordCount("IntegratedProductRemoteOfficeMapping", "BRANCH_OFFICE_ID", criteria);
				criteria = new Criteria(new Column("IntegratedProductRemoteOfficeMapping", "IS_ACTIVE"), false, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(new Column("IntegratedProductRemoteOfficeMapping", "INTEGRATED_PRODUCT_ID"), productId, QueryConstants.EQUAL));
				inactive = (long) DBUtil.getRecordCount("IntegratedProductRemoteOfficeMapping", "BRANCH_OFFICE_ID", criteria);
				criteria = new Criteria(new Column("IntegratedProductRemoteOfficeMapping", "INTEGRATED_PRODUCT_ID"), productId, QueryConstants.EQUAL);
				// The distinct branch office ids mapped to this integration. They are used as the
				// IN list for both BranchOfficeDetails counts, so offices not mapped to the
				// integration are not counted.
				officeList = DBUtil.getDistinctColumnValue("IntegratedProductRemoteOfficeMapping", "BRANCH_OFFICE_ID", criteria);
				criteria = new Criteria(new Column("BranchOfficeDetails", "HAS_MASTERAGENT"), true, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeList.toArray(), QueryConstants.IN));
				withDs = (long) DBUtil.getRecordCount("BranchOfficeDetails", "BRANCH_OFFICE_ID", criteria);
				criteria = new Criteria(new Column("BranchOfficeDetails", "HAS_MASTERAGENT"), false, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeList.toArray(), QueryConstants.IN));
				withoutDs = (long) DBUtil.getRecordCount("BranchOfficeDetails", "BRANCH_OFFICE_ID", criteria);	
				// Sites_Mapped is active plus inactive. For example, 3 active and 1 inactive give
				// 4. Sites_With_DS and Sites_Without_DS are counted separately and need not add up
				// to this total.
				sitesMapped = active+inactive;
				accountProperties.setProperty(SITES_MAPPED,String.valueOf((sitesMapped)));
				accountProperties.setProperty(ACTIVE_MAPPED_SITES,String.valueOf((active)));
				accountProperties.setProperty(INACTIVE_MAPPED_SITES,String.valueOf((inactive)));
				accountProperties.setProperty(SITES_WITH_DS,String.valueOf((withDs)));
				accountProperties.setProperty(SITES_WITHOUT_DS,String.valueOf((withoutDs)));
			}
			return accountProperties;
		}catch(Exception e){
			SyMLogger.error(logger, sourceClass, sourceMethod,"Error: ",e);
			return accountProperties;
		}
	}

}
