package com.me.ems.summaryserver.summary.listener;

/**
 * Told of the summary server's probe servers as they are added, installed, changed, deleted and come back
 * to life.
 */
public interface ProbeMgmtListener {

    void probeAdded(ProbeMgmtEvent probeMgmtEvent);

    void probeInstalled(ProbeMgmtEvent probeMgmtEvent);

    void probeDeleted(ProbeMgmtEvent probeMgmtEvent);

    void probeModified(ProbeMgmtEvent probeMgmtEvent);

    void probeBackToLive(ProbeMgmtEvent probeMgmtEvent);
}
