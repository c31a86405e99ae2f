/*
 * Starts a remote system-management tool session on one managed computer, records how it went, and
 * reads and writes each customer's export-history settings. initiateSystemManager unpacks a
 * parameter map and refuses tools that are disabled, or Event Viewer on a Windows XP computer. It
 * then fills one Properties object, hands it to SystemManagerUtil to create the session, and reads
 * the session results back from that same object. Next it classifies the outcome by error code,
 * persists the tool status and error records, and builds the nested response map.
 * saveExportSettings inserts or updates one settings row per customer, which showExportDetails
 * reads back through getSystemMgrExportSettings.
 */
package com.me.dcop.tools.systemmanager.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.eventmanager.RemoteEventViewerUtil;
import com.adventnet.sym.server.tools.filemanager.RemoteFileManagerUtil;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.tools.rcp.RemoteCommandPromptUtil;
import com.adventnet.sym.server.tools.registry.RemoteRegistryDataHandler;
import com.adventnet.sym.server.tools.registry.RemoteRegistryUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.tools.factory.SystemManagerOnPremiseInterface;
import com.me.dcop.tools.systemmanager.core.SystemManagerUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.simple.JSONObject;

/**
 * Holds no per-instance state; the only fields are the static logger and the class name passed to
 * SyMLogger.error.
 */
public class SystemManagerOnPremiseService implements SystemManagerOnPremiseInterface {
    private static String sourceClass = SystemManagerOnPremiseService.class.getName();

    /**
     * A named logger, so this output goes wherever "SystemManagerLogger" is configured rather than
     * under this class's own name.
     */
    private static Logger logger = Logger.getLogger("SystemManagerLogger");

    /**
     * Reads resourceID (digit String), initiatedTool, dcUser, clientIp, isHttpsMode (Boolean),
     * customerId (Long), isFirstInit (String), isPowerShell (Boolean) and an optional
     * INITIATED_SERVER (Integer) from smParamsMap. On success it returns isSuccess true with
     * gatewayDetails, sessionDetails, userDetails and ticket. Otherwise it returns isSuccess false
     * with errorCode and errorMsg. Anything that throws outside the inner try, such as a missing
     * key or a bad cast, becomes a DCAPIException with status 500.
     */
    @Override
    public Map initiateSystemManager(Map smParamsMap) throws DCAPIException {

        String sourceMethod = "SystemManagerService::initiateSystemManager - ";

        // resHash is the returned map; the three maps below are nested into it only on the success
        // path.
        Map resHash = new HashMap();

        Map sessionHash = new HashMap();
        Map gatewayHash = new HashMap();
        Map userInfoHash = new HashMap();

        try {
            // isError decides the shape of the response at the end, while errorCode (declared
            // below) decides what is persisted; the two are set separately on each branch.
            boolean isError = Boolean.FALSE;
            String errorMessage = "";
            String domainName = "";
            String sessionId = "";
            boolean nsResponse = false;
            // Stays -1 on the agent-unreachable branch and is written to toolStatus and
            // sessionDetails as such.
            int taskStatus = -1;
            // Always 1 here; it is copied into smProps and into userDetails unchanged.
            int isUserLoggedIn = 1;
            boolean isGatewayStarted = false;

            Properties smProps = new Properties();
            // Long.valueOf throws NumberFormatException for a null or non-numeric value, which
            // reaches the outer catch and gives a 500.
            Long resourceID = Long.valueOf((String) smParamsMap.get("resourceID"));
            String initiatedTool = (String) smParamsMap.get("initiatedTool");
            logger.log(Level.INFO, "#################### {0} INITIATION "
                    + "#################", initiatedTool);

            // When RDSUtil reports platform code 3 for the resource and RCP was requested, the
            // tool is handled as "Terminal" from here on. That covers the disabled-tool check, the
            // branch at the RCP/Terminal case, the props and the response. The second log line
            // shows the name after this remapping.
            if ((RDSUtil.getInstance().getOSPlatform(resourceID) == 3) && initiatedTool.equalsIgnoreCase("RCP")) {
                initiatedTool = "Terminal";
            }
            logger.log(Level.INFO, "#################### {0} INITIATION "
                    + "#################", initiatedTool);

            DCUser dcUser = (DCUser) smParamsMap.get("dcUser");
            String loggedOnUser = "";
            String clientIp = (String) smParamsMap.get("clientIp");
            String userName = dcUser.getName();
            // Unboxing casts: a missing isHttpsMode or isPowerShell key throws
            // NullPointerException before the inner try, so it ends in the outer 500.
            boolean isHttpsMode = (Boolean) smParamsMap.get("isHttpsMode");
            Long customerId = (Long) smParamsMap.get("customerId");
            // Boolean.valueOf(String) is true only for "true" in any letter case; null or any
            // other text gives false. The flag gates the first-init counters and action-log
            // entries below.
            boolean isFirstInit = Boolean.valueOf((String) smParamsMap.get("isFirstInit"));
            boolean isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
            String serverName = ApiFactoryProvider.getUtilAccessAPI().getServerName();
            boolean isPowerShell = (Boolean) smParamsMap.get("isPowerShell");

            // smProps gathers everything session creation needs; the same object is read back
            // after createSystemManagerSession for the session and user details.
            domainName = LiveConnectUtil.getInstance().getDomainNameFromResourceID(resourceID);
            smProps.put("domainName", domainName);
            smProps.put("computerName", SoMUtil.getInstance().getComputerName(resourceID));
            smProps.put("resourceID", resourceID.toString());

            logger.log(Level.INFO, "{0}Customer ID : {1}", new Object[]{sourceMethod, customerId});
            smProps.put("customerId", customerId.toString());
            smProps.put("initiatedTool", initiatedTool);
            // Some values here are Boolean or Integer objects rather than Strings, and
            // Properties.getProperty returns null for non-String values, so readers of smProps
            // must use get.
            smProps.put("isPowerShell", isPowerShell);
            smProps.put("isDemoMode", String.valueOf(isDemoMode));
            smProps.put("serverName", serverName);
            smProps.put("initiatedBy", userName);
            smProps.put("RESOURCE_ID", resourceID.toString());
            smProps.put("clientIp", clientIp);
            // The response copies this key from smProps at the end rather than using the constant.
            smProps.put("isNioGatewayEnabled", Boolean.FALSE);
            smProps.put("isUserLoggedIn", String.valueOf(isUserLoggedIn));

           
            // Tools whose audit goes through SystemManagerUtil.addEvents; matched
            // case-insensitively. The same names are listed again for the init-count step after
            // the outcome switch, so a new tool must be added to both lists.
            List<String> sysMgrToolList = Arrays.asList("Process", "Service", "Groups", "Users", "Shares", "Printers", "Software", "DeviceManager", "ComputerRename", "TaskScheduler", "Hardware");
            //Security One_Line_Logger //No I18N
            JSONObject securityLoggerObject = new JSONObject();
            // Defaults to 0 when the key is absent; it is stored in the status row either way but
            // put into smProps only when supplied.
            Integer initiatedServer = 0;

            int errorCode;
            if (smParamsMap.get("INITIATED_SERVER") != null) {
                initiatedServer = (Integer) smParamsMap.get("INITIATED_SERVER");
                smProps.put("INITIATED_SERVER", initiatedServer);
            }

            // From here on, a failure is recorded as a failed tool status and a normal failure
            // response instead of a 500.
            try {
                // Falls back to "Windows" when no Computer row exists or the lookup fails, so the
                // XP check below then lets the tool through.
                String computerPlatform = getOSNameForResourceID(resourceID);
                securityLoggerObject.put("Resource_ID", resourceID); //No I18N
                securityLoggerObject.put("Customer_ID", customerId); //No I18N
                // Both early returns skip session creation and all status persistence. This one
                // returns a message key as errorMsg; the next returns plain English text.
                if (initiatedTool.equalsIgnoreCase("EventViewer") && computerPlatform.contains("Windows XP")) {
                    errorCode = 70005;
                    errorMessage = "dc.tools.event.ev_disabled";
                    resHash.put("isSuccess", Boolean.FALSE); //No I18N
                    resHash.put("errorCode", errorCode); //No I18N
                    resHash.put("errorMsg", errorMessage); //No I18N
                    return resHash;
                }
                //If current tool is disabled
                List<String> disabledTools = getDisabledToolsList(customerId, dcUser.isAdminUser());
                // Case-insensitive match against names produced by getDisabledToolsList. For
                // example, a disabled COMMAND_PROMPT yields "RCP" and "Terminal", so both are
                // blocked, including RCP remapped to Terminal above.
                if (disabledTools.stream().anyMatch(initiatedTool::equalsIgnoreCase)) {
                    logger.log(Level.INFO, "Connection failed for the customer {0} as the tool {1}  was disabled", new Object[]{customerId, initiatedTool});

                    errorCode = 70006;
                    errorMessage = "Connection failed due to requested tool is disabled in this computer"; //No I18N
                    resHash.put("isSuccess", Boolean.FALSE); //No I18N
                    resHash.put("errorCode", errorCode); //No I18N
                    resHash.put("errorMsg", errorMessage); //No I18N
                    return resHash;
                }

                // Looks up any existing WindowsLiveTools row for this resource on the read-only
                // persistence; its INITIATED_BY is passed as joinedName, or "" when no row exists.
                Criteria criteria = new Criteria(Column.getColumn("WindowsLiveTools", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                DataObject dataObject = SyMUtil.getReadOnlyPersistence().get("WindowsLiveTools", criteria);
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getRow("WindowsLiveTools");
                    loggedOnUser = (String) row.get("INITIATED_BY");
                }
                smProps.put("joinedName", loggedOnUser);
                // Called with smProps before the session is created, so anything it puts there is
                // available to session creation.
                ToolsCommonUtil.getInstance().getPortDetails(isHttpsMode, smProps);
                // After this returns, sessionId, nsResponse, startTime, joinedBy,
                // webClientMemberId, nativeMemberId and ticket are read from smProps.
                SystemManagerUtil.createSystemManagerSession(smProps);

                // Reaching this line means session creation returned without throwing.
                isGatewayStarted = Boolean.TRUE;
                sessionId = (String) smProps.get("sessionId");
                // nsResponse is read as a String; an absent or non-"true" value gives false and
                // leads to the agent-unreachable branch.
                nsResponse = Boolean.valueOf((String) smProps.get("nsResponse"));
                
                // Outcome switch. For example, nsResponse "true" outside demo mode gives errorCode
                // 0 (connected). nsResponse false outside demo mode gives 70001 with isError set.
                // Demo mode gives errorCode 1 with isError set.
                if (isGatewayStarted && nsResponse && !isDemoMode) {
                    taskStatus = 1;
                    errorCode = 0;
                    // This translated text is later stored as REMARKS in the status row.
                    errorMessage = I18N.getMsg("dc.windowslivetools.Connected");
                    smProps.put("isSuccess", Boolean.TRUE);
                    logger.log(Level.INFO, "Agent started successfully. Corresponding resource ID is {0}", resourceID);

                    // Tools in the list log events through addEvents on every call, and their
                    // security-log Tool name is set every time. For the other tools, counters and
                    // Tool names are set only on first init.
                    if (sysMgrToolList.stream().anyMatch(initiatedTool::equalsIgnoreCase)) {
                        SystemManagerUtil.addEvents(isFirstInit, initiatedTool, resourceID, userName, domainName, customerId, isPowerShell);
                        if (initiatedTool.equalsIgnoreCase("DeviceManager")) {
                            securityLoggerObject.put("Tool", "Device_Manager"); // No I18N
                        } else if (initiatedTool.equalsIgnoreCase("Process")) {
                            securityLoggerObject.put("Tool", "Task_Manager"); // No I18N
                        } else if (initiatedTool.equalsIgnoreCase("Groups")) {
                            securityLoggerObject.put("Tool", "Groups"); // No I18N
                        } else if (initiatedTool.equalsIgnoreCase("Service")) {
                            securityLoggerObject.put("Tool", "Services"); // No I18N
                        } else if (initiatedTool.equalsIgnoreCase("Shares")) {
                            securityLoggerObject.put("Tool", "Shares"); // No I18N
                        } else if (initiatedTool.equalsIgnoreCase("Printers")) {
                            securityLoggerObject.put("Tool", "Printers"); // No I18N
                        } else if (initiatedTool.equalsIgnoreCase("Software")) {
                            securityLoggerObject.put("Tool", "Software"); // No I18N
                        } else if (initiatedTool.equalsIgnoreCase("Users")) {
                            securityLoggerObject.put("Tool", "Users"); // No I18N
                        } else if (initiatedTool.equalsIgnoreCase("ComputerRename")) {
                            securityLoggerObject.put("Tool", "Computer_Rename"); // No I18N
                        } else if (initiatedTool.equalsIgnoreCase("TaskScheduler")) {
                            securityLoggerObject.put("Tool", "Task_Scheduler"); // No I18N
                        } else if (initiatedTool.equalsIgnoreCase("Hardware")) {
                            securityLoggerObject.put("Tool", "Hardware"); // No I18N
                        }
                    } else if (initiatedTool.equalsIgnoreCase("RCP") || initiatedTool.equalsIgnoreCase("Terminal")) {

                        // Platform code 3 on first init logs a Terminal action entry and counter.
                        // Otherwise, on first init, the PowerShell flag picks the counter, the
                        // Tool name and the final argument of the action log entry. A repeat init
                        // adds nothing on this path.
                        if ((RDSUtil.getInstance().getOSPlatform(resourceID) == 3) && isFirstInit) {
                            RemoteCommandPromptUtil.getInstance().addRCPActionLogViewerEntry(resourceID, userName, null, domainName, "--", 1, customerId, true);
                            METrackParamManager.incrementMETrackParams("RemTerminalInitCount");
                            securityLoggerObject.put("Tool", "Terminal"); // No I18N
                        } else {
                            if (isFirstInit && !isPowerShell) {
                                METrackParamManager.incrementMETrackParams("RemCmdPromptInitCount");
                                securityLoggerObject.put("Tool", "Command_Prompt"); // No I18N
                                RemoteCommandPromptUtil.getInstance().addRCPActionLogViewerEntry(resourceID, userName, null, domainName, "--", 1, customerId, false);
                            }
                            if (isFirstInit && isPowerShell) {
                                METrackParamManager.incrementMETrackParams("RemPSPromptInitCount");
                                securityLoggerObject.put("Tool", "PowerShell"); // No I18N
                                RemoteCommandPromptUtil.getInstance().addRCPActionLogViewerEntry(resourceID, userName, null, domainName, "--", 1, customerId, true);
                            }
                        }
                    } else if (initiatedTool.equalsIgnoreCase("Registry")) {
                        if (isFirstInit) {
                            // Registry first-init counting goes through the registry data handler,
                            // while its event entry below is written on every call.
                            RemoteRegistryDataHandler.getInstance().incrementMETrackValues(9999);
                            securityLoggerObject.put("Tool", "Registry"); // No I18N
                        }
                        RemoteRegistryUtil.getInstance().addRegistryEvents(resourceID, userName, null, domainName, "--", 1, customerId, null);
                    } else if (initiatedTool.equalsIgnoreCase("EventViewer")) {
                        if (isFirstInit) {
                            // Event Viewer uses the Properties overload of incrementMETrackParams,
                            // naming the tracker class and parameter explicitly with isQuickAction
                            // false, unlike the string overload used for the other tools.
                            Properties meTrackProps = new Properties();
                            meTrackProps.put("meTrackClassName", "com.adventnet.sym.server.medc.MEDCTrackerToolsImpl");
                            meTrackProps.put("meTrackParamName", "EventViewerInitCount");
                            meTrackProps.put("isQuickAction", Boolean.FALSE);
                            METrackParamManager.incrementMETrackParams(meTrackProps);
                            securityLoggerObject.put("Tool", "Event_Viewer"); // No I18N
                        }
                        RemoteEventViewerUtil.getInstance().addEventViewerEvents(resourceID, userName, null, domainName, "--", 1, customerId);

                    } else if (initiatedTool.equalsIgnoreCase("FileManager")) {
                        if (isFirstInit) {
                            METrackParamManager.incrementMETrackParams("FileManagerInitCount");
                            securityLoggerObject.put("Tool", "File_Manager"); // No I18N
                        }
                        RemoteFileManagerUtil.getInstance().addFileManagerEvents(resourceID, userName, null, domainName, "--", 1, customerId);
                    }
                    logger.log(Level.INFO, "Agent started successfully. Corresponding resource ID is {0}", resourceID);

                } else if (isGatewayStarted && !isDemoMode) {
                    errorCode = 70001;
                    errorMessage = I18N.getMsg("dc.common.AGENT_NOT_REACHABLE");
                    isError = Boolean.TRUE;
                } else if (!isDemoMode) {
                    taskStatus = 1;
                    errorCode = 1;
                    smProps.put("isSuccess", Boolean.TRUE);
                    logger.log(Level.WARNING, "{0} - WebSocket gateway not started!", sourceMethod);
                    isError = Boolean.FALSE;
                } else {
                    // Demo mode ends as an error with errorCode 1, so the persistence step below
                    // writes nothing for it.
                    taskStatus = 1;
                    errorCode = 1;
                    errorMessage = "dc.common.DEMO_MODE";
                    smProps.put("isSuccess", Boolean.FALSE);
                    logger.log(Level.WARNING, "{0} - Running in Demo mode!", sourceMethod);
                    isError = Boolean.TRUE;
                }
                // toolStatus is "1" for connected and demo outcomes and "-1" for the unreachable
                // outcome.
                smProps.put("toolStatus", String.valueOf(taskStatus));
                logger.log(Level.INFO, "Initiating tool method ends here with "
                        + " properties : {0}", smProps);

                // Written for every outcome that reaches here; the Tool key is absent when no
                // branch set it, for example a repeat RCP init.
                SecurityOneLineLogger.log("Tools_Management", "System_Manager", securityLoggerObject, Level.INFO);

            } catch (SyMException ex) {
                // The exception's own code becomes errorCode, so the persistence step below treats
                // it like any other code: 0, 1, or anything else.
                errorCode = ex.getErrorCode();
                errorMessage = ex.getMessage();
                logger.log(Level.SEVERE, "Error code : {0}, Error message : {1} ", new Object[]{errorCode, errorMessage});
                if (errorMessage != null && !errorMessage.equals("")) {
                    smProps.put("toolStatus", String.valueOf(errorCode));
                    smProps.put("toolRemarks", errorMessage);
                }
                isError = Boolean.TRUE;
                smProps.put("isSuccess", Boolean.FALSE);
                SyMLogger.error(logger, sourceClass, "initiateSystemManager", "initiateSystemManager : Exception occurred - initiateSystemManager() :", ex);
            } catch (Exception ex) {
                // Any other failure inside the inner try, including a JSONException from the
                // disabled-tools lookup, is recorded as 70001.
                errorCode = 70001;
                errorMessage = I18N.getMsg("dc.common.AGENT_NOT_REACHABLE");
                logger.log(Level.SEVERE, sourceMethod + " - Exception while initiating tool", ex);
                smProps.put("isSuccess", Boolean.FALSE);
                isError = Boolean.TRUE;
                SyMLogger.error(logger, sourceClass, "initiateSystemManager", "initiateSystemManager : Exception occurred - initiateSystemManager() :", ex);
            }

            // Code 0 upserts a status row with STATUS 1, bumps the framework init count for list
            // tools, and clears any stored error code. Code 1 persists nothing, so an earlier
            // error record is kept. Any other code writes STATUS 0, ends the gateway session and
            // stores the error code.
            if (errorCode == 0) {
                Properties properties = new Properties();
                properties.put("RESOURCE_ID", resourceID);
                properties.put("INITIATED_BY", userName);
                properties.put("REMARKS", errorMessage);
                properties.put("STATUS", 1);
                properties.put("LAST_ACCESS_TIME", System.currentTimeMillis());
                properties.put("INITIATED_SERVER", initiatedServer);
                //Addable initial count to FW module
                List<String> toolList = Arrays.asList("Process", "Service", "Groups", "Users", "Shares", "Printers", "Software", "DeviceManager", "ComputerRename", "TaskScheduler", "Hardware");
                if (toolList.stream().anyMatch(initiatedTool::equalsIgnoreCase)) {
                    SystemManagerUtil.incrementToolsInitCount(initiatedTool);
                }
                LiveConnectUtil.getInstance().addOrUpdateLiveConnectToolStatus(properties);
                LiveConnectUtil.getInstance().deleteLiveConnectToolErrorCode(resourceID);
            } else if (errorCode == 1) {
                //dont remove record in liveconnectTool error table
            } else {
                Properties properties = new Properties();
                properties.put("RESOURCE_ID", resourceID);
                properties.put("INITIATED_BY", userName);
                properties.put("REMARKS", errorMessage);
                properties.put("STATUS", 0);
                properties.put("LAST_ACCESS_TIME", System.currentTimeMillis());
                properties.put("INITIATED_SERVER", initiatedServer);
                LiveConnectUtil.getInstance().addOrUpdateLiveConnectToolStatus(properties);
                logger.log(Level.INFO, "{0}Agent failed to start. Corresponding resource ID is {1}", new Object[]{sourceMethod, resourceID});
                // sessionId is still "" when the failure happened before it was read from smProps.
                GatewaySessionManager.getInstance().terminateSession(2, sessionId);

                Properties errorProperties = new Properties();
                errorProperties.put("RESOURCE_ID", resourceID);
                errorProperties.put("ERROR_CODE", errorCode);
                LiveConnectUtil.getInstance().addOrUpdateLiveConnectErrorCode(errorProperties);
            }

            // The response follows isError, not errorCode. Every error that reaches here, for
            // example demo mode or a SyMException code, is reported as 70001 with the
            // agent-not-reachable message. The specific code survives only in the persisted error
            // record.
            if (!isError) {
                gatewayHash.put("isNioGatewayEnabled", smProps.get("isNioGatewayEnabled")); //No I18N
                gatewayHash.put("isGatewayStarted", isGatewayStarted); //No I18N

                // The inventory scan time is fetched only when a success response is being built.
                String scanTime = ToolsCommonUtil.getInvLastScanTime(resourceID);

                sessionHash.put("scanTime", scanTime); //No I18N
                sessionHash.put("startTime", smProps.get("startTime")); //No I18N
                sessionHash.put("sessionId", sessionId); //No I18N
                sessionHash.put("nsResponse", nsResponse); //No I18N
                sessionHash.put("isDemoMode", isDemoMode); //No I18N
                sessionHash.put("initiatedTool", initiatedTool); //No I18N
                sessionHash.put("initiatedBy", smProps.get("initiatedBy")); // No I18N
                sessionHash.put("joinedBy", smProps.get("joinedBy")); //No I18N
                sessionHash.put("toolStatus", taskStatus); //No I18N

                userInfoHash.put("clientIp", clientIp); //No I18N
                userInfoHash.put("domainName", domainName); //No I18N
                userInfoHash.put("isUserLoggedIn", isUserLoggedIn); //No I18N
                userInfoHash.put("webClientMemberId", smProps.get("webClientMemberId")); //No I18N
                userInfoHash.put("nativeMemberId", smProps.get("nativeMemberId")); //No I18N
                userInfoHash.put("serverName", serverName); //No I18N
                userInfoHash.put("computerName", smProps.get("computerName")); //No I18N
                userInfoHash.put("customerId", customerId); //No I18N
                userInfoHash.put("resourceID", resourceID);
                resHash.put("isSuccess", Boolean.TRUE); //No I18N
                resHash.put("gatewayDetails", gatewayHash); //No I18N
                resHash.put("sessionDetails", sessionHash); //No I18N
                resHash.put("userDetails", userInfoHash); //No I18N
                resHash.put("ticket", smProps.get("ticket"));
            } else {

                errorCode = 70001;
                errorMessage = I18N.getMsg("dc.common.AGENT_NOT_REACHABLE");
                resHash.put("isSuccess", Boolean.FALSE); //No I18N
                resHash.put("errorCode", errorCode); //No I18N
                resHash.put("errorMsg", errorMessage); //No I18N
            }
            logger.log(Level.INFO, "################### END OF {0} INITIATION "
                    + "##################", initiatedTool);
            return resHash;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "initiateSystemManager", "initiateSystemManager : Exception occurred - initiateSystemManager() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Turns the JSON list into tool names matched case-insensitively by the caller. Only entries
     * whose DISABLED_STATUS prints as "true" count, and only three DISABLED_TOOL values are
     * mapped; others are ignored. For example, FILE_MANAGER gives "fileManager", which blocks
     * "FileManager". A missing DISABLED_TOOL makes getString throw JSONException.
     */
    private List<String> getDisabledToolsList(Long customerID, boolean isAdmin) throws JSONException {
        List<String> disabledTools = new ArrayList<>();
        JSONArray disableJSONArray = ToolsCommonUtil.getInstance().getDisabledToolsList(customerID, Boolean.valueOf(isAdmin));
        for (int itr = 0; itr < disableJSONArray.length(); itr++) {
            org.json.JSONObject jsonObj = (org.json.JSONObject) disableJSONArray.get(itr);
            if (Boolean.parseBoolean(jsonObj.get("DISABLED_STATUS").toString())) {
                String tool = jsonObj.getString("DISABLED_TOOL");
                switch (tool) {

                    case "COMMAND_PROMPT":
                        disabledTools.add("commandPrompt");
                        disabledTools.add("RCP");
                        disabledTools.add("Terminal");
                        break;
                    case "COMPUTER_RENAME":
                        disabledTools.add("computerRename");
                        break;
                    case "FILE_MANAGER":
                        disabledTools.add("fileManager");
                        break;
                }
            }
        }
        return disabledTools;
    }

    /**
     * Returns the first Computer row's OS_NAME, which may be null, or "Windows" when there is no
     * row or the query throws. It uses the read-write persistence, unlike the read-only lookup in
     * initiateSystemManager.
     */
    public String getOSNameForResourceID(Long resourceID) {
        String osName = "Windows";
        try {
            Criteria criteria = new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("Computer", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Computer");
                osName = (String) row.get("OS_NAME");

            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting getOSNameForResourceID details", ex);
        }
        return osName;
    }

    @Override
    public Map showExportDetails(Boolean isAdmin, Long cusID) throws DCAPIException {
        Map showPageMap = new HashMap();
        try {
            Map exportSettingDetails = this.getSystemMgrExportSettings(cusID);
            showPageMap.put("exportSettingDetails", exportSettingDetails);
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            if (!isMSP || isAdmin) {
                showPageMap.put("showQueryReport", Boolean.TRUE);
            }
            showPageMap.put("reportCategory", String.valueOf(4000));
            return showPageMap;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "showExportDetails", "showExportDetails : Exception occurred - showExportDetails() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    @Override
    public boolean saveExportSettings(Map smParamsMap, HttpServletRequest servletRequest) throws DCAPIException {

        try {
            boolean isUpdateSuccess = true;
            Long cusID = (Long) smParamsMap.get("customerId");
            Criteria criteria = new Criteria(Column.getColumn("SystemManagerExportSettings", "CUSTOMER_ID"), cusID, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("SystemManagerExportSettings", criteria);
            String recipientAddress = (String) smParamsMap.get("recipientAddress");
            String historyMaxDays = (String) smParamsMap.get("historyMaxDays");
            String historyMaxSize = (String) smParamsMap.get("historyMaxSize");
            String isMaxDaysEnabled = smParamsMap.get("isMaxDaysEnabled").toString();
            String isMaxSizeEnabled = smParamsMap.get("isMaxSizeEnabled").toString();
            String isMailNotifyEnabled = smParamsMap.get("isMailNotifyEnabled").toString();

            Integer isMaxDaysEnabInt = 0;
            Integer isMaxSizeEnabInt = 0;
            Integer isMailNotifyEnabInt = 0;
            // Only the exact lowercase "true" maps to 1; for example "TRUE" or "1" store 0.
            if (isMaxDaysEnabled != null && isMaxSizeEnabled != null) {
                isMaxDaysEnabInt = isMaxDaysEnabled.equals("true") ? 1 : 0;
                isMaxSizeEnabInt = isMaxSizeEnabled.equals("true") ? 1 : 0;
            }
            // An empty history limit is stored as "1"; for example historyMaxDays "" is saved as
            // "1".
            if (historyMaxSize != null && historyMaxDays != null) {
                historyMaxSize = historyMaxSize.equals("") ? "1" : historyMaxSize;
                historyMaxDays = historyMaxDays.equals("") ? "1" : historyMaxDays;
            }
            if (isMailNotifyEnabled != null) {
                isMailNotifyEnabInt = isMailNotifyEnabled.equals("true") ? 1 : 0;
            }
            // "--" marks no recipient and is stored as an empty string; a null recipientAddress
            // throws here and gives the 500.
            recipientAddress = recipientAddress.contentEquals("--") ? "" : recipientAddress;
            if (!DO.isEmpty()) {
                // Update path: the row is changed in the DataObject and then written back with
                // update.
                Row settingsRow = DO.getRow("SystemManagerExportSettings", criteria);
                settingsRow.set("MAX_SPACE", historyMaxSize);
                settingsRow.set("NUM_OF_DAYS", historyMaxDays);
                settingsRow.set("IS_MAX_DAYS_ENABLED", isMaxDaysEnabInt);
                settingsRow.set("IS_MAX_SPACE_ENABLED", isMaxSizeEnabInt);
                settingsRow.set("IS_NOTIFY_MAIL", isMailNotifyEnabInt);
                settingsRow.set("RECEIVER_MAIL", recipientAddress);
                DO.updateRow(settingsRow);
                SyMUtil.getPersistence().update(DO);

            } else {
                // Insert path: a new row carrying CUSTOMER_ID is added to the empty DataObject and
                // persisted with add.
                Row sysMgrHistDetRow = new Row("SystemManagerExportSettings");
                sysMgrHistDetRow.set("CUSTOMER_ID", cusID);
                sysMgrHistDetRow.set("MAX_SPACE", historyMaxSize);
                sysMgrHistDetRow.set("NUM_OF_DAYS", historyMaxDays);
                sysMgrHistDetRow.set("IS_MAX_DAYS_ENABLED", isMaxDaysEnabInt);
                sysMgrHistDetRow.set("IS_MAX_SPACE_ENABLED", isMaxSizeEnabInt);
                sysMgrHistDetRow.set("IS_MAX_SPACE_ENABLED", isMaxSizeEnabInt);
                sysMgrHistDetRow.set("IS_NOTIFY_MAIL", isMailNotifyEnabInt);
                sysMgrHistDetRow.set("RECEIVER_MAIL", recipientAddress);
                DO.addRow(sysMgrHistDetRow);
                SyMUtil.getPersistence().add(DO);
            }
            return isUpdateSuccess;
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, "saveExportSettings", "saveExportSettings : Exception occurred - saveExportSettings() :", e);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /**
     * Reads the customer's settings row into the string and Boolean shape that saveExportSettings
     * accepts. Failures are only logged, so the map may be empty or partly filled. For example, a
     * null RECEIVER_MAIL throws at the recipient line and leaves only historyMaxSize and
     * historyMaxDays.
     */
    private Map getSystemMgrExportSettings(Long cusID) {
        Map exportSettingsMap = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn("SystemManagerExportSettings", "CUSTOMER_ID"), cusID, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("SystemManagerExportSettings", criteria);
            if (!DO.isEmpty()) {
                Row settingsRow = DO.getRow("SystemManagerExportSettings");
                Integer historyMaxSize = (Integer) settingsRow.get("MAX_SPACE");
                Integer historyMaxDays = (Integer) settingsRow.get("NUM_OF_DAYS");
                String mailAddress = (String) settingsRow.get("RECEIVER_MAIL");
                Integer isMaxDaysEnabInt = (Integer) settingsRow.get("IS_MAX_DAYS_ENABLED");
                Integer isMaxSizeEnabInt = (Integer) settingsRow.get("IS_MAX_SPACE_ENABLED");
                Integer isNotifyMailEnabled = (Integer) settingsRow.get("IS_NOTIFY_MAIL");

                // String.valueOf turns a null column into the text "null" rather than failing.
                exportSettingsMap.put("historyMaxSize", String.valueOf(historyMaxSize));
                exportSettingsMap.put("historyMaxDays", String.valueOf(historyMaxDays));
                exportSettingsMap.put("recipientAddress", mailAddress.contentEquals("--") ? "" : mailAddress);
                // Only the stored value 1 becomes true; a null column fails on unboxing and is
                // caught below.
                exportSettingsMap.put("isMailNotifyEnabled", isNotifyMailEnabled == 1 ? true : false);
                exportSettingsMap.put("isMaxDaysEnabled", isMaxDaysEnabInt == 1 ? true : false);
                exportSettingsMap.put("isMaxSizeEnabled", isMaxSizeEnabInt == 1 ? true : false);
            }
        } catch (Exception ex) {
            logger.info("Exception in addSystemMgrExportSettings" + ex);
        }
        return exportSettingsMap;
    }

}
