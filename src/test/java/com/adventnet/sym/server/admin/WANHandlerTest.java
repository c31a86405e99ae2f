/*
 * Tests queue console operations for a resource through the WANHandler singleton, then read them
 * back with getResourceOperations, which returns null once nothing is pending for that resource.
 * The schema is applied once for the class. Each test uses its own resource ids, so the queued
 * work of one test is not read by another.
 */
package com.adventnet.sym.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Work held for remote office agents: an operation is handed out once to the agent that polls for
 * it, and clearing an operation type drops what is pending for it.
 */
class WANHandlerTest {

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void aPendingOperationIsHandedOutOnce() throws Exception {
        Long resourceId = 990001L;
        WANHandler handler = WANHandler.getInstance();
        // A remote desktop operation is queued with a null third argument.
        handler.doWANHandlingForDCOperation(resourceId, "REMOTE_DESKTOP_SHARING", null);

        DataObject operations = handler.getResourceOperations(resourceId, 1L);
        assertNotNull(operations);
        Row row = operations.getRow("ResourceOperations");
        // The handed-out row holds one column per operation; the requested one reads 3, and a
        // column not requested reads -1.
        assertEquals(3, row.get("REMOTE_DESKTOP"));
        assertEquals(-1, row.get("PATCH_SCAN"));
        // A second poll by the same resource finds nothing, so the operation is handed out once.
        assertNull(handler.getResourceOperations(resourceId, 1L));
    }

    @Test
    void clearingTheOfficeMoveOfAllResourcesDropsIt() throws Exception {
        Long resourceId = 990002L;
        WANHandler handler = WANHandler.getInstance();
        handler.doWANHandlingForDCOperation(resourceId, "MOVE_AGENT_TO_REMOTEOFFICE", 990003L);

        // Clears by operation type number; 5 is expected to cover the office move queued above.
        handler.clearResourceOperations(5);

        assertNull(handler.getResourceOperations(resourceId, 1L));
    }

    @Test
    void eachResourceGetsItsOwnInventoryAuditRow() throws Exception {
        WANHandler handler = WANHandler.getInstance();
        handler.doWANHandlingForDCOperation(990011L, "INVENTORY_SCAN", 990021L);
        handler.doWANHandlingForDCOperation(990012L, "INVENTORY_SCAN", 990022L);

        // Two resources are queued with different audit ids; the second resource must get its own
        // id 990022 back, not the first one's.
        Row audit = handler.getResourceOperations(990012L, 1L).getRow("InvAuditToComputerRel");
        assertNotNull(audit);
        assertEquals(990022L, audit.get("AUDIT_ID"));
    }
}
