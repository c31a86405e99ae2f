package com.me.devicemanagement.framework.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The report BI (analytics) tables' definitions (ReportBIQuery, ReportBIQueryExtn, ReportBITableAssociation
 * ...) and the deletions kept for them (ReportBIDeletedData). Only the lookups, the cleanup and the column
 * names of a query are here; the rest of the BI data collection (its queries, column transforms and module
 * rules) is not in this tree.
 */
public class ReportBIUtil {

    private static final Logger LOGGER = Logger.getLogger("ReportBILogger");

    /** The rows of the BI definition table under the criteria; null when they cannot be read. */
    public static DataObject getReportBITableDetails(String tableName, Criteria criteria) {
        try {
            return SyMUtil.getPersistence().get(tableName, criteria);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read " + tableName, ex);
            return null;
        }
    }

    /** Removes the deletions recorded before the time (ms), which every BI sync has sent by then. */
    public static void cleanupReportBIDeletedDataTable(long leastSyncTime) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("ReportBIDeletedData");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("ReportBIDeletedData", "DB_UPDATED_TIME"), leastSyncTime, QueryConstants.LESS_THAN));
        SyMUtil.getPersistence().delete(deleteQuery);
        LOGGER.log(Level.INFO, "Removed the report BI deletions recorded before {0}", leastSyncTime);
    }

    /** The names the query's columns come back under (each one's alias, else its name), in the query's order. */
    public static String[] getColumnsForSelectQuery(com.adventnet.ds.query.SelectQuery selectQuery) {
        java.util.List<Column> columns = selectQuery.getSelectColumns();
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            Column column = columns.get(i);
            names[i] = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
        }
        return names;
    }

    /** The report columns (CRColumns) under the criteria; null when they cannot be read. */
    public static DataObject getColumnDetailsForCriteria(Criteria criteria) {
        return getReportBITableDetails("CRColumns", criteria);
    }
}
