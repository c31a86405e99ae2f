/*
 * Reads, writes and deletes name/value rows of the UpdateParams table through SyMUtil's
 * persistence, each matched on PARAM_NAME. getUpdateProductMsg builds the console message by
 * reading its keys one by one through getUpdParameter. Failures are logged and not thrown: a read
 * then answers null, and a write or delete does nothing.
 */
package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the check for product updates keeps (UpdateParams: PARAM_NAME, PARAM_VALUE): the update message the
 * console shows, and the state of the check.
 */
public class UpdatesParamUtil {
    private static final Logger LOGGER = Logger.getLogger(UpdatesParamUtil.class.getName());
    private static final String TABLE = "UpdateParams";
    private static final String[] PRODUCT_MSG_KEYS = {"PRODUCT_UPDATE_MSG", "PRODUCT_UPDATE_MSG_TITLE", "UPDATE_DOWNLOAD_URL", "ShowUpdatesForCustomBuild"};

    /**
     * Exact match on PARAM_NAME, shared by read, write and delete so all three address the same
     * rows.
     */
    private static Criteria nameCriteria(String paramName) {
        return new Criteria(Column.getColumn(TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL);
    }

    /** The parameter's value; null when it is not kept. */
    public static String getUpdParameter(String paramName) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, nameCriteria(paramName));
            // When several rows match, only the first one's value is answered.
            return dobj == null || dobj.isEmpty() ? null : (String) dobj.getFirstValue(TABLE, "PARAM_VALUE");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the update parameter " + paramName, ex);
            // A failed read looks the same to the caller as a parameter that is not kept.
            return null;
        }
    }

    /**
     * Synchronized so that two writers in this JVM cannot both find the name missing and both add
     * a row for it.
     */
    public static synchronized void updateUpdParams(String paramName, String paramValue) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get(TABLE, nameCriteria(paramName));
            if (dobj == null || dobj.isEmpty()) {
                Row row = new Row(TABLE);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                DataObject added = DataAccess.constructDataObject();
                added.addRow(row);
                SyMUtil.getPersistence().add(added);
            } else {
                Row row = dobj.getFirstRow(TABLE);
                row.set("PARAM_VALUE", paramValue);
                // Marks the row as changed in dobj, so the update that follows writes the new
                // value.
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to write the update parameter " + paramName, ex);
        }
    }

    public static void deleteUpdParameter(String paramName) {
        try {
            // Removes every row with this name, not just the first.
            SyMUtil.getPersistence().delete(nameCriteria(paramName));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to delete the update parameter " + paramName, ex);
        }
    }

    /**
     * The product update message the console shows: PRODUCT_UPDATE_MSG, PRODUCT_UPDATE_MSG_TITLE,
     * UPDATE_DOWNLOAD_URL and ShowUpdatesForCustomBuild ("false" when not kept), those that are kept.
     */
    public static HashMap<String, String> getUpdateProductMsg() {
        HashMap<String, String> msg = new HashMap<>();
        // Each key is its own query; keys with no value are left out of the map.
        for (String key : PRODUCT_MSG_KEYS) {
            String value = getUpdParameter(key);
            if (value != null) {
                msg.put(key, value);
            }
        }
        // With nothing kept the map is {ShowUpdatesForCustomBuild=false}; a kept "true" is not
        // replaced.
        msg.putIfAbsent("ShowUpdatesForCustomBuild", "false");
        return msg;
    }
}
