package com.adventnet.sym.server.toolsgateway.registry;

import com.adventnet.sym.server.toolsgateway.util.ToolSession;

/**
 * A remote registry session of a computer, held by the tools gateway: who started it, when the
 * last export of registry keys was asked for, whether that export has come in, whether it is to
 * be mailed, and whether the session is to be closed once it has.
 */
public class RRSession extends ToolSession {

    private long exportTime = 0L;
    private boolean exportCompletedStatus = false;
    private boolean mailSendStatus = false;
    private boolean markedForClose = false;

    public RRSession(String sessionId) {
        super(sessionId);
    }

    public String getInitiatedUserName() {
        return getInitiatorName();
    }

    public long getExportTime() {
        return exportTime;
    }

    public void setExportTime(long exportTime) {
        this.exportTime = exportTime;
    }

    public boolean isExportCompleted() {
        return exportCompletedStatus;
    }

    public void setExportCompletedStatus(boolean exportCompletedStatus) {
        this.exportCompletedStatus = exportCompletedStatus;
    }

    public boolean isMailSendStatus() {
        return mailSendStatus;
    }

    public void setMailSendStatus(boolean mailSendStatus) {
        this.mailSendStatus = mailSendStatus;
    }

    public boolean isMarkedForClose() {
        return markedForClose;
    }

    public void setMarkedForClose(boolean markedForClose) {
        this.markedForClose = markedForClose;
    }
}
