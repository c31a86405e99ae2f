/*
 * Serves integration calls from an external help-desk application: API-key checks, plugin-user
 * synchronisation, customer and mapping passthroughs, and branch office creation or update. Each
 * public method reads servlet parameters, or a JSON map parsed earlier, and acts through singleton
 * utilities. Nearly every path ends by writing a reply with
 * DCPluginUtil.gerateResponseToBaseSserver. synchronizePluginUser does most of the work: it
 * normalises the incoming user, then takes a create, update or remove path depending on whether
 * the user already exists and whether a role was sent. The private helpers build customer ID lists
 * and clear customer mappings for it. Apart from static constants and the logger, the only shared
 * state is one RemoteOfficeDAOUtil per handler instance.
 */
package com.me.galderel.webclient.sdp.standalone;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.som.ReplicationPolicyUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.som.core.RemoteOfficeDAOUtil;
import com.me.galderel.server.admin.CustomerInfoUtil;
import com.me.galderel.server.apikeymgmt.validations.SDPAPIKeyValidations;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.galderel.webclient.mesolutions.DCPluginUtil;
import com.me.galderel.webclient.sdp.factory.DCRequestHandlerInterface;
import com.me.galderel.webclient.sdp.util.DCRequestHandlerUtil;
import com.me.devicemanagement.framework.server.apikeymgmt.AuthUserDOModel;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.server.sdp.DCCredentialHandler;
import com.me.ems.onpremise.apikeymgmt.core.util.APIKeyMgmtUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

/**
 * Handles each integration action behind DCRequestHandlerInterface; several actions simply forward
 * to DCPluginUtil.
 */
public class DCRequestHandler implements DCRequestHandlerInterface 
{
	public static Logger sdpLogger			= Logger.getLogger("SDPLogger");
	/**
	 * Compared with the user's integration status in the remove path; a match turns the reply into
	 * error code 2005.
	 */
	public static final Long INTEGRATED_PLUGIN_USER = 2L;
	public static String isSDPRole="isSdpRole";
	/**
	 * Name of the integration parameter read in validateUserModificationFromSDP; Boolean.valueOf
	 * turns any value other than "true" (any case), including null, into false, and false lets the
	 * checks run.
	 */
	private static String SkIP_VALIDATION_SDP_USER_CALL ="skipValidationSdpModifyCall"; //$NON-NLS-1$
	/**
	 * Used only by the non-JSON branch of addBranchOffice; protected so a subclass can supply its
	 * own instance.
	 */
	protected RemoteOfficeDAOUtil remoteOfficeDAOUtil = new RemoteOfficeDAOUtil();
	/**
	 * Returns true only when the key resolves to an API key ID and the login holds the
	 * Common_Write role. Each rejection writes a "Failed" reply before returning false; an
	 * exception is only logged, so that path returns false without writing any reply.
	 */
	@Override
	public boolean validateAPIKey(HttpServletRequest request,HttpServletResponse response,String action) 
	{
		// The key comes from the apiKey parameter first; a missing or empty parameter falls back
		// to the raw Authorization header value.
		String api_key=request.getParameter("apiKey");
		if(api_key==null || api_key.isEmpty()) {
			api_key=request.getHeader("Authorization");
		}
		try {
			// Sets the shared skip-authentication value to false before any check, whatever the
			// outcome of this call.
			SolutionUtil.getInstance().updateSkipAuthentiationValue(false);
			sdpLogger.log(Level.INFO, "validateAPIKey() Going to validate API key for action - {0}",action);
			AuthUserDOModel authUserDOModel = APIKeyMgmtUtil.setAuthDoModel(api_key, request);
			ObjectMapper mapper = new ObjectMapper();
			// The framework model is serialised with Jackson and rebuilt by SDPAPIKeyValidations,
			// so the checks below run against the converted model rather than the one
			// APIKeyMgmtUtil returned.
			String authDOModelString = mapper.writeValueAsString(authUserDOModel.getAuthFWDOModel());  
			authUserDOModel = new SDPAPIKeyValidations().convertToAuthDOModel(authDOModelString);
			if (authUserDOModel.getAuthFWDOModel().getApiKeyId() == null) {
				sdpLogger.log(Level.INFO,"--------------------- Invalid API Key.API Key is not associated to any user ---------------------");
				DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, response,action,"Failed", "API key is not Associated to any users");
				return false;
			}
			// loginId can stay null here and is passed to the role check as it is.
			Long loginId = null;
			if(authUserDOModel.getLoginId() != null) {
				loginId =authUserDOModel.getLoginId();
			}
			boolean isAdminUser=DMUserHandler.isUserInRole(loginId,"Common_Write");
			if(!isAdminUser)
			{
				DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, response,action,"Failed", "Unauthorized User");
				return false;
			}
			return true;
		}catch(Exception ex) {
			sdpLogger.log(Level.SEVERE,"Error while sending API key error response ",ex);
		}
		return false;
	}
	@Override
	public void updateMailserverDetails(HttpServletRequest request,HttpServletResponse response) throws IOException
	{
		DCPluginUtil.getInstance().updateMailserverDetailsFromBaseserver(request, response);
	}
	/**
	 * Creates, updates or removes a DC user to match a user sent by the help-desk side. POST
	 * bodies are read from a parsed map and other methods from decoded parameters. A role with no
	 * existing user means create, a role with an existing user means update, and an existing user
	 * with no role means remove. Early returns write their own reply; otherwise one reply is
	 * written at the end with statusValue, message and errorCode, plus any notes gathered in
	 * partialResponseMessage.
	 */
	@Override
	public void synchronizePluginUser(HttpServletRequest request,HttpServletResponse res) 
	{
		boolean isPostAddPluginUser = false;
		Map jsonParamMap = new HashMap();
		// For POST, the parsed body must already be stored as the request attribute jsonParamMap;
		// other methods read plain or decoded request parameters.
		if(request.getMethod().equalsIgnoreCase("POST")){
			isPostAddPluginUser = true;
			jsonParamMap = (Map) request.getAttribute("jsonParamMap");
		}
		// These defaults are what the caller receives when no branch overrides them: success text
		// and error code -1.
		String statusValue 		= "sucess"; 
		String  message 		= "Successfully updated"; 
		String appName			= "HelpDesk";
		int errorCode			= -1;
		Boolean hiddenUser		=false;
		String roleSDP,hiddenRole,userName,userDomain,oldDomainName,operation;
		if(isPostAddPluginUser){
			// A missing key leaves the field null, as an absent request parameter would on the GET
			// path.
			operation	= (jsonParamMap.containsKey("operation") ? jsonParamMap.get("operation").toString() : null);
			roleSDP		= (jsonParamMap.containsKey("role") ? jsonParamMap.get("role").toString() : null);
			hiddenRole	= (jsonParamMap.containsKey("sdpRole") ? jsonParamMap.get("sdpRole").toString() : null);
			userName	= (jsonParamMap.containsKey("userName") ? jsonParamMap.get("userName").toString() : null);
			userDomain	= (jsonParamMap.containsKey("userDomain") ? jsonParamMap.get("userDomain").toString() : null);
			oldDomainName= (jsonParamMap.containsKey("oldDomainName") ? jsonParamMap.get("oldDomainName").toString() : null);
		} else {
			operation	= request.getParameter("operation");
			roleSDP		= request.getParameter("role");
			hiddenRole	= request.getParameter("sdpRole");
			userName	= DCPluginUtil.getInstance().getDecodeValue(request,"userName");
			userDomain	= DCPluginUtil.getInstance().getDecodeValue(request,"userDomain");
			oldDomainName  = DCPluginUtil.getInstance().getDecodeValue(request,"oldDomainName");
		}
		// userName must be present, because it is trimmed and lower-cased before every lookup;
		// this call sits outside any try block.
		userName	= userName.trim().toLowerCase();
		StringBuilder partialResponseMessage	= new StringBuilder("");
		String associatedCustomerIDsStr		= "";
		boolean isMSP						= CustomerInfoUtil.getInstance().isMSP();
		boolean isBundledIntegration		= com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().isBundledIntegration();
		boolean isSdpEnabled				= com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isIntegrationMode();
		boolean isAeEnabled = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isAEIntegrationMode();
		boolean isassetEnabled=com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().isInvIntegrationMode();
		// The customer ID array stays empty unless this is a bundled POST call.
		Long customerIdListArrLong[]					= {};
		if(isPostAddPluginUser && isBundledIntegration){
			List customerIdList				= jsonParamMap.containsKey("customerIDs") ? (ArrayList) jsonParamMap.get("customerIDs") : new ArrayList();
			// Each element goes through toString and Long.parseLong, so numbers and numeric
			// strings are both accepted; for example [12, "15"] becomes {12L, 15L}. A non-numeric
			// element throws here, outside the try blocks.
			customerIdListArrLong			= ArrayUtils.toObject(customerIdList.stream().mapToLong(ids -> Long.parseLong(ids.toString())).toArray());
		}
		// With no separate sdpRole value, the role value is used for both role lookups.
		if(hiddenRole==null){
            hiddenRole=roleSDP;
        }
		// "none", "-" and an empty string all mean no domain; later lookups rely on null for that
		// case.
		if(userDomain != null && (userDomain.equalsIgnoreCase("none") || userDomain.equalsIgnoreCase("-") || userDomain.isEmpty()) )
		{
			userDomain = null;
		}
		// A domainless "administrator" is mapped to "admin", but only when an "admin" login
		// actually exists.
		if(userName.equalsIgnoreCase("administrator") && userDomain==null) {
			try {
				DataObject result = DCUserHandler.getLoginDO("admin",null);
				if(!result.isEmpty()) {
					userName = "admin";
				}
			}catch(Exception e) {
				sdpLogger.log(Level.WARNING,"Exception while Checking Admin user Status ",e);
			}
		}
		// AE mode changes appName, which then selects the application ID and the status lookups
		// keyed by app name.
		if(isAeEnabled)
		{
			appName="AssetExplorer";
		}
		// The hidden-user flag is honoured only in bundled mode, and only for the text "true" in
		// any case.
		if(isBundledIntegration){
			String hiddenUserStr = isPostAddPluginUser ? (jsonParamMap.containsKey("isHiddenUser") ? jsonParamMap.get("isHiddenUser").toString() : "") : request.getParameter("isHiddenUser");
			if( hiddenUserStr != null && hiddenUserStr.equalsIgnoreCase("true") ){
				hiddenUser=true;
			}
		}
		try 
		{
			// The integration check runs before the asset check, so code 2002 wins when both would
			// apply; 2003 covers a hidden user while asset posting is off.
			if(!isAeEnabled && !isSdpEnabled ){
				statusValue	= "Failure";
				message		= "Integration not enabled in DC side.";
      			errorCode	= 2002;
      			
    			DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, res,operation,statusValue, message, errorCode);
      			sdpLogger.log(Level.WARNING, "---------------------------------------------------------------------------------");
      			sdpLogger.log(Level.WARNING,"Integration not enabled in DC side: {1}", new Object[]{operation,message});
      			sdpLogger.log(Level.WARNING, "---------------------------------------------------------------------------------");
      			return;
			}else if (!isassetEnabled && hiddenUser) {
				statusValue	= "Failure";
				message		= "Asset data posting not enabled";
      			errorCode	= 2003;
      			
      			DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, res,operation,statusValue, message, errorCode);
      			return;
			}
		}catch(Exception e){
			sdpLogger.log(Level.WARNING,"Exception while Checking Integration Status ",e);
			return;
		}
		// applicationID is resolved once from appName and reused when adding or deleting
		// integrated-user records.
		Long applicationID		    = com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().getIntegratedApplicationId(appName);
		// An old domain of "-" (after trimming) or empty is treated as absent, like userDomain
		// above.
		if(oldDomainName != null && (oldDomainName.trim().equalsIgnoreCase("-") || oldDomainName.isEmpty()) )
		{
			oldDomainName = null;
		}
		try {
			request.getLocale();
			Long sdpUserStatus						= 0L;
			Long aeUserStatus						= 0L;
			Properties properties					= new Properties();
			DCRequestHandlerUtil dcRequestHandlerUtil=DCRequestHandlerUtil.getInstance();
            // The licence limit is read once here and drives role choice, creation and promotion
            // checks below.
            boolean isDCUserLicenseReached			= LicenseProvider.getInstance().isUserLimitReached();
            // userDomain is replaced by the managed-domain form before any user lookup.
            userDomain								= SoMADUtil.getInstance().getManagedDomain(userDomain);
            // For delete, disableLogin and move_tech_to_requester with a real domain, the current
            // domain replaces the old one, so the lookup below uses it.
            if(operation != null && (operation.startsWith("delete") || operation.equalsIgnoreCase("disableLogin")
				|| operation.equalsIgnoreCase("move_tech_to_requester") )
				&& (userDomain != null && !userDomain.equalsIgnoreCase("none")) && (!userDomain.trim().equalsIgnoreCase("-")))
				{
					oldDomainName=userDomain;
				}
				 // With no old domain given, the lookup falls back to the current domain.
				 if(oldDomainName == null){
					oldDomainName=userDomain;
				}
				// The lookup first uses the old domain. When a role was sent, the user exists and
				// was created by DC, and its status is not 1, the lookup is repeated with the new
				// domain. Example: a DC-created user moving from domain A to B with status 2 ends
				// up with the properties found under B, or null if none exist there.
				Properties userInfoProps = DCCoreUserHandler.getUserInfo(userName, oldDomainName);
            if(userInfoProps!=null && roleSDP!=null){
				Long loginID=DCCoreUserHandler.getLoginIdForUser(userName, oldDomainName);
				boolean isUserCreatedByDC	= DMOnPremiseUserUtil.isUserCreatedByDC(loginID);
				Long userStatus=com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().getSDPUserStatus(loginID,appName);
				if(isUserCreatedByDC){
					if(userStatus!=1L){
						userInfoProps=DCCoreUserHandler.getUserInfo(userName,userDomain);
					}
				}
            }else{
                userInfoProps=DCCoreUserHandler.getUserInfo(userName,userDomain);
            }
            String assignedRole;
            // This default role stands when no role was sent.
            assignedRole="HelpDesk Asset";
            if(roleSDP!=null){
                // Visible users under the licence limit get the dcRole mapping of the sent role;
                // hidden users, or any user once the limit is reached, get the sdpRole mapping of
                // hiddenRole. An unknown key yields null.
                if(!hiddenUser && !isDCUserLicenseReached)
                {
                	assignedRole		    = (String) dcRequestHandlerUtil.dcRole.get(roleSDP);
                }else{
	                assignedRole=(String) dcRequestHandlerUtil.sdpRole.get(hiddenRole);
                }
            }
            // Create path: a role was sent and no matching user exists.
            if(userInfoProps == null && roleSDP != null)
            {
				// When the limit is reached, creation proceeds only if asset posting is on and the
				// integration is bundled. Otherwise error 2001 is recorded without returning, and
				// the final reply carries it.
				if(isDCUserLicenseReached && (!isassetEnabled || !isBundledIntegration))
				{
					statusValue = "Failure";
					String store_url = I18N.getMsg( ProductUrlLoader.getInstance().getValue("store_url") );
					String productName = ProductUrlLoader.getInstance().getValue("displayname");
					message = I18N.getMsg( "dc.admin.iframe.sdp.license_user_limit_reached", productName, store_url);
					errorCode=2001;
					sdpLogger.log(Level.WARNING,"---------------------------------------------------------------------------------");
					sdpLogger.log(Level.WARNING,"SDP  operation {0} and USER License Reached : {1}", new Object[]{operation,message});
					sdpLogger.log(Level.WARNING,"---------------------------------------------------------------------------------");
				}else if(isBundledIntegration)
                {
                	if(isMSP)
                	{
                		// Account IDs for MSP are computed before the add; any unmapped accounts
                		// are noted in partialResponseMessage.
                		associatedCustomerIDsStr =getCustomerList(Arrays.asList(customerIdListArrLong), assignedRole, partialResponseMessage, false);
                	}
                	
                	// A visible non-administrator on MSP needs at least one account under key 1L
                	// of the lookup. With none, the user is downgraded to hidden with the sdpRole
                	// mapping, which later leads to status 1.
                	if(!hiddenUser && isMSP && !assignedRole.equalsIgnoreCase("Administrator")  )
                	{
                		Long integrationID	= IntegrationDBUtil.getIntegrationIdOfIntegrationName("SDP"); 
                		HashMap<Long,List<Long>> customerIDMap = dcRequestHandlerUtil.getAssociatedCustomerID(customerIdListArrLong, integrationID, false, false, 1);
       					
       					if(customerIDMap.get(1L).isEmpty())
       					{
       						message = " The user must manage least one DC Managed Account. Creating user as SDP Managed. ";
       						assignedRole =	(String) dcRequestHandlerUtil.sdpRole.get(hiddenRole);
       						hiddenUser	= true;
       					}
                	}
                	// The user is added first and its login ID is then read back using the new
                	// domain.
                	dcRequestHandlerUtil.addPluginUserToDC(request, assignedRole, userName, userDomain, associatedCustomerIDsStr,hiddenRole);
					Long loginID=DCCoreUserHandler.getLoginIdForUser(userName,userDomain);
					boolean isSdpBundled=com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParams("SDP_BUNDLED");
                    // Visible users under the limit are stored with status "2" and ACTIVE, and
                    // SDP_BUNDLED is switched on if it was off. Every other user is stored with
                    // status "1" and DISABLED, and the message says whether the licence limit
                    // caused it.
                    if(!hiddenUser && !isDCUserLicenseReached){
                	properties.setProperty("status", "2");                    
                    properties.setProperty("role", hiddenRole);
					dcRequestHandlerUtil.changeSDPUser(loginID, "ACTIVE",false,properties);
					if(!isSdpBundled){
						com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().setIntegrationMode(true,"SDP_BUNDLED");
					}
                    message   ="Successfully added "; 
                    }else{
                    	properties.setProperty("status", "1");
                    	properties.setProperty("role", hiddenRole);
                    	dcRequestHandlerUtil.changeSDPUser(loginID, "DISABLED",false,properties);
                    	if(isDCUserLicenseReached){
                    		message   ="User License exceed, hence user moved to Integration Managed User. ";
                    	}else{
                    		message   ="Successfully added ";
                    	}
                    }
                }else if(isMSP){
                	
                	if(assignedRole.equalsIgnoreCase("Administrator"))
                	{
                		roleSDP = (String) dcRequestHandlerUtil.dcRole.get(roleSDP);
                		dcRequestHandlerUtil.addPluginUserToDC(request,roleSDP, userName, userDomain, associatedCustomerIDsStr, null);
                		message   ="Successfully added, ";
                	}else{
                		message=" The user must manage least one DC Managed Account. Creating user as SDP Managed. ";
                	}
                }
            }else if(userInfoProps != null && roleSDP != null ){
                if(isBundledIntegration){
                	// The login ID is looked up under the new domain first, then under the old
                	// one.
                	Long loginID					= DCCoreUserHandler.getLoginIdForUser(userName, userDomain);
                	if(loginID == null)
                	{
                		loginID	= DCCoreUserHandler.getLoginIdForUser(userName, oldDomainName);
                	}
					boolean isSdpBundled			= com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParams("SDP_BUNDLED");
					Long integrationID				= IntegrationDBUtil.getIntegrationIdOfIntegrationName("SDP"); 
					// Both application statuses are read whatever appName is, because the branches
					// below test either one.
					sdpUserStatus 					= com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().getSDPUserStatus(loginID, "HelpDesk");
					aeUserStatus 					= com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().getSDPUserStatus(loginID, "AssetExplorer");
                	// MSP always proceeds. Otherwise a blocked modification replies with the
                	// unchanged success status and code -1, then stops.
                	boolean isModificationNeeded    = isMSP ? true : validateUserModificationFromSDP(userInfoProps,userDomain,loginID,hiddenRole,appName,sdpUserStatus,aeUserStatus);	
                	if(!isModificationNeeded) {
                		message="NO CHANGES REQUIRED USER MODIFICATION BLOCKED ";
                		sdpLogger.log(Level.WARNING,"---------------------------------------------------------------------------------");
        				sdpLogger.log(Level.WARNING, "SDP  operation {0} and USER MODIFICATION BLOCKED: {1}", new Object[]{operation,message});
        				sdpLogger.log(Level.WARNING, "---------------------------------------------------------------------------------");
                		DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, res,operation,statusValue, message, errorCode);
                		return;
                	}
                	
                	// Once the limit is reached, a visible user whose status is 1 in either
                	// application cannot be updated; the reply carries 2001.
                	if(isDCUserLicenseReached && (!hiddenUser && (sdpUserStatus==1L || aeUserStatus==1L)))
    				{
                		statusValue = "Failure";
    					String store_url = I18N.getMsg( ProductUrlLoader.getInstance().getValue("store_url") );
    					String productName = ProductUrlLoader.getInstance().getValue("displayname");
    				    message = I18N.getMsg( "dc.admin.iframe.sdp.license_user_limit_reached", productName, store_url);
    					errorCode=2001;
    					sdpLogger.log(Level.WARNING,"---------------------------------------------------------------------------------");
    					sdpLogger.log(Level.WARNING, "SDP  operation {0} and USER License Reached : {1}", new Object[]{operation,message});
    					sdpLogger.log(Level.WARNING, "---------------------------------------------------------------------------------");
    					DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, res,operation,statusValue, message, errorCode);
    					return;
    				}
                	boolean isUserCreatedByDC		= DMOnPremiseUserUtil.isUserCreatedByDC(loginID);
                	if(isMSP)
                	{
                		// Key 1L of this map is tested for emptiness and key 2L is subtracted
                		// from, so both keys must be present.
                		HashMap<Long,List<Long>> customerIDMap = dcRequestHandlerUtil.getAssociatedCustomerID(customerIdListArrLong, integrationID, false, false,1);
                		// For status 1, a visible non-administrator with no key-1L accounts is
                		// downgraded to hidden as in the create path, and the accounts are rebuilt
                		// from the request.
                		if(sdpUserStatus == 1L)
						{
							if(!hiddenUser && !assignedRole.equalsIgnoreCase("Administrator") && customerIDMap.get(1L).isEmpty() )
							{
								message = " The user must manage least one DC Managed Account to become DC Active user. Updating user as SDP Managed. ";
								assignedRole =	(String) dcRequestHandlerUtil.sdpRole.get(hiddenRole);
								hiddenUser	= true;
							}
							associatedCustomerIDsStr =getCustomerList(Arrays.asList(customerIdListArrLong), assignedRole, partialResponseMessage, false);
						}else
						{ 
							// For any other status, accounts the user already has are kept, and
							// new accounts under key 2L are not mapped. The scope argument is 0
							// for admin-role users and 1 otherwise.
							List<Long> addedCustomerIDList = new ArrayList();
							if(DMUserHandler.isUserInAdminRole(loginID))
							{
								addedCustomerIDList		= CustomerInfoUtil.getInstance().getCustomerIDsForScope(loginID, 0);
							}
							else
							{
								addedCustomerIDList		= CustomerInfoUtil.getInstance().getCustomerIDsForScope(loginID, 1);
							}
							List<Long> customerIdListArr = new ArrayList(Arrays.asList(customerIdListArrLong));
							// Key-2L accounts are removed from the request. The same key also
							// drops accounts the user already holds, so the note below lists only
							// newly requested ones.
							customerIdListArr.removeAll(customerIDMap.get(2L)); // removing DC Scoped accounts
							customerIDMap.get(2L).removeAll((dcRequestHandlerUtil.getAssociatedCustomerID(addedCustomerIDList.toArray(new Long[verifyArraySize(addedCustomerIDList.size())]), integrationID, true, false, 1).get(2L)));
							String customerIds = getCustomerList(customerIdListArr, assignedRole, partialResponseMessage, true);
							Set<String> custIDs = new HashSet<String>();
							// Splitting happens only for a non-empty string, so no "" entry enters
							// the set.
							if(custIDs != null && !customerIds.equals(""))
							{
								custIDs = new HashSet<String>(Arrays.asList(customerIds.split(",")));
							}
							custIDs.addAll(addedCustomerIDList.stream().map(l -> l.toString()).collect(Collectors.toList()));
							// The set collapses duplicates between requested and existing IDs, and
							// the joined order is not fixed.
							associatedCustomerIDsStr = org.apache.commons.lang3.StringUtils.join(custIDs.iterator(), ",");
							partialResponseMessage.append(" note : User is active in DC so DC role change, new DC Scoped accounts mapping will not be done. ");
							if(customerIDMap.get(2l).size() > 0)
							{
								partialResponseMessage.append(customerIDMap.get(2l));
								partialResponseMessage.append(" these DC Scoped accounts will not be mapped to user. ");							}
							sdpLogger.log(Level.INFO,"New DC scoped Accounts mapping or DC role change will not be happen for the login id : {0} as it is Active user. ",loginID);
						}
                	}
        			boolean isAdminUser		=DCCoreUserHandler.isUserInRole(loginID,"Common_Write");
                	boolean isOtherAdminAvailable = isAdminUser && DCCoreUserHandler.isOtherAdministratorAvailable();
                	// The active branch runs for a sole administrator, for a visible user, or when
                	// either status is 2; otherwise the hidden branch below runs.
                	if((isAdminUser && !isOtherAdminAvailable) || (!hiddenUser) || sdpUserStatus==2L || aeUserStatus==2L){
    					properties.setProperty("applicationID", applicationID.toString());
    					properties.setProperty("loginID", loginID.toString());
    					properties.setProperty("role", hiddenRole);
    					// DC-created users with status 1 in either application take the sdpRole
    					// mapping and status "1". Non-DC-created users who are not the only
    					// administrator and have status 2 in neither application take the dcRole
    					// mapping and status "2". All others keep their current role with status
    					// "2".
    					if(isUserCreatedByDC && (sdpUserStatus==1L || aeUserStatus==1L)){
    						assignedRole			= (String) dcRequestHandlerUtil.sdpRole.get(hiddenRole);
    						properties.setProperty("status", "1");
    					}
    					else if(!isUserCreatedByDC && (!isAdminUser || isOtherAdminAvailable) && sdpUserStatus!=2L && aeUserStatus!=2L){
    					    assignedRole=(String) dcRequestHandlerUtil.dcRole.get(roleSDP);
    						properties.setProperty("status", "2");
    					}else{
    						assignedRole					= DMUserHandler.getRoleForUser(loginID);
    						properties.setProperty("status", "2");
    					}
    						com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().addIntegratedServiceUser(properties);
    						// isIntegUserAdded is set only after the record is added, so the
    						// following changeSDPUser call receives it.
    						properties.setProperty("isIntegUserAdded", "true");
                    		// Only users not created by DC are switched to ACTIVE here; DC-created
                    		// users keep their login state.
                    		if(!isUserCreatedByDC){
                    			dcRequestHandlerUtil.changeSDPUser(loginID, "ACTIVE",false,properties);
                    		}
    					if(!isSdpBundled){
    						com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().setIntegrationMode(true,"SDP_BUNDLED");
    					}
	                }
	                else{
	    				properties.setProperty("applicationID", applicationID.toString());
	    				properties.setProperty("loginID", loginID.toString());
	    				properties.setProperty("role", hiddenRole);
	    				// A DC-created user with status 1 in neither application keeps its current
	    				// role with status "2"; everyone else gets status "1". Only non-DC-created
	    				// users are then set DISABLED.
	    				if(isUserCreatedByDC && (sdpUserStatus!=1L && aeUserStatus!=1L)){
                            properties.setProperty("status", "2");
	    					assignedRole					= DMUserHandler.getRoleForUser(loginID);
	    				}else{
	    					properties.setProperty("status", "1");
	    				}
					com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().addIntegratedServiceUser(properties);
					properties.setProperty("isIntegUserAdded", "true");
					if(!isUserCreatedByDC){
						dcRequestHandlerUtil.changeSDPUser(loginID, "DISABLED",false,properties);
					}
					}
				// On MSP, an empty account list clears existing mappings, using scope 0 for hidden
				// users and 2 for visible ones.
				if(associatedCustomerIDsStr.equals("") && isMSP)
				{
					if(hiddenUser)
					{
						resetCustomerMapping(DMUserHandler.getUserID(loginID), 0);
					}
					else
					{
						resetCustomerMapping(DMUserHandler.getUserID(loginID),2);
					}
				}
					dcRequestHandlerUtil.updatePluginUserToDC(request, userInfoProps,assignedRole,userName,userDomain,associatedCustomerIDsStr);
					// After the update, a stored role that differs from the expected one makes the
					// reply code 2004 with role details, and the method returns early.
					if(doesSdpUserRoleMismatch(loginID,hiddenUser,hiddenRole,roleSDP)) {
						sdpUserRoleUpdateMsgHandling(loginID,operation,request,res,statusValue);
						return;
					}
					message   ="User Updated, ";
                }else if(isMSP)
				{
					roleSDP = (String) dcRequestHandlerUtil.dcRole.get(roleSDP);
					// LOGIN_ID must be present in the user properties, since it is unboxed into a
					// primitive long.
					long loginID	= (Long) userInfoProps.get("LOGIN_ID");  
					dcRequestHandlerUtil.updatePluginUserToDC(request, userInfoProps,roleSDP,userName,userDomain,associatedCustomerIDsStr);
                	
					if(doesSdpUserRoleMismatch(loginID,hiddenUser,hiddenRole,roleSDP)) {
						sdpUserRoleUpdateMsgHandling(loginID,operation,request,res,statusValue);
						return;
					}
    				message="User Updated, ";
                }
            }else if (userInfoProps != null && roleSDP == null)
            {
            	boolean status=false;
            	Long userID = (Long) userInfoProps.get("LOGIN_ID");
            	boolean isAdminUser		=DCCoreUserHandler.isUserInRole(userID,"Common_Write");
            	boolean isOtherAdminAvailable = isAdminUser && DCCoreUserHandler.isOtherAdministratorAvailable();
            	sdpUserStatus=com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().getSDPUserStatus(userID,appName);
            	StringBuffer tempMsgsb = new StringBuffer();
                tempMsgsb.append("ServiceDesk Plus user '");
                
            	// A sole administrator is not deleted or logged as an event; the reply then
            	// depends only on the status checks after this block.
            	if(isAdminUser && !isOtherAdminAvailable)
            	{
            		tempMsgsb.append("deleted status : "+status);
            	}
            	else
            	{
            		JSONObject deleteUserJObj=new JSONObject();
                    deleteUserJObj.put("loginID", userID);
                    
					// Status 1 runs the full user deletion with the plugin and source flags set.
					// Status 2 deletes only the DCAaaLogin row for the login, and on bundled MSP a
					// non-administrator also has its scope-2 mappings cleared.
					if(sdpUserStatus==1L){	
						deleteUserJObj.put("isPluginUser", true);
						deleteUserJObj.put("fromSDP", true);
	                    status=(boolean)DCUserHandler.getInstance().deleteUser(deleteUserJObj);
						message="User Deleted";
					}else if(sdpUserStatus == 2L) 
					{
						 try {
							 SyMUtil.getPersistence().delete(new Criteria(new Column("DCAaaLogin", "LOGIN_ID"), userID, 0));
							 if(!isAdminUser && isMSP && isBundledIntegration)
		                		{
		                			resetCustomerMapping(DMUserHandler.getUserID(userID),2);
		                		}
						 }catch(Exception e) {
							 sdpLogger.log(Level.WARNING, "User Association removed but exception while removing DCAAALOGIN entry. ", e);
						 }
						 message="User Association Deleted";
					 }
					 
                	if(oldDomainName != null)
                	{
                		tempMsgsb.append(oldDomainName+"\\");
                	}
                	tempMsgsb.append(userName+"' has been successfully deleted");
                	org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
        			// Only the part of the name before any "@" appears in the audit remark.
        			jsonObject.put("REMARK","User "+String.valueOf(userName).split("@")[0]+" has been deleted by ServiceDesk Plus.");
        			SecurityOneLineLogger.log("DC_Integration","DC_Integration_User", jsonObject,Level.INFO);
                	int eventID = 705;
                    // status becomes true only through the status-1 deletion, so event 705 is
                    // logged only on that path and 706 on all the others.
                    if(!status) {
                    	tempMsgsb = new StringBuffer("Failed to delete the user");
                    	eventID = 706;
                    }
        			// The hidden-user record for this application is removed after the deletion
        			// step, whichever status branch ran.
        			com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().deleteHiddenUser(userID,applicationID);
                    DCEventLogUtil.getInstance().addEvent(eventID,"SDP-SYSTEM-USER",null,tempMsgsb.toString(),null,true);
            	}
            	
            	// These checks run after the deletion branch and replace its message: status 2
            	// gives code 2005, and -1 gives a failure with 2000.
            	if(sdpUserStatus.equals(INTEGRATED_PLUGIN_USER)) {
            		message="Updated as a EC User removed from SDP Mapping";
            		errorCode=2005;
				 }else if(sdpUserStatus.equals(-1L)) {
					 message="EC user will not be removed in api call";
					 errorCode=2000;
					 statusValue="Failure";
				 }
            }
    		// Credentials are reinitialised only on paths that reach this point; the early returns
    		// skip it.
    		DCCredentialHandler.init();
    		// Notes are appended after the main message; for example "Successfully added "
    		// followed by " These accounts were not mapped to the user : 7,9".
    		message = partialResponseMessage.insert(0,message).toString();
    		DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, res,operation,statusValue, message, errorCode);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, res,operation,"Failure", "Failure", 2000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes LoginUserCustomerMapping rows for this DC user whose customer ID is among that
	 * user's customers of the given scope. The scope lookup uses the login ID derived from the
	 * user ID. A failure is logged and not rethrown, so callers continue.
	 */
	private void resetCustomerMapping(Long userID, int customerScope) 
	{
		sdpLogger.log(Level.INFO, " Reset integration managed customers initiated for DC userID : {0} ",userID );
		List<Long> sdpCust=CustomerInfoUtil.getInstance().getCustomerIDsForScope(DCCoreUserHandler.getLoginIdForUserId(userID),customerScope);
		try {
			Criteria sdpCustomerRemoveCrit = new Criteria(new Column("LoginUserCustomerMapping", "CUSTOMER_ID"),sdpCust.toArray(new Long[verifyArraySize(sdpCust.size())]),8);
            SyMUtil.getPersistence().delete(sdpCustomerRemoveCrit.and(new Criteria(new Column("LoginUserCustomerMapping", "DC_USER_ID"), userID, 0)));
		}catch(Exception e) {
			sdpLogger.log(Level.WARNING, " Exception while resetting customer for DC userID :{0}  ",new Object[] { userID,e });
		}
	}
	/**
	 * Returns the comma-joined customer IDs the user should be mapped to and appends a note of
	 * unmapped requested IDs to customerList. The DC-managed mode uses key 1L of a lookup with
	 * flag 2. Otherwise an administrator gets every customer, a help-desk admin gets all accounts
	 * tied to the integration, and other roles get key 1L of a lookup with flag 0. Role names are
	 * compared case-insensitively, and errors are logged, not thrown, so the result can be "".
	 */
	private String getCustomerList(List<Long> customerIDListFromIntegratedApp, String assignedRole, StringBuilder customerList, boolean isDCManaged) throws Exception 
	{

		List<Long> customerIDsByUserRole	= new ArrayList<Long>();
		// The input is copied into an ArrayList because callers pass Arrays.asList views, which
		// are fixed-size and would reject the removeAll below.
		customerIDListFromIntegratedApp		= new ArrayList(customerIDListFromIntegratedApp);
		sdpLogger.log(Level.INFO, "getting the customerIDs from customerIDListFromIntegratedApp by user role basis");
		try 
		{
			Long ServiceDeskPlusID						     = IntegrationDBUtil.getIntegrationIdOfIntegrationName("SDP"); 
			DCRequestHandlerUtil dcRequestHandlerUtil		 = DCRequestHandlerUtil.getInstance();
			if(isDCManaged)
			{
				if(customerIDListFromIntegratedApp != null && customerIDListFromIntegratedApp.size() > 0)
				{
					customerIDsByUserRole	=  dcRequestHandlerUtil.getAssociatedCustomerID(customerIDListFromIntegratedApp.toArray(new Long[verifyArraySize(customerIDListFromIntegratedApp.size())]), ServiceDeskPlusID, false, false, 2).get(1L);
				}
			}
			else
			{
				if(assignedRole.equalsIgnoreCase("ADMINISTRATOR"))
				{
					customerIDsByUserRole.addAll(CustomerInfoUtil.getInstance().getAllCustomerIDs());
				}
				else if(assignedRole.equalsIgnoreCase("HELPDESK ADMIN") )
				{
					customerIDsByUserRole.addAll(dcRequestHandlerUtil.getAssociatedCustomerIDList(ServiceDeskPlusID));
				}
				else
				{
					if(customerIDListFromIntegratedApp != null && customerIDListFromIntegratedApp.size() > 0)
					{
						customerIDsByUserRole	=  dcRequestHandlerUtil.getAssociatedCustomerID(customerIDListFromIntegratedApp.toArray(new Long[verifyArraySize(customerIDListFromIntegratedApp.size())]), ServiceDeskPlusID, false, false, 0).get(1L) ;
					}
				}
			}
			if(customerIDListFromIntegratedApp != null ) {
				try
				{
					// Key 2L of the flag-0 lookup is treated as mapped; whatever remains of the
					// request is reported as not mapped.
					customerIDListFromIntegratedApp.removeAll((dcRequestHandlerUtil.getAssociatedCustomerID(customerIDListFromIntegratedApp.toArray(new Long[verifyArraySize(customerIDListFromIntegratedApp.size())]), ServiceDeskPlusID, false, false, 0).get(2L)));
					if(customerIDListFromIntegratedApp.size() > 0) {
						customerList.append(" These accounts were not mapped to the user : ");
						customerList.append(org.apache.commons.lang3.StringUtils.join(customerIDListFromIntegratedApp.toArray(new Long[verifyArraySize(customerIDListFromIntegratedApp.size())]), ","));
						sdpLogger.log(Level.INFO, customerList.toString());
					}else {
						sdpLogger.log(Level.INFO, "Accounts Mapped for the user");
					}
				}catch (Exception e) {
					sdpLogger.log(Level.WARNING, " Exception while getting customer list ", e);
				}
			}
	}catch (Exception e) {
		sdpLogger.log(Level.WARNING, " Exception while getting customer IDs by user role ", e);
			}
		
		// Joining an empty list yields "", which synchronizePluginUser tests to decide on
		// resetting mappings.
		return org.apache.commons.lang3.StringUtils.join(customerIDsByUserRole.toArray(new Long[verifyArraySize(customerIDsByUserRole.size())]), ",");
	}
	
	
	/**
	 * Only acknowledges the call with a success reply when accountName is present; no data
	 * changes, and no reply is written without accountName.
	 */
	@Override
	public void updateCustomerID(HttpServletRequest request, HttpServletResponse response)
	{
		
		String accountName=DCPluginUtil.getInstance().getDecodeValue(request,"accountName");
		if(accountName != null) {
			try {
				DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, response, "setCustomerID", "true", "sucess", -1);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Add and update both go through the same DCPluginUtil method, which decides between the two.
	 */
	@Override
	public void addCustomer(HttpServletRequest request, HttpServletResponse response) 
	{
		DCPluginUtil.getInstance().addOrUpdateCustomer(request, response);
	}
	@Override
	public void updateCustomer(HttpServletRequest request, HttpServletResponse response) 
	{
		DCPluginUtil.getInstance().addOrUpdateCustomer(request, response);
	}
	@Override
	public void getCustomerID(HttpServletRequest request, HttpServletResponse response) 
	{
		DCPluginUtil.getInstance().getCustomerID(request, response);
	}
    @Override
    public void updateMapping(HttpServletRequest request, HttpServletResponse response)
    {
    	DCPluginUtil.getInstance().updateMapping(request, response);
    }
    @Override
	public void deleteMapping(HttpServletRequest request, HttpServletResponse response)
	{
    	DCPluginUtil.getInstance().deleteMapping(request, response);
	}
    
	/**
	 * "json" sends the call to the JSON handler. String.valueOf turns a missing format into
	 * "null", which takes the parameter-based branch.
	 */
	@Override
	public void addBranchOffice(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		String format=String.valueOf(request.getParameter("format"));
		DCRequestHandlerUtil dcRequestHandlerUtil=DCRequestHandlerUtil.getInstance();
		if(format.equals("json"))
		{
			dcRequestHandlerUtil.addBranchOfficeJson(request,response);
		}else 
		{
		String resultStr = "";
		String opStatusResult = "";
		String messageStr = "";
		Properties retProps = new Properties();
		String branchOfficeName=DCPluginUtil.getInstance().getDecodeValue(request,"remoteOfficeName");
		String customerName=DCPluginUtil.getInstance().getDecodeValue(request,"accountName");
		String oldRemoteOfficeName=DCPluginUtil.getInstance().getDecodeValue(request,"oldRemoteOfficeName");
			try
			{
				// Without an old name the new name is used for the lookup, so a plain add or an
				// unchanged name both resolve correctly.
				if(oldRemoteOfficeName== null) {
					oldRemoteOfficeName=branchOfficeName;
				}
				Long customerIDLong=dcRequestHandlerUtil.getCustomerID(customerName);
		    	Long branchId=BranchOfficeUtil.getBranchOfficeID(oldRemoteOfficeName, customerIDLong);
				String customerId=request.getParameter("customerId");
				// An explicit customerId parameter overrides the ID derived from the account name
				// and is used when saving.
				if(customerId== null || customerId.isEmpty()) {
					customerId=customerIDLong.toString();
				}
				Map result = new HashMap();
				// A branch ID of -1 from the lookup means no office exists, so a new one is built
				// with fixed defaults and the customer's default replication policy.
				if(branchId==-1) {
				Map branchDetails = new HashMap();
				branchDetails.put("remoteOfficeName", branchOfficeName);
				branchDetails.put("description","--");
				branchDetails.put("hasDS",false);
				branchDetails.put("isProxyDefined",false);
				Long replicationPolicyId=ReplicationPolicyUtil.getDefaultRepPolicyId(Long.valueOf(customerId));
				Map replicationDetails = new HashMap();
				Map remoteSettings = new HashMap();
				remoteSettings.put("compression", "1");
				remoteSettings.put("colorQuality", "16");
				branchDetails.put("remoteControlSettings", remoteSettings);
				replicationDetails.put("replicationPolicyID", replicationPolicyId.toString());
				branchDetails.put("replicationPolicy", replicationDetails);
				branchDetails.put("hasOSDeployment",false);
				result = remoteOfficeDAOUtil.addOrUpdateRemoteOffice(branchDetails,null,Long.parseLong(customerId));
				}else {
					// The existing office is read as SDP-SYSTEM-USER. Its numeric settings are
					// then rewritten as strings, the form the create branch uses, before the
					// office is saved under its branch ID.
					Map result1=remoteOfficeDAOUtil.getRemoteOffice(branchId, DMUserHandler.getUserID("SDP-SYSTEM-USER"), customerIDLong);
					result1.put("remoteOfficeName",branchOfficeName);
					Map remote=  (Map) result1.get("remoteControlSettings");
					Map replication= (Map) result1.get("replicationPolicy");
					replication.put("replicationPolicyID",((Long) replication.get("replicationPolicyID")).toString());
					result1.put("remoteControlSettings",replication);
					remote.put("compression",((Integer) remote.get("compression")).toString());
					remote.put("colorQuality", ((Integer) remote.get("colorQuality")).toString());
					result1.put("remoteControlSettings", remote);
					result=remoteOfficeDAOUtil.addOrUpdateRemoteOffice(result1,branchId,Long.parseLong(customerId));
				}
				// The status entry is cast to a primitive boolean; a missing entry throws and is
				// reported through the catch below as a failure.
				boolean resultStr1 = (boolean) result.get("status");
				resultStr=String.valueOf(resultStr1);
				if(resultStr.equals("true") && branchId==-1) {
		    	opStatusResult = "Success";
				messageStr = "BranchOffice "+branchOfficeName+" added successfully.";
				org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
    			jsonObject.put("REMARK","Remote Office "+branchOfficeName+" has been added by ServiceDesk Plus.");
    			SecurityOneLineLogger.log("DC_Integration","DC_SDP_MSP", jsonObject,Level.INFO);
			}
				else if(resultStr.equals("true") && branchId !=-1) {
					opStatusResult = "Success";
					messageStr = "BranchOffice "+branchOfficeName+" modified successfully.";
					org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
	    			jsonObject.put("REMARK","Remote Office "+branchOfficeName+" has been modified by ServiceDesk Plus.");
	    			SecurityOneLineLogger.log("DC_Integration","DC_SDP_MSP", jsonObject,Level.INFO);
				}
				else if(resultStr.equals("false")){
					opStatusResult = "Failure";
					messageStr = "Some Problem while add/upadte of agent and branchOffice. "+branchOfficeName+" ResultStr is "+resultStr;
				}
			}catch(Exception ex)
			{
				sdpLogger.log(Level.WARNING,"Exception while add/update of branchName : "+branchOfficeName,ex);
				opStatusResult = "Failure";
				messageStr = "Problem while add/update branchOffice "+branchOfficeName;
			}
			// Logs the outcome at WARNING whether it succeeded or failed.
			sdpLogger.log(Level.WARNING,"add/update of branchName : {0} Error Message {1} ",new Object[]{branchOfficeName,messageStr});
			retProps.setProperty("retOpStatusResult", opStatusResult);
			retProps.setProperty("retMessageStr", messageStr);
			try {
				// The reply status is always "success" with code -1; the outcome is carried only
				// in the message text.
				DCPluginUtil.getInstance().gerateResponseToBaseSserver(request, response, "setCustomerID", "success", messageStr, -1);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replies with code 2004 and a fixed message, adding the user's current role name and the
	 * names of all roles authorised for its account. The caller's statusValue is passed through
	 * unchanged.
	 */
	protected void sdpUserRoleUpdateMsgHandling(Long loginID,String operation, HttpServletRequest req, HttpServletResponse resp, String statusValue) throws Exception {
		String outputMsg = "Already User available in EC";
		int code=2004;
		HashMap<String,String> responseMap = new HashMap<String,String>();
		Long roleID = DMUserHandler.getRoleIdForUser(loginID);
		String roleName = DMUserHandler.getRoleNameForRoleId(String.valueOf(roleID));
		DMUserHandler.getRoleList(String.valueOf(roleID));
		responseMap.put("roleName", roleName);
		TreeMap<String, Long> rolesMap = DMUserHandler.getAuthorizedRolesForAccId(DMUserHandler.getAccountIdForLoginId(loginID)); 
		responseMap.put("rolesList", rolesMap.keySet().toString());
		DCPluginUtil.getInstance().gerateResponseToBaseSserver(req, resp, operation, statusValue, outputMsg, code,responseMap);
	}
	
	/**
	 * The expected role comes from the sdpRole mapping for hidden users and from the dcRole
	 * mapping otherwise. A mismatch is reported only when that mapping gives a non-empty name
	 * differing, ignoring case, from the stored role. Example: hidden, role "X" maps to "Y",
	 * stored role "Z" gives true; an unmapped role gives false.
	 */
	protected boolean doesSdpUserRoleMismatch(Long loginID,boolean hiddenUser,String role,String roleSDP) {
		String sdpRoleName=null;
		DCRequestHandlerUtil dcRequestHandlerUtil=DCRequestHandlerUtil.getInstance();
		String userConfigRoleName = DMUserHandler.getRoleForUser(loginID);
		if (hiddenUser) {
			sdpRoleName=(String) dcRequestHandlerUtil.sdpRole.get(role);
		}else {
			sdpRoleName=(String) dcRequestHandlerUtil.dcRole.get(roleSDP);
		}
		if (sdpRoleName != null && !sdpRoleName.isEmpty() && !userConfigRoleName.equalsIgnoreCase(sdpRoleName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Defaults to true. The checks run only when the skip parameter is not "true" and either
	 * status equals 2. A change is then needed if the domain differs, if the stored role differs
	 * or is absent, or if the user lacks the Integ_Asset role. Example: null domain, stored domain
	 * "-", same role, Integ_Asset held gives false, and the caller blocks the update.
	 */
	protected boolean validateUserModificationFromSDP(Properties userInfo, String domainName, Long loginID, String SDPRole
	           ,String srcProduct, Long scnUserStatus, Long aeUserStatus) {
		boolean isModificationNeeded = true;
		Boolean needValidation = Boolean.valueOf(com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().getIntegrationParamsValue(SkIP_VALIDATION_SDP_USER_CALL));
		if(!needValidation && (scnUserStatus == 2 || aeUserStatus == 2)) {
			String currentDomainName = String.valueOf(userInfo.get("DOMAINNAME"));
			String alreadyConfSDPRole = com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil.getInstance().getSDPUserRole(srcProduct,loginID);
			TreeMap<String, Long> userRoleList = DMUserHandler.getAuthorizedRolesForLoginId(loginID);
			// A null incoming domain counts as unchanged only when the stored domain is "-".
			boolean isDomainChanged = domainName != null ? 
			                !currentDomainName.equalsIgnoreCase(domainName) :
			                  (!"-".equalsIgnoreCase(currentDomainName))?true:false ;// NO I18N
			boolean isSDPRoleChanged = SDPRole!=null ? (alreadyConfSDPRole != null ?
			                !SDPRole.equalsIgnoreCase(alreadyConfSDPRole):true) : false;
	        boolean doesHaveIntegAssetRole = userRoleList.containsKey("Integ_Asset");
			isModificationNeeded = (isDomainChanged || isSDPRoleChanged || !doesHaveIntegAssetRole);
		}
		return isModificationNeeded;
	}

	/**
	 * Checked before each list-to-array conversion in this class; more than 30000 elements throws
	 * a plain Exception, which each caller either propagates or logs.
	 */
	private int verifyArraySize(int size) throws Exception 
	{
		if(size>30000)
		throw new Exception();
		
		return size;
	}
}
