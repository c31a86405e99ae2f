/*
 * Processes announcement create, modify and delete requests that arrive as JSON and checks the
 * collection ids they refer to. validateAnnouncementUserforMSP walks each company in
 * Target_Details. It keeps domains that have resource rows and users that have a resource id, then
 * passes one filtered JSON per company to newOrModifyAnnouncement. That method builds the
 * parameter map for AnnouncementService, gets targets from parseJSONPopulateForm, and on a modify
 * asks editAnnouncement whether the targets changed, deleting the old collection when they did.
 * State passes between steps through the invalidDomains field and request attributes such as
 * accountName, includeValue and environmentValue, so parseJSONPopulateForm must run before those
 * attributes are read.
 */
package com.adventnet.sym.server.announcement.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.announcement.DCAPIAnnouncementExecutor;
import com.adventnet.sym.server.config.ConfigRequestHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.dcapi.util.DCAPIException;
import com.adventnet.sym.server.dcapi.util.DCAPIUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.tools.AnnouncementUtil;
import com.adventnet.sym.start.util.DateTime;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.dc.tools.announcement.api.v1.service.AnnouncementService;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to support DCAPI Announcement operations.
 * 
 */
public class DCAPIAnnouncementUtil {
	/**
	 * One shared logger. Every method writes its progress and outcome here, often through
	 * truncateString to keep the lines short.
	 */
	private static final Logger LOG_API = Logger.getLogger("DCAPILogger");
	/**
	 * Comma-joined names of requested domains that have no resource rows.
	 * validateAnnouncementUserforMSP and parseJSONPopulateForm reset it to null, and
	 * newOrModifyAnnouncement reads it to build its response text. It lives on the instance, so
	 * calls made on the same instance share it.
	 */
	String invalidDomains;

	/**
	 * Returns a new object on every call, so each caller gets its own invalidDomains field.
	 */
	public static DCAPIAnnouncementUtil getInstance() {
		return new DCAPIAnnouncementUtil();
	}
	/**
	 * This method is used to validate the announcement requests based on Target Details
	 * @param request
	 * @param jsonObject
	 * @return
	 * @throws DCAPIException
	 * @throws Exception
	 */
	public Object validateAnnouncementUserforMSP(HttpServletRequest request, Object jsonObject, ArrayList tokenList,Boolean isModify) throws DCAPIException, Exception {
		String sourceMethod = "validateAnnouncementUserforMSP";
		Object result = null;
		LOG_API.log(Level.INFO, sourceMethod + " :: Invoked");
		// Copies the input into a fresh JSONObject by way of its string form. With org.json, get
		// on a missing Target_Details key throws rather than returning null.
		JSONObject json = new JSONObject(jsonObject.toString());
		JSONObject targetsJSON = (JSONObject) json.get("Target_Details");
		// An empty Target_Details object is reported through logAndThrowAPIException with HTTP
		// 400.
		if (targetsJSON.length() == 0) {
			DCAPIUtil.getInstance().logAndThrowAPIException(Level.WARNING, "Target_Details is empty", HttpServletResponse.SC_BAD_REQUEST);
		}
		// Each key of Target_Details is read as a company name, which is used both to find the
		// customer id and as the accountName request attribute.
		Iterator<String> keys = targetsJSON.keys();
		while (keys.hasNext()) {
			JSONObject allJsonData = new JSONObject();
			JSONObject selectJSON = new JSONObject();
			String companyName = keys.next();
			// Values that are not JSON objects are skipped silently, so they add nothing to the
			// result.
			if(targetsJSON.get(companyName) instanceof JSONObject){
				JSONObject domainJSONfromSDP = (JSONObject) targetsJSON.get(companyName);
				JSONArray domainArray = new JSONArray();
				// Only one target list is used, taken in the order Domain, Branch, CustomGroup. If
				// none of the three keys is present, the array stays empty and this company adds
				// nothing.
				if(domainJSONfromSDP.has("Domain")){
					domainArray = (JSONArray)domainJSONfromSDP.get("Domain");
				}else if(domainJSONfromSDP.has("Branch")){
					domainArray = (JSONArray)domainJSONfromSDP.get("Branch");
				}else if(domainJSONfromSDP.has("CustomGroup")){
					domainArray = (JSONArray)domainJSONfromSDP.get("CustomGroup");
				}
				String environmentValue = null, domainNBName = null,  domainCheck = null;
				// Reset for each company so the log below lists only this company's failures.
				// parseJSONPopulateForm resets it again before newOrModifyAnnouncement reads it.
				invalidDomains = null;
				
				// The customer id scopes both the domain lookup and the user lookups that follow.
				final Long customerID = CustomerInfoUtil.getInstance().getCustomerId(companyName);
				DataObject data = null;
				JSONArray domainJsonArray=new JSONArray();
				for (int k = 0; k < domainArray.length(); k++) {
					JSONObject domainJSON = (JSONObject) domainArray.get(k);
					environmentValue = (String) domainJSON.get("Domain_Name");
					// The resource rows are looked up under the name that getManagedDomain
					// returns, not the name as sent.
					domainNBName = SoMADUtil.getInstance().getManagedDomain(environmentValue);
					LOG_API.log(Level.INFO, "getManagedDomain : "+environmentValue+" = "+domainNBName);
					// The same managed name is passed as both arguments. validateDomain only
					// checks whether any rows came back.
					data  = ResourceDataProvider.getResourceRowsAlone(domainNBName, domainNBName, customerID, null);
					domainCheck = validateDomain(data, domainNBName);
					// validateDomain returns either "Success" or "Failed", or else throws, so one
					// of these two branches runs for each domain.
					if(domainCheck.equalsIgnoreCase("Success")){
						JSONObject jsonHost = new JSONObject();
						JSONArray targetUser = (JSONArray) domainJSON.get("user");
							for (int i = 0; i < targetUser.length(); i++) {
								String uname = (String) targetUser.get(i);
								// Users are looked up under the domain name as sent
								// (environmentValue), not under the managed name used for the
								// domain check.
								Long resourceId = ResourceDataProvider.getResourceIdFromDB(uname, environmentValue,
								2, customerID, null);
								if (resourceId == null){
									// Users without a resource id are removed from the input array
									// in place, so the array put into jsonHost holds only the
									// users that were found.
									targetUser.remove(i);
									// the next user has moved into this index
									i--;
								}
							}
						// A domain whose users all failed the lookup is dropped without a word. It
						// is not added to invalidDomains.
						if (targetUser.length() >= 1) {
							jsonHost.put("user", targetUser);
							jsonHost.put("Domain_Name", environmentValue);
							domainJsonArray.put(jsonHost);
						}
					}else if(domainCheck.equalsIgnoreCase("Failed")){
						// Names build up in request order. For example, if domains A and then B
						// have no rows, the value becomes "A,B".
						invalidDomains = invalidDomains == null ? domainNBName : invalidDomains+","+domainNBName;
					}
				}
				if (invalidDomains != null) {
					LOG_API.log(Level.INFO,"Announcement not applied for '"+invalidDomains+"' users. Applied only for users. " +
							"Target details changed to "+truncateString(domainJsonArray.toString()));
				}
				// A company reaches newOrModifyAnnouncement only if at least one domain survived.
				// The filtered list is always stored under "Domain", whichever key it came from.
				if (domainJsonArray.length() >= 1) {
					// In MSP mode, newOrModifyAnnouncement and parseJSONPopulateForm read this
					// attribute to find the customer id.
					request.setAttribute("accountName", companyName);
					selectJSON.put("Domain", domainJsonArray);
					allJsonData.put("Target_Details", selectJSON);
					JSONObject detailsJSONObj = (JSONObject)json.get("details");
					allJsonData.put("details", detailsJSONObj);
					// Each company makes its own announcement, and result is overwritten each
					// time. The method returns the response for the last company processed, or
					// null if no company had valid targets.
					result = newOrModifyAnnouncement(request, allJsonData, tokenList, isModify);
				}
			}
		}
		return result;
	}
	/**
	 * This method is used to get the Target details from the user get the json input commands and add/modify the announcement in the Desktop Central.
	 * @param request
	 * @param inputJSON
	 * @return
	 * @throws DCAPIException
	 * @throws Exception
	 */
	public Object newOrModifyAnnouncement(HttpServletRequest request, JSONObject inputJSON, ArrayList<String> operationTokenList, Boolean isModify) throws DCAPIException, Exception {
		String sourceMethod = "newOrModifyAnnouncement";
		Object result    = null;
		try {
			LOG_API.log(Level.INFO, sourceMethod + " :: Invoked for JSONObject --> "+truncateString(inputJSON.toString()));
			LinkedHashMap configDetails = new LinkedHashMap();
			final HashMap configParams = new HashMap();
			// configParams is the single map handed to AnnouncementService.populateAnnouncement.
			// Keys are added here and in the steps below, so every key must be in place before
			// that call.
			configParams.put("isModify", isModify);
			configParams.put("userName", "SDP-SYSTEM-USER");
			// Every announcement made through this path is recorded under the fixed system user
			// name and a dummy technician id.
			configParams.put("userID", DMUserHandler.getUserID("SDP-SYSTEM-USER"));
			configParams.put("loginID", String.valueOf(DMUserHandler.getDummyTechId()));
			configParams.put("deployAction", "ApplyNow");
			LinkedHashMap toolDetails = new LinkedHashMap();
			configDetails.put("configName", "ANNOUNCEMENT");
			JSONObject details = (JSONObject) inputJSON.get("details");
			// START_TIME must be a decimal string holding a long, otherwise parseLong throws
			// NumberFormatException. The parsed value is stored as text in the "dd-MM-yyyy, HH:mm"
			// pattern.
			Long start = Long.parseLong(details.getString("START_TIME"));
			String startTime = DateTime.longdateToString(start, "dd-MM-yyyy, HH:mm");
			toolDetails.put("startTime", startTime);
			String endDateTime = null;
			String end = "";
			String message = details.get("MESSAGE").toString();
			// Escaped quotes (\") in the message are turned back into plain quotes before it is
			// stored. The title gets the same treatment below.
			message = message.replace("\\\"", "\"");
			message = URLDecoder.decode(URLEncoder.encode(message), "UTF-8");
			toolDetails.put("message", message);
			String title = details.get("TITLE").toString();
			title = title.replace("\\\"", "\"");
			title = URLDecoder.decode(URLEncoder.encode(title), "UTF-8");
			// This prefix becomes the collection label. It is stripped again when collectionName
			// is read back from the service's properties.
			title = "Announcement : " + title;
			configParams.put("label", title);
			// An END_TIME of 0 means there is no end time, and an empty string is stored as
			// endTime. Any other value is formatted the same way as the start time.
			if (Long.valueOf(details.get("END_TIME").toString()) != 0L) {
				Long end1 = Long.valueOf(details.get("END_TIME").toString());
				endDateTime = DateTime.longdateToString(end1, "dd-MM-yyyy, HH:mm");
				toolDetails.put("endTime", endDateTime);
			} else {
				toolDetails.put("endTime", end);
			}

			toolDetails.put("repeatFrequency", "1");
			configDetails.put("toolDetails", toolDetails);
			ArrayList allCfgDetailsArray = new ArrayList();
			allCfgDetailsArray.add(configDetails);
			configParams.put("configDetails", allCfgDetailsArray);
			String configtype = (String) request.getAttribute("configType");
			// Must run before includeValue, includeType and environmentValue are read from the
			// request below, because parseJSONPopulateForm sets those attributes.
			LinkedHashMap target = parseJSONPopulateForm(inputJSON, request);
			configParams.put("targetDetails", target);
			// configType comes from the target type that parseJSONPopulateForm chose from the
			// Domain, Branch or CustomGroup key.
			configParams.put("configType", target.get("targetType"));
			final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			// In MSP mode the customer id comes from the accountName attribute that
			// validateAnnouncementUserforMSP set. Otherwise the current customer id is used.
			if (isMSP) {
				String accountName = (String) request.getAttribute("accountName");
				Properties custProps = CustomerInfoUtil.getInstance().getCustomerInfo(accountName); 
				Long cusId = (Long) custProps.get("CUSTOMER_ID");
				configParams.put("customerID", cusId.toString());
			} else {
				configParams.put("customerID", customerID.toString());
			}
			long collectionId = 0L;
			String responseString = "";
			Long parentColl = 0L;
			Boolean deleteParent = false;
			Boolean modify = false;
			String includeValue    = (String) request.getAttribute("includeValue");
			String includeType     = (String) request.getAttribute("includeType");
			// On a modify, editAnnouncement compares the stored targets with the new includeValue.
			// If they differ, the old collection is deleted and the request goes on as a new
			// announcement with isModify false. If they match, the first token is passed as
			// collectionID so the service updates that collection in place.
			if (isModify) {
				modify = true;
			   deleteParent = editAnnouncement(operationTokenList, includeValue, includeType, deleteParent, parentColl);
			   if (deleteParent != null && deleteParent) {
				 modify = false;
				 String collId = operationTokenList.get(0);
				 List id = new ArrayList();
				 id.add(collId);
				 // A fresh list is passed because deleteAnnouncement rewrites the list it
				 // receives. operationTokenList therefore keeps its string token.
				 deleteAnnouncement(id,request);
				 configParams.put("isModify", modify);
			 } else {
				 // The token goes through Long.valueOf, so a non-numeric token throws
				 // NumberFormatException here.
				 configParams.put("collectionID", String.valueOf(Long.valueOf(operationTokenList.get(0))));
			 }
			}

			// The service is created by reflection, which needs a public no-argument constructor.
			// A second instance is created the same way further down.
			final AnnouncementService annances = AnnouncementService.class.newInstance();
			Properties props = annances.populateAnnouncement(configParams);
			collectionId = AnnouncementUtil.getInstance().getCollectionID(props);
			// A modify that the service turned into a new announcement (its targets changed) leaves
			// the old one, which is deleted once the new one exists.
			if (Boolean.TRUE.equals(props.get("deleteParent"))) {
				List id = new ArrayList();
				id.add(operationTokenList.get(0));
				deleteAnnouncement(id, request);
			}
			// The title in the response is read back from the stored collection, not taken from
			// the request.
			title = (String) AnnouncementUtil.getInstance().getAnnouncementDetail(collectionId, 1);
			// The message follows the isModify argument. A modify that was turned into a new
			// announcement still reports "modified".
			if (isModify) {
				responseString = I18N.getMsg("dc.tools.announcement.modified", new Object[] { title });
			} else {
				responseString = I18N.getMsg("desktopcentral.admin.customGroup.created_successfuly", new Object[] { title });
			}

			AnnouncementUtil.getInstance().setOnDemandTaskNew(collectionId);

			Map announcementDetails = new HashMap();
			announcementDetails.put("collectionID", collectionId);
			// Removes the prefix added to the label earlier. For example, "Announcement : Outage"
			// becomes "Outage".
			announcementDetails.put("collectionName", props.get("collectionName").toString().replace("Announcement : ", ""));
			announcementDetails.put("addedUser", configParams.get("userName").toString());
			AnnouncementService.class.newInstance().initiateOndemandtaskforAnnoun();
			String environmentValue = (String) request.getAttribute("environmentValue");
			LinkedHashMap CollectionDetails = new LinkedHashMap();
			CollectionDetails.put("COLLECTIONID", collectionId);
			// This is the value left by parseJSONPopulateForm during this call, so the response
			// names only the domains that failed its own check.
			if (invalidDomains != null) {
				result = DCAPIUtil.getInstance().getJSONResponseString(CollectionDetails, DCAPIAnnouncementExecutor.operName+" successful for users of '"+environmentValue+"', "
				+ "not applied to users of '"+invalidDomains+"'", DCAPIAnnouncementExecutor.operName);
				LOG_API.log(Level.INFO,DCAPIAnnouncementExecutor.operName+" SUCCESS! Applied only for users of '"+environmentValue+"', "
				+ "not applied to users of '"+invalidDomains+"', Collection ID : "+collectionId);
			} else {
				result = DCAPIUtil.getInstance().getJSONResponseString(CollectionDetails, DCAPIAnnouncementExecutor.operName+" successful!", DCAPIAnnouncementExecutor.operName);
				LOG_API.log(Level.INFO,DCAPIAnnouncementExecutor.operName+" SUCCESS! Applied for users of '"+environmentValue+"', Collection ID : "+collectionId);
			}
			return result;
		} catch (DCAPIException dcapie) {
			throw dcapie;
		} catch (Exception exception) {
			throw exception;
		}
	}
	/**
	 * This method is used to populate the target details from Json
	 * @param getJSONObject
	 * @param request
	 * @return
	 * @throws DCAPIException
	 * @throws Exception
	 */
	private LinkedHashMap parseJSONPopulateForm(final JSONObject getJSONObject, final HttpServletRequest request) throws DCAPIException, Exception {
		String sourceMethod = "configObjectValues";
		LinkedHashMap targetDetailsMap = new LinkedHashMap();
		try {
			/* Target details */
			
			JSONObject getTarget = (JSONObject) getJSONObject.get("Target_Details");
			JSONArray domain = new JSONArray();
			// envType is always "1", whichever target type is chosen.
			targetDetailsMap.put("envType", String.valueOf(1));
			// Uses the same key order as validateAnnouncementUserforMSP. Only the Domain branch
			// sets includeType here, and setRequestAttributes later sets it to "User" for every
			// target type anyway.
			if(getTarget.has("Domain")){
				domain = (JSONArray) getTarget.get("Domain");
				targetDetailsMap.put("targetType", "User");
				request.setAttribute("includeType", "User");
				
			}else if(getTarget.has("Branch")){
				domain = (JSONArray) getTarget.get("Branch");
				targetDetailsMap.put("targetType", "Branch");
				
			}else if(getTarget.has("CustomGroup")){
				domain = (JSONArray) getTarget.get("CustomGroup");
				targetDetailsMap.put("targetType", "CustomGroup");
			}
			String domainName = null, environmentValue = null, includeDomain = null, includeValue=null,domainCheck = null;
			invalidDomains = null;
			DataObject data = null;
			// In MSP mode the customer id is replaced by the one for the accountName attribute,
			// matching the customer used in newOrModifyAnnouncement.
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			if (isMSP) {
				String accountName = (String) request.getAttribute("accountName");
				Properties custProps = CustomerInfoUtil.getInstance().getCustomerInfo(accountName);
				customerID = (Long) custProps.get("CUSTOMER_ID");
			}
			// domainList gathers one "DOMAIN:u1,u2;\n" line for each valid domain that has users.
			// The full string becomes targetValue.
			String domainList = "";
			HashMap domainTargets = new HashMap();
			for (int i = 0; i < domain.length(); i++) {
				String targetList = null;
				final JSONObject jsonObject = (JSONObject) domain.get(i);
				domainName = (String) jsonObject.get("Domain_Name");
				includeDomain = SoMADUtil.getInstance().getManagedDomain(domainName);
				LOG_API.log(Level.INFO, "getManagedDomain : "+domainName+" = "+includeDomain);
				data  = ResourceDataProvider.getResourceRowsAlone(includeDomain, includeDomain, customerID, null);
				domainCheck = validateDomain(data, includeDomain);
				if(domainCheck.equalsIgnoreCase("Success")){
					final JSONArray user = (JSONArray) jsonObject.get("user");
					for (int j = 0; j < user.length(); j++) {
						// Joins the users with commas, for example ["a","b"] becomes "a,b". An
						// empty user array leaves targetList null, so that domain is added to
						// environmentValue but not to domainList or includeValue.
						targetList = targetList == null ? user.getString(j) : targetList + "," + user.getString(j);
					}
					// Handles a domain listed twice. The new users are merged into the earlier
					// list and users already contained are skipped. For example, "a,b" followed by
					// "b,c" gives "a,b,c", and domainList and includeValue then get a second entry
					// for that domain holding the merged list.
					if(environmentValue != null && environmentValue.contains(includeDomain) && domainTargets.containsKey(includeDomain)){
						String[] targetValues = targetList.split(",");
						targetList = String.valueOf(domainTargets.get(includeDomain));
						for (int j=0;j<targetValues.length;j++){
							if(!targetList.contains(targetValues[j])){
								targetList = targetList+","+targetValues[j];
							}else{
								LOG_API.log(Level.INFO,"Removing duplicate target '"+targetValues[j]+"' for domain '"+includeDomain+"'");
							}
						}
						LOG_API.log(Level.INFO,"Changed targets of '"+includeDomain+"' to` '"+targetList+"'");
						
					}
					
					if(targetList != null){
						domainTargets.put(includeDomain, targetList);
						// domainTargets keeps the latest list for each domain so that a later
						// repeat of the domain can merge into it.
						domainList = domainList + includeDomain + ":" + targetList + ";\n";
					}
					if(environmentValue == null){
						environmentValue = includeDomain;
					}else if(!environmentValue.contains(includeDomain)){
						environmentValue += "," + includeDomain;
					}
					if(includeDomain != null && targetList != null){
						// Builds includeValue in the "D1(a,b);D2(c);" format that compareTargets
						// splits on semicolons and brackets.
						includeValue = includeValue == null ? includeDomain + "(" + targetList + ");" : includeValue + includeDomain + "(" + targetList + ");";
					}
					
					LOG_API.log(Level.INFO,"'"+includeDomain+"' targets - '"+targetDetailsMap.get(includeDomain)+"'");
				}else if(domainCheck.equalsIgnoreCase("Failed")){
					// Failed domains build up here in request order. The exception below and
					// newOrModifyAnnouncement's response both use this value.
					invalidDomains = invalidDomains == null ? includeDomain : invalidDomains+","+includeDomain;
				}
			}
			if(domainList != null && !domainList.isEmpty()){
				targetDetailsMap.put("targetValue", domainList);
			}
			// If no valid domain had any users, targetValue is never set and the call is reported
			// as HTTP 400, with the failed domains named in the message.
			if(!targetDetailsMap.containsKey("targetValue")){
				DCAPIUtil.getInstance().logAndThrowAPIException(Level.WARNING, "Announcement is not applied to users of "+invalidDomains+" because these domains are not available in Desktop Central"
				, HttpServletResponse.SC_BAD_REQUEST);
			}
			if (invalidDomains == null) {
				LOG_API.log(Level.INFO,"Announcement applied for '"+environmentValue+"' users. Target details - "+ truncateString(targetDetailsMap.toString()));
			} else {
				LOG_API.log(Level.INFO,"Announcement not applied for '"+invalidDomains+"' users."
				+ " Applied only for '"+environmentValue+"' users. Target details changed to "+truncateString(targetDetailsMap.toString()));
			}
			// newOrModifyAnnouncement reads environmentValue and includeValue from these
			// attributes. includeDomain holds only the last domain processed.
			request.setAttribute("environmentValue", environmentValue);
			request.setAttribute("includeValue", includeValue);
			request.setAttribute("includeDomain", includeDomain);

			// Called last, so the values it sets, such as includeType "User", overwrite any value
			// set above.
			setRequestAttributes(request);
			return targetDetailsMap;
		} catch (DCAPIException dcapie) {
			throw dcapie;
		} catch (Exception exception) {
			throw exception;
		}
	}
	/**
	 * This method is checking whether the specified Domain exists in the Database or not
	 * @param data
	 * @param environmentValue
	 * @return
	 * @throws Exception
	 */
	private String validateDomain(DataObject data, String environmentValue) throws Exception {
		String sourceMethod = "validateDomain";
		// The result is "Success" unless the rows are empty. A null data object throws, and the
		// exception is rethrown to the caller.
		String domainCheck    = "Success";
		try {
			if (data.isEmpty()) {
				domainCheck = "Failed";
			}
			LOG_API.log(Level.INFO, sourceMethod + " :: "+environmentValue+" - "+ domainCheck);
			return domainCheck;
		} catch (Exception exception) {
			domainCheck = "Failed";
			throw exception;
		}
	}
	/**
	 * truncate string if it is longer than 100 characters
	 * @param str
	 * @return
	 */
	public String truncateString(String str){
		String truncString = str;
		// Strings longer than 100 characters keep their first 99 characters plus "...". For
		// example, a 150-character string becomes 102 characters. A null argument throws
		// NullPointerException.
		if(truncString.length() > 100){
			truncString = truncString.substring(0, 99)+"...";
		}
		return truncString;
	}
	
	/**
	 * This method is used to edit or modify announcement, based on the include target and existing target changes
	 * @param operationTokenList
	 * @param includeValue
	 * @param includeType
	 * @param deleteParent
	 * @param parentColl
	 * @return
	 * @throws DCAPIException
	 */
	private Boolean editAnnouncement(ArrayList<String> operationTokenList, String includeValue,
	  String includeType,Boolean deleteParent,Long parentColl) throws DCAPIException {
		String sourceMethod = "editAnnouncement";
		if(!operationTokenList.isEmpty()){			
			parentColl = Long.valueOf(operationTokenList.get(0));
		}
		Long collectionId = null;
		HashMap oldTargets = null;
		Boolean modify = false;
		String oldtargets = "";
		String oldTargetType    = "";
		String newTargetType    = "";
		try {
			LOG_API.log(Level.INFO, sourceMethod + " :: Invoked");
			// Only the first token is used as the collection id. A missing or non-numeric token
			// ends up in the catch below.
			collectionId = Long.valueOf(operationTokenList.get(0));
			modify = true;
			parentColl = collectionId;
		   // The stored targets come back as a map whose "targetType" and "targets" entries are
		   // compared with the new request.
		   oldTargets = AnnouncementUtil.getInstance().getTargets(collectionId);
		   oldTargetType = (String) oldTargets.get("targetType");
		   oldtargets = (String) oldTargets.get("targets");
		   newTargetType = includeType;
		   // compareTargets returns true only when both strings have the same number of entries
		   // and each domain has the same users, in any order.
		   Boolean includeValueCheck = compareTargets(oldtargets, includeValue);
		   // Any failure while reading the stored targets is printed, and the
		   // deleteParent passed in is returned, so the announcement is then modified in place.
		   if ((oldTargetType.equals(newTargetType)) && includeValueCheck) {
			 LOG_API.log(Level.INFO, "Target are the same. deleteParent = " + deleteParent + ", isModify = " + modify);
		   } else {
			   // true tells newOrModifyAnnouncement to delete the old collection and create a new
			   // one.
			   deleteParent = true;
			   LOG_API.log(Level.INFO, "Target changed. Delete Old Announcement with collectionID " + collectionId + " and create like new Announcement. deleteParent = " + deleteParent + ", isModify = " + modify);
		   } 
		}catch (Exception e1) {
		   e1.printStackTrace();
		}
		return deleteParent;
	}
	/**
	 * This method is used to delete the existing Announcements based on the collectionID
	 * @return 
	 * @throws DCAPIException
	 * 
	 */
	public Object deleteAnnouncement(List collectionId,HttpServletRequest request) throws DCAPIException, Exception {
		String sourceMethod  = "deleteAnnouncement";
		Object result    = null;
		try {
			// Only the first element is read. Brackets are removed and the rest is split on
			// commas, so "101,102" or "[101,102]" yield ids 101 and 102.
			String operationTokenListArray = collectionId.get(0).toString();
			operationTokenListArray = operationTokenListArray.replaceAll("\\[", "").replaceAll("\\]", "");
			String[] collectionIds = operationTokenListArray.split(",");
			LOG_API.log(Level.INFO, sourceMethod + " :: Invoked for collectionIds - " + operationTokenListArray);
			// The caller's list is changed in place. The first element is removed and the parsed
			// Long ids are inserted at the front, and that list is then passed on as
			// collectionIds.
			collectionId.remove(0);
			for (int i = 0; i < collectionIds.length; i++) {
				Long id = Long.valueOf(collectionIds[i]);
				// For each id, the status change and the on-demand task are done before the bulk
				// request below covers all the ids together.
				AnnouncementUtil.getInstance().changeAnnouncementStatus(4, id);
				AnnouncementUtil.getInstance().setOnDemandTask(request, id);
				collectionId.add(i, id);
				LOG_API.log(Level.INFO, id + " deleted");
			}
			Properties configProp = new Properties();
			Long userID = Long.valueOf("11");
			configProp.put("collectionIds", collectionId);
			configProp.put("userID", userID);
			final ConfigRequestHandler crh = new ConfigRequestHandler();
			// The bulk request gets the whole list of Long ids and the fixed user id.
			crh.handleRequest(9, configProp);
			result = DCAPIUtil.getInstance().getJSONResponseString(null, "SUCCESS - Announcement Deleted Successfully", DCAPIAnnouncementExecutor.operName);
			LOG_API.log(Level.INFO, "MARK_AS_DELETE SUCCESS");
			return result;
		} catch (Exception exception) {
			// Any failure, including an id that is not a number, is reported as HTTP 500.
			DCAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Exception while Deleting Announcement",exception, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return result;
	}
	/**
	 * Function used to set request attributes
	 * @param request
	 */
	private void setRequestAttributes(HttpServletRequest request) {
		String sourceMethod = "setRequestAttributes";
		try {
			LOG_API.log(Level.INFO, sourceMethod + " :: Invoked");
			// Sets fixed attribute values for an announcement made by the system user. includeType
			// and configType are always "User" and "user".
			request.setAttribute("moduleConfig", "createConfiguration");
			request.setAttribute("environmentType", "1");
			Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			// Without MSP the account name is cleared. With MSP the value already set by
			// validateAnnouncementUserforMSP is kept.
			if (!isMSP) {
				request.setAttribute("accountName", "");
			} else {
				request.setAttribute("accountName", request.getAttribute("accountName"));
			}
			request.setAttribute("includeType", "User");
			request.setAttribute("configName", "ANNOUNCEMENT");
			request.setAttribute("configType", "user");
			request.setAttribute("loginName", "SDP-SYSTEM-USER");
			request.setAttribute("server_env", "");
			request.setAttribute("state", "ApplyNow");
			final String isDemoMode = String.valueOf(ApiFactoryProvider.getDemoUtilAPI().isDemoMode());
			request.setAttribute("SOM_DEFINED", SoMUtil.getInstance().isSoMDefined());
			request.setAttribute("isDemoMode", isDemoMode);
			// Reads back the attribute set a few lines earlier, so the config id is always looked
			// up for "ANNOUNCEMENT".
			final String configName = (String) request.getAttribute("configName");
			final int configID = SYMConfigUtil.getConfigID(configName);
			final Properties cfgParams = ConfigUtil.getConfigurationParams(new Integer(configID));
			request.setAttribute("configParams", cfgParams);
		} catch (Exception exception) {
			// Failures are only printed. Attributes set before the failure stay on the request,
			// and the caller carries on.
			exception.printStackTrace();
		}
	}
	/**
	 * This method is used to compare the the old Targets with the new added one.
	 * @param oldtargets
	 * @param includeValue
	 * @return
	 * @throws DCAPIException
	 */
	private Boolean compareTargets(String oldtargets, String includeValue) throws DCAPIException {
		String sourceMethod = "compareTargets";
		// check starts true and is set to false if parsing throws, so the targets then count as
		// changed.
		Boolean check = true;
		HashMap oldTargets = new HashMap();
		HashMap newTargets = new HashMap();
		try {
			LOG_API.log(Level.INFO, sourceMethod + " :: Invoked for old Target - "+truncateString(oldtargets)+", and new Target - "+truncateString(includeValue));
			// Each ;-separated entry, old and new, is expected as DOMAIN(u1,u2). The text before (
			// is the domain, and the text between the brackets is its users.
			String[] oldTargetsDomain = oldtargets.split(";");
			String[] newTargetsDomain = includeValue.split(";");
			String domains = null;
			// Java's split drops trailing empty strings, so "D1(a);D2(b);" gives two entries.
			// Different entry counts mean the targets changed.
			if (oldTargetsDomain.length == newTargetsDomain.length) {
				for (int i = 0; i < oldTargetsDomain.length; i++) {
					String oldDomainUsers = oldTargetsDomain[i];
					String newDomainUsers = newTargetsDomain[i];

					String oldDomain = oldDomainUsers.substring(0, oldDomainUsers.indexOf("("));
					String oldUsers = oldDomainUsers.substring(oldDomainUsers.indexOf("(") + 1, oldDomainUsers.indexOf(")"));

					String newDomain = newDomainUsers.substring(0, newDomainUsers.indexOf("("));
					String newUsers = newDomainUsers.substring(newDomainUsers.indexOf("(") + 1, newDomainUsers.indexOf(")"));

					oldTargets.put(oldDomain, oldUsers);
					newTargets.put(newDomain, newUsers);
					// Only the new domains are checked. A new domain that is missing from the old
					// targets makes get return null, which throws in the loop below, so check
					// becomes false.
					domains = domains == null ? newDomain : domains + "," + newDomain;
				}

				String[] newDomains = domains.split(",");
				// The loop stops at the first domain whose users differ.
				for (int i = 0; (i < newDomains.length) && check; i++) {
					String[] oldDomUsers = oldTargets.get(newDomains[i]).toString().split(",");
					String[] newDomUsers = newTargets.get(newDomains[i]).toString().split(",");
					// Sorting makes the order of users irrelevant. For example, old "D(a,b)" and
					// new "D(b,a)" both become [a,b] and compare equal.
					Arrays.sort(oldDomUsers);
					Arrays.sort(newDomUsers);
					check = Arrays.equals(oldDomUsers, newDomUsers);
				}
			} else {
				check = false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			check = false;
		}
		return check;
	}
	/**
	 * This method is used to check the token list is empty or not and it will call methods to execute add/modify
	 * @param tokenList
	 * @param isModify
	 * @throws DCAPIException
	 */
	public void checkTokenList(ArrayList tokenList,Boolean isModify) throws DCAPIException{
		String sourceMethod = "checkTokenList";
		LOG_API.log(Level.INFO,sourceMethod+" :: Invoked for operationTokenList - "+tokenList);
		Long collectionId = null;
		// An empty token list is reported as HTTP 400.
		if(tokenList.isEmpty()){
			DCAPIUtil.getInstance().logAndThrowAPIException(Level.WARNING, "Tokenlist is empty for "+DCAPIAnnouncementExecutor.operName, HttpServletResponse.SC_BAD_REQUEST);
		}else if(isModify){
			// A modify uses only the first token as the collection id. A non-numeric token throws
			// NumberFormatException, not a DCAPIException.
			collectionId = Long.parseLong(tokenList.get(0).toString());
			checkEditAnnouncements(collectionId);
		}else{
			// The methods below change this same list object in place, so the caller sees the
			// filtered ids even though the return value is only assigned locally.
			tokenList = checkOperationTokenList(tokenList,isModify);
		}
	}
	/**
	 * This method is used to check the existing Announcements whether it exists or deleted in the Desktop Central.
	 * @param collectionId
	 * @throws DCAPIException 
	 */
	private void checkEditAnnouncements(Long collectionId) throws DCAPIException {
		String sourceMethod = "checkAnnouncementStatus";
		try {
			LOG_API.log(Level.INFO,sourceMethod+" :: Invoked for collectionId - "+collectionId);
			String baseTblName = "Collection";
			SelectQuery query  = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTblName));
			Criteria criteriaCollnId = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
			// Only rows with COLLECTION_STATE 0 count as live. If no live row matches, the request
			// is reported as HTTP 500.
			Criteria criteriaIsDeleted = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL);
			criteriaCollnId = criteriaCollnId.and(criteriaIsDeleted);
			query.setCriteria(criteriaCollnId);
			query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
			final DataObject dataObject = SyMUtil.getPersistence().get(query);
			if(dataObject.isEmpty()){
				DCAPIUtil.getInstance().logAndThrowAPIException(Level.WARNING, "Announcement has been deleted/modified in DC", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (DCAPIException dcapie) {
			throw dcapie;
		} catch (Exception e) {
			// Exceptions other than DCAPIException are only printed, so the check passes without
			// error.
			e.printStackTrace();
		}
	}
	/**
	 * This method is used to check Array of Operation Token List is empty or not.
	 * @param operationTokenList
	 * @param isModify
	 * @throws DCAPIException
	 */
	private ArrayList checkOperationTokenList(ArrayList<String> operationTokenList,Boolean isModify) throws DCAPIException {
		String sourceMethod = "checkOperationTokenList";
		LOG_API.log(Level.INFO,sourceMethod+" :: Invoked for operationTokenList = "+operationTokenList+", isModify = "+isModify);
		// An empty list is reported as HTTP 500.
		if(operationTokenList.isEmpty()){
			DCAPIUtil.getInstance().logAndThrowAPIException(Level.WARNING, "The announcement does not exist in Desktop Central", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}else if(!isModify){
			// A single token holding comma-separated ids, e.g. "101,102", is split into separate
			// entries of the list passed in. A single id keeps the list passed in.
			String[] tokenList = operationTokenList.get(0).split(",");
			if(!isModify && tokenList.length > 1){
				operationTokenList.clear();
				operationTokenList.addAll(Arrays.asList(tokenList));
			}
			// Keeps only the ids that are still live. The result is the same list object the
			// caller passed in.
			operationTokenList = checkDeletedAnnouncements(operationTokenList);
		}
		return operationTokenList;
	}
	/**
	 * This method is used to check the Collection IDs whether it stil present on Desktop Central or not, if not this method will remove those ID from operationTokenList.
	 * @param operationTokenList
	 * @throws DCAPIException 
	 */
	private ArrayList<String> checkDeletedAnnouncements(ArrayList<String> operationTokenList) throws DCAPIException {
		// An alias, not a copy. Clearing or adding through either name changes the caller's list.
		ArrayList<String> collectionIds    = operationTokenList;
		String sourceMethod = "checkDeletedAnnouncements";
		Long collectionId = null;
		Row collectionRow  = null;
		Iterator it = null;
		try {
			LOG_API.log(Level.INFO,sourceMethod+" :: Invoked for collectionIds - "+collectionIds);
			String baseTblName = "Collection";
			SelectQuery query  = (SelectQuery) new SelectQueryImpl(Table.getTable(baseTblName));
			String collectionIdsDeleted    = "None";
			String collectionIdsNotDeleted = "None";
			// Matches every token at once with IN, together with the COLLECTION_STATE 0 test used
			// in checkEditAnnouncements.
			final Criteria criteriaCollnId = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"),collectionIds.toArray(),QueryConstants.IN);
			final Criteria criteriaIsDeleted = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), Integer.valueOf(0), QueryConstants.EQUAL);
			final Criteria criteriaCollnIds = criteriaCollnId.and(criteriaIsDeleted);
			query.setCriteria(criteriaCollnIds);
			query.addSelectColumn(Column.getColumn(null, "*"));
			final DataObject dataObject = SyMUtil.getPersistence().get(query);
			// If none of the ids is live, the list is cleared and the request is reported as HTTP
			// 500.
			if(dataObject.isEmpty()){
				collectionIds.clear();
				collectionIdsDeleted = operationTokenList.toString();
				DCAPIUtil.getInstance().logAndThrowAPIException(Level.WARNING, "Announcement has been deleted/modified in DC", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}else{
				for(it = dataObject.getRows("Collection");it.hasNext();){
					collectionRow = (Row) it.next();
					collectionId = (Long) collectionRow.get("COLLECTION_ID");
					collectionIdsNotDeleted = collectionIdsNotDeleted.equalsIgnoreCase("None") ? collectionId.toString() : collectionIdsNotDeleted+","+collectionId.toString();
				}
				// The list is cleared and then refilled below with the live ids as strings. For
				// example, tokens ["101","102"] with only 101 live become ["101"].
				operationTokenList.clear();
				LOG_API.log(Level.INFO,collectionIdsNotDeleted+" are still present in Desktop Central. "+collectionIdsDeleted+" have already been edited or deleted.");
			}
			String[] collnIdsNotDel = collectionIdsNotDeleted.split(",");
			for(int i=0;i<collnIdsNotDel.length;i++){
				operationTokenList.add(collnIdsNotDel[i]);
			}
		} catch (DCAPIException dcapie) {
			throw dcapie;
		} catch (Exception e) {
			// Other exceptions are only printed, and the list is returned in whatever state it had
			// reached at that point.
			e.printStackTrace();
		}
		return operationTokenList;
	}
	/**
	 * This method will Check the Json of "Target_Details" key is null or not
	 * @param jsonObject
	 * @return announcementJSON
	 * @throws DCAPIException
	 * @throws Exception
	 */
	public JSONObject checkTargetDetails(Object jsonObject) throws DCAPIException, Exception {
		String sourceMethod = "checkTargetDetails";
		LOG_API.log(Level.INFO, sourceMethod + " :: Invoked");
		// Parses a copy of the input. A missing Target_Details key throws from get, and an empty
		// Target_Details is reported as HTTP 400. The copy is returned.
		JSONObject announcementJSON = new JSONObject(jsonObject.toString());
		JSONObject targetsJSON = (JSONObject) announcementJSON.get("Target_Details");
		if (targetsJSON.length() == 0) {
			DCAPIUtil.getInstance().logAndThrowAPIException(Level.WARNING, "Target_Details is empty", HttpServletResponse.SC_BAD_REQUEST);
		}
		return announcementJSON;
	}
}
