package com.me.devicemanagement.onpremise.server.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * The builds the server has run (DCServerBuildHistory: BUILD_NUMBER, BUILD_TYPE, BUILD_DETECTED_AT); the
 * highest is the one it runs now.
 */
public class DCServerBuildHistoryProvider {
    private static DCServerBuildHistoryProvider provider = null;

    public static synchronized DCServerBuildHistoryProvider getInstance() {
        if (provider == null) {
            provider = new DCServerBuildHistoryProvider();
        }
        return provider;
    }

    /**
     * The build the server runs, the highest it has recorded; 0 when none is recorded.
     */
    public int getCurrentBuildNumberFromDB() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DCServerBuildHistory"));
        Column buildNumber = Column.getColumn("DCServerBuildHistory", "BUILD_NUMBER");
        query.addSelectColumn(buildNumber);
        query.addSortColumn(new SortColumn(buildNumber, false));
        try {
            DataObject dobj = SyMUtil.getPersistence().get(query);
            if (dobj == null || dobj.isEmpty()) {
                return 0;
            }
            return ((Number) dobj.getFirstValue("DCServerBuildHistory", "BUILD_NUMBER")).intValue();
        } catch (DataAccessException ex) {
            throw new IllegalStateException("Unable to read the server's build number", ex);
        }
    }
}
