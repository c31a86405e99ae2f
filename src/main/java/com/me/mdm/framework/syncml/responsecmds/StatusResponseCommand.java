package com.me.mdm.framework.syncml.responsecmds;

import com.me.mdm.framework.syncml.core.SyncMLResponseCommand;

/**
 * The SyncML Status command: the status code (Data) for one command of an earlier message.
 */
public class StatusResponseCommand extends SyncMLResponseCommand {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
