/*
 * Starts one full server for the class, then checks that queueing a new package for a customer
 * makes the queue's consumer add that package to the customer's policy whose package config has
 * inclusion type 1. The test inserts the policy row and its package config directly and calls the
 * producer. It then polls the mapping table until the row shows up, and finally deletes the rows
 * from all three tables. Every statement, including the inserts and deletes, goes through number,
 * so each one is written to return a single value.
 */
package com.me.mdm.server.apps.appupdatepolicy.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The app update policy queue's consumer, fed as the app repository feeds it. */
class AppUpdatePolicyQueueConsumerTest {

    /**
     * Shared by every test in the class; start creates and starts it once, and stop shuts it down
     * after all tests.
     */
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
     * Runs one query on its own connection and returns the first column of the first row as a
     * long, or -1 when the query yields no row; the connection, statement and result set are
     * closed on return.
     */
    private static long number(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    @Test
    void aNewAppJoinsTheCustomersAllAppsPolicies() throws Exception {
        // Each id adds nanoTime modulo 100,000,000 to a fixed base, so for non-negative nanoTime a
        // value ending in 123456789 gives customer 823456789; this keeps runs from colliding with
        // each other's rows.
        long customerId = 800_000_000L + System.nanoTime() % 100_000_000L;
        long packageId = 600_000_000L + System.nanoTime() % 100_000_000L;
        long policy = number("INSERT INTO AutoAppUpdateConfigDetails (CUSTOMER_ID) VALUES (" + customerId + ") RETURNING APP_UPDATE_CONF_ID");
        // The returned key is discarded; RETURNING only lets number run this insert as a query.
        number("INSERT INTO AutoAppUpdatePackageConfig (APP_UPDATE_CONF_ID, APP_INCLUSION_TYPE) VALUES (" + policy + ", 1) RETURNING APP_UPDATE_CONF_ID");
        try {
            List<Long> packages = new ArrayList<>();
            packages.add(packageId);
            AppUpdatePolicyQueueProducer.addToAppUpdatePolicyQueue(packages, customerId, new Integer[]{1});

            String mapped = "SELECT COUNT(*) FROM AutoAppUpdatePackageList WHERE APP_UPDATE_CONF_ID = " + policy + " AND PACKAGE_ID = " + packageId;
            // The consumer's work is expected to land later, so the count is polled up to 100
            // times at 100 ms (about ten seconds), stopping at the first nonzero count; if the row
            // never appears, the assert sees 0 and fails.
            for (int i = 0; i < 100 && number(mapped) == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, number(mapped));
        } finally {
            // Runs in reverse order of creation, mapping rows first, so no row still refers to the
            // policy when it is deleted; each DELETE is wrapped in a counting CTE so number can
            // run it as a query.
            number("WITH d AS (DELETE FROM AutoAppUpdatePackageList WHERE APP_UPDATE_CONF_ID = " + policy + " RETURNING 1) SELECT COUNT(*) FROM d");
            number("WITH d AS (DELETE FROM AutoAppUpdatePackageConfig WHERE APP_UPDATE_CONF_ID = " + policy + " RETURNING 1) SELECT COUNT(*) FROM d");
            number("WITH d AS (DELETE FROM AutoAppUpdateConfigDetails WHERE APP_UPDATE_CONF_ID = " + policy + " RETURNING 1) SELECT COUNT(*) FROM d");
        }
    }
}
