package com.me.devicemanagement.framework.server.downloadmgr;

/**
 * The outcome of one download of DownloadManager: the status code (0 downloaded, 10010 not modified since the
 * If-Modified-Since time, 10009 checksum mismatch, 10008 not downloaded, else the server's HTTP error code),
 * the error text, the server's Last-Modified time, the answer of a URL read into memory and the outcome of the
 * certificate check (525 when the handshake failed).
 */
public class DownloadStatus {

    private int status = 10008;
    private String errorMessage;
    private String errMsgKey;
    private Object errMsgArgs;
    private String lastModifiedTime;
    private String urlDataBuffer;
    private int sslValidationStatus;
    private String sslValidationException;

    public DownloadStatus() {
    }

    public DownloadStatus(int status, String errorMessage) {
        this.status = status;
        this.errorMessage = errorMessage;
    }

    public DownloadStatus(int status, String errorMessage, String errMsgKey, Object errMsgArgs) {
        this(status, errorMessage);
        this.errMsgKey = errMsgKey;
        this.errMsgArgs = errMsgArgs;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessageKey() {
        return errMsgKey;
    }

    public void setErrMsgKey(String errMsgKey) {
        this.errMsgKey = errMsgKey;
    }

    public Object getErrorMessageArgs() {
        return errMsgArgs;
    }

    public void setErrMsgArgs(Object errMsgArgs) {
        this.errMsgArgs = errMsgArgs;
    }

    public String getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(String lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getUrlDataBuffer() {
        return urlDataBuffer;
    }

    void setUrlDataBuffer(String urlDataBuffer) {
        this.urlDataBuffer = urlDataBuffer;
    }

    public int getSslValidationStatus() {
        return sslValidationStatus;
    }

    void setSslValidationStatus(int sslValidationStatus) {
        this.sslValidationStatus = sslValidationStatus;
    }

    public String getSslValidationException() {
        return sslValidationException;
    }

    void setSslValidationException(String sslValidationException) {
        this.sslValidationException = sslValidationException;
    }
}
