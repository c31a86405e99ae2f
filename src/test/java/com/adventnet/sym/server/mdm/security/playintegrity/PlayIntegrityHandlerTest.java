/*
 * The schema is applied once for the class. Each test creates a managed Android device under a
 * fresh customer id and removes it and its related rows in finally through cleanUp. The first test
 * stores an agent secret and feeds PlayIntegrityHandler an error response carrying
 * PLAY_STORE_NOT_AVAILABLE. It then checks the PlayIntegrityStatus row and that the secret row is
 * gone. The second test sends a valid result that fails basic integrity twice, before and after
 * adding a compliance rule for the customer, and only the second call should record a deprovision
 * and queue a CorporateWipe.
 */
package com.adventnet.sym.server.mdm.security.playintegrity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.command.DeviceCommandRepository;
import com.me.server.start.ServerStart;

import java.io.File;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Play Integrity answers of a device: an agent error is stored, and a failed check wipes the device when the customer's rules ask. */
class PlayIntegrityHandlerTest {

    @BeforeAll
    static void schema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    /**
     * The ManagedDevice row takes the Resource row's RESOURCE_ID within one add; the id is
     * returned after the add, so callers get the stored key.
     */
    private static Long addManagedAndroidDevice(long customerId) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        Row resource = new Row("Resource");
        resource.set("NAME", "integrity-" + customerId);
        resource.set("RESOURCE_TYPE", 120);
        resource.set("CUSTOMER_ID", customerId);
        Row device = new Row("ManagedDevice");
        device.set("RESOURCE_ID", resource.get("RESOURCE_ID"));
        device.set("UDID", "integrity-" + customerId);
        device.set("PLATFORM_TYPE", 2);
        device.set("MANAGED_STATUS", 2);
        dataObject.addRow(resource);
        dataObject.addRow(device);
        DataAccess.add(dataObject);
        return (Long) resource.get("RESOURCE_ID");
    }

    /**
     * Clears rows by resource id in every table the tests or the handler write, then removes the
     * compliance rules by customer, because that row carries no resource id.
     */
    private static void cleanUp(Long resourceId, long customerId) throws Exception {
        for (String table : new String[]{"PlayIntegrityStatus", "AgentSecretDetails", "DeprovisionHistory", "MdCommandsToDevice", "ManagedDevice", "Resource"}) {
            DataAccess.delete(new Criteria(Column.getColumn(table, "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
        }
        DataAccess.delete(new Criteria(Column.getColumn("MdComplianceRules", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
    }

    @Test
    void anAgentErrorIsStoredAndTheAgentSecretForgotten() throws Exception {
        // A nanoTime customer id keeps this test's device name, udid and rule rows apart from
        // those of other runs.
        long customerId = System.nanoTime();
        Long resourceId = addManagedAndroidDevice(customerId);
        try {
            Row secret = new Row("AgentSecretDetails");
            secret.set("RESOURCE_ID", resourceId);
            secret.set("SECRET_KEY", "key-" + customerId);
            DataObject secretDO = DataAccess.constructDataObject();
            secretDO.addRow(secret);
            DataAccess.add(secretDO);

            HashMap<String, String> response = new HashMap<>();
            response.put("ErrorMsg", "Play Store not available");
            // The handler's own constant is sent, so the stored ERROR_CODE can be compared with
            // the same value.
            response.put("ErrorCode", PlayIntegrityHandler.PLAY_STORE_NOT_AVAILABLE);
            new PlayIntegrityHandler().handleErrorResponseFromAgent(response, resourceId);

            Row status = DataAccess.get("PlayIntegrityStatus", new Criteria(Column.getColumn("PlayIntegrityStatus", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).getRow("PlayIntegrityStatus");
            assertEquals(Boolean.FALSE, status.get("AVAILABILITY"));
            assertEquals(PlayIntegrityHandler.PLAY_STORE_NOT_AVAILABLE, status.get("ERROR_CODE"));
            // An empty result for the device's id means the handler removed the stored secret.
            assertTrue(DataAccess.get("AgentSecretDetails", new Criteria(Column.getColumn("AgentSecretDetails", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)).isEmpty());
        } finally {
            cleanUp(resourceId, customerId);
        }
    }

    @Test
    void aDeviceFailingBasicIntegrityIsWipedOnlyWhenTheRuleAsks() throws Exception {
        long customerId = System.nanoTime();
        Long resourceId = addManagedAndroidDevice(customerId);
        try {
            PlayIntegrityDetails failed = new PlayIntegrityDetails();
            // The result is marked valid but failing basic integrity, so the outcome turns only on
            // the customer's rule.
            failed.setValid(true);
            failed.setBasicIntegrity(false);
            Criteria history = new Criteria(Column.getColumn("DeprovisionHistory", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);

            // Without a rule for the customer, the failing result must leave no DeprovisionHistory
            // row.
            new PlayIntegrityHandler().handleComplianceActions(resourceId, failed);
            assertTrue(DataAccess.get("DeprovisionHistory", history).isEmpty());

            Row rules = new Row("MdComplianceRules");
            rules.set("CUSTOMER_ID", customerId);
            // With this flag set for the customer, the same failing result must now lead to a
            // wipe.
            rules.set("WIPE_INTEGRITY_FAILED_DEVICES", true);
            DataObject rulesDO = DataAccess.constructDataObject();
            rulesDO.addRow(rules);
            DataAccess.add(rulesDO);

            new PlayIntegrityHandler().handleComplianceActions(resourceId, failed);
            Row deprovision = DataAccess.get("DeprovisionHistory", history).getRow("DeprovisionHistory");
            // The deprovision is expected to be recorded with wipe type 1 and the
            // integrity-failure comment key.
            assertEquals(1, deprovision.get("WIPE_TYPE"));
            assertEquals("mdm.agent.wipe.integrity_failed", deprovision.get("COMMENT"));
            // Matches only this device's CorporateWipe rows, so another queued command does not
            // satisfy the check.
            Criteria wipe = new Criteria(Column.getColumn("MdCommandsToDevice", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MdCommandsToDevice", "COMMAND_ID"), DeviceCommandRepository.getInstance().getCommandID("CorporateWipe"), QueryConstants.EQUAL));
            assertFalse(DataAccess.get("MdCommandsToDevice", wipe).isEmpty());
        } finally {
            cleanUp(resourceId, customerId);
        }
    }
}
