/*
 * Feeds two distribution-server URL status reports for the same remote office through
 * PatchDataProcessor and reads DSURLStatus back. The check is that the office keeps a single row
 * holding only the later report. urlStatus builds each queue item with type 202, a file name and a
 * JSON body naming one unreachable URL. The BeforeAll step clears the office's rows once before
 * the test.
 */
package com.adventnet.sym.server.patch.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The distribution servers' URL status reports (queue data type 202) as the patch queue processes them. */
class PatchDataProcessorTest {

    /**
     * The one office id used in the file name, the JSON body and the queries, so all of them refer
     * to the same office.
     */
    private static final long REMOTE_OFFICE = 993301L;

    @BeforeAll
    static void applySchema() throws Exception {
        ServerStart.applySchema(new File("home"));
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("DELETE FROM DSURLStatus WHERE REMOTE_OFFICE_ID = " + REMOTE_OFFICE);
        }
    }

    private static DCQueueData urlStatus(String url) {
        DCQueueData qData = new DCQueueData();
        qData.queueDataType = 202;
        // For example 1-993301-Ds_URL_status.txt: a leading 1, the office id, then the fixed
        // suffix.
        qData.fileName = "1-" + REMOTE_OFFICE + "-Ds_URL_status.txt";
        qData.queueData = "{\"remoteOfficeID\":" + REMOTE_OFFICE + ",\"customerId\":1,\"unreachable\":[\"" + url + "\"]}";
        return qData;
    }

    @Test
    void latestReportOfTheRemoteOfficeIsKept() throws Exception {
        new PatchDataProcessor().processData(urlStatus("http://127.0.0.1/first"));
        new PatchDataProcessor().processData(urlStatus("http://127.0.0.1/second"));
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT CUSTOMER_ID, URL_STATUS FROM DSURLStatus WHERE REMOTE_OFFICE_ID = " + REMOTE_OFFICE)) {
            // One row whose CUSTOMER_ID comes from the body's customerId and which mentions only
            // /second; the final check that no further row exists shows the second report replaced
            // the first rather than adding to it.
            assertTrue(rs.next());
            assertEquals(1L, rs.getLong(1));
            assertTrue(rs.getString(2).contains("/second"));
            assertTrue(!rs.getString(2).contains("/first"));
            assertTrue(!rs.next());
        }
    }
}
