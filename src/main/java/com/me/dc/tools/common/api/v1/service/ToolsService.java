/*
 * Serves the tools API. It reads and saves per-customer compliance and user-prompt settings for
 * the file manager, command prompt and computer rename tools. It starts and polls a refresh of the
 * users logged on to a managed computer, opens remote-connection ports in the server firewall, and
 * looks up the computers and users linked to a resource. The class keeps no instance state; the
 * refresh flow shares state only through the RDSUserRefreshHandler cache, which
 * startRefreshAgentUserList seeds and getRefreshUsersListStatus later reads. Most API methods turn
 * any exception into an internal-server-error DCAPIException with one shared message key, while
 * startOpeningPort, getComputerNames and startRefreshAgentUserList report failure through their
 * return value instead.
 */
package com.me.dc.tools.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifier;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventNotifierConstants;
import com.adventnet.sym.server.devicemanagement.framework.groupevent.GroupEventProperties;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ServiceUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.liveconnect.ComputerDetails;
import com.adventnet.sym.server.tools.rds.RDSUserRefreshHandler;
import com.adventnet.sym.server.tools.util.ToolsQuickActionsHandler;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.tools.factory.ToolsInterface;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.winaccess.WinAccessProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless implementation of ToolsInterface; every collaborator is reached through a static call
 * or a getInstance singleton, so one instance can serve concurrent requests without extra locking
 * here.
 */
public class ToolsService implements ToolsInterface {

    /**
     * Class tag passed to every SyMLogger.error call, so logged errors identify this class rather
     * than the caller.
     */
    private static String sourceClass = ToolsService.class.getName();
    /**
     * Shared named logger, so all tools API classes that use the same name write to one log.
     */
    private static Logger logger = Logger.getLogger("ToolsCommonAPILogger");

    /**
     * Splits the comma-separated logged-on user string into a list under "loggedOnUser". An empty
     * string still yields a one-element list holding "", a non-numeric resourceID fails in
     * Long.valueOf, and a null string fails in split; both failures come back as the
     * internal-error DCAPIException.
     */
    @Override
    public Map getUsersList(String resourceID) throws DCAPIException {
        Map userMap = new HashMap();
        try {
            Long resId = Long.valueOf(resourceID);
            String usersStr = DCChatUtil.getLoggedOnUser(resId);
            String[] usersArray = usersStr.split(",");
            userMap.put("loggedOnUser", Arrays.asList(usersArray));
            return userMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getUsersList", "Exception while getting  getUsersList.....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Looks up the computer name for the resource and hands it to startRefreshAgentUserList. The
     * returned map only reports whether the refresh was requested; the user list itself is read
     * later through getRefreshUsersListStatus.
     */
    @Override
    public Map getResfreshUsersList(String resourceIdStr) throws DCAPIException {
        try {
            Long resourceID = Long.valueOf(resourceIdStr);
            ComputerDetails computerDetails = new ComputerDetails(resourceID);
            return this.startRefreshAgentUserList(resourceID, computerDetails.getComputerName());
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getResfreshUsersList", "Exception while getting  refreshed UsersList.....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Poll step of the refresh flow: reads the cached refresh entry that startRefreshAgentUserList
     * seeded for this resource. Note that startUserRefresh is the string "true" or "false" here,
     * whereas startRefreshAgentUserList stores a Boolean.
     */
    @Override
    public Map getRefreshUsersListStatus(String resourceIdStr) throws DCAPIException {
        Integer rdsUserRefreshStatus = null;
        Map refreshProps = new HashMap();
        HashMap usersListHash = new HashMap();
        String loggedOnUsersStr = null;

        try {
            Long resourceID = Long.valueOf(resourceIdStr);
            refreshProps.put("resourceID", resourceID);
            usersListHash = RDSUserRefreshHandler.getInstance().getUserRefreshDetailsMapForResID(resourceID);
            // A null or empty entry means no refresh was started, or its cache was cleared, so
            // only startUserRefresh "false" and the resourceID are returned.
            if (usersListHash != null && usersListHash.size() > 0) {
                refreshProps.put("startUserRefresh", "true");
                rdsUserRefreshStatus = Integer.parseInt(usersListHash.get("REFRESH_USERLIST_STATUS").toString());
                refreshProps.put("refreshStatus", String.valueOf(rdsUserRefreshStatus));
                // Only status 1 carries a usable user list. For example, a cached status of -1
                // (the seed value) returns refreshStatus "-1" with no usersList, so the caller
                // keeps polling.
                if (rdsUserRefreshStatus != null && rdsUserRefreshStatus.equals(1)) {
                    loggedOnUsersStr = usersListHash.get("LOGGED_ON_USERS").toString();
                    String[] usersArray = loggedOnUsersStr.split(",");
                    refreshProps.put("usersList", Arrays.asList(usersArray));
                    // Once the list has been delivered, the handler's cache-deletion thread is
                    // started, so a later poll may find no entry and report startUserRefresh
                    // "false".
                    RDSUserRefreshHandler.getInstance().startDelCacheThread();
                }
            } else {
                refreshProps.put("startUserRefresh", "false");
            }

            return refreshProps;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getResfreshUsersList", "Exception while getting  refreshed UsersList.....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Builds the settings view for one customer: a DISABLED_STATUS per tool, the prompt flags, the
     * prompt timeout and message, and an optional save-result text. loginID is accepted but not
     * read.
     */
    @Override
    public Map showToolsComplianceSettings(Long customerID, Long loginID, String isSettingsSaved) throws DCAPIException {
        Map resMap = new HashMap();
        logger.log(Level.FINE, "ToolsService::showToolsComplianceSettings -> starts ");

        try {
            String disabledToolsArgs = "";
            JSONArray jsonArry = ToolsCommonUtil.getInstance().getToolsComplianceSettings(customerID);
            // Each row sets the status of the tool it names, and a row with any other
            // DISABLED_TOOL value is ignored. With no rows at all, the defaults are file manager
            // 0, command prompt 0 and computer rename 1.
            if (jsonArry != null && jsonArry.length() > 0) {
                for (int jsonItr = 0; jsonItr < jsonArry.length(); ++jsonItr) {
                    JSONObject jsonObj = jsonArry.getJSONObject(jsonItr);
                    String toolName = (String) jsonObj.get("DISABLED_TOOL");
                    switch (toolName) {
                        case "FILE_MANAGER":
                            resMap.put("fileManager", (Integer) jsonObj.get("DISABLED_STATUS"));
                            disabledToolsArgs = (String) jsonObj.get("PERM_DISABLED_ARGS");
                            break;
                        case "COMMAND_PROMPT":
                            resMap.put("commandPrompt", (Integer) jsonObj.get("DISABLED_STATUS"));
                            disabledToolsArgs = (String) jsonObj.get("PERM_DISABLED_ARGS");
                            break;
                        case "COMPUTER_RENAME":
                            resMap.put("computerRename", (Integer) jsonObj.get("DISABLED_STATUS"));
                            disabledToolsArgs = (String) jsonObj.get("PERM_DISABLED_ARGS");
                    }
                }
            } else {
                resMap.put("fileManager", 0);
                resMap.put("commandPrompt", 0);
                resMap.put("computerRename", 1);
            }

            // In the PMP or Patch edition, every file manager or command prompt status other than
            // 3 is reset to 0. Both keys must already be present, because the Integer unboxing in
            // the comparison fails on a missing key.
            if (CustomerInfoUtil.isPMPOrPatchEdition()) {
                if ((Integer) resMap.get("fileManager") != 3) {
                    resMap.put("fileManager", 0);
                }

                if ((Integer) resMap.get("commandPrompt") != 3) {
                    resMap.put("commandPrompt", 0);
                }
            }

            JSONArray jsonArrayPromptSettings = ToolsCommonUtil.getInstance().getToolsCommonSettings(customerID);
            // Seeded false before the loop, because each tool row can only raise it to true; it
            // never goes back to false.
            resMap.put("isAlwaysPromptEnabled", Boolean.FALSE);
            if (jsonArrayPromptSettings != null && jsonArrayPromptSettings.length() > 0) {
                for (int jsonItr = 0; jsonItr < jsonArrayPromptSettings.length(); ++jsonItr) {
                    JSONObject jsonObjectPromptSettings = jsonArrayPromptSettings.getJSONObject(jsonItr);
                    Integer toolId = (Integer) jsonObjectPromptSettings.get("TOOL_ID");
                    // Timeout and message are shared by all tools, so the first entry supplies them
                    if (jsonItr == 0) {
                        resMap.put("promptTimeout", (Integer) jsonObjectPromptSettings.get("TIMEOUT"));
                        resMap.put("promptMessage", (String) jsonObjectPromptSettings.get("MESSAGE"));
                    }

                    Integer commandPrmptPromptValue;
                    Integer fileManagerPromptValue;
                    // IS_PROMPT_ENABLED: 1 = prompt, 2 = always prompt
                    switch (toolId) {
                        case 4:
                            commandPrmptPromptValue = (Integer) jsonObjectPromptSettings.get("IS_PROMPT_ENABLED");
                            if (commandPrmptPromptValue != 2 && commandPrmptPromptValue != 1) {
                                resMap.put("cmdPromptPromptEnabled", Boolean.FALSE);
                            } else {
                                resMap.put("cmdPromptPromptEnabled", Boolean.TRUE);
                                if (commandPrmptPromptValue == 2) {
                                    resMap.put("isAlwaysPromptEnabled", Boolean.TRUE);
                                }
                            }
                            break;
                        case 12:
                            fileManagerPromptValue = (Integer) jsonObjectPromptSettings.get("IS_PROMPT_ENABLED");
                            if (fileManagerPromptValue != 2 && fileManagerPromptValue != 1) {
                                resMap.put("fileManagerPromptEnabled", Boolean.FALSE);
                            } else {
                                resMap.put("fileManagerPromptEnabled", Boolean.TRUE);
                                if (fileManagerPromptValue == 2) {
                                    resMap.put("isAlwaysPromptEnabled", Boolean.TRUE);
                                }
                            }
                    }
                }
            } else {
                // Defaults when the customer has no prompt rows. The message keeps its $user_name$
                // and $tool_name$ placeholders as literal text.
                resMap.put("fileManagerPromptEnabled", Boolean.FALSE);
                resMap.put("cmdPromptPromptEnabled", Boolean.FALSE);
                resMap.put("isAlwaysPromptEnabled", Boolean.FALSE);
                resMap.put("promptTimeout", 30);
                resMap.put("promptMessage", "$user_name$ requires access to your $tool_name$ for troubleshooting purposes");
            }

            // A null flag adds no saveMsgText. "true" selects the success text, and any other
            // non-null value selects the failure text.
            if (isSettingsSaved != null) {
                if (isSettingsSaved.equals("true")) {
                    resMap.put("saveMsgText", I18N.getMsg("dc.tools.compliance.saved_succ", new Object[0]));
                } else {
                    resMap.put("saveMsgText", I18N.getMsg("dc.tools.compliance.saved_failed", new Object[0]));
                }
            }

            return resMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showToolsComplianceSettings", "Exception showToolsComplianceSettings.....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Saves both the compliance statuses and the user-confirmation prompt settings, then builds
     * the disabled-tool notice and logs event 1330. login and servletRequest are accepted but not
     * read.
     */
    @Override
    public Map saveToolsComplianceSettings(Map paramsMap, String userName, Long login, Long customerID, HttpServletRequest servletRequest) throws DCAPIException {
        logger.log(Level.FINE, "ToolsComplianceAction::saveToolsComplianceSettings -> starts ");
        Map resMap = new HashMap();
        HashMap toolsComplianceHash = new HashMap();
        HashMap toolsUserConfirmationHash = new HashMap();

        try {
            // String.valueOf turns a missing parameter into the text "null" rather than failing,
            // so absent statuses reach updateToolsComplianceSettings as "null".
            String fileManagerStatus = String.valueOf(paramsMap.get("fileManager"));
            String commandPromptStatus = String.valueOf(paramsMap.get("commandPrompt"));
            String computerRenameStatus = String.valueOf(paramsMap.get("computerRename"));
            toolsComplianceHash.put("fileManagerStatus", fileManagerStatus);
            toolsComplianceHash.put("commandPromptStatus", commandPromptStatus);
            toolsComplianceHash.put("computerRenameStatus", computerRenameStatus);
            toolsComplianceHash.put("customerID", customerID);
            Boolean updatedStatus = ToolsCommonUtil.getInstance().updateToolsComplianceSettings(toolsComplianceHash);
            String remarksArgs = userName;
            String message = "dc.tools.compliance.sett_save_log";
            String promptTimeout = String.valueOf(paramsMap.get("promptTimeout"));
            String promptMessage = (String) paramsMap.get("promptMessage");
            // These three Booleans are unboxed below, so a missing or non-Boolean value fails
            // there and comes back as the internal-error DCAPIException.
            Boolean isAlwaysPromptEnabled = (Boolean) paramsMap.get("isAlwaysPromptEnabled");
            Boolean fmPromptStatusBool = (Boolean) paramsMap.get("fileManagerPromptEnabled");
            Boolean cmdPromptStatusBool = (Boolean) paramsMap.get("cmdPromptPromptEnabled");
            Integer fmPromptStatus;
            Integer cmdPromptStatus;
            // Prompt status: 0 = no prompt, 1 = prompt, 2 = always prompt
            if (isAlwaysPromptEnabled) {
                fmPromptStatus = fmPromptStatusBool ? 2 : 0;
                cmdPromptStatus = cmdPromptStatusBool ? 2 : 0;
            } else {
                fmPromptStatus = fmPromptStatusBool ? 1 : 0;
                cmdPromptStatus = cmdPromptStatusBool ? 1 : 0;
            }

            toolsUserConfirmationHash.put("cmdPromptStatus", cmdPromptStatus);
            toolsUserConfirmationHash.put("fmPromptStatus", fmPromptStatus);
            toolsUserConfirmationHash.put("promptTimeout", promptTimeout);
            toolsUserConfirmationHash.put("promptMessage", promptMessage);
            toolsUserConfirmationHash.put("customerID", customerID);
            Boolean userConfirmationUpdatedStatus = ToolsCommonUtil.getInstance().updateToolsUserConfSettings(toolsUserConfirmationHash);
            String disabledToolsArgs = "";
            // The notice arguments are read only after the prompt settings saved. The last
            // FILE_MANAGER or COMMAND_PROMPT row wins, and COMPUTER_RENAME rows are skipped.
            if (userConfirmationUpdatedStatus) {
                JSONArray jsonArry = ToolsCommonUtil.getInstance().getToolsComplianceSettings(customerID);
                if (jsonArry.length() > 0) {
                    for (int itr = 0; itr < jsonArry.length(); ++itr) {
                        JSONObject jsonObj = (JSONObject) jsonArry.get(itr);
                        String toolName = (String) jsonObj.get("DISABLED_TOOL");
                        switch (toolName) {
                            case "FILE_MANAGER":
                                disabledToolsArgs = (String) jsonObj.get("PERM_DISABLED_ARGS");
                                break;
                            case "COMMAND_PROMPT":
                                disabledToolsArgs = (String) jsonObj.get("PERM_DISABLED_ARGS");
                        }
                    }
                }
            }

            // No matching row leaves the text empty, and the title and description keys are then
            // left out of the response.
            if (!disabledToolsArgs.equals("")) {
                String disableTitleText = I18N.getMsg("dc.tools.compliance.disabled_title", new Object[]{disabledToolsArgs});
                String disableDescripText = I18N.getMsg("dc.tools.compliance.disable_decription", new Object[]{disabledToolsArgs, ProductUrlLoader.getInstance().getValue("prodUrl")});
                resMap.put("disableTitleText", disableTitleText);
                resMap.put("disableDescripText", disableDescripText);
            }

            // The event is logged even when one or both updates report failure; updatedStatus
            // alone tells the caller whether both saves succeeded.
            DCEventLogUtil.getInstance().addEvent(1330, userName, null, message, remarksArgs, true, customerID);
            resMap.put("updatedStatus", updatedStatus && userConfirmationUpdatedStatus);
            return resMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "saveToolsComplianceSettings", "Exception saveToolsComplianceSettings.....", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Starts a logged-on user refresh for one computer. The cache is seeded with status -1 and
     * "--" before the agent is contacted, so an early poll sees a pending entry rather than none.
     * When the agent reports that a user is logged on, an RDS_USER_REFRESH group event is queued
     * for this single resource, with timeout 8000 and the resourceID as a custom property. On
     * success the returned map still holds refreshStatus "-1" and startUserRefresh FALSE.
     */
    public Map startRefreshAgentUserList(Long resourceID, String computerName) {
        boolean isUserRefreshStarted = false;
        Map refreshProps = new HashMap();
        ArrayList deviceArray = new ArrayList();
        GroupEventProperties gEventProps = new GroupEventProperties();
        Properties prop = new Properties();

        try {
            int initStatus = -1;
            refreshProps.put("refreshStatus", String.valueOf(initStatus));
            refreshProps.put("startUserRefresh", Boolean.FALSE);
            refreshProps.put("resourceID", resourceID.toString());
            refreshProps.put("computerName", computerName);
            RDSUserRefreshHandler.getInstance().addOrUpdateUserRefreshDetailsCache(resourceID, initStatus, "--");
            isUserRefreshStarted = ServiceUtil.getInstance().getAgentUserLogonStatus(resourceID);
            if (isUserRefreshStarted) {
                prop.setProperty("resourceID", resourceID.toString());
                gEventProps.setCustomProperties(prop);
                gEventProps.setTimeOut(8000L);
                deviceArray.add(resourceID);
                GroupEventNotifier.getInstance().addGroupIdsForNotification(deviceArray, GroupEventNotifierConstants.RDS_USER_REFRESH, gEventProps);
            }
        } catch (SyMException exp) {
            int errorCode = exp.getErrorCode();
            exp.getMessage();
            refreshProps.put("refreshStatus", String.valueOf(0));
            refreshProps.put("startUserRefresh", Boolean.FALSE);
            refreshProps.put("error", String.valueOf(errorCode));
            RDSUserRefreshHandler.getInstance().clearUserRefreshCacheForResourceID(resourceID);
        } catch (Exception ex) {
            refreshProps.put("refreshStatus", String.valueOf(0));
            refreshProps.put("startUserRefresh", Boolean.FALSE);
            refreshProps.put("error", true);
            RDSUserRefreshHandler.getInstance().clearUserRefreshCacheForResourceID(resourceID);
        }

        return refreshProps;
    }

    @Override
    public void openPortInFirewall(Map portMap) throws DCAPIException {
        String sourceMethod = "RemoteControlAction::openPortInFirewall";
        logger.log(Level.FINEST, "{0} -> Method starts here", sourceMethod);

        try {
            Properties props = new Properties();
            props.put("openPort", "true");
            Row row = RDSUtil.getInstance().getRCConnectionDetailsRow();
            int gwSslPort = (Integer) row.get("GATEWAY_SSL_PORT");
            int gwNonSslPort = (Integer) row.get("GATEWAY_NONSSL_PORT");
            int wsSslPort = (Integer) row.get("WS_SSL_PORT");
            int wsNonSslPort = (Integer) row.get("WS_NONSSL_PORT");
            String portListStr = (String) portMap.get("portList");
            JSONArray portList = new JSONArray(portListStr);
            int portCount = portList.length();
            boolean isPortOpened = false;

            // Port type 2 = gateway, 3 = websocket
            for (int i = 0; i < portCount; ++i) {
                int port = portList.getInt(i);
                // The checks run in a fixed order: gateway SSL, gateway non-SSL, websocket SSL,
                // websocket non-SSL. If two configured ports are equal, the earlier branch wins. A
                // port matching none of them keeps the previous result, so as the first entry it
                // counts as a failure and ends the loop.
                if (port == gwSslPort) {
                    isPortOpened = this.startOpeningPort(port, true, 2);
                } else if (port == gwNonSslPort) {
                    isPortOpened = this.startOpeningPort(port, false, 2);
                } else if (port == wsSslPort) {
                    isPortOpened = this.startOpeningPort(port, true, 3);
                } else if (port == wsNonSslPort) {
                    isPortOpened = this.startOpeningPort(port, false, 3);
                }

                if (!isPortOpened) {
                    props.put("openPort", "false");
                    logger.log(Level.INFO, "{0} -> Opening port {1} failed.", new Object[]{sourceMethod, port});
                    break;
                }
            }

            logger.log(Level.INFO, "{0} -> Configuration props : {1}", new Object[]{sourceMethod, props});
            logger.log(Level.FINEST, "{0} -> Method ends here", sourceMethod);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, sourceMethod + " -> Exception while finding isFirewallEnabledInDCServer ...", ex);
            SyMLogger.error(logger, sourceClass, "openPortInFirewall", "Exception while openPortInFirewall.....", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Opens the port in the Windows firewall and records the outcome: status 3 when it opened and
     * 2 when it did not. Gateway ports are recorded through ToolsCommonUtil and websocket ports
     * through RDSUtil. Exceptions are logged and treated as not opened, so the failure status is
     * still recorded.
     */
    private boolean startOpeningPort(int port, boolean isSecure, int portType) {
        String sourceMethod = "RemoteControlAction::startOpeningPort";
        logger.log(Level.INFO, "{0} -> Opening port {1}", new Object[]{sourceMethod, port});
        boolean isPortOpened = false;

        try {
            isPortOpened = WinAccessProvider.getInstance().openFirewallPort(port);
            // The secure gateway port also needs UDP opened
            if (portType == 2 && isSecure && isPortOpened) {
                // For the secure gateway port the UDP result replaces the first result, so the
                // port counts as opened only if both calls succeed.
                isPortOpened = WinAccessProvider.getInstance().openFirewallPort(port, "UDP");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "{0} -> Exception while opening port {1}", new Object[]{sourceMethod, port});
        }

        if (portType == 1) {
            logger.log(Level.SEVERE, "TODO:Check Below compilation issue");
        } else if (portType == 2) {
            if (isPortOpened) {
                ToolsCommonUtil.getInstance().setGatewayPortStatus(isSecure, 3);
            } else {
                ToolsCommonUtil.getInstance().setGatewayPortStatus(isSecure, 2);
            }
        } else if (portType == 3) {
            if (isPortOpened) {
                RDSUtil.getInstance().setWSPortStatus(isSecure, 3);
            } else {
                RDSUtil.getInstance().setWSPortStatus(isSecure, 2);
            }
        }

        return isPortOpened;
    }

    /**
     * Despite its name, it returns the gateway SSL and non-SSL ports from the remote-connection
     * details. A key that is absent from the details yields a null value in the map.
     */
    public Map<String, Object> getWSPortDetails() throws DCAPIException {
        Map<String, Object> wsPropsMap = new HashMap<>();

        try {
            HashMap connDetailsHash = RDSUtil.getInstance().getRCConnectionDetailsHash();
            Integer gwSecurePort = (Integer) connDetailsHash.get("GATEWAY_SSL_PORT");
            Integer gwInSecurePort = (Integer) connDetailsHash.get("GATEWAY_NONSSL_PORT");
            wsPropsMap.put("gwSecurePort", gwSecurePort);
            wsPropsMap.put("gwInSecurePort", gwInSecurePort);
            return wsPropsMap;
        } catch (Exception e) {
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    @Override
    public Map<String, Object> getComputerNamesForUserID(String userResourceIDStr, boolean isPatchEdition, Long loginId) throws DCAPIException {
        String sourceMethod = String.format("%s::%s - ", sourceClass, "getComputersNamesForUserID");
        Map<String, Object> resourceMap = new HashMap();

        try {
            Long userResourceID = Long.parseLong(userResourceIDStr);
            logger.log(Level.INFO, "{0}User Resource ID is {1}", new Object[]{sourceMethod, userResourceID});
            Map<String, Object> compNameResIdMap = this.getComputerNames(userResourceID, isPatchEdition, loginId);
            resourceMap.put("loggedInComputers", compNameResIdMap);
            logger.log(Level.INFO, "Resource ID Props for the given UserId {0} is : {1}", new Object[]{userResourceID, resourceMap});
            return resourceMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getComputerNamesForUserID", "getComputerNamesForUserID : Exception occurred - getComputerNamesForUserID() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Finds the computers mapped to the given user resource, keyed by computer name with the
     * computer resource ID as value. If two computers share a name, the later row overwrites the
     * earlier one. Any exception is logged and yields an empty map.
     */
    private Map<String, Object> getComputerNames(Long userId, boolean isPatchEdition, Long loginId) {
        String sourceMethod = String.format("%s::%s - ", sourceClass, "getComputerNames");
        Map<String, Object> computerResourceIdMap = new HashMap();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            query.addJoin(new Join("Resource", "UserComputerMappingRel", new String[]{"RESOURCE_ID"}, new String[]{"COMPUTER_RESOURCE_ID"}, Join.INNER_JOIN));
            boolean isAllComputerUser = DMUserHandler.isUserInRole(loginId, "All_Managed_Computer");
            Criteria userCriteria = null;
            // Restrict to computers mapped to the login unless it may see all computers
            if (!isAllComputerUser) {
                query.addJoin(new Join("Resource", "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
                userCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                query.setCriteria(userCriteria);
            }

            Criteria criteria = new Criteria(Column.getColumn("UserComputerMappingRel", "USER_RESOURCE_ID"), userId, QueryConstants.EQUAL);
            // The earlier setCriteria call is replaced at the later one, so the login filter is
            // ANDed into this combined criteria to keep it in force.
            criteria = userCriteria == null ? criteria : userCriteria.and(criteria);
            // In the patch edition, only computers in the list from getPatchAllFeatCGComp are
            // kept.
            if (isPatchEdition) {
                List computersList = ToolsQuickActionsHandler.getInstance().getPatchAllFeatCGComp();
                Criteria patchCrit = new Criteria(Column.getColumn("UserComputerMappingRel", "COMPUTER_RESOURCE_ID"), computersList, QueryConstants.IN);
                criteria = criteria.and(patchCrit);
            }

            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            DataObject compDo = SyMUtil.getPersistence().get(query);
            logger.log(Level.FINE, "{0}DataObject : {1}", new Object[]{sourceMethod, compDo});
            if (!compDo.isEmpty()) {
                Iterator rows = compDo.getRows("Resource");

                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    String computerName = (String) row.get("NAME");
                    Long resourceID = (Long) row.get("RESOURCE_ID");
                    computerResourceIdMap.put(computerName, resourceID);
                }

                logger.log(Level.INFO, "{0}Computer names for the User Id ({1}) is {2}", new Object[]{sourceMethod, userId, computerResourceIdMap});
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting comma separated value from UserId : ", ex);
        }

        return computerResourceIdMap;
    }

    @Override
    public Map<String, Object> getResourceUsers(Long resourceID) throws DCAPIException {
        Map<String, Object> resourceMap = new HashMap();

        try {
            resourceMap.put("resourceUsers", this.getUsersListMap(resourceID));
            return resourceMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "getResourceUsers", "Exception occurred : ", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Builds a map from each user name to that user's resource ID. A repeated name keeps the last
     * ID, and a missing or non-numeric resourceID property fails in Long.valueOf and is passed up
     * to the caller.
     */
    private Map<String, Object> getUsersListMap(Long resourceID) throws Exception {
        Map<String, Object> resourceUserMap = new HashMap();
        List resourceUserList = DCChatUtil.getInstance().getUsersListForResource(resourceID);

        for (int i = 0; i < resourceUserList.size(); ++i) {
            Properties userDetails = (Properties) resourceUserList.get(i);
            String userResId = userDetails.getProperty("resourceID");
            String name = userDetails.getProperty("name");
            resourceUserMap.put(name, Long.valueOf(userResId));
        }

        return resourceUserMap;
    }

    @Override
    public Map<String, Object> getDisabledToolsStatus(Long customerId, DCUser dcuser) {
        JSONArray disabledTools = ToolsCommonUtil.getInstance().getDisabledToolsList(customerId, dcuser.isAdminUser());
        Map<String, Object> disabledToolsStatusMap = new HashMap();
        disabledToolsStatusMap.put("cmd", false);
        disabledToolsStatusMap.put("fileManager", false);
        disabledToolsStatusMap.put("compRename", false);

        for (Object disabledToolObject : disabledTools) {
            JSONObject disabledToolDetails = (JSONObject) disabledToolObject;
            String disabledTool = disabledToolDetails.getString("DISABLED_TOOL");
            switch (disabledTool) {
                case "COMMAND_PROMPT":
                    disabledToolsStatusMap.put("cmd", true);
                    break;
                case "COMPUTER_RENAME":
                    disabledToolsStatusMap.put("compRename", true);
                    break;
                case "FILE_MANAGER":
                    disabledToolsStatusMap.put("fileManager", true);
            }
        }

        return disabledToolsStatusMap;
    }
}
