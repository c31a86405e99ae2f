package com.me.mdm.core.windows.commands;

import com.me.mdm.framework.syncml.core.SyncMLUtil;
import com.me.mdm.framework.syncml.requestcmds.GetRequestCommand;
import com.me.mdm.framework.syncml.requestcmds.ReplaceRequestCommand;

/**
 * The RemoteFind CSP: the settings of a location fix, and the location nodes that
 * WindowsQuickScanCommand reads back.
 */
public class WindowsRemoteLocateCSP {

    private static final String REMOTE_FIND_BASE_URI = "./Vendor/MSFT/RemoteFind/";

    /**
     * Asks for a fix within 50 metres, waiting at most 7 seconds, and never a cached one.
     */
    public void getRemoteFindSettings(ReplaceRequestCommand replaceRequestCommand) {
        replaceRequestCommand.setRequestCmdId("MDMQuickScan");
        replaceRequestCommand.addRequestItem(SyncMLUtil.createCommandItemTagElement(REMOTE_FIND_BASE_URI + "DesiredAccuracy", "50", "int"));
        replaceRequestCommand.addRequestItem(SyncMLUtil.createCommandItemTagElement(REMOTE_FIND_BASE_URI + "Timeout", "7", "int"));
        replaceRequestCommand.addRequestItem(SyncMLUtil.createCommandItemTagElement(REMOTE_FIND_BASE_URI + "MaximumAge", "0", "int"));
    }

    public void getRemoteLocateCommands(GetRequestCommand getRequestCommand) {
        getRequestCommand.addRequestItem(SyncMLUtil.createTargetItemTagElement(REMOTE_FIND_BASE_URI + "Location/Latitude"));
        getRequestCommand.addRequestItem(SyncMLUtil.createTargetItemTagElement(REMOTE_FIND_BASE_URI + "Location/Longitude"));
        getRequestCommand.addRequestItem(SyncMLUtil.createTargetItemTagElement(REMOTE_FIND_BASE_URI + "Location/Altitude"));
    }
}
