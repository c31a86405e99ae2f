/*
 * Implements MEDCTracker by returning one Properties object held per instance, to which nothing in
 * this class adds entries.
 */
package com.adventnet.sym.server.medc;

import java.util.Properties;
import java.util.logging.Logger;

public class METrackerSMPImpl implements MEDCTracker{

    private Properties smpTrackerProperties = new Properties();
    private Logger logger = Logger.getLogger("METrackLog");
    private String sourceClass = "METrackerDeviceControlImpl";

    @Override
    public Properties getTrackerProperties() {
        // Hands out the same instance on each call rather than a copy.
        return smpTrackerProperties;
    }

}
