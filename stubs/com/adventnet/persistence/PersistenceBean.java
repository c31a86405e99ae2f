// Stand-in for the maker's persistence framework (the persistence bean behind BeanUtil.lookup("Persistence")); no registry serves it.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

/** Persistence (and ReadOnlyPersistence) over DataAccess. */
public class PersistenceBean implements Persistence {
    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    @Override
    public DataObject get(String tableName, Row condition) throws DataAccessException {
        return DataAccess.get(tableName, condition);
    }

    @Override
    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    @Override
    public int add(com.adventnet.ds.query.InsertQueryImpl query) throws DataAccessException {
        return DataAccess.add(query);
    }

    @Override
    public DataObject get(com.adventnet.ds.query.Query query) throws DataAccessException {
        if (!(query instanceof SelectQuery)) {
            throw new DataAccessException("Only a select query can be read into a data object: " + query);
        }
        return DataAccess.get((SelectQuery) query);
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    @Override
    public int delete(DeleteQuery query) throws DataAccessException {
        return DataAccess.delete(query);
    }

    @Override
    public int delete(Row row) throws DataAccessException {
        return DataAccess.delete(row);
    }
}
