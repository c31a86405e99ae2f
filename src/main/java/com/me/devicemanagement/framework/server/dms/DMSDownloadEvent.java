package com.me.devicemanagement.framework.server.dms;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import java.util.Properties;

/**
 * One download from the content server: what was asked for (the file's path on the content
 * server, the local destination, form data and headers sent) and how it went (the DownloadStatus
 * and the HTTP-like status code, 0 on success).
 */
public class DMSDownloadEvent {

    private String crsFilePath;
    private String destinationLocation;
    private Properties formData;
    private Properties headers;
    private DownloadStatus downloadStatus;

    public DMSDownloadEvent() {
    }

    public DMSDownloadEvent(String crsFilePath, String destinationLocation, DownloadStatus downloadStatus) {
        this.crsFilePath = crsFilePath;
        this.destinationLocation = destinationLocation;
        this.downloadStatus = downloadStatus;
    }

    public String getCrsFilePath() {
        return crsFilePath;
    }

    public void setCrsFilePath(String crsFilePath) {
        this.crsFilePath = crsFilePath;
    }

    public String getDestinationLocation() {
        return destinationLocation;
    }

    public void setDestinationLocation(String destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public Properties getFormData() {
        return formData;
    }

    public void setFormData(Properties formData) {
        this.formData = formData;
    }

    public Properties getHeaders() {
        return headers;
    }

    public void setHeaders(Properties headers) {
        this.headers = headers;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /** The download's status code (DownloadStatus.getStatus(), 0 on success); -1 before it ran. */
    public int getStatusCode() {
        return downloadStatus == null ? -1 : downloadStatus.getStatus();
    }
}
