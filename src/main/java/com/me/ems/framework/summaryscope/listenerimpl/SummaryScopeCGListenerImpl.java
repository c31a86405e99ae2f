/*
 * Turns custom group events into summary scope changes of type CUSTOM_GROUP and forwards each one
 * to the registered summary scope listeners through SummaryScopeUtil. An add creates a new scope
 * tied to the group. A modify looks up the scope already tied to the group and does not create
 * one. A delete first unties the group, then raises one deleted event for each scope the group had
 * been tied to. Every event carries a value list whose one element is the group id.
 */
package com.me.ems.framework.summaryscope.listenerimpl;

import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;
import com.me.ems.framework.summaryscope.listener.SummaryScopeEvent;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps summary scopes of type CUSTOM_GROUP in step with custom group add, modify and delete, and
 * passes each change on to the summary scope listeners.
 */
public class SummaryScopeCGListenerImpl implements CustomGroupListener {

    /**
     * Uses the same logger name as SummaryScopeUtil and SummaryScopeHandler, so all summary scope
     * work is logged in one place.
     */
    private static Logger logger = Logger.getLogger("SummaryScopeLogger");

    @Override
    public void customGroupAdded(CustomGroupEvent cgEvent) {
        Long summaryScopeID = SummaryScopeUtil.getInstance().createSummaryScope(cgEvent.customGroupID, SummaryScopeConstants.CUSTOM_GROUP);
        logger.log(Level.INFO, "customGroupAdded: CustomGroupID:{0}, SummaryScopeID:{1}", new Object[]{cgEvent.customGroupID, summaryScopeID});
        SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(this.newEvent(summaryScopeID, cgEvent), SummaryScopeConstants.EVENT_SCOPE_ADDED);
    }

    @Override
    public void customGroupModified(CustomGroupEvent cgEvent) {
        Long summaryScopeID = SummaryScopeUtil.getInstance().getMatchedSummaryScopeID(cgEvent.customGroupID, SummaryScopeConstants.CUSTOM_GROUP);
        logger.log(Level.INFO, "customGroupModified: CustomGroupID:{0}, SummaryScopeID:{1}", new Object[]{cgEvent.customGroupID, summaryScopeID});
        SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(this.newEvent(summaryScopeID, cgEvent), SummaryScopeConstants.EVENT_SCOPE_MODIFIED);
    }

    @Override
    public void customGroupDeleted(CustomGroupEvent cgEvent) {
        // The untying is done before any listener hears of it. The returned ids can include
        // technician scopes over this group, because those scopes also hold CGScopeRel rows. A
        // technician scope that still has other groups keeps its definition, yet it still gets a
        // deleted event from the loop below. An empty list raises no event.
        List<Long> delSummaryScopeIDs = SummaryScopeUtil.getInstance().clearScopeRel(cgEvent.customGroupID, SummaryScopeConstants.CUSTOM_GROUP);
        logger.log(Level.INFO, "customGroupDeleted: CustomGroupID:{0}, affected ScopeIDs:{1}", new Object[]{cgEvent.customGroupID, delSummaryScopeIDs});
        for (Long summaryScopeID : delSummaryScopeIDs) {
            SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(this.newEvent(summaryScopeID, cgEvent), SummaryScopeConstants.EVENT_SCOPE_DELETED);
        }
    }

    private SummaryScopeEvent newEvent(Long summaryScopeID, CustomGroupEvent cgEvent) {
        List<Long> valueID = new ArrayList<>();
        valueID.add(cgEvent.customGroupID);
        return new SummaryScopeEvent(summaryScopeID, SummaryScopeConstants.CUSTOM_GROUP, valueID);
    }
}
