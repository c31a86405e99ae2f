/*
 * Handles agent reports and agent queries about remote desktop sessions. A POST body is read,
 * URL-decoded as UTF-8 and parsed as a JSON object. Each entry of its MessageResponse array is
 * routed by MessageType either to the console-user update, which refreshes the chat cache, or to
 * the meeting-status update. The meeting-status update writes the ongoing-meeting record, clears
 * caches, messages the agent or viewers, and forwards the status to the summary server. A GET with
 * command rdsPort writes the gateway secure port. With rebootReconnection it checks the stored
 * meeting status and viewer liveness, answers yes or no, and on yes resets each viewer's history
 * end time and logs a reconnection event.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.SoMAgentStatusUpdator;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.tools.RDSChatHandler;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ServiceUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.tools.rds.RDSShadowUserSesHandler;
import com.adventnet.sym.server.toolsgateway.rds.RDSSession;
import com.adventnet.sym.server.toolsgateway.rds.RDSViewerManager;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.admin.RdsHistoryDetails;
import com.adventnet.sym.webclient.tools.factory.ToolsFactoryProvider;
import com.adventnet.sym.winaccess.RDSTerminationHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RemoteDesktopServlet extends HttpServlet {

    /**
     * A named logger, so every instance of this servlet writes to the same RDSLogger output.
     */
    Logger logger = Logger.getLogger("RDSLogger");

    public RemoteDesktopServlet() {
    }

    /**
     * The agent must send URL-encoded JSON. A body that fails to read, decode or parse is only
     * logged, and the response is left with no body and the default status.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "################### RemoteDesktopServlet(Agent-Data POST) Starts ###################");
        logger.log(Level.INFO, "-> Received request from Agent : {0}", request.getRemoteHost());
        try {
            String strData = readRequest(request);
            logger.log(Level.FINE, " -> Encoded Agent Data Received - {0}", strData);
            // URLDecoder turns a literal '+' into a space, so plus signs inside the JSON must
            // arrive percent-encoded as %2B.
            String decodedString = java.net.URLDecoder.decode(strData, "UTF-8");
            logger.log(Level.INFO, " -> Decoded Agent Data Received - {0}", decodedString);
            parseUpdateDecodedString(decodedString);
            logger.log(Level.INFO, "#################### RemoteDesktopServlet(Agent-Data POST) Ends ###################");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteDesktopServlet(POST) -> Exception occured : {0}", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches on the command parameter. Any other command writes nothing and only logs the
     * start and end markers. The rdsPort branch returns early, so its end marker is never logged.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO, "################### RemoteDesktopServlet(Agent-Data Get) Starts ###################");
        String commandStr = "";
        Long resourceID = null;
        commandStr = request.getParameter("command");
        // The match ignores case, so "RDSPORT" or "rdsport" both select the port reply.
        if (commandStr.equalsIgnoreCase("rdsPort")) {
            try {
                logger.log(Level.INFO, "RemoteDesktopServlet:: Get RDS port");
                Integer toolsWsPort = ToolsCommonUtil.getInstance().getGatewaySecurePort();
                PrintWriter responseWriter = response.getWriter();
                responseWriter.write(toolsWsPort.toString());
            } catch (Exception ex) {
                logger.log(Level.WARNING, "RemoteDesktopServlet::doGet -> Exception in getRdsPort : " + ex);
            }
            return;
        } else if (commandStr.equalsIgnoreCase("rebootReconnection")) {
            String resourceIDStr = request.getParameter("resourceID");
            resourceID = Long.parseLong(resourceIDStr);
            try {
                PrintWriter out = response.getWriter();
                // A true result has already changed the stored meeting status to 22, so the "yes"
                // reply and that record change go together. The viewer updates run only after the
                // reply is written.
                if (handleRebootReconnectionGetRequest(resourceID)) {
                    logger.log(Level.INFO, "-> Viewer live - reconnection proceeding");
                    out.print("yes");
                    iterateViewersAndUpdate(resourceID);
                } else {
                    logger.log(Level.INFO, "-> Viewer is not live - sending data to kill RDS Service");
                    out.print("no");
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "RemoteDesktopServlet::doGet -> Exception occured while reading request : {0}", ex);
            }
        }
        logger.log(Level.INFO, "################### RemoteDesktopServlet(Agent-Data Get) Ends ###################");
    }

    private void addEventLogForRebootInTomcatGateway(RDSViewerManager viewer, Long resourceID) {
        try {
            String userName = viewer.getUsername();
            String viewerIP = viewer.getIpAddress();
            String remarks = "desktopcentral.webclient.tools.remotecontrol.reconnection_init_eventlog";
            HashMap resPropMap = SoMUtil.getInstance().getResourceHashMap(resourceID);
            HashMap resMap = new HashMap();
            resMap.put("resourceID", resourceID);
            resMap.put("viewerIP", viewerIP);
            resMap.put("computerName", resPropMap.get("NAME"));
            resMap.put("domainName", resPropMap.get("DOMAIN_NETBIOS_NAME"));
            resMap.put("userName", userName);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
            String connectionIds = RDSUtil.getInstance().getRDSConnectionIdFromCache(resourceID);
            resMap.put("customerID", customerId);
            resMap.put("connectionID", connectionIds);
            DCEventLogUtil.getInstance().addEventforRDS(403, userName, resMap, remarks, (String) resPropMap.get("NAME") + "@@@" + userName, false, customerId);
        } catch (Exception e) {
            logger.log(Level.WARNING, "addEventLog -> Exception occured while loging event for viewer reconnect after restart", e);
        }
    }
    
    /**
     * Delegates to the gateway-based update.
     */
    private void iterateViewersAndUpdate(long resourceID) {
        iterateViewersAndUpdateInTomcatGateway(resourceID);
    }

    private void iterateViewersAndUpdateInTomcatGateway(long resourceID) {

        // Finds the gateway session by the meeting key stored for the resource. Each viewer in its
        // map gets its history end time reset and its own reconnection event.
        RDSSession session = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, ServiceUtil.getMeetingKeyFromDB(resourceID));
        Map<Long, RDSViewerManager> viewerMap = session.getViewerMap();
        for (Long clientId : viewerMap.keySet()) {
            RdsHistoryDetails.getInstance().resetEndTimeForViewerID(clientId);
            RDSViewerManager rdsViewer = viewerMap.get(clientId);
            addEventLogForRebootInTomcatGateway(rdsViewer, resourceID);
        }
    }

    /**
     * Reads the body in 500-character chunks through the reader SYMClientUtil chooses for the
     * request's encoding. The reader is closed in finally even when reading fails, and a close
     * error is only logged, so it cannot replace the read result. A read failure is logged by both
     * catch blocks and rethrown to doPost.
     */
    private String readRequest(HttpServletRequest request) throws IOException, Exception {
        Reader reader = null;
        try {
            int read = 0;
            char[] chBuf = new char[500];
            StringBuilder strBuilder = new StringBuilder();
            try {
                SYMClientUtil symclientUtil = new SYMClientUtil();
                reader = symclientUtil.getProperEncodedReader(request, reader);
                while ((read = reader.read(chBuf)) > -1) {
                    strBuilder.append(chBuf, 0, read);
                }
            } catch (IOException ex) {
                logger.log(Level.WARNING, "RemoteDesktopServlet::readRequest -> IOException occured while reading request : {0}", ex);
                throw ex;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                        logger.log(Level.WARNING, "Exception occured while closing the reader : ", ex);
                    }
                }
            }
            return strBuilder.toString();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteDesktopServlet::readRequest -> Exception occured while reading request : {0}", ex);
            throw ex;
        }
    }

    /**
     * Walks the top-level keys to pick ResourceId, which the cast requires to be a JSON string,
     * and MessageResponse, which must be an array. A missing MessageResponse leaves an empty
     * array, so nothing is updated. A missing or numeric ResourceId makes the parse or the cast
     * throw, which is caught and logged, and no update runs.
     */
    public void parseUpdateDecodedString(String decodedString) {
        String resourceIDStr = null;
        try {
            JSONArray jsonArray = new JSONArray();
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonObj = (JSONObject) jsonParser.parse(decodedString);
            Set jsonRespKeys = jsonObj.keySet();
            for (Object jsonKey : jsonRespKeys) {
                if (jsonKey.equals("ResourceId")) {
                    resourceIDStr = (String) jsonObj.get("ResourceId");
                }
                if (jsonKey.equals("MessageResponse")) {
                    jsonArray = (JSONArray) jsonObj.get("MessageResponse");
                }
            }

            Long resourceID = Long.parseLong(resourceIDStr);
            updateAgentResponse(jsonArray, resourceID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteDesktopServlet::parseDecodedString -> Exception occured while parseDecodedString : {0}", ex);
        }
    }

    /**
     * Each entry must be a JSON object with a MessageType string. Entries with other types are
     * ignored. This loop catches nothing, so an entry without MessageType throws to the caller's
     * catch and the remaining entries are skipped.
     */
    public void updateAgentResponse(JSONArray jsonArray, Long resourceID) {
        for (Object objectJSON : jsonArray) {
            JSONObject messRespJObj = (JSONObject) objectJSON;
            String messageType = (String) messRespJObj.get("MessageType");
            if (messageType.equals("RdsLoggedOnUserStatus")) {
                updateRDSLoggedOnUserStatus(messRespJObj, resourceID);
            }
            if (messageType.equals("RdsMeetingStatus")) {
                updateMeetingStatus(messRespJObj, resourceID);
            }
        }
    }

    /**
     * The console user ID is looked up only when ActiveConsoleLogOnStatus equals
     * RDSChatHandler.CONSOLE_LOGON_STATUS. Otherwise null is passed to the chat cache update.
     * json-simple parses integers as Long, so the status must be a JSON integer for the cast to
     * succeed.
     */
    public void updateRDSLoggedOnUserStatus(JSONObject messRespJObj, Long resourceID) {
        try {
            Long agentActiveConsoleUserID = null;
            String loggedOnUsers = (String) messRespJObj.get("LoggedOnUsers");
            String activeConsoleUsername = (String) messRespJObj.get("ActiveConsoleUser");
            Long activeConsoleLogonStatus = (Long) messRespJObj.get("ActiveConsoleLogOnStatus");
            if (!activeConsoleLogonStatus.equals(RDSChatHandler.CONSOLE_LOGON_STATUS)) {
                agentActiveConsoleUserID = null;
            } else {
                // Prefers the customer in the current context and falls back to the customer that
                // owns the resource.
                Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                if (customerId == null) {
                    customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
                }
                String domainName = LiveConnectUtil.getInstance().getDomainNameFromResourceID(resourceID); 
                agentActiveConsoleUserID = SoMAgentStatusUpdator.getInstance().getUserIdForUserName(activeConsoleUsername, domainName, customerId);
            }
            logger.log(Level.INFO, "-> LoggedOnUsers - {0}, ActiveConsoleUser - {1}, LogonStatus-{2} ", new Object[]{loggedOnUsers, activeConsoleUsername, activeConsoleLogonStatus});
            RDSChatHandler.getInstance().updateUserNameRDSChatCache(resourceID, agentActiveConsoleUserID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteDesktopServlet::updateRDSLoggedOnUserStatus -> Exception occured while updateRDSLoggedOnUserStatus : {0}", ex);
        }
    }

    /**
     * Sets up the record properties, runs the status-specific cache, agent and viewer steps,
     * stores the record, notifies the group event unless the status is 123, runs the error switch,
     * and finally forwards the status to the summary server. MeetingStatus may be a number or a
     * string, for example 6 or "6", because it goes through String.valueOf and parseInt. A missing
     * value becomes "null", fails to parse, and nothing is stored.
     */
    public void updateMeetingStatus(JSONObject messRespJObj, Long resourceID) {
        try {
            Integer shadowUserStatus = null;
            String meetingStatusStr = String.valueOf(messRespJObj.get("MeetingStatus"));
            if (messRespJObj.get("ShadowSessionStatus") != null) {
                // Using toString lets ShadowSessionStatus arrive as either a number or a string.
                shadowUserStatus = Integer.valueOf(messRespJObj.get("ShadowSessionStatus").toString());
            }
            int meetingStatus = Integer.parseInt(meetingStatusStr);
            Properties rcProp = new Properties();
            rcProp.put("RESOURCE_ID", resourceID);
            rcProp.put("MEETING_STATUS", meetingStatus);
            // With status 18 the agent's CurrentlyLoggedOnUser is stored in the record. If that
            // key is absent, String.valueOf stores the text "null".
            if (meetingStatus == 18) {
                String agentConsoleUser = String.valueOf(messRespJObj.get("CurrentlyLoggedOnUser"));
                rcProp.put("AGENT_CONSOLE_USER", agentConsoleUser);
            }
            logger.log(Level.INFO, "-> ResourceID - {0} MeetingStatus - {1}", new Object[]{resourceID, meetingStatus});
            // Statuses 6 and 12 clear the cached connection ID, send STOPMEET to the agent, and
            // drop the cached meetings and chat cache for the resource.
            if (meetingStatus == 6 || meetingStatus == 12) {
                RDSUtil.getInstance().clearConnectionIdFromCache(resourceID);
                RDSUtil.getInstance().sendAgentMessage(resourceID, "STOPMEET");
                ServiceUtil.getInstance().deleteRCMeetingsForResFromCache(resourceID.toString());
                RDSChatHandler.getInstance().deleteRDSChatCache(resourceID);
            }
            // With status 6, a shadow status of 2 is kept in the record as SHADOW_SESSION_FAILED.
            // The shadow handler below excludes status 6, so that value is not passed to it.
            if(meetingStatus == 6 && shadowUserStatus != null && shadowUserStatus == 2) {
                rcProp.put("SHADOW_SESSION_FAILED", shadowUserStatus);
            }
            if (meetingStatus == 20) {
                ServiceUtil.getInstance().sendMessageToViewer("REBOOT INIT\n", resourceID);
            }
            // A shadow status that is absent or -1 is not sent to the shadow session handler.
            if(shadowUserStatus != null && shadowUserStatus != -1 && meetingStatus != 6) {
                RDSShadowUserSesHandler.getInstance().updateShadowUserSessionStatus(resourceID, shadowUserStatus);
            }
            // Runs after every rcProp entry is set, so the extra entries for statuses 18 and 6 are
            // included in the stored record.
            RDSUtil.getInstance().updateRCOngoingMeetings(rcProp);
            if (!(meetingStatus == 123)) {
                GroupEventNotifier.getInstance().actionCompleted(resourceID, GroupEventNotifierConstants.RDS_CONNECTION);
            }
            // For status 1, the code enables tracking on the gateway session when one is found.
            // Outside SAS mode it also stamps the cached meeting with the current time and
            // notifies the is-alive thread.
            if (meetingStatus == 1) {
                String meetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resourceID);
                if (meetingKey != null) {
                    RDSSession rdsSession = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
                    if (rdsSession != null) {
                        rdsSession.enableMeTracking();
                        if (!CustomerInfoUtil.isSAS()) {
                            Long currentTime = System.currentTimeMillis();
                            ServiceUtil.getInstance().updateMeetingDOInCache(resourceID, currentTime, null);
                            RDSTerminationHandler.notifyIsAliveThread();
                        }
                    }
                }
            }

            // Cases 3 and 4 have no break, so after cleanup they also run the case 1 logging when
            // CurrentlyLoggedOnUser is present. Case 9 sets the status on the gateway session
            // before cleanup, and the last group only cleans up. Statuses 6 and 12 are absent
            // because their cleanup ran earlier.
            switch (meetingStatus) {
                case 3://MeetingStatus.MH_UNKNOWN_ERROR :
                case 4://MeetingStatus.VIEWER_NOT_REACHED :
                    performOperationsOnError(resourceID);
                case 1: //MeetingStatus.RDS_CONNECTED
                    if (messRespJObj.containsKey("CurrentlyLoggedOnUser")) {
                        String agentUserName = String.valueOf(messRespJObj.get("CurrentlyLoggedOnUser"));
                        RDSUtil.getInstance().updateUserConfirmationEvengLog(resourceID, meetingStatus, agentUserName);
                    }
                    break;

                case 9: //MeetingStatus.MOREDETAILS
                    String meetingKey = RDSUtil.getInstance().getOriginalMeetingKey(resourceID);
                    RDSSession rdsSession = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
                    if (rdsSession != null) {
                        rdsSession.setMeetingStatus(meetingStatus);
                    }
                    performOperationsOnError(resourceID);
                    break;
                case 10: //MeetingStatus.CONNECTION_TIMED_OUT
                case 11: //MeetingStatus.MOREDETAILS_TIMEOUT
                case 15: //MeetingStatus.SERVER_SHUTDOWN
                case 16: //MeetingStatus.MOREDETAILS_TRUNCATED_BY_VIEWER
                case 17: //MeetingStatus.MOREDETAILS_USER_DOESNOT_AGREE
                case 19: //MeetingStatus.INCORRECT_PACKET_RECEIVED
                case 23: //MeetingStatus.MOREDETAILS_MEETING_TERMINATED
                case 100://MeetingStatus.TECH_DATA_FORWARD_FAILED
                case 300://MeetingStatus.FALLBACK_MODE_VIEWER_NOT_REACHED
                case 301: //MeetingStatus.FALLBACK_MODE_AGENT_NOT_REACHED
                    performOperationsOnError(resourceID);
            }
           // Runs for every status that parsed, whichever switch branch was taken.
           updateMeetingStatusToSummaryServer(resourceID, meetingStatus, shadowUserStatus);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteDesktopServlet::updateMeetingStatus -> Exception occured while updateMeetingStatus : {0}", ex);
        }
    }
    
    /**
     * A failure here is only logged, so it cannot undo the record and cache changes already made.
     */
    private void updateMeetingStatusToSummaryServer(Long resourceID, int meetingStatus, Integer shadowUserStatus) {
        try {
            ToolsFactoryProvider.getRemoteDesktopImpl().updateMeetingStatusToSummaryServer(resourceID, meetingStatus, shadowUserStatus);
        } catch (Exception e) {
            logger.log(Level.WARNING, " Exception while updateMeetingStatusToSummaryServer", e);
        }
    }
    
    /**
     * The three steps share one try block, so a failure in an earlier step skips the later ones.
     */
    private void performOperationsOnError(Long resourceID) {
        try {
            RDSUtil.getInstance().clearConnectionIdFromCache(resourceID);
            RDSUtil.getInstance().sendAgentMessage(resourceID, "STOPMEET");
            RDSChatHandler.getInstance().deleteRDSChatCache(resourceID);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteDesktopServlet::performOperationsOnError -> Exception occured while performOperationsOnError : {0}", ex);
        }
    }

    /**
     * Reads the ongoing-meeting row for the resource, and a missing row leaves the status at -1.
     * The result is true only when the stored status is 20 and the viewer is alive, and then the
     * status is rewritten as 22. Any exception, such as a database error, yields false, so the
     * agent is answered "no".
     */
    private Boolean handleRebootReconnectionGetRequest(long resourceID) {
        Boolean result = false;
        try {
            String tblName = "RCOnGoingMeetings";
            Criteria resCrit = new Criteria(Column.getColumn(tblName, "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject onGoingMeetingsDO = SyMUtil.getPersistence().get(tblName, resCrit);
            Row meetingRow = onGoingMeetingsDO.getRow(tblName, resCrit);
            int meetingStatus = -1;
            if (meetingRow != null) {
                // The cast requires the MEETING_STATUS column to hold an Integer.
                meetingStatus = (Integer) meetingRow.get("MEETING_STATUS");
            }
            if (rdsTerminationAfterViewerClosed(resourceID) && (meetingStatus == 20)) {
                result = true;
                Properties rcProp = new Properties();
                rcProp.put("RESOURCE_ID", resourceID);
                rcProp.put("MEETING_STATUS", 22);
                logger.log(Level.INFO, "handleRebootReconnectionGetRequest -> ResourceID - {0}  MeetingStatus - {1}", new Object[]{resourceID, 22});
                RDSUtil.getInstance().updateRCOngoingMeetings(rcProp);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteDesktopServlet::handleRebootReconnectionGetRequest -> Exception occured while reading request : {0}", ex);
        }
        return result;
    }

    /**
     * Returns true only when the remote access API reports the viewer alive for the resource's
     * stored meeting key. Any exception counts as not alive.
     */
    private Boolean rdsTerminationAfterViewerClosed(Long resourceID) {
        Boolean result = false;
        try {
            if (DCApiFactoryProvider.getDCRemoteAccessAPI().isViewerAlive(ServiceUtil.getMeetingKeyFromDB(resourceID))) {
                result = true;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "RemoteDesktopServlet::rdsTerminationAfterViewerClosed -> Exception occured while checking viewer alive -  : {0}", ex);
        }
        return result;
    }

}
