package com.me.mdm.framework.syncml.core;

/**
 * A SyncML message exchanged with a Windows device: the header and the body.
 */
public class SyncMLMessage {

    private SyncMLHeader syncHeader = new SyncMLHeader();

    private SyncMLBody syncBody = new SyncMLBody();

    public SyncMLHeader getSyncHeader() {
        return syncHeader;
    }

    public void setSyncHeader(SyncMLHeader syncHeader) {
        this.syncHeader = syncHeader;
    }

    public SyncMLBody getSyncBody() {
        return syncBody;
    }

    public void setSyncBody(SyncMLBody syncBody) {
        this.syncBody = syncBody;
    }
}
