package com.adventnet.sym.server.distributionserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the listeners of branch office distribution servers and tells each of them of a change, in
 * the order they were added; a listener that fails is logged and the rest are still told.
 */
public class BranchDSListenerHandler {

    private static final Logger LOGGER = Logger.getLogger("WANLogger");

    private static final BranchDSListenerHandler INSTANCE = new BranchDSListenerHandler();

    private final List<BranchDSListener> listeners = new CopyOnWriteArrayList<>();

    public static BranchDSListenerHandler getInstance() {
        return INSTANCE;
    }

    public void addBranchDSListener(BranchDSListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeBranchDSListener(BranchDSListener listener) {
        listeners.remove(listener);
    }

    public void invokeBranchDSAdded(BranchDSEvent dsEvent) {
        for (BranchDSListener listener : listeners) {
            try {
                listener.branchDSAdded(dsEvent);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Branch DS listener " + listener.getClass().getName() + " failed for " + dsEvent, ex);
            }
        }
    }

    public void invokeBranchDSDeleted(BranchDSEvent dsEvent) {
        for (BranchDSListener listener : listeners) {
            try {
                listener.branchDSDeleted(dsEvent);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Branch DS listener " + listener.getClass().getName() + " failed for " + dsEvent, ex);
            }
        }
    }
}
