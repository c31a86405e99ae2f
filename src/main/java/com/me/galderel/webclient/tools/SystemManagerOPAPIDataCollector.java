package com.me.galderel.webclient.tools;

import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.tools.SystemManagerUtilAPI;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.liveconnect.ComputerDetails;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers an API request to open System Manager on one computer. The request passes a chain of
 * checks: tool role, computer scope, managed state, and server restart state. Each failure returns
 * at once with an error_code/error_description pair. On a summary server the task-manager URL is
 * built from the request's own scheme, host and port. Otherwise a live-connect session is set up
 * first, and the port for the URL is picked from the reported gateway and web-client port states.
 * Any exception is reported as OPERATION_FAILED in the same JSON form.
 */
public class SystemManagerOPAPIDataCollector implements SystemManagerUtilAPI {

	private Logger logger = Logger.getLogger("ToolsAPILogger");

	private static final String RESOURCE_ID = "resource_id";
	private static final String USER_NAME = "username";
	private static final String SYSTEM_MANAGER_URI = "system_manager_uri";
	/**
	 * The error codes and messages below go into the response through constructJsonErrorResponse.
	 */
	private static final String SERVER_RESTART = "4103";
	private static final String OPERATION_FAILED = "4104";
	private static final String CONNECTION_FAILED = "4105";
	private static final String SERVER_RESTART_MESSAGE = "Server needs to be restarted";
	private static final String OPERATION_FAILED_MESSAGE = "Failed to initiate System Manager Operation";
	private static final String CONNECTION_FAILED_MESSAGE = "Could not connect to System Manager";
	private static final String UNAUTHENTICATED_USER = "4102";
	private static final String UNAUTHENTICATED_USER_MESSAGE = "User is not authenticated to peform Shutdown Operations";
	
	public JSONObject accessSystemManager(APIRequest apiRequest) {
		String sourceMethod = "RdsApiDataCollector::initiateSystemManager";
		JSONObject systemManageJson = new JSONObject();
		JSONObject actionSummary = new JSONObject();
		try {			
			HttpServletRequest request = apiRequest.getHttpServletRequest();
			Map parameterList = apiRequest.getParameterList();

			// A missing or non-numeric resource_id or loginid makes Long.valueOf throw; a missing
			// loginid becomes the string "null". The catch below then reports OPERATION_FAILED.
			Long resourceId = Long.valueOf((String) parameterList
					.get(RESOURCE_ID));
			String userName = String.valueOf(parameterList.get(USER_NAME));

			Long loginId = Long.valueOf(String.
					valueOf(parameterList.get("loginid")));

			Boolean isUserInSysManageRole = DMUserHandler.isUserInRole(loginId,
					"Tools_Read");
			Boolean isUserInCommonSysManageRole = DMUserHandler.isUserInRole(
					loginId, "Tools_Common_Read");

			// Either of the two read roles is enough to go on.
			if (!(isUserInSysManageRole || isUserInCommonSysManageRole)) {
				logger.log(
						Level.WARNING,
						sourceMethod
								+ "- LoginID "
								+ loginId
								+ " is unauthenticated to perform System Manager Operations");
				constructJsonErrorResponse(systemManageJson, UNAUTHENTICATED_USER,
						UNAUTHENTICATED_USER_MESSAGE);
				
				return  systemManageJson;
			}

			// Users with All_Managed_Computer skip the per-computer scope check; all others must
			// manage this exact resource.
			boolean isallManaged = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
			if (!isallManaged) {
				Boolean isValidResListAvailable = DCCoreUserHandler
						.isUserManagingComputer(loginId, resourceId);
				if (!isValidResListAvailable) {
					logger.log(
							Level.WARNING,
							sourceMethod
									+ "- LoginID "
									+ loginId
									+ " is unauthenticated to perform System Manager Operations");
					constructJsonErrorResponse(actionSummary, UNAUTHENTICATED_USER,
							UNAUTHENTICATED_USER_MESSAGE);
					return actionSummary;
				}
			}

			Boolean isManagedComputer = SoMUtil.getInstance().isManagedComputer(
					resourceId);
			if (!isManagedComputer) {
				logger.log(
						Level.WARNING,
						sourceMethod
								+ "- LoginID "
								+ loginId
								+ " is unauthenticated to perform System Manager Operations on the given computer");
				constructJsonErrorResponse(actionSummary, UNAUTHENTICATED_USER,
						UNAUTHENTICATED_USER_MESSAGE);
				return actionSummary;
			}
			ComputerDetails comDetails = new ComputerDetails(resourceId);
			String computerName = comDetails.getComputerName();
			String domainName = comDetails.getDomainName();
			String loggedOnUser = userName;

			boolean isServerRestarted = ToolsCommonUtil.getInstance()
					.isServerRestarted();
			// A false flag means a restart is still pending, so no session is attempted.
			if (!isServerRestarted) {
				logger.log(Level.WARNING, sourceMethod
						+ " - Server needs to be restarted");
				constructJsonErrorResponse(systemManageJson, SERVER_RESTART,
						SERVER_RESTART_MESSAGE);
				
				return systemManageJson;
			}
			
			if(SyMUtil.isSummaryServerOP())
			{
				String serverUrl ="";
				String emberServerUrl = "";
				
				String serverName = request.getServerName();
				String protocol = request.getScheme();
				String requestPort = String.valueOf(request.getServerPort());
				
				String resId = String.valueOf(resourceId);
				
				serverUrl = protocol+"://"+serverName+":"+requestPort;
				emberServerUrl = serverUrl+"/webclient#/uems/tools/system-manager/"+resId+"/task-manager/?";
				systemManageJson.put(SYSTEM_MANAGER_URI, emberServerUrl);
				
			}
			else
			
			{
			Properties liveConnectProps = LiveConnectUtil.getInstance()
					.establishConnectionForLiveConnect(request, resourceId,
							computerName, userName, loggedOnUser, domainName);

			String natPort="";
			String webClientPortStatus="";
			String gatewayPort="";
			String gatewayPortStatus="";

			String nioResponse = liveConnectProps.getProperty("nioResponse");
			String chatstatus = liveConnectProps.getProperty("chatstatus");
			computerName = liveConnectProps.getProperty("computerName");
			String chatInitiatedBy = liveConnectProps
					.getProperty("chatInitiatedBy");
			String sessionId = liveConnectProps.getProperty("sessionId");
			String startTime = liveConnectProps.getProperty("startTime");
			String customerId = liveConnectProps.getProperty("customerId");
			String chatJoinedName = liveConnectProps
					.getProperty("chatJoinedName");
			String webClientMemberId = liveConnectProps
					.getProperty("webClientMemberId");
			String webClientPort = liveConnectProps.getProperty("webClientPort");

			String resId = liveConnectProps.getProperty("resourceID");
			
			
			String connect = liveConnectProps.getProperty("Success");
			String date = liveConnectProps.getProperty("DateTime");
			String isNioGatewayEnabled = liveConnectProps.getProperty("isNioGatewayEnabled");
			String clientIp = liveConnectProps.getProperty("clientIp");
			
			String selectedTool = "Process";
			String serverName = request.getServerName();
			String protocol = request.getScheme();
			String requestPort = String.valueOf(request.getServerPort());
			// Status codes are 1 for port in use, 2 for blocked, and 3 for any other state, which
			// is also the default.
			int nioStatusCode = 3;
			int gwStatusCode = 3;
			int wcStatusCode = 3;
			// Each of these properties must be present; a null value throws, and the catch turns
			// that into OPERATION_FAILED.
			if(isNioGatewayEnabled.equals("false")){
				 natPort = liveConnectProps.getProperty("natPort");
				 webClientPortStatus = liveConnectProps.getProperty("webClientPortStatus");
				 gatewayPort = liveConnectProps.getProperty("gatewayPort");
				 gatewayPortStatus = liveConnectProps.getProperty("gatewayPortStatus");
				// natPort is passed as the web-client port number, so the web-client status is
				// compared against it and not against webClientPort.
				Properties portProps =this.getGatewayAndWebClientPortStatus(gatewayPort, 
						gatewayPortStatus, natPort, webClientPortStatus);
				gwStatusCode = Integer.valueOf(portProps.getProperty("gwStatusCode"));
				wcStatusCode = Integer.valueOf(portProps.getProperty("wcStatusCode"));
			}else{
				String nioPortStatus = liveConnectProps.getProperty("nioPortStatus");
				if(nioPortStatus.equals("GW_PORT_IN_USE")){
					nioStatusCode = 1;
				}else if(nioPortStatus.equals("GW_PORT_BLOCKED")){
					nioStatusCode = 2;
				}
			}
			
				if(connect.equals("true"))
				{
					String serverUrl ="";
		            String emberServerUrl = "";

		            // With the NIO gateway on and its port not in use (code 2 or 3), the URL uses
		            // plain http on webClientPort. With it off over https and the web-client code
		            // above 1, natPort is used unless it is null or "0", otherwise webClientPort.
		            // Every other case keeps the request's port, e.g. NIO on with the port in use.
		            if(isNioGatewayEnabled.equals("true") && nioStatusCode > 1){
		                serverUrl = "http://"+serverName+":"+webClientPort;
		            }
		            else if(protocol.equals("https") && isNioGatewayEnabled.equals("false") 
		                                                && wcStatusCode > 1){
		                if(natPort != null && !natPort.equals("0")){
		                	serverUrl = protocol+"://"+serverName+":"+natPort;
		                }
		                else{
		                	serverUrl = protocol+"://"+serverName+":"+webClientPort;
		                }
		            }
		            else{
		                serverUrl = protocol+"://"+serverName+":"+requestPort;
		            }
		            
		            
					emberServerUrl = serverUrl +"/webclient#/uems/tools/system-manager/"+resId+"/task-manager/?";
					systemManageJson.put(SYSTEM_MANAGER_URI, emberServerUrl);
				}
				else
				{
					logger.log(Level.WARNING, sourceMethod
							+ " - System Manager cannot be connected");
					constructJsonErrorResponse(systemManageJson, CONNECTION_FAILED,
							CONNECTION_FAILED_MESSAGE);
				}
			} 	
		} 
		catch (Exception ex) 
		{
			logger.log(Level.SEVERE, sourceMethod
					+ " - Exception while initiating system Manager", ex);
			constructJsonErrorResponse(systemManageJson, OPERATION_FAILED,
					OPERATION_FAILED_MESSAGE);
		}

		return systemManageJson;
	}

	/**
	 * A gateway port in use forces both codes to 1. Otherwise the web-client code is taken from
	 * its own status only when its port number differs from the gateway's; with equal numbers it
	 * stays 3. Example: gateway "8443" blocked and web client "8444" in use gives gw 2 and wc 1.
	 */
	private Properties getGatewayAndWebClientPortStatus(String gatewayPortNum,
			String gatewayPortStatus, String webClientPortNum,
			String webClientPortStatus) {
		Properties portProps = new Properties();
		int gwStatusCode = 3;
		int wcStatusCode = 3;
		if(gatewayPortStatus.equals("GW_PORT_IN_USE")){
			gwStatusCode = 1;
			wcStatusCode = 1;
		}else if(gatewayPortStatus.equals("GW_PORT_BLOCKED")){
			gwStatusCode = 2;
		}else{
			gwStatusCode = 3;
		}
		if(gwStatusCode != 1 && !Objects.equals(gatewayPortNum, webClientPortNum)){
			if(webClientPortStatus.equals("GW_PORT_IN_USE")){
				wcStatusCode = 1;
			}else if(webClientPortStatus.equals("GW_PORT_BLOCKED")){
				wcStatusCode = 2;
			}else{
				wcStatusCode = 3;
			}
		}
		portProps.put("gwStatusCode", String.valueOf(gwStatusCode));
		portProps.put("wcStatusCode", String.valueOf(wcStatusCode));
		return portProps;
	}

	/**
	 * Writes the two error keys into the given object. A JSONException is only logged, so the
	 * caller may return an object without them.
	 */
	private void constructJsonErrorResponse(JSONObject jsonResponse,
			String errorCode, String errorDesc) {
		String sourceMethod = "RdsApiDataCollector::constructJsonErrorResponse";
		try {
			jsonResponse.put("error_code", errorCode);
			jsonResponse.put("error_description", errorDesc);
		} catch (JSONException je) {
			logger.log(Level.SEVERE, sourceMethod
					+ " - Exception while constructing JSON response", je);
		}
	}
}
