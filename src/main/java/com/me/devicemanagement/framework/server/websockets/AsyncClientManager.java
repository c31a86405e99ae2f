package com.me.devicemanagement.framework.server.websockets;

/**
 * Handles one console client's web socket connection: the endpoint makes one for each accepted client and
 * hands it what happens on the socket (ready, text, binary data, close, error).
 */
public abstract class AsyncClientManager {

    private final ClientDetails clientDetails;

    public AsyncClientManager(ClientDetails clientDetails) {
        this.clientDetails = clientDetails;
    }

    public String getClientType() {
        return clientDetails.getClientType();
    }

    public Long getClientId() {
        return clientDetails.getClientId();
    }

    /** The client's socket, an AsyncSocket. */
    public Object getClientSocket() {
        return clientDetails.getClientSocket();
    }

    /** A parameter of the request the client connected with; null when it sent none of that name. */
    public String getRequestParameter(String name) {
        return clientDetails.getRequestParameter(name);
    }

    public abstract void onSocketReady();

    public abstract void onTextMessage(String message);

    public abstract void onBinaryMessage(byte[] data);

    public abstract void onSocketClose(String reason);

    public abstract void onSocketError(Throwable reason);
}
