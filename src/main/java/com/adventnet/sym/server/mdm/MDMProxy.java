package com.adventnet.sym.server.mdm;

/**
 * The proxy that the server's outgoing requests (SCEP enrollment, Google APIs, MTD vendors) go
 * through: its host and port, and the user name and password it asks for (null when it asks none).
 */
public class MDMProxy {

    private final String proxyServerHost;
    private final int proxyServerPort;
    private final String proxyUsername;
    private final String proxyPassword;

    public MDMProxy(String proxyServerHost, int proxyServerPort, String proxyUsername, String proxyPassword) {
        this.proxyServerHost = proxyServerHost;
        this.proxyServerPort = proxyServerPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    public String getProxyServerHost() {
        return proxyServerHost;
    }

    public int getProxyServerPort() {
        return proxyServerPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }
}
