package com.me.devicemanagement.framework.server.dms;

/**
 * A listener of a content-server download: before the download it may set what is sent (form data,
 * headers) on the event, after it it acts on the result (the event's status code). Both hooks hand the
 * event on; by default they leave it as it is.
 */
public class DefaultDMSDownloadListener {

    /** Called before the file is downloaded; the event to download with. */
    public DMSDownloadEvent preFileDownload(DMSDownloadEvent dmsDownloadEvent) {
        return dmsDownloadEvent;
    }

    /** Called once the download is over, whatever its status; the event to pass on. */
    public DMSDownloadEvent postDownloadEvent(DMSDownloadEvent dmsDownloadEvent) {
        return dmsDownloadEvent;
    }
}
