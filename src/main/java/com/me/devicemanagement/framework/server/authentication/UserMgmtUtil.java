/*
 * Reads, writes and deletes named text parameters in the UserMgmtParams table through the
 * persistence layer from SyMUtil, finding each one by an exact match on PARAMS_NAME. Every public
 * method catches its own exceptions, logs them as warnings and carries on. A failed read therefore
 * looks like an unset parameter, and a failed write or delete gives the caller no sign.
 * addOrUpdateUserMgmtParameters sends each map entry through updateUserMgmtParameter, one database
 * round trip per entry.
 */
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The user management's parameters, kept in UserMgmtParams (PARAMS_NAME, PARAMS_VALUE).
 */
public class UserMgmtUtil {

    private static final Logger LOGGER = Logger.getLogger("UserManagementLogger");

    private static Criteria nameCriteria(String name) {
        return new Criteria(Column.getColumn("UserMgmtParams", "PARAMS_NAME"), name, QueryConstants.EQUAL);
    }

    /** The parameter's value; null when it is not set. */
    public static String getUserMgmtParameter(String name) {
        // An empty result and a database error both end in null, so callers can't tell them apart.
        try {
            DataObject dobj = SyMUtil.getPersistence().get("UserMgmtParams", nameCriteria(name));
            return dobj == null || dobj.isEmpty() ? null : (String) dobj.getFirstValue("UserMgmtParams", "PARAMS_VALUE");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read user management parameter " + name, ex);
            return null;
        }
    }

    /** Sets the parameter, adding it where it is not set yet. */
    public static void updateUserMgmtParameter(String name, String value) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("UserMgmtParams", nameCriteria(name));
            // With no row yet, a new one is inserted; otherwise only the first matching row gets
            // the new value and is written back.
            if (dobj == null || dobj.isEmpty()) {
                Row row = new Row("UserMgmtParams");
                row.set("PARAMS_NAME", name);
                row.set("PARAMS_VALUE", value);
                DataObject added = DataAccess.constructDataObject();
                added.addRow(row);
                SyMUtil.getPersistence().add(added);
            } else {
                Row row = dobj.getFirstRow("UserMgmtParams");
                row.set("PARAMS_VALUE", value);
                dobj.updateRow(row);
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to set user management parameter " + name, ex);
        }
    }

    /** Sets each parameter of the map to its value as text. */
    public static void addOrUpdateUserMgmtParameters(Map data) {
        for (Object name : data.keySet()) {
            Object value = data.get(name);
            // Keys and values become text through String.valueOf, e.g. an Integer 5 is stored as
            // "5". A null value stays null instead of becoming the text "null".
            updateUserMgmtParameter(String.valueOf(name), value == null ? null : String.valueOf(value));
        }
    }

    /**
     * The array and its names must not be null, since the loop reads each element.
     */
    public static void deleteUserMgmtParameter(String[] names) {
        for (String name : names) {
            try {
                // Each name is deleted on its own, so a failure on one is logged and the remaining
                // names are still tried.
                SyMUtil.getPersistence().delete(nameCriteria(name));
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Unable to delete user management parameter " + name, ex);
            }
        }
    }
}
