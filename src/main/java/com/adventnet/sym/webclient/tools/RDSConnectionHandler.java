/*
 * Drives a remote desktop sharing request from the web console through its whole life: validating
 * and starting it, settling its connection status, handing the viewer its connection settings, and
 * disconnecting it. validateRdsService checks the role, loads the resource, records an
 * ongoing-meeting row, prepares the gateway session, starts the service on reachable LAN machines
 * and polls the cached meeting status until it settles or times out. updateConnectionStatus
 * settles a single cached reading instead of polling and publishes its result into a shared cache
 * keyed by resource ID. getRdsConnection builds the viewer's properties once a meeting key exists,
 * and disConnect/disConnectRDS record the stop and tear down cached state. Outcomes are written as
 * MEETING_STATUS, REMARKS and REMARKS_ARGS through updateRCOngoingMeetings and as event-log
 * entries of type 402.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.tools.RDSChatHandler;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ServiceUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.liveconnect.ComputerDetails;
import com.adventnet.sym.server.tools.rds.RDSShadowUserSesHandler;
import com.adventnet.sym.server.toolsgateway.call.RTCTurnServerManager;
import com.adventnet.sym.server.toolsgateway.rds.RDSSession;
import com.adventnet.sym.server.toolsgateway.util.ToolsGatewayUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.winaccess.Ping;
import com.adventnet.sym.winaccess.RDSTerminationHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.tools.remotecontrol.api.v1.core.RDSHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no per-request state in fields: each method works on locals and on the caches behind
 * RDSUtil, ServiceUtil, RDSChatHandler and the gateway session manager. The only static fields are
 * the logger, the role name, the singleton and the cache name.
 */
public class RDSConnectionHandler
{
    private static Logger out = Logger.getLogger("RDSLogger");
    /**
     * Role name checked against the login ID in validateRdsService; a login without it gets
     * SyMException 14002 and the failure is recorded in the ongoing-meetings table.
     */
    protected static final String RDS_WRITE = "Tool_RDS_Write";
    /**
     * Single shared handler, built on demand by getInstance.
     */
    private static RDSConnectionHandler rdsConnectionhandler;
    /**
     * Cache name under which updateConnectionStatus stores a map from resource ID to its result
     * properties, so a later request can pick up the outcome of an asynchronous status update.
     */
    public static String rcConnectionProps="RC_CONNECTION_PROPS";
                      
    /**
     * Creates the handler when the field is still null and otherwise returns the stored one; there
     * is no locking around the check.
     */
    public static RDSConnectionHandler getInstance() {
        if (rdsConnectionhandler == null) {
            rdsConnectionhandler = new RDSConnectionHandler();
        }
        return rdsConnectionhandler;
    }
    
    /**
     * Reads request values from valServiceMap (customerId, resourceId, ipAddress, ignoreRdp,
     * reasonMessage, accountId, userId, loginId, isHttpsMode, techSessionId and the sdp entries)
     * and returns properties for the console such as service, putAgent, rdpError, viewerType,
     * connectionId, wanComp and ERROR_MESSAGE. Most failures are caught and reported through
     * ERROR_MESSAGE instead of being thrown; the finally block always adds computerName,
     * domainName and IP.
     */
    public Properties validateRdsService(Map<String, Object> valServiceMap) throws Exception {
      String sourceMethod = "RDSConnectionHandler::validateRdsService";
      // Codes stored per resource by updateErrorCode in the SyMException handler, replacing the
      // exception's own code; for example an incoming 1722 is stored as 3006 and both 5 and 1326
      // are stored as 3008.
      final int RPC_ERROR = 3001;
      final int ACCESS_DENIED_ERROR = 3002;
      final int AGENT_ABSENT_ERROR = 3004;
      final int AGENT_VERSION_MISMATCH = 3003;
      final int NW_PATH_ERROR = 3005, RPC_SERVER_ERROR = 3006, CONTROL_BLOCK_ERROR = 3007, ACCESS_ERROR = 3008, NW_PROVIDER_ERROR = 3009;
      int errorCode = 0;
      // These defaults stand when resourceId is absent from the request: resource 0, empty names,
      // osPlatform 0 and agentVersion "0", so later lookups and cache calls run against resource
      // 0.
      Long resourceId = 0L;
      HashMap resMap = new HashMap();
      String ipAddress=null;
      String computerName = "";
      String domainName = "";
      String uniqueValue = ""; 
      boolean isWanResource = false;
      String agentVersion = "0";
      String agentContact = "NA";
      Integer osPlatform = 0;
      Properties rcProp = new Properties();
      Properties validateServiceProps = new Properties();
      String userName = null;
      String email = null;
      String remarks = null;
      String eventLogRemarks = null, eventLogRemarksArgs = null, remarksArgs = null;
      Long eventLogID = null;
      // The finally block treats "" as success and any non-empty text as failure, so every catch
      // branch must set this before it ends.
      String exceptionMessage = "";
      boolean isPrivilegedUser = false;
      String shadowUserName=null;
      // Replaced by the resource's own customer ID when a resource ID is given; only with no
      // resource ID does the request's customer ID reach the settings lookups.
      Long customerId = (Long)valServiceMap.get("customerId");
      String resourceIdStr = (String)valServiceMap.get("resourceId");
      shadowUserName = (String)valServiceMap.get("shadowUserSessionName");
      // The request IP is kept only when no resource ID is given; otherwise the resource map's IP
      // overwrites it.
      ipAddress = (String)valServiceMap.get("ipAddress");
      String ignoreRdp = (String)valServiceMap.get("ignoreRdp");
      String reasonMessage = (String)valServiceMap.get("reasonMessage");
      Long accountId = (Long)valServiceMap.get("accountId");
      Long userId = (Long)valServiceMap.get("userId");
      Long loginId = (Long) valServiceMap.get("loginId");
      String sdpTicketId = (String)valServiceMap.get("sdpTicketId");
      String sdpAssetId = (String) valServiceMap.get("sdpAssetId");
      String sdpUserId = (String)valServiceMap.get("sdpUserId");
      String isSdpPromptUser = (String)valServiceMap.get("isSdpPromptUser");
      String techSessionId=(String)valServiceMap.get("techSessionId"); 

      out.log(Level.INFO,"{0} -> Customer Id : {1}",new Object[]{sourceMethod, customerId});

      try {
    	  // The role result is acted on only later, after rcProp is filled, so that the finally
    	  // block has the resource details when it records a refused request.
    	  if(DCCoreUserHandler.isUserInRole(loginId, RDS_WRITE)){
          	isPrivilegedUser = true;
          }
          if (resourceIdStr != null) {
    			  // A non-numeric ID throws NumberFormatException, which the generic catch turns
    			  // into an untranslated ERROR_MESSAGE.
    			  resourceId = Long.parseLong(resourceIdStr);
    			  resMap = RDSUtil.getInstance().getResourceMap(resourceId);
    			  computerName = (String) resMap.get("computerName");
    			  domainName = (String) resMap.get("domainName");
    			  uniqueValue = (String) resMap.get("uniqueValue");
    			  ipAddress = (String) resMap.get("ipAddress");
    			  // Stays false when the map has no entry, so such resources take the LAN path
    			  // with its reachability checks.
    			  if (resMap.get("isWanResource") != null) {
    			    isWanResource = (Boolean) resMap.get("isWanResource");
    			  }

    			  agentVersion = (String) resMap.get("agentVersion");
    			  agentContact = (String) resMap.get("agentContact");
    			  customerId = (Long) resMap.get("customerId");
    			  osPlatform = (Integer) resMap.get("osPlatform");
                  // A shadow session is registered only for privileged users on osPlatform 1 whose
                  // shadow name is not "Desktop" in any letter case; the same condition near the
                  // end reads its status back and clears the cache entry.
                  if(isPrivilegedUser && (shadowUserName!=null) && !shadowUserName.equalsIgnoreCase("Desktop") && osPlatform == 1){
                	 out.log(Level.INFO,"{0} ----------- INITIATING SHADOW USER SESSION -----------  ",sourceMethod);
                	 RDSUtil.incrementMETrackParamValues("ShadowUserSesion"); 
                	 RDSShadowUserSesHandler.getInstance().addOrUpdateShadowUserDetailsToCache(resourceId, shadowUserName, 0);
                  }                                   
    			} else {
    				out.log(Level.INFO,"{0}Resource ID from request is NULL ",sourceMethod);
    			}

    		  // Removes the error code left by an earlier attempt before this attempt can store a
    		  // new one; it also runs with resource 0 when no ID was given.
    		  RDSUtil.getInstance().deleteErrorCode(resourceId);
          // Null is normalised to "" so the emptiness checks below and the string joins used for
          // remarks never meet null.
          if(ipAddress == null){
              ipAddress = "";
          }

          out.log(Level.INFO," {0} -> Ignore RDP -{1}",new Object[]{sourceMethod, ignoreRdp});
          int ignore_rdp = 0;

          // Only the exact lowercase text "true" sets 100; null, "TRUE" or anything else leave 0.
          // The value goes into rcProp as IGNORE_RDP.
          if (ignoreRdp != null && ignoreRdp.equals("true")) {
              ignore_rdp = 100;
          }    
          
          // Added only when non-empty; resMap is handed to the event-log calls, which receive the
          // reason with the resource details.
          if (reasonMessage != null && !reasonMessage.equals("")) {
              resMap.put("reasonMessage", reasonMessage);
          }
          
          // rcProp is the row passed to every updateRCOngoingMeetings call in this method,
          // including the one in the finally block, so these keys are shared by all writes.
          rcProp.put("RESOURCE_ID", resourceId);
          rcProp.put("CUSTOMER_ID", customerId);
          rcProp.put("COMPUTER_NAME", computerName);
          rcProp.put("DOMAIN_NETBIOS_NAME", domainName);
          rcProp.put("IP_ADDRESS", ipAddress);
          rcProp.put("IGNORE_RDP", ignore_rdp);

              // The SyMException code 14002 is not in the handler's switch, so its wrapped i18n
              // key is parsed and translated as is, and the finally block records meeting status 2
              // with that key as the remark.
              if (!isPrivilegedUser) {
            validateServiceProps.put("service", "false");
            throw new com.me.devicemanagement.framework.server.exception.SyMException(14002, "[i18n]dc.tools.rds.Insufficient_privilege[/i18n]", null);
          }

          out.log(Level.FINE,"{0} -> Computer: {1} ( IP: {2} )",new Object[]{sourceMethod, computerName, ipAddress});
          out.log(Level.FINE,"Domain Name : {0} Customer ID : {1} ignoreRDP: {2}",new Object[]{domainName, customerId, ignoreRdp});
          // Starts true, so WAN resources and LAN resources that already have both a name and an
          // IP are treated as reachable without a check.
          boolean mStatus = true;
          HashMap settingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
          // Prompt timeout in seconds; it sets the polling deadline of the service-start loop
          // below.
          int promptTimeOutInt = (Integer) settingsHash.get("PROMPT_TIME_OUT");
          int promptUser = (Integer) settingsHash.get("IS_PROMPT_ENABLED");
          int showQuickLaunch = (Integer) settingsHash.get("SHOW_QUICK_LAUNCH");  
          String promptStatus = Integer.toString(promptUser);
          resMap.put("promptStatus", promptStatus);
          String isViewOnlyMode = (((Integer) settingsHash.get("IS_VIEW_ONLY_MODE")).toString());          
          new ComputerDetails(resourceId);
          // Falls back to "Windows" when the Computer table has no row or the lookup fails.
          String osName=getOSNameForResourceID(resourceId);

          // Defaults for the console; service, putAgent and rdpError change to "true" only on
          // specific outcomes further down.
          validateServiceProps.put("promptUser", promptUser);        
          validateServiceProps.put("putAgent", "false");          
          validateServiceProps.put("rdpError", "false");
          validateServiceProps.put("service", "false");  
          validateServiceProps.put("viewOnlyMode", isViewOnlyMode);
          validateServiceProps.put("showQuickLaunch", showQuickLaunch);
          validateServiceProps.put("osName", osName);
          if (sdpTicketId != null) validateServiceProps.put("sdpTicketId", sdpTicketId);

          // The technician's own VIEWER_TYPE replaces the default only when an account ID is given
          // and that technician has settings stored.
          String viewerType = "html5Viewer";
          if (accountId != null) {
        	  HashMap techSettingsHash = RDSUtil.getInstance().getRCTechSettingHash(customerId, accountId);
        	  if(!techSettingsHash.isEmpty()){
        		  viewerType = (String) techSettingsHash.get("VIEWER_TYPE");
        		  out.log(Level.INFO,"{0} viewerType Choosen - {1}", new Object[]{sourceMethod, viewerType});
        	  }
          }
          validateServiceProps.put("viewerType", viewerType);
            // userName goes into remarks and email into the event log; rcProp's LOGIN_ID is filled
            // with the user ID.
            userName =  RDSUtil.getInstance().getUserName(userId);
            email = RDSUtil.getInstance().getLoginName(userId);
            rcProp.put("LOGIN_ID", userId);
          
            
          out.log(Level.INFO, "{0} -> Currently Logged in UserID : {1}  Name - {2}",
                        new Object[]{sourceMethod, userId, userName});

          WANHandler.getInstance();
          // For LAN resources with a name but no IP, the IP is resolved by DNS and reachability is
          // checked by name. The second branch runs when the name is null, or when it is empty and
          // an IP is known; then the name is reverse-resolved and reachability is checked by IP.
          // Resolution failures throw UnknownHostException, handled below.
          if (!isWanResource) { 
            if (computerName != null && !computerName.equals("") && (ipAddress == null || ipAddress.equals(""))) {
              ipAddress = getIP(computerName);
              mStatus = getMachineStatus(computerName);              
            }else if(computerName == null || (computerName != null && computerName.equals("")) && (ipAddress != null && !ipAddress.equals(""))){              
            	computerName = getComputerName(ipAddress);
            	mStatus = getMachineStatus(ipAddress);
            }
          }

          out.log(Level.INFO,"{0}################ Check Agent Compatibility ################",sourceMethod);
          // Platform 1 with an older agent is only counted and continues; platforms 2 and 3 with
          // an older agent throw SyMException 1122, which stores 3003 and makes the finally block
          // log the event-log remark for 1122 with the computer name. Other values, and a null
          // platform, skip the check.
          if (osPlatform != null) {
            switch (osPlatform) {
            case 1:
            	out.log(Level.FINE,"{0} -> Windows Os Platform : {1}",new Object[]{sourceMethod, osPlatform});
              if (!RDSUtil.getInstance().isAgentVersionCompatible(agentVersion)) {
                RDSUtil.incrementMETrackParamValues("RDSForOlderAgent");
              }
              break;
            case 2:
            	out.log(Level.FINE,"{0} -> Os Platform : {1}",new Object[]{sourceMethod, osPlatform});
              if (!RDSUtil.getInstance().isMacAgentVersionCompatible(agentVersion)) {
                out.log(Level.INFO," {0} -> Old Mac Agent is present in the computer : {1}",new Object[]{sourceMethod, computerName});
                throw new com.me.devicemanagement.framework.server.exception.SyMException(1122, ("Old Mac Agent is present in the computer : "+ computerName),
                            new Exception("Old Mac Agent is present in the computer : "+ computerName));
              }
              break;
            case 3:
            	out.log(Level.FINE,"{0}-> Linux Os Platform : {1}",new Object[]{sourceMethod, osPlatform});
              if (!RDSUtil.getInstance().isLinuxAgentVersionCompatible(agentVersion)) {
                out.log(Level.INFO,"{0} -> Linux Old Agent is present in the computer : {1}",new Object[]{sourceMethod, computerName});
                throw new com.me.devicemanagement.framework.server.exception.SyMException(1122, (" Linux Old Agent is present in the computer : "+ computerName),
                            new Exception("Linux Old Agent is present in the computer : "+ computerName));
              }
              break;
            default:
            	out.log(Level.FINE,"{0} -> Unable to find the platform : {1}",new Object[]{sourceMethod, osPlatform});
              break;
            }
          }

          // Decides whether a new meeting is started: when true, no meeting row, connection ID or
          // event entry is created here, and the LAN branch reports the existing sharer instead of
          // starting the service.
          boolean isAlreadyShared = ServiceUtil.getInstance().checkRDSStatus(domainName, computerName, ipAddress, userId, customerId, uniqueValue, osPlatform);
          out.log(Level.INFO,"{0} -> Is the computer AlreadyShared : {1}",new Object[]{sourceMethod, isAlreadyShared});
          // Looked up whatever the share state; the name is used only in the already-shared
          // message.
          Long alreadySharedUserID = ServiceUtil.getInstance().getCurrentRDSessionUserID(resourceId);
          String alreadySharedUser =  RDSUtil.getInstance().getUserName(alreadySharedUserID);
          out.log(Level.INFO, "{0} -> Already shared UserID : {1}  and Name : {2}", new Object[]{sourceMethod, alreadySharedUserID, alreadySharedUser});
          int connectionStatus = 0;
          
          // Builds the initiation remark key and its arguments; several arguments are joined with
          // "@@@", and eventLogRemarks is set only in the first branch.
          if (!isAlreadyShared) {

            if (ipAddress != null) {
              remarks = "desktopcentral.webclient.tools.remotecontrol.user_initiated_connection";
              eventLogRemarks = "desktopcentral.webclient.tools.remotecontrol.connection_init_eventlog";
              eventLogRemarksArgs = computerName + "@@@" + userName;
              remarksArgs = userName;
            } else {
              remarks = "desktopcentral.webclient.tools.remotecontrol.user_initiated_connection_with_ip";
              remarksArgs = userName + "@@@" + ipAddress;
            }
            // For WAN resources the remark depends on the agent: an installation status other than
            // 22 records meeting status 2 with a not-installed remark; agentContact "0" gives the
            // contact-not-proper remark; otherwise the remark says the request waits for the next
            // agent contact, with agentContact as its argument.
            if (isWanResource) {
              int agentStatus = SoMUtil.getInstance().getAgentInstallationStatus(resourceId);
              if (agentStatus != 22) {
                connectionStatus = 2;
                remarks = "desktopcentral.webclient.tools.remotecontrol.agent_not_installed";
                remarksArgs = null;
              } else if (agentContact.equals("0")) {
                remarks = "desktopcentral.webclient.tools.remotecontrol.agent_contact_not_proper";
                remarksArgs = null;
              } else {
                remarks = "desktopcentral.webclient.tools.remotecontrol.request_process_next_agent_contact";
                remarksArgs = agentContact;
              }
            }

            // First meeting-row write: records the initiation with status 0, or 2 for a WAN agent
            // that is not installed, before any service is started.
            rcProp.put("REMARKS", remarks);
            if (remarksArgs != null)
              rcProp.put("REMARKS_ARGS", remarksArgs);
            rcProp.put("MEETING_STATUS", connectionStatus);
            RDSUtil.getInstance().updateRCOngoingMeetings(rcProp);
            
         // With the MyComputer gateway disabled, the RDSSession for the resource's original
         // meeting key is looked up in session map 1 and created and registered when absent, so
         // later calls find it under the same key.
         if(!RDSUtil.getInstance().isMyComputerGatewayEnabled()){
    			 String meetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resourceId);
    			 out.log(Level.INFO, "{0} -> Creating session in WebSocket gateway for meeting key : {1}", new Object[]{sourceMethod, meetingKey});
    			 RDSSession rdsSession = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
    		
    			 if(rdsSession == null){
    				 rdsSession = new RDSSession(meetingKey);
               GatewaySessionManager.getInstance().addToSessionMap(1, rdsSession);
    				 Logger.getLogger("RDSAPILogger").log(Level.INFO, "RDS Session {0} Started at -> {1}", new Object[]{meetingKey, System.currentTimeMillis()});	   		                    			 
    			 }                      
    		 
    			 /**
    	    	  * For MSP -> NAT MODE switch server name
    	    	  */  
    		 boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
    		 // SSL counts as on for any non-zero USE_SSL value and off for 0 or a missing value.
    		 boolean useSsl = false;
    			HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
    	       Integer useSslInt = (Integer) connDetailsHash.get("USE_SSL");
    	       Integer gatewaySecurePort = (Integer)connDetailsHash.get("GATEWAY_SSL_PORT");
    	       // Unboxed from the request map, so callers must supply isHttpsMode; a missing entry
    	       // throws NullPointerException into the generic handler.
    	       boolean isHttpsMode =  (Boolean)valServiceMap.get("isHttpsMode");
    			
    			if(useSslInt!=null){
    				useSsl= useSslInt==0 ? false : true;
    			}
    			// The relay address uses the NAT server name only for MSP setups running over
    			// HTTPS or SSL; otherwise, or when no NAT name is known yet, the server FQDN is
    			// used. The relay is set only when some name was found, then the TURN server is
    			// checked on the gateway's secure port.
    			if(RDSUtil.getInstance().isRtcEnabled()){
    				String natServerName = null;
    				if(isMsp && (isHttpsMode || useSsl)){
    					natServerName = ToolsGatewayUtil.getInstance().getNatServerName();
    				}

    				/**
    				 * In case no NAT ipaddress obtained yet
    				 * switched to default ip
    				 */    				
    				if(natServerName == null){
    					natServerName = ToolsGatewayUtil.getInstance().getServerFqdn();
    				}
    				
    				if(natServerName != null){
    					RTCTurnServerManager.getInstance().setRelayIpAddress(natServerName);
    				}
    				
  					rdsSession.checkTurnServerStatus(gatewaySecurePort);
    			}
            }

            // A fresh connection ID is stored against the resource together with the sdp ticket,
            // reason and asset details, and returned to the console as connectionId.
            String connectionId = RDSUtil.getInstance().getConnectionId();
            RDSUtil.getInstance().setConnectionId(connectionId, resourceId, sdpTicketId, reasonMessage, sdpAssetId, sdpUserId, isSdpPromptUser);
            out.log(Level.INFO,"{0} -> Unique ConnetionID : {1}",new Object[]{sourceMethod, connectionId});
            validateServiceProps.put("connectionId", connectionId);

            // The _SDP key variant is made by suffixing the remark key and appending the ticket ID
            // as one more "@@@" argument.
            if (sdpTicketId != null && !sdpTicketId.equals("")) {
              remarks = remarks + "_SDP";
              remarksArgs = remarksArgs + "@@@" + sdpTicketId;
            }
            // Keeps the new entry's ID so the update near the end changes this same entry instead
            // of adding a second one; when the desktop is already shared the ID stays null.
            eventLogID = DCEventLogUtil.getInstance().addEventforRDS(402, email, resMap, eventLogRemarks, eventLogRemarksArgs, false, customerId);
            // Cached settings for this resource and user; the failure paths remove them again
            // through clearRDSSettingsFromCache.
            RDSUtil.getInstance().addOrUpdateRDSSettingsInCache(resourceId, customerId, userId);
          }

          // WAN resources get no service start here; the result carries wanComp "true" and a
          // branch-office message, and the meeting relies on the agent-contact remark recorded
          // above.
          if (isWanResource) {
            out.log(Level.INFO," {0}-> Computer is in branch office !! ",sourceMethod);
            validateServiceProps.put("ERROR_MESSAGE", computerName + " is in branch office");
            validateServiceProps.put("wanComp", "true");
          } else {
            out.log(Level.INFO,"{0}-> Computer is in LAN ",sourceMethod);            
            validateServiceProps.put("wanComp", "false");            
            // The service is started only when the machine answered and is not already shared. The
            // cached meeting entry is refreshed, chat properties are merged into the result and
            // the chat start handler runs before the service start, whose return value is only
            // logged; service stays "false" until the poll sees status 1 with a meeting key.
            if (mStatus && !isAlreadyShared) {
              ServiceUtil.getInstance().updateMeetingDOInCache(resourceId, -1L,null);
              out.log(Level.INFO,"############################# Starting RDS Service ######################");
              validateServiceProps = RDSChatHandler.getInstance().setRDSPropsForRDSChat(validateServiceProps,userId,techSessionId);
              RDSChatHandler.getInstance().chatStartUpHandler(resourceId, techSessionId);
              boolean service = ServiceUtil.getInstance().startRDSService(resourceId, domainName, ipAddress, userId);
              out.log(Level.INFO,"{0} -> Rds Service started : {1}",new Object[]{sourceMethod, service});
              validateServiceProps.put("service", "false");

              // Poll the connection status until it settles or the prompt timeout plus a margin has passed
				  Long currTime = System.currentTimeMillis();
				  // Example: a 30-second prompt timeout gives 30000 + 5000 = 35000 ms here, and
				  // the deadline below adds another 5000 ms, so the loop stops at about 40
				  // seconds.
				  Long defaultTimeout = (promptTimeOutInt * 1000L) + 5000L;

				  out.log(Level.FINE,"{0} -> DefaultTimeout for Prompt: ",
						  new Object[] {sourceMethod, defaultTimeout});
				  Long timeOut = currTime + defaultTimeout + 5000L;

              
              // Each pass sleeps one second before reading, so the first reading comes at least a
              // second after the service start; a null cache reading keeps the previous status.
              while (true) {
                Thread.sleep(1000L);
                Integer connStatFromCache = ServiceUtil.getInstance().getMeetingStatusForResFromCache(resourceId);
					if (connStatFromCache != null) {
						connectionStatus = connStatFromCache;
					} else {
						out.log(Level.INFO,"{0} ->  Meeting DO is empty while getting connection status from cache ",
							new Object[] { sourceMethod, connectionStatus });
					}

			out.log(Level.INFO,"{0} -> Receiving Connection Status : {1}",
					new Object[] { sourceMethod, connectionStatus });
					// Cleared on every pass, so only a remark set on the final pass survives the
					// loop.
					remarks = null;

					// Status 1 with a meeting key is the success exit. Status 1 without a key is
					// recorded as status 2 with the not-established remark and the loop keeps
					// polling until the deadline.
					if (connectionStatus == 1) {
						String meetingKey = RDSUtil.getInstance()
								.getEncodedMeetingKey(resourceId);
						if (meetingKey != null) {
							validateServiceProps.put("service", "true");
							remarks = null;
							remarksArgs = null;
							break;
						} else {
							remarks = "desktopcentral.webclient.tools.remotecontrol.connection_not_established";
							remarksArgs = null;
							connectionStatus = 2;
							if (System.currentTimeMillis() >= timeOut) {
								break;
							}
						}
                  }else if(connectionStatus == 12 || connectionStatus == 3 || connectionStatus == 15 || connectionStatus == 17 || connectionStatus == 19 || connectionStatus == 23) { 
						break;
                  } else if (connectionStatus == 300) {
						RDSUtil.incrementMETrackParamValues("Linux_GUI_Error");
						break;
                  } else if(connectionStatus == 16){			
						break;
                  } else if (connectionStatus == 8) {
                	  validateServiceProps.put("rdpError", "true");
                	  break;
                  }
                  else if (promptUser == 1) {
                	  if (connectionStatus == 123) {
						  break;
                	  }
						 connectionStatus = 4;
						if (System.currentTimeMillis() >= timeOut) {
							break;
						}
					} else {
						connectionStatus = 100;
						if (System.currentTimeMillis() >= timeOut) {
							break;
						}
                  }
              }

					// Statuses 100 and 15 clear the cached settings, set the connection-failed
					// remark with IP and computer name as arguments, and store error code 14001.
					if (connectionStatus == 100 || connectionStatus == 15) {
						out.log(Level.INFO,"{0} -> IP MISMATCH ", sourceMethod);
						RDSUtil.getInstance().clearRDSSettingsFromCache(resourceId, customerId);
						remarks = "desktopcentral.webclient.tools.remotecontrol.connection_failed";
						remarksArgs = ipAddress + "@@@" + computerName;
						RDSUtil.getInstance().updateErrorCode(resourceId, 14001);
					}

					// With no remark chosen yet, the status map supplies one; a status missing
					// from the map leaves remarks null, so REMARKS is not rewritten.
					if (remarks == null) {
						HashMap remarkStatusMap = RDSUtil.getInstance().getRemarkStatusMap();
						remarks = (String) remarkStatusMap.get(connectionStatus);
						remarksArgs = null;
					}

					// Status 6 takes the current time as its remark argument.
					if (connectionStatus == 6) {
						remarksArgs = RDSUtil.getInstance().getCurrentTime();
					}
                // Second meeting-row write, carrying the settled status.
                rcProp.put("MEETING_STATUS", connectionStatus);

					if (remarks != null)
						rcProp.put("REMARKS", remarks);

					if (remarksArgs != null)
						rcProp.put("REMARKS_ARGS", remarksArgs);

					RDSUtil.getInstance().updateRCOngoingMeetings(rcProp);

					// Any result other than 1 stops the service again; ERROR_MESSAGE is filled
					// only for statuses 3, 4 and 12 with a remark, and a failed stop is only
					// logged.
					if (connectionStatus != 1) {

						if (remarks != null
								&& (connectionStatus == 3 || connectionStatus == 4 || connectionStatus == 12)) {
							validateServiceProps.put("ERROR_MESSAGE", I18NUtil.transformRemarks(remarks, remarksArgs));
						}

						out.log(Level.WARNING,"{0} --------- Stopping RDS Service ----------", sourceMethod);
						out.log(Level.WARNING,"ComputerName : {0}  ConnectionStatus : {1}",
								new Object[] { computerName, connectionStatus });

					if(!ServiceUtil.getInstance().stopRDSService(resourceId, domainName, ipAddress)){
                      out.log(Level.WARNING,"{0} -> Failed to stop the remote desktop sharing service on remote machine {1}",new Object[]{sourceMethod, computerName});
                    }
                  }
                }else{ 
                  // Reached when the machine did not answer or the desktop was already shared; a
                  // shared desktop reports service "true" with the sharing user's name, an
                  // unreachable one reports the machine-down message.
                  if(isAlreadyShared){
                          validateServiceProps.put("service", "true");
                          validateServiceProps.put("ERROR_MESSAGE", I18N.getMsg("dc.tools.rds.Desktop_already_shared", new Object[] {alreadySharedUser}));
          				  validateServiceProps.put("alreadySharedUser", alreadySharedUser);
				  }else{
				      validateServiceProps.put("ERROR_MESSAGE", I18N.getMsg("dc.tools.rds.Machine_is_down", new Object[] {}));	  		               
				  }						  
				}
                  
                  // For these statuses the event-log remark replaces the meeting remark and the
                  // computer name becomes its argument; 300 stores error code 14002 and 17, 19 and
                  // 23 store 14003.
                  if(connectionStatus == 17 || connectionStatus == 19 || connectionStatus == 23 || connectionStatus == 300 || connectionStatus == 100 || connectionStatus == 15){
                     remarks = RDSUtil.getInstance().getEventLogRemarks(connectionStatus);
                     if(connectionStatus == 300){
                   	  RDSUtil.getInstance().updateErrorCode(resourceId, 14002);
                   	 }else if(connectionStatus == 17||connectionStatus == 19||connectionStatus == 23){
                       RDSUtil.getInstance().updateErrorCode(resourceId, 14003);  
                     }                    
                     remarksArgs = computerName;
                   }

                  // Updates the event entry created at initiation, except for statuses 4 and 3.
                  if(connectionStatus != 4 && connectionStatus != 3) {
                    DCEventLogUtil.getInstance().addorUpdateEvent(eventLogID, 402, email, resMap, remarks, remarksArgs, false, customerId);
                  }
						if (connectionStatus == 4 || connectionStatus == 3) {
							remarks = RDSUtil.getInstance().getRDSViewerEventLogRemarks(connectionStatus);
					  	  	}
						
                  // Unless the status is 1 or 123, the chat cache and cached meeting rows are
                  // dropped; this also runs on the WAN and already-shared paths, where the status
                  // is still 0 or 2.
                  if(connectionStatus != 1 && connectionStatus != 123){
               	   RDSChatHandler.getInstance().deleteRDSChatCache(resourceId);
               	   ServiceUtil.getInstance().deleteRCMeetingsForResFromCache(resourceId.toString());
                  }
                  // Same condition as the shadow registration above: reports the shadow session
                  // status when one is cached and always clears the cached shadow details.
                  if(shadowUserName!=null && !shadowUserName.equalsIgnoreCase("Desktop") && osPlatform == 1){
                	  Integer isShadowUserSuccess = RDSShadowUserSesHandler.getInstance().getShadowUserSessionStatus(resourceId);
                	  if(isShadowUserSuccess!=null){
                		  validateServiceProps.put("shadowUserSessionStatus", isShadowUserSuccess.toString());
                		  validateServiceProps.put("shadowUserName", shadowUserName);  
                	  }                     
                	  out.log(Level.INFO,"{0} -> Clear ShadowUserDetails in Cache ",sourceMethod);
                	  RDSShadowUserSesHandler.getInstance().clearShadowUserDetailsInCache(resourceId);
                  } 
            	}
            
          } catch (UnknownHostException exp) {
          	exceptionMessage = "dc.tools.rds.Unknown_host_error";
            ipAddress = "";
            out.log(Level.WARNING,sourceMethod + " -> Unknown Host Exception while getting IP address ...", exp);
            String errorMessage = "dc.tools.rds.computer_doesnot_exist";
            validateServiceProps.put("ERROR_MESSAGE", I18N.getMsg(errorMessage));
          } catch (IOException exp) {
            out.log(Level.WARNING,sourceMethod + " -> IO Exception while getting ping status ..", exp);
            exceptionMessage = exp.getMessage();
            validateServiceProps.put("ERROR_MESSAGE", I18N.getMsg(exceptionMessage));
          } catch (SyMException exp) {
            out.log(Level.WARNING,sourceMethod + " -> SYMException while starting remote control service ...", exp);
            errorCode = exp.getErrorCode();
            String errorMessage = exp.getMessage();
            out.log(Level.INFO, "Error code got : {0}", errorCode);
            switch (errorCode) {
              case 1118:
                errorMessage = "[i18n]dc.common.AGENT_NOT_INSTALLED[/i18n]";
                RDSUtil.getInstance().updateErrorCode(resourceId, AGENT_ABSENT_ERROR);
                validateServiceProps.put("putAgent", "true");
                break;

              case 1122:
                errorMessage = "[i18n]dc.common.AGENT_VER_INCOMPATIBLE[/i18n]";
                RDSUtil.getInstance().updateErrorCode(resourceId, AGENT_VERSION_MISMATCH);
                break;

              case 70001:
                errorMessage = "[i18n]dc.common.AGENT_NOT_REACHABLE[/i18n]";
                RDSUtil.getInstance().updateErrorCode(resourceId, 70001);
                break;

              case 1119:
                errorMessage = "[i18n]dc.tools.rds.try_reintall_agent[/i18n]";
                validateServiceProps.put("putAgent", "true");
                break;

              case 5:
              case 1326:
                errorMessage = "[i18n]dc.tools.rds.Access_is_denied[/i18n]";
                RDSUtil.getInstance().updateErrorCode(resourceId, ACCESS_ERROR);
                break;

              case 1110:
                errorMessage = "[i18n]dc.tools.rds.Access_is_denied[/i18n]";
                RDSUtil.getInstance().updateErrorCode(resourceId, ACCESS_DENIED_ERROR);
                break;

              case 1117:
                errorMessage = "[i18n]dc.tools.rds.RPC_server_unavailable[/i18n]";
                RDSUtil.getInstance().updateErrorCode(resourceId, RPC_ERROR);
                break;

              case 1722:
                errorMessage = "[i18n]dc.tools.rds.RPC_server_unavailable[/i18n]";
                RDSUtil.getInstance().updateErrorCode(resourceId, RPC_SERVER_ERROR);
                break;

              case 9:
                errorMessage = "[i18n]dc.tools.rds.storage_control_block_addrs_invalid[/i18n]";
                RDSUtil.getInstance().updateErrorCode(resourceId, CONTROL_BLOCK_ERROR);
                break;

              case 53:
                errorMessage = "[i18n]dc.tools.rds.nw_path_not_found[/i18n]";
                RDSUtil.getInstance().updateErrorCode(resourceId, NW_PATH_ERROR);
                break;

              case 1203:
                errorMessage = "[i18n]dc.tools.rds.no_nw_provider_accepted[/i18n]";
                RDSUtil.getInstance().updateErrorCode(resourceId, NW_PROVIDER_ERROR);
                break;

              default:
                break;

            }

            // The chosen text, wrapped in [i18n] markers or not, is split by parseI18NString and
            // only its first part is translated for the console.
            exceptionMessage = errorMessage;
            String expMsg[] = I18NUtil.parseI18NString(exceptionMessage);
            validateServiceProps.put("ERROR_MESSAGE", I18N.getMsg(expMsg[0]));

          } catch (Exception exp) {
            out.log(Level.WARNING,sourceMethod + " -> Exception while starting remote control service ..", exp);
            exceptionMessage = exp.getMessage() != null ? exp.getMessage() : exp.toString();
            validateServiceProps.put("ERROR_MESSAGE", exceptionMessage);
          } finally { 
        	// Runs on every path, so the console always gets computerName, domainName (when
        	// non-null) and IP.
        	if(ipAddress == null){
                ipAddress = "";
            }
        	if(computerName != null) validateServiceProps.put("computerName", computerName);
        	if(domainName != null) validateServiceProps.put("domainName", domainName);
        	validateServiceProps.put("IP", ipAddress);  
  
        	try{
            // A non-empty exceptionMessage means failure: cached settings, chat and shadow details
            // are removed, and the meeting row is written with status 2 and the parsed remark. For
            // codes 70001 and 1122 the event uses the event-log remark with the computer name. A
            // new event is added here rather than updating eventLogID.
            if (exceptionMessage != null && !exceptionMessage.equals("")) { 
              RDSUtil.getInstance().clearRDSSettingsFromCache(resourceId, customerId);
              RDSChatHandler.getInstance().deleteRDSChatCache(resourceId);
              RDSShadowUserSesHandler.getInstance().clearShadowUserDetailsInCache(resourceId);
              rcProp.put("MEETING_STATUS", 2);
              String[] remark = I18NUtil.parseI18NString(exceptionMessage);
              String remarksArg = remark[1];
              rcProp.put("REMARKS", remark[0]);
              if (remarksArg != null) {
                  rcProp.put("REMARKS_ARGS", remarksArg);
              }             
              if(errorCode == 70001 || errorCode ==1122){
              	remark[0] = RDSUtil.getInstance().getEventLogRemarks(errorCode);
              	remark[1] = computerName;
              }
              DCEventLogUtil.getInstance().addEvent(402, email, resMap, remark[0], remark[1], false, customerId);
              RDSUtil.getInstance().updateRCOngoingMeetings(rcProp);
            } else if (exceptionMessage == null) {
              RDSUtil.getInstance().deleteErrorCode(resourceId);
              out.log(Level.INFO,"{0} -> EXCEPTION MESSAGE IS NULL !! ",sourceMethod);
            }
             out.log(Level.INFO," {0}-> Ends here for machine: {1}",new Object[]{sourceMethod, computerName});
        	   out.log(Level.FINE,"{0} validateServiceProps : {1}",new Object[]{sourceMethod, validateServiceProps});
             out.log(Level.INFO,"{0} #################### Ending Service Method ####################",sourceMethod);
          }catch(SyMException e){
        	   out.log(Level.WARNING,"{0} --> Exception while updating failure status in OngoingMeetings for given computerName : {1} , domainName : {2} {3}",new Object[]{sourceMethod, computerName, domainName, e});
          }catch(Exception e){
        	   out.log(Level.WARNING,"{0}--> Exception while clearing remote control resources..{2}",new Object[]{sourceMethod,e});
          }
        }      
		return validateServiceProps;
    }
    
    /**
     * Settles one cached connection reading without polling. Reads resourceID, customerID,
     * ipAddress, eventTimeOut, rcProp, validateServiceProps, ignoreRdp, userID, eventLogID and
     * shadowUserName from connProps, writes into the rcProp and validateServiceProps objects
     * passed in, records the meeting row and event, stores validateServiceProps in the
     * RC_CONNECTION_PROPS cache under the resource ID, and finally sends the outcome to the
     * summary server.
     */
    public  void updateConnectionStatus(Properties connProps) {
String sourceMethod = "RDSConnectionHandler::updateConnectionStatus"; final int RPC_ERROR = 3001; final int ACCESS_DENIED_ERROR = 3002; final int AGENT_ABSENT_ERROR = 3004; final int AGENT_VERSION_MISMATCH = 3003; final int NW_PATH_ERROR = 3005, RPC_SERVER_ERROR = 3006, CONTROL_BLOCK_ERROR = 3007, ACCESS_ERROR = 3008, NW_PROVIDER_ERROR = 3009;

String remarksArgs = null;
		int connectionStatus = 0;
		// These reads and unboxings happen before the try, so a missing or wrongly typed entry
		// throws to the caller with no cleanup, cache publish or summary update.
		long resourceId = (Long) connProps.get("resourceID");
		long customerId = (Long) connProps.get("customerID");
		String ipAddress = (String) connProps.get("ipAddress");
		String eventTimeOut = (String) connProps.get("eventTimeOut");		
		HashMap settingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
		
        int promptUser = (Integer)settingsHash.get("IS_PROMPT_ENABLED");
        String exceptionMessage = "";
		int errorCode=0;
	   Integer osPlatform = 0;   
		String computerName = "";
		String domainName = "";
		String uniqueValue = "";
		String userName="";
		// SAS mode skips chat cleanup, stores 14012 instead of 14001 for status 100/15, and adds a
		// KB_URL to the result.
		boolean isSAS = CustomerInfoUtil.isSAS();
		String remarks = null;
		String remarksArg = "";
		HashMap resMap=null;
		String errorMessage="";
		String meetingKey = null;

		Properties rcProp = (Properties) connProps.get("rcProp");
		Properties validateServiceProps = (Properties) connProps
				.get("validateServiceProps");
		int ignore_rdp = (Integer) connProps.get("ignoreRdp");

		try {
			resMap = RDSUtil.getInstance().getResourceMap(resourceId);	
			osPlatform = (Integer) resMap.get("osPlatform");
			computerName = (String) resMap.get("computerName");
			domainName = (String) resMap.get("domainName");
			uniqueValue = (String) resMap.get("uniqueValue");
			Integer connStatFromCache = ServiceUtil.getInstance()
					.getMeetingStatusForResFromCache(resourceId);
			out.log(Level.INFO,"Connection status from cache: {0}", connStatFromCache);
			if (connStatFromCache != null) {
				connectionStatus = connStatFromCache;
			} else {
				out.log(Level.INFO,"{0} ->  Meeting DO is empty while getting connection status from cache {1}", 
						new Object[]{sourceMethod, connectionStatus});
			}

			out.log(Level.INFO,"{0} -> Receiving Connection Status : {1}",
					new Object[] { sourceMethod, connectionStatus });

			// Status 1 behaves as in the polling loop. Status 8 sets rdpError and falls through to
			// default, which turns 8 and any unlisted status into 100. The listed statuses from 12
			// to 123 are kept as read. With eventTimeOut "true", 30 and 31 become 34 and 33
			// becomes 100; 300 is counted.
			switch (connectionStatus) {
			case 1:
				meetingKey = RDSUtil.getInstance().getEncodedMeetingKey(resourceId);
				if (meetingKey != null) {
					validateServiceProps.put("service", "true");
					remarks = null;
					remarksArgs = null;
				} else {
					remarks = "desktopcentral.webclient.tools.remotecontrol.connection_not_established";
					remarksArgs = null;
					connectionStatus = 2;
				}
				break;

			case 8:
				validateServiceProps.put("rdpError", "true");
			default:
				connectionStatus = 100;
			case 12:
			case 3:
			case 15:
			case 17:
			case 19:
			case 23:
			case 32:
            case 16:
            case 123:
				break;
			case 30:
			case 31:
				if(eventTimeOut!=null && eventTimeOut.equals("true")){
					connectionStatus = 34;
				}
				break;
			case 33:
			if(eventTimeOut!=null && eventTimeOut.equals("true")){
				connectionStatus = 100;
			}
			break;
			case 300:
				RDSUtil.incrementMETrackParamValues("Linux_GUI_Error");
				break;
			}

			// With prompting on, any status other than 1, 123 or 3 becomes 4, except 30, 31, 32
			// and 33 while the event has not timed out. Example: prompting on, reading 8 becomes
			// 100 in the switch and then 4 here; reading 31 with eventTimeOut "true" becomes 34
			// and then 4.
			if (promptUser == 1 && connectionStatus != 1 && connectionStatus != 123 && connectionStatus != 3) {
					if((eventTimeOut!=null && eventTimeOut.equals("true")) || (connectionStatus!=33 && connectionStatus!=30 && connectionStatus!=31 && connectionStatus!=32)){
				connectionStatus = 4;
			}
			}

			// As in the polling loop, but the connection-failed message also goes to
			// ERROR_MESSAGE, and the stored code depends on SAS mode.
			if (connectionStatus == 100 || connectionStatus == 15) {
				out.log(Level.INFO,"{0} -> IP MISMATCH ", sourceMethod);
				 RDSUtil.getInstance().clearRDSSettingsFromCache(resourceId, customerId);
				remarks = "desktopcentral.webclient.tools.remotecontrol.connection_failed";
				validateServiceProps.put("ERROR_MESSAGE", I18N.getMsg(remarks));
				remarksArgs = ipAddress + "@@@" + computerName;
				RDSUtil.getInstance().updateErrorCode(resourceId, (isSAS?14012:14001));
			}
			// 34 survives to here only with prompting off, since the prompt rule above turns it
			// into 4; 32 survives when prompting is off or the event has not timed out. Both clear
			// cached settings, show the status map's message and store 14012.
			if (connectionStatus == 34 || connectionStatus == 32 ) {
				out.log(Level.INFO,"{0}{1}{2}",
						new Object[] { sourceMethod, connectionStatus, resourceId });
				RDSUtil.getInstance().clearRDSSettingsFromCache(resourceId, customerId);
				validateServiceProps.put("ERROR_MESSAGE", I18N.getMsg((String) RDSUtil.getInstance()
						.getRemarkStatusMap().get(connectionStatus)));
				RDSUtil.getInstance().updateErrorCode(resourceId, 14012);
			}
			if (remarks == null) {
				HashMap remarkStatusMap = RDSUtil.getInstance()
						.getRemarkStatusMap();
				remarks = (String) remarkStatusMap.get(connectionStatus);
				remarksArgs = null;
			}

			if (connectionStatus == 6) {
				remarksArgs = RDSUtil.getInstance().getCurrentTime();
			}
			
			rcProp.put("MEETING_STATUS", connectionStatus);

			if (remarks != null)
				rcProp.put("REMARKS", remarks);

			if (remarksArgs != null)
				rcProp.put("REMARKS_ARGS", remarksArgs);

			RDSUtil.getInstance().updateRCOngoingMeetings(rcProp);
			// The name looked up here belongs to connProps' userID and is what the already-shared
			// message below reports.
			long userId = (Long) connProps.get("userID"); 
			String alreadySharedUser = RDSUtil.getInstance().getUserName(userId);
			boolean isAlreadyShared = ServiceUtil
					.getInstance().checkRDSStatus(domainName, computerName,
							ipAddress, userId, customerId, uniqueValue, osPlatform);

			// For 1, 30, 31, 33 and 123 the service is left running and the else branch writes
			// ERROR_MESSAGE from checkRDSStatus: the already-shared message when it reports true,
			// the machine-down message otherwise. Every other status stops the service.
			if (connectionStatus != 1 && connectionStatus != 30
					&& connectionStatus != 31 && connectionStatus != 33 && connectionStatus != 123) {
				if (remarks != null
						&& (connectionStatus == 3 || connectionStatus == 4  || connectionStatus == 12)) {
					validateServiceProps.put("ERROR_MESSAGE",
							I18NUtil.transformRemarks(remarks, remarksArgs));
				}

				out.log(Level.WARNING,"{0} --------- Stopping RDS Service ----------",
						sourceMethod);
				out.log(Level.WARNING,	"ComputerName : {0} ConnectionStatus : {1}", new Object[] {
								computerName, connectionStatus });

				if(!ServiceUtil.getInstance().stopRDSService(resourceId, domainName, ipAddress)){
					out.log(Level.WARNING,"{0} -> Failed to stop the remote desktop sharing service on remote machine {1}",new Object[]{sourceMethod, computerName});
				}
			}else{
				if(isAlreadyShared){
					validateServiceProps.put("service", "true");
					validateServiceProps.put("ERROR_MESSAGE", I18N.getMsg("dc.tools.rds.Desktop_already_shared", new Object[] {alreadySharedUser}));	
					validateServiceProps.put("alreadySharedUser", alreadySharedUser);
			}else{
				validateServiceProps.put("ERROR_MESSAGE", I18N.getMsg("dc.tools.rds.Machine_is_down", new Object[] {}));	
			}				
				}
			// Unlike validateRdsService, statuses 4 and 3 are included here, so they also get the
			// event-log remark with the computer name.
			if (connectionStatus == 17 || connectionStatus == 19
					|| connectionStatus == 23
					|| connectionStatus == 300
					|| connectionStatus == 4 || connectionStatus == 3 || connectionStatus == 100 || connectionStatus == 15) {
				remarks = RDSUtil.getInstance().getEventLogRemarks(
						connectionStatus);
				if (connectionStatus == 300) {
					RDSUtil.getInstance().updateErrorCode(resourceId,
							14002);
				}
				else if(connectionStatus == 17||connectionStatus == 19|| connectionStatus ==23){
					RDSUtil.getInstance().updateErrorCode(resourceId,
							14003);
				}
				remarksArgs = computerName;
			}
			userName = RDSUtil.getInstance().getUserName(userId);
			Long eventLogID = (Long) connProps.get("eventLogID");
			// Updates the event entry whose ID the caller passed in, recording the user's display
			// name where validateRdsService passes the login name.
			DCEventLogUtil.getInstance().addorUpdateEvent(eventLogID, 402, userName, resMap, remarks, remarksArgs, false, customerId);
				   // Chat and cached meeting rows are kept in SAS mode and for statuses 1 and 123.
				   if (!isSAS && (connectionStatus != 1 && connectionStatus != 123)) {
						RDSChatHandler.getInstance().deleteRDSChatCache(
								resourceId);
						ServiceUtil.getInstance().deleteRCMeetingsForResFromCache(
										String.valueOf(resourceId));
					}
					String shadowUserName = (String) connProps
							.get("shadowUserName");
					if (shadowUserName != null
							&& !shadowUserName.equalsIgnoreCase("Desktop")
							&& osPlatform == 1) {
						Integer isShadowUserSuccess = RDSShadowUserSesHandler
								.getInstance().getShadowUserSessionStatus(resourceId);
						if (isShadowUserSuccess != null) {
							validateServiceProps.put("shadowUserSessionStatus",
									isShadowUserSuccess.toString());
							validateServiceProps.put("shadowUserName",
									shadowUserName);
						}
						out.log(Level.INFO,"{0} -> Clear ShadowUserDetails in Cache ",
								sourceMethod);
						RDSShadowUserSesHandler.getInstance()
								.clearShadowUserDetailsInCache(resourceId);
					}
		} catch (com.me.devicemanagement.framework.server.exception.SyMException exp) {
			out.log(Level.WARNING,"{0} -> SYMException while starting remote control service ...{1}",
					new Object[] { sourceMethod, exp });
			errorCode = exp.getErrorCode();
			errorMessage = exp.getMessage();
			out.log(Level.INFO, "Error code got : {0}", errorCode);
			switch (errorCode) {
			case 1118:
				errorMessage = "[i18n]dc.common.AGENT_NOT_INSTALLED[/i18n]";
				RDSUtil.getInstance().updateErrorCode(resourceId,
						AGENT_ABSENT_ERROR);
				validateServiceProps.put("putAgent", "true");
				break;

			case 1122:
				errorMessage = "[i18n]dc.common.AGENT_VER_INCOMPATIBLE[/i18n]";
				RDSUtil.getInstance().updateErrorCode(resourceId,
						AGENT_VERSION_MISMATCH);
				break;

			case 70001:
				errorMessage = "[i18n]dc.common.AGENT_NOT_REACHABLE[/i18n]";
				RDSUtil.getInstance().updateErrorCode(resourceId,
						70001);
				break;

			case 1119:
				errorMessage = "[i18n]dc.tools.rds.try_reintall_agent[/i18n]";
				validateServiceProps.put("putAgent", "true");
				break;

			case 5:
			case 1326:
				errorMessage = "[i18n]dc.tools.rds.Access_is_denied[/i18n]";
				RDSUtil.getInstance().updateErrorCode(resourceId, ACCESS_ERROR);
				break;

			case 1110:
				errorMessage = "[i18n]dc.tools.rds.Access_is_denied[/i18n]";
				RDSUtil.getInstance().updateErrorCode(resourceId,
						ACCESS_DENIED_ERROR);
				break;

			case 1117:
				errorMessage = "[i18n]dc.tools.rds.RPC_server_unavailable[/i18n]";
				RDSUtil.getInstance().updateErrorCode(resourceId, RPC_ERROR);
				break;

			case 1722:
				errorMessage = "[i18n]dc.tools.rds.RPC_server_unavailable[/i18n]";
				RDSUtil.getInstance().updateErrorCode(resourceId, RPC_SERVER_ERROR);
				break;

			case 9:
				errorMessage = "[i18n]dc.tools.rds.storage_control_block_addrs_invalid[/i18n]";
				RDSUtil.getInstance().updateErrorCode(resourceId, CONTROL_BLOCK_ERROR);
				break;

			case 53:
				errorMessage = "[i18n]dc.tools.rds.nw_path_not_found[/i18n]";
				RDSUtil.getInstance().updateErrorCode(resourceId, NW_PATH_ERROR);
				break;

			case 1203:
				errorMessage = "[i18n]dc.tools.rds.no_nw_provider_accepted[/i18n]";
				RDSUtil.getInstance().updateErrorCode(resourceId, NW_PROVIDER_ERROR);
				break;

			default:
				break;

			}

			exceptionMessage = errorMessage;
			String expMsg[] = I18NUtil.parseI18NString(exceptionMessage);
			try {
				validateServiceProps.put("ERROR_MESSAGE",I18N.getMsg(expMsg[0]));
			} catch (Exception e) {
				out.log(Level.WARNING,sourceMethod	+ " -> Exception while updating error status ..",exp);
			}
		} catch (Exception exp) {
			out.log(Level.WARNING,sourceMethod	+ " -> Exception while starting remote control service ..",exp);
			exceptionMessage = exp.getMessage() != null ? exp.getMessage() : exp.toString();
			validateServiceProps.put("ERROR_MESSAGE", exceptionMessage);
		} finally {
			
			if (ipAddress == null) {
				ipAddress = "";
			}
			if (computerName != null) {
				validateServiceProps.put("computerName", computerName);
			}
			if (domainName != null) {
				validateServiceProps.put("domainName", domainName);
			}
			validateServiceProps.put("IP", ipAddress);

			try {
				// Failure handling mirrors validateRdsService, but it also sets connectionStatus,
				// remarks and remarksArgs to the failure values so the summary update after the
				// finally block reports them.
				if (exceptionMessage != null && !exceptionMessage.equals("")) {
					if(!isSAS){
						RDSChatHandler.getInstance().deleteRDSChatCache(resourceId);
					}
					RDSUtil.getInstance().clearRDSSettingsFromCache(resourceId, customerId);
					RDSShadowUserSesHandler.getInstance().clearShadowUserDetailsInCache(resourceId);
					connectionStatus = 2;
					rcProp.put("MEETING_STATUS", connectionStatus);
					String[] remark = I18NUtil.parseI18NString(exceptionMessage);
					remarksArg = remark[1];
					remarksArgs = remarksArg;
					remarks = remark[0];
					rcProp.put("REMARKS", remarks);
					if (remarksArg != null) {
						rcProp.put("REMARKS_ARGS", remarksArg);
					}			
					if(errorCode == 70001 || errorCode ==1122){
						remark[0] = RDSUtil.getInstance().getEventLogRemarks(errorCode);
						remark[1] = computerName;
					}
					DCEventLogUtil.getInstance().addEvent(402, userName, resMap, remark[0], remark[1], false,
							customerId);
					RDSUtil.getInstance().updateRCOngoingMeetings(rcProp);
				} else if (exceptionMessage == null) {
					RDSUtil.getInstance().deleteErrorCode(resourceId);
					out.log(Level.INFO,"{0}-> EXCEPTION MESSAGE IS NULL !! ",sourceMethod);
				}
				// In SAS mode a non-empty KB URL for the resource's RDS status is added after URL
				// replacement and track-code appending.
				if(CustomerInfoUtil.isSAS()){
					Map<String, String> rdsStatusMap = 	RDSUtil.getInstance().getRdsStatusForResourceId(resourceId);
					String kbURL = rdsStatusMap.get("kbURL");
	                if(kbURL != null && !kbURL.equals("")){
	                	validateServiceProps.put("KB_URL",UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbURL));
	                }
				}
				out.log(Level.INFO, "{0} -> Ends here for machine: {1}", new Object[]{sourceMethod, computerName});
				out.log(Level.FINE,"{0} validateServiceProps : {1}",new Object[]{sourceMethod, validateServiceProps});
				
				// The read-modify-write of the shared map is done while holding the class lock, so
				// two updates in this JVM cannot drop each other's entries; each call replaces
				// only its own resource's entry.
				synchronized (RDSConnectionHandler.class) {
				HashMap connectionMap = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache(rcConnectionProps, 2);
				if(connectionMap == null){
					connectionMap = new HashMap();					
				}	
				connectionMap.put(resourceId,validateServiceProps);
				ApiFactoryProvider.getCacheAccessAPI().putCache(rcConnectionProps,connectionMap, 2);
				}
				out.log(Level.INFO,"{0} #################### Ending Service Method ####################", sourceMethod);
				
			} catch (com.me.devicemanagement.framework.server.exception.SyMException e) {
				out.log(Level.WARNING,"{0} --> Exception while updating failure status in OngoingMeetings for given computerName : {1} {2} {3}",
						new Object[] { sourceMethod, computerName, domainName, e });
			} catch (Exception e) {
				out.log(Level.WARNING,"{0} --> Exception while clearing remote control resources..{1}",
						new Object[] { sourceMethod, e });
			}
		}		
		// This runs after the finally block whatever the outcome.
		Long userId = ((Long) connProps.get("userID"));
		// meetingKey is set only when the reading was status 1; after the failure path
		// connectionStatus is 2 and the remarks are the parsed exception remark.
		RDSHandler.getInstance().updateRdsInitiatedDataToSummaryServer(resourceId, customerId, computerName, domainName, ipAddress, ignore_rdp, userId, connectionStatus, remarks, remarksArgs, meetingKey);
     
	}
    
    /**
     * Builds the properties the viewer needs to join: meeting key, ports, SSL/TCP flags, client ID
     * and ticket, view settings, locale and file-transfer settings. When a client ID is generated,
     * an RDSSession must already be registered under the resource's original meeting key, and with
     * RTC enabled it is needed again for the TURN status. Exceptions are rethrown unchanged.
     */
    public Properties getRdsConnection(String resourceIdStr, String protocol,String emailId, String clientIp,String isAlreadyConnectTech, Long accountId,Long loginId) throws Exception {
      String sourceMethod = "RDSConnectionHandler::getRdsConnection";
      long resourceId = 0;
      Long customerId = 0L;
      String computerName = "";
      String ipAddress = "";
      Integer osPlatform = 0;
      try {
        if (resourceIdStr != null) {
          resourceId = Long.parseLong(resourceIdStr);
          HashMap resMap = RDSUtil.getInstance().getResourceMap(resourceId);
          computerName = (String)resMap.get("computerName");
          ipAddress = (String)resMap.get("ipAddress");
          customerId = (Long)resMap.get("customerId");
          osPlatform = (Integer)resMap.get("osPlatform");
        } 

        // The login ID serves as the technician ID for the call-access role check and the
        // multi-monitor message setting.
        Long technicianID = loginId;
        boolean isUserHasCallAccess = DCCoreUserHandler.isUserInRole(technicianID,"ToolsCall_Epr");
        Properties connectionProps = new Properties();
        connectionProps.put("resourceID", resourceId);
        connectionProps.put("isRdsGatewayStarted",SyMUtil.getSyMParameter("IS_GATEWAY_STARTED"));
		connectionProps.put("isUserHasCallAccess",String.valueOf(isUserHasCallAccess));
		connectionProps.put("isFTDisabled", String.valueOf(RDSUtil.getInstance().isFileTransferDisabled()));

        String viewerType = "html5Viewer";
        HashMap settingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
        HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
        if (accountId != null) {
        	  HashMap techSettingsHash = RDSUtil.getInstance().getRCTechSettingHash(customerId, accountId);
          if(!techSettingsHash.isEmpty()){
        		  viewerType = (String) techSettingsHash.get("VIEWER_TYPE");
      }
        }
        
        // Platforms 2 and 3 never get the activeX viewer; that choice is replaced by the HTML5
        // viewer.
        if((osPlatform==3 || osPlatform==2) && viewerType.equalsIgnoreCase("activeX")){
        	viewerType = "html5Viewer";
        }
        
        String viewOnlyMode = (((Integer)settingsHash.get("IS_VIEW_ONLY_MODE")).toString());
        String showQuickLaunch = (((Integer)settingsHash.get("SHOW_QUICK_LAUNCH")).toString());
        String isHideCursor = (((Integer)settingsHash.get("IS_MOUSE_POINTER")).toString());
        String isDefaultBlankScreen = (((Integer)settingsHash.get("IS_SHOW_BLANK_SCREEN")).toString());
        String isDefaultBlockInput = (((Integer)settingsHash.get("IS_LOCK_KEYBOARD_MOUSE")).toString());    
        // Port choice: the SSL gateway port by default; USE_SSL 0 switches to the non-SSL port and
        // its status; IS_TCP_ENABLED 1 then forces useSSL "true" and the TCP SSL port but keeps
        // the status already chosen. Example: USE_SSL 0 with TCP 1 gives useSSL "true",
        // TCP_SSL_PORT and the non-secure gateway status.
        String serverPort = ((Integer)connDetailsHash.get("GATEWAY_SSL_PORT")).toString();
        int gatewayPortStatusCode = RDSUtil.getInstance().getGatewaySecurePortStatus(); 
        Integer useSSLInt = (Integer)connDetailsHash.get("USE_SSL");
        Integer useTCPConnection = (Integer)connDetailsHash.get("IS_TCP_ENABLED");
				String useSSL = "true";
				String useTCP = "false";
        String webserverPort = String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort());
        // HTTPS requests (matched in any letter case) get the SSL web port, all others the HTTP
        // port.
        if(protocol!=null && protocol.equalsIgnoreCase("https")){
        	webserverPort = String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getSSLPort());
        }
        if(useSSLInt == 0){
          useSSL = "false";   
          serverPort = ((Integer)connDetailsHash.get("GATEWAY_NONSSL_PORT")).toString();
          gatewayPortStatusCode = RDSUtil.getInstance().getGatewayNonSecurePortStatus(); 
        }          
				if (useTCPConnection == 1) {
					useSSL = "true";
					useTCP = "true";
					serverPort = ((Integer) connDetailsHash.get("TCP_SSL_PORT"))
						.toString();
				}
        String gatewayStatusStr = RDSUtil.getInstance().getGatewayPortStatusString(gatewayPortStatusCode);
        // The local host name is resolved to an address, so serverName carries an IP rather than a
        // name.
        String serverName = InetAddress.getLocalHost().getHostName();
        serverName  = getIP(serverName);  
        
        if(emailId == null){
          emailId = "NA";
        }       
        
        String encodedMeetingKey = RDSUtil.getInstance().getEncodedMeetingKey(resourceId);
     	// When the key is not there yet, it is polled up to 25 more times at 500 ms, so the wait
     	// is at most about 12.5 seconds.
     	if(encodedMeetingKey == null){
     		for(int i=0; i<=24; i++){
     			Thread.sleep(500);
     			encodedMeetingKey = RDSUtil.getInstance().getEncodedMeetingKey(resourceId);
     			if(encodedMeetingKey != null){
         			out.log(Level.INFO, "{0} Inside loop : Now getMeetingKey is not null {1}", new Object[]{sourceMethod, encodedMeetingKey});	
         			break;
     		}
     		}
             } 
     	
     	// A found key refreshes the cached meeting entry with the current time.
     	if(encodedMeetingKey != null){
     		Long currentTime = System.currentTimeMillis();
     		ServiceUtil.getInstance().updateMeetingDOInCache(resourceId, currentTime, null);
     	}
	     	// The generated client ID is registered on the gateway session as a viewer ID, so it
	     	// must parse as a Long. Outside SAS mode a ticket is made for it, for RDS_VIEWER on
	     	// platform 1 and RDS_NEW_VIEWER otherwise.
	     	String clientId = KeyGenerator.generateClientId(1);
	     	if(clientId != null){
				  connectionProps.put("clientId", clientId);
				  String meetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resourceId);
				  RDSSession rdsSession = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
				  rdsSession.addGeneratedViewerId(Long.valueOf(clientId));
				  if(!CustomerInfoUtil.isSAS()){
				  String appName = "RDS_VIEWER";
				  if(osPlatform == 1){
					    appName = "RDS_VIEWER";
	     		}else{
					  appName = "RDS_NEW_VIEWER";
	     		}
					String ticket = DCApiFactoryProvider.getDCRemoteAccessAPI().generateTicket(appName,"clientId", clientId);	     			
	     		  connectionProps.put("ticket", ticket);
				  }
	     	}
	     	
	     	String gatewaySecurePort = ((Integer)connDetailsHash.get("GATEWAY_SSL_PORT")).toString();
	    	String gatewayNonSecurePort = ((Integer)connDetailsHash.get("GATEWAY_NONSSL_PORT")).toString();
	     	String wsSecurePort = ((Integer)connDetailsHash.get("WS_SSL_PORT")).toString();
	     	String wsNonSecurePort = ((Integer)connDetailsHash.get("WS_NONSSL_PORT")).toString();
        String serverLogLevel = SyMUtil.getCurrentLogLevel();
     	
     	 // A found key marks the connection as ready and wakes the is-alive thread; a missing key
     	 // returns an empty key, connStatus "false" and an error message.
     	 if(encodedMeetingKey != null){
     		connectionProps.put("meetingKey", encodedMeetingKey);
     		connectionProps.put("connStatus", "true");
     		connectionProps.put("connErrMessg", "");
     		RDSTerminationHandler.notifyIsAliveThread();
     	 }else {
     		 out.log(Level.WARNING,"{0} --> Meeting key is null !!",sourceMethod); 
     		 connectionProps.put("meetingKey", "");
     		 connectionProps.put("connStatus", "false");
     		 connectionProps.put("connErrMessg", "Connection could not be established !!");
     	 }
     	 
        String connectionID = RDSUtil.getInstance().getRDSConnectionIdFromCache(resourceId);
     	 connectionProps.put("connectionID", connectionID);
     	 boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
     	 if (isMSP) {           
     		 connectionProps.put("isMSP", "true");
         } else {
     		 connectionProps.put("isMSP", "false");
      	 }
     	 
     	connectionProps.put("viewerType", viewerType);
        connectionProps.put("computerName", computerName);
		connectionProps.put("ipAddress", ipAddress);
		connectionProps.put("serverName", serverName);
		connectionProps.put("webserverport", webserverPort);
		connectionProps.put("serverPort", serverPort);
		connectionProps.put("serverPortStatus", gatewayStatusStr);
		connectionProps.put("ftpPort", 8031);
		connectionProps.put("useSSL", useSSL);  
		connectionProps.put("useTCP", useTCP);                 
		connectionProps.put("email", emailId);
		connectionProps.put("viewerRole", "Viewer");
		connectionProps.put("viewOnlyMode", viewOnlyMode);
		connectionProps.put("showQuickLaunch", showQuickLaunch);
		connectionProps.put("isHideCursor", isHideCursor);
		connectionProps.put("isDefaultBlankScreen", isDefaultBlankScreen);
		connectionProps.put("isDefaultBlockInput", isDefaultBlockInput);
 		new ComputerDetails(resourceId);
         String osName=getOSNameForResourceID(resourceId);
         // Platform 3 always reports "Linux"; others report the Computer table's OS name or its
         // "Windows" fallback.
         if(osPlatform == 3){
        	 connectionProps.put("osName", "Linux");	 
 		}else{
 	         connectionProps.put("osName", osName);
 		}
 		connectionProps.put("osPlatform", osPlatform.toString());
 	    final Locale dc_Locale    = I18NUtil.getUserLocaleFromSession(); 
 		// Locale keys are added only when the session has a locale; the country code is
 		// upper-cased.
 		if(dc_Locale != null){
 	  		connectionProps.put("dc_locale_lang",dc_Locale.getLanguage());
 	  		connectionProps.put("dc_locale_country", (dc_Locale.getCountry().toUpperCase())) ;
		}	
 		String showMultiMonitorMsg = ToolsCommonUtil.getInstance().getToolsTechParamValue(technicianID, "SHOW_MM_MESSAGE") ;
 		// The multi-monitor message shows by default when the technician has no stored value.
 		if(showMultiMonitorMsg == null) {
 			showMultiMonitorMsg = "true";
 		}
 		connectionProps.put("showMultiMonitorMsg", showMultiMonitorMsg);

		// Adds the customer's file-transfer settings; on failure the keys are only partly present
		// or absent and the failure is only logged.
		getFileTransferSettings(connectionProps, customerId);
     	 out.log(Level.INFO, "{0} --> Connection props..,{1}",new Object[]{sourceMethod, connectionProps});
     	 
     	 if(isAlreadyConnectTech != null) {
     		connectionProps.put("isAlreadyConnectTech",isAlreadyConnectTech);
     	 }
         String viewerSecurePort;
    	 int viewerSecurePortStatus;
    	 String viewerNonSecurePort;
    	 int viewerNonSecurePortStatus;
    	 
    	 // The viewer's WebSocket ports come from the MyComputer gateway ports when it is enabled
    	 // and from the gateway ports otherwise, each with its own status string.
    	 if(RDSUtil.getInstance().isMyComputerGatewayEnabled()){
    		 viewerSecurePort = wsSecurePort;
        	 viewerSecurePortStatus = RDSUtil.getInstance().getSecureWSPortStatus();
        	 viewerNonSecurePort = wsNonSecurePort;
        	 viewerNonSecurePortStatus = RDSUtil.getInstance().getNonSecureWSPortStatus();
 	    	 connectionProps.put("useMyComputerGateway", "true");
    	 }else{
    		 viewerSecurePort = gatewaySecurePort;
        	 viewerSecurePortStatus = RDSUtil.getInstance().getGatewaySecurePortStatus();
        	 viewerNonSecurePort = gatewayNonSecurePort;
        	 viewerNonSecurePortStatus = RDSUtil.getInstance().getGatewayNonSecurePortStatus();
    		 connectionProps.put("useMyComputerGateway", "false");
    	 }
    	 // With RTC enabled the relay address set during validation is passed on when known, and
    	 // the TURN port status is stored on the gateway session as well as returned.
    	 if(RDSUtil.getInstance().isRtcEnabled()){
    		 connectionProps.put("isRtcEnabled", "true");    		 
    		 String relayIp = RTCTurnServerManager.getInstance().getRelayIpAddress();
    		 if(relayIp != null){
    			 connectionProps.put("relayIp", relayIp);
    		 }
    		 int turnPortStatus = RTCTurnServerManager.getInstance().getTurnPortStatus();
    		 String originalMeetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resourceId);
    		 RDSSession rdsSession = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, originalMeetingKey);
    		 rdsSession.setTurnPortStatus(turnPortStatus);
    		 connectionProps.put("turnPortStatus", String.valueOf(turnPortStatus));
    	 }else{
    		 connectionProps.put("isRtcEnabled", "false");
    	 }
    	 
    	 connectionProps.put("wsSecurePort", viewerSecurePort);
    	connectionProps.put("wsSecurePortStatus", RDSUtil.getInstance().getGatewayPortStatusString(viewerSecurePortStatus));
    	 connectionProps.put("wsNonSecurePort", viewerNonSecurePort);
    	connectionProps.put("wsNonSecurePortStatus", RDSUtil.getInstance().getGatewayPortStatusString(viewerNonSecurePortStatus));
    	 connectionProps.put("clientIp", clientIp);
		connectionProps.put("serverLogLevel", serverLogLevel);
     	 out.log(Level.INFO,"{0} ################### Create RDS Connection Ends #################",sourceMethod);
         return connectionProps;
      } catch (Exception exp) {
            throw exp;
      }
    }
    
    /**
     * Reports whether the resource is already shared and by whom, reading customerId, resourceId,
     * userName, userId and techSessionId from the map. The share check is given "--" as the IP,
     * and isAlreadyShared is "true" only when the check succeeds and a name is found for the
     * current session user. Outside SAS mode chat properties are merged and the chat start handler
     * runs.
     */
    public Properties getIsConnAlreadySharedStatus(Map<String, Object> sharedStatusMap) throws Exception {
      String sourceMethod = "RDSConnectionHandler::getIsConnAlreadySharedStatus";
      try {
        Properties connectionProps = new Properties();
        long resourceId = 0;
        String computerName = "";
        String domainName = "";
        String uniqueValue = "";
        String ipAddress = "--";
        Integer osPlatform = 0;
        String userName = null;
        Long customerId = (Long) sharedStatusMap.get("customerId");
        String resourceIdStr = (String) sharedStatusMap.get("resourceId");
        userName = (String) sharedStatusMap.get("userName");
        Long userId = (Long) sharedStatusMap.get("userId");
        String techSessionId = (String)sharedStatusMap.get("techSessionId");             

        if (resourceIdStr != null) {
          resourceId = Long.parseLong(resourceIdStr);
          HashMap resMap = RDSUtil.getInstance().getResourceMap(resourceId);
          computerName = (String) resMap.get("computerName");
          domainName = (String) resMap.get("domainName");
          uniqueValue = (String) resMap.get("uniqueValue");                    
          osPlatform = (Integer) resMap.get("osPlatform");
        }       
        
        out.log(Level.FINE, "{0} ->  IP :{1}", new Object[]{sourceMethod, ipAddress});
        out.log(Level.FINE, "{0} ->  userName : {1}  , computer/ip : {2}  /  domain : {3}  customerId : {4} ", new Object[]{sourceMethod, userName, computerName, ipAddress, domainName, customerId});

        boolean isAlreadyShared = ServiceUtil.getInstance().checkRDSStatus(domainName, computerName, ipAddress, userId, customerId, uniqueValue, osPlatform);

        out.log(Level.FINE, "{0} -> isAlreadyShared : {1}", new Object[]{sourceMethod, isAlreadyShared});
        Long alreadySharedUserID = DCApiFactoryProvider.getDCRemoteAccessAPI().getCurrentRDSessionUserID(resourceId);
        String alreadySharedUser = RDSUtil.getInstance().getUserName(alreadySharedUserID);
        connectionProps.put("currentUser", userName);
        out.log(Level.FINE, "{0} -> already shared userID - {1}  and Name - {3}",
        new Object[]{sourceMethod, alreadySharedUserID, alreadySharedUser});

        if (isAlreadyShared && alreadySharedUser != null) {
          connectionProps.put("isAlreadyShared", "true");
          connectionProps.put("isAlreadyConnectTech", "true");
          connectionProps.put("alreadySharedUser", alreadySharedUser);
        } else {
          connectionProps.put("isAlreadyShared", "false");
          connectionProps.put("alreadySharedUser", "NA");
        }  
        if(!CustomerInfoUtil.isSAS()){
        	connectionProps = RDSChatHandler.getInstance().setRDSPropsForRDSChat(connectionProps,userId,techSessionId); 
        	RDSChatHandler.getInstance().chatStartUpHandler(resourceId, techSessionId);
        }
        out.log(Level.INFO, "{0} -> is Already Shared - {1}", new Object[]{sourceMethod, isAlreadyShared});
        out.log(Level.INFO, "-> ConnectionProps - {0}", connectionProps);
        out.log(Level.FINEST, "{0}-> Method ends  here..", sourceMethod);
        return connectionProps;
      } catch (Exception exp) {
            throw exp;
      }
    }
    
    /**
     * Never throws for disconnect failures: the result always carries operation "disConnect", with
     * operationStatus "true" only when disConnectRDS returns true. parseLong runs before the try,
     * so a non-numeric ID still throws to the caller.
     */
    public Properties disConnect(String resourceIdStr, Long userId, String msiVersionFailure){
    	String sourceMethod = "RDSConnectionHandler::disConnect";
    	out.log(Level.INFO,"{0} ################## Disconnect from console starts #################",sourceMethod);
    	Properties props=new Properties();
    	props.put("operation", "disConnect");
        props.put("operationStatus", "false");
        long resourceId = 0;
          if (resourceIdStr != null) {
          resourceId = Long.parseLong(resourceIdStr);
        }        
          // A msiVersionFailure of "true" in any letter case marks the session tracking as
          // MSI_VERSION_ERROR for a non-zero resource, before and whatever the outcome of the
          // disconnect.
          if(msiVersionFailure!=null && Boolean.parseBoolean(msiVersionFailure) && resourceId!=0 ){
        	  RDSUtil.getInstance().updateWsSessionTrackingStatusForResId(resourceId, RDSSession.WsSessionStatus.MSI_VERSION_ERROR);
          }
        try {
    	    // The customer ID comes from the current customer context, not from the resource.
    	    Long customerId=CustomerInfoUtil.getInstance().getCustomerId();
            boolean operationStatus = false;
             operationStatus = disConnectRDS(resourceId, userId, customerId);
        	  if(operationStatus){
          	    props.put("operationStatus", "true");
          	  }
        	  out.log(Level.INFO,"{0} - disconnecting from resourceID : {1} , userID : {2}",new Object[]{sourceMethod, resourceId, userId});
        	  out.log(Level.INFO,"{0} - disconnect operation status : {1}",new Object[]{sourceMethod, operationStatus});
          }
        catch (Exception ex) {
        	out.log(Level.SEVERE,"{0} - Exception while disconnecting RDS {1}",new Object[]{sourceMethod, ex});
    		return props;
        }
        out.log(Level.INFO,"{0} ############## Disconnect from console ends ###############",sourceMethod);
    
        return props;
    }	  
    
	/**
	 * Records the disconnect as a remark naming the user and time, logs an event whose time-update
	 * flag comes from isSessionConnected, then ends the meeting. WAN resources get status 5, the
	 * agent STOPMEET message and re-cached settings; LAN resources get status 6, STOPMEET and a
	 * service stop. Cached meeting rows are then removed and true is returned; chat viewer stop
	 * and summary update follow only on success.
	 */
	public boolean disConnectRDS(Long resourceID, Long userID,Long customerId) throws SyMException {
		String sourceMethod = "RemoteDesktopAction::disConnectRDS";
		out.log(Level.FINEST, "{0} --> disconnecting for resourceID : {1}",
				new Object[]{sourceMethod, resourceID});

		String userName = RDSUtil.getInstance().getUserName(userID);
		String email = RDSUtil.getInstance().getLoginName(userID);
		out.log(Level.FINEST, "{0} --> current user logged in  userID : {1} and Name - {2}",
				new Object[]{sourceMethod, userID, userName});
		
		Boolean isUpdateTime = Boolean.TRUE;
		String computerName = "";
		String domainName = "";
		String eventRemarks = "";
		Object eventRemarksArgs = null;
		boolean isWANResource = false;
		HashMap resMap = new HashMap();
		resMap = RDSUtil.getInstance().getResourceMap(resourceID);
		HashMap settingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
		int promptUser = (Integer) settingsHash.get("IS_PROMPT_ENABLED");
		String promptStatus = Integer.toString(promptUser);
		computerName = (String) resMap.get("computerName");
		domainName = (String) resMap.get("domainName");
		// Unboxed with no default and before the try, so a resource map without isWanResource
		// throws NullPointerException to the caller.
		isWANResource = (Boolean) resMap.get("isWanResource");		
		resMap.put("promptStatus", promptStatus);

		Properties rcProp = new Properties();
		rcProp.put("RESOURCE_ID", resourceID);
		rcProp.put("CUSTOMER_ID", customerId);
		rcProp.put("COMPUTER_NAME", computerName);
		rcProp.put("DOMAIN_NETBIOS_NAME", domainName);
		rcProp.put("LOGIN_ID", userID);

		boolean status = false;
		String remarks = "";
		String remarksArgs = "";
		int meetingStatus = 0;
		try {
			String time = RDSUtil.getInstance().getCurrentTime();		
				remarks = "dc.tools.rds.DISCONNECTED_BY";
				eventRemarks = "desktopcentral.webclient.tools.remotecontrol.connection_discon_eventlog";
				eventRemarksArgs = computerName + "@@@" + userName;
				remarksArgs = userName + "@@@" + time;		 
			
			rcProp.put("REMARKS", remarks);
			rcProp.put("REMARKS_ARGS", remarksArgs);

			
			String connectionIds=RDSUtil.getInstance().getRDSConnectionIdFromCache(resourceID);
			// The event's time-update flag is false only when a stored connection ID has no
			// matching history row for this resource.
			isUpdateTime = isSessionConnected(resourceID,connectionIds);
			DCEventLogUtil.getInstance().addEventforRDS(402, email, resMap,eventRemarks, eventRemarksArgs, isUpdateTime, customerId);
			
			if (isWANResource) {
				out.log(Level.INFO,"{0} -> {1} initiated disconnected at {2}  for Wan computer - {3}", new Object[]{
						sourceMethod, userName, time, computerName });
				meetingStatus = 5;
				rcProp.put("MEETING_STATUS", meetingStatus);
			    RDSUtil.getInstance().updateRCOngoingMeetings(rcProp);
				RDSUtil.getInstance().clearConnectionIdFromCache(resourceID);
   				RDSUtil.getInstance().sendAgentMessage(resourceID, "STOPMEET");
   				RDSUtil.getInstance().addOrUpdateRDSSettingsInCache(resourceID, customerId, userID);
			}else {
				meetingStatus = 6;
				rcProp.put("MEETING_STATUS", meetingStatus);
				 RDSUtil.getInstance().updateRCOngoingMeetings(rcProp);
					RDSUtil.getInstance().clearConnectionIdFromCache(resourceID);
	   				RDSUtil.getInstance().sendAgentMessage(resourceID, "STOPMEET");
					if(!ServiceUtil.getInstance().stopRDSService(resourceID, domainName, computerName)){
						out.log(Level.WARNING,"{0} -> Failed to stop the remote desktop sharing service on remote machine {1}",new Object[]{sourceMethod, computerName});
				}
               }
			ServiceUtil.getInstance().deleteRCMeetingsForResFromCache(resourceID.toString());
   			status = true;
		} catch (Exception ex) {
			out.log(Level.WARNING,"{0} -> Exception while disconnecting for given computerName : {1} , domainName : {2} {3}", 
					new Object[]{sourceMethod, computerName, domainName, ex});
			// The failure is recorded as status 2 before the exception is rethrown, so the meeting
			// row never stays in its earlier state.
			rcProp.put("MEETING_STATUS", 2);
			// On failure the exception message is wrapped as an i18n key. Arguments default to
			// "NO_I18N" unless parsing yields a non-null second part, and the error is rethrown as
			// SyMException 1002.
			String[] remarksArr = I18NUtil.parseI18NString("[i18n]" + ex.getMessage() + "[/i18n]");
			remarksArgs = "NO_I18N";
			remarks = remarksArr[0];
			if (remarksArr.length > 1 && remarksArr[1] != null) {
				remarksArgs = remarksArr[1];
			}
			rcProp.put("REMARKS", remarks);
			rcProp.put("REMARKS_ARGS", remarksArgs);
			RDSUtil.getInstance().updateRCOngoingMeetings(rcProp);
			throw new com.me.devicemanagement.framework.server.exception.SyMException(1002, ex.getMessage(),ex);               
		}

		out.log(Level.FINEST,"{0} --> operation status : {1}", new Object[]{sourceMethod, status});
		if(!CustomerInfoUtil.isSAS()){
			// The chat viewer key joins resource ID and user ID with ":DC:", for example 101:DC:5.
			String resourceTechId = String.valueOf(resourceID)+":DC:"+String.valueOf(userID);
			RDSChatHandler.getInstance().rdsChatViewerStop(resourceTechId);
		}
		RDSHandler.getInstance().updateRdsDisconnectDataToSummaryServer(resourceID, customerId, computerName, domainName, userID, remarks, remarksArgs, meetingStatus);
		return status;
	}

    /**
     * Resolves a name by DNS; an IP literal comes back unchanged, and an unknown name throws
     * UnknownHostException to the caller.
     */
    protected String getIP(String computerName) throws UnknownHostException{
    	String ip="";
    	ip = InetAddress.getByName(computerName).getHostAddress();
    	return ip;
    }
    
    /**
     * Tries the Java reachability check with a 7-second timeout first and falls back to Ping.ping
     * only when it fails, so an unreachable machine can take over 7 seconds to report.
     */
    public boolean getMachineStatus(String computer) throws UnknownHostException,IOException{
    	String sourceMethod = "RDSConnectionHandler::getMachineStatus";
    	boolean mStatus=(InetAddress.getByName(computer)).isReachable(7000);
    	if(!mStatus) {
    		mStatus=Ping.ping(computer);
    		out.log(Level.INFO,"RUNCMD ping done");
    	}
        out.log(Level.INFO,"{0} -> Finding whether the machine {1}  up/down. Status: {2}",new Object[]{sourceMethod, computer, mStatus});
    	return mStatus;
    }
    
    /**
     * Reverse-resolves the address; when no name is found, getHostName returns the address text
     * itself and it is returned unchanged, otherwise the name is shortened by getActualName.
     */
    public String getComputerName(String ip) throws UnknownHostException{
    	String computerName="";
    	InetAddress address = InetAddress.getByName(ip);
    	computerName = address.getHostName();
    	if (!computerName.equals(address.getHostAddress())) {
    		computerName=getActualName(computerName);
    	}
    	return computerName;
    }
    
    /**
     * Returns the first dot-separated label in upper case, for example "pc1.corp.local" becomes
     * "PC1".
     */
    private String getActualName(String computerName){
    	StringTokenizer strTok=new StringTokenizer(computerName,".");
    	String[] computerFullName=new String[10];
    	int j=0;
    	while(strTok.hasMoreTokens()){
    		computerFullName[j]=strTok.nextToken();
    		j++;
    	}
    	if(computerFullName != null){
    		for(int i=0;i<computerFullName.length;i++){
    			computerName=(computerFullName[0].toUpperCase());
    		}
    	}
    	return computerName;
		}
    
    /**
     * Reads the FileTransferSettings row for the customer and copies its thread, compression,
     * checksum and chunk-size columns into connectionProps as strings. Keys are added one by one,
     * so if the row or a column is missing, the keys before it stay and the rest are skipped; the
     * failure is only logged.
     */
    private void getFileTransferSettings(Properties connectionProps, Long customerId) {
		String sourceMethod = "RDSConnectionHandler::getConnection:::getFileTransferSettings";
		out.log(Level.FINE,"{0} -------- Method starts Here --------", sourceMethod);		
		try {
			Criteria criteria = new Criteria(new Column(
					"FileTransferSettings", "CUSTOMER_ID"),
					customerId, QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get(
					"FileTransferSettings", criteria);
			Row row = dataObject.getRow("FileTransferSettings", criteria);
			connectionProps.put("lanNumberofThreads", row.get("LAN_NUMBER_OF_THREADS").toString());
			connectionProps.put("wanNumberofThreads", row.get("WAN_NUMBER_OF_THREADS").toString());
			connectionProps.put("isCompressionEnabled", row.get("IS_COMPRESSION_ENABLED").toString());
			connectionProps.put("lanCompressionType", row.get("LAN_COMPRESSION_TYPE").toString());
			connectionProps.put("wanCompressionType", row.get("WAN_COMPRESSION_TYPE").toString());
			connectionProps.put("isChecksumEnabled", row.get("IS_CHECKSUM_ENABLED").toString());			
			connectionProps.put("lanTypeChunkSize", row.get("LAN_TYPE_CHUNKSIZE").toString());
			connectionProps.put("wanTypeChunkSize", row.get("WAN_TYPE_CHUNKSIZE").toString());			
		} catch (Exception ex) {
			out.log(Level.WARNING,"{0} -> Exception occurs on writing file transfer settings data to properties {1}",new Object[]{sourceMethod, ex});
		}
		out.log(Level.FINE,"{0} --------- Method Ends Here ---------  ",sourceMethod);
	}
    
    /**
     * Runs the login-account query filtered to one login ID and returns ACCOUNT_ID from its
     * AaaAccount row; returns null when nothing matches or the data access fails.
     */
    public Long getAccountIdForLoginId(Long loginId){
    	String sourceMethod = "RDSConnectionHandler::getAccountIdForLoginId";
        Long accountId = null;
    	try {
    		SelectQuery selectQuery = DCCoreUserHandler.getLoginAccountQuery();
    		Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"),loginId, QueryConstants.EQUAL);
    		selectQuery.setCriteria(criteria);
    		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
    		Row accountRow = null;
    		if(!dataObject.isEmpty()){
    			accountRow = dataObject.getRow("AaaAccount");
    			accountId = (Long) accountRow.get("ACCOUNT_ID");
    		}
    	} catch (DataAccessException ex) {
			out.log(Level.SEVERE,sourceMethod + " - Exception while getting account ID for login ID",ex);
		}
    	   return accountId;
    }
    
    /**
     * Returns "Windows" when the Computer table has no row for the resource or the query fails; a
     * row whose OS_NAME is null yields null.
     */
    public String getOSNameForResourceID(Long resourceID)
    {
    	String osName="Windows";
    	try
    	{
    		Criteria criteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
    		DataObject dataObject = SyMUtil.getPersistence().get("Computer", criteria);
 
    		if (!dataObject.isEmpty())
    		{
    			Row row = dataObject.getFirstRow("Computer");
    			osName=(String) row.get("OS_NAME");
    		}
    		
    	} catch (Exception ex) {
	        out.log(Level.WARNING,"Exception in getting getOSNameForResourceID details",ex);
	    }
    	
    	return osName;
    }
    
    /**
     * Returns TRUE unless a non-empty connection ID is given and no RCHistoryResource row matches
     * both it and the resource ID. A non-numeric ID or a query failure is logged and also leaves
     * TRUE.
     */
    public Boolean isSessionConnected(Long resourceID,String connectionID)
    {
    	Boolean isSessionConnected = Boolean.TRUE;
    	try
    	{
    		if(connectionID!=null && !connectionID.equals("")){
    			Criteria criteria = new Criteria(Column.getColumn("RCHistoryResource", "CONNECTION_ID"), Long.parseLong(connectionID), QueryConstants.EQUAL);
        		criteria=criteria.and(new Criteria(Column.getColumn("RCHistoryResource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        		DataObject rchistoryObj = SyMUtil.getPersistence().get("RCHistoryResource", criteria);
        		if (rchistoryObj != null && rchistoryObj.isEmpty())
        		{
        			isSessionConnected=Boolean.FALSE;
        		}
    		}
    	} catch (Exception ex) {
	        out.log(Level.SEVERE,"Exception while fetching isSessionConnected status info",ex);
	    }
    	  return isSessionConnected;
    }
}
