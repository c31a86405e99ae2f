package com.me.intelligence.core.listeners;

import com.me.intelligence.core.constants.EIDCConstants;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes computer membership changes (added, deleted, managed, not managed) into the Endpoint
 * Intelligence engine, which keeps the computers it covers in its own tables. That engine and its
 * tables are not part of this build; this is the plain stand-in for a server without it: each change
 * is logged and nothing is kept.
 */
public class EISoMListenerImpl {

    private static final Logger EA_LOGGER = Logger.getLogger(EIDCConstants.EA_LOGGER);

    private static EISoMListenerImpl eiSoMListenerImpl = null;

    public static synchronized EISoMListenerImpl getInstance() {
        if (eiSoMListenerImpl == null) {
            eiSoMListenerImpl = new EISoMListenerImpl();
        }
        return eiSoMListenerImpl;
    }

    public void computersAdded(ArrayList<Long> computers) {
        log(EIDCConstants.COMPUTERS_ADDED, computers);
    }

    public void computersDeleted(ArrayList<Long> computers) {
        log(EIDCConstants.COMPUTERS_REMOVED, computers);
    }

    public void computersManaged(ArrayList<Long> computers) {
        log(EIDCConstants.COMPUTERS_MANAGED, computers);
    }

    public void computersNotManaged(ArrayList<Long> computers) {
        log(EIDCConstants.COMPUTERS_UNMANAGED, computers);
    }

    private void log(String event, ArrayList<Long> computers) {
        EA_LOGGER.log(Level.INFO, "No Endpoint Intelligence engine: {0} {1} not kept", new Object[]{event, computers});
    }
}
