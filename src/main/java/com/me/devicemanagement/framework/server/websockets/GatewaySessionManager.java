package com.me.devicemanagement.framework.server.websockets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The gateway's live sessions, by tool id (1 remote control, 2 system manager, 3 chat, ...) and session id.
 */
public class GatewaySessionManager {

    private static final Logger LOGGER = Logger.getLogger(GatewaySessionManager.class.getName());
    private static final GatewaySessionManager INSTANCE = new GatewaySessionManager();

    private final Map<Integer, Map<String, GatewaySession>> sessions = new ConcurrentHashMap<>();

    private GatewaySessionManager() {
    }

    public static GatewaySessionManager getInstance() {
        return INSTANCE;
    }

    /** Holds the session under its tool, replacing one of the same id. */
    public void addToSessionMap(int toolId, GatewaySession session) {
        sessions.computeIfAbsent(toolId, id -> new ConcurrentHashMap<>()).put(session.getSessionId(), session);
        LOGGER.log(Level.FINE, "Gateway session {0} of tool {1} added", new Object[]{session.getSessionId(), toolId});
    }

    /** The tool's session of that id; null when there is none. */
    public GatewaySession getSessionObject(int toolId, String sessionId) {
        Map<String, GatewaySession> toolSessions = sessions.get(toolId);
        return toolSessions == null || sessionId == null ? null : toolSessions.get(sessionId);
    }

    public boolean isSessionExists(int toolId, String sessionId) {
        return getSessionObject(toolId, sessionId) != null;
    }

    /** Ends and drops the tool's session of that id; nothing when there is none. */
    public void terminateSession(int toolId, String sessionId) {
        Map<String, GatewaySession> toolSessions = sessions.get(toolId);
        GatewaySession session = toolSessions == null || sessionId == null ? null : toolSessions.remove(sessionId);
        if (session != null) {
            session.terminate();
            LOGGER.log(Level.INFO, "Gateway session {0} of tool {1} terminated", new Object[]{sessionId, toolId});
        }
    }
}
