/*
 * Uses ExportRequestDetailsHandler for a fixed user to create export requests, move them between
 * statuses, age one past a day and mark stale ones failed. After each step it asks whether a
 * location export with addresses is still in progress. The user's rows are deleted before and
 * after the test.
 */
package com.me.mdm.server.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A location export with addresses blocks a second one for the user until it ends or goes stale. */
class ExportRequestDetailsHandlerTest {

    /**
     * Fixed user id, so setUp deletes that user's leftover rows before the test.
     */
    private static final long USER = 985001L;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement delete = connection.prepareStatement("DELETE FROM ExportRequestDetails WHERE USER_ID = ?")) {
            delete.setLong(1, USER);
            delete.executeUpdate();
        }
    }

    @Test
    void inProgressExportBlocksUntilDoneOrStale() throws Exception {
        JSONObject user = new JSONObject().put("USER_ID", USER);
        // An id of -1 creates a new request and returns its id. With status 101 the check then
        // reports an export in progress.
        Long id = ExportRequestDetailsHandler.updateExportRequestStatus(1L, USER, 101, 2, -1L);
        assertTrue(ExportRequestDetailsHandler.isLocationExportWithAddressAlreadyInProgressForResourceUser(user));

        // Passing the existing id updates that row instead of adding one. With status 104 the same
        // check is false.
        ExportRequestDetailsHandler.updateExportRequestStatus(1L, USER, 104, 2, id);
        assertEquals(104, DBUtil.getValueFromDB("ExportRequestDetails", "EXPORT_REQ_ID", id, "STATUS"));
        assertFalse(ExportRequestDetailsHandler.isLocationExportWithAddressAlreadyInProgressForResourceUser(user));

        Long stale = ExportRequestDetailsHandler.updateExportRequestStatus(1L, USER, 103, 2, -1L);
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement age = connection.prepareStatement("UPDATE ExportRequestDetails SET LAST_MODIFIED_TIME = ? WHERE EXPORT_REQ_ID = ?")) {
            // 25 hours is 25 × 3,600,000 = 90,000,000 ms, more than a day's 86,400,000 ms, so this
            // row counts as stale. The 25L keeps the product in long arithmetic.
            age.setLong(1, System.currentTimeMillis() - 25L * 60 * 60 * 1000);
            age.setLong(2, stale);
            age.executeUpdate();
        }
        ExportRequestDetailsHandler.markExportRequestsInProgressForMoreThanOneDayAsFailed();
        // The stale row is moved to 115, and after that nothing is left in progress for the user.
        assertEquals(115, DBUtil.getValueFromDB("ExportRequestDetails", "EXPORT_REQ_ID", stale, "STATUS"));
        assertFalse(ExportRequestDetailsHandler.isLocationExportWithAddressAlreadyInProgressForResourceUser(user));
    }
}
