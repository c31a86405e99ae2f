/*
 * Defines live-tool summary-server update hooks whose default bodies throw "Invalid
 * Implementation", so only a class that overrides a method can handle that call.
 */
package com.adventnet.sym.server.tools.factory;

public interface LiveConnectInterface {
    default void updateWindowsLiveToolCloseStatusToSummaryServer(long resourceID) throws Exception {
        throw new Exception("Invalid Implementation");
    }

    default void updateLiveToolsDataToSummaryServer(Long resourceID, String initiatedBy, Integer connectionStatus, String remarks, Long currentTime, Integer initiatedServer) throws Exception {
        throw new Exception("Invalid Implementation");
    }
}
