package com.me.devicemanagement.framework.server.websockets;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The gateway's TCP endpoint that remote agents connect to for tool sessions, on an SSL or a plain port.
 * The agent side is not part of this server: the endpoint records the port it is started on and reports
 * whether it runs, so the tools' code can run.
 */
public class TCPServerEndpoint {

    private static final Logger LOGGER = Logger.getLogger(TCPServerEndpoint.class.getName());
    private static final TCPServerEndpoint INSTANCE = new TCPServerEndpoint();

    private int sslPort = -1;
    private int nonSslPort = -1;
    private volatile boolean started = false;
    private volatile boolean ssl = false;

    public static TCPServerEndpoint getInstance() {
        return INSTANCE;
    }

    public void setSSLPort(int port) {
        this.sslPort = port;
    }

    public void setNonSslPort(int port) {
        this.nonSslPort = port;
    }

    public synchronized void start(boolean isSSL) {
        this.ssl = isSSL;
        this.started = true;
        LOGGER.log(Level.INFO, "Gateway TCP endpoint started on {0} port {1}", new Object[]{isSSL ? "SSL" : "non SSL", isSSL ? sslPort : nonSslPort});
    }

    public synchronized void stop() {
        this.started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int getPort() {
        return ssl ? sslPort : nonSslPort;
    }
}
