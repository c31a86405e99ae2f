package com.me.devicemanagement.framework.webclient.reports;

import com.adventnet.ds.query.SelectQuery;

/**
 * A product's change to the query of a report BI (analytics) table before it is run, such as computed columns.
 */
public interface ReportBISelectQueryTransformer {

    /** The query to run for the BI table of that name (the given one, changed or not). */
    SelectQuery transformSelectQuery(String tableName, SelectQuery tableSelect);
}
