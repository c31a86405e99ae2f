/*
 * Seeds a managed device, an app group and a catalog row linking them with STATUS 0, then pushes
 * an app status report through the declarative management response queue and reads the catalog
 * STATUS back. Setup and teardown run around each test. Each test keys its rows by a
 * nanoTime-derived customer id, so repeated runs do not collide on names or identifiers. The
 * report helper builds the queue payload the processor reads: DeviceData is held as a JSON string
 * inside the queue JSON, and the customer id travels in the extension table data.
 */
package com.me.mdm.server.ios.declarativeMgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.mdm.server.ios.declarativeMgmt.response.AppleDeclarativeManagementResponseProcessor;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A queued declarative management app report (mdm.app) brings the device's app catalog status in line with it. */
class DDMAppStatusReportTest {

    /**
     * JUnit builds a new instance per test, so each test gets a fresh value here and therefore a
     * fresh udid and app identifier derived from it.
     */
    private final long customerId = System.nanoTime();
    private final String udid = "ddm-app-" + customerId;
    private final String identifier = "test.ddm.app." + customerId;
    /**
     * Filled by setup from the generated rows, then used by the status query and by teardown.
     */
    private Long resourceId;
    private Long appGroupId;

    @BeforeEach
    void addDeviceWithCatalogApp() throws Exception {
        // The schema must be applied before any DataAccess call in setup.
        ServerStart.applySchema(new File("home"));
        DataObject dataObject = DataAccess.constructDataObject();
        Row resource = new Row("Resource");
        resource.set("NAME", udid);
        resource.set("RESOURCE_TYPE", 120);
        resource.set("CUSTOMER_ID", customerId);
        Row device = new Row("ManagedDevice");
        // The device row takes its RESOURCE_ID from the resource row and is added in the same data
        // object, so the resource, device and group rows are written in one add call.
        device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
        device.set("UDID", udid);
        device.set("PLATFORM_TYPE", 1);
        device.set("MANAGED_STATUS", 2);
        Row group = new Row("MdAppGroupDetails");
        group.set("CUSTOMER_ID", customerId);
        group.set("IDENTIFIER", identifier);
        group.set("PLATFORM_TYPE", 1);
        dataObject.addRow(resource);
        dataObject.addRow(device);
        dataObject.addRow(group);
        DataAccess.add(dataObject);
        // The ids are read back only after the add, and the catalog row below needs both of them.
        resourceId = (Long) resource.get("RESOURCE_ID");
        appGroupId = (Long) group.get("APP_GROUP_ID");
        // The catalog row goes in a second data object because it references the resource and
        // group ids read back above.
        DataObject catalog = DataAccess.constructDataObject();
        Row catalogRow = new Row("MdAppCatalogToResource");
        catalogRow.set("RESOURCE_ID", resourceId);
        catalogRow.set("APP_GROUP_ID", appGroupId);
        // STATUS 0 is the baseline: the second test expects it to remain unchanged.
        catalogRow.set("STATUS", 0);
        catalogRow.set("UPDATED_AT", 0L);
        catalog.addRow(catalogRow);
        DataAccess.add(catalog);
    }

    @AfterEach
    void removeDevice() throws Exception {
        // Deletes the catalog row first, then the device, then the resource. The app group goes
        // last, by its own id.
        for (String table : new String[]{"MdAppCatalogToResource", "ManagedDevice", "Resource"}) {
            DataAccess.delete(new Criteria(Column.getColumn(table, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        }
        DataAccess.delete(new Criteria(Column.getColumn("MdAppGroupDetails", "APP_GROUP_ID"), appGroupId, QueryConstants.EQUAL));
    }

    /**
     * Only when allowToProcess is true does the payload carry isAllowToProcess; otherwise the key
     * is absent altogether.
     */
    private void report(String state, boolean allowToProcess) {
        JSONObject app = new JSONObject().put("identifier", identifier).put("state", state).put("version", "1.0");
        JSONObject deviceData = new JSONObject();
        deviceData.put("UDID", udid);
        // The report nests one app entry as message.mdm.app, an array holding a single object.
        deviceData.put("message", new JSONObject().put("mdm", new JSONObject().put("app", new JSONArray().put(app))));
        if (allowToProcess) {
            deviceData.put("isAllowToProcess", true);
        }
        DCQueueData queueData = new DCQueueData();
        // DeviceData is stored as a serialized string, not a nested object, and the whole queue
        // data is itself a string.
        queueData.queueData = new JSONObject().put("DeviceData", deviceData.toString()).toString();
        queueData.queueExtnTableData = new HashMap<String, Object>();
        queueData.queueExtnTableData.put("CUSTOMER_ID", customerId);
        queueData.postTime = System.currentTimeMillis();
        AppleDeclarativeManagementResponseProcessor.getInstance().processDeclarativeManagementQueue("DeclarativeManagementMDMAppInfo", queueData);
    }

    private Object catalogStatus() throws Exception {
        // Setup creates exactly one catalog row for the device, so the first STATUS value is that
        // row's.
        return DataAccess.get("MdAppCatalogToResource", new Criteria(Column.getColumn("MdAppCatalogToResource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL))
                .getFirstValue("MdAppCatalogToResource", "STATUS");
    }

    @Test
    void anAppTheDeviceIsInstallingIsMarkedInstalling() throws Exception {
        report("installing", true);
        // After an installing report with the flag set, the row is expected to hold 1.
        assertEquals(1, ((Number) catalogStatus()).intValue());
    }

    @Test
    void aFullReportIsNotProcessed() throws Exception {
        report("installing", false);
        // Without isAllowToProcess, the status must stay at the 0 written in setup.
        assertEquals(0, ((Number) catalogStatus()).intValue());
    }
}
