package com.me.galderel.server.metrack;

import com.adventnet.sym.server.medc.MEDCTracker;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.galderel.server.tools.RAPOPConstants;

import java.util.Properties;

/**
 * Usage counts of the remote access home page (RAPToolsOnPremiseService.trackHomePageActions): the counters of
 * RAPOPConstants, kept in the tracker store as MEDCTrackerToolsImpl keeps the tools' counters, and reported with
 * the tools' figures ("inputtools", METrackerImpl).
 */
public class MEDCTrackerRAPImpl implements MEDCTracker {

    private static final String[] COUNTERS = {RAPOPConstants.DOMAIN_VALIDATION_FAILURE, RAPOPConstants.AGENT_INSTALL_FAILURE,
            RAPOPConstants.RDS_HOME_CLICK_COUNT, RAPOPConstants.CHAT_HOME_CLICK_COUNT, RAPOPConstants.SM_HOME_CLICK_COUNT,
            RAPOPConstants.SHUTDOWN_HOME_CLICK_COUNT, RAPOPConstants.WOL_HOME_CLICK_COUNT};

    /** Adds one to the counter named by meTrackParamName. */
    public static void incrementMETrackParams(Properties meTrackProps) {
        METrackerUtil.incrementMETrackParams((String) meTrackProps.get("meTrackParamName"));
    }

    /** Each counter with its count, 0 for one never counted. */
    @Override
    public Properties getTrackerProperties() {
        Properties properties = new Properties();
        for (String counter : COUNTERS) {
            String count = METrackerUtil.getMETrackParams(counter).getProperty(counter);
            properties.setProperty(counter, count == null ? "0" : count);
        }
        return properties;
    }
}
