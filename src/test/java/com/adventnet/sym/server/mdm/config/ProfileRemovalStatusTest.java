/*
 * Seeds one collection of one profile with two devices, both recorded as the profile's recent
 * resources and both at status 3. It then hands GoogleMgmtCommandProcessor.processResponse a
 * RemoveProfile response that succeeded for one device only. The device that answered should lose
 * its recent-profile row and get status 6 with an applied time. The other device should stay as
 * seeded, and the collection summary should count one of each. cleanUp clears the rows before and
 * after each test.
 */
package com.adventnet.sym.server.mdm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.agent.handlers.android.GoogleMgmtCommandProcessor;
import com.me.mdm.googlemgmt.Model.CommandProcessorModel;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A device's answer that it removed a profile: the profile is no longer the device's, the removal
 * is recorded with the device's time, and the profile's device summary counts it as done.
 */
class ProfileRemovalStatusTest {

    /**
     * CUSTOMER appears only on the response; no row is seeded for it.
     */
    private static final long CUSTOMER = 97201L, DEVICE = 97202L, OTHER_DEVICE = 97203L, PROFILE = 97210L, COLLECTION = 97211L;

    @BeforeEach
    void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Runs the cleanup first, so rows left by a run that stopped early cannot break the
        // inserts.
        cleanUp();
        // cleanUp does not delete the Collection row, so its insert ignores a conflict on a rerun.
        sql("INSERT INTO Collection (COLLECTION_ID) VALUES (" + COLLECTION + ") ON CONFLICT DO NOTHING",
            "INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (" + COLLECTION + ", " + PROFILE + ")",
            "INSERT INTO RecentProfileForResource (RESOURCE_ID, PROFILE_ID, COLLECTION_ID) VALUES (" + DEVICE + ", " + PROFILE + ", " + COLLECTION + "), ("
                    + OTHER_DEVICE + ", " + PROFILE + ", " + COLLECTION + ")",
            "INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS) VALUES (" + COLLECTION + ", " + DEVICE + ", 3), (" + COLLECTION + ", " + OTHER_DEVICE + ", 3)");
    }

    @AfterEach
    void cleanUp() throws Exception {
        // The collection's summary rows are removed too, so the counts the test reads come only
        // from this run.
        sql("DELETE FROM CollectionStatusSummary WHERE COLLECTION_ID = " + COLLECTION,
            "DELETE FROM CollnToResources WHERE COLLECTION_ID = " + COLLECTION,
            "DELETE FROM RecentProfileForResource WHERE PROFILE_ID = " + PROFILE,
            "DELETE FROM ProfileToCollection WHERE PROFILE_ID = " + PROFILE);
    }

    @Test
    void removedProfileIsRecordedAndCountedInTheSummary() throws Exception {
        CommandProcessorModel response = new CommandProcessorModel();
        response.setCommandName("RemoveProfile");
        response.setCustomerID(CUSTOMER);
        // Only DEVICE succeeds and none fails; OTHER_DEVICE is absent from the response.
        response.setSuccessResourceIds(Arrays.asList(DEVICE));
        response.setFailedResourceIds(Collections.emptyList());
        response.setCollectionIds(Arrays.asList(COLLECTION));

        new GoogleMgmtCommandProcessor().processResponse(response);

        assertFalse(exists("SELECT 1 FROM RecentProfileForResource WHERE RESOURCE_ID = " + DEVICE + " AND PROFILE_ID = " + PROFILE));
        assertTrue(exists("SELECT 1 FROM CollnToResources WHERE RESOURCE_ID = " + DEVICE + " AND COLLECTION_ID = " + COLLECTION
                + " AND STATUS = 6 AND AGENT_APPLIED_TIME IS NOT NULL"));
        // OTHER_DEVICE keeps its seeded status 3 because it is not in the response.
        assertEquals(3L, queryLong("SELECT STATUS FROM CollnToResources WHERE RESOURCE_ID = " + OTHER_DEVICE + " AND COLLECTION_ID = " + COLLECTION));
        // One success (DEVICE) and one in progress (OTHER_DEVICE, still at 3) are expected.
        assertEquals(1L, queryLong("SELECT SUCCESS_COUNT FROM CollectionStatusSummary WHERE COLLECTION_ID = " + COLLECTION));
        assertEquals(1L, queryLong("SELECT INPROGRESS_COUNT FROM CollectionStatusSummary WHERE COLLECTION_ID = " + COLLECTION));
    }

    /**
     * Runs each statement in order on one connection; an exception stops the remaining ones.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    private static boolean exists(String query) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next();
        }
    }

    /**
     * First column of the first row, or null when the query returns none.
     */
    private static Long queryLong(String query) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getLong(1) : null;
        }
    }
}
