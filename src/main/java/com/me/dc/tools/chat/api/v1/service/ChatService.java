/*
 * Implements the chat and call REST operations: reading and changing chat-history settings,
 * resolving a user's computers, starting and ending sessions, recording remarks, and streaming
 * stored transcripts. Each public method wraps its work in a try block and turns unexpected
 * exceptions into a 500 DCAPIException after logging, while its own DCAPIExceptions are rethrown
 * as they are. The session lifecycle runs through a status cache keyed by the logged-on user ID
 * followed by the session ID. establishChatConnection creates the gateway session and returns a
 * success or error map instead of throwing. getChatConnectionStatus, updateRemarks and
 * disconnectChat later read that same key and clear it before writing the status row and
 * action-log entry.
 */
package com.me.dc.tools.chat.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMCoreUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.authentication.SoMUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.tools.RDSChatHandler;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsArchiveUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.toolsgateway.call.RTCTurnServerManager;
import com.adventnet.sym.server.toolsgateway.call.RemoteCallSession;
import com.adventnet.sym.server.toolsgateway.chat.ChatSession;
import com.adventnet.sym.server.toolsgateway.util.ToolsGatewayUtil;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.adventnet.sym.webclient.tools.chat.ChatConnectionHandler;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.DCChatAPI;
import com.me.dc.tools.common.api.v1.service.ToolsService;
import com.me.dc.tools.factory.ChatInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class ChatService implements ChatInterface {
    /**
     * Simple class name passed as the source tag to SyMLogger.error in the catch blocks; the
     * access-checked methods build a "Class::method - " prefix from it instead.
     */
    private static String sourceClass = ChatService.class.getSimpleName();

    /**
     * Shared by every method of the class and by the transcript stream lambda, which logs through
     * it after the request method has returned.
     */
    protected static Logger logger = Logger.getLogger("ChatClientLogger");

    /**
     * The client sends the remarks version it already has; the reply carries whether the server's
     * remarks differ from it and the current version number as a string, so the client can refresh
     * and remember the new version.
     */
    @Override
    public Map getChatRemarks(String updateVersion) throws DCAPIException {
        Map remarksMap = new HashMap();
        try {
            int latestVersion = DCChatUtil.getInstance().getUpdatedRemarksVersion();
            String updatedVersion = String.valueOf(latestVersion);
            // remarksUpdate ends up equal to isRemarksUpdated; the value from isChangeInRemarks
            // goes through Boolean.valueOf, so its string or boolean form both map to a primitive
            // here.
            boolean remarksUpdate = FALSE;
            boolean isRemarksUpdated = Boolean.valueOf(DCChatUtil.getInstance().isChangeInRemarks(updateVersion));
            if (isRemarksUpdated) {
                remarksUpdate = TRUE;
            }
            remarksMap.put("isRemarksUpdated", remarksUpdate);
            remarksMap.put("updatedVersion", updatedVersion);

            return remarksMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getChatRemarks", "getChatRemarks : Exception occurred - getChatRemarks() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Builds the flags the chat home page needs from the user's role, two per-technician
     * parameters and the edition; also counts a click for trial evaluation and refreshes the
     * websocket alerts for the given HTTPS mode.
     */
    @Override
    public Map<String, Object> getChatHomepageDetails(DCUser dcUser, boolean isHttpsMode) throws DCAPIException {
        Map<String, Object> pageDetailsMap = new HashMap<>();
        try {
            ApiFactoryProvider.getEvaluatorAPI().addOrIncrementClickCountForTrialUsers("Tools", "ChatHomePage");
            Long loginId = dcUser.getLoginID();
            // Never changed after this line, so the page always receives false for isShowCallHelp.
            boolean isShowCallHelp = FALSE;
            boolean isRtcEnabled = RDSUtil.getInstance().isRtcEnabled();
            boolean isUserHasCallAccess = DMUserHandler.isUserInRole(loginId, "ToolsCall_Epr");
            boolean callHelpParamVal = FALSE;
            // The technician parameter acts as a dismissal marker: callHelpParamVal is true only
            // while no value is stored (null), whatever the stored value is.
            String callHelpParam = ToolsCommonUtil.getInstance().getToolsTechParamValue(loginId, "SHOW_VVC_MESSAGE");
            if (callHelpParam == null) {
                callHelpParamVal = TRUE;
            }
            pageDetailsMap.put("callHelpParamVal", callHelpParamVal);
            pageDetailsMap.put("isShowCallHelp", isShowCallHelp);
            pageDetailsMap.put("isRtcEnabled", isRtcEnabled);
            pageDetailsMap.put("isUserHasCallAccess", isUserHasCallAccess);
            // Only the SAS edition adds the static script and style URLs and the chat identifier;
            // other editions return the map without these three keys.
            if (CustomerInfoUtil.isSAS()) {
                DCChatAPI chatAPI = DCApiFactoryProvider.getDcChatApi();
                pageDetailsMap.put("wmsBarJsURL", chatAPI.getWmsBarJsStaticUrl());
                pageDetailsMap.put("wmsBarCssURL", chatAPI.getWmsBarCssStaticUrl());
                pageDetailsMap.put("zuid", chatAPI.getZUIDForChat());
            }
            boolean isShowFeatureBanner = FALSE;
            Boolean featureBannerParamVal = FALSE;
            String featureBannerParam = ToolsCommonUtil.getInstance().getToolsTechParamValue(loginId, "SHOW_TOOLS_FEATURE_BANNER");
            if (featureBannerParam == null) {
                featureBannerParamVal = TRUE;
            }
            // The banner is shown only when both hold, e.g. a user with the ToolsCall_Epr role who
            // has not stored SHOW_TOOLS_FEATURE_BANNER gets true, while the same user after a
            // value is stored gets false.
            if (isUserHasCallAccess && featureBannerParamVal) {
                isShowFeatureBanner = TRUE;
            }
            pageDetailsMap.put("isShowFeatureBanner", isShowFeatureBanner);
            ToolsCommonUtil.getInstance().showOrHideWSAlerts(isHttpsMode);
            return pageDetailsMap;

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getChatHomepageDetails", "getChatHomepageDetails : Exception occurred - getChatHomepageDetails() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Returns the configured number of chat-history days for the customer, but only to users who
     * manage all computers; others get a 401.
     */
    @Override
    public Map<String, Object> getSettingsDetails(Long customerID) throws DCAPIException {
        Map<String, Object> settingDetailsMap = new HashMap<>();
        try {
            Long loginID = DCCoreUserHandler.getLoginId();
            boolean isManagingAllComp = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            if (!isManagingAllComp) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized", new String[0]);
            }
            String noOfDays = ToolsCommonUtil.getInstance().getToolsChatHistorySettings(customerID);
            settingDetailsMap.put("chatHistoryDays", noOfDays);
            logger.log(Level.INFO, "Showing ChatHistorySettings, No of Days : {0}", noOfDays);
            return settingDetailsMap;
        } catch (DCAPIException dcapiException) {
            throw dcapiException;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getSettingsDetails", "getSettingsDetails : Exception occurred - getSettingsDetails() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Validates and stores the chat-history retention period for the customer; servletRequest is
     * not read here.
     */
    @Override
    public void updateSettingsDetails(Map paramsMap, HttpServletRequest servletRequest, Long customerID) throws DCAPIException {
        try {
            Long loginID = DCCoreUserHandler.getLoginId();
            boolean isManagingAllComp = DCCoreUserHandler.isUserManagingAllComputers(loginID);
            if (!isManagingAllComp) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized", new String[0]);
            }
            // The value is expected as a String; a missing or empty value is rejected with a 400
            // before parsing.
            String noOfDays = (String) paramsMap.get("chatHisDays");
            if (noOfDays == null || noOfDays.isEmpty()) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "Parameter is null or empty", new String[0]);
            }
            // A non-numeric value such as "abc" throws NumberFormatException, which the generic
            // handler below reports as a 500, not a 400.
            int noOfDaysIntValue = Integer.parseInt(noOfDays);
            // Accepted range is 1 to 750 inclusive: "0" and "751" are rejected with a 400, "750"
            // is stored.
            if (noOfDaysIntValue <= 0 || noOfDaysIntValue > 750) {
                throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "Parameter is not in specified range", new String[0]);
            }
            ToolsCommonUtil.getInstance().updateToolsChatHistorySettings(noOfDays, customerID);
            logger.log(Level.INFO, "Updating ChatHistorySettings, No Of Days : {0}", noOfDays);
        } catch (DCAPIException dcapiException) {
            logger.log(Level.WARNING, "Cannot update ChatHistorySettings, Request is : {0} ", paramsMap);
            throw dcapiException;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "updateSettingsDetails", "updateSettingsDetails : Exception occurred - updateSettingsDetails() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Resolves the user resource for a login and domain, then collects that user's computers
     * through ToolsService; the resolved ID is always added under userResourceID, null when the
     * user is unknown.
     */
    @Override
    public Map<String, Object> getComputerNamesForLoginName(String loginName, String domainName, Long loginId) throws DCAPIException {
        Map<String, Object> resourceMap = new HashMap<>();
        Long userResourceID = null;
        try {
            userResourceID = SoMCoreUtil.getInstance().getResourceID(loginName, domainName, null, 2, null);
            ToolsService toolservice = new ToolsService();
            logger.log(Level.INFO, "[getComputerNamesForLoginName] User loginName is{0} domainName is {1}  User ID is {2}",  new Object[] {loginName, domainName, userResourceID});
            if (userResourceID != null) {
                boolean isPatchEdition = CustomerInfoUtil.isPMPOrPatchEdition();
                // On a match the map returned by ToolsService replaces the empty one, and
                // userResourceID is then put into that returned map.
                resourceMap = toolservice.getComputerNamesForUserID(String.valueOf(userResourceID), isPatchEdition, loginId);
            } else {
                // An unknown user still yields a well-formed reply: loggedInComputers is present
                // with a null value.
                resourceMap.put("loggedInComputers", null);
            }
            resourceMap.put("userResourceID", userResourceID);
            logger.log(Level.INFO, "Resource ID Props for the given UserId {0} is : {1}", new Object[] {userResourceID, resourceMap});
            return resourceMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getComputerNamesForUserID", "getComputerNamesForUserID : Exception occurred - getComputerNamesForUserID() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }

    }

    /**
     * Looks up the computer resource by user resource ID and computer name, checks that the caller
     * manages it, and returns its ID, name, formatted last contact time and branch office; when no
     * resource matches, the returned map is empty.
     */
    @Override
    public Map<String, Object> getResourceIDForComputer(String userResourceID, String computerName, Long loginId) throws DCAPIException {
        String sourceMethod = String.format("%s::%s - ", sourceClass, "getResourceIDForComputer");
        Map<String, Object> resourceInfoMap = new HashMap<>();
        // "--" is the display value kept when the agent has never reported a contact time.
        String agentContactDateFormat = "--";
        String branchOfficeName = "--";
        try {
            logger.log(Level.INFO, "{0}User Resource ID is {1} & computerName is : {2}", new Object[]{sourceMethod, userResourceID, computerName});
            // userResourceID arrives as a String and must parse as a long; a non-numeric value
            // ends in the generic 500.
            Long resourceID = DCChatUtil.getInstance().getResIdForUserIdAndName(Long.parseLong(userResourceID), computerName);
            if (resourceID != null) {
                // Access is checked per computer, so a valid user/computer pair still gives 401 if
                // the caller's scope does not include that resource.
                if (!SoMUserHandler.isUserManagingComputer(loginId, resourceID)) {
                    logger.log(Level.INFO, "{0} User - {1} - does not have access to this resource {2}", new Object[]{sourceMethod, loginId, resourceID});
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized", new String[0]);
                }
                Long agentContactTime = DCChatUtil.getInstance().getLastContactTime(resourceID);
                if (agentContactTime != null) {
                    agentContactDateFormat = getLastContactTimeinDateFormat(agentContactTime);
                }
                branchOfficeName = DCChatUtil.getBranchOfficeName(resourceID);
                logger.log(Level.INFO, "{0}Corresponding resource ID is : ", new Object[]{sourceMethod, resourceID});
                resourceInfoMap.put("compResId", resourceID.toString());
                resourceInfoMap.put("compName", computerName);
                resourceInfoMap.put("agentContactTime", agentContactDateFormat);
                resourceInfoMap.put("branchOfficeName", branchOfficeName);
                logger.log(Level.INFO, "{0}Resource details for the given UserId {1} is :{2}", new Object[]{sourceMethod, userResourceID, resourceInfoMap});
            }
            return resourceInfoMap;
        } catch (DCAPIException dcapiException) {
            throw dcapiException;
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceMethod + "Exception occurred", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Ends a chat: builds a status row for the session, hands it to the hosted chat API in SAS or
     * stops the RDS viewer chat otherwise, and then records the end only if a status is still
     * cached for the session.
     */
    @Override
    public void disconnectChat(Map paramsMap, HttpServletRequest servletRequest) throws DCAPIException {
        HashMap chatMap = new HashMap();
        Long resourceID = 0L, loggedOnUserID = 0L, customerId = 0L;
        String initiator = "", email = "", compName = "", domainName = "", chatStatus = "", sessionId = "",
                sessionLoginId = "", chatJoinedUser = "", chatInitiatedFromRDS = "", resourceTechIDParam = "";
        int chatType = 1;
        try {
            logger.log(Level.INFO, "######################## CHAT DISCONNECTION ######################");
            // resourceID comes as a String, while loggedOnUserId and customerID must already be
            // Long objects in the map; a mismatch causes a ClassCastException and a 500.
            resourceID = Long.parseLong((String) paramsMap.get("resourceID"));
            loggedOnUserID = (Long) paramsMap.get("loggedOnUserId");
            initiator = (String) paramsMap.get("chatInitiatorName");
            email = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            customerId = (Long) paramsMap.get("customerID");
            compName = SoMCoreUtil.getInstance().getComputerName(resourceID);
            domainName = LiveConnectUtil.getInstance().getDomainNameFromResourceID(resourceID);
            sessionId = (String) paramsMap.get("sessionID");
            // Same key format as the other methods, e.g. user 42 with session "abc" gives "42abc".
            sessionLoginId = loggedOnUserID.toString() + sessionId;
            chatStatus = DCChatUtil.getInstance().getChatStatusfromCache(sessionLoginId);
            chatJoinedUser = (String) paramsMap.get("chatJoinedUser");
            // The same status code 10 is written both to STATUS_CODE and, as the literal 10, to
            // the action-log entry below.
            Integer chatStatusRemarksCode = 10;
            chatMap.put("RESOURCE_ID", resourceID.toString());
            chatMap.put("CUSTOMER_ID", customerId.toString());
            chatMap.put("USER_RESOURCE_ID", loggedOnUserID.toString());
            chatMap.put("INITIATOR_NAME", initiator);
            chatMap.put("NAME", compName);
            chatMap.put("STATUS_CODE", chatStatusRemarksCode);
            chatMap.put("ACTIVE_LOGGED_ON_USERS", "--");
            chatMap.put("REMARKS", "--");

            // In SAS the hosted chat identifiers are copied from the request so the hosted API can
            // close that conversation; on-premises, only chats started from RDS need their viewer
            // stopped.
            if (CustomerInfoUtil.isSAS()) {
                chatMap.put("chatID", paramsMap.get("chatID"));
                chatMap.put("cliqID", paramsMap.get("cliqID"));
                chatMap.put("annonID", paramsMap.get("annonID"));
                chatMap.put("chatInitiatedBy", paramsMap.get("chatInitiatedBy"));
                DCApiFactoryProvider.getDcChatApi().disconnectChat(chatMap);
            } else {
                chatInitiatedFromRDS = (String) paramsMap.get("chatInitiatedFromRDS");
                if (chatInitiatedFromRDS.equals("RDS")) {
                    resourceTechIDParam = (String) paramsMap.get("resourceTechIDParam");
                    RDSChatHandler.getInstance().rdsChatViewerStop(resourceTechIDParam);
                }
            }
            // The status row and action-log entry are written only when the cache holds a status
            // for this user and session; the cache key is cleared first.
            if (chatStatus != null) {
                DCChatUtil.getInstance().clearChatStatusFromCache(sessionLoginId);
                DCChatUtil.getInstance().updateChatStatusInfo(chatMap);
                DCChatUtil.getInstance().addChatActionLogViewerEntry(chatType, resourceID, initiator, email, chatJoinedUser, compName, domainName, "--", 10, customerId);
            }
            logger.log(Level.INFO, "Chat Disconnection method Ends here .. with Property Details : {0}", chatMap);

        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, "disconnectChat", "disconnectChat : Exception occurred - disconnectChat() :", exp);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }

    }

    /**
     * Records how a chat or call ended: writes the status row and an action-log entry and, for
     * call types 2 and 3, flags the live RemoteCallSession as having remarks and, on error, as
     * failed.
     */
    @Override
    public void updateRemarks(Map<String, Object> paramsMap) throws DCAPIException {
        HashMap chatMap = new HashMap();
        try {
            Long resourceId = Long.valueOf((String) paramsMap.get("resourceID"));
            Long customerId = (Long) paramsMap.get("customerID");
            Long userResId = Long.valueOf((String) paramsMap.get("userResID"));
            String initiatorName = (String) paramsMap.get("initiatorName");
            String email = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            String computerName = SoMCoreUtil.getInstance().getComputerName(resourceId);
            int remarksCode = Integer.parseInt((String) paramsMap.get("remarksCode"));
            String sessionId = (String) paramsMap.get("sessionID");
            // Builds the same "<userResId><sessionId>" cache key used by establishChatConnection's
            // callers and disconnectChat.
            String sessionLoginId = String.format("%d%s", userResId, sessionId);
            String chatStatus = DCChatUtil.getInstance().getChatStatusfromCache(sessionLoginId);
            int chatType = Integer.parseInt((String) paramsMap.get("chatType"));
            String joinedUser = (String) paramsMap.get("joinedUser");
            String domainName = LiveConnectUtil.getInstance().getDomainNameFromResourceID(resourceId);
            // isError must be present as a Boolean; unboxing a missing value throws and ends in
            // the generic 500.
            boolean isError = (boolean) paramsMap.get("isError");
            int eventCode = 10;
            String remarks = "--";
            // Without an error the action log gets event code 10 and "--"; with one it gets event
            // code 1 and the localized text for remarksCode. The status row's REMARKS stays "--"
            // in both cases, while STATUS_CODE carries remarksCode.
            if (isError) {
                eventCode = 1;
                remarks = I18N.getMsg(DCChatUtil.getInstance().getRemarksForStatus(remarksCode), new Object[0]);
            }
            chatMap.put("RESOURCE_ID", resourceId.toString());
            chatMap.put("CUSTOMER_ID", customerId.toString());
            chatMap.put("USER_RESOURCE_ID", userResId.toString());
            chatMap.put("INITIATOR_NAME", initiatorName);
            chatMap.put("NAME", computerName);
            chatMap.put("STATUS_CODE", remarksCode);
            chatMap.put("ACTIVE_LOGGED_ON_USERS", "--");
            chatMap.put("REMARKS", "--");
            if (chatStatus != null) {
                DCChatUtil.getInstance().clearChatStatusFromCache(sessionLoginId);
                DCChatUtil.getInstance().updateChatStatusInfo(chatMap);
                if (chatType == 2 || chatType == 3) {
                    // The call session is looked up in the same session-map type 3 under which
                    // establishChatConnection registered it.
                    RemoteCallSession rcSession = (RemoteCallSession) GatewaySessionManager.getInstance().getSessionObject(3, sessionId);
                    rcSession.setIsRemarksUpdated(true);
                    if (isError) {
                        // Only codes 105 and 106 set a tracking parameter; any other error code
                        // still marks the call as failed.
                        if (remarksCode == 105) {
                            rcSession.setMETrackParam("CallerPortBlocked");
                        } else if (remarksCode == 106) {
                            rcSession.setMETrackParam("CallerContactError");
                        }
                        rcSession.setIsCallFailed(true);
                    }
                }
                DCChatUtil.getInstance().addChatActionLogViewerEntry(chatType, resourceId, initiatorName, email, joinedUser, computerName, domainName, remarks, eventCode, customerId);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "updateRemarks", "updateRemarks : Exception occurred - updateRemarks() :", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }

    }

    /**
     * Streams a stored chat transcript as HTML. The session ID is rejected with 403 if null or
     * flagged by the file-name check, and non-admins must pass validateReadHistory for this user
     * name and session or get 401. The stored archive is decompressed, and the extracted file is
     * streamed and then deleted.
     */
    @Override
    public Response readChatMessage(String chatHistSessionID, String userName, Long probeID, HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws DCAPIException {
        String sourceMethod = String.format("%s::%s - ", sourceClass, "readChatMessage");
        logger.log(Level.FINEST, "{0} --> Method starts  here..", sourceMethod);
        StreamingOutput fileStream = null;
        if (chatHistSessionID != null && !FileUploadUtil.hasVulnerabilityInFileName(chatHistSessionID)) {
            Long loginID = DMUserHandler.getLoginId();
            boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);
            // Admins skip the per-session check; these 401 and 403 exceptions are thrown outside
            // the try below and reach the caller unchanged.
            if (!isAdmin) {
                boolean isValidRequest = DCChatUtil.getInstance().validateReadHistory(loginID, userName, Long.parseLong(chatHistSessionID));
                if (!isValidRequest) {
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized", new String[0]);
                }
            }
            try {
                // Each column is fetched with its own query on the GatewaySession table; a session
                // with no row gives null, and the substring call below then fails into the 500
                // path.
                String sessionHistoryPath = (String) getColumnValueFromDB(chatHistSessionID, "SESSION_PATH");
                String serverHome = new java.io.File(System.getProperty("server.home")).getCanonicalPath();
                // The first two characters of the stored path are dropped and the rest is appended
                // directly to the canonical server home, with no separator added.
                String compFilePath = serverHome + sessionHistoryPath.substring(2);
                Long customerId = (Long) getColumnValueFromDB(chatHistSessionID, "CUSTOMER_ID");
                // The archive password is per customer, so the session's own CUSTOMER_ID decides
                // which key opens its archive.
                ToolsArchiveUtil archive = new ToolsArchiveUtil(ToolsCommonUtil.getInstance().getCompressPassword(customerId));
                String archivePath = ToolsArchiveUtil.generateArchiveName(compFilePath);
                // Decompression writes the plain file at compFilePath next to the archive; the
                // stream below reads that extracted copy.
                archive.decompress(archivePath);
                logger.log(Level.FINEST, "{0}sessionHistoryPath : {1}", new Object[]{sourceMethod, sessionHistoryPath});
                final java.io.File file = new File(compFilePath);
                /* Stream only when the extracted file exists and is not empty */
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(compFilePath) && file.length() != 0) {
                    // The lambda runs later, when JAX-RS writes the response body, so the file
                    // checked here is read only at that point.
                    fileStream = output -> {
                        try {
                            Path path = file.toPath();
                            Files.copy(path, output);
                            output.flush();
                        } catch (IOException ex) {
                            logger.log(Level.SEVERE, "{0}Exception occurred on writing file to Stream ..{1}", new Object[]{sourceMethod, ex});
                        }
                        /* Remove the extracted file once streamed; the archive is kept */
                        try {
                            // The extracted file is deleted only while the archive is still
                            // present, so the transcript can always be decompressed again on the
                            // next read.
                            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(archivePath)) {
                                ApiFactoryProvider.getFileAccessAPI().deleteFile(compFilePath);
                            }
                        } catch (Exception ex) {
                          logger.log(Level.WARNING,"{0}Exception occurred on HTML cleanup ..{1}", new Object[]{sourceMethod, ex});
                        }
                    };
                } else {
                    // fileStream stays null here, so the method still returns 200 with the
                    // text/html type but no entity.
                    logger.log(Level.INFO, "File is not available at the path!");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, sourceMethod + "Exception occurred", e);
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
            }

        }else {
            logger.log(Level.WARNING, "{0}Going to reject the request from {1}", new Object[]{sourceMethod,chatHistSessionID});
            throw new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.INTERNAL_ERROR, "desktopcentral.common.access_denied", new String[0]);
        }
        // Reached only on the allowed branch; the rejected branch above always throws.
        return Response.ok(fileStream, "text/html").build();
    }

    /**
     * Starts a chat or call to an agent and never throws: every outcome is reported in the
     * returned map, as isSuccess true with connection and port details, or false with an errorCode
     * and whatever port details were gathered.
     */
    @Override
    public Map<String, Object> establishChatConnection(Map<String, Object> chatInitParams, HttpServletRequest servletRequest) throws DCAPIException {
        String sourceMethod = String.format("%s::%s - ", sourceClass, "establishChatConnection");
        // These values are declared outside the try so the catch blocks can still write a status
        // row and action-log entry with whatever was resolved before the failure.
        boolean isChatInitSuccess = FALSE;
        HashMap errMap = new HashMap();
        Map<String, Object> chatInitStatusMap = new HashMap<>();
        Map<String, Object> chatConnectionInfoMap = new HashMap<>();
        Map<String, Object> chatPortInfoMap = new HashMap<>();
        Long resourceID = 0L, customerID = 0L;
        String userName = "", loggedOnUserName = "", computerName = "", domainName = "";
        Integer chatType = -1;
        RemoteCallSession callSession = null;
        long errorCode = -1;
        Boolean isSAS = CustomerInfoUtil.isSAS();
        HashMap chatInitMap = null;
        String email = "";
        try {
            Long loggedOnUserID;
            Long techID, userID;
            int gatewayPort, webClientPort;
            boolean useSsl;
            Boolean isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
            boolean isReadyForInit = false;
            DCUser dcUser = (DCUser) chatInitParams.get("dcUser");
            logger.log(Level.INFO, "{0} - ######################## CHAT INITIATED ##########################", sourceMethod);
            customerID = (Long) chatInitParams.get("customerID");
            resourceID = Long.valueOf(chatInitParams.get("resourceID").toString());
            computerName = SoMCoreUtil.getInstance().getComputerName(resourceID);
            chatInitParams.put("computerName", computerName);
            domainName = LiveConnectUtil.getInstance().getDomainNameFromResourceID(resourceID);
            loggedOnUserName = (String) chatInitParams.get("loggedOnUserName");
            loggedOnUserID = ResourceDataProvider.getResourceIdFromDB(loggedOnUserName, domainName, 2, customerID, null);
             // An unresolved logged-on user raises a DCAPIException that this method's own
             // handlers catch, so the caller receives isSuccess false rather than a 401.
             if(loggedOnUserID == null ) {
                 throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized", new String[0]);
             }
            chatType = Integer.parseInt(chatInitParams.get("chatType").toString());
            String chatInitiatedFrom = (String) chatInitParams.get("chatInitiatedFrom");
            boolean isHttpsMode = (Boolean) chatInitParams.get("isHttpsMode");
            userName = dcUser.getName();
            userID = dcUser.getUserID();
            techID = DCChatUtil.getInstance().getLoginUserIdFromDB(userName);
            // Composite key for the RDS chat handler, e.g. resource 101 and technician 7 give
            // "101:DC:7".
            String resourceTechID = String.format("%d%s%d", resourceID, ":DC:", techID);
            String requestID = (String) chatInitParams.get("requestID");
            String clientIP = (String)chatInitParams.get("clientIP");
            String sessionID = (String) chatInitParams.get("sessionID");
            email = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();

            boolean initAgentFlag = (boolean) chatInitParams.get("initAgentFlag");
            // Both member IDs are later parsed with Long.parseLong, so KeyGenerator must produce
            // numeric strings.
            String nativeMemberID = KeyGenerator.generateRandomID();
            String webClientMemberID = KeyGenerator.generateRandomID();
            // Type 1 always gets a fresh ChatSession with a new session ID, overwriting any
            // session ID sent by the client. Other types reuse the given session ID, or a new one,
            // only when initAgentFlag is set, and become ready only if no session is registered
            // under it yet.
            if (chatType == 1) {
                sessionID = KeyGenerator.generateRandomID();
                ChatSession chatSession = new ChatSession(sessionID);
                GatewaySessionManager.getInstance().addToSessionMap(3, chatSession);
                chatSession.addGeneratedWebClientId(Long.parseLong(webClientMemberID));
                chatSession.addGeneratedNativeClientId(Long.parseLong(nativeMemberID));
                Locale locale = DMUserHandler.getUserLocaleFromDB(userID);
                chatSession.setInitiatedUserLocale(locale);
                chatSession.setInitiatedUserID(userID);
                if(chatInitParams.get("INITIATED_SERVER") != null){
                     Integer initiatedServer = (Integer) chatInitParams.get("INITIATED_SERVER");
                     chatSession.setInitiatedServer(initiatedServer);
                }
                isReadyForInit = true;
            } else if (initAgentFlag) {
                if (sessionID == null) {
                    sessionID = KeyGenerator.generateRandomID();
                }
                callSession = (RemoteCallSession) GatewaySessionManager.getInstance().getSessionObject(3, sessionID);
                // A session already present under this ID leaves isReadyForInit false, which with
                // initAgentFlag set leads to CALL_INIT_AGENT_BUSY below.
                if (callSession == null) {
                    callSession = new RemoteCallSession(sessionID, resourceID, loggedOnUserID, customerID, userName, loggedOnUserName, chatType);
                    GatewaySessionManager.getInstance().addToSessionMap(3, callSession);
                    callSession.addGeneratedWebClientId(Long.parseLong(webClientMemberID));
                    callSession.addGeneratedNativeClientId(Long.parseLong(nativeMemberID));
                    isReadyForInit = true;
                }
            }
            chatConnectionInfoMap.put("userID", loggedOnUserID.toString());
            // In SAS the hosted chat details are created here, when the connection map holds only
            // userID, sessionID and webClientMemberID, before the resource and computer fields are
            // added.
            if(isSAS){
                chatConnectionInfoMap.put("sessionID", sessionID);
                chatConnectionInfoMap.put("webClientMemberID", webClientMemberID);
                chatInitMap = new HashMap();
                chatInitMap = DCApiFactoryProvider.getDcChatApi().createChatDetails(chatInitParams, (HashMap) chatConnectionInfoMap);
            }
            chatConnectionInfoMap.put("resourceID", resourceID.toString());
            chatConnectionInfoMap.put("customerID", customerID.toString()); 
            chatConnectionInfoMap.put("computerName", computerName);
            chatConnectionInfoMap.put("domainName", domainName);
            chatConnectionInfoMap.put("chatJoinedName", loggedOnUserName);
            // errMap is the status row written on failure paths; STATUS_CODE and REMARKS are added
            // only by the branch that fails.
            errMap.put("RESOURCE_ID", resourceID);
            errMap.put("CUSTOMER_ID", customerID.toString());
            errMap.put("USER_RESOURCE_ID", loggedOnUserID);
            errMap.put("NAME", computerName);
            errMap.put("DOMAIN_NETBIOS_NAME", domainName);
            errMap.put("INITIATOR_NAME", userName);
            errMap.put("ACTIVE_LOGGED_ON_USERS", "--");
            errMap.put("LOGGED_ON_USERS", loggedOnUserName);
            if (isReadyForInit) {
                boolean nsResponse = false;
                boolean isMsp = CustomerInfoUtil.getInstance().isMSP();
                boolean isQuickAction = false;
                boolean isGatewayStarted = true;
                chatConnectionInfoMap.put("serverLogLevel", SyMUtil.getCurrentLogLevel());
                int gwPortStatusCode = 0, wcPortStatusCode = 0;
                // On-premises only: ports come from the websocket gateway settings, and in SAS
                // gwPortStatusCode and wcPortStatusCode stay 0 and no port details are filled in.
                if (!isSAS) {
                    Map<String, Object> wsPortInfoMap = ToolsCommonUtil.getInstance().getWSGatewayPortDetails();
                    useSsl = (boolean) wsPortInfoMap.get("useSsl");
                    // Non-chat types force both flags to true, so calls always use the secure port
                    // for gateway and web client alike.
                    if(chatType != 1){  //For Tools Call  
                        isHttpsMode = true;
                        useSsl = true;
                    } 
                    int gwSecurePort = (int) wsPortInfoMap.get("gwSecurePort");
                    int gwInsecurePort = (int) wsPortInfoMap.get("gwNonSecurePort");
                    // The agent-side port follows useSsl and the browser-side port follows
                    // isHttpsMode, e.g. chat type 1 with useSsl false and isHttpsMode true gives
                    // the insecure gateway port and the secure web-client port.
                    gatewayPort = useSsl ? gwSecurePort : gwInsecurePort;
                    gwPortStatusCode = useSsl ? ToolsCommonUtil.getInstance().getGatewaySecurePortStatus() : ToolsCommonUtil.getInstance().getGatewayInsecurePortStatus();
                    webClientPort = isHttpsMode ? gwSecurePort : gwInsecurePort;
                    wcPortStatusCode = isHttpsMode ? ToolsCommonUtil.getInstance().getGatewaySecurePortStatus() : ToolsCommonUtil.getInstance().getGatewayInsecurePortStatus();
                    String natServerName = null;
                    // For call types a non-MSP install, or an MSP with no NAT name, falls back to
                    // the server FQDN as the relay address for the TURN server.
                    if (isMsp) {
                        natServerName = ToolsGatewayUtil.getInstance().getNatServerName();
                    }
                    chatPortInfoMap.put("useSsl", useSsl);
                    chatPortInfoMap.put("gatewayPort", gatewayPort);
                    chatPortInfoMap.put("webClientPort", webClientPort);
                    if (chatType != 1) {
                        chatPortInfoMap.put("gatewayPortStatus", gwPortStatusCode);
                        if (natServerName == null) {
                            natServerName = ToolsGatewayUtil.getInstance().getServerFqdn();
                        }
                        chatConnectionInfoMap.put("relayIP", natServerName);
                        if (natServerName != null) {
                            RTCTurnServerManager.getInstance().setRelayIpAddress(natServerName);
                        }
                        // callSession is non-null here because a non-1 type reaches this block
                        // only when a new RemoteCallSession was created above.
                        callSession.checkTurnServerStatus(gatewayPort);
                        int turnPortStatus = RTCTurnServerManager.getInstance().getTurnPortStatus();
                        chatPortInfoMap.put("turnPortStatus", turnPortStatus);
                    }
                }  
                if (chatInitiatedFrom.equals("RDS")) {
                    RDSChatHandler.getInstance().updateChatSessionID(resourceTechID, sessionID);
                } else if (chatInitiatedFrom.equals("quickAction")) {
                    isQuickAction = true;
                }

                chatConnectionInfoMap.put("chatInitiatedBy", userName);
                errMap.put("INITIATOR_NAME", userName);

                if (requestID != null) {
                    chatConnectionInfoMap.put("requestID", requestID);
                }
                chatConnectionInfoMap.put("isSdpEnabled", SolutionUtil.getInstance().getSDPIntegrationMode());
                chatConnectionInfoMap.put("clientIP", clientIP);

                logger.log(Level.INFO, "{0} - CHAT PARAMETERS", sourceMethod);
                logger.log(Level.INFO, "{0} - SESSION ID : {1}, NATIVE MEMBER ID : {2}, WEBCLIENT MEMBER ID : {3}", new Object[]{sourceMethod, sessionID, nativeMemberID, webClientMemberID});
                logger.log(Level.INFO, "{0} - RESOURCE ID : {1}, COMPUTER NAME : {2}, INITIATOR NAME : {3}, LOGGEDON USER : {4}", new Object[]{sourceMethod, resourceID, computerName, userName, loggedOnUserName});

                chatConnectionInfoMap.put("nativeMemberID", nativeMemberID);
                chatConnectionInfoMap.put("webClientMemberID", webClientMemberID);
                chatConnectionInfoMap.put("sessionID", sessionID);
                chatConnectionInfoMap.put("chatType", chatType.toString());
                // On-premises only, the web client gets a ticket whose kind depends on the type:
                // CHAT_WEBCLIENT for type 1, CALL_CLIENT otherwise.
                if (!CustomerInfoUtil.isSAS()) {
                    chatConnectionInfoMap.put("ticket", DCApiFactoryProvider.getDCRemoteAccessAPI().generateTicket((chatType == 1 ? "CHAT_WEBCLIENT" : "CALL_CLIENT"), "clientId", webClientMemberID));
                }
                errMap.put("SESSION_ID", sessionID);
                DataObject nsrequestDO = DCChatUtil.getInstance().getChatRequestDoForNS(chatPortInfoMap, chatConnectionInfoMap);
                // In SAS the hosted chat request data is merged into the notification request
                // before it is sent.
                if(isSAS){ 
                     nsrequestDO.merge(DCApiFactoryProvider.getDcChatApi().getChatRequestDo(chatInitMap));
                }
                if (isSAS) {
                    nsResponse = ChatConnectionHandler.getInstance().initiateChat(resourceID, nsrequestDO);
                } else {
                    // Both port status codes must exceed 1, e.g. 2 and 3 give true while 1 and 3
                    // give false; in SAS isGatewayStarted keeps its initial true.
                    isGatewayStarted = gwPortStatusCode > 1 && wcPortStatusCode > 1;
                    // On-premises, nothing is sent to the agent in demo mode or without
                    // initAgentFlag, leaving nsResponse false.
                    if (initAgentFlag && isGatewayStarted && !isDemoMode) {
                        if (chatInitiatedFrom.equals("RDS")) {
                            nsResponse = RDSChatHandler.getInstance().initChatBySkipCustFilt(nsrequestDO, isMsp, chatConnectionInfoMap);
                        } else {
                            nsResponse = ChatConnectionHandler.getInstance().initiateChat(resourceID, nsrequestDO);
                        }
                        logger.log(Level.INFO, "{0} - Is NotificationServer Enabled : {1}", new Object[]{sourceMethod, nsResponse});
                    }
                }

                Long checkStartTime = System.currentTimeMillis(), checkTimeOut = 50000L;
                String chatStatus;
                // Success needs both a started gateway and a positive notification response;
                // status "0" is also the value getChatConnectionStatus treats as initiated.
                if (isGatewayStarted && nsResponse) {
                    chatStatus = "0";
                    isChatInitSuccess = TRUE;
                    logger.log(Level.INFO, "{0} - Success ChatStatus, Going to populate chat session table with props ({1})", new Object[]{sourceMethod, withoutTicket(chatConnectionInfoMap)});
                    // Usage is counted through the evaluator API in SAS and through METrack
                    // otherwise, with the quick-action flag included only in the latter.
                    if (isSAS) {   
                          ApiFactoryProvider.getEvaluatorAPI().addOrIncrementOnDemandActionsCount("Tools", "ChatCount");
                    } else {
                    Properties meTrackProps = new Properties();
                    meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
                    meTrackProps.put("meTrackParamName", "ChatCount");
                    meTrackProps.put("isQuickAction", isQuickAction);
                    METrackParamManager.incrementMETrackParams(meTrackProps);
                   }
                    DCChatUtil.getInstance().populateChatSessionTable(chatConnectionInfoMap);
                    // Chats opened from RDS or HTML5 are linked to the cached remote-session
                    // connection for this resource under tools ID "1".
                    if (chatInitiatedFrom.equals("RDS") || chatInitiatedFrom.equals("HTML5")) {
                        String toolsId = String.valueOf(1);
                        String toolSessionId = RDSUtil.getInstance().getRDSConnectionIdFromCache(resourceID);
                        DCChatUtil.getInstance().mapToolsChatConnection(toolsId, toolSessionId, sessionID);
                    }
                    DCChatUtil.getInstance().addChatActionLogViewerEntry(chatType, resourceID, userName, email, loggedOnUserName, computerName, domainName, "--", Integer.parseInt(chatStatus), customerID);

                } else if (isGatewayStarted && !isDemoMode) {
                    DCChatUtil.getInstance().addChatActionLogViewerEntry(chatType, resourceID, userName, email, null, computerName, domainName, "--", 5, customerID);
                    errorCode = 70001L;
                } else if (!isDemoMode) {
                    errMap.put("STATUS_CODE", 104);
                    errMap.put("REMARKS", "--");
                    DCChatUtil.getInstance().updateChatStatusInfo(errMap);
                    errorCode = DCAPIErrorCodes.WEBSOCKET_GATWAY_NOT_STARTED;

                } else {
                    errorCode = 1;
                }
            } else if (!initAgentFlag) {
                METrackParamManager.incrementMETrackParams("CallerBrowserError");
                errMap.put("STATUS_CODE", 109);
                errMap.put("REMARKS", "--");
                DCChatUtil.getInstance().updateChatStatusInfo(errMap);
                errorCode = DCAPIErrorCodes.CALL_INIT_INCOMPAT_BROWSER;
            } else {
                errorCode = DCAPIErrorCodes.CALL_INIT_AGENT_BUSY;
            }
            logger.log(Level.INFO, "{0} - Initiating Chat Method Ends Here with Chat Properties : {1}", new Object[]{sourceMethod, withoutTicket(chatConnectionInfoMap)});
        } catch (SyMException exp) {
            isChatInitSuccess = FALSE;
            errorCode = exp.getErrorCode();
            String errorMessage = exp.getMessage();
            logger.log(Level.SEVERE, "{0} - Error code got : {1} & Error code Message : {2}", new Object[]{sourceMethod, errorCode, errorMessage});
            // The failure is recorded only when the exception carries a non-empty message;
            // otherwise only errorCode reaches the caller.
            if ((errorMessage != null) && (!errorMessage.equals(""))) {
                errMap.put("STATUS_CODE", errorCode);
                errMap.put("REMARKS", errorMessage);

                if (chatType != 1) {
                    if (callSession != null) {
                        callSession.setIsCallFailed(true);
                    }
                }
                DCChatUtil.getInstance().addChatActionLogViewerEntry(chatType, resourceID, userName, email, loggedOnUserName, computerName, domainName, "--", (int) errorCode, customerID);
                DCChatUtil.getInstance().updateChatStatusInfo(errMap);
            }
        } catch (Exception exp) {
            isChatInitSuccess = FALSE;
            errorCode = DCAPIErrorCodes.INTERNAL_ERROR;
            logger.log(Level.SEVERE, sourceMethod + " - Exception while initating chat", exp);
        }
        // In SAS connectionDetails is replaced by the hosted chat details, so the on-premises
        // connection map is not returned there.
        if (isChatInitSuccess) {
            chatInitStatusMap.put("isSuccess", TRUE);
            chatInitStatusMap.put("connectionDetails", chatConnectionInfoMap);
            chatInitStatusMap.put("portDetails", chatPortInfoMap);
            if(isSAS){
               chatInitStatusMap.put("connectionDetails", chatInitMap); 
            }
        } else {
            chatInitStatusMap.put("isSuccess", FALSE);
            chatInitStatusMap.put("errorCode", errorCode);
            chatInitStatusMap.put("portDetails", chatPortInfoMap);
        }
        return chatInitStatusMap;
    }

    // Copy of the connection details for logging, without the client ticket
    private Map<String, Object> withoutTicket(Map<String, Object> connectionInfo) {
        Map<String, Object> loggable = new HashMap<>(connectionInfo);
        loggable.remove("ticket");
        return loggable;
    }

    /**
     * Reads one column of the GatewaySession row whose SESSION_ID equals the parsed ID; returns
     * null when no row matches or when any exception, such as a non-numeric ID, is logged.
     */
    private Object getColumnValueFromDB(String chatHistSessionID, String columnName) {
        Object value = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("GatewaySession", "SESSION_ID"), Long.valueOf(chatHistSessionID), 0);
            DataObject dobj = SyMUtil.getPersistence().get("GatewaySession", crit);
            if (dobj != null && !dobj.isEmpty()) {
                Row chatHistoryRow = dobj.getRow("GatewaySession", crit);
                value = chatHistoryRow.get(columnName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getValueFromDB - ", ex);
        }
        return value;
    }

    /**
     * Formats epoch milliseconds as abbreviated month, day, four-digit year and 12-hour time with
     * an AM/PM marker, using the JVM's default zone and locale.
     */
    private String getLastContactTimeinDateFormat(final Long agentContactTime) {
        logger.log(Level.INFO, "AgentContactTime : {0}", agentContactTime);
        String DATE_FORMAT = "MMM d, yyyy hh:mm aaa";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        Date specificDate = new Date(agentContactTime);
        return sdf.format(specificDate);
    }

    /**
     * Reports chatInitiated true only when the cache holds exactly "0" for the
     * "<userID><sessionID>" key; a missing entry or any other status gives false, and a lookup
     * failure is logged and returns an empty map.
     */
    @Override
    public Map<String, Object> getChatConnectionStatus(Long sessionID, Long userID) throws DCAPIException {
        Map<String, Object> connectionMap = new HashMap<>();
        String userSessionID = userID.toString() + sessionID;
        try {
            String chatStatus = DCChatUtil.getInstance().getChatStatusfromCache(userSessionID);
            if ("0".equals(chatStatus)) {
                connectionMap.put("chatInitiated", TRUE);
            } else {
                connectionMap.put("chatInitiated", FALSE);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting chat connection status for session ID:{0} {1}", new Object[]{userSessionID, e});
        }
        return connectionMap;
    }
}
