/*
 * Checks how RemoteFileManagerHandler records remote file manager activity. Operation events
 * become action-log entries tied to a computer for some operation codes and not for others. A
 * directory listing posted as JSON is stored in RemoteFileDetails with its byte size turned into
 * kilobytes. Each test feeds the handler directly and then reads the tables back with plain SQL,
 * matching rows on RESOURCE and on a file name made unique with System.nanoTime, so leftovers from
 * earlier runs cannot match. The schema is applied once before any test.
 */
package com.adventnet.sym.server.tools.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** File operations done through the remote file manager go to the action log; the others do not. */
class RemoteFileManagerHandlerTest {

    private static final long RESOURCE = 995001L;
    private static final long CUSTOMER = 995101L;

    @BeforeAll
    static void applySchema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    /**
     * Builds the map addOperationEvents takes. Only the file name varies between calls, so a
     * lookup by EVENT_REMARKS_ARGS finds exactly the entry that one call made.
     */
    private static HashMap operation(String fileName) {
        HashMap dataHash = new HashMap();
        dataHash.put("INITIATOR_NAME", "fmtester");
        dataHash.put("RESOURCE_ID", RESOURCE);
        dataHash.put("CUSTOMER_ID", CUSTOMER);
        dataHash.put("FILE_NAME", fileName);
        return dataHash;
    }

    /**
     * Returns the remarks key of the first action-log entry for RESOURCE whose remark argument is
     * the file name, or null when there is none; the null result is how the pasted file is shown
     * to be unlogged.
     */
    private static String loggedRemarks(String fileName) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT e.EVENT_REMARKS FROM EventLog e JOIN ResourceEventLogRel r ON r.EVENT_LOG_ID = e.EVENT_LOG_ID"
                     + " WHERE r.RESOURCE_ID = " + RESOURCE + " AND e.EVENT_REMARKS_ARGS = '" + fileName + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void deleteIsLoggedForTheComputerAndPasteIsNot() throws Exception {
        String deleted = "deleted-" + System.nanoTime() + ".txt";
        String pasted = "pasted-" + System.nanoTime() + ".txt";
        RemoteFileManagerHandler.getInstance().addOperationEvents(12003, operation(deleted));
        RemoteFileManagerHandler.getInstance().addOperationEvents(12005, operation(pasted));
        // Code 12003 must produce the file_deleted remark, while code 12005 must leave no entry at
        // all.
        assertEquals("dc.tools.rfm.file_deleted", loggedRemarks(deleted));
        assertNull(loggedRemarks(pasted));
    }

    @Test
    void aTenGigabyteFileIsListedWithItsSizeInKilobytes() throws Exception {
        String fileName = "big-" + System.nanoTime() + ".vhd";
        JSONObject file = new JSONObject().put("FILE_SIZE", "10737418240 bytes").put("FILE_NAME", fileName).put("IS_DIRECTORY", false)
                .put("IS_HIDDEN", false).put("FILE_LAST_WRITE_TIME", "--").put("FILE_CREATION_TIME", "--").put("FILE_LAST_ACCESS_TIME", "--");
        JSONObject listing = new JSONObject().put("DRIVE_NAME", "D:").put("SUB_PATH", "images").put("SESSION_ID", "7")
                .put("RESOURCE_ID", RESOURCE).put("FILES", new JSONArray().put(file));
        assertEquals(true, RemoteFileManagerHandler.getInstance().addFileList(listing));
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT FILE_SIZE, FILE_SIZE_LONG FROM RemoteFileDetails WHERE RESOURCE_ID = " + RESOURCE
                     + " AND FILE_NAME = '" + fileName + "'")) {
            assertEquals(true, rs.next());
            // 10737418240 bytes divided by 1024 is 10485760, so both the text column and
            // FILE_SIZE_LONG must hold that kilobyte count. The byte count is larger than an int
            // can hold, so this also covers parsing past the int range.
            assertEquals("10485760 KB", rs.getString(1));
            assertEquals(10485760L, rs.getLong(2));
        }
    }
}
