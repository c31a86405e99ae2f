package com.me.ems.framework.summaryscope.listenerimpl;

import com.me.devicemanagement.framework.server.authentication.AbstractUserListener;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.ems.framework.summaryscope.listener.SummaryScopeEvent;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.ems.framework.summaryscope.utils.SummaryScopeHandler;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the technician summary scope of each user whose scope is custom groups (1) or remote
 * offices (2) in step with user add, scope change and delete, and passes each change on to the
 * summary scope listeners. A user added, or whose scope changes, is tied to the all managed
 * computers' scope while it manages all computers, and untied from it otherwise.
 */
public class SummaryScopeUserListenerImpl extends AbstractUserListener {

    private static Logger logger = Logger.getLogger("SummaryScopeLogger");

    @Override
    public void userAdded(UserEvent userEvent) {
        this.tieToAllManagedScope(userEvent, false);
        Long summaryScopeID = this.addTechnicianScope(userEvent);
        if (summaryScopeID != null) {
            SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(this.newEvent(summaryScopeID, userEvent), SummaryScopeConstants.EVENT_SCOPE_ADDED);
        }
    }

    @Override
    public void userModified(UserEvent userEvent) {
        if (!userEvent.isUserScopeChanged) {
            return;
        }
        Long summaryScopeID = this.addTechnicianScope(userEvent);
        if (summaryScopeID == null) {
            this.userDeleted(userEvent);
        } else {
            SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(this.newEvent(summaryScopeID, userEvent), SummaryScopeConstants.EVENT_SCOPE_MODIFIED);
        }
        this.tieToAllManagedScope(userEvent, true);
    }

    @Override
    public void userDeleted(UserEvent userEvent) {
        List<Long> delSummaryScopeIDs = SummaryScopeUtil.getInstance().clearScopeRel(userEvent.loginID, SummaryScopeConstants.TECHNICIAN);
        logger.log(Level.INFO, "userDeleted: LoginID:{0}, affected ScopeIDs:{1}", new Object[]{userEvent.loginID, delSummaryScopeIDs});
        for (Long summaryScopeID : delSummaryScopeIDs) {
            SummaryScopeUtil.getInstance().invokeSummaryScopeListeners(this.newEvent(summaryScopeID, userEvent), SummaryScopeConstants.EVENT_SCOPE_DELETED);
        }
    }

    /**
     * Ties the user to the all managed computers' scope while it manages all computers, and, where untie is asked, unties
     * it otherwise (a user added is tied to no scope yet, so its add creates the scope only to tie it).
     */
    private void tieToAllManagedScope(UserEvent userEvent, boolean untie) {
        if (DMUserHandler.isUserManagingAllComputers(userEvent.loginID)) {
            SummaryScopeUtil.getInstance().addTechnicianToScope(userEvent.loginID, SummaryScopeUtil.getInstance().getOrCreateAllManagedScope());
        } else if (untie) {
            SummaryScopeUtil.getInstance().removeTechnicianFromScope(userEvent.loginID, SummaryScopeUtil.getInstance().getOrCreateAllManagedScope());
        }
    }

    /** The user's technician scope over its custom groups or remote offices; null for other scopes. */
    private Long addTechnicianScope(UserEvent userEvent) {
        Integer scopeType;
        if (userEvent.scope == 1) {
            scopeType = SummaryScopeConstants.CUSTOM_GROUP;
        } else if (userEvent.scope == 2) {
            scopeType = SummaryScopeConstants.REMOTE_OFFICE;
        } else {
            return null;
        }
        List<Long> scopeList = userEvent.scopeList == null ? new ArrayList<Long>() : userEvent.scopeList;
        Long summaryScopeID = SummaryScopeHandler.getInstance().addTechnicianScope(userEvent.loginID, scopeList, scopeType);
        logger.log(Level.INFO, "Technician scope of LoginID:{0} is SummaryScopeID:{1}", new Object[]{userEvent.loginID, summaryScopeID});
        return summaryScopeID;
    }

    private SummaryScopeEvent newEvent(Long summaryScopeID, UserEvent userEvent) {
        List<Long> valueID = new ArrayList<>();
        valueID.add(userEvent.loginID);
        return new SummaryScopeEvent(summaryScopeID, SummaryScopeConstants.TECHNICIAN, valueID);
    }
}
