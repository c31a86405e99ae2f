/*
 * Turns the driver section of an agent inventory JSON, kept under key "42", into InvDevice,
 * InvDeviceDriver and InvComponent rows, and returns one history hashtable per change. Rows are
 * not written here. They are staged in the shared add and update DataObjects of the
 * InventoryDataPopulator, which is reached through the injected InventoryBasePopulator. Diff data
 * holds "0", "1" and "2" arrays that go to add, delete and update routines; these work on the
 * per-call deviceDO and deviceAddDO. Full data is matched entry by entry against existing rows,
 * missing manufacturer, device type, device and driver rows are created, and after the first scan
 * unreported components are removed. setInventoryBasePopulator must be called before any populate
 * method, and failures surface as SyMException with code 1001.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryDriverDataPopulator {

    /**
     * Passed with every log call so that log lines name this class as their source.
     */
    private static final String SOURCE_NAME = "InventoryDriverDataPopulator";
    /**
     * Static, so all instances log to the "InventoryLog" logger.
     */
    private static Logger logger = Logger.getLogger("InventoryLog");
    /**
     * Working copy for the diff path, rebuilt on each populateDiffDeviceData call. It receives the
     * existing driver rows before any removal or update is applied, deleteDevice and
     * updateDeviceData search and edit it, and at the end it is merged into the shared update
     * DataObject.
     */
    private DataObject deviceDO = null;
    /**
     * Collects the InvComponent and InvDeviceDriver rows built for added diff entries. It is null
     * until the first diff pass, and populateDeviceDriverData merges it into the shared add
     * DataObject after that pass.
     */
    private DataObject deviceAddDO = null;
    /**
     * Gives access to the shared DataObjects, the computer, resource, customer and audit values,
     * and the InventoryDataHandler helpers used by nearly every method.
     */
    private InventoryBasePopulator inventoryBasePopulator = null;

    /**
     * Write-once: once a non-null populator is stored, later calls leave it unchanged, so one
     * instance stays bound to one scan context.
     */
    public void setInventoryBasePopulator(InventoryBasePopulator inventoryBasePopulator) {
        if (this.inventoryBasePopulator == null) {
            this.inventoryBasePopulator = inventoryBasePopulator;
        }
    }

    /**
     * Entry point for both paths. When key "42" is absent, nothing is touched and an empty list is
     * returned. Otherwise the stored rows for this computer, resource and customer are loaded
     * first and handed to whichever path isDiffData selects.
     */
    public List populateDeviceDriverData(JSONObject inventoryData, boolean isDiffData) throws SyMException {
        String sourceMethod = "populateDeviceDriverData";
        List listHistory = new ArrayList();
        try {
            if (inventoryData.has(String.valueOf(42))) {
                // This DataObject is the baseline that both the diff lookups and the full-scan
                // comparison run against.
                DataObject deviceDriverObject = InvDBUtil.getInventoryDataInDB(
                        inventoryBasePopulator.getInventoryDataPopulator().getComputerName(), 
                        inventoryBasePopulator.getInventoryDataPopulator().getResourceID(), 
                        42, 
                        inventoryBasePopulator.getInventoryDataPopulator().getCustomerID(), false);
                // On the diff path the value under "42" must be a JSONObject of change arrays. On
                // the full path it must be a JSONArray, and getJSONArray throws otherwise, which
                // the catch below rewraps.
                if (isDiffData) {
                    listHistory = populateDiffDeviceData(inventoryData, deviceDriverObject);
                    // Rows for added diff entries reach the shared add DataObject only through
                    // this merge. Removed and updated rows go to the update DataObject inside
                    // populateDiffDeviceData.
                    if (deviceAddDO != null) {
                        inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().merge(deviceAddDO);
                    }
                } else {
                    // The full path receives these scan values as plain arguments instead of
                    // reading them from the populator itself.
                    String computerName = inventoryBasePopulator.getInventoryDataPopulator().getComputerName();
                    Long resourceID = inventoryBasePopulator.getInventoryDataPopulator().getResourceID();
                    Long custID = inventoryBasePopulator.getInventoryDataPopulator().getCustomerID();
                    java.lang.Long auditID = inventoryBasePopulator.getInventoryDataPopulator().getAuditID();
                    java.lang.Boolean isFirstScan = inventoryBasePopulator.getInventoryDataPopulator().getFirstScan();
                    listHistory = populateDeviceDriverData(deviceDriverObject, 
                            inventoryData.getJSONArray(String.valueOf(42)), 
                            computerName, resourceID, isFirstScan, custID, auditID);
                }
                SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Completed populating Device Driver details...");
            }
            return listHistory;
        } catch(SyMException e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "SyMException occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        } catch(Exception e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "Exception occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Diff path. recordCounts sums the lengths of the three arrays; for example 2 added, 1 removed
     * and 3 updated entries log 6 under key "42". Removals run before updates, and the returned
     * list holds history only for added and removed entries, because updateDeviceData returns
     * none.
     */
    private List populateDiffDeviceData(JSONObject inventoryData, DataObject deviceDriverObject) throws SyMException {
        String sourceMethod = "populateDiffSWData";
        boolean isMerged = false;
        List listHistory = new ArrayList();
        
        // Fetched once and passed, with each entry's index, to every row the handler builds.
        ArrayList columnsList = InvDBUtil.getInvTableColumnList(42);
        
        // Fresh objects on each call keep rows from an earlier diff pass from being merged a
        // second time.
        this.deviceDO = new WritableDataObject();
        this.deviceAddDO = new WritableDataObject();
        try {
            int recordCounts = 0;
            // optJSONObject yields null when the key is missing or is not an object. In that case
            // nothing is merged and an empty list is returned.
            JSONObject deviceData = inventoryData.optJSONObject(Integer.toString(42));
            if (deviceData != null) {
                if (deviceData.has("0")) {
                    JSONArray addedDevices = deviceData.optJSONArray("0");
                    SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Going to populate added devices");
                    if (addedDevices != null && addedDevices.length() > 0) {
                        int noOfDevice = addedDevices.length();
                        recordCounts += noOfDevice;
                        // Each entry has its own try block. A NullPointerException only skips that
                        // entry, while any other exception from addDeviceData aborts the whole
                        // pass.
                        for (int i = 0; i < noOfDevice; i++) {
                            try {
                                JSONObject device = addedDevices.getJSONObject(i);
                                // Added entries are matched against the baseline passed in, not
                                // deviceDO, which is still empty at this point.
                                Hashtable hash = addDeviceData(deviceDriverObject, device, columnsList, i);
                                // Null or empty history means the entry was null or produced
                                // nothing to record.
                                if (hash != null && hash.size() > 0) {
                                    listHistory.add(hash);
                                }
                            } catch (NullPointerException e) {
                                SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "NullPointerException occurred while adding software details : ", e);
                            }
                        }
                    }
                    SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Completed populating added softwares");
                }
                if (deviceData.has("1")) {
                    JSONArray removedDevices = deviceData.optJSONArray("1");
                    if (removedDevices != null) {
                        int noOfDevice = removedDevices.length();
                        // Length is added even when zero, which leaves the total unchanged.
                        recordCounts += noOfDevice;
                        if (noOfDevice > 0) {
                            // isMerged copies the baseline into deviceDO exactly once, even when
                            // both removals and updates are present. This must happen before
                            // either loop, because both search and modify deviceDO.
                            if (!isMerged) {
                                this.deviceDO.merge(deviceDriverObject);
                                isMerged = true;
                            }
                            SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Going to populate removed devices");
                            for (int i = 0; i < noOfDevice; i++) {
                                try {
                                    JSONObject device = removedDevices.getJSONObject(i);
                                    // Each removal resolves its device and driver inside deviceDO
                                    // and deletes the component there.
                                    Hashtable hash = deleteRemovedDevice(device);
                                    if (hash != null && hash.size() > 0) {
                                        listHistory.add(hash);
                                    }
                                } catch (NullPointerException e) {
                                    SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "NullPointerException occurred while removing device data : ", e);
                                }
                            }
                        }
                        SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Completed removing softwares");
                    }
                }
                if (deviceData.has("2")) {
                    JSONArray updatedDevices = deviceData.optJSONArray("2");
                    if (updatedDevices != null && updatedDevices.length() > 0) {
                        // Same one-time merge as for removals, needed when the diff carries
                        // updates but no removals.
                        if (!isMerged) {
                            this.deviceDO.merge(deviceDriverObject);
                            isMerged = true;
                        }
                        SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Going to populate updated devices");
                        int noOfDevice = updatedDevices.length();
                        recordCounts += noOfDevice;
                        for (int i = 0; i < noOfDevice; i++) {
                            try {
                                JSONObject device = updatedDevices.getJSONObject(i);
                                // Updates change deviceDO in place and return no history.
                                updateDeviceData(device, columnsList, i);
                            } catch (NullPointerException e) {
                                SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "NullPointerException occurred while updating device data : ", e);
                            }
                        }
                        SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Completed populating updated softwares");
                    }
                }
                // Hands the deletions and updated rows in deviceDO to the shared update
                // DataObject. A diff with only additions merges an empty object here.
                if (this.deviceDO != null) {
                    inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(this.deviceDO);
                }
                // Records the summed entry count under the string key "42".
                InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(42), recordCounts);
            } else {
                SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Data absent for software from agent");
            }
            SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Sotware data merged to update DataObject" + isMerged);
            return listHistory;
        }catch (JSONException e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "JSONException occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        }catch(DataAccessException e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "DataAccessException occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        }catch(Exception e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "Exception occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Resolves the device row for an added entry and builds its component and driver rows.
     * operType stays 1 when an InvDevice row already exists and becomes 4 when one has to be made,
     * for example a device name seen for the first time for this manufacturer and type.
     */
    private Hashtable addDeviceData(DataObject deviceObject, JSONObject deviceData, ArrayList columnsList, int index) throws SyMException {
        String sourceMethod = "addDeviceData";
        int operType = 1;
        try {
            // A null entry yields null, and the caller records no history for it.
            if (deviceData == null) {
                return null;
            }
            String deviceName = InventoryDataHandler.getValueFromJSONObject(deviceData, 4202);
            // The handler's result is cast to Long, so any other type fails here and is rewrapped
            // below.
            Long manufacturerId = (Long) inventoryBasePopulator.getInventoryDataHandler().getManufacturerID(deviceData, 42);
            Long deviceTypeId = inventoryBasePopulator.getInventoryDataHandler().getDeviceTypeId(deviceData);
            Row deviceRow = getDeviceRow(deviceObject, deviceName, deviceTypeId, manufacturerId, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID());
            if (deviceRow == null) {
                operType = 4;
                // The partial row already carries manufacturer, type and detection time; the
                // handler's getDeviceRow receives it together with the name and customer ID and
                // returns the row used from here on.
                deviceRow = new Row("InvDevice");
                deviceRow.set("MANUFACTURER_ID", manufacturerId);
                deviceRow.set("DEVICE_TYPE_ID", deviceTypeId);
                deviceRow.set("DETECTED_TIME", System.currentTimeMillis());
                deviceRow = inventoryBasePopulator.getInventoryDataHandler().getDeviceRow(deviceRow, deviceName, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID());
            }
            // The index links the entry to the column list used when the handler fills the driver
            // row.
            Hashtable hash = createDeviceDriverRow(deviceRow, deviceData, columnsList, operType, index);
            return hash;
        } catch (SyMException e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "SyMException occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "Exception occurred while populating software data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Finds an InvDevice row by name, customer, type ID and manufacturer ID in three steps. It
     * searches the given DataObject when it is non-empty, then the populator's InvNWAdd
     * DataObject, then the database through persistence. It returns null when no step matches and
     * rethrows any failure as SyMException 1001.
     */
    private Row getDeviceRow(final DataObject dobj, final String strDeviceName, final Long deviceTypeId, final Long manufacturerId, Long custId) throws SyMException {
        String sourceMethod = "getDeviceRowInDO";
        Row deviceRow = null;
        try {
            Column deviceCol = Column.getColumn("InvDevice", "DEVICE_NAME");
            Criteria crit = new Criteria(deviceCol, strDeviceName, QueryConstants.EQUAL, false);
            Column custidCol = Column.getColumn("InvDevice", "CUSTOMER_ID");
            Criteria crit1 = new Criteria(custidCol, custId, QueryConstants.EQUAL);
            Column deviceType = Column.getColumn("InvDevice", "DEVICE_TYPE_ID");
            Criteria crit2 = new Criteria(deviceType, deviceTypeId, QueryConstants.EQUAL, false);
            Column manufacId = Column.getColumn("InvDevice", "MANUFACTURER_ID");
            Criteria crit3 = new Criteria(manufacId, manufacturerId, QueryConstants.EQUAL);

            // Only the name and customer criteria are logged, not the full match used below.
            SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Criteria used : {0}", new Object[]{crit.and(crit1)});
            // A null or empty DataObject is skipped, so the first lookup costs nothing when
            // deviceDO has not been merged yet.
            if (dobj != null && !dobj.isEmpty()) {
                deviceRow = dobj.getRow("InvDevice", crit.and(crit1).and(crit2).and(crit3));
            }
            if(deviceRow == null) {
                // Catches device rows staged earlier in this scan that are not yet in the
                // database.
                deviceRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryNWAddDO().getRow("InvDevice", crit.and(crit1).and(crit2).and(crit3));
            }
            if(deviceRow == null) {
                // The database query uses the same four-part criteria, and getRow then takes a row
                // from that result.
                DataObject dbdobj = SyMUtil.getPersistence().get("InvDevice", crit.and(crit1).and(crit2).and(crit3));
                deviceRow = dbdobj.getRow("InvDevice", crit.and(crit1).and(crit2).and(crit3));
            }

            SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "InvDevice row : {0}", new Object[]{deviceRow});
        } catch (Exception ex) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "Exception while getting InvDevice row.", ex);
            throw new SyMException(1001, ex);
        }
        return deviceRow;
    }

    /**
     * Builds the component and driver rows for one added entry, stages both in deviceAddDO and
     * returns its history. The manufacturer and type names are read from the entry text, not from
     * stored rows, and are used only for the history record.
     */
    private Hashtable createDeviceDriverRow(Row deviceRow, JSONObject deviceData, ArrayList columnsList, int operType, int index) throws SyMException {
        String sourceMethod = "createSWInsRow";
        try {
            String manufName = InventoryDataHandler.getManufacturerName(deviceData, 4204);
            String deviceType = InventoryDataHandler.geDeviceTypeName(deviceData, 4203);

            // The new component row, created with argument 5, supplies the COMPONENT_ID that links
            // the driver row to it.
            Row componentRow = this.inventoryBasePopulator.getInventoryDataHandler().createInvComponentRow(5);
            Row deviceDriverRow = createDriverRow(deviceData, columnsList, index);
            deviceDriverRow.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
            deviceDriverRow.set("DEVICE_ID", deviceRow.get("DEVICE_ID"));
            // The component row is staged before the driver row that refers to its ID.
            this.deviceAddDO.addRow(componentRow);
            if (deviceDriverRow != null) {
                this.deviceAddDO.addRow(deviceDriverRow);
            }
            return constructDeviceHistory(deviceRow, deviceDriverRow, deviceType, manufName, operType);
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "Exception occurred while populating Device Driver data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Lets the handler fill the driver row from the entry, then overrides the two date columns. A
     * value for 4207 or 4212 that NumberUtils accepts as a number is stored as-is, so
     * "1600000000000" is stored as that long. Any other value goes through
     * InvWMIDataHandler.convertDateToMillis. COMPUTER_ID is always set to the scan's resource ID.
     */
    private Row createDriverRow(JSONObject deviceData, ArrayList columnsList, int index) throws SyMException {
        String sourceMethod = "createInstalledRow";
        Row deviceDriverRow = null;
        try {
            deviceDriverRow = inventoryBasePopulator.getInventoryDataHandler().createInvRowByClassID(deviceData, 42, columnsList, index);
            // Reused for both dates, and reassigned on each branch before it is stored.
            Long date = 0L;
            String dateStr = InventoryDataHandler.getValueFromJSONObject(deviceData, 4207);
            if (NumberUtils.isNumber(dateStr)) {
                date = new Long(dateStr);
            } else {
                date = InvWMIDataHandler.convertDateToMillis(dateStr);
            }
            deviceDriverRow.set("DRIVER_DATE", date);
            // Same rule for the installed date read from key 4212.
            dateStr = InventoryDataHandler.getValueFromJSONObject(deviceData, 4212);
            if (NumberUtils.isNumber(dateStr)) {
                date = new Long(dateStr);
            } else {
                date = InvWMIDataHandler.convertDateToMillis(dateStr);
            }
            deviceDriverRow.set("INSTALLED_DATE", date);
            deviceDriverRow.set("COMPUTER_ID", inventoryBasePopulator.getInventoryDataPopulator().getResourceID());
            return deviceDriverRow;
        } catch (SyMException e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "SyMException occurred while populating driver data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "Exception occurred while populating driver data : ", e);
            throw new SyMException(1001, e);
        }        
    }

    /**
     * Reads the name, manufacturer ID (through getMaufacturerId), type ID and instance ID of a
     * removed entry and passes them to deleteDevice. A null entry returns null, so no history is
     * recorded.
     */
    private Hashtable deleteRemovedDevice(JSONObject deviceData) throws SyMException {
        String sourceMethod = "deleteRemovedSoftware";
        try {
            if (deviceData == null) {
                return null;
            }
            String deviceName = InventoryDataHandler.getValueFromJSONObject(deviceData, 4202);
            Long manufacturerId = inventoryBasePopulator.getInventoryDataHandler().getMaufacturerId(deviceData, 42);
            Long deviceTypeId = inventoryBasePopulator.getInventoryDataHandler().getDeviceTypeId(deviceData);
            String deviceInstanceId = InventoryDataHandler.getValueFromJSONObject(deviceData, 4201);
            return deleteDevice(deviceName, manufacturerId, deviceTypeId, deviceInstanceId);
        } catch (SyMException e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "SyMException occurred while deleting uninstalled software data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Removes one driver from deviceDO. The device is resolved first, and driver rows with its
     * DEVICE_ID and the given DEVICE_INSTANCE_ID are collected from a clone of deviceDO; the first
     * collected COMPONENT_ID is used. History with operation type 3 is built from the clone, and
     * the InvComponent row with that ID is deleted from deviceDO itself. Null is returned when the
     * device, driver or driver row is not found.
     */
    private Hashtable deleteDevice(String deviceName, Long manufacturerId, Long deviceTypeId, String deviceInstanceId) throws SyMException {
        String sourceMethod = "deleteSoftware";
        Hashtable deviceRemovedTable = null;
        try {
            String manufName = InvDBUtil.getManufacturerName(manufacturerId);
            String deviceType = InvDBUtil.getDeviceTypeName(deviceTypeId);
            Row deviceRow = getDeviceRow(this.deviceDO, deviceName, deviceTypeId, manufacturerId, 
                    inventoryBasePopulator.getInventoryDataPopulator().getCustomerID());
            if (deviceRow != null) {
                Long deviceID = (Long) deviceRow.get("DEVICE_ID");
                Criteria deviceCri = new Criteria(new Column("InvDeviceDriver", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
                Criteria deviceInstanceCri = new Criteria(new Column("InvDeviceDriver", "DEVICE_INSTANCE_ID"), deviceInstanceId, QueryConstants.EQUAL);

                // Reads come from the clone, while the deletion below is applied to deviceDO
                // itself.
                DataObject deviceDriverDO = (DataObject) this.deviceDO.clone();
                Iterator deviceDriverIterator = deviceDriverDO.getRows("InvDeviceDriver", deviceCri.and(deviceInstanceCri));
                ArrayList componentIds = new ArrayList();
                while (deviceDriverIterator != null && deviceDriverIterator.hasNext()) {
                    Row row = (Row) deviceDriverIterator.next();
                    if (row != null) {
                        componentIds.add((Long) row.get("COMPONENT_ID"));
                    }
                }
                // 0 serves as the not-found marker: it stays 0 when no driver row matched, and
                // that leads to the else branch.
                Long componentID = 0l;
                if (componentIds.size() > 0) {
                    componentID = (Long) componentIds.get(0);
                }
                if (componentID != 0l) {
                    // Looks the driver row up again by component ID alone, to pass it to the
                    // history builder.
                    Row deviceDriverRow = deviceDriverDO.getRow("InvDeviceDriver", new Criteria(Column.getColumn("InvDeviceDriver", "COMPONENT_ID"), componentID, QueryConstants.EQUAL));
                    if (deviceDriverRow != null) {
                        deviceRemovedTable = constructDeviceHistory(deviceRow, deviceDriverRow, deviceType, manufName, 3);
                    }
                    deviceCri = new Criteria(new Column("InvComponent", "COMPONENT_ID"), componentID, QueryConstants.EQUAL);
                    // The delete runs even when the driver row was not found above, in which case
                    // the method returns null and no history is recorded.
                    this.deviceDO.deleteRows("InvComponent", deviceCri);
                    SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, deviceName + " is removed from " + inventoryBasePopulator.getInventoryDataPopulator().getComputerName());
                } else {
                    SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Device not found in computer database");
                }
            } else {
                SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Device not found in computer database");
            }
            return deviceRemovedTable;
        } catch (SyMException e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "SyMException occurred while removing removed device data : ", e);
            throw new SyMException(1001, e);
        } catch (DataAccessException e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "DataAccessException occurred while deleting removed device data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Applies an updated entry to deviceDO. The device is resolved, or built through the handler
     * when missing; the built row is not staged anywhere here. Then the first driver row in
     * deviceDO with the same DEVICE_INSTANCE_ID is rewritten from the entry. If no stored driver
     * row has that instance ID, only a debug line is logged and nothing changes.
     */
    private void updateDeviceData(JSONObject deviceData, ArrayList columnsList, int index) throws SyMException {
        String sourceMethod = "updateSoftwareData";
        try {
            if (deviceData != null) {
                String deviceName = InventoryDataHandler.getValueFromJSONObject(deviceData, 4202);
                Long manufacturerId = (Long) inventoryBasePopulator.getInventoryDataHandler().getManufacturerID(deviceData, 42);
                Long deviceTypeId = inventoryBasePopulator.getInventoryDataHandler().getDeviceTypeId(deviceData);
                String deviceInstanceId = InventoryDataHandler.getValueFromJSONObject(deviceData, 4201);
                Row deviceRow = getDeviceRow(this.deviceDO, deviceName, deviceTypeId, manufacturerId, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID());
                if (deviceRow == null) {
                    deviceRow = new Row("InvDevice");
                    deviceRow.set("MANUFACTURER_ID", manufacturerId);
                    deviceRow.set("DEVICE_TYPE_ID", deviceTypeId);
                    deviceRow.set("DETECTED_TIME", System.currentTimeMillis());
                    deviceRow = inventoryBasePopulator.getInventoryDataHandler().getDeviceRow(deviceRow, deviceName, inventoryBasePopulator.getInventoryDataPopulator().getCustomerID());
                }
                if (deviceRow != null) {
                    // The match uses the instance ID only, not DEVICE_ID, so a changed
                    // manufacturer or type still finds the stored row.
                    Criteria deviceInstanceCri = new Criteria(new Column("InvDeviceDriver", "DEVICE_INSTANCE_ID"), deviceInstanceId, QueryConstants.EQUAL);
                    Iterator deviceDriverIterator = this.deviceDO.getRows("InvDeviceDriver", deviceInstanceCri);
                    if (deviceDriverIterator != null && deviceDriverIterator.hasNext()) {
                        Row deviceDriverRow = (Row) deviceDriverIterator.next();
                        if (deviceDriverRow != null) {
                            // A fresh row is built from the entry. It keeps the stored
                            // COMPONENT_ID and takes DEVICE_ID from the resolved device, so the
                            // driver row can move to a different device.
                            Row newDeviceDriverRow = createDriverRow(deviceData, columnsList, index);
                            newDeviceDriverRow.set("COMPONENT_ID", deviceDriverRow.get("COMPONENT_ID"));
                            newDeviceDriverRow.set("DEVICE_ID", deviceRow.get("DEVICE_ID"));
                            // Copies every value onto the existing row object, so deviceDO records
                            // it as an update of that row rather than as a new row.
                            deviceDriverRow.setAll(newDeviceDriverRow.getValues());
                            if (deviceDriverRow != null) {
                                this.deviceDO.updateRow(deviceDriverRow);
                            }
                            SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "successfully updated the device " + deviceName);
                        }
                    } else {
                        SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Device not found in computer database");
                    }
                }
            }
        } catch (SyMException e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "SyMException occurred while updating device data : ", e);
            throw new SyMException(1001, e);
        } catch (DataAccessException e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "DataAccessException occurred while updating device data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Collects the component ID from the driver row and the device name from the device row, then
     * asks a new InvHistoryHandler for this computer to build the audit hashtable with the given
     * type and manufacturer names and operation type.
     */
    private Hashtable constructDeviceHistory(Row deviceRow, Row deviceDriverRow, String deviceType, String manufName, int operationType) throws SyMException {
        String sourceMethod = "constructDeviceHistory";
        Hashtable hash = new Hashtable();
        try {
            Object componentId = deviceDriverRow.get("COMPONENT_ID");
            String deviceName = (String) deviceRow.get("DEVICE_NAME");
            InvHistoryHandler historyObj = new InvHistoryHandler(inventoryBasePopulator.getInventoryDataPopulator().getComputerName());
            hash = historyObj.getDeviceAuditData(componentId, deviceType, manufName, deviceName, operationType);
            return hash;
        } catch (SyMException e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "SyMException occurred while constructing device history data : ", e);
            throw new SyMException(1001, e);
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "Exception occurred while constructing device history data : ", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Full-scan path. For each entry it resolves or creates the manufacturer, device type, device
     * and driver rows, staging new rows in the shared add DataObject and changed or fetched rows
     * in the shared update DataObject. Each component ID seen is recorded, so that unreported ones
     * can be deleted afterwards. Operation types are 0 for an existing device and driver, 1 for a
     * new driver on an existing device, and 4 when the device row itself is new.
     */
    public List populateDeviceDriverData(DataObject dobj, org.json.JSONArray driversData, String strComputer,
			Long resourceID, boolean isFirstScan, Long custID, Long auditID) throws SyMException {
		String sourceMethod = "populateDeviceDriverData";
		SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Function is called!!");
		// One history entry per processed driver, with removal entries appended at the end.
		List<Hashtable<java.lang.Long, String>> lisHistory = new ArrayList<Hashtable<java.lang.Long, String>>();
		// Maps COMPONENT_ID to device name for every driver reported in this scan. Its keys
		// protect those components from the deletion pass.
		Hashtable<java.lang.Long, String> deviceNameList = new Hashtable<java.lang.Long, String>();
		try {
			int nClassID = 42;
			SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, strComputer + " : Population started for Device Driver data!!");
			if (driversData != null) {
				// The stored rows go into the shared update DataObject first, so that the lookups
				// and the later deletion pass find them there.
				if (dobj != null && !dobj.isEmpty()) {
					inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(dobj); 
				}

				Column custidCol = Column.getColumn("InvDevice", "CUSTOMER_ID");
				Column deviceTypeCol = Column.getColumn("InvDevice", "DEVICE_TYPE_ID");
				Column manufacIdCol = Column.getColumn("InvDevice", "MANUFACTURER_ID");

				// The count logged later is the full array length, including entries skipped for
				// an empty name.
				int noOfDrivers = driversData.length();
				for (int i = 0; i < noOfDrivers; i++) {
					// Reset for every entry; it becomes false once any referenced manufacturer or
					// type row is newly created.
					boolean isDBCheckRequired = true;
					int operationType = 0;
					JSONObject driverData = driversData.getJSONObject(i);
					if (driverData != null) {
						// getString throws when the key is missing, which aborts the whole call.
						// An entry with an empty name adds nothing to deviceNameList.
						String deviceName = driverData.getString(String.valueOf(4202));
						if (deviceName != null && !deviceName.equalsIgnoreCase("")) {// Device name should be present
							String manufacturerName = driverData
									.getString(String.valueOf(4204));
							// Search order is the update DataObject, then the add DataObject, then
							// the database.
							Row manufacturerRow = getManufacturerRow(
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO(),
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO(),
									manufacturerName);
							if (manufacturerRow == null) {
								DataObject manufacturerDO = InvDBUtil.getManufacturerDOFromDB(manufacturerName);
								if (manufacturerDO != null && !manufacturerDO.isEmpty()) {
									manufacturerRow = manufacturerDO.getRow("InvManufacturer");
									// The fetched DataObject is merged so that later entries with
									// the same manufacturer find it in memory without another
									// query.
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(manufacturerDO);
								}
							}
							if (manufacturerRow == null) {
								// The new row carries a generated MANUFACTURER_ID, so the device
								// row below can reference it straight away.
								manufacturerRow = constructManufacturerRow(manufacturerName);
								inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(manufacturerRow);
								// A device that refers to a manufacturer ID generated just now
								// cannot exist in the database, so the database lookup for the
								// device is skipped.
								isDBCheckRequired = false;
							}

							// Device types follow the same memory, database, create order as
							// manufacturers.
							String deviceType = driverData.getString(String.valueOf(4203));
							Row deviceTypeRow = getDeviceTypeRow(
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO(),
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO(), deviceType);
							if (deviceTypeRow == null) {
								DataObject deviceTypeDO = InvDBUtil.getDeviceTypeDOFromDB(deviceType);
								if (deviceTypeDO != null && !deviceTypeDO.isEmpty()) {
									deviceTypeRow = deviceTypeDO.getRow("InvDeviceType");
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(deviceTypeDO);
								}
							}
							if (deviceTypeRow == null) {
								deviceTypeRow = constructDeviceTypeRow(deviceType);
								inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(deviceTypeRow);
								isDBCheckRequired = false;
							}

							// Matches the device by name, customer, type ID and manufacturer ID in
							// the two shared DataObjects only.
							Row deviceRow = getDeviceRowInDO(
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO(),
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO(), deviceName,
									(Long) deviceTypeRow.get("DEVICE_TYPE_ID"),
									(Long) manufacturerRow.get("MANUFACTURER_ID"), custID);
							if (deviceRow == null && isDBCheckRequired) {
								// The database is queried by name alone, and customer, type and
								// manufacturer are filtered in memory. The whole fetched
								// DataObject is merged even when no row passes the filter.
								DataObject deviceDO = InvDBUtil.getDeviceDOFromDB(deviceName);
								if (deviceDO != null && !deviceDO.isEmpty()) { // DataObject got for this device name, so
																				// check for customer, manufacturer and
																				// devicetype of this device

									Criteria crit1 = new Criteria(custidCol, custID, QueryConstants.EQUAL);
									Criteria crit2 = new Criteria(deviceTypeCol,
											deviceTypeRow.get("DEVICE_TYPE_ID"), QueryConstants.EQUAL);
									Criteria crit3 = new Criteria(manufacIdCol,
											manufacturerRow.get("MANUFACTURER_ID"), QueryConstants.EQUAL);

									deviceRow = deviceDO
											.getRow("InvDevice", crit1.and(crit2).and(crit3));
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().merge(deviceDO);
								}
							}
							if (deviceRow == null) {
								operationType = 4;
								// Staged in the add DataObject, so a later entry with the same
								// name, type and manufacturer in this scan finds it there.
								deviceRow = constructDeviceRow(deviceName,
										(Long) deviceTypeRow.get("DEVICE_TYPE_ID"),
										(Long) manufacturerRow.get("MANUFACTURER_ID"), custID);
								inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(deviceRow);
							}

							String deviceInstanceID = driverData.getString(String.valueOf(4201));
							// The stored driver row is looked up by device ID and instance ID in
							// the update DataObject only.
							Row deviceDriverRowInDB = getDeviceDriverRow(
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO(),
									deviceInstanceID, (Long) deviceRow.get("DEVICE_ID"));
							if (deviceDriverRowInDB == null) {
								// A 4 set above is kept; otherwise a scan that adds a driver
								// reports type 1.
								if (operationType != 4) {
									operationType = 1;
								}
								deviceDriverRowInDB = constructDeviceDriverRow(driverData);
								// Each new driver gets its own component row for this resource,
								// and the driver takes its generated COMPONENT_ID.
								Row componentRow = getInvComponentRow(resourceID);
								deviceDriverRowInDB.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
								deviceDriverRowInDB.set("DEVICE_ID", deviceRow.get("DEVICE_ID"));
								deviceDriverRowInDB.set("COMPUTER_ID", resourceID);
								inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(componentRow);
								inventoryBasePopulator.getInventoryDataPopulator().getInventoryAddDO().addRow(deviceDriverRowInDB);
							} else {
								// The entry is rebuilt with the stored keys and resource ID, and
								// queued as an update only when Row.equals reports a difference,
								// so unchanged drivers cause no write.
								Row deviceDriverRow = constructDeviceDriverRow(driverData);
								deviceDriverRow.set("COMPONENT_ID", deviceDriverRowInDB.get("COMPONENT_ID"));
								deviceDriverRow.set("DEVICE_ID", deviceDriverRowInDB.get("DEVICE_ID"));
								deviceDriverRow.set("COMPUTER_ID", resourceID);
								if (!deviceDriverRow.equals(deviceDriverRowInDB)) {
									inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().updateRow(deviceDriverRow);
								}
							}

							// For an existing driver the key is its stored COMPONENT_ID; for a new
							// one it is the ID just generated. Either way the deletion pass keeps
							// it.
							deviceNameList.put(Long.parseLong(deviceDriverRowInDB.get("COMPONENT_ID").toString()), deviceName);

							InvHistoryHandler historyObj = new InvHistoryHandler(strComputer);
							// History is added for every processed entry, including unchanged
							// ones, which carry operation type 0.
							Hashtable deviceAudit = historyObj.getDeviceAuditData((Long) deviceDriverRowInDB.get("COMPONENT_ID"), deviceType, manufacturerName, deviceName, operationType);
							lisHistory.add(deviceAudit);
						} else {
							SyMLogger.info(logger, SOURCE_NAME, sourceMethod, "Device Name retrieved is (empty). So continuing without processing");
						}
					}
				}
				InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(nClassID), noOfDrivers);
			}
			// The first scan has no earlier rows to compare, so the deletion pass is skipped.
			// Otherwise it runs even when driversData is null, and then the reported list is
			// empty.
			if (!isFirstScan) {
				List deletedList = deleteRemovedDevice(strComputer, deviceNameList);
				if (deletedList.size() > 0) {
					lisHistory.addAll(deletedList);
				}
				SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Device Driver history list with deleted details: {0}", new Object[]{ lisHistory });
			}
		} catch (Exception ex) {
			throw new SyMException(1001, ex);
		}
		SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Device Driver history list with all details: {0}", new Object[]{ lisHistory });
		return lisHistory;
	}

    /**
     * Same four-part device match as getDeviceRow, but it searches only the two given in-memory
     * DataObjects, each skipped when null or empty. Any exception is logged and turned into a null
     * result, which callers treat as no match.
     */
    private Row getDeviceRowInDO(DataObject dobj, DataObject driverAddDO, String strDeviceName, Long deviceTypeId, Long manufacturerId, Long custId) throws Exception {
        String sourceMethod = "getDeviceRowInDO";
        Row deviceRow = null;
        try {
            Column deviceCol = Column.getColumn("InvDevice", "DEVICE_NAME");
            Criteria crit = new Criteria(deviceCol, strDeviceName, QueryConstants.EQUAL, false);
            Column custidCol = Column.getColumn("InvDevice", "CUSTOMER_ID");
            Criteria crit1 = new Criteria(custidCol, custId, QueryConstants.EQUAL);
            Column deviceType = Column.getColumn("InvDevice", "DEVICE_TYPE_ID");
            Criteria crit2 = new Criteria(deviceType, deviceTypeId, QueryConstants.EQUAL);
            Column manufacId = Column.getColumn("InvDevice", "MANUFACTURER_ID");
            Criteria crit3 = new Criteria(manufacId, manufacturerId, QueryConstants.EQUAL);

            SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Criteria used : {0}", new Object[]{crit.and(crit1)});
            if (dobj != null && !dobj.isEmpty()) {
                deviceRow = dobj.getRow("InvDevice", crit.and(crit1).and(crit2).and(crit3));
            }
            if (deviceRow == null && driverAddDO != null && !driverAddDO.isEmpty()) {
                deviceRow = driverAddDO.getRow("InvDevice", crit.and(crit1).and(crit2).and(crit3));
            }
            SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "InvHW row : {0}", new Object[]{deviceRow});
            return deviceRow;
        } catch (Exception ex) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "Exception while getting InvHW row.", ex);
            return null;
        }
    }

    /**
     * Builds an InvComponent row for the resource with category 5. generateValues fills the
     * generated columns, so the caller can read COMPONENT_ID at once. On any failure it returns
     * null instead of throwing.
     */
    private Row getInvComponentRow(Long resourceID){
        try{
            Row compRow = new Row("InvComponent");
            compRow.set("COMPUTER_ID", resourceID);
            compRow.set("COMPONENT_CATEGORY", 5);
            DataAccess.generateValues(compRow);
            return compRow;
        }catch(Exception e){
            SyMLogger.error(logger, SOURCE_NAME, "getInvComponentRow", "Exception occurred while generating InvComponentRow : ", e);
            return null;
        }
    }

    /**
     * Looks up a manufacturer by name in dobj and then, if that is non-null, in driverAddDO; dobj
     * itself must be non-null. Null means neither contains the name.
     */
    private Row getManufacturerRow(DataObject dobj, DataObject driverAddDO, String manufName) throws SyMException {
        Row manufacturerRow = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), manufName, QueryConstants.EQUAL, false);
            manufacturerRow = dobj.getRow("InvManufacturer", criteria);
            if (manufacturerRow == null && driverAddDO != null) {
                manufacturerRow = driverAddDO.getRow("InvManufacturer", criteria);
            }
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, SOURCE_NAME, "getManufacturerID", "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, SOURCE_NAME, "getManufacturerID", "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
        return manufacturerRow;
    }

    /**
     * Looks up a device type by its text in dobj and then driverAddDO. Both are searched without a
     * null check, so callers must pass non-null objects.
     */
    private Row getDeviceTypeRow(DataObject dobj, DataObject driverAddDO, String deviceType) throws SyMException {
        Row deviceTypeRow = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvDeviceType", "DEVICE_TYPE"), deviceType, QueryConstants.EQUAL, false);
            deviceTypeRow = dobj.getRow("InvDeviceType", criteria);
            if (deviceTypeRow == null) {
                deviceTypeRow = driverAddDO.getRow("InvDeviceType", criteria);
            }
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, SOURCE_NAME, "getDeviceTypeID", "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, SOURCE_NAME, "getDeviceTypeID", "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
        return deviceTypeRow;
    }

    /**
     * Matches a driver on both DEVICE_ID and DEVICE_INSTANCE_ID, within the given DataObject only.
     */
    private Row getDeviceDriverRow(DataObject dobj, String deviceInstanceID, Long deviceID) throws SyMException {
        Row devDriverRow = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvDeviceDriver", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvDeviceDriver", "DEVICE_INSTANCE_ID"), deviceInstanceID, QueryConstants.EQUAL, false));
            devDriverRow = dobj.getRow("InvDeviceDriver", criteria);
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, SOURCE_NAME, "getDeviceDriverRow", "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, SOURCE_NAME, "getDeviceDriverRow", "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
        return devDriverRow;
    }

    /**
     * generateValues fills the generated ID, which callers read as MANUFACTURER_ID before the row
     * is stored.
     */
    private Row constructManufacturerRow(String manufacturerName) throws SyMException {
        try {
            Row row = new Row("InvManufacturer");
            row.set("MANUFACTURER_NAME", manufacturerName);
            DataAccess.generateValues(row);
            return row;
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_NAME, "constructManufacturerRow", "Exception Occurred while constructing Manufacturer Row", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Same pattern: DEVICE_TYPE_ID is filled by generateValues so that a device row can reference
     * it at once.
     */
    private Row constructDeviceTypeRow(String deviceType) throws SyMException {
        try {
            Row row = new Row("InvDeviceType");
            row.set("DEVICE_TYPE", deviceType);
            DataAccess.generateValues(row);
            return row;
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_NAME, "constructDeviceTypeRow", "Exception Occurred while constructing DeviceType Row", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Sets the name, type, manufacturer, customer and detection time, and generates DEVICE_ID for
     * the driver row that follows.
     */
    private Row constructDeviceRow(String deviceName, Long deviceTypeID, Long manufacturerID, Long customerID) throws SyMException {
        try {
            Row row = new Row("InvDevice");
            row.set("DEVICE_NAME", deviceName);
            row.set("DEVICE_TYPE_ID", deviceTypeID);
            row.set("MANUFACTURER_ID", manufacturerID);
            row.set("DETECTED_TIME", System.currentTimeMillis());
            row.set("CUSTOMER_ID", customerID);
            DataAccess.generateValues(row);
            return row;
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_NAME, "constructDeviceRow", "Exception Occurred while constructing Device Row", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Builds a driver row straight from the entry. Text fields that are missing default to "--".
     * The date and problem-code keys are read with get, which throws when they are absent.
     * StringUtils.isNumeric accepts digits only, so "", "-3" or a formatted date fall back to 0
     * for the dates and -1 for the problem code. Unlike createDriverRow, non-numeric dates are not
     * converted.
     */
    private Row constructDeviceDriverRow(JSONObject driverData) throws SyMException {
        try {
            Row row = new Row("InvDeviceDriver");
            row.set("LOCATION", driverData.optString(String.valueOf(4205), "--"));
            row.set("DRIVER_PROVIDER", driverData.optString(String.valueOf(4206), "--"));
            String date = driverData.get(String.valueOf(4207)).toString();
            if (!StringUtils.isNumeric(date)) {
                date = "0";
            }
            row.set("DRIVER_DATE", Long.parseLong(date));
            row.set("DRIVER_VERSION", driverData.optString(String.valueOf(4208), "--"));
            row.set("DIGITAL_SIGNER", driverData.optString(String.valueOf(4209), "--"));
            row.set("DEVICE_CLASS", driverData.optString(String.valueOf(4210), "--"));
            row.set("INF_FILE_NAME", driverData.optString(String.valueOf(4211), "--"));
            String problemCode = driverData.get(String.valueOf(4213)).toString();
            if (!StringUtils.isNumeric(problemCode)) {
                problemCode = "-1";
            }
            // A digit string beyond int range makes parseInt throw, which is rewrapped as
            // SyMException.
            row.set("PROBLEM_CODE", Integer.parseInt(problemCode));
            date = driverData.get(String.valueOf(4212)).toString();
            if (!StringUtils.isNumeric(date)) {
                date = "0";
            }
            row.set("INSTALLED_DATE", Long.parseLong(date));
            row.set("DEVICE_INSTANCE_ID", driverData.optString(String.valueOf(4201), "--"));
            DataAccess.generateValues(row);
            return row;
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_NAME, "constructDeviceDriverRow", "Exception Occurred while constructing Device Driver Row", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Deletion pass for the full scan. It selects driver rows in the shared update DataObject
     * whose COMPONENT_ID was not reported, records history with operation type 3 for each, and
     * deletes those InvComponent rows in one step. A driver row whose device row is not in the
     * update DataObject gets no history and is not deleted.
     */
    private List deleteRemovedDevice(String strComputer, Hashtable deviceNameList) throws SyMException {
        String sourceMethod = "deleteRemovedDevice";
        try {
            SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Device names list to check :  " + deviceNameList);
            Column col = Column.getColumn("InvDeviceDriver", "COMPONENT_ID");
            // rows whose component id was not reported in this scan
            Criteria crit = new Criteria(col, deviceNameList.keySet().toArray(), QueryConstants.NOT_IN);

            List lisDeletedHistory = new ArrayList();
            ArrayList<java.lang.Long> componentIDsToBeDeleted = new ArrayList<java.lang.Long>();
            Row deviceDriverRow, deviceRow;
            Long compID, deviceID;
            // Iterates the merged stored rows, plus any fetched during this scan, that match the
            // NOT_IN criteria.
            for (Iterator iter = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRows("InvDeviceDriver", crit); iter.hasNext();) {
                deviceDriverRow = (Row) iter.next();
                deviceID = (Long) deviceDriverRow.get("DEVICE_ID");
                compID = (Long) deviceDriverRow.get("COMPONENT_ID");
                deviceRow = inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getRow("InvDevice", new Criteria(Column.getColumn("InvDevice", "DEVICE_ID"), deviceID, QueryConstants.EQUAL));
                SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "InvDevice row : {0}", new Object[]{deviceDriverRow});

                // Defaults used for the history fields when a lookup finds nothing.
                Long manufacturerId = 0l;
                String deviceName = "", manufName = "", deviceType = "";
                Long deviceTypeId = 0l;
                if (deviceRow != null) {
                    deviceName = (String) deviceRow.get("DEVICE_NAME");
                    // Used only in the debug message below.
                    String removedDevice = deviceName + deviceDriverRow.get("COMPONENT_ID");
                    manufacturerId = (Long) deviceRow.get("MANUFACTURER_ID");
                    deviceTypeId = (Long) deviceRow.get("DEVICE_TYPE_ID");
                    // The manufacturer name and type text are read from the update DataObject,
                    // which holds the rows merged from the baseline and database.
                    manufName = (String) inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getValue("InvManufacturer", "MANUFACTURER_NAME", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerId, QueryConstants.EQUAL));
                    deviceType = (String) inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().getValue("InvDeviceType", "DEVICE_TYPE", new Criteria(Column.getColumn("InvDeviceType", "DEVICE_TYPE_ID"), deviceTypeId, QueryConstants.EQUAL));

                    boolean check = deviceNameList.containsKey(compID);
                    if (!check) {
                        SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Removing :  " + removedDevice);
                        InvHistoryHandler historyObj = new InvHistoryHandler(strComputer);
                        Hashtable deviceAudit = historyObj.getDeviceAuditData(compID, deviceType, manufName, deviceName, 3);
                        lisDeletedHistory.add(deviceAudit);
                        SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, (String) deviceRow.get("DEVICE_NAME") + " is removed from " + strComputer);
                        // IDs are collected during the loop and deleted after it, so the rows
                        // being iterated are not removed mid-iteration.
                        componentIDsToBeDeleted.add(compID);
                    }
                }
            }

            // Skipped when nothing is unreported, so no delete with an empty IN list is issued.
            if (componentIDsToBeDeleted.size() > 0) {
                Criteria deleteCriteria = new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), componentIDsToBeDeleted.toArray(), QueryConstants.IN);
                inventoryBasePopulator.getInventoryDataPopulator().getInventoryUpdateDO().deleteRows("InvComponent", deleteCriteria);
            }

            SyMLogger.debug(logger, SOURCE_NAME, sourceMethod, "Deleted Device list : {0}", new Object[]{lisDeletedHistory});
            return lisDeletedHistory;
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, SOURCE_NAME, sourceMethod, "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
    }
}
