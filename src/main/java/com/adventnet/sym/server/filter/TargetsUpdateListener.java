package com.adventnet.sym.server.filter;

/**
 * Told by TargetsUpdator when the target population of a collection starts and when it ends.
 */
public interface TargetsUpdateListener {

    void targetsUpdateStarted(Long collectionId);

    void targetsUpdateCompleted(Long collectionId);
}
