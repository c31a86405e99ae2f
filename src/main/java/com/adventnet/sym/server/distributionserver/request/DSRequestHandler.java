package com.adventnet.sym.server.distributionserver.request;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Requests from the server to the distribution servers of branch offices. A distribution server
 * is another machine, reached through the notification server it stays connected to; this is the
 * plain stand-in for a deployment without one: no distribution server is live, and a request to
 * one is not delivered (false), so callers take their fallback.
 */
public class DSRequestHandler {

    private static final Logger LOGGER = Logger.getLogger("WANLogger");

    private static DSRequestHandler handler = null;

    /** How a request's parameters travel. */
    public enum RequestType {
        SEND_REQUEST_JSON,
        SEND_REQUEST_XML
    }

    public static synchronized DSRequestHandler getInstance() {
        if (handler == null) {
            handler = new DSRequestHandler();
        }
        return handler;
    }

    /** Whether the distribution server is connected now: none is without a notification server. */
    public boolean isDisServerLive(Long resourceID) {
        return false;
    }

    /** Sends the request to the distribution server: not delivered, false. */
    public boolean sendRequest(Long resourceID, int requestCommand, RequestType requestType, Object requestData) throws Exception {
        LOGGER.log(Level.INFO, "Request {0} ({1}) for distribution server {2} not sent: no notification server",
                new Object[]{requestCommand, requestType, resourceID});
        return false;
    }
}
