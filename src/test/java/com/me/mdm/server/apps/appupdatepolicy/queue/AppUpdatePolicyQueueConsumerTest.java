/*
 * Starts a full server once for the class, so the queue's consumer runs in the background, and
 * feeds it work in two ways. The first test queues a new package id for a customer whose policy
 * has APP_INCLUSION_TYPE 1. It then polls until the package appears in AutoAppUpdatePackageList.
 * The second test associates a policy profile with one group through
 * AppUpdatePolicyDistributionService. A log handler on MDMAppUpdateMgmtLogger then checks that the
 * produced queue entry names the group's type, the group and the policy. Inserts and deletes go
 * through number() with RETURNING, a PostgreSQL form.
 */
package com.me.mdm.server.apps.appupdatepolicy.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.server.profiles.api.model.ProfileAssociationToGroupModel;
import com.me.mdm.server.profiles.api.service.AppUpdatePolicyDistributionService;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.text.MessageFormat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The app update policy queue's consumer, fed as the app repository feeds it. */
class AppUpdatePolicyQueueConsumerTest {

    /**
     * The single server shared by both tests; start and stop bracket the whole class.
     */
    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // http.port is set to 0 before the server is built; port 0 is the usual request for any
        // free port.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Runs any statement that yields rows and returns the first column of the first row, or -1
     * when there is no row. Inserts and deletes use RETURNING so that they yield a row too.
     */
    private static long number(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    @Test
    void aNewAppJoinsTheCustomersAllAppsPolicies() throws Exception {
        // For a non-negative nanoTime, customer ids fall in 800000000..899999999 and package ids
        // in 600000000..699999999, away from the other tests' fixed ids.
        long customerId = 800_000_000L + System.nanoTime() % 100_000_000L;
        long packageId = 600_000_000L + System.nanoTime() % 100_000_000L;
        // Only CUSTOMER_ID is given; the generated config id comes back through RETURNING.
        long policy = number("INSERT INTO AutoAppUpdateConfigDetails (CUSTOMER_ID) VALUES (" + customerId + ") RETURNING APP_UPDATE_CONF_ID");
        number("INSERT INTO AutoAppUpdatePackageConfig (APP_UPDATE_CONF_ID, APP_INCLUSION_TYPE) VALUES (" + policy + ", 1) RETURNING APP_UPDATE_CONF_ID");
        try {
            List<Long> packages = new ArrayList<>();
            packages.add(packageId);
            // Queues the package. The mapping is then checked by polling rather than straight
            // after this call.
            AppUpdatePolicyQueueProducer.addToAppUpdatePolicyQueue(packages, customerId, new Integer[]{1});

            String mapped = "SELECT COUNT(*) FROM AutoAppUpdatePackageList WHERE APP_UPDATE_CONF_ID = " + policy + " AND PACKAGE_ID = " + packageId;
            // Polls at most 100 times with 100 ms sleeps, about ten seconds, and stops as soon as
            // the count is non-zero.
            for (int i = 0; i < 100 && number(mapped) == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, number(mapped));
        } finally {
            // Each DELETE is wrapped in WITH ... SELECT COUNT(*) so that number(), which reads a
            // result set, can run it. The package list and package config go before the config row
            // they reference.
            number("WITH d AS (DELETE FROM AutoAppUpdatePackageList WHERE APP_UPDATE_CONF_ID = " + policy + " RETURNING 1) SELECT COUNT(*) FROM d");
            number("WITH d AS (DELETE FROM AutoAppUpdatePackageConfig WHERE APP_UPDATE_CONF_ID = " + policy + " RETURNING 1) SELECT COUNT(*) FROM d");
            number("WITH d AS (DELETE FROM AutoAppUpdateConfigDetails WHERE APP_UPDATE_CONF_ID = " + policy + " RETURNING 1) SELECT COUNT(*) FROM d");
        }
    }

    @Test
    void aPolicyAssociatedToOneGroupByItsSingleIdsIsQueued() throws Exception {
        long customerId = 800_000_000L + System.nanoTime() % 100_000_000L;
        long profile = number("INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE, IS_MOVED_TO_TRASH, LAST_MODIFIED_BY) VALUES ('All apps " + customerId + "', 12, 1, FALSE, 1) RETURNING PROFILE_ID");
        number("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (" + profile + ", " + customerId + ") RETURNING PROFILE_ID");
        long collection = number("INSERT INTO Collection (COLLECTION_NAME) VALUES ('All apps') RETURNING COLLECTION_ID");
        number("INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (" + collection + ", " + profile + ") RETURNING PROFILE_ID");
        number("INSERT INTO RecentProfileToColln (PROFILE_ID, COLLECTION_ID) VALUES (" + profile + ", " + collection + ") RETURNING PROFILE_ID");
        // The group is created with resource type 101, which the expected log line repeats as
        // ResourceType 101.
        long group = number("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('phones', 101, " + customerId + ") RETURNING RESOURCE_ID");
        List<String> queued = new ArrayList<>();
        // Captures every record on the logger and formats its message with its parameters through
        // MessageFormat. For example, "ResourceIds {0}" with the list [5] becomes "ResourceIds
        // [5]".
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                queued.add(new MessageFormat(String.valueOf(record.getMessage())).format(record.getParameters()));
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // The handler is removed in the finally block, so it never outlives the call it watches.
        Logger.getLogger("MDMAppUpdateMgmtLogger").addHandler(handler);
        try {
            ProfileAssociationToGroupModel model = new ProfileAssociationToGroupModel();
            model.setProfileId(profile);
            model.setGroupId(group);
            model.setCustomerId(customerId);
            new AppUpdatePolicyDistributionService().associateProfilesToGroups(model);
        } finally {
            Logger.getLogger("MDMAppUpdateMgmtLogger").removeHandler(handler);
        }
        // The queue entry is checked through the log text. On failure, the assertion message lists
        // every captured line.
        assertTrue(queued.contains("Policy Association queue data produced for ResourceType 101 ResourceIds [" + group + "] PolicyIds [" + profile + "]"), queued.toString());
    }
}
