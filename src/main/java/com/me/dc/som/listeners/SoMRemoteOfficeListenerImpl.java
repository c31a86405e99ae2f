/*
 * Only deletion of a remote office changes anything here. The UserRemoteOfficeMapping rows that
 * carry the deleted office's id are removed, and any failure is logged instead of being thrown to
 * the caller. Addition and modification leave the mappings as they are.
 */
package com.me.dc.som.listeners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.dc.som.core.remoteoffice.RemoteOfficeEvent;
import com.me.dc.som.core.remoteoffice.RemoteOfficeListener;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the technicians' scopes in step with the remote offices: a deleted remote office is
 * unmapped from every technician it was mapped to (UserRemoteOfficeMapping).
 */
public class SoMRemoteOfficeListenerImpl implements RemoteOfficeListener {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    /**
     * Nothing to do when an office is added: no technician is mapped to it yet.
     */
    @Override
    public void remoteOfficeAdded(RemoteOfficeEvent roEvent) {
    }

    @Override
    public void remoteOfficeModified(RemoteOfficeEvent roEvent) {
    }

    @Override
    public void remoteOfficeDeleted(RemoteOfficeEvent roEvent) {
        try {
            // Deletes by criteria alone. If no technician had this office, no row matches and
            // nothing is removed.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), roEvent.getRemoteOfficeID(), QueryConstants.EQUAL));
        } catch (Exception ex) {
            // The exception is logged and goes no further, so the event caller never sees the
            // failure.
            LOGGER.log(Level.SEVERE, "Exception while unmapping deleted remote office " + roEvent.getRemoteOfficeID() + " from the technicians", ex);
        }
    }
}
