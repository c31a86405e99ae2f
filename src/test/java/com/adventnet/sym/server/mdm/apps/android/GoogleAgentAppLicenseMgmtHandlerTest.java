/*
 * Drives the app update policy queue for a device under management type 9 and waits for the Google
 * management queue to log that it took the work. A server started once for the class runs the
 * queue. The test inserts a device, a store-purchased package in an app group, the device's
 * catalog and profile collection, and a policy tied to that collection and package. It then calls
 * the producer and polls a log handler on the "MDMGoogleMgmtLogger" logger until a matching record
 * appears. Rows are deleted child-first in finally, and the handler is removed so it does not
 * outlive the test.
 */
package com.adventnet.sym.server.mdm.apps.android;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.server.apps.appupdatepolicy.queue.AppUpdatePolicyQueueProducer;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The device policy app update of Google-managed devices (management type 9), fed through the app
 * update policy queue as the app update policy listeners feed it: the factory loads
 * GoogleAgentAppLicenseMgmtHandler, which queues the update for the Google management queue.
 */
class GoogleAgentAppLicenseMgmtHandlerTest {

    /**
     * Shared by all tests in the class: started in start before any of them and stopped in stop
     * after all of them.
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

    @Test
    void devicePolicyAppUpdateOfGoogleManagedDevicesIsQueued() throws Exception {
        // Spreads runs apart in steps of 10 so the seven ids base..base+6 of one run never reach
        // the next run's base. For example, nanoTime % 1_000_000_000 = 123 gives base
        // 7_200_000_001_230 and ids up to 7_200_000_001_236. A negative clock value shifts base
        // down by less than 10^10, so it stays positive.
        long base = 7_200_000_000_000L + (System.nanoTime() % 1_000_000_000L) * 10;
        long customer = base, device = base + 1, packageId = base + 2, group = base + 3, collection = base + 4, policy = base + 5, profile = base + 6;
        // A copy-on-write list, because queue threads may publish records while the test thread
        // iterates the list in queued.
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Logger googleLogger = Logger.getLogger("MDMGoogleMgmtLogger");
        // Collects every record published to the logger; flush and close have nothing to release.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        googleLogger.addHandler(handler);
        try {
            // The device is an Android device (platform 2) with agent type 9. Its recent profile
            // points at the collection that the policy is attached to, and the policy's package
            // list holds the app's package, so the policy applies to this device and package.
            sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (" + device + ", 'cGA phone', 120, " + customer + ")",
                    "INSERT INTO ManagedDevice (RESOURCE_ID, PLATFORM_TYPE, MANAGED_STATUS, AGENT_TYPE) VALUES (" + device + ", 2, 2, 9)",
                    "INSERT INTO MdPackage (PACKAGE_ID, CUSTOMER_ID, PLATFORM_TYPE) VALUES (" + packageId + ", " + customer + ", 2)",
                    "INSERT INTO MdAppGroupDetails (APP_GROUP_ID, CUSTOMER_ID, IDENTIFIER, PLATFORM_TYPE) VALUES (" + group + ", " + customer + ", 'com.example.cga" + base + "', 2)",
                    "INSERT INTO MdPackageToAppGroup (PACKAGE_ID, APP_GROUP_ID, IS_PURCHASED_FROM_PORTAL, PACKAGE_TYPE) VALUES (" + packageId + ", " + group + ", true, 0)",
                    "INSERT INTO MdAppCatalogToResource (RESOURCE_ID, APP_GROUP_ID) VALUES (" + device + ", " + group + ")",
                    "INSERT INTO RecentProfileForResource (RESOURCE_ID, PROFILE_ID, COLLECTION_ID, MARKED_FOR_DELETE) VALUES (" + device + ", " + profile + ", " + collection + ", false)",
                    "INSERT INTO AutoAppUpdateConfigDetails (APP_UPDATE_CONF_ID, CUSTOMER_ID, DISTRIBUTION_TYPE, POLICY_TYPE) VALUES (" + policy + ", " + customer + ", 1, 1)",
                    "INSERT INTO AutoAppUpdateConfigToCollection (COLLECTION_ID, APP_UPDATE_CONF_ID) VALUES (" + collection + ", " + policy + ")",
                    "INSERT INTO AutoAppUpdatePackageList (APP_UPDATE_CONF_ID, PACKAGE_ID, EXCLUSION_TYPE) VALUES (" + policy + ", " + packageId + ", 1)");

            // Hands the device and package to the queue for the customer; the work runs on another
            // thread, so the result is only seen through the log.
            AppUpdatePolicyQueueProducer.produceAFWDevicePolicyUpdateData(Collections.singletonList(device), Collections.singletonList(packageId), customer);

            // Polls up to 100 times with 100 ms sleeps, about ten seconds in all, and stops as
            // soon as the record shows up.
            for (int i = 0; i < 100 && !queued(records, customer); i++) {
                Thread.sleep(100);
            }
            assertTrue(queued(records, customer), "the device policy app update is queued for the Google management queue");
        } finally {
            googleLogger.removeHandler(handler);
            // Deletes in reverse order of the inserts, child tables before the rows they
            // reference.
            sql("DELETE FROM AutoAppUpdatePackageList WHERE APP_UPDATE_CONF_ID = " + policy,
                    "DELETE FROM AutoAppUpdateConfigToCollection WHERE COLLECTION_ID = " + collection,
                    "DELETE FROM AutoAppUpdateConfigDetails WHERE APP_UPDATE_CONF_ID = " + policy,
                    "DELETE FROM RecentProfileForResource WHERE RESOURCE_ID = " + device,
                    "DELETE FROM MdAppCatalogToResource WHERE RESOURCE_ID = " + device,
                    "DELETE FROM MdPackageToAppGroup WHERE PACKAGE_ID = " + packageId,
                    "DELETE FROM MdAppGroupDetails WHERE APP_GROUP_ID = " + group,
                    "DELETE FROM MdPackage WHERE PACKAGE_ID = " + packageId,
                    "DELETE FROM ManagedDevice WHERE RESOURCE_ID = " + device,
                    "DELETE FROM Resource WHERE RESOURCE_ID = " + device);
        }
    }

    /**
     * A record matches when its message starts with "Queued", its first parameter is
     * "AFW_DEVICE_POLICY_UPDATE" and its second is this customer's id as a Long. Records without
     * parameters are skipped.
     */
    private static boolean queued(List<LogRecord> records, long customer) {
        for (LogRecord record : records) {
            Object[] params = record.getParameters();
            if (record.getMessage().startsWith("Queued") && params != null && "AFW_DEVICE_POLICY_UPDATE".equals(params[0]) && Long.valueOf(customer).equals(params[1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the statements in order on one connection; the first one that fails throws and the rest
     * are not run.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }
}
