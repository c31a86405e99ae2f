/*
 * Declares two void operations that take session details such as ids, names, status codes and
 * remarks. Both defaults throw a plain checked Exception with the message "Invalid Implementation"
 * rather than DCAPIException, so callers must catch or declare Exception itself.
 */
package com.me.dc.tools.factory;

public interface RDSHandlerInterface {

    default void updateRdsDisconnectDataToSummaryServer(Long resourceID, Long customerId,String computerName, String domainName, Long userID, String remarks, String remarksArgs, int meetingStatus) throws Exception {
        throw new Exception("Invalid Implementation");
    }

    default void updateRdsInitiatedDataToSummaryServer(Long resourceId, Long customerId, String computerName, String domainName, String ipAddress, int ignoreRdp, Long userId, int connectionStatus, String remarks, String remarksArg, String meetingKey) throws Exception {
        throw new Exception("Invalid Implementation");
    }
}
