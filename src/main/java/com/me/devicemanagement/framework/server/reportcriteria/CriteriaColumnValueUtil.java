/*
 * Builds, for a list of report column ids, a map from each column's shown name to its
 * stored-value-to-display-value pairs. It reads CRColumns first to learn each id's alias, then
 * CriteriaColumnValues for the same ids, and joins the two by COLUMN_ID. A lazily made shared
 * instance serves all callers.
 */
package com.me.devicemanagement.framework.server.reportcriteria;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The values a report column stores and how each is shown (CriteriaColumnValues: COLUMN_ID, COLUMN_VALUE,
 * DISPLAY_VALUE).
 */
public class CriteriaColumnValueUtil {

    private static final Logger LOGGER = Logger.getLogger(CriteriaColumnValueUtil.class.getName());

    private static CriteriaColumnValueUtil instance;

    /**
     * Synchronized so that concurrent first calls create and share a single instance.
     */
    public static synchronized CriteriaColumnValueUtil getInstance() {
        if (instance == null) {
            instance = new CriteriaColumnValueUtil();
        }
        return instance;
    }

    /**
     * For each of the report columns, by its alias (CRColumns.COLUMN_NAME_ALIAS, else its name): the stored values to
     * the values shown. Columns with no values stored are left out.
     */
    public HashMap getTransformValues(ArrayList columnIDs) {
        HashMap<String, HashMap<String, String>> valuesByAlias = new HashMap<>();
        // A null or empty id list returns an empty map without querying either table.
        if (columnIDs == null || columnIDs.isEmpty()) {
            return valuesByAlias;
        }
        try {
            // Keys are COLUMN_ID as a long, so that an Integer 5 from one row and a Long 5 from
            // another both find key 5L.
            HashMap<Object, String> aliasByID = new HashMap<>();
            Iterator columns = SyMUtil.getPersistence().get("CRColumns",
                    new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnIDs.toArray(), QueryConstants.IN)).getRows("CRColumns");
            while (columns.hasNext()) {
                Row column = (Row) columns.next();
                Object alias = column.get("COLUMN_NAME_ALIAS");
                // A null COLUMN_NAME_ALIAS falls back to COLUMN_NAME.
                aliasByID.put(((Number) column.get("COLUMN_ID")).longValue(), alias != null ? alias.toString() : (String) column.get("COLUMN_NAME"));
            }
            DataObject valuesDO = SyMUtil.getPersistence().get("CriteriaColumnValues",
                    new Criteria(Column.getColumn("CriteriaColumnValues", "COLUMN_ID"), columnIDs.toArray(), QueryConstants.IN));
            Iterator values = valuesDO.getRows("CriteriaColumnValues");
            while (values.hasNext()) {
                Row value = (Row) values.next();
                String alias = aliasByID.get(((Number) value.get("COLUMN_ID")).longValue());
                // Value rows whose column id has no CRColumns row are skipped.
                if (alias != null) {
                    // Columns sharing an alias merge into one inner map, and a repeated
                    // COLUMN_VALUE keeps the last row's DISPLAY_VALUE.
                    valuesByAlias.computeIfAbsent(alias, k -> new HashMap<>()).put((String) value.get("COLUMN_VALUE"), (String) value.get("DISPLAY_VALUE"));
                }
            }
        } catch (Exception ex) {
            // After a failure, whatever was gathered before it is still returned.
            LOGGER.log(Level.WARNING, "Unable to read the stored values of the columns " + columnIDs, ex);
        }
        return valuesByAlias;
    }
}
