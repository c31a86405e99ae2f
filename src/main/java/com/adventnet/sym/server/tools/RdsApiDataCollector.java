/*
 * Serves the remote desktop API. It checks a caller's role and computer rights before it starts,
 * views or ends a remote session, and builds the HTML5 viewer URI from the connection properties.
 * It also reads and saves remote control settings and lists session history. Each public entry
 * point reads the APIRequest parameter map and fills a JSONObject that it returns, and most
 * failures become error_code and error_description pairs written by constructJsonErrorResponse
 * instead of thrown exceptions. Settings move between a stored map form, where flags are integers
 * or strings, and a JSON form, where they are booleans, through getJsonFromMap and getMapFromJson,
 * chosen by a SettingsType ordinal.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.webclient.admin.MSPWebClientUtil;
import com.adventnet.sym.webclient.admin.RDSSettingsHandler;
import com.adventnet.sym.webclient.tools.RDSConnectionHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only instance field is the logger, so the single object handed out by getInstance keeps no
 * per-request state between calls; each call builds its own response object.
 */
public class RdsApiDataCollector {

	/**
	 * Names of the entries read from the APIRequest parameter map. The enclosing class can read
	 * the private constants directly, and LOGIN_ID is also public.
	 */
	protected class RequestKeys {
		private static final String RESOURCE_ID = "resource_id";
		private static final String SDP_TICKET_ID = "sdp_ticket_id";
		private static final String SHADOW_USER = "shadow_user";
		private static final String USER_ID = "userid";
		private static final String USER_NAME = "username";
		public static final String LOGIN_ID = "loginid";
		private static final String REASON = "reason";
		private static final String IGNORE_RDP = "ignore_rdp";
		
		/**
		 * These filter names are read only by getRdsHistoryCri. An absent entry reaches it as the
		 * text "null" through String.valueOf, and the dates and custom group also treat "all" as
		 * no filter.
		 */
		private static final String FROM_DATE = "from_date";
		private static final String TO_DATE = "to_date";
		private static final String CONN_ID_FILTER = "connidfilter";
		private static final String DOMAIN_FILTER = "domainfilter";
		private static final String BRANCH_OFFICE_FILTER = "branchofficefilter";
		private static final String CUSTOM_GROUP_FILTER = "customgroupfilter";
		
		/**
		 * Read by getConnectionStatus and parsed as a Long only when the agent reports service
		 * "true".
		 */
		private static final String SESSION_ID = "session_id";
	}

	/**
	 * Keys written into successful responses: the viewer URI, the connection id, the shared-user
	 * block and the save results of the settings calls.
	 */
	private class StatusKeys {
		private static final String CONNECTION_URI = "connection_uri";
		private static final String CONNECTION_ID = "connection_id";
		private static final String STATUS = "status";
		private static final String SHARED_USER = "shared_user";
		private static final String CONNECTION_SHARED_STATUS = "connection_shared_status";
		private static final String SAVE_RESP = "save_response";
	}

	/**
	 * Values for error_code. Each one pairs with the StatusRemarks constant of the same name, and
	 * the two are always passed together to constructJsonErrorResponse.
	 */
	protected class StatusCodes {
		private static final String SERVER_RESTART = "4001";
		private static final String USER_NOT_AVAILABLE = "4002";
		private static final String OPERATION_FAILED = "4003";
		private static final String SAME_USER = "4004";
		private static final String DISCONNECT_FAILED = "4005";
		private static final String CONNECTION_FAILED = "4006";
		private static final String RDP_RUNNING = "4007";
		public static final String SETTINGS_ACTION_FAILED = "4008";
		public static final String GET_SETTINGS_FAILED = "4009";
		private static final String UPDATE_SETTINGS_FAILED = "4010";
		private static final String PROMPT_SETTINGS_INVALID = "4011";
		private static final String UNAUTHENTICATED_USER = "4012";
	}
	
	/**
	 * Only the ordinals are passed on. getJsonFromMap and getMapFromJson compare them with these
	 * same ordinals to choose the key conversions for each settings group.
	 */
	protected enum SettingsType {
		GENERAL_SETTINGS,
		SCREEN_REC_SETTINGS,
		PROMPT_SETTINGS
	}

	/**
	 * Values for error_description. Each is paired with a StatusCodes constant only by its name,
	 * and nothing enforces the pairing.
	 */
	protected class StatusRemarks {
		private static final String SERVER_RESTART = "Server needs to be restarted";
		private static final String USER_NOT_AVAILABLE = "User not available";
		private static final String OPERATION_FAILED = "RDS operation initiation failed";
		private static final String SAME_USER = "Same shared user and current user";
		private static final String DICONNECT_FAILED = "Disconnect operation failed";
		private static final String CONNECTION_FAILED = "Connection could not be established";
		private static final String RDS_RUNNING = "RDP already running";
		public static final String SETTINGS_ACTION_FAILED = "Settings action initiation failed";
		public static final String GET_SETTINGS_FAILED = "Unable to fetch settings";
		private static final String UPDATE_SETTINGS_FAILED = "Unable to update settings";
		private static final String PROMPT_SETTINGS_INVALID = "Invalid (or) NULL prompt settings";
		private static final String UNAUTHENTICATED_USER = "User is not authenticated to initiate remote control";
	}
	
	/**
	 * JSON keys of the screen recording group. The four flag keys are stored as 1 or 0 and shown
	 * to API callers as booleans.
	 */
	private class ScrRecSettingsKeys {
		private static final String SCR_REC_SETTINGS = "screen_recording_settings";
		private static final String IS_ALWAYS_NOTIFY = "is_always_notify";
		private static final String IS_SCR_REC_ENABLED = "is_screen_rec_enabled";
		private static final String IS_SECURE_DOWNLOAD = "is_auth_video_download";
		private static final String IS_USER_NOTIFY = "is_notify_user_enabled";
	}
	
	/**
	 * JSON keys of the general settings group. Most flags convert between 1/0 and true/false, but
	 * show_agent_window and is_reason_box_enabled convert between 100/0 and true/false.
	 */
	protected class GeneralSettingsKeys {
		public static final String GENERAL_SETTINGS = "general_settings";
		private static final String IS_VIEW_ONLY_MODE = "is_view_only_mode";
		private static final String CAPTURE_ALPHA = "capture_alpha_blending";
		private static final String SHOW_AGENT_WINDOW = "show_agent_window";
		private static final String INPUT_LOCK = "lock_keyboard_mouse";
		private static final String DISABLE_REMOTE_WALLPAPER = "disable_remote_wallpaper";
		private static final String IS_PERMANENT_PROMPT = "is_permanent_prompt";
		private static final String USE_SSL = "use_ssl";
		private static final String SHOW_BLANK_SCREEN = "show_blank_screen";
		private static final String IS_SESSION_TIMEOUT = "is_session_timeout";
		private static final String DISABLE_REMOTE_AERO_THEME = "disable_remote_aero_theme";
		private static final String IS_PROMPT_ENABLED = "is_prompt_enabled";
		private static final String IS_LOG_REASON = "is_reason_box_enabled";
		private static final String HIDE_MOUSE_POINTER = "hide_mouse_point_enabled";
	}
	
	/**
	 * In the prompt group, is_mac_enabled is stored as the text "true" or "false", while the three
	 * prompt flags are stored as 1 or 0.
	 */
	private class PromptSettingsKeys {
		private static final String PROMPT_SETTINGS = "prompt_settings";
		private static final String IS_MAC_ENABLED = "is_mac_enabled";
		private static final String IS_PROMPT_ENABLED = "is_prompt_enabled";
		private static final String IS_PROMPT_PERMANENT = "is_prompt_permanent";
		private static final String IS_ALWAYS_PROMPT = "is_always_prompt";
	}
	
	/**
	 * Keys of the read-only integration block that getRdsSettings adds. updateRdsSettings never
	 * reads this block.
	 */
	private class IntegrationSettingsKeys {
		private static final String INTEG_SETTINGS = "integration_settings";
		private static final String IS_SDP_RDS_ENABLED = "is_sdp_rds_enabled";
	}
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static RdsApiDataCollector rdsApiDataCollector = null;
	/**
	 * Every method of the class logs through this named java.util.logging logger.
	 */
	protected Logger rdsApiLogger = Logger.getLogger("RDSAPILogger");

	/**
	 * Creates the instance on first use and returns the same object afterwards.
	 */
	public static RdsApiDataCollector getInstance() {
		if (rdsApiDataCollector == null) {
			rdsApiDataCollector = new RdsApiDataCollector();
		}
		return rdsApiDataCollector;
	}

	/**
	 * Fetches RDS connection details
	 *
	 * @param apiRequest
	 * @return
	 */
	public JSONObject initiateRdsConnection(APIRequest apiRequest) {
		// The gateway flag is written to the parameter store before any check runs, so it is set
		// even when the caller is refused just after.
		SyMUtil.updateSyMParameter("IS_GATEWAY_STARTED", "true");
		final String sourceMethod = "RdsApiDataCollector::initiateRdsConnection";
		boolean isServerRestarted = true;
		JSONObject rdsConnectionStatus = new JSONObject();
		// Replaced by the result of validateRdsService. The empty instance matters only if an
		// early return or an exception comes first.
		Properties rdsConnectionProps = new Properties();
		try {
			Map parameterList = apiRequest.getParameterList();
			String resourceId = String.valueOf(parameterList.get(RequestKeys.RESOURCE_ID));
			String userAgent = String.valueOf(parameterList.get("User-Agent"));
			apiRequest.getHttpServletRequest().getHeader("DC-Integ-Param");
			// The login id must already be a Long in the map. Any other type fails the cast, and
			// the catch block turns that into reply 4003.
			Long loginID = (Long)parameterList.get("loginid");
			// First gate: the login must hold the write role for the remote tool, or the reply is
			// 4012.
			Boolean isUserInRDSRole = DMUserHandler.isUserInRole(loginID,"Tool_RDS_Write");
			if(!isUserInRDSRole){
				rdsApiLogger.log(Level.INFO, "{0} - LoginId {1} is unauthenticated to perform RDS Operation", new Object[] { sourceMethod, loginID });
				constructJsonErrorResponse(rdsConnectionStatus, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
				return rdsConnectionStatus;					
			}
			// Second gate: a status of 1 also refuses the login with 4012. The comparison unboxes
			// the Long, so a null status throws and ends as 4003.
			Long sdpUserStatus = SolutionUtil.getInstance().getSDPNewCustomerData(loginID,true);
			if(sdpUserStatus==1){
				rdsApiLogger.log(Level.INFO, "{0} - LoginId {1} is unauthenticated to perform RDS Operation", new Object[] { sourceMethod, loginID });
				constructJsonErrorResponse(rdsConnectionStatus, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
				return rdsConnectionStatus;					
			}
			// Third gate: a login without the all-computers role must manage this resource. A
			// missing resource_id arrives as "null", so Long.valueOf throws and the reply is 4003.
			boolean isallManaged = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
	        if(!isallManaged) {
	        	Boolean isValidResListAvailable = SoMUserHandler.isUserManagingComputer(loginID, Long.valueOf(resourceId));
	        	if(!isValidResListAvailable) {
					rdsApiLogger.log(Level.INFO, "{0} - LoginId {1} is unauthenticated to perform RDS Operation in this computer", new Object[] { sourceMethod, loginID });
					constructJsonErrorResponse(rdsConnectionStatus, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
					return rdsConnectionStatus;					
	        	}        		
	        }			
			// Fourth gate: the resource must be a managed computer whatever role the caller holds.
			if(!SoMUtil.getInstance().isManagedComputer(Long.valueOf(resourceId))){
				rdsApiLogger.log(Level.INFO, "{0} - LoginId {1} is unauthenticated to perform RDS Operation in this computer", new Object[] { sourceMethod, loginID });
				constructJsonErrorResponse(rdsConnectionStatus, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
				return rdsConnectionStatus;				
			}
			// updateResourceStatus writes to the response only when the resource is missing,
			// unknown or in one of the listed installation states. A non-empty object therefore
			// means that check failed, and its 1000–1002 code is returned as it is.
			updateResourceStatus(rdsConnectionStatus,resourceId);
			if(rdsConnectionStatus.length() != 0){
				return rdsConnectionStatus;
			}
			// A false result stops the flow with 4001 before any session data is gathered.
			isServerRestarted = ToolsCommonUtil.getInstance().isServerRestarted();
			if (!isServerRestarted) {
				rdsApiLogger.log(Level.WARNING, "{0} - {1}", new Object[] { sourceMethod, StatusRemarks.SERVER_RESTART });
				constructJsonErrorResponse(rdsConnectionStatus, StatusCodes.SERVER_RESTART, StatusRemarks.SERVER_RESTART);
				return rdsConnectionStatus;
			}
			final HttpServletRequest request = apiRequest.getHttpServletRequest();
			final boolean isHttpsMode = request.isSecure();
			// The customer id comes from the servlet request, not from the parameter map.
			Long customerId = MSPWebClientUtil.getCustomerID(request);
			String userName = String.valueOf(parameterList.get(RequestKeys.USER_NAME));
			// An absent ticket id becomes "null" through String.valueOf and is reset to an empty
			// string before it goes into the validation map.
			String sdpTicketId = String.valueOf(parameterList.get(RequestKeys.SDP_TICKET_ID));
			if ("null".equals(sdpTicketId)) {
				sdpTicketId = "";
			}
			String sdpAssetId = "";
			String sdpUserId = "";
			// isSdpPromptUser stays "0" when the customer has no remote control settings.
			// Otherwise IS_PROMPT_ENABLED is copied as text, and a missing key would throw on
			// toString and end as 4003.
			Map rcSettingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
			String isSdpPromptUser = "0";
			if (!rcSettingsHash.isEmpty()) {
				isSdpPromptUser = rcSettingsHash.get("IS_PROMPT_ENABLED").toString();
			}
			// An absent or empty shadow_user falls back to the session name "desktop".
			String shadowUserName = String.valueOf(parameterList.get(RequestKeys.SHADOW_USER));
			if ("null".equals(shadowUserName) || "".equals(shadowUserName)) {
				shadowUserName = "desktop";
			}
			// The technician session id is the HTTP session id, trimmed. getSession() with no
			// argument creates a session when none exists.
			String techSessionId = request.getSession().getId().trim();
			// userid and loginid go through String.valueOf and then Long.valueOf, so a missing
			// value throws here and the reply is 4003. loginid holds the same map entry that
			// loginID read above.
			Long userId = Long.valueOf(String.valueOf(parameterList.get(RequestKeys.USER_ID)));
			Long loginId = Long.valueOf(String.valueOf(parameterList.get(RequestKeys.LOGIN_ID)));
			String ignoreRdp = String.valueOf(parameterList.get(RequestKeys.IGNORE_RDP));
			String reasonMessage = "";
			// The reason is optional. When present it is passed through encodeHTML before being
			// placed in the validation map.
			Object reasonObj = parameterList.get(RequestKeys.REASON);
			if (reasonObj != null) {
				reasonMessage = String.valueOf(reasonObj);
				reasonMessage = DMIAMEncoder.encodeHTML(reasonMessage);
			}
			Long accountId = RDSConnectionHandler.getInstance().getAccountIdForLoginId(loginId);
			// validateRdsService receives every input through these fixed key names. sdpAssetId
			// and sdpUserId are always empty strings on this path.
			Map<String,Object> valServiceMap = new HashMap<String,Object>();
			valServiceMap.put("resourceId",resourceId);
			valServiceMap.put("sdpTicketId",sdpTicketId);
			valServiceMap.put("sdpAssetId",sdpAssetId);
			valServiceMap.put("sdpUserId",sdpUserId);
			valServiceMap.put("isSdpPromptUser",isSdpPromptUser);
			valServiceMap.put("shadowUserSessionName",shadowUserName);
			valServiceMap.put("techSessionId",techSessionId);
			valServiceMap.put("userId",userId);
			valServiceMap.put("loginId",loginId);
			valServiceMap.put("accountId",accountId);
			valServiceMap.put("ignoreRdp",ignoreRdp);
			valServiceMap.put("reasonMessage",reasonMessage);
			valServiceMap.put("customerId",customerId);
			valServiceMap.put("isHttpsMode",isHttpsMode);
			// The returned Properties replaces the empty default. It is tagged with the mobile
			// flag before the hand-off below reads it.
			rdsConnectionProps = DCApiFactoryProvider.getDCRemoteAccessAPI().validateRdsService(valServiceMap);
			// Only the two exact mobile app user agents, compared without case, mark the request
			// as mobile. processViewer later reads this flag from the response to choose the URI
			// form.
			if(userAgent.equalsIgnoreCase("DCMobileAppAndroid") || userAgent.equalsIgnoreCase("DCMobileAppiOS")){
				rdsConnectionProps.put("isMobileAppRequest", "true");
			}else{
				rdsConnectionProps.put("isMobileAppRequest", "false");
			}
			// The remote access API receives the response object to fill. It also gets userId, in
			// addition to the arguments taken by this class's processConnection.
			DCApiFactoryProvider.getDCRemoteAccessAPI().processConnection(rdsConnectionStatus,request,rdsConnectionProps, accountId, loginId, resourceId, userName, userId);
		} catch (Exception ex) {
			rdsApiLogger.log(Level.SEVERE, sourceMethod + " - Exception while initiating RDS connection", ex);
			constructJsonErrorResponse(rdsConnectionStatus, StatusCodes.OPERATION_FAILED, StatusRemarks.OPERATION_FAILED);
		}
		return rdsConnectionStatus;
	}

	public void processConnection(JSONObject rdsConnectionStatus, HttpServletRequest request,Properties rdsConnectionProps, Long accountId, Long loginId, String resourceId, String userName) throws Exception {
		// Reads the validation result. When service is "false", it picks 4002 for
		// shadowUserSessionStatus "0", else 4007 for rdpError "true", else 4006. Any other service
		// value continues to the shared-user check.
		String sourceMethod = "RdsApiDataCollector::processConnection";
		String service = rdsConnectionProps.getProperty("service");
		if ("false".equals(service)) {
			String shadowUserSessionStatus = rdsConnectionProps.getProperty("shadowUserSessionStatus");
			String rdpError = rdsConnectionProps.getProperty("rdpError");
			if ("0".equals(shadowUserSessionStatus)) {
				rdsApiLogger.log(Level.WARNING, "{0} - " + StatusRemarks.USER_NOT_AVAILABLE, sourceMethod);
				constructJsonErrorResponse(rdsConnectionStatus, StatusCodes.USER_NOT_AVAILABLE, StatusRemarks.USER_NOT_AVAILABLE);
			} else if (rdpError != null && "true".equals(rdpError)) {
				rdsApiLogger.log(Level.WARNING, "{0} - RDP running", sourceMethod);
				constructJsonErrorResponse(rdsConnectionStatus, StatusCodes.RDP_RUNNING, StatusRemarks.RDS_RUNNING);
			} else {
				rdsApiLogger.log(Level.WARNING, "{0} - Connection failed unexpectedly", sourceMethod);
				constructJsonErrorResponse(rdsConnectionStatus, StatusCodes.CONNECTION_FAILED, StatusRemarks.CONNECTION_FAILED);
			}
		} else {
			// Any non-null alreadySharedUser counts as shared, whatever its value.
			String alreadySharedUser = rdsConnectionProps.getProperty("alreadySharedUser");
			boolean isAlreadyShared = false;
			if (alreadySharedUser != null){
				isAlreadyShared = true;
			}
			// Example: alreadySharedUser "admin" with userName "admin" gives 4004. "admin" with
			// "ops" writes a connection_shared_status block with shared_user "admin" and goes on
			// to fetch the viewer details.
			if(alreadySharedUser != null && alreadySharedUser.equals(userName)){
				constructJsonErrorResponse(rdsConnectionStatus, StatusCodes.SAME_USER, StatusRemarks.SAME_USER);
			}else{
				updateConnAlreadySharedStatus(rdsConnectionStatus,alreadySharedUser,isAlreadyShared);
				// The mobile flag must be copied before getRdsConnection, because processViewer
				// reads it from this object. If the property were absent, put with a null value
				// would leave no key, and that later get would throw.
				rdsConnectionStatus.put("isMobileAppRequest", rdsConnectionProps.get("isMobileAppRequest"));
				getRdsConnection(rdsConnectionStatus, request, accountId,loginId,resourceId, userName);
			}
		}
	}

	/**
	 * Gets RDS connection details to view the agent desktop
	 *
	 * @param rdsConnectionStatus
	 * @param request
	 * @param accountId
	 * @param loginId
	 * @param resourceId
	 * @param userName
	 * @throws Exception
	 */
	public void getRdsConnection(JSONObject rdsConnectionStatus, HttpServletRequest request, Long accountId, Long loginId,
		String resourceId, String userName) throws Exception {
		// Gathers the client and server details for the connection handler, logs the result
		// without the ticket, and passes it to processViewer to build the URI.
		String sourceMethod = "RdsApiDataCollector::getRdsConnection";
		try {
			String protocol = request.getScheme();
			String emailId = userName;
			// The X-FORWARDED-FOR header is preferred over the socket address. It is passed whole,
			// so a comma-separated proxy chain stays one string.
			String clientIp = request.getHeader("X-FORWARDED-FOR");
			if (clientIp == null) {
				clientIp = request.getRemoteAddr();
			}
			String serverName = request.getServerName();
			// This argument is always null on this path, and the user name is passed as the email
			// argument.
			String isAlreadyConnectTech = null;
			Properties rdsProps = RDSConnectionHandler.getInstance().getRdsConnection(resourceId, protocol, emailId, clientIp, isAlreadyConnectTech, accountId, loginId);
			// The auth ticket is kept out of the log
			Properties loggedProps = (Properties) rdsProps.clone();
			loggedProps.remove("ticket");
			rdsApiLogger.log(Level.INFO, "{0} - Connection details fetched. Properties : {1}", new Object[] { sourceMethod, loggedProps });
			// loginID is added after logging and before processViewer, which copies it into the
			// viewer URI.
			rdsProps.put("loginID", loginId.toString());
			processViewer(rdsConnectionStatus, rdsProps, protocol, serverName);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Generates HTML5 viewer URI for the agent connection
	 *
	 * @param rdsConnectionStatus
	 * @param rdsProps
	 * @param protocol
	 * @param serverName
	 * @throws Exception
	 */
	private void processViewer(JSONObject rdsConnectionStatus, Properties rdsProps, String protocol, String serverName) throws Exception {
		// Reads the connection properties and works out the port status codes. When connStatus is
		// "true", it writes connection_uri and connection_id into the response; for any other
		// value it writes 4006.
		String sourceMethod = "RdsApiDataCollector::processViewer";
		try {
			// The viewer type is fixed, so the html5Viewer branch below is always the one taken.
			String viewerType = "html5Viewer";
			// The boolean from RDSUtil becomes "true" or "false", which is the text the checks
			// below compare against.
			String isUsingOldGateway = String.valueOf(RDSUtil.getInstance().isMyComputerGatewayEnabled());
			String isGatewayStarted = rdsProps.getProperty("isRdsGatewayStarted");
			String useTcp = rdsProps.getProperty("useTCP");
			String useSsl = rdsProps.getProperty("useSSL");
			String gatewayPort = rdsProps.getProperty("serverPort");
			String gatewayPortStatus = rdsProps.getProperty("serverPortStatus");
			String osName = rdsProps.getProperty("osName");
			String osPlatform = rdsProps.getProperty("osPlatform");
			String connStatus = rdsProps.getProperty("connStatus");
			String meetingKey = rdsProps.getProperty("meetingKey");
			String clientId = rdsProps.getProperty("clientId");
			String connectionId = rdsProps.getProperty("connectionID");
			String resourceId = String.valueOf(rdsProps.get("resourceID"));
			String computerName = rdsProps.getProperty("computerName");
			String ipAddress = rdsProps.getProperty("ipAddress");
			String webServerPort = rdsProps.getProperty("webserverport");
			String email = rdsProps.getProperty("email");
			String viewOnlyMode = rdsProps.getProperty("viewOnlyMode");
			String isHideCursor = rdsProps.getProperty("isHideCursor");
			String isDefBlankScreen = rdsProps.getProperty("isDefaultBlankScreen");
			String isDefBlockInput = rdsProps.getProperty("isDefaultBlockInput");
			String dcLocaleLang = rdsProps.getProperty("dc_locale_lang");
			String dcLocaleCountry = rdsProps.getProperty("dc_locale_country");
			// Language and country are joined by an underscore: "en" and "US" give "en_US". A
			// missing part appears as "null".
			String dcLocale = dcLocaleLang + "_" + dcLocaleCountry;
			String lanThreadCount = rdsProps.getProperty("lanNumberofThreads");
			String wanThreadCount = rdsProps.getProperty("wanNumberofThreads");
			String compressionEnabled = rdsProps.getProperty("isCompressionEnabled");
			String lanCompression = rdsProps.getProperty("lanCompressionType");
			String wanCompression = rdsProps.getProperty("wanCompressionType");
			String checksumEnabled = rdsProps.getProperty("isChecksumEnabled");
			String lanChunkSize = rdsProps.getProperty("lanTypeChunkSize");
			String wanChunkSize = rdsProps.getProperty("wanTypeChunkSize");
			String wsSecurePort = rdsProps.getProperty("wsSecurePort");
			String wsSecurePortStatus = rdsProps.getProperty("wsSecurePortStatus");
			String wsNonSecurePort = rdsProps.getProperty("wsNonSecurePort");
			String wsNonSecurePortStatus = rdsProps.getProperty("wsNonSecurePortStatus");
			String clientIp = rdsProps.getProperty("clientIp");
			String serverLogLevel = rdsProps.getProperty("sereverLogLevel");
			String isUserHasCallAccess = rdsProps.getProperty("isUserHasCallAccess");
			String isMSP = rdsProps.getProperty("isMSP");
			String loginID = rdsProps.getProperty("loginID");
			String showQuickLaunch = rdsProps.getProperty("showQuickLaunch");
			String ticket = rdsProps.getProperty("ticket");
			String serverHostUrl = "";
			int wsPortStatus;
			int wsSecurePortStatusInt;
			int wsNonSecurePortStatusInt;
			Properties portProps;
			// With the old gateway the viewer is told to use TCP, whatever the agent property
			// says.
			if ("true".equals(isUsingOldGateway)) {
				useTcp = "true";
			}
			if ("https".equals(protocol)) {
				String viewerPort = wsSecurePort;
				String viewerPortStatus = wsSecurePortStatus;
			} else {
				String viewerPort = wsNonSecurePort;
				String viewerPortStatus = wsNonSecurePortStatus;
			}
			// The flag is forced to "true", so the -1 codes of getGatewayAndViewerPortStatus never
			// come out of this path.
			isGatewayStarted = "true"; //No I18N
			// Status is worked out twice, once for the secure websocket port and once for the
			// plain one, and only wsStatusCode is kept from each call.
			portProps = getGatewayAndViewerPortStatus(isGatewayStarted, gatewayPort, gatewayPortStatus, wsSecurePort, wsSecurePortStatus, isUsingOldGateway);
			wsSecurePortStatusInt = Integer.valueOf(portProps.getProperty("wsStatusCode"));
			portProps = getGatewayAndViewerPortStatus(isGatewayStarted, gatewayPort, gatewayPortStatus, wsNonSecurePort, wsNonSecurePortStatus, isUsingOldGateway);
			wsNonSecurePortStatusInt = Integer.valueOf(portProps.getProperty("wsStatusCode"));
			// The code for the scheme in use is what the mobile URI carries. The browser URI
			// carries both codes.
			if ("https".equals(protocol)) {
				wsPortStatus = wsSecurePortStatusInt;
			} else {
				wsPortStatus = wsNonSecurePortStatusInt;
			}
			if ("true".equals(connStatus)) {
				if ("html5Viewer".equals(viewerType)){
					// A secure request on the new gateway uses the secure websocket port only when
					// its code is above 1, meaning 2 or 3. Example: code 1 for GW_PORT_IN_USE
					// falls back to the web server port.
					if ("https".equals(protocol) && "false".equals(isUsingOldGateway) && wsSecurePortStatusInt > 1) {
						serverHostUrl = protocol + "://" + serverName + ":" + wsSecurePort;
					} else {
						serverHostUrl = protocol + "://" + serverName + ":" + webServerPort;
					}
					// Platforms 1, 2 and 3 replace osName with Windows, Mac or Linux, and other
					// numbers keep the reported name. A missing or non-numeric platform makes
					// parseInt throw.
					int osPlatformVal = Integer.parseInt(osPlatform);
					if(osPlatformVal == 1){ osName = "Windows"; }else if(osPlatformVal == 2){ osName = "Mac"; }else if(osPlatformVal == 3){ osName = "Linux"; }
					String viewerJSP = "html5_viewer.jsp";
					// Mac and Linux agents, matched by substring without case, get
					// html5_viewer_new.jsp. All others keep html5_viewer.jsp.
					if(osName.toLowerCase().contains("mac") || osName.toLowerCase().contains("linux")){viewerJSP = "html5_viewer_new.jsp";}
					String did = SyMUtil.getDIDValue();
					String htmlViewerUrl ;
					// The mobile form calls the JSP directly. It names the ports gatewaySecurePort
					// and gatewayNonSecurePort and sends one wsPortStatus. The browser form goes
					// through /htmlViewer with wsSecurePort, wsNonSecurePort, both status codes,
					// an empty connectReason, connectTo=Desktop and showQuickLaunch.
					if(rdsConnectionStatus.get("isMobileAppRequest").equals("true")){
						htmlViewerUrl = serverHostUrl + "/jsp/viewer/"+viewerJSP+"?viewerkey=" + meetingKey + "&clientId=" + clientId + "&useTcp=" + useTcp + "&useMyComputerGateway=" + isUsingOldGateway + "&displayname=" + computerName
						    + "&portno=" + gatewayPort + "&agent_ipaddress=" + ipAddress + "&webServerPort=" + webServerPort + "&enableSSL=" + useSsl + "&email=" + email + "&productName=Desktop Central&gatewayname=" + serverName
						    + "&viewOnlyMode=" + viewOnlyMode + "&hideCursor=" + isHideCursor + "&defBlankScreen=" + isDefBlankScreen + "&defBlockInput=" + isDefBlockInput + "&osName=" + osName
						    + "&lanNumofThreads=" + lanThreadCount + "&wanNumofThreads=" + wanThreadCount + "&compressionEnabled=" + compressionEnabled + "&lanCompressionType=" + lanCompression
						    + "&wanCompressionType=" + wanCompression + "&checksumEnabled=" + checksumEnabled + "&lanChunkSize=" + lanChunkSize + "&wanChunkSize=" + wanChunkSize
						    + "&dc_locale=" + dcLocale + "&gatewaySecurePort=" + wsSecurePort + "&gatewayNonSecurePort=" + wsNonSecurePort + "&clientIp=" + clientIp
						    + "&serverLogLevel=" + serverLogLevel + "&isChatWithoutPolling=true&resourceId=" + resourceId + "&isUserHasCallAccess=" + isUserHasCallAccess
						    + "&wsPortStatus=" + wsPortStatus + "&isMSP=" + isMSP + "&loginID=" + loginID + "&did=" + did + "&authticket=" + ticket;

					}else{
					htmlViewerUrl = serverHostUrl
						    + "/htmlViewer?viewerkey=" + meetingKey + "&clientId=" + clientId + "&useTcp=" + useTcp + "&useMyComputerGateway=" + isUsingOldGateway + "&displayname=" + computerName
						    + "&portno=" + gatewayPort + "&agent_ipaddress=" + ipAddress + "&webServerPort=" + webServerPort + "&enableSSL=" + useSsl + "&email=" + email + "&productName=Desktop Central&gatewayname=" + serverName
						    + "&viewOnlyMode=" + viewOnlyMode + "&hideCursor=" + isHideCursor + "&defBlankScreen=" + isDefBlankScreen + "&defBlockInput=" + isDefBlockInput + "&osName=" + osName
						    + "&lanNumofThreads=" + lanThreadCount + "&wanNumofThreads=" + wanThreadCount + "&compressionEnabled=" + compressionEnabled + "&lanCompressionType=" + lanCompression
						    + "&wanCompressionType=" + wanCompression + "&checksumEnabled=" + checksumEnabled + "&lanChunkSize=" + lanChunkSize + "&wanChunkSize=" + wanChunkSize
						    + "&dc_locale=" + dcLocale + "&wsSecurePort=" + wsSecurePort + "&wsNonSecurePort=" + wsNonSecurePort + "&clientIp=" + clientIp
						    + "&serverLogLevel=" + serverLogLevel + "&isChatWithoutPolling=true&resourceId=" + resourceId + "&isUserHasCallAccess=" + isUserHasCallAccess
						    + "&wsSecurePortStatus=" + wsSecurePortStatusInt + "&wsNonSecurePortStatus=" + wsNonSecurePortStatusInt + "&isMSP=" + isMSP + "&loginID=" + loginID
						    + "&did=" + did + "&connectReason=&connectTo=Desktop&showQuickLaunch=" + showQuickLaunch + "&authticket=" + ticket;
					}
					// The auth ticket is kept out of the log
					rdsApiLogger.log(Level.INFO, "{0} - HTML5 Viewer URI : {1}", new Object[] { sourceMethod, htmlViewerUrl.replace("&authticket=" + ticket, "") });
					rdsConnectionStatus.put(StatusKeys.CONNECTION_URI, htmlViewerUrl);
				}
				// connection_id is written whenever connStatus is "true", outside the viewer type
				// branch.
				rdsConnectionStatus.put(StatusKeys.CONNECTION_ID, connectionId);
			} else {
				rdsApiLogger.log(Level.WARNING, "{0} - Connection could not be established", sourceMethod);
				constructJsonErrorResponse(rdsConnectionStatus, StatusCodes.CONNECTION_FAILED, StatusRemarks.CONNECTION_FAILED);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Gets individual port status
	 *
	 * @param isGatewayStarted
	 * @param gatewayPort
	 * @param gatewayPortStatus
	 * @param viewerPort
	 * @param viewerPortStatus
	 * @param isUsingOldGateway
	 *
	 * @return
	 */
	private Properties getGatewayAndViewerPortStatus(String isGatewayStarted, String gatewayPort, String gatewayPortStatus, String viewerPort, String viewerPortStatus, String isUsingOldGateway) {
		// Turns the port status text into numbers: -1 when the gateway is not started, 1 for
		// GW_PORT_IN_USE, 2 for GW_PORT_BLOCKED and 3 otherwise. A viewer port that differs from
		// the gateway port gets its own code; an equal port copies the gateway code.
		Properties portProps = new Properties();
		int gwStatusCode;
		int wsStatusCode = 3;
		gwStatusCode = 3; //No I18N
		// Only the exact text "false" takes the not-started branch. Any other value except "true",
		// such as null, leaves both codes at 3 with no viewer comparison.
		if ("false".equals(isGatewayStarted)) {
			wsStatusCode = -1;
			gwStatusCode = -1;
		} else if ("GW_PORT_IN_USE".equals(gatewayPortStatus)) {
			gwStatusCode = 1; //No I18N
		} else if ("GW_PORT_BLOCKED".equals(gatewayPortStatus)) {
			gwStatusCode = 2; //No I18N
		}
		// Example: gateway 8443 "GW_PORT_BLOCKED" and viewer 8443 gives 2 for both. Viewer 8444
		// "GW_PORT_IN_USE" gives gateway 2 and viewer 1. A null gatewayPort would throw on equals
		// when the flag is "true".
		if ("true".equals(isGatewayStarted) && !gatewayPort.equals(viewerPort)) {
			if ("GW_PORT_IN_USE".equals(viewerPortStatus)) {
				wsStatusCode = 1; //No I18N
			} else if ("GW_PORT_BLOCKED".equals(viewerPortStatus)) {
				wsStatusCode = 2; //No I18N
			} else {
				wsStatusCode = 3;
			}
			// Runs after the chain above, so GATEWAY_NOT_STARTED first falls into 3 and becomes 0
			// only when the old gateway is in use.
			if ("GATEWAY_NOT_STARTED".equals(viewerPortStatus) && "true".equals(isUsingOldGateway)) {
				wsStatusCode = 0; //No I18N
			}
		} else if ("true".equals(isGatewayStarted)) {
			wsStatusCode = gwStatusCode;
		}
		portProps.put("wsStatusCode", String.valueOf(wsStatusCode));
		portProps.put("gwStatusCode", String.valueOf(gwStatusCode));
		return portProps;
	}

	/**
	 * Fetches already shared status for initiating view desktop action
	 *
	 * @param apiRequest
	 * @return
	 */
	public JSONObject initiateViewDesktop(APIRequest apiRequest) {
		// Applies the two resource gates of initiateRdsConnection, but not its role or sdp checks,
		// and then hands off to getIsConnAlreadySharedStatus with the action "viewDesktop".
		final String sourceMethod = "RdsApiDataCollector::initiateViewDesktop";
		JSONObject rdsViewStatus = new JSONObject();
		HashMap parameterList = apiRequest.getParameterList();
		try {
			String userAgent = String.valueOf(parameterList.get("User-Agent"));
			// The mobile flag goes in first because processViewer reads it back from this same
			// response.
			if(userAgent.equalsIgnoreCase("DCMobileAppAndroid") || userAgent.equalsIgnoreCase("DCMobileAppiOS")){
				rdsViewStatus.put("isMobileAppRequest", "true");
			}else{
				rdsViewStatus.put("isMobileAppRequest", "false");
			}
			// A login id that is not a Long fails the cast inside the try, and the reply is 4003.
			Long loginID = (Long)parameterList.get("loginid");
			String resourceId = String.valueOf(parameterList.get(RequestKeys.RESOURCE_ID));
			boolean isallManaged = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
	        if(!isallManaged) {
	        	Boolean isValidResListAvailable = SoMUserHandler.isUserManagingComputer(loginID, Long.valueOf(resourceId));
	        	if(!isValidResListAvailable) {
					rdsApiLogger.log(Level.INFO, "{0} - LoginId {1} is unauthenticated to perform RDS Operation computer", new Object[] { sourceMethod, loginID });
					constructJsonErrorResponse(rdsViewStatus, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
					return rdsViewStatus;
	        	}        		
	        }
			if(!SoMUtil.getInstance().isManagedComputer(Long.valueOf(resourceId))){
				rdsApiLogger.log(Level.INFO, "{0} - LoginId {1} is unauthenticated to perform RDS Operation in this computer", new Object[] { sourceMethod, loginID });
				constructJsonErrorResponse(rdsViewStatus, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
				return rdsViewStatus;				
			}
			getIsConnAlreadySharedStatus(rdsViewStatus, apiRequest, "viewDesktop");
		} catch (Exception ex) {
			rdsApiLogger.log(Level.SEVERE, sourceMethod + " - Exception while initiating view desktop action", ex);
			constructJsonErrorResponse(rdsViewStatus, StatusCodes.OPERATION_FAILED, StatusRemarks.OPERATION_FAILED);
		}
		return rdsViewStatus;
	}

	/**
	 * Initiates RDS tool disconnect action for the specified agent connection
	 *
	 * @param apiRequest
	 * @return
	 */
	public JSONObject disconnectRdsConnection(APIRequest apiRequest) {
		// Applies the same two resource gates as initiateViewDesktop, then hands off with the
		// action "disconnect", which skips the same-user refusal and the shared-status block.
		final String sourceMethod = "RdsApiDataCollector::disconnectRdsConnection";
		JSONObject rdsDisconnectStatus = new JSONObject();
		try{
			HashMap parameterList = apiRequest.getParameterList();
			Long loginID = (Long)parameterList.get("loginid");
			String resourceId = String.valueOf(parameterList.get(RequestKeys.RESOURCE_ID));
			boolean isallManaged = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
	        if(!isallManaged) {
	        	Boolean isValidResListAvailable = SoMUserHandler.isUserManagingComputer(loginID, Long.valueOf(resourceId));
	        	if(!isValidResListAvailable) {
					rdsApiLogger.log(Level.INFO, "{0} - LoginId {1} is unauthenticated to perform RDS Operation computer", new Object[] { sourceMethod, loginID });
					constructJsonErrorResponse(rdsDisconnectStatus, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
					return rdsDisconnectStatus;
	        	}        		
	        }			
			if(!SoMUtil.getInstance().isManagedComputer(Long.valueOf(resourceId))){
				rdsApiLogger.log(Level.INFO, "{0} - LoginId {1} is unauthenticated to perform RDS Operation in this computer", new Object[] { sourceMethod, loginID });
				constructJsonErrorResponse(rdsDisconnectStatus, StatusCodes.UNAUTHENTICATED_USER, StatusRemarks.UNAUTHENTICATED_USER);
				return rdsDisconnectStatus;				
			}
			getIsConnAlreadySharedStatus(rdsDisconnectStatus, apiRequest, "disconnect");
		} catch (Exception ex) {
			rdsApiLogger.log(Level.SEVERE, sourceMethod + " - Exception while initiating RDS disconnection", ex);
			constructJsonErrorResponse(rdsDisconnectStatus, StatusCodes.OPERATION_FAILED, StatusRemarks.OPERATION_FAILED);
		}
		return rdsDisconnectStatus;
	}

	/**
	 * Gets already shared status to check whether a particular resource is already shared or not
	 *
	 * @param rdsJsonResp
	 * @param apiRequest
	 * @param action
	 * @throws Exception
	 */
	private void getIsConnAlreadySharedStatus(JSONObject rdsJsonResp, APIRequest apiRequest, String action) throws Exception {
		// Asks RDSConnectionHandler who shares the resource, then branches on action. viewDesktop
		// is refused with 4004 when the current user is the sharer; otherwise it records the
		// shared state and fetches the viewer through the remote access API. disconnect goes
		// straight to processDisconnect.
		String sourceMethod = "RdsApiDataCollector::getIsConnAlreadySharedStatus";
		try {
			final HttpServletRequest request = apiRequest.getHttpServletRequest();
			Long customerId = MSPWebClientUtil.getCustomerID(request);
			String techSessionId = request.getSession().getId().trim();
			Map parameterList = apiRequest.getParameterList();
			String resourceId = String.valueOf(parameterList.get(RequestKeys.RESOURCE_ID));
			Long userId = Long.valueOf(String.valueOf(parameterList.get(RequestKeys.USER_ID)));
			String userName = String.valueOf(parameterList.get(RequestKeys.USER_NAME));
			Long loginId = Long.valueOf(String.valueOf(parameterList.get(RequestKeys.LOGIN_ID)));
			Long accountId = RDSConnectionHandler.getInstance().getAccountIdForLoginId(loginId);
			Map<String,Object> sharedStatusMap = new HashMap<String,Object>();
			sharedStatusMap.put("customerId",customerId);
			sharedStatusMap.put("resourceId",resourceId);
			sharedStatusMap.put("userName",userName);
			sharedStatusMap.put("userId",userId);
			sharedStatusMap.put("techSessionId",techSessionId);
			Properties connectionProps = RDSConnectionHandler.getInstance().getIsConnAlreadySharedStatus(sharedStatusMap);
			String isAlreadyShared = connectionProps.getProperty("isAlreadyShared");
			String alreadySharedUser = connectionProps.getProperty("alreadySharedUser");
			String currentUser = connectionProps.getProperty("currentUser");
			// currentUser.equals throws if the handler returns no currentUser, while a null
			// alreadySharedUser just fails the match. For disconnect the match is ignored, so the
			// disconnect goes ahead even when the current user is the sharer.
			if (currentUser.equals(alreadySharedUser) && !"disconnect".equals(action)) {
				rdsApiLogger.log(Level.WARNING, "{0} - " + StatusRemarks.SAME_USER, sourceMethod);
				constructJsonErrorResponse(rdsJsonResp, StatusCodes.SAME_USER, StatusRemarks.SAME_USER);
			} else {
				if (!"disconnect".equals(action)) {
					// parseBoolean gives false for anything but "true" in any case, null included.
					// In that case connection_shared_status is set to JSON null.
					updateConnAlreadySharedStatus(rdsJsonResp, alreadySharedUser, Boolean.parseBoolean(isAlreadyShared));
				}
				if ("viewDesktop".equals(action)) {
					DCApiFactoryProvider.getDCRemoteAccessAPI().getRdsConnection(rdsJsonResp, request, accountId, loginId, resourceId, userName);
				} else if ("disconnect".equals(action)) {
					// Any action other than viewDesktop or disconnect only records the shared
					// state and fetches nothing.
					processDisconnect(rdsJsonResp, resourceId, userId);
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Processes disconnection of an agent connection
	 *
	 * @param disconnJson
	 * @param resourceIdStr
	 * @param userId
	 * @throws Exception
	 */
	private void processDisconnect(JSONObject disconnJson, String resourceIdStr, Long userId) throws Exception {
		// msiVersionFailure is always null here and the last argument is false. Only
		// operationStatus "false" counts as failure, so a missing status is reported as
		// "Disconnected successfully".
		String sourceMethod = "RdsApiDataCollector::processDisconnect";
		String msiVersionFailure = null;
		try {
			Properties disconProps = DCApiFactoryProvider.getDCRemoteAccessAPI().disConnect(resourceIdStr, userId, msiVersionFailure, false);
			String operationStatus = disconProps.getProperty("operationStatus");
			if ("false".equals(operationStatus)) {
				rdsApiLogger.log(Level.WARNING, "{0} - " + StatusRemarks.DICONNECT_FAILED, sourceMethod);
				constructJsonErrorResponse(disconnJson, StatusCodes.DISCONNECT_FAILED, StatusRemarks.DICONNECT_FAILED);
			} else {
				rdsApiLogger.log(Level.INFO, "{0} - Disconnect operation initiated", sourceMethod);
				disconnJson.put(StatusKeys.STATUS, "Disconnected successfully");
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	private void updateResourceStatus(JSONObject jsonResponse, String resourceId) {
		// Writes to the response only when something is wrong: 1000 for a missing id, 1001 when no
		// ManagedComputer row exists, and 1002 for the five listed installation status values. A
		// database error is only logged, which leaves the response empty so the caller goes on.
		String sourceMethod = "RdsApiDataCollector::updateResourceStatus";
		// Absent parameters arrive as the text "null" through String.valueOf, hence the literal
		// check beside the empty check.
		if (resourceId != null && !resourceId.isEmpty() && !"null".equals(resourceId)) {
			// A non-numeric id makes parseLong throw outside the local catch, which only handles
			// DataAccessException, so the caller's catch reports it.
			Criteria criteria = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), Long.parseLong(resourceId), QueryConstants.EQUAL);
			try {
				DataObject dataObject = DataAccess.get("ManagedComputer", criteria);
				if (dataObject.isEmpty()) {
					constructJsonErrorResponse(jsonResponse, "1001", "Provided Resource is not managed under EndpointCentral.");
				} else {
					Row row = dataObject.getRow("ManagedComputer");
					// The first ManagedComputer row is used. A null INSTALLATION_STATUS would fail
					// the unboxing in the comparisons below.
					Integer installationStatus = (Integer)row.get("INSTALLATION_STATUS");
					if (installationStatus == 29 || installationStatus == 21 || installationStatus == 26 || installationStatus == 23 || installationStatus == 27) {
						constructJsonErrorResponse(jsonResponse, "1002", "Agent is not installed or uninstalled from resource");
					}
				}
			} catch (DataAccessException dae) {
				rdsApiLogger.log(Level.SEVERE, sourceMethod + " - Exception while checking resource status", dae);
			}
		} else {
			constructJsonErrorResponse(jsonResponse, "1000", "Resource ID is not provided or null.");
		}
	}

	/**
	 * Updates already shared status for the given agent connection
	 *
	 * @param rdsStatus
	 * @param alreadySharedUser
	 * @param isAlreadyShared
	 * @throws JSONException
	 */
	private void updateConnAlreadySharedStatus(JSONObject rdsStatus, String alreadySharedUser, boolean isAlreadyShared) throws JSONException {
		// Always writes connection_shared_status: a block with shared_user when the connection is
		// shared, and JSON null otherwise, so the key is present either way.
		String sourceMethod = "RdsApiDataCollector::updateConnAlreadySharedStatus";
		if (isAlreadyShared) {
			rdsApiLogger.log(Level.WARNING, "{0} - Connection already shared", sourceMethod);
			JSONObject connSharedStatus = new JSONObject();
			connSharedStatus.put(StatusKeys.SHARED_USER, alreadySharedUser);
			rdsStatus.put(StatusKeys.CONNECTION_SHARED_STATUS, connSharedStatus);
		} else {
			rdsStatus.put(StatusKeys.CONNECTION_SHARED_STATUS, JSONObject.NULL);
		}
	}

	/**
	 * Processes RDS general, recording & prompt settings action
	 *
	 * @param apiRequest
	 * @return
	 */
	public JSONObject processSettingsAction(APIRequest apiRequest) {
		// Dispatches on the HTTP method. GET goes to the remote access API's getRdsSettings and
		// POST to updateRdsSettings; any other method returns an empty object. Errors before the
		// dispatch become 4008, while updateRdsSettings reports its own failures as 4010.
		String sourceMethod = "RdsApiDataCollector::processSettingsAction";
		JSONObject rdsSettings = new JSONObject();
		try {
			HttpServletRequest request = apiRequest.getHttpServletRequest();
			Map parameterList = apiRequest.getParameterList();

			// A missing loginid reaches Long.valueOf as "null" and throws, which gives 4008.
			Long loginId = Long.valueOf(String.valueOf(parameterList.get(RequestKeys.LOGIN_ID)));
			Long accountId = RDSConnectionHandler.getInstance().getAccountIdForLoginId(loginId);
			Long customerId = MSPWebClientUtil.getCustomerID(request);
			String userName = String.valueOf(parameterList.get(RequestKeys.USER_NAME));
			String method = request.getMethod();
			if ("GET".equals(method)) {
				DCApiFactoryProvider.getDCRemoteAccessAPI().getRdsSettings(rdsSettings, loginId, customerId);
			} else if ("POST".equals(method)) {
				updateRdsSettings(rdsSettings, parameterList, customerId, accountId, loginId, userName);
			}
		} catch (Exception ex) {
			rdsApiLogger.log(Level.SEVERE, sourceMethod + " - Exception while processing settings action", ex);
			constructJsonErrorResponse(rdsSettings, StatusCodes.SETTINGS_ACTION_FAILED, StatusRemarks.SETTINGS_ACTION_FAILED);
		}
		return rdsSettings;
	}
	
	public JSONObject fetchRDSSettingsAction(APIRequest apiRequest){
		// Passes only GET requests on, so a POST through this entry point cannot change settings
		// and gets back an empty object.
		String sourceMethod = "RdsApiDataCollector::fetchRDSSettingsAction";
		JSONObject rdsSettings = new JSONObject();
		String method = apiRequest.getHttpServletRequest().getMethod();
		if ("GET".equals(method)) {
			rdsSettings = processSettingsAction(apiRequest);
		}
		return rdsSettings;
	}

	/**
	 * Gets remote control settings
	 *
	 * @param rdsSettings
	 * @param loginId
	 * @param customerId
	 */
	public void getRdsSettings(JSONObject rdsSettings, Long loginId, Long customerId) {
		// Builds four blocks: general, screen recording and prompt settings converted to booleans
		// by getJsonFromMap, plus integration_settings with is_sdp_rds_enabled. A failure keeps
		// the blocks already added and adds 4009 beside them.
		String sourceMethod = "RdsApiDataCollector::getRdsSettings";
		try {
			Long accountId = RDSConnectionHandler.getInstance().getAccountIdForLoginId(loginId);
			Map<String,Object> genSettingsMap=new HashMap<String, Object>();
			RDSSettingsHandler.getInstance().getGeneralRdsSettings(customerId, accountId, loginId, genSettingsMap);
			// The ordinal tells getJsonFromMap which keys to convert. Passing another group's
			// ordinal would leave these flags as raw numbers or fail the casts.
			JSONObject genSettingsJson = getJsonFromMap(genSettingsMap, SettingsType.GENERAL_SETTINGS.ordinal());
			rdsSettings.put(GeneralSettingsKeys.GENERAL_SETTINGS, genSettingsJson);

			Map<String,Object> scrRecSettingsMap = new HashMap<String, Object>();
			RDSSettingsHandler.getInstance().getScrRecSettings(customerId, scrRecSettingsMap);
			JSONObject scrRecSettingsJson = getJsonFromMap(scrRecSettingsMap, SettingsType.SCREEN_REC_SETTINGS.ordinal());
			rdsSettings.put(ScrRecSettingsKeys.SCR_REC_SETTINGS, scrRecSettingsJson);

			Map<String,Object> promptSettingsMap = new HashMap<String, Object>();
			RDSSettingsHandler.getInstance().getPromptSettings(customerId, promptSettingsMap);
			JSONObject promptSettingsJson = getJsonFromMap(promptSettingsMap, SettingsType.PROMPT_SETTINGS.ordinal());
			rdsSettings.put(PromptSettingsKeys.PROMPT_SETTINGS, promptSettingsJson);

			boolean isSdpRdsEnabled = RDSSettingsHandler.getInstance().isSdpRdsEnabled();
			JSONObject integSettingsJson = new JSONObject();
			integSettingsJson.put(IntegrationSettingsKeys.IS_SDP_RDS_ENABLED, isSdpRdsEnabled);
			rdsSettings.put(IntegrationSettingsKeys.INTEG_SETTINGS, integSettingsJson);
		} catch (Exception ex) {
			rdsApiLogger.log(Level.SEVERE, sourceMethod + " - Exception while getting rds settings", ex);
			constructJsonErrorResponse(rdsSettings, StatusCodes.GET_SETTINGS_FAILED, StatusRemarks.GET_SETTINGS_FAILED);
		}
	}

	/**
	 * Updates remote control settings
	 *
	 * @param rdsSettings
	 * @param parameterList
	 * @param customerId
	 * @param accountId
	 * @param loginId
	 * @param userName
	 */
	private void updateRdsSettings(JSONObject rdsSettings, Map parameterList, Long customerId, Long accountId, Long loginId, String userName) {
		// Saves each group only when its key is present, in the order general, screen recording,
		// prompt. Each save overwrites status and save_response, so the reply shows the last group
		// saved. A value that is not a JSONObject fails the cast and gives 4010, but groups
		// already saved stay saved.
		String sourceMethod = "RdsApiDataCollector::updateRdsSettings";
		try {
			Object genSettingsObj = parameterList.get(GeneralSettingsKeys.GENERAL_SETTINGS);
			Object recSettingsObj = parameterList.get(ScrRecSettingsKeys.SCR_REC_SETTINGS);
			Object promptSettingsObj = parameterList.get(PromptSettingsKeys.PROMPT_SETTINGS);
			if (genSettingsObj != null) {
				JSONObject genSettings = (JSONObject) genSettingsObj;
				saveGeneralRdsSettings(rdsSettings, genSettings, customerId, accountId, loginId, userName);
			}
			if (recSettingsObj != null) {
				JSONObject recSettings = (JSONObject) recSettingsObj;
				saveScreenRecordingSettings(rdsSettings, recSettings, customerId, userName, loginId);
			}
			if (promptSettingsObj != null) {
				JSONObject promptSettings = (JSONObject) promptSettingsObj;
				savePromptSettings(rdsSettings, promptSettings, customerId,  userName);
			}		
		} catch (Exception ex) {
			rdsApiLogger.log(Level.SEVERE, sourceMethod + " - Exception while updating RDS settings", ex);
			constructJsonErrorResponse(rdsSettings, StatusCodes.UPDATE_SETTINGS_FAILED, StatusRemarks.UPDATE_SETTINGS_FAILED);
		}
	}

	/**
	 * Saves general settings of remote control
	 *
	 * @param updateStatus
	 * @param genSettings
	 * @param customerId
	 * @param accountId
	 * @param loginId
	 * @param userName
	 *
	 * @throws JSONException
	 * @throws Exception
	 */
	private void saveGeneralRdsSettings(JSONObject updateStatus, JSONObject genSettings, Long customerId, Long accountId, Long loginId, String userName) throws JSONException, Exception {
		// When the edition type is not -1, compression type, colour quality and the branch office
		// id and name are overwritten with -1, -1, -1L and "" before saving, whatever the caller
		// sent. userName fills two arguments of the save call.
		Map<String, Object> genSettingsMap = getMapFromJson(genSettings, SettingsType.GENERAL_SETTINGS.ordinal());
		int editionType = ToolsCommonUtil.getInstance().getRemoteAccessEditionType(loginId);
		if(editionType != -1){
			genSettingsMap.put("compression_type",-1);
			genSettingsMap.put("color_quality",-1);
			genSettingsMap.put("branch_office_id",-1L);
			genSettingsMap.put("branch_office_name","");
		}		
		String returnMessage = RDSSettingsHandler.getInstance().saveRdsGeneralSettings(genSettingsMap, customerId, accountId, loginId, userName, userName);
		updateStatus.put(StatusKeys.STATUS, "General settings save action performed sucessfully");
		updateStatus.put(StatusKeys.SAVE_RESP, returnMessage);
	}

	/**
	 * Saves screen recording settings of remote control
	 *
	 * @param updateStatus
	 * @param recSettings
	 * @param customerId
	 * @param userName
	 * @param loginId
	 *
	 * @throws JSONException
	 * @throws Exception
	 */
	private void saveScreenRecordingSettings(JSONObject updateStatus, JSONObject recSettings, Long customerId, String userName, Long loginId) throws JSONException, Exception {
		// Converts the booleans back to 1/0 and stores the group, then reports the handler's
		// message in save_response.
		Map<String, Object> recSettingsMap = getMapFromJson(recSettings, SettingsType.SCREEN_REC_SETTINGS.ordinal());
		String returnMessage = RDSSettingsHandler.getInstance().saveScreenRecordingSettings(recSettingsMap, customerId, userName, loginId);
		updateStatus.put(StatusKeys.STATUS, "Screen recording settings save action performed successfully");
		updateStatus.put(StatusKeys.SAVE_RESP, returnMessage);
	}

	/**
	 * Saves prompt settings of remote control
	 *
	 * @param updateStatus
	 * @param promptSettings
	 * @param customerId
	 * @param userName
	 *
	 * @throws JSONException
	 * @throws Exception
	 */
	private void savePromptSettings(JSONObject updateStatus, JSONObject promptSettings, Long customerId, String userName) throws JSONException, Exception {
		// The values must sit in a nested rc_settings object, which getMapFromJson turns into a
		// nested map; without it the reply is 4011 and nothing is saved. Example:
		// {"rc_settings":{"is_prompt_enabled":true}} saves a map with is_prompt_enabled 1.
		Map<String, Object> promptSettingsMap = getMapFromJson(promptSettings, SettingsType.PROMPT_SETTINGS.ordinal());
		Map<String, Object> rcSettingsMap = (Map<String, Object>) promptSettingsMap.get("rc_settings");
		if (rcSettingsMap != null) {
			String returnMessage = RDSSettingsHandler.getInstance().savePromptSettings(rcSettingsMap, customerId, userName);
			updateStatus.put(StatusKeys.STATUS, "Prompt settings save action performed successfully");
			updateStatus.put(StatusKeys.SAVE_RESP, returnMessage);
		} else {
			constructJsonErrorResponse(updateStatus, StatusCodes.PROMPT_SETTINGS_INVALID, StatusRemarks.PROMPT_SETTINGS_INVALID);
		}
	}

	/**
	 * Constructs error response in JSON format
	 *
	 * @param jsonResponse
	 * @param errorCode
	 * @param errorDesc
	 */
	protected void constructJsonErrorResponse(JSONObject jsonResponse, String errorCode, String errorDesc) {
		// Writes error_code and error_description into the given object, replacing earlier values.
		// Other keys are left in place, so a reply can carry partial data and an error together. A
		// JSONException is only logged.
		String sourceMethod = "RdsApiDataCollector::constructJsonErrorResponse";
		try {
			jsonResponse.put("error_code", errorCode);
			jsonResponse.put("error_description", errorDesc);
		} catch (JSONException je) {
			rdsApiLogger.log(Level.SEVERE, sourceMethod + " - Exception while constructing JSON response", je);
		}
	}

	/**
	 * Iterates over the provided map and returns the JSON object generated
	 *
	 * @param mapData
	 * @param settingsType
	 *
	 * @return
	 * @throws JSONException
	 */
	protected JSONObject getJsonFromMap(Map<String, Object> mapData, int settingsType) throws JSONException {
		// Maps are converted recursively with the same settings type. A null value becomes
		// JSONObject.NULL, so the key survives in the JSON.
		JSONObject jsonData = new JSONObject();
		for (String key : mapData.keySet()) {
			Object value = mapData.get(key);
			if (value instanceof Map) {
				value = getJsonFromMap((Map<String, Object>) value, settingsType);
			} else if (value == null){
				value = JSONObject.NULL;
			}
			if (settingsType == SettingsType.GENERAL_SETTINGS.ordinal()) {
				if(GeneralSettingsKeys.IS_VIEW_ONLY_MODE.equals(key) || GeneralSettingsKeys.CAPTURE_ALPHA.equals(key)
						|| GeneralSettingsKeys.INPUT_LOCK.equals(key) || GeneralSettingsKeys.DISABLE_REMOTE_WALLPAPER.equals(key)
						|| GeneralSettingsKeys.IS_PERMANENT_PROMPT.equals(key) || GeneralSettingsKeys.USE_SSL.equals(key)
						|| GeneralSettingsKeys.SHOW_BLANK_SCREEN.equals(key) || GeneralSettingsKeys.IS_SESSION_TIMEOUT.equals(key)
						|| GeneralSettingsKeys.DISABLE_REMOTE_AERO_THEME.equals(key) || GeneralSettingsKeys.IS_PROMPT_ENABLED.equals(key)
						|| GeneralSettingsKeys.HIDE_MOUSE_POINTER.equals(key)) {
					// The cast needs an Integer. JSONObject.NULL or any other type throws
					// ClassCastException. Values other than 1 or 0 stay numbers: is_view_only_mode
					// 1 becomes true, while 5 stays 5.
					int intVal = (int)value;
					if(intVal == 1) {
						value = true;
					} else if(intVal == 0) {
						value = false;
					}
				} else if(GeneralSettingsKeys.SHOW_AGENT_WINDOW.equals(key) || GeneralSettingsKeys.IS_LOG_REASON.equals(key)) {
					// Here only 100 becomes true and every other number becomes false, so 50 gives
					// false.
					int intVal = (int)value;
					if(intVal == 100) {
						value = true;
					} else {
						value = false;
					}
				}
			} else if (settingsType == SettingsType.SCREEN_REC_SETTINGS.ordinal()) {
				if(ScrRecSettingsKeys.IS_ALWAYS_NOTIFY.equals(key) || ScrRecSettingsKeys.IS_SCR_REC_ENABLED.equals(key)
						|| ScrRecSettingsKeys.IS_SECURE_DOWNLOAD.equals(key) || ScrRecSettingsKeys.IS_USER_NOTIFY.equals(key)) {
					int intVal = (int)value;
					if(intVal == 1) {
						value = true;
					} else if(intVal == 0) {
						value = false;
					}
				}
			} else if (settingsType == SettingsType.PROMPT_SETTINGS.ordinal()) {
				if(PromptSettingsKeys.IS_MAC_ENABLED.equals(key)) {					
					// The flag is stored as text. Strings other than "true" and "false" are kept
					// unchanged.
					String strVal = (String) value;
					if("true".equals(strVal)) {
						value = true;
					} else if("false".equals(strVal)) {
						value = false;
					}
					
				} else if(PromptSettingsKeys.IS_PROMPT_ENABLED.equals(key) || PromptSettingsKeys.IS_PROMPT_PERMANENT.equals(key)
						|| PromptSettingsKeys.IS_ALWAYS_PROMPT.equals(key)) {
					// Same 1/0 rule as the general flags. Other numbers pass through as numbers.
					int intVal = (int)value;
					if(intVal == 1) {
						value = true;
					} else if(intVal == 0) {
						value = false;
					}
				}
			}
			jsonData.put(key, value);
		}
		return jsonData;
	}

	/**
	 * Iterates over the provided JSON object and returns the Map data generated
	 *
	 * @param jsonData
	 * @param settingsType
	 *
	 * @return
	 * @throws JSONException
	 */
	protected Map<String, Object> getMapFromJson(JSONObject jsonData, int settingsType) throws JSONException {
		// Nested JSON objects are converted recursively with the same settings type.
		// JSONObject.NULL becomes a Java null, which then fails the boolean unboxing when the key
		// is a flag.
		Map<String, Object> mapData = new HashMap<String, Object>();
		Iterator<String> keys = jsonData.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = jsonData.get(key);
			if (value instanceof JSONObject) {
				value = getMapFromJson((JSONObject) value, settingsType);
			} else if (value == JSONObject.NULL) {
				value = null;
			}
			if(settingsType == SettingsType.GENERAL_SETTINGS.ordinal()) {
				if(GeneralSettingsKeys.IS_VIEW_ONLY_MODE.equals(key) || GeneralSettingsKeys.CAPTURE_ALPHA.equals(key)
						|| GeneralSettingsKeys.INPUT_LOCK.equals(key) || GeneralSettingsKeys.DISABLE_REMOTE_WALLPAPER.equals(key)
						|| GeneralSettingsKeys.IS_PERMANENT_PROMPT.equals(key) || GeneralSettingsKeys.USE_SSL.equals(key)
						|| GeneralSettingsKeys.SHOW_BLANK_SCREEN.equals(key) || GeneralSettingsKeys.IS_SESSION_TIMEOUT.equals(key)
						|| GeneralSettingsKeys.DISABLE_REMOTE_AERO_THEME.equals(key) || GeneralSettingsKeys.IS_PROMPT_ENABLED.equals(key)
						|| GeneralSettingsKeys.HIDE_MOUSE_POINTER.equals(key)) {
					// The cast needs a Boolean. A client that sends 1 instead of true gets a
					// ClassCastException, which the save path reports as 4010.
					boolean boolVal = (boolean)value;
					if(boolVal) {
						value = 1;
					} else if(!boolVal) {
						value = 0; 
					}
				} else if(GeneralSettingsKeys.SHOW_AGENT_WINDOW.equals(key) || GeneralSettingsKeys.IS_LOG_REASON.equals(key)) {
					// true becomes 100 and false becomes 0, mirroring the read-side rule in
					// getJsonFromMap.
					boolean boolVal = (boolean)value;
					if(boolVal) {
						value = 100;
					} else {
						value = 0;
					}
				}
			} else if(settingsType == SettingsType.SCREEN_REC_SETTINGS.ordinal()) {
				if(ScrRecSettingsKeys.IS_ALWAYS_NOTIFY.equals(key) || ScrRecSettingsKeys.IS_SCR_REC_ENABLED.equals(key)
						|| ScrRecSettingsKeys.IS_SECURE_DOWNLOAD.equals(key) || ScrRecSettingsKeys.IS_USER_NOTIFY.equals(key)) {
					boolean boolVal = (boolean)value;
					if(boolVal) {
						value = 1;
					} else if(!boolVal) {
						value = 0; 
					}
				} 
			} else if(settingsType == SettingsType.PROMPT_SETTINGS.ordinal()) {
				if(PromptSettingsKeys.IS_MAC_ENABLED.equals(key)) {
					// true and false become the strings "true" and "false", the form the prompt
					// store keeps for this flag.
					boolean boolVal = (boolean)value;
					if(boolVal) {
						value = "true";
					} else if(!boolVal) {
						value = "false"; 
					}
				} else if(PromptSettingsKeys.IS_PROMPT_ENABLED.equals(key) || PromptSettingsKeys.IS_PROMPT_PERMANENT.equals(key)
						|| PromptSettingsKeys.IS_ALWAYS_PROMPT.equals(key)) {
					boolean boolVal = (boolean)value;
					if(boolVal) {
						value = 1;
					} else if(!boolVal) {
						value = 0; 
					}
				}
			}
			mapData.put(key, value);
		}
		return mapData;
	}

	/**
	 * Fetches RDS History
	 *
	 * @param apiRequest
	 * @return
	 */
	public JSONArray getRdsHistory(APIRequest apiRequest) {
		// Produces one JSON object per RCHistoryViewer row, keyed by lower-case column names,
		// joined with its resource row, its connection row and the customer's recording settings.
		// Any failure is logged at INFO and returns the objects built so far.
		JSONArray rdsHistoryJson = new JSONArray();
				// The parameter map is read outside the try, so an exception here reaches the
				// caller instead of the log.
				HashMap parameterList = apiRequest.getParameterList();
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RCHistoryViewer"));
			// Left joins keep viewer rows that lack a connection or recording row. The recording
			// settings are joined by customer id, not by connection.
			Join historyResJoin = new Join("RCHistoryViewer", "RCHistoryResource", new String[] { "HISTORY_ID" }, new String[] { "HISTORY_ID" }, Join.LEFT_JOIN);
			Join historyConnectionJoin = new Join("RCHistoryResource", "RCHistoryConnection", new String[] { "CONNECTION_ID" }, new String[] { "CONNECTION_ID" }, Join.LEFT_JOIN);
			Join screenRecJoin = new Join("RCHistoryResource", "RCScrRecSettings", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN);
			selectQuery.addJoin(historyResJoin);
			selectQuery.addJoin(historyConnectionJoin);
			selectQuery.addJoin(screenRecJoin);
			// getRdsHistoryCri adds further joins, including the inner join to ManagedComputer,
			// and all filters. It must run before the query executes.
			selectQuery = getRdsHistoryCri(selectQuery,parameterList);
			selectQuery.addSelectColumn(new Column("RCHistoryViewer", "START_TIME"));
			selectQuery.addSelectColumn(new Column("RCHistoryViewer", "END_TIME"));
			selectQuery.addSelectColumn(new Column("RCHistoryViewer", "TIME_DURATION"));
			selectQuery.addSelectColumn(new Column("RCHistoryViewer", "VIEWER_IP"));	
			selectQuery.addSelectColumn(new Column("RCHistoryViewer", "HISTORY_ID"));
			selectQuery.addSelectColumn(new Column("RCHistoryResource", "COMPUTER_NAME"));
			selectQuery.addSelectColumn(new Column("RCHistoryResource", "DOMAIN_NETBIOS_NAME"));
			selectQuery.addSelectColumn(new Column("RCHistoryResource", "LOGON_USER_NAME"));
			selectQuery.addSelectColumn(new Column("RCHistoryResource", "USER_CONFIRMATION_STATUS"));
			selectQuery.addSelectColumn(new Column("RCHistoryResource", "CONNECTION_ID"));
			selectQuery.addSelectColumn(new Column("RCHistoryResource", "CUSTOMER_ID"));
			selectQuery.addSelectColumn(new Column("RCHistoryResource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("RCHistoryResource", "HISTORY_ID"));
			selectQuery.addSelectColumn(new Column("RCScrRecSettings", "IS_AUTHENTICATION_ENABLED"));			
			selectQuery.addSelectColumn(new Column("RCScrRecSettings", "REC_SETTINGS_ID"));						
			selectQuery.addSelectColumn(new Column("RCHistoryConnection", "CONNECTION_ID"));
			selectQuery.addSelectColumn(new Column("RCHistoryConnection", "FILE_PATH"));
			selectQuery.addSelectColumn(new Column("RCHistoryConnection", "FILE_SIZE"));
			selectQuery.addSelectColumn(new Column("RCHistoryConnection", "FILE_STATUS"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			if(dataObject != null){
				Iterator rcHistoryViewer = dataObject.getRows("RCHistoryViewer");
				while(rcHistoryViewer.hasNext()){
					Row rcHistoryRow = (Row)rcHistoryViewer.next();
					// The resource row and then its connection row are looked up in the already
					// fetched DataObject by HISTORY_ID and CONNECTION_ID, not queried again.
					Row historyToResRow = dataObject.getRow("RCHistoryResource", new Criteria(Column.getColumn("RCHistoryResource", "HISTORY_ID"), rcHistoryRow.get("HISTORY_ID"), QueryConstants.EQUAL));
					Row rcHistoryConnRow = dataObject.getRow("RCHistoryConnection", new Criteria(Column.getColumn("RCHistoryConnection", "CONNECTION_ID"), historyToResRow.get("CONNECTION_ID"), QueryConstants.EQUAL));
					JSONObject historyObj = new JSONObject();
					historyObj.put("START_TIME".toLowerCase(), rcHistoryRow.get("START_TIME"));
					historyObj.put("END_TIME".toLowerCase(), rcHistoryRow.get("END_TIME"));
					historyObj.put("TIME_DURATION".toLowerCase(), rcHistoryRow.get("TIME_DURATION"));
					historyObj.put("VIEWER_IP".toLowerCase(), rcHistoryRow.get("VIEWER_IP"));
					historyObj.put("COMPUTER_NAME".toLowerCase(), historyToResRow.get("COMPUTER_NAME"));
					historyObj.put("DOMAIN_NETBIOS_NAME".toLowerCase(), historyToResRow.get("DOMAIN_NETBIOS_NAME"));
					historyObj.put("LOGON_USER_NAME".toLowerCase(), historyToResRow.get("LOGON_USER_NAME"));
					historyObj.put("USER_CONFIRMATION_STATUS".toLowerCase(), historyToResRow.get("USER_CONFIRMATION_STATUS"));
					historyObj.put("CUSTOMER_ID".toLowerCase(), historyToResRow.get("CUSTOMER_ID"));
					historyObj.put("CONNECTION_ID".toLowerCase(), historyToResRow.get("CONNECTION_ID"));
					historyObj.put("RESOURCE_ID".toLowerCase(), historyToResRow.get("RESOURCE_ID"));
					// Recording settings are queried again for each row by customer id. The first
					// row supplies is_authentication_enabled, or JSON null when the customer has
					// none.
					Criteria screenRecordCri = new Criteria(Column.getColumn("RCScrRecSettings","CUSTOMER_ID"),historyToResRow.get("CUSTOMER_ID") , QueryConstants.EQUAL);
					DataObject screenRecordDO = DataAccess.get("RCScrRecSettings",screenRecordCri);
					if(screenRecordDO.isEmpty()){
						historyObj.put("IS_AUTHENTICATION_ENABLED".toLowerCase(), JSONObject.NULL);
					}else{
						Row rcScrRecRow = screenRecordDO.getFirstRow("RCScrRecSettings");
						historyObj.put("IS_AUTHENTICATION_ENABLED".toLowerCase(), rcScrRecRow.get("IS_AUTHENTICATION_ENABLED"));
					}
					// Without a connection row, connection_id from the resource row stays and the
					// file keys are left out.
					if(rcHistoryConnRow != null){
					historyObj.put("CONNECTION_ID".toLowerCase(), rcHistoryConnRow.get("CONNECTION_ID"));
					// A path other than "--" becomes a download link built from the ids, and "--"
					// passes through as it is. Example: connection 12 and customer 3 give
					// rdsHistory.do?actionToCall=download7zFile&connectionId=12&customerID=3.
					if(!rcHistoryConnRow.get("FILE_PATH").toString().equalsIgnoreCase("--")){
					historyObj.put("FILE_PATH".toLowerCase(), "rdsHistory.do?actionToCall=download7zFile&connectionId="+historyToResRow.get("CONNECTION_ID")+"&customerID="+historyToResRow.get("CUSTOMER_ID")+"");
					}else{
						historyObj.put("FILE_PATH".toLowerCase(),rcHistoryConnRow.get("FILE_PATH"));
					}
					historyObj.put("FILE_SIZE".toLowerCase(), rcHistoryConnRow.get("FILE_SIZE"));
					historyObj.put("FILE_STATUS".toLowerCase(), rcHistoryConnRow.get("FILE_STATUS"));
					}
					rdsHistoryJson.put(historyObj);
				}
			}
		} catch (Exception e) {
			rdsApiLogger.log(Level.INFO, "Exception occured while getting RDS History in API :",e);
		}
		return rdsHistoryJson;
	}
	
	private SelectQuery getRdsHistoryCri(SelectQuery selectQuery, Map parameterList) {
		// Adds joins and ANDs filters onto the query's existing criteria: customer ids for MSP
		// client calls, MANAGED_STATUS 61, domain or branch office, custom group, start-time
		// range, resource, logon user for non-administrators, and connection id. Each optional
		// filter is skipped when its parameter is absent.
		String sourceMethod = "RdsApiViewController::getRdsHistoryCri";
		Criteria criteria = selectQuery.getCriteria();
		boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
		// Sets the thread-local skip flag to "true" for the current thread. Customer restriction
		// here comes from the explicit criterion built below.
		CustomerInfoThreadLocal.setSkipCustomerFilter("true");
		List columnList = new ArrayList();
		columnList.add(new Column("ManagedComputer", "RESOURCE_ID"));
		// An inner join, so history rows whose resource has no ManagedComputer row are dropped.
		selectQuery.addJoin(new Join("RCHistoryResource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		selectQuery.addSelectColumns(columnList);
		if (isMsp) {
			String isClientCall = CustomerInfoThreadLocal.getIsClientCall();
			if (isClientCall != null) {
				Long[] customers = CustomerInfoUtil.getInstance().getCustomers();
				rdsApiLogger.log(Level.FINE, "{0} - Customers : {1}", new Object[] { sourceMethod, customers });
				if (customers != null && customers.length > 0) {
					// A single id of -1 adds no restriction. One other id uses EQUAL and several
					// use IN: {4} gives CUSTOMER_ID = 4, and {4, 7} gives CUSTOMER_ID IN (4, 7).
					if (customers.length != 1 || customers[0] != -1L) {
						Criteria customerIdCri;
						if (customers.length == 1) {
							customerIdCri = new Criteria(Column.getColumn("RCHistoryResource", "CUSTOMER_ID"), customers[0], QueryConstants.EQUAL);
						} else {
							customerIdCri = new Criteria(Column.getColumn("RCHistoryResource", "CUSTOMER_ID"), customers, QueryConstants.IN);
						}
						criteria = getJoinedCriteria(criteria, customerIdCri);
					}
				}
			}
		}
		rdsApiLogger.log(Level.FINE, "{0} - Customer Criteria : {1}", new Object[] { sourceMethod, criteria });
		Criteria managedCompCri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
		criteria = getJoinedCriteria(criteria, managedCompCri);
		// The domain filter takes precedence. The branch office joins are added only without one,
		// and being inner joins they limit results to computers with a branch office row even when
		// no branch office name is given.
		Criteria domainCri = getFilterCri(parameterList, Column.getColumn("RCHistoryResource", "DOMAIN_NETBIOS_NAME"), RequestKeys.DOMAIN_FILTER);
		Criteria branchOfficeCri = null;
		if (domainCri == null) {
			selectQuery.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			branchOfficeCri = getFilterCri(parameterList, Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), RequestKeys.BRANCH_OFFICE_FILTER);
		}
		criteria = getJoinedCriteria(criteria, domainCri == null ? branchOfficeCri : domainCri);
		String customGpStr = String.valueOf(parameterList.get(RequestKeys.CUSTOM_GROUP_FILTER));
		// Applies only when neither domain nor branch office filter is set and the value is
		// neither absent nor "all". It reaches the group's Resource row under the alias
		// GroupResource and matches its NAME exactly.
		if (!"null".equalsIgnoreCase(customGpStr) && !"all".equals(customGpStr) && domainCri == null && branchOfficeCri == null) {
			selectQuery.addJoin(new Join("RCHistoryResource", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel", new String[] {"RESOURCE_ID"}, new String[] {"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[] {"GROUP_RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, "CustomGroupMemberRel", "GroupResource", Join.INNER_JOIN));
			Criteria customGpCriteria = new Criteria(Column.getColumn("GroupResource", "NAME", "GroupResourceName"), customGpStr, QueryConstants.EQUAL);
			selectQuery.addSelectColumn(new Column("GroupResource", "RESOURCE_ID", "GroupResourceId"));
			selectQuery.addSelectColumn(new Column("GroupResource", "NAME", "GroupResourceName"));
			criteria = getJoinedCriteria(criteria, customGpCriteria);
		}
		String fromDateVal = String.valueOf(parameterList.get(RequestKeys.FROM_DATE));
		String toDateVal = String.valueOf(parameterList.get(RequestKeys.TO_DATE));
		// Both dates must be present and not "all", in any case. They go in as strings to a
		// BETWEEN on START_TIME.
		if (!"null".equalsIgnoreCase(fromDateVal) && !"null".equalsIgnoreCase(toDateVal) && !"all".equalsIgnoreCase(fromDateVal) && !"all".equalsIgnoreCase(toDateVal)) {
			String[] duration = { fromDateVal, toDateVal };
			Criteria durationCri = new Criteria(Column.getColumn("RCHistoryViewer", "START_TIME"), duration, QueryConstants.BETWEEN);
			criteria = getJoinedCriteria(criteria, durationCri);
		}
		// The resource id is compared as text through getFilterCri, the same way as the other
		// string filters.
		Criteria resourceCri = getFilterCri(parameterList, Column.getColumn("RCHistoryResource", "RESOURCE_ID"), RequestKeys.RESOURCE_ID);
		criteria = getJoinedCriteria(criteria, resourceCri);
		String userName = String.valueOf(parameterList.get(RequestKeys.USER_NAME));
		// Non-administrators see only rows whose logon user name equals their own user name.
		String userRole = DMUserHandler.getRoleForUser(userName);
        if (!userRole.equalsIgnoreCase("Administrator")) {
            Criteria logOnUserCri = new Criteria(Column.getColumn("RCHistoryResource", "LOGON_USER_NAME"), userName, QueryConstants.EQUAL, false);
            criteria = getJoinedCriteria(criteria, logOnUserCri);
        }

		Criteria connectionIDCrit = getFilterCri(parameterList, Column.getColumn("RCHistoryResource", "CONNECTION_ID"), RequestKeys.CONN_ID_FILTER);
		criteria = getJoinedCriteria(criteria, connectionIDCrit);
		// The managed-status criterion is always present, so the criteria set here is never null.
		selectQuery.setCriteria(criteria);
		return selectQuery;
	}	
	
	protected Criteria getFilterCri(Map parameterList, Column column, String parameterName){
		// Returns an EQUAL criterion for a present, non-empty parameter, else null. The value
		// stays a string: resource_id "101" gives RESOURCE_ID = "101".
		String parameterValue = String.valueOf(parameterList.get(parameterName));
		Criteria criteria =null;
		if(!"null".equalsIgnoreCase(parameterValue) && !"".equalsIgnoreCase(parameterValue)){
			criteria = new Criteria(
					column, parameterValue,
                    QueryConstants.EQUAL,Boolean.FALSE);
		}
		return criteria;
	}
	
	protected Criteria getJoinedCriteria(Criteria firstCri, Criteria secondCri){
		// Combines two optional filters with AND: both null give null, and one null gives the
		// other. Callers can therefore chain filters without null checks.
		if(firstCri != null && secondCri != null){
			return firstCri.and(secondCri);
		}else if(firstCri != null){
			return firstCri;
		}else if(secondCri != null){
			return secondCri;
		}else
			return null;
    }
	
	public JSONObject getConnectionStatus(APIRequest apiRequest) {
		// Copies every connection property into the reply. When service is "true", it also records
		// a viewer connection for history, with viewer type HTML5 and the login name from the auth
		// API.
		JSONObject	connectionJson = new JSONObject();
		try{
			Map parameterList = apiRequest.getParameterList();
			HttpServletRequest httpServletRequest = apiRequest.getHttpServletRequest();
			String resourceId = String.valueOf(parameterList.get(RequestKeys.RESOURCE_ID));
			String sessionId = String.valueOf(parameterList.get(RequestKeys.SESSION_ID));
			// A non-numeric resource_id throws here, and the outer catch logs it and returns an
			// empty object.
			Properties connectionProps = RDSUtil.getInstance().getConnectionStatus(Long.valueOf(resourceId), "", ""); //No I18N
			connectionJson = new JSONObject();
			for (Enumeration keys = connectionProps.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				connectionJson.put(key, connectionProps.get(key));
				if(key.equals("service") && connectionProps.get(key).equals("true")){
					Long resource_id = Long.valueOf(resourceId);
					// session_id is parsed outside the inner try. A bad value ends the loop
					// through the outer catch, leaving only the keys copied so far.
					Long session_id = Long.valueOf(sessionId);
					String meetingKey = "";
					String userName = "";
					// Only the socket address is used here, without the X-FORWARDED-FOR lookup
					// that getRdsConnection does.
					String ipAddress = httpServletRequest.getRemoteAddr();
					String rdsViewerType = "";
			        // Failures while recording history are only logged, so the status reply still
			        // lists the remaining properties.
			        try {
						meetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resource_id);
			            userName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			            rdsViewerType = "HTML5";
			            RDSViewerListenerImpl.handleViewerConnection(meetingKey, session_id, userName, ipAddress, rdsViewerType);
					} catch (Exception e) {
						rdsApiLogger.log(Level.WARNING,"Exception occured while storing history in API :",e);
					}
				}
			}			
		}catch( Exception e){
			rdsApiLogger.log(Level.WARNING,"Exception while checking agent connection status",e);
		}
		return connectionJson;
	}	
}
