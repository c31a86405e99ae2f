/*
 * Serves user-management API calls: listing console users with their email, listing users absent
 * from SDPDCMappedUser, returning a technician's API key, checking whether a login manages a
 * computer, listing the users of a resource, grouping a login's roles by name suffix, and finding
 * resources tied to an email. Each API-facing method reads its inputs from the APIRequest
 * parameter map or the servlet request, queries persistence or handler classes, and builds a JSON
 * result. Most of them catch exceptions, log them to the user-management logger and return
 * whatever JSON was built so far. One shared instance is handed out by getInstance, and the class
 * keeps no per-request state.
 */
package com.adventnet.sym.server.dcapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataCollectorAPI {
	/**
	 * Created lazily by the first getInstance call and reused after that.
	 */
	public static UserDataCollectorAPI userDataCollectorAPI = null;

	private static Logger userMgmtLogger = Logger.getLogger("UserManagementLogger");
	/**
	 * Passed as the second argument to fetchOrAddAndFetchAPICredentials by both API-key methods.
	 */
	public static final Integer USER_AUTOMATIC = 2;
	
	// get single instance
	public static UserDataCollectorAPI getInstance() {
		userDataCollectorAPI = (userDataCollectorAPI == null) ? new UserDataCollectorAPI() : userDataCollectorAPI;
		return userDataCollectorAPI;
	}

	/**
	 * Builds one JSON object per user returned by DCCoreUserHandler.getDCUsers, copying fields
	 * from each Hashtable and adding the email looked up by USER_ID. The apiRequest argument is
	 * not read. The try sits inside the loop, so a JSONException drops only that one user; other
	 * exceptions leave the method.
	 */
	public JSONArray fetchAvailableUsers(APIRequest apiRequest) {
		JSONArray userDetailsArray = new JSONArray();

		ArrayList userList = DCCoreUserHandler.getDCUsers();
		Iterator userItr = userList.iterator();
		while(userItr.hasNext()) {
			Hashtable userDetailsHash = (Hashtable) userItr.next();
			JSONObject userDetails = new JSONObject();
			try {
				userDetails.put("LOGIN_ID",userDetailsHash.get("LOGIN_ID"));
				// A missing LOGIN_ID makes toString throw a NullPointerException, which the
				// JSONException handler does not catch.
				userDetails.put("LOGIN_ID_STRING",userDetailsHash.get("LOGIN_ID").toString());
				userDetails.put("NAME",userDetailsHash.get("NAME"));
				userDetails.put("DOMAINNAME",userDetailsHash.get("DOMAINNAME"));
				userDetails.put("ROLE",userDetailsHash.get("ROLE"));
				userDetails.put("USER_ID",userDetailsHash.get("USER_ID"));

				// The cast requires USER_ID to be stored as a Long in the user hash.
				Long user_id = (Long) userDetailsHash.get("USER_ID");
				String email = DMUserHandler.getUserEmailID(user_id);
				userDetails.put("EMAIL",email);
				userDetailsArray.put(userDetails);
			} catch (JSONException e) {
				userMgmtLogger.log(Level.SEVERE,"Exception while collecting user details via API: "+e);
			}
		}
		return userDetailsArray;
	}
	
	/**
	 * Returns users whose LOGIN_ID has no row in SDPDCMappedUser. The inner join limits the query
	 * to mapped login IDs, and the user list is then filtered against them. Any exception stops
	 * the work and returns the users gathered so far.
	 */
	public JSONArray getDCSDPMappedUsers(APIRequest apiRequest){
		JSONArray userDetailsArray = new JSONArray();
		ArrayList userList = DCCoreUserHandler.getDCUsers();
		Iterator userItr = userList.iterator();
		try{
			SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			Join userLoginJoin = new Join("AaaLogin", "SDPDCMappedUser",new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN);
			selectQuery.addJoin(userLoginJoin);
			selectQuery.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			Iterator loginRows =dataObject.getRows("AaaLogin");
			
			// contains compares with equals, so a user's LOGIN_ID must be a Long to match these
			// IDs.
			ArrayList mappeduserList =new ArrayList();

			while(loginRows.hasNext())
			{
				Row loginrow = (Row) loginRows.next();
				Long loginID =  (Long)loginrow.get("LOGIN_ID");
				mappeduserList.add(loginID);
			}
			while(userItr.hasNext()) {
				
				Hashtable userDetailsHash = (Hashtable) userItr.next();
				JSONObject userDetails = new JSONObject();
				// For example, with users whose LOGIN_IDs are 1, 2 and 3 and a mapping row for 2,
				// the array holds users 1 and 3.
				if(!mappeduserList.contains(userDetailsHash.get("LOGIN_ID"))){
					userDetails.put("LOGIN_ID",userDetailsHash.get("LOGIN_ID"));
					userDetails.put("NAME",userDetailsHash.get("NAME"));
					userDetails.put("DOMAINNAME",userDetailsHash.get("DOMAINNAME"));
					userDetails.put("ROLE",userDetailsHash.get("ROLE"));
					userDetailsArray.put(userDetails);
					}
				}
			}
			catch (Exception e) {
				userMgmtLogger.log(Level.SEVERE,"Exception while collecting user details via API: "+e);
			}
		return userDetailsArray;
	}

	/**
	 * Returns the technician's API key Base64-encoded, but only when the requesting loginid has an
	 * admin role. Otherwise it sets STATUS to Error. techloginid is parsed before the try, so a
	 * non-numeric value throws NumberFormatException to the caller. If no key comes back, the
	 * object is returned empty.
	 */
	public JSONObject fetchAPIKeyForTech(APIRequest apiRequest) {
		JSONObject apiDetails = new JSONObject();
		HashMap parameterList = apiRequest.getParameterList();
		Long loginID = (Long) parameterList.get("loginid");
		String techIDStr = (String) parameterList.get("techloginid");
		Long techID = Long.valueOf(techIDStr);
		try {
			if (DCCoreUserHandler.isUserInAdminRole(loginID))
			{
				String apiKey = ApiFactoryProvider.getFetchOrAddAndFetchAPICredentials(false).fetchOrAddAndFetchAPICredentials(techID,USER_AUTOMATIC);
				if(apiKey != null)
				{
					apiDetails.put("TECH_LOGIN_ID",techID);
					apiDetails.put("APIKEY",getEncodedKey(apiKey));
				}
			}
			else
			{
				apiDetails.put("STATUS","Error");
				apiDetails.put("MESSAGE","Requested User is not an admin");
			}
		} 
		catch (Exception ex) {
			userMgmtLogger.log(Level.SEVERE,"Exception while collecting API Key details via API: "+ex);
		}
		return apiDetails;
	}
	
	/**
	 * Resolves the managed computer's resource ID from name, domain, the current customer and the
	 * unique value, then asks whether loginid manages it. On any failure the response has no
	 * isUserManagingResource key.
	 */
	public JSONObject isUserManagingResource(APIRequest apiRequest) {
		HashMap parameterList = apiRequest.getParameterList();
		Long loginID = (Long) parameterList.get("loginid");
		String resourceName = (String) parameterList.get("resourcename");
		String domainName = (String) parameterList.get("domainname");
		String uniqueValue = (String) parameterList.get("uniqueValue");
		JSONObject responseJSON = new JSONObject();
		try
		{
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			Long resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(new Computer(resourceName, domainName, customerId, uniqueValue, null));
			boolean isUserManagingComp = DCCoreUserHandler.isUserManagingComputer(loginID, resourceID);
			responseJSON.put("isUserManagingResource", isUserManagingComp);
		}
		catch(Exception e){
			userMgmtLogger.log(Level.SEVERE,"Exception while checking if user is Managing Resource "+e );
		}
		return responseJSON;
	}

	
	/**
	 * resourceid arrives as a String and serves both as the parsed Long and as the JSON key, so
	 * "42" yields {"42": [users]}. An empty list gives STATUS Error. A parse failure is logged and
	 * an empty object is returned.
	 */
	public JSONObject fetchUsersforComputer(APIRequest apiRequest){
		JSONObject userDetails =new JSONObject();
		try{
			HashMap parameterList = apiRequest.getParameterList();
			String resourceID=(String)parameterList.get("resourceid");
			List resourceUserList = DCChatUtil.getInstance().getUsersListForResource(Long.valueOf(resourceID));
			if(resourceUserList.isEmpty()){
				userDetails.put("STATUS", "Error");
				userDetails.put("MESSAGE", "User is not available for that computer");
			}
			else{
				userDetails.put(resourceID, resourceUserList);
			}
		}catch(Exception e){
			userMgmtLogger.log(Level.SEVERE, "Exception while getting the user names for particular computer "+ e);
		}
		return userDetails;
	}
	
	/**
	 * Returns the raw key, without encoding. It first reads a stored APIKeyDetails row for this
	 * login and service type. If there is none and the login exists in AaaLogin, it asks the
	 * credential provider to fetch or create one. It returns null for an unknown login or on any
	 * exception.
	 */
	public String fetchAPIKeyForTech(Long loginId) {
		String apiKey = null;
		// Only keys stored with this SERVICE_TYPE value are read.
		int serviceTypeForRestAPI = 301;
		try {
			
			SelectQuery apiKeyDetailsSelect = new SelectQueryImpl(Table.getTable("APIKeyDetails"));
			apiKeyDetailsSelect.addSelectColumn(Column.getColumn("APIKeyDetails", "LOGIN_ID"));
			apiKeyDetailsSelect.addSelectColumn(Column.getColumn("APIKeyDetails", "APIKEY"));
			apiKeyDetailsSelect.addSelectColumn(Column.getColumn("APIKeyDetails", "SERVICE_TYPE"));
			
			Criteria loginIdCrit = new Criteria(Column.getColumn("APIKeyDetails", "LOGIN_ID"), loginId, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
			Criteria serviceTypeCrit = new Criteria(Column.getColumn("APIKeyDetails", "SERVICE_TYPE"), serviceTypeForRestAPI, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
			Criteria apiKeyCrit = loginIdCrit.and(serviceTypeCrit);
			apiKeyDetailsSelect.setCriteria(apiKeyCrit);
			
			DataObject apiKeyDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(apiKeyDetailsSelect);
			
			// A null or empty result means no stored key, which sends the call to the
			// create-or-fetch path.
			if(apiKeyDO == null || apiKeyDO.isEmpty())
				{
				Criteria techIdCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
				if (DCCoreUserHandler.isUserAvailable(techIdCriteria)) {
					apiKey = ApiFactoryProvider.getFetchOrAddAndFetchAPICredentials(false).fetchOrAddAndFetchAPICredentials(loginId,USER_AUTOMATIC);
				}
			}
			else
			{
				// If several rows match, only the first one's key is used.
				Row apiKeyDetails = apiKeyDO.getFirstRow("APIKeyDetails");
				apiKey = (String) apiKeyDetails.get("APIKEY");
			}
		}
		catch (Exception ex) {
			userMgmtLogger.log(Level.SEVERE,"Exception while collecting api key details via API: "+ex);
		}
		return apiKey;
	}

	/**
	 * Unlike the other endpoints, this one lets exceptions reach the caller. When no login row
	 * matches, accountId stays null and is passed on as null. Role names are sorted by
	 * case-sensitive suffix, tested in the order Read, Write, Admin: "Patch_Read" goes to read and
	 * "Patch_Admin" to admin. Names with any other ending are left out.
	 */
	public JSONObject getUserPermissions(APIRequest apiRequest) throws Exception{
		HashMap parameterList = apiRequest.getParameterList();
		Long loginId = (Long)parameterList.get("loginid");
		JSONObject userPermissionObj = new JSONObject();
        SelectQuery selectQuery = DCCoreUserHandler.getLoginAccountQuery();
        Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(selectQuery);
        Row accountRow = null;
        Long accountId = null;
        if (!dataObject.isEmpty()) {
        	// Takes the AaaAccount row that the login account query joins to AaaLogin for this
        	// loginid.
        	accountRow = dataObject.getRow("AaaAccount");
        	accountId = (Long) accountRow.get("ACCOUNT_ID");
    	}

		Map<String, Long> authorizedRoleMap = DMUserHandler.getAuthorizedRolesForAccId(accountId);
		
		List readPriv = new ArrayList();
		List writePriv = new ArrayList();
		List adminPriv = new ArrayList();
		
		for (Map.Entry<String, Long> roleEntry: authorizedRoleMap.entrySet()) {
			String roleName = roleEntry.getKey();
			if (roleName.endsWith("Read")) {
				readPriv.add(roleName);
			} else if (roleName.endsWith("Write")) {
				writePriv.add(roleName);
			} else if (roleName.endsWith("Admin")) {
				adminPriv.add(roleName);
			}
		}
		
		// org.json wraps each List into a JSONArray when it is put.
		userPermissionObj.put("read", readPriv);
		userPermissionObj.put("write" , writePriv);
		userPermissionObj.put("admin", adminPriv);
		
		return userPermissionObj;
	}
	
	
	/**
	 * Finds resources linked to an email in three steps. subQuery2 takes AD user resources whose
	 * EMAIL_ADDR matches, with their name and NetBIOS domain. subQuery1 takes the AgentContact
	 * resource IDs whose ACTIVE_LOGGED_ON_USERS equals one of those names. The main query keeps
	 * Resource rows that share a domain with the AD matches and appear among those agent contacts.
	 */
	public JSONObject getResourceBasedOnUserEmail(APIRequest apiRequest){
		HttpServletRequest httpServletRequest = apiRequest.getHttpServletRequest();
		JSONObject responseJson=new JSONObject();
		try {
			// Read straight from the servlet request rather than from the APIRequest parameter map
			// used elsewhere.
			String userEmail=httpServletRequest.getParameter("email");
			SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
			SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("AgentContact"));
			SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("ADUser"));
			subQuery2.addJoin(new Join("ADUser","Resource",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
			subQuery2.addSelectColumn(Column.getColumn("ADUser", "RESOURCE_ID"));
			subQuery2.addSelectColumn(Column.getColumn("Resource", "NAME"));
			subQuery2.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			subQuery2.setCriteria(new Criteria(Column.getColumn("ADUser", "EMAIL_ADDR"), userEmail, QueryConstants.EQUAL, false));
			DerivedTable derivedTable2=new DerivedTable("ADUSER_RESOURCE_JOIN_WITH_EMAIL", subQuery2);
			subQuery1.addJoin(new Join(Table.getTable("AgentContact"), derivedTable2, new String[] {"ACTIVE_LOGGED_ON_USERS"}, new String[] {"NAME"}, Join.INNER_JOIN));
			subQuery1.addSelectColumn(Column.getColumn("AgentContact", "RESOURCE_ID"));
			DerivedTable derivedTable1=new DerivedTable("AGENTCONTACT_temp2", subQuery1);
			query.addJoin(new Join(Table.getTable("Resource"), derivedTable2, new String[] {"DOMAIN_NETBIOS_NAME"}, 
					new String[] {"DOMAIN_NETBIOS_NAME"}, Join.INNER_JOIN));
			query.addJoin(new Join(Table.getTable("Resource"), derivedTable1, new String[] {"RESOURCE_ID"}, 
					new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("Resource", "NAME"));
			query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			DataObject dataObject = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
			dataObject.size("Resource");
			if(dataObject!=null) {
				Iterator resource=dataObject.getRows("Resource");
				// Every row writes the same keys, so with several matches the response describes
				// the last row iterated. With no rows the response stays empty and has no status.
				while(resource.hasNext()) {
					Row row=(Row)resource.next();
					Long resourceId=(Long)row.get("RESOURCE_ID");
					String resourceType=row.get("RESOURCE_TYPE").toString();
					String resourceName=row.get("NAME").toString();
					if(resourceId!=null) {
						responseJson.put("status", "success");
						responseJson.put("resourceId", resourceId);
						// resourceType is set only when RESOURCE_TYPE is 1. For any other type the
						// key is absent, while status, resourceId and resourceName are still set.
						if(resourceType.equals("1")) 
							responseJson.put("resourceType", "computer");
						responseJson.put("resourceName", resourceName);
					}
					else 
						responseJson.put("status", "error");

				}
			}
		}
		catch(Exception e) {
			userMgmtLogger.log(Level.SEVERE,"Exception while getting the resource lastly used by the user : ",e);
			try {
				// Marks the response as failed; keys already put from earlier rows stay in it.
				responseJson.put("status", "error");
			}
			catch(Exception ex) {
				userMgmtLogger.log(Level.SEVERE,"Exception occurred while construction JSON : ",e);	
			}
		}
		return responseJson;
	}
	
	/**
	 * Encodes the key's bytes in the platform default charset, so "abc" becomes "YWJj". A null key
	 * is returned unchanged.
	 */
	public static String getEncodedKey(String apiKey) {
        if (apiKey != null) {
            apiKey = Base64.encodeBase64String(apiKey.getBytes());
        }
        return apiKey;
    }
}
