package com.me.mdm.server.device;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.mdm.api.error.APIHTTPException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedDevice", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDevice", "ManagedDeviceExtn", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Resource", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDevice", "AgentContact", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDevice", "ManagedUserToDevice", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedUserToDevice", "ManagedUser", new String[]{"MANAGED_USER_ID"}, new String[]{"MANAGED_USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedUser", "Resource", new String[]{"MANAGED_USER_ID"}, new String[]{"RESOURCE_ID"}, "ManagedUser", "USER_RESOURCE", Join.LEFT_JOIN));
        return query;
    }

    /** The ManagedDevice rows of those devices that belong to the customer. */
    public SelectQuery getDeviceValidationQuery(List<Long> deviceIds, Long customerId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
        query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), deviceIds.toArray(), QueryConstants.IN);
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("ManagedDevice", "RESOURCE_ID"));
        return query;
    }

    /** Throws COM0008 naming the devices that are not the customer's. */
    public void validateIfDevicesExists(List<Long> deviceIds, Long customerId) throws Exception {
        DataObject dataObject = DataAccess.get(getDeviceValidationQuery(deviceIds, customerId));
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
}
