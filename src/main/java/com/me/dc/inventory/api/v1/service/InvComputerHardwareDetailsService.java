/*
 * Serves a computer's hardware inventory to the API and reshapes hardware tables for asset
 * integrations. The public lookups first ask InvComputerDetailsService whether the computer has
 * been scanned and, if not, return its common properties instead. Otherwise, hardwareTypes lists
 * the types, hardware maps a type description to its InvHardwareType class id, and
 * getHardwareOfClass reads that class's inventory into one Hashtable per component. The construct
 * methods copy chosen keys of an already built hardware Hashtable under new names, filling "--"
 * for absent ones. Database failures are logged and rethrown as a DCAPIException with
 * INTERNAL_ERROR.
 */
package com.me.dc.inventory.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.webclient.inventory.InvReportsUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A computer's hardware for the API: the hardware types found on it (hwName as the API names them, realHWName as
 * InvHardwareType describes them) and, per type, each piece of hardware with its maker, device, state and the
 * details its class table holds (column names in camel case).
 */
public class InvComputerHardwareDetailsService {

    /**
     * Decides whether a computer has been scanned and supplies the reply used in place of hardware
     * when it has not.
     */
    InvComputerDetailsService computerDetailsService = new InvComputerDetailsService();

    Logger logger = Logger.getLogger(InvComputerHardwareDetailsService.class.getName());

    /**
     * Passed with logger to SyMLogger.error, so each logged failure names this class.
     */
    String sourceClass = InvComputerHardwareDetailsService.class.getName();

    /**
     * The getHardwareDetails overloads read hwName and realHWName from each of the type entries
     * listed under availableHardware.
     */
    public Hashtable getAvailableHardwares(Long resourceID) throws DCAPIException {
        // For an unscanned computer the reply is whatever getCommonComputerProps returns, and no
        // hardware lookup is made.
        if (!computerDetailsService.isComputerScanned(resourceID)) {
            return computerDetailsService.getCommonComputerProps(resourceID);
        }
        Hashtable hardwares = new Hashtable();
        hardwares.put("availableHardware", hardwareTypes(resourceID));
        return hardwares;
    }

    /** The hardware of the type (its hwName, e.g. processor); an unknown type gives an empty list. */
    public Hashtable getHardwareDetails(Long resourceID, String hardwareType) throws DCAPIException {
        if (!computerDetailsService.isComputerScanned(resourceID)) {
            return computerDetailsService.getCommonComputerProps(resourceID);
        }
        Hashtable details = new Hashtable();
        List hardwareList = new ArrayList();
        // Matching on hwName is exact and case-sensitive. Each matching type adds its hardware,
        // looked up by realHWName, so a type listed twice adds its components twice. With no match
        // the list stays empty, but hardwareType is still echoed.
        for (Object type : hardwareTypes(resourceID)) {
            if (((Hashtable) type).get("hwName").equals(hardwareType)) {
                hardwareList.addAll(hardware(resourceID, (String) ((Hashtable) type).get("realHWName")));
            }
        }
        details.put("hardwareType", hardwareType);
        details.put("hardwareDetails", hardwareList);
        return details;
    }

    /** Every piece of the computer's hardware, each with its type. */
    public Hashtable getHardwareDetails(Long resourceID) throws DCAPIException {
        if (!computerDetailsService.isComputerScanned(resourceID)) {
            return computerDetailsService.getCommonComputerProps(resourceID);
        }
        Hashtable details = new Hashtable();
        List hardwareList = new ArrayList();
        // Concatenates every type's hardware in the order hardwareTypes lists them. Each entry
        // already carries its hardwareType.
        for (Object type : hardwareTypes(resourceID)) {
            hardwareList.addAll(hardware(resourceID, (String) ((Hashtable) type).get("realHWName")));
        }
        details.put("hardwareDetails", hardwareList);
        return details;
    }

    /**
     * Any failure from InvReportsUtil is logged and rethrown as an INTERNAL_ERROR DCAPIException
     * that carries the original exception.
     */
    private List hardwareTypes(Long resourceID) throws DCAPIException {
        try {
            return new InvReportsUtil().getHardwareTypes(resourceID);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "hardwareTypes", "Exception while getting the hardware types of " + resourceID, ex);
            throw new DCAPIException(ex, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /** The computer's hardware of the type that InvHardwareType describes so. */
    private List hardware(Long resourceID, String description) throws DCAPIException {
        try {
            // Finds the inventory class whose DESCRIPTION equals the realHWName; if several rows
            // match, getFirstValue takes the first one's HARDWARE_TYPE.
            DataObject type = com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence().get("InvHardwareType",
                    new Criteria(Column.getColumn("InvHardwareType", "DESCRIPTION"), description, QueryConstants.EQUAL));
            // A description with no InvHardwareType row yields no hardware rather than an error.
            if (type.isEmpty()) {
                return new ArrayList();
            }
            // HARDWARE_TYPE is read as a Number, so it converts whether the column comes back as
            // Integer or Long.
            return getHardwareOfClass(resourceID, ((Number) type.getFirstValue("InvHardwareType", "HARDWARE_TYPE")).intValue(), description);
        } catch (DCAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "hardware", "Exception while getting the " + description + " of " + resourceID, ex);
            throw new DCAPIException(ex, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    }

    /** The computer's hardware of the inventory class (InvObject id), each entry typed with the description. */
    public List getHardwareOfClass(Long resourceID, int classID, String description) throws DCAPIException {
        // Returns one Hashtable per InvHWComponent row, or an empty list when the class has no
        // components for the computer.
        List hardwareList = new ArrayList();
        try {
            // The class's own detail table; when it is null, entries carry only the common fields.
            String detailTable = InvDBUtil.getTableName(classID);
            // All later row lookups filter this one DataObject in memory, with no further queries.
            DataObject data = InvDBUtil.getInventoryDataInDB(null, resourceID, classID, null, false);
            Iterator components = data.getRows("InvHWComponent");
            while (components.hasNext()) {
                Row component = (Row) components.next();
                // The component's InvHW row may be missing. Then hardwareName and manufacturer
                // both become "--", since the manufacturer is found only through the InvHW row.
                Row hw = data.getRow("InvHW", new Criteria(Column.getColumn("InvHW", "HW_ID"), component.get("HW_ID"), QueryConstants.EQUAL));
                Row maker = hw == null ? null : data.getRow("InvManufacturer", new Criteria(Column.getColumn("InvManufacturer", "MANUFACTURER_ID"), hw.get("MANUFACTURER_ID"), QueryConstants.EQUAL));
                Hashtable entry = new Hashtable();
                entry.put("hardwareType", description);
                entry.put("componentID", component.get("COMPONENT_ID"));
                // Values that may be null go through put, which stores "--" instead.
                put(entry, "hardwareName", hw == null ? null : hw.get("HW_NAME"));
                put(entry, "manufacturer", maker == null ? null : maker.get("MANUFACTURER_NAME"));
                put(entry, "deviceID", component.get("DEVICE_ID"));
                put(entry, "description", component.get("COMPONENT_DESC"));
                put(entry, "status", component.get("COMPONENT_STATUS"));
                // Matched on COMPONENT_ID; a component without a detail row keeps only the fields
                // above.
                Row detail = detailTable == null ? null : data.getRow(detailTable, new Criteria(Column.getColumn(detailTable, "COMPONENT_ID"), component.get("COMPONENT_ID"), QueryConstants.EQUAL));
                if (detail != null) {
                    // Every detail column but COMPONENT_ID is copied under its camelCase name. A
                    // name equal to an earlier key overwrites it; for example, a column STATUS
                    // would replace status.
                    for (Object column : detail.getColumns()) {
                        if (!"COMPONENT_ID".equals(column)) {
                            put(entry, camelCase((String) column), detail.get((String) column));
                        }
                    }
                }
                hardwareList.add(entry);
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, "hardware", "Exception while getting the " + description + " of " + resourceID, ex);
            throw new DCAPIException(ex, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
        return hardwareList;
    }

    /**
     * The disks of InvDBUtil.getHardwareDetails(resourceID, "harddisk") as asset integrations read them:
     * "diskDriveDetails" (hardwareName, hardwareManufacturer, serialNumber, totalSizeInBytes) from its
     * "diskDrives" and "logicalDiskDetails" (logicalDiskName, fileSystem, totalSizeInBytes,
     * freeSpaceInBytes) from its "hardwareDetails"; "--" where the inventory holds no value.
     */
    public Map constructDiskDriveResponse(Hashtable hardwareDetails) {
        // Drives come from diskDrives and logical disks from hardwareDetails. Either list is empty
        // when its key is absent or not a List.
        List diskDrives = new ArrayList();
        for (Object item : listOf(hardwareDetails, "diskDrives")) {
            Map drive = (Map) item;
            Map response = new HashMap();
            response.put("hardwareName", drive.getOrDefault("hardwareName", "--"));
            response.put("hardwareManufacturer", drive.getOrDefault("manufacturer", "--"));
            response.put("serialNumber", drive.getOrDefault("serialNumber", "--"));
            // Only the key is renamed; the totalSize value is copied unchanged, with no unit
            // conversion here.
            response.put("totalSizeInBytes", drive.getOrDefault("totalSize", "--"));
            diskDrives.add(response);
        }
        List logicalDisks = new ArrayList();
        for (Object item : listOf(hardwareDetails, "hardwareDetails")) {
            Map disk = (Map) item;
            Map response = new HashMap();
            // Prefers name, then hardwareName, then "--". For example, {hardwareName: C:} with no
            // name gives logicalDiskName C:.
            response.put("logicalDiskName", disk.getOrDefault("name", disk.getOrDefault("hardwareName", "--")));
            response.put("fileSystem", disk.getOrDefault("fileSystem", "--"));
            response.put("totalSizeInBytes", disk.getOrDefault("size", "--"));
            response.put("freeSpaceInBytes", disk.getOrDefault("freeSpace", "--"));
            logicalDisks.add(response);
        }
        Map result = new HashMap();
        result.put("diskDriveDetails", diskDrives);
        result.put("logicalDiskDetails", logicalDisks);
        return result;
    }

    /**
     * The network adapters of InvDBUtil.getHardwareDetails(resourceID, "network") as "networkAdapterDetails"
     * (hardwareName, ipAddress, hardwareDeviceID, defaultIPGateway).
     */
    public Map constructNetworkAdapterResponse(Hashtable hardwareDetails) {
        // Keys are renamed one to one, such as ipAddr to ipAddress and deviceID to
        // hardwareDeviceID, and a missing key becomes "--".
        List adapters = new ArrayList();
        for (Object item : listOf(hardwareDetails, "hardwareDetails")) {
            Map adapter = (Map) item;
            Map response = new HashMap();
            response.put("hardwareName", adapter.getOrDefault("hardwareName", "--"));
            response.put("ipAddress", adapter.getOrDefault("ipAddr", "--"));
            response.put("hardwareDeviceID", adapter.getOrDefault("deviceID", "--"));
            response.put("defaultIPGateway", adapter.getOrDefault("defaultIpGateway", "--"));
            adapters.add(response);
        }
        Map result = new HashMap();
        result.put("networkAdapterDetails", adapters);
        return result;
    }

    /**
     * The processors of InvDBUtil.getHardwareDetails(resourceID, "processor") as "processorDetails"
     * (hardwareName and, where the inventory holds it, clockSpeed in MHz).
     */
    public Map constructProcessorResponse(Hashtable hardwareDetails) {
        List processors = new ArrayList();
        for (Object item : listOf(hardwareDetails, "hardwareDetails")) {
            Map processor = (Map) item;
            Map response = new HashMap();
            response.put("hardwareName", processor.getOrDefault("hardwareName", "--"));
            // maxClockSpeed wins whenever its key is present, even with a null value, and
            // currentClockSpeed is used only when that key is absent. For example,
            // {currentClockSpeed: 2400} gives clockSpeed 2400, and a processor with neither key
            // gets no clockSpeed at all rather than "--".
            Object clockSpeed = processor.containsKey("maxClockSpeed") ? processor.get("maxClockSpeed") : processor.get("currentClockSpeed");
            if (clockSpeed != null) {
                response.put("clockSpeed", clockSpeed);
            }
            processors.add(response);
        }
        Map result = new HashMap();
        result.put("processorDetails", processors);
        return result;
    }

    /** The list under the key; empty for a computer not yet scanned. */
    private static List listOf(Hashtable hardwareDetails, String key) {
        // Tolerates a null table and a value of the wrong type, so an unscanned computer's
        // properties yield empty lists rather than a ClassCastException.
        Object list = hardwareDetails == null ? null : hardwareDetails.get(key);
        return list instanceof List ? (List) list : new ArrayList();
    }

    /**
     * Hashtable rejects null values with a NullPointerException, so null is stored as "--".
     */
    private static void put(Hashtable entry, String key, Object value) {
        entry.put(key, value == null ? "--" : value);
    }

    /** SERIAL_NUMBER as serialNumber. */
    private static String camelCase(String column) {
        // Lower-cases the column, splits it on underscores and capitalises every part after the
        // first. Empty parts from doubled underscores add nothing, so MAX__CLOCK_SPEED also gives
        // maxClockSpeed.
        StringBuilder name = new StringBuilder();
        for (String part : column.toLowerCase().split("_")) {
            name.append(name.length() == 0 ? part : part.isEmpty() ? "" : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return name.toString();
    }
}
