/*
 * Hands the CRS metadata download callbacks to the patch management listener of the same name. The
 * constructor creates one delegate, and both callbacks pass the event to it and return its result
 * unchanged.
 */
package com.adventnet.sym.server.patch.listener;

import com.me.devicemanagement.framework.server.dms.DMSDownloadEvent;
import com.me.devicemanagement.framework.server.dms.DefaultDMSDownloadListener;

public class CRSMetaDataListener extends DefaultDMSDownloadListener {
    /**
     * Created once in the constructor and shared by both callbacks.
     */
    private com.me.uems.patch_mgmt.listener.CRSMetaDataListener crsMetaDataListener;
    public CRSMetaDataListener()
    {
        crsMetaDataListener = new com.me.uems.patch_mgmt.listener.CRSMetaDataListener();
    }
    @Override
    public DMSDownloadEvent preFileDownload(DMSDownloadEvent dmsDownloadEvent) {
        return crsMetaDataListener.preFileDownload(dmsDownloadEvent);
    }
    @Override
    public DMSDownloadEvent postDownloadEvent(DMSDownloadEvent dmsDownloadEvent) {
        return crsMetaDataListener.postDownloadEvent(dmsDownloadEvent);
    }
}
