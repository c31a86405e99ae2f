/*
 * Passes DMS download callbacks to the patch management DBSyncStopListener. Both the pre-download
 * and post-download events go to one delegate built in the constructor, and its returned event is
 * returned as is.
 */
package com.adventnet.sym.server.patch.listener;

import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.dms.DefaultDMSDownloadListener;

public class DBSyncStopListener extends DefaultDMSDownloadListener {
    /**
     * Single delegate used by both callbacks; it is set only in the constructor.
     */
    private com.me.uems.patch_mgmt.listener.DBSyncStopListener dbListener;
    public DBSyncStopListener() {
        dbListener = new com.me.uems.patch_mgmt.listener.DBSyncStopListener();
    }
    @Override
    public DMSDownloadEvent preFileDownload(DMSDownloadEvent dmsDownloadEvent) {
        return dbListener.preFileDownload(dmsDownloadEvent);
    }
    @Override
    public DMSDownloadEvent postDownloadEvent(DMSDownloadEvent dmsDownloadEvent) {
        return dbListener.postDownloadEvent(dmsDownloadEvent);
    }
}
