/*
 * Seeds three Computer rows that differ by OS_PLATFORM and PROCESSOR_ARCHITECTURE, then checks
 * that LinuxPatchUtils.isARMResource answers true only for the row with platform 3 and
 * architecture 4. setUp applies the schema, calls clean to drop leftovers, and then inserts the
 * rows. clean runs again after all tests, so the fixed ids don't linger.
 */
package com.adventnet.sym.server.patch.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Linux patching tells ARM computers (architecture codes 3 and 4) from x86 ones and from other platforms. */
class LinuxPatchUtilsTest {

    private static final long ARM = 771001L;
    private static final long X86 = 771002L;
    private static final long MAC_ARM = 771003L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        // clean is reused here so that rows from an earlier run, which stopped before its
        // AfterAll, are gone before inserting.
        clean();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, PROCESSOR_ARCHITECTURE) VALUES (?, ?, ?)")) {
            // Each row is {resource id, OS_PLATFORM, PROCESSOR_ARCHITECTURE}. ARM and X86 share
            // platform 3 but differ in architecture, while MAC_ARM has ARM's architecture 4 on
            // platform 2, so each false case changes exactly one column.
            long[][] rows = {{ARM, 3, 4}, {X86, 3, 2}, {MAC_ARM, 2, 4}};
            for (long[] row : rows) {
                insert.setLong(1, row[0]);
                // The codes sit in a long[] together with the id, so they are cast back to int for
                // setInt.
                insert.setInt(2, (int) row[1]);
                insert.setInt(3, (int) row[2]);
                insert.executeUpdate();
            }
        }
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement delete = connection.prepareStatement("DELETE FROM Computer WHERE RESOURCE_ID IN (?, ?, ?)")) {
            delete.setLong(1, ARM);
            delete.setLong(2, X86);
            delete.setLong(3, MAC_ARM);
            delete.executeUpdate();
        }
    }

    @Test
    void onlyLinuxArmComputersAreArm() {
        LinuxPatchUtils utils = LinuxPatchUtils.getInstance();
        assertTrue(utils.isARMResource(String.valueOf(ARM)));
        assertFalse(utils.isARMResource(String.valueOf(X86)));
        assertFalse(utils.isARMResource(String.valueOf(MAC_ARM)));
        // 771999 has no Computer row, so an unknown resource also answers false.
        assertFalse(utils.isARMResource("771999"));
    }
}
