/*
 * Reads and writes the crawler sync's name/value parameters in two tables, CrawlerParams and
 * StaticCrawlerParams, each looked up by PARAM_NAME with a string PARAM_VALUE. The public static
 * methods only choose the table and pass on to getParam or updateParam, which do the work. Every
 * failure is logged to the CRS logger and swallowed, so no caller sees an exception. Only
 * StaticCrawlerParams rows can be deleted here.
 */
package com.adventnet.sym.server.crawler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parameters of the crawler (CRS) sync: CrawlerParams, which follow the data being synced, and
 * StaticCrawlerParams, which keep the sync's own state (retries, versions, paths).
 */
public class DBCrawlerSyncUtil {

    private static Logger logger = Logger.getLogger("CRSLogger");

    private static DBCrawlerSyncUtil dbCrawlerSyncUtil = null;

    /**
     * Lazily creates the shared instance under synchronization. Every other member is static, so
     * the instance carries no state.
     */
    public static synchronized DBCrawlerSyncUtil getInstance() {
        if (dbCrawlerSyncUtil == null) {
            dbCrawlerSyncUtil = new DBCrawlerSyncUtil();
        }
        return dbCrawlerSyncUtil;
    }

    public static String getCrawlerParam(String paramName) {
        return getParam("CrawlerParams", paramName);
    }

    public static void updateCrawlerParam(String paramName, String paramValue) {
        updateParam("CrawlerParams", paramName, paramValue);
    }

    public static String getStaticCrawlerParam(String paramName) {
        return getParam("StaticCrawlerParams", paramName);
    }

    public static void updateStaticCrawlerParam(String paramName, String paramValue) {
        updateParam("StaticCrawlerParams", paramName, paramValue);
    }

    public static void deleteStaticCrawlerParam(String paramName) {
        try {
            // Deletes every StaticCrawlerParams row with the name. A failure is only logged.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("StaticCrawlerParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while deleting crawler parameter " + paramName, ex);
        }
    }

    /**
     * Returns the PARAM_VALUE of the first matching row. It returns null both when no row has the
     * name and when the read fails, so a caller can't tell the two apart.
     */
    private static String getParam(String tableName, String paramName) {
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                return (String) dataObject.getFirstValue(tableName, "PARAM_VALUE");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while reading " + tableName + " " + paramName, ex);
        }
        return null;
    }

    /**
     * Works as an upsert: it adds a row when none has the name and otherwise overwrites the value
     * of the first one found. A failure is logged and not passed on, so the caller can't tell that
     * nothing was stored.
     */
    private static void updateParam(String tableName, String paramName, String paramValue) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject dataObject = persistence.get(tableName, new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            Row row = dataObject.getRow(tableName);
            if (row == null) {
                row = new Row(tableName);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                dataObject.addRow(row);
                persistence.add(dataObject);
            } else {
                row.set("PARAM_VALUE", paramValue);
                dataObject.updateRow(row);
                persistence.update(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while updating " + tableName + " " + paramName, ex);
        }
    }
}
