/*
 * Forwards security feed download callbacks to the patch management SecurityFeedsListener. A
 * single delegate built at construction receives both the pre-download and post-download events,
 * and whatever event it returns is returned unchanged.
 */
package com.adventnet.sym.server.patch.listener;

import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.dms.DefaultDMSDownloadListener;

public class SecurityFeedsListener extends DefaultDMSDownloadListener {
    /**
     * Set once in the constructor and used by both callbacks.
     */
    private com.me.uems.patch_mgmt.listener.SecurityFeedsListener securityFeedsListener;
    public SecurityFeedsListener(){
        securityFeedsListener = new com.me.uems.patch_mgmt.listener.SecurityFeedsListener();
    }
    @Override
    public DMSDownloadEvent preFileDownload(DMSDownloadEvent dmsDownloadEvent) {
        return securityFeedsListener.preFileDownload(dmsDownloadEvent);
    }
    @Override
    public DMSDownloadEvent postDownloadEvent(DMSDownloadEvent dmsDownloadEvent) {
        return securityFeedsListener.postDownloadEvent(dmsDownloadEvent);
    }
}
