package com.me.devicemanagement.framework.server.factory;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.deletionfw.DeletionQueueFailedException;
import com.me.devicemanagement.framework.server.deletionfw.DependentDeletionFailedException;

/**
 * Writes to the product's database: rows added, changed and deleted.
 */
public interface DBHandler {

    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    void delete(Criteria criteria) throws DataAccessException;

    int delete(DeleteQuery query) throws DataAccessException;

    void delete(Row row) throws DataAccessException;

    /**
     * Queues the deletion of the table's rows that match the criteria, with the data that depends on
     * them; the id of the deletion.
     */
    long asyncDependentDataDeletion(String tableName, Criteria criteria) throws DataAccessException, DependentDeletionFailedException, DeletionQueueFailedException;
}
