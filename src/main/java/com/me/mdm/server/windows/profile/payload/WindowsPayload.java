package com.me.mdm.server.windows.profile.payload;

import com.me.mdm.framework.syncml.core.SyncMLUtil;
import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.framework.syncml.requestcmds.DeleteRequestCommand;
import com.me.mdm.framework.syncml.requestcmds.ReplaceRequestCommand;

/**
 * A Windows profile payload: the SyncML Replace command that applies the profile's settings and the
 * Delete command that removes them. Each payload class adds the items of its CSP nodes to them.
 */
public class WindowsPayload {

    private ReplaceRequestCommand replacePayloadCommand = new ReplaceRequestCommand();

    private DeleteRequestCommand deletePayloadCommand = new DeleteRequestCommand();

    public ReplaceRequestCommand getReplacePayloadCommand() {
        return replacePayloadCommand;
    }

    public DeleteRequestCommand getDeletePayloadCommand() {
        return deletePayloadCommand;
    }

    /**
     * Adds a Replace item setting the node to the data; a null format sends the item without Meta.
     */
    public void addReplacePayloadCommand(String locURI, String data, String format) {
        Item item = format == null ? SyncMLUtil.createCommandItemTagElemetWithoutMeta(locURI, data) : SyncMLUtil.createCommandItemTagElement(locURI, data, format);
        replacePayloadCommand.addRequestItem(item);
    }

    protected Item createCommandItemTagElement(String locURI, String data, String format) {
        return SyncMLUtil.createCommandItemTagElement(locURI, data, format);
    }

    protected Item createTargetItemTagElement(String locURI) {
        return SyncMLUtil.createTargetItemTagElement(locURI);
    }
}
