package com.me.ems.summaryserver.summary.listener;

/**
 * A change to one probe server of the summary server: the probe it is about.
 */
public class ProbeMgmtEvent {

    private final Long probeID;

    public ProbeMgmtEvent(Long probeID) {
        this.probeID = probeID;
    }

    public Long getProbeID() {
        return this.probeID;
    }
}
