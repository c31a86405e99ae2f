/*
 * Keeps the server-side records for chat and call sessions and answers lookups about the users and
 * computers involved. Session, member and per-computer session rows are upserted into
 * GatewaySession, GatewaySessionMembers and ComputerChatSession, and each successful write is then
 * pushed to the summary server through ChatFactoryProvider. The latest chat status per user goes
 * to ChatLastStatusInfo and, for some status codes, to a shared cache map, to the live gateway
 * session and to the logged-on-user tables. Agent requests are built as ten AgentRequestParams
 * rows. Most methods log failures and return a default value (false, 0, null, an empty map or
 * string) instead of throwing. updateChatStatusInfo raises a volatile remarks version counter,
 * which isChangeInRemarks compares against a version sent by the caller.
 */
package com.adventnet.sym.webclient.chat;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentStatusUpdator;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.tools.util.ToolsQuickActionsHandler;
import com.adventnet.sym.server.toolsgateway.call.RemoteCallSession;
import com.adventnet.sym.server.toolsgateway.chat.ChatSession;
import com.adventnet.sym.server.toolsgateway.util.ToolSession;
import com.adventnet.sym.server.util.DBUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.chat.factory.ChatFactoryProvider;
import com.adventnet.sym.winaccess.WinAccessProvider;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.server.websockets.GatewaySession;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.start.util.WebServerUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in one lazily created instance, so every caller shares the gateway flags read in
 * the constructor and the remarks version counter.
 */
public class DCChatUtil {

    /**
     * Ends with a separator so a file name can be appended directly; getChatHistoryFolder joins it
     * to the customer's server data directory, giving for example "<dataDir>/chat/".
     */
    public static final String CHAT_HISTORY_FOLDER = "chat" + File.separator;
    /**
     * Used only by isHtmlFileExists, between the canonical server home and a path that starts at
     * "server-data"; the fixed part uses a forward slash and ends with the platform separator.
     */
    public static final String WEBAPPS_FOLDER = "webapps/DesktopCentral" + File.separator;
    /**
     * Created on first use inside the synchronized getInstance and never replaced afterwards.
     */
    private static DCChatUtil chatUtilInstance = null;
    //THIS LOGGER IS USED FOR CHAT GATEWAY RELATED CODES AND NOT FOR CHAT RELATED CODES
    private static Logger logger = Logger.getLogger("ChatGatewayLogger");
    /**
     * Chat status, cache, history and user lookup code logs here; session and gateway bookkeeping
     * logs through the other logger.
     */
    private static Logger chatlog = Logger.getLogger("ChatClientLogger");

    /**
     * Name of the SyM parameter that updateChatFirewallPortStatus sets to "true" when the NIO port
     * is reported blocked and to "false" otherwise.
     */
    public static final String SHOW_CHAT_PORT_FIREWALL_EXCEPTION = "SHOW_CHAT_PORT_FIREWALL_EXCEPTION";
    public static final String VVC_MESSAGE = "SHOW_VVC_MESSAGE";
    public static final String NEW_FT_BANNER = "SHOW_TOOLS_FEATURE_BANNER";
    
    /**
     * Starts true and is overwritten in the constructor; if reading the web socket gateway setting
     * throws, it stays true and nioPortStatus keeps its default 0.
     */
    private boolean useNioGateway = true;
    private int nioPortStatus;
    /**
     * Volatile so that getUpdatedRemarksVersion and isChangeInRemarks see the latest value without
     * locking; the increment in updateChatStatusInfo still takes the instance lock because ++ is a
     * read followed by a write.
     */
    private volatile int updatedRemarksVersion;

    /**
     * Synchronized on the class so that concurrent first calls cannot build two instances; every
     * later call also takes the lock, but it only returns the stored instance.
     */
    public static synchronized DCChatUtil getInstance() {
        if (chatUtilInstance == null) {
            chatUtilInstance = new DCChatUtil();
        }
        return chatUtilInstance;
    }

    /**
     * The NIO gateway is used only when the web socket gateway is disabled, and the NIO port
     * status is read only in that case; otherwise nioPortStatus stays 0.
     */
    private DCChatUtil() {
        try {
            this.updatedRemarksVersion = 0;
            this.useNioGateway = !WebServerUtil.isWebSocketGatewayEnabled();
            if (this.useNioGateway) {
                nioPortStatus = LiveConnectUtil.getInstance().getNioPortStatus();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "DCChatUtil: Exception while reading value from wsSettings Conf file... Starting with MyComputerGateway", ex);
        }
    }

    public boolean isNioGatewayEnabled() {
        return this.useNioGateway;
    }

    public int getNioPortStatus() {
        return nioPortStatus;
    }

    /**
     * Builds the customer's chat folder path and asks the file access API to create it. Any
     * failure is logged at INFO level: if the data directory lookup throws, null is returned; if
     * only the directory creation throws, the built path is still returned.
     */
    public String getChatHistoryFolder(String sessionId, long customerId) {
        String strChatFoder = null;
        try {
            String strServerDataDir = DCMetaDataUtil.getInstance().getServerDataDir(customerId);
            strChatFoder = strServerDataDir + File.separator + CHAT_HISTORY_FOLDER;
            ApiFactory.getFileAccessAPI().createDirectory(strChatFoder);

        } catch (Exception ex) {
            logger.log(Level.INFO, "[getChatHistoryFolder] : {0}", ex);
        }
        return strChatFoder;
    }

    /**
     * Upserts the single GatewaySession row keyed by SESSION_ID, treating every map key as a
     * column name. An empty map returns false without touching the database. Any failure,
     * including a missing SESSION_ID key (null toString), is logged and gives false.
     */
    public boolean addOrUpdateSessionDetail(Map sessionDetails) {
        boolean returnValue = false;
        boolean bIsAddRow = true;
        long lParticipantId = -1;

        try {
            if (sessionDetails.isEmpty()) {
                return returnValue;
            }

            // Going through toString accepts either a Long or a numeric String; a non-numeric
            // value raises NumberFormatException, which is logged, and false is returned.
            long sessionId = Long.valueOf(sessionDetails.get("SESSION_ID").toString());

            //Criteria to modify/add a row to "GatewaySession" table
            Criteria crit = new Criteria(Column.getColumn("GatewaySession", "SESSION_ID"), sessionId, QueryConstants.EQUAL);
            logger.log(Level.INFO, "[addOrUpdateSessionDetail] : Criteria : " + crit);
            DataObject dobj = SyMUtil.getPersistence().get("GatewaySession", crit);
            Row row = null;

            // No stored row, so a fresh row is built and SESSION_ID is set here; the map loop
            // below sets it again with the same value.
            if (dobj.isEmpty()) {
                logger.log(Level.INFO, "[addOrUpdateSessionDetail] : dobj Empty");
                bIsAddRow = true;
                row = new Row("GatewaySession");
                row.set("SESSION_ID", sessionId);
            } else {
                logger.log(Level.INFO, "[addOrUpdateSessionDetail] : dobj");
                row = dobj.getRow("GatewaySession");
                logger.log(Level.INFO, "[addOrUpdateSessionDetail] : rowObj" + row);
                bIsAddRow = false;
            }
            // Every key is copied as-is, so keys must be String column names of GatewaySession; an
            // unknown column makes the row set fail, and the method returns false before anything
            // is written.
            Iterator enume = sessionDetails.keySet().iterator();

            while (enume.hasNext()) {
                String elem = (String) enume.next();
                row.set(elem, sessionDetails.get(elem));
            }

            // The duration is worked out from the merged row, so an update that brings only
            // END_TIME is combined with the START_TIME already stored. Both columns must hold Long
            // values for these casts. Example: START_TIME 1000 and END_TIME 6500 give 5500 ms,
            // stored as 5 seconds by integer division; a zero or negative difference stores 0.
            Long startTime = (Long) row.get("START_TIME");
            Long endTime = (Long) row.get("END_TIME");
            if (startTime != null && endTime != null) {
                Long timeDurationDiff = endTime - startTime;
                Long timeDuration = 0L;
                if (timeDurationDiff > 0) {
                    timeDuration = timeDurationDiff / 1000;
                }
                row.set("TIME_DURATION", timeDuration);
            }

            // A new row goes through add and an existing one through update; mixing them up would
            // try to insert a duplicate key or update a row that does not exist.
            if (bIsAddRow) {
                dobj.addRow(row);
                SyMUtil.getPersistence().add(dobj);
            } else {
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
            // The result is fixed as true before the summary push, and failures in that push are
            // swallowed by the wrapper, so they never change what callers see.
            returnValue = true;
            updateChatSessionDataToSummaryServer(sessionDetails);
        } catch (NumberFormatException numEx) {
            logger.log(Level.WARNING, "[addOrUpdateSessionDetail] : NumberFormatException : " + sessionDetails + numEx);
        } catch (DataAccessException dataEx) {
            logger.log(Level.WARNING, "[addOrUpdateSessionDetail] : DataAccess :" + sessionDetails + dataEx);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "[addOrUpdateSessionDetail] : Exception :" + sessionDetails + ex);
        }
        return returnValue;
    }

    /**
     * Isolates the summary server call so any exception from it is only logged; the local database
     * write has already been committed.
     */
    private void updateChatSessionDataToSummaryServer(Map sessionDetails){
        try {
            ChatFactoryProvider.getChatImpl().updateChatSessionDataToSummaryServer(sessionDetails);
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while updateChatSessionDataToSummaryServer",e);
        }
    }

    /**
     * Upserts one GatewaySessionMembers row keyed by the pair PARTCIPANT_ID and SESSION_ID,
     * copying every map key as a column. Returns 1 on success and 0 for an empty map or any
     * failure, such as either key missing or non-numeric.
     */
    public int addorUpdateMemberDetails(Map participantDetails) {
        int returnValue = 0;
        boolean bIsAddRow = true;

        try {
            if (participantDetails.isEmpty()) {
                return returnValue;
            }
            // Both identifiers are required; the same participant id may appear once per session,
            // so the pair and not the participant alone selects the row.
            long lParticipantId = Long.valueOf(participantDetails.get("PARTCIPANT_ID").toString());
            long lSessionId = Long.valueOf(participantDetails.get("SESSION_ID").toString());

            //Criteria to modify/add a row to "GatewaySessionMenbers" table
            Criteria crit = new Criteria(Column.getColumn("GatewaySessionMembers", "PARTCIPANT_ID"), lParticipantId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("GatewaySessionMembers", "SESSION_ID"), lSessionId, QueryConstants.EQUAL));
            logger.log(Level.INFO, "[addorUpdateMemberDetails] : Criteria : " + crit);
            DataObject dobj = SyMUtil.getPersistence().get("GatewaySessionMembers", crit);
            Row row = null;

            if (dobj.isEmpty()) {
                logger.log(Level.INFO, "[addorUpdateMemberDetails] : Add Member dobj is Emplty");
                bIsAddRow = true;
                row = new Row("GatewaySessionMembers");
                row.set("PARTCIPANT_ID", lParticipantId);
                // For a new row both key columns are set before the map copy, which writes them
                // again with the same values.
                row.set("SESSION_ID", lSessionId);
                bIsAddRow = true;
            } else {
                row = dobj.getRow("GatewaySessionMembers");
                logger.log(Level.INFO, "[addorUpdateMemberDetails] : Update Member rowObj  : " + row);
                bIsAddRow = false;
            }
            // The keys must be String column names of GatewaySessionMembers; each value replaces
            // the stored one, and columns absent from the map keep their stored values on update.
            Iterator enume = participantDetails.keySet().iterator();
            while (enume.hasNext()) {
                String elem = (String) enume.next();
                row.set(elem, participantDetails.get(elem));
            }
            if (bIsAddRow) {
                logger.log(Level.INFO, "=> [addorUpdateMemberDetails] : Add Row : " + row);
                dobj.addRow(row);
                SyMUtil.getPersistence().add(dobj);
            } else {
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
            // Set before the summary push, whose failures are only logged, so 1 means the local
            // write succeeded.
            returnValue = 1;
            updateChatMemberDataToSummaryServer(participantDetails);
        } catch (NumberFormatException numEx) {
            logger.log(Level.WARNING, "=> [addorUpdateMemberDetails] : NumberFormatException : " + participantDetails + numEx);
        } catch (DataAccessException dataEx) {
            logger.log(Level.WARNING, "=> [addorUpdateMemberDetails] : DataAccess :" + participantDetails + dataEx);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "=> [addorUpdateMemberDetails] : Exception :" + participantDetails + ex);
        }
        return returnValue;
    }

    private void updateChatMemberDataToSummaryServer(Map participantDetails){
        try {
            ChatFactoryProvider.getChatImpl().updateChatMemberDataToSummaryServer(participantDetails);
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while updateChatMemberDataToSummaryServer",e);
        }
    }

    /**
     * Reads SESSION_PATH for the given session id. Returns null when no row exists or on any
     * error. Text sessions store a file path here, while populateChatSessionTable stores "--" for
     * other chat types.
     */
    public String getSessionPath(long lsessionId) {
        boolean returnValue = false;
        String strPath = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("GatewaySession", "SESSION_ID"), lsessionId, QueryConstants.EQUAL);
            logger.log(Level.INFO, "Crit : " + crit);
            DataObject dobj = SyMUtil.getPersistence().get("GatewaySession", crit);
            Row row = null;
            if (dobj.isEmpty()) {
                return strPath;
            } else {
                row = dobj.getRow("GatewaySession");
                strPath = (String) row.get("SESSION_PATH");
            }
        } catch (DataAccessException dataEx) {
            logger.log(Level.WARNING, "=> [addorUpdateMemberDetails] : DataAccess :" + dataEx);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "=> [addorUpdateMemberDetails] : Exception :" + ex);
        }
        return strPath;
    }

    /**
     * Takes the initiating server from the live gateway session registered under type 3 with this
     * id. This lookup runs outside any try block, so an exception here, including a missing
     * session object, reaches the caller.
     */
    public boolean addComputerChatSession(long lSessionId, long lParticipantId, long lResourceId, long lUserResId) {
        ToolSession toolSession = (ToolSession) GatewaySessionManager.getInstance().getSessionObject(3, String.valueOf(lSessionId));
        Integer initiatedServer = toolSession.getInitiatedServer();
        return addComputerChatSession(lSessionId, lParticipantId, lResourceId, lUserResId, initiatedServer);
    }

    /**
     * Inserts a ComputerChatSession row for the triple of session, participant and computer
     * resource only if none exists; an existing row is left unchanged but still counts as success.
     * Returns false when any of those three ids is -1; lUserResId is not checked. The summary push
     * runs on both the insert and the already-present path.
     */
    public boolean addComputerChatSession(long lSessionId, long lParticipantId, long lResourceId, long lUserResId,Integer initiatedServer) {
        boolean returnValue = false;
        try {
            if ((lSessionId == -1) || (lParticipantId == -1) || (lResourceId == -1)) {
                return returnValue;
            }
        
            // The three criteria together identify the row, so the same participant and session
            // can have one row per computer.
            Criteria crit = new Criteria(Column.getColumn("ComputerChatSession", "PARTCIPANT_ID"), lParticipantId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ComputerChatSession", "SESSION_ID"), lSessionId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("ComputerChatSession", "RESOURCE_ID"), lResourceId, QueryConstants.EQUAL));
            logger.log(Level.INFO, "Crit : " + crit);
            DataObject dobj = SyMUtil.getPersistence().get("ComputerChatSession", crit);

            if (dobj.isEmpty()) {
                Row row = null;

                row = new Row("ComputerChatSession");
                row.set("SESSION_ID", lSessionId);
                row.set("RESOURCE_ID", lResourceId);
                row.set("PARTCIPANT_ID", lParticipantId);
                row.set("USER_RESOURCE_ID", lUserResId);
                row.set("INITIATED_SERVER", initiatedServer);
                dobj.addRow(row);
                logger.log(Level.INFO, "[addComputerChatSession] : DataObject : " + row);
                SyMUtil.getPersistence().add(dobj);

            } else {
                logger.log(Level.INFO, "[addComputerChatSession] : DataObject : Already avail");

            }
            // Reached for both new and existing rows, so true does not mean a row was inserted.
            returnValue = true;
            updateChatComputerSessionDataToSummaryServer(lSessionId, lResourceId, lParticipantId, lUserResId, initiatedServer);
        } catch (NumberFormatException numEx) {
            logger.log(Level.WARNING, "=> [addComputerChatSession] : NumberFormatException : " + numEx);
        } catch (DataAccessException dataEx) {
            logger.log(Level.WARNING, "=> [addComputerChatSession] : DataAccess :" + dataEx);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "=> [addComputerChatSession] : Exception :" + ex);
        }

        return returnValue;
    }

    private void updateChatComputerSessionDataToSummaryServer(long lSessionId, long lResourceId, long lParticipantId, long lUserResId,Integer initiatedServer){
        try {
            ChatFactoryProvider.getChatImpl().updateChatComputerSessionDataToSummaryServer(lSessionId, lResourceId, lParticipantId, lUserResId, initiatedServer);
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while updateChatComputerSessionDataToSummaryServer",e);
        }
    }

    /**
     * Reads the keys customerId, webClientMemberId, sessionId and chatType. The chatType parsing
     * and the String casts run outside any try block, so a missing or malformed chatType throws to
     * the caller; an empty Properties does nothing.
     */
    public void populateChatSessionTable(Properties chatProps) {
        if (!chatProps.isEmpty()) {
            String customerID = (String) chatProps.get("customerId");
            String webClientParticipantId = (String) chatProps.get("webClientMemberId");
            String sessionId = (String) chatProps.get("sessionId");
            int chatType = Integer.parseInt(chatProps.get("chatType").toString());
            populateChatSessionTable(customerID, webClientParticipantId, sessionId, chatType);
        }
    }
    
    /**
     * Same as the Properties form but with the key spellings customerID, webClientMemberID and
     * sessionID; chatType may be any object whose text is an integer.
     */
    public void populateChatSessionTable(Map<String, Object> chatInfoMap) {
        if (!chatInfoMap.isEmpty()) {
            String customerID = (String) chatInfoMap.get("customerID");
            String webClientParticipantId = (String) chatInfoMap.get("webClientMemberID");
            String sessionId = (String) chatInfoMap.get("sessionID");
            int chatType = Integer.parseInt(chatInfoMap.get("chatType").toString());
            populateChatSessionTable(customerID, webClientParticipantId, sessionId, chatType);
        }
    }
    
    /**
     * Seeds a GatewaySession row for a new session. Only chatType 1 gets a stored history path,
     * from the SAS chat API or from constructPathForSessionID; every other type stores "--". Parse
     * failures of the id strings are caught and logged here.
     */
    private void populateChatSessionTable(String customerID, String webClientParticipantId, String sessionId, int chatType) {
        try {
            String sessionPath="--";
            if (chatType == 1) {
                if (CustomerInfoUtil.isSAS()) {
                    sessionPath = DCApiFactoryProvider.getDcChatApi().constructPathForSessionID(sessionId, Long.valueOf(customerID));
                } else {
                    sessionPath = constructPathForSessionID(sessionId, Long.valueOf(customerID));
                }
            }
            Map sessionDetailsMap = new HashMap();
            sessionDetailsMap.put("SESSION_ID", Long.valueOf(sessionId));
            // START_TIME and END_TIME are both taken now, so the first TIME_DURATION is 0: for
            // example, 1000 and 1001 give 1 ms, which becomes 0 seconds after division by 1000.
            sessionDetailsMap.put("START_TIME", System.currentTimeMillis());
            sessionDetailsMap.put("INIT_PARTICIPANT_ID", Long.valueOf(webClientParticipantId));
            sessionDetailsMap.put("CUSTOMER_ID", Long.valueOf(customerID));
            sessionDetailsMap.put("END_TIME", System.currentTimeMillis());
            sessionDetailsMap.put("SESSION_PATH", sessionPath);
            sessionDetailsMap.put("CHAT_TYPE",chatType);
            logger.log(Level.INFO, "[populateChatSessionTable] : Going to populate GateWaySession table with the Properties : " + sessionDetailsMap);
            // Goes through the singleton, which is this same instance, so the row is upserted and
            // pushed to the summary server exactly as for other callers.
            boolean sessionAdded = DCChatUtil.getInstance().addOrUpdateSessionDetail(sessionDetailsMap);
            logger.log(Level.INFO, "[populateChatSessionTable] : Is GateWaySession table Populated : " + sessionAdded);
        } catch (Exception ex) {
            logger.log(Level.WARNING, " => [PopulateChatSessionTable] Exception : " + ex);
        }
    }

    /**
     * Returns the LOGGED_ON_USERS text of the first AgentContact row for the computer, "" when no
     * row exists or on error, and null if the column itself is null.
     */
    public static String getLoggedOnUser(Long resId) {
        String sourceMethod = "DCChatUtil::getLoggedOnUser";
        String loggedOnUser = "";
        try {

            Criteria loggedUser = new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resId, QueryConstants.EQUAL);
            DataObject lou = SyMUtil.getPersistence().get("AgentContact", loggedUser);
            if (lou != null && !lou.isEmpty()) {
                loggedOnUser = (String) (lou.getFirstRow("AgentContact").get("LOGGED_ON_USERS"));
            }

        } catch (Exception ex) {
            chatlog.log(Level.WARNING, sourceMethod + " => Exception while getting logged on User from AgentContact table.. ", ex);
        }
        return loggedOnUser;
    }

    /**
     * Builds ten AgentRequestParams rows in a fixed order (member, session, user name, initiator,
     * port, user id, NIO flag, SSL flag, chat type, log level), one row per loop index. The useSsl
     * key must be present because it is read first; only DataAccessException is caught, so other
     * exceptions propagate. Rows are added only when the properties are not empty.
     */
    public DataObject getChatRequestDoForNS(Properties chatDetailProps) {
        String sourceMethod = "DCChatUtil::getChatRequestDoForNs";
        int totalchatDetail = 10;
        DataObject requestDO = null;
        try {
            boolean useSsl = Boolean.valueOf(chatDetailProps.get("useSsl").toString());
            String gatewayPort;
            if (useSsl) {
                gatewayPort = String.valueOf(chatDetailProps.get("natPort"));
                // String.valueOf turns a missing value into the text "null", hence the string
                // comparison. Example: useSsl true, natPort 0 and gatewayPort 8443 give PORT
                // "8443"; natPort 9443 would give "9443".
                if (gatewayPort.equals("null") || (gatewayPort.equals("0"))) {
                    gatewayPort = String.valueOf(chatDetailProps.get("gatewayPort"));
                }
            } else {
                gatewayPort = String.valueOf(chatDetailProps.get("gatewayPort"));
            }

            requestDO = SyMUtil.getPersistence().constructDataObject();
            if (!chatDetailProps.isEmpty()) {
                // The switch covers indexes 0 to 9; changing totalchatDetail without adding a case
                // would add rows that have no name or value.
                for (int i = 0; i < totalchatDetail; i++) {

                    Row chatrow = new Row("AgentRequestParams");
                    switch (i) {
                        case 0:
                            chatrow.set("PARAM_NAME", "MEMBER_ID");
                            chatrow.set("PARAM_VALUE", chatDetailProps.get("nativeMemberId"));
                            break;
                        case 1:
                            chatrow.set("PARAM_NAME", "SESSION_ID");
                            chatrow.set("PARAM_VALUE", chatDetailProps.get("sessionId"));
                            break;

                        case 2:
                            chatrow.set("PARAM_NAME", "USER_NAME");
                            chatrow.set("PARAM_VALUE", chatDetailProps.get("chatJoinedName"));
                            break;

                        case 3:
                            chatrow.set("PARAM_NAME", "CHAT_INITIATEDBY");
                            chatrow.set("PARAM_VALUE", chatDetailProps.get("chatInitiatedBy"));
                            break;
                        case 4:
                            chatrow.set("PARAM_NAME", "PORT");
                            chatrow.set("PARAM_VALUE", gatewayPort);
                            break;
                        case 5:
                            chatrow.set("PARAM_NAME", "USER_ID");
                            chatrow.set("PARAM_VALUE", chatDetailProps.get("userId"));
                            break;
                        case 6:
                            chatrow.set("PARAM_NAME", "IS_NIO_GATEWAY_ENABLED");
                            chatrow.set("PARAM_VALUE", chatDetailProps.get("isNioGatewayEnabled"));
                            break;
                        case 7:
                            chatrow.set("PARAM_NAME", "USE_SSL");
                            chatrow.set("PARAM_VALUE", String.valueOf(useSsl));
                            break;
                        case 8:
                            chatrow.set("PARAM_NAME", "CHAT_TYPE");
                            chatrow.set("PARAM_VALUE", chatDetailProps.get("chatType"));
                            break;
                        case 9:
                            chatrow.set("PARAM_NAME", "LOG_LEVEL");
                            chatrow.set("PARAM_VALUE", chatDetailProps.get("serverLogLevel"));
                            break;


                    }
                    requestDO.addRow(chatrow);
                }
            }
        } catch (DataAccessException ex) {
            chatlog.log(Level.WARNING, sourceMethod + " - Exception :" + ex);
        }
        return requestDO;
    }
    
    /**
     * Map-based form of the agent request. In SAS mode the port is left as "" and USE_SSL as
     * false, and IS_NIO_GATEWAY_ENABLED is always "false". Outside SAS, useSsl must be present as
     * a Boolean, because the cast would throw otherwise. Only DataAccessException is caught.
     */
    public DataObject getChatRequestDoForNS(Map<String, Object> chatPortInfoMap, Map<String, Object> chatConnectionInfoMap) {
        String sourceMethod = "DCChatUtil::getChatRequestDoForNs";
        int totalchatDetail = 10;
        DataObject requestDO = null;
        String gatewayPort="";
        boolean useSsl = false;
        try {
            if (!CustomerInfoUtil.isSAS()) {
            useSsl = (boolean) chatPortInfoMap.get("useSsl");
            if (useSsl) {
                gatewayPort = String.valueOf(chatPortInfoMap.get("natPort"));
                // Same NAT port fallback as the Properties form: a missing or "0" NAT port falls
                // back to gatewayPort.
                if (gatewayPort.equals("null") || (gatewayPort.equals("0"))) {
                    gatewayPort = String.valueOf(chatPortInfoMap.get("gatewayPort"));
                }
            } else {
                gatewayPort = String.valueOf(chatPortInfoMap.get("gatewayPort"));
            }
            }
            requestDO = SyMUtil.getPersistence().constructDataObject();
            for (int i = 0; i < totalchatDetail; i++) {
                Row chatrow = new Row("AgentRequestParams");
                switch (i) {
                    case 0:
                        chatrow.set("PARAM_NAME", "MEMBER_ID");
                        chatrow.set("PARAM_VALUE", chatConnectionInfoMap.get("nativeMemberID"));
                        break;
                    case 1:
                        chatrow.set("PARAM_NAME", "SESSION_ID");
                        chatrow.set("PARAM_VALUE", chatConnectionInfoMap.get("sessionID"));
                        break;
                    case 2:
                        chatrow.set("PARAM_NAME", "USER_NAME");
                        chatrow.set("PARAM_VALUE", chatConnectionInfoMap.get("chatJoinedName"));
                        break;
                    case 3:
                        chatrow.set("PARAM_NAME", "CHAT_INITIATEDBY");
                        chatrow.set("PARAM_VALUE", chatConnectionInfoMap.get("chatInitiatedBy"));
                        break;
                    case 4:
                        chatrow.set("PARAM_NAME", "PORT");
                        chatrow.set("PARAM_VALUE", gatewayPort);
                        break;
                    case 5:
                        chatrow.set("PARAM_NAME", "USER_ID");
                        chatrow.set("PARAM_VALUE", chatConnectionInfoMap.get("userID"));
                        break;
                    case 6:
                        chatrow.set("PARAM_NAME", "IS_NIO_GATEWAY_ENABLED");
                        chatrow.set("PARAM_VALUE", "false");
                        break;
                    case 7:
                        chatrow.set("PARAM_NAME", "USE_SSL");
                        chatrow.set("PARAM_VALUE", String.valueOf(useSsl));
                        break;
                    case 8:
                        chatrow.set("PARAM_NAME", "CHAT_TYPE");
                        chatrow.set("PARAM_VALUE", chatConnectionInfoMap.get("chatType"));
                        break;
                    case 9:
                        chatrow.set("PARAM_NAME", "LOG_LEVEL");
                        chatrow.set("PARAM_VALUE", chatConnectionInfoMap.get("serverLogLevel"));
                        break;
                }
                requestDO.addRow(chatrow);
            }
        } catch (DataAccessException ex) {
            chatlog.log(Level.WARNING, sourceMethod + " - Exception :" + ex);
        }
        return requestDO;
    }

    /**
     * Current local time as HH:mm:ss, for example "14:05:09". It is stored as REMARKS_ARGS for
     * status 10 and turned back into a display time by getRenderableRemarks.
     */
    public static String timeinString() {
        String timeformat = "HH:mm:ss";
        SimpleDateFormat dateFormatObj = new SimpleDateFormat(timeformat);
        Calendar time = Calendar.getInstance();
        return dateFormatObj.format(time.getTime());
    }

    /**
     * Non-SAS history path "<dataDir>/chat/<sessionId>.html", matching the folder from
     * getChatHistoryFolder; unlike that method it does not create the directory.
     */
    public String constructPathForSessionID(String sessionId, Long custId) {
        String server_home = DCMetaDataUtil.getInstance().getServerDataDir(custId);
        String sessionPath = server_home + File.separator + "chat" + File.separator + sessionId + ".html";
        return sessionPath;

    }

    /**
     * Records the latest chat status for a user in ChatLastStatusInfo, keyed by USER_RESOURCE_ID,
     * so there is one row per user whatever the computer. RESOURCE_ID, USER_RESOURCE_ID, NAME,
     * INITIATOR_NAME, STATUS_CODE and ACTIVE_LOGGED_ON_USERS are all required, because a missing
     * key fails on toString and the method returns false. Empty input returns false.
     */
    public boolean updateChatStatusInfo(HashMap chatStatusDetail) {
        boolean returnValue = false;
        boolean bIsAddRow = true;

        Long lLastChatPerformedAt = 0L;
        String lastChatInitiatedBy = "--";
        String remarksArgs = null;
        String remarks = "";
        try {
            if (chatStatusDetail.isEmpty()) {
                return returnValue;
            }
            // lResId is the computer and lUserId the user; the row is keyed by the user, while the
            // tools action status below uses the computer.
            long lResId = Long.valueOf(chatStatusDetail.get("RESOURCE_ID").toString());
            long lUserId = Long.valueOf(chatStatusDetail.get("USER_RESOURCE_ID").toString());
            String loUserName = getUserNameForResId(lUserId);
            String computerName = chatStatusDetail.get("NAME").toString();
            String userName = chatStatusDetail.get("INITIATOR_NAME").toString();
            Integer chatStatus = Integer.parseInt(chatStatusDetail.get("STATUS_CODE").toString());
            String activelou = chatStatusDetail.get("ACTIVE_LOGGED_ON_USERS").toString();

            Criteria crit = new Criteria(Column.getColumn("ChatLastStatusInfo", "USER_RESOURCE_ID"), lUserId, QueryConstants.EQUAL);
            chatlog.log(Level.FINE, "Crit : " + crit);
            DataObject dobj = SyMUtil.getPersistence().get("ChatLastStatusInfo", crit);
            Row row = null;

            if (dobj.isEmpty()) {
                row = new Row("ChatLastStatusInfo");
            } else {
                row = dobj.getRow("ChatLastStatusInfo");
                bIsAddRow = false;
            }

            lLastChatPerformedAt = System.currentTimeMillis();
            lastChatInitiatedBy = userName;
            // Default key from getRemarksForStatus, replaced for 2 and 10. Arguments: status 2
            // gives "user@@@computer@@@activeUsers", status 10 the current time, 100 and 101 the
            // user name, and any other status null. Because the row always sets REMARKS_ARGS, the
            // null also clears arguments left from an earlier status.
            remarks = getRemarksForStatus(chatStatus);
            if (chatStatus == 2) {
                remarks = "dc.chat.user_notActive_remarks";
                remarksArgs = loUserName + "@@@" + computerName + "@@@" + activelou;
            } else if (chatStatus == 10) {
                remarks = "dc.chat.session_disconnected_remarks";
                remarksArgs = timeinString();
            }else if (chatStatus == 100) {
                remarksArgs = loUserName;
            }else if(chatStatus == 101){
                remarksArgs = loUserName;
            }
            row.set("USER_RESOURCE_ID", lUserId);
            row.set("CHAT_STATUS", chatStatus);
            row.set("LAST_CHAT_INITIATED_BY", lastChatInitiatedBy);
            row.set("REMARKS", remarks);
            row.set("REMARKS_ARGS", remarksArgs);
            // A disconnect (10) does not move LAST_CHAT_PERFORMED_AT: an existing row keeps its
            // earlier value and a new row gets none. This matters because
            // getChatStatusForResourceId sorts on this column.
            if (chatStatus != 10) {
                row.set("LAST_CHAT_PERFORMED_AT", lLastChatPerformedAt);
            }
            // Runs for every status before the row is written, with the computer resource id and
            // the same timestamp as the row.
            ToolsCommonUtil.getInstance().setToolsActionStatus(lResId, 2, lLastChatPerformedAt);
            chatlog.log(Level.INFO, "Status Info Table Updated for ResID (" + lUserId + ") with Status : " + chatStatus + ", Remarks : " + remarks);
            chatlog.log(Level.FINE, "DataObject : " + row);

            if (bIsAddRow) {
                dobj.addRow(row);
                SyMUtil.getPersistence().add(dobj);
            } else {
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }

            /**
             * *Update the last statusInfo in Cached Map***
             */
            if (chatStatus == 0 || chatStatus == 1 
                    || chatStatus == 2 || chatStatus == 3 
                    || chatStatus == 4 
                    || chatStatus == 5 
                    || chatStatus == 6 
                    || chatStatus == 7
                    || chatStatus == 12 
                    || chatStatus == 13) {


                // Only statuses 0 to 7, 12 and 13 reach here, and these need SESSION_ID in the
                // map. The cache key is the user resource id text directly followed by the session
                // id, for example "123" and "456" give "123456"; the same key form must be used by
                // the cache readers.
                String chatSessionId = chatStatusDetail.get("SESSION_ID").toString();
                String strSessionUsrResId = chatStatusDetail.get("USER_RESOURCE_ID").toString() + chatSessionId;
                //This method is to update the chatStatus cache and other session details needs to be updated when the statusinfo is modified              	
                ChatFactoryProvider.getChatImpl().updateChatStatusInCache(chatStatusDetail, chatStatus, strSessionUsrResId);
                // Pushes the status into the live gateway session only for 1, 2, 3, 6 and 7; the
                // other cached statuses pass through without effect.
                setChatStatusInSession(chatStatus,chatSessionId);
                // Status 7 skips the logged-on-user update, which every other cached status
                // performs.
                if(chatStatus != 7){
                    updateLoggedOnUser(chatStatusDetail);
                }
            }

            chatlog.log(Level.INFO, "UpdateChatStatusInfo method Ends Here... ");
            // Bumped only after the database write and the cache steps succeed, so clients polling
            // isChangeInRemarks refresh only for completed updates.
            synchronized (this) {
                this.updatedRemarksVersion++;
            }
            returnValue = true;
            // Pushed after the local result is set; its failures are logged by the wrapper and do
            // not change the return value.
            updateChatStatusDataToSummaryServer(chatStatusDetail);
        } catch (NumberFormatException numEx) {
            chatlog.log(Level.INFO, "Exception" + chatStatusDetail, numEx);
        } catch (DataAccessException dataEx) {
            chatlog.log(Level.INFO, "Exception" + chatStatusDetail, dataEx);
        } catch (Exception ex) {
            chatlog.log(Level.INFO, "Exception" + chatStatusDetail, ex);
        }
        return returnValue;
    }

    private void updateChatStatusDataToSummaryServer(HashMap chatStatusDetail){
        try {
            ChatFactoryProvider.getChatImpl().updateChatStatusDataToSummaryServer(chatStatusDetail);
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while updateChatStatusDataToSummaryServer",e);
        }
    }
    
    /**
     * Maps a status code to an i18n remarks key. Codes 0 and 4 share the initiated key and 1 and 7
     * share the timed-out key; any unlisted code, such as 9 or 11, gives "".
     */
    public String getRemarksForStatus(int iStatusCode) {
        String strRemarks = "";
        switch (iStatusCode) {
            case 0:
                strRemarks = "dc.chat.chat_initiated_remarks";
                break;
            case 1:
                strRemarks = "dc.chat.chat_timedout_remarks";
                break;
            case 2:
                strRemarks = "dc.chat.sel_user_not_active";
                break;
            case 3:
                strRemarks = "dc.chat.no_lou_remarks";
                break;
            case 4:
                strRemarks = "dc.chat.chat_initiated_remarks";
                break;
            case 5:
                strRemarks = "dc.chat.chat_niodisabled_remarks";
                break;
            case 6:
                strRemarks = "dc.chat.noActive_lou_remarks";
                break;
            case 7:
                strRemarks = "dc.chat.chat_timedout_remarks";
                break;
            case 8:
                strRemarks = "dc.chat.session_removed_remarks";
                break;
            case 10:
                strRemarks = "dc.chat.session_disconnected";
                break;
            case 12:
                strRemarks = "dc.chat.rdsChatInitiated_remarks";
                break;
            case 13:
                strRemarks = "dc.chat.rdsChatdisconnected_remarks";
                break;
            case 100:
                strRemarks = "dc.call.opponent.call_rejected";
                break;
            case 101:
                strRemarks = "dc.call.opponent.call_missed";
                break;
            case 102:
                strRemarks = "dc.call.opponent.no_compatible_browser_found";
                break;
            case 103:
                strRemarks = "dc.call.participant.connection_timed_out";
                break;
            case 104:
                strRemarks = "dc.call.signal_port_in_use";
                break;
            case 105:
                strRemarks = "dc.call.signal_port_blocked";
                break;
            case 106:
                strRemarks = "dc.call.signal_port_not_reachable";
                break;
            case 107:
                strRemarks = "dc.call.session.idle_timeout";
                break;
            case 108:
                strRemarks = "dc.call.call_interrupted";
                break;
            case 109:
                strRemarks = "dc.call.caller.incompatible_browser";
                break;
            case 110:
                strRemarks = "dc.call.agent.signal_port_not_reachable";
                break;
            case 70001:
                strRemarks = "dc.common.AGENT_NOT_REACHABLE";
                break;
            case 70002:
                strRemarks = "dc.common.AGENT_VER_INCOMPATIBLE";
                break;

        }
        return strRemarks;
    }

    /**
     * Returns the remarks for the computer's mapped users, taking the single ChatLastStatusInfo
     * row with the latest LAST_CHAT_PERFORMED_AT, in a map with the keys chatRemarks, isError and
     * kbURL. The map is empty when no user is mapped or no status exists, and also when a caught
     * SQL, query or parse error occurs.
     */
    public Map<String, String> getChatStatusForResourceId(Long resourceId) {
        String sourceMethod = "DCChatUtil::getChatStatusForResourceId";
        Map<String, String> chatRemarksMap = new HashMap<>();

        Connection conn = null;
        try {
            //Get the chat remarks and kb url link 
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("UserComputerMappingRel"));
            Criteria criteria = new Criteria(Column.getColumn("UserComputerMappingRel", "COMPUTER_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            Criteria productCodeCriteria = EMSProductUtil.constructProductCodeCriteria("ErrorCodeToKBUrl", "PRODUCT_CODE");
            Criteria noProductCode = new Criteria(Column.getColumn("ErrorCodeToKBUrl", "PRODUCT_CODE"), null, QueryConstants.EQUAL);
            // The product code test is on the left-joined KB table: rows whose error code has a KB
            // entry for this product pass, and so do rows with no KB entry at all, because the
            // left join gives them a null PRODUCT_CODE.
            selectQuery.setCriteria(criteria.and(productCodeCriteria.or(noProductCode)));
            Join chatStatusJoin = new Join("UserComputerMappingRel", "ChatLastStatusInfo", new String[]{"USER_RESOURCE_ID"}, new String[]{"USER_RESOURCE_ID"}, Join.INNER_JOIN);
            Join errorCodeJoin = new Join("ChatLastStatusInfo", "ErrorCodeToKBUrl", new String[]{"CHAT_STATUS"}, new String[]{"ERROR_CODE"}, Join.LEFT_JOIN);
            selectQuery.addJoin(chatStatusJoin);
            selectQuery.addJoin(errorCodeJoin);

            selectQuery.addSelectColumn(Column.getColumn("ChatLastStatusInfo", "REMARKS"));
            selectQuery.addSelectColumn(Column.getColumn("ChatLastStatusInfo", "REMARKS_ARGS"));
            selectQuery.addSelectColumn(Column.getColumn("ChatLastStatusInfo", "LAST_CHAT_PERFORMED_AT"));
            selectQuery.addSelectColumn(Column.getColumn("ChatLastStatusInfo", "CHAT_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("ErrorCodeToKBUrl", "KB_URL"));
            SortColumn sortLastUpdatedTime = new SortColumn(Column.getColumn("ChatLastStatusInfo", "LAST_CHAT_PERFORMED_AT"), false);
            selectQuery.addSortColumn(sortLastUpdatedTime);
            // Together with the descending sort, the range keeps only the most recently performed
            // status among all users mapped to the computer.
            Range range = new Range(1, 1);
            selectQuery.setRange(range);

            conn = RelationalAPI.getInstance().getConnection();
            DataSet statusDataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);

            if (statusDataSet.next()) {
                String remarks = (String) statusDataSet.getValue("REMARKS");
                String remarksArgs = (String) statusDataSet.getValue("REMARKS_ARGS");
                // Remarks are rendered with their arguments; a stored time argument is turned into
                // a display time, and a ParseException from that step ends the method with the map
                // filled so far.
                if (remarks != null) {
                    String renderableRemarks = this.getRenderableRemarks(remarks, remarksArgs);
                    chatRemarksMap.put("chatRemarks", renderableRemarks);
                }
                // A null status is treated as 0, which is not an error; only 70001, 70002 and 2
                // set isError to "true".
                Integer chatStatus = (Integer) statusDataSet.getValue("CHAT_STATUS");
                if(chatStatus == null){
                    chatStatus = 0;
                }
                if (chatStatus == 70001 || chatStatus == 70002 || chatStatus == 2) {
                    chatRemarksMap.put("isError", String.valueOf(true));
                }else{
                    chatRemarksMap.put("isError", String.valueOf(false));
                }

                String kbUrl = (String) statusDataSet.getValue("KB_URL");
                // An empty or "--" KB_URL is treated as absent, so kbURL is put only for real
                // links, after tracking parameters are added.
                if (kbUrl != null && !kbUrl.equals("") && !kbUrl.equals("--")) {
                    kbUrl = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbUrl);
                    chatRemarksMap.put("kbURL", kbUrl);
                }
            }
            chatlog.log(Level.FINE, "{0}Chat remarks for resource ID: {1} -> {2}", new Object[]{sourceMethod, resourceId, chatRemarksMap});
        } catch (SQLException | QueryConstructionException | ParseException ex) {
            chatlog.log(Level.SEVERE, sourceMethod + "Exception while fetching chat status info", ex);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    logger.log(Level.SEVERE, sourceMethod + "Exception while closing db connection", ex);
                }
            }
        }
        return chatRemarksMap;
    }

    /**
     * Arguments with no "@@@" and no letters are taken as an HH:mm:ss time from timeinString. They
     * are joined to today's date, parsed, formatted as an event time, and then stripped of the
     * event date so only the time part remains. Example: "14:05:09" is parsed as today at
     * 14:05:09. Digits that do not fit the pattern, such as "1234", raise ParseException to the
     * caller; arguments containing "@@@" or letters pass through unchanged.
     */
    public String getRenderableRemarks(String remarks, String remarksArgs) throws ParseException {

        if(remarksArgs != null && !remarksArgs.contains("@@@") && !remarksArgs.matches(".*[a-zA-Z].*")){
            SimpleDateFormat f = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss");
            SimpleDateFormat f1 = new SimpleDateFormat("dd:MM:yyyy");
            String currentDate =  f1.format(System.currentTimeMillis());
            Date d = f.parse(currentDate + " " + remarksArgs);
            long milliseconds = d.getTime();
            remarksArgs  = Utils.getEventTime(milliseconds);
            remarksArgs = remarksArgs.replace(Utils.getEventDate(milliseconds), "");
        }
        String renderableRemarks = I18NUtil.transformRemarks(remarks, remarksArgs);
        return renderableRemarks;
    }

    /**
     * Removes one session-user entry by reading the whole cached map, removing the key and writing
     * the whole map back. When the cached map is empty nothing is written. Any failure is logged,
     * not thrown, in spite of the throws clause.
     */
    public void clearChatStatusFromCache(String strSesresId) throws Exception {
        String sourceMethod = "DCChatUtil::clearChatStatusFromCache";
        try {
            chatlog.log(Level.INFO, sourceMethod + " -> ResourceId to be cleared : " + strSesresId);
            ArrayList ls = new ArrayList();
            HashMap chatStatusHash = this.getChatStatusFromCache();
            String status=null;
            if (!chatStatusHash.isEmpty()) {
                chatlog.log(Level.FINEST, sourceMethod + " -> The resourceId-status hash is : " + status);
                if (chatStatusHash.containsKey(strSesresId)) {
                    chatStatusHash.remove(strSesresId);
                    chatlog.log(Level.FINE, sourceMethod + " -> The status for the resource ID " + strSesresId);
                }
                this.setChatStatusToCache(chatStatusHash);
            }
        } catch (Exception exp) {
            chatlog.log(Level.WARNING, sourceMethod + " -> Caught exception while clearing resId-status from cache : ", exp);
        }
    }

    /**
     * Each cached value is a JSON string written by updateChatStatusinCache; this returns its
     * chatStatus as text, or null when the key is absent, when the map is empty or on any parse or
     * cache error.
     */
    public String getChatStatusfromCache(String strSesResId) throws Exception {
        String sourceMethod = "DCChatUtil::getChatStatusfromCache";
        try {
            HashMap chatStatusHash = getChatStatusFromCache();

            String chatStatus = null;
            if (!chatStatusHash.isEmpty()) {
                chatlog.log(Level.FINEST, sourceMethod + "ChatStatus hash is : " + chatStatusHash);
                if (chatStatusHash.containsKey(strSesResId)) {
                    JSONObject chatChahe = new JSONObject((String) chatStatusHash.get(strSesResId));
                    chatStatus = chatChahe.get("chatStatus").toString();
                }

            }
            chatlog.log(Level.FINE, sourceMethod + "Chat Status for the resource ID " + strSesResId + " is : " + chatStatus);
            return chatStatus;
        } catch (Exception exp) {
            chatlog.log(Level.WARNING, sourceMethod + " -> Caught exception while Getting chat Status from cache : ", exp);

        }
        return null;

    }
    
    /**
     * Reads ACTIVE_LOGGED_ON_USERS from the nested chatStatusDetail object that
     * updateChatStatusinCache stores; opt gives null when the field is missing, and a missing
     * chatStatusDetail throws inside the try, so null is returned.
     */
    public String getChatActiveLoggedOnUserFromCache(String strSesResId) throws Exception {
    	String sourceMethod = "DCChatUtil::getChatStatusfromCache";
    	try {
    		HashMap chatStatusHash = getChatStatusFromCache();
    		
    		String activelou = null;
    		if (!chatStatusHash.isEmpty()) {
    			chatlog.log(Level.FINEST, sourceMethod + "ChatStatus hash is : " + chatStatusHash);
    			if (chatStatusHash.containsKey(strSesResId)) {
    				JSONObject chatChahe = new JSONObject((String) chatStatusHash.get(strSesResId));
    				JSONObject chatStatusDetails = chatChahe.getJSONObject("chatStatusDetail");
    				activelou = (String) chatStatusDetails.opt("ACTIVE_LOGGED_ON_USERS");
    			}
    			
    		}
    		chatlog.log(Level.FINE, sourceMethod + "Chat Status for the resource ID " + strSesResId + " activelou is : " + activelou);
    		return activelou;
    	}catch(Exception exp) {
    		chatlog.log(Level.WARNING, sourceMethod + " -> Caught exception while Getting chat Status from cache : ", exp);
    		
    	}
    	return null;
    	
    }

    /*This method is used to get the status Hash from cache. When the status hash in the cache is null
     a new empty hash is returned*/
    private HashMap getChatStatusFromCache() throws Exception{
        // When the cache holds nothing, a new empty map is returned, so callers can add to it and
        // write it back with setChatStatusToCache; a stored value must be a HashMap or the cast
        // throws to the caller.
        HashMap chatStatusHash = new HashMap();
        Object chatStatusDetailsObj = CacheAccess.getMapImpl().StaticCache.key("CHAT_CONNECTION_STATUS").get();

        if (chatStatusDetailsObj != null) {
            chatStatusHash = (HashMap) chatStatusDetailsObj;
        }

        chatlog.log(Level.FINE, "DCChatUtil::getChatStatusFromCache -> chatStatusHash : "+chatStatusHash);
        return chatStatusHash;
    }
    
    /**
     * Replaces the whole value under CHAT_CONNECTION_STATUS, so entries must be merged into the
     * map obtained from getChatStatusFromCache before calling this.
     */
    private void setChatStatusToCache(HashMap chatStatusDetailsHash){
        chatlog.log(Level.FINE, "DCChatUtil::setChatStatusToCache -> chatStatusDetailsHash : "+chatStatusDetailsHash);
        CacheAccess.getMapImpl().StaticCache.key("CHAT_CONNECTION_STATUS").set(chatStatusDetailsHash);
    }

    public void addChatActionLogViewerEntry(int chatType, long resourceID, String userName, String email, String loggedOnUser, String computerName, String domainName, String reasonMessage, int statusCode,Long custId) {
        String strRemarks = "";
        String remarksArgs = null;
        int iEventConst = 1300;
        try {
            HashMap resMap = new HashMap();

            resMap.put("resourceID", resourceID);
            resMap.put("computerName", computerName);
            resMap.put("domainName", domainName);
            resMap.put("reasonMessage", reasonMessage);

            // Status 1 with chatType 1 keeps the timed-out key from this lookup, because only
            // voice and video have their own failure keys below.
            strRemarks = DCChatUtil.getInstance().getRemarksForStatus(statusCode);
            if (statusCode == 0) {
                if (chatType == 1) {
                    strRemarks = "dc.chat.chat_init_success_event";
                } else if (chatType == 2) {
                    strRemarks = "dc.chat.voice_init_success_event";
                } else if (chatType == 3) {
                    strRemarks = "dc.chat.video_init_success_event";
                }
                remarksArgs = loggedOnUser + "@@@" + userName;
            } else if (statusCode == 10) {
                if (chatType == 1) {
                    strRemarks = "dc.chat.chat_discon_success_event";
                } else if (chatType == 2) {
                    strRemarks = "dc.chat.voice_discon_success_event";
                } else if (chatType == 3) {
                    strRemarks = "dc.chat.video_discon_success_event";
                }
                remarksArgs = loggedOnUser + "@@@" + userName;
            } else if (statusCode == 2) {
                remarksArgs = loggedOnUser;
            }  else if (statusCode == 70001) {
                strRemarks = "dc.chat.agent_not_reach";
                remarksArgs = loggedOnUser;
            }  else if (statusCode == 70002) {
                strRemarks = "dc.chat.agent_ver_incomp";
                remarksArgs = loggedOnUser;
            }else if (statusCode == 1) {
                if (chatType == 2) {
                    strRemarks = "dc.chat.voice_failed_event";
                } else if (chatType == 3) {
                    strRemarks = "dc.chat.video_failed_event";
                }
                remarksArgs = loggedOnUser + "@@@" + userName;
            }
            // Statuses 0, 4, 8, 10, 12 and 13 log as event 1300 and all others as 1301, so the
            // initial value set above is always overwritten.
            if (statusCode == 0 || statusCode == 4 || statusCode == 8 || statusCode == 10 || statusCode == 12 || statusCode == 13){
                iEventConst = 1300;
            } else {
                iEventConst = 1301;
            }

            // The email argument is passed to the event log in the user position, with the
            // computer details from resMap and the customer id.
            DCEventLogUtil.getInstance().addEvent(iEventConst, email, resMap, strRemarks, remarksArgs, true, custId);
        }
        catch (Exception e) {
            chatlog.log(Level.WARNING, "Exception while adding entry for actionlogviewer : ", e);
        }
    }

    
    /**
     * For statuses 1, 2, 3, 6 and 7, builds {"status":3,"statusData":{"chatStatus":n}} and hands
     * it to the type-3 gateway session with this id, if that session is a ChatSession or a
     * RemoteCallSession; any other session type, or none, is ignored.
     */
    private void setChatStatusInSession(Integer chatStatus, String sessionId) throws JSONException {
        if (chatStatus == 1 || chatStatus == 2 || chatStatus == 3
                || chatStatus == 6 || chatStatus == 7) {
            JSONObject statusInfo = new JSONObject();
            try{
                statusInfo.put("status", 3);
               JSONObject  statusDataJson = new JSONObject();
               statusDataJson.put("chatStatus", chatStatus);
               statusInfo.put("statusData", statusDataJson);
            } catch(JSONException ex){
                chatlog.log(Level.WARNING, "Exception occurred in setting Chat status in Session : ",ex);
            }
            GatewaySession gwSession = GatewaySessionManager.getInstance().getSessionObject(3, sessionId);
            if (gwSession instanceof ChatSession) {
                ChatSession chatSession = (ChatSession) gwSession;
                chatSession.setSessionConnectionStatus(statusInfo);
            }else if(gwSession instanceof RemoteCallSession){
                RemoteCallSession callSession = (RemoteCallSession) gwSession;
                callSession.setSessionConnectionStatus(statusInfo);
            }
        }
    }
    
    /**
     * Merges into any existing JSON for the key, replacing chatStatus and chatStatusDetail and
     * keeping other fields, then writes the whole map back. Unlike the readers it lets cache and
     * JSON errors reach the caller.
     */
    public void updateChatStatusinCache(Integer status, String sessionResId, HashMap chatStatusDetail) throws Exception {
        String sourceMethod = "DCChatUtil::updateChatStatusinCache";
        chatlog.log(Level.FINE, sourceMethod + " status : "+status);
        HashMap chatStatusHash = this.getChatStatusFromCache() ;
        JSONObject sessionCache = new JSONObject();
        if (chatStatusHash.containsKey(sessionResId)) {
            sessionCache = new JSONObject((String) chatStatusHash.get(sessionResId));
        }
        sessionCache.put("chatStatus", status);
        // org.json turns the HashMap into a nested JSON object, which
        // getChatActiveLoggedOnUserFromCache later reads with getJSONObject.
        sessionCache.put("chatStatusDetail", chatStatusDetail);
        chatStatusHash.put(sessionResId, sessionCache.toString());
        this.setChatStatusToCache(chatStatusHash);
    }

    /**
     * Returns USER_ID of the first AaaLogin row whose NAME equals the given login name, or null
     * when none matches or on error.
     */
    public Long getLoginUserIdFromDB(String loginUserName) {
        Long userId = null;
        try {
            String tableName = "AaaLogin";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "NAME"), loginUserName, QueryConstants.EQUAL);
            DataObject loginDo = SyMUtil.getPersistence().get(tableName, criteria);

            if (!loginDo.isEmpty()) {
                Row loginRow = loginDo.getFirstRow(tableName);
                userId = (Long) loginRow.get("USER_ID");
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return userId;
    }

    //Updates the logged on user in AgentContact and UserComputerMappingRel tables.
    public void updateLoggedOnUser(HashMap chatStatusProp) {
        Long resourceId = null;
        try {

            chatlog.log(Level.INFO, " Going to update UserComputerMappingRel and Agent Contact : " + chatStatusProp);
            // RESOURCE_ID and CUSTOMER_ID are required; a missing key fails here and is logged.
            // Nothing is written unless LOGGED_ON_USERS is non-empty and not "--". In that case
            // AgentContact is updated first, then the user-computer mapping is stored with
            // DN_LOGGED_ON_USERS added only when it too is meaningful.
            resourceId = Long.valueOf(chatStatusProp.get("RESOURCE_ID").toString());
            Long customerId = Long.valueOf(chatStatusProp.get("CUSTOMER_ID").toString());
            String dnloggedOnUsers = (String) chatStatusProp.get("DN_LOGGED_ON_USERS");
            String loggedOnUsers = (String) chatStatusProp.get("LOGGED_ON_USERS");

            Properties props = new Properties();
            props.put("RESOURCE_ID", resourceId);
            props.put("CUSTOMER_ID", customerId);
            // Values go into a Properties object, which rejects nulls, so a missing NAME or
            // DOMAIN_NETBIOS_NAME throws here and skips both writes.
            props.put("NAME", (String) chatStatusProp.get("NAME"));
            props.put("DOMAIN_NETBIOS_NAME", (String) chatStatusProp.get("DOMAIN_NETBIOS_NAME"));
            if (loggedOnUsers != null && !loggedOnUsers.equals("") && !loggedOnUsers.equals("--")) {
                props.put("LOGGED_ON_USERS", (String) chatStatusProp.get("LOGGED_ON_USERS"));    // User Name
                chatlog.log(Level.INFO, " Updating LoggedOnUser in Agent Contact : " + chatStatusProp);
                updateLoggedOnUser(resourceId, loggedOnUsers);
                chatlog.log(Level.INFO, " Updating LoggedOnUsers in UserComputerMappingRel : " + props);
                if (dnloggedOnUsers != null && !dnloggedOnUsers.equals("") && !dnloggedOnUsers.equals("--")) {
                    props.put("DN_LOGGED_ON_USERS", dnloggedOnUsers);
                }
                AgentStatusUpdator.getInstance().addUserComputerMappingInfo(props);
            }
        } catch (Exception ex) {
            chatlog.log(Level.SEVERE, " Exception while trying to update the agent contact and mapping table for resource id " + resourceId, ex);
        }
    }

    /**
     * Upserts AgentContact for the computer, setting LOGGED_ON_USERS and DB_UPDATED_TIME to the
     * current time; a new row is added to the object returned by the lookup. Failures are logged.
     */
    public void updateLoggedOnUser(Long resourceId, String loggedOnUser) {
        Criteria cRes = new Criteria(new Column("AgentContact", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        try {
            DataObject DO = SyMUtil.getPersistence().get("AgentContact", cRes);
            chatlog.log(Level.INFO, "Updating Logged On User in Agent Contact for RES Id : " + resourceId + " USERNAME : " + loggedOnUser);
            Long currentTime = SyMUtil.getCurrentTimeInMillis();
            if (DO != null && !DO.isEmpty()) {
                Row agentRow = DO.getFirstRow("AgentContact");
                agentRow.set("LOGGED_ON_USERS", loggedOnUser);
                agentRow.set("DB_UPDATED_TIME", currentTime);
                DO.updateRow(agentRow);
                SyMUtil.getPersistence().update(DO);
            } else {
                Row agentRow = new Row("AgentContact");
                agentRow.set("RESOURCE_ID", resourceId);
                agentRow.set("LOGGED_ON_USERS", loggedOnUser);
                agentRow.set("DB_UPDATED_TIME", currentTime);
                DO.addRow(agentRow);
                SyMUtil.getPersistence().add(DO);
            }
        } catch (Exception ex) {
            chatlog.log(Level.SEVERE, " Exception while trying to update the agent contact for resource id" + resourceId, ex);
        }
    }

    //This method is gettin exact file path by removing ../, ./ using canonical path
    public String getExactHtmlFilePath(String htmlFilePath) {
        try {
            // getCanonicalPath resolves "." and ".." and gives an absolute path. The path is then
            // cut to start at the first "server-data", and backslashes are made forward slashes.
            // Example: "C:\DC\bin\..\server-data\1\chat\5.html" becomes
            // "server-data/1/chat/5.html". If "server-data" is absent, indexOf gives -1 and
            // substring throws an unchecked exception that this method does not catch.
            File chatHtmlFile = new File(htmlFilePath);
            htmlFilePath = chatHtmlFile.getCanonicalPath();
            htmlFilePath = htmlFilePath.substring(htmlFilePath.indexOf("server-data"));
            // replaceAll takes a regular expression, so the four-backslash literal matches one
            // backslash character.
            htmlFilePath = htmlFilePath.replaceAll("\\\\", "/");
            return htmlFilePath;
        } catch (IOException ex) {
            chatlog.log(Level.WARNING, " Caught exception while Getting htmlPath : ", ex);
            return null;
        }
    }

    /**
     * Wraps getExactHtmlFilePath and also catches its unchecked exceptions; a thrown exception
     * leaves "", while an I/O failure inside gives null.
     */
    public String getFilePathAsURL(String filepath) {
        String path = "";
        try {
            path = getExactHtmlFilePath(filepath);
            chatlog.log(Level.FINE, "GetFilePathAsURL :" + path);

        } catch (Exception ex) {
            chatlog.log(Level.WARNING, " [getFilePathAsURL] Caught exception while Getting htmlPath : ", ex);
        }
        return path;
    }

    /**
     * Checks for the history file under the web application folder: canonical server home plus
     * WEBAPPS_FOLDER plus the "server-data" relative path. Example: home "/opt/dc" gives
     * "/opt/dc/webapps/DesktopCentral/server-data/1/chat/5.html". Only IOException is caught and
     * gives false.
     */
    public boolean isHtmlFileExists(String filePath) {
        boolean isExists = false;
        try {
            String htmlFilePath = getExactHtmlFilePath(filePath);
            String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();

            String fname = serverHome + File.separator + WEBAPPS_FOLDER + htmlFilePath;
            if (ApiFactory.getFileAccessAPI().isFileExists(fname)) {
                isExists = true;
            }
        } catch (IOException ex) {
            chatlog.log(Level.WARNING, " Caught exception while Getting htmlPath : ", ex);
        }
        return isExists;
    }

    /**
     * Among the computers mapped to the user, returns the first whose name matches compName,
     * ignoring case, or null when none matches. A failure in the name lookup is logged and also
     * gives null.
     */
    public Long getResIdForUserIdAndName(Long userId, String compName) {
        Long resourceId = null;
        try {
            String tableName = "UserComputerMappingRel";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_RESOURCE_ID"), userId, QueryConstants.EQUAL);
            DataObject compDo = SyMUtil.getPersistence().get(tableName, criteria);
            logger.log(Level.FINE, "[getResIdForUserIdAndName] DataObject : " + compDo);
            if (!compDo.isEmpty()) {
                Iterator rows = compDo.getRows("UserComputerMappingRel");
                Row row;
                while (rows.hasNext()) {
                    row = (Row) rows.next();
                    long resID = (Long) row.get("COMPUTER_RESOURCE_ID");
                    String computerName = SoMUtil.getInstance().getComputerName(resID);
                    if (computerName.equalsIgnoreCase(compName)) {
                        resourceId = resID;
                        break;
                    }
                }
                logger.log(Level.INFO, "[getResIdForUserIdAndName] Computer Resource ID for the compName (" + compName + ") and User Id (" + userId + ") is " + resourceId);
                return resourceId;
            }
        } catch (Exception ee) {
            chatlog.log(Level.WARNING, " Caught exception while Getting resourceId from UserId : ", ee);

        }
        return resourceId;
    }
    
        /**
         * Returns LAST_CONTACT_TIME from AgentContact for the computer, or null when no row exists
         * or on error.
         */
        public Long getLastContactTime(Long resourceId){
        Long agentContactTime = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("AgentContact"));
        Criteria cri = new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
        query.setCriteria(cri );
	query.addSelectColumn(new Column(null, "*"));
        DataObject resultDO = null;
        try {
            resultDO = SyMUtil.getPersistence().get(query);
            if(!resultDO.isEmpty()){
               agentContactTime = (Long) resultDO.getFirstValue("AgentContact", "LAST_CONTACT_TIME");
            }
            logger.log(Level.INFO, "[getLastContactTime] LastContactTime for the resID("+resourceId+") is "+ agentContactTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return agentContactTime;
    }

    /**
     * Returns the branch office name of the first office the resource belongs to, or null when it
     * belongs to none; unlike most methods here, errors are thrown to the caller.
     */
    public static String getBranchOfficeName(Long resID) throws Exception {
        try {
            SelectQueryImpl query = null;
            query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            query.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resID, QueryConstants.EQUAL);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (dataObject.isEmpty() || !dataObject.containsTable("BranchMemberResourceRel")) {
                return null;
            }
            String officeName = (String) dataObject.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME");
            return officeName;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * The local flag hides the field of the same name, so the cached NIO status is not changed
     * here. True means the port is reported blocked, which sets the firewall parameter to "true".
     * On an exception, true is returned and the parameter is left as it was.
     */
    public boolean updateChatFirewallPortStatus() {
        boolean nioPortStatus = true;
        try {
            int nioPort = DCApiFactoryProvider.getDCUtilAccessAPI().getNioWebServerPort();
            nioPortStatus = WinAccessProvider.getInstance().isFirewallEnabledInDCServer(nioPort);
            if (nioPortStatus) {
                logger.log(Level.INFO, "Nio Port " + nioPort + " is blocked in Firewall.");
                SyMUtil.updateSyMParameter(DCChatUtil.SHOW_CHAT_PORT_FIREWALL_EXCEPTION, String.valueOf(true));
            } else {
                logger.log(Level.INFO, "Nio Port " + nioPort + " is opened in Firewall.");
                SyMUtil.updateSyMParameter(DCChatUtil.SHOW_CHAT_PORT_FIREWALL_EXCEPTION, String.valueOf(false));
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception occurred while updating the ChatNioFirewallPortStatus.", exp);
        }
        return nioPortStatus;
    }

    /**
     * Looks up the NAME of a Resource row with RESOURCE_TYPE 2, the same type used by the user
     * lookups in this class; returns null when none matches or on error.
     */
    public String getUserNameForResId(Long userId) {

        String loggedOnUserName = null;
        try {
            String tableName = "Resource";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "RESOURCE_ID"), userId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "RESOURCE_TYPE"), new Integer(2), QueryConstants.EQUAL));
            DataObject compDo = SyMUtil.getPersistence().get(tableName, criteria);

            if (!compDo.isEmpty()) {
                loggedOnUserName = (String) compDo.getFirstValue("Resource", "NAME");
            }
        } catch (Exception ee) {
            chatlog.log(Level.WARNING, " Caught exception while Getting userName from UserId : ", ee);
        }
        return loggedOnUserName;
    }

    /**
     * Returns true only when UserComputersRel has no rows, and false when it has rows or the count
     * fails.
     */
    public boolean checkForUserComputerRelDetails() {
        try {
            int rowCount = DBUtil.getRecordCount("UserComputersRel", "USER_RESOURCE_ID", (Criteria) null);
            if (rowCount >= 1) {
                return false;
            } else 
                return true;
            
        } catch (Exception ex) {
            chatlog.log(Level.WARNING, " Caught exception while Checking UserTable : ", ex);
        }
        return false;
    }

    public String getComputerNames(Long userId, HttpServletRequest request) {
        String name = null;
        String isPatchEdition = request.getParameter("isPatchEdition");
        try {
            String tableName = "UserComputerMappingRel";
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", tableName, new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.INNER_JOIN));
            Long loginID = DCCoreUserHandler.getLoginId();
            boolean isAllComputerUser = DCCoreUserHandler.isUserInRole(loginID, "All_Managed_Computer");
            
            Criteria userCriteria = null;
            if (!isAllComputerUser) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
                query.setCriteria(userCriteria);
            }
            
            Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_RESOURCE_ID"), userId, QueryConstants.EQUAL);
            // The login scope criterion, when present, is kept in the final criteria, so the scope
            // still applies when setCriteria below replaces the query's criteria.
            criteria = userCriteria == null ? criteria : userCriteria.and(criteria);
            
            // With isPatchEdition "true", only computers in the list from ToolsQuickActionsHandler
            // are kept, through an IN criterion on the mapped computer id.
            if (isPatchEdition != null && isPatchEdition.equals("true")) {
                List computersList = ToolsQuickActionsHandler.getInstance().getPatchAllFeatCGComp();
                Criteria patchCrit = new Criteria(Column.getColumn("UserComputerMappingRel", "COMPUTER_RESOURCE_ID"), computersList, QueryConstants.IN);
                criteria = criteria.and(patchCrit);
            }

            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            DataObject compDo = SyMUtil.getPersistence().get(query);
            logger.log(Level.FINE, "[getResIdForUserIdAndName] DataObject : " + compDo);
            if (!compDo.isEmpty()) {
                Iterator rows = compDo.getRows("Resource");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();                    

                    String computerName = (String) row.get("NAME");
                    Long resourceID = (Long)row.get("RESOURCE_ID");
                    
                    // The first name starts the string, and each later one is added after a comma.
                    if (name != null && !name.equals("")) {
                         name = name + "," + computerName + "@@_@@" + resourceID.toString();
                    } else {
                         name = computerName + "@@_@@" + resourceID.toString();
                    }
                }
                logger.log(Level.INFO, "Computer Name separated by comma for the User Id (" + userId + ") is " + name);
                return name;
            }
        } catch (Exception ee) {
            chatlog.log(Level.WARNING, " Caught exception while Getting comma separated value from UserId : ", ee);
        }
        return name;
    }

    /**
     * Same join as getComputerNames but with no login scope and no patch filter, returning plain
     * names such as "PC1,PC2", or null when the user has none.
     */
    public String searchComputerNames(Long userId) {
        String name = null;
        try {
            String tableName = "UserComputerMappingRel";
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", tableName, new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_RESOURCE_ID"), userId, QueryConstants.EQUAL);

            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            DataObject compDo = SyMUtil.getPersistence().get(query);
            logger.log(Level.FINE, "[getResIdForUserIdAndName] DataObject : " + compDo);
            if (!compDo.isEmpty()) {
                Iterator rows = compDo.getRows("Resource");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();

                    String computerName = (String) row.get("NAME");

                    if (name != null && !name.equals("")) {
                        name = name + "," + computerName;
                    } else {
                        name = computerName;
                    }
                }
                logger.log(Level.INFO, "Computer Name separated by comma for the User Id (" + userId + ") is " + name);
                return name;
            }
        } catch (Exception ee) {
            chatlog.log(Level.WARNING, " Caught exception while Getting comma separated value from UserId : ", ee);
        }
        return name;
    }

    /**
     * Collects Properties for a chat user. First come the user's Resource columns, matched by name
     * and optional domain without a customer filter. Next come the columns of the first mapped
     * computer row within the customer and the login's scope. RESOURCE_ID is then set to the
     * user's id, and LOGGED_IN_COMPUTERS lists all mapped computer names sorted by
     * DB_UPDATED_TIME, newest first. Errors are printed, and whatever was gathered is returned.
     */
    public Properties getResPorpertyForUser(String clientUser, String domainName, Long customerID) {
        Properties props = new Properties();
        try {
            Long userResid = null;

            DataObject userResDO = this.getUserResourceDO(clientUser, domainName);
            if (!userResDO.isEmpty()) {
                // When several Resource rows match the name, only the first RESOURCE_ID is used
                // for the computer query.
                userResid = (Long) userResDO.getFirstValue("Resource", "RESOURCE_ID");
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserComputerMappingRel"));
            query.addJoin(new Join("UserComputerMappingRel", "ManagedComputer", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("UserComputerMappingRel", "Resource", new String[]{"COMPUTER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria userCrit = new Criteria(Column.getColumn("UserComputerMappingRel", "USER_RESOURCE_ID"), userResid, QueryConstants.EQUAL);
            SortColumn sortcolumn = new SortColumn(Column.getColumn("Resource", "DB_UPDATED_TIME"), false);

            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(sortcolumn);
            Criteria cusCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            userCrit = userCrit.and(cusCrit);
            query.setCriteria(userCrit.and(SoMUtil.getInstance().getScopeCriteria()));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (!userResDO.isEmpty()) {
                //Fill the properties for user
                Row userResRow = userResDO.getRow("Resource");
                props = this.updateProps(userResRow, props);
            }
            if (!dataObject.isEmpty()) {
                //Fill the properties for resource of user
                Row userResRelRow = dataObject.getRow("UserComputerMappingRel");
                props = this.updateProps(userResRelRow, props);
                // Set after the mapping row is merged so that the user's id replaces any
                // RESOURCE_ID value copied from the rows above.
                props.put("RESOURCE_ID", userResid);
                Iterator resRoWitr = dataObject.getRows("Resource");
                StringBuffer loggedInComputer = new StringBuffer();
                while (resRoWitr.hasNext()) {
                    Row userCompResRelRow = (Row) resRoWitr.next();
                    String computerName = (String) userCompResRelRow.get("NAME");
                    loggedInComputer.append(computerName);
                    // A comma goes between names only, so the list has no trailing comma; for
                    // example, two computers give "PC1,PC2".
                    if (resRoWitr.hasNext()) {
                        loggedInComputer.append(",");
                    }
                }
                props.put("LOGGED_IN_COMPUTERS", loggedInComputer.toString());
            }
            chatlog.log(Level.WARNING, " User Props props :  {0}", props);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Copies only non-null column values, because Properties rejects null values; a column that
     * also appears in an earlier row is overwritten by this row.
     */
    private Properties updateProps(Row resRow, Properties chatProps) {
        if (resRow != null) {
            List columnList = resRow.getColumns();

            for (int i = 0; i < columnList.size(); i++) {
                if (resRow.get((String) columnList.get(i)) != null) {
                    chatProps.put(columnList.get(i), resRow.get((String) columnList.get(i)));
                }
            }
        }
        return chatProps;
    }

    /**
     * Returns the stored history file for the session as one string, or null if the session id is
     * flagged by FileUploadUtil or the file does not exist. Lines are joined without line breaks
     * and closing body and html tags are appended. On a read error, the text read so far is
     * returned.
     */
    public String getChatHistoryForSession(String sessionId, Long customerId, String requestID) {
        StringBuffer sbf = new StringBuffer();
        try {
            
            if(sessionId != null && FileUploadUtil.hasVulnerabilityInFileName(sessionId)){
                chatlog.log(Level.WARNING, "DCChatUtil : Going to reject the getChatHistoryForSession request from: sessionId:{0} as sessionID has vul string", new Object[]{sessionId});
                return null;
            }
            String chatFileURL = DCChatUtil.getInstance().getChatHistoryFolder(sessionId, customerId);
            String filePath = chatFileURL + sessionId + ".html";
            File chatHisFile = new File(filePath);
            if(!chatHisFile.exists()){
                return null;
            }
            FileInputStream fstream = new FileInputStream(filePath);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            try {
               String strLine;
               // readLine drops line endings, so the file is concatenated with no separators
               // between its lines.
               while ((strLine = br.readLine()) != null) {
                   sbf.append(strLine);
               }
               sbf.append("</body>");
               sbf.append("</html>");
            } finally {
                // Closing the outer reader chain also closes the streams it wraps; each close is
                // still called, in order.
                if (in != null) {
                    in.close();
                }
                if (br != null) {
                    br.close();
                }
                if (fstream != null) {
                    fstream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sbf.toString();
    }

    /**
     * Returns true when a Resource with RESOURCE_TYPE 2 has this name in the given customer, also
     * matching DOMAIN_NETBIOS_NAME when a domain is given; returns false otherwise or on error.
     */
    public boolean isUserAvailable(String clientUser, String domainName, Long customerID) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria userCrit = new Criteria(Column.getColumn("Resource", "NAME"), clientUser, QueryConstants.EQUAL, false);
            Criteria resTypeCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
            Criteria cusCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria crit = userCrit.and(resTypeCrit);
            crit = crit.and(cusCrit);
            if (domainName != null) {
                Criteria userDomaiCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
                crit = crit.and(userDomaiCrit);
            }
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            if (dataObject.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same user match as isUserAvailable but with no customer filter; on error the empty
     * DataObject built first is returned, so callers can test isEmpty without a null check.
     */
    private DataObject getUserResourceDO(String clientUser, String domainName) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            Criteria userCrit = new Criteria(Column.getColumn("Resource", "NAME"), clientUser, QueryConstants.EQUAL, false);
            Criteria resTypeCrit = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
            Criteria crit = userCrit.and(resTypeCrit);
            if (domainName != null) {
                Criteria userDomaiCrit = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
                crit = crit.and(userDomaiCrit);
            }
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            dataObject = SyMUtil.getPersistence().get(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObject;
    }

    /**
     * Lists the users mapped to a computer as Properties with resourceID, as text, and name; the
     * list is empty when there are none or on error.
     */
    public List getUsersListForResource(long resourceId) throws Exception{
        List userList=new ArrayList();
        try{
           SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
           query.addJoin(new Join("Resource", "UserComputerMappingRel", new String[]{"RESOURCE_ID"}, new String[]{"USER_RESOURCE_ID"}, Join.INNER_JOIN));
           Criteria criteria = new Criteria(Column.getColumn("UserComputerMappingRel", "COMPUTER_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);

            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(query); 
            if(!dataObject.isEmpty()){
                Iterator itr = dataObject.getRows("Resource");
                while(itr.hasNext()){
                    Properties userDetails = new Properties();
                    
                    Row resourceRow = (Row)itr.next();
                    
                    // The cast unboxes the stored Long, so a null RESOURCE_ID would throw and end
                    // the loop early, leaving the users found before it.
                    long resourceID = (long)resourceRow.get("RESOURCE_ID");
                    String name = (String)resourceRow.get("NAME");
                    
                    userDetails.put("resourceID", String.valueOf(resourceID));
                    userDetails.put("name", name);
                    
                    userList.add(userDetails);
                }
                
                
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return userList;
    }

    /**
     * The caller sends the version it last saw, and true means at least one status update has
     * happened since then. Example: "3" against a counter of 5 gives true, and "5" gives false.
     * Null or "" gives false, while non-numeric text throws NumberFormatException. The counter
     * starts at 0 in each new instance, so a version above the current counter also gives false.
     */
    public boolean isChangeInRemarks(String remarksVersion) {
        boolean isRemarksChanged = false;
        if (remarksVersion != null && !remarksVersion.equals("")) {
            int curVersion = Integer.valueOf(remarksVersion);
            if (curVersion < this.updatedRemarksVersion) {
                isRemarksChanged = true;
            }
        }
        return isRemarksChanged;
    }

    public int getUpdatedRemarksVersion() {
        return this.updatedRemarksVersion;
    }

    /**
     * Loads ToolsChatMapping without criteria to get a DataObject, adds one row linking the tools
     * id, tools session and chat session, and writes it with update. Only DataAccessException is
     * caught, so non-numeric session ids throw to the caller.
     */
    public void mapToolsChatConnection(String toolsId,String sessionId,String chatSessionId) {
        try {
            DataObject toolsChatMappingDO = DataAccess.get("ToolsChatMapping", (Criteria) null);
            Row toolsChatMappingRow = new Row("ToolsChatMapping");
            toolsChatMappingRow.set("TOOLS_ID", toolsId);
            toolsChatMappingRow.set("TOOLS_SESSION_ID", Long.valueOf(sessionId));
            toolsChatMappingRow.set("CHAT_SESSION_ID", Long.valueOf(chatSessionId));
            toolsChatMappingDO.addRow(toolsChatMappingRow);
            SyMUtil.getPersistence().update(toolsChatMappingDO);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
                                    
    
    /**
     * True only when a text chat (CHAT_TYPE 1) member row with this session id and participant
     * name exists, joined to a GatewaySession whose initiating participant is that member. A
     * missing row or any error gives false.
     */
    public boolean validateReadHistory(Long loginId, String loginTechName, Long chatHistorySessionID) {
        boolean isValidReq = Boolean.TRUE;
        try {
            boolean isAllManaged = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");

            Integer textChatType = 1;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GatewaySessionMembers"));
            selectQuery.addJoin(new Join("GatewaySessionMembers", "GatewaySession", new String[]{"PARTCIPANT_ID"}, new String[]{"INIT_PARTICIPANT_ID"}, Join.INNER_JOIN));

            selectQuery.addSelectColumn(Column.getColumn("GatewaySessionMembers", "SESSION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("GatewaySessionMembers", "PARTICIPANT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("GatewaySessionMembers", "PARTCIPANT_ID"));

            // Criteria for fetching only text chat data
            Criteria crit = new Criteria(Column.getColumn("GatewaySession", "CHAT_TYPE"), textChatType, QueryConstants.EQUAL);
            
            // The name match uses loginTechName against PARTICIPANT_NAME, so a request passes only
            // if the login took part in the session under that name.
            Criteria userCrit = new Criteria(Column.getColumn("GatewaySessionMembers", "PARTICIPANT_NAME"), loginTechName, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
            Criteria sessionIDCrit = new Criteria(Column.getColumn("GatewaySessionMembers", "SESSION_ID"), chatHistorySessionID, QueryConstants.EQUAL);
            crit = crit.and(userCrit);
            crit = crit.and(sessionIDCrit);

            selectQuery.setCriteria(crit);
            DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
            if (dobj.isEmpty()) {
                isValidReq = Boolean.FALSE;
                logger.log(Level.SEVERE, "User is not authorized to view this conversation. Chat history session ID - "+chatHistorySessionID);
            }
        } catch (Exception e) {
            isValidReq = Boolean.FALSE;
            logger.log(Level.SEVERE, "Exception in validateReadHistory - ", e);
        }
        return isValidReq;
    }

    /**
     * Two checks both run, and either one failing gives false. The role check needs both
     * Tools_Read and Tools_Common_Read, or Tool_RDS_Write alone. The scope check applies to logins
     * without All_Managed_Computer, which must manage the given computer. Any exception also gives
     * false.
     */
    public Boolean isValidChatRequest(Long loginId, HttpServletRequest request, Long resourceId) {
        Boolean isValidReq = Boolean.TRUE;
        try {
            boolean isUserHasChatRole = request.isUserInRole("Tools_Read");
            boolean isUserHasCommonChatRole = request.isUserInRole("Tools_Common_Read");
            boolean isUserHasRDSRole = request.isUserInRole("Tool_RDS_Write");
            // The empty branch is the allowed case; only the else branch changes the result.
            if ((isUserHasChatRole && isUserHasCommonChatRole) || isUserHasRDSRole) {
            } else {
                isValidReq = Boolean.FALSE;
                chatlog.log(Level.SEVERE, "User is not authorized for Chat feature!!");
            }
            boolean isAllManaged = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
            if (!isAllManaged) {
                boolean isValidResListAvailable = DCCoreUserHandler.isUserManagingComputer(loginId, resourceId);
                if (!isValidResListAvailable) {
                    isValidReq = Boolean.FALSE;
                    chatlog.log(Level.SEVERE, "User is not authorized to access this resource!!");
                }
            }

        } catch (Exception e) {
            isValidReq = Boolean.FALSE;
            chatlog.log(Level.SEVERE, "Exception in isValidRequest - ", e);
        }
        return isValidReq;
    }

}
