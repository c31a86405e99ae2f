/*
 * Holds what Status and Results share, as XML2SyncMLMessageConverter.toResponseCommand sets it:
 * the command's own CmdID, the MsgRef and CmdRef of the command it answers, and Cmd, that
 * command's name.
 */
package com.me.mdm.framework.syncml.core;

import com.me.mdm.framework.syncml.core.data.Item;

import java.util.ArrayList;

/**
 * A SyncML response command (Status, Results): the message and command it answers, and its items.
 */
public abstract class SyncMLResponseCommand {

    private String cmdId;

    private String msgRef;

    private String cmdRef;

    private String cmd;

    /**
     * Null rather than empty when the command carried no Item, so callers must check before
     * iterating.
     */
    private ArrayList<Item> responseItems;

    public String getCmdId() {
        return cmdId;
    }

    public void setCmdId(String cmdId) {
        this.cmdId = cmdId;
    }

    public String getMsgRef() {
        return msgRef;
    }

    public void setMsgRef(String msgRef) {
        this.msgRef = msgRef;
    }

    public String getCmdRef() {
        return cmdRef;
    }

    public void setCmdRef(String cmdRef) {
        this.cmdRef = cmdRef;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    /**
     * Null when the command carried no item.
     */
    public ArrayList<Item> getResponseItems() {
        return responseItems;
    }

    public void setResponseItems(ArrayList<Item> responseItems) {
        this.responseItems = responseItems;
    }
}
