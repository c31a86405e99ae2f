package com.adventnet.sym.server.toolsgateway.rds;

/**
 * Clipboard content a remote computer sent to a viewer of a remote control session: its type
 * ("TEXT" or another format), the bytes and when it was received.
 */
public class RDSClipboardData {

    private String clipboardDataType;
    private byte[] clipboardData;
    private long receivedTime;

    public RDSClipboardData(String clipboardDataType, byte[] clipboardData) {
        this.clipboardDataType = clipboardDataType;
        this.clipboardData = clipboardData;
        this.receivedTime = System.currentTimeMillis();
    }

    public String getClipboardDataType() {
        return clipboardDataType;
    }

    public byte[] getClipboardData() {
        return clipboardData;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }
}
