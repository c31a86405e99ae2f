/*
 * Reads and writes one device's inventory rows through MDMUtil.getPersistence(): its supervision
 * flag, its device and model columns, its serial number, whether a wipe command was assigned to
 * it, and the user currently logged on to it. The instance methods are reached through the lazily
 * created getInstance singleton, while the serial number update is static. The methods handle
 * failure differently: the supervision and wipe checks log the error and return false, the serial
 * update only logs it, getDeviceInfo wraps it in a SyMException, and the logon lookup passes it to
 * the caller.
 */
package com.adventnet.sym.server.mdm.inv;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Look-ups and updates of the MDM device inventory (MdDeviceInfo with its model, MdModelInfo).
 */
public class InventoryUtil {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /**
     * Created on the first getInstance call; getInstance is synchronized on the class so that two
     * threads never create two instances.
     */
    private static InventoryUtil inventoryUtil = null;

    public static synchronized InventoryUtil getInstance() {
        if (inventoryUtil == null) {
            inventoryUtil = new InventoryUtil();
        }
        return inventoryUtil;
    }

    /** Whether the device reported itself supervised (MdDeviceInfo.IS_SUPERVISED). */
    public Boolean isSupervisedDevice(Long resourceID) {
        try {
            DataObject dataObject = MDMUtil.getPersistence().get("MdDeviceInfo", new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                // Boolean.TRUE.equals counts a null or non-Boolean value as not supervised.
                return Boolean.TRUE.equals(dataObject.getFirstValue("MdDeviceInfo", "IS_SUPERVISED"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while reading the supervision of device " + resourceID, ex);
        }
        // False is also returned when the device has no row or the read fails, so callers cannot
        // tell "not supervised" from "unknown".
        return false;
    }

    /**
     * Adds the device's inventory (the MdDeviceInfo columns and its model's MdModelInfo columns, by
     * column name) to the given map and returns it; an empty map when the device has no inventory.
     */
    public HashMap getDeviceInfo(long resourceID, HashMap deviceInfo) throws SyMException {
        // The caller's map is filled in place and returned; entries it already holds stay unless a
        // column of the same name overwrites them.
        HashMap result = deviceInfo == null ? new HashMap() : deviceInfo;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdDeviceInfo"));
            // The left join keeps a device that has no model, in which case no MdModelInfo row
            // comes back and only the device columns are added.
            query.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // The model columns are put after the device columns, so a column name found in
                // both tables ends up with the MdModelInfo value.
                putColumns(dataObject.getFirstRow("MdDeviceInfo"), result);
                Row model = dataObject.getRow("MdModelInfo");
                if (model != null) {
                    putColumns(model, result);
                }
            }
        } catch (Exception ex) {
            throw new SyMException(1002, "Cannot read the inventory of device " + resourceID, ex);
        }
        return result;
    }

    private static void putColumns(Row row, HashMap map) {
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            // Null columns are skipped, so a null value never replaces an entry the caller's map
            // already had.
            if (value != null) {
                map.put(column, value);
            }
        }
    }

    /** Stores the serial number the device reported (MdDeviceInfo.SERIAL_NUMBER). */
    public static void updateSerialNumberForResource(String serialNumber, Long resourceID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("MdDeviceInfo", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            DataObject dataObject = MDMUtil.getPersistence().get("MdDeviceInfo", criteria);
            // Without a row, a new row holding only RESOURCE_ID and SERIAL_NUMBER is inserted;
            // otherwise only the serial is changed and the other columns stay as they are.
            if (dataObject.isEmpty()) {
                Row row = new Row("MdDeviceInfo");
                row.set("RESOURCE_ID", resourceID);
                row.set("SERIAL_NUMBER", serialNumber);
                dataObject.addRow(row);
                MDMUtil.getPersistence().add(dataObject);
            } else {
                Row row = dataObject.getFirstRow("MdDeviceInfo");
                row.set("SERIAL_NUMBER", serialNumber);
                dataObject.updateRow(row);
                MDMUtil.getPersistence().update(dataObject);
            }
        } catch (Exception ex) {
            // Failures are only logged, so the caller is not told that the serial number was not
            // stored.
            LOGGER.log(Level.WARNING, "Exception while updating the serial number of device " + resourceID, ex);
        }
    }

    /**
     * Whether the server sent the device a wipe: an EraseDevice or CorporateWipe command is assigned
     * to its UDID.
     */
    public boolean isWipedFromServer(String udid) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdCommandsToDevice"));
            query.addJoin(new Join("MdCommandsToDevice", "MdCommands", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"));
            query.addSelectColumn(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("MdCommandsToDevice", "COMMAND_REPOSITORY_TYPE"));
            // Commands are matched by the device's UDID, not its resource id, and either wipe type
            // is enough.
            query.setCriteria(new Criteria(Column.getColumn("MdCommandsToDevice", "UDID"), udid, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdCommands", "COMMAND_TYPE"), new String[]{"EraseDevice", "CorporateWipe"}, QueryConstants.IN)));
            // Any matching row makes the result true; the selected columns are only there so the
            // query returns rows.
            return !MDMUtil.getPersistence().get(query).isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while checking the wipe of device " + udid, ex);
            // A failed query gives the same false as a device that was never sent a wipe.
            return false;
        }
    }

    /**
     * The user logged on to the device's system now: its current logon record (CurrentComputerLogon,
     * UserLogonInfo) with the user's name, as logon_user_name and logon_time; empty when the device
     * has no current logon.
     */
    public JSONObject getSystemLoggedInDeviceDetailsJSON(Long resourceID) throws Exception {
        JSONObject loginDetails = new JSONObject();
        SelectQuery query = new SelectQueryImpl(Table.getTable("CurrentComputerLogon"));
        query.addJoin(new Join("CurrentComputerLogon", "UserLogonInfo", new String[]{"RECORD_ID"}, new String[]{"RECORD_ID"}, Join.INNER_JOIN));
        // The second join supplies the user's NAME; a logon record whose user has no Resource row
        // is dropped by the inner join.
        query.addJoin(new Join("UserLogonInfo", "Resource", new String[]{"USER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("UserLogonInfo", "*"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CurrentComputerLogon", "COMPUTER_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        DataObject dataObject = MDMUtil.getPersistence().get(query);
        if (!dataObject.isEmpty()) {
            // When several logon rows match, only the first row of the data object is used.
            loginDetails.put("logon_user_name", dataObject.getFirstValue("Resource", "NAME"));
            Object logonTime = dataObject.getFirstValue("UserLogonInfo", "LOGON_TIME");
            // logon_time is left out when the record has no time, so callers must check for the
            // key before reading it.
            if (logonTime != null) {
                loginDetails.put("logon_time", logonTime);
            }
        }
        return loginDetails;
    }
}
