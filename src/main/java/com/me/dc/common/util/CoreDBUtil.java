package com.me.dc.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small database checks shared by the DC modules. A check that cannot read the database logs the
 * failure and answers as if nothing were found.
 */
public class CoreDBUtil {

    private static final Logger LOGGER = Logger.getLogger(CoreDBUtil.class.getName());

    private CoreDBUtil() {
    }

    /**
     * True when no row of the table matches the criteria (null: any row); only the given column is
     * read.
     */
    public static boolean checkIfTableEmpty(String tableName, Criteria criteria, Column column) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(column);
        query.setCriteria(criteria);
        query.setRange(new Range(0, 1));
        try {
            return DataAccess.get(query).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the table " + tableName, ex);
            return true;
        }
    }

    /**
     * True when at least noOfRows rows of the table match the criteria (null: any row).
     */
    public static boolean checkNoOfTableRows(String tableName, Criteria criteria, Column column, int noOfRows) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(column.getTableAlias(), "*"));
        query.setCriteria(criteria);
        query.setRange(new Range(0, noOfRows));
        try {
            return DataAccess.get(query).size(tableName) >= noOfRows;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the table " + tableName, ex);
            return false;
        }
    }

    /**
     * The OS platform of the computer (OS_PLATFORM of its Computer row: 1 Windows, 2 macOS, ...),
     * or -1 when the computer has no row.
     */
    public static int getOperatingSystemType(Long resourceID) {
        try {
            DataObject dataObject = DataAccess.get("Computer", new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Computer");
                Object osPlatform = row.get("OS_PLATFORM");
                if (osPlatform != null) {
                    return ((Number) osPlatform).intValue();
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read the OS platform of the computer " + resourceID, ex);
        }
        return -1;
    }
}
