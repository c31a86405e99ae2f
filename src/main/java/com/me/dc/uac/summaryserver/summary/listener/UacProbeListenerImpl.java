/*
 * Keeps probe user mappings in step with probe lifecycle events on the summary server. Installing
 * a probe maps every probe-scope user to it, and deleting one removes its user mappings. Adding a
 * probe, modifying one and a probe coming back live are only logged.
 */
package com.me.dc.uac.summaryserver.summary.listener;

import com.me.devicemanagement.framework.server.authentication.summaryserver.summary.ProbeScopeUsersUtil;
import com.me.devicemanagement.framework.server.authentication.summaryserver.summary.ProbeUsersUtil;
import com.me.ems.summaryserver.summary.listener.ProbeMgmtEvent;
import com.me.ems.summaryserver.summary.listener.ProbeMgmtListener;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UacProbeListenerImpl implements ProbeMgmtListener {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    @Override
    public void probeAdded(final ProbeMgmtEvent probeMgmtEvent) {
        LOGGER.log(Level.INFO, "Probe Instance Added, listener called for {0}", UacProbeListenerImpl.class);
    }

    @Override
    public void probeInstalled(final ProbeMgmtEvent probeMgmtEvent) {
        try {
            // Failures while reading the users or mapping them are logged and not rethrown, so a
            // mapping problem does not fail the install event.
            List<Long> users = ProbeScopeUsersUtil.getInstance().getAllProbeUsers();
            ProbeUsersUtil.getInstance().mapUsersToProbe(users, probeMgmtEvent.getProbeID());
        } catch (final Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while mapping All Probe Scope users to the new Probe", ex);
        }
    }

    @Override
    public void probeDeleted(final ProbeMgmtEvent probeMgmtEvent) {
        // Unlike probeInstalled, any exception here is not caught and reaches the caller.
        ProbeUsersUtil.getInstance().unMapUsersFromProbe(probeMgmtEvent.getProbeID());
    }

    @Override
    public void probeModified(final ProbeMgmtEvent probeMgmtEvent) {
        LOGGER.log(Level.INFO, "Probe Instance modified, listener called for {0}", UacProbeListenerImpl.class);
    }

    @Override
    public void probeBackToLive(final ProbeMgmtEvent probeMgmtEvent) {
        LOGGER.log(Level.INFO, "Probe Instance back to live, listener called for {0}", UacProbeListenerImpl.class);
    }
}
