package com.me.devicemanagement.framework.server.websockets;

import java.util.HashMap;
import java.util.Map;

/**
 * One console client's web socket connection as the endpoint accepted it: the kind of client (the path it
 * connected to), its id, its socket (an AsyncSocket), and the parameters of the connecting request.
 */
public class ClientDetails {

    private final String clientType;
    private final Long clientId;
    private final Object clientSocket;
    private final Map<String, String> requestParameters;

    public ClientDetails(String clientType, Long clientId, Object clientSocket, Map<String, String> requestParameters) {
        this.clientType = clientType;
        this.clientId = clientId;
        this.clientSocket = clientSocket;
        this.requestParameters = requestParameters == null ? new HashMap<>() : new HashMap<>(requestParameters);
    }

    public String getClientType() {
        return clientType;
    }

    public Long getClientId() {
        return clientId;
    }

    public Object getClientSocket() {
        return clientSocket;
    }

    public String getRequestParameter(String name) {
        return requestParameters.get(name);
    }
}
