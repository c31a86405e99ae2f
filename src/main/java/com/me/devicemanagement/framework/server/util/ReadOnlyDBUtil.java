package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;

/**
 * Reads meant for the database's read-only copy, so long counts do not load the main database; this server
 * has the one database, which serves them.
 */
public class ReadOnlyDBUtil {

    /** The count a counting query (its first column) gives; 0 when it gives no row or no value. */
    public static int getRecordCount(SelectQuery countQuery) throws Exception {
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(countQuery, true);
        if (!ds.next()) {
            return 0;
        }
        Object count = ds.getValue(1);
        return count == null ? 0 : ((Number) count).intValue();
    }

    private ReadOnlyDBUtil() {
    }
}
