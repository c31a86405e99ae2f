package com.adventnet.sym.server.toolsgateway.eventviewer;

import com.adventnet.sym.server.toolsgateway.util.ToolSession;

/**
 * A remote event viewer session of a computer, held by the tools gateway; it records when the
 * technician last read from it.
 */
public class EVSession extends ToolSession {

    private long lastSessionContactTime;

    public EVSession(String sessionId) {
        super(sessionId);
        this.lastSessionContactTime = startTime;
    }

    public long getLastSessionContactTime() {
        return lastSessionContactTime;
    }

    public void setLastSessionContactTime() {
        this.lastSessionContactTime = System.currentTimeMillis();
    }
}
