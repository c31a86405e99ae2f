package com.me.dcop.tools.systemmanager.core;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.medc.MEDCTrackerToolsImpl;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.toolsgateway.systemmanager.SMSession;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * System Manager sessions of the on-premise server: opens the gateway session for a computer and
 * asks its agent (over the live connect channel, as the System Manager API collector does) to join
 * it, records the tool's action log entry and counts the initiations of each tool.
 */
public class SystemManagerUtil {

    private static final Logger LOGGER = Logger.getLogger("SystemManagerLogger");

    /** Gateway tool id of System Manager sessions. */
    private static final int SYSTEM_MANAGER_TOOL_ID = 2;

    /** Action log event of system manager tool actions. */
    private static final int SM_ACTION_EVENT = 1306;

    private static final String SM_SUCCESS_MSG = "dc.tools.sm.smconn_succ";

    /**
     * Creates the session for smProps (resourceID, customerId, initiatedBy, joinedName and the port
     * details of ToolsCommonUtil.getPortDetails) and puts back sessionId, startTime, ticket, joinedBy,
     * nativeMemberId, webClientMemberId and nsResponse ("true" when the agent was reached).
     */
    public static void createSystemManagerSession(Properties smProps) throws Exception {
        Long resourceID = Long.valueOf(smProps.getProperty("resourceID"));
        Long customerId = Long.valueOf(smProps.getProperty("customerId"));
        String initiatedBy = smProps.getProperty("initiatedBy");
        String joinedName = smProps.getProperty("joinedName", "");

        String sessionId = KeyGenerator.generateSessionId(SYSTEM_MANAGER_TOOL_ID);
        SMSession wsSession = new SMSession(sessionId);
        wsSession.setInitiatorName(initiatedBy);
        wsSession.setResourceId(resourceID);
        wsSession.setCustomerID(customerId);
        GatewaySessionManager.getInstance().addToSessionMap(SYSTEM_MANAGER_TOOL_ID, wsSession);

        String nativeMemberId = KeyGenerator.generateRandomID();
        String webClientMemberId = KeyGenerator.generateRandomID();
        smProps.put("sessionId", sessionId);
        smProps.put("nativeMemberId", nativeMemberId);
        smProps.put("webClientMemberId", webClientMemberId);
        smProps.put("startTime", String.valueOf(wsSession.getStartTime()));
        smProps.put("joinedBy", joinedName);

        Properties nsProps = new Properties();
        nsProps.put("nativeMemberId", nativeMemberId);
        nsProps.put("sessionId", sessionId);
        nsProps.put("chatJoinedName", joinedName);
        nsProps.put("chatInitiatedBy", initiatedBy);
        nsProps.put("RESOURCE_ID", resourceID.toString());
        nsProps.put("isNioGatewayEnabled", String.valueOf(smProps.get("isNioGatewayEnabled")));
        nsProps.put("useSsl", smProps.getProperty("useSsl", "false"));
        if (smProps.getProperty("gatewayPort") != null) {
            nsProps.put("gatewayPort", smProps.getProperty("gatewayPort"));
        }
        if (smProps.get("natPort") != null) {
            nsProps.put("natPort", smProps.get("natPort"));
        }
        DataObject nsRequestDO = LiveConnectUtil.getInstance().getLiveConnectRequestDoForNS(nsProps);
        boolean nsResponse = LiveConnectUtil.getInstance().initiateLiveConnect(resourceID, nsRequestDO);
        smProps.put("nsResponse", String.valueOf(nsResponse));
        smProps.put("ticket", DCApiFactoryProvider.getDCRemoteAccessAPI().generateTicket("SM_WEBCLIENT", "clientId", webClientMemberId));
        LOGGER.log(Level.INFO, "System Manager session {0} created for resource {1}, agent reached: {2}", new Object[]{sessionId, resourceID, nsResponse});
    }

    /**
     * Adds the action log entry "System Manager (tool) of the computer started by the user" on the
     * first initiation of a session; later initiations of the same session add nothing.
     */
    public static void addEvents(boolean isFirstInit, String initiatedTool, Long resourceID, String userName, String domainName, Long customerId, boolean isPowerShell) {
        if (!isFirstInit) {
            return;
        }
        try {
            String computerName = SoMUtil.getInstance().getComputerName(resourceID);
            if (customerId == null || customerId == 0L) {
                customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
            }
            HashMap resMap = new HashMap();
            resMap.put("resourceID", resourceID);
            resMap.put("computerName", computerName);
            resMap.put("domainName", domainName);
            DCEventLogUtil.getInstance().addEvent(SM_ACTION_EVENT, userName, resMap, SM_SUCCESS_MSG, initiatedTool + "@@@" + computerName + "@@@" + userName, true, customerId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding the System Manager action of resource " + resourceID, ex);
        }
    }

    /**
     * Counts one initiation of a System Manager tool under the tracker parameter that the tools
     * tracker reports for it (task manager and services under the System Manager count).
     */
    public static void incrementToolsInitCount(String initiatedTool) {
        String paramName;
        switch (initiatedTool.toLowerCase()) {
            case "printers":
                paramName = MEDCTrackerToolsImpl.SYSTEM_MANAGER_PRINTER_COUNT;
                break;
            case "software":
                paramName = MEDCTrackerToolsImpl.SYSTEM_MANAGER_SOFTWARE_COUNT;
                break;
            case "hardware":
                paramName = MEDCTrackerToolsImpl.SYSTEM_MANAGER_HARDWARE_COUNT;
                break;
            case "users":
                paramName = MEDCTrackerToolsImpl.SYSTEM_MANAGER_USER_COUNT;
                break;
            case "groups":
                paramName = MEDCTrackerToolsImpl.SYSTEM_MANAGER_GROUPS_COUNT;
                break;
            case "shares":
                paramName = MEDCTrackerToolsImpl.SHARES_SESSION_COUNT;
                break;
            case "devicemanager":
                paramName = MEDCTrackerToolsImpl.DEV_MGR_INIT;
                break;
            case "computerrename":
                paramName = MEDCTrackerToolsImpl.CMP_RENAME_INT;
                break;
            case "taskscheduler":
                paramName = MEDCTrackerToolsImpl.TASK_SCHEDULER_INIT;
                break;
            default:
                paramName = MEDCTrackerToolsImpl.SYSTEM_MANAGER_COUNT;
                break;
        }
        METrackParamManager.incrementMETrackParams(paramName);
    }
}
