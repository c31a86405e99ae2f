package com.adventnet.sym.server.common;

/**
 * Told when the targets of a collection were updated, so that a Wake on LAN configuration of it can
 * be run (WolConfigHandler).
 */
public interface WolConfigListener {

    void createWOLConfigTask(Long collectionId);
}
