package com.adventnet.sym.winaccess;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.tools.RDSUtil;
import com.adventnet.sym.server.tools.ServiceUtil;
import com.adventnet.sym.server.toolsgateway.rds.RDSSession;
import com.adventnet.sym.server.toolsgateway.rds.RDSViewerManager;
import com.adventnet.sym.webclient.tools.RDSConnectionHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;

import java.util.Map;
import java.util.logging.Logger;

/**
 * <p> RDSTerminationHandler is used to disconnect an rds session
 * after last viewer gets disconnected. For rds disconnection,
 * thread will be initiated and it will wait for notification. On
 * receiving the notification the thread checks whether viewers are
 * still alive. If no viewer is alive, the session is disconnected;
 * otherwise the thread waits again for another notification. </p>
 *
 */
public class RDSTerminationHandler implements Runnable {

    private static boolean handleViewerDisconnectedEvent = false;
    private Long lastClosedViewersLoginId = null;
    private static Logger log = Logger.getLogger("RDSLogger");
    //thread that checks whether viewers are still alive
    private static Thread threadCheckIsAlive = null;
    private static RDSTerminationHandler rdsObj = null;
    private String lastClosedViewersMeetingKey = null;

    /**
     * The thread object doubles as the wait/notify monitor. In SAS mode it is created but never
     * started, so notifications reach no waiter.
     */
    private RDSTerminationHandler() {
        //Initiating the RDSIsAliveThread
        threadCheckIsAlive = new Thread(this);
        if (!CustomerInfoUtil.isSAS) {
            threadCheckIsAlive.start();
        }
    }

    /**
     * Lazily creates the single instance whose constructor starts the checker thread.
     */
    public static synchronized RDSTerminationHandler getInstance() {
        if (rdsObj == null) {
            rdsObj = new RDSTerminationHandler();
        }
        return rdsObj;
    }

    /**
     * <p> This method is called whenever there is possibility of no active
     * connections. It notyfyes the IsAliveThread to check whether any
     * possible active connections are present. </p>
     *
     */
    public static void notifyIsAliveThread() {
        log.info("RDSTerminationHandler.notifyIsAliveThread::Called!!");
        try {
            // notify() must hold the monitor or it throws IllegalMonitorStateException. Before
            // getInstance() has run the monitor is null, and that exception is only logged.
            synchronized (threadCheckIsAlive) {
                threadCheckIsAlive.notify();
            }
        } catch (Exception ex) {
            log.warning("Exception occured in RDSTerminationHandler::notifyIsAliveThread : " + ex);
        }
    }

    private void setLastClosedViewersMeetingKey(String meetingKey) {
        lastClosedViewersMeetingKey = meetingKey;
    }

    private void setLastClosedViewersLoginId(Long loginID) {
        lastClosedViewersLoginId = loginID;
    }

    public void handleViewerDisconnectedEvent(Long resID) {
        String sourceMethod = "handleViewerDisconnectedEvent";
        if (resID != null) {
            Long loginID = RDSUtil.getInstance().getLoginIDForResIDFromRCTable(resID);
            String meetingKey = ServiceUtil.getMeetingKeyFromDB(resID);
            // A login id of -1 is treated like a missing one, and no event is recorded.
            if (loginID != null && loginID != -1L && meetingKey != null) {
                log.info(sourceMethod + " - Viewer Closed event received for - " + meetingKey + ". Notyfing check status thread");
                // Only one pending event is kept; a second close before the thread runs overwrites
                // the stored meeting key and login id.
                synchronized (threadCheckIsAlive) {
                    handleViewerDisconnectedEvent = true;
                    setLastClosedViewersMeetingKey(meetingKey);
                    setLastClosedViewersLoginId(loginID);
                }
                notifyIsAliveThread();
            } else {
                log.warning(sourceMethod + " - LogIn id is null for the resID - " + resID + "(Not notifying thread)");
            }
        } else {
            log.warning(sourceMethod + " - Resource ID received is NULL (Not notifying thread)");
        }
    }

    /**
     * <p> Run method waits in a loop for a notification, checking at least
     * every 30 seconds. If a viewer disconnect event was received, the stored
     * session is terminated when no viewer is alive. When no live connections
     * remain, the thread waits until it is notified again. This is repeated
     * indefinitely in a loop.</p>
     */
    @Override
    public void run() {

        String sourceMethod = "RDSTerminationHandler::IsAliveThread.run";
        log.fine(sourceMethod + " is called!!");
        while (true) {
            try {
                boolean bRet = true;
                while (bRet) {
                    log.fine(sourceMethod + " Checking is any viewer is alive..");
                    boolean pendingEvent;
                    String meetingKey;
                    Long loginId;
                    synchronized (threadCheckIsAlive) {
                        //Wait for a notification to check for viewers
                        //But check for the status for every 30 sec in any case
                        threadCheckIsAlive.wait(30000L);//30sec
                        pendingEvent = handleViewerDisconnectedEvent;
                        meetingKey = lastClosedViewersMeetingKey;
                        loginId = lastClosedViewersLoginId;
                        // Taken before processing, so a failed disconnect is not retried for this
                        // event.
                        handleViewerDisconnectedEvent = false;
                    }
                    try {
                        if (pendingEvent) {
                            if (checkAndTerminateRdsSession(meetingKey, loginId)) {
                                log.info(sourceMethod + " - Session terminated successfully for ResID - " + meetingKey);
                                synchronized (threadCheckIsAlive) {
                                    if (!handleViewerDisconnectedEvent) {
                                        setLastClosedViewersMeetingKey(null);
                                    }
                                }
                            }
                        }
                        log.info(sourceMethod + " - Checking status of live connections");
                        // If this throws, bRet keeps its previous value true and polling
                        // continues.
                        bRet = ServiceUtil.getInstance().checkMeetingsStatus();
                    } catch (Exception ex) {
                        // Exceptions are logged and the loop keeps running, so the thread never
                        // ends on an error.
                        log.warning("Exception in PersistenceHandler::IsAliveThread.run : " + ex);
                    }
                }
                log.info(sourceMethod + " All viewers are closed. Moving the thread to WAIT state.");
                synchronized (threadCheckIsAlive) {
                    //Wait for a notification to check for viewers
                    //moving the thread to wait state so it wont take cpu time
                    if (!handleViewerDisconnectedEvent) {
                        threadCheckIsAlive.wait();
                    }
                }
                // Any disconnect event recorded while idle stays pending, and polling restarts
                // with a fresh 30-second wait.

            } catch (InterruptedException ex) {
                log.warning(sourceMethod + " --> InterruptedException occured : " + ex);
            } catch (Exception ex) {
                log.warning(sourceMethod + " --> Exception occured : " + ex);
            }
        }
    }

    /**
     * <p> The disconnectRDS is used to disconnect an active session from rds.
     * The session is only disconnected when its cached meeting status is not
     * already stopping or stopped. </p>
     *
     * @param meetingKey meeting key of the session that needs to be
     * disconnected.
     * @param loginId login id of the user who is currently connected to
     * the resource.
     * @return <b>true</b> if the percieved function has come back sucessfully
     * with result as true. Returns <b>false</b> if anything failed to proceed
     * with the disconnection.
     *
     */
    public boolean disconnectRdsSession(String meetingKey, Long loginId) {
        boolean result = false;
        String sourceMethod = "disconnectRdsSession ";
        log.finest(sourceMethod + "Entered into method");
        // A null meeting key or login id returns false without any lookup.
        if (meetingKey != null && loginId != null) {
            try {
                Long resourceId = RDSUtil.getInstance().getResourceIDFromMeetingKey(meetingKey);
                Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceId);
                Long userId = loginId;
                log.severe(sourceMethod + "Calling disconnectRds with args - " + resourceId + ", " + userId + ", " + customerId);
                Integer currentMeetingStatusObj = ServiceUtil.getInstance().getMeetingStatusForResFromCache(resourceId);
                // No cached status is taken as already disconnected and returns false.
                if (currentMeetingStatusObj != null) {
                    int currentMeetingStatus = currentMeetingStatusObj;
                    if (currentMeetingStatus != 5 && currentMeetingStatus != 6) {
                        log.fine(sourceMethod + "Calling disConnectRds with - " + resourceId + ", " + userId + ", " + customerId);
                        result = RDSConnectionHandler.getInstance().disConnectRDS(resourceId, userId, customerId);
                    } else {
                        log.info(sourceMethod + "Meeting Status is already stopped for Resource Id " + resourceId);
                    }
                } else {
                    log.info(sourceMethod + "No Entry found for resource Id in cache - Already disconnected.");
                }
            } catch (Exception ex) {
                log.warning(sourceMethod + "Exception occurred while disconnecting RDS - " + ex);
            }
        }
        log.finest(sourceMethod + "Returning ... " + result);
        return result;
    }

    /**
     * Synchronized so the checker thread and other callers cannot end the same session
     * concurrently.
     */
    public synchronized boolean checkAndTerminateRdsSession(String meetingKey, Long loginID) {
        String sourceMethod = "checkAndTerminateRdsSession";
        boolean result = false;
        try {
            // A failure in the viewer check leaves the session running and returns false.
            if (meetingKey != null && !DCApiFactoryProvider.getDCRemoteAccessAPI().isViewerAlive(meetingKey)) {

                log.info(sourceMethod + " - Last Viewer disconnected - Ending Remote Session.");
                result = disconnectRdsSession(meetingKey, loginID);
            } else if (meetingKey == null) {
                log.info(sourceMethod + " - meetingKey is null");
            } else {
                log.fine(sourceMethod + " - Viewers still Alive - Continuing connection.");
                result = false;
            }
        } catch (Exception ex) {
            log.warning(sourceMethod + " - Exception while checking other viewers are alive - " + ex);
        }
        return result;
    }

    public boolean isViewerAlive(String meetingKey) throws Exception {
        return isViewerAliveInTomcatGateway(meetingKey);
    }

    /**
     * <p> The function isViewerAlive is used to check if there is any active
     * viewer present for the rds connection. The viewers are looked up in the
     * gateway session of the given meeting key.
     *
     *
     * @return <b>true</b> if atleast one viewer is proven to be alive.
     * <b>false</b> if no viewers are present for the current session.
     * @throws Exception
     *
     */
    public boolean isViewerAliveInTomcatGateway(String meetingKey) throws Exception {
        boolean result = false;
        String sourceMethod = "isViewerAlive";
        try {
            log.fine(sourceMethod + " ############## isViewerAlive check for " + meetingKey + " ##############");
            // When no gateway session exists for the key, getViewerMap() fails with a
            // NullPointerException. That is caught below and reported as no viewer alive.
            RDSSession session = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
            int viewerSize = session.getViewerMap().size();
            if (viewerSize != 0) {
                result = true;
                log.fine(sourceMethod + " -> " + viewerSize + " Viewer(s) still in contact with Gateway for sysId - " + meetingKey);
            } else {
                log.info(sourceMethod + " -> All viewers disconnected from Gateway for " + meetingKey + " returning false");
            }
        } catch (NullPointerException npe) {
            log.info(sourceMethod + " gatewaySession obj is Null - No Connection Alive");
        } catch (Exception ex) {
            log.warning(sourceMethod + " --> Exception occurred for sysId - " + meetingKey + " : " + ex);
            // Other exceptions are rethrown so callers do not mistake a failed check for an empty
            // session.
            throw ex;
        }
        log.fine(sourceMethod + " Leaving the function!!");
        return result;
    }

    public boolean isViewerExistInSession(String meetingKey, String loginUsername) {
        return isViewerExistInRDSSession(meetingKey, loginUsername);
    }

    public boolean isViewerExistInRDSSession(String meetingKey, String loginUsername) {
        String sourceMethod = "isViewerExistInSession";
        boolean result = false;
        try {
            log.fine(sourceMethod + " ############## isViewerExistInSession check for MEETING_KEY : " + meetingKey + " and USERNAME : " + loginUsername + " ##############");
            RDSSession session = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1, meetingKey);
            Map<Long, RDSViewerManager> viewerMap = session.getViewerMap();
            for (Long clientId : viewerMap.keySet()) {
                RDSViewerManager rdsViewer = viewerMap.get(clientId);
                // A null loginUsername with any viewer present throws here. It lands in the
                // NullPointerException catch and returns false.
                if (loginUsername.equals(rdsViewer.getUsername())) {
                    result = true;
                    log.info(sourceMethod + " -> Viewer " + clientId + " alive for MeetingKey & LoginUsername - " + meetingKey + " & " + loginUsername);
                }
            }
            if (!result) {
                log.warning(sourceMethod + " Viewer not present (or) All viewers disconnected from Gateway for meetingKey - " + meetingKey);
            }
        } catch (NullPointerException npe) {
            log.info(sourceMethod + " gatewaySession obj is Null - No Connection Alive");
        } catch (Exception ex) {
            log.warning(sourceMethod + " --> Exception occurred for sysId - " + meetingKey + " : " + ex);
            // Compiles without a throws clause because only unchecked exceptions can reach this
            // catch.
            throw ex;
        }
        log.fine(sourceMethod + " Leaving the function!!");
        return result;
    }
}
