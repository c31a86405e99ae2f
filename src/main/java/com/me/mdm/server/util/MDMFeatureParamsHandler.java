/*
 * Answers whether a named feature is on by reading its MDMFeatureParams row once per name and
 * keeping the result in an in-memory map on the single instance. isFeatureEnabled fills the map on
 * a miss. updateMDMFeatureParameter writes the row and then sets the map entry, so later reads see
 * the new value without a query. clearCache makes every name be read from the table again.
 */
package com.me.mdm.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MDM feature switches, one row a feature in MDMFeatureParams (FEATURE_NAME, IS_ENABLED). A feature
 * without a row is off. Values read are cached until {@link #clearCache()} or an update.
 */
public class MDMFeatureParamsHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    private static final String TABLE = "MDMFeatureParams";

    private static final MDMFeatureParamsHandler INSTANCE = new MDMFeatureParamsHandler();

    /**
     * ConcurrentHashMap lets request threads read and fill the map at the same time. It cannot
     * hold a null key, which is why a null name is answered before any lookup.
     */
    private final Map<String, Boolean> cache = new ConcurrentHashMap<>();

    private MDMFeatureParamsHandler() {
    }

    public static MDMFeatureParamsHandler getInstance() {
        return INSTANCE;
    }

    public boolean isFeatureEnabled(String featureName) {
        if (featureName == null) {
            return false;
        }
        Boolean enabled = this.cache.get(featureName);
        if (enabled == null) {
            // Two threads that miss the same name may both query the table, and each puts what it
            // read. The race costs only an extra read.
            enabled = readFeature(featureName);
        }
        return enabled;
    }

    /**
     * Turns the feature on or off, adding its row when it has none.
     */
    public static void updateMDMFeatureParameter(String featureName, boolean enabled) {
        try {
            DataObject dataObject = DataAccess.get(TABLE, nameCriteria(featureName));
            if (dataObject.isEmpty()) {
                Row row = new Row(TABLE);
                row.set("FEATURE_NAME", featureName);
                row.set("IS_ENABLED", enabled);
                dataObject.addRow(row);
            } else {
                Row row = dataObject.getRow(TABLE);
                row.set("IS_ENABLED", enabled);
                dataObject.updateRow(row);
            }
            DataAccess.update(dataObject);
            // The map is set only after the database update succeeds, so it holds no value that
            // failed to store.
            INSTANCE.cache.put(featureName, enabled);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot update the MDM feature parameter " + featureName, ex);
            // On failure the entry is dropped rather than kept, so the next isFeatureEnabled reads
            // the row again.
            INSTANCE.cache.remove(featureName);
        }
    }

    public void clearCache() {
        this.cache.clear();
    }

    private static boolean readFeature(String featureName) {
        try {
            DataObject dataObject = DataAccess.get(TABLE, nameCriteria(featureName));
            boolean enabled = false;
            if (!dataObject.isEmpty()) {
                Object value = dataObject.getRow(TABLE).get("IS_ENABLED");
                // A Boolean true, or the text "true" in any case, counts as on. A null value or
                // any other text counts as off.
                enabled = value != null && Boolean.parseBoolean(value.toString());
            }
            INSTANCE.cache.put(featureName, enabled);
            return enabled;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the MDM feature parameter " + featureName, ex);
        }
        // A failed read answers off without caching anything, so the next call queries the table
        // again.
        return false;
    }

    private static Criteria nameCriteria(String featureName) {
        return new Criteria(Column.getColumn(TABLE, "FEATURE_NAME"), featureName, QueryConstants.EQUAL);
    }
}
