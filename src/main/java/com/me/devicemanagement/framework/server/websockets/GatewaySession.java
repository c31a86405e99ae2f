package com.me.devicemanagement.framework.server.websockets;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One session of a remote tool (remote control, chat, system manager, file transfer ...) held by the
 * gateway: its id, when it started and the clients (viewers, native agents) joined to it by client id.
 * Each tool's session extends it.
 */
public abstract class GatewaySession {

    protected final String sessionId;
    protected final long startTime;
    protected final Map<Long, Object> clients = new ConcurrentHashMap<>();

    public GatewaySession(String sessionId) {
        this.sessionId = sessionId;
        this.startTime = System.currentTimeMillis();
    }

    public String getSessionId() {
        return sessionId;
    }

    /** When the session was created, in milliseconds. */
    public long getStartTime() {
        return startTime;
    }

    public void addClient(long clientId, Object client) {
        clients.put(clientId, client);
    }

    /** The client joined under the id; null when none is. */
    public Object getClient(long clientId) {
        return clients.get(clientId);
    }

    public Object removeClient(long clientId) {
        return clients.remove(clientId);
    }

    public Map<Long, Object> getClients() {
        return clients;
    }

    /** Called once when the gateway ends the session; drops its clients. */
    public void terminate() {
        clients.clear();
    }
}
