/*
 * Serves the remote-control REST calls. Each method takes request values as a loose Map or as
 * plain arguments, checks the caller's rights where it does so, maps camelCase request keys to the
 * snake_case keys used by RDSSettingsHandler and RDSUtil (or back again), and returns a Map for
 * the API layer. General, prompt, performance and screen-recording settings go through
 * RDSSettingsHandler, while sessions go through RDSHandler and the remote-access API. The list of
 * computers excluded from remote control is kept directly in the RDSExcludeComputers table.
 * showComputers builds its query with getQueryWithFilterCriterias and filters the rows with
 * getResourceIdAndName, and addComputers batches its event-log entries with splitIntoChunks.
 * Failures are logged and usually become a DCAPIException with an internal-error status; a few
 * methods rethrow an existing DCAPIException so a 401 keeps its status, and getConnectionStatus
 * and getSettingsMap swallow errors and return what they gathered.
 */
package com.me.dc.tools.remotecontrol.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.scheduler.SchedulerConstants;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ServiceUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.rds.RDSUserRefreshHandler;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.admin.RDSSettingsHandler;
import com.adventnet.sym.webclient.tools.RDSConnectionHandler;
import com.adventnet.sym.webclient.tools.ToolsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.tools.factory.RDSInterface;
import com.me.dc.tools.remotecontrol.api.v1.core.RDSHandler;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.core.DCCoreUserUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaCreator;
import com.me.devicemanagement.framework.server.util.query.basics.criteria.CriteriaModifier;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;
import com.me.devicemanagement.framework.server.util.DBUtil;

/**
 * Has no instance fields; anything shared between calls lives in the two static fields below or in
 * the caches and tables reached through the helper singletons.
 */
public class RDSService implements RDSInterface {

    /**
     * Simple class name, passed to SyMLogger.error and used to build the "Class::method - "
     * prefixes seen in log lines.
     */
    private static String sourceClass = RDSService.class.getSimpleName();
    /**
     * Looked up by name rather than by class, so every logger obtained under this name writes to
     * the same place.
     */
    protected static Logger logger = Logger.getLogger("RDSLogger");

    @Override
    public Map showRemoteConnectionsPage(Map rcParamsMap, String actionFor, boolean isHttpsMode) throws DCAPIException {

        Map returnHash = new HashMap();

        try {
            // Counts the home-page visit for trial users before any other work, so the count is
            // recorded even when a later step fails.
            ApiFactoryProvider.getEvaluatorAPI().addOrIncrementClickCountForTrialUsers("Tools", "RCHomePage");
            String sourceMethod = String.format("%s::%s - ", sourceClass, "showRemoteConnectionsPage");

            logger.log(Level.INFO, "{0} -----Method starts Here-----", sourceMethod);

            // Empties the RDSUserRefreshHandler cache each time the page is shown, before any
            // settings are read.
            RDSUserRefreshHandler.getInstance().clearUserRefreshCache();
            // Exactly one group of banner checks runs. SAS checks the screen-recording message,
            // PMP or patch editions check the add-on expiry message, and every other edition
            // checks the WS alerts (which depend on whether the request came over HTTPS) and the
            // FT port message.
            if (CustomerInfoUtil.isSAS()) {
                ToolsCommonUtil.getInstance().showOrHideScrRecMsg();
            } else if (CustomerInfoUtil.isPMPOrPatchEdition()) {
                ToolsCommonUtil.getInstance().showOrHideRAPAddonExpiryMessage();
            } else {
                ToolsCommonUtil.getInstance().showOrHideWSAlerts(isHttpsMode);
                ToolsCommonUtil.getInstance().showOrHideFTPortRemovalMessage();
            }

            // getSettingsMap never throws, so a failure inside it gives a partial settingDetails
            // map here rather than an error response.
            Map settingsMap = getSettingsMap(rcParamsMap);
            returnHash.put("settingDetails", settingsMap);
            // Runs after the settings are gathered; if this call throws, the settings already
            // built are discarded and the caller gets the internal-error response.
            RDSUtil.getInstance().executeRCAsynTask();
            logger.log(Level.INFO, "{0} -----Method ends Here-----", sourceMethod);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showRemoteConnectionsPage", "showRemoteConnectionsPage : Exception occoured in showRemoteConnectionsPage()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return returnHash;
    }

    /**
     * Builds the flags the remote-connections page needs from two sources: the customer-wide
     * settings hash and the current technician's settings hash. promptUser and makePromptPermanent
     * are returned as the string form of their Integer columns, reasonBox as a Boolean and
     * updateVersion as the raw int. Any exception is logged and swallowed, so the map returned
     * holds only the keys set before the failure; a missing customerID, for example, gives an
     * empty map.
     */
    public static Map getSettingsMap(Map paramsMap) {

        String sourceMethod = String.format("%s::%s - ", sourceClass, "getSettingsMap");

        logger.log(Level.FINE, "{0} -> Method starts Here  ", sourceMethod);

        Map settingsMap = new HashMap();

        try {

            Long customerId = Long.valueOf(paramsMap.get("customerID").toString());
            // The technician ID is the account of the logged-in session, not a request value, so
            // each technician gets their own viewer preference.
            Long techID = ApiFactoryProvider.getAuthUtilAccessAPI().getAccountID();

            logger.log(Level.FINEST, "{0} -> customerId :  {1}", new Object[]{sourceMethod, customerId});

            HashMap settingsHash = RDSUtil.getInstance().getRCSettingsHash(customerId);
            HashMap techSettingsHash = RDSUtil.getInstance().getRCTechSettingHash(customerId, techID);

            // The cast requires IS_PROMPT_ENABLED to be stored as an Integer; a missing key or
            // another type throws here and ends the method with an empty map.
            String promptUser = ((Integer) settingsHash.get("IS_PROMPT_ENABLED")).toString();

            logger.log(Level.FINEST, "{0} -> promptUser :  {1}", new Object[]{sourceMethod, promptUser});

            settingsMap.put("promptUser", promptUser);

            String makePromptPermanent = ((Integer) settingsHash.get("IS_PERMANENT_PROMPT")).toString();

            logger.log(Level.FINEST, "{0} -> makePromptPermanent : {1}", new Object[]{sourceMethod, makePromptPermanent});

            settingsMap.put("makePromptPermanent", makePromptPermanent);

            String viewerType = (String) techSettingsHash.get("VIEWER_TYPE");

            logger.log(Level.FINEST, "{0} -> viewererType :  {1}", new Object[]{sourceMethod, viewerType});

            // An absent or empty technician preference falls back to html5Viewer, so viewerType is
            // always present once this point is reached.
            if (viewerType == null || viewerType.equals("")) {
                settingsMap.put("viewerType", "html5Viewer");
            } else {
                settingsMap.put("viewerType", viewerType);

            }

            String reasonBox = ((Integer) settingsHash.get("IS_REASONBOX_ENABLED")).toString();

            logger.log(Level.FINEST, "{0} -> reasonBox :  {1}", new Object[]{sourceMethod, reasonBox});

            // Only the exact string "100" turns the reason box on. For example, an
            // IS_REASONBOX_ENABLED of 1 becomes "1" and gives reasonBox false.
            if (reasonBox != null && reasonBox.equals("100")) {
                settingsMap.put("reasonBox", Boolean.TRUE);
            } else {
                settingsMap.put("reasonBox", Boolean.FALSE);
            }

            int updateVersion = RDSUtil.getInstance().getUpdateVersion();

            logger.log(Level.FINEST, "{0} -> updateVersion :  {1}", new Object[]{sourceMethod, updateVersion});

            settingsMap.put("updateVersion", updateVersion);
            // Set to false first so the key exists even when the HelpDesk checks below are
            // skipped. It becomes true only when the HelpDesk server settings exist, IS_ENABLED is
            // true and RDS integration mode is on.
            settingsMap.put("sdpRdsEnabled", Boolean.FALSE);

            boolean isLongPollingNeeded = ToolsCommonUtil.getInstance().isLongPollingNeeded();

            settingsMap.put("isLongPollingNeeded", isLongPollingNeeded);

            Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");

            if (props != null) {
                // Unboxing a null IS_ENABLED throws; the catch then returns the map with
                // sdpRdsEnabled still false.
                Boolean isEnabled = (Boolean) props.get("IS_ENABLED");
                if (isEnabled) {
                    Boolean sdpRDSEnabled = SolutionUtil.getInstance().isRDSIntegrationMode();
                    if (sdpRDSEnabled) {
                        settingsMap.put("sdpRdsEnabled", sdpRDSEnabled);
                    }
                }
            }

            logger.log(Level.FINE, "{0} -> Method ends Here  ", sourceMethod);

        } catch (Exception exp) {
            logger.log(Level.WARNING, sourceMethod + " -> Exception while getting settings props ...", exp);

        }

        logger.log(Level.FINE, "{0} -> Remote Control Settings Properties :  {1}", new Object[]{sourceMethod, settingsMap});

        return settingsMap;
    }

    @Override
    public Map showRDSSettings(Map rcParamsMap) throws DCAPIException {

        Map RDSSettingsMap = new HashMap();

        logger.log(Level.FINE, "RemoteControlService::showRDSSettings -> starts ");

        try {

            Long loginID = DCCoreUserHandler.getLoginId();
            boolean isManagingAllComp = DCCoreUserHandler.isUserManagingAllComputers(loginID);

            // Checked before anything is read, so a user limited to part of the computers gets 401
            // and no settings at all.
            if (!isManagingAllComp) {

                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized");
            }
            Long customerId = Long.valueOf(rcParamsMap.get("customerID").toString());
            Long accountId = ApiFactoryProvider.getAuthUtilAccessAPI().getAccountID();
            Long loginId = Long.valueOf(rcParamsMap.get("loginID").toString());

            Map<String, Object> settingsMap = new HashMap();
            RDSSettingsHandler.getInstance().getGeneralRdsSettings(customerId, accountId, loginId, settingsMap);

            // Each cast requires the handler to store that key in the type shown. A mismatch
            // throws ClassCastException and the whole call fails as an internal error.
            RDSSettingsMap.put("viewerType", (String) settingsMap.get("viewer_type"));
            RDSSettingsMap.put("isMultiConnEnabled", (Boolean) settingsMap.get("is_multi_conn_enabled"));
            RDSSettingsMap.put("isPromptEnabled", (Integer) settingsMap.get("is_prompt_enabled"));
            RDSSettingsMap.put("showAgentWindow", (Integer) settingsMap.get("show_agent_window"));
            RDSSettingsMap.put("endUserDisconnect", (Integer) settingsMap.get("end_user_disconnect"));
            RDSSettingsMap.put("showQuickLaunch", (Integer) settingsMap.get("show_quick_launch"));
            RDSSettingsMap.put("isReasonBoxEnabled", (Integer) settingsMap.get("is_reason_box_enabled"));
            RDSSettingsMap.put("gatewaySSLPort", (Integer) settingsMap.get("gateway_secure_port"));
            RDSSettingsMap.put("gatewayNonSSLPort", (Integer) settingsMap.get("gateway_nonsecure_port"));
            RDSSettingsMap.put("wsSSLPort", (Integer) settingsMap.get("websocket_secure_port"));
            RDSSettingsMap.put("wsNonSSLPort", (Integer) settingsMap.get("websocket_nonsecure_port"));
            RDSSettingsMap.put("useSSL", (Integer) settingsMap.get("use_ssl"));
            RDSSettingsMap.put("isDisableWallpaper", (Integer) settingsMap.get("disable_remote_wallpaper"));
            RDSSettingsMap.put("isDisableAeroTheme", (Integer) settingsMap.get("disable_remote_aero_theme"));
            RDSSettingsMap.put("lanCompressionType", (Integer) settingsMap.get("lan_compression_type"));
            RDSSettingsMap.put("wanCompressionType", (Integer) settingsMap.get("wan_compression_type"));
            RDSSettingsMap.put("isShowBlankScreen", (Integer) settingsMap.get("show_blank_screen"));
            RDSSettingsMap.put("isLockKeyboardMouse", (Integer) settingsMap.get("lock_keyboard_mouse"));
            RDSSettingsMap.put("isCaptureAlphaBlending", (Integer) settingsMap.get("capture_alpha_blending"));
            RDSSettingsMap.put("isViewOnlyMode", (Integer) settingsMap.get("is_view_only_mode"));
            RDSSettingsMap.put("isPermanentPrompt", (Integer) settingsMap.get("is_permanent_prompt"));
            RDSSettingsMap.put("isIdleSessionTimeout", (Integer) settingsMap.get("is_session_timeout"));
            RDSSettingsMap.put("idleTimeout", (Integer) settingsMap.get("idle_timeout"));
            RDSSettingsMap.put("timeoutAction", (Integer) settingsMap.get("idle_action"));
            RDSSettingsMap.put("isMousePointer", (Integer) settingsMap.get("hide_mouse_point_enabled"));
            RDSSettingsMap.put("serverPort", (Integer) settingsMap.get("server_nonsecure_port"));
            RDSSettingsMap.put("sslServerPort", (Integer) settingsMap.get("server_secure_port"));
            RDSSettingsMap.put("nioPort", (Integer) settingsMap.get("nio_port"));
            RDSSettingsMap.put("nsPort", (Integer) settingsMap.get("ns_port"));

            // An edition type of -1 leaves the compression, colour quality and branch-office keys
            // out entirely; any other value adds them.
            int editionType = ToolsCommonUtil.getInstance().getRemoteAccessEditionType(loginId);

            if (editionType != -1) {
                RDSSettingsMap.put("compressionType", (Integer) settingsMap.get("compression_type"));
                RDSSettingsMap.put("colorQuality", (Integer) settingsMap.get("color_quality"));
                RDSSettingsMap.put("branchOfficeID", (Long) settingsMap.get("branch_office_id"));
                RDSSettingsMap.put("branchOfficeName", (String) settingsMap.get("branch_office_name"));
            }

            // Added for every edition, outside the edition check above.
            RDSSettingsMap.put("isTomcatGatewayEnabled", (Boolean) settingsMap.get("is_ws_gateway_enabled"));

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showRDSSettings", "showRDSSettings : Exception occoured in showRDSSettings()....", e);
            // Rethrown unchanged so the 401 raised above is not turned into a 500; every other
            // exception becomes the generic internal error.
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }

        return RDSSettingsMap;
    }

    @Override
    public Map saveRDSSettings(Map rdsSettingsMap, HttpServletRequest servletRequest) throws DCAPIException {
        Map resMap = new HashMap();

        logger.log(Level.FINE, "RemoteControlService::saveRDSSetting -> starts");

        try {
            Long loginID = DCCoreUserHandler.getLoginId();
            boolean isManagingAllComp = DCCoreUserHandler.isUserManagingAllComputers(loginID);

            if (!isManagingAllComp) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized");
            }

            // Read once up front. It decides whether the gateway and WS ports are saved, and its
            // inverse is returned as isTomcatGatewayEnabled.
            boolean isMyComputerGatewayEnabled = RDSUtil.getInstance().isMyComputerGatewayEnabled();

            Map<String, Object> settingsMap = new HashMap<>();

            // is_multi_conn_enabled and viewer_type are passed through without parsing, so their
            // type is whatever the request body carried.
            settingsMap.put("is_multi_conn_enabled", rdsSettingsMap.get("isMultiConnEnabled"));
            settingsMap.put("hide_mouse_point_enabled", Integer.parseInt(rdsSettingsMap.get("isMousePointer").toString()));
            settingsMap.put("viewer_type", rdsSettingsMap.get("viewerType"));
            settingsMap.put("show_agent_window", Integer.parseInt(rdsSettingsMap.get("showAgentWindow").toString()));
            settingsMap.put("end_user_disconnect", Integer.parseInt(rdsSettingsMap.get("endUserDisconnect").toString()));
            settingsMap.put("is_reason_box_enabled", Integer.parseInt(rdsSettingsMap.get("isReasonBoxEnabled").toString()));
            settingsMap.put("disable_remote_wallpaper", Integer.parseInt(rdsSettingsMap.get("isDisableWallpaper").toString()));
            settingsMap.put("disable_remote_aero_theme", Integer.parseInt(rdsSettingsMap.get("isDisableAeroTheme").toString()));
            settingsMap.put("show_quick_launch", Integer.parseInt(rdsSettingsMap.get("showQuickLaunch").toString()));
            settingsMap.put("show_blank_screen", Integer.parseInt(rdsSettingsMap.get("isShowBlankScreen").toString()));
            settingsMap.put("lock_keyboard_mouse", Integer.parseInt(rdsSettingsMap.get("isLockKeyboardMouse").toString()));
            settingsMap.put("capture_alpha_blending", Integer.parseInt(rdsSettingsMap.get("isCaptureAlphaBlending").toString()));
            settingsMap.put("is_view_only_mode", Integer.parseInt(rdsSettingsMap.get("isViewOnlyMode").toString()));
            settingsMap.put("is_session_timeout", Integer.parseInt(rdsSettingsMap.get("isIdleSessionTimeout").toString()));
            settingsMap.put("idle_timeout", Integer.parseInt(rdsSettingsMap.get("idleTimeout").toString()));
            settingsMap.put("idle_action", Integer.parseInt(rdsSettingsMap.get("timeoutAction").toString()));

            // Port values are copied unparsed and only when this gateway is enabled; otherwise the
            // map sent to the handler has no port keys.
            if (isMyComputerGatewayEnabled) {
                settingsMap.put("websocket_secure_port", rdsSettingsMap.get("wsSSLPort"));
                settingsMap.put("websocket_nonsecure_port", rdsSettingsMap.get("wsNonSSLPort"));
                settingsMap.put("gateway_secure_port", rdsSettingsMap.get("gatewaySSLPort"));
                settingsMap.put("gateway_nonsecure_port", rdsSettingsMap.get("gatewayNonSSLPort"));
                settingsMap.put("use_ssl", rdsSettingsMap.get("useSSL"));
            }

            Long loginId = Long.valueOf(rdsSettingsMap.get("loginID").toString());
            int editionType = ToolsCommonUtil.getInstance().getRemoteAccessEditionType(loginId);

            // Unlike showRDSSettings, this also skips the branch-office and quality keys on SAS,
            // so a SAS save never sends them even when the edition type is not -1.
            if (editionType != -1 && !CustomerInfoUtil.isSAS()) {
                settingsMap.put("compression_type", Integer.parseInt(rdsSettingsMap.get("compressionType").toString()));
                settingsMap.put("color_quality", Integer.parseInt(rdsSettingsMap.get("colorQuality").toString()));
                settingsMap.put("branch_office_id", Long.parseLong(rdsSettingsMap.get("branchOfficeID").toString()));
                settingsMap.put("branch_office_name", rdsSettingsMap.get("branchOfficeName"));
            }

            Long customerId = Long.valueOf(rdsSettingsMap.get("customerID").toString());
            Long accountId = ApiFactoryProvider.getAuthUtilAccessAPI().getAccountID();
            // The session's login name and the request's userName are both handed to the handler.
            // userName must be present in the request, and the account ID again comes from the
            // session.
            String email = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            String userName = rdsSettingsMap.get("userName").toString();
            String updateMessg = RDSSettingsHandler.getInstance().saveRdsGeneralSettings(settingsMap, customerId, accountId, loginId, userName, email);
            resMap.put("statusMessage", updateMessg);
            resMap.put("isTomcatGatewayEnabled", !isMyComputerGatewayEnabled);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "saveRDSSetting", "saveRDSSetting : Exception occoured in saveRDSSetting()....", e);
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return resMap;
    }

    @Override
    public Map<String, Object> initiateRemoteControl(Map<String, Object> rdsParams, HttpServletRequest servletRequest) throws DCAPIException {
        String sourceMethod = String.format("%s::%s - ", sourceClass, "initiateRemoteControl");
        JSONObject securityLoggerObject = new JSONObject();
        try {
            logger.log(Level.INFO, "#############################################################################################");
            logger.log(Level.INFO, "{0}Starting RDS for (ResourceId : {1})", new Object[]{sourceMethod,rdsParams.get("resourceID").toString()});
             securityLoggerObject.put("Resource_ID",rdsParams.get("resourceID"));
             securityLoggerObject.put("Customer_ID",rdsParams.get("customerID"));
             securityLoggerObject.put("Tool","Remote_Control");
             securityLoggerObject.put("Operation","Initiate");
             SecurityOneLineLogger.log("Tools_Management","Remote_Control", securityLoggerObject, Level.INFO);
            // The handler's map is returned as is; this method adds no keys of its own.
            Map<String, Object> rdsInitiateHash = RDSHandler.getInstance().validateRdsService(rdsParams);
            return rdsInitiateHash;
        } catch (Exception e) {
            logger.log(Level.SEVERE, sourceMethod + "Exception occurred while initiating RDS", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }

    }

    @Override
    public Map getConnectionStatus(Long resourceId, HttpServletRequest httpServletRequest) throws DCAPIException {
        Map connectionProps = new HashMap();
        boolean timeOut = false;
        try {
            Integer connStatFromCache = ServiceUtil.getInstance().getMeetingStatusForResFromCache(resourceId);
            HashMap connectionMap = (HashMap) ApiFactoryProvider.getCacheAccessAPI().getCache(RDSConnectionHandler.rcConnectionProps, 2);
            // The ternary only turns the equality test into 1 or 0; this branch is taken when the
            // cached status is exactly 1.
            if ((connStatFromCache != null) && (connStatFromCache.intValue() == 1 ? 1 : 0) != 0) {
                connectionProps.put("isSuccess", Boolean.valueOf(true));
            } else if ((connStatFromCache != null) && ((connStatFromCache.intValue() == 30) || (connStatFromCache.intValue() == 33) || (connStatFromCache.intValue() == 31) || (connStatFromCache.intValue() == 123))) {
                connectionProps.put("meetingStatusMessage", com.adventnet.i18n.I18N.getMsg((String) new RDSUtil().getRemarkStatusMap().get(connStatFromCache), new Object[0]));
            } else if (connectionMap != null) {
                HashMap rdsConnObj = (HashMap) connectionMap.get(resourceId);
                if (rdsConnObj != null) {
                    Object connectionId = rdsConnObj.get("connectionId");
                    Object rcSessionMap = ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("RC_CONNECTION_DETAILS_MAP", String.valueOf(resourceId), 2);
                    if (rcSessionMap != null) {
                        HashMap rcSessionResMap = (HashMap) rcSessionMap;
                        // If the connection ID held for this resource equals the one in
                        // RC_CONNECTION_DETAILS_MAP, the request counts as timed out. A mismatch
                        // drops the resource's entry from the map fetched above.
                        if (connectionId.equals(rcSessionResMap.get("CONNCTION_ID"))) {
                            timeOut = true;
                        } else {
                            connectionMap.remove(resourceId);
                        }
                    }
                    // A stored ERROR_MESSAGE also marks the request as timed out and is copied
                    // out. ERROR_ARG and KB_URL are copied only when they are present.
                    if (rdsConnObj != null && rdsConnObj.containsKey("ERROR_MESSAGE")) {
                        String errorMsg = (String) rdsConnObj.get("ERROR_MESSAGE");
                        if (errorMsg != null) {
                            connectionProps.put("errorMessage", errorMsg);
                            timeOut = true;
                            String errorMsgArgs = (String) rdsConnObj.get("ERROR_ARG");
                            if (errorMsgArgs != null) {
                                connectionProps.put("errorArgs", errorMsgArgs);
                            }
                            String kbUrl = (String) rdsConnObj.get("KB_URL");
                            if (kbUrl != null) {
                                connectionProps.put("kbUrl", kbUrl);
                            }
                        }
                    }
                }
            }

            // The resource's entry is removed whichever branch ran above, so each result reaches
            // one poll only. For example, a stored error is returned once and the next poll finds
            // no entry.
            if ((connectionMap != null) && (connectionMap.containsKey(resourceId))) {
                connectionMap.remove(resourceId);
            }
            // Writes the changed map back so the removal reaches the shared cache.
            if (connectionMap != null) {
                ApiFactoryProvider.getCacheAccessAPI().putCache(RDSConnectionHandler.rcConnectionProps, connectionMap, 2);
            }
            // For example, status 1 returns isSuccess true with isRequestTimedOut false, and a
            // matching session ID returns only isRequestTimedOut true.
            connectionProps.put("isRequestTimedOut", Boolean.valueOf(timeOut));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting remote control connection status{0}", e);
        }
        return connectionProps;
    }

    @Override
    public Map<String, Object> getSharedConnectionDetails(Long resourceId, Long customerId, String userName, Long userId, String techSessionId, HttpServletRequest servletRequest) throws DCAPIException {
        String sourceMethod = String.format("%s::%s - ", sourceClass, "getSharedConnectionDetails");
        try {
            Map<String, Object> sharedConnMap = RDSHandler.getInstance().getSharedDetails(resourceId, customerId, userName, userId, techSessionId);
            return sharedConnMap;
        } catch (SyMException e) {
            logger.log(Level.SEVERE, sourceMethod + "Exception occured while fetching shared connection details", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    @Override
    public Map<String, Object> disconnect(Long resourceId, Long customerId, Long userId, boolean msiVersionFailure, String source, HttpServletRequest servletRequest) throws DCAPIException {
        String sourceMethod = String.format("%s::%s - ", sourceClass, "disconnect");
        try {
            return DCApiFactoryProvider.getDCRemoteAccessAPI().disconnect(resourceId, customerId, userId, msiVersionFailure, source);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceMethod + "Exception while disconnecting session", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    @Override
    public void setPromptUser(String promptUserStr, Long customerId, String userName, HttpServletRequest servletRequest) throws DCAPIException {
        String sourceMethod = "RemoteControlService::setPromptUser";

        try {
            int promptUser = Integer.parseInt(promptUserStr);

            Properties prop = new Properties();

            prop.put("IS_PROMPT_ENABLED", promptUser);
            
            RDSUtil.getInstance().updateRCSettings(customerId, prop);

            String promptMessg = "desktopcentral.webclient.tools.remotecontrol.enabled_prompt";

            if (promptUser == 0) {
                promptMessg = "desktopcentral.webclient.tools.remotecontrol.disabled_prompt";
            }

            DCEventLogUtil.getInstance().addEvent(401, userName, null, promptMessg, userName, false, customerId);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "setPromptUser", "setPromptUser : Exception occoured in setPromptUser()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    @Override
    public Map isAnyStatusWaiting(String updateVersion) throws DCAPIException {
        String sourceMethod = "RemoteControlService::isAnyStatusWaiting";
        Map resMap = new HashMap();

        boolean isStatusUpdated = false;

        try {
            if (updateVersion != null && (!updateVersion.isEmpty())) {
                int clientVersion = Integer.parseInt(updateVersion);
                int updateVersionInCache = RDSUtil.getInstance().getUpdateVersion();

                if (clientVersion != updateVersionInCache) {
                    isStatusUpdated = true;
                    updateVersion = String.valueOf(updateVersionInCache);
                }
            }
            resMap.put("isAnyStatusWaiting", isStatusUpdated);
            resMap.put("clientVersion", updateVersion);

            logger.log(Level.FINEST, "{0} --> showProps : {1}", new Object[]{sourceMethod, resMap});
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "isAnyStatusWaiting", "isAnyStatusWaiting : Exception occoured in isAnyStatusWaiting()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return resMap;
    }

    @Override
    public Map showRDSPromptSettings(Long customerID) throws DCAPIException {
        String sourceMethod = "RemoteControlService::showSettings";
        JSONObject securityLoggerObject = new JSONObject();
        Map resMap = new HashMap();
        try {
            Map<String, Object> promptSettings = new HashMap<>();
            RDSSettingsHandler.getInstance().getPromptSettings(customerID, promptSettings);
            // These casts require the handler to store the Mac and Linux flags as strings; another
            // type throws ClassCastException and the call fails as an internal error.
            resMap.put("isMacEnabled", (String) promptSettings.get("is_mac_enabled"));
            resMap.put("isLinuxEnabled", (String) promptSettings.get("is_linux_enabled"));

            Map<String,Object> osPlatformDetails = (Map<String,Object>)promptSettings.get("os_platform_details");
            if (osPlatformDetails != null) {
                resMap.put("osPlatformListSize", (Integer) osPlatformDetails.get("os_list_size"));
                resMap.put("osIdList", (List) osPlatformDetails.get("os_ids"));
                resMap.put("osPlatformList", (List) osPlatformDetails.get("os_list"));
            }
            Map<String,Object> rcSettings = (Map<String,Object>)promptSettings.get("rc_settings");
            if (rcSettings != null) {
                resMap.put("isPromptEnabled", (Integer) rcSettings.get("is_prompt_enabled"));
                resMap.put("promptTimeOut", (Integer) rcSettings.get("timeout"));
                resMap.put("promptMessage", (String) rcSettings.get("prompt_message"));
                resMap.put("isAlwaysPrompt", (Integer) rcSettings.get("is_always_prompt"));
                resMap.put("isPromptPermanent", (Integer) rcSettings.get("is_prompt_permanent"));

                securityLoggerObject.put("","User_Confirmation_Setting");
                securityLoggerObject.put("isAlwaysPrompt",(Integer) rcSettings.get("is_always_prompt"));
                logger.log(Level.INFO, "{0} -> PromptSettings has been successfully showed ", sourceMethod);
                SecurityOneLineLogger.log("Tools_Management","Remote_Control", securityLoggerObject, Level.INFO);
            }

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showRDSPromptSettings", "showRDSPromptSettings : Exception occoured in showRDSPromptSettings()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return resMap;
    }

    @Override
    public Map saveRDSPromptSettings(Map paramsMap, Long customerId, String userName, HttpServletRequest servletRequest) throws DCAPIException {
        String sourceMethod = "RemoteControlService::saveRDSPromptSettings";
        Map resMap = new HashMap();
        JSONObject securityLoggerObject = new JSONObject();
        try {
            Map<String, Object> promptSettingsMap = new HashMap<>();
             securityLoggerObject.put("","User_Confirmation_Setting");
             securityLoggerObject.put("Operation","Save");
             // isAlwaysPrompt is parsed here without a null check, so the request must carry it
             // even though the copy into promptSettingsMap below is guarded. Without it the call
             // ends in an internal error before anything is saved.
             securityLoggerObject.put("is_always_prompt", Integer.parseInt(paramsMap.get("isAlwaysPrompt").toString()));
            if (paramsMap.get("isPromptEnabled") != null) {
                promptSettingsMap.put("is_prompt_enabled", Integer.parseInt(paramsMap.get("isPromptEnabled").toString()));
            }
            if (paramsMap.get("promptTimeOut") != null) {
                promptSettingsMap.put("timeout", Integer.parseInt(paramsMap.get("promptTimeOut").toString()));
            }
            if (paramsMap.get("promptMessage") != null) {
                promptSettingsMap.put("prompt_message", paramsMap.get("promptMessage").toString());
            }
            if (paramsMap.get("isAlwaysPrompt") != null) {
                promptSettingsMap.put("is_always_prompt", Integer.parseInt(paramsMap.get("isAlwaysPrompt").toString()));
            }
            if (paramsMap.get("isPromptPermanent") != null) {
                promptSettingsMap.put("is_prompt_permanent", Integer.parseInt(paramsMap.get("isPromptPermanent").toString()));
            }
            String returnMessage = RDSSettingsHandler.getInstance().savePromptSettings(promptSettingsMap, customerId, userName);
            resMap.put("responseMessage", returnMessage);
            // The security record is written only after the save returns, so a failed save leaves
            // no Save entry.
            SecurityOneLineLogger.log("Tools_Management","Remote_Control", securityLoggerObject, Level.INFO);
            logger.log(Level.INFO, "{0} -> PromptSettings has been successfully saved ", sourceMethod);

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "saveRDSPromptSettings", "saveRDSPromptSettings : Exception occoured in saveRDSPromptSettings()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return resMap;
    }

    @Override
    public void modifyHistorySettings(Map rdsHisParams) throws DCAPIException {

        String sourceMethod = "RDSHistoryAction::updateChanges - ";

        try {
            Integer compressionType = null;
            Integer qualityType = null;
            Long remoteOfficeId = null;
            String remoteOfficeName = null;

            if (rdsHisParams.get("compressionType") != null) {
                compressionType = Integer.parseInt(rdsHisParams.get("compressionType").toString());
            }
            if (rdsHisParams.get("qualityType") != null) {
                qualityType = Integer.parseInt(rdsHisParams.get("qualityType").toString());
            }
            if (rdsHisParams.get("remoteOffId") != null) {
                remoteOfficeId = Long.parseLong(rdsHisParams.get("remoteOffId").toString());
            }

            if (rdsHisParams.get("remoteOffName") != null) {
                remoteOfficeName = rdsHisParams.get("remoteOffName").toString();
            }

            logger.log(Level.FINE, "{0} --> compressionType : {1}, Color Quality Type : {2}, Remote office ID {3}", new Object[]{sourceMethod, compressionType, qualityType, remoteOfficeId});

            Long customerId = Long.valueOf(rdsHisParams.get("customerID").toString());
            String userName = rdsHisParams.get("userName").toString();

            RDSSettingsHandler.getInstance().savePerformanceSettings(compressionType, qualityType, remoteOfficeId, remoteOfficeName, customerId, userName);

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "modifyHistorySettings", "Exception occoured in ModifyHistorySettings()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    @Override
    public List<Map<String,Object>> getExcludedComputers() throws DCAPIException {
        List compList = new ArrayList();
        String sourceMethod = "RemoteControlService::getExcludedComputerList";
        try {
            ArrayList columnList = new ArrayList();
            SelectQuery sel = new SelectQueryImpl(new Table("RDSExcludeComputers"));
            Join newjoin = new Join("RDSExcludeComputers", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            columnList.add(new Column("ManagedComputer", "RESOURCE_ID"));
            columnList.add(new Column("ManagedComputer", "FULL_NAME"));
            sel.addJoin(newjoin);

            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Boolean isAdmin = DCCoreUserHandler.isUserInRole(loginID, "Common_Write");

            if (!isAdmin) {
                Join resourceJoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                sel.addJoin(resourceJoin);
                Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), 0);
                sel.setCriteria(criteria);
            }
            sel.addSelectColumns(columnList);
            DataObject dObj = SyMUtil.getPersistence().get(sel);
            logger.log(Level.FINE, "{0} -> DataObject:{1}", new Object[]{sourceMethod, dObj});
            // Rows are read from the ManagedComputer part of the result, so an exclusion with no
            // ManagedComputer row cannot appear in the list.
            Iterator ite = dObj.getRows("ManagedComputer");
            while (ite.hasNext()) {
                Row excludeCompRow = (Row) ite.next();
                long resourceId = (Long) excludeCompRow.get("RESOURCE_ID");
                String computerName = (String) excludeCompRow.get("FULL_NAME");
                if (excludeCompRow != null) {
                   HashMap compMap = new HashMap();
                   compMap.put("resourceID", resourceId);
                   compMap.put("name", computerName);
                   compList.add(compMap);
                }
            }
            logger.log(Level.FINE, "{0} -> Ended with Text :{1}", new Object[]{sourceMethod, compList.toArray()});
            return compList;

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getExcludedComputerList", "getExcludedComputerList : Exception occoured in getExcludedComputerList()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }

    }

    @Override
    public Map showComputers(Map paramsMap) throws DCAPIException {

        String sourceMethod = "RemoteControlService::showComputers";
        Map resMap = new HashMap();

        Long branchId = null;
        String searchValueOrChar = "";
        String responseText = "obtainedProperResponse";
        String charToFilter = "";
        String domainToFilter = "all";
        String searchFilter = "";

        // Getting the filter param is case of Alphabets, Domain & Search
        if (paramsMap.get("filterChar") != null) {
            charToFilter = paramsMap.get("filterChar").toString();
        }
        if (paramsMap.get("domainFilter") != null) {
            domainToFilter = paramsMap.get("domainFilter").toString();
        }
        if (paramsMap.get("searchValue") != null) {
            searchFilter = paramsMap.get("searchValue").toString();
        }

        logger.log(Level.INFO, "{0} -> CharForFilter :{1}, DomainName: {2}, CharToSearch:{3}", new Object[]{sourceMethod, charToFilter, domainToFilter, searchFilter});

        if (charToFilter.equalsIgnoreCase("null") || charToFilter == null || charToFilter.equals("")) {
            searchValueOrChar = "*" + searchFilter + "*";
        } else {
            searchValueOrChar = charToFilter + "*";
        }

        try {
            SelectQuery selQuery = getQueryWithFilterCriterias(domainToFilter, charToFilter, branchId, searchValueOrChar);
            DataObject dObj = SyMUtil.getPersistence().get(selQuery);
            if (dObj != null) {
                logger.log(Level.FINEST, "{0} -> DataObject : {1}", new Object[]{sourceMethod, dObj});
                // getResourceIdAndName drops computers that are already excluded, and responseText
                // only appears in its log. When the result is null, resourceList is left out of
                // the response.
                resMap.put("resourceList", getResourceIdAndName(dObj, responseText));
            }

            logger.log(Level.INFO, "{0} -> Ended!!", sourceMethod);

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showRDSPromptSettings", "showRDSPromptSettings : Exception occoured in showRDSPromptSettings()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return resMap;
    }

    @Override
    public void modifyPerformanceSettings(Map rdsPerformanceMap, HttpServletRequest servletRequest) throws DCAPIException {

        String sourceMethod = "RDSHistoryAction::modifyPerformanceSettings - ";

        try {
            Integer compressionType = null;
            Integer qualityType = null;
            Long remoteOfficeId = null;
            String remoteOfficeName = null;

            if (rdsPerformanceMap.get("compressionType") != null) {
                compressionType = Integer.parseInt(rdsPerformanceMap.get("compressionType").toString());
            }
            if (rdsPerformanceMap.get("qualityType") != null) {
                qualityType = Integer.parseInt(rdsPerformanceMap.get("qualityType").toString());
            }
            if (rdsPerformanceMap.get("remoteOffId") != null) {
                remoteOfficeId = Long.parseLong(rdsPerformanceMap.get("remoteOffId").toString());
            }
            if (rdsPerformanceMap.get("remoteOffName") != null) {
                remoteOfficeName = rdsPerformanceMap.get("remoteOffName").toString();
            }

            logger.log(Level.FINE, "{0} --> compressionType : {1}, Color Quality Type : {2}, Remote office ID {3}", new Object[]{sourceMethod, compressionType, qualityType, remoteOfficeId});

            Long loginID = DCCoreUserHandler.getLoginId();

            Criteria roCrit = new Criteria(new Column("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), (Object) remoteOfficeId, 0);
            Criteria userCrit = new Criteria(new Column("UserRemoteOfficeMapping", "LOGIN_ID"), (Object) loginID, 0);
            Criteria custCrit = roCrit.and(userCrit);
            DataObject resultDO = SyMUtil.getPersistence().get("UserRemoteOfficeMapping", custCrit);
            Row row = resultDO.getRow("UserRemoteOfficeMapping");
            boolean isAdmin = DMUserHandler.isUserInAdminRole(loginID);
            // Admins pass whatever the mapping lookup found; the lookup still runs first for every
            // caller.
            if (!isAdmin && row == null) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UNAUTHORIZED_ACCESS, "dc.rest.authentication.unauthorized");
            }
            Long customerId = Long.valueOf(rdsPerformanceMap.get("customerID").toString());
            String userName = rdsPerformanceMap.get("userName").toString();

            RDSSettingsHandler.getInstance().savePerformanceSettings(compressionType, qualityType, remoteOfficeId, remoteOfficeName, customerId, userName);

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "modifyPerformanceSettings", "modifyPerformanceSettings : Exception occoured in modifyPerformanceSettings()....", e);
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    /**
     * Cuts a list into consecutive pieces of at most chunkSize, each copied into its own ArrayList
     * so later changes to sourceList do not reach the chunks. For 23 names and a size of 10 the
     * pieces hold 10, 10 and 3 names, and an empty list gives no chunks. chunkSize must be
     * positive, since the loop advances by it.
     */
    private List<List<String>> splitIntoChunks(List<String> sourceList, int chunkSize) {
        List<List<String>> chunks = new ArrayList<>();
        for (int i = 0; i < sourceList.size(); i += chunkSize) {
            // Get the end index for the sublist
            int end = Math.min(i + chunkSize, sourceList.size());
            // Add the sublist to the list of chunks
            chunks.add(new ArrayList<>(sourceList.subList(i, end)));
        }
        return chunks;
    }

    @Override
    public Map<String, Object> addComputers(Map paramsMap, DCUser dcUser, Long customerID, HttpServletRequest servletRequest) throws DCAPIException {

        String sourceMethod = "RemoteControlService::addComputers";

        String computerNames = "";
        String returnMsg = "";
        String userName = dcUser.getName();
        Map<String, Object> resMap = new HashMap<>();
        // The list holds resource IDs as strings despite its key name; each one must parse as a
        // Long, or the request fails as an internal error.
        ArrayList<String> selectedComputersIdList = (ArrayList<String>) paramsMap.get("computerNameList");

        logger.log(Level.INFO, "{0} -> SelectedComputerId :[ {1} ], ComputerNames : {2}", new Object[]{sourceMethod, selectedComputersIdList, computerNames});
        // Taken once so every row inserted by this call carries the same DB_UPDATED_TIME.
        Long currentTime = System.currentTimeMillis();
        try {
            List<Long> selectedResIds =  selectedComputersIdList.stream().map(Long::valueOf).collect(Collectors.toList());
            int rowCountFromDB = EcSelectQuery.PRE_DEF.getRowCount("Resource", (Consumer<CriteriaCreator<EcSelectQuery>>) criteria1 -> {
                CriteriaModifier modifier = criteria1.where("RESOURCE_ID").in(selectedResIds.toArray())
                        .and("CUSTOMER_ID").equal(CustomerInfoUtil.getInstance().getCustomerId());
            });
            // Comparing counts also rejects duplicates. Sending ["5","5"] for a valid resource 5
            // finds one matching row against a list size of two, so the request is refused.
            if (rowCountFromDB != selectedResIds.size()) {
                throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
            }

            boolean isTechMapWithCG = DCCoreUserHandler.isUserMappedWithCG(dcUser.getLoginID());
            boolean isTechMapWithRO = DCCoreUserHandler.isUserMappedWithRemoteOffice(dcUser.getLoginID());
            if (isTechMapWithCG || isTechMapWithRO) {
                List<Long> resourcesInScope = DCCoreUserUtil.filterUserMappedResources(selectedResIds, dcUser.getLoginID());
                if (resourcesInScope.size() != selectedResIds.size()) {
                    throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED, "dc.rest.authentication.unauthorized");
                }
            }
            List<String> resoureNameList = new ArrayList<>();
            if (!selectedResIds.isEmpty()) {
                // All new rows go into one DataObject and are written with a single add after the
                // loop, not one insert per resource.
                DataObject dObj = SyMUtil.getPersistence().constructDataObject();

                for(Long resourceIDVal: selectedResIds) {
                    Criteria criteria = new Criteria(new Column("RDSExcludeComputers", "RESOURCE_ID"), (Object) resourceIDVal, 0);
                    DataObject resultDO = SyMUtil.getPersistence().get("RDSExcludeComputers", criteria);

                    // Only resources without an existing exclusion row are added, so resubmitting
                    // the same IDs inserts nothing new; the response still says Successfully
                    // Added.
                    if (resultDO.isEmpty()) {
                        Row excludeRow = new Row("RDSExcludeComputers");
                        excludeRow.set("RESOURCE_ID", resourceIDVal);
                        excludeRow.set("DB_UPDATED_TIME", currentTime);

                        dObj.addRow(excludeRow);
                        resoureNameList.add(ResourceDataProvider.getResourceName(resourceIDVal));
                    }
                }

                SyMUtil.getPersistence().add(dObj);
                returnMsg = "Successfully Added";
                // Names are logged in groups of ten per event. Each remarks string is the user
                // name, "@@@", then that group's comma-joined names.
                List<List<String>> resourceNameChunks = splitIntoChunks(resoureNameList, 10);
                for (List<String> resources : resourceNameChunks) {
                    String remarksArgs = userName + "@@@" + String.join(", ", resources);
                    DCEventLogUtil.getInstance().addEvent(401, userName, null, "desktopcentral.webclient.tools.remotecontrol.excluded_computers", remarksArgs, false, customerID);
                }
                logger.log(Level.INFO, "{0} -> Excluded Computer list :[{1}] by loginId - {2}, user - {3}", new Object[]{sourceMethod, selectedResIds.toString(), dcUser.getLoginID(), dcUser.getName()});

            }
            // An empty selection skips the insert block above and returns the localized
            // no-computer message instead.
            if (selectedResIds.isEmpty()) {
                returnMsg = I18N.getMsg("xml.som.No_computer_is_selected", new Object[0]);
            }
            logger.log(Level.INFO, "{0} --> Ended with message: {1}", new Object[]{sourceMethod, returnMsg});
            resMap.put("responseMessage", returnMsg);
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "addComputers", "addComputers : Exception occoured in addComputers()....", e);
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            } else {
                throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
            }
        }
        return resMap;
    }

    /**
     * Resolves comma-separated computer names to resource ID strings within the current scope,
     * appending them to the caller's idList and returning that same list. The lookup is
     * all-or-nothing: the first name not found clears idList, including IDs the caller had already
     * put there, and stops the loop. Names are not trimmed, so "a, b" looks up " b". Errors are
     * logged and the list is returned as it stood.
     */
    public ArrayList gettingComputerId(String names, ArrayList idList, String returnMsg) {
        String[] nameList = names.split(",");
        logger.log(Level.INFO, "The List of ComputerId is ------------- {0}", idList);
        String sourceMethod = "RemoteControlService::gettingComputerId";

        try {
            logger.log(Level.INFO, "{0} --> ComputerNames : {1}", new Object[]{sourceMethod, names});
            for (int i = 0; i < nameList.length; i++) {
                Criteria crit = new Criteria(new Column("ManagedComputer", "FULL_NAME"), (Object) nameList[i], 0, false);
                DataObject checkObj = SyMUtil.getPersistence().get("ManagedComputer", crit.and(SoMUtil.getInstance().getScopeCriteria()));
                Row managedCompRow = checkObj.getRow("ManagedComputer", crit);

                if (managedCompRow == null) {
                    idList.clear();
                    break;
                } else {
                    Long resId = (Long) managedCompRow.get("RESOURCE_ID");
                    // IDs already in the list are not added again, so a repeated name yields one
                    // entry.
                    if (!idList.contains(resId.toString())) {
                        idList.add(resId.toString());
                    }
                }
            }
            logger.log(Level.INFO, "{0} -> Ended with IdList :[{1}}", new Object[]{sourceMethod, idList});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceMethod + " -> Error occured in gettingComputerId method", ex);
        }
        return idList;
    }

    /**
     * Builds the ManagedComputer and Resource query used by showComputers. The name and domain
     * criteria are chosen by which filters equal "all". The scope criteria are always ANDed in,
     * and for users without the All_Managed_Computer role a UserResourceMapping restriction to
     * their own login is added too. Results are sorted by FULL_NAME. On an exception it logs and
     * returns whatever sel holds, which may be a partly built query or null.
     */
    public SelectQuery getQueryWithFilterCriterias(String domainToFilter, String charFilter, Long branchOfficeId, String searchValueOrChar) {
        SelectQuery sel = null;
        String sourceMethod = "RemoteControlService::getQueryWithFilterCriterias";

        try {

            logger.log(Level.FINE, "In {0}", sourceMethod);
            sel = new SelectQueryImpl(new Table("ManagedComputer"));
            ArrayList columnList = new ArrayList();
            columnList.add(new Column("ManagedComputer", "RESOURCE_ID"));
            columnList.add(new Column("ManagedComputer", "FULL_NAME"));
            columnList.add(new Column("Resource", "RESOURCE_ID"));
            columnList.add(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
            Join newjoin = new Join("ManagedComputer", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
            sel.addJoin(newjoin);
            sel.addSelectColumns(columnList);
            sel.addJoin(ToolsUtil.getLinuxJoin());

            // Name criterion built from the pattern prepared by the caller, such as "L*" or
            // "*lab*"; it is used only when charFilter is not "all".
            Criteria filter = new Criteria(new Column("ManagedComputer", "FULL_NAME"), (Object) searchValueOrChar, 2, false);

            Criteria domainFilter = new Criteria(new Column("Resource", "DOMAIN_NETBIOS_NAME"), domainToFilter, 0, false);            

            Long loginId = DMUserHandler.getLoginId();
            boolean isAdmin = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
            Criteria userFilter = null;
            if (!isAdmin) {
                sel.addJoin(new Join("ManagedComputer", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                userFilter = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, 0);
            }

            if (branchOfficeId != null) {
                // Restrict the computers to the given branch office
                sel.addJoin(new Join("ManagedComputer", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
                Column statusCol = Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID");
                Criteria crit = new Criteria(statusCol, branchOfficeId, 0, false);
                // With a branch office, the name filter is joined to the branch criterion only
                // when both char and domain are set; the domain criterion itself is not applied on
                // this path.
                if (!charFilter.equalsIgnoreCase("all") && !domainToFilter.equalsIgnoreCase("all")) {
                    Criteria joinedCriteria = filter.and(crit);
                    sel.setCriteria(joinedCriteria);
                } else {
                    sel.setCriteria(crit);
                }
            } else if ((!charFilter.equalsIgnoreCase("all")) && (!domainToFilter.equalsIgnoreCase("all"))) {
                Criteria joinedCriteria = filter.and(domainFilter);
                sel.setCriteria(joinedCriteria);
            } else if (charFilter.equalsIgnoreCase("all") && !domainToFilter.equalsIgnoreCase("all")) {
                sel.setCriteria(domainFilter);
            } else if (!charFilter.equalsIgnoreCase("all") && domainToFilter.equalsIgnoreCase("all")) {
                sel.setCriteria(filter);
            }

            Criteria scopeCrit = SoMUtil.getInstance().getScopeCriteria();
            Criteria criteria = sel.getCriteria();
            // Scope is always added, either as the only criterion or ANDed onto the filter.
            // userFilter stays null for role holders and is then combined through
            // DBUtil.andCriteria.
            criteria = (criteria == null) ? scopeCrit : criteria.and(scopeCrit);
            criteria = DBUtil.andCriteria(criteria, userFilter);
            sel.setCriteria(criteria);
            sel.addSortColumn(new SortColumn(new Column("ManagedComputer", "FULL_NAME"), true));

            logger.log(Level.FINE, "{0} -> SelectQuery is {1}", new Object[]{sourceMethod, sel});
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} -> Error occured while getting filter criterias : {1}", new Object[]{sourceMethod, ex});
        }
        return sel;
    }

    /**
     * Turns ManagedComputer rows into resourceID and name maps, leaving out any computer for which
     * the exclusion lookup returns a row. It runs one extra query per row, so cost grows with the
     * number of computers returned. returnText is only logged.
     */
    public List getResourceIdAndName(DataObject dObj, String returnText) throws DCAPIException {

        Map compMap = null;
        List compList = new ArrayList();
        String sourceMethod = "RemoteControlService::getResourceIdAndName";

        try {
            logger.log(Level.FINE, "{0} -> DataObject:{1}", new Object[]{sourceMethod, dObj});

            Iterator ite = dObj.getRows("ManagedComputer");
            while (ite.hasNext()) {
                Row r = (Row) ite.next();
                compMap = new HashMap();

                long resourceId = (Long) r.get("RESOURCE_ID");
                String computerName = (String) r.get("FULL_NAME");

                Criteria checkComputer = new Criteria(new Column("RDSExcludeComputers", "RESOURCE_ID"), (Object) resourceId, 0);
                // Queries ManagedComputer with a criterion on RDSExcludeComputers.RESOURCE_ID; a
                // returned row means the computer is treated as excluded and skipped.
                DataObject checkdObj = SyMUtil.getPersistence().get("ManagedComputer", checkComputer);

                Row row = checkdObj.getRow("ManagedComputer");
                if (row == null) {
                    compMap.put("resourceID", resourceId);
                    compMap.put("name", computerName);
                    compList.add(compMap);

                }

            }
            logger.log(Level.FINE, "{0} -> Ended with Text :{1}", new Object[]{sourceMethod, returnText});
            return compList;

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getResourceIdAndName", "getResourceIdAndName : Exception occoured in getResourceIdAndName()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }

    @Override
    public Map showScrRecSettings(Long customerID) throws DCAPIException {
        Map resMap = new HashMap();
        String sourceMethod = "RemoteControlService::showScrRecSettings";
        try {
            logger.log(Level.FINE, "{0} -> Starts ", sourceMethod);
            Map<String, Object> recSettingsMap = new HashMap<>();
            RDSSettingsHandler.getInstance().getScrRecSettings(customerID, recSettingsMap);
            resMap.put("isScreenRecEnabled", (Integer) recSettingsMap.get("is_screen_rec_enabled"));
            resMap.put("isAuthVideoDownload", (Integer) recSettingsMap.get("is_auth_video_download"));
            resMap.put("framesPerSec", (Integer) recSettingsMap.get("frames_per_sec"));
            resMap.put("colorQuality", (Integer) recSettingsMap.get("color_quality"));
            resMap.put("codecType", (Integer) recSettingsMap.get("codec_type"));
            resMap.put("recErrAction", (Integer) recSettingsMap.get("rec_err_action"));
            resMap.put("recMaintainsSize", (Integer) recSettingsMap.get("rec_maintains_size"));
            resMap.put("notifyMessage", (String) recSettingsMap.get("notify_message"));
            resMap.put("isNotifyUserEnabled", (Integer) recSettingsMap.get("is_notify_user_enabled"));
            resMap.put("driveFreeSpace", (Long) recSettingsMap.get("drive_free_space"));

            logger.log(Level.INFO, "{0} -> Screen Recording Settings has been successfully showed ", sourceMethod);

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showScrRecSettings", "showScrRecSettings : Exception occoured in showScrRecSettings()....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return resMap;
    }

    @Override
    public Map saveScrRecSettings(Map scrRecParams, Long customerID, String userName, Long loginID, HttpServletRequest servletRequest) throws DCAPIException {
        String sourceMethod = "RemoteControlService::saveScrRecSettings";
        Map resMap = new HashMap();

        try {
            Map<String, Object> recSettingsMap = new HashMap();
            // Parsed before the other keys so the SAS scheduler decision below and the stored
            // value use the same number.
            int recErrorAction = Integer.parseInt(scrRecParams.get("recErrAction").toString());
            recSettingsMap.put("is_screen_rec_enabled", Integer.parseInt(scrRecParams.get("isScreenRecEnabled").toString()));
            recSettingsMap.put("is_auth_video_download", Integer.parseInt(scrRecParams.get("isAuthVideoDownload").toString()));
            recSettingsMap.put("codec_type", Integer.parseInt(scrRecParams.get("codecType").toString()));
            recSettingsMap.put("frames_per_sec", Integer.parseInt(scrRecParams.get("framesPerSec").toString()));
            recSettingsMap.put("color_quality", Integer.parseInt(scrRecParams.get("colorQuality").toString()));
            recSettingsMap.put("rec_err_action", recErrorAction);
            recSettingsMap.put("rec_maintains_size", Integer.parseInt(scrRecParams.get("recMaintainsSize").toString()));
            recSettingsMap.put("is_notify_user_enabled", Integer.parseInt(scrRecParams.get("isNotifyUserEnabled").toString()));
            recSettingsMap.put("notify_message", scrRecParams.get("notifyMessage").toString());

            if (CustomerInfoUtil.isSAS()) {
                if (recErrorAction == 0x1) {
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, "RCScrRecCleanupScheduler");
                } else {
                    ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, "RCScrRecCleanupScheduler");
                }
            }

            String returnMessage = RDSSettingsHandler.getInstance().saveScreenRecordingSettings(recSettingsMap, customerID, userName, loginID);
            resMap.put("responseMessage", returnMessage);

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "saveScrRecSettings", "saveScrRecSettings : Exception occoured in saveScrRecSettings()....", e);
            if (e instanceof DCAPIException) {
                throw (DCAPIException) e;
            }
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return resMap;
    }

    @Override
    public Boolean deleteComputer(Long resourceID, String userName, Long customerID, HttpServletRequest servletRequest) throws DCAPIException {
        String sourceMethod = "RDSService::deleteComputer";
        Boolean isDeleted = Boolean.TRUE;
        try {

            Column col = new Column("RDSExcludeComputers", "RESOURCE_ID");
            Criteria criteria = new Criteria(col, (Object) resourceID, 0);
            SyMUtil.getPersistence().delete(criteria);
            // The name comes from ResourceDataProvider rather than from the deleted row, so the
            // lookup still works after the delete.
            String resourceName = ResourceDataProvider.getResourceName(resourceID);
            String remarksArgs = resourceName + "@@@" + userName;

            DCEventLogUtil.getInstance().addEvent(401, userName, null, "desktopcentral.webclient.tools.remotecontrol.removed_computers", remarksArgs, false, customerID);
            logger.log(Level.INFO, "{0} -> {1} - Computer is deleted successfully by - {2}", new Object[]{sourceMethod, resourceID, userName});
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "deleteComputer", "Exception occoured in deleteComputer()....", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
        return isDeleted;
    }

    @Override
    public Map<String, Object> getRDSProperties(Long customerID) throws DCAPIException {
        try {
            Long accountID = ApiFactoryProvider.getAuthUtilAccessAPI().getAccountID();
            Map<String, Object> propsMap = RDSHandler.getInstance().getRDSProperties(customerID, accountID);
            return propsMap;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "getRDSProperties", "Exception while getting account ID", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_SERVER_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error");
        }
    }
}
