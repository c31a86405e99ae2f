package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;

/**
 * Runs a read-only query (reports, counts) where read-only queries go. This server keeps one database, so
 * they run on it through DMDataSetWrapper.
 */
public class DMReadOnlyDataSetWrapper {

    public static DMDataSetWrapper executeQuery(SelectQuery query) throws Exception {
        return DMDataSetWrapper.executeQuery(query);
    }
}
