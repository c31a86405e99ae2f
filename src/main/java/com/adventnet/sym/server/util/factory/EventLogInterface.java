/*
 * Event log contract whose single default method throws, so an implementation that does not
 * override it fails when called.
 */
package com.adventnet.sym.server.util.factory;

import java.util.HashMap;

public interface EventLogInterface {

    default void updateRDSEventLogDataToSummaryServer(Long eventLogID, int eventID, String userName, HashMap resMap, String remarks, Object remarksArgs, boolean updateTime, Long customerID) throws Exception{
        throw new Exception("Invalid Implementation");
    }

}
