package com.adventnet.sym.server.msi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The record of agent installer (MST) regenerations: what caused the current regeneration, and for
 * each branch office whether its agent or distribution server transform was written.
 */
public class MSTLogHandler {

    private static final Logger LOGGER = Logger.getLogger("MSTCreationLogger");
    private static MSTLogHandler mstLogHandler = null;
    private volatile String source = "--";

    public static synchronized MSTLogHandler getInstance() {
        if (mstLogHandler == null) {
            mstLogHandler = new MSTLogHandler();
        }
        return mstLogHandler;
    }

    /** What caused the regeneration that follows (a setting, a licence change ...). */
    public void setSource(String source) {
        this.source = source;
        LOGGER.log(Level.INFO, "Agent regeneration source: {0}", source);
    }

    public String getSource() {
        return source;
    }

    /**
     * Logs whether the transform of a branch office's agent (or, with isDistributionServer, its
     * distribution server) was written at the given time, with the source of the regeneration.
     */
    public void logMSTAccessStatus(Long branchID, String branchName, boolean isDistributionServer, boolean isAccessed, String time, boolean status) {
        LOGGER.log(status ? Level.INFO : Level.WARNING,
                "{0} transform of branch office {1} ({2}) at {3}: {4}; accessed: {5}; source: {6}",
                new Object[]{isDistributionServer ? "Distribution server" : "Agent", branchName, branchID, time,
                        status ? "generated" : "failed", isAccessed, source});
    }
}
