/*
 * Holds the settings for downloading missing patches, for failure notification and for a list of
 * download windows, as a bean that Jackson can read and write. Four setters ignore null, so
 * notifyDownloadFailure, timeToNotifyDownloadFailure, notifyTaskId and downloadWindows keep their
 * defaults of false, 0, 0 and an empty list. The other setters store null as given. notifyTaskId
 * is left out of both JSON and toString.
 */
package com.me.dc.patch.api.v1.model.settings.cleanupSettings;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class DownloadSettings {
    public DownloadSettings() {}

    /**
     * These two flags have no default and stay null until set, so unboxing them to boolean throws
     * a NullPointerException until they are set.
     */
    private Boolean downloadApprovedMissingPatches;
    private Boolean downloadAllMissingPatches;
    private Boolean notifyDownloadFailure= false;
    private Integer timeToNotifyDownloadFailure = 0;
    private String email;
    private Long notifyTaskId = 0l;
    private List<DownloadWindow> downloadWindows = new ArrayList<>();


    public Boolean getDownloadApprovedMissingPatches() {
        return this.downloadApprovedMissingPatches;
    }

    public void setDownloadApprovedMissingPatches(
            Boolean downloadApprovedMissingPatches) {
        this.downloadApprovedMissingPatches = downloadApprovedMissingPatches;
    }

    public Boolean getDownloadAllMissingPatches() {
        return downloadAllMissingPatches;
    }

    public void setDownloadAllMissingPatches(Boolean downloadAllMissingPatches) {
        this.downloadAllMissingPatches = downloadAllMissingPatches;
    }

    public Boolean getNotifyDownloadFailure() {
        return notifyDownloadFailure;
    }

    public void setNotifyDownloadFailure(Boolean notifyDownloadFailure) {
        if (notifyDownloadFailure != null) {
            this.notifyDownloadFailure = notifyDownloadFailure;
        }
    }

    public Integer getTimeToNotifyDownloadFailure() {
        return timeToNotifyDownloadFailure;
    }

    public void setTimeToNotifyDownloadFailure(Integer timeToNotifyDownloadFailure) {
        if (timeToNotifyDownloadFailure != null) {
            this.timeToNotifyDownloadFailure = timeToNotifyDownloadFailure;
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @JsonIgnore
    public Long getNotifyTaskId()
    {
        return notifyTaskId;
    }

    @JsonIgnore
    public void setNotifyTaskId(Long notifyTaskId)
    {
        if(notifyTaskId!= null)
            this.notifyTaskId = notifyTaskId;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it change these settings.
     */
    public List<DownloadWindow> getDownloadWindows()
    {
        return downloadWindows;
    }

    public void setDownloadWindows(List<DownloadWindow> downloadWindows)
    {
        // Keeping the field non-null lets toString call downloadWindows.toString() without a null
        // check; a given list is stored by reference, not copied.
        if(downloadWindows != null)
            this.downloadWindows = downloadWindows;
    }

    @Override
    public String toString() {
        return "DownloadSettings{" +
                "downloadApprovedMissingPatches=" + downloadApprovedMissingPatches +
                ", downloadAllMissingPatches=" + downloadAllMissingPatches +
                ", notifyDownloadFailure=" + notifyDownloadFailure +
                ", timeToNotifyDownloadFailure=" + timeToNotifyDownloadFailure +
                ", email='" + email + '\'' +
                ", downloadWindows=" + downloadWindows.toString() +
                '}';
    }
}
