package com.adventnet.sym.server.medc;

import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Usage tracking of the third-party products that sign in to the server's API: each product seen
 * (its integration name, else its user agent) is marked enabled in the usage counters
 * (METrackParams, "<name>_IntegEnabled"). The data stays on this server.
 */
public class METrackerThirdPartyIntegImpl {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");

    public static void addIntegEnabledParam(String userAgent, String integrationName) {
        String name = integrationName != null && !integrationName.isEmpty() ? integrationName : userAgent;
        if (name == null || name.isEmpty()) {
            return;
        }
        String paramName = name + "_IntegEnabled";
        if (!"true".equals(METrackerUtil.getMETrackParams(paramName).getProperty(paramName))) {
            METrackerUtil.addOrUpdateMETrackParams(paramName, "true");
            LOGGER.log(Level.INFO, "Third-party integration {0} marked enabled", name);
        }
    }
}
