package com.me.intelligence.core.listeners;

import com.me.intelligence.core.constants.EIDCConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes custom group changes (added, deleted, modified) into the Endpoint Intelligence engine, which
 * keeps the groups its sensors and workflows target in its own tables. That engine and its tables are
 * not part of this build; this is the plain stand-in for a server without it: each change is logged
 * and nothing is kept.
 */
public class EICustomGroupListenerImpl {

    private static final Logger EA_LOGGER = Logger.getLogger(EIDCConstants.EA_LOGGER);

    private static EICustomGroupListenerImpl eiCustomGroupListenerImpl = null;

    public static synchronized EICustomGroupListenerImpl getInstance() {
        if (eiCustomGroupListenerImpl == null) {
            eiCustomGroupListenerImpl = new EICustomGroupListenerImpl();
        }
        return eiCustomGroupListenerImpl;
    }

    public void customGroupAdded(Long customGroupID, Long customerID, Properties cgProperties) {
        log(EIDCConstants.CUSTOM_GROUP_ADDED, customGroupID, customerID);
    }

    public void customGroupDeleted(Long customGroupID, Long customerID, Properties cgProperties) {
        log(EIDCConstants.CUSTOM_GROUP_DELETED, customGroupID, customerID);
    }

    public void customGroupModified(Long customGroupID, Long customerID, Properties cgProperties) {
        log(EIDCConstants.CUSTOM_GROUP_MODIFIED, customGroupID, customerID);
    }

    private void log(String event, Long customGroupID, Long customerID) {
        EA_LOGGER.log(Level.INFO, "No Endpoint Intelligence engine: {0} of custom group {1} for customer {2} not kept",
                new Object[]{event, customGroupID, customerID});
    }
}
