/*
 * Passes operation maps to RemoteFileManagerHandler.addOperationEvents with two operation codes.
 * It then looks in EventLog, joined to ResourceEventLogRel for the fixed resource, for a row whose
 * remark arguments equal the file name. Code 12003 must leave the file-deleted remark key, and
 * code 12005 must leave no row.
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
     * Builds the map given to addOperationEvents: initiator, resource, customer and file name,
     * with the ids stored as boxed Long values.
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
     * Returns EVENT_REMARKS from the first matching row, or null when there is none. The file name
     * is matched exactly against EVENT_REMARKS_ARGS, which is why each name must be unique.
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
        // System.nanoTime makes the names differ between runs, for example deleted-123456789.txt,
        // so log rows from earlier runs never match.
        String deleted = "deleted-" + System.nanoTime() + ".txt";
        String pasted = "pasted-" + System.nanoTime() + ".txt";
        RemoteFileManagerHandler.getInstance().addOperationEvents(12003, operation(deleted));
        RemoteFileManagerHandler.getInstance().addOperationEvents(12005, operation(pasted));
        assertEquals("dc.tools.rfm.file_deleted", loggedRemarks(deleted));
        // null means no event row exists at all for the file passed with code 12005.
        assertNull(loggedRemarks(pasted));
    }
}
