package com.me.server.start;

import static com.me.server.start.ScheduledJobsTest.number;
import static com.me.server.start.ScheduledJobsTest.runOnce;
import static com.me.server.start.ScheduledJobsTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** More of the server's scheduled tasks, run through its scheduler against the database. */
class ScheduledJobs2Test {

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
     * The daily configurations task moves a customer's configuration that nobody changed or applied for longer than
     * the customer's idle days into the trash; a recently applied one stays.
     */
    @Test
    void configurationIdleLongerThanTheCustomersDaysIsTrashedDaily() throws Exception {
        long customer = 500_000_000L + System.nanoTime() % 100_000_000L;
        long old = System.currentTimeMillis() - 40L * 86_400_000L;
        long recent = System.currentTimeMillis();
        sql("INSERT INTO ConfigurationSettings (CUSTOMER_ID, MAX_IDLE_DAYS) VALUES (" + customer + ", 30)");
        long idle = collection(customer, old, old);
        long used = collection(customer, old, recent);
        try {
            runOnce(com.adventnet.sym.server.config.task.ConfigurationsDailyScheduler.class);
            assertEquals(3, number("SELECT COLLECTION_STATE FROM Collection WHERE COLLECTION_ID = " + idle));
            assertEquals(1, number("SELECT COUNT(*) FROM CollectionDeleted WHERE COLLECTION_ID = " + idle));
            assertEquals(0, number("SELECT COLLECTION_STATE FROM Collection WHERE COLLECTION_ID = " + used));
        } finally {
            sql("DELETE FROM ConfigurationSettings WHERE CUSTOMER_ID = " + customer);
        }
    }

    /** A single-configuration collection of the customer, last modified and applied at the given times. */
    private static long collection(long customer, long modified, long applied) throws Exception {
        long collection = number("INSERT INTO Collection (COLLECTION_NAME, COLLECTION_TYPE, COLLECTION_STATE, APPLY_TYPE, IS_CONFIG_COLLECTION,"
                + " IS_SINGLE_CONFIG, CREATION_TIME, MODIFIED_TIME) VALUES ('pmain-idle', 1, 0, 1, TRUE, TRUE, " + modified + ", " + modified
                + ") RETURNING COLLECTION_ID");
        long data = number("INSERT INTO ConfigData (CONFIG_ID, LABEL, CREATION_TIME, MODIFIED_TIME) VALUES (101, 'pmain-idle', " + modified
                + ", " + modified + ") RETURNING CONFIG_DATA_ID");
        sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (" + collection + ", " + customer + ")");
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (" + data + ", " + collection + ")");
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS, APPLIED_TIME) VALUES (" + collection + ", " + (collection + 1)
                + ", 2, " + applied + ")");
        return collection;
    }
}
