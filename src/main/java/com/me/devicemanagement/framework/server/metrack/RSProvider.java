package com.me.devicemanagement.framework.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gathers the results of a module's tracking queries into one result set: the first row of each query, each
 * selected column under its alias (else its name), as text in a map of the configured response type
 * (java.util.HashMap or java.util.Properties). A column of a query that failed holds DEFAULT_COUNT, an empty
 * value DEFAULT_VALUE.
 */
public class RSProvider extends MEQueryTrackerConstants {

    private static final Logger LOGGER = Logger.getLogger("METrackLog");

    private static RSProvider rsProvider = null;

    public static synchronized RSProvider getInstance() {
        if (rsProvider == null) {
            rsProvider = new RSProvider();
        }
        return rsProvider;
    }

    /**
     * Adds the query's values to the result set; without one (the module's first query) a result set with
     * an empty map of the response type is started.
     */
    public DMModuleTrackerResultSet getResultSet(SelectQuery selectQuery, DMDataSetWrapper ds, String responseType, String moduleName, DMModuleTrackerResultSet rs) {
        if (rs == null) {
            rs = DMModuleTrackerResultSet.getInstance();
            rs.setData(newResult(responseType));
        }
        if (selectQuery == null) {
            return rs;
        }
        Map result = (Map) rs.getData();
        List<Column> columns = selectQuery.getSelectColumns();
        boolean hasRow = ds != null && ds.next();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            String key = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
            Object value = hasRow ? ds.getValue(i + 1) : null;
            result.put(key, ds == null ? DEFAULT_COUNT : (value == null ? DEFAULT_VALUE : String.valueOf(value)));
        }
        LOGGER.log(Level.FINE, "Tracking values of module {0}: {1}", new Object[]{moduleName, result});
        return rs;
    }

    private Map newResult(String responseType) {
        try {
            return (Map) Class.forName(responseType).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unknown response type {0}; using java.util.HashMap", responseType);
            return new java.util.HashMap();
        }
    }
}
