/*
 * Checks that a scope-of-management event raised on the running server reaches a listener and that
 * its processing updates inventory rows. The test builds a managed computer with one managed,
 * installed software, fires COMPUTERS_MANAGED for the computer, then polls the software row until
 * its update time changes.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.devicemanagement.framework.server.admin.SoMEvent;

/** Scope-of-management events the start's listeners hand to their queues, and what the queues' processors do with them. */
class ListenerQueuesTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Opens a connection for each statement and passes it to TestUsers.id; the test also uses this
     * for plain SELECTs that yield one number.
     */
    static long id(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /**
     * Builds the chain Resource, ManagedComputer, InvSW, InvManagedSW, InvComponent and
     * InvSWInstalled, so the software is linked to the computer both as managed software and as
     * installed on it.
     */
    @Test
    void computerManagedMarksTheSoftwareInstalledOnItForTheNextSummary() throws Exception {
        long computerId = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, 1, 'listeners') RETURNING RESOURCE_ID", "pc-" + System.nanoTime());
        id("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61) RETURNING RESOURCE_ID", computerId);
        // last updated before any full summary (none: -1, or the time of the last one)
        long softwareId = id("INSERT INTO InvSW (SOFTWARE_NAME, DB_UPDATED_TIME) VALUES (?, -5) RETURNING SOFTWARE_ID", "editor-" + System.nanoTime());
        id("INSERT INTO InvManagedSW (SOFTWARE_ID, MANAGED_SW_ID) VALUES (?, ?) RETURNING SOFTWARE_ID", softwareId, softwareId);
        long componentId = id("INSERT INTO InvComponent (COMPUTER_ID) VALUES (?) RETURNING COMPONENT_ID", computerId);
        id("INSERT INTO InvSWInstalled (COMPONENT_ID, COMPUTER_ID, SOFTWARE_ID) VALUES (?, ?, ?) RETURNING COMPONENT_ID", componentId, computerId, softwareId);

        // Fires the event for the one computer; the result is expected later, so the test polls
        // below rather than reading once.
        SoMHandler.getInstance().invokeSoMListeners(new SoMEvent[] {new SoMEvent(computerId, 1L)}, SoMHandler.COMPUTERS_MANAGED);

        // Up to 200 reads 100 ms apart, about 20 seconds. Any value other than the starting -5
        // ends the wait, and only a positive one passes.
        long updated = -5;
        for (int i = 0; i < 200 && updated == -5; i++) {
            Thread.sleep(100);
            updated = id("SELECT DB_UPDATED_TIME FROM InvSW WHERE SOFTWARE_ID = ?", softwareId);
        }
        assertTrue(updated > 0, "DB_UPDATED_TIME " + updated);
    }
}
