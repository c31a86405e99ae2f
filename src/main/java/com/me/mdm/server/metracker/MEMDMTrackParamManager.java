/*
 * Keeps usage counters in MEMDMTrackParams, keyed by customer, module and parameter name, through
 * one shared instance. Its synchronized increment reads the row, inserts it at one or adds one to
 * it, and writes it back. Failures are logged, not thrown to the caller.
 */
package com.me.mdm.server.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts how often the MDM features are used, per customer, module and parameter (MEMDMTrackParams).
 */
public class MEMDMTrackParamManager {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static final String TABLE = "MEMDMTrackParams";

    private static final MEMDMTrackParamManager INSTANCE = new MEMDMTrackParamManager();

    public static MEMDMTrackParamManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds one to the count of the parameter; a count not yet kept starts at one.
     */
    public synchronized void incrementTrackValue(Long customerId, String moduleName, String paramName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(TABLE, "MODULE_NAME"), moduleName, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            DataObject dataObject = DataAccess.get(TABLE, criteria);
            if (dataObject.isEmpty()) {
                Row row = new Row(TABLE);
                row.set("CUSTOMER_ID", customerId);
                row.set("MODULE_NAME", moduleName);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", 1L);
                dataObject.addRow(row);
            } else {
                Row row = dataObject.getRow(TABLE);
                Object value = row.get("PARAM_VALUE");
                // The stored value is parsed from its text, so a count held as a number or a
                // string both work and null counts as zero; for example, 4 becomes 5.
                row.set("PARAM_VALUE", (value == null ? 0L : Long.parseLong(value.toString())) + 1L);
                dataObject.updateRow(row);
            }
            // One update call writes both cases: the added row is inserted and the changed row is
            // updated.
            DataAccess.update(dataObject);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot count " + moduleName + "." + paramName + " of customer " + customerId, ex);
        }
    }
}
