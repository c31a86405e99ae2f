/*
 * Exercises CommandStatusHandler against CommandHistory for one fixed device and command.
 * getRecentCommandInfo reads the latest entry as JSON, and populateCommandStatus writes one from
 * JSON. The test shows three things: JSON holding only a status adds no row, two full writes add
 * two rows, and writing back the JSON read for the latest entry, with a new status and remarks,
 * updates that entry instead of adding a third.
 */
package com.me.mdm.server.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The latest issue of a command to a device gets the outcome, as the check-out and return-to-service jobs set it. */
class CommandStatusHandlerTest {

    /**
     * Fixed ids; clean deletes every CommandHistory row of DEVICE before and after the tests, so
     * rows() starts at 0.
     */
    private static final long DEVICE = 984001L;
    private static final long COMMAND = 77L;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement delete = connection.prepareStatement("DELETE FROM CommandHistory WHERE RESOURCE_ID = ?")) {
            delete.setLong(1, DEVICE);
            delete.executeUpdate();
        }
    }

    /**
     * Counts the device's entries for all commands, not just COMMAND.
     */
    private static int rows() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement count = connection.prepareStatement("SELECT COUNT(*) FROM CommandHistory WHERE RESOURCE_ID = ?")) {
            count.setLong(1, DEVICE);
            try (ResultSet rs = count.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void latestEntryGetsTheOutcomeAndNoEntryIsMadeWithoutOne() throws Exception {
        JSONObject none = CommandStatusHandler.getRecentCommandInfo(DEVICE, COMMAND);
        // With no history, the lookup returns an empty object rather than null.
        assertTrue(none.isEmpty());
        none.put("COMMAND_STATUS", 2);
        // The object has a status but no COMMAND_ID or RESOURCE_ID, and the row count afterwards
        // shows that nothing was written.
        CommandStatusHandler.populateCommandStatus(none);
        assertEquals(0, rows());

        CommandStatusHandler.populateCommandStatus(new JSONObject().put("COMMAND_ID", COMMAND).put("RESOURCE_ID", DEVICE).put("COMMAND_STATUS", 1).put("ADDED_BY", 5L));
        // Puts time between the two writes; the next assertion expects the later write (ADDED_BY
        // 6) to be the latest entry.
        Thread.sleep(5);
        CommandStatusHandler.populateCommandStatus(new JSONObject().put("COMMAND_ID", COMMAND).put("RESOURCE_ID", DEVICE).put("COMMAND_STATUS", 1).put("ADDED_BY", 6L));

        JSONObject latest = CommandStatusHandler.getRecentCommandInfo(DEVICE, COMMAND);
        assertEquals(6L, latest.getLong("ADDED_BY"));
        latest.put("COMMAND_STATUS", 2);
        latest.put("REMARKS", "dc.mdm.general.command.succeeded");
        // The JSON still carries what was read for the latest entry, and the count of 2 below
        // shows this write changed that entry rather than inserting one.
        CommandStatusHandler.populateCommandStatus(latest);

        JSONObject updated = CommandStatusHandler.getRecentCommandInfo(DEVICE, COMMAND);
        assertEquals(2, updated.getInt("COMMAND_STATUS"));
        assertEquals("dc.mdm.general.command.succeeded", updated.getString("REMARKS"));
        assertEquals(2, rows());
    }
}
