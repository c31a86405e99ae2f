package com.me.mdm.framework.syncml.core;

import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.framework.syncml.core.data.Meta;

import java.util.ArrayList;
import java.util.List;

/**
 * A SyncML request command (Get, Replace, Delete, Alert ...): its CmdID, its Meta and its items.
 */
public abstract class SyncMLRequestCommand {

    private String requestCmdId;

    private Meta meta;

    private List<Item> requestItems = new ArrayList<>();

    /**
     * The element name of the command in the SyncML body.
     */
    public abstract String getCommandName();

    public String getRequestCmdId() {
        return requestCmdId;
    }

    public void setRequestCmdId(String requestCmdId) {
        this.requestCmdId = requestCmdId;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public List<Item> getRequestItems() {
        return requestItems;
    }

    public void setRequestItems(List<Item> requestItems) {
        this.requestItems = requestItems;
    }

    public void addRequestItem(Item item) {
        requestItems.add(item);
    }
}
