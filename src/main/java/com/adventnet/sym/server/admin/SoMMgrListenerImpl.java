/*
 * Removes the pending operations kept for deleted computers and logs distribution servers being
 * added to or removed from a branch. On a deletion event it reads the resource-operations data
 * object that SoMWANHandler caches, deletes each computer's rows from ResourceOperations and
 * MoveToRemoteOffice, and stores the object back in the cache. The whole read, delete and store
 * sequence runs under SoMWANHandler's resource-operation lock.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.distributionserver.BranchDSEvent;
import com.adventnet.sym.server.distributionserver.BranchDSListener;
import com.me.devicemanagement.framework.server.admin.SoMEvent;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The scope of management's own bookkeeping of remote offices: a computer deleted from the scope
 * leaves the pending operations that SoMWANHandler keeps for the computers of remote offices
 * (ResourceOperations, MoveToRemoteOffice). Distribution servers added to or removed from an
 * office are logged.
 */
public class SoMMgrListenerImpl extends AbstractSoMListenerImpl implements BranchDSListener {

    private static final Logger LOGGER = Logger.getLogger("WANLogger");

    @Override
    public void computersDeleted(SoMEvent[] somEvents) {
        List<Long> resourceIds = getResourceIds(somEvents);
        // An event carrying no resource IDs returns here, so the lock is not taken and the cache
        // is not touched.
        if (resourceIds.isEmpty()) {
            return;
        }
        SoMWANHandler wanHandler = SoMWANHandler.getInstance();
        // Holding the lock across read, delete and store means code that synchronises on the same
        // lock cannot interleave its own changes and have them overwritten.
        synchronized (SoMWANHandler.RESOURCE_OPERATION_DO_LOCK) {
            try {
                DataObject resOperationsDO = wanHandler.getResOperationDOFromCache();
                for (Long resourceId : resourceIds) {
                    resOperationsDO.deleteRows("ResourceOperations", new Criteria(Column.getColumn("ResourceOperations", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                    resOperationsDO.deleteRows("MoveToRemoteOffice", new Criteria(Column.getColumn("MoveToRemoteOffice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                }
                // If a delete throws, this store is skipped and the failure is only logged.
                wanHandler.setResOperationDOToCache(resOperationsDO);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "SoMMgrListenerImpl: cannot drop the pending operations of deleted computers " + resourceIds, ex);
            }
        }
    }

    @Override
    public void branchDSAdded(BranchDSEvent dsEvent) {
        LOGGER.log(Level.INFO, "SoMMgrListenerImpl: distribution server added {0}", dsEvent);
    }

    @Override
    public void branchDSDeleted(BranchDSEvent dsEvent) {
        LOGGER.log(Level.INFO, "SoMMgrListenerImpl: distribution server deleted {0}", dsEvent);
    }
}
