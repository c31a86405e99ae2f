/*
 * Loads one managed device's details into public fields through a single joined query, run by the
 * long constructor. ManagedDevice must join Resource, or nothing but resourceId is set. The
 * extension, device info and model rows are optional left joins. Read failures are logged, and
 * values already set are kept.
 */
package com.adventnet.sym.server.mdm;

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

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One managed device's details, read once when built: its UDID, platform, agent, status and owner
 * (ManagedDevice), name (ManagedDeviceExtn.NAME, else Resource.NAME), customer (Resource) and
 * serial number, OS version and model (MdDeviceInfo, MdModelInfo). Fields stay at their defaults
 * when the device is not there.
 */
public class DeviceDetails {

    private static final Logger LOGGER = Logger.getLogger("MDMLogger");

    /**
     * Set even when the device is not found, unlike the other fields.
     */
    public Long resourceId = null;
    public String udid = null;
    public String name = null;
    public Long customerId = null;
    /**
     * -1 marks an int field that was not read or held a null column.
     */
    public int platform = -1;
    public int agentType = -1;
    public int managedStatus = -1;
    public int ownedBy = -1;
    public String agentVersion = null;
    public String serialNumber = null;
    public String osVersion = null;
    public String imei = null;
    public int modelType = -1;

    /**
     * Every field keeps its default here.
     */
    public DeviceDetails() {
    }

    public DeviceDetails(long resourceId) {
        this.resourceId = resourceId;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDevice"));
            query.addJoin(new Join("ManagedDevice", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            // Left joins keep the device when its extension, info or model rows are missing. The
            // extension table joins on MANAGED_DEVICE_ID.
            query.addJoin(new Join("ManagedDevice", "ManagedDeviceExtn", new String[]{"RESOURCE_ID"}, new String[]{"MANAGED_DEVICE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ManagedDevice", "MdDeviceInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MdDeviceInfo", "MdModelInfo", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ManagedDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
            DataObject dataObject = MDMUtil.getPersistence().get(query);
            // No ManagedDevice row joined to a Resource row leaves only resourceId set.
            if (dataObject.isEmpty()) {
                return;
            }
            Row device = dataObject.getFirstRow("ManagedDevice");
            this.udid = (String) device.get("UDID");
            this.platform = intValue(device.get("PLATFORM_TYPE"));
            this.agentType = intValue(device.get("AGENT_TYPE"));
            this.managedStatus = intValue(device.get("MANAGED_STATUS"));
            this.ownedBy = intValue(device.get("OWNED_BY"));
            this.agentVersion = (String) device.get("AGENT_VERSION");
            Row resource = dataObject.getFirstRow("Resource");
            this.customerId = (Long) resource.get("CUSTOMER_ID");
            this.name = (String) resource.get("NAME");
            // The extension's name replaces the resource name only when it is not null.
            Row extn = dataObject.getRow("ManagedDeviceExtn");
            if (extn != null && extn.get("NAME") != null) {
                this.name = (String) extn.get("NAME");
            }
            Row info = dataObject.getRow("MdDeviceInfo");
            if (info != null) {
                this.serialNumber = (String) info.get("SERIAL_NUMBER");
                this.osVersion = (String) info.get("OS_VERSION");
                this.imei = (String) info.get("IMEI");
            }
            Row model = dataObject.getRow("MdModelInfo");
            if (model != null) {
                this.modelType = intValue(model.get("MODEL_TYPE"));
            }
        } catch (Exception ex) {
            // Fields assigned before the failure keep their values.
            LOGGER.log(Level.WARNING, "Exception while reading the details of device " + resourceId, ex);
        }
    }

    /**
     * Null maps to -1, matching the unread default. A non-Number value throws a
     * ClassCastException, which the constructor catches.
     */
    private static int intValue(Object value) {
        return value == null ? -1 : ((Number) value).intValue();
    }
}
