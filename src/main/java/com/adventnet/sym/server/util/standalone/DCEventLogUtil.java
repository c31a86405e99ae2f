/*
 * Event log implementation for the standalone server: it overrides the interface's throwing
 * default so that the summary-server update does nothing but write a FINE log message.
 */
package com.adventnet.sym.server.util.standalone;

import com.adventnet.sym.server.util.factory.EventLogInterface;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogUtil implements EventLogInterface {

    private static Logger logger = Logger.getLogger("EventLogLogger");

    @Override
    public void updateRDSEventLogDataToSummaryServer(Long eventLogID, int eventID, String userName, HashMap resMap, String remarks, Object remarksArgs, boolean updateTime, Long customerID) throws Exception{
        logger.log(Level.FINE, "Standalone Server - no need to updateRDSEventLogDataToSummaryServer");
    }

}
