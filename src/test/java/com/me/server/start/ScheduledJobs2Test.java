package com.me.server.start;

import static com.me.server.start.ScheduledJobsTest.number;
import static com.me.server.start.ScheduledJobsTest.runOnce;
import static com.me.server.start.ScheduledJobsTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
        sql("INSERT INTO ConfigurationSettings (CUSTOMER_ID, MAX_IDLE_DAYS) VALUES (?, 30)", customer);
        List<long[]> made = new ArrayList<>();
        try {
            long idle = collection(customer, old, old, made);
            long used = collection(customer, old, recent, made);
            runOnce(com.adventnet.sym.server.config.task.ConfigurationsDailyScheduler.class);
            assertEquals(3, number("SELECT COLLECTION_STATE FROM Collection WHERE COLLECTION_ID = ?", idle));
            assertEquals(1, number("SELECT COUNT(*) FROM CollectionDeleted WHERE COLLECTION_ID = ?", idle));
            assertEquals(0, number("SELECT COLLECTION_STATE FROM Collection WHERE COLLECTION_ID = ?", used));
        } finally {
            sql("DELETE FROM ConfigurationSettings WHERE CUSTOMER_ID = ?", customer);
            for (long[] ids : made) {
                for (String table : new String[]{"Collection", "CollectionDeleted", "CollnToCustomerRel", "CfgDataToCollection", "CollnToResources"}) {
                    sql("DELETE FROM " + table + " WHERE COLLECTION_ID = ?", ids[0]);
                }
                sql("DELETE FROM ConfigData WHERE CONFIG_DATA_ID = ?", ids[1]);
                sql("DELETE FROM Resource WHERE RESOURCE_ID = ?", ids[2]);
            }
        }
    }

    /** A single-configuration collection of the customer, last modified and applied (to a computer of the customer) at the given times; its ids go to made. */
    private static long collection(long customer, long modified, long applied, List<long[]> made) throws Exception {
        long collection = number("INSERT INTO Collection (COLLECTION_NAME, COLLECTION_TYPE, COLLECTION_STATE, APPLY_TYPE, IS_CONFIG_COLLECTION,"
                + " IS_SINGLE_CONFIG, CREATION_TIME, MODIFIED_TIME) VALUES ('pmain-idle', 1, 0, 1, TRUE, TRUE, ?, ?) RETURNING COLLECTION_ID", modified, modified);
        long[] ids = {collection, 0, 0};
        made.add(ids);
        ids[1] = number("INSERT INTO ConfigData (CONFIG_ID, LABEL, CREATION_TIME, MODIFIED_TIME) VALUES (101, 'pmain-idle', ?, ?) RETURNING CONFIG_DATA_ID", modified, modified);
        ids[2] = number("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('pmain-idle', 1, ?) RETURNING RESOURCE_ID", customer);
        sql("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection, customer);
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", ids[1], collection);
        sql("INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS, APPLIED_TIME) VALUES (?, ?, 2, ?)", collection, ids[2], applied);
        return collection;
    }

    /** The daily global task counts the recorded heap dumps (file type 1) of each build the server ran. */
    @Test
    void heapDumpsAreCountedPerBuildDaily() throws Exception {
        int build = -(int) (System.nanoTime() % 1_000_000_000L) - 1;
        sql("INSERT INTO DCServerBuildHistory (BUILD_NUMBER, BUILD_DETECTED_AT) VALUES (?, ?)", build, System.currentTimeMillis());
        sql("INSERT INTO ServerDebugInfo (FILE_NAME, FILE_TYPE, BUILD_NUMBER) VALUES ('a.hprof', 1, ?), ('b.hprof', 1, ?), ('c.log', 2, ?)", build, build, build);
        try {
            runOnce(com.me.ems.onpremise.admin.task.FWOnpremiseGlobalTask.class);
            assertEquals(2, number("SELECT COUNT FROM ServerDebuggingFileSummary WHERE BUILD_NUMBER = ? AND FILE_TYPE = 1", build));
        } finally {
            sql("DELETE FROM ServerDebuggingFileSummary WHERE BUILD_NUMBER = ?", build);
            sql("DELETE FROM ServerDebugInfo WHERE BUILD_NUMBER = ?", build);
            sql("DELETE FROM DCServerBuildHistory WHERE BUILD_NUMBER = ?", build);
        }
    }
    /** The monitoring task's log size step measures the server's log folder (logs/ of the home, which the start makes) with the logger settings. */
    @Test
    void monitoringTaskMeasuresTheServersLogFolder() throws Exception {
        runOnce(com.me.devicemanagement.onpremise.server.scalability.monitoring.MonitoringTask.class);
        org.json.JSONObject logs = com.me.devicemanagement.onpremise.server.logger.core.LogSizeCalculator.instance().getResultJson();
        org.junit.jupiter.api.Assertions.assertTrue(logs.has("TOTAL_FILES_COUNT") && logs.has("FILE_METRICS"), logs.toString());
    }
}
