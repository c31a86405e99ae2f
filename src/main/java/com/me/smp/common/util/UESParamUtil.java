/*
 * Keeps the security add-on's name/value parameters of table UESParams behind a map shared by all
 * threads. Reads try the map first and fall back to the table. A table read or a write puts the
 * value in the map, and nothing else fills or clears it. So a row changed by other code stays
 * stale in getUESParameter until one of these methods touches that name.
 */
package com.me.smp.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The security add-on's own parameters (table UESParams, name and value), read through a cache.
 */
public class UESParamUtil {

    private static final Logger LOGGER = Logger.getLogger("SecurityAddonLogger");
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private static Criteria byName(String name) {
        return new Criteria(Column.getColumn("UESParams", "PARAM_NAME"), name, QueryConstants.EQUAL);
    }

    /** The parameter's value; null when it is not set. */
    public static String getUESParameter(String name) {
        String value = CACHE.get(name);
        // A missing parameter is never cached, so each lookup of an unset name goes to the
        // database again.
        return value != null ? value : getUESParameterFromDB(name);
    }

    /** The parameter's value as stored; null when it is not set. */
    public static String getUESParameterFromDB(String name) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("UESParams", byName(name));
            // Only the first UESParams row's value is read if several rows share the name.
            String value = dobj.isEmpty() ? null : (String) dobj.getFirstValue("UESParams", "PARAM_VALUE");
            if (value != null) {
                CACHE.put(name, value);
            }
            return value;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the parameter " + name, ex);
            return null;
        }
    }

    /** Sets the parameter. */
    public static void addOrUpdateUESParameter(String name, String value) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("UESParams", byName(name));
            if (dobj.isEmpty()) {
                Row row = new Row("UESParams");
                row.set("PARAM_NAME", name);
                row.set("PARAM_VALUE", value);
                dobj.addRow(row);
                SyMUtil.getPersistence().add(dobj);
            } else {
                Row row = dobj.getFirstRow("UESParams");
                row.set("PARAM_VALUE", value);
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
            // The map is updated only after the add or update call has returned, so a failed write
            // leaves the cached value as it was.
            CACHE.put(name, value);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to set the parameter " + name, ex);
        }
    }
}
