package com.me.idps.core.util;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the queries the directory and its neighbours build, through the persistence layer.
 */
public class DirectoryQueryutil {

    private static final Logger LOGGER = Logger.getLogger("IDPSLogger");

    /** Runs the update and gives the number of rows it changed; logQuery also logs the query. */
    public static int executeUpdateQuery(UpdateQuery updateQuery, boolean logQuery) throws Exception {
        int updatedRows = DataAccess.update(updateQuery);
        if (logQuery) {
            LOGGER.log(Level.INFO, "{0} rows of {1} updated", new Object[]{updatedRows, updateQuery.getTableName()});
        }
        return updatedRows;
    }
}
