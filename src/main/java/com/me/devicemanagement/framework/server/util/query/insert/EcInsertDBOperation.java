/*
 * Runs the insert built by EcInsertQuery by passing its DataObject either to DataAccess or to a
 * Persistence instance, which adds the rows.
 */
package com.me.devicemanagement.framework.server.util.query.insert;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class EcInsertDBOperation {

    private final EcInsertQuery insertQuery;

    public EcInsertDBOperation(EcInsertQuery insertQuery) {
        this.insertQuery = insertQuery;
    }

    /**
     * Every insert method calls getDataObject, which builds the DataObject on first use and then
     * returns the same cached object, so rows added to the query afterwards are not included.
     */
    public DataObject insertThroughDataAccess() throws DataAccessException {
        return DataAccess.add(insertQuery.getDataObject());
    }

    public DataObject insertThroughPersistence() throws DataAccessException {
        return insertThroughPersistence(SyMUtil.getPersistence());
    }

    public DataObject insertThroughPersistenceLite() throws DataAccessException {
        return insertThroughPersistence(SyMUtil.getPersistenceLite());
    }

    public DataObject insertThroughPersistence(Persistence persistence) throws DataAccessException {
        return persistence.add(insertQuery.getDataObject());
    }

    public DataObject getDataObject() throws DataAccessException {
        return insertQuery.getDataObject();
    }
}
