/*
 * Writes troubleshooting records for agent requests: a request, or a Properties object, is reduced
 * to a fixed set of computer details and written as one JSON line to the SoM troubleshoot logger.
 * logDetailsFromRequest first resolves a request type through getRequestTypeToProcess, either from
 * the request URI (filter) or from a header (servlet). It then hands off to the extractor for
 * auth-prop, install or CSR requests. Each extractor fills a HashMap keyed by the common
 * RequestConstants keys and passes it to logDetails, which builds the JSON and adds the remarks
 * code. Every public method catches its own exceptions and logs them to the status-update logger,
 * so a logging failure never reaches the caller.
 */
package com.me.devicemanagement.framework.som;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class AgentTroubleshootHandler {

	/**
	 * Created on the first getInstance call and returned on every later call; the handler keeps no
	 * other instance state.
	 */
	private static AgentTroubleshootHandler agentTroubleshootHandler = null;
	/**
	 * Receives only the JSON troubleshooting records written by logDetails.
	 */
	private static Logger somTroubleshootLogger  = Logger.getLogger("SoMTroubleShootLogger");
	/**
	 * Receives the diagnostics about this handler itself: missing URI types, unreadable bodies and
	 * caught exceptions.
	 */
	private static Logger agentStatusUpdateLogger = Logger.getLogger("AgentStatusUpdateLogger");
	
	public static final String CLOUD_AUTH_PROP_POST = "/agentAuthPropsRequest";
	/**
	 * The same auth-prop path with the servlet prefix; both forms reach logDetailsFromAuthProp.
	 */
	public static final String REQUEST_AUTH_PROP_POST = "/servlets"+CLOUD_AUTH_PROP_POST;
	public static final String REQUEST_INSTALL_POST = "/statusUpdate";
	public static final String REQUEST_CSR_POST = "/ClientCSRSigningServlet";
	public static final String URI_AUTH_TYPE = "AUTHPROP";
	public static final String URI_INSTALL_TYPE = "INSTALL";
	public static final String URI_CSR_TYPE = "CSR";
	/**
	 * An install request is logged only when its action-to-call parameter is 1 and its actions
	 * parameter is 6.
	 */
	public static final int ACTION_TO_CALL_FLAG = 1;
	public static final int ACTIONS_FLAG = 6;
	
	/**
	 * requestFrom values that getRequestTypeToProcess uses to choose the URI (FILTER) or the
	 * header (SERVLET) as the source of the request type.
	 */
	public static final String REQUEST_FROM_FILTER = "FILTER";
	public static final String REQUEST_FROM_SERVLET = "SERVLET";
	
	/* Common Remarks For All Request Types */
	public static final String INVALID_AUTHORIZATION_URI = "INVALID AUTHORIZATION URI";
	/**
	 * Text values a caller can pass as remarksCode; logDetails writes the given value under the
	 * REMARKS key unchanged.
	 */
	public static final String MISSING_AUTHORIZATION_HEADER = "MISSING AUTHORIZATION HEADER";
	public static final String SERIAL_NUMBER_NOT_IN_DB = "SERIAL NUMBER NOT IN DB";
	public static final String INVALID_SERIAL_NUMBER = "INVALID SERIAL NUMBER";
	public static final String DELETED_REMOTE_OFFICE_BINARIES = "DELETED REMOTE OFFICE BINARIES";
	public static final String DELETED_CUSTOMER_BINARIES = "DELETED CUSTOMER BINARIES";
	/* Remarks For Authorization / SerialNumber */
	public static final String LICENSE_LIMIT_REACHED = "LICENSE LIMIT REACHED";
	public static final String SERVER_LICENSE_LIMIT_REACHED = "SERVER LICENSE LIMIT REACHED";
	public static final String WORKSTN_LICENSE_LIMIT_REACHED = "WORKSTATION LICENSE LIMIT REACHED";
	/* Remarks For Image Request */
	public static final String IMAGED_SERVLET_ACTIVATE_IMAGE = "IMAGED SERVLET - ACTIVATE IMAGE";
	public static final String IMAGED_SERVLET_STOP_IMAGE = "IMAGED SERVLET - STOP IMAGE";
	public static final String IMAGED_SERVLET_RETRY_IMAGE = "IMAGED SERVLET - RETRY IMAGE";
	
	
	/**
	 * The check-then-create runs without locking.
	 */
	public static AgentTroubleshootHandler getInstance() {
		if (agentTroubleshootHandler == null) {
			agentTroubleshootHandler = new AgentTroubleshootHandler();
		}
		return agentTroubleshootHandler;
	}
	
	/**
	 * Method to log required details from the incoming request to logs.
	 * @param request
	 * @param requestFrom
	 * @param remarksCode
	 */
	public void logDetailsFromRequest(final HttpServletRequest request, final String requestFrom, final String remarksCode) {
		try {
			// A null result comes back when requestFrom matches neither source or when resolving
			// the type threw; that case is logged here and nothing else is written.
			String requestURI = getRequestTypeToProcess(request, requestFrom);
			if(requestURI==null) {
				agentStatusUpdateLogger.log(Level.WARNING, "{0} | MISSING URI TYPE", new Object[]{requestFrom});
				return;
			}
			// Each case constant begins with "/", so a resolved value that matches none of them,
			// such as an unmapped header value, falls through and nothing is logged.
			switch(requestURI) {
				case AgentTroubleshootHandler.REQUEST_AUTH_PROP_POST:{
					logDetailsFromAuthProp(request, requestFrom, remarksCode);
					break;
				}
				case AgentTroubleshootHandler.CLOUD_AUTH_PROP_POST:{
					logDetailsFromAuthProp(request, requestFrom, remarksCode);
					break;
				}
				case AgentTroubleshootHandler.REQUEST_INSTALL_POST:{
					logDetailsFromInstallPost(request, requestFrom, remarksCode);
					break;
				}
				case AgentTroubleshootHandler.REQUEST_CSR_POST:{
					logDetailsFromCSRReq(request, requestFrom, remarksCode);
					break;
				}
			}
		} catch (Exception ex) {
			agentStatusUpdateLogger.log(Level.SEVERE, "logDetailsFromRequest -> Exception in logging request details..", ex);
		}
	}
	
	/**
	 * Method to log required details for Agent Authprop Post request to logs.
	 * @param request
	 * @param requestFrom
	 * @param remarksCode
	 */
	public void logDetailsFromAuthProp(final HttpServletRequest request, final String requestFrom, final String remarksCode)
	{
		try{
			// Absent request parameters are stored as null values rather than omitted, so
			// logDetails emits null for them instead of "--".
			HashMap<String, String> computerDetails = new HashMap<String, String>();
			computerDetails.put(RequestConstants.REQUEST_FROM.getCommonKey(), requestFrom);
			computerDetails.put(RequestConstants.REQUEST_TYPE.getCommonKey(), RequestConstants.AuthProp.URI_TYPE.getKey());
			computerDetails.put(RequestConstants.COMPUTER_NAME.getCommonKey(), request.getParameter(RequestConstants.AuthProp.COMPUTER_NAME.getKey()));
			computerDetails.put(RequestConstants.DOMAIN_NAME.getCommonKey(), request.getParameter(RequestConstants.AuthProp.DOMAIN_NAME.getKey()));
			computerDetails.put(RequestConstants.BRANCH_NAME.getCommonKey(), request.getParameter(RequestConstants.AuthProp.BRANCH_NAME.getKey()));
			computerDetails.put(RequestConstants.UNIQUE_VALUE.getCommonKey(), request.getParameter(RequestConstants.AuthProp.UNIQUE_VALUE.getKey()));
			computerDetails.put(RequestConstants.CUSTOMER_ID.getCommonKey(), request.getParameter(RequestConstants.AuthProp.CUSTOMER_ID.getKey()));
			logDetails(computerDetails, remarksCode);
		} catch(Exception ex){
			agentStatusUpdateLogger.log(Level.SEVERE, "logDetailsFromAuthProp -> Exception in logging request details..", ex);
		}
	}
	
	/**
	 * Method to log required details for Agent Install Status update request to logs.
	 * @param request
	 * @param requestFrom
	 * @param remarksCode
	 */
	public void logDetailsFromInstallPost(final HttpServletRequest request, final String requestFrom, final String remarksCode)
	{
		try {
			String actionToCall = request.getParameter(RequestConstants.Install.ACTION_TO_CALL.getKey());
			String actionStr = request.getParameter(RequestConstants.Install.ACTIONS.getKey());
			int action = 0;
			// An absent or empty actions parameter leaves action at 0, which fails the check
			// below, so such requests are never logged.
			if(actionStr != null && !actionStr.equals("")) {
				action = Integer.parseInt(actionStr);
			}
			// Example: action-to-call "1" with actions "6" passes and is logged; "1" with "2"
			// returns silently. A missing or non-numeric action-to-call makes parseInt throw,
			// which the catch below logs as SEVERE.
			if (!(Integer.parseInt(actionToCall) == AgentTroubleshootHandler.ACTION_TO_CALL_FLAG && action == AgentTroubleshootHandler.ACTIONS_FLAG)) {
				return;
			}
			
			HashMap<String, String> computerDetails = new HashMap<String, String>();
			computerDetails.put(RequestConstants.REQUEST_FROM.getCommonKey(), requestFrom);
			computerDetails.put(RequestConstants.REQUEST_TYPE.getCommonKey(), RequestConstants.Install.URI_TYPE.getKey());
			computerDetails.put(RequestConstants.COMPUTER_NAME.getCommonKey(), request.getParameter(RequestConstants.Install.COMPUTER_NAME.getKey()));
			computerDetails.put(RequestConstants.DOMAIN_NAME.getCommonKey(), request.getParameter(RequestConstants.Install.DOMAIN_NAME.getKey()));
			computerDetails.put(RequestConstants.RESOURCE_ID.getCommonKey(), request.getParameter(RequestConstants.Install.RESOURCE_ID.getKey()));
			computerDetails.put(RequestConstants.UNIQUE_VALUE.getCommonKey(), request.getParameter(RequestConstants.Install.UNIQUE_VALUE.getKey()));
			computerDetails.put(RequestConstants.CUSTOMER_ID.getCommonKey(), request.getParameter(RequestConstants.Install.CUSTOMER_ID.getKey()));
			logDetails(computerDetails, remarksCode);
			
		} catch (Exception ex) {
			agentStatusUpdateLogger.log(Level.SEVERE, "logDetailsFromInstallPost -> Exception in logging request details..", ex);
		}
	}
	
	/**
	 * Method to log required details for Agent CSR request to logs.
	 * @param request
	 * @param requestFrom
	 * @param remarksCode
	 */
	public void logDetailsFromCSRReq(final HttpServletRequest request, final String requestFrom, final String remarksCode)
	{
		try {
			String computer = "";
			String domain = "";
			String uniqueValue = null;
			boolean isDS = false;
			
			// The body is read as text before decryption because the CSR details travel only in
			// the encrypted body, not in parameters.
			String encryptedRequestBodyString = IOUtils.toString(request.getReader());
			if(encryptedRequestBodyString == null || encryptedRequestBodyString.isEmpty()) {
				agentStatusUpdateLogger.log(Level.SEVERE, "{0} | {1} | REQUEST BODY IS EMPTY", new Object[]{requestFrom, URI_CSR_TYPE});
				return;
			}
			// The second argument is passed to the crypto API as given; an empty result is treated
			// as an invalid body just below.
			String decryptedRequestBodyString = ApiFactoryProvider.getCryptoAPI().decrypt(encryptedRequestBodyString, 8);
			// At FINE the full decrypted body, including the computer details, reaches the
			// status-update log.
			agentStatusUpdateLogger.log(Level.FINE, "{0} | {1} | DECRYPTED TEXT: {2}", new Object[]{requestFrom, URI_CSR_TYPE, decryptedRequestBodyString});
			if(decryptedRequestBodyString.equals("")) {
				agentStatusUpdateLogger.log(Level.SEVERE, "{0} | {1} | INVALID REQUEST BODY", new Object[]{requestFrom, URI_CSR_TYPE});
				return;
			}
			JSONObject decryptedRequestBodyJSON = new JSONObject(decryptedRequestBodyString);
			
			// IS_DS defaults to false when absent; a body with IS_DS true is skipped without any
			// record.
			if(decryptedRequestBodyJSON.has(RequestConstants.CSR.IS_DS.getKey())){
				isDS = decryptedRequestBodyJSON.getBoolean(RequestConstants.CSR.IS_DS.getKey());
			}
			
			if(isDS) {
				return;
			}
			
			// Computer name, domain and customer id must all be present. UNIQUE_VALUE is optional
			// and stays null when missing, which logDetails then writes as null.
			if (decryptedRequestBodyJSON.has(RequestConstants.CSR.COMPUTER_NAME.getKey()) && decryptedRequestBodyJSON.has(RequestConstants.CSR.DOMAIN_NAME.getKey()) && decryptedRequestBodyJSON.has(RequestConstants.CSR.CUSTOMER_ID.getKey())) {
				
				computer = decryptedRequestBodyJSON.optString(RequestConstants.CSR.COMPUTER_NAME.getKey());
				domain = decryptedRequestBodyJSON.optString(RequestConstants.Install.DOMAIN_NAME.getKey());
				// getLong throws if the customer id is not numeric; the outer catch logs it and no
				// record is written.
				Long customerId = decryptedRequestBodyJSON.getLong(RequestConstants.Install.CUSTOMER_ID.getKey());
				
				if(decryptedRequestBodyJSON.has(RequestConstants.CSR.UNIQUE_VALUE.getKey())) {
					uniqueValue = decryptedRequestBodyJSON.getString(RequestConstants.CSR.UNIQUE_VALUE.getKey());
				}
				
				HashMap<String, String> computerDetails = new HashMap<String, String>();
				computerDetails.put(RequestConstants.REQUEST_FROM.getCommonKey(), requestFrom);
				computerDetails.put(RequestConstants.REQUEST_TYPE.getCommonKey(), RequestConstants.CSR.URI_TYPE.getKey());
				computerDetails.put(RequestConstants.COMPUTER_NAME.getCommonKey(), computer);
				computerDetails.put(RequestConstants.DOMAIN_NAME.getCommonKey(), domain);
				computerDetails.put(RequestConstants.CUSTOMER_ID.getCommonKey(), customerId.toString());
				computerDetails.put(RequestConstants.UNIQUE_VALUE.getCommonKey(), uniqueValue);
				logDetails(computerDetails, remarksCode);
				
			} else{
				agentStatusUpdateLogger.log(Level.SEVERE, "logDetailsFromCSRReq"+" -> missing computer details in body.");
			}
			
		} catch (Exception ex) {
			agentStatusUpdateLogger.log(Level.SEVERE, "logDetailsFromCSRReq -> Exception in logging request details..", ex);
		}
	}

	/**
	 * Method to log details from props object to log file
	 * @param props
	 * @param requestFrom
	 * @param remarksCode
	 */
	public void logDetailsFromProps(final Properties props, final String requestFrom, final String remarksCode) {
		try {
			// Only props whose apply type equals the install URI type, ignoring case, produce a
			// record; other or missing types are ignored silently.
			String requestType = (String)props.get(RequestConstants.Install.APPLY_TYPE.getKey());
			if(requestType != null && requestType.equalsIgnoreCase(RequestConstants.Install.URI_TYPE.getKey())) {
				HashMap<String, String> computerDetails = new HashMap<String, String>();
				computerDetails.put(RequestConstants.REQUEST_FROM.getCommonKey(), requestFrom);
				computerDetails.put(RequestConstants.REQUEST_TYPE.getCommonKey(), requestType);
				// Properties cannot hold null values, so each field here is either the stored
				// value's toString() or "--". Name, domain NetBIOS name and branch are remapped to
				// the common computer, domain and branch keys.
				computerDetails.put(RequestConstants.RESOURCE_ID.getCommonKey(), (props.getOrDefault(RequestConstants.RESOURCE_ID.getCommonKey(), "--").toString()));
				computerDetails.put(RequestConstants.COMPUTER_NAME.getCommonKey(), (props.getOrDefault(RequestConstants.NAME.getCommonKey(), "--").toString()));
				computerDetails.put(RequestConstants.DOMAIN_NAME.getCommonKey(), (props.getOrDefault(RequestConstants.DOMAIN_NETBIOS_NAME.getCommonKey(), "--").toString()));
				computerDetails.put(RequestConstants.UNIQUE_VALUE.getCommonKey(), (props.getOrDefault(RequestConstants.UNIQUE_VALUE.getCommonKey(), "--").toString()));
				computerDetails.put(RequestConstants.CUSTOMER_ID.getCommonKey(), (props.getOrDefault(RequestConstants.CUSTOMER_ID.getCommonKey(), "--").toString()));
				computerDetails.put(RequestConstants.BRANCH_NAME.getCommonKey(), (props.getOrDefault(RequestConstants.Install.BRANCH_NAME.getKey(), "--").toString()));
				logDetails(computerDetails, remarksCode);
			}
		} catch (Exception ex) {
			agentStatusUpdateLogger.log(Level.SEVERE, "logDetailsFromProps -> Exception in logging props details..", ex);
		}
	}
	
	/**
	 * Method to log required details from request to logs
	 * @param computerDetails
	 * @param remarksCode
	 */
	public void logDetails(HashMap<String, String> computerDetails, String remarksCode)
	{
		try{
			// This is the json-simple JSONObject, separate from the org.json class that
			// logDetailsFromCSRReq uses to parse bodies.
			org.json.simple.JSONObject logData = new org.json.simple.JSONObject();
			// getOrDefault substitutes "--" only for keys that are absent; a key stored with a
			// null value keeps null. RESOURCE_ID and BRANCH_NAME are therefore "--" for request
			// types whose extractor never sets them.
			logData.put(RequestConstants.REQUEST_FROM.getCommonKey(), computerDetails.getOrDefault(RequestConstants.REQUEST_FROM.getCommonKey(), "--"));
			logData.put(RequestConstants.REQUEST_TYPE.getCommonKey(), computerDetails.getOrDefault(RequestConstants.REQUEST_TYPE.getCommonKey(), "--"));
			logData.put(RequestConstants.RESOURCE_ID.getCommonKey(), computerDetails.getOrDefault(RequestConstants.RESOURCE_ID.getCommonKey(), "--"));
			logData.put(RequestConstants.COMPUTER_NAME.getCommonKey(), computerDetails.getOrDefault(RequestConstants.COMPUTER_NAME.getCommonKey(), "--"));
			logData.put(RequestConstants.DOMAIN_NAME.getCommonKey(), computerDetails.getOrDefault(RequestConstants.DOMAIN_NAME.getCommonKey(), "--"));
			logData.put(RequestConstants.CUSTOMER_ID.getCommonKey(), computerDetails.getOrDefault(RequestConstants.CUSTOMER_ID.getCommonKey(), "--"));
			logData.put(RequestConstants.UNIQUE_VALUE.getCommonKey(), computerDetails.getOrDefault(RequestConstants.UNIQUE_VALUE.getCommonKey(), "--"));
			logData.put(RequestConstants.BRANCH_NAME.getCommonKey(), computerDetails.getOrDefault(RequestConstants.BRANCH_NAME.getCommonKey(), "--"));
			logData.put(RequestConstants.REMARKS.getCommonKey(), remarksCode);
			// The whole record is passed as the single {0} parameter, so it is written as one JSON
			// line at WARNING.
			somTroubleshootLogger.log(Level.WARNING, "{0}",  new Object[]{logData});
		} catch(Exception e){
			agentStatusUpdateLogger.log(Level.SEVERE, "logDetails -> Exception in logging details..", e);
		}
	}
	
	public String getRequestTypeToProcess(final HttpServletRequest request, final String requestFrom) {
		String uriType = null;
		try {
			// A null requestFrom makes this switch throw; the catch logs it and null is returned.
			switch(requestFrom) {
				case AgentTroubleshootHandler.REQUEST_FROM_FILTER:{
					// For filter calls the URI path itself is the type, matching the path
					// constants in logDetailsFromRequest directly.
					uriType = SecurityRequestWrapper.getInstance(request).getRequestURI();
					break;
				}
				case AgentTroubleshootHandler.REQUEST_FROM_SERVLET:{
					// For servlet calls the type comes from a header. A missing header leaves null
					// here, so the inner switch throws and the method returns null through the
					// catch.
					uriType = request.getHeader(RequestConstants.HEADER_TYPE.getCommonKey());
					// AUTHPROP and INSTALL are mapped to their URL keys. Any other header value,
					// CSR included, is returned unchanged.
					switch(uriType) {
						case AgentTroubleshootHandler.URI_AUTH_TYPE:{
							uriType = RequestConstants.AuthProp.URL.getKey();
							break;
						}
						case AgentTroubleshootHandler.URI_INSTALL_TYPE:{
							uriType = RequestConstants.Install.URL.getKey();
							break;
						}
					}
					break;
				}
			}
		} catch (Exception ex) {
			agentStatusUpdateLogger.log(Level.SEVERE, "getRequestTypeToProcess -> Exception while getting URI type..", ex);
		}
		return uriType;
	}
}
