/*
 * Turns remote office lifecycle events into summary-scope events. Adding an office creates a scope
 * of the remote-office type and announces it as added. Modifying one looks up the existing matched
 * scope and announces it as modified. Deleting one clears every scope relation tied to the office
 * and announces each affected scope as deleted. Each handler wraps the remote office ID in a
 * one-element list as the event's value list, and all scope work goes through the shared
 * SummaryScopeUtil singleton, so the class keeps no state of its own.
 */
package com.me.dc.summaryscope;

import com.me.dc.som.core.remoteoffice.RemoteOfficeEvent;
import com.me.dc.som.core.remoteoffice.RemoteOfficeListener;
import com.me.ems.framework.summaryscope.listener.SummaryScopeEvent;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SummaryScopeROListenerImpl implements RemoteOfficeListener
{
    private static Logger logger = Logger.getLogger("SummaryScopeLogger");
    private static String sourceClass = SummaryScopeROListenerImpl.class.getName();

    @Override
    public void remoteOfficeAdded(RemoteOfficeEvent roEvent)
    {
        logger.log(Level.INFO, "started the remoteOfficeAdded implementation of SummaryScopeROListenerImpl");
        // The single-element list carries the office ID as the event's value, so listeners can
        // tell which office triggered the scope change.
        List<Long> valueID = new ArrayList<>();
        valueID.add(roEvent.getRemoteOfficeID());
        logger.log(Level.INFO, sourceClass + ":remoteOfficeAdded");
        // The scope must be created before listeners run, because the event needs the new scope ID
        // it returns.
        Long summaryScopeID = SummaryScopeUtil.getInstance()
                .createSummaryScope(roEvent.getRemoteOfficeID(), SummaryScopeConstants.REMOTE_OFFICE);
        logger.log(Level.INFO, sourceClass + ":remoteOfficeAdded: RemoteOfficeID:" + roEvent.getRemoteOfficeID()
                + ", SummaryScopeID:" + summaryScopeID + " summaryScopeType:" + SummaryScopeConstants.REMOTE_OFFICE);
        SummaryScopeEvent event = new SummaryScopeEvent(summaryScopeID, SummaryScopeConstants.REMOTE_OFFICE, valueID);
        SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(event, SummaryScopeConstants.EVENT_SCOPE_ADDED);
        logger.log(Level.INFO, "completed the remoteOfficeAdded implementation of SummaryScopeROListenerImpl");
    }

    @Override
    public void remoteOfficeModified(RemoteOfficeEvent roEvent)
    {
        logger.log(Level.INFO, "started the remoteOfficeModified implementation of SummaryScopeROListenerImpl");
        List<Long> valueID = new ArrayList<>();
        valueID.add(roEvent.getRemoteOfficeID());
        logger.log(Level.INFO, sourceClass + ":remoteOfficeModified");
        // A modification creates nothing; it reuses whatever scope ID is already matched to this
        // office and type.
        Long summaryScopeID = SummaryScopeUtil.getInstance()
                .getMatchedSummaryScopeID(roEvent.getRemoteOfficeID(), SummaryScopeConstants.REMOTE_OFFICE);
        logger.log(Level.INFO, sourceClass + ":remoteOfficeModified: NewRemoteOfficeID:" + roEvent.getRemoteOfficeID()
                + ", SummaryScopeID:" + summaryScopeID + " summaryScopeType:" + SummaryScopeConstants.REMOTE_OFFICE);
        SummaryScopeEvent event = new SummaryScopeEvent(summaryScopeID, SummaryScopeConstants.REMOTE_OFFICE, valueID);
        SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(event, SummaryScopeConstants.EVENT_SCOPE_MODIFIED);
        logger.log(Level.INFO, "completed the remoteOfficeModified implementation of SummaryScopeROListenerImpl");
    }

    @Override
    public void remoteOfficeDeleted(RemoteOfficeEvent roEvent)
    {
        logger.log(Level.INFO, "started the remoteOfficeDeleted implementation of SummaryScopeROListenerImpl");
        List<Long> valueID = new ArrayList<>();
        valueID.add(roEvent.getRemoteOfficeID());
        logger.log(Level.INFO, sourceClass + ":remoteOfficeDeleted");
        // clearScopeRel removes the office's scope relations and returns the IDs of the scopes it
        // touched; the loop below depends on that list.
        List<Long> delSummaryScopeID = SummaryScopeUtil.getInstance()
                .clearScopeRel(roEvent.getRemoteOfficeID(), SummaryScopeConstants.REMOTE_OFFICE);
        logger.log(Level.INFO, sourceClass + ":userDeleted. RemoteOfficeID" + roEvent.getRemoteOfficeID()
                + ". Affected ScopeIDs:" + Arrays.toString(delSummaryScopeID.toArray()));
        // One deleted event is fired per affected scope, each carrying the same office ID; if the
        // list is empty, no listener is invoked.
        for(Long summaryScopeID : delSummaryScopeID) {
            SummaryScopeEvent event = new SummaryScopeEvent(summaryScopeID, SummaryScopeConstants.REMOTE_OFFICE, valueID);
            SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(event, SummaryScopeConstants.EVENT_SCOPE_DELETED);
        }
        logger.log(Level.INFO, "completed the remoteOfficeDeleted implementation of SummaryScopeROListenerImpl");
    }

}
