package com.adventnet.sym.server.tools.rcp;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.tools.ToolsCommonUtil;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.server.toolsgateway.rcp.RCPSession;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.server.websockets.KeyGenerator;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Remote command prompt sessions (command prompt, PowerShell or terminal) of a computer through the
 * tools gateway (tool 4): a session is opened for the web console and the computer's agent is asked
 * over the live connect channel to join it, as System Manager sessions are opened; and the action
 * log entry of a session started (a system manager tool action, event 1306).
 */
public class RemoteCommandPromptUtil {

    private static final Logger LOGGER = Logger.getLogger("SystemManagerLogger");

    /** Gateway tool id of remote command prompt sessions. */
    private static final int RCP_TOOL_ID = 4;

    private static final int RCP_ACTION_EVENT = 1306;

    /** statusCode of addRCPActionLogViewerEntry for a session started. */
    private static final int RCP_SUCCESS = 1;

    private static RemoteCommandPromptUtil instance = null;

    public static synchronized RemoteCommandPromptUtil getInstance() {
        if (instance == null) {
            instance = new RemoteCommandPromptUtil();
        }
        return instance;
    }

    /**
     * Opens the session for the computer and the user; gives sessionId, webClientMemberId, the
     * gateway port details of ToolsCommonUtil.getPortDetails (webClientPort, gatewayPortStatus ...),
     * the customer's user prompt settings for the tool (userPromptSetting, "0" when none, and
     * userPromptTimeout, "30" when none), the web console's ticket, and nsResponse ("true" when the
     * agent was reached).
     */
    public Properties initiateRCPThroughAPI(Long resourceId, String loggedOnUser, Long customerId, String domainName, boolean isHttps) throws Exception {
        Properties rcpProps = new Properties();
        ToolsCommonUtil.getInstance().getPortDetails(isHttps, rcpProps);

        String sessionId = KeyGenerator.generateSessionId(RCP_TOOL_ID);
        RCPSession session = new RCPSession(sessionId);
        session.setInitiatorName(loggedOnUser);
        GatewaySessionManager.getInstance().addToSessionMap(RCP_TOOL_ID, session);
        String nativeMemberId = KeyGenerator.generateRandomID();
        String webClientMemberId = KeyGenerator.generateRandomID();
        rcpProps.setProperty("sessionId", sessionId);
        rcpProps.setProperty("nativeMemberId", nativeMemberId);
        rcpProps.setProperty("webClientMemberId", webClientMemberId);

        HashMap userPrompt = ToolsCommonUtil.getInstance().getUserConfirmationPromptHash(customerId, RCP_TOOL_ID);
        boolean hasPrompt = userPrompt != null && !userPrompt.isEmpty();
        rcpProps.setProperty("userPromptSetting", hasPrompt ? String.valueOf(userPrompt.get("PROMPT_SETTINGS")) : "0");
        rcpProps.setProperty("userPromptTimeout", hasPrompt ? String.valueOf(userPrompt.get("TIMEOUT")) : "30");

        Properties nsProps = new Properties();
        nsProps.put("nativeMemberId", nativeMemberId);
        nsProps.put("sessionId", sessionId);
        nsProps.put("chatJoinedName", "");
        nsProps.put("chatInitiatedBy", loggedOnUser);
        nsProps.put("RESOURCE_ID", resourceId.toString());
        nsProps.put("useSsl", rcpProps.getProperty("useSsl", "false"));
        if (rcpProps.getProperty("gatewayPort") != null) {
            nsProps.put("gatewayPort", rcpProps.getProperty("gatewayPort"));
        }
        if (rcpProps.get("natPort") != null) {
            nsProps.put("natPort", rcpProps.get("natPort"));
        }
        DataObject nsRequestDO = LiveConnectUtil.getInstance().getLiveConnectRequestDoForNS(nsProps);
        boolean nsResponse = LiveConnectUtil.getInstance().initiateLiveConnect(resourceId, nsRequestDO);
        rcpProps.setProperty("nsResponse", String.valueOf(nsResponse));
        rcpProps.setProperty("ticket", DCApiFactoryProvider.getDCRemoteAccessAPI().generateTicket("RCP_WEBCLIENT", "clientId", webClientMemberId));
        LOGGER.log(Level.INFO, "Remote command prompt session {0} created for resource {1} of domain {2}, agent reached: {3}", new Object[]{sessionId, resourceId, domainName, nsResponse});
        return rcpProps;
    }

    /**
     * Logs the start of a session (statusCode 1) by the user on the computer: the command prompt's
     * remark, or that of PowerShell or the terminal when isPowerShell. The computer's name is looked
     * up when not given; other status codes log nothing.
     */
    public void addRCPActionLogViewerEntry(Long resourceID, String userName, String computerName, String domainName, String remarksArg, int statusCode, Long customerId, boolean isPowerShell) {
        if (statusCode != RCP_SUCCESS) {
            return;
        }
        try {
            if (computerName == null) {
                computerName = SoMUtil.getInstance().getComputerName(resourceID);
            }
            if (customerId == null || customerId == 0L) {
                customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
            }
            HashMap resMap = new HashMap();
            resMap.put("resourceID", resourceID);
            resMap.put("computerName", computerName);
            resMap.put("domainName", domainName);
            String remarks = isPowerShell ? "dc.tools.rcp.psconn_succ" : "dc.tools.rcp.rcpconn_succ";
            DCEventLogUtil.getInstance().addEvent(RCP_ACTION_EVENT, userName, resMap, remarks, computerName + "@@@" + userName, true, customerId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while adding the remote command prompt action of resource " + resourceID, ex);
        }
    }
}
