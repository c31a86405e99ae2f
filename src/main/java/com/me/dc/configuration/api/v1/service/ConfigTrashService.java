/*
 * Runs the trash lifecycle of configuration collections: moving collections into trash, restoring
 * one, deleting chosen ones for good, emptying the trash per module, counting trashed collections
 * and choosing the warning shown before deletion. moveToTrash and deleteFromTrash first pass the
 * requested IDs through getApplicableCollnIdsFromAddOnConfigs, which keeps only the collections
 * the user may act on and throws when none remain; moveToTrash then hands the filtered list to
 * moveConfigToTrash. Restore and move refresh the ConfigTypeSummary and ResToCfgSummary tables
 * through ConfigUtil. Restore, move and empty each recheck the shared IS_TRASH_LIMIT_EXCEEDED
 * cache entry and write a security one-line log record from a finally block. emptyTrash and
 * deleteFromTrash report errors as a "failure" status, while the other public methods rethrow
 * failures as DCAPIException.
 */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.CollectionUtilCore;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.swpackage.SWPackageHandler;
import com.adventnet.sym.server.swpackage.util.SWPackageUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;

public class ConfigTrashService {

	static Logger logger = Logger.getLogger("ConfigLogger");
	/**
	 * Shared helper that performs the permanent delete for deleteFromTrash.
	 */
	SingleConfigUtil cfgUtil = SingleConfigUtil.getInstance();
	private static String sourceClass = ConfigService.class.getName();

	/**
	 * Restores one trashed collection and returns a table whose "status" entry holds either a
	 * localized success message or, for a null ID, a plain notice. Restoring goes through
	 * ConfigRequestHandler, then summary tables, event log, expiry processing and the trash-limit
	 * cache are updated in that order.
	 */
	public Hashtable restoreCollectionFromTrash(Long collectionId, DCUser dcUser, Long customerId)
			throws DCAPIException {
		SWPackageHandler packageHandler = new SWPackageHandler();
		Hashtable returnHash = new Hashtable();
		String responseString = "";
		// Filled step by step so that the finally block logs whatever was known when the method
		// ended. COLLECTION_ID and CUSTOMER_ID go in first, the name only after the request
		// succeeds, and REMARKS holds either Success or the exception message.
		JSONObject oneLineLogData = new JSONObject();
		try {
			oneLineLogData.put("COLLECTION_ID", collectionId);
			oneLineLogData.put("CUSTOMER_ID", customerId);
			logger.log(Level.INFO, "##### Restore action invoked for collectionId ->" + collectionId);
			// A null ID returns early without an exception; the finally block still writes a log
			// record, with no REMARKS entry.
			if (collectionId == null) {
				returnHash.put("status", "User input is Empty");
				return returnHash;
			} else {
				// Only for config IDs 451, 124 and 803 are the archived packages restored through
				// SWPackageHandler, and this happens before the collection itself is restored;
				// every other config ID skips this step.
				int cfgId = CollectionUtilCore.getConfigIdForCollectionId(collectionId);
				if (cfgId == 451 || cfgId == 124 || cfgId == 803) {
					packageHandler.restoreArchivedPackagesFromTrashCfg(collectionId,dcUser);
				}
				Properties collProps = new Properties();
				collProps.put("collectionId", collectionId);
				collProps.put("userID", dcUser.getUserID());
				// Request code 10 performs the restore. The returned Properties replace collProps
				// and must carry collectionName and collectionDO, both read below; if collectionDO
				// is absent the dereference below throws and the caller gets
				// CONFIG_INTERNAL_ERROR.
				collProps = new ConfigRequestHandler().handleRequest(10, collProps);
				String collnName = collProps.getProperty("collectionName");
				oneLineLogData.put("CONFIGURATION_NAME", collnName);
				// The name is HTML-encoded before it is placed into the returned status text, so
				// markup in a collection name is not passed through as markup.
				responseString = I18N.getMsg("dc.conf.conf_util.restored",
						new Object[] { DMIAMEncoder.encodeHTML(collnName) });
				logger.log(Level.INFO,
						"Updating ConfigTypeSummary and ResToCfgSummary tables after restoring from Trash."
								+ collectionId);
				// The summary update methods take a list, so the single ID is wrapped in one.
				List collIDs = new ArrayList();
				collIDs.add(collectionId);
				ConfigUtil.updateConfigTypeSummaryForTrash(collIDs);
				ConfigUtil.updateResToConfigSummaryForTrash(collIDs);
				logger.log(Level.INFO, "Updated ConfigTypeSummary and ResToCfgSummary tables.");
				String loginName = dcUser.getName();
				CollectionUtil.showOrHideAutoTrashAlertMsg(customerId);
				int configId = CollectionUtil.getConfigIdForCollectionId(collectionId);
				DataObject collectionDO = (DataObject) collProps.get("collectionDO");
				// The flag is read through toString and compared ignoring case, so both a Boolean
				// and a string value work. For a non-single-config collection the event text is
				// "Collection@@@<name>"; for a single-config one the configuration's LABEL
				// replaces "Collection", e.g. "<label>@@@<name>".
				String isSingleConfig = collectionDO.getFirstValue("Collection", "IS_SINGLE_CONFIG").toString();
				String configName = "Collection";
				if (isSingleConfig.equalsIgnoreCase("true")) {
					Properties configProp = ConfigUtil.getConfigurationParams(configId);
					configName = (String) configProp.get("LABEL");
				}
				DCEventLogUtil.getInstance().addEvent(125, loginName, null, "dc.conf.conf_util.restored_action_log",
						(configName + "@@@" + collnName), false, customerId);
				logger.log(Level.INFO, collnName + " Restored by " + loginName + " ID:" + loginName);
				// Expired-collection processing runs after every successful restore, before the
				// limit check.
				ConfigHandler.getInstance().processForExpiredCollections();
				// The cached flag is recounted only when it is missing or true; a cached false is
				// kept without recounting. The new value is written back to the same cache entry.
				Boolean isTrashLimitExceeded = (Boolean)ApiFactory.getCacheAccessAPI().getCache("IS_TRASH_LIMIT_EXCEEDED", 2);
				if (isTrashLimitExceeded==null || isTrashLimitExceeded) {
					isTrashLimitExceeded = CollectionUtil.isTrashLimitExceeded(customerId);
					ApiFactory.getCacheAccessAPI().putCache("IS_TRASH_LIMIT_EXCEEDED",isTrashLimitExceeded, 2);
				}
				logger.log(Level.INFO, collnName + "#### Restored Successfully.");
				returnHash.put("status", responseString);
				oneLineLogData.put("REMARKS", "Success");
				return returnHash;
			}
		} catch (Exception ex) {
			// The exception message is recorded before rethrowing so that the finally block logs
			// the cause, while the caller only receives the generic CONFIG_INTERNAL_ERROR.
			oneLineLogData.put("REMARKS", "Failed due to : "+ex.getMessage());
			logger.log(Level.WARNING, "Caught exception while adding firewall entry", ex);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		} finally {
			SecurityOneLineLogger.log("Configuration", "Restore_From_Trash", oneLineLogData, Level.INFO);
		}
	}

	/**
	 * Marks trashed config collections of a customer as permanently deleted, choosing which config
	 * IDs qualify from the module name. Any exception inside the try is caught, logged and
	 * returned as status "failure"; success returns status "success".
	 */
	public Hashtable emptyTrash(DCUser dcUser, Long customerId,String module) throws DCAPIException {
		Hashtable returnHash = new Hashtable();
		JSONObject oneLineLogData = new JSONObject();
		try {
			oneLineLogData.put("CUSTOMER_ID", customerId);
			String loginName = dcUser.getName();
			logger.log(Level.INFO, "###### " + loginName + " invoked the empty trash.");
			// Base condition used by every module: the customer's collections that are config
			// collections. A null module throws at the name comparison below and ends as status
			// "failure".
			Criteria criteria = new Criteria(
					Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerId,
					0);
			criteria = criteria.and(new Criteria(
					Column.getColumn("Collection", "IS_CONFIG_COLLECTION"),
					Boolean.TRUE, 0));
			// The patch module covers the fixed patch ID list together with MC_CONFIGS, and under
			// PMP also config ID 110.
			if (module.equalsIgnoreCase("patch")) {
				int[] patchConfigs = {151, 152, 401, 153, 800};
				Criteria patchCriteria = new Criteria(
				        Column.getColumn("ConfigData", "CONFIG_ID"), patchConfigs, 8);
				Criteria vulCriteria = new Criteria(
				Column.getColumn("ConfigData", "CONFIG_ID"),
				CollectionUtil.MC_CONFIGS.toArray(), 8); 
				Criteria pmpCriteria = null;
				patchCriteria = patchCriteria.or(vulCriteria);
				if(CustomerInfoUtil.isPMP()) {
					pmpCriteria = new Criteria(
					Column.getColumn("ConfigData", "CONFIG_ID"), 
					Integer.valueOf(110), 0);
					patchCriteria=patchCriteria.or(vulCriteria).or(pmpCriteria);
				}			          		
				criteria = criteria.and(patchCriteria);	
			} else if (module.equalsIgnoreCase("swDeployment")) {
				Criteria sdCriteria = new Criteria(
				        Column.getColumn("ConfigData", "CONFIG_ID"), CollectionUtil.SD_CONFIGS.toArray(),
				        8);
				criteria = criteria.and(sdCriteria);
			}
			// A separate if rather than an else-if, tested after the two branches above. The
			// configuration module covers the patch list, SD_CONFIGS and COLLECTION_CONFIGS
			// together; under PMP an extra condition on config ID 110 is ANDed onto the whole
			// criteria.
			if(module.equalsIgnoreCase("configuration")) {
				int[] patchConfigs = {151, 152, 401, 153, 800};
				Criteria patchCriteria = new Criteria(
				        Column.getColumn("ConfigData", "CONFIG_ID"), patchConfigs, 8);
				Criteria sdCriteria = new Criteria(
				        Column.getColumn("ConfigData", "CONFIG_ID"), CollectionUtil.SD_CONFIGS.toArray(),
				        8);
				Criteria conCriteria = new Criteria(
				        Column.getColumn("ConfigData", "CONFIG_ID"), CollectionUtil.COLLECTION_CONFIGS.toArray(),
				        8);
				criteria = criteria.and(patchCriteria.or(sdCriteria).or(conCriteria));
				Criteria pmpCriteria = null;
				if(CustomerInfoUtil.isPMP()) {
					pmpCriteria=new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(110), 1);
					criteria = criteria.and(pmpCriteria);
					}
			}
			// A module name matching none of "patch", "swDeployment" or "configuration" leaves
			// only the base condition, so every config collection of the customer is marked.
			CollectionUtil.markAsPermanentlyDeleted(criteria);
			// The trash-delete message for this customer is hidden once the delete has gone
			// through, and an event is logged under the caller's login name.
			MessageProvider.getInstance().hideMessage("TRASH_DELETE_MSG", customerId);
			logger.log(Level.INFO, "Trash has been emptied successfully.");
			DCEventLogUtil.getInstance().addEvent(125, loginName, null, "dc.config.conf_util.empty_trash", loginName,
					false, customerId);
			returnHash.put("status", "success");
			Boolean isTrashLimitExceeded = (Boolean)ApiFactory.getCacheAccessAPI().getCache("IS_TRASH_LIMIT_EXCEEDED", 2);
			// After the trash is emptied the limit flag is recounted, and only when it is missing
			// or true.
			if (isTrashLimitExceeded==null || isTrashLimitExceeded) {
				ApiFactory.getCacheAccessAPI().putCache("IS_TRASH_LIMIT_EXCEEDED",CollectionUtil.isTrashLimitExceeded(customerId) , 2);
			}
			oneLineLogData.put("REMARKS", "Success");
		} catch (Exception e) {
			oneLineLogData.put("REMARKS", "Failed due to : "+e.getMessage());
			logger.log(Level.WARNING, "Exception while cleanup trash...", e);
			returnHash.put("status", "failure");
		} finally {
			SecurityOneLineLogger.log("Configuration", "Empty_Trash", oneLineLogData, Level.INFO);
		}
		return returnHash;
	}

	/**
	 * Permanently deletes the collections listed under "collectionIds" after filtering them to
	 * those the user may act on. The status is the text returned by deleteConfigFromTrash, a
	 * notice when the key is missing, or "failure" when anything throws, including when the filter
	 * leaves no IDs.
	 */
	public Hashtable deleteFromTrash(Map collectionIdMap, DCUser dcUser, Long customerID) {

		Hashtable returnHash = new Hashtable();
		String message = "success";
		try {
			logger.log(Level.INFO, "###### Delete from trash invoked for Colln Ids: "+collectionIdMap);
			if (collectionIdMap.containsKey("collectionIds")) {
				List listOfCollnIdToDelete = (List) collectionIdMap.get("collectionIds");
				// The filter throws DCAPIException when no ID remains, so deleteConfigFromTrash is
				// only called with a non-empty list.
				listOfCollnIdToDelete = getApplicableCollnIdsFromAddOnConfigs(listOfCollnIdToDelete, dcUser);
				message = cfgUtil.deleteConfigFromTrash(listOfCollnIdToDelete, dcUser, customerID);
			} else {
				message = "Template IDs not provided to delete";
			}
			returnHash.put("status", message);
		} catch (Exception exp) {
			logger.log(Level.WARNING, "Exception while removing collection from trash...", exp);
			returnHash.put("status", "failure");
		}
		return returnHash;
	}

	/**
	 * Filters the IDs under "collectionIds" and moves the remaining ones to trash through
	 * moveConfigToTrash. That method's table, including its "collectionName" list, becomes the
	 * result. A missing key yields a table holding only the notice as status. Any exception is
	 * rethrown as CONFIG_INTERNAL_ERROR.
	 */
	public Hashtable moveToTrash(Map collectionIdMap, DCUser dcUser, Long customerID) throws DCAPIException {
		Hashtable returnHash = new Hashtable();
		String message = "success";
		try {
			if (collectionIdMap.containsKey("collectionIds")) {
				List listOfCollnIdToDelete = (List) collectionIdMap.get("collectionIds");
				listOfCollnIdToDelete = getApplicableCollnIdsFromAddOnConfigs(listOfCollnIdToDelete, dcUser);
				returnHash = moveConfigToTrash(listOfCollnIdToDelete,dcUser,customerID);
			} else {
				message = "Collection IDs are not provided to Trash it";
			}
			returnHash.put("status", message);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Caught exception while move to trash.", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
		return returnHash;
	}
	
	/**
	 * Moves the given collections to trash and returns their names under "collectionName" and
	 * "success" under "status". Any failure is logged, recorded in the one-line log and rethrown
	 * as CONFIG_INTERNAL_ERROR.
	 */
	public Hashtable moveConfigToTrash(List collnIdList, DCUser dcUser, Long customerID) throws DCAPIException {
		Hashtable returnHash = new Hashtable();
		HashMap collectionDetailsMap = new HashMap();
		JSONObject oneLineLogData = new JSONObject();
		String trashOpn = "success";
		try {
			oneLineLogData.put("CUSTOMER_ID", customerID);
			int count = collnIdList.size();
			ArrayList<Long> collnIds = new ArrayList<Long>(count);
			for (int tempId = 0; tempId < count; tempId++) {
				// Each entry is parsed from its toString form, so Long, Integer or numeric string
				// IDs are all accepted; a non-numeric entry throws and ends as
				// CONFIG_INTERNAL_ERROR.
				Long collnID = Long.parseLong(collnIdList.get(tempId).toString());
				// Pre and post collections are dropped without notice, so the request, the name
				// list and the summary updates only see the remaining IDs.
				if (!SWPackageUtil.getInstance().isPrePostCollection(collnID)) {
					collnIds.add(collnID);
				} // Skipping Pre and Post collection from Deleting.
			}
			Properties props = new Properties();
			props.put("collectionIds", collnIds);
			props.put("userID", dcUser.getUserID());

			ConfigRequestHandler crh = new ConfigRequestHandler();
			
			// Request code 9 performs the move to trash for the filtered IDs; the Properties it
			// returns are not read afterwards.
			props = crh.handleRequest(9, props);
			
			ArrayList trashedCollnName = new ArrayList();

			// Names are read from the database one ID at a time after the move. They are kept both
			// as a list for the caller and as an ID-to-name map for the security log.
			for (Long collnID : collnIds) {
				String collectionName = (String) DBUtil.getValueFromDB("Collection", "COLLECTION_ID", collnID,
						"COLLECTION_NAME");
				trashedCollnName.add(collectionName);
				collectionDetailsMap.put(collnID, collectionName);
			}
			returnHash.put("collectionName", trashedCollnName);
			oneLineLogData.put("COLLECTION_ID_AND_NAME_ARRAY", collectionDetailsMap);
			logger.log(Level.INFO, "Updating ConfigTypeSummary and ResToCfgSummary tables after moving to Trash.");
			ConfigUtil.updateConfigTypeSummaryForTrash(collnIds);
			ConfigUtil.updateResToConfigSummaryForTrash(collnIds);
			logger.log(Level.INFO, "Updated ConfigTypeSummary and ResToCfgSummary tables.");
			// Unlike restore and empty, here the flag is recounted when it is missing or false; a
			// cached true is kept as it is.
			Boolean isTrashLimitExceeded = (Boolean)ApiFactory.getCacheAccessAPI().getCache("IS_TRASH_LIMIT_EXCEEDED", 2);
			if (isTrashLimitExceeded==null || !isTrashLimitExceeded) {
				isTrashLimitExceeded = CollectionUtil.isTrashLimitExceeded(customerID);
				ApiFactory.getCacheAccessAPI().putCache("IS_TRASH_LIMIT_EXCEEDED",isTrashLimitExceeded, 2);
			}
			
			oneLineLogData.put("REMARKS", "Success");
			returnHash.put("status", trashOpn);
		} catch (Exception e) {
			oneLineLogData.put("REMARKS", "Failed due to : "+e.getMessage());
			trashOpn = "failure";
			logger.log(Level.WARNING, "Caught exception while move to trash.", e);
			throw new DCAPIException(DCAPIErrorCodes.CONFIG_INTERNAL_ERROR,
					"dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}finally {
			SecurityOneLineLogger.log("Configuration", "Move_To_Trash", oneLineLogData, Level.INFO);
		}
		return returnHash;
	}
	 
	 /**
	  * Counts distinct trashed collections (COLLECTION_STATE 3) of the current customer, narrowed
	  * by the user's roles, data-sharing rules and the requested tabs. The result is returned
	  * under "trashCount". Note that the customer comes from CustomerInfoUtil, not from a
	  * parameter. A requested tab without its write role is reported as UAC_UNAUTHORIZED.
	  */
	 public HashMap getTrashCountDetails(Long userId, boolean swTab, boolean patchTab , boolean vulTab)  throws DCAPIException {
	 try {
	 ArrayList patchConfigs = new ArrayList(
	 Arrays.asList(Integer.valueOf(151), Integer.valueOf(152), Integer.valueOf(401), Integer.valueOf(153), Integer.valueOf(800)));
	 Long loginID = DMUserHandler.getLoginIdForUserId(userId);
	 // The patch role check uses the patch list without 152, i.e. 151, 401, 153 and 800; the full
	 // five-ID list is still used in the query conditions below.
	 ArrayList patchArrayList = new ArrayList(patchConfigs);
	 patchArrayList.remove(Integer.valueOf(152));
	 boolean patchUser = CollectionUtil.configRoleCheckUsingConfigId(patchArrayList, loginID, false);
	
	 Criteria collnCust;
	 Criteria custIdCriteria;
	 SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
	 collnCust = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"),
	 Integer.valueOf(3), 0);
	 custIdCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"),
	 CustomerInfoUtil.getInstance().getCustomerId(), 0);
	 Criteria finalCriteria = collnCust.and(custIdCriteria);
	 // The select yields a single distinct count aliased "Count", which the loop further down
	 // reads from column 1.
	 Column selectColumn = Column.getColumn("Collection", "COLLECTION_ID").distinct().count();
	 selectColumn.setColumnAlias("Count");
	 query.addSelectColumn(selectColumn);
	 query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" },
	 new String[] { "COLLECTION_ID" }, 2));
	 query.addJoin(new Join("Collection", "CfgDataToCollection", new String[] { "COLLECTION_ID" },
	 new String[] { "COLLECTION_ID" }, 2));
	 query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" },
	 new String[] { "CONFIG_DATA_ID" }, 2));
	 // For each config group whose role check fails (collection configs, patch, SD, MC), a
	 // condition on that group's IDs is ANDed into finalCriteria. Under PMP the collection-config
	 // list drops 110 before the condition is built.
	 if (!CollectionUtil.configRoleCheckUsingConfigId(new ArrayList(CollectionUtil.COLLECTION_CONFIGS), loginID, false)) { 
		 Criteria configCriteria = null;
		 if(CustomerInfoUtil.isPMP() ) {
			 ArrayList pmpUser = new ArrayList(CollectionUtil.COLLECTION_CONFIGS);
			 pmpUser.remove(Integer.valueOf(110));
			 configCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), pmpUser.toArray(),
					 9);
		 }else {	 
			 configCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
	 CollectionUtil.COLLECTION_CONFIGS.toArray(), 9);
		 }
	 finalCriteria = finalCriteria.and(configCriteria);
	 }
	 if (!patchUser) {
		 Criteria patchCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), patchConfigs.toArray(),
	 9);
		 Criteria pmpCriteria = null;
		 // Under PMP, a condition on config ID 110 is ANDed onto the patch condition before it
		 // joins finalCriteria.
		 if (CustomerInfoUtil.isPMP()) {
			 pmpCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
				 Integer.valueOf(110), 1);
		 patchCriteria = patchCriteria.and(pmpCriteria);}
	 finalCriteria = finalCriteria.and(patchCriteria);
	 }
	 if (!CollectionUtil.configRoleCheckUsingConfigId(new ArrayList(CollectionUtil.SD_CONFIGS), loginID, false)) {
		 Criteria sdCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
				 CollectionUtil.SD_CONFIGS.toArray(), 9);
		 finalCriteria = finalCriteria.and(sdCriteria);
	 }
	 if (!CollectionUtil.configRoleCheckUsingConfigId(new ArrayList(CollectionUtil.MC_CONFIGS), loginID, false)) {
		 Criteria vulCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
				 CollectionUtil.MC_CONFIGS.toArray(), 9);
		 finalCriteria = finalCriteria.and(vulCriteria); 
	 }
	 // Only when task sharing is off and the user lacks Common_Write is DCUsersCollectionMapping
	 // joined on COLLECTION_ID, limiting the count to the user's own mappings.
	 boolean isDataSharingOn = SYMClientUtil.getTaskSharingSetting();
	 boolean isAdmin =DCCoreUserHandler.isUserInRole(DMUserHandler.getLoginIdForUserId(userId), "Common_Write");
	 if(!isDataSharingOn && !isAdmin) {
		 Criteria dataSharingCriteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"),
				 Column.getColumn("DCUsersCollectionMapping", "COLLECTION_ID"), 0);
		 Criteria userCriteria = new Criteria(Column.getColumn("DCUsersCollectionMapping", "DC_USER_ID"), userId, 0); 
	 	// Keep the role based restrictions and narrow down to the user's own collections
	 	finalCriteria = finalCriteria.and(userCriteria);
	 	Join dsJoin = new Join("Collection", "DCUsersCollectionMapping", dataSharingCriteria, 2); 
	 	query.addJoin(dsJoin);
	 }
	 Criteria finalModuleCriteria = null; 
	 // Each requested tab first demands its write role, else IAMSecurityException ends the method.
	 // Tab conditions are ORed, e.g. swTab plus vulTab counts collections in SD_CONFIGS or
	 // MC_CONFIGS.
	 if (swTab) { 
		 if (!DMUserHandler.isUserInRole(loginID, "SWDeploy_Write")) {
	 		throw new IAMSecurityException("UNAUTHORISED");
		 }
		 Criteria sdCriteria = new Criteria( Column.getColumn("ConfigData", "CONFIG_ID"),
	 			CollectionUtil.SD_CONFIGS.toArray(), 8);
		 finalModuleCriteria = sdCriteria;
	 }
	 if (patchTab) { 
		 if (!DMUserHandler.isUserInRole(loginID, "PatchMgmt_Write")) { throw new IAMSecurityException("UNAUTHORISED"); }
		 Criteria patchCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
				 patchConfigs.toArray(), 8);
		 if (CustomerInfoUtil.isPMP()) {
			 Criteria pmpCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
				 Integer.valueOf(110), 0);
		 patchCriteria = patchCriteria.or(pmpCriteria);
		 }
	 finalModuleCriteria = finalModuleCriteria == null ? patchCriteria : finalModuleCriteria.or(patchCriteria);
	 } 
	 if (vulTab) {
		 if (!DMUserHandler.isUserInRole(loginID, "VulnerabilityMgmt_Write")) {
			 throw new IAMSecurityException("UNAUTHORISED"); }
		 Criteria vulCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
			 CollectionUtil.MC_CONFIGS.toArray(), 8);
		 finalModuleCriteria = finalModuleCriteria == null ? vulCriteria : finalModuleCriteria.or(vulCriteria); 
	} 
	// With no tab selected the caller needs Configurations_Write or ConfigFeaturesCommon_Write.
	// The count then spans COLLECTION_CONFIGS, SD_CONFIGS and the patch list, and under PMP a
	// condition on 110 is ANDed on.
	if (!swTab && !patchTab && !vulTab) {
		 if(!(DMUserHandler.isUserInRole(loginID, "Configurations_Write") || DMUserHandler.isUserInRole(loginID,"ConfigFeaturesCommon_Write")))
	 		throw new IAMSecurityException("UNAUTHORISED"); 
	 		 Criteria conCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"),
				CollectionUtil.COLLECTION_CONFIGS.toArray(), 8);
			 Criteria sdCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), CollectionUtil.SD_CONFIGS.toArray(),
					 8); 
			 Criteria patchCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), patchConfigs.toArray(),
					 8);
		 Criteria allCriteria = conCriteria.or(sdCriteria.or(patchCriteria));
		 Criteria pmpCriteria = null; 
		 if (CustomerInfoUtil.isPMP()) {
			 pmpCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), Integer.valueOf(110), 1);
		 }
	 finalModuleCriteria = finalModuleCriteria == null ? allCriteria.and(pmpCriteria): finalModuleCriteria.or(allCriteria.and(pmpCriteria));
	 }
	if (finalModuleCriteria != null) {
		 finalCriteria = finalCriteria.and(finalModuleCriteria);
	 }
	 query.setCriteria(finalCriteria);
	 int trashCount = 0;
	 DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(query);
	 // Read errors are only logged here, so the count keeps its last value (0 if no row was read)
	 // and is still returned.
	 try {
	 while (dmDataSetWrapper.next()) {
	 trashCount = (Integer) dmDataSetWrapper.getValue(1); }
	 } catch (Exception e) {
	 logger.log(Level.WARNING, "Exception while calculating trash", e);
	 } 
	 	HashMap trashDetails = new HashMap();
	 	trashDetails.put("trashCount", trashCount);
	 return trashDetails;
	 }
	 catch (IAMSecurityException ex) { throw new DCAPIException(DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized", new String[0]); }
	 catch (Exception ex) { 
		 // Every failure other than the authorization one ends here and is reported as
		 // INTERNAL_ERROR.
		 logger.log(Level.WARNING, "Exception while getting Trash Count...", ex);
	 throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]); }
	 }
	 
	/**
	 * Picks the warning shown before deleting the IDs under "collectionIds". If any of them has a
	 * CollectionToModernCollection row, both a modern-config message and a header are returned;
	 * otherwise only the standard message is. A map without that key fails inside the try and is
	 * reported as INTERNAL_ERROR.
	 */
	public Hashtable getTrashMessageForCollectionList(Map collectionIDMap) throws DCAPIException {
		final Hashtable returnHash = new Hashtable();
		List listOfCollnIdToDelete = (List) collectionIDMap.get("collectionIds");
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("CollectionToModernCollection"));
			selectQuery.addSelectColumn(Column.getColumn("CollectionToModernCollection", "COLLECTION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CollectionToModernCollection", "MODERN_COLLECTION_ID"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("CollectionToModernCollection", "COLLECTION_ID"),
					listOfCollnIdToDelete.toArray(), 8));
			final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				returnHash.put("message", I18N.getMsg("dc.conf.modern_config_delete", new Object[0]));
				returnHash.put("header",I18N.getMsg("dc.mac.mdmsupported.delete_warning_header", new Object[0]));
			} else {
				returnHash.put("message", I18N.getMsg("dc.conf.collist.del_conf_per", new Object[0]));
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting Trash Count...", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
		return returnHash;
	}

	/**
	 * Returns the subset of the given collection IDs the user may change, and throws
	 * INTERNAL_ERROR when the subset is empty or anything fails. For example, given IDs 5 and 6,
	 * where 5 is not single-config and 6 is a single-config SD collection whose user lacks
	 * SWDeploy_Write and fails the specific role check, the result is [5].
	 */
	public List getApplicableCollnIdsFromAddOnConfigs(List collnIdList, DCUser dcUser) throws DCAPIException {
		List<Long> returnList = new ArrayList<Long>();
		try {
			collnIdList.size();
			Boolean isConfigWrite = dcUser.isUserInRole("Configurations_Write");
			Boolean isSDWrite = dcUser.isUserInRole("SWDeploy_Write");
			Boolean isPatchWrite = dcUser.isUserInRole("PatchMgmt_Write");
			Boolean isVulnerabilityWrite = dcUser.isUserInRole("VulnerabilityMgmt_Write");
			
		
			Table basetable= Table.getTable("Collection");
			SelectQuery query = new SelectQueryImpl(basetable);
			
			new ArrayList(Arrays.asList(125, 132, 100, 135, 107, 121, 102, 103, 105, 130, 130, 122, 136, 106, 137, 112, 127, 120, 109, 113, 101, 108, 117, 134, 104, 131, 129, 110, 128, 171, 111, 123, 119, 114, 126, 133, 415, 410, 416, 411, 405, 408, 406, 414, 409, 407, 413, 417, 418, 774, 766, 767, 768, 769, 757, 771, 755, 754, 756, 751, 815, 814, 775, 777, 776, 778, 758));
			new ArrayList(Arrays.asList(124, 451, 803));
			new ArrayList(Arrays.asList(151, 153, 163, 161, 162, 401, 402, 403, 461, 800, 801, 802, 804));
			// Both joins pull each collection's config data into one DataObject, so the
			// per-collection lookups below need no further queries. IDs with no Collection row
			// simply drop out.
			query.addJoin(new Join("Collection","CfgDataToCollection",new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},2));
			query.addJoin(new Join("CfgDataToCollection","ConfigData",new String[]{"CONFIG_DATA_ID"},new String[]{"CONFIG_DATA_ID"},2));

			Criteria crit = new Criteria(new Column("Collection","COLLECTION_ID"), collnIdList.toArray(), 8);
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
			query.addSelectColumn(Column.getColumn("Collection", "IS_SINGLE_CONFIG"));
			query.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
			query.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
			query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_DATA_ID"));
			query.addSelectColumn(Column.getColumn("ConfigData", "CONFIG_ID"));

			DataObject resultDO = SyMUtil.getPersistence().get(query);
			Iterator iter = resultDO.getRows("Collection");
			
			while (iter.hasNext()) {
				Row collnRow = (Row) iter.next();
				Boolean isSingleConfig = (Boolean) collnRow.get("IS_SINGLE_CONFIG");
				Long collnID = (Long) collnRow.get("COLLECTION_ID");

				// Looks up the ConfigData row mapped to this collection through
				// CfgDataToCollection.
				Row cfgDataToCollnRow = resultDO.getRow("CfgDataToCollection", new Criteria(
						Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collnID, 0));
				Row configDataRow = resultDO.getRow("ConfigData", new Criteria(
						Column.getColumn("ConfigData", "CONFIG_DATA_ID"), cfgDataToCollnRow.get("CONFIG_DATA_ID"), 0));
				// A collection that is not single-config is kept whatever its config ID. The
				// checks run in order and the first match wins: config 110 under a PMP, patch or
				// VMP edition, then MC, collection, SD and patch groups each gated by the matching
				// write role, and finally a per-config role check.
				int configData = (Integer) configDataRow.get("CONFIG_ID");

				if (isSingleConfig == false) {
					returnList.add(collnID);
					continue;
				}
				if(110==configData) {
					 if(CustomerInfoUtil.isPMPOrPatchEdition() || CustomerInfoUtil.isVMPProduct()) {
						 returnList.add(collnID); continue;
					 }
				}
				
				if (CollectionUtil.MC_CONFIGS.contains(configData) && isVulnerabilityWrite) {
					returnList.add(collnID);
					continue;
				}
				
				if (CollectionUtil.COLLECTION_CONFIGS.contains(configData) && isConfigWrite) {
					returnList.add(collnID);
					continue;
				}
				if (CollectionUtil.SD_CONFIGS.contains(configData) && isSDWrite) {
					returnList.add(collnID);
					continue;
				}
				if (CollectionUtil.PATCH_CONFIGS.contains(configData) && isPatchWrite) {
					returnList.add(collnID);
					continue;
				}
				List configIds = ConfigUtil.getConfigIds(collnID);
				if(CollectionUtil.configSpecificRoleCheck(configIds, dcUser.getLoginID())) {
					returnList.add(collnID);
					continue;
				}
			}
			// The DCAPIException thrown here is caught by the catch below and rethrown with the
			// same code.
			if (returnList.isEmpty()) {
				logger.log(Level.WARNING, "Collection IDs are not valid for deletion");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
			}
			return returnList;
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting ApplicableCollnIdsFromAddOnConfigs...", ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
		}
	}
	
	
	/**
	 * Returns FILE_SIZE from the collection's CollectionExtn row, or 0 when no row exists. Any
	 * failure, including a null FILE_SIZE, is rethrown as INTERNAL_SERVER_ERROR with a 500 status.
	 */
	public Long getFileSize(Long collectionId) throws DCAPIException {
		Long size = 0l;
		SelectQuery query = new SelectQueryImpl(new Table("CollectionExtn"));
		Criteria cri = new Criteria(new Column("CollectionExtn", "COLLECTION_ID"), collectionId, 0);
		query.setCriteria(cri);
		query.addSelectColumn(new Column("CollectionExtn", "*"));
		try {
			DataObject obj = SyMUtil.getPersistence().get(query);
			if (!obj.isEmpty()) {
				Row dataRow = obj.getRow("CollectionExtn");
				size =  Long.valueOf(dataRow.get("FILE_SIZE").toString());
			}
			return size;
		} catch (Exception ex) {  
			logger.log(Level.WARNING, ConfigTrashService.class.getName() + " Exception while retriving file size : "+ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "Failed to create the Config package", new String[] {  });
		}
	}
}
