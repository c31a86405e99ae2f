package com.me.devicemanagement.onpremise.server.metrack;

import java.util.Properties;

/**
 * A usage tracker of one part of the product: it gathers that part's usage figures, each under its
 * key, for the usage data the server collects (METrackerHandler).
 */
public interface MEDMTracker {

    /** The part's usage figures, key to value. */
    Properties getTrackerProperties();
}
