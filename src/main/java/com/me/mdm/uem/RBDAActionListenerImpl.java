/*
 * Both public methods read a "technicianMap" from the request and edit UserDeviceMapping, then
 * return "isSuccessfull", which is false when any step throws. addOrUpdateScope can first delete a
 * login's mappings of computer-backed devices. It then gathers the new rows of every login into
 * one WritableDataObject and writes them in a single add at the end. Its deletes run as each login
 * is reached, so they are already done if a later step throws. removeScope only deletes. The
 * private helpers build the login criteria and turn query rows into lists of ids.
 */
package com.me.mdm.uem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MDM's answers to the role-based device access actions of the endpoint management side
 * (com.me.dc.integration.mdm.mdmactions.RBDAAction names the methods): the devices of the
 * computers in a technician's scope are kept as the technician's devices (UserDeviceMapping).
 */
public class RBDAActionListenerImpl {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    /**
     * "technicianMap": login id to (customer id to device ids). With "deleteAndAdd" true the map
     * is the login's whole computer-device scope, so its mappings of devices that stand against a
     * computer (ComputerToDeviceMapping) are replaced; mappings of other devices stay.
     */
    public JSONObject addOrUpdateScope(JSONObject requestJSON) {
        JSONObject returnObj = new JSONObject();
        Boolean isSuccessful = false;
        try {
            JSONObject technicianMap = requestJSON.getJSONObject("technicianMap");
            boolean deleteAndAdd = requestJSON.optBoolean("deleteAndAdd", false);
            DataObject dataObject = new WritableDataObject();
            for (String technician : technicianMap.keySet()) {
                Long loginId = Long.valueOf(technician);
                // The computer-backed devices are read again for each login. Without
                // "deleteAndAdd" the list is empty, so the delete below is skipped.
                List<Long> computerDevices = deleteAndAdd ? computerDeviceIds() : new ArrayList<>();
                // The empty check keeps an IN criteria with no values from being sent.
                if (!computerDevices.isEmpty()) {
                    SyMUtil.getPersistence().delete(loginCriteria(loginId).and(new Criteria(Column.getColumn("UserDeviceMapping", "RESOURCE_ID"),
                            computerDevices.toArray(), QueryConstants.IN)));
                }
                // The existing mappings are read after the delete. A computer-backed device that
                // is still in the map is therefore added back, and one that has left the map stays
                // removed.
                List<Long> mapped = mappedDeviceIds(loginId);
                JSONObject customerDevices = technicianMap.getJSONObject(technician);
                for (String customer : customerDevices.keySet()) {
                    JSONArray devices = customerDevices.getJSONArray(customer);
                    for (int i = 0; i < devices.length(); i++) {
                        // A value that is not a number throws here, so the call reports failure
                        // and none of the gathered rows are added.
                        Long deviceId = devices.getLong(i);
                        if (!mapped.contains(deviceId)) {
                            Row row = new Row("UserDeviceMapping");
                            row.set("LOGIN_ID", loginId);
                            row.set("RESOURCE_ID", deviceId);
                            dataObject.addRow(row);
                            // Adding the id to the list stops duplicate rows within a login. For
                            // example, if device 10 is listed under both customer 1 and customer 2
                            // for login 5, only one row is added.
                            mapped.add(deviceId);
                        }
                    }
                }
            }
            // A single add writes the rows of every login; nothing new is added when each device
            // was already mapped.
            SyMUtil.getPersistence().add(dataObject);
            isSuccessful = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating the technicians' device scope", e);
        }
        returnObj.put("isSuccessfull", isSuccessful);
        return returnObj;
    }

    /** "technicianMap": login id to the device ids it no longer sees. */
    public JSONObject removeScope(JSONObject requestJSON) {
        JSONObject returnObj = new JSONObject();
        Boolean isSuccessful = false;
        try {
            JSONObject technicianMap = requestJSON.getJSONObject("technicianMap");
            for (String technician : technicianMap.keySet()) {
                // Unlike addOrUpdateScope, each login maps straight to an array of device ids,
                // with no customer level.
                JSONArray devices = technicianMap.getJSONArray(technician);
                List<Long> deviceIds = new ArrayList<>();
                for (int i = 0; i < devices.length(); i++) {
                    deviceIds.add(devices.getLong(i));
                }
                // A login with an empty array is skipped, so no IN criteria without values is
                // built.
                if (!deviceIds.isEmpty()) {
                    SyMUtil.getPersistence().delete(loginCriteria(Long.valueOf(technician)).and(
                            new Criteria(Column.getColumn("UserDeviceMapping", "RESOURCE_ID"), deviceIds.toArray(), QueryConstants.IN)));
                }
            }
            isSuccessful = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while removing devices from the technicians' scope", e);
        }
        returnObj.put("isSuccessfull", isSuccessful);
        return returnObj;
    }

    private static Criteria loginCriteria(Long loginId) {
        return new Criteria(Column.getColumn("UserDeviceMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
    }

    /**
     * This covers every UserDeviceMapping row of the login, whichever customer the device belongs
     * to.
     */
    private static List<Long> mappedDeviceIds(Long loginId) throws Exception {
        return columnValues(SyMUtil.getPersistence().get("UserDeviceMapping", loginCriteria(loginId)), "UserDeviceMapping", "RESOURCE_ID");
    }

    /** The MDM devices that stand against a computer (-1 marks a computer whose device is gone). */
    private static List<Long> computerDeviceIds() throws Exception {
        List<Long> ids = columnValues(SyMUtil.getPersistence().get("ComputerToDeviceMapping",
                new Criteria(Column.getColumn("ComputerToDeviceMapping", "DEVICE_ID"), null, QueryConstants.NOT_EQUAL)), "ComputerToDeviceMapping", "DEVICE_ID");
        // Only DEVICE_ID values that pass the not-equal-null criteria remain, and -1 entries are
        // dropped here.
        ids.removeIf(id -> id == -1L);
        return ids;
    }

    private static List<Long> columnValues(DataObject dataObject, String table, String column) throws Exception {
        List<Long> values = new ArrayList<>();
        Iterator rows = dataObject.getRows(table);
        while (rows.hasNext()) {
            // Each value is cast to Long, so the column must hold Long values.
            values.add((Long) ((Row) rows.next()).get(column));
        }
        return values;
    }
}
