package com.adventnet.sym.server.status;

/**
 * Told by CollectionStatusCalculator each time the status of a collection has been computed.
 */
public interface ConfigStatusListener {

    void statusChanged(ConfigStatusEvent statusEvent);
}
