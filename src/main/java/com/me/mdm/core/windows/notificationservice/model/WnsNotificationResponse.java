/*
 * Holds the outcome of one raw push: the HTTP status code, the channel URI and the
 * notification-service reply headers, with each header field left null when its header was absent.
 * toString prints the channel URI only up to its first question mark, so the query part is left
 * out, and it throws NullPointerException if channelUri was never set.
 */
package com.me.mdm.core.windows.notificationservice.model;

public class WnsNotificationResponse {

    private String channelUri;
    /**
     * The HTTP status of the push reply; it stays 0 until setCode runs.
     */
    private int code;
    private String debugTrace;
    private String connectionStatus;
    private String errorDescription;
    private String msgID;
    private String status;
    private String msCV;

    public String getChannelUri() {
        return channelUri;
    }

    public void setChannelUri(String channelUri) {
        this.channelUri = channelUri;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDebugTrace() {
        return debugTrace;
    }

    public void setDebugTrace(String debugTrace) {
        this.debugTrace = debugTrace;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsCV() {
        return msCV;
    }

    public void setMsCV(String msCV) {
        this.msCV = msCV;
    }

    @Override
    public String toString() {
        return "WnsNotificationResponse{" +
                "channelUri='" + channelUri.split("\\?")[0] + '\'' +
                ", code=" + code +
                ", debugTrace='" + debugTrace + '\'' +
                ", connectionStatus='" + connectionStatus + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                ", msgID='" + msgID + '\'' +
                ", status='" + status + '\'' +
                ", msCV='" + msCV + '\'' +
                '}';
    }
}
