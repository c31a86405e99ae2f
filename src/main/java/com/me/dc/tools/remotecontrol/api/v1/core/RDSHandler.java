/*
 * Runs the server side of remote desktop sessions on managed computers. It starts a session, turns
 * the status the agent reports into a stored meeting status, builds the parameters a viewer needs
 * to connect, disconnects, and serves clipboard text and run-as credential lists.
 * validateRdsService comes first: it writes the ongoing-meeting row, creates the gateway
 * RDSSession and registers a group event whose custom properties carry the keys that
 * updateConnectionStatus later reads. getRdsConnection then waits for the encoded meeting key and
 * adds a viewer id to that same RDSSession, found by the original meeting key. disconnectRDS
 * writes the closing status, sends STOPMEET to the agent and clears the per-resource caches. All
 * shared state sits outside the class: the gateway session map, caches reached through RDSUtil,
 * ServiceUtil and the cache API, and the meeting and event tables.
 */
package com.me.dc.tools.remotecontrol.api.v1.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.WANHandler;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.tools.RDSChatHandler;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ServiceUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.rds.RDSShadowUserSesHandler;
import com.adventnet.sym.server.toolsgateway.call.RTCTurnServerManager;
import com.adventnet.sym.server.toolsgateway.rds.RDSClipboardData;
import com.adventnet.sym.server.toolsgateway.rds.RDSSession;
import com.adventnet.sym.server.toolsgateway.rds.RDSViewerManager;
import com.adventnet.sym.server.toolsgateway.util.ToolsGatewayUtil;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.tools.RDSConnectionHandler;
import com.adventnet.sym.winaccess.Ping;
import com.adventnet.sym.winaccess.RDSTerminationHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.configuration.core.SingleConfigUtilCore;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.tools.factory.ToolsFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySession;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no per-instance data, since every field is static, so the instance from getInstance only
 * gives callers an object to call through.
 */
public class RDSHandler {

    /**
     * Used as the "Class::method - " prefix that most methods build into sourceMethod for their
     * log lines.
     */
    private static final String SOURCECLASS = RDSHandler.class.getSimpleName();
    /**
     * One named logger shared by every method here, so all session start, status, connect and
     * disconnect messages land in the same log.
     */
    private static Logger out = Logger.getLogger("RDSLogger");
    private static final String RDS_WRITE = "Tool_RDS_Write";//NO I18N

    /**
     * Upper bound for the polling loop in getClipboardDataInTomcatGateway; with 500 ms steps the
     * loop checks for data at 0, 500, 1000 and 1500 ms, four checks in all, before giving up.
     */
    public static final int CLIPBOARD_WAIT_TIME = 2000; //In milliseconds
    /**
     * Clipboard data whose received time is at least this far in the past is ignored; setting the
     * received time to 0 after a read pushes its age far past this limit, so the same data is not
     * handed out twice.
     */
    public static final int CLIPBOARD_DATA_EXPIRY_TIME = 5000; //In milliseconds
    private static RDSHandler rdsHandler;

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static RDSHandler getInstance() {
        if (rdsHandler == null) {
            rdsHandler = new RDSHandler();
        }
        return rdsHandler;
    }

    //------------------------------ RDS init methods starts here ------------------------------ //
    private String createSession(Long resourceId, final Map<String, Object> rdsConnectionInfoMap) {
        String sourceMethod = String.format("%s::%s - ", SOURCECLASS, "createSession");//No I18N
        String meetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resourceId);
        String webClientMemberID = KeyGenerator.generateClientId(1);
        rdsConnectionInfoMap.put("clientId", webClientMemberID);
        out.log(Level.INFO, "{0} -> Creating session in WebSocket gateway for meeting key : {1}", new Object[]{sourceMethod, meetingKey});//NO I18N
        // Session type 1 is the key space that getRdsConnection, populateRtcDetails and
        // validateRdsService also use. An existing session is reused so that viewer ids already
        // added to it stay on the same object.
        RDSSession rdsSession = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
        if (rdsSession == null) {
            rdsSession = new RDSSession(meetingKey);
            GatewaySessionManager.getInstance().addToSessionMap(1, rdsSession);
        }
        rdsSession.addGeneratedViewerId(Long.parseLong(webClientMemberID));//Adding the generated webClientMemberId to the clientId list in WebSocket session
        return meetingKey;
    }

    /**
     * Fills the map with two independent port choices. The RDS viewer port follows the gateway's
     * own useSsl flag, while the HTML5 web-client port follows whether the request arrived over
     * HTTPS. For example, useSsl true with isHttpsMode false gives gatewayPort = gwSecurePort with
     * the secure status, but webClientPort = gwNonSecurePort with the insecure status. It must run
     * before populateRtcDetails, which reads the "useSSL" entry written here.
     */
    private void populatePortDetails(final boolean isHttpsMode, Map<String, Object> rdsPortDetailsMap) throws Exception {
        RDSUtil.getInstance().getRCConnectionDetailsHash();
        Map<String, Object> wsPortInfoMap = ToolsCommonUtil.getInstance().getWSGatewayPortDetails();
        // These casts unbox the map values, so a missing useSsl, gwSecurePort or gwNonSecurePort
        // entry throws NullPointerException out of this method.
        boolean useSSL = (boolean) wsPortInfoMap.get("useSsl");
        int gatewaySecurePort = (int) wsPortInfoMap.get("gwSecurePort");
        int gatewayNonSecurePort = (int) wsPortInfoMap.get("gwNonSecurePort");
        //Ports for RDSViewer
        int gatewayPort = useSSL ? gatewaySecurePort : gatewayNonSecurePort;
        int gwPortStatus = (useSSL) ? ToolsCommonUtil.getInstance().getGatewaySecurePortStatus() : ToolsCommonUtil.getInstance().getGatewayInsecurePortStatus();
        //Ports for HTML5Viewer
        int webClientPort = (isHttpsMode) ? gatewaySecurePort : gatewayNonSecurePort;
        int wcPortStatus = (isHttpsMode) ? ToolsCommonUtil.getInstance().getGatewaySecurePortStatus() : ToolsCommonUtil.getInstance().getGatewayInsecurePortStatus();
        int webServerPort = isHttpsMode ? ApiFactoryProvider.getUtilAccessAPI().getSSLPort() : ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort();

        // The gateway name is the local server's address, resolved from its own host name through
        // getIP; a resolution failure propagates as UnknownHostException.
        String gatewayName = getIP(InetAddress.getLocalHost().getHostName());
        rdsPortDetailsMap.put("gatewayPort", gatewayPort);//NO I18N
        rdsPortDetailsMap.put("webClientPort", webClientPort);//NO I18N
        rdsPortDetailsMap.put("gwPortStatus", gwPortStatus);//NO I18N
        rdsPortDetailsMap.put("wcPortStatus", wcPortStatus);//NO I18N
        rdsPortDetailsMap.put("gatewayName", gatewayName);//NO I18N
        rdsPortDetailsMap.put("useSSL", useSSL);//NO I18N
        rdsPortDetailsMap.put("webServerPort", webServerPort);//NO I18N
    }

    /**
     * Adds the TURN relay details to the map and records the TURN port status on the session. It
     * needs an RDSSession for the resource's original meeting key to exist already, or
     * setTurnPortStatus throws NullPointerException. It also needs "useSSL" in the map, which
     * populatePortDetails puts there, or the unboxing throws.
     */
    private void populateRtcDetails(Long resourceId, final boolean isHttpsMode, Map<String, Object> rdsPortDetailsMap) {
        int turnPortStatus = RTCTurnServerManager.getInstance().getTurnPortStatus();
        String meetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resourceId);
        RDSSession rdsSession = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
        rdsSession.setTurnPortStatus(turnPortStatus);
        rdsPortDetailsMap.put("turnPortStatus", turnPortStatus);//NO I18N
        rdsPortDetailsMap.put("turnPort", ToolsCommonUtil.getInstance().getGatewaySecurePort());//NO I18N
        String natServerName = null;
        boolean useSSL = (boolean) rdsPortDetailsMap.get("useSSL");
        // A NAT server name is only tried for MSP setups that use HTTPS or SSL; every other case,
        // or a null NAT name, falls back to the server FQDN.
        if (CustomerInfoUtil.getInstance().isMSP() && (isHttpsMode || useSSL)) {
            natServerName = ToolsGatewayUtil.getInstance().getNatServerName();
        }
        if (natServerName == null) {
            natServerName = ToolsGatewayUtil.getInstance().getServerFqdn();
        }
        // relayIp goes into the map even when both lookups gave null, but the relay address on the
        // TURN manager is only replaced with a non-null name.
        rdsPortDetailsMap.put("relayIp", natServerName);//NO I18N
        if (natServerName != null) {
            RTCTurnServerManager.getInstance().setRelayIpAddress(natServerName);
        }
        rdsSession.checkTurnServerStatus(ToolsCommonUtil.getInstance().getGatewaySecurePort());
    }

    /**
     * Copies the customer's remote-control settings into rdsSettingsMap and adds the prompt flag
     * to resMap as a string, for example 1 becomes "1". The int casts unbox, so a null value for
     * any of the six int settings throws NullPointerException. IS_VIEW_ONLY_MODE is kept as an
     * Integer and may pass through as null.
     */
    private void populateSettingsDetails(Long customerId, Map<String, Object> rdsSettingsMap, HashMap resMap) {
        HashMap settingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
        int promptTimeOutInt = (Integer) settingsHash.get("PROMPT_TIME_OUT");    //NO I18N
        int promptUser = (Integer) settingsHash.get("IS_PROMPT_ENABLED");  //NO I18N
        int showQuickLaunch = (Integer) settingsHash.get("SHOW_QUICK_LAUNCH");   //NO I18N
        int hideCursor = (Integer) settingsHash.get("IS_MOUSE_POINTER");  //NO I18N
        int defaultBlankScreen = (Integer) settingsHash.get("IS_SHOW_BLANK_SCREEN");  //NO I18N
        int defaultBlockInput = (Integer) settingsHash.get("IS_LOCK_KEYBOARD_MOUSE");  //NO I18N
        String promptStatus = Integer.toString(promptUser);
        resMap.put("promptStatus", promptStatus);
        Integer isViewOnlyMode = (Integer) settingsHash.get("IS_VIEW_ONLY_MODE");
        rdsSettingsMap.put("promptUser", promptUser);
        rdsSettingsMap.put("promptTimeout", promptTimeOutInt);
        rdsSettingsMap.put("viewOnlyMode", isViewOnlyMode);
        rdsSettingsMap.put("showQuickLaunch", showQuickLaunch);
        rdsSettingsMap.put("isHideCursor", hideCursor);
        rdsSettingsMap.put("isDefBlankScreen", defaultBlankScreen);
        rdsSettingsMap.put("isDefBlockInput", defaultBlockInput);
    }

    /**
     * Starts a remote session for the resource in rdsInitParams and returns a map with
     * "isSuccess". On success it also holds "connectionDetails" and "settingsDetails"; on failure
     * it holds "errorCode". The steps are: read the resource, check agent compatibility, check
     * whether the computer is already shared, write the ongoing-meeting row, create the gateway
     * session, obtain a connection id, log the event, start the service on the agent, and register
     * an RDS_CONNECTION group event that times out a little after the user prompt. Exceptions
     * never leave the method; the finally block records the failure and clears the caches.
     */
    public Map<String, Object> validateRdsService(Map<String, Object> rdsInitParams) {
        String sourceMethod = String.format("%s::%s - ", SOURCECLASS, "validateRdsService");//No I18N
        // Error code stored for the resource when a SyMException with code 1122 is caught; the
        // same local appears in updateConnectionStatus.
        int AGENT_VERSION_MISMATCH = 3003;
        // Stays 0 when a failure is reported without an exception, such as a null connection id,
        // so callers can get isSuccess false together with errorCode 0.
        int errorCode = 0;
        Long resourceId = 0L;
        HashMap resMap = null;
        HashMap<String, String> sessionDetails = new HashMap<>();
        String computerName = "";
        String uniqueValue = "";
        String userName = null;
        String ipAddress = "";
        Long customerId = -1L;
        // The finally block relies on three states: "" means no exception happened, a non-empty
        // text means a failure to record, and null means an exception with no message. In the null
        // case only the stored error code is deleted, and no failure row or event is written.
        String exceptionMessage = "";
        boolean isRdsInitSuccess = false;
        boolean isSAS = CustomerInfoUtil.isSAS();
        Properties rdsConnectionProps = new Properties();
        Map<String, Object> rdsConnectionMap = new HashMap<>();
        Map<String, Object> rdsSettingsInfoMap = new HashMap<>();
        Map<String, Object> rdsInitStatusMap = new HashMap<>();
        String domainName = null;
        int ignore_rdp = 0;
        Long userId = null;
        int connectionStatus = 0;
        String remarks = null;
        String remarksArg = null;
        String meetingKey = null;
        String connectionId = null;

        try { //Get user details from RDSUtil
            customerId = (Long) rdsInitParams.get("customerID");
            // Going through toString accepts resourceID as either a String or a number; a missing
            // key throws NullPointerException, which ends in the INTERNAL_ERROR path.
            resourceId = Long.valueOf(rdsInitParams.get("resourceID").toString());
            String shadowUserName = (String) rdsInitParams.get("shadowUserSessionName");
            String reasonMessage = (String) rdsInitParams.get("reasonMessage");
            userId = (Long) rdsInitParams.get("userID");
            String techSessionId = (String) rdsInitParams.get("techSessionId");
            // Unboxing a missing isHttpsMode throws inside the try. The message of that
            // NullPointerException may be null, which sends the finally block down its
            // null-message branch.
            boolean isHttpsMode = (boolean) rdsInitParams.get("isHttpsMode");
            out.log(Level.INFO, "{0} -> Customer Id : {1}", new Object[]{sourceMethod, customerId});//NO I18N
            remarks = null;
            String remarksArgs = null;
            Long eventLogID = null;
            String ignoreRdp = null;
            String sdpTicketId = null;
            String sdpAssetId = null;
            String sdpUserId = null;
            String isSdpPromptUser = null;
            // The optional keys must hold Strings when present; another type throws
            // ClassCastException and ends as INTERNAL_ERROR.
            if (rdsInitParams.get("ignoreRDP") != null) {
                ignoreRdp = (String) rdsInitParams.get("ignoreRDP");
            }
            if (rdsInitParams.get("sdpTicketID") != null) {
                sdpTicketId = (String) rdsInitParams.get("sdpTicketID");
            }
            if (rdsInitParams.get("sdpAssetID") != null) {
                sdpAssetId = (String) rdsInitParams.get("sdpAssetID");
            }
            if (rdsInitParams.get("sdpUserId") != null) {
                sdpUserId = (String) rdsInitParams.get("sdpUserId");
            }
            if (rdsInitParams.get("isSDPPromptUser") != null) {
                isSdpPromptUser = (String) rdsInitParams.get("isSDPPromptUser");
            }

            resMap = RDSUtil.getInstance().getResourceMap(resourceId);
            computerName = (String) resMap.get("computerName");  //NO I18N
            domainName = (String) resMap.get("domainName");  //NO I18N
            uniqueValue = (String) resMap.get("uniqueValue");  //NO I18N
            ipAddress = (String) resMap.get("ipAddress");  //NO I18N
            String agentVersion = (String) resMap.get("agentVersion");  //NO I18N
            Integer osPlatform = (Integer) resMap.get("osPlatform");  //NO I18N
            // The shadow session is only used for osPlatform 1 and a session name other than
            // "Desktop", compared case-insensitively. When the name passes the first two tests, a
            // null osPlatform throws on unboxing.
            if (shadowUserName != null && !shadowUserName.equalsIgnoreCase("Desktop") && osPlatform == 1) {
                out.log(Level.INFO, "{0} ----------- INITIATING SHADOW USER SESSION -----------  ", sourceMethod);
                RDSUtil.incrementMETrackParamValues("ShadowUserSesion");
                RDSShadowUserSesHandler.getInstance().addOrUpdateShadowUserDetailsToCache(resourceId, shadowUserName, 0);
            }
            // Removes any error code left from an earlier attempt, so a stale error is not shown
            // for this new attempt.
            RDSUtil.getInstance().deleteErrorCode(resourceId);
            if (ipAddress == null) {
                ipAddress = "";
            }
            out.log(Level.INFO, "{0} -> Ignore RDP -{1}", new Object[]{sourceMethod, ignoreRdp});//NO I18N
            // The flag is 100 only when ignoreRDP is exactly "true" and 0 otherwise. It goes both
            // to the IGNORE_RDP column and to the group event properties.
            ignore_rdp = 0;
            if (ignoreRdp != null && ignoreRdp.equals("true")) {
                ignore_rdp = 100;
            }
            if (reasonMessage != null && !reasonMessage.equals("")) {
                resMap.put("reasonMessage", reasonMessage);
            }
            //Inserting initial resource info into the DB
            rdsConnectionProps.put("RESOURCE_ID", resourceId); //NO I18N
            rdsConnectionProps.put("CUSTOMER_ID", customerId); //NO I18N
            rdsConnectionProps.put("COMPUTER_NAME", computerName); //NO I18N
            rdsConnectionProps.put("DOMAIN_NETBIOS_NAME", domainName); //NO I18N
            rdsConnectionProps.put("UNIQUE_VALUE", uniqueValue);
            rdsConnectionProps.put("IP_ADDRESS", ipAddress); //NO I18N
            rdsConnectionProps.put("IGNORE_RDP", ignore_rdp);//NO I18N

            out.log(Level.FINE, "{0} -> Computer: {1}( IP: {2})", new Object[]{sourceMethod, computerName, ipAddress});
            out.log(Level.FINE, "Domain Name : {0} Customer ID : {1} ignoreRDP: {2}", new Object[]{domainName, customerId, ignoreRdp});//NO I18N

            //fetching the rds settings details
            HashMap settingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
            int promptTimeOutInt = (Integer) settingsHash.get("PROMPT_TIME_OUT");    //NO I18N
            int promptUser = (Integer) settingsHash.get("IS_PROMPT_ENABLED");  //NO I18N
            int showQuickLaunch = (Integer) settingsHash.get("SHOW_QUICK_LAUNCH");   //NO I18N
            String promptStatus = Integer.toString(promptUser);
            resMap.put("promptStatus", promptStatus);  //NO I18N
            // View-only is carried as a string; forceViewOnly below overrides it to "1" whatever
            // the customer setting is. forceViewOnly itself is unboxed and must be present in
            // rdsInitParams.
            String isViewOnlyMode = ((Integer) settingsHash.get("IS_VIEW_ONLY_MODE")).toString();

            String osName = getOSNameForResourceID(resourceId);
            rdsSettingsInfoMap.put("promptUser", promptUser);
            boolean forceViewOnly = (boolean) rdsInitParams.get("forceViewOnly");
            if (forceViewOnly) {
                isViewOnlyMode = "1";
            }
            rdsSettingsInfoMap.put("viewOnlyMode", isViewOnlyMode);
            rdsSettingsInfoMap.put("showQuickLaunch", showQuickLaunch);
            rdsConnectionMap.put("computerName", computerName);  //NO I18N
            rdsConnectionMap.put("domainName", domainName);  //NO I18N
            rdsConnectionMap.put("osName", osName);  //NO I18N
            // isWorklogSupported is only set when a ticket id was passed and the HelpDesk server
            // settings exist. It is TRUE only when IS_ENABLED and the integration mode are both
            // true; a null IS_ENABLED throws on unboxing.
            if (sdpTicketId != null) {
                rdsConnectionMap.put("sdpTicketID", sdpTicketId);//NO I18N
                Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");  //NO I18N
                if (props != null) {
                    Boolean isEnabled = (Boolean) props.get("IS_ENABLED");  //NO I18N
                    Boolean sdpRDSEnabled = SolutionUtil.getInstance().isRDSIntegrationMode();  //NO I18N
                    if (isEnabled && sdpRDSEnabled) {
                        rdsConnectionMap.put("isWorklogSupported", Boolean.TRUE);//NO I18N
                    } else {
                        rdsConnectionMap.put("isWorklogSupported", Boolean.FALSE);//NO I18N
                    }
                }
            }

            userName = RDSUtil.getInstance().getUserName(userId);  //NO I18N
            rdsConnectionProps.put("LOGIN_ID", userId); //NO I18N
            out.log(Level.INFO, "{0} -> Currently Logged in UserID : {1} Name - {2}", new Object[]{sourceMethod, userId, userName});
            WANHandler.getInstance();
            out.log(Level.INFO, "{0}################ Check Agent Compatibility ################", sourceMethod);
            // Compatibility checks are skipped for SAS and for an unknown platform. An
            // incompatible agent on platform 1 is only counted and the session goes on, while
            // platforms 2 and 3 throw SyMException 1122. The catch below maps that code to the
            // incompatible-agent message and error code 3003.
            if (!isSAS && (osPlatform != null)) {
                switch (osPlatform) {
                    case 1:
                        out.log(Level.FINE, "{0} -> Windows Os Platform : {1}", new Object[]{sourceMethod, osPlatform});
                        if (!RDSUtil.getInstance().isAgentVersionCompatible(agentVersion)) {//check for agent version compatibility
                            RDSUtil.incrementMETrackParamValues("RDSForOlderAgent");
                        }
                        break;
                    case 2:
                        out.log(Level.FINE, "{0} -> Os Platform : {1}", new Object[]{sourceMethod, osPlatform});
                        if (!RDSUtil.getInstance().isMacAgentVersionCompatible(agentVersion)) {
                            out.log(Level.INFO, "{0} -> Old Mac Agent is present in the computer : {1}", new Object[]{sourceMethod, computerName});
                            throw new SyMException(1122, "Old Mac Agent is present in the computer : " + computerName, new Exception("Old Mac Agent is present in the computer : " + computerName));//NO I18N
                        }
                        break;
                    case 3:
                        out.log(Level.FINE, "{0} -> Linux Os Platform : {1}", new Object[]{sourceMethod, osPlatform});
                        if (!RDSUtil.getInstance().isLinuxAgentVersionCompatible(agentVersion)) {
                            out.log(Level.INFO, "{0} -> Linux Old Agent is present in the computer : {1}", new Object[]{sourceMethod, computerName});//NO I18N
                            throw new SyMException(1122, " Linux Old Agent is present in the computer : " + computerName, new Exception("Linux Old Agent is present in the computer : " + computerName));// NO I18N
                        }
                        break;
                    default:
                        out.log(Level.FINE, "{0} -> Unable to find the platform : {1}", new Object[]{sourceMethod, osPlatform});
                        break;
                }
            }

            //checking whether the same computer is already being shared or not
            boolean isAlreadyShared = ServiceUtil.getInstance().checkRDSStatus(domainName, computerName, ipAddress,          //No I18N
                    userId, customerId, uniqueValue, osPlatform);
            out.log(Level.INFO, "{0} -> Is the computer AlreadyShared : {1}", new Object[]{sourceMethod, isAlreadyShared});  //No I18N
            Long alreadySharedUserID = ServiceUtil.getInstance().getCurrentRDSessionUserID(resourceId);
            String alreadySharedUser = RDSUtil.getInstance().getUserName(alreadySharedUserID);
            out.log(Level.INFO, "{0} -> Already shared UserID : {1}  and Name : {2}", new Object[]{sourceMethod, alreadySharedUserID, alreadySharedUser}); //No I18N
            String eventLogRemarks = null;
            String eventLogRemarksArgs = null;
            connectionStatus = 0;
            // Remarks are stored as an i18n key plus "@@@"-separated arguments; for computer PC1
            // and user admin the event log arguments become "PC1@@@admin".
            if (!isAlreadyShared) {
                //setting computer details in the connector properties
                if (ipAddress != null) {
                    remarks = "desktopcentral.webclient.tools.remotecontrol.user_initiated_connection"; //initiated //NO I18N
                    eventLogRemarks = "desktopcentral.webclient.tools.remotecontrol.connection_init_eventlog";
                    eventLogRemarksArgs = computerName + "@@@" + userName; //NO I18N
                    remarksArgs = userName; //NO I18N
                } else {
                    remarks = "desktopcentral.webclient.tools.remotecontrol.user_initiated_connection_with_ip"; //initiated //NO I18N
                    remarksArgs = userName + "@@@" + ipAddress; //NO I18N

                }
                rdsConnectionProps.put("REMARKS", remarks); //NO I18N
                rdsConnectionProps.put("REMARKS_ARGS", remarksArgs); //NO I18N
                // The row is first written with status 0 and the initiated remark, so a meeting
                // row exists before the connection id is requested.
                rdsConnectionProps.put("MEETING_STATUS", connectionStatus); //NO I18N

                RDSUtil.getInstance().updateRCOngoingMeetings(rdsConnectionProps);

                // The gateway session and its RTC relay setup are made here only when the
                // my-computer gateway is off; when it is on, this block is skipped.
                if (!RDSUtil.getInstance().isMyComputerGatewayEnabled()) {
                    meetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resourceId);
                    out.log(Level.INFO, "{0} -> Creating session in WebSocket gateway for meeting key : {1}", new Object[]{sourceMethod, meetingKey});//NO I18N
                    RDSSession rdsSession = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
                    if (rdsSession == null) {
                        rdsSession = new RDSSession(meetingKey);
                        GatewaySessionManager.getInstance().addToSessionMap(1, rdsSession);
                        // INITIATED_SERVER is only applied to a newly created session, so an
                        // existing session keeps the value it already has.
                        if (rdsInitParams.get("INITIATED_SERVER") != null) {
                            Integer initiatedServer = (Integer) rdsInitParams.get("INITIATED_SERVER");
                            rdsSession.setInitiatedServer(initiatedServer);
                        }
                    }
                    boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
                    boolean useSsl = false;
                    HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
                    // A missing USE_SSL leaves useSsl false; any non-zero value means true.
                    Integer useSslInt = (Integer) connDetailsHash.get("USE_SSL");
                    Integer gatewaySecurePort = (Integer) connDetailsHash.get("GATEWAY_SSL_PORT");
                    if (useSslInt != null) {
                        useSsl = (useSslInt != 0);
                    }

                    // Applies the same relay rule as populateRtcDetails, but the SSL flag comes
                    // from the connection details hash. The secure port handed to
                    // checkTurnServerStatus may be null if GATEWAY_SSL_PORT is absent.
                    if (RDSUtil.getInstance().isRtcEnabled()) {
                        String natServerName = null;
                        if (isMsp && (isHttpsMode || useSsl)) {
                            natServerName = ToolsGatewayUtil.getInstance().getNatServerName();
                        }
                        if (natServerName == null) {
                            natServerName = ToolsGatewayUtil.getInstance().getServerFqdn();
                        }

                        if (natServerName != null) {
                            RTCTurnServerManager.getInstance().setRelayIpAddress(natServerName);
                        }

                        rdsSession.checkTurnServerStatus(gatewaySecurePort);
                    }
                }
                //Generating unique connection id and storing into the DB
                sessionDetails = DCApiFactoryProvider.getDCRemoteAccessAPI().getConnectionId(resourceId);
                connectionId = sessionDetails.get("session_id"); //NO I18N
                // With no connection id the row is rewritten with status 40 and the
                // unreachable-server remark. No exception is raised, so the finally block leaves
                // the row alone and the result is isSuccess false with errorCode 0.
                if (connectionId == null) {
                    remarks = "dc.dcod.rds.unable_to_reach_rc_server"; //NO I18N
                    connectionStatus = 40;

                    rdsConnectionProps.put("REMARKS", remarks);//NO I18N
                    rdsConnectionProps.put("REMARKS_ARGS", remarksArgs);//NO I18N
                    rdsConnectionProps.put("MEETING_STATUS", connectionStatus);//NO I18N
                    RDSUtil.getInstance().updateRCOngoingMeetings(rdsConnectionProps);
                    isRdsInitSuccess = false;
                } else {
                    RDSUtil.getInstance().setConnectionId(connectionId, resourceId, sdpTicketId, reasonMessage, sdpAssetId, sdpUserId, isSdpPromptUser);//NO I18N
                    out.log(Level.INFO, "{0} -> Unique ConnetionID : {1}", new Object[]{sourceMethod, connectionId});//NO I18N
                    rdsConnectionMap.put("connectionId", connectionId); //NO I18N
                    // With a ticket id, for example "T7", the remark key gets an "_SDP" suffix and
                    // the arguments become "admin@@@T7".
                    if (sdpTicketId != null && !sdpTicketId.equals("")) {
                        remarks = remarks + "_SDP";//NO I18N
                        remarksArgs = remarksArgs + "@@@" + sdpTicketId;//NO I18N
                    }

                    //Adding into UIEventlog and summary
                    eventLogID = DCEventLogUtil.getInstance().addEventforRDS(402, userName, resMap, eventLogRemarks, eventLogRemarksArgs, false, customerId);

                    //Fetching rds settings from DB and store it in the cache
                    RDSUtil.getInstance().addOrUpdateRDSSettingsInCache(resourceId, customerId, userId);
                }
            }
            // Only a new session with a connection id, or a computer already shared, goes on. A
            // new session without an id ends here with isSuccess false.
            if (connectionId != null || isAlreadyShared) {
                boolean isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
                // In demo mode a new session is not started and falls to the IN_DEMO_MODE error
                // below; an already-shared computer is reported either way.
                if (!isAlreadyShared && !isDemoMode) {
                    //Updating the meeting DO into the cache
                    ServiceUtil.getInstance().updateMeetingDOInCache(resourceId, -1L, null);

                    out.log(Level.INFO, "############################# Starting RDS Service ######################");  //No I18N
                    if (isSAS) {
                        rdsConnectionMap.put("isAlreadyConnectTech", false);//NO I18N
                    } else {
                        rdsConnectionMap = RDSChatHandler.getInstance().setRDSPropsForRDSChat(rdsConnectionMap, userId, techSessionId);
                        RDSChatHandler.getInstance().chatStartUpHandler(resourceId, techSessionId);
                    }
                    // Removes this resource's entry from the rcConnectionProps cache, which
                    // updateConnectionStatus fills at its end, so a result from an earlier attempt
                    // is not read as the outcome of this one.
                    HashMap connectionMap = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache(RDSConnectionHandler.rcConnectionProps, 2);
                    if (connectionMap != null && connectionMap.containsKey(resourceId)) {
                        connectionMap.remove(resourceId);
                        ApiFactoryProvider.getCacheAccessAPI().putCache(RDSConnectionHandler.rcConnectionProps, connectionMap, 2);
                    }
                    //Starting service in the remote client or agent machine
                    boolean status = DCApiFactoryProvider.getDCRemoteAccessAPI().startRDSService(resourceId, domainName, ipAddress, userId, sessionDetails);
                    out.log(Level.INFO, "{0} -> Rds Service started :  {1}", new Object[]{sourceMethod, status});  //No I18N
                    //Setting Event and task timeout value
                    Long defaultTimeout = (promptTimeOutInt * 1000L) + 5000L;
                    out.log(Level.FINE, "{0} -> DefaultTimeout for Prompt: {1}", new Object[]{sourceMethod, defaultTimeout});
                    Long timeOut = defaultTimeout + 5000L;

                    // These keys are the ones updateConnectionStatus reads back (resourceID,
                    // customerID, ipAddress, userID, shadowUserName, eventLogID, rcProp,
                    // ignoreRdp, connectionId), so renaming one here breaks that method.
                    Properties customProp = new Properties();
                    customProp.put("resourceID", resourceId);   //NO I18N
                    customProp.put("meetingStatus", connectionStatus); //NO I18N
                    customProp.put("customerID", customerId);   //NO I18N
                    customProp.put("ipAddress", ipAddress); //NO I18N
                    customProp.put("userID", userId);  //NO I18N
                    customProp.put("shadowUserName", shadowUserName);  //NO I18N
                    customProp.put("eventLogID", eventLogID);   //NO I18N
                    customProp.put("rcProp", rdsConnectionProps);   //NO I18N
                    customProp.put("ignoreRdp", ignore_rdp);   //NO I18N
                    customProp.put("connectionId", connectionId);   //NO I18N
                    GroupEventProperties gEventProps = new GroupEventProperties();
                    gEventProps.setCustomProperties(customProp);
                    gEventProps.setTimeOut(timeOut);
                    ArrayList deviceArray = new ArrayList();
                    deviceArray.add(resourceId);
                    // Registers the resource for an RDS_CONNECTION group event that carries the
                    // properties and timeout above.
                    GroupEventNotifier.getInstance().addGroupIdsForNotification(deviceArray, GroupEventNotifierConstants.RDS_CONNECTION, gEventProps);
                    isRdsInitSuccess = true;
                } else if (isAlreadyShared) {
                    rdsConnectionMap.put("alreadySharedUser", alreadySharedUser);  //NO I18N
                    isRdsInitSuccess = true;
                } else {
                    // Reached only for a new session in demo mode; the error code is narrowed to
                    // int and would throw ArithmeticException if the constant did not fit.
                    errorCode = Math.toIntExact(DCAPIErrorCodes.IN_DEMO_MODE);
                    isRdsInitSuccess = false;
                }
            }
        } catch (SyMException exp) {
            out.log(Level.WARNING, sourceMethod + " -> SYMException while starting remote control service ...", exp);
            errorCode = exp.getErrorCode();
            String errorMessage = exp.getMessage();
            out.log(Level.INFO, "Error code got : {0}", errorCode);//No I18N 
            switch (errorCode) {
                case 1122:
                    errorMessage = "[i18n]dc.common.AGENT_VER_INCOMPATIBLE[/i18n]";//NO I18N
                    RDSUtil.getInstance().updateErrorCode(resourceId, AGENT_VERSION_MISMATCH);
                    break;
                case 70001:
                    errorMessage = "[i18n]dc.common.AGENT_NOT_REACHABLE[/i18n]";//NO I18N
                    RDSUtil.getInstance().updateErrorCode(resourceId, 70001);
                    break;
            }
            exceptionMessage = errorMessage;
            isRdsInitSuccess = false;
        } catch (Exception exp) {
            out.log(Level.WARNING, sourceMethod + " -> Exception while starting remote control service ..", exp);
            exceptionMessage = exp.getMessage();
            errorCode = Math.toIntExact(DCAPIErrorCodes.INTERNAL_ERROR);
            isRdsInitSuccess = false;
        } finally {
            try {
                if (exceptionMessage != null && !exceptionMessage.equals("")) {
                    RDSChatHandler.getInstance().deleteRDSChatCache(resourceId);
                    RDSUtil.getInstance().clearRDSSettingsFromCache(resourceId, customerId);
                    RDSShadowUserSesHandler.getInstance().clearShadowUserDetailsInCache(resourceId);
                    connectionStatus = 2;
                    rdsConnectionProps.put("MEETING_STATUS", connectionStatus);//NO I18N
                    // The first element of the parsed message becomes REMARKS and the second
                    // REMARKS_ARGS; REMARKS_ARGS is left unchanged when the second element is
                    // null.
                    String[] remark = I18NUtil.parseI18NString(exceptionMessage);
                    remarksArg = remark[1];
                    remarks = remark[0];
                    rdsConnectionProps.put("REMARKS", remarks); //NO I18N
                    if (remarksArg != null) {
                        rdsConnectionProps.put("REMARKS_ARGS", remarksArg); //NO I18N
                    }
                    // For the two mapped codes the event log gets that code's own remark, with the
                    // computer name as its argument, instead of the parsed message.
                    if (errorCode == 70001 || errorCode == 1122) {
                        remark[0] = RDSUtil.getInstance().getEventLogRemarks(errorCode);
                        remark[1] = computerName;
                    }
                    DCEventLogUtil.getInstance().addEvent(402, userName, resMap, remark[0], remark[1], false, customerId);
                    RDSUtil.getInstance().updateRCOngoingMeetings(rdsConnectionProps);
                } else if (exceptionMessage == null) {
                    RDSUtil.getInstance().deleteErrorCode(resourceId);
                    out.log(Level.INFO, "{0} -> EXCEPTION MESSAGE IS NULL !! ", new Object[]{sourceMethod});
                }
                out.log(Level.INFO, "{0} -> Ends here for machine: {1}", new Object[]{sourceMethod, computerName});//NO I18N
                out.log(Level.FINE, "{0} RDS init info : {1}", new Object[]{sourceMethod, rdsConnectionMap});//NO I18N
                out.log(Level.INFO, "{0} #################### Ending Service Method ####################", new Object[]{sourceMethod});//NO I18N

            } catch (SyMException exp) {
                out.log(Level.WARNING, sourceMethod + " --> Exception while updating failure status in OngoingMeetings for given computerName : " + computerName, exp);
            } catch (Exception exp) {
                out.log(Level.WARNING, sourceMethod + " --> Exception while clearing remote control resources..", exp);
            }
        }
        if (isRdsInitSuccess) {
            rdsInitStatusMap.put("isSuccess", Boolean.TRUE);//NO I18N
            rdsInitStatusMap.put("connectionDetails", rdsConnectionMap);//NO I18N
            rdsInitStatusMap.put("settingsDetails", rdsSettingsInfoMap);//NO I18N
        } else {
            rdsInitStatusMap.put("isSuccess", Boolean.FALSE);//NO I18N
            rdsInitStatusMap.put("errorCode", errorCode);//NO I18N
        }
        return rdsInitStatusMap;
    }

    /**
     * Handles the outcome of a session start. It reads the meeting status cached for the resource,
     * normalises it and stores it in the ongoing-meeting row. It then either keeps the session or
     * deletes its details and stops the service, updates the event log, and publishes
     * connectionId, ERROR_MESSAGE, ERROR_ARG and KB_URL under the resource id in the
     * rcConnectionProps cache. Finally it forwards the result to the summary server. resourceID,
     * customerID, ignoreRdp and the customer's IS_PROMPT_ENABLED are read before the try, so a
     * missing value throws out of the method before anything is written.
     */
    public void updateConnectionStatus(Properties connProps) {
        String sourceMethod = "RDSConnectionHandler::updateConnectionStatus";//No I18N
        int AGENT_VERSION_MISMATCH = 3003;
        String remarksArgs = null;
        int connectionStatus = 0;
        long resourceId = (Long) connProps.get("resourceID");
        long customerId = (Long) connProps.get("customerID");
        String ipAddress = (String) connProps.get("ipAddress");//NO I18N
        String eventTimeOut = (String) connProps.get("eventTimeOut");//NO I18N
        HashMap settingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
        int promptUser = (Integer) settingsHash.get("IS_PROMPT_ENABLED");  //NO I18N
        boolean isRdsInitSuccess = false;
        Properties rdsConnectionProps = new Properties();
        Map<String, Object> rdsConnectionMap = new HashMap<>();
        int errorCode = 0;
        Integer osPlatform = 0;
        String exceptionMessage = "";
        String computerName = "";
        String domainName = "";
        String userName = "";
        boolean isSAS = CustomerInfoUtil.isSAS();
        String remarks = null;
        String remarksArg = "";
        HashMap resMap = null;
        String errorMessage = "";
        String meetingKey = null;
        String uniqueValue = "";
        Properties rcProp = (Properties) connProps.get("rcProp");//NO I18N
        Properties validateServiceProps = (Properties) connProps.get("validateServiceProps");//NO I18N
        int ignore_rdp = (int) connProps.get("ignoreRdp");   //NO I18N
        try {
            resMap = RDSUtil.getInstance().getResourceMap(resourceId);
            osPlatform = (Integer) resMap.get("osPlatform");  //NO I18N
            computerName = (String) resMap.get("computerName");  //NO I18N
            domainName = (String) resMap.get("domainName");  //NO I18N
            uniqueValue = (String) resMap.get("uniqueValue");  //NO I18N
            // With nothing cached the status stays 0, which the switch below turns into 100.
            Integer connStatFromCache = ServiceUtil.getInstance().getMeetingStatusForResFromCache(resourceId);
            if (connStatFromCache != null) {
                connectionStatus = connStatFromCache;
            } else {
                out.log(Level.INFO, "{0} ->  Meeting DO is empty while getting connection status from cache {1}", new Object[]{sourceMethod, connectionStatus});//NO I18N
            }

            out.log(Level.INFO, "{0} -> Receiving Connection Status : {1}", new Object[]{sourceMethod, connectionStatus});//NO I18N

            // Normalises the raw status. 1 is kept only if an encoded meeting key exists and
            // otherwise becomes 2 with the not-established remark. The listed codes pass
            // unchanged. 30 and 31 become 34, and 33 becomes 100, only when eventTimeOut is
            // exactly "true". Every unlisted value, 0 and 2 included, becomes 100.
            switch (connectionStatus) {
                case 1: {
                    meetingKey = RDSUtil.getInstance().getEncodedMeetingKey(resourceId);
                    if (meetingKey != null) {
                        isRdsInitSuccess = true;
                        remarks = null;
                        remarksArgs = null;
                    } else {
                        remarks = "desktopcentral.webclient.tools.remotecontrol.connection_not_established"; //NO I18N
                        remarksArgs = null;
                        connectionStatus = 2;
                    }
                    break;
                }
                // The below status codes are kept as they are
                case 8:
                case 12:
                case 15:
                case 16:
                case 17:
                case 19:
                case 23:
                case 32:
                case 35:
                case 123:
                case 3:
                    break;
                case 30:
                case 31:
                {
                    if (eventTimeOut != null && eventTimeOut.equals("true")) {
                        connectionStatus = 34;
                    }
                }
                break;
                case 33:
                {
                    if (eventTimeOut != null && eventTimeOut.equals("true")) {
                        connectionStatus = 100;
                    }
                }
                break;
                case 300: //linux gui acquire error from agent
                {
                    //Increment the ME tracking param for linux_gui errors
                    RDSUtil.incrementMETrackParamValues("Linux_GUI_Error");//No I18N
                }
                break;
                case 301: //Wayland support error from agent
                {
                    //Increment the ME tracking param for Wayland errors
                    RDSUtil.incrementMETrackParamValues("Linux_Wayland");//No I18N
                }
                break;
                default: {
                    connectionStatus = 100; //Keeping the default status value as 100 for further review cases
                }
                break;
            }
            // With prompting on, statuses other than 1, 123 and 3 become 4, except that 30, 31, 32
            // and 33 are kept when no timeout was flagged. Examples: 100 becomes 4; 32 without a
            // timeout stays 32; 30 with a timeout first became 34 above and then becomes 4. So
            // with prompting on, the 100/15 branch below is not reached.
            if (promptUser == 1) {
                if ((connectionStatus != 1 && connectionStatus != 123 && connectionStatus != 3) && ((eventTimeOut != null && eventTimeOut.equals("true")) || (connectionStatus != 33 && connectionStatus != 30 && connectionStatus != 31 && connectionStatus != 32))) {
                    connectionStatus = 4; //If prompt is enabled, Due to timeout event we are overriding the status as 4(USER didn't respond)                        
                }
            }

            // Status 100 or 15 clears the cached settings, stores the connection-failed remark
            // with "ip@@@computer" arguments, and records error code 14012 for SAS or 14001
            // otherwise.
            if (connectionStatus == 100 || connectionStatus == 15) {
                out.log(Level.INFO, "{0} -> IP MISMATCH ", new Object[]{sourceMethod});
                RDSUtil.getInstance().clearRDSSettingsFromCache(resourceId, customerId);
                remarks = "desktopcentral.webclient.tools.remotecontrol.connection_failed"; //NO I18N
                remarksArgs = ipAddress + "@@@" + computerName; //NO I18N

                //Send NAT/IP mismatch notification.
                RDSUtil.getInstance().updateErrorCode(resourceId, (isSAS ? 14012 : 14001));

            }
            // For 34, 32 and 35 the remark is the resolved message text from the remark status
            // map, not a key, and the error code 14012 is stored.
            if (connectionStatus == 34 || connectionStatus == 32 || connectionStatus == 35) {
                out.log(Level.INFO, "{0}{1}{2}", new Object[]{sourceMethod, connectionStatus, resourceId});// NO I18N
                RDSUtil.getInstance().clearRDSSettingsFromCache(resourceId, customerId);
                remarks = I18N.getMsg((String) RDSUtil.getInstance().getRemarkStatusMap().get(connectionStatus), new Object[0]);//NO I18N
                remarksArgs = ipAddress + "@@@" + computerName; //NO I18N
                RDSUtil.getInstance().updateErrorCode(resourceId, 14012);
            }
            // Any status not given a remark above takes the remark-status-map entry for its code,
            // with no arguments.
            if (remarks == null) {
                HashMap remarkStatusMap = RDSUtil.getInstance().getRemarkStatusMap();
                remarks = (String) remarkStatusMap.get(connectionStatus);
                remarksArgs = null;
            }
            if (connectionStatus == 6) {
                remarksArgs = RDSUtil.getInstance().getCurrentTime();
            }
            // Only the status, remark, arguments and resource id are written here; the rest of the
            // row is left as validateRdsService wrote it.
            rdsConnectionProps.put("MEETING_STATUS", connectionStatus);  //NO I18N
            if (remarks != null) {
                rdsConnectionProps.put("REMARKS", remarks);
            }
            if (remarksArgs != null) {
                rdsConnectionProps.put("REMARKS_ARGS", remarksArgs);
            }

            rdsConnectionProps.put("RESOURCE_ID", resourceId);
            RDSUtil.getInstance().updateRCOngoingMeetings(rdsConnectionProps);

            // A missing userID throws NullPointerException inside the try and ends in the
            // INTERNAL_ERROR path with that exception's message.
            long userId = (Long) connProps.get("userID");//NO I18N
            String alreadySharedUser = RDSUtil.getInstance().getUserName(userId);
            boolean isAlreadyShared = ServiceUtil.getInstance().checkRDSStatus(domainName, computerName, ipAddress, userId, customerId, uniqueValue, osPlatform);
            // Statuses 1, 30, 31, 33 and 123 keep the session. If the sharing check then confirms
            // it, the calling user's name is returned as alreadySharedUser; otherwise errorCode is
            // set to IN_DEMO_MODE.
            if (connectionStatus == 1 || connectionStatus == 30 || connectionStatus == 31 || connectionStatus == 33 || connectionStatus == 123) {
                if (isAlreadyShared) {
                    rdsConnectionMap.put("alreadySharedUser", alreadySharedUser);  //NO I18N
                    isRdsInitSuccess = true;
                } else {

                    errorCode = Math.toIntExact(DCAPIErrorCodes.IN_DEMO_MODE);
                    isRdsInitSuccess = false;
                }
            } else {
                // Every other status ends the session. The stored session and user details for the
                // connection id are deleted, the service on the computer is stopped, and the
                // status is returned with a MEETING_STATUS_ERROR code. A missing connectionId is
                // passed as the text "null".
                DCApiFactoryProvider.getDCRemoteAccessAPI().deleteRCSessionAndUserDetails(resourceId, String.valueOf(connProps.get("connectionId")));
                out.log(Level.WARNING, "{0} --------- Stopping RDS Service ----------", new Object[]{sourceMethod});
                out.log(Level.WARNING, "ComputerName : {0} ConnectionStatus : {1}", new Object[]{computerName, connectionStatus});  //No I18N
                boolean isStopped = ServiceUtil.getInstance().stopRDSService(resourceId, domainName, ipAddress);
                if (!isStopped) {
                    out.log(Level.WARNING, "{0} -> Failed to stop the remote desktop sharing service on remote machine ", new Object[]{sourceMethod, computerName});//NO I18N
                }
                isRdsInitSuccess = false;
                errorCode = Math.toIntExact(DCAPIErrorCodes.MEETING_STATUS_ERROR);
                rdsConnectionMap.put("meetingStatus", connectionStatus);
            }
            // These statuses get the event-log remark for their own code with the computer name as
            // argument. 300 and 301 also update the stored error code to 14002, and 17, 19 and 23
            // update it to 14003.
            if (connectionStatus == 17 || connectionStatus == 19 || connectionStatus == 23 || connectionStatus == 300 || connectionStatus == 301 || connectionStatus == 4 || connectionStatus == 3 || connectionStatus == 100 || connectionStatus == 15) {
                remarks = RDSUtil.getInstance().getEventLogRemarks(connectionStatus);
                if (connectionStatus == 300 || connectionStatus == 301) {
                    //Already entry exist in DB table, Need to update the error code
                    RDSUtil.getInstance().updateErrorCode(resourceId, 14002);
                } else if (connectionStatus == 17 || connectionStatus == 19 || connectionStatus == 23) {
                    RDSUtil.getInstance().updateErrorCode(resourceId, 14003);
                }
                remarksArgs = computerName;
            }
            // Statuses 4 and 3 add no event-log entry here. All others add or update the event
            // whose id validateRdsService stored as eventLogID.
            if ((connectionStatus != 4) && (connectionStatus != 3)) {
                //Adding or updating entry in Summary and Uieventlog table
                Long eventLogID = (Long) connProps.get("eventLogID");//NO I18N
                DCEventLogUtil.getInstance().addorUpdateEvent(eventLogID, 402, userName, resMap, remarks, remarksArgs, false, customerId);
            }
            // For 4 and 3 the remark is replaced by the viewer remark, which then reaches the
            // rcConnectionProps cache entry and the summary server.
            if (connectionStatus == 4 || connectionStatus == 3) {
                remarks = RDSUtil.getInstance().getRDSViewerEventLogRemarks(connectionStatus);
            }

            // Outside SAS, any status other than 1 and 123 clears the chat cache and the cached
            // meeting data; 30, 31 and 33 are cleared here too.
            if ((!isSAS) && connectionStatus != 1 && connectionStatus != 123) {
                RDSChatHandler.getInstance().deleteRDSChatCache(resourceId);
                ServiceUtil.getInstance().deleteRCMeetingsForResFromCache(String.valueOf(resourceId));
            }

            //Checking for shadow user session
            String shadowUserName = (String) connProps.get("shadowUserName");     //NO I18N
            // Uses the same shadow-session test as validateRdsService, so details cached there are
            // removed here.
            if (shadowUserName != null && !shadowUserName.equalsIgnoreCase("Desktop") && osPlatform == 1) {
                out.log(Level.INFO, "{0} -> Clear ShadowUserDetails in Cache ", new Object[]{sourceMethod});
                RDSShadowUserSesHandler.getInstance().clearShadowUserDetailsInCache(resourceId);
            }
        } catch (SyMException exp) {
            out.log(Level.WARNING, sourceMethod + " -> SYMException while starting remote control service ...", exp);
            errorCode = exp.getErrorCode();
            errorMessage = exp.getMessage();
            out.log(Level.INFO, "Error code got : {0}", errorCode); //No I18N
            switch (errorCode) {
                case 1122:
                    errorMessage = "[i18n]dc.common.AGENT_VER_INCOMPATIBLE[/i18n]";//NO I18N
                    RDSUtil.getInstance().updateErrorCode(resourceId, AGENT_VERSION_MISMATCH);
                    break;
                case 70001:
                    errorMessage = "[i18n]dc.common.AGENT_NOT_REACHABLE[/i18n]";//NO I18N
                    RDSUtil.getInstance().updateErrorCode(resourceId, 70001);
                    break;
            }
            exceptionMessage = errorMessage;
            isRdsInitSuccess = false;
        } catch (Exception exp) {
            out.log(Level.WARNING, sourceMethod + " -> Exception while starting remote control service ..", exp);
            exceptionMessage = exp.getMessage();
            errorCode = Math.toIntExact(DCAPIErrorCodes.INTERNAL_ERROR);
            isRdsInitSuccess = false;
        } finally {
            try {
                if (exceptionMessage != null && !exceptionMessage.equals("")) {
                    DCApiFactoryProvider.getDCRemoteAccessAPI().deleteRCSessionAndUserDetails(resourceId, String.valueOf(connProps.get("connectionId")));
                    if (!isSAS) {
                        RDSChatHandler.getInstance().deleteRDSChatCache(resourceId);
                    }
                    RDSUtil.getInstance().clearRDSSettingsFromCache(resourceId, customerId);
                    RDSShadowUserSesHandler.getInstance().clearShadowUserDetailsInCache(resourceId);
                    connectionStatus = 2;
                    rdsConnectionProps.put("MEETING_STATUS", connectionStatus);  //NO I18N
                    String[] remark = I18NUtil.parseI18NString(exceptionMessage);
                    remarksArg = remark[1];
                    remarksArgs = remarksArg;
                    remarks = remark[0];
                    rdsConnectionProps.put("REMARKS", remarks);
                    if (remarksArg != null) {
                        rdsConnectionProps.put("REMARKS_ARGS", remarksArg);
                    }
                    if (errorCode == 70001 || errorCode == 1122) {
                        remark[0] = RDSUtil.getInstance().getEventLogRemarks(errorCode);
                        remark[1] = computerName;
                    }
                    DCEventLogUtil.getInstance().addEvent(402, userName, resMap, remark[0], remark[1], false, customerId);
                    RDSUtil.getInstance().updateRCOngoingMeetings(rdsConnectionProps);
                } else if (exceptionMessage == null) {
                    RDSUtil.getInstance().deleteErrorCode(resourceId);
                    out.log(Level.INFO, "{0} -> EXCEPTION MESSAGE IS NULL !! ", new Object[]{sourceMethod});
                }
                // This entry is written on every path, success included, with whatever remark and
                // arguments were reached. validateRdsService removes it again when the next
                // session starts.
                Map resourceMap = new HashMap<>();
                resourceMap.put("connectionId", connProps.get("connectionId"));
                resourceMap.put("ERROR_MESSAGE", remarks);
                resourceMap.put("ERROR_ARG", remarksArgs);

                Map<String, String> rdsStatusMap = RDSUtil.getInstance().getRdsStatusForResourceId(resourceId);
                String kbURL = rdsStatusMap.get("kbURL");
                // A non-empty kbURL from the resource's RDS status is passed through
                // UrlReplacementUtil before it is stored.
                if (kbURL != null && !kbURL.equals("")) {
                    resourceMap.put("KB_URL", UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbURL));
                }
                HashMap rcConnectionMap = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache(RDSConnectionHandler.rcConnectionProps, 2);
                // With no cached map yet, a new one is started so this resource's entry can still
                // be stored.
                if (rcConnectionMap == null) {
                    rcConnectionMap = new HashMap<>();
                }
                rcConnectionMap.put(resourceId, resourceMap);
                ApiFactoryProvider.getCacheAccessAPI().putCache(RDSConnectionHandler.rcConnectionProps, rcConnectionMap, 2);
                out.log(Level.INFO, "{0} -> Ends here for machine: {1}", new Object[]{sourceMethod, computerName});//NO I18N
                out.log(Level.FINE, "{0} RDS init info : {1}", new Object[]{sourceMethod, rdsConnectionMap});//NO I18N
                out.log(Level.INFO, "{0} #################### Ending Service Method ####################", new Object[]{sourceMethod});//NO I18N

            } catch (SyMException exp) {
                out.log(Level.WARNING, sourceMethod + " --> Exception while updating failure status in OngoingMeetings for given computerName : " + computerName, exp);
            } catch (Exception exp) {
                out.log(Level.WARNING, sourceMethod + " -> Exception while clearing remote control resources ..", exp);
            }
        }
        // Reached on every path once the try has started, so the summary server also gets failed
        // outcomes. meetingKey is only set for status 1 with a key found.
        Long userId = (Long) connProps.get("userID");
        updateRdsInitiatedDataToSummaryServer(resourceId, customerId, computerName, domainName, ipAddress, ignore_rdp, userId, connectionStatus, remarks, remarksArgs, meetingKey);
    }

    /**
     * Forwards the start outcome to the summary-server implementation from ToolsFactoryProvider;
     * any exception there is logged and not passed on, so it cannot change the caller's result.
     */
    public void updateRdsInitiatedDataToSummaryServer(Long resourceId, Long customerId, String computerName, String domainName, String ipAddress, int ignore_rdp, Long userId,
            int connectionStatus, String remarks, String remarksArg, String meetingKey) {
        try {
            ToolsFactoryProvider.getRDSHandlerImpl().updateRdsInitiatedDataToSummaryServer(resourceId, customerId, computerName, domainName, ipAddress, ignore_rdp, userId, connectionStatus, remarks, remarksArg, meetingKey);
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception while updateRdsInitiatedDataToSummaryServer", e);
        }
    }

    //------------------------------ RDS init methods ends here ------------------------------ // 
    //------------------------------ RDS connection data methods starts here ------------------------------ //
    public Map<String, Object> getRdsConnection(Long resourceId, Long loginId, Long accountId, String protocol, String emailId, String isAlreadyConnectTech, String clientIP, boolean forceViewOnly) throws Exception {
        String sourceMethod = String.format("%s::%s - ", SOURCECLASS, "getRdsConnection");//No I18N
        Long customerId = 0L;
        String computerName = "";
        String domainName = "";
        String ipAddress = "";
        Integer osPlatform = 0;
        Map<String, Object> connectionMap = new HashMap<String, Object>();
        // Without a resource id the customer id stays 0 and the platform 0, so the settings
        // lookups below use customer 0.
        if (resourceId != null) {
            HashMap resMap = RDSUtil.getInstance().getResourceMap(resourceId);
            computerName = (String) resMap.get("computerName");  //NO I18N
            domainName = (String) resMap.get("domainName");  //NO I18N
            ipAddress = (String) resMap.get("ipAddress");  //NO I18N
            customerId = (Long) resMap.get("customerId");  //NO I18N
            osPlatform = (Integer) resMap.get("osPlatform");  //NO I18N
        }
        boolean isUserHasCallAccess = DMUserHandler.isUserInRole(loginId, "ToolsCall_Epr");
        connectionMap.put("isUserHasCallAccess", isUserHasCallAccess);
        // File transfer is reported as disabled when the global setting says so or when the
        // session is forced to view-only.
        connectionMap.put("isFTDisabled", RDSUtil.getInstance().isFileTransferDisabled() || forceViewOnly);       //NO I18N
        String viewerType = "html5Viewer";
        HashMap settingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
        HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
        // The viewer type defaults to "html5Viewer" and is only replaced by a VIEWER_TYPE tech
        // setting for this account; an "activeX" choice is then turned back to "html5Viewer" for
        // platforms 2 and 3.
        if (accountId != null) {
            HashMap techSettingsHash = RDSUtil.getInstance().getRCTechSettingHash(customerId, accountId);
            if (!techSettingsHash.isEmpty()) {
                viewerType = (String) techSettingsHash.get("VIEWER_TYPE");
            }
        }
        if ((osPlatform == 3 || osPlatform == 2) && viewerType.equalsIgnoreCase("activeX")) {
            viewerType = "html5Viewer";
        }
        String viewOnlyMode = ((Integer) settingsHash.get("IS_VIEW_ONLY_MODE")).toString();     //NO I18N
        String showQuickLaunch = ((Integer) settingsHash.get("SHOW_QUICK_LAUNCH")).toString();           //NO I18N    
        String isHideCursor = (((Integer) settingsHash.get("IS_MOUSE_POINTER")).toString());    //NO I18N
        String isDefaultBlankScreen = ((Integer) settingsHash.get("IS_SHOW_BLANK_SCREEN")).toString();    //NO I18N    
        String isDefaultBlockInput = ((Integer) settingsHash.get("IS_LOCK_KEYBOARD_MOUSE")).toString();    //NO I18N    

        String serverPort = (((Integer) connDetailsHash.get("GATEWAY_SSL_PORT")).toString());       //NO I18N
        int gatewayPortStatusCode = RDSUtil.getInstance().getGatewaySecurePortStatus();

        Integer useSSLInt = (Integer) connDetailsHash.get("USE_SSL");
        Integer useTCPConnection = (Integer) connDetailsHash.get("IS_TCP_ENABLED");
        String useSSL = "true";
        String useTCP = "false";
        String webserverPort = String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort());
        // The web server port is the HTTP port unless the protocol is "https" in any letter case.
        if (protocol != null && protocol.equalsIgnoreCase("https")) {        //NO I18N
            webserverPort = String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getSSLPort());
        }
        // Port choice, in order: the SSL gateway port by default, the non-SSL port and its status
        // when USE_SSL is 0, and the TCP SSL port with both flags "true" when IS_TCP_ENABLED is 1.
        // For example, USE_SSL 0 with IS_TCP_ENABLED 1 gives useSSL "true", useTCP "true" and
        // TCP_SSL_PORT, while keeping the non-secure port status. A null USE_SSL or IS_TCP_ENABLED
        // throws on unboxing.
        if (useSSLInt == 0) {
            useSSL = "false";
            serverPort = (((Integer) connDetailsHash.get("GATEWAY_NONSSL_PORT")).toString());    //NO I18N
            gatewayPortStatusCode = RDSUtil.getInstance().getGatewayNonSecurePortStatus();
        }
        if (useTCPConnection == 1) {
            useSSL = "true";
            useTCP = "true";
            serverPort = (((Integer) connDetailsHash.get("TCP_SSL_PORT")).toString());  //NO I18N
        }
        String gatewayStatusStr = RDSUtil.getInstance().getGatewayPortStatusString(gatewayPortStatusCode);

        // The server name sent to the viewer is the local server's IP address rather than its host
        // name.
        String serverName = InetAddress.getLocalHost().getHostName();
        serverName = getIP(serverName);

        if (emailId == null) {
            emailId = "NA";
        }
        // When the key is not ready yet, the loop sleeps 500 ms up to 25 times, about 12.5 s, and
        // stops at the first non-null key; the calling thread is blocked meanwhile.
        String encodedMeetingKey = RDSUtil.getInstance().getEncodedMeetingKey(resourceId);
        if (encodedMeetingKey == null) {
            for (int i = 0; i <= 24; i++)//Checking for a maximum time of about 12 seconds
            {
                Thread.sleep(500);
                encodedMeetingKey = RDSUtil.getInstance().getEncodedMeetingKey(resourceId);
                if (encodedMeetingKey != null) {
                    out.log(Level.INFO, "{0} Inside loop : Now getMeetingKey is not null {1}", new Object[]{sourceMethod, encodedMeetingKey});//NO I18N
                    break;
                }
            }
        }

        // Stores the current time in the cached meeting data only once a key exists.
        if (encodedMeetingKey != null) {
            Long currentTime = System.currentTimeMillis();
            ServiceUtil.getInstance().updateMeetingDOInCache(resourceId, currentTime, null);
        }
        Long clientId = Long.valueOf(KeyGenerator.generateClientId(1)); //Fixing a client id for webclient which will be used for the whole session period
        connectionMap.put("clientId", clientId);//NO I18N
        String clientID = Long.toString(clientId);
        if (!CustomerInfoUtil.isSAS()) {
            // A ticket is only issued outside SAS; platform 1 gets an RDS_VIEWER ticket and every
            // other platform an RDS_NEW_VIEWER ticket, both bound to this client id.
            connectionMap.put("ticket", DCApiFactoryProvider.getDCRemoteAccessAPI().generateTicket(osPlatform == 1 ? "RDS_VIEWER" : "RDS_NEW_VIEWER", "clientId", clientID));//NO I18N
        }
        String meetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resourceId);
        RDSSession rdsSession = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
        // Adds the client id to the same viewer-id list that createSession fills; a missing
        // session throws NullPointerException here.
        rdsSession.addGeneratedViewerId(clientId);

        String gatewaySecurePort = (((Integer) connDetailsHash.get("GATEWAY_SSL_PORT")).toString());       //NO I18N
        String gatewayNonSecurePort = (((Integer) connDetailsHash.get("GATEWAY_NONSSL_PORT")).toString());   //NO I18N

        // A missing key is sent as "" rather than left out, and the is-alive notification is only
        // sent when a key exists.
        if (encodedMeetingKey != null) {
            connectionMap.put("meetingKey", encodedMeetingKey);
            RDSTerminationHandler.notifyIsAliveThread();
        } else {
            out.log(Level.WARNING, "{0} --> Meeting key is null !!", new Object[]{sourceMethod});
            connectionMap.put("meetingKey", "");//NO I18N
        }

        String connectionID = RDSUtil.getInstance().getRDSConnectionIdFromCache(resourceId);
        connectionMap.put("connectionID", connectionID);//NO I18N
        connectionMap.put("isMSP", CustomerInfoUtil.getInstance().isMSP());
        connectionMap.put("viewerType", viewerType);//NO I18N
        connectionMap.put("computerName", computerName);//NO I18N
        connectionMap.put("domainName", domainName);//NO I18N
        connectionMap.put("ipAddress", ipAddress);//NO I18N
        connectionMap.put("serverName", serverName);//NO I18N
        connectionMap.put("webserverport", webserverPort);//NO I18N
        connectionMap.put("serverPort", serverPort);//NO I18N
        connectionMap.put("serverPortStatus", gatewayStatusStr);//NO I18N       
        connectionMap.put("ftpPort", 8031);//NO I18N
        connectionMap.put("useSSL", useSSL);//NO I18N
        connectionMap.put("useTCP", useTCP);//NO I18N
        connectionMap.put("email", emailId);//NO I18N
        connectionMap.put("viewerRole", "Viewer");//NO I18N
        // forceViewOnly overrides the customer setting, in the same way as in validateRdsService.
        if (forceViewOnly) {
            viewOnlyMode = "1";
        }
        connectionMap.put("viewOnlyMode", viewOnlyMode);//NO I18N
        connectionMap.put("showQuickLaunch", showQuickLaunch);//NO I18N
        connectionMap.put("isHideCursor", isHideCursor);//NO I18N
        connectionMap.put("isDefaultBlankScreen", isDefaultBlankScreen);//NO I18N
        connectionMap.put("isDefaultBlockInput", isDefaultBlockInput);//NO I18N
        String osName = getOSNameForResourceID(resourceId);
        // Platform 3 is always labelled "Linux", whatever OS_NAME holds; other platforms use the
        // stored OS name, which defaults to "Windows".
        if (osPlatform == 3) {
            connectionMap.put("osName", "Linux");//NO I18N
        } else {
            connectionMap.put("osName", osName);//NO I18N
        }
        connectionMap.put("osPlatform", osPlatform);//NO I18N
        // The multi-monitor message is shown by default; only a stored SHOW_MM_MESSAGE value for
        // this login changes it.
        String showMultiMonitorMsg = ToolsCommonUtil.getInstance().getToolsTechParamValue(loginId, "SHOW_MM_MESSAGE");       //NO I18N
        if (showMultiMonitorMsg == null) {
            showMultiMonitorMsg = "true";
        }
        connectionMap.put("showMultiMonitorMsg", showMultiMonitorMsg);//NO I18N
        Map<String, Object> ftSettingsMap = getFileTransferSettings(customerId);
        connectionMap.put("fileTransferSettings", ftSettingsMap);//NO I18N
        if (isAlreadyConnectTech != null) {
            connectionMap.put("isAlreadyConnectTech", isAlreadyConnectTech);//NO I18N
        }
        // The WebSocket ports come from the connection details hash, while their statuses come
        // from ToolsCommonUtil.
        String viewerSecurePort = gatewaySecurePort;
        int viewerSecurePortStatus = ToolsCommonUtil.getInstance().getGatewaySecurePortStatus();
        String viewerNonSecurePort = gatewayNonSecurePort;
        int viewerNonSecurePortStatus = ToolsCommonUtil.getInstance().getGatewayInsecurePortStatus();
        // isRtcEnabled is Boolean.TRUE when RTC is on but the string "false" when it is off, so
        // readers must accept both types. The TURN status is also written to the session.
        if (RDSUtil.getInstance().isRtcEnabled()) {
            connectionMap.put("isRtcEnabled", Boolean.TRUE);
            String relayIp = RTCTurnServerManager.getInstance().getRelayIpAddress();
            if (relayIp != null) {
                connectionMap.put("relayIp", relayIp);
            }
            int turnPortStatus = RTCTurnServerManager.getInstance().getTurnPortStatus();
            rdsSession.setTurnPortStatus(turnPortStatus);
            connectionMap.put("turnPortStatus", turnPortStatus);
        } else {
            connectionMap.put("isRtcEnabled", "false");
        }
        connectionMap.put("wsSecurePort", viewerSecurePort);//NO I18N
        connectionMap.put("wsSecurePortStatus", viewerSecurePortStatus);//NO I18N
        connectionMap.put("wsNonSecurePort", viewerNonSecurePort);//NO I18N
        connectionMap.put("wsNonSecurePortStatus", viewerNonSecurePortStatus);//NO I18N

        connectionMap.put("clientIp", clientIP);//NO I18N
        connectionMap.put("serverLogLevel", SyMUtil.getCurrentLogLevel());//NO I18N
        out.log(Level.INFO, "{0}Connection props..,{1}", new Object[]{sourceMethod, connectionMap});
        out.log(Level.INFO, "{0}################### Create RDS Connection Ends #################", new Object[]{sourceMethod});
        return connectionMap;
    }

    /**
     * Reports who currently holds the computer and the meeting status, plus reason-box and
     * integration settings and chat data. isAlreadyShared is true only when the sharing check
     * succeeds and the holder's name is found. When the computer is not shared but the cache says
     * status 1, the status from the database replaces the cached one, since the two can differ.
     */
    public Map<String, Object> getSharedDetails(Long resourceId, Long customerId, String userName, Long userId, String techSessionId) throws SyMException {
        String sourceMethod = String.format("%s::%s - ", SOURCECLASS, "getSharedDetails");//No I18N
        Map<String, Object> sharedConnMap = new HashMap<>();
        String computerName = "";
        String domainName = "";
        String uniqueValue = "";
        Integer osPlatform = 0;
        //check for already shared status
        HashMap resMap = RDSUtil.getInstance().getResourceMap(resourceId);
        computerName = (String) resMap.get("computerName");  //NO I18N
        domainName = (String) resMap.get("domainName");  //NO I18N
        uniqueValue = (String) resMap.get("uniqueValue");  //NO I18N
        osPlatform = (Integer) resMap.get("osPlatform");  //NO I18N
        // The IP address is read from the stored data object rather than from the resource map
        // used for the other fields.
        String ipAddress = RDSUtil.getInstance().getIpAddressFromDO(resourceId);
        out.log(Level.FINE, "{0}UserName : {1}, Computer/IP : {2}/{3}, Domain : {4}, CustomerID : {5}", new Object[]{sourceMethod, userName, computerName, ipAddress, domainName, customerId});
        boolean isAlreadyShared = ServiceUtil.getInstance().checkRDSStatus(domainName, computerName, ipAddress, userId,
                customerId, uniqueValue, osPlatform);
        out.log(Level.FINE, "{0}IsAlreadyShared : {1}", new Object[]{sourceMethod, isAlreadyShared});
        Long alreadySharedUserID = ServiceUtil.getInstance().getCurrentRDSessionUserID(resourceId);
        String alreadySharedUser = RDSUtil.getInstance().getUserName(alreadySharedUserID);
        sharedConnMap.put("currentUser", userName);
        Integer meetingStatus = ServiceUtil.getInstance().getMeetingStatusForResFromCache(resourceId);
        sharedConnMap.put("meetingStatus", meetingStatus);
        out.log(Level.FINE, "{0}Already shared userID - {1} and Name - {2}", new Object[]{sourceMethod, alreadySharedUserID, alreadySharedUser});
        if (isAlreadyShared && alreadySharedUser != null) {
            sharedConnMap.put("isAlreadyShared", true);
            sharedConnMap.put("alreadySharedUser", alreadySharedUser);
        } else {
            sharedConnMap.put("isAlreadyShared", false);
        }
        if (!isAlreadyShared && meetingStatus != null && meetingStatus.equals(1)) {
            Integer meetingStatusInDB = ServiceUtil.getInstance().getMeetingStatusForResFromDB(resourceId);
            out.log(Level.INFO, "meetingStatusInDB - {0}, meetingStatusInCache - {1}", new Object[]{meetingStatusInDB, meetingStatus});
            sharedConnMap.put("meetingStatus", meetingStatusInDB);
        }
        sharedConnMap.put("rdsConfData", getRDSConnectionData(customerId));
        if (!CustomerInfoUtil.isSAS()) {
            // Outside SAS the chat handler may return a new map, which replaces sharedConnMap
            // before it is returned; in SAS the sharing flag is reported as isAlreadyConnectTech
            // instead.
            sharedConnMap = RDSChatHandler.getInstance().setRDSPropsForRDSChat(sharedConnMap, userId, techSessionId);
            RDSChatHandler.getInstance().chatStartUpHandler(resourceId, techSessionId);
        } else {
            sharedConnMap.put("isAlreadyConnectTech", isAlreadyShared);
        }
        out.log(Level.INFO, "{0}Is already shared - {1}", new Object[]{sourceMethod, isAlreadyShared});
        out.log(Level.INFO, "{0}Shared session details - {1}", new Object[]{sourceMethod, sharedConnMap});
        return sharedConnMap;
    }

    /**
     * The reason box is enabled only when IS_REASONBOX_ENABLED reads "100" as text; 100 gives true
     * and 0 gives false. A null setting throws at toString.
     */
    private Map<String, Object> getRDSConnectionData(Long customerId) {
        Map<String, Object> rdsDataMap = new HashMap<>();
        rdsDataMap.put("sdpRdsEnabled", SolutionUtil.getInstance().isRDSIntegrationMode());//NO I18N
        HashMap settingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
        String reasonBoxStr = settingsHash.get("IS_REASONBOX_ENABLED").toString();  //NO I18N
        boolean reasonBox = false;
        if (reasonBoxStr != null && reasonBoxStr.equals("100")) {
            reasonBox = true;
        }
        rdsDataMap.put("isReasonBoxEnabled", reasonBox);//NO I18N
        return rdsDataMap;
    }

    //------------------------------ RDS connection data methods ends here ------------------------------ // 
    //------------------------------ RDS disconnection methods starts here ------------------------------ //
    public Map<String, Object> disconnect(Long resourceId, Long customerId, Long userId, boolean msiVersionFailure) {
        String sourceMethod = String.format("%s::%s - ", SOURCECLASS, "disconnect");//No I18N
        out.log(Level.INFO, "{0} ################## Remote Control disconnection starts #################", new Object[]{sourceMethod});
        Map<String, Object> disconnectMap = new HashMap<>();
        disconnectMap.put("operation", "disconnect");//NO I18N
        disconnectMap.put("status", Boolean.FALSE);//NO I18N
        // An MSI version failure marks the WebSocket session tracking status for the resource
        // before disconnecting; resource id 0 is skipped.
        if (msiVersionFailure && resourceId != 0L) {
            RDSUtil.getInstance().updateWsSessionTrackingStatusForResId(resourceId, RDSSession.WsSessionStatus.MSI_VERSION_ERROR);
        }
        try {
            boolean operationStatus = false;
            operationStatus = disconnectRDS(resourceId, userId, customerId);
            if (operationStatus) {
                disconnectMap.put("status", Boolean.TRUE);//NO I18N
            }
            out.log(Level.INFO, "{0}Disconnecting from resourceID : {1}, userID : {2}, Disconnection status : {3}", new Object[]{sourceMethod, resourceId, userId, operationStatus});
        } catch (Exception ex) {
            out.log(Level.SEVERE, sourceMethod + "Exception while disconnecting RDS", ex);
        }
        out.log(Level.INFO, "{0} ############## Remote Control disconnection ends ###############", new Object[]{sourceMethod});
        return disconnectMap;
    }

    /**
     * Ends the session for a resource. It logs the disconnect event, writes status 5 for WAN
     * computers or 6 for others, clears the connection id, sends STOPMEET and removes the cached
     * meeting data. WAN computers have their settings re-cached, while the others have the service
     * stopped. It returns true on success. On failure it writes status 2 with the exception's
     * message and rethrows it as SyMException 1002. The chat stop and the summary update run only
     * after success.
     */
    public boolean disconnectRDS(Long resourceID, Long userID, Long customerId) throws SyMException {
        String sourceMethod = String.format("%s::%s - ", SOURCECLASS, "disconnectRDS");//No I18N
        out.log(Level.FINEST, "{0}Disconnecting for resourceID : {1}", new Object[]{sourceMethod, resourceID});
        String userName = RDSUtil.getInstance().getUserName(userID);
        out.log(Level.FINEST, "{0}Currently logged in user ID : {1}, Name - {2}", new Object[]{sourceMethod, userID, userName});

        Boolean isUpdateTime = Boolean.TRUE;
        String computerName = "";
        String domainName = "";
        String eventRemarks = "";
        Object eventRemarksArgs = null;
        boolean isWANResource = false;
        // Resource and settings lookups run before the try, so their failures propagate without a
        // status-2 row; a missing isWanResource value throws on unboxing.
        HashMap resMap = new HashMap();
        resMap = RDSUtil.getInstance().getResourceMap(resourceID);
        HashMap settingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
        int promptUser = (Integer) settingsHash.get("IS_PROMPT_ENABLED");  //NO I18N
        String promptStatus = Integer.toString(promptUser);
        computerName = (String) resMap.get("computerName");  //NO I18N
        domainName = (String) resMap.get("domainName");  //NO I18N
        isWANResource = (Boolean) resMap.get("isWanResource");  //NO I18N
        // promptStatus goes into resMap so the event log entry below carries the prompt setting.
        resMap.put("promptStatus", promptStatus);

        Properties rdsConnectionProps = new Properties();
        rdsConnectionProps.put("RESOURCE_ID", resourceID); //NO I18N
        rdsConnectionProps.put("CUSTOMER_ID", customerId); //NO I18N
        rdsConnectionProps.put("COMPUTER_NAME", computerName); //NO I18N
        rdsConnectionProps.put("DOMAIN_NETBIOS_NAME", domainName); //NO I18N

        rdsConnectionProps.put("LOGIN_ID", userID); //NO I18N
        String remarks = "";
        String remarksArgs = "";
        int meetingStatus = 2;
        boolean status = false;

        try {
            String time = RDSUtil.getInstance().getCurrentTime();
            remarks = "dc.tools.rds.DISCONNECTED_BY"; //disconnected
            eventRemarks = "desktopcentral.webclient.tools.remotecontrol.connection_discon_eventlog";
            eventRemarksArgs = computerName + "@@@" + userName; //NO I18N
            remarksArgs = userName + "@@@" + time; //NO I18N
            rdsConnectionProps.put("REMARKS", remarks); //NO I18N
            rdsConnectionProps.put("REMARKS_ARGS", remarksArgs); //NO I18N

            String connectionIds = RDSUtil.getInstance().getRDSConnectionIdFromCache(resourceID);
            // The connection-state check decides whether the disconnect event updates its time;
            // see isSessionConnected for the default.
            isUpdateTime = isSessionConnected(resourceID, connectionIds);
            DCEventLogUtil.getInstance().addEventforRDS(402, userName, resMap, eventRemarks, eventRemarksArgs, isUpdateTime, customerId);

            if (isWANResource) {
                out.log(Level.INFO, "{0} -> {1} initiated disconnected at {2} for Wan computer - {3}", new Object[]{sourceMethod, userName, time, computerName});

                meetingStatus = 5;
                rdsConnectionProps.put("MEETING_STATUS", meetingStatus); //NO I18N
                RDSUtil.getInstance().updateRCOngoingMeetings(rdsConnectionProps);

                RDSUtil.getInstance().clearConnectionIdFromCache(resourceID);
                //send message to agent 
                RDSUtil.getInstance().sendAgentMessage(resourceID, "STOPMEET"); //NO I18N

                //Fetching rds settings from DB and store it in the cache
                RDSUtil.getInstance().addOrUpdateRDSSettingsInCache(resourceID, customerId, userID);
            } else {
                meetingStatus = 6;
                rdsConnectionProps.put("MEETING_STATUS", meetingStatus); //NO I18N
                RDSUtil.getInstance().updateRCOngoingMeetings(rdsConnectionProps);

                RDSUtil.getInstance().clearConnectionIdFromCache(resourceID);
                //send message to agent 
                RDSUtil.getInstance().sendAgentMessage(resourceID, "STOPMEET"); //NO I18N
                // Unlike updateConnectionStatus, the stop call here gets the computer name as its
                // third argument; a false return is only logged.
                boolean isStopped = ServiceUtil.getInstance().stopRDSService(resourceID, domainName, computerName);
                if (!isStopped) {
                    out.log(Level.WARNING, "{0} -> Failed to stop the remote desktop sharing service on remote machine {1}", new Object[]{sourceMethod, computerName});
                }
            }

            out.log(Level.INFO, "{0} -> Calling deleteRCMeetingsForResFromCache", new Object[]{sourceMethod});
            ServiceUtil.getInstance().deleteRCMeetingsForResFromCache(resourceID.toString()); //NO I18N

            status = true;
        } catch (Exception ex) {
            out.log(Level.WARNING, sourceMethod + "Exception while disconnecting for given computerName : " + computerName + ", domainName : " + domainName, ex);
            rdsConnectionProps.put("MEETING_STATUS", 2); //NO I18N
            // Wrapping the message in i18n tags lets parseI18NString handle any exception text;
            // the arguments stay "NO_I18N" unless parsing gives a second element.
            String[] remarksArr = I18NUtil.parseI18NString("[i18n]" + ex.getMessage() + "[/i18n]");
            remarksArgs = "NO_I18N";
            if (remarksArr.length > 1) {
                remarksArgs = remarksArr[1];
            }
            remarks = remarksArr[0];
            rdsConnectionProps.put("REMARKS", remarks); //NO I18N
            rdsConnectionProps.put("REMARKS_ARGS", remarksArgs); //NO I18N
            RDSUtil.getInstance().updateRCOngoingMeetings(rdsConnectionProps);
            throw new SyMException(1002, ex.getMessage(), ex);
        }
        out.log(Level.FINEST, "{0} --> operation status : {1}", new Object[]{sourceMethod, status});
        if (!CustomerInfoUtil.isSAS()) {
            // The chat viewer key is "resource:DC:user", for example "101:DC:5" for resource 101
            // and user 5.
            String resourceTechId = String.valueOf(resourceID) + ":DC:" + String.valueOf(userID);
            RDSChatHandler.getInstance().rdsChatViewerStop(resourceTechId);
        }
        updateRdsDisconnectDataToSummaryServer(resourceID, customerId, computerName, domainName, userID, remarks, remarksArgs, meetingStatus);
        return status;
    }

    /**
     * Forwards the disconnect outcome to the summary-server implementation from
     * ToolsFactoryProvider; failures are logged only.
     */
    public void updateRdsDisconnectDataToSummaryServer(Long resourceID, Long customerId, String computerName, String domainName, Long userID, String remarks, String remarksArgs,
            int meetingStatus) {
        try {
            ToolsFactoryProvider.getRDSHandlerImpl().updateRdsDisconnectDataToSummaryServer(resourceID, customerId, computerName, domainName, userID, remarks, remarksArgs, meetingStatus);
        } catch (Exception e) {
            out.log(Level.WARNING, "Exception while updateRdsDisconnectDataToSummaryServer", e);
        }
    }

    /**
     * Returns FALSE only when a non-empty connection id has no RCHistoryResource row for this
     * resource. An empty or null id, a non-numeric id such as "abc" (NumberFormatException is
     * caught) or a lookup error all give TRUE.
     */
    public Boolean isSessionConnected(Long resourceID, String connectionID) {
        Boolean isSessionConnected = Boolean.TRUE;
        try {
            if (connectionID != null && !connectionID.equals("")) {
                Criteria criteria = new Criteria(Column.getColumn("RCHistoryResource", "CONNECTION_ID"), Long.parseLong(connectionID), 0);   //NO I18N
                criteria = criteria.and(new Criteria(Column.getColumn("RCHistoryResource", "RESOURCE_ID"), resourceID, 0));   //NO I18N
                DataObject rchistoryObj = SyMUtil.getPersistence().get("RCHistoryResource", criteria);  //NO I18N
                if (rchistoryObj != null) {
                    if (rchistoryObj.isEmpty()) {
                        isSessionConnected = Boolean.FALSE;
                    }
                }
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception while fetching isSessionConnected status info", ex);
        }
        return isSessionConnected;
    }

    //------------------------------ RDS disconnection methods ends here ------------------------------ // 
    //------------------------------ RDS machine data methods starts here ------------------------------ //
    private String getIP(String computerName) throws UnknownHostException {
        String ip = "";
        InetAddress inetAddress = InetAddress.getByName(computerName);
        ip = inetAddress.getHostAddress();
        return ip;
    }

    /**
     * Tries InetAddress.isReachable with a 7000 ms timeout first and only falls back to Ping.ping
     * when that fails; resolution errors propagate.
     */
    public boolean getMachineStatus(String computer) throws UnknownHostException, IOException {
        String sourceMethod = "RDSHandler::getMachineStatus";//No I18N
        InetAddress ping = InetAddress.getByName(computer);
        boolean mStatus = ping.isReachable(7000);
        if (mStatus == false) {
            mStatus = Ping.ping(computer);
            out.log(Level.INFO, "RUNCMD ping done");
        }
        out.log(Level.INFO, "{0} -> Finding whether the machine {1}  up/down. Status:{2}", new Object[]{sourceMethod, computer, mStatus});  //No I18N
        return mStatus;
    }

    /**
     * Does a reverse lookup of the address. When no name is found, getHostName returns the address
     * text itself, which is returned unchanged; a real name is shortened by getActualName.
     */
    public String getComputerName(String ip) throws java.net.UnknownHostException {
        String computerName = "";
        InetAddress inetAddress = InetAddress.getByName(ip);
        computerName = inetAddress.getHostName();
        if (!computerName.equals(inetAddress.getHostAddress())) {
            computerName = getActualName(computerName);
        }
        return computerName;
    }

    /**
     * Returns the first dot-separated label in upper case, so "pc1.corp.local" becomes "PC1".
     */
    private String getActualName(String computerName) {
        StringTokenizer strTok = new StringTokenizer(computerName, ".");
        String computerFullName[] = new String[10];
        int j = 0;
        while (strTok.hasMoreTokens()) {
            computerFullName[j] = strTok.nextToken();
            j++;
        }
        if (computerFullName != null) {
            for (int i = 0; i < computerFullName.length; i++) {
                computerName = (computerFullName[0]).toUpperCase();
            }
        }
        return computerName;
    }

    /**
     * Returns the stored OS_NAME of the computer. It returns "Windows" when there is no row or the
     * lookup fails, and null if the column itself is null.
     */
    public String getOSNameForResourceID(Long resourceID) {
        String osName = "Windows";
        try {
            Criteria criteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, 0);   //NO I18N
            DataObject dataObject = SyMUtil.getPersistence().get("Computer", criteria);  //NO I18N
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Computer");  //NO I18N
                osName = (String) row.get("OS_NAME");  //NO I18N
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, "Exception in getting getOSNameForResourceID details", ex);
        }
        return osName;
    }

    //------------------------------ RDS machine data methods ends here ------------------------------ // 
    //------------------------------ RDS File transfer methods starts here ------------------------------ //
    private Map<String, Object> getFileTransferSettings(Long customerId) {
        Map<String, Object> fileTransferSettingsMap = new HashMap<>();
        String sourceMethod = String.format("%s::%s - ", SOURCECLASS, "getFileTransferSettings");//No I18N
        out.log(Level.FINE, "{0} -------- Method starts Here --------", new Object[]{sourceMethod});
        try {
            Criteria criteria = new Criteria(new Column("FileTransferSettings", "CUSTOMER_ID"), customerId, 0);  //NO I18N
            DataObject dataObject = SyMUtil.getPersistence().get("FileTransferSettings", criteria);  //NO I18N
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("FileTransferSettings", criteria);  //NO I18N
                fileTransferSettingsMap.put("lanThreadCount", (row.get("LAN_NUMBER_OF_THREADS")).toString());  //NO I18N
                fileTransferSettingsMap.put("wanThreadCount", (row.get("WAN_NUMBER_OF_THREADS")).toString());  //NO I18N
                fileTransferSettingsMap.put("isCompressionEnabled", (row.get("IS_COMPRESSION_ENABLED")).toString());  //NO I18N
                fileTransferSettingsMap.put("lanCompressionType", (row.get("LAN_COMPRESSION_TYPE")).toString());  //NO I18N
                fileTransferSettingsMap.put("wanCompressionType", (row.get("WAN_COMPRESSION_TYPE")).toString());  //NO I18N
                fileTransferSettingsMap.put("isChecksumEnabled", (row.get("IS_CHECKSUM_ENABLED")).toString());  //NO I18N
                fileTransferSettingsMap.put("lanChunkSize", (row.get("LAN_TYPE_CHUNKSIZE")).toString());  //NO I18N
                fileTransferSettingsMap.put("wanChunkSize", (row.get("WAN_TYPE_CHUNKSIZE")).toString());  //NO I18N
            }
        } catch (Exception ex) {
            out.log(Level.WARNING, sourceMethod + "Exception occurs on writing file transfer settings data to map", ex);
        }
        out.log(Level.FINE, "{0} --------- Method Ends Here ---------  ", new Object[]{sourceMethod});
        return fileTransferSettingsMap;
    }
    //------------------------------ RDS File transfer methods ends here ------------------------------ // 

    public Map<String, Object> getClipboardDataInTomcatGateway(long sessionId, long viewerId) {
        Map<String, Object> cbMap = new HashMap<>();
        try {
            GatewaySession gwSession = GatewaySessionManager.getInstance().getSessionObject(1, String.valueOf(sessionId));
            if (gwSession != null) {
                out.log(Level.FINE, "getClipboardData: Session Object retrieved.");
                RDSViewerManager gwViewer = (RDSViewerManager) (Object) gwSession.getClient(viewerId);
                if (gwViewer != null) {
                    out.log(Level.FINE, "getClipboardData: Viewer Object retrieved.");
                    RDSClipboardData clipbrdData = gwViewer.getClipboardData();
                    JSONObject jsonClipbrdData = new JSONObject();
                    String dataType = "";
                    int waitTime = 0;
                    // The viewer is asked again only while no clipboard object has been found;
                    // once an object is held, the loop keeps re-checking that same object's age.
                    while (waitTime < CLIPBOARD_WAIT_TIME) {
                        if (clipbrdData != null && (System.currentTimeMillis() - clipbrdData.getReceivedTime()) < CLIPBOARD_DATA_EXPIRY_TIME) {
                            dataType = clipbrdData.getClipboardDataType();
                            jsonClipbrdData.put("dataType", dataType);
                            if (dataType.equals("TEXT")) {
                                byte[] clipData = clipbrdData.getClipboardData();
                                // Marks the text as consumed by setting its received time to 0, so
                                // a second call within the expiry window does not return the same
                                // text again.
                                clipbrdData.setReceivedTime(0L);
                                if (clipData != null) {
                                    // The bytes are decoded with the platform's default charset.
                                    String clipString = new String(clipData);
                                    jsonClipbrdData.put("data", clipString);
                                }
                            }
                            cbMap = SingleConfigUtilCore.toMap(jsonClipbrdData);
                            return cbMap;
                        }
                        waitTime += 500;
                        Thread.sleep(500);
                        if (clipbrdData == null) {
                            clipbrdData = gwViewer.getClipboardData();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "getClipboardDataInTomcatGateway: Exception while getting clipboard data in Tomcat(WS) gateway", ex);
        }
        return cbMap;
    }

    /**
     * Returns the run-as credential for credId, grouped by domain name in a sorted TreeMap. An
     * error is logged; since the helper fills the map it is given, entries added before the error
     * remain.
     */
    public Map<String, List<Properties>> getRunAsDomainUserCredentialDOProps(Long credId) {
        TreeMap<String, List<Properties>> credentialPropsMap = new TreeMap<>();
        try {
            DataObject credDO = getRunAsDomainUserCredentialDO(credId);
            credentialPropsMap = getRunAsCredentialPropsFromDO(credentialPropsMap, credDO);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "DataAccessException in get getCredentialDOProps for credentialName throws exception", ex);
        }
        return credentialPropsMap;
    }

    /**
     * Uses the base credential query and adds a join to ManagedDomainCredentialRel, so the helper
     * can find each credential's domain.
     */
    private DataObject getRunAsDomainUserCredentialDO(Long credId) throws Exception {
        SelectQuery query = getRunAsUserCredentialDetailsQuery(credId, null);
        query.addJoin(new Join("Credential", "ManagedDomainCredentialRel", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));//No I18N
        DataObject credDO = SyMUtil.getPersistence().get(query);
        return credDO;
    }

    /**
     * Selects every column from Credential joined to UserCredentialMapping, with the criterion
     * limited to the given credential id.
     */
    private SelectQuery getRunAsUserCredentialDetailsQuery(Long credentialId, Criteria crit) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
        query.addSelectColumn(new Column(null, "*"));//NO I18N
        query.addJoin(new Join("Credential", "UserCredentialMapping", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 1));//NO I18N
        Criteria userIDCri = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialId, 0);//NO I18N
        query.setCriteria(userIDCri);
        return query;
    }

    /**
     * Groups credential rows under a key. Types 301 and 302 with a domain link use the linked
     * domain's NAME; every other row, or a link whose domain is not found, goes under the
     * localized "dc.common.OTHERS" label. Each entry is a Properties holding the name, id, type,
     * user name, stored password, encryption type and a "name / user" label.
     * Properties.setProperty rejects null, so a credential with no user name or password throws.
     */
    private TreeMap<String, List<Properties>> getRunAsCredentialPropsFromDO(TreeMap<String, List<Properties>> credentialPropsMap, DataObject credDO) throws Exception {
        Iterator credItr = credDO.getRows("Credential");//NO I18N        
        Iterator domainCredItr = credDO.getRows("ManagedDomainCredentialRel");//NO I18N

        DataObject domainDO = SyMUtil.getPersistence().constructDataObject();
        if (domainCredItr != null) {
            List<Long> domainList = null;
            try {
                domainList = DBUtil.getColumnValuesAsList(domainCredItr, "DOMAINRESOURCE_ID");//NO I18N            
                if (domainList.size() > 0) {
                    Set<Long> domainIds = new HashSet<>(domainList);
                    // The HashSet removes repeated domain ids, so the domains are fetched in one
                    // query with each id listed once. A failed fetch leaves domainDO empty, and
                    // every credential then goes under the Others key.
                    Criteria domainCri = new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainIds.toArray(new Long[domainIds.size()]), 8);//NO I18N
                    domainDO = SoMADUtil.getInstance().getManagedDomainsDO(domainCri);
                }
            } catch (Exception ex) {
                out.log(Level.SEVERE, "Exception in getting the domain for credential DO " + credDO, ex);
            }
        }
        while (credItr.hasNext()) {
            Row credentialRow = (Row) credItr.next();
            String credentialPropKey = I18N.getMsg("dc.common.OTHERS", new Object[0]);
            int credentialType = (int) credentialRow.get("CREDENTIAL_TYPE");//NO I18N
            switch (credentialType) {
                case 301:
                case 302: {
                    Row domainCredRow = credDO.getRow("ManagedDomainCredentialRel", credentialRow);//NO I18N
                    if (domainCredRow != null) {
                        Row managedDomainRow = domainDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainCredRow.get("DOMAINRESOURCE_ID"), 0));//NO I18N                    
                        credentialPropKey = managedDomainRow != null ? (String) managedDomainRow.get("NAME") : credentialPropKey;
                    }
                    break;
                }
            }
            // Get-or-create for the group list; putting it back each time stores a newly created
            // list and is harmless for an existing one.
            List<Properties> credPropList = credentialPropsMap.get(credentialPropKey);
            if (credPropList == null) {
                credPropList = new ArrayList<Properties>();
            }
            Properties credProp = new Properties();
            String credName = (String) credentialRow.get("CREDENTIAL_NAME");//NO I18N
            String userName = (String) credentialRow.get("CRD_USERNAME");//NO I18N
            String password = (String) credentialRow.get("CRD_PASSWORD");//NO I18N
            credProp.setProperty("CredName", credName);//NO I18N
            credProp.setProperty("CredID", String.valueOf(credentialRow.get("CREDENTIAL_ID")));//NO I18N
            credProp.setProperty("CredType", String.valueOf(credentialRow.get("CREDENTIAL_TYPE")));//NO I18N
            credProp.setProperty("UserName", userName);//NO I18N
            credProp.setProperty("CredPassword", password);//NO I18N
            credProp.setProperty("CredEncType", String.valueOf(credentialRow.get("CRD_ENC_TYPE")));//NO I18N
            credProp.setProperty("CredLabel", credName + " / " + userName);//NO I18N
            credPropList.add(credProp);
            credentialPropsMap.put(credentialPropKey, credPropList);
        }
        return credentialPropsMap;
    }

    /**
     * Returns DOMAIN_NETBIOS_NAME for every Resource whose ManagedDomain row has IS_AD_DOMAIN
     * true; errors are logged and give an empty list.
     */
    public List<String> getRunAsDomainsList() throws Exception {
        List<String> domainList = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addSelectColumn(new Column(null, "*"));//NO I18N
            query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));//NO I18N
            Criteria userIDCri = new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), true, 0);//NO I18N
            query.setCriteria(userIDCri);
            DataObject resourceDO = SyMUtil.getPersistence().get(query);
            Iterator resourceDOItr = resourceDO.getRows("Resource");
            if (resourceDOItr != null) {
                domainList = DBUtil.getColumnValuesAsList(resourceDOItr, "DOMAIN_NETBIOS_NAME");
            }
        } catch (Exception ex) {
            out.log(Level.SEVERE, "Exception in getting the domain from DO", ex);
        }
        return domainList;
    }

    /**
     * Same grouping as getRunAsDomainUserCredentialDOProps, but the credentials are chosen by
     * login: admins see all domain-linked credentials, other users only those mapped to them.
     */
    public Map<String, List<Properties>> getMSPDomainUserCredentialDOProps(Long loginID) {
        TreeMap<String, List<Properties>> credentialPropsMap = new TreeMap<>();
        try {
            DataObject credDO = getMSPDomainUserCredentialDO(loginID);
            credentialPropsMap = getMSPCredentialPropsFromDO(credentialPropsMap, credDO);
        } catch (Exception ex) {
            out.log(Level.SEVERE, "DataAccessException in get getCredentialDOProps for credentialName throws exception", ex);
        }
        return credentialPropsMap;
    }

    /**
     * Uses the same grouping and property layout as getRunAsCredentialPropsFromDO, so a change to
     * either should be made in both.
     */
    private TreeMap<String, List<Properties>> getMSPCredentialPropsFromDO(TreeMap<String, List<Properties>> credentialPropsMap, DataObject credDO) throws Exception {
        Iterator credItr = credDO.getRows("Credential");//NO I18N        
        Iterator domainCredItr = credDO.getRows("ManagedDomainCredentialRel");//NO I18N

        DataObject domainDO = SyMUtil.getPersistence().constructDataObject();
        if (domainCredItr != null) {
            List<Long> domainList = null;
            try {
                domainList = DBUtil.getColumnValuesAsList(domainCredItr, "DOMAINRESOURCE_ID");//NO I18N            
                if (domainList.size() > 0) {
                    Set<Long> domainIds = new HashSet<>(domainList);
                    Criteria domainCri = new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainIds.toArray(new Long[domainIds.size()]), 8);//NO I18N
                    domainDO = SoMADUtil.getInstance().getManagedDomainsDO(domainCri);
                }
            } catch (Exception ex) {
                out.log(Level.SEVERE, "Exception in getting the domain for credential DO " + credDO, ex);
            }
        }
        while (credItr.hasNext()) {
            Row credentialRow = (Row) credItr.next();
            String credentialPropKey = I18N.getMsg("dc.common.OTHERS", new Object[0]);
            int credentialType = (int) credentialRow.get("CREDENTIAL_TYPE");//NO I18N
            switch (credentialType) {
                case 301:
                case 302: {
                    Row domainCredRow = credDO.getRow("ManagedDomainCredentialRel", credentialRow);//NO I18N
                    if (domainCredRow != null) {
                        Row managedDomainRow = domainDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainCredRow.get("DOMAINRESOURCE_ID"), 0));//NO I18N                    
                        credentialPropKey = managedDomainRow != null ? (String) managedDomainRow.get("NAME") : credentialPropKey;
                    }
                    break;
                }
            }
            List<Properties> credPropList = credentialPropsMap.get(credentialPropKey);
            if (credPropList == null) {
                credPropList = new ArrayList<Properties>();
            }
            Properties credProp = new Properties();
            String credName = (String) credentialRow.get("CREDENTIAL_NAME");//NO I18N
            String userName = (String) credentialRow.get("CRD_USERNAME");//NO I18N
            String password = (String) credentialRow.get("CRD_PASSWORD");//NO I18N
            credProp.setProperty("CredName", credName);//NO I18N
            credProp.setProperty("CredID", String.valueOf(credentialRow.get("CREDENTIAL_ID")));//NO I18N
            credProp.setProperty("CredType", String.valueOf(credentialRow.get("CREDENTIAL_TYPE")));//NO I18N
            credProp.setProperty("UserName", userName);//NO I18N
            credProp.setProperty("CredPassword", password);//NO I18N
            credProp.setProperty("CredEncType", String.valueOf(credentialRow.get("CRD_ENC_TYPE")));//NO I18N
            credProp.setProperty("CredLabel", credName + " / " + userName);//NO I18N
            credPropList.add(credProp);
            credentialPropsMap.put(credentialPropKey, credPropList);
        }
        return credentialPropsMap;
    }

    /**
     * crit stays null in this method, so the branches reduce to this: a non-admin login gets a
     * criterion on its own user id, and an admin gets no criterion. Both add joins to
     * ManagedDomainCredentialRel and on to Resource by DOMAINRESOURCE_ID.
     */
    private DataObject getMSPDomainUserCredentialDO(Long loginID) throws Exception {
        Criteria crit = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
        query.addSelectColumn(new Column(null, "*"));//NO I18N
        query.addJoin(new Join("Credential", "UserCredentialMapping", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 1));//NO I18N

        if (!DMUserHandler.isUserInAdminRole(loginID)) {
            Criteria userIDCri = new Criteria(Column.getColumn("UserCredentialMapping", "USER_ID"), DMUserHandler.getUserIdForLoginId(loginID), 0);//NO I18N
            if (crit != null) {
                query.setCriteria(crit.and(userIDCri));
            } else {
                query.setCriteria(userIDCri);
            }
        } else if (crit != null) {
            query.setCriteria(crit);
        }
        query.addJoin(new Join("Credential", "ManagedDomainCredentialRel", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));//No I18N
        query.addJoin(new Join("ManagedDomainCredentialRel", "Resource", new String[]{"DOMAINRESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));

        DataObject credDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
        return credDO;
    }

    /**
     * Returns the viewer type for the account ("html5Viewer" unless a VIEWER_TYPE tech setting
     * exists) and the super-admin verification flag. Unlike getRdsConnection, it applies no
     * platform-based downgrade of activeX.
     */
    public Map<String, Object> getRDSProperties(Long customerID, Long accountID) {
        Map<String, Object> propsMap = new HashMap<>();
        String viewerType = "html5Viewer";
        if (accountID != null) {
            HashMap techSettingsHash = RDSUtil.getInstance().getRCTechSettingHash(customerID, accountID);
            if (!techSettingsHash.isEmpty()) {
                viewerType = (String) techSettingsHash.get("VIEWER_TYPE");
            }
        }
        Boolean isSuperAdminVerified = ApiFactoryProvider.getAuthUtilAccessAPI().isSuperAdminVerified();
        propsMap.put("isSuperAdminVerified", isSuperAdminVerified);
        propsMap.put("viewerType", viewerType);
        return propsMap;
    }
}
