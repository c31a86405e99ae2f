/*
 * Supports the configuration REST APIs on the server. It turns request parameters into filter
 * Properties and works out a readable remark for why a configuration is still yet to apply on one
 * computer. It also builds and runs collection list, count and detail queries, checks that
 * requested collection, template and script ids belong to the caller's customer or technician
 * scope, and assembles payloads for cloning configurations and deploying a repository script. The
 * remark path starts in getRemarksYetToApply, which gathers timing facts into a Properties bag and
 * passes it to remarkForDeploymentPolicyConfig and then to deploymentWindowTimeCalculation. Each
 * of those returns either a finished message or an adjusted comparison time for the caller to keep
 * checking with. Every method logs to the shared static configlog, and many catch exceptions and
 * return default values instead of propagating.
 */
package com.me.dc.configuration.api.v1.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigConstants;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.config.ScriptRepoUtil;
import com.adventnet.sym.server.filter.TargetHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.service.ConfigDeployService;
import com.me.dc.configuration.api.v1.service.ConfigService;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.tools.util.WakeOnLANCoreUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.RedisQueueUtil;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class ConfigurationUtil extends ConfigurationUtilCore{

	/**
	 * Static logger shared by all static and instance methods of this class, so every remark step
	 * and query failure appears in the same log.
	 */
	private static Logger configlog = Logger.getLogger("ConfigLogger");
	/**
	 * Key names for the Properties bag that getConfigProperties builds; consumers look a filter up
	 * by these exact strings, so renaming one breaks any reader that still uses the old key.
	 */
	public static final String START_TIME = "startTime" ;
	public static final String END_TIME = "endTime";
	public static final String USER_ID = "userID" ;
	public static final String DOMAIN_NAME = "domainName" ;
	public static final String REMOTEOFFICE_ID = "remoteOfficeID" ;
	public static final String CONFIG_TYPE = "configType" ;
	public static final String CATEGORY = "category" ;
	public static final String CONFIG_NAME = "configName" ;
	public static final String CONFIG_ID = "configID" ;
	public static final String PLATFORM_ID = "platformID" ;
	public static final String VIEW_TYPE = "viewType" ;
	/**
	 * Per-instance collaborators: cfgUtil serves checkForTemplateDeletion and
	 * getDefaultScriptPayload, cfgDeployService serves initiateDeployNow, and dcFileAccess serves
	 * getConfigFile; each ConfigurationUtil object builds its own ConfigDeployService and
	 * FileAccess.
	 */
	SingleConfigUtil cfgUtil = SingleConfigUtil.getInstance();
	ConfigDeployService cfgDeployService=new ConfigDeployService();
	 private FileAccess dcFileAccess = new FileAccess();
	
	/**
	 * Collects flags describing the login's scope and roles into a Properties bag keyed by fixed
	 * names such as isROMappedUser, isPatchRead and isAdmin; isAdmin means the login holds the
	 * Common_Write role and isStrictMode means it holds RESTRICT_USER_TASKS.
	 */
	public static Properties getUserProperties(Long loginID){
		Properties userProperties = new Properties();
		try{
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			// Properties extends Hashtable and rejects null values, so the customer id is stored
			// only when one is set for the current context.
			if(customerId != null){
				userProperties.put("customerId", customerId);
			}
			userProperties.put("isROMappedUser", DCCoreUserHandler.isUserMappedWithRO(loginID));
			userProperties.put("isCGMappedUser", DCCoreUserHandler.isUserMappedWithCustomGroup(loginID));
			userProperties.put("isUserManagingAllComp", DCCoreUserHandler.isUserManagingAllComputers(loginID));
			userProperties.put("isPatchRead", DCCoreUserHandler.isUserInRole(loginID, "PatchMgmt_Read"));
			userProperties.put("isSDRead", DCCoreUserHandler.isUserInRole(loginID, "SWDeploy_Read"));
			userProperties.put("isAdmin", DCCoreUserHandler.isUserInRole(loginID, "Common_Write"));			
			userProperties.put("isStrictMode", DCCoreUserHandler.isUserInRole(loginID, "RESTRICT_USER_TASKS"));
		}
		
		catch(Exception e){
			configlog.log(Level.WARNING,"Exception while fetching user properties", e);
		}
		return userProperties;
	}
	/**
	 * Builds the filter bag used by configuration list views; each argument is stored under its
	 * key only when it is non-null, because Properties cannot hold null values, and a reader then
	 * treats an absent key as "no filter on this field".
	 */
	public static Properties getConfigProperties(Long startTime ,Long endTime ,Long userID , String domainName,Long remoteOfficeID, Integer configType,Integer category,Integer configID,Integer platFormID,String viewType  ){
		Properties configProperties = new Properties();
		if(startTime != null){
			configProperties.put(START_TIME, startTime);
		}
		if(endTime != null){
			configProperties.put(END_TIME, endTime);
		}
		if(userID != null){
			configProperties.put(USER_ID, userID);
		}
		if(domainName != null){
			configProperties.put(DOMAIN_NAME, domainName);
		}
		if(remoteOfficeID != null){
			configProperties.put(REMOTEOFFICE_ID, remoteOfficeID);
		}
		if(configType != null){
			configProperties.put(CONFIG_TYPE, configType);
		}
		if(category != null){
			configProperties.put(CATEGORY, category);
		}
		if(configID != null){
			configProperties.put(CONFIG_ID, configID);
		}
		if(platFormID != null){
			configProperties.put(PLATFORM_ID, platFormID);
		}
		if(viewType != null){
			configProperties.put(VIEW_TYPE, viewType);
		}
		return configProperties;
	}
	
/**
 * Translates the multi-valued query parameters of the lite filter into the bag from
 * getConfigProperties. Each parameter is read as the first element of its value list, and a
 * parameter that is absent or empty adds no filter. Start time, end time, domain name and remote
 * office id are always passed as null.
 */
public static Properties getConfigPropertiesForLiteFilter(DCUser dcUser,MultivaluedMap paramMap) throws Exception{
		
		try{
			Long userId = dcUser.getUserID();
			String domainName = null;
			Long remoteOfficeID = null;
			// The ternary guards against an absent parameter; a present key is cast to List and
			// only element 0 is used, so extra values are ignored.
			Object configTypeObj = paramMap.get("configurationType") == null ? null : ((List) paramMap.get("configurationType")).get(0);
			Integer configType = null;
			// The value "All" in any letter case, or an empty value, means no configuration type
			// filter; anything else must parse as an integer or the method throws
			// NumberFormatException.
			if(configTypeObj !=null && !configTypeObj.equals("") && !configTypeObj.toString().equalsIgnoreCase("All") ){
				configType = Integer.parseInt(configTypeObj.toString());
			}
			
			Object platFormObj = paramMap.get("platFormID") == null ? null : ((List) paramMap.get("platFormID")).get(0);
			Integer platFormID = null;
			// A platform value of "-1" is treated like an absent one, so the platform filter stays
			// null.
			if(platFormObj !=null && !platFormObj.equals("") && !platFormObj.equals("-1") ){
				platFormID = Integer.parseInt(platFormObj.toString());
			}
			
			Object categoryObj = paramMap.get("category") == null ? null : ((List) paramMap.get("category")).get(0);
			Integer category = null;
			// "All", "AllColln" and empty values skip the numeric parse; "AllColln" is then mapped
			// to category 3, while "All" and empty leave category null.
			if(categoryObj !=null && !categoryObj.equals("") && !categoryObj.toString().equalsIgnoreCase("All") && !categoryObj.equals("AllColln")){
				category = Integer.parseInt(categoryObj.toString());
			}else if("AllColln".equals(categoryObj)){
				category = 3;
			}
			
			Object userView = paramMap.get("configurationViewByUser") == null ? null : ((List) paramMap.get("configurationViewByUser")).get(0);
			Long userID = null;
			// Only the exact value "myview" narrows the filter to the calling user's id; any other
			// view leaves userID null so all owners are listed.
			if(userView !=null && userView.equals("myview") ){
				userID = userId;
			}
			boolean isSWConfig = false;
			Object swTab = paramMap.get("SW_TAB") == null ? null : ((List) paramMap.get("SW_TAB")).get(0);
			if(swTab !=null && !swTab.equals("")){
				isSWConfig = true;
			}
			boolean isPatchConfig = false;
			Object patchTab = paramMap.get("PATCH_TAB") == null ? null : ((List) paramMap.get("PATCH_TAB")).get(0);
			if(patchTab !=null && !patchTab.equals("")){
				isPatchConfig = true;
			}
			boolean isMCConfig = false;
			Object vulTab = paramMap.get("VUL_TAB") == null ? null : ((List) paramMap.get("VUL_TAB")).get(0);
			if(vulTab !=null && !vulTab.equals("")){
				isMCConfig = true;
			}
			
			// The tab flags are applied in order, so a later one wins: with both SW_TAB and
			// PATCH_TAB set the id ends as 151, and VUL_TAB overrides both with 1000.
			Integer configID = null;
			if(isSWConfig){
				configID = 124;
			}
			if(isPatchConfig){
				configID = 151;
			}
			if(isMCConfig){
				configID = 1000;
			}
			
			String configurationName = paramMap.get("configurationName") == null ? null : (String)((List) paramMap.get("configurationName")).get(0);
			// A non-empty configurationName overrides any tab-derived id, resolved through
			// ConfigUtil.getConfigID.
			if(configurationName !=null && !configurationName.equals("")){
				configID = ConfigUtil.getConfigID(configurationName);
			}
			// Unlike the other parameters, viewType has no presence check, so the request must
			// carry it; if it is missing, the cast or get fails and the exception is logged and
			// rethrown below.
			String viewtype = (String)((List) paramMap.get("viewType")).get(0);
			Properties configProperties = ConfigurationUtil.getConfigProperties(null, null, userID, domainName, remoteOfficeID, configType,category, configID, platFormID,viewtype);
			return configProperties;
		}
		
		catch(Exception ex){
			configlog.log(Level.SEVERE,"exception in getConfigPropertiesForLiteFilter",ex);
			throw ex;
		}
	}
	
	/**
	 * Looks up the AgentContact row for one resource by RESOURCE_ID; if the lookup raises
	 * DataAccessException it is logged and null is returned, so callers must check for null.
	 */
	public Row  getAgentContactRow(Long resourceId) throws DataAccessException{
		Row acRow = null;
		try
		{
			Criteria crit = new Criteria(new Column("AgentContact","RESOURCE_ID"), resourceId,0);	
			DataObject resultDO = SyMUtil.getPersistence().get("AgentContact", crit);
			acRow = resultDO.getRow("AgentContact");
		}
		catch(DataAccessException ex){
			configlog.log(Level.WARNING,"--> Exception while getting packageRow",ex);
		}
		return acRow;
	}
	
	/**
	 * Reads LAST_CONTACT_TIME from the agent contact row and returns null when there is no row;
	 * getRemarksYetToApply maps that null to 0.
	 */
	public Long  getLastContactTime(Long resourceId) throws DataAccessException{
		Long resContactTime= null;
		try
		{	
			Row acRow = getAgentContactRow(resourceId);
			if(acRow != null){
				resContactTime = (Long) acRow.get("LAST_CONTACT_TIME");
			}						
		}
		catch(DataAccessException ex){
			configlog.log(Level.WARNING,"--> Exception while getting packageName",ex);
		}
		return resContactTime;
	}
	
/**
 * Same lookup as getLastContactTime but reads LAST_BOOTUP_TIME; a missing row gives null, which
 * the remark logic turns into a boot time of 0.
 */
public Long  getLastBootTime(Long resourceId) throws DataAccessException{
		Long resBootTime= null;
		try
		{	
			Row acRow = getAgentContactRow(resourceId);
			if(acRow != null){
				resBootTime = (Long) acRow.get("LAST_BOOTUP_TIME");
			}						
		}
		catch(DataAccessException ex){
			configlog.log(Level.WARNING,"--> Exception while getting packageName",ex);
		}
		return resBootTime;
	}
	
	/**
	 * Explains why a computer or user has not yet applied a collection by walking an ordered list
	 * of checks and returning at the first one that fires. The checks are: scheduled start not
	 * reached, distribution server replication, deployment policy windows, startup-only install,
	 * distribution server polling, agent heartbeat and status queue. The result map holds
	 * "remark", "linkHelpDoc" and sometimes "note". A null viewname selects the configuration
	 * wording; a non-null one selects task wording.
	 */
	public HashMap getRemarksYetToApply(Long collectionId,Long resourceId,String viewname) {
		String staticMessage = "--";
		String message = "--";
		// 90 * 60 * 1000 = 5,400,000 ms, used as the interval after an agent's last contact within
		// which the next contact is expected.
		long NINETY_MIN = 90 * 60 * 1000;
		String macOnlyStartUp = "false";
		Properties props = new Properties();
		HashMap remarksMap = new HashMap();
		// Every early return keeps linkHelpDoc false; only the generic fallback at the end
		// switches it to true.
		remarksMap.put("linkHelpDoc", false);
		
		try {
			// The props bag collects the facts the helper methods read back by key;
			// collectionOrTaskId, resourceId, collModifiedTime and collnReplicationTime are always
			// added before they are needed.
			Long collectionOrTaskID = collectionId;
			props.put("collectionOrTaskId", collectionOrTaskID);
			props.put("resourceId", resourceId);
			
			configlog.log(Level.INFO,"Remarks for Collection or Task ID: {0}",collectionOrTaskID);
			long collModifiedTime = CollectionUtil.getModifiedTime(collectionId);
			int configType = CollectionUtil.getCollectionType(collectionId);
			
			long agentLastContactTime = 0;
			long lastBootTime = 0;
			// Agent contact and boot times are only read when configType is 1; for other types
			// both stay 0 and lastContactTime is never put in props.
			if (configType == 1 ) {
				Long contactTime = getLastContactTime(resourceId);
				agentLastContactTime = contactTime != null ? contactTime : 0;
				Long bootTime = getLastBootTime(resourceId);
				lastBootTime = bootTime != null ? bootTime : 0;
				props.put("lastContactTime",agentLastContactTime);
			}
			
			props.put("collModifiedTime",collModifiedTime);
			long serverCurrentTime = System.currentTimeMillis();
			// -1 is the sentinel for "no scheduled start"; every later use checks both null and -1
			// before comparing.
			Long schedulerTime = -1L; 
			
			DataObject activePeriodDobj = CollectionUtil.getCollnActivePeriod(collectionId);
			if (!activePeriodDobj.isEmpty()) {
				Row activePeriodRow = activePeriodDobj.getRow("CollnActivePeriod");
				schedulerTime = (Long) activePeriodRow.get("START_TIME");
				if (schedulerTime != null
						&& schedulerTime != -1) {
					// The stored START_TIME is multiplied by 1000 so it can be compared with
					// millisecond clock values; e.g. 1,700,000,000 becomes 1,700,000,000,000.
					schedulerTime = schedulerTime * 1000;
				}
				if (schedulerTime != null && schedulerTime != -1) {
					// If the scheduled start is still in the future, that alone explains the
					// delay, and the remark shows it formatted as "MMM d, yyyy hh:mm aaa".
					if (serverCurrentTime < schedulerTime) {
						String date_time = Utils.longdateToString(
								schedulerTime, "MMM d, yyyy hh:mm aaa");
						message = I18N.getMsg(
								"dc.conf.remarks.schedule_not_reached",
								new Object[]{date_time});
						remarksMap.put("remark", message);
						return remarksMap;
					}
				}
			}
			
			//agent alive
			boolean isAgentAlive = DCApiFactoryProvider.getNotificationServiceAPI().getLiveStatusFromNS(resourceId);
			props.put("agentLive",isAgentAlive);
			
                        //ds server check
			DataObject dsEnabledDO = null;
			// Non-empty only when the resource sits in a remote office with a distribution server;
			// the rows it may carry (DisServerDetails, ReplicationPolicyDetails, AgentContact)
			// feed several checks below.
			dsEnabledDO = SoMUtil.getInstance().getRemoteOfficeWithDSEnabled(
					resourceId);
			long lastSuccessSyncTime = 0;
			long lastSyncTime = 0;			
			long collnRepTIme = 0;
			
			DataObject collnRepDO = null;
			collnRepDO = CollectionUtil.getCollectionReplicationDO(
					resourceId, collectionOrTaskID);
			
			// A replication record for this resource and collection takes precedence; the
			// DS-enabled branch below runs only when no such record exists at all, even if the
			// record holds no DSToCollnReplicationRel rows.
			if (!(collnRepDO == null || collnRepDO.isEmpty())){
				if (collnRepDO.size("DSToCollnReplicationRel") > 0) {
					Row dseRow = collnRepDO
							.getFirstRow("DSToCollnReplicationRel");
					Integer repStatus = (Integer) dseRow.get("STATUS");
					
					// A replication status of -1 gives the "verify replication interval" remark,
					// any other non-zero value gives the "verify replication status" remark, and 0
					// lets the checks continue with the replication time recorded.
					if (repStatus == -1) {
						configlog.log(Level.INFO,"DS communication not happened!");
						if(viewname == null){
							message = I18N
									.getMsg("dc.conf.remarks.ds_verify_replication_interval", new Object[0]);
						}else {
							message = I18N
							.getMsg("dc.conf.remarks.task_ds_verify_replication_interval", new Object[0]);
						}
						remarksMap.put("remark", message);
						return remarksMap;
					}

					if (repStatus != 0) {
						configlog.log(Level.INFO,
								"DS replication Failed!");
						if(viewname == null){
							message = I18N
									.getMsg("dc.conf.remarks.ds_verify_replication_status", new Object[0]);
						}else {
							message = I18N
							.getMsg("dc.conf.remarks.task_ds_verify_replication_status", new Object[0]);
						}
						
						remarksMap.put("remark", message);
						return remarksMap;
					}

					// REPLICATED_TIME is scaled by 1000 to milliseconds; it becomes
					// collnReplicationTime, which the policy check and the DS polling check both
					// compare against.
					collnRepTIme = ((Long) dseRow.get("REPLICATED_TIME"))
							* 1000;
				}
			}
			
			else if (!dsEnabledDO.isEmpty()) {
				configlog
						.log(Level.INFO,
								"Agent belongs to Remote Office and is DS-enabled");
				if (dsEnabledDO.size("DisServerDetails") > 0) {
					Row dseRow = dsEnabledDO.getFirstRow("DisServerDetails");
					lastSuccessSyncTime = (Long) dseRow
							.get("LAST_SUCCESS_SYNC");
					lastSyncTime = (Long) dseRow.get("LAST_CONTACT_TIME");
				}
				
				
				// Ordered tests: a modification newer than the server's last contact means no sync
				// has happened yet; newer than the last successful sync means the sync failed;
				// otherwise the replication policy is blamed.
				if (collModifiedTime > lastSyncTime) {
					configlog.log(Level.INFO,
							"DS communication not happened!");
					if(viewname == null){
						message = I18N
						.getMsg("dc.conf.remarks.ds_verify_replication_interval", new Object[0]);
					}else{
						message = I18N
						.getMsg("dc.conf.remarks.task_ds_verify_replication_interval", new Object[0]);
					}
					
					remarksMap.put("remark", message);
					return remarksMap;
				}
				if (collModifiedTime > lastSuccessSyncTime) {
					configlog.log(Level.INFO,
							"DS replication Failed!");
					if(viewname == null){
						message = I18N
						.getMsg("dc.conf.remarks.ds_verify_replication_status", new Object[0]);
					}else {
						message = I18N
						.getMsg("dc.conf.remarks.task_ds_verify_replication_status", new Object[0]);
					}
					
					remarksMap.put("remark", message);
					return remarksMap;
				}
				configlog.log(Level.INFO,
						"DS replication not happend!");
				if(viewname == null){
					message = I18N
					.getMsg("dc.conf.remarks.ds_verify_replication_policy", new Object[0]);
				}else{
					message = I18N
					.getMsg("dc.conf.remarks.task_ds_verify_replication_policy", new Object[0]);
				}
				
				remarksMap.put("remark", message);
				return remarksMap;

			}
			// Stored even when it is 0, because remarkForDeploymentPolicyConfig reads it
			// unconditionally.
			props.put("collnReplicationTime",collnRepTIme);
			// agent and server time offset
			long agentCurrentTime = 0;
			long serverAgentTimeDiff = 0;
			int agentOffSetMin =0;
			int serverOffSetMin =0;
			
			// Works out how far the agent's clock zone differs from the server's so agent-local
			// times can be derived; only done for computer collections.
			if (configType == 1){
				
				Long resID[]=new Long[1];
				resID[0]=resourceId;
				
				ArrayList uniqueUpsetList = WakeOnLANCoreUtil.getComputersOffSetValues(resID);	
				// getComputersOffSetValues returns the agent offset in minutes as a String; with a
				// single resource id the value is element 0.
				agentOffSetMin = Integer.parseInt((String)uniqueUpsetList.get(0));
				Calendar calendar = new GregorianCalendar();
				TimeZone timezone = calendar.getTimeZone();
				Date date = new Date();							
	 			// The server offset includes daylight saving for the current instant, e.g.
	 			// 19,800,000 ms becomes 330 minutes.
	 			int serverOffSetMilliSec = timezone.getOffset(date.getTime());	    			
	 			serverOffSetMin = (serverOffSetMilliSec /(60*1000));
				if(agentOffSetMin != serverOffSetMin){
					// Example: server at +330 min and agent at +60 min gives (330 − 60) × 60,000 =
					// 16,200,000 ms; agentCurrentTime is then server time minus that difference.
					serverAgentTimeDiff = (serverOffSetMin-agentOffSetMin)*(60*1000);
				}
				agentCurrentTime = serverCurrentTime - serverAgentTimeDiff;
				// agentCurrentTime and serverAgentTimeDiff are added only here, so
				// deploymentWindowTimeCalculation can rely on them only for configType 1, which is
				// the only case that reaches it.
				props.put("agentCurrentTime",agentCurrentTime);
				props.put("serverAgentTimeDiff",serverAgentTimeDiff);
				configlog.log(Level.INFO, "Agent DateTime  : {0}",Utils.longdateToString(agentCurrentTime, "MMM d, yyyy hh:mm aaa"));
				configlog.log(Level.INFO, "Server DateTime : {0}",Utils.longdateToString(serverCurrentTime, "MMM d, yyyy hh:mm aaa"));
				configlog.log(Level.INFO, "OffSet Time     : {0}",serverAgentTimeDiff);
			}
			
			// comparison time
			long comparisonTime = collModifiedTime;
			if (schedulerTime != null && schedulerTime != -1) {
				if (comparisonTime < schedulerTime) {
					comparisonTime = schedulerTime;
				}
			}
			props.put("comparisonTime",comparisonTime);
			int configurationId = CollectionUtil.getConfigIdForCollectionId(collectionId);
			String patchOrSWConfig = "false";
			
			// Collections whose configuration id is in this fixed list, checked when configType is
			// 1, go through the deployment policy check; for all other ids that step is skipped.
			if (configurationId != 0 && (configurationId == 124 || configurationId == 451 || configurationId == 803
					 || configurationId == 151 || configurationId == 401 || configurationId == 153
					 || configurationId == 800 || configurationId == 162 || configurationId == 403
					 || configurationId == 802))
					 {
				patchOrSWConfig = "true";
			}
			if (patchOrSWConfig != null && patchOrSWConfig.equals("true") && configType==1 ) {

				// A non-empty message from the policy check ends the method; otherwise it hands
				// back an updated comparisonTime and the macOnlyStartUp flag that the startup
				// check uses next.
				Properties returnProps = remarkForDeploymentPolicyConfig(props,agentOffSetMin,dsEnabledDO);
				message = (String) returnProps.get("message");
				String note = (String) returnProps.get("note");
				if (note !=null && !note.equals("")) {
					remarksMap.put("note", note);
				}
				if (message !=null && !message.equals("")) {
					remarksMap.put("remark", message);
					return remarksMap;
				}
				comparisonTime = (Long) returnProps.get("comparisonTime");
				macOnlyStartUp = (String) returnProps.get("macOnlyStartUp");
			}

			
			if (configType == 1) {
				 DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();
				 Hashtable templateHash =  tempHandler.getTemplateDetailsHashForCollnId(collectionId);
				
				 String onlyStartUp = "false";
				 
				 // An INSTALL_OPTION of "1" in the template marks apply-at-startup, so the remark
				 // depends on the last boot rather than on agent contact.
				 if (templateHash.get("INSTALL_OPTION") != null && templateHash.get("INSTALL_OPTION").equals("1")) {
					 onlyStartUp = "true";
				 }	
				if (onlyStartUp != null && onlyStartUp.equals("true")) {
					configlog.log(Level.INFO, "Applied at system startup : {0}", onlyStartUp);
					
					// The boot time is shifted by the zone difference before it is compared with
					// the modification and schedule times.
					if(serverAgentTimeDiff != 0){
						lastBootTime = lastBootTime + serverAgentTimeDiff;
					}
					// A boot older than the last modification means the change is waiting for a
					// restart; a boot older than the scheduled start gets the same remark with the
					// start time included.
					if (lastBootTime < collModifiedTime) {
						configlog.log(Level.INFO, "System startup not happened!");
						message = I18N.getMsg("dc.conf.remarks.startup_waited", new Object[0]);
						remarksMap.put("remark", message);
						return remarksMap;
					}
					else if (schedulerTime != null && schedulerTime != -1 ) {
						if (lastBootTime < schedulerTime) {
							configlog.log(Level.INFO, "System startup not happened after Install After time!");
							String date_time = Utils.longdateToString(schedulerTime, "MMM d, yyyy hh:mm aaa");
							message = I18N.getMsg("dc.conf.remarks.startup_after_scheduler_waited",new Object[]{date_time});
							remarksMap.put("remark", message);
							return remarksMap;
						}
					}
					configlog.log(Level.INFO, "System startup happened.");
					
				}
				 
				else if (macOnlyStartUp.equals("true")) {
					configlog.log(Level.INFO, "Applied at system startup : {0}", macOnlyStartUp);
					
					if(serverAgentTimeDiff != 0){
						lastBootTime = lastBootTime + serverAgentTimeDiff;
					}
					if (lastBootTime < collModifiedTime) {
						configlog.log(Level.INFO, "Mac system startup not happened!");
						message = I18N.getMsg("dc.conf.remarks.startup_waited", new Object[0]);
						remarksMap.put("remark", message);
						return remarksMap;
					}
					else if (schedulerTime != null && schedulerTime != -1 ) {
						if (lastBootTime < schedulerTime) {
							configlog.log(Level.INFO, "Mac System startup not happened after Install After time!");
							String date_time = Utils.longdateToString(schedulerTime, "MMM d, yyyy hh:mm aaa");
							message = I18N.getMsg("dc.conf.remarks.startup_after_scheduler_waited",new Object[]{date_time});
							remarksMap.put("remark", message);
							return remarksMap;
						}
					}
					configlog.log(Level.INFO, "Mac System startup happened.");
				}
				 
			}
			// Polling check for DS-enabled offices that have a replication policy: dead agents are
			// reported first, and on-demand collections skip the polling arithmetic.
			if (configType == 1 && (!dsEnabledDO.isEmpty())) {
				if (dsEnabledDO.size("ReplicationPolicyDetails") > 0) {
					Boolean isCollnOnDemand = isCollectionOnDemand(collectionId);
					if (!isAgentAlive) {
						configlog.log(Level.INFO, "Agent is not alive now!");
						message = I18N
								.getMsg("dc.conf.remarks.agent_dc_contact_awaited", new Object[0]);
						remarksMap.put("remark", message);
						return remarksMap;
					}
					else {
						if (!isCollnOnDemand) {
							long pollingTimeInterval = 0;
							Row ascdtlRow=null;
							long lastContactTimeWithDS = 0;
							// get the polling time interval

							if (dsEnabledDO.size("ReplicationPolicyDetails") > 0) {
								ascdtlRow = dsEnabledDO.getFirstRow("ReplicationPolicyDetails");
								// POLLING_INTERVAL is in minutes, e.g. 30 gives 30 × 60 × 1000 =
								// 1,800,000 ms.
								pollingTimeInterval = Long.parseLong(ascdtlRow.get("POLLING_INTERVAL").toString()) * 60 * 1000; // in ms
							}
							
							if (dsEnabledDO.size("AgentContact") > 0) {
								Row agcRow = dsEnabledDO.getFirstRow("AgentContact");
								lastContactTimeWithDS = (Long) agcRow.get("LAST_DS_CONTACT_TIME");
							}
							
							// Latest time by which the server should have replicated the change:
							// modification time plus one polling interval.
							long maxReplicationLimit = collModifiedTime + pollingTimeInterval;
							configlog.log(Level.INFO, "DS Replication Interval {0}",pollingTimeInterval);						
							if(dsEnabledDO.size("DisServerDetails") > 0) {
								Row dseRow = dsEnabledDO.getFirstRow("DisServerDetails");
								lastSuccessSyncTime = (Long) dseRow.get("LAST_SUCCESS_SYNC");
								lastSyncTime = (Long) dseRow.get("LAST_CONTACT_TIME");
							}
							
							//Checking whether sync with DS has taken place
							
							if (lastSuccessSyncTime < maxReplicationLimit) {
								configlog.log(Level.INFO, "First Sync after Creation");
								if (lastContactTimeWithDS < lastSuccessSyncTime) {
									configlog.log(Level.INFO, "Agent has not contacted DS after First Sync");
									message = I18N
											.getMsg("dc.conf.remarks.agent_ds_contact_awaited", new Object[0]);
									remarksMap.put("remark", message);
									return remarksMap;
								} 
							  }
							else { 
								configlog.log(Level.INFO, "This is not first sync");
								if (lastContactTimeWithDS < maxReplicationLimit) {
									configlog.log(Level.INFO, "Agent has not contacted DS after Maximum replication limit!");
									message = I18N
											.getMsg("dc.conf.remarks.agent_ds_contact_awaited", new Object[0]);
									remarksMap.put("remark", message);
									return remarksMap;
								}
								else if (lastContactTimeWithDS < collnRepTIme) {
									configlog.log(Level.INFO, "Agent has not contacted DS after Maximum replication limit!");
									message = I18N
											.getMsg("dc.conf.remarks.agent_ds_contact_awaited", new Object[0]);
									remarksMap.put("remark", message);
									return remarksMap;
								}
							}
						
				    	}
					}
				}
				configlog.log(Level.INFO,		"Agent contacted DS after Successful Sync");	
			}
			//agent heartbeat check
 			if (configType == 1) {
				// Heartbeat check: an agent that has not contacted since the comparison time is
				// either dead, or alive with the next contact still pending.
				if (agentLastContactTime < comparisonTime) {
					Boolean isCollnOnDemand = isCollectionOnDemand(collectionId);
					if (!isAgentAlive) {
						configlog.log(Level.INFO, "Agent is not alive now!");
						message = I18N.getMsg("dc.conf.remarks.agent_dc_contact_awaited", new Object[0]);
						remarksMap.put("remark", message);
						return remarksMap;
					}
					else {
						if (!isCollnOnDemand) {
							// Example: last contact 30 minutes ago is under 90 minutes, so the
							// remark predicts the next contact at last contact + 5,400,000 ms, one
							// hour from now; on-demand collections skip this prediction.
							if (((serverCurrentTime - agentLastContactTime) < NINETY_MIN)) {
								long nextContactTime = agentLastContactTime + NINETY_MIN;
								String date_time = Utils.longdateToString(nextContactTime, "MMM d, yyyy hh:mm aaa");
								configlog.log(Level.INFO, "Agent is alive now! Agent will contact the DC on "+date_time);
								message = I18N.getMsg("dc.conf.remarks.expected_time_deployment",new Object[]{date_time});
								remarksMap.put("remark", message);
								return remarksMap;
							}
						}
					}
				} 
				
				else if (agentLastContactTime > comparisonTime) {
					Long currentQPostTime = null;
					// The queue backend is chosen by system parameters: Redis first, then Rocks,
					// otherwise the oldest POST_TIME in DCQueueCfgStatusInfo.
					boolean isRedis = Boolean.parseBoolean(com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameter("enableRedis"));
					boolean isRocks = Boolean.parseBoolean(com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameter("enableRocks"));
					 if (isRedis)
			            {
			                Properties redisQueueProps = RedisQueueUtil.getRedisQueueDetails("config-status-data");
			                if (redisQueueProps != null && !redisQueueProps.isEmpty())
			                {
			                    currentQPostTime =  (Long)redisQueueProps.get("firstTime");
			                }
			            }
					 else if (isRocks) {
			             Properties rocksQueueProps = ApiFactoryProvider.getRocksAPI().getRocksQueueDetails("config-status-data");
			             if(rocksQueueProps != null && !rocksQueueProps.isEmpty())
			            	 currentQPostTime =  (Long)rocksQueueProps.get("firstTime");
			        }
			         else {
						currentQPostTime = (Long) DBUtil.getMinOfValue(
								"DCQueueCfgStatusInfo", "POST_TIME", null);
					}
					// If the oldest queued post is older than the agent's last contact, the
					// agent's status is assumed to still be queued.
					if (currentQPostTime != null && currentQPostTime != 0) {
						if (currentQPostTime < agentLastContactTime) {
							message = I18N.getMsg("dc.conf.remarks.status_in_queue", new Object[0]);
							remarksMap.put("remark", message);
							return remarksMap;
						}
					}
				}
			}
			
			String did = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("DID_STRING",2);
			// Fallback wording depends on viewname: null uses the apply message,
			// "apdTaskSystemView" the deploy message, any other value the scan message.
			if (viewname == null){
				staticMessage = I18N.getMsg("dc.conf.csd.YTApply_show_message", new Object[0]);
			}else if (viewname.equals("apdTaskSystemView"))
				staticMessage = I18N.getMsg("dc.conf.csd.YTDeploy_show_message", new Object[0]);
			else {
				staticMessage = I18N.getMsg("dc.conf.csd.YTScan_show_message", new Object[0]);
			}
			
		} catch (Exception exp) {
			configlog.log(Level.SEVERE, "Exception while calculating remarks for Yet to Apply", exp);
		}
		remarksMap.put("remark", staticMessage);
		remarksMap.put("linkHelpDoc", true);
		return remarksMap;
	}
	
	/**
	 * Remark step for the fixed list of patch and software configuration ids. It estimates when
	 * the deployment policy would next allow deployment and, if that time has already passed,
	 * checks agent liveness and DS contact. It then either reports apply-at-startup or delegates
	 * to deploymentWindowTimeCalculation. The result carries "message" and, from the delegate,
	 * "comparisonTime" and "macOnlyStartUp".
	 */
	public static Properties remarkForDeploymentPolicyConfig(Properties props,int offSetMin,DataObject dsEnabledDO){
		Properties returnProps = new Properties();
		
		// props must already hold collectionOrTaskId, comparisonTime, collModifiedTime,
		// lastContactTime, collnReplicationTime and agentLive, all added by getRemarksYetToApply
		// for configType 1.
		Long collectionOrTaskID = (Long) props.get("collectionOrTaskId");
		
		DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();
		
		Long tempId = tempHandler.getDeployTemplateMapped(collectionOrTaskID);
		
		Long collnModifiedOrInstallAfterTime = (Long) props.get("comparisonTime");
		long collModifiedTime = (Long) props.get("collModifiedTime");
		Long agentLastContactTime = (Long) props.get("lastContactTime");
		Long replicationTime	 = (Long) props.get("collnReplicationTime");
		
		Long comparisionTime = collnModifiedOrInstallAfterTime; 
		
		long SEC_90_MIN = 90 * 60 * 1000;
		Row ascdtlRow=null;
		Long lastContactTimeWithDS = 0L;
		// When the DS-enabled office record has an AgentContact row, the agent's last DS contact
		// replaces its last server contact as the reference time.
		Long lastContactCompareTime = agentLastContactTime;
		try{
		if (!dsEnabledDO.isEmpty()){
			if (dsEnabledDO.size("AgentContact") > 0) {
				Row agcRow = dsEnabledDO.getFirstRow("AgentContact");
				lastContactTimeWithDS = (Long) agcRow.get("LAST_DS_CONTACT_TIME");
				lastContactCompareTime = lastContactTimeWithDS;
			}
		}
		
		// A replication time later than the comparison time pushes the comparison forward, because
		// the agent cannot act before replication.
		if(replicationTime > comparisionTime){
			comparisionTime = replicationTime;
		}
		
		Boolean isOndemand  = isCollectionOnDemand(collectionOrTaskID);
		// Example with comparison at 10:00: contact at 11:00 moves it to 11:00; contact at 9:00
		// moves it to 10:30 (9:00 + 90 min); contact at 8:00 leaves 10:00 since 9:30 is earlier.
		if(!isOndemand){
			if (lastContactCompareTime > comparisionTime){
				comparisionTime = lastContactCompareTime;
			}
			else if((lastContactCompareTime + (SEC_90_MIN)) > comparisionTime){
				 comparisionTime = (lastContactCompareTime + (SEC_90_MIN));
			 }
		}
		
		
		Long currentTime=System.currentTimeMillis();
		
		 DeploymentTemplateHandler depTemplatehndler = new DeploymentTemplateHandler();
		 // The expected deployment time is computed by the template handler from the policy, the
		 // agent's offset in minutes and the comparison time.
		 long expectedDeploymentTime=depTemplatehndler.getExpectedDeploymentTime(tempId,String.valueOf(offSetMin),comparisionTime);
		 // Only when that expected time is already past are liveness and DS contact examined; a
		 // future time goes straight to the install option check.
		 if(expectedDeploymentTime < currentTime)
		 {
		   boolean isAgentAlive = (boolean) props.get("agentLive");
			if (!isAgentAlive) {
				configlog.log(Level.INFO, "Agent is not alive now!");
				String message = I18N
						.getMsg("dc.conf.remarks.agent_dc_contact_awaited", new Object[0]);
				returnProps.put("message", message);
				return returnProps;
			}
			// Same first-sync and later-sync rules as the polling check in getRemarksYetToApply,
			// using the replication time passed in props.
			if (!dsEnabledDO.isEmpty()){	
				if (dsEnabledDO.size("ReplicationPolicyDetails") > 0 ){
				
					long pollingTimeInterval = 0;
					Long lastSuccessSyncTime = 0L;
					String message="";
					
					if (dsEnabledDO.size("ReplicationPolicyDetails") > 0) {
						ascdtlRow = dsEnabledDO.getFirstRow("ReplicationPolicyDetails");
						pollingTimeInterval = Long.parseLong(ascdtlRow.get("POLLING_INTERVAL").toString()) * 60 * 1000; // in ms
					}
					long maxReplicationLimit = collModifiedTime + pollingTimeInterval;
					configlog.log(Level.INFO, "DS Replication Interval {0}",pollingTimeInterval);						
					if(dsEnabledDO.size("DisServerDetails") > 0) {
						Row dseRow = dsEnabledDO.getFirstRow("DisServerDetails");
						lastSuccessSyncTime = (Long) dseRow.get("LAST_SUCCESS_SYNC");
					}
					//Checking whether sync with DS has taken place
					
					if (lastSuccessSyncTime < maxReplicationLimit) {
						configlog.log(Level.INFO, "First Sync after Creation");
						if (lastContactTimeWithDS < lastSuccessSyncTime) {
							configlog.log(Level.INFO, "Agent has not contacted DS after First Sync");
							message = I18N
									.getMsg("dc.conf.remarks.agent_ds_contact_awaited", new Object[0]);
							returnProps.put("message", message);
							return returnProps;
					    } 
					  }
					else { 
						configlog.log(Level.INFO, "This is not first sync");
						if (lastContactTimeWithDS < maxReplicationLimit) {
							configlog.log(Level.INFO, "Agent has not contacted DS after Maximum replication limit!");
							message = I18N
									.getMsg("dc.conf.remarks.agent_ds_contact_awaited", new Object[0]);
							returnProps.put("message", message);
							return returnProps;
						}
						else if (lastContactTimeWithDS < replicationTime) {
							configlog.log(Level.INFO, "Agent has not contacted DS after Maximum replication limit!");
							message = I18N
									.getMsg("dc.conf.remarks.agent_ds_contact_awaited", new Object[0]);
							returnProps.put("message", message);
							return returnProps;
						}
					}
				
			    }
			configlog.log(Level.INFO,		"Agent contacted DS after Successful Sync");	
			}
		  }
		
		  // An install option of 1 yields the "startup awaited in window" remark; any other option
		  // asks deploymentWindowTimeCalculation for a window-based remark, replacing returnProps
		  // entirely.
		  Integer installOption=new DeploymentTemplateHandler().getTemplateInstallOption(tempId);
		  if(installOption == 1)
		  {
			   configlog.log(Level.INFO,		"Apply at startup choosen in deployment policy!");
			   returnProps.put("message", I18N.getMsg("dc.conf.remarks.startup_waited_in_window", new Object[0]));
		  }
		  else{
		  		returnProps = deploymentWindowTimeCalculation(props,offSetMin);
		  }
		} 
		catch (Exception exp) {
		configlog.log(Level.SEVERE, "Exception while calculating remarks for Yet to Apply", exp);
		
		}
		return returnProps;
	}
	
	/**
	 * Produces a remark about the next deployment window for one collection, plus macOnlyStartUp
	 * and comparisonTime for the caller. It reads collectionOrTaskId, collModifiedTime,
	 * agentCurrentTime, serverAgentTimeDiff and comparisonTime from props, and lastContactTime as
	 * well when a window is in progress. An empty message means no window-based reason applies and
	 * the caller should keep checking.
	 */
	public static Properties deploymentWindowTimeCalculation(Properties props,int offSetMin){
		String  message = "";
		String macOnlyStartUp = "false";
		Properties returnProps = new Properties();
		
		try {
			Long collectionOrTaskID = (Long) props.get("collectionOrTaskId");
			configlog.log(Level.INFO,"Inside deploymentWindowTimeCalculation ..",collectionOrTaskID);
			
			long collModifiedTime = (Long) props.get("collModifiedTime");
			Long agentCurrentTime = (Long) props.get("agentCurrentTime");
			
			Long serverAgentTimeDiff = (Long)props.get("serverAgentTimeDiff");
			Long comparisonTime = (Long) props.get("comparisonTime");
			
			String templateDays = "";
			String templateStartTime = "";
			String templateEndTime = "";
			String templateWeeks = ""; 
			
			Long tempId=null;
			DeploymentTemplateHandler tempHandler = new DeploymentTemplateHandler();	
			tempId = tempHandler.getDeployTemplateMapped(collectionOrTaskID);
			
			// Without a mapped deployment template, the collection's own execution window and
			// schedule apply; a CollSchExecution option of 1 marks startup-only execution,
			// reported back as macOnlyStartUp.
			if(tempId==null || tempId == -1){
				DataObject collToTemplateDO = SYMConfigUtil.getCollToTemplateDO(collectionOrTaskID);
				if (collToTemplateDO.isEmpty()){
					templateDays = "1,2,3,4,5,6,7";
					templateWeeks = "1,2,3,4,5";
					new DeploymentTemplateHandler();
					DataObject collWinDowDo = getConfigWindowDO(collectionOrTaskID); 
					if (!collWinDowDo.isEmpty()){
						Row windowRow = collWinDowDo.getRow("CollectionExecWindow");
						templateStartTime = windowRow.get("WINDOW_START_TIME").toString();
						templateEndTime = windowRow.get("WINDOW_END_TIME").toString();
					}
					configlog.log(Level.INFO, "Deployment Policy: Mac OS");
				}
				DataObject scheduleExecutionDO = CollectionUtil.getScheduleExecutionData(collectionOrTaskID);
				if (!scheduleExecutionDO.isEmpty()){
					Row scheduleExeRow = scheduleExecutionDO.getRow("CollSchExecution");
					Integer exeOpt = (Integer) scheduleExeRow.get("EXECUTION_OPTION");
					if (exeOpt == 1) {
						macOnlyStartUp = "true";
					}
				}
			}
			// macOnlyStartUp is set before any early return so the caller always finds the flag
			// once this point is reached.
			returnProps.put("macOnlyStartUp",macOnlyStartUp);
			if(templateDays != null){
				String[] dayArray = templateDays.split(",");
			}
			
			Calendar c1 = Calendar.getInstance();
			//deployment time
			long nextDeploymentTime = new DeploymentTemplateHandler().getNextDeploymentTime(tempId,String.valueOf(offSetMin));
			c1.setTimeInMillis(nextDeploymentTime);
			configlog.log(Level.INFO, "identifing deployment day"+c1.getTime());
			
			Date currentDate = new Date();
			currentDate.setTime(agentCurrentTime);
			Calendar calCurrentDay = Calendar.getInstance();
			calCurrentDay.setTime(currentDate);
			int agentCurrenDay = calCurrentDay.get(Calendar.DAY_OF_WEEK);
			// Seconds since midnight in the agent's time, e.g. 14:30:15 gives (14 × 60 + 30) × 60
			// + 15 = 52,215.
			long currentAgentDayTime = ((calCurrentDay.get(Calendar.HOUR_OF_DAY)*60) + calCurrentDay.get(Calendar.MINUTE))*60 + calCurrentDay.get(Calendar.SECOND);
			
			Date collModifiedDate = new Date();
			// The modification time is shifted by the zone difference to express it in the agent's
			// clock before its weekday and time of day are taken.
			collModifiedDate.setTime(collModifiedTime-serverAgentTimeDiff);
			Calendar calDeployedDay = Calendar.getInstance();
			calDeployedDay.setTime(collModifiedDate);
			int collModifiedDay = calDeployedDay.get(Calendar.DAY_OF_WEEK);
			long collModifiedDayTimeInAgent = ((calDeployedDay.get(Calendar.HOUR_OF_DAY)*60) + calDeployedDay.get(Calendar.MINUTE))*60 + calDeployedDay.get(Calendar.SECOND);
			
			Calendar current = Calendar.getInstance();
			configlog.log(Level.INFO, "current agent time"+current.getTime());
			// current is the server's clock; the remark is only built when the next deployment
			// instant is later than it, otherwise message stays empty.
			if (c1.getTime().compareTo(current.getTime()) == 1) {	
				// Days are compared only by day-of-month: a different value yields an expected-day
				// remark formatted as MM/dd/yyyy.
				if (c1.get(Calendar.DATE) != current.get(Calendar.DATE)) {
					SimpleDateFormat dformat = new SimpleDateFormat("MM/dd/yyyy");
					message = I18N.getMsg("dc.conf.remarks.expected_day_deployment",new Object[]{dformat.format(c1.getTime())});
					
				} else if (c1.get(Calendar.DATE) == current.get(Calendar.DATE)) {
					
					// Same day and window already open: for on-demand collections whose total
					// target count is within the allowed count, the "deploy immediately" remark is
					// returned at once.
					if(new DeploymentTemplateHandler().isWindowInprogress(tempId, offSetMin))
					{
						 Boolean isOndemand  = isCollectionOnDemand(collectionOrTaskID);
					  boolean depImmRemark = false;
					  if(isOndemand)
					  {
						  ConfigDeployService deployService=new ConfigDeployService();
						  Integer allowedTargetCount = deployService.getTotalComputerCount(collectionOrTaskID);
						  Long targetCount=getCollectionTotalTargetCount(collectionOrTaskID);
						  if(targetCount<=allowedTargetCount)
							{
						 		returnProps.put("message", I18N.getMsg("dc.conf.remarks.dep_imm", new Object[0]));
							    return returnProps;
							}
							 // An on-demand collection with more targets than allowed falls
							 // through with depImmRemark set, so its remark gives the next
							 // deployment time instead.
							 depImmRemark = true;
					  }
						long agentLastContactTime = (Long) props.get("lastContactTime");	
						long SEC_90_MIN = 90 * 60 * 1000;
						// For other collections in an open window, the expected time is the
						// agent's next contact, i.e. last contact + 5,400,000 ms.
						long nextContactTime = agentLastContactTime + SEC_90_MIN;
						
						if(depImmRemark)
						{
							 message = I18N.getMsg("dc.conf.remarks.dep_imm_more_target" ,new Object[]{Utils.longdateToString(c1.getTimeInMillis(),"MMM d, yyyy hh:mm aaa")});
							
						}
						else
						message = I18N.getMsg("dc.conf.remarks.expected_time_deployment",new Object[]{Utils.longdateToString(nextContactTime,"MMM d, yyyy hh:mm aaa")});
					
					}
					else
					 message = I18N.getMsg("dc.conf.remarks.expected_time_deployment",new Object[]{Utils.longdateToString(c1.getTimeInMillis(),"MMM d, yyyy hh:mm aaa")});
					
				}
			}
			// The comparison time is handed back unchanged so the caller can continue its startup
			// and heartbeat checks with it.
			returnProps.put("comparisonTime",comparisonTime);
		}
		catch(DataAccessException dae){
			configlog.log(Level.SEVERE, "Exception while calculating remarks for Yet to Apply", dae);
		} 
		catch (Exception exp) {
			configlog.log(Level.SEVERE, "Exception while calculating remarks for Yet to Apply",exp);
		}
		configlog.log(Level.INFO,"Returning" +message);
		// message is always written, as "" when no remark applies, so callers test for empty
		// instead of null.
		returnProps.put("message", message);
		return returnProps;
	}
	
	/**
	 * Reads IS_DEPLOY_IMMEDIATELY from CollectionExtn; no row, a null column value or any
	 * exception all yield false through Boolean.TRUE.equals.
	 */
	public static boolean isCollectionOnDemand(long collectionID) {
		Boolean isOnDemand = false;
		try {
			configlog.log(Level.INFO,
					"Inside isCollectionOnDemand() method...");
			Criteria criteria1 = new Criteria(Column.getColumn(
					"CollectionExtn", "COLLECTION_ID"), collectionID,
					0);
			DataObject collnDO = SyMUtil.getPersistence().get(
					"CollectionExtn", criteria1);
			if (!collnDO.isEmpty()) {
				isOnDemand = (Boolean) collnDO.getFirstValue(
						"CollectionExtn", "IS_DEPLOY_IMMEDIATELY");
			}
		} catch (DataAccessException ex) {
			configlog.log(Level.WARNING,
					"Data Access Exception while accessing CollectionExtn...",
					ex);
		} catch (Exception ex) {
			configlog.log(Level.WARNING,
					"Exception while accessing CollectionExtn...", ex);
		}
		return Boolean.TRUE.equals(isOnDemand);
	}
	
	/**
	 * Finds the collections just before and after collectionId in the configuration list the user
	 * sees, under the same sort order, together with each neighbour's owning user id. All four
	 * values default to -1 when there is no neighbour or a lookup fails.
	 */
	public  HashMap getPrevNextNavigationDetails(Long collectionId, Long userId, String sortColumnName, Boolean isAscending, String selectedTab,Long customerId){
    	HashMap navigationMap = new HashMap();
    	Long prevConfID = -1L;
    	Long nextConfID = -1L;
    	Long prevUserID = -1L;
    	Long nextUserID = -1L;
    	try {
    		String configurationName = null;
    		// The selected tab picks the configuration-name filter; an unknown or null tab leaves
    		// it null, which then excludes the MC configuration ids in setCriteriaForSelectQuery.
    		if (selectedTab !=null && selectedTab.equalsIgnoreCase("patch")) {
				configurationName = "PATCH_INSTALL";
			} else if (selectedTab !=null && selectedTab.equalsIgnoreCase("softwareDeployment")) {
				configurationName = "WINDOWS_INSTALLER";
			}else if (selectedTab !=null && selectedTab.equalsIgnoreCase("vulnerability")) {
				configurationName = "MISCONFIG_FIX";
			}
    		SelectQuery query = getViewConfigSelectQuery(configurationName,userId,customerId);
			// The sort column is resolved against the built query; when the name cannot be
			// resolved no sort is added and the database order is used.
			SortColumn sortColumn = SYMClientUtil.getSortColumn(query, sortColumnName, isAscending.toString());
			if(sortColumn != null) {
				configlog.log(Level.INFO,"in getCollectionIDs sortColumn is not null...");
				query.addSortColumn(sortColumn);
			} 
			// SHOW_IN_VIEW is ANDed in front of whatever criteria the list query already holds, so
			// hidden collections never become neighbours.
			Criteria showInViewCri = new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"), Boolean.TRUE, 0);
			Criteria qryCri = query.getCriteria();
			if(qryCri != null){
				showInViewCri = showInViewCri.and(qryCri);
				}
				query.setCriteria(showInViewCri);
				DataObject dataObject = SyMUtil.getPersistence().get(query);
				Iterator it =dataObject.getRows("Collection");
				ArrayList<Long> arrays = new ArrayList<>();
				while (it.hasNext()) {
					Row row = (Row)it.next();
					arrays.add(((Long)row.get("COLLECTION_ID")).longValue());
				}
				// The collected ids pass through isPrePostCollection, and neighbours are taken
				// from the list it returns, not from the raw query rows.
				List collectionIDs = SWPackageUtil.getInstance().isPrePostCollection(arrays);
				Integer index = collectionIDs.indexOf(collectionId);
    		if(collectionIDs!=null && collectionIDs.size()>0){
    			try{
    				// A previous entry exists only when the current id is past position 0; an id
    				// not in the list (index −1) gets neither neighbour because the next test also
    				// requires index ≥ 0.
    				if(index>0 && index<collectionIDs.size()){
    					prevConfID = (Long) collectionIDs.get(index-1);
    					prevUserID= SYMConfigUtil.getUserIDForCollection(prevConfID);
    				}
    				
    			}catch(Exception ex){
    				configlog.log(Level.WARNING,"Exception while getting the previous ID :",ex);
    			}
    			
    			try{
    				if(index>=0 && index<collectionIDs.size()-1){
    					nextConfID = (Long) collectionIDs.get(index+1);
    					nextUserID= SYMConfigUtil.getUserIDForCollection(nextConfID);
    				}
    				
    			}catch(Exception ex){
    				configlog.log(Level.WARNING,"Exception while getting the next ID :",ex);
    			}
    		} 		
    	}
    	catch (Exception ex) {
    		configlog.log(Level.WARNING,"Exception while getting prev , next collection ids...",ex);
    	}
    	navigationMap.put("prevCollectionId", prevConfID);
    	navigationMap.put("prevCollectionUserId", prevUserID);
    	navigationMap.put("nextCollectionId", nextConfID);
    	navigationMap.put("nextCollectionUserId", nextUserID);
		return navigationMap;
    	
    }
    
    /**
     * Adds the display columns the configuration list needs (name, single-config flag, owner first
     * name aliased OWNER_NAME, image, label, type, modified time) to the shared list query.
     */
    public  SelectQuery getViewConfigSelectQuery(String configurationName,Long userId,Long customerId) {
    	SelectQuery query = getSelectQueryForCollectionList(null, null, null, configurationName, userId,null,customerId);
    	query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
    	query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
    	query.addSelectColumn(Column.getColumn("Collection", "IS_SINGLE_CONFIG"));
    	query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","OWNER_NAME"));
    	query.addSelectColumn(Column.getColumn("ConfigurationParams", "SMALL_IMAGE_NAME"));
    	query.addSelectColumn(Column.getColumn("ConfigurationParams", "LABEL"));
    	query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_TYPE"));
    	query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
    	return query;
    }
    
    /**
     * Base query for configuration lists: joins ConfigStatusDefn through CollectionStatus,
     * Collection, the user mapping, CfgDataToCollection, ConfigData, Configuration and
     * ConfigurationParams, with AaaUser and the filter tables joined by a second join type;
     * criteria come from setCriteriaForSelectQuery.
     */
    public  SelectQuery getSelectQueryForCollectionList(final String configStatus, final String configName, final String configType, final String configCategory,Long userID,final String domainName,Long customerId) {
		final String baseTableName = "ConfigStatusDefn";
		final Table baseTable = Table.getTable(baseTableName);
		SelectQuery query = new SelectQueryImpl(baseTable);
		query
				.addJoin(new Join(baseTableName,
						"CollectionStatus",
						new String[] { "STATUS_ID" },
						new String[] { "STATUS" }, 2));
		query
				.addJoin(new Join("CollectionStatus",
						"Collection",
						new String[] { "COLLECTION_ID" },
						new String[] { "COLLECTION_ID" },
						2));

		query.addJoin(new Join("Collection",
				"DCUsersCollectionMapping",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" },
				2));

		
		query.addJoin(new Join("DCUsersCollectionMapping",
				"CfgDataToCollection",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" },
				2));

		query.addJoin(new Join("CfgDataToCollection",
				"ConfigData",
				new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" },
				2));
		query.addJoin(new Join("ConfigData",
				"Configuration",
				new String[] { "CONFIG_ID" },
				new String[] { "CONFIG_ID" },
				2));


		query.addJoin(new Join("Configuration",
				"ConfigurationParams",
				new String[] { "CONFIG_ID" },
				new String[] { "CONFIG_ID" },
				2));
		query.addJoin(new Join("DCUsersCollectionMapping",
				"AaaUser",
				new String[] { "DC_USER_ID" },
				new String[] { "USER_ID" }, 1));

		
		
		query.addJoin(new Join("Collection",
				"FilterToCollection",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" },
				1));
		query.addJoin(new Join("FilterToCollection",
				"Filter",
				new String[] { "FILTER_ID" },
				new String[] { "FILTER_ID" },
				1));
		// The customer relation table is joined only when a customer id is given, matching the
		// customer criterion that setCriteriaForSelectQuery adds under the same condition.
		if(customerId != null){
			query.addJoin(new Join("Collection", "CollnToCustomerRel", 
					new String[] {"COLLECTION_ID"},
					new String[] {"COLLECTION_ID"},1));
		}
		setCriteriaForSelectQuery(query, configStatus, configName, configType,
				configCategory,userID,domainName,customerId);

		// Distinct rows are requested, since the filter joins can repeat a collection.
		query.setDistinct(true);
		return query;

	}
	
	/**
	 * Builds the WHERE clause for the list query: configuration collections in state 0 whose
	 * CfgDataToCollection ORDER_OF_EXECUTION is 0, narrowed by each optional argument that is
	 * non-null and non-empty. The result replaces any criteria already set on the query.
	 */
	public void setCriteriaForSelectQuery(final SelectQuery query,final String configStatus, String configName, final String configType, String configCategory, Long userID, final String domainName, Long customerId){
		Criteria criteria = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"),
				Boolean.TRUE, 0);
		
		criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"),
				Integer.valueOf(0),0));
		
		Column collectionColumn = Column.getColumn("CfgDataToCollection", "ORDER_OF_EXECUTION");
		criteria = criteria.and(new Criteria(collectionColumn,Integer.valueOf(0),0));
		
		Criteria statusCriteria = null;
		Column statusColumn = Column.getColumn("CollectionStatus", "STATUS");
		
		// Status names map to stored status values: InProgress to 3 or 10, NotYetDeployed to 1 or
		// 9, Executed to 4 or 11, Deployed to 2, Suspended to 5; an unknown name adds no status
		// filter.
		if (configStatus != null && !configStatus.equals("") ) {
			
			if (configStatus.equals("InProgress")) {		
				statusCriteria = new Criteria(statusColumn, Integer.valueOf(3),0);	
				statusCriteria = statusCriteria.or(new Criteria(statusColumn, Integer.valueOf(10),0));
			}
			
			else if (configStatus.equals("NotYetDeployed")) {	
				statusCriteria = new Criteria(statusColumn, Integer.valueOf(1),0);	
				statusCriteria = statusCriteria.or(new Criteria(statusColumn, Integer.valueOf(9),0));
			}
			
			else if (configStatus.equals("Executed")) {		
				statusCriteria = new Criteria(statusColumn, Integer.valueOf(4),0);	
				statusCriteria = statusCriteria.or(new Criteria(statusColumn, Integer.valueOf(11),0));
		   }
			
			else if (configStatus.equals("Deployed")) {	
				statusCriteria = new Criteria(statusColumn, Integer.valueOf(2),0);
			}
			else if (configStatus.equals("Suspended")) {
				statusCriteria = new Criteria(statusColumn, Integer.valueOf(5), 0);
			}
		}
		
		if (statusCriteria != null) {
			criteria = criteria.and(statusCriteria);
		}
		
		// A name filter matches either the collection name or the configuration label, both
		// wrapped in "*" and built with the case flag set to false.
		if (configName != null && !configName.equals("")) {
			collectionColumn = Column.getColumn("Collection", "COLLECTION_NAME");
			configName = "*"+configName+"*";
			Criteria crit = new Criteria(collectionColumn,configName,2,false);
			
			collectionColumn = Column.getColumn("ConfigurationParams", "LABEL");
			configName = "*"+configName+"*";
			crit=crit.or(new Criteria(collectionColumn, configName,2,false));
			criteria = criteria.and(crit);
		}
		
		// "Computer" selects type value 1; any other non-empty type selects 2.
		if (configType != null && !configType.equals("")) {
			Column configColumn = Column.getColumn("ConfigData", "CONFIG_TYPE");
			Integer configTypeInt = 2;
			if (configType.equals("Computer")) {
				configTypeInt = 1;
			}
			criteria = criteria.and(new Criteria(configColumn,configTypeInt, 2));
		}
		
		// Without a category filter, every id in CollectionUtil.MC_CONFIGS is excluded; a category
		// filter replaces that exclusion with a match on CONFIG_NAME.
		if (configCategory != null && !configCategory.equals("")) {
			collectionColumn = Column.getColumn("Configuration", "CONFIG_NAME");
			configCategory = "*"+configCategory+"*";
			criteria = criteria.and(new Criteria(collectionColumn, configCategory,2));
		}
		else
		{
		Criteria excludeMCConfigCriteria = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"),CollectionUtil.MC_CONFIGS.toArray(), 9);
		criteria = criteria.and(excludeMCConfigCriteria);
		}
		if (userID != null) {
			Column userColumn = Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID");
			criteria = criteria.and(new Criteria(userColumn, userID, 0));
		}
		
		// "All" or null means every domain; otherwise the filter table's DOMAIN_NETBIOS_NAME must
		// equal the value.
		if (domainName != null && !domainName.equals("All")) {
			Criteria domainCriteria = new Criteria(Column.getColumn("Filter", "DOMAIN_NETBIOS_NAME"), domainName, 0);
			criteria = criteria.and(domainCriteria);
		}
		if(customerId != null){
			Criteria customerCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, 0);
			criteria = criteria.and(customerCriteria);
		}
		
		query.setCriteria(criteria);
		return;
	}
    /**
     * For MSP setups, rejects the request with an UNAUTHORIZED DCAPIException if any id under
     * "templateIds" does not resolve to a collection of the request's customer; non-MSP setups and
     * maps without that key pass unchecked.
     */
    public static void isMultipleTemplatesRelToCustomer(final Map templateIdsMap, final ContainerRequestContext requestContext) throws DCAPIException {

        final CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
        final boolean isMSP = customerInfoUtil.isMSP();
        if (!isMSP) {
            // don't do anything for Non MSP setup
            return;
        }

        boolean isRel = true;
        final String customerIDStr = (String) requestContext.getProperty("X-Customer");
        // An X-Customer value of "all", or no value, falls back to the default customer; any other
        // value must parse as a long or a NumberFormatException escapes.
        final Long customerId = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();

        if (templateIdsMap.containsKey("templateIds")) {
            final ArrayList<Object> templateIds = (ArrayList)templateIdsMap.get("templateIds");
            for (final Object templateId : templateIds) {
                // Ids may arrive as any Number type from the request body and are widened with
                // longValue before the lookup.
                isRel = ConfigurationUtil.isTemplateUnderCustomer(((Number)templateId).longValue(), customerId);
                if (!isRel) {
                    configlog.log(Level.WARNING,"One of the template id is not relate to customer" ,"template Id"+templateId);
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }
        }
    }
    
    /**
     * MSP-only check that each id under "scriptIds" is related to the request's customer, failing
     * on the first unrelated one with UNAUTHORIZED.
     */
    public static void isMultipleScriptsRelToCustomer(final Map scriptIdsMap, final ContainerRequestContext requestContext) throws DCAPIException {

        final CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
        final boolean isMSP = customerInfoUtil.isMSP();
        if (!isMSP) {
            // don't do anything for Non MSP setup
            return;
        }
        
        boolean isRel = true;
        final String customerIDStr = (String) requestContext.getProperty("X-Customer");
        final Long customerId = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        
        if (scriptIdsMap.containsKey("scriptIds")) {
            Long scriptId = null;
            final ArrayList<Long> scriptIds = (ArrayList)scriptIdsMap.get("scriptIds");
            for (final Long scriptIdStr : scriptIds) {
                scriptId = scriptIdStr;
                // Scripts created for all customers skip the relation lookup; isRel then keeps its
                // earlier value, which is always true because any false has already thrown.
                if (!ScriptRepoUtil.isCreatedForAllCustomer(scriptId)) {
                	 isRel = ConfigurationUtil.isScriptUnderCustomer(scriptId, customerId);
                }
                if (!isRel) {
                    configlog.log(Level.WARNING,"One of the script id is not relate to customer" ,"scriptId"+scriptId);
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
                
            }
        }
    }
    
    /**
     * Applies technician scope only to logins mapped to a remote office or custom group. For each
     * collection id it asks showActionLinkForTechinician whether the technician may act, and
     * denies access when task sharing is off and the user is neither an admin nor the creator. The
     * first denied id throws UNAUTHORIZED.
     */
    public static void isMultipleCollectionAccesibleToTechScope(final Map collectionIdsMap, final DCUser dcUser) throws DCAPIException {
    	Long loginID = dcUser.getLoginID();
    	boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRO(loginID);
		boolean isTechMapWithCG=DCCoreUserHandler.isUserMappedWithCustomGroup(loginID);
		
		if(!isTechMapWithCG && !isTechMapWithRO){
			// nothing to check for technicians not scoped to remote offices or custom groups
            return;
		}
        
        boolean isAccessible = true;

        if (collectionIdsMap.containsKey("collectionIds")) {
            Long collnId = null;
            final ArrayList collectionIds = (ArrayList)collectionIdsMap.get("collectionIds");
            final int count = collectionIds.size();
            for (int i = 0; i < count; ++i) {
                final Long collectionId = Long.parseLong(collectionIds.get(i).toString());
                Long configCreatedUser =-1L;
                boolean isDataSharingOn = true;
            	// If the sharing setting or creator lookup throws DataAccessException, the
            	// defaults remain: sharing on and creator −1, which matches no user id.
            	try {
            		isDataSharingOn = SYMClientUtil.getTaskSharingSetting();
					configCreatedUser=SYMConfigUtil.getUserIDForCollection(collectionId);
				} catch (DataAccessException ex) {
					configlog.log(Level.WARNING,"dataaccess exception in isMultipleCollectionAccesibleToTech for collection id" + collnId);
				}
                isAccessible = SYMClientUtil.showActionLinkForTechinician(collectionId, configCreatedUser, dcUser);
                boolean isAdmin = dcUser.isAdminUser();
                Long userId = dcUser.getUserID();
                if(!isDataSharingOn && !isAdmin && !configCreatedUser.equals(userId))
                {
                  	isAccessible = false;
                }
                if (!isAccessible) {
                    configlog.log(Level.WARNING,"Scope issue - One of the collection  Id is not accessible to this tech " ,"Collection id"+collnId);
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }
        }
    }
    
    /**
     * Checks each id under "collectionIds" against the login's roles with
     * CollectionUtil.configRoleCheck; a check that throws counts as invalid, so any failure
     * rejects the request with UNAUTHORIZED.
     */
    public static void isMultipleCollectionAccesibleToTechRole(final Map collectionIdsMap, final DCUser dcUser) throws DCAPIException {
    	Long loginID = dcUser.getLoginID();        
        if (collectionIdsMap.containsKey("collectionIds")) {
            Long collnId = null;
            final ArrayList collectionIds = (ArrayList)collectionIdsMap.get("collectionIds");
            final int count = collectionIds.size();
            for (int i = 0; i < count; ++i) {
                final Long collectionId = Long.parseLong(collectionIds.get(i).toString());
                boolean isvalidCollectionRole = false;
            	try {
					isvalidCollectionRole = CollectionUtil.configRoleCheck(collectionId, loginID);
				} catch (Exception ex) {
					configlog.log(Level.WARNING,"dataaccess exception in isMultipleCollectionAccesibleToTechRole for collection id" + collnId);
				} // To check the role for this logined user
                                if (!isvalidCollectionRole) {
                    			configlog.log(Level.WARNING,"Role issue - One of the collection Id is not accessible to this tech" ,"Collection id"+collnId);
                    			throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                		}
         
            }
        }
    }
    
    /**
     * MSP-only check that every id under "collectionIds" is related to the request's customer; ids
     * may be numbers or strings since each is parsed from its toString form.
     */
    public static void isMultipleCollectionsRelToCustomer(final Map collectionIdsMap, final ContainerRequestContext requestContext) throws DCAPIException {

        final CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
        final boolean isMSP = customerInfoUtil.isMSP();
        if (!isMSP) {
            // don't do anything for Non MSP setup
            return;
        }
        
        boolean isRel = true;
        final String customerIDStr = (String) requestContext.getProperty("X-Customer");
        final Long customerId = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : CustomerInfoUtil.getInstance().getDefaultCustomer();
        
        if (collectionIdsMap.containsKey("collectionIds")) {
            Long collnId = null;
            final ArrayList collectionIds = (ArrayList)collectionIdsMap.get("collectionIds");
            final int count = collectionIds.size();
            for (int i = 0; i < count; ++i) {
                final Long collectionId = Long.parseLong(collectionIds.get(i).toString());
                collnId = collectionId;
                isRel = ConfigurationUtil.isCollectionUnderCustomer(collnId, customerId);
                if (!isRel) {
                    configlog.log(Level.WARNING,"One of the collection  Id is not relate to customer" ,"Collection id"+collnId);
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
                
            }
        }
    }
    
    /**
     * True only when a CollnToCustomerRel row pairs the collection with the customer; null ids, a
     * null result and lookup failures all give false. The lookup goes through cached persistence.
     */
    public static boolean isCollectionUnderCustomer(final Long collectionId, final Long customerId) {
        if (collectionId == null || customerId == null) {
            return false;
        }
        
        Criteria criteria = new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId, 0));
       
        
        DataObject dataObject;
		try {
			dataObject = SyMUtil.getCachedPersistence().get("CollnToCustomerRel", criteria);
			if (dataObject == null) {
	            return false;
	        }
	        return !dataObject.isEmpty();
		} catch (Exception e) {
			configlog.log(Level.WARNING,"Exception while fetching collection customer relation",new Object[] { "collection id" + collectionId , e});
			return false;
		}
    }

    /**
     * Same relation test as isCollectionUnderCustomer, against ScriptRepoToCustomerRel.
     */
    public static boolean isScriptUnderCustomer(final Long scriptId, final Long customerId) {
        if (scriptId == null || customerId == null) {
            return false;
        }
        
        Criteria criteria = new Criteria(Column.getColumn("ScriptRepoToCustomerRel", "SCRIPT_ID"), scriptId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ScriptRepoToCustomerRel", "CUSTOMER_ID"), customerId, 0));
       
        
        DataObject dataObject;
		try {
			dataObject = SyMUtil.getCachedPersistence().get("ScriptRepoToCustomerRel", criteria);
			if (dataObject == null) {
	            return false;
	        }
	        return !dataObject.isEmpty();
		} catch (Exception e) {
			configlog.log(Level.WARNING,"Exception while fetching Script Customer relation",new Object[] { "Script id" + scriptId , e});
			return false;
		}
    }
    
    /**
     * Templates have no customer relation of their own: the first COLLECTION_ID found for the
     * template in CollectionTemplate is checked with isCollectionUnderCustomer, and a template
     * with no rows gives false.
     */
    public static boolean isTemplateUnderCustomer(final Long templateId, final Long customerId) {
        if (templateId == null || customerId == null) {
            return false;
        }
        
        final Criteria criteria = new Criteria(Column.getColumn("CollectionTemplate", "TEMPLATE_ID"), templateId, 0);
        
        
        DataObject dataObject;
		try {
			dataObject = SyMUtil.getCachedPersistence().get("CollectionTemplate", criteria);
			if (dataObject == null) {
	            return false;
	        }
			if (dataObject.isEmpty()) {
	            return !dataObject.isEmpty();
	        }
			
			final Long collectionId = Long.parseLong(dataObject.getFirstValue("CollectionTemplate", "COLLECTION_ID").toString());
			
			if(collectionId == null)
				return false;
			
			return isCollectionUnderCustomer(collectionId, customerId);
		} catch (Exception e) {
			configlog.log(Level.WARNING,"Exception while fetching Template Customer Relation",new Object[] { "template id" + templateId , e});
			return false;
		}
    }
    
    /**
     * Decides whether to warn that deployment will start later than expected for a deployment
     * template and an optional install-after time in "yyyy-MM-dd HH:mm". The map holds
     * deploymentBeginTime as "MM/dd/yyyy HH:mm" and showAlert; a failure anywhere leaves the map
     * empty.
     */
    public  Map checkDeploymentTime( final  Long templateID,final String  installAfterDateTime ){
    	 Map alertMsgMap = new HashMap();
    	 String deploymentBeginTime = "";
    	 Boolean showAlert = Boolean.FALSE;
    		try{
    			SimpleDateFormat  format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    			long scheduledTime = 0;
    			
    			// An empty or null install-after time leaves scheduledTime at 0, meaning no
    			// scheduled start.
    			if(installAfterDateTime != null && !installAfterDateTime.equalsIgnoreCase("")){
    				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");	
    				Date calcScTime = sdf.parse(installAfterDateTime);
    				scheduledTime  = calcScTime.getTime();
    			}
    			
    			Calendar calendar = new GregorianCalendar();
    			TimeZone timezone = calendar.getTimeZone();
    			Date date = new Date();					
    			// The server zone offset in minutes, e.g. 19,800,000 ms gives 19,800 s and then
    			// 330 minutes; it is passed to the next-window calculation as a one-element String
    			// list.
    			int offSet = timezone.getOffset(date.getTime());			   			
    			int offSetSec = offSet/(1000);
    			int offSetMin = offSetSec/60;
    			
    			if(templateID != null && templateID != -1){
    				ArrayList depWindowList = DeploymentTemplateHandler.getInstance().getDepWindowProps(templateID);
    				String templateStartTime = "";
    				String templateEndTime = "";
    				String templateDays = "";
    				String templateWeeks = ""; 
    				
    				Hashtable templateInfoHash =  DeploymentTemplateHandler.getInstance().getTemplateDetailsHash(templateID);
    				boolean hasFullWindow = false;
    				for (int i =0; i<depWindowList.size();i++){
	    				Hashtable depWindowHash= (Hashtable) depWindowList.get(i);
	    				templateStartTime =(String) depWindowHash.get("WINDOW_START_TIME");
	    				templateEndTime =(String) depWindowHash.get("WINDOW_END_TIME");
	    				templateDays =(String) depWindowHash.get("WINDOW_DAY_OF_WEEK");
	    				templateWeeks =(String) depWindowHash.get("WINDOW_WEEK_OF_MONTH");
	    				
	    				// A window of 00:00 to 23:59 on all seven days and all five weeks allows
	    				// deployment at any time, so it ends the scan early.
	    				if(templateStartTime.equals("00:00") && templateEndTime.equals("23:59") && templateDays.equals("1,2,3,4,5,6,7") && templateWeeks.equals("1,2,3,4,5")){
	    					hasFullWindow = true;
	    					break;
	    				}
    				}
    				// The next window is computed only when a scheduled start exists or no window
    				// covers the whole week; a full window without a scheduled start never shows
    				// an alert.
    				if(scheduledTime != 0 || !hasFullWindow){
    					ArrayList offsetList = new ArrayList();
                        offsetList.add(String.valueOf(offSetMin));
    					HashMap nextWindowMap = DeploymentTemplateHandler.getInstance().getNextScheduledTimeForWOL(templateID, offsetList,  scheduledTime, true);
    					 long scheduledDateTime = (Long) nextWindowMap.getOrDefault("NEXT_WINDOW_TIME", 0);
    					 date = new Date(scheduledDateTime);					
    				      
    					    Date currentDate = new Date();
    				        long currentTime = currentDate.getTime();
    				        // The alert only fires when the next window is more than 240,000 ms
    				        // (four minutes) after now, so near-immediate starts do not show a
    				        // warning.
    				        long secondsInMinute = 240000;
    					    currentTime = currentTime + secondsInMinute;
    				        if(scheduledDateTime > currentTime){
    				        	 deploymentBeginTime = format.format(date);
       				         	showAlert = Boolean.TRUE;
    				        }
    				}
    			}
    			alertMsgMap.put("deploymentBeginTime", deploymentBeginTime);
    			alertMsgMap.put("showAlert", showAlert);
    		}catch(Exception  ex ){
    			configlog.log(Level.WARNING,"Exception while calculating deployment time when configuring install after and deployment policy in config", new Object[] {"template id = "+templateID , " install after = " ,installAfterDateTime, ex });
    	}
    		return alertMsgMap;
    	}
    
    /**
     * Returns TOTAL_TARGET_COUNT from CollectionStatusSummary as a Long, or −1 when the collection
     * has no summary row; query errors are logged and rethrown.
     */
    public static Long getCollectionTotalTargetCount(Long collectionId)throws Exception {
    	Integer totalCount = -1;
		try {
			SelectQuery query = new SelectQueryImpl(new Table("CollectionStatusSummary"));
			Criteria criteria = new Criteria(Column.getColumn("CollectionStatusSummary", "COLLECTION_ID"),collectionId,0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("CollectionStatusSummary", "COLLECTION_ID"));
			query.addSelectColumn(Column.getColumn("CollectionStatusSummary","TOTAL_TARGET_COUNT"));
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row = dataObject.getRow("CollectionStatusSummary");
				totalCount = (Integer)row.get("TOTAL_TARGET_COUNT");
			}
			return new Long (totalCount);
		} catch (Exception ex) {
			configlog.log(Level.WARNING, "Exception while calculating deployment time when configuring",ex);
			throw ex;
		}
    }
    
    /**
     * Reports whether the customer has computer configurations using the listed configuration ids,
     * once among active shown collections and once among collections in state 3. It then calls
     * CollectionUtil.showOrHideAutoTrashAlertMsg for the customer; on failure the map may be
     * missing keys.
     */
    public Map isDeprecatedConfigAvail(Long customerId) {
    	Map depConfig =  new HashMap();
    	Boolean isConfigAvail = Boolean.FALSE;
    	Boolean isConfigAvailInTrash = Boolean.FALSE;
    	Boolean isConfigAvailInTemplate = Boolean.FALSE;

    	try{
    	  SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Collection"));
    	  Criteria collectionJoinCrit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), 
                  Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), 0);
    	  
    	  Criteria configJoinCrit = new Criteria(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"), 
    	                       Column.getColumn("ConfigData", "CONFIG_DATA_ID"), 0);
    	  
    	  Criteria customerJoinCrit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), 
                  Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), 0);
    	  selectQuery.addJoin(new Join("Collection", "CollnToCustomerRel", customerJoinCrit, 2));
    	  selectQuery.addJoin(new Join("Collection", "CfgDataToCollection", collectionJoinCrit, 2));
    	  selectQuery.addJoin(new Join("CfgDataToCollection", "ConfigData", configJoinCrit, 2));
    	  
    	  Criteria configCriteria = new Criteria( Column.getColumn("ConfigData", "CONFIG_ID"), new Integer[] { 406, 407, 408, 405,411,410,409 } , 8);
    	  Criteria configTypeCriteria = new Criteria( Column.getColumn("ConfigData", "CONFIG_TYPE"), Integer.valueOf(1) , 0);
    	  Criteria customerCriteria = new Criteria( Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId , 0); 
    	  Criteria trashCriteria = new Criteria( Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(3) , 0);
    	  Criteria activeCollnCriteria = new Criteria( Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0) , 0);
    	  Criteria tempCriteria = new Criteria( Column.getColumn("Collection", "SHOW_IN_VIEW"), Boolean.FALSE , 0);
    	  Criteria notTempCriteria = new Criteria( Column.getColumn("Collection", "SHOW_IN_VIEW"), Boolean.TRUE , 0);
    		  
    	  selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
    	  selectQuery.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
    	  selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
    	  selectQuery.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
    	  
    	  // The same query object is reused: the first run filters active (state 0) and shown
    	  // collections, and the second replaces the criteria to filter state 3 with no
    	  // SHOW_IN_VIEW condition.
    	  selectQuery.setCriteria(configCriteria.and(configTypeCriteria.and(customerCriteria.and(activeCollnCriteria.and(notTempCriteria)))));
    	  DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
    	  if(!dataObject.isEmpty())
    		  isConfigAvail = Boolean.TRUE;
    	  
    	  selectQuery.setCriteria(configCriteria.and(configTypeCriteria.and(customerCriteria.and(trashCriteria))));
    	  dataObject = SyMUtil.getPersistence().get(selectQuery);
    	  if(!dataObject.isEmpty()) {
    		  isConfigAvailInTrash = Boolean.TRUE;
    	  }
    	  
    	  depConfig.put("isConfigAvail", isConfigAvail);
    	  depConfig.put("isConfigAvailInTrash", isConfigAvailInTrash);
    	  CollectionUtil.showOrHideAutoTrashAlertMsg(customerId); 
    	} catch (Exception ex) {
    		configlog.log(Level.WARNING,"Exception while checking deprecated configuration availability", ex);
    	}
    	return depConfig;
    	
    }
    
    /**
     * Counts distinct managed computers of the customer matching the given platform and managed
     * status values, then counts again after joining ComputerToDeviceMapping with a DEVICE_ID
     * criterion against −1.
     */
    public Map getManagedCompAndMDMProfileCount(Long customerID) {
    	HashMap map = new HashMap();
    	int dcAgentCount = 0;
    	int mdmProfileCount = 0;
    	try{
    	 SelectQuery query =  new SelectQueryImpl(Table.getTable("ManagedComputer"));
    	 Criteria customerCriteria=new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
         Criteria platformCriteria=new Criteria(Column.getColumn("Computer", "OS_PLATFORM"), Integer.valueOf(2), 0);
         Criteria managedStatusCriteria=new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"),Integer.valueOf(61),0);
    	 Criteria notDevCriteria = new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), new Long(-1), 1);
    	
    	 query.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
		            2));
         query.addJoin(new Join("ManagedComputer", "Resource",
				 	new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1)); 
         query.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID").distinct().count());
         query.setCriteria(customerCriteria.and(platformCriteria.and(managedStatusCriteria)));
         
         dcAgentCount = DBUtil.getRecordCount(query);
         // The second count mutates the same query, adding a join and criterion, so the first
         // count must run before these lines.
         query.addJoin(new Join("ManagedComputer", "ComputerToDeviceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
		            2));
         query.setCriteria(customerCriteria.and(platformCriteria.and(managedStatusCriteria.and(notDevCriteria))));
         
         mdmProfileCount = DBUtil.getRecordCount(query);
         
         map.put("dcAgentCount", (Object)dcAgentCount);
         map.put("mdmProfileCount",(Object) mdmProfileCount);
    	}
    	catch (Exception ex) {
    		configlog.log(Level.WARNING,"Exception while checking DC agent and MDM profile installed count", ex);
    	}
		return map;
    }
    
    /**
     * Groups the customer's active, shown configurations into "SDConfigs" and "PatchConfigs" using
     * the two id arrays; a failure in either list leaves that key, and any key after it, out of
     * the map.
     */
    public Map getConfigDetailsMap(Long customerId) {
    	HashMap returnMap = new HashMap();
    	int SDConfigIdConstants[]={124, 451, 803};
    	int PatchConfigIdConstants[]={151, 401, 800, 153};
    	try {
    		returnMap.put("SDConfigs", getConfigDetailsList(SDConfigIdConstants, customerId));
			returnMap.put("PatchConfigs", getConfigDetailsList(PatchConfigIdConstants, customerId));
		} catch (Exception e) {
			configlog.log(Level.WARNING, "Exception while getting SD and patch Config Details", e);
		}
    	return returnMap;
    }
    
    /**
     * Lists active, shown collections of one customer whose configuration id is in the given
     * array, as maps with CollectionID, name, type, status, platform, creator, modifier and target
     * count. The query runs over a raw connection, which the finally block closes.
     */
    public List getConfigDetailsList(int[] configIdConstants ,Long customerId) throws Exception {
		List returnList = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl(
				Table.getTable("Collection"));
		selectQuery.addJoin(new Join("Collection",
				"CollectionStatus",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" },
				2));
		selectQuery.addJoin(new Join("CollectionStatus",
				"ConfigStatusDefn",
				new String[] { "STATUS" },
				new String[] { "STATUS_ID" },
				2)); 
		selectQuery.addJoin(new Join("Collection",
				"CfgDataToCollection",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" },
				2));
		selectQuery.addJoin(new Join("CfgDataToCollection",
				"ConfigData",
				new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" },
				2));
		selectQuery.addJoin(new Join("Collection",
				"CollectionStatusSummary",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" },
				1));
		selectQuery.addJoin(new Join("Collection",
				"DCUsersCollectionMapping",
				new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" },
				2));
		// AaaUser is joined twice under different aliases: once on DC_USER_ID for the creator and
		// once, aliased MODIFIEDUSER, on LAST_MODIFIED_USER_ID for the last modifier, whose
		// columns are selected as ModifiedUserId and ModifiedUserName.
		selectQuery.addJoin(new Join("DCUsersCollectionMapping",
                "AaaUser", new String[] {
                        "DC_USER_ID" },
                new String[] { "USER_ID" },
                "DCUsersCollectionMapping",
                "AaaUser", 2));
		selectQuery.addJoin(new Join("DCUsersCollectionMapping",
                "AaaUser", new String[] {
        		  "LAST_MODIFIED_USER_ID" },
                new String[] { "USER_ID" },
                "DCUsersCollectionMapping",
                "MODIFIEDUSER", 2));
		selectQuery.addJoin(new Join("Collection",
				"CollnToCustomerRel", 
				new String[] {"COLLECTION_ID"},
				new String[] {"COLLECTION_ID"},2));
		
		Criteria cri =  new Criteria(new Column("ConfigData", "CONFIG_ID"), configIdConstants, 8);
		cri = cri.and(new Criteria(new Column("Collection", "COLLECTION_STATE"), Integer.valueOf(0), 0));
		cri = cri.and(new Criteria(new Column("Collection", "SHOW_IN_VIEW"), Boolean.TRUE, 0));
		cri = cri.and(new Criteria(new Column ("CollnToCustomerRel", "CUSTOMER_ID"), customerId, 0));
		selectQuery.setCriteria(cri);
		
		selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("Collection", "PLATFORM_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ConfigStatusDefn", "STATUS_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ConfigStatusDefn", "STATUS_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "COLLECTION_ID"));
		selectQuery.addSelectColumn(Column.getColumn("CollectionStatusSummary", "TOTAL_TARGET_COUNT"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("MODIFIEDUSER", "USER_ID", "ModifiedUserId"));
		selectQuery.addSelectColumn(Column.getColumn("MODIFIEDUSER", "FIRST_NAME", "ModifiedUserName"));
		selectQuery.addSelectColumn(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"));
		selectQuery.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
		
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				HashMap returnMap = new HashMap();
				long collnId = (Long) dataSet.getValue("COLLECTION_ID");
				String collnName = (String) dataSet.getValue("COLLECTION_NAME");
				int collnType =  (Integer) dataSet.getValue("COLLECTION_TYPE");
				String cfgStatus = (String) dataSet.getValue("STATUS_NAME");
				int platformId = (Integer) dataSet.getValue("PLATFORM_ID");
				String createdBy = (String) dataSet.getValue("FIRST_NAME");
				String modifiedBy = (String) dataSet.getValue("ModifiedUserName");
				int totalTargetCount =0;
				// Status names are relabelled for display: "Incomplete" and "Yet To Deploy" become
				// "Draft", and "Deployed" becomes "Ready to execute".
				if (cfgStatus.equals("Incomplete") || cfgStatus.equals("Yet To Deploy")) {
					cfgStatus = "Draft";
				} else if (cfgStatus.equals("Deployed")) {
					cfgStatus = "Ready to execute";
				}

				// Draft collections report 0 targets; TOTAL_TARGET_COUNT is read only for other
				// statuses.
				if (!cfgStatus.equals("Draft")) {
					totalTargetCount = (Integer) dataSet.getValue("TOTAL_TARGET_COUNT");
				}

				String collectionType = null;
				String platform = null;
				// Collection types 1 and 2 and platform ids 1 to 3 get display names; any other
				// value leaves the field null.
				if (collnType == 1) {
					collectionType = "Computer";
				} else if (collnType == 2) {
					collectionType = "User";
				}
				if (platformId == 1) {
					platform = "Windows";
				} 
				else if (platformId == 2) {
					platform = "Mac";
				} 
				else if (platformId == 3) {
					platform = "Linux";
				}
				
				returnMap.put("CollectionID", collnId);
				returnMap.put("CollectionName", collnName);
				returnMap.put("CollectionType", collectionType);
				returnMap.put("CollectionStatus", cfgStatus);
				returnMap.put("Platform", platform);
				returnMap.put("CreatedBy", createdBy);
				returnMap.put("ModifiedBy", modifiedBy);
				returnMap.put("TotalTargets", totalTargetCount);
				returnList.add(returnMap);
			}

		} catch (Exception ex) {
			// Any row or query failure is logged and replaced by a plain Exception, so callers
			// such as getConfigDetailsMap only see that the list failed.
			configlog.log(Level.WARNING, "Exception in executing the query", ex);
			throw new Exception();
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ex) {
				configlog.log(Level.WARNING, "Exception in closing Data Set & Connection",ex);
			}
		}
		return returnList;

	}
    
    /**
     * Decides which of the requested templates may be deleted by this user, using
     * cfgUtil.getApplicableTemplateIdsToDelete. A non-admin without the isOtherUserValidation flag
     * is refused outright when any template must be kept. Otherwise the map gets deleteList,
     * delCount and canDelete=true.
     */
    public Map checkForTemplateDeletion(Map templateIdMap, DCUser dcUser){
    	boolean isAdminUser = dcUser.isAdminUser();
    	boolean isOtherUserValidation = false;
    	HashMap returnMap = new HashMap();
    	List<Long> deleteList = new ArrayList<Long>();
    	try{
    		if (templateIdMap.containsKey("isOtherUserValidation")) {
    			isOtherUserValidation = (Boolean)templateIdMap.get("isOtherUserValidation");
    		}
    	Hashtable templateHash = cfgUtil.getApplicableTemplateIdsToDelete(templateIdMap, dcUser);
        int delCount = (Integer)templateHash.get("delCount");
        if(!isAdminUser && !isOtherUserValidation) {
        	String templateIdsToRetain = "";
        	returnMap.put("delCount", delCount);
        	templateIdsToRetain = (String)templateHash.get("tempIdToRetain");
        	// A non-empty tempIdToRetain string blocks the whole request for that user, and only
        	// delCount and canDelete=false are returned.
        	if(!templateIdsToRetain.equals("")) { 
        		returnMap.put("canDelete", false);
        		return returnMap;
        	}
        }
        deleteList = (List<Long>)templateHash.get("tempIdToDelete");
        returnMap.put("deleteList", deleteList);
        returnMap.put("delCount", delCount);
        returnMap.put("canDelete", true);
    	}
    	catch(Exception ex){
    		configlog.log(Level.WARNING,"Exception while checking for template deletion",ex);
    	}
		return returnMap;
    }
    
    /**
     * Inserts the collection id into VersionChangedColln only when it is not already there, so
     * repeated calls leave a single row; failures are logged, not thrown.
     */
    public void addToVersionChangedCollection(long collectionId)
    {
    	try
    	{
    		SelectQuery selectQuery  = new SelectQueryImpl(Table.getTable("VersionChangedColln"));
    		final Column col = Column.getColumn("VersionChangedColln", "COLLECTION_ID");
    		final Criteria criteria = new Criteria(col, collectionId, 0);
    		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

    		selectQuery.setCriteria(criteria);
    		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
    		if(dataObject.isEmpty())
    		{
    			Row row=new Row("VersionChangedColln");
    			row.set("COLLECTION_ID", collectionId);
    			dataObject.addRow(row);
    			SyMUtil.getPersistence().add(dataObject);
    			configlog.log(Level.INFO,"CollectionId added to VERSIONCHANGEDCOLLN table are :"+collectionId);
    		}
    	} catch(Exception ex){
    		configlog.log(Level.SEVERE,"Exception while adding collection ID to VersionChangedColln",ex);
    	}

    }
    /**
     * True only when the system parameter isPostLogAndStatusEnabled equals "true" ignoring case; a
     * missing value or a lookup failure gives false.
     */
    public static boolean isLogPostOfScriptEnabled() {
		Boolean isVisible=false;
		try {
			String value = SyMUtil.getSyMParameter("isPostLogAndStatusEnabled");
			if (value != null && value.equalsIgnoreCase("true")) {
				isVisible = Boolean.parseBoolean(value);
			} 
		}
		catch (Exception e) {
			configlog.log(Level.INFO, "Exception while processing query in system params", e);
		}
		return isVisible;

	}
    
    /**
     * Builds a one-computer custom script configuration from a repository script: a configId
     * chosen by the script's OS_PLATFORM, plus customScriptFieldsMap with target data from
     * getDefaultScriptPayload and a single details entry. An unknown script id throws.
     */
    public  Map getCustomScriptMap(Long resourceId, Long scriptId,Long customerId) throws Exception {
    	Map returnMap=new LinkedHashMap();
    	DataObject scriptDO = ScriptRepositoryUtil.getScriptDetails(scriptId);
		if (!scriptDO.isEmpty()) {
			String scriptName = (String) scriptDO.getFirstValue("ScriptRepo", "SCRIPT_NAME");
			String scriptDesc = (String) scriptDO.getFirstValue("ScriptRepo", "DESCRIPTION");
			String scriptArgs = (String) scriptDO.getFirstValue("ScriptRepo", "SCRIPT_ARGS");
			String exitCode = Integer.toString((Integer) scriptDO.getFirstValue("ScriptRepo", "EXIT_CODE"));
			int platformId = (Integer) scriptDO.getFirstValue("ScriptRepo","OS_PLATFORM");
			Map customScriptFieldsMap = getDefaultScriptPayload(resourceId, customerId);
			LinkedHashMap tempMap = new LinkedHashMap();
			LinkedHashMap tempMap2 = new LinkedHashMap();
			ArrayList tempList = new ArrayList();
			// Platform 1 maps to configId 121 and CUSTOM_SCRIPT, 2 to 415 and CUSTOMSCRIPT_OSX, 3
			// to 815 and CUSTOMSCRIPT_LINUX; any other value adds neither configId nor configName.
			switch (platformId) {
			case 1:
				returnMap.put("configId", 121);
				customScriptFieldsMap.put("platform", "windows");
				tempMap.put("configName", "CUSTOM_SCRIPT");
				// Only Windows scripts have non-empty stored arguments turned back into plain
				// text: ENC_TYPE 8 or 9 uses the crypto API with that type, any other value uses
				// Encoder.convertFromBase.
				if (!scriptArgs.isEmpty()) {
					int encType = (int) scriptDO.getFirstValue("ScriptRepo", "ENC_TYPE");
					if (encType == 8) {
						scriptArgs=ApiFactoryProvider.getCryptoAPI().decrypt(scriptArgs,Integer.valueOf(8));
					}else if(encType == 9){
						scriptArgs=ApiFactoryProvider.getCryptoAPI().decrypt(scriptArgs,Integer.valueOf(9));
					}
					else {
						scriptArgs=Encoder.convertFromBase(scriptArgs);
					}
				}
				break;
			case 2:
				returnMap.put("configId", 415);
				customScriptFieldsMap.put("platform", "mac");
				tempMap.put("configName", "CUSTOMSCRIPT_OSX");
				break;
			case 3:
				returnMap.put("configId", 815);
				customScriptFieldsMap.put("platform", "linux");
				tempMap.put("configName", "CUSTOMSCRIPT_LINUX");
				break;
			default:
				break;
			}
			// The script entry is fixed to run once from the repository with logging on;
			// arguments, exit codes, name and description come from the ScriptRepo row.
			tempMap2.put("executionType", "repository");
			tempMap2.put("execFrequency", "once");
			tempMap2.put("enableLogging", true);
			tempMap2.put("arguments", scriptArgs);
			tempMap2.put("scriptId", Long.toString(scriptId));
			tempMap2.put("exitCodes", exitCode);
			tempMap2.put("execCount", "1");
			tempMap2.put("name", scriptName);
			tempMap2.put("scriptDescription", scriptDesc);
			tempList.add(tempMap2);
			tempMap.put("details", tempList);
			tempList = new ArrayList();
			tempList.add(tempMap);
			customScriptFieldsMap.put("configDetails", tempList);
			returnMap.put("customScriptFieldsMap", customScriptFieldsMap);
		} else {
			configlog.log(Level.SEVERE,"scriptDO is empty while try to deploy the script to a particular machine");
			throw new Exception();
		}
		return returnMap;
				
    }
    
    /**
     * Clones an existing configuration so that it keeps only the packages in pkgsList. It fetches
     * the collection's details with clone options, trims the package list, then saves the result
     * as a new draft through ConfigDeployService.persistConfiguration. The returned table is that
     * call's status, whose collectionId is logged when present.
     */
    public static Hashtable cloneConfigurationForExpiredPackages(ArrayList pkgsList,Long collectionId,DCUser dcUser,Long customerID) throws Exception{
    	Hashtable statusHashTable = new Hashtable();
    	try
    	{
    	ConfigDeployService deployService=new ConfigDeployService();
    	ConfigService cfgService=new ConfigService();
    	Hashtable configFieldsMap = new Hashtable();
		String version = ConfigCollectionUtil.getInstance().getVersion("application/collectionDetails.v1+json");
		configFieldsMap.put("mimeVersion",version);
		configFieldsMap.put("cloneOption", "WithAllTargets");
		configFieldsMap.put("isClone", true);
		//get all details of the installer
		configFieldsMap= cfgService.getCollectionDetails(collectionId, configFieldsMap, dcUser);
		configFieldsMap.remove("is_repwindow_enabled");
		configFieldsMap.remove("mimeVersion");
			ArrayList configDetails = (ArrayList) configFieldsMap.get("configDetails");
			HashMap configDetail = (HashMap) configDetails.get(0);
			String configName = (String) configDetail.get("configName");
			// For a non-draft Linux installer, records whether any computer has an ARM processor
			// architecture, matched against ConfigConstants.LINUX_ARM.
			if (configFieldsMap.get("platform").equals("linux")
					&& configName.equalsIgnoreCase("LINUX_INSTALLER")
					&& !configFieldsMap.get("status").equals("Draft")) {

				DataObject dataObject = DataAccess.get("Computer",new Criteria(Column.getColumn("Computer",
						"PROCESSOR_ARCHITECTURE"), ConfigConstants.LINUX_ARM,8));

				if (dataObject != null && !dataObject.isEmpty()) {
					configFieldsMap.put("isArmProcessorExists", true);
				} else {
					configFieldsMap.put("isArmProcessorExists", false);
				}
			}
			
			ArrayList configDetailsList = (ArrayList) configFieldsMap.get("configDetails");
			// targetData is copied into a LinkedHashMap, and the first configDetails entry is cast
			// to LinkedHashMap, as the save path expects.
			LinkedHashMap targetMap= new LinkedHashMap((HashMap)configFieldsMap.get("targetData"));
			configFieldsMap.put("targetData", targetMap);
			LinkedHashMap configDetailsMap = (LinkedHashMap) configDetailsList.get(0);
			ArrayList pkgDetails = (ArrayList) configDetailsMap.get("details");
			// keep only the packages listed in pkgsList
			if(pkgDetails != null && !pkgDetails.isEmpty())
			{
				// Removing an entry shifts the rest left, so iter is decremented to re-examine the
				// element that moved into the freed slot.
				for(int iter=0;iter<pkgDetails.size();iter++)
				{
					LinkedHashMap pkgIds = (LinkedHashMap) pkgDetails.get(iter);
					if(!pkgsList.contains(pkgIds.get("packageId")))
					{
						pkgDetails.remove(iter);
						iter--;
					}
				}
			}
		//update the config category in the collection details
		configFieldsMap.put("configCategory", 1);
		configFieldsMap.put("printConfigOneLiner", Boolean.TRUE);
		version = ConfigCollectionUtil.getInstance().getVersion("application/persistConfig.v1+json");
		configFieldsMap.put("mimeVersion", version);
		configFieldsMap.put("deployAction","Save");
		configFieldsMap.put("userId", dcUser.getUserID());
		configFieldsMap.put("loginID", dcUser.getLoginID());
		statusHashTable  = deployService.persistConfiguration(customerID, configFieldsMap, dcUser);
		
		if(statusHashTable.get("collectionId") != null){
			configlog.log(Level.INFO, "Configuration has been cloned successfully for the older packages : CollectionId:: {0}",statusHashTable.get("collectionId"));
		}
    	}
    	catch(Exception e){
    		configlog.log(Level.WARNING, "Exception  in cloneConfigurationForExpiredPackages", e);
    		throw e;
    	}
		return statusHashTable;
    }
    
    
    /**
     * Streams a stored configuration file as an attachment, resolving its path and name for the
     * given customer under the "Configurations" area; any failure becomes an INTERNAL_ERROR
     * DCAPIException.
     */
    public Response getConfigFile(Long fileId, Long customerId) throws DCAPIException {
    	try {
    		String filePath = dcFileAccess.getFilePath(fileId, customerId, "Configurations");
    		String fileName = dcFileAccess.getFileName(fileId, customerId, "Configurations");
    		Response response = Response
    				.ok()
    				.header("Content-Disposition", "attachment;filename=\""+fileName+"\"")
    				.header("X-FileName",fileName)
    				.entity(new FileStreamingOutput(filePath))
    				.build();
    		return response;
    	}
    	catch (Exception ex) {
			configlog.log(Level.SEVERE,"exception while getting config file", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
    	}
    }
    
    /**
     * Builds the default custom-script payload that targets one computer through its domain. The
     * target data has a main row for the domain (targetType "4") and a second row for the computer
     * (targetType "8", entered as domain/computer). Retries, notifications and repeated
     * application are off. An unknown resource id throws.
     */
    public Map getDefaultScriptPayload(final Long resourceId,final Long customerId) throws Exception {
    	Map customScriptFieldsMap=new LinkedHashMap();
    	DataObject computerDO = ResourceDataProvider.getResourceDO(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceId, 0));
    	if(!computerDO.isEmpty()) {
    		Long computerId = (Long) computerDO.getFirstValue("Resource", "RESOURCE_ID");
    		String computerName = (String)computerDO.getFirstValue("Resource", "NAME");
    		String domainName = (String)computerDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME");
    		// The domain id is resolved from the computer's NetBIOS domain name within the
    		// customer and used as the idValue of the domain row.
    		Long domainId=DCMetaDataUtil.getInstance().getDomainId(domainName, customerId);
    		customScriptFieldsMap.put("configType", "Computer");
    		customScriptFieldsMap.put("collectionType", 1);
    		customScriptFieldsMap.put("description", "This script has been created and deployed using the shortcut available in computers view");
    		customScriptFieldsMap.put("noOfRetries", 2);
    		customScriptFieldsMap.put("logonStartupMinRetry", 1);
    		customScriptFieldsMap.put("refreshMinRetry", 1);
    		customScriptFieldsMap.put("enableNotification", false);
    		customScriptFieldsMap.put("enableRetry", false);
    		customScriptFieldsMap.put("applyAlways", false);
    		customScriptFieldsMap.put("applyAtStartupLogon", false);
    		customScriptFieldsMap.put("applyAtRefresh", false);
    		customScriptFieldsMap.put("label", cfgUtil.getResourceActionScriptConfigName());
    		LinkedHashMap singleTargetRow = new LinkedHashMap();
    		ArrayList singleTargetComponent = new ArrayList();
    		ArrayList tempList = new ArrayList();
    		LinkedHashMap rowProperties = new LinkedHashMap();
    		LinkedHashMap tempMap = new LinkedHashMap();
    		rowProperties.put("isMainTarget", true);
    		rowProperties.put("targetType", "4");
    		rowProperties.put("isExclude", false);
    		singleTargetRow.put("rowProperties", rowProperties);
    		// rowProperties is replaced with a fresh map before the second row is filled, so the
    		// two rows never share a properties object.
    		rowProperties = new LinkedHashMap();
    		tempMap.put("targetDisplayText", domainName);
    		tempMap.put("enteredValue", domainName);
    		tempMap.put("order", 1);
    		tempMap.put("idValue", domainId);
    		tempMap.put("isTargetValid", true);
    		tempList.add(tempMap);
    		singleTargetRow.put("rowValues", tempList);
    		tempMap = new LinkedHashMap();
    		tempList = new ArrayList();
    		tempMap.put("singleTargetRow", singleTargetRow);
    		singleTargetRow = new LinkedHashMap();
    		singleTargetComponent.add(tempMap);
    		
    		tempMap = new LinkedHashMap();
    		rowProperties.put("isMainTarget", false);
    		rowProperties.put("targetType", "8");
    		rowProperties.put("isExclude", false);
    		singleTargetRow.put("rowProperties", rowProperties);
    		tempMap.put("targetDisplayText", computerName);
    		tempMap.put("enteredValue", domainName+"/"+computerName);
    		tempMap.put("order", 1);
    		tempMap.put("idValue", computerId);
    		tempMap.put("isTargetValid", true);
    		tempMap.put("domain", domainName);
    		tempList.add(tempMap);
    		singleTargetRow.put("rowValues", tempList);
    		tempMap = new LinkedHashMap();
    		tempList = new ArrayList();
    		tempMap.put("singleTargetRow", singleTargetRow);
    		singleTargetComponent.add(tempMap);
    		// Final nesting is targetData → allTargets[0] → singleTargetComponent, holding the
    		// domain row and then the computer row.
    		tempMap = new LinkedHashMap();
    		tempMap.put("singleTargetComponent", singleTargetComponent);
    		tempList.add(tempMap);
    		tempMap = new LinkedHashMap();
    		tempMap.put("allTargets", tempList);
    		customScriptFieldsMap.put("targetData", tempMap);
    	}
		else {
			configlog.log(Level.SEVERE,"computerDO is empty while try to deploy the script to a particular machine");
			throw new Exception();
		}
		return customScriptFieldsMap;
    }
    
  /**
   * Waits for any target update on the collection to finish, checking every 5 seconds, before
   * asking the deploy service to deploy immediately if the target count allows it. After 25 sleeps
   * (about 125 seconds) it gives up quietly with a warning. Any failure, including an interrupted
   * sleep, becomes CONFIG_INTERNAL_ERROR.
   */
  public void initiateDeployNow(Long collectionId) throws Exception{
	  try {
		  int count=0;
		  while(TargetHandler.isTargetsUpdateInProgress(collectionId)) {
			  if(count>24) {
				  configlog.log(Level.WARNING, "Timed Out, deploy Immediately has not been initiated for the collection ID: {0}",collectionId);
				  return;
			  }
			  Thread.sleep(5*1000);
			  count++;
		  }
		  cfgDeployService.initiateDeployNowIfTargetCountIsLess(collectionId);
	} catch (Exception e) {
		configlog.log(Level.WARNING, "Exception while initiating deploy now for the collection", e);
		throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
	}
  }
  /**
   * Returns the CollectionExecWindow rows for one collection, used by
   * deploymentWindowTimeCalculation when no deployment template is mapped.
   */
  public static DataObject getConfigWindowDO(Long collectionID) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("CollectionExecWindow","COLLECTION_ID"),collectionID,0);
		DataObject configWindowDO = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("CollectionExecWindow", crit);
		return configWindowDO;
}
  
  /**
   * Groups a customer's active, shown, single-config configuration collections last modified by
   * any of the given users into a map from CONFIG_ID to a list of collection ids. A null or empty
   * user list returns null, and a query failure returns the map built so far.
   */
  public Map getCollnIdsList(List<Long> userIds,Long customerId) throws SyMException{
		if (userIds == null || userIds.size() == 0 ) {
			return null;
		}
		Map returnMap = new HashMap();
		Connection connection = null;
		DataSet dataSet = null;

		try {
			SelectQuery selectQuery = new SelectQueryImpl(
					Table.getTable("Collection"));
			selectQuery.addJoin(new Join("Collection",
					"CollnToCustomerRel", new String[] {
							"COLLECTION_ID" },
					new String[] { "COLLECTION_ID" },
					2));
			selectQuery.addJoin(new Join("Collection",
					"CfgDataToCollection",
					new String[] { "COLLECTION_ID" },
					new String[] { "COLLECTION_ID" },
					2));
			selectQuery.addJoin(new Join(
					"CfgDataToCollection",
					"ConfigData",
					new String[] { "CONFIG_DATA_ID" },
					new String[] { "CONFIG_DATA_ID" },
					2));
			selectQuery.addJoin(new Join("Collection",
					"CollectionStatus",
					new String[] { "COLLECTION_ID" },
					new String[] { "COLLECTION_ID" },
					2));
			
			selectQuery.addJoin(new Join(
					"CollectionStatus",
					"ConfigStatusDefn",
					new String[] { "STATUS" },
					new String[] { "STATUS_ID" },
					2));
			
			selectQuery.addJoin(new Join("Collection",
					"DCUsersCollectionMapping",
					new String[] { "COLLECTION_ID" },
					new String[] { "COLLECTION_ID" },
					2));
			
			Criteria cri = new Criteria(
					new Column("Collection",
							"COLLECTION_STATE"),
					Integer.valueOf(0), 0);
			
			cri = cri.and(new Criteria(new Column(
					"Collection", "SHOW_IN_VIEW"),
					Boolean.TRUE, 0));
			
			cri = cri.and(new Criteria(new Column(
					"Collection", "IS_SINGLE_CONFIG"),
					Boolean.TRUE, 0));
			
			cri = cri.and(new Criteria(new Column(
					"Collection","IS_CONFIG_COLLECTION"),
					Boolean.TRUE, 0));
			
			// The user ids are passed as an array value on LAST_MODIFIED_USER_ID, so a collection
			// modified by any listed user is included.
			cri = cri.and(new Criteria( 
					new Column("DCUsersCollectionMapping",
							"LAST_MODIFIED_USER_ID"),
					userIds.toArray(), 8));
			
			cri = cri.and(new Criteria(new Column(
					"CollnToCustomerRel",
					"CUSTOMER_ID"), customerId, 0));
			
			selectQuery.setCriteria(cri);
			
			Column c = Column
					.getColumn(
							"Collection",
							"COLLECTION_ID")
					.distinct();
			c.setColumnAlias("COLLECTION_ID");
			selectQuery.addSelectColumn(c);
			selectQuery.addSelectColumn(Column.getColumn(
					"ConfigData",
					"CONFIG_ID"));
			selectQuery.addSelectColumn(Column
					.getColumn(
							"ConfigStatusDefn",
							"STATUS_ID"));
			selectQuery.addSelectColumn(Column
					.getColumn(
							"ConfigStatusDefn",
							"STATUS_NAME"));
			selectQuery.addSelectColumn(Column
					.getColumn(
							"DCUsersCollectionMapping",
							"LAST_MODIFIED_USER_ID"));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery,
					connection);
			if (dataSet != null) {
				while (dataSet.next()) {
					Long collectionId = (Long) dataSet
							.getValue("COLLECTION_ID");
					Integer configID = (Integer) dataSet
							.getValue("CONFIG_ID");
					// A list is created the first time a configuration id appears; a collection
					// with several matching rows can be added more than once.
					if (returnMap.get(configID) == null) {
						returnMap.put(configID, new ArrayList());
					}
					((ArrayList) returnMap.get(configID)).add(collectionId);
				}
			}
		} catch (Exception e) {
			configlog.log(Level.WARNING,
					"Exception while getting Config Ids for migration", e);
		} finally {
			try {
				if(connection != null) {
					connection.close();
				}
			} catch (SQLException ex) {
				configlog.log(Level.SEVERE, "Exception while closing the connection in getCollnIdsList()!", ex);
				throw new SyMException(1001, "Exception while closing the connection in getCollnIdsList()!", ex);
			}
			try {
				if(dataSet != null) {
					dataSet.close();
				}
			} catch (SQLException ex) {
				configlog.log(Level.SEVERE, "Exception while closing the dataset in getCollnIdsList()!", ex);
				throw new SyMException(1001, "Exception while closing the dataset in getCollnIdsList()!", ex);
			}
		}
		return returnMap;
	} 

  /**
   * Counts the configuration collections visible to the requesting user: createdByMe is the number
   * they created, and createdByAll adds others' collections when the user is an admin or task
   * sharing is on. The query is filtered by the current customer and by the caller's roles.
   */
  public Map getConfigCount (final ContainerRequestContext request) throws SyMException {
    Connection connection = null;
    DataSet dataSet = null;
    Map returnMap = new HashMap();
    long createdByUserCount = 0L;
    long createdByAllCount = 0L;
    try{
      SelectQuery selectQuery = new SelectQueryImpl(
          Table.getTable("Collection")); 
      selectQuery.addJoin(new Join("Collection",
          "DCUsersCollectionMapping", new String[] {"COLLECTION_ID"},
          new String[] {"COLLECTION_ID"},2));
      selectQuery.addJoin(new Join("Collection",
          "CollnToCustomerRel", new String[] {"COLLECTION_ID"},
          new String[] {"COLLECTION_ID"},2));
      selectQuery.addJoin(new Join("Collection",
          "CollectionStatus", new String[] {"COLLECTION_ID"},
          new String[] {"COLLECTION_ID"},2));
      selectQuery.addJoin(new Join("CollectionStatus",
          "ConfigStatusDefn", 
          new String[] { "STATUS" }, 
          new String[] {"STATUS_ID"},
          2));
      
      // The derived table keeps one CONFIG_DATA_ID per collection (the maximum), so a collection
      // with several config data rows joins a single ConfigData row and is counted once.
      SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
      subQuery.addJoin(new Join("CfgDataToCollection", "ConfigData",
                        new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"},2));
      final Column groupByCollectionID = new Column("CfgDataToCollection","COLLECTION_ID");
      final List groupByColumnList = new ArrayList();
      groupByColumnList.add(groupByCollectionID);
      final GroupByClause groupByClause = new GroupByClause(groupByColumnList);
      subQuery.setGroupByClause(groupByClause);
      subQuery.addSelectColumn(Column.getColumn("CfgDataToCollection","COLLECTION_ID"));
      Column configDataIdColumn = Column.getColumn("CfgDataToCollection","CONFIG_DATA_ID", "CONFIG_DATA_ID").maximum();
      configDataIdColumn.setColumnAlias("CONFIG_DATA_ID");
      subQuery.addSelectColumn(configDataIdColumn);
      DerivedTable derivedTable = new DerivedTable("CfgDataToCollection", subQuery);
      Criteria derivedTableJoinCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), 0);  
      selectQuery.addJoin(new Join(Table.getTable("Collection"), derivedTable, derivedTableJoinCriteria, 1));
      
      selectQuery.addJoin(new Join("CfgDataToCollection",
          "ConfigData", 
          new String[] { "CONFIG_DATA_ID" }, 
          new String[] {"CONFIG_DATA_ID"},2));
      selectQuery.addJoin(new Join("ConfigData",
          "Configuration", 
          new String[] { "CONFIG_ID" }, 
          new String[] {"CONFIG_ID"},2));
      
      Criteria criteria = new Criteria(Column.getColumn("Collection", "IS_CONFIG_COLLECTION"),Boolean.TRUE,0);
      criteria = criteria.and(new Criteria(Column.getColumn("Collection", "SHOW_IN_VIEW"),Boolean.TRUE,0));
      criteria = criteria.and(new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"),Integer.valueOf(0),0));
      criteria = criteria.and(new Criteria(Column.getColumn("CollnToCustomerRel","CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(),0));
      
      // Without ConfigFeaturesCommon_Read, each missing read role removes its configuration ids;
      // with it, only the ids CollectionUtil.getAccessibleConfigIds returns for the login are
      // kept.
      List roles = DCApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
      
      //patch
      boolean patchRead = roles.contains("PatchMgmt_Read");
      //sw dep
      boolean sdRead = roles.contains("SWDeploy_Read");
       //cfg
      boolean configRead = roles.contains("Configurations_Read");
      //config change
      boolean configFeatureRead = roles.contains("ConfigFeaturesCommon_Read");
      DCUser dcUser = (DCUser) request.getSecurityContext().getUserPrincipal();
      Long userId = dcUser.getUserID();
      Long loginID = DCCoreUserHandler.getLoginIDForUserID(userId);
      if (!configFeatureRead) {
      	if (!patchRead) {
      		//exclude patch configurations
      		Criteria excludePatchConfCrit = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"),
      				new Integer [] {151, 401, 152, 153, 800}, 9);
      		criteria = criteria.and(excludePatchConfCrit);
      	}
      	if (!sdRead) {
      		Criteria excludeSDConfCrit = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"),
      				new Integer [] {124, 451, 803}, 9);
      		criteria = criteria.and(excludeSDConfCrit);
      	}
      	
      	if (!configRead) {
      		Criteria excludeConfCrit = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"),
      				CollectionUtil.COLLECTION_CONFIGS.toArray(), 9);
      		criteria = criteria.and(excludeConfCrit);
      	}
      }
      else {
      	// only configurations accessible to this login
      	Criteria includeConfCrit = new Criteria(Column.getColumn("Configuration", "CONFIG_ID"),CollectionUtil.getAccessibleConfigIds(loginID).toArray(), 8);
      	criteria = criteria.and(includeConfCrit);
      }
      
      
      selectQuery.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
      selectQuery.addSelectColumn(new Column("CfgDataToCollection", "CONFIG_DATA_ID"));
      selectQuery.addSelectColumn(new Column("DCUsersCollectionMapping", "DC_USER_ID"));
      selectQuery.setCriteria(criteria);
      connection = RelationalAPI.getInstance().getConnection();
      dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
      if(dataSet!=null){
        // Admin status and task sharing are read once before the loop, because they are the same
        // for every row.
        boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "Common_Write");
        boolean isDataSharingOn = SYMClientUtil.getTaskSharingSetting();
        while(dataSet.next()){
          Long collectionCreatedUserId = (Long)dataSet.getValue("DC_USER_ID");
          // A null creator id never equals the user id, so such rows only count toward
          // createdByAll, and only for admins or when sharing is on.
          if (Objects.equals(collectionCreatedUserId, userId)) {
            createdByUserCount++;
            createdByAllCount++;
          } else if (isAdmin || isDataSharingOn) {
            createdByAllCount++;
          }
        }
      }
      returnMap.put("createdByAll", createdByAllCount);
      returnMap.put("createdByMe", createdByUserCount);
      }
    catch (Exception ex) {
      configlog.log(Level.WARNING,
          "Exception while fetching count of configs in getConfigCount() in ConfigurationUtil", ex);
    }finally {
    	try{
    		if(dataSet != null) {
    			dataSet.close();
    		}
    		connection.close();
    	}catch(Exception ex){
    		configlog.log(Level.SEVERE, "Exception while closing the dataset and connection in getConfigCount()!", ex);
    		throw new SyMException(1001, "Exception while closing the dataset and connection in getConfigCount()!", ex);
    	}
    }
    return returnMap;
   }
  
}
