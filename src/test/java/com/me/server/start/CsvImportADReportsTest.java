/*
 * Calls the CSV import handler and the AD reports implementation directly in the JVM, with no HTTP
 * server, after @BeforeAll has applied the schema. importCSV wraps CSV text as a UTF-8 stream and
 * hands it to the import handler under the MoveDevicesToGroup type for a given customer id. Each
 * test uses nanoTime as its customer id or domain, so its import status and stored rows belong to
 * it alone. The first test polls the import status until the background task leaves IN_PROGRESS,
 * then checks the failure count and the remark stored for the row.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.api.ADReportsAPI;
import com.me.devicemanagement.framework.server.csv.CSVImportStatusHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The move-devices CSV import and the AD reports batch taker, called in process on the applied schema. */
class CsvImportADReportsTest {

    /**
     * The import type name, passed both to processCSVFile and to every status lookup and clear.
     */
    private static final String MOVE = "MoveDevicesToGroup";

    @BeforeAll
    static void schema() throws Exception {
        // Only the schema is applied; no server is started, since everything is called in process.
        ServerStart.applySchema(new File("home"));
    }

    private static JSONObject importCSV(long customerId, String csv) throws Exception {
        // An empty JSONObject is passed as the extra parameters of the import.
        return CSVImportStatusHandler.getInstance().processCSVFile(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), new JSONObject(), customerId, MOVE);
    }

    @Test
    void aMoveDevicesImportRunsItsTaskAndRemarksADeviceNoneHas() throws Exception {
        // A nanoTime customer id gives this test an import status and MoveDevicesToGroupInfo rows
        // that no other run shares.
        long customerId = System.nanoTime();
        try {
            // The UDID names no device, so the single data row is expected to fail once the task
            // runs.
            JSONObject result = importCSV(customerId, "UDID,SOURCE_GROUP_NAME,TARGET_GROUP_NAME\nno-such-" + customerId + ",A,B\n");
            assertEquals("SUCCESS", result.get("STATUS"));
            JSONObject status = CSVImportStatusHandler.getInstance().getImportStatus(customerId, MOVE);
            // Polls at most 100 times 100 ms, about 10 seconds, and stops as soon as the status
            // leaves IN_PROGRESS.
            for (int i = 0; i < 100 && "IN_PROGRESS".equals(status.get("STATUS")); i++) {
                Thread.sleep(100);
                status = CSVImportStatusHandler.getInstance().getImportStatus(customerId, MOVE);
            }
            assertEquals("COMPLETED", status.get("STATUS"));
            // One data row gives a FAILURE count of 1, compared as a Long because that is how the
            // status JSON holds it.
            assertEquals(1L, ((JSONObject) status.get("DETAILS")).get("FAILURE"));
            Row row = DataAccess.get("MoveDevicesToGroupInfo", new Criteria(Column.getColumn("MoveDevicesToGroupInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).getRow("MoveDevicesToGroupInfo");
            assertEquals("dc.mdm.msg.inv.bulk_edit.no_md_to_move", row.get("ERROR_REMARKS"));
        } finally {
            // Clears this customer's status for the type even when an assertion fails.
            CSVImportStatusHandler.getInstance().clearImportStatus(customerId, MOVE);
        }
    }

    @Test
    void aMoveDevicesFileWithoutBothGroupColumnsIsRefused() throws Exception {
        long customerId = System.nanoTime();
        // The header lacks TARGET_GROUP_NAME, so the file is refused up front with code 51018.
        JSONObject result = importCSV(customerId, "UDID,SOURCE_GROUP_NAME\nu1,A\n");
        assertEquals("FAILURE", result.get("STATUS"));
        assertEquals("51018", result.get("CODE"));
        // A refused file records no import history for the customer.
        assertEquals("NO_HISTORY", CSVImportStatusHandler.getInstance().getImportStatus(customerId, MOVE).get("STATUS"));
    }

    @Test
    void aBatchHandedUnderTheADReportsKeyIsStored() throws Exception {
        String domain = "WIRE" + System.nanoTime();
        Properties user = new Properties();
        user.put("name", "wireuser");
        user.put("objectGUID", "guid-" + domain);
        user.put("distinguishedName", "CN=wireuser,DC=" + domain);
        // The batch is a raw list of Properties, one per AD object, each carrying a name, GUID and
        // distinguished name.
        ArrayList batch = new ArrayList();
        batch.add(user);
        // The AD reports implementation is looked up through the factory key, not constructed
        // here.
        ADReportsAPI reports = (ADReportsAPI) ApiFactoryProvider.getImplClassInstance("DM_ADREPORTS_IMPL_CLASS");
        reports.convertADDataAndAddToQueue(batch, domain, 2, 1, 0, 0, true, true);
        // The stored resource is found by the unique domain passed to convertADDataAndAddToQueue.
        Criteria inDomain = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL);
        Row resource = DataAccess.get("Resource", inDomain).getRow("Resource");
        assertNotNull(resource);
        assertEquals("wireuser", resource.get("NAME"));
        // The ADResource row is deleted before the Resource rows of the domain it points to.
        DataAccess.delete(new Criteria(Column.getColumn("ADResource", "RESOURCE_ID"), resource.get("RESOURCE_ID"), QueryConstants.EQUAL));
        DataAccess.delete(inDomain);
    }
}
