package com.adventnet.sym.server.toolsgateway.rds;

/**
 * A viewer (technician) joined to a remote control session: who and from where, since when, and
 * the last clipboard content the remote computer sent to it.
 */
public class RDSViewerManager {

    private final long clientId;
    private final String username;
    private final String ipAddress;
    private final long joinTime;
    private volatile RDSClipboardData clipboardData;

    public RDSViewerManager(long clientId, String username, String ipAddress) {
        this.clientId = clientId;
        this.username = username;
        this.ipAddress = ipAddress;
        this.joinTime = System.currentTimeMillis();
    }

    public long getClientId() {
        return clientId;
    }

    public String getUsername() {
        return username;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public RDSClipboardData getClipboardData() {
        return clipboardData;
    }

    public void setClipboardData(RDSClipboardData clipboardData) {
        this.clipboardData = clipboardData;
    }
}
