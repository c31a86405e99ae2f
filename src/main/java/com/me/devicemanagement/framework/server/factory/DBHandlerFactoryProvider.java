/*
 * Supplies one shared DBHandler with no state of its own. Each row write is forwarded to the
 * persistence object that SyMUtil.getPersistence() returns at call time, while dependent deletion
 * goes to DeletionFramework instead. Callers get the same handler object from every getDBHandler
 * call.
 */
package com.me.devicemanagement.framework.server.factory;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.deletionfw.DeletionFramework;
import com.me.devicemanagement.framework.server.deletionfw.DeletionQueueFailedException;
import com.me.devicemanagement.framework.server.deletionfw.DependentDeletionFailedException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Hands out the writer of the product's database: it writes through the persistence service.
 */
public class DBHandlerFactoryProvider {

    /**
     * The handler has no fields, so one instance can serve every caller. The persistence is
     * fetched on each call rather than kept, so writes go to whatever SyMUtil returns at that
     * moment.
     */
    private static final DBHandler PERSISTENCE_HANDLER = new DBHandler() {
        @Override
        public DataObject add(DataObject dataObject) throws DataAccessException {
            return SyMUtil.getPersistence().add(dataObject);
        }

        @Override
        public DataObject update(DataObject dataObject) throws DataAccessException {
            return SyMUtil.getPersistence().update(dataObject);
        }

        @Override
        public int update(UpdateQuery query) throws DataAccessException {
            return SyMUtil.getPersistence().update(query);
        }

        @Override
        public void delete(Criteria criteria) throws DataAccessException {
            SyMUtil.getPersistence().delete(criteria);
        }

        @Override
        public int delete(DeleteQuery query) throws DataAccessException {
            return SyMUtil.getPersistence().delete(query);
        }

        @Override
        public void delete(Row row) throws DataAccessException {
            SyMUtil.getPersistence().delete(row);
        }

        @Override
        public long asyncDependentDataDeletion(String tableName, Criteria criteria) throws DataAccessException, DependentDeletionFailedException, DeletionQueueFailedException {
            // Bypasses the persistence service. The returned id is DeletionFramework's result
            // passed through unchanged, and its three checked exceptions propagate to the caller.
            return DeletionFramework.asyncDependentDataDeletion(tableName, criteria);
        }
    };

    public static DBHandler getDBHandler() {
        return PERSISTENCE_HANDLER;
    }
}
