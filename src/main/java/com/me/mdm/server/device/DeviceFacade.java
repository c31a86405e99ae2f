/*
 * Builds and runs device queries for the device APIs through the persistence framework. The base
 * query and the validation query are returned to callers or used in-house. getDevice validates
 * ownership first and then reads the device's own rows into JSON. The three remote access agent
 * listings all start from rapMobileDevicesQuery, add their own joins, criteria and sort, and hand
 * the query to rapMobileDevices. That method reads the column aliases it set up through a DataSet
 * on a connection it opens and closes itself.
 */
package com.me.mdm.server.device;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.mdm.api.error.APIHTTPException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device lookups shared by the device APIs.
 */
public class DeviceFacade {

    /**
     * Devices with their details: Resource and ManagedDevice, and (left joined) the extension row,
     * device and model info, customer, last agent contact, and the enrolled user's managed-user row
     * and resource (alias USER_RESOURCE).
     */
    public SelectQuery getDevicesBaseQuery() {
        // No select columns or criteria are added, so the caller must add them before running the
        // query.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        // The inner join keeps only resources that have a ManagedDevice row. All later joins are
        // left joins, so missing rows there do not drop devices.
        query.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDevice", "ManagedDeviceExtn", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Resource", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDevice", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDevice", "ManagedUserToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedUserToDevice", "ManagedUser", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.LEFT_JOIN));
        // The enrolled user's Resource row is joined a second time under the alias USER_RESOURCE,
        // so its columns do not clash with the device's own Resource row.
        query.addJoin(new Join("ManagedUser", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, "ManagedUser", "USER_RESOURCE", Join.LEFT_JOIN));
        return query;
    }

    /** The ManagedDevice rows of those devices that belong to the customer. */
    public SelectQuery getDeviceValidationQuery(List<Long> deviceIds, Long customerId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceIds.toArray(), QueryConstants.IN);
        // When customerId is null, no customer filter is added, so any existing managed device
        // passes validation.
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        // Only RESOURCE_ID is selected, because validation needs nothing else.
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        return query;
    }

    /** Throws COM0008 naming the devices that are not the customer's. */
    public void validateIfDevicesExists(List<Long> deviceIds, Long customerId) throws Exception {
        DataObject dataObject = DataAccess.get(getDeviceValidationQuery(deviceIds, customerId));
        // Example: asking for [1, 2, 3] when only 1 and 3 are found leaves [2], and COM0008 is
        // thrown with "[2]". removeAll drops every copy, so duplicates of a found ID never remain.
        List found = DBUtil.getColumnValuesAsList(dataObject.getRows("ManagedDevice"), "RESOURCE_ID");
        List<Long> unknown = new ArrayList<Long>(deviceIds);
        unknown.removeAll(found);
        if (!unknown.isEmpty()) {
            throw new APIHTTPException("COM0008", new Object[]{unknown.toString()});
        }
    }

    /**
     * The customer's device: device_id, device_name (its extension name, else the resource name), udid,
     * platform_type, owned_by, managed_status and customer_id. Throws COM0008 when the device is not the
     * customer's.
     */
    public JSONObject getDevice(Long deviceId, Long customerId) throws Exception {
        // Validation runs first because the detail query below has no customer filter of its own.
        // A device of another customer throws COM0008 before any details are read.
        validateIfDevicesExists(Collections.singletonList(deviceId), customerId);
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDevice", "ManagedDeviceExtn", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        query.addSelectColumn(Column.getColumn("ManagedDevice", "*"));
        query.addSelectColumn(Column.getColumn("ManagedDeviceExtn", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), deviceId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get(query);
        Row resource = dataObject.getFirstRow("Resource");
        Row device = dataObject.getFirstRow("ManagedDevice");
        // getRow returns null when the left join found no extension row. The name fallback below
        // handles that case.
        Row extn = dataObject.getRow("ManagedDeviceExtn");
        Object name = extn == null || extn.get("NAME") == null ? resource.get("NAME") : extn.get("NAME");
        JSONObject details = new JSONObject();
        details.put("device_id", deviceId);
        details.put("device_name", name);
        details.put("udid", device.get("UDID"));
        details.put("platform_type", device.get("PLATFORM_TYPE"));
        details.put("owned_by", device.get("OWNED_BY"));
        details.put("managed_status", device.get("MANAGED_STATUS"));
        details.put("customer_id", resource.get("CUSTOMER_ID"));
        return details;
    }

    /**
     * The customer's (filter CUSTOMER_ID) managed devices enrolled with the remote access agent
     * (ManagedDevice.AGENT_TYPE 101, Android), those whose name contains the filter's generic_search
     * when one is given; each as in rapMobileDevices.
     */
    public static JSONArray fetchRapMobileDevicesDetails(JSONObject filter) throws Exception {
        // getLong throws when the filter has no CUSTOMER_ID, so every caller must supply it.
        SelectQuery query = rapMobileDevicesQuery(filter.getLong("CUSTOMER_ID"));
        String search = filter.optString("generic_search", null);
        // A missing or empty generic_search adds no name filter, which lists all the customer's
        // agent devices.
        if (search != null && !search.isEmpty()) {
            // Either name may match, so a device is found by its resource name even when its
            // extension name differs.
            Criteria name = new Criteria(Column.getColumn("ManagedDeviceExtn", "NAME"), search, QueryConstants.CONTAINS, false)
                    .or(new Criteria(Column.getColumn("Resource", "NAME"), search, QueryConstants.CONTAINS, false));
            // The name filter is and-ed onto the base criteria, keeping the customer, status and
            // agent filters.
            query.setCriteria(query.getCriteria().and(name));
        }
        query.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
        // Passing null for the session column means the rows carry no recentSessionTime.
        return rapMobileDevices(query, null);
    }

    /**
     * The remote access agent's devices of the customer (filter CUSTOMER_ID) that a remote tool was last
     * used on (ToolsActionStatus, as for the computers' recent sessions), latest first; each with
     * recentSessionTime.
     */
    public static JSONArray fetchRapRecentSessionDevicesDetails(JSONObject filter) throws Exception {
        SelectQuery query = rapMobileDevicesQuery(filter.getLong("CUSTOMER_ID"));
        query.addJoin(new Join("ManagedDevice", "ToolsActionStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // The time is aliased SESSION_TIME, so rapMobileDevices reads both session lists by the
        // same name.
        query.addSelectColumn(new Column("ToolsActionStatus", "LAST_UPDATED_TIME", "SESSION_TIME"));
        // Descending order puts the most recently updated tool action first.
        query.addSortColumn(new SortColumn(Column.getColumn("ToolsActionStatus", "LAST_UPDATED_TIME"), false));
        return rapMobileDevices(query, "SESSION_TIME");
    }

    /**
     * The remote access agent's devices of the customer in a remote session now (RCOnGoingMeetings with
     * MEETING_STATUS 1 and a technician, as for the computers' live sessions), latest first; each with
     * recentSessionTime.
     */
    public static JSONArray fetchRapLiveSessionDevicesDetails(Long customerId) throws Exception {
        SelectQuery query = rapMobileDevicesQuery(customerId);
        query.addJoin(new Join("ManagedDevice", "RCOnGoingMeetings", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Only meetings with MEETING_STATUS 1 and a LOGIN_ID other than -1 count as live.
        query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("RCOnGoingMeetings", "MEETING_STATUS"), 1, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("RCOnGoingMeetings", "LOGIN_ID"), -1L, QueryConstants.NOT_EQUAL)));
        query.addSelectColumn(new Column("RCOnGoingMeetings", "MEETING_REQUEST_TIME", "SESSION_TIME"));
        query.addSortColumn(new SortColumn(Column.getColumn("RCOnGoingMeetings", "MEETING_REQUEST_TIME"), false));
        return rapMobileDevices(query, "SESSION_TIME");
    }

    private static SelectQuery rapMobileDevicesQuery(Long customerId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDevice", "ManagedDeviceExtn", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        // These aliases are the names rapMobileDevices reads from the DataSet. Renaming one here
        // without renaming it there would make the read miss.
        query.addSelectColumn(new Column("ManagedDevice", "RESOURCE_ID", "RESOURCE_ID"));
        query.addSelectColumn(new Column("ManagedDevice", "UDID", "UDID"));
        query.addSelectColumn(new Column("ManagedDevice", "PLATFORM_TYPE", "PLATFORM_TYPE"));
        query.addSelectColumn(new Column("Resource", "NAME", "RESOURCE_NAME"));
        query.addSelectColumn(new Column("ManagedDeviceExtn", "NAME", "DEVICE_NAME"));
        // MANAGED_STATUS 2 and AGENT_TYPE 101 limit the list to the customer's managed devices of
        // that agent.
        query.setCriteria(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDevice", "MANAGED_STATUS"), 2, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ManagedDevice", "AGENT_TYPE"), 101, QueryConstants.EQUAL)));
        return query;
    }

    /**
     * Each device as resourceID, deviceName (its extension name, else the resource name), udid and
     * platformType, and recentSessionTime (as the event time, "--" when none) when sessionTimeColumn is given.
     */
    private static JSONArray rapMobileDevices(SelectQuery query, String sessionTimeColumn) throws Exception {
        JSONArray devices = new JSONArray();
        // The connection is taken before the try-with-resources block. The DataSet closes at the
        // end of that block, and the finally block then closes the connection even when reading
        // fails.
        Connection connection = RelationalAPI.getInstance().getConnection();
        try (DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection)) {
            while (dataSet.next()) {
                Object name = dataSet.getValue("DEVICE_NAME");
                JSONObject device = new JSONObject();
                // resourceID and platformType are written as strings. A null value becomes the
                // text "null" through String.valueOf.
                device.put("resourceID", String.valueOf(dataSet.getAsLong("RESOURCE_ID")));
                device.put("deviceName", name == null ? dataSet.getValue("RESOURCE_NAME") : name);
                device.put("udid", dataSet.getValue("UDID"));
                device.put("platformType", String.valueOf(dataSet.getValue("PLATFORM_TYPE")));
                if (sessionTimeColumn != null) {
                    Long time = dataSet.getAsLong(sessionTimeColumn);
                    // A null or non-positive time shows as "--". For example, 0 gives "--", while
                    // a positive epoch value is formatted by Utils.getEventTime.
                    device.put("recentSessionTime", time != null && time > 0L ? Utils.getEventTime(time) : "--");
                }
                devices.put(device);
            }
        } finally {
            connection.close();
        }
        return devices;
    }
}
