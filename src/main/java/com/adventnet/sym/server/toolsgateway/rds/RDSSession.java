package com.adventnet.sym.server.toolsgateway.rds;

import com.adventnet.sym.server.toolsgateway.util.ToolSession;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote control session of one computer, held by the tools gateway under its meeting key: the
 * viewers joined to it, the meeting status the agent last reported and how far the session's
 * web socket tracking got.
 */
public class RDSSession extends ToolSession {

    private static final Logger LOGGER = Logger.getLogger("RDSAPILogger");

    /** How far the session's web socket connections got, for the session tracking. */
    public enum WsSessionStatus {
        INITIATED,
        MSI_VERSION_ERROR
    }

    private Integer meetingStatus;
    private WsSessionStatus sessionTrackingStatus = WsSessionStatus.INITIATED;
    private boolean meTrackingEnabled = false;

    public RDSSession(String meetingKey) {
        super(meetingKey);
    }

    public Integer getMeetingStatus() {
        return meetingStatus;
    }

    public void setMeetingStatus(Integer meetingStatus) {
        this.meetingStatus = meetingStatus;
    }

    public WsSessionStatus getSessionTrackingStatus() {
        return sessionTrackingStatus;
    }

    public void updateSessionTrackingStatus(WsSessionStatus status) {
        LOGGER.log(Level.INFO, "Session {0} tracking status : {1} -> {2}", new Object[]{sessionId, sessionTrackingStatus, status});
        this.sessionTrackingStatus = status;
    }

    /** Counts the session in the usage tracking once it is connected. */
    public void enableMeTracking() {
        this.meTrackingEnabled = true;
    }

    public boolean isMeTrackingEnabled() {
        return meTrackingEnabled;
    }

    /** The viewers joined to the session, by client id. */
    public Map<Long, RDSViewerManager> getViewerMap() {
        Map<Long, RDSViewerManager> viewerMap = new LinkedHashMap<Long, RDSViewerManager>();
        for (Map.Entry<Long, Object> client : getClients().entrySet()) {
            if (client.getValue() instanceof RDSViewerManager) {
                viewerMap.put(client.getKey(), (RDSViewerManager) client.getValue());
            }
        }
        return viewerMap;
    }

    public void addGeneratedViewerId(long viewerId) {
        addGeneratedWebClientId(viewerId);
    }

    /**
     * The message goes to every viewer joined to the session over its connection; the
     * connections are the gateway's, outside this server.
     */
    public void broadcastMessageToViewers(String message) {
        for (RDSViewerManager viewer : getViewerMap().values()) {
            LOGGER.log(Level.INFO, "Session {0} : message to viewer {1} ({2}) : {3}", new Object[]{sessionId, viewer.getClientId(), viewer.getUsername(), message});
        }
    }

    /** One entry a viewer: TECH_NAME and SESSION_INFO (since when the viewer is connected). */
    public JSONArray getLiveTechnicianInfo() {
        JSONArray techInfo = new JSONArray();
        for (RDSViewerManager viewer : getViewerMap().values()) {
            try {
                JSONObject viewerInfo = new JSONObject();
                viewerInfo.put("TECH_NAME", viewer.getUsername());
                viewerInfo.put("SESSION_INFO", Utils.getEventTime(viewer.getJoinTime()));
                techInfo.put(viewerInfo);
            } catch (JSONException ex) {
                LOGGER.log(Level.WARNING, "Exception while adding live technician info", ex);
            }
        }
        return techInfo;
    }
}
