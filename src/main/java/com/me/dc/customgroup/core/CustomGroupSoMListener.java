/*
 * Removes deleted computers from custom groups. On computersDeleted it drops, in one IN delete,
 * every CustomGroupMemberRel row whose member is one of the deleted resources. The groups and
 * their other members stay.
 */
package com.me.dc.customgroup.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.AbstractSoMListenerImpl;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps custom groups in step with the computers: a deleted computer leaves every group it was a
 * member of.
 */
public class CustomGroupSoMListener extends AbstractSoMListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("CustomGroupLogger");

    @Override
    public void computersDeleted(SoMEvent[] somEvents) {
        // With no events there is nothing to delete, and no IN criteria with an empty list is
        // built.
        if (somEvents == null || somEvents.length == 0) {
            return;
        }
        Long[] resourceIDs = new Long[somEvents.length];
        for (int i = 0; i < somEvents.length; i++) {
            resourceIDs[i] = somEvents[i].resourceID;
        }
        try {
            // Errors are logged and not rethrown, so they do not reach the caller of the listener.
            int removed = SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), resourceIDs, QueryConstants.IN));
            LOGGER.log(Level.INFO, "{0} custom group memberships of deleted computers removed", removed);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while removing deleted computers from custom groups", ex);
        }
    }
}
