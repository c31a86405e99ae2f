/*
 * Backs the target API for configuration collections: it suggests target values, narrows a domain
 * list to a user's scope, reads a collection's current targets, and replaces them. The write path
 * is updateTargetData. It turns the incoming payload into a string and converts it to the older
 * payload shape. It then validates the payload and passes it to ConfigHandler. After that it
 * adjusts a draft's status, records who changed the targets and when, and writes event and
 * security one-line logs. The two private helpers run only from updateTargetData, after the
 * targets are stored, status first.
 */
package com.me.dc.configuration.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.CollectionUtil;
import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.filter.TargetGenerationUtil;
import com.adventnet.sym.server.filter.TargetGenerationUtilCore;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.core.SingleConfigUtil;
import com.me.dc.configuration.core.TargetUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.simple.JSONObject;

public class DefineTargetService {
	/**
	 * The other methods fetch the logger by the same name, "ConfigActionLogger", so all messages
	 * go to one java.util.logging logger.
	 */
	private static Logger out = Logger.getLogger("ConfigActionLogger");
	/**
	 * Used only to record the event for a successful target change.
	 */
	DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();

	/**
	 * Requires the keys scopeList, configID, platformID, targetType and scopeType. A missing key
	 * fails at toString, and a bad number fails in parseInt; both end up as the generic internal
	 * error below. The scope check runs first, so a scope rejection is raised before any parsing.
	 */
	public Map getTargetSuggestionList(Map targetParamsMap, Long loginID) throws Exception {

		HashMap configParamsMap = new HashMap();

		try {
			TargetUtil.validateTargetSuggestionScopeForTechnician(targetParamsMap, loginID);		
			// The value under scopeList must be an ArrayList, or the cast fails.
			JSONArray scopeList = new JSONArray((ArrayList) targetParamsMap.get("scopeList"));
			Integer configID = 0;
			String configIDString = targetParamsMap.get("configID").toString();
			// An empty configID string leaves configID as 0 rather than failing in parseInt.
			if(!configIDString.isEmpty()) {
				configID = Integer.parseInt(configIDString);
			}
			Integer platformID = Integer.parseInt(targetParamsMap.get("platformID").toString());
			Integer targetType = Integer.parseInt(targetParamsMap.get("targetType").toString());
			Integer scopeType = Integer.parseInt(targetParamsMap.get("scopeType").toString());
			
			configParamsMap.put("valueList", SingleConfigUtil.toMap(TargetGenerationUtil.getValues(scopeType, scopeList, targetType,platformID, configID)));				
	
			return configParamsMap;
		} catch(DCAPIException ex) {
			throw ex;
		}
		catch(Exception ex){
			out.log(Level.WARNING, "exception while retriving target suggestion" , ex);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
		}
			
	}

	/**
	 * Keeps only the domains that are both mapped to the user and present in the request's
	 * domainsList, compared case-insensitively. The result follows the order of the user's mapping
	 * list. Requested domains that are not mapped are dropped. Removal happens in place on the
	 * list returned by getUserMappingDomainNameList.
	 */
	public Map getDomainsInScope(Map domainListsMap,Long userId){
		Map finalDomainListsMap = new HashMap();

		List domainsList = (ArrayList)domainListsMap.get("domainsList");
		List scopeDomainList = DCCoreUserHandler.getUserMappingDomainNameList(userId);
		int domainListCount = scopeDomainList.size();

		// k counts the iterations and is fixed to the list's starting size, while i indexes the
		// shrinking list. After a removal, i-- followed by i++ keeps i on the same slot, which now
		// holds the next element. Example: mapped [A,B,C], requested [c]. A is removed and i stays
		// 0, B is removed and i stays 0, then C is kept and i becomes 1. The result is [C].
		for(int k=0,i=0;k<domainListCount;k++){
			String domainName = (String) scopeDomainList.get(i);
			boolean isDomainInScope = false;
			// The inner loop keeps scanning after a match. This does not change the result.
			for(int j=0;j < domainsList.size();j++ ){
				if(String.valueOf(domainsList.get(j)).equalsIgnoreCase(domainName)){
					isDomainInScope = true;
				}
			}
			if(isDomainInScope == false) {
				scopeDomainList.remove(i);
				i--;
			}
			i++;
		}
		finalDomainListsMap.put("domainsList",scopeDomainList);
		return finalDomainListsMap;
	}

	/**
	 * A failed platform lookup is logged, and platformId is left out of the map. This includes a
	 * null or non-integer value failing the cast. The target data is still fetched and returned.
	 */
	public HashMap getTargetDetails(Long collectionID, DCUser dcUser){
		Logger.getLogger("ConfigActionLogger").log(Level.INFO, "Getting the Target Details of collection ID: {0}", collectionID);
		HashMap returnMap = new HashMap();
		Long loginID = dcUser.getLoginID();

		returnMap.put("collectionId", collectionID);
		try {
			int platformID = (int) DBUtil.getValueFromDB("Collection", "COLLECTION_ID", collectionID, "PLATFORM_ID");
			returnMap.put("platformId", platformID);
		}
		catch (Exception e) {
			Logger.getLogger("ConfigActionLogger").log(Level.SEVERE, "Error while fetching the platform ID in getTargetDetails method", e);
		}
		Logger.getLogger("ConfigActionLogger").log(Level.INFO, "Getting the target data");		
		// The target rows are read from FilterToCollection by COLLECTION_ID, and the login ID is
		// passed along with the request.
		returnMap.put("targetData", SingleConfigUtil.toMap(TargetGenerationUtil.getTargetDataNewPayload(collectionID, "FilterToCollection", "COLLECTION_ID", loginID)));		
		
		Logger.getLogger("ConfigActionLogger").log(Level.INFO, "Fetched the target details successfully, returning the HashMap");
		return returnMap;
	}

	/**
	 * Returns the caller's own targetData map after changing it. Its targetData entry is replaced
	 * with the converted payload, and collectionName is added.
	 */
	public HashMap updateTargetData(Long collectionID, Long customerID, HashMap targetData, DCUser dcUser) throws Exception {
		String CONFIG_TARGET_MODIFY = "Modify_Target";
		
		JSONObject oneLineLogData = new JSONObject();
		String loggerAction = CONFIG_TARGET_MODIFY;
		
		String collectionStatus = CollectionUtil.getConfigurationStatusDefn(collectionID);

		// The status is read once and reused below to decide on XML generation. An expired or
		// not-alive collection goes to the else branch, which logs a failure and throws.
		if(!(collectionStatus.equalsIgnoreCase("Expired")) && CollectionUtil.isCollectionAlive(collectionID)) {
			Logger.getLogger("ConfigActionLogger").log(Level.INFO, "Updating the target data for the collection ID: {0}", collectionID);
			String targetDataInString = "";

			// Three payload forms are accepted: a LinkedHashMap, a JSON string, or an org.json
			// JSONObject. Anything else fails, including a missing entry, because instanceof is
			// false for null.
			if((targetData.get("targetData") instanceof LinkedHashMap)){				
				LinkedHashMap targetMap = (LinkedHashMap)targetData.get("targetData");
				targetDataInString = new org.json.JSONObject(targetMap).toString();
			}
			else if((targetData.get("targetData") instanceof String)){				
				targetDataInString = (String)targetData.get("targetData");
			}
			else if(targetData.get("targetData") instanceof org.json.JSONObject){
				org.json.JSONObject jsonObject =(org.json.JSONObject) targetData.get("targetData");
				targetDataInString = jsonObject.toString();
			}
			else{
				oneLineLogData.put("REMARKS", "Failure due to Invalid Target data.");
				SecurityOneLineLogger.log("Configuration", loggerAction, oneLineLogData, Level.INFO);
				Logger.getLogger("ConfigActionLogger").log(Level.SEVERE, "Error in class " + this.getClass().getName() + " Method : updateTargetData " + " Message: Invalid target data");
				throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "Invalid target data");
			}
			
			Long loginID = dcUser.getLoginID();
			ConfigCollection configColl = new ConfigCollection();
			int collectionType = CollectionUtil.getCollectionType(collectionID);
			String configType = null;
			// Collection type 1 maps to Computer and 2 maps to User. Any other type leaves
			// configType null.
			if (collectionType == 1) {
				configType = "Computer";
			}
			else if (collectionType == 2) {
				configType = "User";
			}

			configColl.configType = configType;
			configColl.targetData = TargetGenerationUtilCore.targetPayloadWrapperNewToOld(targetDataInString);
			// The converted payload is written back so that validateTarget checks the old shape,
			// and so the returned map carries it.
			targetData.put("targetData",configColl.targetData);
			// A false result does not stop the update here. It only decides the draft status
			// change in checkAndUpdateConfigStatus.
			Boolean isTargetValid = TargetUtil.validateTarget(targetData);
			TargetUtil.validateTargetforTechnicianScope(configColl, loginID);
			out.log(Level.INFO, "Target validation successful for collection id: "+collectionID);
				
			DataObject collectionDO = CollectionUtil.getCollection(collectionID);
			String collectionName = (String) collectionDO.getFirstValue("Collection", "COLLECTION_NAME");
			targetData.put("collectionName", collectionName);

			Properties targetProps = new Properties();
			targetProps.put("collectionId", collectionID);
			targetProps.put("collectionDO", collectionDO);

			Boolean areXmlsToBeGenerated = true;
			if (collectionStatus.equalsIgnoreCase("Incomplete") || collectionStatus.equalsIgnoreCase("Yet To Deploy")) {
				areXmlsToBeGenerated = false; //as modification in target of a incomplete policy should not triggers the generation of profiles
			}
				
			// The targets are stored before the status change and before the last-modified record.
			// Both helpers log most database errors instead of rethrowing them.
			ConfigHandler.getInstance().updateCollectionTargets(collectionID, loginID, configColl, targetProps, true, customerID, areXmlsToBeGenerated);
			checkAndUpdateConfigStatus(isTargetValid, collectionID);
			updateTargetLastModifiedDetails(dcUser, collectionID);
			// The event is recorded with the collection name as its argument, under the given
			// customer.
			dcEventLogUtil.addEvent(148, dcUser.getName(), null, "dc.config.modify_targets_success_msg_with_name", collectionName, false, customerID);

			Logger.getLogger("ConfigActionLogger").log(Level.INFO, "Updated the target data successfully, returning the updated HashMap");
			oneLineLogData.put("COLLECTION_ID", collectionID);
			oneLineLogData.put("CUSTOMER_ID", customerID);
			oneLineLogData.put("TARGET_MODIFIED_TIME", System.currentTimeMillis());
			oneLineLogData.put("TARGET_MODIFIED_USER", DMUserHandler.getUserName(loginID));
			oneLineLogData.put("REMARKS", "Success");
			SingleConfigUtil.getInstance().setTargetDetailsForLogger(loginID, collectionID, oneLineLogData);
			SecurityOneLineLogger.log("Configuration", loggerAction, oneLineLogData, Level.INFO);
			
			return targetData;

		}
		else{
			// Reached for expired or not-alive collections. The security log records only the
			// failure remark, because the collection fields are added on the success path alone.
			out.log(Level.WARNING, "The given collection ID is not valid {0}", collectionID);
			oneLineLogData.put("REMARKS", "Failure due to not valid collection ID.");
			SecurityOneLineLogger.log("Configuration", loggerAction, oneLineLogData, Level.INFO);
			throw new DCAPIException(DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
		}
	}
	
	/**
	 * Adds or updates a single UpdatedTargets row per collection. If a row already exists for the
	 * collection, its time and user are updated; otherwise a new row is inserted. Any exception is
	 * logged as a warning and swallowed, so a problem here does not fail the target update that
	 * has already been saved.
	 */
	private void updateTargetLastModifiedDetails(DCUser dcUser, Long collectionID) {
		try {
			if(DBUtil.getValueFromDB("UpdatedTargets", "COLLECTION_ID", collectionID, "COLLECTION_ID") != null)	{
				UpdateQuery updateQuery = new UpdateQueryImpl("UpdatedTargets");
				Criteria criteria = new Criteria(new Column("UpdatedTargets", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
				updateQuery.setCriteria(criteria);
				updateQuery.setUpdateColumn("TARGET_UPDATED_TIME", System.currentTimeMillis());
				updateQuery.setUpdateColumn("TARGET_UPDATED_USER_ID", dcUser.getUserID());
				SyMUtil.getPersistence().update(updateQuery);
			}
			else	{
				DataObject newTargetDO = SyMUtil.getPersistence().constructDataObject();
				Row newTargetRow = new Row("UpdatedTargets");
				newTargetRow.set("COLLECTION_ID", collectionID);
				newTargetRow.set("TARGET_UPDATED_USER_ID", dcUser.getUserID());
				newTargetRow.set("TARGET_UPDATED_TIME", System.currentTimeMillis());
				newTargetDO.addRow(newTargetRow);
				SyMUtil.getPersistence().add(newTargetDO);
			}
			Logger.getLogger("ConfigActionLogger").log(Level.INFO, "Updated the Target Last Modified Details for the collection ID : {0}", collectionID);
		}
		catch (Exception error) {
			Logger.getLogger("ConfigActionLogger").log(Level.WARNING, "Error while updating the target last modified user and time: {0}", error);
		}
	}

	/**
	 * Reads the status again after the targets are stored, and acts only on the draft states
	 * Incomplete and Yet To Deploy. The status lookup sits outside the try, so its errors
	 * propagate to updateTargetData. Only DataAccessException from the update itself is swallowed.
	 */
	private void checkAndUpdateConfigStatus(Boolean isTargetValid, Long collectionID) throws Exception{
		DataObject configStatusDefnDO = CollectionUtil.getConfigurationStatusDefnDO(collectionID);
		String configStatus = (String) configStatusDefnDO.getFirstValue("ConfigStatusDefn", "STATUS_NAME");

		try {
			if (configStatus.equalsIgnoreCase("Incomplete") || configStatus.equalsIgnoreCase("Yet To Deploy")) {
				UpdateQuery updateConfigStatus = new UpdateQueryImpl("CollectionStatus");
				Criteria collectionCriteria = new Criteria(new Column("CollectionStatus", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
				updateConfigStatus.setCriteria(collectionCriteria);				
				// Incomplete with a valid target moves STATUS to 1, and Yet To Deploy with an
				// invalid target moves it to 9. Any other draft combination leaves STATUS
				// unchanged.
				if(configStatus.equalsIgnoreCase("Incomplete") && isTargetValid)	{
					updateConfigStatus.setUpdateColumn("STATUS",1);
				}			
				else if(configStatus.equalsIgnoreCase("Yet To Deploy") && !isTargetValid)	{
					updateConfigStatus.setUpdateColumn("STATUS",9);
				}
				// DB_UPDATED_TIME is refreshed for every draft, even when STATUS was not set
				// above.
				updateConfigStatus.setUpdateColumn("DB_UPDATED_TIME", System.currentTimeMillis());
				SyMUtil.getPersistence().update(updateConfigStatus);
				Logger.getLogger("ConfigActionLogger").log(Level.INFO, "Updated the config status for draft for the collection ID : {0}", collectionID);
			}
		}
		catch (DataAccessException ex) {
			Logger.getLogger("ConfigActionLogger").log(Level.WARNING, "Error while updating the config status for Draft: {0}", ex);		
		}
	}
	
}
