package com.adventnet.sym.server.nsclient;

import java.util.HashMap;
import java.util.Map;

/**
 * The notification server's answer to a request sent to clients: a status for each client, 0 when
 * the request reached it.
 */
public class NSResponse {

    public static final int SUCCESS = 0;

    public static final int CLIENT_NOT_CONNECTED = 1;

    private final Map<Long, Integer> responseStatus = new HashMap<>();

    public void setResponseStatus(Long clientID, int status) {
        this.responseStatus.put(clientID, status);
    }

    /**
     * The status of the request for the client; CLIENT_NOT_CONNECTED for a client the request did
     * not go to.
     */
    public int getResponseStatus(Long clientID) {
        Integer status = this.responseStatus.get(clientID);
        return status == null ? CLIENT_NOT_CONNECTED : status;
    }
}
