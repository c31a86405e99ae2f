/*
 * Starts a chat or a voice/video call with an agent and waits for the agent's reply.
 * establishChatConnection reads its inputs from chatParams using the key constants and registers a
 * gateway session. Chat type 1 always gets a new ChatSession; other types get a RemoteCallSession
 * only when initAgentFlag is set and no session exists under that id. It then fills chatProps with
 * ports, SSL flags, member ids and a ticket, and sends the request through initiateChat or
 * RDSChatHandler. Next it polls DCChatUtil's cache for the status the native client reports.
 * Outcomes go into chatProps, errMap and the action log. chatProps serves as both input and
 * output.
 */
package com.adventnet.sym.webclient.tools.chat;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.tools.RDSChatHandler;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.toolsgateway.call.RTCTurnServerManager;
import com.adventnet.sym.server.toolsgateway.call.RemoteCallSession;
import com.adventnet.sym.server.toolsgateway.chat.ChatSession;
import com.adventnet.sym.server.toolsgateway.util.ToolsGatewayUtil;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChatConnectionHandler{

	/**
	 * These keys are used to read chatParams. Several are also reused as chatProps keys, and
	 * USER_NAME is read back from chatProps after RDS handling.
	 */
	public static final String CUSTOMER_ID = "customerId";
	public static final String RESOURCE_ID = "resourceId";
	public static final String COMPUTER_NAME = "computerName";
	public static final String DOMAIN_NAME = "domainName";
	public static final String LOGGED_ON_USER_NAME = "loggedOnUserName";
	public static final String LOGGED_ON_USER_ID = "loggedOnUserId";
	public static final String CHAT_TYPE = "chatType";
	public static final String CHAT_INIT_FROM = "chatInitiatedFrom";
	public static final String SELECTED_SKIN = "selectedSkin";
	public static final String IS_HTTPS_MODE = "isHttpsMode";
	public static final String USER_NAME = "userName";
	public static final String RESOURCE_TECH_ID = "resourceTechId";
	public static final String REQUEST_ID = "requestId";
	public static final String CLIENT_IP = "clientIp";
	public static final String SESSION_ID = "sessionId";
	public static final String INIT_AGENT = "initAgentFlag";

	/**
	 * This busy code is returned for a call when initAgentFlag is set but a call session already
	 * exists under the given session id.
	 */
	private static final String CALL_BUSY_CODE = "1001";
	private static final String CALL_BUSY_MSG = "dc.call.agent_busy";
	
	private static boolean isSAS = false;

	private static Logger chatlog = Logger.getLogger("ChatClientLogger");
	
	/**
	 * Holder idiom: the JVM creates the single instance when getInstance first loads this nested
	 * class, and class initialization makes that thread-safe.
	 */
	private static class Loader
	{
		static ChatConnectionHandler instance = new ChatConnectionHandler();
	}
	
	public static ChatConnectionHandler getInstance()
	{
		return Loader.instance;
	}
    
	public void establishChatConnection(Map<String, Object> chatParams, Properties chatProps)
	{
        String sourceMethod = "ChatConnectionHandler::establishChatConnection";

        // errMap collects the fields passed to DCChatUtil.updateChatStatusInfo, with STATUS_CODE
        // and REMARKS added on the failure paths.
        HashMap errMap = new HashMap();

        // Defaults are set before the try block so the SyMException handler can still log whatever
        // values were read before a failure.
        Long resourceId =  Long.valueOf(0L);
        String userName = "";
        String email = "";
        Long userID = null;
        String loggedOnUserName = "";
        String computerName = "";
        String domainName = "";
        Long customerId =  Long.valueOf(0L);
        Integer chatType = Integer.valueOf(-1);
        RemoteCallSession callSession = null;
        try
        {
			boolean isNioGatewayEnabled = DCChatUtil.getInstance().isNioGatewayEnabled();
			String serverName = ApiFactoryProvider.getUtilAccessAPI().getServerName();
			boolean isReadyForInit = false;
			
			chatlog.log(Level.INFO, "{0} - ######################## CHAT INITIATED ##########################", sourceMethod);
			
			// Each value must have the cast type. The unboxing of IS_HTTPS_MODE and INIT_AGENT
			// needs non-null Booleans, and any mismatch is only logged by the generic catch.
			customerId = (Long) chatParams.get(CUSTOMER_ID);
			resourceId = (Long) chatParams.get(RESOURCE_ID);
			computerName = (String) chatParams.get(COMPUTER_NAME);
			domainName = (String) chatParams.get(DOMAIN_NAME);
			userName = (String) chatParams.get(USER_NAME);
			// The email column comes from the current login name, not from chatParams.
			email = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
			loggedOnUserName = (String) chatParams.get(LOGGED_ON_USER_NAME);
			Long loggedOnUserId = (Long) chatParams.get(LOGGED_ON_USER_ID);
			
			chatType = (Integer) chatParams.get(CHAT_TYPE);
			String chatInitiatedFrom = (String) chatParams.get(CHAT_INIT_FROM);
			String selectedSkin = (String) chatParams.get(SELECTED_SKIN);
			boolean isHttpsMode = (Boolean) chatParams.get(IS_HTTPS_MODE);	
			String resourceTechId = (String) chatParams.get(RESOURCE_TECH_ID);
			String requestId = (String) chatParams.get(REQUEST_ID);
			String clientIp = (String) chatParams.get(CLIENT_IP);
			String sessionId = (String) chatParams.get(SESSION_ID);
			boolean initAgentFlag = (Boolean) chatParams.get(INIT_AGENT);
			userID = SoMUserHandler.getUserID(userName);
			// Both member ids are later passed to Long.parseLong, so they must be numeric strings.
			String nativeMemberId = KeyGenerator.generateRandomID();
			String webClientMemberId = KeyGenerator.generateRandomID();
			
			// Type 1 is a chat. Any other type is treated as a call, such as by the forced SSL
			// below. A chat always gets a fresh session id, and any sessionId passed in is
			// ignored.
			if (chatType.intValue() == 1)
			{
				sessionId = KeyGenerator.generateRandomID();
				ChatSession chatSession = new ChatSession(sessionId);
				// The chat is registered in the same session map, key 3, that the call branch
				// looks up below.
				GatewaySessionManager.getInstance().addToSessionMap(3, chatSession);
				Locale locale = DMUserHandler.getUserLocaleFromDB(userID);
				chatSession.setInitiatedUserLocale(locale);
				chatSession.addGeneratedWebClientId(Long.parseLong(webClientMemberId));
				chatSession.addGeneratedNativeClientId(Long.parseLong(nativeMemberId));
				isReadyForInit = true;
			}
			else
			{
				// A call is prepared only with initAgentFlag set, and a given sessionId is reused.
				// If a session already exists under that id, isReadyForInit stays false, which
				// leads to the busy response at the end.
				if (initAgentFlag)
				{
					if (sessionId == null)
					{
						sessionId = KeyGenerator.generateRandomID();
					}
					
					callSession = (RemoteCallSession) GatewaySessionManager.getInstance().getSessionObject(3, sessionId);

					if (callSession == null)
					{
						callSession = new RemoteCallSession(sessionId, resourceId, loggedOnUserId, customerId, userName, loggedOnUserName, chatType);
						GatewaySessionManager.getInstance().addToSessionMap(3, callSession);
						callSession.addGeneratedWebClientId(Long.parseLong(webClientMemberId));
						callSession.addGeneratedNativeClientId(Long.parseLong(nativeMemberId));
						isReadyForInit = true;
					}
				}
			}
			
			// In SAS mode the session id and web client member id are written back into chatParams
			// so the caller can read them.
			if (CustomerInfoUtil.isSAS)
			{
				chatParams.put(SESSION_ID, sessionId);
				chatParams.put("webClientMemberId", webClientMemberId);
			}
	  	
        	chatProps.put("resourceID", resourceId.toString());
        	chatProps.put(CUSTOMER_ID, customerId.toString());
        	chatProps.put("userId", loggedOnUserId.toString());
        	chatProps.put(COMPUTER_NAME, computerName);
        	chatProps.put(DOMAIN_NAME, domainName);
        	chatProps.put("chatJoinedName", loggedOnUserName);
        	
        	// errMap is filled before the branches so every later status update carries the
        	// resource, customer and user details.
        	errMap.put("RESOURCE_ID", resourceId);
            errMap.put("CUSTOMER_ID", customerId.toString());
            errMap.put("USER_RESOURCE_ID", loggedOnUserId);
            errMap.put("NAME", computerName);
            errMap.put("DOMAIN_NETBIOS_NAME", domainName);
            errMap.put("INITIATOR_NAME", userName);
        	errMap.put("ACTIVE_LOGGED_ON_USERS", "--");
        	errMap.put("LOGGED_ON_USERS", loggedOnUserName);
        	
        	if(isReadyForInit){
        		
		    	boolean nioResponse = false;
		    	boolean isQuickAction = false;

	        	String webClientPort = null;

				// A status above 1 counts as ready in the dispatch condition below. All three stay
				// 0 unless assigned.
				int gwPortStatus = 0;
				int webClientPortStatus = 0;
				int nioPortStatus = 0;

				boolean isGatewayStarted = true;

                String natServerName = null;

                boolean isMsp = CustomerInfoUtil.getInstance().isMSP();

        		chatProps.put("selectedskin", selectedSkin);
        		chatProps.put("isNioGatewayEnabled", String.valueOf(isNioGatewayEnabled));
        		chatProps.put("serverLogLevel", SyMUtil.getCurrentLogLevel());

        		String gatewaySecurePort = "";
        		String gatewayNonSecurePort = "";
		    	int gatewaySecurePortStatus = 0;
			    int gatewayNonSecurePortStatus = 0;
        		// Outside SAS the secure and non-secure gateway ports and their statuses are read.
        		// In SAS mode they keep "" and 0.
        		if (!CustomerInfoUtil.isSAS)
        		{
		    		gatewaySecurePort = String.valueOf(ToolsCommonUtil.getInstance().getGatewaySecurePort());
		        	gatewayNonSecurePort = String.valueOf(ToolsCommonUtil.getInstance().getGatewayInsecurePort());
		        	gatewaySecurePortStatus = RDSUtil.getInstance().getGatewaySecurePortStatus();
		        	gatewayNonSecurePortStatus = RDSUtil.getInstance().getGatewayNonSecurePortStatus();
        		}

		        boolean useSsl = false;
		        String gatewayPort = "";

		        // USE_SSL comes from the remote-control connection details. If it is null, useSsl
		        // stays false; any nonzero value means true.
		        HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
		        Integer useSSLInt = (Integer) connDetailsHash.get("USE_SSL");
		        if (useSSLInt != null)
		        {
		        	useSsl = useSSLInt.intValue() != 0;
		        }

		        // Calls always go over SSL
		        if (chatType.intValue() != 1) {
		        	isHttpsMode = true;
		        	useSsl = true;
		        }

		        // webClientPort follows the browser's scheme (isHttpsMode), and gatewayPort
		        // follows useSsl. For example, useSsl true with isHttpsMode false gives the secure
		        // gateway port and the non-secure web client port, with statuses picked the same
		        // way.
		        if (!CustomerInfoUtil.isSAS)
		        {
		        	if (useSsl == isHttpsMode && useSsl)
		        	{
		        		webClientPort = gatewaySecurePort;
		        		gatewayPort = gatewaySecurePort;

		    			webClientPortStatus = gatewaySecurePortStatus;
		    			gwPortStatus = gatewaySecurePortStatus;
		        	}
		        	else if (useSsl == isHttpsMode && !useSsl)
		        	{
		        		webClientPort = gatewayNonSecurePort;
		        		gatewayPort = gatewayNonSecurePort;

		        		webClientPortStatus = gatewayNonSecurePortStatus;
		    			gwPortStatus = gatewayNonSecurePortStatus;
		        	}
		        	else if (useSsl)
		        	{
		        		gatewayPort = gatewaySecurePort;
		        		webClientPort = gatewayNonSecurePort;

		    			gwPortStatus = gatewaySecurePortStatus;
		    			webClientPortStatus = gatewayNonSecurePortStatus;
		        	}
		        	else
		        	{
		        		gatewayPort = gatewayNonSecurePort;
		        		webClientPort = gatewaySecurePort;

		        		gwPortStatus = gatewayNonSecurePortStatus;
		    			webClientPortStatus = gatewaySecurePortStatus;
		        	}
		        }

				// MSP over SSL or HTTPS uses the NAT port and NAT server name. That name later
				// becomes the relay address for calls.
				if (isMsp && (isHttpsMode || useSsl)) {
					String natPort = ToolsGatewayUtil.getInstance().getNatToolsGatewayPort();
					chatProps.put("natPort", natPort);
					natServerName = ToolsGatewayUtil.getInstance().getNatServerName();
				}

				if (!CustomerInfoUtil.isSAS)
				{
					chatProps.setProperty("gatewayPort", gatewayPort);
					chatProps.setProperty("webClientPort", webClientPort);

		        	chatProps.setProperty("gatewayPortStatus", RDSUtil.getInstance().getGatewayPortStatusString(gwPortStatus));
		        	chatProps.setProperty("webClientPortStatus", RDSUtil.getInstance().getGatewayPortStatusString(webClientPortStatus));
				}

	        	chatProps.setProperty("useSsl", String.valueOf(useSsl));

				// For calls the relay is the NAT server name, falling back to the server FQDN, and
				// is only pushed to the TURN manager if non-null. callSession is non-null here,
				// because calls only become ready after it is created above.
				if (chatType.intValue() != 1)
				{
	        		if(natServerName == null)
	        		{
	        			natServerName = ToolsGatewayUtil.getInstance().getServerFqdn();
	        		}

	        		chatProps.setProperty("relayIp", natServerName);
	        		if (natServerName != null)
	        		{
						RTCTurnServerManager.getInstance().setRelayIpAddress(natServerName);
	        		}
					// gatewayPort must hold a number here. In SAS mode it is "", so
					// Integer.valueOf throws and the generic catch only logs the error.
					callSession.checkTurnServerStatus(Integer.valueOf(gatewayPort));
					int turnPortStatus = RTCTurnServerManager.getInstance().getTurnPortStatus();
					chatProps.setProperty("turnPortStatus", RDSUtil.getInstance().getGatewayPortStatusString(turnPortStatus));
				}

				// For RDS chats the session id is recorded against the tech id. chatProps is
				// replaced by the object RDSChatHandler returns, and userName may be updated from
				// it.
				if (chatInitiatedFrom.equals("RDS"))
				{
					RDSChatHandler.getInstance().updateChatSessionID(resourceTechId, sessionId);
					chatProps = RDSChatHandler.getInstance().setChatPropsForRDSChat(chatInitiatedFrom, resourceTechId, chatProps);
					if(chatProps.get(USER_NAME) != null )
					{
						userName	= (String) chatProps.get(USER_NAME);
					}
				}
				else if(chatInitiatedFrom.equals("quickAction"))
				{
					isQuickAction = true;
				}

        		chatProps.put("chatInitiatedBy", userName);
        		errMap.put("INITIATOR_NAME", userName);
        		chatProps.put(IS_HTTPS_MODE, String.valueOf(isHttpsMode));
        		chatProps.put(CHAT_INIT_FROM, chatInitiatedFrom);

        		if(requestId != null)
                {
                	chatProps.put("requestID", requestId);
                }

        		boolean isSDPIntegrationMode = SolutionUtil.getInstance().getSDPIntegrationMode();
        		chatProps.put("IS_SDP_ENABLED", String.valueOf(isSDPIntegrationMode));

				chatProps.put(CLIENT_IP, clientIp);
				chatProps.put("serverName", serverName);

	        	chatlog.log(Level.INFO, "{0} - CHAT PARAMETERS", sourceMethod);
				chatlog.log(Level.INFO, "{0} - SESSION ID : {1}, NATIVE MEMBER ID : {2}, WEBCLIENT MEMBER ID : {3}", new Object[]{sourceMethod, sessionId, nativeMemberId, webClientMemberId});
				chatlog.log(Level.INFO, "{0} - RESOURCE ID : {1}, COMPUTER NAME : {2}, INITIATOR NAME : {3}, LOGGEDON USER : {4}", new Object[]{sourceMethod, resourceId, computerName, userName, loggedOnUserName});

				chatProps.put("nativeMemberId", nativeMemberId);
				chatProps.put("webClientMemberId", webClientMemberId);
				// The ticket is issued outside SAS only. It is scoped to the web client member id,
				// with CHAT_WEBCLIENT for chats and CALL_CLIENT for calls.
				if(!CustomerInfoUtil.isSAS())
		    	{
					chatProps.put("ticket", DCApiFactoryProvider.getDCRemoteAccessAPI().generateTicket(chatType.intValue() == 1 ? "CHAT_WEBCLIENT":"CALL_CLIENT", "clientId", webClientMemberId));
		    	}
				chatProps.put(SESSION_ID, sessionId);
				chatProps.put("chatType", chatType.toString());
				errMap.put("SESSION_ID", sessionId);

				// The request DataObject is built from chatProps as it is now, so every property
				// it needs must already be set.
				DataObject nsrequestDO = DCChatUtil.getInstance().getChatRequestDoForNS(chatProps);

				// SAS always sends the request. Otherwise it is sent only when initAgentFlag is
				// set and both port statuses are above 1, or when nioPortStatus is above 1. For
				// example, a chat with initAgentFlag false is never sent and ends with status 104.
				if (CustomerInfoUtil.isSAS)
				{
					nioResponse = initiateChat(resourceId, nsrequestDO);
				}
				else if (((initAgentFlag && gwPortStatus > 1) && (webClientPortStatus > 1)) || (nioPortStatus > 1))
	        	{
					if (chatInitiatedFrom.equals("RDS"))
					{
						nioResponse = RDSChatHandler.getInstance().initChatBySkipCustFilt(nsrequestDO, Boolean.valueOf(isMsp), chatProps);
					}
					else
					{
						nioResponse = initiateChat(resourceId, nsrequestDO);
					}

					chatlog.log(Level.INFO, "{0} - Is NotificationServer Enabled : {1}", new Object[]{sourceMethod, Boolean.valueOf(nioResponse)});
	        	}
	        	else
	        	{
	        		isGatewayStarted = false;
	        		chatlog.log(Level.WARNING, "{0} - Chat Gateway not started!", sourceMethod);
	        	}

				chatProps.put("nioResponse", String.valueOf(nioResponse));
	        	if (isGatewayStarted && ((nioResponse)))
	        	{
					// The poll waits up to 50000 ms at 250 ms intervals, so about 200 cache reads
					// at most. The cache key joins the user id and session id, so user 5 with
					// session "abc" gives "5abc".
					Long currTime=System.currentTimeMillis();
					Long defaultTimeout = Long.valueOf(50000L);
					Long timeOut =   Long.valueOf(currTime.longValue() + defaultTimeout.longValue());

					String chatStatus = "";
					String strSessionUsrResId = loggedOnUserId.toString() + sessionId;
					// Poll the cache until the native client reports a status or the timeout expires
					do
					{
						Thread.sleep(250L);
						chatStatus = DCChatUtil.getInstance().getChatStatusfromCache(strSessionUsrResId);
					}
					while ((chatStatus == null) && (System.currentTimeMillis() < timeOut.longValue()));

	                chatlog.log(Level.INFO, "{0} - Chat connection status from native : {1}", new Object[]{sourceMethod, chatStatus});

                	// Status "0" means success. It bumps the usage counters, records the session,
                	// and for RDS or HTML5 maps the chat to the tool connection under tools id
                	// "1".
                	if ((chatStatus != null) && (chatStatus.equals("0")))
    				{
    					chatlog.log(Level.INFO, "{0} - Success ChatStatus, Going to populate chat session table with props ({1})", new Object[]{sourceMethod, chatProps});

						if (CustomerInfoUtil.isSAS)
						{
							ApiFactoryProvider.getEvaluatorAPI().addOrIncrementOnDemandActionsCount("Tools", "ChatCount");
						}
						else
						{
							Properties meTrackProps = new Properties();
							meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
							meTrackProps.put("meTrackParamName", "ChatCount");
							meTrackProps.put("isQuickAction", Boolean.valueOf(isQuickAction));
							METrackParamManager.incrementMETrackParams(meTrackProps);
						}

    					DCChatUtil.getInstance().populateChatSessionTable(chatProps);

    					if(chatInitiatedFrom.equals("RDS") || chatInitiatedFrom.equals("HTML5"))
    					{
    						String toolsId = String.valueOf(1);
    						String toolSessionId = RDSUtil.getInstance().getRDSConnectionIdFromCache(resourceId);
    						DCChatUtil.getInstance().mapToolsChatConnection(toolsId, toolSessionId, sessionId);
    					}
    				}
                	// No status before the timeout raises SyMException code 7. The handler below
                	// records it in the log and the status info.
                	if(chatStatus == null)
                	{
            			chatlog.log(Level.INFO, "{0} - Got Timeout while getting chat status", sourceMethod);
            			throw new SyMException(7, "dc.chat.chat_timedout_remarks", null);
                	}
                	chatProps.put("chatstatus", chatStatus);

                	// Status "2" also stores the active logged-on user from the cache, or "-" when
                	// the cache has none.
                	if (chatStatus.equalsIgnoreCase("2"))
	                {
	                	String activeLou = DCChatUtil.getInstance().getChatActiveLoggedOnUserFromCache(strSessionUsrResId);

		                if (activeLou == null) {
		                	activeLou = "-";
		                }

		                chatProps.put("ACTIVE_LOGGED_ON_USER", activeLou);
	                }
                	// A successful RDS chat is logged with status 12 instead of 0. The status must
                	// be numeric for the parseInt that follows.
                	if(chatInitiatedFrom.equals("RDS") && chatStatus.equals("0"))
                	{
                		chatStatus = String.valueOf(12);
                	}
                	DCChatUtil.getInstance().addChatActionLogViewerEntry(chatType, resourceId, userName, email, loggedOnUserName, computerName, domainName, "--", Integer.parseInt(chatStatus), customerId);
                }
                else if (isGatewayStarted)
	        	{
	        		DCChatUtil.getInstance().addChatActionLogViewerEntry(chatType, resourceId, userName, email, null, computerName, domainName, "--", 5, customerId);
	        	}
	        	else
	        	{
					errMap.put("STATUS_CODE", 104);
		      		errMap.put("REMARKS", "--");
		      		DCChatUtil.getInstance().updateChatStatusInfo(errMap);

		      		chatProps.put("chatstatus", "0");
	        	}
			}
        	else if (!initAgentFlag)
			{
        		METrackParamManager.incrementMETrackParams("CallerBrowserError");
        		errMap.put("STATUS_CODE", 109);
      			errMap.put("REMARKS", "--");
      			DCChatUtil.getInstance().updateChatStatusInfo(errMap);
      			chatProps.put("chatstatus", "0");
			} 
        	else {
        		chatProps.put("chatstatus", CALL_BUSY_CODE);
        		chatProps.put("statusMsg", I18N.getMsg(CALL_BUSY_MSG, new Object[0]));
        	}

        	chatlog.log(Level.INFO, "{0} - Initiating Chat Method Ends Here with Chat Properties : {1}", new Object[]{sourceMethod, chatProps});

        }
        catch(SyMException exp)
        {
        	int errorCode		= exp.getErrorCode();
        	String errorMessage	= exp.getMessage();
        	chatlog.log(Level.SEVERE, "{0} - Error code got : {1} & Error code Message : {2}", new Object[]{sourceMethod, Integer.valueOf(errorCode), errorMessage});
            if((errorMessage != null) && (!errorMessage.equals("")))
            {
            	errMap.put("STATUS_CODE", errorCode);
            	errMap.put("REMARKS", errorMessage);
            	chatProps.put("chatstatus", errorCode);
            	chatProps.put("REMARKS", errorMessage);

            	if (chatType.intValue() != 1 && callSession != null) {
                    callSession.setIsCallFailed(true);
                }

            	DCChatUtil.getInstance().addChatActionLogViewerEntry(chatType, resourceId, userName, email, loggedOnUserName, computerName, domainName,"--", errorCode, customerId);
            	DCChatUtil.getInstance().updateChatStatusInfo(errMap);
            }
        }
        catch (Exception exp) {
            chatlog.log(Level.SEVERE, sourceMethod + " - Exception while initating chat", exp);
        }
    }

    /**
     * Returns false when the notification service is disabled. Otherwise it returns the result of
     * executeApplicationNIO, which is used with type "CHAT" for both chats and calls.
     */
    public boolean initiateChat(Long resourceID, DataObject requestDO) throws SyMException, Exception {
        boolean nsEnabled = DCApiFactoryProvider.getNotificationServiceAPI().isNSEnabled();

        if (nsEnabled) {
            return SoMApiFactoryProvider.getRemoteResourceUtilApi().executeApplicationNIO(resourceID, "CHAT", requestDO);
        }

        return false;
    }
}
