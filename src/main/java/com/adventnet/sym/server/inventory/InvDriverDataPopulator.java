/*
 * Turns one computer's fetched WMI device-driver records into inventory rows and saves them.
 * populateDeviceDriverData walks each record and resolves its manufacturer, device type and device
 * in a fixed order: first the in-memory DataObject dobj, then the pending-insert DataObject
 * driverAddDO, then the database. It builds a new row only when none of these has one. Existing
 * driver rows are refreshed inside dobj and new ones are queued in driverAddDO, then dobj is
 * updated and driverAddDO added in one call each. On later scans deleteRemovedDevice deletes
 * components no longer reported, and the returned list holds one history hashtable per added or
 * removed driver.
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
import org.json.JSONObject;

/**
 * Holds no state of its own; every method is static and they share only the logger.
 */
public class InvDriverDataPopulator {

    private static final String SOURCE_CLASS = "InvDriverDataPopulator";
    private static Logger logger = Logger.getLogger("InventoryLog");

    /**
     * dobj must already hold this computer's stored rows for the driver, device, manufacturer and
     * device type tables, because driver lookups and deletions read only from it; it is changed
     * here (merged, updated) and then persisted. Any failure ends the call with SyMException code
     * 1001.
     */
    public static List populateDeviceDriverData(DataObject dobj, DataObject wmiDO, String strComputer, Long resourceID, boolean isFirstScan, Long custID, Long auditID, Hashtable driverHash) throws SyMException {

        String sourceMethod = "populateDeivceDriverData";
        SyMLogger.debug(logger, SOURCE_CLASS, sourceMethod, "Function is called!!");
        // One hashtable per history event, filled in scan order, followed by removal events when
        // this is not a first scan.
        List<Hashtable<Long, String>> lisHistory = new ArrayList<Hashtable<Long, String>>();
        // Maps COMPONENT_ID to device name for every driver seen in this scan; its keys decide
        // which stored drivers deleteRemovedDevice keeps.
        Hashtable<Long, String> deviceNameList = new Hashtable();

        try {
            int nClassID = 42;
            SyMLogger.debug(logger, SOURCE_CLASS, sourceMethod, strComputer + " : Population started for Device Driver data!!");

            // Narrows the fetched values to class 42 only; reassigning the parameter leaves the
            // caller's object untouched.
            wmiDO = wmiDO.getDataObject("WMIFetchedValue", new Criteria(Column.getColumn("WMIFetchedValue", "CLASS_ID"), new Integer(42), QueryConstants.EQUAL));

            // A null list is treated as fatal, while an empty list just means the loop does
            // nothing.
            List lisIndexes = InvWMIDataHandler.getClassIDIndexes(wmiDO, nClassID);
            if (lisIndexes == null) {
                SyMLogger.warning(logger, SOURCE_CLASS, sourceMethod, strComputer + ": Problem in getting Device Driver indexes");
                throw new SyMException(1001, new Exception("Problem in getting Device Driver indexes for : " + strComputer));
            }

            int size = lisIndexes.size();
            SyMLogger.info(logger, SOURCE_CLASS, sourceMethod, "Total No. of Device Drivers present in WMI data for : " + strComputer + " are : " + size);

            int index;
            String deviceType = "";
            String deviceName = "";
            String manufacturerName = "";
            String deviceInstanceID = "";
            JSONObject driverData;
            Row manufacturerRow;
            Row deviceTypeRow;
            Row deviceRow = null;
            Row deviceDriverRowInDB = null;
            Row deviceDriverRow = null;
            Row componentRow = null;
            // Collects every row created in this scan; the lookup helpers also search it, so a
            // manufacturer, type or device created for one record is reused by later records
            // instead of being created twice.
            DataObject driverAddDO = new WritableDataObject();
            Column custidCol = Column.getColumn("InvDevice", "CUSTOMER_ID");
            Column deviceTypeCol = Column.getColumn("InvDevice", "DEVICE_TYPE_ID");
            Column manufacIdCol = Column.getColumn("InvDevice", "MANUFACTURER_ID");
            for (int i = 0; i < size; i++) {
                // Reset for each record; cleared once this record needs a newly created
                // manufacturer or device type.
                boolean isDBCheckRequired = true;
                // 0 means no history event, 4 is set when a device row is created and 1 when a
                // driver row is created.
                int operationType = 0;
                index = ((Integer) lisIndexes.get(i)).intValue();
                driverData = InvWMIDataHandler.getWMIData(wmiDO, index);
                if (driverData != null) {
                    // The org.json getString call throws when the key is absent, which aborts the
                    // whole scan through the catch at the end; a present but empty name only skips
                    // this record.
                    deviceName = driverData.getString(String.valueOf(4202));
                    if (deviceName != null && !deviceName.equalsIgnoreCase("")) {

                        manufacturerName = driverData.getString(String.valueOf(4204));
                        // Case-insensitive match against the stored rows and then the rows created
                        // earlier in this scan.
                        manufacturerRow = getManufacturerRow(dobj, driverAddDO, manufacturerName);
                        /*
                         * Not found in the DataObjects: look it up in the database, and create a new
                         * row only if it is not there either.
                         */
                        DataObject manufacturerDO;
                        if (manufacturerRow == null) {
                            manufacturerDO = InvDBUtil.getManufacturerDOFromDB(manufacturerName);
                            if (manufacturerDO != null && !manufacturerDO.isEmpty()) {
                                manufacturerRow = manufacturerDO.getRow("InvManufacturer");
                                // Merging puts the stored row into dobj, so later records find it
                                // in memory and dobj's final update carries it.
                                dobj.merge(manufacturerDO);
                            }
                        }
                        if (manufacturerRow == null) {
                            // generateValues fills MANUFACTURER_ID here, which the device lookup
                            // and device row below depend on.
                            manufacturerRow = constructManufacturerRow(manufacturerName);
                            driverAddDO.addRow(manufacturerRow);
                            isDBCheckRequired = false;
                        }

                        // Resolved the same way as the manufacturer: memory, then database, then a
                        // new row.
                        deviceType = driverData.getString(String.valueOf(4203));
                        deviceTypeRow = getDeviceTypeRow(dobj, driverAddDO, deviceType);

                        /*
                         * Not found in the DataObjects: look it up in the database, and create a new
                         * row only if it is not there either.
                         */
                        DataObject deviceTypeDO;
                        if (deviceTypeRow == null) {
                            deviceTypeDO = InvDBUtil.getDeviceTypeDOFromDB(deviceType);
                            if (deviceTypeDO != null && !deviceTypeDO.isEmpty()) {
                                deviceTypeRow = deviceTypeDO.getRow("InvDeviceType");
                                dobj.merge(deviceTypeDO);
                            }
                        }
                        if (deviceTypeRow == null) {
                            deviceTypeRow = constructDeviceTypeRow(deviceType);
                            driverAddDO.addRow(deviceTypeRow);
                            isDBCheckRequired = false;
                        }

                        // Matches by name, customer, device type and manufacturer, so the same
                        // name under another manufacturer gives a different device.
                        deviceRow = getDeviceRowInDO(dobj, driverAddDO, deviceName, (Long) deviceTypeRow.get("DEVICE_TYPE_ID"),
                                (Long) manufacturerRow.get("MANUFACTURER_ID"), custID);

                        /*
                         * Not found in the DataObjects: look it up in the database by device name, customer id,
                         * device type id and manufacturer id. A newly created manufacturer or device type
                         * means the device cannot be in the database yet.
                         */
                        DataObject deviceDO;
                        if (deviceRow == null && isDBCheckRequired) {
                            deviceDO = InvDBUtil.getDeviceDOFromDB(deviceName);
                            if (deviceDO != null && !deviceDO.isEmpty()) {
                                Criteria crit1 = new Criteria(custidCol, custID, QueryConstants.EQUAL);
                                Criteria crit2 = new Criteria(deviceTypeCol, deviceTypeRow.get("DEVICE_TYPE_ID"), QueryConstants.EQUAL);
                                Criteria crit3 = new Criteria(manufacIdCol, manufacturerRow.get("MANUFACTURER_ID"), QueryConstants.EQUAL);
                                // The database query is by name alone, so it can return rows for
                                // other customers or types; only the row matching all three ids is
                                // used, but the whole result is merged into dobj.
                                deviceRow = deviceDO.getRow("InvDevice", crit1.and(crit2).and(crit3));
                                dobj.merge(deviceDO);
                            }
                        }
                        if (deviceRow == null) {
                            // If this record also gets a new driver row below, operationType is
                            // overwritten with 1, so history then records operation 1.
                            operationType = 4;
                            deviceRow = constructDeviceRow(deviceName, (Long) deviceTypeRow.get("DEVICE_TYPE_ID"),
                                    (Long) manufacturerRow.get("MANUFACTURER_ID"), custID);
                            driverAddDO.addRow(deviceRow);
                        }

                        deviceInstanceID = driverData.getString(String.valueOf(4201));
                        // Searched only in dobj, keyed on the exact device id plus a
                        // case-insensitive instance id; no database lookup is made for drivers.
                        deviceDriverRowInDB = getDeviceDriverRow(dobj, deviceInstanceID, (Long) deviceRow.get("DEVICE_ID"));

                        if (deviceDriverRowInDB == null) {
                            operationType = 1;
                            deviceDriverRowInDB = constructDeviceDriverRow(driverData);
                            // Each new driver gets its own InvComponent row, and that row's
                            // generated COMPONENT_ID links the two; both rows are queued in
                            // driverAddDO.
                            componentRow = getInvComponentRow(resourceID);

                            deviceDriverRowInDB.set("COMPONENT_ID", componentRow.get("COMPONENT_ID"));
                            deviceDriverRowInDB.set("DEVICE_ID", deviceRow.get("DEVICE_ID"));
                            deviceDriverRowInDB.set("COMPUTER_ID", resourceID);
                            driverAddDO.addRow(componentRow);
                            driverAddDO.addRow(deviceDriverRowInDB);
                        } else {
                            // Rebuilt from the current WMI values, with the stored COMPONENT_ID
                            // and DEVICE_ID copied in so both rows point at the same component and
                            // device.
                            deviceDriverRow = constructDeviceDriverRow(driverData);
                            deviceDriverRow.set("COMPONENT_ID", deviceDriverRowInDB.get("COMPONENT_ID"));
                            deviceDriverRow.set("DEVICE_ID", deviceDriverRowInDB.get("DEVICE_ID"));
                            deviceDriverRow.set("COMPUTER_ID", resourceID);

                            // dobj is changed only when Row.equals finds a difference, so
                            // unchanged drivers add nothing to the update below.
                            if (!deviceDriverRow.equals(deviceDriverRowInDB)) {
                                dobj.updateRow(deviceDriverRow);
                            }
                        }

                        // Recorded for new and existing drivers alike; going through toString lets
                        // any numeric id type be parsed into a Long key.
                        deviceNameList.put((Long.parseLong(deviceDriverRowInDB.get("COMPONENT_ID").toString())), deviceName);

                        // Only additions reach history here; updated drivers produce no event.
                        if (operationType == 1 || operationType == 4) {
                            InvHistoryHandler historyObj = new InvHistoryHandler(strComputer);
                            // The record's manufacturer, type and device names are passed along
                            // with the component id and the operation code.
                            Hashtable deviceAudit = historyObj.getDeviceAuditData((Long) deviceDriverRowInDB.get("COMPONENT_ID"), deviceType, manufacturerName, deviceName, operationType);
                            lisHistory.add(deviceAudit);
                        }

                    } else {
                        SyMLogger.info(logger, SOURCE_CLASS, sourceMethod, "Device Name retrieved is (empty). So continuing without processing");
                    }
                }
            }
            if (dobj != null) {
                // Stored rows changed or merged during the loop are saved first, then all new rows
                // are inserted in one add call.
                SyMUtil.getPersistence().update(dobj);
            }
            if (!driverAddDO.isEmpty()) {
                SyMUtil.getPersistence().add(driverAddDO);
            }

            // On a first scan nothing stored can be missing, so the removal pass is skipped.
            if (!isFirstScan) {   //for deleting removed Device Driver entries 
                // Runs after the save above, so the deletions go to the database only after this
                // scan's rows are written.
                List deletedList = deleteRemovedDevice(strComputer, dobj, deviceNameList);
                if (deletedList.size() > 0) {
                    lisHistory.addAll(deletedList);
                }
                SyMLogger.debug(logger, SOURCE_CLASS, sourceMethod, "Device Driver history list with deleted details: {0}", new Object[]{lisHistory});
            }

            // Counts every class 42 index, including records skipped for null data or an empty
            // device name.
            InvLogger.getInstance().addDataToNestedObject(InventoryDataPopulator.recordCounts, Integer.toString(nClassID), size);
        } //try ends
        catch (Exception ex) {
            // Any failure, including a missing JSON key, surfaces as code 1001, and the history
            // gathered so far is not returned.
            throw new SyMException(1001, ex);
        }
        SyMLogger.debug(logger, SOURCE_CLASS, sourceMethod, "Device Driver history list with all details: {0}", new Object[]{lisHistory});

        return lisHistory;
    }

    /*
     * Returns the InvDevice row matching the name, customer, device type and manufacturer,
     * looked up first in dobj and then in driverAddDO; null if not found.
     */
    private static Row getDeviceRowInDO(DataObject dobj, DataObject driverAddDO, String strDeviceName, Long deviceTypeId, Long manufacturerId, Long custId) throws Exception {
        // Any exception is logged and reported as null, which the caller treats as not found.
        String sourceMethod = "getDeviceRowInDO";
        try {
            Column deviceCol = Column.getColumn("InvDevice", "DEVICE_NAME");
            Criteria crit = new Criteria(deviceCol, strDeviceName, QueryConstants.EQUAL, false);   // Case Insensitive search

            Column custidCol = Column.getColumn("InvDevice", "CUSTOMER_ID");
            Criteria crit1 = new Criteria(custidCol, custId, QueryConstants.EQUAL);

            Column deviceType = Column.getColumn("InvDevice", "DEVICE_TYPE_ID");
            Criteria crit2 = new Criteria(deviceType, deviceTypeId, QueryConstants.EQUAL);

            Column manufacId = Column.getColumn("InvDevice", "MANUFACTURER_ID");
            Criteria crit3 = new Criteria(manufacId, manufacturerId, QueryConstants.EQUAL);

            SyMLogger.debug(logger, SOURCE_CLASS, sourceMethod, "Criteria used : {0}", new Object[]{crit.and(crit1)});
            Row deviceRow = null;
            if (dobj != null && !dobj.isEmpty()) {
                // Stored and merged rows are checked first.
                deviceRow = dobj.getRow("InvDevice", crit.and(crit1).and(crit2).and(crit3));
            }
            if (deviceRow == null && driverAddDO != null && !driverAddDO.isEmpty()) {
                // Rows created earlier in this scan are checked only when nothing was found in
                // dobj.
                deviceRow = driverAddDO.getRow("InvDevice", crit.and(crit1).and(crit2).and(crit3));
            }
            SyMLogger.debug(logger, SOURCE_CLASS, sourceMethod, "InvHW row : {0}", new Object[]{deviceRow});

            return deviceRow;
        } catch (Exception ex) {
            SyMLogger.error(logger, SOURCE_CLASS, sourceMethod, "Exception while getting InvHW row.", ex);
            return null;
        }
    }

    /*
     * Deletes the components of device drivers that are no longer reported and returns their history entries
     */
    private static List deleteRemovedDevice(String strComputer, DataObject dobj, Hashtable deviceNameList) throws SyMException {
        // Removal events use operation code 3.
        String sourceMethod = "deleteRemovedDevice";
        try {
            SyMLogger.debug(logger, SOURCE_CLASS, sourceMethod, "Device names list to check :  " + deviceNameList);
            Column col = Column.getColumn("InvDeviceDriver", "COMPONENT_ID");
            // Selects driver rows in dobj whose COMPONENT_ID was not reported in this scan.
            Criteria crit = new Criteria(col, deviceNameList.keySet().toArray(), QueryConstants.NOT_IN);

            // selecting the affected(deleted) rows from the DataObject
            List lisDeletedHistory = new ArrayList();
            ArrayList<Long> componentIDsToBeDeleted = new ArrayList<Long>();
            // Only rows present in dobj are considered, so stored drivers that dobj does not hold
            // are never deleted here.
            Iterator iter = dobj.getRows("InvDeviceDriver", crit);
            while (iter.hasNext()) {
                Row deviceDriverRow = (Row) iter.next();
                Long deviceID = (Long) deviceDriverRow.get("DEVICE_ID");
                Long compID = (Long) deviceDriverRow.get("COMPONENT_ID");

                // A driver whose InvDevice row is not in dobj is skipped entirely: no history and
                // no deletion.
                Row deviceRow = dobj.getRow("InvDevice", new Criteria(Column.getColumn("InvDevice", "DEVICE_ID"), deviceID, QueryConstants.EQUAL));
                SyMLogger.debug(logger, SOURCE_CLASS, sourceMethod, "InvDevice row : {0}", new Object[]{deviceDriverRow});
                Long manufacturerId = 0L;
                String deviceName = "";
                String manufName = "";
                String deviceType = "";
                Long deviceTypeId = 0L;
                if (deviceRow != null) {
                    deviceName = (String) deviceRow.get("DEVICE_NAME");
                    String removedDevice = deviceName + deviceDriverRow.get("COMPONENT_ID");
                    manufacturerId = (Long) deviceRow.get("MANUFACTURER_ID");
                    deviceTypeId = (Long) deviceRow.get("DEVICE_TYPE_ID");

                    // Names come from dobj alone; the manufacturer and device type rows must be
                    // there for the history entry to carry them.
                    manufName = (String) dobj.getValue("InvManufacturer", "MANUFACTURER_NAME", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), manufacturerId, QueryConstants.EQUAL));
                    deviceType = (String) dobj.getValue("InvDeviceType", "DEVICE_TYPE", new Criteria(Column.getColumn("InvDeviceType", "DEVICE_TYPE_ID"), deviceTypeId, QueryConstants.EQUAL));

                    // Repeats the selection test, so only components absent from this scan's map
                    // go on to removal.
                    boolean check = deviceNameList.containsKey(compID);
                    if (!check) {
                        SyMLogger.debug(logger, SOURCE_CLASS, sourceMethod, "Removing :  " + removedDevice);
                        InvHistoryHandler historyObj = new InvHistoryHandler(strComputer);
                        Hashtable deviceAudit = historyObj.getDeviceAuditData(compID, deviceType, manufName,
                                deviceName, 3);
                        lisDeletedHistory.add(deviceAudit);
                        SyMLogger.debug(logger, SOURCE_CLASS, sourceMethod, deviceRow.get("DEVICE_NAME")
                                + " is removed from " + strComputer);
                        // Deletions target InvComponent by id through the persistence layer
                        // directly; the matching rows stay in dobj after this method returns.
                        componentIDsToBeDeleted.add(compID);

                        // Example with 450 removed drivers: a delete runs when the list reaches
                        // 201 and again at 402 in total, and the last 48 are deleted after the
                        // loop.
                        if (componentIDsToBeDeleted.size() > 200) { // deleting in chunks once more than 200 are collected
                            SyMUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), componentIDsToBeDeleted.toArray(), QueryConstants.IN));
                            componentIDsToBeDeleted.clear();
                        }
                    }
                }
            }
            if (componentIDsToBeDeleted.size() > 0) { // deleting the remaining rows of the last chunk
                SyMUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("InvComponent", "COMPONENT_ID"), componentIDsToBeDeleted.toArray(), QueryConstants.IN));
            }
            SyMLogger.debug(logger, SOURCE_CLASS, sourceMethod, "Deleted Device list : {0}", new Object[]{lisDeletedHistory});
            return lisDeletedHistory;
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, SOURCE_CLASS, sourceMethod, "DataAccessException occured ", ex1);
            // Database and other failures are both logged and rethrown as code 1001.
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, SOURCE_CLASS, sourceMethod, "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
    }

    /**
     * Builds a new InvComponent row of category 5 for the computer with its id generated; logs and
     * returns null if generation fails.
     */
    public static Row getInvComponentRow(Long resourceID) {
        try {
            Row compRow = new Row("InvComponent");
            compRow.set("COMPUTER_ID", resourceID);
            compRow.set("COMPONENT_CATEGORY", Integer.valueOf(5));
            DataAccess.generateValues(compRow);

            return compRow;
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_CLASS, "getInvComponentRow", "Exception occurred while generating InvComponentRow : ", e);
        }
        return null;
    }

    /*
     * Returns the InvManufacturer row for the name specified from the passed DataObject, if not found then from driverAddDO
     */
    public static Row getManufacturerRow(DataObject dobj, DataObject driverAddDO, String manufName) throws SyMException {
        try {
            // Case-insensitive name match.
            Criteria criteria = new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_NAME"), manufName, QueryConstants.EQUAL, false);
            // dobj is searched first, then the rows created in this scan.
            Row manufacturerRow = dobj.getRow("InvManufacturer", criteria);
            if (manufacturerRow == null && driverAddDO != null) {
                manufacturerRow = driverAddDO.getRow("InvManufacturer", criteria);
            }

            return manufacturerRow;
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, SOURCE_CLASS, "getManufacturerID", "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, SOURCE_CLASS, "getManufacturerID", "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
    }

    /*
     * Returns the InvDeviceType row for the name specified from the passed DataObject, if not found then from driverAddDO
     */
    public static Row getDeviceTypeRow(DataObject dobj, DataObject driverAddDO, String deviceType) throws SyMException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("InvDeviceType", "DEVICE_TYPE"), deviceType, QueryConstants.EQUAL, false);

            Row deviceTypeRow = dobj.getRow("InvDeviceType", criteria);
            // Unlike the manufacturer lookup, an empty driverAddDO is skipped rather than
            // searched.
            if (deviceTypeRow == null && driverAddDO != null && !driverAddDO.isEmpty()) {
                deviceTypeRow = driverAddDO.getRow("InvDeviceType", criteria);
            }
            return deviceTypeRow;
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, SOURCE_CLASS, "getDeviceTypeID", "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, SOURCE_CLASS, "getDeviceTypeID", "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
    }

    /*
     * Returns the InvDeviceDriver row for the device id and instance id specified from the passed DataObject
     */
    public static Row getDeviceDriverRow(DataObject dobj, String deviceInstanceID, Long deviceID) throws SyMException {
        try {
            // Device id must match exactly; the instance id comparison ignores case.
            Criteria criteria = new Criteria(Column.getColumn("InvDeviceDriver", "DEVICE_ID"), deviceID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("InvDeviceDriver", "DEVICE_INSTANCE_ID"), deviceInstanceID, QueryConstants.EQUAL, false));

            Row driverRow = dobj.getRow("InvDeviceDriver", criteria);
            return driverRow;
        } catch (DataAccessException ex1) {
            SyMLogger.error(logger, SOURCE_CLASS, "getDeviceDriverRow", "DataAccessException occured ", ex1);
            throw new SyMException(1001, ex1);
        } catch (Exception ex2) {
            SyMLogger.error(logger, SOURCE_CLASS, "getDeviceDriverRow", "Exception occured ", ex2);
            throw new SyMException(1001, ex2);
        }
    }

    /**
     * Returns a new manufacturer row whose MANUFACTURER_ID is filled by generateValues; failure is
     * rethrown as code 1001.
     */
    public static Row constructManufacturerRow(String manufacturerName) throws SyMException {
        try {
            Row row = new Row("InvManufacturer");
            row.set("MANUFACTURER_NAME", manufacturerName);
            DataAccess.generateValues(row);

            return row;
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_CLASS, "constructManufacturerRow", "Exception Occurred while constructing Manufacturer Row", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Same as the manufacturer row, for a device type name.
     */
    public static Row constructDeviceTypeRow(String deviceType) throws SyMException {
        try {
            Row row = new Row("InvDeviceType");
            row.set("DEVICE_TYPE", deviceType);
            DataAccess.generateValues(row);

            return row;
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_CLASS, "constructDeviceTypeRow", "Exception Occurred while constructing DeviceType Row", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * DETECTED_TIME is the creation time in epoch milliseconds; the generated DEVICE_ID is what
     * driver rows link to.
     */
    public static Row constructDeviceRow(String deviceName, Long deviceTypeID, Long manufacturerID, Long customerID) throws SyMException {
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
            SyMLogger.error(logger, SOURCE_CLASS, "constructDeviceRow", "Exception Occurred while constructing Device Row", e);
            throw new SyMException(1001, e);
        }
    }

    /**
     * Maps the WMI values under keys 4201 to 4213 onto driver columns; text fields default to "--"
     * when absent, while the three numeric fields use get, which throws on a missing key.
     */
    public static Row constructDeviceDriverRow(JSONObject driverData) throws SyMException {
        try {
            Row row = new Row("InvDeviceDriver");
            row.set("LOCATION", driverData.optString(String.valueOf(4205), "--"));
            row.set("DRIVER_PROVIDER", driverData.optString(String.valueOf(4206), "--"));
            // isNumeric accepts digits only, so "abc", an empty string or "-3" all become 0 here.
            String date = driverData.get(String.valueOf(4207)).toString();
            if (!StringUtils.isNumeric(date)) {
                date = "0";    //No I18N
            }
            // A digit string too long for a long still makes parseLong throw, which ends up as
            // code 1001.
            row.set("DRIVER_DATE", Long.parseLong(date));
            row.set("DRIVER_VERSION", driverData.optString(String.valueOf(4208), "--"));
            row.set("DIGITAL_SIGNER", driverData.optString(String.valueOf(4209), "--"));
            row.set("DEVICE_CLASS", driverData.optString(String.valueOf(4210), "--"));
            row.set("INF_FILE_NAME", driverData.optString(String.valueOf(4211), "--"));
            String problemCode = driverData.get(String.valueOf(4213)).toString();
            // A reported negative code such as "-5" is not all digits, so it is stored as -1 just
            // like text.
            if (!StringUtils.isNumeric(problemCode)) {
                problemCode = "-1";    //No I18N
            }
            row.set("PROBLEM_CODE", Integer.parseInt(problemCode));
            date = driverData.get(String.valueOf(4212)).toString();
            if (!StringUtils.isNumeric(date)) {
                date = "0";    //No I18N
            }
            // Installed date follows the same rule as driver date: any non-digit value becomes 0.
            row.set("INSTALLED_DATE", Long.parseLong(date));
            // The instance id stored here is the same value getDeviceDriverRow later matches on.
            row.set("DEVICE_INSTANCE_ID", driverData.optString(String.valueOf(4201), "--"));
            // Fills any generated columns of the driver row before it is returned.
            DataAccess.generateValues(row);

            return row;
        } catch (Exception e) {
            SyMLogger.error(logger, SOURCE_CLASS, "constructDeviceDriverRow", "Exception Occurred while constructing Device Driver Row", e);
            throw new SyMException(1001, e);
        }
    }
}
