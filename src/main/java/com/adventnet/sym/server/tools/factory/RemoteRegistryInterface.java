/*
 * Export-history summary-server hook whose default throws "Invalid implementation" unless an
 * implementing class overrides it.
 */
package com.adventnet.sym.server.tools.factory;

public interface RemoteRegistryInterface {
    default void updateSysMgrExportHistoryDataToSummaryServer(Long customerID, String sessionID, Long resourceID, Long exportTime, String userName, String toolName, String exportPath, String fileLocation, Long nDataLength, Integer fileStatus, Long uniqueId) throws Exception {
        throw new Exception("Invalid implementation");
    }
}
