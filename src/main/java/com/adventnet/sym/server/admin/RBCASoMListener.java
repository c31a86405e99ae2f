/*
 * Removes technicians' computer mappings when computers are deleted: the event ids are collected,
 * and one delete clears every UserResourceMapping row that names any of them.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Role based computer access: the computers a technician may manage are his rows of
 * UserResourceMapping. A computer removed from the scope of management leaves every technician's
 * mapping.
 */
public class RBCASoMListener extends AbstractSoMListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("SoMLogger");

    @Override
    public void computersDeleted(SoMEvent[] somEvents) {
        // An empty list returns early, so no delete runs and no IN criterion with no values is
        // built.
        List<Long> resourceIds = getResourceIds(somEvents);
        if (resourceIds.isEmpty()) {
            return;
        }
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("UserResourceMapping");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("UserResourceMapping", "RESOURCE_ID"), resourceIds.toArray(new Long[0]), QueryConstants.IN));
            // The count is the number of mapping rows deleted, one for each technician-computer
            // pair.
            int count = SyMUtil.getPersistence().delete(deleteQuery);
            LOGGER.log(Level.INFO, "RBCASoMListener: removed {0} technician mappings of deleted computers {1}", new Object[]{count, resourceIds});
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "RBCASoMListener: cannot remove the technician mappings of deleted computers " + resourceIds, ex);
        }
    }
}
