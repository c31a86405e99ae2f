package com.me.mdm.framework.syncml.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The SyncBody of a SyncML message: the request commands (Get, Replace, Alert ...) and the
 * response commands (Status, Results) in message order, and whether the message is the final one.
 */
public class SyncMLBody {

    private List<SyncMLRequestCommand> requestCmds = new ArrayList<>();

    private List<SyncMLResponseCommand> responseCmds = new ArrayList<>();

    private Boolean finalMessage = Boolean.FALSE;

    public void addRequestCmd(SyncMLRequestCommand requestCmd) {
        requestCmds.add(requestCmd);
    }

    public List<SyncMLRequestCommand> getRequestCmds() {
        return requestCmds;
    }

    public void addResponseCmd(SyncMLResponseCommand responseCmd) {
        responseCmds.add(responseCmd);
    }

    public List<SyncMLResponseCommand> getResponseCmds() {
        return responseCmds;
    }

    public Boolean isFinalMessage() {
        return finalMessage;
    }

    public void setFinalMessage(Boolean finalMessage) {
        this.finalMessage = finalMessage;
    }
}
