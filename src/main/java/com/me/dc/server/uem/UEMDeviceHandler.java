package com.me.dc.server.uem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.SoMUserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The computers that are also managed as devices under modern management: a computer's resource
 * id and its device id stand together in ComputerToDeviceMapping.
 */
public class UEMDeviceHandler {

    private static final Logger LOGGER = Logger.getLogger("MDMModernMgmtLogger");

    private static final String MAPPING = "ComputerToDeviceMapping";

    /**
     * The device ids of the computers that have one, in the order the rows come back; empty when
     * the lookup fails.
     */
    public static List<Long> getDeviceIdFromResouceId(Long[] resourceIds) {
        List<Long> deviceIds = new ArrayList<>();
        try {
            DataObject dataObject = DataAccess.get(MAPPING,
                    new Criteria(Column.getColumn(MAPPING, "RESOURCE_ID"), resourceIds, QueryConstants.IN));
            Iterator rows = dataObject.getRows(MAPPING);
            while (rows.hasNext()) {
                Long deviceId = (Long) ((Row) rows.next()).get("DEVICE_ID");
                if (deviceId != null) {
                    deviceIds.add(deviceId);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the devices of the computers", ex);
        }
        return deviceIds;
    }

    /**
     * The computer the device is mapped to; null when it is mapped to none or the lookup fails.
     */
    public static Long getResourceIdFromDeviceId(Long deviceId) {
        try {
            DataObject dataObject = DataAccess.get(MAPPING,
                    new Criteria(Column.getColumn(MAPPING, "DEVICE_ID"), deviceId, QueryConstants.EQUAL));
            Row row = dataObject.getRow(MAPPING);
            return row == null ? null : (Long) row.get("RESOURCE_ID");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the computer of the device " + deviceId, ex);
        }
        return null;
    }

    /**
     * The devices in the technician's scope, as technician login id to customer id to device ids:
     * every computer managed as a device when the scope is 0 (all computers), otherwise the
     * computers mapped to the technician (UserResourceMapping). A technician without such devices
     * maps to an empty map; a failed lookup gives what was read before it.
     */
    public static Map<Long, Map<Long, List<Long>>> getTechnicaianCustomerDeviceMap(int scope, long loginID) {
        Map<Long, List<Long>> customerDevices = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(MAPPING));
            query.addJoin(new Join(MAPPING, "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(MAPPING, "*"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
            Criteria criteria = new Criteria(Column.getColumn(MAPPING, "DEVICE_ID"), null, QueryConstants.NOT_EQUAL);
            if (scope != 0) {
                criteria = criteria.and(new Criteria(Column.getColumn(MAPPING, "RESOURCE_ID"), SoMUserHandler.getMappingResources(loginID).toArray(), QueryConstants.IN));
            }
            query.setCriteria(criteria);
            DataObject dataObject = DataAccess.get(query);
            Iterator rows = dataObject.getRows(MAPPING);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Row resourceRow = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), row.get("RESOURCE_ID"), QueryConstants.EQUAL));
                Long customerID = resourceRow == null ? null : (Long) resourceRow.get("CUSTOMER_ID");
                customerDevices.computeIfAbsent(customerID, id -> new ArrayList<>()).add((Long) row.get("DEVICE_ID"));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the devices in the scope of login " + loginID, ex);
        }
        Map<Long, Map<Long, List<Long>>> technicianMap = new HashMap<>();
        technicianMap.put(loginID, customerDevices);
        return technicianMap;
    }

    /**
     * For the given devices: the technicians that have their computers mapped (UserResourceMapping),
     * as technician login id to customer id to device ids.
     */
    public static Map<Long, Map<Long, List<Long>>> getTechnicaianCustomerDeviceMap(List<Long> deviceIds) {
        return getTechnicianMapForMappings(new Criteria(Column.getColumn(MAPPING, "DEVICE_ID"), deviceIds.toArray(), QueryConstants.IN));
    }

    /** As getTechnicaianCustomerDeviceMap(List), for the devices of the given computers. */
    public static Map<Long, Map<Long, List<Long>>> getTechnicaianCustomerDeviceMapForResource(List resourceIds) {
        return getTechnicianMapForMappings(new Criteria(Column.getColumn(MAPPING, "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
    }

    private static Map<Long, Map<Long, List<Long>>> getTechnicianMapForMappings(Criteria mappingCriteria) {
        Map<Long, Map<Long, List<Long>>> technicianMap = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(MAPPING));
            query.addJoin(new Join(MAPPING, "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join(MAPPING, "UserResourceMapping", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(MAPPING, "*"));
            query.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
            query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
            query.addSelectColumn(Column.getColumn("UserResourceMapping", "*"));
            query.setCriteria(mappingCriteria.and(new Criteria(Column.getColumn(MAPPING, "DEVICE_ID"), null, QueryConstants.NOT_EQUAL)));
            DataObject dataObject = DataAccess.get(query);
            Iterator rows = dataObject.getRows("UserResourceMapping");
            while (rows.hasNext()) {
                Row userRow = (Row) rows.next();
                Criteria computer = new Criteria(Column.getColumn(MAPPING, "RESOURCE_ID"), userRow.get("RESOURCE_ID"), QueryConstants.EQUAL);
                Row mappingRow = dataObject.getRow(MAPPING, computer);
                Row resourceRow = dataObject.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), userRow.get("RESOURCE_ID"), QueryConstants.EQUAL));
                if (mappingRow == null) {
                    continue;
                }
                Long customerID = resourceRow == null ? null : (Long) resourceRow.get("CUSTOMER_ID");
                List<Long> devices = technicianMap.computeIfAbsent((Long) userRow.get("LOGIN_ID"), id -> new HashMap<>())
                        .computeIfAbsent(customerID, id -> new ArrayList<>());
                Long deviceId = (Long) mappingRow.get("DEVICE_ID");
                if (!devices.contains(deviceId)) {
                    devices.add(deviceId);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while fetching the technicians of the devices", ex);
        }
        return technicianMap;
    }
}
