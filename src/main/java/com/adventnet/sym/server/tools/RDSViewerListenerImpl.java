/*
 * Records remote desktop viewer connect and disconnect events for a managed computer identified by
 * a meeting key. Both public handlers follow the same path. They resolve the meeting key to a
 * resource ID through RDSUtil, load the computer's name and NetBIOS domain, and build a map of
 * viewer details. They write that map to remote-control history, bump RDSUtil's update version,
 * and forward the same data to the implementation that ToolsActionFactory returns. Connecting also
 * updates ongoing-meeting remarks, caches the viewer IP, counts the viewer type and logs an event,
 * while disconnecting notifies RDSTerminationHandler. Exceptions in the main body are caught and
 * only logged.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.tools.factory.ToolsActionFactory;
import com.adventnet.sym.server.toolsgateway.rds.RDSSession;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.webclient.admin.RdsHistoryDetails;
import com.adventnet.sym.winaccess.RDSTerminationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSViewerListenerImpl {

    private static final Logger RDS_LOGGER = Logger.getLogger("RDSLogger");

    /**
     * Handles a viewer opening a session. The map carries resourceID, viewerIP, computerName,
     * domainName, userName, customerID, connectionID, INITIATED_SERVER and reasonMessage, and goes
     * to both the history record and event 403. An exception at any step skips every later step,
     * so a failure before addRCHistoryValues leaves no history row and no event.
     */
    public static void handleViewerConnection(String resID, Long sessionID, String viewerUserName, String viewerIP, String viewerType) {
        String sourceMethod = "RDSViewerListenerImpl::viewerConnected";
        RDS_LOGGER.log(Level.INFO, "{0} ##############  Viewer Opened Successfully Starts ###############", sourceMethod);
        RDS_LOGGER.log(Level.INFO, " -> MeetingKey - {0} -> ViewerID - {1} -> ViewerType - {2}", new Object[]{resID, sessionID, viewerType});
        RDS_LOGGER.log(Level.INFO, " -> ViewerIP - {0} -> ViewerUser - {1}", new Object[]{viewerIP, viewerUserName});
        try {
            // The conversion goes through the string form, so a null sessionID becomes "null" and
            // Long.valueOf throws NumberFormatException, which the catch below logs.
            Long viewerID = Long.valueOf(String.valueOf(sessionID));
            Long resourceID = RDSUtil.getInstance().getResourceIDFromMeetingKey(resID);
            String viewerIP_List = viewerIP;
            String remarks = "dc.tools.rds.VIEWR_CONN_SUCCESS";
            // resPropMap supplies NAME and DOMAIN_NETBIOS_NAME for the history map and the summary
            // update; if it were null, the get calls would throw and the rest of the connect
            // handling would be skipped.
            HashMap resPropMap = SoMUtil.getInstance().getResourceHashMap(resourceID);
            HashMap resMap = new HashMap();
            resMap.put("resourceID", resourceID);
            resMap.put("viewerIP", viewerIP_List);
            resMap.put("computerName", resPropMap.get("NAME"));
            resMap.put("domainName", resPropMap.get("DOMAIN_NETBIOS_NAME"));
            resMap.put("userName", viewerUserName);

            RDSUtil.getInstance().updateOngoingMeetingsRemarks(resourceID, viewerUserName);
            Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
            String connectionIds = RDSUtil.getInstance().getRDSConnectionIdFromCache(resourceID);
            RDSUtil.getInstance().setViewerIPtoCache(resourceID, viewerIP_List);

            resMap.put("customerID", customerId);
            resMap.put("connectionID", connectionIds);
            // initiatedServer defaults to 0. It takes the gateway session's value when the session
            // manager holds an object for this meeting key under type 1. It is forced to 1 when
            // the cached isSSLogin flag equals "true", ignoring case, which overrides the session
            // value. Example: the session reports 0 and isSSLogin is "TRUE", so 1 is stored.
            Integer initiatedServer = 0;
            RDSSession rdsServerStatus = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, resID);
            if (rdsServerStatus != null) {
                initiatedServer = (rdsServerStatus.getInitiatedServer());
            }
            String isSSLogin = (String) ApiFactoryProvider.getCacheAccessAPI().getCache("isSSLogin", 2);
            if (isSSLogin != null && isSSLogin.equalsIgnoreCase("true")) {
                initiatedServer = 1;
            }
            resMap.put("INITIATED_SERVER", initiatedServer);
            String reasonMessage = RDSUtil.getInstance().getReasonMessageFromCache(resourceID);
            resMap.put("reasonMessage", reasonMessage);
            RDSUtil.getInstance().setUpdateVersion();
            updateViewerInitCounts(viewerType);
            RdsHistoryDetails.getInstance().addRCHistoryValues(viewerID, resMap);
            DCEventLogUtil.getInstance().addEventforRDS(403, viewerUserName, resMap, remarks, viewerUserName, false, customerId);
            updateViewerConnectDataToSummaryServer(viewerID, viewerUserName, viewerIP, resourceID, resPropMap.get("NAME"), resPropMap.get("DOMAIN_NETBIOS_NAME"), connectionIds, customerId, initiatedServer);
        } catch (Exception ex) {
            RDS_LOGGER.log(Level.WARNING, "Exception occured while loging event for viewer connect ", ex);
        }
        RDS_LOGGER.log(Level.INFO, "{0} ##################### Viewer Opened Successfully Ends #####################", sourceMethod);
    }

    /**
     * Disconnect without an end time or duration: passing null leaves the endTime and duration
     * keys out of the history map.
     */
    public static void handleViewerDisconnection(String resID, Long sessionID, String viewerUserName, String viewerIP, String viewerType) {
        handleViewerDisconnection(resID, sessionID, viewerUserName, viewerIP, viewerType, null);
    }

    /**
     * Handles a viewer closing. viewerMap is optional: when it is non-null, only its endTime and
     * duration entries are copied into the history update, and it is also forwarded unchanged to
     * the summary server. History is updated before RDSTerminationHandler hears of the disconnect,
     * and an exception from either step skips the version bump and the summary update.
     */
    public static void handleViewerDisconnection(String resID, Long sessionID, String viewerUserName, String viewerIP, String viewerType, HashMap viewerMap) {
        String sourceMethod = "RDSViewerListenerImpl::viewerDisconnected";
        RDS_LOGGER.log(Level.INFO, "{0} ############### Disconnect(Closing) from Viewer Starts ############## ", sourceMethod);
        RDS_LOGGER.log(Level.INFO, " -> SystemID - {0} -> ViewerID - {1} -> ViewerType - {2}", new Object[]{resID, sessionID, viewerType});
        RDS_LOGGER.log(Level.INFO, " -> Viewer IP : {0} -> Viewer User : {1}", new Object[]{viewerIP, viewerUserName});
        try {
            Long viewerID = Long.valueOf(String.valueOf(sessionID));
            Long resourceID = RDSUtil.getInstance().getResourceIDFromMeetingKey(resID);
            HashMap resPropMap = SoMUtil.getInstance().getResourceHashMap(resourceID);
            HashMap resMap = new HashMap();
            resMap.put("resourceID", resourceID);
            resMap.put("computerName", resPropMap.get("NAME"));
            resMap.put("domainName", resPropMap.get("DOMAIN_NETBIOS_NAME"));
            resMap.put("userName", viewerUserName);
            resMap.put("viewerID", viewerID);
            resMap.put("viewerType", viewerType);
            resMap.put("viewerIP", viewerIP);
            if (viewerMap != null) {
                resMap.put("endTime", viewerMap.get("endTime"));
                resMap.put("duration", viewerMap.get("duration"));
            }
            RdsHistoryDetails.getInstance().updateRCHistoryViewer(resMap);
            RDSTerminationHandler.getInstance().handleViewerDisconnectedEvent(resourceID);
            RDSUtil.getInstance().setUpdateVersion();
            updateViewerDisconnectDataToSummaryServer(resourceID, resPropMap.get("NAME"), resPropMap.get("DOMAIN_NETBIOS_NAME"), viewerUserName, viewerID, viewerType, resID, viewerIP, viewerMap);
        } catch (Exception ex) {
            RDS_LOGGER.log(Level.WARNING, "Exception occured while loging event for viewer connect ", ex);
        }
        RDS_LOGGER.log(Level.INFO, "{0} ################# Disconnect(Closing) from Viewer Ends ###############", sourceMethod);
    }

    /**
     * Increments one usage counter per viewer type, and skips this entirely when
     * CustomerInfoUtil.isSAS() is true. ACTIVEX and JAVA must match the whole string, ignoring
     * case, while HTML5 matches anywhere in the string and is case-sensitive, so "HTML5_Viewer"
     * counts but "html5" does not; other types are ignored. A null viewerType throws here, and the
     * caller's catch then skips history and event logging.
     */
    private static void updateViewerInitCounts(String viewerType) {
        if (!CustomerInfoUtil.isSAS()) {
            if (viewerType.equalsIgnoreCase("ACTIVEX")) {
                METrackParamManager.incrementMETrackParams("ActiveX");
            } else if (viewerType.equalsIgnoreCase("JAVA")) {
                METrackParamManager.incrementMETrackParams("JavaViewer");
            } else if (viewerType.contains("HTML5")) {
                METrackParamManager.incrementMETrackParams("HTML5Viewer");
            }
        }
    }

    /**
     * Delegates with the same arguments to the implementation from ToolsActionFactory; its own
     * catch logs a failure under a separate message so it is not reported as an event-logging
     * failure.
     */
    private static void updateViewerConnectDataToSummaryServer(Long viewerID, String viewerUserName, String viewerIP, Long resourceID, Object name, Object domain_netbios_name, String connectionIds, Long customerId, Integer initiatedServer) {
        try {
            ToolsActionFactory.getRDSViewerListenerImpl().updateViewerConnectDataToSummaryServer(viewerID, viewerUserName, viewerIP, resourceID, name, domain_netbios_name, connectionIds, customerId, initiatedServer);
        } catch (Exception e) {
            RDS_LOGGER.log(Level.WARNING, "Exception while updateViewerConnectDataToSummaryServer", e);
        }
    }

    /**
     * Same wrapper for disconnect data; viewerMap may be null and is passed through as is.
     */
    private static void updateViewerDisconnectDataToSummaryServer(Long resourceID, Object name, Object domain_netbiosname, String viewerUserName, Long viewerID, String viewerType, String resID, String viewerIP, HashMap viewerMap) {
        try {
            ToolsActionFactory.getRDSViewerListenerImpl().updateViewerDisconnectDataToSummaryServer(resourceID, name, domain_netbiosname, viewerUserName, viewerID, viewerType, resID, viewerIP, viewerMap);
        } catch (Exception e) {
            RDS_LOGGER.log(Level.WARNING, "Exception while updateViewerDisconnectDataToSummaryServer", e);
        }
    }
}
