/*
 * Links the SDP helpdesk integration to DC users, customers and remote offices. Remote office
 * requests from the base server follow one of two paths. When a remoteOfficeDetail parameter is
 * present, a single office is updated at once. Otherwise the raw request body is queued as an
 * asynchronous SDPSyncTask, guarded by the SdpSyncInProgress integration parameter. User methods
 * build a JSON user object from stored scope and role data and from request fields, then pass it
 * to the user handlers; modifyHiddenRole uses the dcRole and sdpRole maps to move users between DC
 * roles and SDP hidden roles. The customer and mapping queries set the CustomerInfoThreadLocal
 * skip-customer-filter flag and restore the saved value in a finally block.
 */
package com.me.galderel.webclient.sdp.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mdm.group.MDMGroupHandler;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.som.core.RemoteOfficeDAOUtil;
import com.me.galderel.server.admin.CustomerInfoUtil;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.galderel.webclient.mesolutions.DCPluginUtil;
import com.me.galderel.webclient.sdp.SDPSyncTask;
import com.me.galderel.webclient.sdp.factory.SdpFactoryProvider;
import com.me.galderel.webclient.sdp.standalone.DCRequestHandler;
import com.me.devicemanagement.framework.server.api.DCSDPRequestAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.integration.constants.IntegrationUtilConstants;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.onpremise.uac.core.CoreUserUtil;
import com.me.ems.onpremise.uac.core.UserManagementUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance carries its own role maps, filled in the constructor, so anything reading dcRole
 * or sdpRole through getInstance always sees the constructor's entries and never sees changes made
 * on another instance.
 */
public class DCRequestHandlerUtil implements DCSDPRequestAPI {

	/**
	 * SDPIntegrationLog receives most messages; the second logger below is used only for the
	 * sync-task scheduling result and for hidden-role moves.
	 */
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("SDPIntegrationLog");
	private static java.util.logging.Logger sdpLogger = java.util.logging.Logger.getLogger("SDPLogger");
	/**
	 * Maps an SDP role key to the DC role name a user gets when leaving a hidden role, e.g.
	 * "DCTechnician" becomes "Customer Administrator"; modifyHiddenRole falls back to "Guest" for
	 * keys missing here, such as "DCRMC".
	 */
	public Map dcRole = new HashMap();
	/**
	 * Maps the same style of key to a hidden role name; containsValue is used throughout to test
	 * whether a role name is one of the three hidden roles, and get translates a key, e.g. "DCRMC"
	 * becomes "HelpDesk Asset & Remote".
	 */
	public Map sdpRole = new HashMap();
	/**
	 * Protected and per instance, so a subclass can supply its own remote office DAO for the
	 * branch office paths below.
	 */
	protected RemoteOfficeDAOUtil remoteOfficeDAOUtil = new RemoteOfficeDAOUtil();
	/**
	 * The two maps share the DC-prefixed key style but are not symmetric: "DCTechnician" exists
	 * only in dcRole and "DCRMC" only in sdpRole.
	 */
	public DCRequestHandlerUtil()
	{
		dcRole.put("DCAdmin", "Administrator");
		dcRole.put("DCGuest", "Guest");
		dcRole.put("DCTechnician", "Customer Administrator");
		sdpRole.put("DCAdmin", "HelpDesk Admin");
		sdpRole.put("DCGuest", "HelpDesk Asset");
		sdpRole.put("DCRMC", "HelpDesk Asset & Remote");
	}

	/**
	 * Builds a fresh object on every call instead of caching one, so each getInstance().sdpRole
	 * lookup also rebuilds both role maps.
	 */
	public static DCRequestHandlerUtil getInstance()
	{
		return new DCRequestHandlerUtil();
	}

	/**
	 * getCustomerId signals an unknown name with -1; in that case the customer is created with
	 * empty properties and the new ID is returned. For example, a name not yet stored gives -1,
	 * and addCustomer supplies the ID that is returned instead, so calling this method can add a
	 * customer as a side effect.
	 */
	public Long getCustomerID(String customerName) throws Exception{
		Long customerIDLong = CustomerInfoUtil.getInstance().getCustomerId(customerName);
		if (customerIDLong.equals(new Long(-1))) {
			customerIDLong = CustomerInfoUtil.getInstance().addCustomer(customerName, new Properties());
		}
		return customerIDLong;
	}

	/**
	 * Answers the base server through gerateResponseToBaseSserver with action "setCustomerID" on
	 * every path; the single-office path leaves that reply to updateBranchOffice.
	 */
	public void addBranchOfficeJson(HttpServletRequest request, HttpServletResponse response)
	{
		// Stays empty if the inner catch fires, so a failed scheduling attempt replies with an
		// empty result string rather than "success".
		String resultStr = new String();
		// Whether remoteOfficeDetail is present decides the mode: present means one office is
		// changed at once, absent means the request body holds the full sites-and-accounts array
		// for a background sync.
		String sitesAndAccounts = DCPluginUtil.getInstance().getDecodeValue(request, "remoteOfficeDetail");
		DataInputStream dis = null;
		try{
			if (sitesAndAccounts != null)
			{
                // updateBranchOffice reads the parameter again and writes its own reply, so the
                // return is needed to avoid reading the body and sending a second reply.
                updateBranchOffice(request, response);
                return;
            }
			// Reads the whole request body in 1024-byte chunks into memory and decodes it as
			// UTF-8; the text must be a JSON array for the parse below.
			dis = new DataInputStream(request.getInputStream());
			ByteArrayOutputStream inputLine = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = dis.read(readBuffer)) != -1) {
				inputLine.write(readBuffer, 0, bytesRead);
			}
			sitesAndAccounts= new String(inputLine.toByteArray(), StandardCharsets.UTF_8);
			try
			{
				// The integration parameter works as a lock across requests. Boolean.valueOf
				// accepts only "true" in any case, so "TRUE" blocks a new sync while "yes" or an
				// empty value lets one start.
				String syncInProgress = SolutionUtil.getInstance().getIntegrationParamsValue("SdpSyncInProgress");
				if(syncInProgress != null && !syncInProgress.isEmpty() && Boolean.valueOf(syncInProgress)){
					resultStr="syncinprogress";
				}else{
					// Parsing happens before anything is scheduled, so malformed JSON reaches the
					// catch below with no task queued and with the lock reset to false.
					JSONArray sitesAccountJson = new JSONArray(sitesAndAccounts);
					String loginName = SYMClientUtil.getCurrentlyLoggedInUserName(request);
					// The sites array is handed to the task twice, in the task info map and in the
					// properties; the login name becomes an empty string when no user is logged
					// in.
					HashMap taskInfoMap = new HashMap();
					Properties prop = new Properties();
					prop.put("sitesJson", sitesAccountJson);
					taskInfoMap.put("taskName", "SDPSyncTask");
					taskInfoMap.put("schedulerTime", System.currentTimeMillis());
					taskInfoMap.put("sitesJson", sitesAccountJson);
					taskInfoMap.put("loginName", loginName != null ? loginName : "");
                    // The lock flag is written only after the scheduler accepted the task; if
                    // scheduling throws, the catch clears the flag, so a failed start does not
                    // leave later requests answered with "syncinprogress".
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.galderel.webclient.sdp.SDPSyncTask", taskInfoMap, prop);
					SolutionUtil.getInstance().updateIntegrationParameter("SdpSyncInProgress","true");
					resultStr="success";
				}
				sdpLogger.log(Level.INFO,"addBranchOfficeJson() Adding Task SDP Account & RemoteOffice Sync Status: "+resultStr);
			}
			catch(Exception ex)
			{
				sdpLogger.log(Level.WARNING,"addBranchOfficeJson() Exception while Adding Task SDP Account & RemoteOffice Sync : ",ex);
				// Resetting here means any failure while parsing, scheduling or writing the flag
				// leaves the lock open for the next request.
				SolutionUtil.getInstance().updateIntegrationParameter("SdpSyncInProgress","false");
			}
			// Sends "syncinprogress", "success", or an empty string after an inner failure.
			DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, response, "setCustomerID", resultStr, "", -1);
		}
		catch(Exception e)
		{
			// Covers failures while reading the body or sending the reply above; the base server
			// still receives "success" here.
			logger.log(Level.WARNING,"addBranchOfficeJson() Exception while ACCOUNT & BRANCHOFFICE SYNC");
			try{
				DCPluginUtil.getInstance().
				gerateResponseToBaseSserver(request, response, "setCustomerID", "success", "", -1);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		finally
		{
			// dis stays null on the remoteOfficeDetail path, hence the null check before closing.
			try
			{
				if(dis != null) {
					dis.close();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles one office change. With integratedCustomerId present, customer and office creation
	 * is delegated to DCPluginUtil; otherwise the office is found by its old name and renamed, or
	 * created under the new name. Every outcome, including an exception, replies "success" to the
	 * base server.
	 */
	private void updateBranchOffice(HttpServletRequest request, HttpServletResponse response) {
		try {
            String remoteOfficeDetails = DCPluginUtil.getInstance().getDecodeValue(request, "remoteOfficeDetail");
			if(remoteOfficeDetails != null) {
				JSONArray jsonArray = new JSONArray(remoteOfficeDetails);
				// Only the first element is used; an empty array throws a JSONException, which
				// ends in the catch with a "success" reply.
				JSONObject officeJsonDetails = jsonArray.getJSONObject(0);
				// optString with a null default turns absent keys into null, which the old-name
				// check below depends on.
				String customerName = officeJsonDetails.optString("accountName", null);
				String remoteOldName = officeJsonDetails.optString("oldRemoteOfficeName", null);
				String remoteCurrentName = officeJsonDetails.optString("remoteOfficeName", null);
				boolean defaultSite = officeJsonDetails.optBoolean("defaultSite", false);
                // Resolved before the branch, so an unknown account name is added as a customer
                // even on the integrated path, where the ID is then replaced.
                Long customerID=getCustomerID(customerName);
                String integratedCustomerID  = officeJsonDetails.optString("integratedCustomerId", null);
                String logInName = SYMClientUtil.getCurrentlyLoggedInUserName(request);
                // For integrated products, DCPluginUtil adds or updates both the customer and the
                // remote office from the same JSON object and returns -1 on failure.
                if (integratedCustomerID != null)
				{
                    customerID = DCPluginUtil.getInstance().addorupdateCustomersForIntegratedProducts(officeJsonDetails, logInName);
                    // -1 means no customer could be set up; the reply is still "success" and no
                    // office is touched.
                    if(customerID == -1L) {
                        DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, response, "setCustomerID", "success", "", -1);
                        return;
                    }
                    Long branchId = DCPluginUtil.getInstance().addorupdateROForIntegratedProducts(officeJsonDetails, logInName, customerID);
                    // The default remote office is set only for an office that exists and whose
                    // stored details report hasDS as false; the details are fetched as the
                    // SDP-SYSTEM-USER user.
                    if (branchId != -1L) {
                        Map result1 = remoteOfficeDAOUtil.getRemoteOffice(branchId, DMUserHandler.getUserID("SDP-SYSTEM-USER"),customerID);
                        boolean hasDS = (boolean) result1.get("hasDS");
                        if (defaultSite && !hasDS) {
                            remoteOfficeDAOUtil.addOrUpdateDefaultRemoteOffice(customerID, branchId);
                        }
                    }
                }else {
                    // getCustomerID above already tried to create the customer, so this second
                    // attempt through SDPSyncTask runs only if that still returned -1.
                    if (customerID.equals(new Long(-1))) {

                        customerID = SDPSyncTask.addSdpCustomer(logInName, customerName, customerID);
                    }
                    // The branch is looked up by its old name within the customer; -1 means no
                    // such office, which sends the flow to the creation branch below.
                    Long branchId = BranchOfficeUtil.getBranchOfficeID(remoteOldName, customerID);
                    if (!customerID.equals(-1L)) {
                        boolean hasDS = false;
                        // Existing office with a known old name: its full stored settings map is
                        // fetched, renamed and written back through addOrUpdateRemoteOffice.
                        if (!branchId.equals(-1L) && remoteOldName != null) {
                            Map result1 = remoteOfficeDAOUtil.getRemoteOffice(branchId, DMUserHandler.getUserID("SDP-SYSTEM-USER"),customerID);
                            hasDS = (boolean)result1.get("hasDS");
                            Map dsDetails = (Map) result1.get("dsDetails");
                            if (dsDetails != null) {
                                ArrayList dsIP = new ArrayList(Collections.singletonList(dsDetails.get("dsIPAddress")));
                                String dsIPString = dsIP.toString();
                                dsIPString = dsIPString.replace("[", "").replace("]", "").replace(" ", "");
                                dsDetails.put("dsIPAddress", dsIPString);
                            }
                            result1.put("dsDetails", dsDetails);
                            // Only the name changes; every other setting read from the DB is sent
                            // back as it was.
                            result1.put("remoteOfficeName", remoteCurrentName);
                            Map remote = (Map) result1.get("remoteControlSettings");
                            Map replication = (Map) result1.get("replicationPolicy");
                            // The stored types must be Long for replicationPolicyID and Integer
                            // for compression and colorQuality, or the cast throws and the request
                            // ends in the catch with a "success" reply.
                            replication.put("replicationPolicyID", ((Long)replication.get("replicationPolicyID")).toString());
                            result1.put("remoteControlSettings", replication);
                            // compression and colorQuality are turned into strings inside the same
                            // map, which is then stored back under remoteControlSettings.
                            remote.put("compression", ((Integer)remote.get("compression")).toString());
                            remote.put("colorQuality", ((Integer)remote.get("colorQuality")).toString());
                            result1.put("remoteControlSettings",remote);
                            // A null result is not logged; otherwise the status flag and message
                            // are logged at warning level.
                            Map result = remoteOfficeDAOUtil.addOrUpdateRemoteOffice(result1,branchId,customerID);
                            if (result != null) {
                                boolean modifiesResult = (Boolean) result.get("status");
                                String message = (String) result.get("message");
                                logger.log(Level.WARNING, "Modifying '" + remoteOldName + "' Status " + modifiesResult + " Message " + message);
                            }
                        }else {
                            // Reached when no office exists under the old name or the old name is
                            // null; the ID of the newly created office replaces -1 so the
                            // default-site step below can use it.
                            branchId = SDPSyncTask.addSdpBranchOffice(customerName, remoteCurrentName,branchId);
                        }
                        // hasDS stays false for a newly created office, so a defaultSite request
                        // always applies in that case.
                        if (defaultSite && !hasDS) {
                            remoteOfficeDAOUtil.addOrUpdateDefaultRemoteOffice(customerID, branchId);
                        }
                    } else {
                        // The customer could neither be found nor created; nothing is changed, yet
                        // the reply below still reports "success".
                        logger.log(Level.WARNING,"Cannot Modify New Name branch ID "+branchId+" for Customer ID "+customerID);
                    }
                }
            }
			DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, response, "setCustomerID", "success", "", -1);
		}catch(Exception ex){
			logger.log(Level.WARNING, "Exception while Modifying BranchOffice New Name",ex);
			try {
				DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, response, "setCustomerID", "success", "", -1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates a DC user for an SDP user. Request fields select the password hash and its
	 * algorithm, a JSON user object is built with roles and customers, and CoreUserUtil adds the
	 * user. The login is then tagged "HelpDesk", its two-factor setting and password hash are
	 * written, and an audit line and an event are recorded.
	 */
	public void addPluginUserToDC(HttpServletRequest request, String sdpRole, String userName, String domainName, String customerIDS, String hiddenRole) throws Exception {
		boolean isDCUser = true;
		CoreUserUtil coreUserUtil = new CoreUserUtil();
		Map jsonParamMap = null;
		String email;
		String phNum;
		String algorithm;
		String createdtime;
		// POST calls read a "jsonParamMap" request attribute, which must be set or the lookups
		// throw; POST defaults a missing email, phone or creation time to "", while GET leaves
		// them null.
		boolean isPostCall = request.getMethod().equalsIgnoreCase("POST") ? true : false;
		jsonParamMap = (Map) request.getAttribute("jsonParamMap");
		if(isPostCall){
			email = jsonParamMap.containsKey("email")? jsonParamMap.get("email").toString():"";
			phNum = jsonParamMap.containsKey("phNumber")?jsonParamMap.get("phNumber").toString():"";
			algorithm = jsonParamMap.containsKey("algorithm") ? jsonParamMap.get("algorithm").toString():null;
			createdtime = jsonParamMap.containsKey("createdtime")? jsonParamMap.get("createdtime").toString():"";
		} else {
			email = request.getParameter("email");
			phNum = request.getParameter("phNumber");
			algorithm = request.getParameter("algorithm");
			createdtime = request.getParameter("createdtime");
		}
		String roleId = DCCoreUserHandler.getRoleID(sdpRole);
		Long creatorUserID = DMUserHandler.getUserID("SDP-SYSTEM-USER");
		String password = null;
		String salt = null;
		if(isPostCall) {
			// Any algorithm value other than "1" selects the bpassword and bsalt fields with
			// "bcrypt"; null or "1" selects password and salt with "MD5". For example, "2" gives
			// bcrypt and a missing value gives MD5.
			if(algorithm != null && !algorithm.equalsIgnoreCase("1")) {
				password = jsonParamMap.containsKey("bpassword") ? jsonParamMap.get("bpassword").toString():null;
				salt = jsonParamMap.containsKey("bsalt")? jsonParamMap.get("bsalt").toString():null;
				algorithm = "bcrypt";
			} else {
				password = jsonParamMap.containsKey("password")?jsonParamMap.get("password").toString() :null;
				salt = jsonParamMap.containsKey("salt")?jsonParamMap.get("salt").toString() :null;
				algorithm = "MD5";
			}
		} else {
			if(algorithm != null && !algorithm.equalsIgnoreCase("1")){
				password = request.getParameter("bpassword");
				salt = request.getParameter("bsalt");
				algorithm = "bcrypt";
			}else {
				password = request.getParameter("password");
				salt = request.getParameter("salt");
				algorithm = "MD5";
			}
		}
		try {
			// A NullPointerException while resolving the customer list is taken to mean no
			// customers were sent, so the user is created with an empty customer list.
			customerIDS = DCCoreUserHandler.getCustomerIdListForRole(roleId, customerIDS);
		} catch (NullPointerException e) {
			customerIDS = "";
			logger.log(Level.INFO, "No customers/account provided for user. ", e);
		}
		JSONObject addUserObj = new JSONObject();
		addUserObj.put("userName",userName);
		addUserObj.put("loginName",userName);
		addUserObj.put("password",password);
		addUserObj.put("role_ID",roleId);
		addUserObj.put("domainName",domainName);
		// The email is attached only when it is non-empty and no other user already has it;
		// otherwise the user is created without one, which also turns off the email-based
		// two-factor setting below.
		if (email != null && !email.isEmpty() && !coreUserUtil.isEmailAlreadyExists(email, null)) {
			addUserObj.put("USER_EMAIL_ID", email);
		} else {
			logger.log(Level.WARNING, "[SDP_USER_ACTIVATION] Given user email id is already present in EC, hence added user {0} in EC without Email", new Object[]{userName});
		}
		addUserObj.put("USER_PH_NO",phNum);
		addUserObj.put("USER_LOCALE","en_US");
		addUserObj.put("sCustomerIDs", customerIDS);
		addUserObj.put("mdmScope",0);
		addUserObj.put("scope",0);
		addUserObj.put("fromSDP",true);

		// True only when sdpRole is one of the three hidden role names in the sdpRole map, e.g.
		// "HelpDesk Asset".
		boolean isSdpRole = getInstance().sdpRole.containsValue(sdpRole);
		addUserObj.put(DCRequestHandler.isSDPRole, isSdpRole);
		addUserObj.put("currentUserID",creatorUserID);
		Object summaryGroupID = DCCoreUserHandler.getSummaryGroupID(roleId);
		if (summaryGroupID != null) {
			addUserObj.put("summaryGroupID", summaryGroupID);
		}
		addUserObj.put("isPluginUser", true);


		// Every new user manages all computers. Non-hidden roles also get all mobile devices and
		// the edition roles, plus RESTRICT_USER_TASKS when ENABLE_TASK_SHARING is set to anything
		// other than "true"; if the parameter is absent, no restriction is added.
		List roleNameList = new ArrayList();
		roleNameList.add("All_Managed_Computer");
		if (!getInstance().sdpRole.containsValue(sdpRole)) {
			roleNameList.add("All_Managed_Mobile_Devices");
			String enableTaskSharing = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
			if (enableTaskSharing != null && !enableTaskSharing.equalsIgnoreCase("true")) {
				roleNameList.add("RESTRICT_USER_TASKS");
			}
			List<String> editionAndEnterpriseRoles = DCCoreUserHandler.getEditionAndEnterpriseRoles();
			roleNameList.addAll(editionAndEnterpriseRoles);
		}
		// The role's own permission IDs are appended to those resolved from names; duplicates are
		// not removed.
		List<Long> list = DCCoreUserHandler.getRoleList(roleId);
		List<Long> roleIdsList = DCCoreUserHandler.getRoleIdsFromRoleName(roleNameList);
		roleIdsList.addAll(list);
		// In bundled integration a hidden role's permissions are added on top. A non-DC
		// Administrator gets those of "HelpDesk Admin", and a Guest with a hiddenRole key gets
		// those of its mapped role, e.g. "DCRMC" gives "HelpDesk Asset & Remote". The role_ID
		// already in the object keeps the original role.
		if (SolutionUtil.getInstance().isBundledIntegration())
		{
			List<Long> hiddenList = new ArrayList();
			if(!CustomerInfoUtil.isDC() && sdpRole.equalsIgnoreCase("Administrator"))
			{
				roleId = DCCoreUserHandler.getRoleID("HelpDesk Admin");
				hiddenList = DCCoreUserHandler.getRoleList(roleId);
			}
			else if(sdpRole.equalsIgnoreCase("Guest") && hiddenRole!=null)
			{
				String sdpHiddenRole = (String) getInstance().sdpRole.get(hiddenRole);
				roleId = DCCoreUserHandler.getRoleID(sdpHiddenRole);
				hiddenList = DCCoreUserHandler.getRoleList(roleId);
			}
			roleIdsList.addAll(hiddenList);
		}
		addUserObj.put("roleIdsList",roleIdsList);
		// The order matters: the user must exist to yield loginID before the application tag, the
		// two-factor flag (on only when an email was attached) and the password hash with the
		// caller's salt and algorithm can be written.
		Long loginID = coreUserUtil.addUser(addUserObj);
		DCUserHandler.addOrUpdateDCAaaLogin(loginID, "HelpDesk");
		DCUserHandler.updateTfaForPluginUser(loginID,addUserObj.has("USER_EMAIL_ID"));
		DCUserHandler.updateLoginPswd(loginID, password, salt, createdtime, algorithm);
		org.json.simple.JSONObject jsonObject =new org.json.simple.JSONObject();
		// Only the part before "@" goes into the remark, so "user@domain" is logged as "user"; a
		// null name becomes the text "null".
		jsonObject.put("REMARK", "User ".concat(String.valueOf(userName).split("@")[0]).concat(" has been added by ServiceDesk Plus."));
		com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger.log("DC_Integration", "DC_Integration_User", jsonObject,Level.INFO);
		DCEventLogUtil.getInstance().addEvent(701, "SDP-SYSTEM-USER", null, "dc.sdp.SDP_USER_ADDED", userName, true);
	}

	/**
	 * Rebuilds a modify request for an existing DC user linked to SDP. Scope, custom groups and
	 * remote offices come from stored data, and contact and password fields come from the request
	 * when one is given. The request then follows one of four paths: a direct role switch for
	 * DC-to-SDP moves, a plain modify for DC-created users, a modify without password, or a modify
	 * with password. The built object is returned.
	 */
	public JSONObject updatePluginUserToDC(HttpServletRequest request,Properties userInfoProps, String sdp_role, String userName, String domainName, String customerIDS) throws Exception {
		String cglistString = null;
		String createdtime = null;
		String phNum = null;
		String email = null;
		String modifiedRoleId = null;
		String algorithm=null;
		String password = null;
		String salt = null;
		Long scope = Long.valueOf(0L);
		Integer mdmScope = Integer.valueOf(0);
		List<Long> roleIdsList = new ArrayList();
		List roleNameList = new ArrayList();
		JSONObject modUserObj = new JSONObject();
		// LOGIN_ID must be present in the properties; user ID, locale, admin right, origin and
		// stored email are all derived from it.
		Long login_id = (Long) userInfoProps.get("LOGIN_ID");
		Long userID = DMUserHandler.getDCUserID(login_id);
		Locale userLocale = DMUserHandler.getUserLocaleFromDB(userID);
		boolean isAdmin = DMUserHandler.isUserInRole(login_id, "Common_Write");
		boolean isUserCreatedByDC = DMOnPremiseUserUtil.isUserCreatedByDC(login_id);
		String userEmailID = DMUserHandler.getUserEmailID(userID);

		// Both direction flags default to false when absent; modifyHiddenRole sets the SDP-to-DC
		// one.
		boolean isSdpToDc = userInfoProps.get("isSdpUserToDc")!=null ? (boolean) userInfoProps.get("isSdpUserToDc"):false ;
		boolean isDcToSdp = userInfoProps.get("isDcUserToSdp")!=null ? (boolean) userInfoProps.get("isDcUserToSdp"):false ;
		boolean isSdpManagedRole = getInstance().sdpRole.containsValue(sdp_role);

		// Stored scopes are read only for users who are neither Administrator nor hidden-role
		// users; all others keep scope 0 and mdmScope 0, meaning all computers and all devices. A
		// null MDM scope in the DB is treated as 0.
		if ((login_id != null) && (!sdp_role.equalsIgnoreCase("Administrator")) && (!isSdpManagedRole)) {
			scope = DCCoreUserHandler.getLoginScope(login_id);
			mdmScope=(Integer)DBUtil.getValueFromDB("AaaLoginExtn", "LOGIN_ID", login_id, "MDM_SCOPE");
			mdmScope = mdmScope == null ? 0 : mdmScope;
		}
		// mdmScope 0 grants all mobile devices to non-hidden roles; 1 collects the user's assigned
		// custom group IDs into a comma-separated string.
		if (mdmScope == 0) {
			if (!isSdpManagedRole)
				roleNameList.add("All_Managed_Mobile_Devices");
		} else if (mdmScope == 1) {
			List mdmCGList = MDMGroupHandler.getAssignedCustomGroupsForUser(login_id);
			for (int i = 0; i < mdmCGList.size(); i++) {
				@SuppressWarnings("unchecked")
				Hashtable hash = (Hashtable)mdmCGList.get(i);
				Long deviceId=(Long)hash.get("CUSTOM_GP_ID");
				if((cglistString == null) || (cglistString.isEmpty()))
					cglistString = deviceId.toString();
				else
					cglistString =  cglistString + "," + deviceId.toString();
			}
		}
		// Computer scope 0 grants all managed computers, 2 turns the user's remote offices into
		// the roList array, and 1 appends the user's custom groups to the same string as the MDM
		// groups; for example, MDM group 5 and computer group 9 give "5,9".
		if (scope == 0) {
			roleNameList.add("All_Managed_Computer");
		} else if (scope == 2) {
			List roList = DCUserHandler.getUserMappingRO(login_id);
			String rolistString = "";
			for (int i = 0; i < roList.size(); i++) {
				@SuppressWarnings("unchecked")
				Hashtable hash = (Hashtable)roList.get(i);
				Long roId =(Long)hash.get("REMOTE_OFF_ID");

				if(rolistString.isEmpty())
					rolistString = roId.toString();
				else
					rolistString = rolistString + "," + roId.toString();
			}
			if ((rolistString != null) && (!rolistString.isEmpty())) {
				logger.log(Level.WARNING, "rolistString", rolistString);
				String[] ro = rolistString.split(",");
				modUserObj.put("roList", ro);
			}
		} else if (scope == 1) {
			List cgList = DCUserHandler.getUserMappingCG(login_id);
			for (int i = 0; i < cgList.size(); i++) {
				@SuppressWarnings("unchecked")
				Hashtable hash = (Hashtable)cgList.get(i);
				Long cgId = (Long)hash.get("CUSTOM_GP_ID");
				if((cglistString == null) || (cglistString.isEmpty()))
					cglistString = cgId.toString();
				else
					cglistString = cglistString + "," + cgId.toString();
			}
		}
		// The merged group string is sent as one cgList array, so device and computer groups are
		// not told apart in the request.
		if ((cglistString != null) && (!cglistString.equalsIgnoreCase(""))) {
			logger.log(Level.WARNING, "cglistString", cglistString);
			String[] cg = cglistString.split(",");
			modUserObj.put("cgList", cg);
		}
		// A null request, as from invokeUpdatePluginUserToDC, leaves phone, password, salt,
		// algorithm and creation time null, so neither the phone nor the password is changed.
		if (request != null)
		{
			if(request.getMethod().equalsIgnoreCase("POST")) {
				Map jsonParamMap = (Map) request.getAttribute("jsonParamMap");
				createdtime = jsonParamMap.containsKey("createdtime")? jsonParamMap.get("createdtime").toString():null;
				phNum = jsonParamMap.containsKey("phNumber")? jsonParamMap.get("phNumber").toString():null;
				algorithm = jsonParamMap.containsKey("algorithm") ? jsonParamMap.get("algorithm").toString():null;
				email = jsonParamMap.containsKey("email") ? jsonParamMap.get("email").toString() :null;
				// Same choice as in addPluginUserToDC: any value other than "1" means bcrypt with
				// bpassword and bsalt, null or "1" means MD5 with password and salt.
				if(algorithm != null && !algorithm.equalsIgnoreCase("1")) {
					password = jsonParamMap.containsKey("bpassword") ? jsonParamMap.get("bpassword").toString():null;
					salt = jsonParamMap.containsKey("bsalt")? jsonParamMap.get("bsalt").toString():null;
					algorithm = "bcrypt";
				} else {
					password = jsonParamMap.containsKey("password")?jsonParamMap.get("password").toString() :null;
					salt = jsonParamMap.containsKey("salt")?jsonParamMap.get("salt").toString() :null;
					algorithm = "MD5";
				}
			} else {
				createdtime = request.getParameter("createdtime");
				phNum = request.getParameter("phNumber");
				algorithm = request.getParameter("algorithm");
				email = request.getParameter("email");
				if(algorithm != null && !algorithm.equalsIgnoreCase("1")){
					password = request.getParameter("bpassword");
					salt = request.getParameter("bsalt");
					algorithm = "bcrypt";
				}else{
					password = request.getParameter("password");
					salt = request.getParameter("salt");
					algorithm = "MD5";
				}
			}
		}
		// Email priority: SDP-to-DC moves take modifiedEmail from the properties, which may be
		// null; otherwise a DC-created user's stored email replaces the request email; otherwise
		// the request email is used.
		if(isSdpToDc) {
			email = (String) userInfoProps.get("modifiedEmail");
		} else {
			if(userEmailID != null && !userEmailID.equalsIgnoreCase("") && isUserCreatedByDC) {
				email = userEmailID;
			}
		}

		// Hidden roles get neither the edition roles nor the task restriction, matching the rules
		// used when adding a user.
		if (!isSdpManagedRole) {
			List<String> editionAndEnterpriseRoles = DCCoreUserHandler.getEditionAndEnterpriseRoles();
			roleNameList.addAll(editionAndEnterpriseRoles);
			String enableTaskSharing = UserMgmtUtil.getUserMgmtParameter("ENABLE_TASK_SHARING");
			if (enableTaskSharing != null && !enableTaskSharing.equalsIgnoreCase("true"))
			{
				roleNameList.add("RESTRICT_USER_TASKS");
			}
		}
		// This replaces the list created at the top, so only the names collected above and the new
		// role's permissions are sent.
		roleIdsList = DCCoreUserHandler.getRoleIdsFromRoleName(roleNameList);
		modifiedRoleId = DCUserHandler.getRoleID(sdp_role);
		List<Long> list = DCCoreUserHandler.getRoleList(modifiedRoleId);
		roleIdsList.addAll(list);

		modUserObj.put("roleIdsList",roleIdsList);
		Long modifierUserID = DMUserHandler.getUserID("SDP-SYSTEM-USER");
		Object summaryGroupID = DCCoreUserHandler.getSummaryGroupID(modifiedRoleId);
		if (summaryGroupID != null) {
			modUserObj.put("summaryGroupID", summaryGroupID);
		}
		if(phNum != null) {
			modUserObj.put("USER_PH_NO",phNum);
		}
		// An empty string is still sent; only null leaves the customer list out, and
		// invokeUpdatePluginUserToDC passes "".
		if(customerIDS != null) {
			modUserObj.put("sCustomerIDs",customerIDS);
		}
		modUserObj.put("loginID",login_id);
		CoreUserUtil coreUserUtil = new CoreUserUtil();
		// The duplicate check excludes this login, so keeping one's own email passes; an email
		// used by another user is dropped and the stored one stays.
		if (email != null && !((email.isEmpty()))  && !coreUserUtil.isEmailAlreadyExists(email, login_id)) {
			modUserObj.put("USER_EMAIL_ID",email);
		} else {
			logger.log(Level.WARNING, "[SDP_USER_ACTIVATION] Given user email id is already present in EC, hence not update the emailID to UserName {0}", new Object[]{userName});
		}
		// Assumes the user has a stored locale; a null locale would throw here.
		modUserObj.put("USER_LOCALE",userLocale.toString());
		modUserObj.put("role_ID",modifiedRoleId);
		modUserObj.put("contactinfoID",String.valueOf(userInfoProps.get("CONTACTINFO_ID")));
		modUserObj.put("isAdmin",isAdmin);
		modUserObj.put("domainName",domainName);
		modUserObj.put("userName",userName);
		modUserObj.put("mdmScope",Long.valueOf(mdmScope));
		modUserObj.put("scope",scope);
		modUserObj.put("IS_PLUGIN_USER","true");
		modUserObj.put("currentUserID",modifierUserID);
		// DC-to-SDP moves skip modifyUser and write the role tables directly, followed by the
		// modify listener; errors are logged and not rethrown, and the event is still recorded
		// below.
		if(isDcToSdp)
		{
			try {
				if (modifiedRoleId != null && roleIdsList != null && !roleIdsList.isEmpty()) {
					modUserObj.put("isPreviouslyManagingAllComputers", DMUserHandler.isUserManagingAllComputers(login_id));
					DCUserHandler.getInstance().updateAAAAuthorizedRole(login_id, roleIdsList);
					DCUserHandler.getInstance().setRoleForUser(login_id, Long.valueOf(modifiedRoleId));
					DCUserHandler.getInstance().addOrUpdateUserInDCLoginExtn(login_id, 0, modifierUserID);
					if (summaryGroupID != null) {
						DCUserHandler.getInstance().addOrUpdateUserInUserSummaryMapping(login_id, summaryGroupID);
					}
					DCUserHandler.getInstance().sdpUserModifiedListener(modUserObj);
				}
				else {
					logger.log(Level.WARNING, "Null value for Hidden Role Could not be changed");
				}
			}
			catch (Exception e) {
				logger.log(Level.WARNING, "Exception while Changing Hidden Role ", e);	
			}
		}
		else
		{
			// DC-created users are modified without password or login-tag changes; SDP-created
			// users are handled by the two branches below, depending on whether the user
			// activation flow is supported.
			if(isUserCreatedByDC)
			{
				DCUserHandler.getInstance().modifyUser(modUserObj);
			}
			else if(!isUserCreatedByDC && SolutionUtil.getInstance().isUserActivationFlowCompatible())
			{
				logger.log(Level.INFO, "[SDP_USER_ACTIVATION] Modifying SDP User in EC without Updating Password...");
				DCUserHandler.getInstance().modifyUser(modUserObj);
				DCUserHandler.addOrUpdateDCAaaLogin(login_id, "HelpDesk");
				// Two-factor stays on when either a new email was attached or the user already had
				// one stored.
				DCUserHandler.updateTfaForPluginUser(login_id,modUserObj.has("USER_EMAIL_ID") || (userEmailID != null && !userEmailID.isEmpty()));
				// A change from a stored email to a different non-empty one clears the user's link
				// token.
				if (userEmailID != null && !userEmailID.isEmpty()) {
					if(email != null && !email.isEmpty() && !(email.equals(userEmailID))){
						coreUserUtil.cleanupAAAUserLinkToken(userID);
					}
				}
			}
			else
			{
				logger.log(Level.INFO, "Modifying SDP User in EC with updating password...");
				if(password != null){
					modUserObj.put("password", password);
				}
				DCUserHandler.getInstance().modifyUser(modUserObj);
				DCUserHandler.addOrUpdateDCAaaLogin(login_id, "HelpDesk");
				DCUserHandler.updateTfaForPluginUser(login_id,modUserObj.has("USER_EMAIL_ID") || (userEmailID != null && !userEmailID.isEmpty()));
				if(password != null){
					DCUserHandler.updateLoginPswd(login_id, password, salt, createdtime, algorithm);
					// The new hash is compared with the hash of "admin" under the same salt and
					// algorithm; a match marks the account as still using the default password,
					// and any other value clears that mark.
					if(password.equals(AuthUtil.getEncryptedPassword("admin", salt, algorithm))){
						new UserManagementUtil().updateDefaultPasswordStatus(userID, true);
					} else {
						new UserManagementUtil().updateDefaultPasswordStatus(userID, false);
					}
				}
			}
		}
		// Audited on every path, including a failed DC-to-SDP role switch.
		org.json.simple.JSONObject jsonObject =new org.json.simple.JSONObject();
		jsonObject.put("REMARK", "User ".concat(String.valueOf(userName).split("@")[0]).concat(" has been modified by ServiceDesk Plus."));
		com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger.log("DC_Integration", "DC_Integration_User", jsonObject,Level.INFO);
		DCEventLogUtil.getInstance().addEvent(703, "SDP-SYSTEM-USER", null, "dc.sdp.SDP_USER_MODIFIED", userName, true);
		return modUserObj;
	}

	/**
	 * Stores the user's status in AaaUserStatus and, unless the caller's properties already mark
	 * it, first records the user as an integrated service user of the HelpDesk or AssetExplorer
	 * application. All exceptions are logged and swallowed.
	 */
	@Override
	public void changeSDPUser(Long loginID, String status, boolean needRoleChange, Properties integServiceUserProperties)
	{
		try
		{
			boolean bAssetExplorerEnabled = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isAEIntegrationMode();
			Properties properties = new Properties();
			String appName = "HelpDesk";
			// The status code is 2 unless the status is "DISABLED" in any case, which gives 1.
			String statusCode = String.valueOf(2);
			if(bAssetExplorerEnabled)
			{
				appName = "AssetExplorer";
			}
			if(status.equalsIgnoreCase("DISABLED"))
			{
				statusCode = String.valueOf(1);
			}
			// Caller properties are reused and filled in, so the caller sees applicationID,
			// loginID and status added to its own object.
			if(integServiceUserProperties != null)
			{
				properties=integServiceUserProperties;
			}
			// The isIntegUserAdded key lets a caller that has already created the integration row
			// skip adding it again.
			if(properties.getProperty("isIntegUserAdded")==null){
				Long appID = SolutionUtil.getInstance().getIntegratedApplicationId(appName);
				properties.setProperty("applicationID", appID.toString());
				properties.setProperty("loginID", loginID.toString());
				properties.setProperty("status", statusCode);
				SolutionUtil.getInstance().addIntegratedServiceUser(properties);
			}
			Long usreID=DMUserHandler.getUserID(loginID);
			// The status text is written as given, e.g. "ACTIVE" or "DISABLED".
			Criteria crt = new Criteria(new Column("AaaUserStatus", "USER_ID"), usreID, QueryConstants.EQUAL);
			UpdateQuery updateQuery = (UpdateQuery)new UpdateQueryImpl("AaaUserStatus");
			updateQuery.setCriteria(crt);
			updateQuery.setUpdateColumn("STATUS", status);
			SyMUtil.getPersistence().update(updateQuery);
			// Role moves here never pass a role or email, so modifyHiddenRole derives the target
			// role from the user's SDP role.
			if(needRoleChange){
				modifyHiddenRole(loginID,  status,null,null, true);
			}
			logger.log(Level.INFO, "Status = {0} Modified successfully FOR {1}", new Object[] {status,loginID});
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error occurred while updating hide user", e);
		}
	}

	/**
	 * This and the next three overrides pass their arguments unchanged to SolutionUtil and return
	 * its result.
	 */
	@Override
	public ArrayList getAssetState(String assetStatusName, String startIndex, String limit)
	{
		return SolutionUtil.getInstance().getAssetState(assetStatusName, startIndex, limit);
	}

	@Override
	public boolean getAssetStateFromSDP(int startIndex, int rowCount)
	{
		return SolutionUtil.getInstance().getAssetStateFromSDP(startIndex, rowCount);
	}

	@Override
	public void updateAssetStates(ArrayList<Hashtable> assetStateToTable)
	{
		SolutionUtil.getInstance().updateAssetStates(assetStateToTable);
	}

	@Override
	public Hashtable isAssetStateActive(String assetState)
	{
		return SolutionUtil.getInstance().isAssetStateActive(assetState);
	}
	
	/**
	 * Moves a user between a hidden role and a DC role based on status. "ACTIVE" moves hidden-role
	 * users to a DC role through updatePluginUserToDC; any other status moves DC-role users into a
	 * hidden role through moveToSdpUser. Users already on the target side are left unchanged, and
	 * errors are logged.
	 */
	public void modifyHiddenRole(Long loginID, String status, String inputRoleId, String emailId, boolean useSdpPreferRole) {
		String sdpRole, dc_role = "";
		// HelpDesk when SDP integration mode is on, AssetExplorer in AE mode, otherwise null,
		// which stops the method at the check below.
		String appName = SolutionUtil.getInstance().getSDPIntegrationMode() ? "HelpDesk" :
			SolutionUtil.getInstance().isAEIntegrationMode() ? "AssetExplorer" : null;
		appName = (appName == null) ? SolutionUtil.getInstance().getSDPIntegrationMode() ? "HelpDesk" : null : appName;
		String role = DMUserHandler.getRoleForUser(loginID);
		String userName = DMUserHandler.getDCUser(loginID);
		String domainName = DMUserHandler.getDCUserDomain(loginID);
		// updatePluginUserToDC reads LOGIN_ID from these properties, so it is added before any
		// branch runs.
		Properties userInfoProps = DCCoreUserHandler.getUserInfo(userName,domainName);
		userInfoProps.put("LOGIN_ID",loginID);

		try
		{
			if (userName != null && role != null && appName != null) {
				boolean isSdpManagedRole = getInstance().sdpRole.containsValue(role);
				if(status.equalsIgnoreCase("ACTIVE"))
				{
					if(isSdpManagedRole)
					{
						// An explicit role ID and email are used only when both are given.
						// Otherwise the SDP role is looked up and translated through dcRole, with
						// "Guest" for a missing role, the text "null" or an unmapped key; for
						// example, "DCAdmin" gives "Administrator".
						if(inputRoleId != null && emailId != null ) {
							dc_role = DMUserHandler.getRoleNameForRoleId(inputRoleId);
							userInfoProps.put("modifiedEmail", emailId);
						}
						else {
							sdpRole = SolutionUtil.getInstance().getSDPUserRole(appName,loginID);
							if (sdpRole != null && !sdpRole.equals("null"))
							{
								dc_role = (String) getInstance().dcRole.getOrDefault(sdpRole, "Guest");
							}
							else
							{
								dc_role = "Guest";
							}
						}
						userInfoProps.put("isSdpUserToDc", true);
						// Goes through the factory-provided instance, so a subclass's version of
						// the update is used; the update runs without a request, so passwords stay
						// unchanged.
						SdpFactoryProvider.getDCRequestHandlerUtil().invokeUpdatePluginUserToDC(userInfoProps, dc_role, userName, domainName);
						sdpLogger.log(Level.INFO, "{0} Hidden Role moved to DC = {1} Role FOR = {2}", new Object[] {role,dc_role,userName});
					}
				}
				else
				{
					if (!isSdpManagedRole) {
						String sdpRoleName = null;
						// With useSdpPreferRole the SDP role key is translated through sdpRole;
						// without it, or without a role, any role name containing "Administrator"
						// becomes "HelpDesk Admin" and all others become "HelpDesk Asset", e.g.
						// "Customer Administrator" gives "HelpDesk Admin".
						if(useSdpPreferRole) {
							sdpRoleName = SolutionUtil.getInstance().getSDPUserRole(appName,loginID);
						}
						if(sdpRoleName!=null && !sdpRoleName.equals("null"))
						{
							dc_role = (String) getInstance().sdpRole.get(sdpRoleName);
						}
						else if (role.contains("Administrator")) {
							dc_role="HelpDesk Admin";
						}
						else {
							dc_role="HelpDesk Asset";
						}
						userInfoProps.put("isDcUserToSdp", true);
						moveToSdpUser(loginID,dc_role);
						sdpLogger.log(Level.INFO, "{0} DC Role moved to Hidden = {1} Role FOR = {2}", new Object[] {role,dc_role,userName});
					}
				}
			}
			else {
				logger.log(Level.INFO, "DC user cannot be found FOR = {0}", new Object [] {loginID});
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred while updating SDP user " + loginID, e);
		}
	}

	/**
	 * Runs the update without a request and with an empty customer list, so only stored data and
	 * the properties drive it.
	 */
	public void invokeUpdatePluginUserToDC(Properties userInfoProps, String sdpRole, String userName, String domainName) throws Exception {
		updatePluginUserToDC(null,userInfoProps, sdpRole, userName, domainName, "");
	}

	/**
	 * Adds the permission IDs of the user's SDP hidden role to the DC role IDs in the given
	 * object, skipping IDs already present, and returns the same object. A missing loginID or
	 * roleIdsList raises an exception that is logged, and the object comes back unchanged.
	 */
	@Override
	public JSONObject addHiddenRoles(JSONObject userObject){
		try{
			Long loginID = (Long)userObject.get("loginID");
			JSONArray roleIdsArray = (JSONArray) userObject.opt("roleIdsList");
			List dcRoleIdsList = roleIdsArray.toList();
			String appName = SolutionUtil.getInstance().getSDPIntegrationMode() ? "HelpDesk" :
			SolutionUtil.getInstance().isAEIntegrationMode() ? "AssetExplorer" : null;
			if(appName != null && loginID != null){
			String sdpRoleName = SolutionUtil.getInstance().getSDPUserRole(appName, loginID);
			if(sdpRoleName != null && !sdpRoleName.equals("null")){
			// The sdpRole instance field translates the SDP role key into the hidden role name
			// whose permission list is merged.
			String hiddenRole = (String) sdpRole.get(sdpRoleName);
			String hiddenRoleID = DCUserHandler.getRoleID(hiddenRole);
			List<Long> sdpRoleIdsList = DCCoreUserHandler.getRoleList(hiddenRoleID);
			if(sdpRoleIdsList != null){
			for(Long sdAaaRole : sdpRoleIdsList){
			if(!dcRoleIdsList.contains(sdAaaRole)){
			dcRoleIdsList.add(sdAaaRole);
				}
			}
			}
			}
			}
			// The merged list replaces the original JSON array, even when nothing was added.
			userObject.put("roleIdsList",dcRoleIdsList);

		}
		catch(Exception e){
			logger.log(Level.WARNING,"SDP User role Modification error ",e);
		}
		return userObject;
	}

	/**
	 * Only for MSP setups and a non-empty list; the integration-managed users are unmapped from
	 * the given customers while the customer filter is switched off, and the previous filter value
	 * is restored in finally.
	 */
	@Override
	public void unmappingCustomersForIntegrationUsers(List<Long> customerIDs) {
		if(!CustomerInfoUtil.getInstance().isMSP())
		{
			logger.log(Level.INFO,"return from unmappingCustomersForAssociatedUsers() because of not MSP");
			return;
		}
		if(customerIDs.size() < 1) {
			logger.log(Level.INFO,"return from unmappingCustomersForAssociatedUsers() because of Empty customerID list provided");
			return;
		}
		String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		try{
			CustomerInfoThreadLocal.setSkipCustomerFilter(String.valueOf(true));
			// getUserListByStatus returns an empty list instead of null, even after a failed
			// query, so an empty result still calls removeUserListForCustomer with an empty user
			// array.
			List<Long> userIds = getUserListByStatus(IntegrationUtilConstants.INTEGRATED_MANAGED_USER);
			if(userIds != null){
                CustomerInfoUtil.getInstance().removeUserListForCustomer(userIds.toArray(new Long[userIds.size()]), customerIDs.toArray(new Long[customerIDs.size()]));
				logger.log(Level.INFO,"customerIDs :{0} is removed in IntegratedApplication hence unmapping the customer ID with Associated users ",customerIDs);
			}
			else{
				logger.log(Level.INFO,"No user on Associated Application - unmappingCustomersForAssociatedUsers()");
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in delete Mapping for sdp users",e);
		}
		finally {
			CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
		}
	}
	/**
	 * Joins logins with integrated application users filtered by status and returns their
	 * USER_IDs; a failed query is logged and yields an empty list.
	 */
	public List getUserListByStatus(Long userStatus){
		logger.log(Level.INFO,"getting Associated/Mapped userIDs using IntegrationApplicationUsers status");
		List<Long> userIds = new ArrayList<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
        selectQuery.addJoin(new Join("AaaLogin", "IntegratedApplicationUsers",new String[] { "LOGIN_ID" },new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
        ArrayList<Column> columns = new ArrayList();
        columns.add(new Column("IntegratedApplicationUsers", "LOGIN_ID"));
        columns.add(new Column("IntegratedApplicationUsers", "STATUS"));
        columns.add(new Column("AaaLogin", "LOGIN_ID"));
        columns.add(new Column("AaaLogin", "USER_ID"));
        selectQuery.addSelectColumns(columns);
        selectQuery.setCriteria(new Criteria(new Column("IntegratedApplicationUsers", "STATUS"), userStatus,QueryConstants.EQUAL));
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("AaaLogin");
                while (iterator.hasNext()) {
                    userIds.add((Long) iterator.next().get("USER_ID"));
                }
            }
        }catch(Exception e){
			logger.log(Level.SEVERE,"Exception in getting the Integration Associated/Mapped user list. ",e);
		}
        return userIds;
	}

	/**
	 * For MSP setups only, maps the given customers to every integration-managed user whose
	 * HD_ROLE is "DCADMIN"; the customer filter is switched off while querying and restored in
	 * finally.
	 */
	@Override
	public void helpDeskAdminCustomerMapping(Long[] customerIds){
		if(!CustomerInfoUtil.getInstance().isMSP()) {
			return;
		}
		logger.log(Level.INFO,"helpDeskAdminCustomerMapping() invoked to map new mapped customers to HelpdeskAdmin role users.");
		String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		try{
			CustomerInfoThreadLocal.setSkipCustomerFilter(String.valueOf(true));
			SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
            selectQuery.addJoin(new Join("AaaLogin", "IntegratedApplicationUsers", new String[] { "LOGIN_ID" },new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
            ArrayList<Column> columns = new ArrayList();
            columns.add(new Column("AaaLogin", "USER_ID"));
            columns.add(new Column("AaaLogin", "LOGIN_ID"));
            columns.add(new Column("IntegratedApplicationUsers", "LOGIN_ID"));
            columns.add(new Column("IntegratedApplicationUsers", "STATUS"));
            columns.add(new Column("IntegratedApplicationUsers", "HD_ROLE"));
            selectQuery.addSelectColumns(columns);
            Criteria roleCriteria = new Criteria(new Column("IntegratedApplicationUsers", "HD_ROLE"),"DCADMIN",QueryConstants.EQUAL,false);
            roleCriteria = roleCriteria.and(new Criteria(new Column("IntegratedApplicationUsers", "STATUS"),IntegrationUtilConstants.INTEGRATED_MANAGED_USER,QueryConstants.EQUAL));
            selectQuery.setCriteria(roleCriteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty()){
				List<Long> userIds = new ArrayList<>();
				Iterator<Row> iterator = dataObject.getRows("AaaLogin");
				while (iterator.hasNext()) {
					userIds.add((Long) iterator.next().get("USER_ID"));
				}
				if(userIds.size()>0){
                    addCustomersToHelpdeskAdminUsers(userIds.toArray(new Long[0]),customerIds);
				}
				logger.log(Level.INFO,"Associated/Mapped customers mapped for the Helpdesk Admin Users");
			}
		}
		catch(Exception e){
			logger.log(Level.WARNING,"Exception in adding new customer to sdp users",e);
		}
		finally {
			CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
		}
	}
	/**
	 * Adds one LoginUserCustomerMapping row per user and customer pair in a single add call, so 2
	 * users and 3 customers give 6 rows; any failure is logged and not rethrown.
	 */
	private void addCustomersToHelpdeskAdminUsers(Long[] userIDs, Long[] customerIds) {
		logger.log(Level.INFO,"Mapping the customer list to the HelpdeskAdmin users.");
		try{
			DataObject addDO = new WritableDataObject();
			for(Long userID: userIDs){
				for(Long custID: customerIds){
					Row mappingRow=new Row("LoginUserCustomerMapping");
					mappingRow.set("CUSTOMER_ID",custID);
					mappingRow.set("DC_USER_ID",userID);
					addDO.addRow(mappingRow);
				}
			}
			SyMUtil.getPersistence().add(addDO);
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception on Mapping the customer list to the HelpdeskAdmin users.",e);
		}
	}

	/**
	 * Looks up customer mappings for one application. The result always has two keys: 1L holds
	 * local customer IDs and 2L holds integrated customer IDs, filled row by row in the same
	 * order. isCustomerIDColumnProvided selects which column the input IDs match;
	 * activeCustomerNeeded keeps only active mappings; a non-zero customerScope also filters on
	 * CUSTOMERINFO.SCOPE. On failure the lists hold whatever was read, and the customer filter
	 * flag is always restored.
	 */
	public HashMap<Long,List<Long>> getAssociatedCustomerID(Long[] customerIDArr, Long applicationID, boolean isCustomerIDColumnProvided, boolean activeCustomerNeeded, int customerScope) {
		HashMap<Long, List<Long>> customerIDMap = new HashMap<>();
		List<Long> customerIDs = new ArrayList<>();
		List<Long> integratedCustomerIDs = new ArrayList<>();
		String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		String IntegratedProductCustomerMapping = "IntegratedProductCustomerMapping";
		String INTEGRATED_CUSTOMER_ID = "INTEGRATED_CUSTOMER_ID";
		String INTEGRATED_PRODUCT_ID = "INTEGRATED_PRODUCT_ID";
		String columnName = INTEGRATED_CUSTOMER_ID;
		String CUSTOMERINFO = "CUSTOMERINFO";
		String CUSTOMER_ID = "CUSTOMER_ID";
		String IS_ACTIVE = "IS_ACTIVE";
		String SCOPE="SCOPE";
		if (isCustomerIDColumnProvided == true) {
			columnName = CUSTOMER_ID;
		}
		CustomerInfoThreadLocal.setSkipCustomerFilter("true");
		logger.log(Level.INFO, "getAssociatedCustomerID() invoked to get customerList.");
		try {
			SelectQuery fetchCustomerQuery = new SelectQueryImpl(Table.getTable(CUSTOMERINFO));
			Join innerJoin = new Join(CUSTOMERINFO, IntegratedProductCustomerMapping, new String[]{CUSTOMER_ID}, new String[]{CUSTOMER_ID}, Join.INNER_JOIN);
			ArrayList<Column> selectedColumns = new ArrayList<>();
			selectedColumns.add(Column.getColumn(IntegratedProductCustomerMapping, INTEGRATED_CUSTOMER_ID));
			selectedColumns.add(Column.getColumn(IntegratedProductCustomerMapping, INTEGRATED_PRODUCT_ID));
			selectedColumns.add(Column.getColumn(IntegratedProductCustomerMapping, CUSTOMER_ID));
			selectedColumns.add(Column.getColumn(IntegratedProductCustomerMapping, IS_ACTIVE));
			selectedColumns.add(Column.getColumn(CUSTOMERINFO, CUSTOMER_ID));
			selectedColumns.add(Column.getColumn(CUSTOMERINFO, SCOPE));
			Criteria customerCriteria = new Criteria(new Column(IntegratedProductCustomerMapping, columnName), customerIDArr, QueryConstants.IN);
			customerCriteria = customerCriteria.and(new Criteria(new Column(IntegratedProductCustomerMapping, INTEGRATED_PRODUCT_ID), applicationID, QueryConstants.EQUAL));
			if (activeCustomerNeeded == true) {
				customerCriteria = customerCriteria.and(new Criteria(new Column(IntegratedProductCustomerMapping, IS_ACTIVE), true, QueryConstants.EQUAL));
			}
			if (customerScope != 0) {
				customerCriteria = customerCriteria.and(new Criteria(new Column(CUSTOMERINFO, SCOPE), customerScope, QueryConstants.EQUAL));
			}
			fetchCustomerQuery.addJoin(innerJoin);
			fetchCustomerQuery.addSelectColumns(selectedColumns);
			fetchCustomerQuery.setCriteria(customerCriteria);
			DataObject associatedCustomerDO = SyMUtil.getPersistence().get(fetchCustomerQuery);
			if (!associatedCustomerDO.isEmpty()) {
				Iterator<Row> associatedCustomerIterator = associatedCustomerDO.getRows(IntegratedProductCustomerMapping);
				while (associatedCustomerIterator.hasNext()) {
					Row row = associatedCustomerIterator.next();
					integratedCustomerIDs.add((Long) row.get(INTEGRATED_CUSTOMER_ID));
					customerIDs.add((Long) row.get(CUSTOMER_ID));
				}
			}
			logger.log(Level.INFO, "Getting associated customer IDs using integratedCustomerID with applicationID");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting the associated customer ID ", e);
		} finally {
			CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
		}
		customerIDMap.put(1L,customerIDs);
		customerIDMap.put(2L,integratedCustomerIDs);

		return customerIDMap;
	}

	/**
	 * Non-MSP setups return only the default customer without querying; a null or -1 application
	 * ID returns an empty list. Otherwise every mapped CUSTOMER_ID for the application is
	 * returned, with the customer filter off during the query.
	 */
	public List<Long> getAssociatedCustomerIDList(Long applicationID) {
		List<Long> custID = new ArrayList<>();
		if (!CustomerInfoUtil.getInstance().isMSP()) {
			custID.add(CustomerInfoUtil.getInstance().getDefaultCustomer());
			return custID;
		}
		logger.log(Level.INFO, "getAssociatedCustomerIDList() invoked to get customer of application basis.");
		if (applicationID == null || applicationID == -1) {
			return custID;
		}
		String IntegratedProductCustomerMapping = "IntegratedProductCustomerMapping";
		String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		CustomerInfoThreadLocal.setSkipCustomerFilter(String.valueOf(true));
		try {
			Criteria productCriteria = new Criteria(new Column(IntegratedProductCustomerMapping, "INTEGRATED_PRODUCT_ID"), applicationID, QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get(IntegratedProductCustomerMapping, productCriteria);
			if (!dataObject.isEmpty()) {
				Iterator<Row> associatedCust = dataObject.getRows(IntegratedProductCustomerMapping);
				while (associatedCust.hasNext()) {
					custID.add((Long) associatedCust.next().get("CUSTOMER_ID"));
				}
			}
			logger.log(Level.INFO, "Getting associated customer IDs using applicationID");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting associated customers ", e);
		} finally {
			CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
		}
		return custID;
	}

	/**
	 * Returns the integrated office ID of an active mapping for the office and product, or null
	 * when there is no such mapping or the DB read fails; the value is parsed from its string
	 * form, whatever its stored number type.
	 */
	@Override
	public Long getIntegratedRemoteOfficeID(long remoteOfficeID, long productID){
		Long integratedRemoteOfficeID = null;
		String INTEGRATEDPRODUCTREMOTEOFFICEMAPPING = "INTEGRATEDPRODUCTREMOTEOFFICEMAPPING";
		logger.log(Level.INFO, "getIntegratedRemoteOfficeID() is invoked to get integraed remote office ID.");
		Criteria remoteOfficeCriteria = new Criteria(new Column(INTEGRATEDPRODUCTREMOTEOFFICEMAPPING, "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
		remoteOfficeCriteria = remoteOfficeCriteria.and(new Criteria(new Column(INTEGRATEDPRODUCTREMOTEOFFICEMAPPING, "INTEGRATED_PRODUCT_ID"), productID, QueryConstants.EQUAL));
		remoteOfficeCriteria = remoteOfficeCriteria.and(new Criteria(new Column(INTEGRATEDPRODUCTREMOTEOFFICEMAPPING, "IS_ACTIVE"), true, QueryConstants.EQUAL));
		try {
			DataObject dataObject = SyMUtil.getPersistence().get(INTEGRATEDPRODUCTREMOTEOFFICEMAPPING, remoteOfficeCriteria);
			if (!dataObject.isEmpty()) {
				integratedRemoteOfficeID = Long.parseLong(String.valueOf(dataObject.getFirstRow(INTEGRATEDPRODUCTREMOTEOFFICEMAPPING).get("INTEGRATED_BRANCH_OFFICE_ID")));
			} else {
				logger.log(Level.INFO, "RemoteOfficeID : {0} is not Actively mapped to the productID : {1}", new Object[]{remoteOfficeID,productID});
			}
		} catch (DataAccessException e) {
			logger.log(Level.WARNING, "Exception while getting the RemoteOfficeId from DB. ", e);
		}
		return integratedRemoteOfficeID;
	}

	/**
	 * Merges a comma-separated customer list with the user's scope-2 customers, while the
	 * SDP-customer thread flag is set. A HashSet removes duplicates but not order, so "3,5" plus 5
	 * and 7 gives 3, 5 and 7 in any order; on failure the cleaned input string is returned.
	 */
	@Override
	public String appendIntegrationManagedCustomers(Long lodinID, String dcCustomerIDs){
		String isSDPCustomer = CustomerInfoThreadLocal.getIsSDPCustomer();
		CustomerInfoThreadLocal.setIsSDPCustomer(String.valueOf(true));
		dcCustomerIDs = dcCustomerIDs != null && !dcCustomerIDs.equals("") ? dcCustomerIDs : "";
		String allCustIDs = dcCustomerIDs;
		logger.log(Level.INFO,"appendIntegrationManagedCustomers() invoked to append User's old and new customer list");
		try {
			Set<String> custIDs = new HashSet<>();
			if (!dcCustomerIDs.equals("")) {
				custIDs = new HashSet<>(Arrays.asList(dcCustomerIDs.split(",")));
			}
			custIDs.addAll((Collection) CustomerInfoUtil.getInstance().getCustomerIDsForScope(lodinID, 2).stream().map(l -> l.toString()).collect(Collectors.toList()));
			allCustIDs = String.join(",", custIDs);
			logger.log(Level.INFO,"User's old and new customer list is append.");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in mapping other application customer to the user ", e);
		}
		finally {
			CustomerInfoThreadLocal.setIsSDPCustomer(isSDPCustomer);
		}
		return allCustIDs;
	}

	/**
	 * Resets a user's customer mappings. A managed HelpDesk admin of the HelpDesk application has
	 * all mappings replaced by every customer associated with the SDP integration. Any other user
	 * has the mapping rows matched against their scope-1 customers that are not associated with
	 * SDP deleted.
	 */
	@Override
	public void resetCustomersForSDPRoleUser(Long loginID){
		logger.log(Level.INFO,"resetCustomersForSDPRoleUser() invoked for the login id : {0}", loginID);
		Long appID = SolutionUtil.getInstance().getIntegratedApplicationId("HelpDesk");
		String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		CustomerInfoThreadLocal.setSkipCustomerFilter(Boolean.TRUE.toString());
		Criteria specificUser = new Criteria(new Column("IntegratedApplicationUsers", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
		specificUser = specificUser.and(new Criteria(new Column("IntegratedApplicationUsers", "HD_ROLE"), "DCADMIN",QueryConstants.EQUAL,false));
		specificUser = specificUser.and(new Criteria(new Column("IntegratedApplicationUsers", "APPLICATION_ID"),appID,QueryConstants.EQUAL));
		specificUser = specificUser.and(new Criteria(new Column("IntegratedApplicationUsers", "STATUS"),IntegrationUtilConstants.INTEGRATED_MANAGED_USER,QueryConstants.EQUAL));
		try {
			List<Long> associatedCustList = getAssociatedCustomerIDList(IntegrationDBUtil.getIntegrationIdOfIntegrationName("SDP"));
			// A non-empty result means this login is a managed "DCADMIN" user of the HelpDesk
			// application.
			if (!DataAccess.get("IntegratedApplicationUsers", specificUser).isEmpty())
				{
					logger.log(Level.INFO,"User is in Helpdesk admin role");
					// Old rows are deleted before the full list is added, so the final mapping
					// equals exactly the associated customers.
					SyMUtil.getPersistence().delete(new Criteria(new Column("LoginUserCustomerMapping", "DC_USER_ID"),DMUserHandler.getDCUserID(loginID),QueryConstants.EQUAL));
					CustomerInfoUtil.getInstance().addCustomersToUserMapping(DMUserHandler.getDCUserID(loginID), associatedCustList);
					logger.log(Level.INFO,"User is in Helpdesk admin role customers mapped successfully");
				}
				else
				{
					logger.log(Level.INFO,"User is not in Helpdesk admin role");
					List<Long> dcCustList = CustomerInfoUtil.getInstance().getCustomerIDsForScope(loginID, 1);
					dcCustList.removeAll(associatedCustList);
					Criteria removeOldCustomerMapping = new Criteria(new Column("LoginUserCustomerMapping", "DC_USER_ID"),DMUserHandler.getDCUserID(loginID), QueryConstants.EQUAL);
					removeOldCustomerMapping = removeOldCustomerMapping.and(new Column("LoginUserCustomerMapping", "CUSTOMER_ID"),dcCustList.toArray(new Long[dcCustList.size()]), 8);
					SyMUtil.getPersistence().delete(removeOldCustomerMapping);
				}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while helpdeskAdminMapAllCustomer.", e);
		}
		finally {
			CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
		}
	}

	/**
	 * Switches a user into the given hidden role: the authorized roles become all managed
	 * computers plus the role's permissions, then the role and login extension entry are written.
	 * An unknown role gives a null role ID, which only logs a warning; exceptions are logged, not
	 * thrown.
	 */
	public void moveToSdpUser(Long loginId, String sdp_role) {
		try {
			List roleNameList = new ArrayList();
			roleNameList.add("All_Managed_Computer");
			List<Long> roleIdsList = DCCoreUserHandler.getRoleIdsFromRoleName(roleNameList);
			String modifiedRoleId = DCUserHandler.getRoleID(sdp_role);
			List<Long> list = DCCoreUserHandler.getRoleList(modifiedRoleId);
			roleIdsList.addAll(list);
			if (modifiedRoleId != null && roleIdsList != null && !roleIdsList.isEmpty()) {
				DCUserHandler.getInstance().updateAAAAuthorizedRole(loginId, roleIdsList);
				DCUserHandler.getInstance().setRoleForUser(loginId, Long.valueOf(modifiedRoleId));
				DCUserHandler.getInstance().addOrUpdateUserInDCLoginExtn(loginId, 0, null);
			}
			else {
				logger.log(Level.WARNING, "Null value for Hidden Role Could not be changed");
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Exception while Changing Hidden Role ", e);	
		}
	}
}
