/*
 * Builds a ConfigCollection from a request field map, validates it, and saves it as a new or
 * changed collection or template; it also reads saved collections back, sizes attached files and
 * starts immediate deployment. Each persist method calls constructCollnObject, whose
 * setConfigCollectionArray resolves config names to ids and creates the matching Configuration
 * classes by name from the inherited configClassPaths table. That table is built lazily by
 * constructConfigPathHash. The persist methods then pass Properties to
 * ConfigRequestHandler.handleRequest with a request code chosen from the action status.
 * checkStorageAvailable stores ConfigPackageSize in the same field map that two persist methods
 * read later.
 */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.configurations.ConfigurationUtil;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.model.OldDeploymentSettings;
import com.me.dc.configuration.api.v1.model.SingleConfiguration;
import com.me.dc.configuration.api.v1.service.config.MCConfig;
import com.me.dc.configuration.api.v1.service.config.PatchConfig;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.configuration.core.ConfigPropsHandler;
import com.me.dc.configuration.core.Configuration;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.configuration.core.TargetUtil;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.dc.softwaredeployment.api.v1.util.PackageUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.start.util.DateTime;
import com.me.ecp.deployment_policy.util.DeploymentPolicyAuthorizationUtil;
import com.me.ecp.deployment_policy.util.DeploymentTemplateHandler;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

public class ConfigDeployService extends ConfigDeployServiceCore {

	/**
	 * Shared SingleConfigUtil singleton that the persist methods use to fill the one-line security
	 * log; persistConfigAsTemplate declares a local variable of the same name that shadows it, but
	 * both come from getInstance.
	 */
	private SingleConfigUtil singleConfigUtil = SingleConfigUtil.getInstance();
	
	@Override
	public void constructConfigPathHash(String version){
		// matches() must cover the whole string, so only "v" followed by exactly one digit is
		// kept, such as "v2"; "v10", "V1" or "1" all fall back to "v1". A null version makes
		// Pattern.matcher throw NullPointerException.
		String reg = "(v[0-9])";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(version);
		if (!matcher.matches()) {
			version = "v1";
		}
		// A fresh table replaces any earlier one. Callers build it only when configClassPaths is
		// null, so the version segment baked into every class name comes from whichever call first
		// found the table empty; later calls with another version reuse those names. Keys are
		// autoboxed Integers, which match the int config ids that callers look up. When a key is
		// put more than once, the later put wins.
		configClassPaths = new Hashtable();
		configClassPaths.put(125, "com.me.dc.configuration.api." + version + ".service.config." + "AlertConfig");
		configClassPaths.put(117, "com.me.dc.configuration.api." + version + ".service.config." + "MessageBoxConfig"); 
		configClassPaths.put(105, "com.me.dc.configuration.api." + version + ".service.config." + "EnvironmentConfig"); 
		configClassPaths.put(1010, "com.me.dc.configuration.api." + version + ".service.config." + "DeviceControlConfig"); 
		configClassPaths.put(104,"com.me.dc.configuration.api." + version + ".service.config." + "PathConfig");
		configClassPaths.put(107,"com.me.dc.configuration.api." + version + ".service.config." + "CommonFolderRedirectionConfig");
		configClassPaths.put(106,"com.me.dc.configuration.api." + version + ".service.config." + "FolderRedirectionConfig");
		configClassPaths.put(126,"com.me.dc.configuration.api." + version + ".service.config." + "UserMgmtConfig");
		configClassPaths.put(123,"com.me.dc.configuration.api." + version + ".service.config." + "ServiceConfig");
		configClassPaths.put(129,"com.me.dc.configuration.api." + version + ".service.config." + "PowerMgmtConfig");
		configClassPaths.put(131,"com.me.dc.configuration.api." + version + ".service.config." + "PermissionMgmtConfig");
		configClassPaths.put(127,"com.me.dc.configuration.api." + version + ".service.config." + "GroupManagementConfig");
		configClassPaths.put(111,"com.me.dc.configuration.api." + version + ".service.config." + "SecurityPolicyConfig");
		configClassPaths.put(119,"com.me.dc.configuration.api." + version + ".service.config." + "SharedPrinterConfig");
		configClassPaths.put(132,"com.me.dc.configuration.api." + version + ".service.config." + "DisplayComputerConfig");
		configClassPaths.put(134,"com.me.dc.configuration.api." + version + ".service.config." + "OutlookExchangeProfileConfig");
		configClassPaths.put(108,"com.me.dc.configuration.api." + version + ".service.config." + "OutlookConfig");
		configClassPaths.put(103,"com.me.dc.configuration.api." + version + ".service.config." + "DriveMappingConfig");
		configClassPaths.put(122,"com.me.dc.configuration.api." + version + ".service.config." + "FirewallConfig");
		configClassPaths.put(100, "com.me.dc.configuration.api." + version + ".service.config." + "BrowserConfig");
		configClassPaths.put(101, "com.me.dc.configuration.api." + version + ".service.config." + "OfficeConfig");
		configClassPaths.put(112, "com.me.dc.configuration.api." + version + ".service.config." + "GeneralConfig");
		configClassPaths.put(113, "com.me.dc.configuration.api." + version + ".service.config." + "LegalNoticeConfig");
		configClassPaths.put(121,"com.me.dc.configuration.api." + version + ".service.config." + "CustomScriptConfig");
		configClassPaths.put(137,"com.me.dc.configuration.api." + version + ".service.config." + "FontConfig");
		configClassPaths.put(102,"com.me.dc.configuration.api." + version + ".service.config." + "DisplayUserConfig");
		configClassPaths.put(135,"com.me.dc.configuration.api." + version + ".service.config." + "CertificateDistributionConfig");
		configClassPaths.put(128,"com.me.dc.configuration.api." + version + ".service.config." + "SchedulerConfig");
		configClassPaths.put(114, "com.me.dc.configuration.api." + version + ".service.config." + "ShortcutConfig");
		configClassPaths.put(136, "com.me.dc.configuration.api." + version + ".service.config." + "FileBackupConfig");
		configClassPaths.put(110, "com.me.dc.configuration.api." + version +  ".service.config." + "RegistryConfig");
		configClassPaths.put(120,"com.me.dc.configuration.api." + version + ".service.config." + "IPPrinterConfig");
		configClassPaths.put(133,"com.me.dc.configuration.api." + version + ".service.config." + "WifiConfig");
		configClassPaths.put(109, "com.me.dc.configuration.api." + version + ".service.config." + "LaunchApplicationConfig");
		configClassPaths.put(130,"com.me.dc.configuration.api." + version + ".service.config." + "FileFolderConfig");
		configClassPaths.put(1010, "com.me.dc.configuration.api." + version + ".service.config." + "DeviceControlConfig");
		// Not every class lives under the configuration package: the bitlocker, softwaredeployment
		// and dlp packages also supply classes, and several ids share one class, for example 151,
		// 153, 401 and 800 all map to PatchConfig.
		configClassPaths.put(1020, "com.me.smp.bitlockermanagement.api." + version + ".service.config." + "BitLockerConfig");
		configClassPaths.put(2000, "com.me.dc.configuration.api." + version + ".service.config." + "AppGroupConfig");
		configClassPaths.put(171, "com.me.dc.configuration.api." + version + ".service.config." + "SecureUSBConfig");
		configClassPaths.put(124, "com.me.dc.softwaredeployment.api." + version + ".service.config." + "WindowsSoftwareConfig");
		configClassPaths.put(501, "com.me.dc.softwaredeployment.api." + version + ".service.config." + "SWPrePostActionConfig");
		configClassPaths.put(151, "com.me.dc.configuration.api." + version + ".service.config." + "PatchConfig");
		configClassPaths.put(153, "com.me.dc.configuration.api." + version + ".service.config." + "PatchConfig");
		configClassPaths.put(2001, "com.me.dc.configuration.api." + version + ".service.config." + "AppGroupConfig");
		configClassPaths.put(2030, "com.me.smp.dlp.api." + version + ".service.config." + "DlpConfig");
		configClassPaths.put(414, "com.me.dc.configuration.api." + version + ".service.config." + "MessageBoxConfig");
		configClassPaths.put(406, "com.me.dc.configuration.api." + version + ".service.config." + "MacLoginWindowConfig");
		configClassPaths.put(407, "com.me.dc.configuration.api." + version + ".service.config." + "MacSysPreferenceConfig");
		configClassPaths.put(410, "com.me.dc.configuration.api." + version + ".service.config." + "MacEnergySaverConfig");
		configClassPaths.put(408, "com.me.dc.configuration.api." + version + ".service.config." + "MacLoginItemConfig");
		configClassPaths.put(405, "com.me.dc.configuration.api." + version + ".service.config." + "MacGateKeeperConfig");
		configClassPaths.put(409, "com.me.dc.configuration.api." + version + ".service.config." + "MacNetworkShareConfig");
		configClassPaths.put(413, "com.me.dc.configuration.api." + version + ".service.config." + "MacWebShortcutConfig");
		configClassPaths.put(411, "com.me.dc.configuration.api." + version + ".service.config." + "MacFontConfig");
		configClassPaths.put(415, "com.me.dc.configuration.api." + version + ".service.config." + "CustomScriptConfig");
		configClassPaths.put(451, "com.me.dc.softwaredeployment.api." + version + ".service.config." + "SoftwareConfig");
		configClassPaths.put(401, "com.me.dc.configuration.api." + version + ".service.config." + "PatchConfig");
		configClassPaths.put(416, "com.me.dc.configuration.api." + version + ".service.config." + "FileFolderConfig");
		configClassPaths.put(417, "com.me.dc.configuration.api." + version + ".service.config." + "UserMgmtConfig");
		configClassPaths.put(418, "com.me.dc.configuration.api." + version + ".service.config." + "WallpaperConfig");
		configClassPaths.put(814, "com.me.dc.configuration.api." + version + ".service.config." + "MessageBoxConfig");
		configClassPaths.put(815, "com.me.dc.configuration.api." + version + ".service.config." + "CustomScriptConfig");
		configClassPaths.put(803,"com.me.dc.softwaredeployment.api." + version + ".service.config." + "SoftwareConfig");
		configClassPaths.put(800, "com.me.dc.configuration.api." + version  + ".service.config." + "PatchConfig");
		// Every id returned by the modern configuration list maps to MDMConfiguration. Because
		// these puts come after the fixed entries above, such an id replaces any earlier class for
		// the same key.
		Iterator iterator = ModernConfigurationHandler.getInstance().getModernConfigList().iterator();
		while(iterator.hasNext()){
			configClassPaths.put(iterator.next(), "com.me.dc.configuration.api." + version + ".service.config." + "MDMConfiguration");
		}
		// These two puts come after the modern-configuration loop, so ids 1000 and 3001 resolve to
		// MCConfig even if that list also contains them; patchIDsCount depends on the same two ids
		// holding MCConfig objects.
		configClassPaths.put(1000, "com.me.dc.configuration.api." + version + ".service.config." + "MCConfig");
		configClassPaths.put(3001, "com.me.dc.configuration.api." + version + ".service.config." + "MCConfig");
	}
	
	/**
	*Method to persist and deploy the configuration
	*@param customerID,configFieldsMap 
	*@throws DCAPIException
	*@return hashTable for success status
	*/
	@Override
	public Hashtable persistConfiguration(Long customerID, Map configFieldsMap , DCUser dcuser) throws DCAPIException {
		// The returned table holds collectionId, collectionName, configType and addedUser only
		// when every step succeeds; any failure leaves the method through an exception instead.
		Hashtable statusHashTable = new Hashtable();
		ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
		JSONObject oneLineLogData = new JSONObject();
		String loggerAction = "Deploy";
		Boolean printConfigOneLine = false;
		// The user is stored in the caller's map so that constructCollnObject can read it back for
		// the deployment policy access check; the caller's map is changed as a side effect.
		configFieldsMap.put("dcuser",dcuser);
		try {
			String action = (String) configFieldsMap.get("deployAction");
			configlog.log(Level.INFO, "Persisting Configuration for the Action : " + action);
			oneLineLogData.put("CONFIGURATION_NAME", configFieldsMap.get("label"));
			// The flag is compared by reference with Boolean.TRUE. Autoboxed and Boolean.valueOf
			// values match; any other Boolean object holding true does not, so one-line logging
			// stays off.
			if (configFieldsMap.get("printConfigOneLiner") != null && configFieldsMap.get("printConfigOneLiner") == Boolean.TRUE){
				printConfigOneLine = true;
				SingleConfigUtil.getInstance().setConfigOneLineLoggerProps(oneLineLogData, configFieldsMap, customerID);
				if (configFieldsMap.get("fromSDP") != null && Boolean.parseBoolean(configFieldsMap.get("fromSDP").toString())){
					oneLineLogData.put("USER", dcuser.getName());
				}
			}
			// This check runs before the collection is built. A false result throws
			// CONFIG_DEPLOY_POLICY_INVALID, which the first catch rethrows unchanged after
			// recording the failure remark.
			if (!isValidConfigDeploymentPolicy(configFieldsMap)) {
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_DEPLOY_POLICY_INVALID , "Config Task platform id and chosen deployment policy custom script platform id not matched");
			}
			ConfigCollection collectionObj = constructCollnObject(configFieldsMap , customerID);
			if (printConfigOneLine){
				singleConfigUtil.setConfigTypeInOneLine(oneLineLogData, collectionObj);
				singleConfigUtil.setConfigSpecificPropsInOneLine(oneLineLogData, collectionObj);
			}
			// The status derived from the action decides the request path below. If validation of
			// the single configuration fails, it is replaced by 9. Because 9 is not 2, such a
			// request takes the handleRequest(1) branch and logs as Draft_Add even when a deploy
			// was asked for.
			int status = SYMConfigUtil.getStatusFromAction(action);
			TargetUtil.validateTargetforTechnicianScope(collectionObj, dcuser.getLoginID());
			if (!SingleConfigUtil.validateSingleConfiguration(configFieldsMap, status)) {
				status = 9;
			}
			Long loginId = dcuser.getLoginID();
			ConfigPropsHandler configProps = new ConfigPropsHandler();
			// configCategory must be present as an Integer. A missing value fails on unboxing with
			// NullPointerException, which the generic catch turns into INTERNAL_ERROR.
			int configCategory = (Integer)configFieldsMap.get("configCategory");
			Properties addCollProps = configProps.constructConfigPropsHandler(configCategory, collectionObj, action, loginId);
			// A null replication-window flag on the collection is sent as false, so the property
			// is never absent.
			Boolean isRWEnabled = false;
			if (collectionObj.isRepwindowEnabled != null) {
				isRWEnabled = collectionObj.isRepwindowEnabled;
			}
			addCollProps.setProperty("CONFIG_TYPE" , collectionObj.configType);
			addCollProps.put("IS_REPWINDOW_ENABLED", isRWEnabled);
			addCollProps.put("actionToPerform", status);
			addCollProps.put("userID", dcuser.getUserID());
			addCollProps.put("userName", dcuser.getName());
			addCollProps.put("isConfigApi", true);
			// ConfigPackageSize is present only when checkStorageAvailable ran on this same map;
			// otherwise 0 is sent.
			addCollProps.put("ConfigPackageSize", configFieldsMap.getOrDefault("ConfigPackageSize", 0l));
			// Read back from the properties, this equals the status put just above, including the
			// replacement value 9.
			Integer actionToPerform = (Integer)addCollProps.get("actionToPerform");
			ConfigRequestHandler crh = new ConfigRequestHandler();
			Properties collProps = null;
			// Status 2 goes to handleRequest(2). Every other status goes to handleRequest(1) and
			// switches the one-line action to Draft_Add. Both return the Properties from which the
			// collection id and name are read.
			if(actionToPerform == 2){
				collProps = crh.handleRequest(2,addCollProps);
			}
			else{
				loggerAction = "Draft_Add";
				collProps = crh.handleRequest(1,addCollProps);
			}
			Long collectionID = (Long)collProps.get("collectionId");
			String collectionName = (String)collProps.get("collectionName");
			configlog.log(Level.INFO, "Configuration has been persisted with :: Collection ID : "+collectionID + " collectionName : "+collectionName);
			PackageUtil.printConfigDataToPkgMapping(collProps);
			DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
			String i18n = "desktopcentral.webclient.admin.Save_As_Draft_Collection";
			// The event is logged with the save-as-draft message key whichever branch ran, using
			// the user name that handleRequest returned in collProps.
			dcEventLogUtil.addEvent(145, (String)collProps.get("userName") , null, i18n ,collectionName, false, customerID);
			// In this add path alerts are built only for configCategory 1, and only then is
			// customerID added to collProps before constructConfigAlerts reads it.
			if(configCategory == 1){
				collProps.put("customerID", customerID);
				cfgUtil.constructConfigAlerts(collectionObj, collProps);
			}
			long templateID = -1;
			int cloneType = -1;
			// For any action other than ApplyNow (case-insensitive), extension details are written
			// here with the immediate flag false and the package size from the map. For ApplyNow
			// nothing is written here; initiateDeployNowIfTargetCountIsLess in this class writes
			// the row with the immediate flag true. deployAction must be non-null by this line.
			if (!action.equalsIgnoreCase("ApplyNow")) {
				configlog.log(Level.INFO, "Configuration Details :: Deploy Immediately : false");				
				ConfigurationUtil.addConfigExtnDetails(collectionID,templateID,cloneType,false,0,Long.parseLong(configFieldsMap.getOrDefault("ConfigPackageSize" , 0L).toString()));
			}else{
				oneLineLogData.put("IS_IMMEDIATE", "True");
			}
			if(printConfigOneLine){
				SingleConfigUtil.setTargetDetailsForLogger(dcuser.getLoginID(), collectionID, oneLineLogData);
			}
			statusHashTable.put("collectionId", collectionID);
			statusHashTable.put("collectionName", collectionName);
			statusHashTable.put("configType", collProps.get("CONFIG_TYPE"));	
			statusHashTable.put("addedUser", dcuser.getName());
			oneLineLogData.put("COLLECTION_ID", collectionID);
			oneLineLogData.put("REMARKS", "success");
			// The help card is unhidden only on the success path, after the result table is
			// filled.
			MessageProvider.getInstance().unhideMessage("RTE_HELP_CARD");
		} catch (DCAPIException ex) {
			oneLineLogData.put("REMARKS", "Failure due to :"+ex.getErrorMsg());
			throw ex;
		} catch (Exception exp) {
			oneLineLogData.put("REMARKS", "Failure due to :"+exp.getMessage());
			configlog.log(Level.WARNING, "Exception while adding single configuration to DB...", exp);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
        finally{
        	if (printConfigOneLine){
        		SecurityOneLineLogger.log("Configuration",loggerAction, oneLineLogData, Level.INFO);
        	}
        }
		return statusHashTable;
	}
	
	/**
	*Method to modify and deploy the configuration
	*@param collectionID,customerId,configFieldsMap 
	*@throws DCAPIException
	*@return hashTable for success status
	*/
	@Override
	public Hashtable persistModifiedSingleConfig(Long collectionID , Long customerId , Map configFieldsMap , DCUser dcuser) throws DCAPIException {
		// Unlike persistConfiguration, this modify path always builds alerts, always writes
		// extension details, only uses a package size above zero, and uses request codes 4 and 3
		// instead of 2 and 1.
		Hashtable statusHashTable =new Hashtable();
		ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
		String loggerAction = "Modify_Deploy";
		JSONObject oneLineLogData = new JSONObject();
		Boolean printConfigOneLine = false;
		configFieldsMap.put("dcuser",dcuser);
		try {
			// modify is fixed at true, so the modified-draft event and the isModify flag below are
			// always applied.
			boolean modify = true;
			String action = (String)configFieldsMap.get("deployAction");
			configlog.log(Level.INFO, "Persisting Modified Configuration for the Action : " + action);
			if (configFieldsMap.get("printConfigOneLiner") != null && configFieldsMap.get("printConfigOneLiner") == Boolean.TRUE){
				printConfigOneLine = true;
				this.singleConfigUtil.setConfigOneLineLoggerProps(oneLineLogData, configFieldsMap, customerId);
			}
			// Here the configuration name is put into the one-liner map after the one-line props
			// are set, and whether or not one-line logging is on.
			oneLineLogData.put("CONFIGURATION_NAME", configFieldsMap.get("label"));
			if (!isValidConfigDeploymentPolicy(configFieldsMap)) {
				throw new DCAPIException(DCAPIErrorCodes.CONFIG_DEPLOY_POLICY_INVALID , "Config Task platform id and chosen deployment policy custom script platform id not matched");
			}
			ConfigCollection collectionObj = constructCollnObject(configFieldsMap , customerId);
			TargetUtil.validateTargetforTechnicianScope(collectionObj, dcuser.getLoginID());
			int status = SYMConfigUtil.getStatusFromAction(action);
			if (!SingleConfigUtil.validateSingleConfiguration(configFieldsMap, status)) {
				status = 9;
			}
			
			// The timestamp is taken once and sent as the time property for the modified
			// collection.
			Long time = System.currentTimeMillis();
			Long loginId = dcuser.getLoginID();
			ConfigPropsHandler configProps = new ConfigPropsHandler();
			int configCategory = (Integer)configFieldsMap.get("configCategory");
			Properties modifyCollProps = configProps.constructConfigPropsHandler(configCategory, collectionObj, action, loginId);
			modifyCollProps.put("isModified", modify);
			modifyCollProps.put("collectionId", collectionID);
			modifyCollProps.put("time", time);
			// targetChanged is always sent as true, whether or not the targets in the request
			// differ from the saved ones.
			modifyCollProps.put("targetChanged", true);
			Boolean isRWEnabled = false;
			if (collectionObj.isRepwindowEnabled != null) {
				isRWEnabled = collectionObj.isRepwindowEnabled;
			}
			modifyCollProps.put("IS_REPWINDOW_ENABLED", isRWEnabled);
			if (printConfigOneLine){
				singleConfigUtil.setConfigTypeInOneLine(oneLineLogData, collectionObj);
				singleConfigUtil.setConfigSpecificPropsInOneLine(oneLineLogData, collectionObj);
			}
			modifyCollProps.put("isConfigApi", true);
			modifyCollProps.put("actionToPerform", status);
			modifyCollProps.put("userID", dcuser.getUserID());
			modifyCollProps.put("userName", dcuser.getName());
			Integer actionToPerform = (Integer)modifyCollProps.get("actionToPerform");
			ConfigRequestHandler crh = new ConfigRequestHandler();
			Properties collProps = null;
			// Status 2 sends request code 4, named in the log as
			// PERSIST_AND_DEPLOY_MODIFIED_COLLECTION; any other status, including the replacement
			// 9, sends code 3 and logs as Draft_Modify.
			if(actionToPerform == 2){
				collProps = crh.handleRequest(4,modifyCollProps);
				configlog.log(Level.INFO, "Finished handle request for PERSIST_AND_DEPLOY_MODIFIED_COLLECTION with collectionID :"+collectionID);
			}
			else{
				loggerAction = "Draft_Modify";
				collProps = crh.handleRequest(3,modifyCollProps);
			}
			
			String collectionName = (String)collProps.get("collectionName");
			configlog.log(Level.INFO, "Configuration Details :: Collection ID : "+collectionID + " collectionName : "+collectionName);
			PackageUtil.printConfigDataToPkgMapping(collProps);
			collProps.put("isModify",modify);
			if (modify) {
				DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
				String  i18n = "desktopcentral.webclient.admin.Modified_Saved_Draft_Collection";
				dcEventLogUtil.addEvent(145, (String)collProps.get("userName") , null, i18n, collectionName, false,customerId);
			}
			// Unlike the add path, alerts are built for every config category here, and customerID
			// is not added to collProps first.
			cfgUtil.constructConfigAlerts(collectionObj, collProps);		
			long templateID = -1;
			int cloneType = -1;
			long fileSize = 0l;
			// The size is parsed from its string form, so a Long 2048 or the string "2048" both
			// give 2048. Zero, negative or missing values leave 0. A non-numeric value throws
			// NumberFormatException, which becomes INTERNAL_ERROR.
			if ( configFieldsMap.get("ConfigPackageSize") != null && Long.parseLong(configFieldsMap.get("ConfigPackageSize").toString()) > 0){
				fileSize = Long.parseLong(configFieldsMap.get("ConfigPackageSize").toString());
			}
			if (!action.equalsIgnoreCase("ApplyNow")) {
				configlog.log(Level.INFO, "Configuration Details :: Deploy Immediately : false");
			}else{
				oneLineLogData.put("IS_IMMEDIATE", "True");
				configlog.log(Level.INFO, "Configuration Details :: Deploy Immediately : true");
			}
			// Extension details are written for both ApplyNow and scheduled modifications, always
			// with the immediate flag false and no resource count.
			ConfigurationUtil.addConfigExtnDetails(collectionID,templateID,cloneType,false,0,fileSize);
			if (printConfigOneLine){
				SingleConfigUtil.setTargetDetailsForLogger(dcuser.getLoginID(), collectionID, oneLineLogData);
			}
			statusHashTable.put("collectionId", collectionID);
			statusHashTable.put("collectionName", collectionName);
			statusHashTable.put("configType", collProps.get("CONFIG_TYPE"));	
			statusHashTable.put("addedUser", dcuser.getName());
			oneLineLogData.put("COLLECTION_ID", collectionID);
			oneLineLogData.put("REMARKS", "Success");
			MessageProvider.getInstance().unhideMessage("RTE_HELP_CARD");
		} catch (DCAPIException ex) {
			oneLineLogData.put("REMARKS", "Failure due to :"+ex.getErrorMsg());
			throw ex;
		} catch (Exception exp) {
			oneLineLogData.put("REMARKS", "Failure due to :"+exp.getMessage());
			configlog.log(Level.WARNING, "SyMException while adding single configuration to DB...", exp);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
        finally{
        	if (printConfigOneLine){
        		SecurityOneLineLogger.log("Configuration",loggerAction, oneLineLogData, Level.INFO);
        	}
        }
		return statusHashTable;		
	}
	
	/**
	*Method to persist the configuration as a template
	*@param customerID,configFieldsMap 
	*@throws DCAPIException
	*@return hashTable for success status
	*/
	@Override
	public Hashtable persistConfigAsTemplate(Long customerID, Map configFieldsMap , DCUser dcuser) throws DCAPIException {
		// This path skips the deployment policy platform check, technician scope validation and
		// single-configuration validation, and always saves through handleRequest(1) with config
		// category 1.
		JSONObject oneLineLogData = new JSONObject();
		Hashtable statusHashTable =new Hashtable();
		SingleConfigUtil singleConfigUtil= SingleConfigUtil.getInstance();
		ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
		configFieldsMap.put("dcuser",dcuser);
		try {
			configlog.log(Level.INFO, "Persisting Configuration as a Template");
			ConfigCollection collectionObj = constructCollnObject(configFieldsMap , customerID);
			oneLineLogData.put("TEMPLATE_NAME", configFieldsMap.get("label"));
			// One-line logging is always on for templates; no printConfigOneLiner flag is
			// consulted, and the finally block always logs Template_Add.
			singleConfigUtil.setConfigOneLineLoggerProps(oneLineLogData, configFieldsMap, customerID);
			singleConfigUtil.setConfigTypeInOneLine(oneLineLogData, collectionObj);
			singleConfigUtil.setConfigSpecificPropsInOneLine(oneLineLogData, collectionObj);
			// The template flag is set after the collection is built but before
			// constructConfigPropsHandler reads the collection, so the generated properties see
			// it.
			collectionObj.isUserDefTemplate = true;
			String action = (String)configFieldsMap.get("deployAction");
			int status = SYMConfigUtil.getStatusFromAction(action);
			Long loginID = dcuser.getLoginID();
			ConfigPropsHandler configProps = new ConfigPropsHandler();
			Properties addCollProps = configProps.constructConfigPropsHandler(1, collectionObj, action, loginID);
			Boolean isRWEnabled = false;
			if (collectionObj.isRepwindowEnabled != null) {
				isRWEnabled = collectionObj.isRepwindowEnabled;
			}
			addCollProps.setProperty("CONFIG_TYPE", collectionObj.configType);
			addCollProps.put("IS_REPWINDOW_ENABLED", isRWEnabled);
			addCollProps.put("actionToPerform", status);
			addCollProps.put("userID", dcuser.getUserID());
			addCollProps.put("userName", dcuser.getName());
			addCollProps.put("isConfigApi", true);
			Integer actionToPerform = (Integer)addCollProps.get("actionToPerform");
			ConfigRequestHandler crh = new ConfigRequestHandler();
			Properties collProps = null;
			// Request code 1 is used whatever the action status is, so a template is never
			// deployed from here.
			collProps = crh.handleRequest(1, addCollProps);
			Long collectionID = (Long)collProps.get("collectionId");
			configlog.log(Level.INFO, "Configuration Details :: Collection ID : "+collectionID);
			PackageUtil.printConfigDataToPkgMapping(collProps);
			DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
			String collectionName = (String)collProps.get("collectionName");
			String i18n = "desktopcentral.webclient.admin.Save_As_Template_Collection";
			dcEventLogUtil.addEvent(145, (String)addCollProps.get("userName") , null, i18n ,collectionName, false, customerID);
			collProps.put("customerID", customerID);
			cfgUtil.constructConfigAlerts(collectionObj, collProps);
			// The template row can only be added after handleRequest has created the collection,
			// because it is keyed by the new collection id. Two events follow: the draft-template
			// event and the template-created event.
			Long templateid = ConfigHandler.getInstance().addUserDefinedTemplate(collectionID);
			String eventMSg ="dc.conf.template.created.success";
			String loginName = dcuser.getName();
			String collnName = (String)collProps.get("collectionName");
			DCEventLogUtil.getInstance().addEvent(140, loginName, null, eventMSg, collnName, false, customerID);
			// This two-flag SingleConfigUtil variant takes the template id and no file size,
			// unlike the ConfigurationUtil variant used by the deploy paths.
			SingleConfigUtil.addConfigExtnDetails(collectionID,templateid,-1,false,0);
			statusHashTable.put("templateId", templateid);
			statusHashTable.put("templateName", collnName);
			statusHashTable.put("configType", collProps.get("CONFIG_TYPE"));
			statusHashTable.put("addedUser", loginName);
			oneLineLogData.put("TEMPLATE_ID", templateid);
			oneLineLogData.put("REMARKS", "Success");
		} 
		catch (DCAPIException ex) {
			configlog.log(Level.WARNING, "DCAPIException while saving config as template...", ex);
			oneLineLogData.put("REMARKS", "Failure due to :"+ex.getErrorMsg());
			throw ex;
		}
		catch(Exception exp)
		{
			configlog.log(Level.WARNING, "SyMException while saving config as template...", exp);
			oneLineLogData.put("REMARKS", "Failure due to :"+exp.getMessage());
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
        finally{
        	// Logged whether the save succeeded or failed, with the REMARKS of the outcome.
        	SecurityOneLineLogger.log("Configuration","Template_Add", oneLineLogData, Level.INFO);
        }
		return statusHashTable;
	}
	
	/**
	*Method to modify and persist the configuration as template
	*@param collectionID,customerId,configFieldsMap
	*@throws DCAPIException
	*@return hashTable for success status
	*/
	@Override
	public Hashtable persistModifiedSingleConfigAsTemplate(Long collectionID , Long customerId , Map configFieldsMap , DCUser dcuser)  throws DCAPIException{
		// Differs from persistModifiedSingleConfig: it always logs one-liners, skips the policy,
		// scope and validation checks, fixes config category 1, and re-adds a user-defined
		// template for the collection.
		JSONObject oneLineLogData = new JSONObject();
		Hashtable statusHashTable =new Hashtable();
		ConfigCollectionUtil cfgUtil = ConfigCollectionUtil.getInstance();
		configFieldsMap.put("dcuser",dcuser);
		try {
			boolean modify = true;
			String action = (String)configFieldsMap.get("deployAction");
			configlog.log(Level.INFO, "Persisting Modified Configuration as Template : " + action);
			oneLineLogData.put("TEMPLATE_NAME", configFieldsMap.get("label"));
			singleConfigUtil.setConfigOneLineLoggerProps(oneLineLogData, configFieldsMap, customerId);
			ConfigCollection collectionObj = constructCollnObject(configFieldsMap,customerId);
			singleConfigUtil.setConfigTypeInOneLine(oneLineLogData, collectionObj);
			singleConfigUtil.setConfigSpecificPropsInOneLine(oneLineLogData, collectionObj);
			Long time = System.currentTimeMillis();
			Long loginId = dcuser.getLoginID();
			ConfigPropsHandler configProps = new ConfigPropsHandler();
			// This method never puts actionToPerform into these properties itself, so the value
			// tested below is whatever constructConfigPropsHandler stored under that key.
			Properties modifyCollProps = configProps.constructConfigPropsHandler(1, collectionObj, action, loginId);
			modifyCollProps.put("isModified", modify);
			modifyCollProps.put("collectionId", collectionID);
			modifyCollProps.put("time", time);
			modifyCollProps.put("targetChanged", true);
			modifyCollProps.put("userID", dcuser.getUserID());
			modifyCollProps.put("userName", dcuser.getName());
			Boolean isRWEnabled = false;
			if (collectionObj.isRepwindowEnabled != null) {
				isRWEnabled = collectionObj.isRepwindowEnabled;
			}
			modifyCollProps.put("IS_REPWINDOW_ENABLED", isRWEnabled);
			// The config id derived from the built collection is turned into a config name and
			// sent as currentConfigList.
			int configId =  ConfigCollectionUtil.getInstance().getConfigIdFromSinlgeConfigObj(collectionObj);
			String currentConfig = SYMConfigUtil.getConfigName(configId);
			modifyCollProps.put("currentConfigList", currentConfig);
			modifyCollProps.put("isConfigApi", true);
			Integer actionToPerform = (Integer)modifyCollProps.get("actionToPerform");
			ConfigRequestHandler crh = new ConfigRequestHandler();
			Properties collProps = null;
			// Code 4 persists and deploys the modified collection; any other value sends code 3.
			// Unboxing fails with NullPointerException if no actionToPerform was stored, and that
			// becomes INTERNAL_ERROR.
			if(actionToPerform == 2){
				collProps = crh.handleRequest(4,modifyCollProps);
				configlog.log(Level.INFO, "Finished handle request for PERSIST_AND_DEPLOY_MODIFIED_COLLECTION with collectionID :"+collectionID);
			}
			else{
				collProps = crh.handleRequest(3,modifyCollProps);
			}
			String collectionName = (String)collProps.get("collectionName");
			configlog.log(Level.INFO, "Configuration Details :: Collection ID : "+collectionID + " collectionName : "+collectionName);
			PackageUtil.printConfigDataToPkgMapping(collProps);
			collProps.put("isModify",modify);
			if (modify) {
				DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
				String  i18n = "desktopcentral.webclient.admin.Modified_Saved_Template_Collection";
				dcEventLogUtil.addEvent(145, (String)collProps.get("userName") , null, i18n, collectionName, false,customerId);
			}
			cfgUtil.constructConfigAlerts(collectionObj, collProps);
			// A user-defined template is added again for the existing collection id on every
			// modification, followed by a template event with its own event id.
			Long templateid = ConfigHandler.getInstance().addUserDefinedTemplate(collectionID);
			String eventMSg ="dc.conf.template.created.success";
			String loginName = dcuser.getName();
			String collnName = (String)collProps.get("collectionName");
			DCEventLogUtil.getInstance().addEvent(141, loginName, null, eventMSg, collnName, false, customerId);
			statusHashTable.put("templateId", templateid);
			statusHashTable.put("templateName", collnName);
			statusHashTable.put("configType", collProps.get("CONFIG_TYPE"));	
			statusHashTable.put("addedUser", loginName);
			oneLineLogData.put("TEMPLATE_ID", templateid);
			oneLineLogData.put("REMARKS", "Success");
		} catch (DCAPIException ex) {
			oneLineLogData.put("REMARKS", "Failure due to :"+ex.getErrorMsg());
			throw ex;
		} catch (Exception exp) {
			oneLineLogData.put("REMARKS", "Failure due to :"+exp.getMessage());
			configlog.log(Level.WARNING, "SyMException while adding single configuration to DB...", exp);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
        finally{
        	SecurityOneLineLogger.log("Configuration","Template_Modify", oneLineLogData, Level.INFO);
        }
		return statusHashTable;		
	}
	
	/**
	*Method to construct collection objects from form data
	*@param configFieldsMap,customerID
	*@throws DCAPIException
	*@return ConfigCollection Object
	*/
	@Override
	public ConfigCollection constructCollnObject(Map configFieldsMap , Long customerID ) throws DCAPIException, ParseException {
		// The order of steps matters. Base properties set configType, platform and collectionType,
		// which setConfigCollectionArray reads. setTypeOfSourceToDeploy may return a different
		// object, so its result is reassigned. The config id is derived only after
		// configurationArray is filled, and the retry and replication-window lookups use it.
		ConfigCollection collnObj = new ConfigCollection();
		configlog.log(Level.INFO, "Into Constructing Collection Object");
		collnObj.customerId = customerID;
		setCollnBaseProperties(collnObj, configFieldsMap);
		configlog.log(Level.INFO, "Base Properties for the Collection has been constructed");
		collnObj = setTypeOfSourceToDeploy(configFieldsMap, collnObj);
		collnObj.configurationArray = setConfigCollectionArray(collnObj, configFieldsMap);
		setTargetDataProperties(collnObj, configFieldsMap);
		int configId =  ConfigCollectionUtil.getInstance().getConfigIdFromSinlgeConfigObj(collnObj);
		setConfigRetryProperties(collnObj, configFieldsMap,configId);
		setNotificationProperties(collnObj, configFieldsMap);
		setSchedulerSettings(collnObj, configFieldsMap);
		// An Integer value is parsed as it is, and a Boolean maps true to 1 and false to 0. A
		// missing key or any other type leaves continueDeployment at the ConfigCollection default.
		if(configFieldsMap.get("continueDeployment") instanceof Integer) {
			collnObj.continueDeployment = configFieldsMap.get("continueDeployment") == null ? 1 : Integer.parseInt(configFieldsMap.get("continueDeployment").toString());
		}
		else if(configFieldsMap.get("continueDeployment") instanceof Boolean) {
			if((Boolean) configFieldsMap.get("continueDeployment"))
				collnObj.continueDeployment = 1;
			else if(!(Boolean) configFieldsMap.get("continueDeployment"))
				collnObj.continueDeployment = 0;
		}
		// deploymentType is parsed from its string form and defaults to 0 when absent.
		collnObj.deploymentType = configFieldsMap.get("deploymentType") == null ? 0 : Integer.parseInt(configFieldsMap.get("deploymentType").toString());
		if(collnObj.deploymentType != 1){ //so if the deployment type is publish ,then we doesn't have any deployment policy ,in that case the deployment policy Id will be set to -1.
			// The policy id is parsed from its string form, so a Long or a numeric string both
			// work; absent means -1 and skips the access check.
			collnObj.deploymentPolicyId = configFieldsMap.get("deploymentPolicyId") == null ? -1L : Long.parseLong(configFieldsMap.get("deploymentPolicyId").toString());    //No I18N
			if(collnObj.deploymentPolicyId !=-1){
				//Access check --starts
				DCUser dcuser=(DCUser)configFieldsMap.get("dcuser");
				// The return value of the access check is not used; it can only stop construction
				// by throwing.
				DeploymentPolicyAuthorizationUtil.getInstance().isDeploymentPolicyAccessible(collnObj.deploymentPolicyId, customerID, dcuser);
				//Access check --ends
			}
		}	
		else{
			collnObj.deploymentPolicyId = -1L;
		}
		// forceDownload is taken from every details entry of every config entry, and the last
		// entry that contains the key wins. For example, details with true and then false leave
		// false; no key anywhere leaves false.
		Boolean forceDownload = false;
		ArrayList configDetails = (ArrayList)configFieldsMap.get("configDetails");
		for (Object configDetailObj : configDetails) {
			HashMap configDetail = (HashMap)configDetailObj;
			ArrayList details = (ArrayList)configDetail.get("details");
			for (Object detailObj : details) {
				LinkedHashMap detail = (LinkedHashMap)detailObj;
				if (detail.containsKey("forceDownload")) {
					forceDownload = (Boolean) detail.get("forceDownload");
				}
			}
			// A new empty map is made for each config entry and written to
			// collnObj.deadlineSettings at the end of that entry. Only the last entry's settings
			// survive: settings on the first of two entries are replaced by the second entry's
			// empty map.
			HashMap deadlineSettings = new HashMap();
			if(configDetail.get("deadlineSettings")!=null){
				 deadlineSettings =(HashMap) configDetail.get("deadlineSettings");
				if(deadlineSettings != null && deadlineSettings.size() > 0){
					// A non-empty deadline map is rejected for deploymentType 1 before any of its
					// fields are read.
					if(collnObj.deploymentType == 1){
						throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"deadline settings are not applicable for SSP (for publishing). remove deadline settings and try for deployment");
					}
					// When deadline settings are non-empty, enableDeadline must be a present
					// Boolean; null fails on unboxing with NullPointerException rather than a
					// DCAPIException.
					Boolean enableDeadline = (Boolean) deadlineSettings.get("enableDeadline");
					if(enableDeadline){
						String deadlineTime = (String) deadlineSettings.get("deadlineTime");
						if(deadlineTime == null || !DeploymentUtils.getInstance().validateDeadlineTimeFormat(deadlineTime)){
							throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"deadlineTime is invalid.it should be yyyy-MM-dd, HH:mm");
						}
						// The option is parsed before the range check, so a missing key throws
						// NullPointerException and a non-numeric value throws
						// NumberFormatException. The later null test therefore never rejects
						// anything; only the 0 to 2 bounds do.
						Integer forceRebootOption = Integer.valueOf(deadlineSettings.get("forceRebootOption").toString());
						DeploymentTemplateHandler templateHandler = DeploymentTemplateHandler.getInstance();
						// Both reboot flags are read from the chosen policy, which may be -1 when
						// no policy was given; the rules below depend on both.
						Boolean preRebootEnabled = templateHandler.isRebootEnabled(collnObj.deploymentPolicyId, 1);
						Boolean postForceRebootEnabled = templateHandler.isRebootEnabled(collnObj.deploymentPolicyId, 2);
						if(forceRebootOption == null || forceRebootOption>2 || forceRebootOption < 0){
							throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"forceRebootOption in deadline should be a Integer. Value should be in between 0 and 2");
						}
						// Pre-reboot enabled forces option 2. Otherwise, if post force reboot is
						// disabled, only 0 is allowed. Then 0 is refused when either flag is on.
						// Example: pre false, post true accepts 1 or 2 and rejects 0; both false
						// accepts only 0.
						if(preRebootEnabled){
							if(forceRebootOption!=2){
								throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"if pre reboot enabled then force reboot option should be 2(force reboot outside of window)");
							}
						}else if(!postForceRebootEnabled){
							if(forceRebootOption!=0){
								throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"force reboot option value should be zero when force reboot not enabled in policy");
							}
						}
						if(forceRebootOption==0 && (preRebootEnabled || postForceRebootEnabled)){
							throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"force reboot option value should not be zero when force reboot enabled in policy");
						}
					}
				}
			}
			collnObj.deadlineSettings = deadlineSettings;
		}
		collnObj.forceDownload = forceDownload;
		// Unlike the persist methods' equalsIgnoreCase, this comparison is case-sensitive. Only
		// the exact string ApplyNow turns the replication window off; every other action asks the
		// per-config setting.
		if (configFieldsMap.get("deployAction") != null && configFieldsMap.get("deployAction").equals("ApplyNow")) {
				collnObj.isRepwindowEnabled = false;
		} else {
		collnObj.isRepwindowEnabled = SingleConfigUtil.getInstance().isRepWindowEnabledForCfgId(configId);
		}
		return collnObj;
	}
	
	/**
	 * @param configFieldsMap
	 * @return false only when the platform of the chosen deployment policy does not match the config platform
	 */
	public boolean isValidConfigDeploymentPolicy(Map configFieldsMap){
		try{
			// Only the config name is read from each entry. The inner break stops at the first
			// configName key of an entry, but the outer loop continues, so the last entry with a
			// configName decides configID.
			ArrayList configDetailsList = (ArrayList)configFieldsMap.get("configDetails");
			int configID = 0;
			for (int i=0;i<configDetailsList.size();i++){
				LinkedHashMap configDetailsMap = (LinkedHashMap)configDetailsList.get(i);
				Iterator it = configDetailsMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String mapKey = (String) entry.getKey();
					if(mapKey.equalsIgnoreCase("configName")){
						String configName =  (String)configDetailsMap.get(mapKey);
						configID = SYMConfigUtil.getConfigID(configName);
						configlog.log(Level.INFO, "----- Config ID & Config Name :"+configName+"("+configID+") -----");
						break;
					}
				}
			}
			Boolean isPatchConfig = false;
			Boolean isSDconfig = false;
			// configID stays 0 when no entry names a config, and then neither flag is set, so the
			// method returns true.
			if(configID != 0){
				Boolean isPMP = (CustomerInfoUtil.isPMP() || CustomerInfoUtil.isVMPProduct()) ;
	        	// Ids 151, 153, 401 and 800 always count as patch configs, while 110 counts only
	        	// when the product is PMP or VMP. Ids 124, 451 and 803 count as software
	        	// deployment configs. Every other id skips the platform comparison.
	        	if((configID  == 151
	        			|| configID  == 153 || configID  == 401
		        		|| configID  == 800	)|| ( isPMP && configID  == 110)){
	        		isPatchConfig = true;
	        	} else if(configID == 124 ||
										configID == 451 ||
										configID == 803) {
					isSDconfig = true;
	        	}
			}
	        long deploymentPolicyID = configFieldsMap.get("deploymentPolicyId") == null ? -1L : Long.parseLong(configFieldsMap.get("deploymentPolicyId").toString());
	        if((isPatchConfig || isSDconfig) && deploymentPolicyID!=(-1)){
			    Integer deploymentPolicyPlatform = getDeploymentPolicyPlatform(deploymentPolicyID);
			    int platform = SingleConfigUtil.getInstance().getPlatformIdfromStr((String) configFieldsMap.get("platform"));
				// A policy platform of -1 means the policy query found no script-action row, and
				// the request is accepted whatever its platform is.
				if(deploymentPolicyPlatform!=(-1)){
	            	if(platform != deploymentPolicyPlatform){
	            		configlog.log(Level.WARNING, "Config Task ({0}) platform ID and chosen deployment policy - custom script platform id not matched" , new Object[] { configFieldsMap.get("label") });
	            		return false;
	            	}
				}
		    }
		}catch(Exception e){
			configlog.log(Level.WARNING, "Exception while checking config task platform id and chosen deployment policy platform id");
		}
		return true;
	}
	
	/**
	*Method to get platform of deployment policy
	*@param templateID
	*@throws DCAPIException
	*@return platform of deployment policy
	*/
	public static Integer getDeploymentPolicyPlatform(Long templateID) throws DCAPIException {
		// Returns -1 unless the inner joins find a script action attached to the template with
		// DEPLOYMENT_ACTION 1.
		Integer platform = -1;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplates")); //No I18N
			Join prePostDepActionJoin = new Join("DeploymentTemplates", "PrePostDeploymentActions", //No I18N
					new String[] {"TEMPLATE_ID"}, new String[] {"DEPLOYMENT_TEMPLATE_ID"}, Join.INNER_JOIN); //No I18N
			Join scriptActionJoin = new Join("PrePostDeploymentActions", "ScriptAction", //No I18N
					new String[] {"ACTION_ID"}, new String[] {"ACTION_ID"}, Join.INNER_JOIN); //No I18N
			selectQuery.addJoin(prePostDepActionJoin);
			selectQuery.addJoin(scriptActionJoin);
	        Criteria prePostDepCrit =
	                new Criteria(Column.getColumn("PrePostDeploymentActions", "DEPLOYMENT_TEMPLATE_ID"), templateID, QueryConstants.EQUAL); //No I18N
	        Criteria customScriptAction =
	                new Criteria(Column.getColumn("PrePostDeploymentActions", "DEPLOYMENT_ACTION"), 1, QueryConstants.EQUAL); //No I18N
	        // Both conditions apply to PrePostDeploymentActions, so only actions of that template
	        // with DEPLOYMENT_ACTION 1 take part.
	        selectQuery.setCriteria(prePostDepCrit.and(customScriptAction));
	        selectQuery.addSelectColumn(new Column("DeploymentTemplates", "TEMPLATE_ID")); //No I18N
	        selectQuery.addSelectColumn(new Column("ScriptAction", "ACTION_ID")); //No I18N
	        selectQuery.addSelectColumn(new Column("ScriptAction", "SCRIPT_ACTION_ID")); //No I18N
	        selectQuery.addSelectColumn(new Column("ScriptAction", "PLATFORM_ID")); //No I18N
	        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (dataObject != null && !dataObject.isEmpty()) {
				// getRow returns one ScriptAction row, so when the template has several matching
				// script actions, a single PLATFORM_ID is reported.
				Row row = dataObject.getRow("ScriptAction"); //No I18N
				platform =  (Integer)row.get("PLATFORM_ID"); //No I18N
			}
			return platform;
		}catch (Exception e) {
			configlog.log(Level.WARNING, "Exception while getting deployment policy platform",e);
			throw new DCAPIException(e, DCAPIErrorCodes.INTERNAL_ERROR,"dc.rest.api_internal_error");
		}
	}
	
	/**
	 * Marks each given package in the result table with whether it fits the
	 * given deployment type; a package already marked true is left as it is.
	 * 
	 * @param result,packageIds,actionType
	 */
	private static void updateValidPackages(Hashtable result, List packageIds, int actionType){
		Connection connection = null;
       	DataSet dataSet = null;
       	try {
       		
       		SelectQuery selectQuery = new SelectQueryImpl(new Table("SWPkgPrePostConfigRel"));
           	Join swpkgToActionConfigJoin = new Join("SWPkgPrePostConfigRel", "ActionConfigToFilterRel", new String[] {"CONFIG_DATA_ID"}, new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            Join actionConfigToFilterExprJoin = new Join("ActionConfigToFilterRel", "FilterExpression", new String[] {"FILTER_ID"}, new String[] {"FILTER_ID"}, Join.INNER_JOIN);
            Join filterExprTOComponentJoin = new Join("FilterExpression", "FilterComponentExpr", new String[] {"FILTER_EXPRESSION_ID"}, new String[] {"FILTER_EXPRESSION_ID"}, Join.INNER_JOIN);
           	// Only rows for the given packages whose DEPLOYMENT_TYPE equals actionType are read,
           	// and the inner joins drop any package without a filter component, so such packages
           	// never get an entry in the result.
           	Criteria packageCriteria = new Criteria(Column.getColumn("SWPkgPrePostConfigRel", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN);
            Criteria actionCriteria = new Criteria(Column.getColumn("SWPkgPrePostConfigRel", "DEPLOYMENT_TYPE"), actionType, QueryConstants.EQUAL);
            Criteria finalCriteria = packageCriteria.and(actionCriteria);
          	selectQuery.setCriteria(finalCriteria);
           	selectQuery.addJoin(swpkgToActionConfigJoin);
           	selectQuery.addJoin(actionConfigToFilterExprJoin);
           	selectQuery.addJoin(filterExprTOComponentJoin);
           	selectQuery.addSelectColumn(Column.getColumn("SWPkgPrePostConfigRel", "PACKAGE_ID"));
           	selectQuery.addSelectColumn(Column.getColumn("FilterComponentExpr", "FILTER_CLASS_ID"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
           	connection = relationalAPI.getConnection();
           	dataSet = relationalAPI.executeQuery(selectQuery, connection);
           	while(dataSet.next()){
           		Long packageId = (Long) dataSet.getValue(1);
           		Integer filterClassId = (Integer) dataSet.getValue(2);
           		// Because true entries are skipped, row order matters: for one package, rows with
           		// filter class 43 then 10 end true, while 10 then 43 also end true. A package ends
           		// false only if every row read for it is 43 or it was already false.
           		if(result.containsKey(packageId) && (Boolean)result.get(packageId)){
           			continue;
           		}
           		if(filterClassId == 43){
           			result.put(packageId, false);
           			continue;
           		}
           		result.put(packageId, true);
           	}
        } catch (Exception e) {
        	configlog.log(Level.SEVERE, "Exception while validating software deploy :: "+e.getMessage());
        } finally {
        	try {
        		if (connection != null) {
        			connection.close();
        		}
        		if (dataSet != null) {
        			dataSet.close();
        		}
        	} catch (Exception e) {
        		configlog.log(Level.WARNING,"Exception in finally Close Connection / dataSet : ", e);
        	}
        }
   }
	
	/**
	*Method to set the old style properties of the patch configuration
	*@param collnObj,configFieldsMap
	*@return void
	*/
	public void setOldPatchConfigCollection(ConfigCollection collnObj , Map configFieldsMap){
		OldDeploymentSettings oldPatchConfigCollObj = new OldDeploymentSettings();
		// Each field takes the map value when the key is present and otherwise keeps the default
		// of a new OldDeploymentSettings. Present keys are cast straight to String or Integer, so
		// a value of another type throws ClassCastException.
		oldPatchConfigCollObj.windowStartTime = configFieldsMap.containsKey("windowStartTime") ? (String)configFieldsMap.get("windowStartTime") : oldPatchConfigCollObj.windowStartTime;
		oldPatchConfigCollObj.windowStopTime = configFieldsMap.containsKey("windowStopTime") ? (String)configFieldsMap.get("windowStopTime") : oldPatchConfigCollObj.windowStopTime;
		oldPatchConfigCollObj.rebootValue = configFieldsMap.containsKey("rebootValue") ? (Integer)configFieldsMap.get("rebootValue") : oldPatchConfigCollObj.rebootValue;
		oldPatchConfigCollObj.excludeServer = configFieldsMap.containsKey("excludeServer") ? (Integer)configFieldsMap.get("excludeServer") : oldPatchConfigCollObj.excludeServer;
		oldPatchConfigCollObj.rebootTimeOut = configFieldsMap.containsKey("rebootTimeOut") ? (Integer)configFieldsMap.get("rebootTimeOut") : oldPatchConfigCollObj.rebootTimeOut;
		oldPatchConfigCollObj.rebootMessage = configFieldsMap.containsKey("rebootMessage") ? (String)configFieldsMap.get("rebootMessage") : oldPatchConfigCollObj.rebootMessage;
		oldPatchConfigCollObj.showProgress = configFieldsMap.containsKey("showProgress") ? (Integer)configFieldsMap.get("showProgress") : oldPatchConfigCollObj.showProgress;
		oldPatchConfigCollObj.skipCollection = configFieldsMap.containsKey("skipCollection") ? (Integer)configFieldsMap.get("skipCollection") : oldPatchConfigCollObj.skipCollection;
		oldPatchConfigCollObj.skipCollTime = configFieldsMap.containsKey("skipCollTime") ? (String)configFieldsMap.get("skipCollTime") : oldPatchConfigCollObj.skipCollTime;
		oldPatchConfigCollObj.skipScheduleDate = configFieldsMap.containsKey("skipScheduleDate") ? (String)configFieldsMap.get("skipScheduleDate") : oldPatchConfigCollObj.skipScheduleDate;
		oldPatchConfigCollObj.skipShceduleTime = configFieldsMap.containsKey("skipShceduleTime") ? (String)configFieldsMap.get("skipShceduleTime") : oldPatchConfigCollObj.skipShceduleTime;
		// skipTillTime is computed only when skipCollection is 1 and skipCollTime is the string
		// "1". The date and time strings are joined with one space and parsed as yyyy-MM-dd
		// HH:mm:ss; the milliseconds are divided by 1000 into seconds, for example 5000 ms gives
		// 5.
		if((oldPatchConfigCollObj.skipCollection == 1) && (oldPatchConfigCollObj.skipCollTime != null) && oldPatchConfigCollObj.skipCollTime.equals("1")){
			String datetime = oldPatchConfigCollObj.skipScheduleDate + " " + oldPatchConfigCollObj.skipShceduleTime;
			long dattim = DateTime.dateInLong(datetime, "yyyy-MM-dd HH:mm:ss");
			oldPatchConfigCollObj.skipTillTime = (dattim / 1000);
		}
		collnObj.oldDeploymentSettingsObj = oldPatchConfigCollObj;
	}
	
	/**
	*Method to set the SingleConfiguration array
	*@param collnObj,configFieldsMap
	*@throws DCAPIException
	*@return array of SingleConfiguration object
	*/
	private SingleConfiguration[] setConfigCollectionArray(ConfigCollection collnObj , Map configFieldsMap) throws DCAPIException{
		SingleConfiguration[] collectionArray = null;
		try{
			configlog.log(Level.INFO, "Into Constructing Specific Configuration Object");
			// One SingleConfiguration is produced per configDetails entry, in list order. A null
			// list throws NullPointerException, which is wrapped into INTERNAL_ERROR.
			ArrayList configDetailsList = (ArrayList) configFieldsMap.get("configDetails");
			int listSize = configDetailsList.size();
			collectionArray = new SingleConfiguration[listSize];
			String configType = collnObj.configType;
			int platform = collnObj.platform;
			Long customerId = collnObj.customerId;
			int collectionType = collnObj.collectionType;
			String version = (String)configFieldsMap.get("mimeVersion");
			configlog.log(Level.INFO, "Config API Version and Collection Type :"+version + " & " + collectionType);
			// One Properties object is shared by every entry and handed to each Configuration's
			// setConfigProps, so configId and version reflect the entry being processed at the
			// time. Hashtable rejects null values, so a null configType, customerId or mimeVersion
			// fails here or at the version put and becomes INTERNAL_ERROR.
			Properties configProps = new Properties();
			configProps.put("configType", configType);
			configProps.put("platform", platform);
			configProps.put("customerId", customerId);
			configProps.put("clonedConfig",collnObj.clonedConfig);
			configProps.put("isTemplateClone", collnObj.isTemplateClone);
			// The login id comes from the current auth context and falls back to the loginID field
			// in the map. Role checks then run on that id, which may still be null when neither
			// source has one.
			Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			if(loginID == null && configFieldsMap.get("loginID")!=null){
				loginID = Long.parseLong(configFieldsMap.get("loginID").toString());
			}
			Boolean isPatchWrite = DMUserHandler.isUserInRole(loginID, "PatchMgmt_Write"); 
			Boolean isSDWrite = DMUserHandler.isUserInRole(loginID, "SWDeploy_Write");
			Boolean isConfigEpr = DMUserHandler.isUserInRole(loginID, "Config_Epr");
			Boolean isSecureUSBEpr = DMUserHandler.isUserInRole(loginID, "SecUSB_Epr");
			Boolean isPMP = CustomerInfoUtil.isPMP()|| CustomerInfoUtil.isVMPProduct();
			Boolean isVulWrite = DMUserHandler.isUserInRole(loginID, "VulnerabilityMgmt_Write");
			// A request flagged isSDP that has no login id gets patch and software-deployment
			// write rights for the role check below.
			if(configFieldsMap.get("isSDP") != null && Boolean.parseBoolean(configFieldsMap.get("isSDP").toString()) && loginID == null){
				isPatchWrite = true;
				isSDWrite = true;
			}
			// The system user always gets software-deployment write rights, whatever roles it
			// holds.
			if(loginID != null&& loginID.equals(DCCoreUserHandler.getLoginIdForUser("DC-SYSTEM-USER")) ){
				isSDWrite = true;
			}
			for (int i=0;i<configDetailsList.size();i++){
				SingleConfiguration singleConfigArray = new SingleConfiguration();
				LinkedHashMap configDetailsMap = (LinkedHashMap)configDetailsList.get(i);
				int configId = 0;
				// The local version carries the value set by an earlier entry of a type-2
				// collection, so a later entry without its own version key inherits the previous
				// entry's version instead of mimeVersion.
				configProps.put("version", version);
				singleConfigArray.version = version;
				Iterator it = configDetailsMap.entrySet().iterator();
				// Entry keys are handled in the LinkedHashMap's insertion order. configName, and
				// for type-2 collections order and version, must come before details; otherwise
				// the role check and setConfigProps see configId 0 or the previous entry's values.
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String mapKey = (String) entry.getKey();
					if(mapKey.equalsIgnoreCase("configName")){
						String configName =  (String)configDetailsMap.get(mapKey);
						configId = SYMConfigUtil.getConfigID(configName);
						singleConfigArray.configID = configId;
						configProps.put("configId", configId);
						configlog.log(Level.INFO, "----- Config ID & Config Name to be deployed :"+configName+"("+configId+") -----");
					}
					if(collectionType == 2){
						if(mapKey.equalsIgnoreCase("order")){
							Integer order = (Integer) configDetailsMap.get(mapKey) ;
							singleConfigArray.configOrder = order;
						}
						if(mapKey.equalsIgnoreCase("version")){
							version =  (String)configDetailsMap.get(mapKey);
							singleConfigArray.version = version;
							configProps.put("version", version);
						}
					}
					if(mapKey.equalsIgnoreCase("details")){
						ArrayList cfgDetailsList = (ArrayList)configDetailsMap.get(mapKey);
						// Role and edition are checked for the id resolved so far, just before the
						// details are turned into Configuration objects, so a refused config stops
						// the whole collection.
						validateRoleAndEdition(new Integer(configId), isPatchWrite, isSDWrite,isConfigEpr,isSecureUSBEpr,isPMP,isVulWrite);
						singleConfigArray.configArray = getSpecificConfigArray(configProps,cfgDetailsList);
					}
				}
			collectionArray[i] = singleConfigArray;
			}
		} 
		catch (DCAPIException e) {
			configlog.log(Level.SEVERE, "Exception while adding config collection ArrayObject...", e);
			throw e;
		}catch (Exception e) {
			configlog.log(Level.WARNING, "Exception while adding config collection ArrayObject...", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
		return collectionArray;
	}
	
	/**
	*Method to set the specific configuration properties
	*@param props,configDetailsList
	*@throws DCAPIException
	*@return array of Configuration object
	*/
	public Configuration[] getSpecificConfigArray(Properties props, ArrayList configDetailsList) throws DCAPIException {
		Configuration[] configArray = null;
		try {
			configArray = new Configuration[configDetailsList.size()];
			Configuration configObj = null;
			String version = (String)props.get("version");
			Integer configID = (Integer)props.get("configId");
			String configType = (String)props.get("configType");
			configlog.log(Level.INFO, "Into setting properties of specific configuration");
			// Id 102 is swapped for 132 only for Computer collections, so the same details are
			// built by DisplayComputerConfig there and by DisplayUserConfig for users. configType
			// is read only when the id is 102.
			if (configID == 102 && configType.equalsIgnoreCase("Computer")){
				configID = 132;
			}			
			for (int i = 0; i < configDetailsList.size(); i++) {
				// The class table is built lazily with this entry's version when it does not exist
				// yet.
				if(configClassPaths == null){
					constructConfigPathHash(version);
				}
				// A new instance is made per details entry, so each Configuration holds one entry.
				// An id missing from the table gives a null class name, and Class.forName(null)
				// throws NullPointerException, which becomes INTERNAL_ERROR. The class also needs
				// a public no-argument constructor.
				configObj = (Configuration)Class.forName((String)configClassPaths.get(configID)).newInstance();
				configObj.setConfigProps((LinkedHashMap) configDetailsList.get(i), props);
				configlog.log(Level.INFO, "Properties of specific configuration has been constructed");
				configArray[i] = configObj;
			}
		} 
		catch (DCAPIException e) {
			// DCAPIExceptions raised by setConfigProps keep their own code and message.
			throw e;
		}catch (Exception e) {
			configlog.log(Level.WARNING, "Exception while adding single configuration to DB...", e);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
		return configArray;
	}
	
	/**
	*Method to set the retry properties for Configuration
	*@param collnObj,configFieldsMap,configId
	*@return void
	*/
	public void setConfigRetryProperties(ConfigCollection collnObj , Map configFieldsMap ,int configId){
		// enableRetry is cast straight from the map, so it must be a Boolean or absent.
		collnObj.enableRetry = (Boolean)configFieldsMap.get("enableRetry");
		Row configParamsRow  = SingleConfigUtil.getInstance().getConfigParamsRow(configId);
		// Both minimum-retry flags stay false when no config params row exists for the id.
		Boolean enableRefreshMinRetry = false;
		Boolean enableLogonStartupMinRetry = false;
		if(configParamsRow!=null){
			enableRefreshMinRetry = (Boolean) configParamsRow.get("ENABLE_REFRESH_MIN_RETRY");
			enableLogonStartupMinRetry = (Boolean) configParamsRow.get("ENABLE_LOGON_STARTUP_MIN_RETRY");
		}
		collnObj.enableRefreshMinRetry = enableRefreshMinRetry;
		collnObj.enableLogonStartupMinRetry = enableLogonStartupMinRetry;
		// The three counts are required and parsed from their string form: "3" gives 3, while a
		// missing key throws NullPointerException and text throws NumberFormatException.
		collnObj.noOfRetries = Integer.parseInt(configFieldsMap.get("noOfRetries").toString());
		collnObj.refreshMinRetry = Integer.parseInt(configFieldsMap.get("refreshMinRetry").toString());
		collnObj.logonStartupMinRetry = Integer.parseInt(configFieldsMap.get("logonStartupMinRetry").toString());
		configlog.log(Level.INFO, "Retry properties of the configuration has been set");
	}
	
	/**
	*Method to get the array of ConfigDO objects which are ready to persist
	*@param collnObj,status
	*@throws DCAPIException
	*@return list of ConfigDO objects
	*/
	public List constructConfigurationDO(ConfigCollection collnObj , int status) throws DCAPIException{
		List configDOList =new ArrayList();
		try {
			SingleConfiguration[] specificConfigArray = collnObj.configurationArray;
			int arrayCount = specificConfigArray.length;
			configlog.log(Level.INFO, "Into constructing ConfigDO for the configs count : " + arrayCount);
			// Each result element is a two-item array of the filled DataObject and the entry's
			// position in configurationArray. That position, not the entry's configOrder field, is
			// what gets stored.
			for (int i=0;i<arrayCount;i++){

				SingleConfiguration configObj = specificConfigArray[i];
				DataObject configDO = null;
				int configId = configObj.configID;
				// The same 102 to 132 swap as in getSpecificConfigArray, so the class building the
				// DataObject matches the one that parsed the details.
				if (configId == 102 && collnObj.configType .equalsIgnoreCase("Computer")) {
					configId = 132;
				}
				int configOrder = i;
				String version = configObj.version;
				Configuration[] configArray = configObj.configArray;
				int configCount = configArray.length;
				Configuration cfGObj = null;
				// The count passed to getSingleConfigDataDO is normally the number of
				// Configuration objects, but for patch and misconfiguration ids it becomes the
				// number of selected ids.
				configCount = patchIDsCount(collnObj, configCount, configId);
				configlog.log(Level.INFO, "Going to construct ConfigDO for the config id : " + configId);
				configDO = getSingleConfigDataDO(collnObj, configCount, configId, status);
				if(configClassPaths == null){
					constructConfigPathHash(version);
				}
				// The config's class first builds the base DataObject, then adds its own rows
				// through getDataObject. Only the checked exceptions listed below are converted;
				// runtime exceptions such as a missing table entry propagate unchanged.
				cfGObj =(Configuration)Class.forName((String)configClassPaths.get(configId)).newInstance();
				configDO = cfGObj.getDataObject(configArray, configDO);
				Object[] configurationObj = new Object[2];
				configurationObj[0] = configDO;
				configurationObj[1] = configOrder;
				configDOList.add(configurationObj);
			}
		} catch (InstantiationException e) {
			configlog.log(Level.WARNING, "InstantiationException while constructing config DO...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		} catch (IllegalAccessException e) {
			configlog.log(Level.WARNING, "IllegalAccessException while constructing config DO...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		} catch (ClassNotFoundException e) {
			configlog.log(Level.WARNING, "ClassNotFoundException while constructing config DO...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		} catch (DataAccessException e) {
			configlog.log(Level.WARNING, "DataAccessException while constructing config DO...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		} catch (SyMException e) {
			configlog.log(Level.WARNING, "SyMException while constructing config DO...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
		return configDOList;
		
	}
	
	/**
	*Method to get the count of the patch ids selected
	*@param collnObj,configCount,configId
	*@return configCount
	*/
	public int patchIDsCount(ConfigCollection collnObj, int configCount, int configId) {
		// The ids are always read from the first SingleConfiguration's first Configuration,
		// whichever entry is being counted. Example: one PatchConfig holding 3 patch ids yields 3
		// even though configArray has length 1. The cast fails if that object is not a PatchConfig
		// or MCConfig.
		if (configId == 151 || configId == 401 || configId == 800 || configId == 153) {

			PatchConfig patchConfigDO = (PatchConfig) collnObj.configurationArray[0].configArray[0];
			ArrayList patchList = patchConfigDO.patchIDs;
			configCount = patchList.size();
		}else if (configId == 1000 || configId == 3001){
			MCConfig mcConfig = (MCConfig) collnObj.configurationArray[0].configArray[0];
			ArrayList mcList = mcConfig.misconfigIDs;
			configCount = mcList.size();
		}
		return configCount;
	}	
	
	/**
	*Method to get the config details of the collectionID
	*@param returnHash,collectionID,configMap
	*@throws DCAPIException
	*@return returnHash filled with the config details
	*/
	public Hashtable getSingleConfigDetails(Hashtable returnHash,Long collectionID, Hashtable configMap) throws DCAPIException{
		SingleConfigUtil.getInstance();
		try {
			ArrayList configDetailsArray = new ArrayList();
			ArrayList allCfgDetailsArray = new ArrayList();
			String config_Type = "User";
			// returnHash must already hold collectionType as an Integer, and configMap must hold
			// mimeVersion for the lazy class table.
			int collectionType = (Integer)returnHash.get("collectionType");		
			String configName = "";
			// Each saved DataObject is turned back into the request shape: configName, details
			// and, for type-2 collections, version.
			List configDOs = SingleConfigUtil.getConfigurations(collectionID);
			configlog.log(Level.INFO, "Getting the Config details for the collectionID : "+collectionID);
			for(int i = 0;i<configDOs.size();i++){
				DataObject configDO = (DataObject)configDOs.get(i);
				Row configDataRow = configDO.getRow("ConfigData");
				Integer configID = (Integer) configDataRow.get("CONFIG_ID");
				configMap.put("configId",configID);
				int configType = (Integer)configDataRow.get("CONFIG_TYPE");
				// config_Type starts as User and becomes Computer at the first ConfigData row of
				// type 1; it is never set back, and the last DataObject's replication-window
				// status wins.
				if(configType==1){
					config_Type = "Computer";
				}
				returnHash.put("configType", config_Type);
				boolean isRWapplicable = ConfigUtil.getRWApplicableStatus(configID);
				returnHash.put("is_repwindow_enabled", isRWapplicable);
				String version = (String)configMap.get("mimeVersion");
				Configuration cfGObj = null;
				LinkedHashMap allCfgDetailsHash = new LinkedHashMap();
				if(configClassPaths == null){
					constructConfigPathHash(version);
				}
				cfGObj = (Configuration)Class.forName((String)configClassPaths.get(configID)).newInstance();
				// For configs that keep each added item under its own config data id, every
				// DataObject's first detail is gathered into one list and the outer index jumps to
				// the last DataObject, so the outer loop ends after this pass.
				if(isConfigWithDiffCfgDataIdForAddMore(configID)){
					for(int j = 0;j<configDOs.size(); j++){
						ArrayList detailsArray = cfGObj.populateConfigDetails((DataObject)configDOs.get(j));
						configDetailsArray.add(detailsArray.get(0));
						i = j;
					}
				}
				else{
					configDetailsArray = cfGObj.populateConfigDetails((DataObject)configDOs.get(i));
				}
				configName = getConfigNameForConfigDetails(configID);
					allCfgDetailsHash.put("configName", configName);
				// Patch install or uninstall names wrap the list as a single patchIDs object and
				// add the collection's deadline settings; misconfiguration fixes wrap it as
				// misconfigIDs. This matches the shape that constructCollnObject reads back.
				if(configName.equalsIgnoreCase("PATCH_UNINSTALL") || configName.equalsIgnoreCase("PATCH_INSTALL") || configName.equalsIgnoreCase("MAC_PATCH_INSTALL") || configName.equalsIgnoreCase("LINUX_PATCH_INSTALL")){
					LinkedHashMap patchIds = new LinkedHashMap();
					ArrayList patchIdsList = new ArrayList();
					patchIds.put("patchIDs", configDetailsArray);
					patchIdsList.add(patchIds);
					allCfgDetailsHash.put("details", patchIdsList);
					allCfgDetailsHash.put("deadlineSettings", DeploymentUtils.getInstance().getConfigDeadlineDetails(collectionID));
				}
				else if(configName.equalsIgnoreCase("MISCONFIG_FIX") || configName.equalsIgnoreCase("LINUX_MISCONFIG_FIX")){
					LinkedHashMap mcIds = new LinkedHashMap();
					ArrayList mcIdsList = new ArrayList();
					mcIds.put("misconfigIDs", configDetailsArray);
					mcIdsList.add(mcIds);
					allCfgDetailsHash.put("details", mcIdsList);
				}
				else {
					allCfgDetailsHash.put("details", configDetailsArray);
				}
				if(collectionType == 2){
					allCfgDetailsHash.put("version", version);
				}
				allCfgDetailsArray.add(allCfgDetailsHash);
			}
		returnHash.put("configDetails", allCfgDetailsArray);
		// Only the name of the last processed config is left in configMap.
		configMap.put("configName", configName);
		}
		catch(DataAccessException ex){
			configlog.log(Level.WARNING, "DataAccessException while populating form data during configuration modification...", ex);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		} catch (InstantiationException e) {
			configlog.log(Level.WARNING, "InstantiationException while populating form data during configuration modification...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		} catch (IllegalAccessException e) {
			configlog.log(Level.WARNING, "IllegalAccessException while populating form data during configuration modification...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		} catch (ClassNotFoundException e) {
			configlog.log(Level.WARNING, "ClassNotFoundException while populating form data during configuration modification...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		} catch (SyMException e) {
			configlog.log(Level.WARNING, "SyMException while populating form data during configuration modification...", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
       	return returnHash;
	}
	
	/**
	*Method to initiate deployNow if target count is in the range
	*@param collectionId
	*@throws DCAPIException
	*@return flag and msg in success status
	*/
	@Override
	public Hashtable initiateDeployNowIfTargetCountIsLess(Long collectionId) throws DCAPIException{
		Hashtable deployNowStatus = new Hashtable();
		
		try {
			ArrayList resList = new ArrayList();
			Criteria collCrit = new Criteria(Column.getColumn("CollnToResources", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);//No I18N
			// The count of resources attached to the collection is compared with the allowed total
			// for immediate deployment, read from the cached apply-now parameters.
			int resourceCont =  (int) DBUtil.getRecordCount("CollnToResources", "RESOURCE_ID", collCrit);//No I18N
			int totalCompCount = 0;
			totalCompCount = getTotalComputerCount(collectionId);
			// A collection already started on demand returns deployed at once, without writing
			// extension details or starting another task.
			Boolean isOndemandInitiated =  ConfigurationUtil.isCollectionOnDemand(collectionId);
			if(isOndemandInitiated){
				configActionlog.log(Level.INFO, "On demand task initiated more than one time for collection id : " + collectionId);
				deployNowStatus.put("deployNowStatus", "deployed");
				return deployNowStatus;
			}
			Long fileSize = new ConfigTrashService().getFileSize(collectionId);
			// Extension details are written before the branch, with the immediate flag true, the
			// resource count and the stored package size, so they are recorded even when
			// deployment is deferred.
			ConfigurationUtil.addConfigExtnDetails(collectionId,-1L,-1,true,resourceCont,fileSize);
			// Example: 40 attached resources with an allowed total of 50 start the task at once;
			// 80 return yetToDeploy with a target list fetched using the allowed count and the
			// total itself, so the caller can narrow the targets.
			if(resourceCont <= totalCompCount){
				configActionlog.log(Level.INFO, "On demand task initiated for collection id : " + collectionId);
				DataObject dobj = getTargetCompListDataObject(collectionId, 1, totalCompCount, "");
				if(!dobj.isEmpty() && dobj.containsTable("Resource")){
					Iterator iterator = dobj.getRows("Resource");
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						// Resource ids are collected only from the Resource table of the fetched
						// target list, so an empty list starts the task with no resources.
						long resID = (Long)row.get("RESOURCE_ID");
						resList.add(resID);
					}
				}
				ConfigHandler confHandler = new ConfigHandler();
				confHandler.initiateOnDemandTask(collectionId,resList);
				deployNowStatus.put("deployNowStatus", "deployed");
			}else{
				deployNowStatus.put("deployNowStatus", "yetToDeploy");
				deployNowStatus.put("resourceList", getTargetComputerList(collectionId, 1, totalCompCount, ""));
				deployNowStatus.put("totalAllowedCount", totalCompCount);
			}
		} catch (Exception ex) {
			configActionlog.log(Level.SEVERE, "Exception while checking target count for deploy immediately action...", ex);
			// Any failure, including a null target DataObject, is logged and reported as
			// CONFIG_INTERNAL_ERROR.
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,"dc.mdm.db.agent.location.error_msg.internal_error");
		}
		return deployNowStatus;
	}
	
	/**
	*Method to get the Total computer count of the collection existing in DB
	*@param collectionID
	*@return totalCount
	*/
	public int getTotalComputerCount(Long collectionID) {
		int totalCount = 0;
		int configIDVal = ConfigHandler.getInstance().getConfigDataID(collectionID);
		HashMap applyNowParams =null;
		Hashtable paramHash = null;
		// The parameters are read from the cache and, if absent, loaded once and read again. If
		// loading still leaves them absent, the get below throws NullPointerException.
		applyNowParams = (HashMap) ApiFactory.getCacheAccessAPI().getCache("APPLY_NOW_CONFIG_PRAMAS", 2);
		if(applyNowParams == null){
			ConfigHandler.getInstance().setApplyNowConfigParams();
			applyNowParams = (HashMap) ApiFactory.getCacheAccessAPI().getCache("APPLY_NOW_CONFIG_PRAMAS", 2);		
		}
		// Patch and software-deployment ids 151, 153, 401, 124, 451 and 800 use the patch limit;
		// every other id, including 803, uses the general configuration limit.
		if (configIDVal==151 ||
				configIDVal==153 || configIDVal==401  || configIDVal==124
				|| configIDVal == 451 || configIDVal == 800) {
			paramHash = (Hashtable)applyNowParams.get("ApplyNowPatchConfig");
			totalCount = (int)paramHash.get("TOTAL_COMPUTER");
		} else {
			paramHash = (Hashtable)applyNowParams.get("ApplyNowConfig");
			totalCount = (int)paramHash.get("TOTAL_COMPUTER");
		}
		return totalCount;
	}
	
	/**
	*Method to check the Disk Space availability for Package File
	*@param configFieldsMap , collectionID
	*@throws DCAPIException
	*@return true or false based on space availability
	*/
	@Override
	public boolean checkStorageAvailable(Map configFieldsMap, Long collectionID) throws DCAPIException{
    	try {
    		// Any stored file size for an existing collection is reset to 0 before recalculating;
    		// a failed reset is only logged and the calculation still runs.
    		if(collectionID != null) {
    			FileAccess.modifyDbUpdate("CollectionExtn", "FILE_SIZE", "COLLECTION_ID", collectionID, 0L);
    		}
    	}
    	catch(DataAccessException e) {
    		configlog.log(Level.WARNING, "Exception occured while updation in the query", e);
    	}
		Long totalPackageSize = 0l;
		try {
			// A null or empty configDetails list gives a total of 0, which is still stored and
			// checked against storage.
			ArrayList configDetailsList = (ArrayList) configFieldsMap.get("configDetails");
			if(configDetailsList !=null && !configDetailsList.isEmpty()) {
				for (int i = 0; i < configDetailsList.size(); i++) {
        			LinkedHashMap configDetailsMap = (LinkedHashMap) configDetailsList.get(i);
					// The first entry without a details key stores 0 and returns false
					// immediately, without asking the storage API.
					if(!configDetailsMap.containsKey("details")) {
						configlog.log(Level.SEVERE, "details are empty in Configuration details", configDetailsMap.isEmpty());
						configFieldsMap.put("ConfigPackageSize", 0L);
						return false;
					}
					ArrayList cfgDetailsList = (ArrayList)configDetailsMap.get("details");
					String configName= String.valueOf(configDetailsMap.get("configName"));
						// Sizes from every entry add up, for example 100 and 250 bytes give 350.
						totalPackageSize = totalPackageSize + fileSize(configName,cfgDetailsList);
				}
			}
			// The total is stored in the caller's map under ConfigPackageSize, where the persist
			// methods read it later.
			configFieldsMap.put("ConfigPackageSize", totalPackageSize);
		}
		catch(NullPointerException e) {
    		configlog.log(Level.SEVERE, "The file not found in the configuration that provided", e);
    		throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_SERVER_ERROR ,"Failed to create the Config package");
    		}
		catch(Exception e) {
			configlog.log(Level.SEVERE, "Exception in Configuration Storage calculation",e);
			throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INTERNAL_SERVER_ERROR ,"Failed to create the Config package");
		}
		// The final answer comes from the storage API, checking the summed size against the
		// Configurations area.
		return ApiFactoryProvider.getStorageAPI().isSpaceAvailable(totalPackageSize,"Configurations");
	}
	
	/**
	*Method to calculate the File size of the File path
	*@param ConfigName , details
	*@throws APIException, DataAccessException
	*@return totalSize
	*/
	public Long fileSize(String ConfigName , ArrayList details)
			throws APIException, DataAccessException {

		Long totalSize = 0L;
		// Null details or a config name not listed below give 0; String.valueOf on a missing name
		// yields "null", which reaches the default branch.
		if (details != null) {
			switch (ConfigName) {
			case "CUSTOM_SCRIPT":
			case "CUSTOMSCRIPT_OSX":
			case "CUSTOMSCRIPT_LINUX":
				totalSize = filePath2(details, "dependencyFiles");
				break;

			case "INSTALL_CERTIFICATE":
				totalSize = totalSize + filePath1(details, "certificateFile");
				break;

			// Both the wallpaper and the screensaver file of every details entry are counted when
			// their maps are non-empty.
			case "DISPLAY":
				for (int i = 0; i < details.size(); i++) {
					LinkedHashMap configdetails = (LinkedHashMap) details.get(i);
					LinkedHashMap wallpaperFile = (LinkedHashMap) configdetails.get("wallpaperFile");
					LinkedHashMap screensaverFile = (LinkedHashMap) configdetails.get("screensaverFile");
					if (wallpaperFile != null && !wallpaperFile.isEmpty()) {
						Long fileID = Long.valueOf(wallpaperFile.get("fileID").toString());
						if (fileID != null) {
							String filePath = FileAccess.getFilePath(fileID);
							if (filePath != null && !filePath.isEmpty()) {
								totalSize = totalSize + ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
							}
						}
					}
					if (screensaverFile != null && !screensaverFile.isEmpty()) {
						Long fileID = Long.valueOf(screensaverFile.get("fileID").toString());
						if (fileID != null) {
							String filePath = FileAccess.getFilePath(fileID);
							if (filePath != null && !filePath.isEmpty()) {
								totalSize = totalSize + ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
							}
						}
					}
				}
				break;

			case "FONT":
			case "FONTS_OSX":
				totalSize = filePath1(details, "fontFile");
				break;

			// Each details entry may carry several Wi-Fi profiles, and every profile's profileFile
			// is counted.
			case "WIRELESS":
				for (int i = 0; i < details.size(); i++) {
					LinkedHashMap configdetails = (LinkedHashMap) details.get(i);
					ArrayList wifiProfiles = (ArrayList) configdetails.get("wifiProfiles");
					if (wifiProfiles != null && !wifiProfiles.isEmpty()) {
						for (int j = 0; j < wifiProfiles.size(); j++) {
							LinkedHashMap wifiFiles = (LinkedHashMap) wifiProfiles.get(j);
							LinkedHashMap profileFile = (LinkedHashMap) wifiFiles.get("profileFile");
							if (profileFile != null && !profileFile.isEmpty()) {
								Long fileID = Long.valueOf(profileFile.get("fileID").toString());
								if (fileID != null) {
									String filePath = FileAccess.getFilePath(fileID);
									if (filePath != null && !filePath.isEmpty()) {
										totalSize = totalSize + ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
									}
								}
							}
						}
					}
				}
				break;

			case "SHORTCUT":
			case "WEBCLIPS_OSX":
				totalSize = filePath1(details, "iconFile");
				break;

			// An entry's filesToCopy list is used when it is non-empty; otherwise its single
			// zipFileToCopy map is counted instead, so one entry never counts both.
			case "FILE_FOLDER":
			case "FILE_FOLDER_OSX":
				for (int i = 0; i < details.size(); i++) {
					LinkedHashMap configdetails = (LinkedHashMap) details.get(i);
					ArrayList filesToCopy = (ArrayList) configdetails.get("filesToCopy");
					if (filesToCopy != null && !filesToCopy.isEmpty()) {
						for (int j = 0; j < filesToCopy.size(); j++) {
							LinkedHashMap files = (LinkedHashMap) filesToCopy.get(j);
							if (files != null && !files.isEmpty()) {
								Long fileID = Long.valueOf(files.get("fileID").toString());
								if (fileID != null) {
									String filePath = FileAccess.getFilePath(fileID);
									if (filePath != null && !filePath.isEmpty()) {
										totalSize = totalSize + ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
									}
								}
							}
						}
					} else {
						LinkedHashMap zipFileToCopy = (LinkedHashMap) configdetails.get("zipFileToCopy");
						if (zipFileToCopy != null && !zipFileToCopy.isEmpty()) {
							Long fileID = Long.valueOf(zipFileToCopy.get("fileID").toString());
							if (fileID != null) {
								String filePath = FileAccess.getFilePath(fileID);
								if (filePath != null && !filePath.isEmpty()) {
									totalSize = totalSize + ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
								}
							}
						}
					}
				}
				break;

			case "CUSTOM_REGISTRY":
				totalSize = filePath2(details, "registryFiles");
				break;

			case "IP_PRINTER":
				totalSize = filePath1(details, "driverFile");
				break;
			// Every case that is not listed here adds nothing to the total.
			case "APPLICATION_LAUNCHER":
				totalSize = filePath1(details, "application");
				break;
			default:
				break;
			}
		}
		return totalSize;
	}

	/**
	 * For Specific json array config Files
	 */
	public Long filePath1(ArrayList details, String fileName) throws DataAccessException {

		// Counts one file map stored under fileName in each details entry. An empty or missing map
		// adds nothing, as does a fileID whose resolved path is null or empty. A map without a
		// fileID key throws NullPointerException.
		Long fileSize = 0l;
		for (int i = 0; i < details.size(); i++) {
			LinkedHashMap configdetails = (LinkedHashMap) details.get(i);
			LinkedHashMap fileDetails = (LinkedHashMap) configdetails.get(fileName);
			if (fileDetails != null && !fileDetails.isEmpty()) {
				Long fileID = Long.valueOf(fileDetails.get("fileID").toString());
				if (fileID != null) {
					String filePath = FileAccess.getFilePath(fileID);
					if (filePath != null && !filePath.isEmpty()) {
						fileSize = fileSize + ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
					}
				}
			}
		}
		return fileSize;
	}

	/**
	 * For Specific json array config of dependency Files
	 */
	public Long filePath2(ArrayList details, String fileName) throws DataAccessException {

		// Counts every file map in the list stored under fileName in each details entry. Empty
		// maps and unresolvable paths add nothing. For example, two files of 10 and 30 bytes in
		// one entry give 40.
		Long fileSize = 0l;
		for (int i = 0; i < details.size(); i++) {
			LinkedHashMap configdetails = (LinkedHashMap) details.get(i);
			ArrayList dependencyFiles = (ArrayList) configdetails.get(fileName);
			if (dependencyFiles != null && !dependencyFiles.isEmpty()) {
				for (int j = 0; j < dependencyFiles.size(); j++) {
					LinkedHashMap filedetails = (LinkedHashMap) dependencyFiles.get(j);
					if (filedetails != null && !filedetails.isEmpty()) {
						Long fileID = Long.valueOf(filedetails.get("fileID").toString());
						if (fileID != null) {
							String filePath = FileAccess.getFilePath(fileID);
							if (filePath != null && !filePath.isEmpty()) {
								fileSize = fileSize + ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);
							}
						}
					}
				}
			}
		}
		return fileSize;
	}
}
