/*
 * Checks the branch office communication switch against the live database. The test inserts a
 * uniquely named office and its communication row with IS_HTTPS false, then launches the tool in a
 * child JVM with NAME=PROTOCOL arguments. After each launch it reads IS_HTTPS back through the
 * same connection, and it deletes both rows at the end.
 */
package com.me.galderel.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

/**
 * The remote office communication tool (changeROCommunication), run as its own process from the server home (it ends
 * with System.exit): NAME=HTTPS secures the named office's agent communication, an unknown office ends with status 1.
 */
class SecureBranchOfficeUtilTest {

    @Test
    void namedOfficeIsSwitchedToHttpsAndAnUnknownOfficeIsRefused() throws Exception {
        System.setProperty("server.home", "home");
        // nanoTime keeps the office name unique across runs, so rows from earlier runs cannot
        // match it.
        String name = "pmain-ro-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // value runs every statement with executeQuery, so each insert and delete uses
            // RETURNING to yield one column; here that column is the generated office id.
            long office = value(c, "INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, 1) RETURNING BRANCH_OFFICE_ID", name);
            value(c, "INSERT INTO AgentServerCommunicationDtl (BRANCH_OFFICE_ID, IS_HTTPS) VALUES (?, FALSE) RETURNING BRANCH_OFFICE_ID", office);

            // The protocol is passed in lower case, and status 0 with IS_HTTPS now true shows the
            // tool accepts it in that form.
            assertEquals(0, run(name + "=https"));
            assertEquals(1, value(c, "SELECT CASE WHEN IS_HTTPS THEN 1 ELSE 0 END FROM AgentServerCommunicationDtl WHERE BRANCH_OFFICE_ID = ?", office));

            // An office name with no row and an unknown protocol such as ftp both end with status
            // 1. The read that follows shows neither failing run undid the earlier switch.
            assertEquals(1, run(name + "-unknown=http"));
            assertEquals(1, run(name + "=ftp"));
            assertEquals(1, value(c, "SELECT CASE WHEN IS_HTTPS THEN 1 ELSE 0 END FROM AgentServerCommunicationDtl WHERE BRANCH_OFFICE_ID = ?", office));
            // RETURNING yields the deleted id, so a value above zero shows the row was still
            // there. The communication row is removed before the office row.
            assertTrue(value(c, "DELETE FROM AgentServerCommunicationDtl WHERE BRANCH_OFFICE_ID = ? RETURNING BRANCH_OFFICE_ID", office) > 0);
            value(c, "DELETE FROM BranchOfficeDetails WHERE BRANCH_OFFICE_ID = ? RETURNING BRANCH_OFFICE_ID", office);
        }
    }

    /**
     * The child JVM gets the absolute path of the relative home folder as both server.home and its
     * working directory; the test set the same property in this JVM. Output is discarded, so only
     * the exit status counts.
     */
    private static int run(String argument) throws Exception {
        File home = new File("home").getAbsoluteFile();
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), SecureBranchOfficeUtil.class.getName(), argument)
                .directory(home).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return p.waitFor();
    }

    /**
     * Binds the values to the positional parameters in order (JDBC indexes start at 1), runs the
     * statement as a query, and returns the first column of the first row as a long. The result of
     * rs.next is not checked, so every statement given here must return a row.
     */
    private static long value(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
