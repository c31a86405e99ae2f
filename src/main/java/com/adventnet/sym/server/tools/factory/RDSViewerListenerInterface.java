/*
 * Declares viewer connect and disconnect summary-server hooks. Both defaults throw "Invalid
 * Implementation", so a caller reaching a method that is not overridden gets an Exception rather
 * than a silent no-op.
 */
package com.adventnet.sym.server.tools.factory;

import java.util.HashMap;

public interface RDSViewerListenerInterface {
    default void updateViewerConnectDataToSummaryServer(Long viewerID, String userName, String ipAddress, Long resourceID, Object name, Object domain_netbios_name, String connectionIds, Long customerId, Integer initiatedServer) throws Exception
    {
        throw new Exception("Invalid Implementation");
    }

    default void updateViewerDisconnectDataToSummaryServer(Long resourceID, Object name, Object domain_netbiosname, String userName, Long viewerID,
        String viewerType, String meetingKey, String ipAddress, HashMap viewerMap) throws Exception {
        throw new Exception("Invalid Implementation");
    }
}
