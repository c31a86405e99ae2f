/*
 * Removes the Filter rows whose FILTER_ID matches the given id, through one instance that every
 * caller shares.
 */
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

/**
 * Deletes filters; a filter's expressions, components, values, parameters and relations go with
 * it.
 */
public class FilterHandlerCore {

    private static FilterHandlerCore filterHandlerCore = null;

    /**
     * Creates the one instance on the first call. It is synchronized so that two threads calling
     * first at the same moment cannot each build their own.
     */
    public static synchronized FilterHandlerCore getInstance() {
        if (filterHandlerCore == null) {
            filterHandlerCore = new FilterHandlerCore();
        }
        return filterHandlerCore;
    }

    public void deleteFilter(Long filterId) throws DataAccessException {
        // A single delete by criteria on Filter; the call itself names no child table.
        DataAccess.delete(new Criteria(Column.getColumn("Filter", "FILTER_ID"), filterId, QueryConstants.EQUAL));
    }
}
