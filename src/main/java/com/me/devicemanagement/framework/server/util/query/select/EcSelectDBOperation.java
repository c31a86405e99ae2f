/*
 * Runs a built EcSelectQuery against the database in one of several ways. Each method reads the
 * underlying SelectQuery from the wrapped EcSelectQuery at call time, so changes made to that
 * builder after build are still seen. The persistence methods return a DataObject, and their
 * no-argument variants pick the standard, lite, cached or read-only persistence from SyMUtil.
 * getThroughRelationalAPI returns a DMDataSetWrapper instead.
 */
package com.me.devicemanagement.framework.server.util.query.select;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.SQLException;

@SuppressWarnings({"com.google.errorprone.annotations.CheckReturnValue"})
public class EcSelectDBOperation {

    private final EcSelectQuery selectQuery;

    // Package-private, so instances come from EcSelectQuery.build or its PRE_DEF helpers.
    EcSelectDBOperation(EcSelectQuery selectQuery) {
         this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery.getQuery();
    }

    // Goes through the static DataAccess API rather than a Persistence instance.
    public DataObject getThroughDataAccess() throws DataAccessException {
        return DataAccess.get(getSelectQuery());
    }

    public DataObject getThroughPersistence(final Persistence persistence) throws DataAccessException {
        return persistence.get(getSelectQuery());
    }

    // Overload for ReadOnlyPersistence, which getThroughReadOnlyPersistence relies on.
    public DataObject getThroughPersistence(final ReadOnlyPersistence persistence) throws DataAccessException {
        return persistence.get(getSelectQuery());
    }

    public DataObject getThroughPersistence() throws DataAccessException {
        return getThroughPersistence(SyMUtil.getPersistence());
    }

    public DataObject getThroughPersistenceLite() throws DataAccessException {
        return getThroughPersistence(SyMUtil.getPersistenceLite());
    }

    public DataObject getThroughCachedPersistence() throws DataAccessException {
        return getThroughPersistence(SyMUtil.getCachedPersistence());
    }

    public DataObject getThroughReadOnlyPersistence() throws DataAccessException {
        return getThroughPersistence(SyMUtil.getReadOnlyPersistence());
    }

    // SQLException and QueryConstructionException pass through unchanged. Any other exception,
    // checked or runtime, is wrapped in an SQLException that keeps its message and cause, so
    // callers only handle the two declared types.
    public DMDataSetWrapper getThroughRelationalAPI() throws SQLException, QueryConstructionException {
        try {
            return DMDataSetWrapper.executeQuery(getSelectQuery());
        }
        catch (final SQLException | QueryConstructionException e){
            throw e;
        }
        catch (final Exception e){
            throw new SQLException(e.getMessage(), e);
        }
    }

}
