package com.adventnet.sym.server.agent.request;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Requests from the server to its agents. The agents are other machines: an immediate request
 * goes to them through the notification server they stay connected to, and a queued request is
 * picked up when an agent next contacts the server. This is the plain stand-in for a deployment
 * without a notification server: immediate requests are not delivered (callers fall back to the
 * agents' own polling), queued requests are kept by key until they are removed.
 */
public class AgentRequestHandler {

    private static final Logger LOGGER = Logger.getLogger("NSClientLogger");
    private static AgentRequestHandler handler = null;

    private final Map<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private final AtomicLong requestIDs = new AtomicLong();

    /** A queued request: its type, its parameters, the resources it is for. */
    static final class PendingRequest {
        final long requestID;
        final int requestType;
        final DataObject requestDO;
        final List resourceIDs;
        final Long masterMetaDataVersion;
        final Integer platformID;

        PendingRequest(long requestID, int requestType, DataObject requestDO, List resourceIDs, Long masterMetaDataVersion, Integer platformID) {
            this.requestID = requestID;
            this.requestType = requestType;
            this.requestDO = requestDO;
            this.resourceIDs = resourceIDs;
            this.masterMetaDataVersion = masterMetaDataVersion;
            this.platformID = platformID;
        }
    }

    public static synchronized AgentRequestHandler getInstance() {
        if (handler == null) {
            handler = new AgentRequestHandler();
        }
        return handler;
    }

    /** No notification server runs with this server, so agents are not reachable instantly. */
    public boolean isNIOEnabled() {
        return false;
    }

    /** Agents of this server get requests as XML. */
    public boolean useJsonIsEnabled(long resourceID) {
        return false;
    }

    /** An immediate request needs the notification server: not delivered, false. */
    public boolean sendRequest(Long resourceID, int requestCommand, Properties commandProp) throws Exception {
        return sendRequest(resourceID, requestCommand, commandProp, Boolean.FALSE);
    }

    public boolean sendRequest(Long resourceID, int requestCommand, Properties commandProp, Boolean agentVersionReq) throws Exception {
        LOGGER.log(Level.INFO, "Request {0} for resource {1} not sent: no notification server", new Object[]{requestCommand, resourceID});
        return false;
    }

    /**
     * Queues the request for the resources under the key (a request under the same key is
     * replaced) and answers its id.
     */
    public long createAndAddAgentRequest(int requestType, DataObject requestDO, List resourceIDs, String requestKey,
                                         Long masterMetaDataVersion, Integer platformID) {
        long requestID = requestIDs.incrementAndGet();
        pendingRequests.put(requestKey, new PendingRequest(requestID, requestType, requestDO,
                resourceIDs == null ? new ArrayList() : new ArrayList(resourceIDs), masterMetaDataVersion, platformID));
        LOGGER.log(Level.INFO, "Request {0} of type {1} queued under {2} for {3}", new Object[]{requestID, requestType, requestKey, resourceIDs});
        return requestID;
    }

    public void removeRequest(String requestKey) {
        if (pendingRequests.remove(requestKey) != null) {
            LOGGER.log(Level.INFO, "Request under {0} removed", requestKey);
        }
    }
}
