package com.adventnet.sym.server.tools.liveconnect;

/**
 * What LIVECONNECT_CACHE keeps for a computer: the gateway session of its live connect tools and
 * when the agent last reported on it (0 until it has).
 */
public class LiveConnectToolStatus {

    private String sessionId;
    private long updateTime = 0L;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
