/*
 * Tests usage counters kept in METrackParams through METrackParamManager. Setup and teardown
 * delete every parameter whose name starts with DMOPTEST, so the test begins with no such counters
 * and leaves none behind.
 */
package com.me.devicemanagement.onpremise.server.metrack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.metracker.METrackParamManager;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Usage counters as the product counts them, through METrackParamManager. */
class METrackerUtilTest {

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement st = connection.createStatement()) {
            // The prefix covers both names the test writes, DMOPTEST.clicks and DMOPTEST.text.
            st.executeUpdate("DELETE FROM METrackParams WHERE PARAM_NAME LIKE 'DMOPTEST%'");
        }
    }

    @Test
    void countersStartAtZeroAndAddUp() {
        // An unknown counter gives empty properties, not an entry holding zero.
        assertTrue(METrackParamManager.getMETrackParams("DMOPTEST.clicks").isEmpty());
        METrackParamManager.incrementMETrackParams("DMOPTEST.clicks");
        // One from the plain increment plus 4 gives 5, stored and read back as the string 5.
        METrackParamManager.incrementMETrackParams("DMOPTEST.clicks", 4);
        assertEquals("5", METrackParamManager.getMETrackParams("DMOPTEST.clicks").getProperty("DMOPTEST.clicks"));

        METrackParamManager.addOrUpdateMETrackParams("DMOPTEST.text", "not a number");
        // Incrementing a value that is not a number starts it over, so the counter reads 1.
        METrackParamManager.incrementMETrackParams("DMOPTEST.text");
        assertEquals("1", METrackParamManager.getMETrackParams("DMOPTEST.text").getProperty("DMOPTEST.text"));
    }
}
