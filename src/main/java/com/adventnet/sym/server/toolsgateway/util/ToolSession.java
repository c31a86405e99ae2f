package com.adventnet.sym.server.toolsgateway.util;

import com.adventnet.sym.server.toolsgateway.call.RTCTurnServerManager;
import com.me.devicemanagement.framework.server.websockets.GatewaySession;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A remote tool session held by the tools gateway: who started it and from which server, the
 * client ids handed out to the web client and to the agent before they join, the last connection
 * status the agent reported, and the TURN relay port status for WebRTC tools.
 */
public abstract class ToolSession extends GatewaySession {

    private static final Logger LOGGER = Logger.getLogger("ToolsGatewayLogger");

    private Integer initiatedServer = 0;
    private String initiatorName;
    private JSONObject sessionConnectionStatus;
    private final Set<Long> generatedWebClientIds = ConcurrentHashMap.newKeySet();
    private final Set<Long> generatedNativeClientIds = ConcurrentHashMap.newKeySet();
    private int turnPort = -1;
    private int turnPortStatus = 0;

    public ToolSession(String sessionId) {
        super(sessionId);
    }

    public Integer getInitiatedServer() {
        return initiatedServer;
    }

    public void setInitiatedServer(Integer initiatedServer) {
        this.initiatedServer = initiatedServer;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public void setInitiatorName(String initiatorName) {
        this.initiatorName = initiatorName;
    }

    /** The last connection status of the session, as the agent reported it. */
    public JSONObject getSessionConnectionStatus() {
        return sessionConnectionStatus;
    }

    public void setSessionConnectionStatus(JSONObject sessionConnectionStatus) {
        this.sessionConnectionStatus = sessionConnectionStatus;
        LOGGER.log(Level.FINE, "Session {0} connection status : {1}", new Object[]{sessionId, sessionConnectionStatus});
    }

    /** A web client id handed out for this session; only such ids may join it as web clients. */
    public void addGeneratedWebClientId(long clientId) {
        generatedWebClientIds.add(clientId);
    }

    /** An agent (native client) id handed out for this session. */
    public void addGeneratedNativeClientId(long clientId) {
        generatedNativeClientIds.add(clientId);
    }

    public boolean isGeneratedWebClientId(long clientId) {
        return generatedWebClientIds.contains(clientId);
    }

    public boolean isGeneratedNativeClientId(long clientId) {
        return generatedNativeClientIds.contains(clientId);
    }

    public int getTurnPortStatus() {
        return turnPortStatus;
    }

    public void setTurnPortStatus(int turnPortStatus) {
        this.turnPortStatus = turnPortStatus;
    }

    public int getTurnPort() {
        return turnPort;
    }

    /**
     * Takes the TURN relay port the session's clients are sent to, and the relay's port status as
     * last determined (RTCTurnServerManager); the agent reports the port's reachability itself.
     */
    public void checkTurnServerStatus(int port) {
        this.turnPort = port;
        this.turnPortStatus = RTCTurnServerManager.getInstance().getTurnPortStatus();
        LOGGER.log(Level.INFO, "Session {0} : TURN port {1}, status {2}", new Object[]{sessionId, port, turnPortStatus});
    }
}
