package com.me.mdm.framework.syncml.requestcmds;

import com.me.mdm.framework.syncml.core.SyncMLRequestCommand;

/**
 * The SyncML Alert command: its alert code (Data), e.g. 1201 for a session the client starts, 1224
 * for a generic alert whose items carry the alert's type and data.
 */
public class AlertRequestCommand extends SyncMLRequestCommand {

    private String alertData;

    @Override
    public String getCommandName() {
        return "Alert";
    }

    public String getAlertData() {
        return alertData;
    }

    public void setAlertData(String alertData) {
        this.alertData = alertData;
    }
}
