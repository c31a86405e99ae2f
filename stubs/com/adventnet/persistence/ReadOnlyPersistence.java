// Stand-in for the maker's persistence framework (the reading part of the persistence bean); no registry serves it.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

public interface ReadOnlyPersistence {
    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject get(com.adventnet.ds.query.Query query) throws DataAccessException;

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(String tableName, Row condition) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;
}
