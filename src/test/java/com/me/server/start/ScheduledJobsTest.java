package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's tasks run through its scheduler, and its queue processors fed as their producers feed them. */
class ScheduledJobsTest {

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

    /** Schedules the task once, now, and waits until the scheduler has run it. */
    static void runOnce(Class<?> task) throws Exception {
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        String name = task.getSimpleName() + System.nanoTime();
        HashMap<String, Object> props = new HashMap<>();
        props.put("schedulerName", name);
        props.put("taskName", name);
        props.put("className", task.getName());
        props.put("schType", "Once");
        scheduler.createScheduler(props);
        for (int i = 0; i < 300 && scheduler.getNextExecutionTimeForSchedule(name) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(scheduler.getNextExecutionTimeForSchedule(name), "the task has not run");
        scheduler.removeScheduler(name);
    }

    static void sql(String statement) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.execute(statement);
        }
    }

    static long number(String query) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    @Test
    void selfServicePortalUsagePostIsRecordedAndOldUsageIsCleanedUp() throws Exception {
        long id = System.nanoTime() % 1_000_000_000L;
        long customer = 700_000_000L + id;
        long computer = 800_000_000L + id;
        long pkg = 900_000_000L + id;
        long user = number("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('ssp" + id
                + "', 'corp', 2, " + customer + ") RETURNING RESOURCE_ID");
        String body = "{\"RESOURCE_ID\":" + computer + ",\"DATA\":[{\"CUSTOMERID\":" + customer + ",\"PACKAGEID\":" + pkg
                + ",\"USERNAME\":\"ssp" + id + "\",\"DOMAINNAME\":\"corp\",\"ACTIONTYPE\":0,\"ACTIONLAUNCHTIME\":"
                + System.currentTimeMillis() + ",\"ACTIONDURATION\":1800}]}";
        HttpRequest post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort()
                + "/SSPUsageReportServlet?IsValid=true&ResourceID=" + computer))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        assertEquals(200, HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).statusCode());
        String usage = "SELECT COUNT(*) FROM SSPUsageReport WHERE COMPUTER_RESOURCE_ID = " + computer + " AND USER_RESOURCE_ID = " + user;
        for (int i = 0; i < 100 && number(usage) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, number(usage));
        assertEquals(1, number("SELECT TICKET_COUNT FROM SSPPackagewiseSummary WHERE CUSTOMER_ID = " + customer + " AND PACKAGE_ID = " + pkg));
        assertEquals(1800, number("SELECT TOTAL_TIME_SAVED FROM SSPCustomerwiseSummary WHERE CUSTOMER_ID = " + customer));

        // usage older than seven months goes; the recent usage stays
        sql("INSERT INTO SSPUsageReport (PACKAGE_ID, COMPUTER_RESOURCE_ID, USER_RESOURCE_ID, ACTION_TYPE, ACTION_DURATION, ACTION_LAUNCH_TIME)"
                + " VALUES (" + pkg + ", " + computer + ", " + user + ", 0, 60, now() - interval '9 months')");
        assertEquals(2, number("SELECT COUNT(*) FROM SSPUsageReport WHERE COMPUTER_RESOURCE_ID = " + computer));
        runOnce(com.me.dc.softwaredeployment.core.SSPUsageReportCleanupScheduler.class);
        assertEquals(1, number("SELECT COUNT(*) FROM SSPUsageReport WHERE COMPUTER_RESOURCE_ID = " + computer
                + " AND ACTION_LAUNCH_TIME > now() - interval '1 day'"));
        assertEquals(1, number("SELECT COUNT(*) FROM SSPUsageReport WHERE COMPUTER_RESOURCE_ID = " + computer));
    }

    @Test
    void eventDeletionTaskRemovesTheDeviceEventsOnly() throws Exception {
        long id = 950_000_000L + System.nanoTime() % 1_000_000L * 3;
        sql("INSERT INTO EventLog (EVENT_LOG_ID, EVENT_ID, EVENT_REMARKS, EVENT_TIMESTAMP) VALUES (" + id + ", 2033, 'device removed', 1), ("
                + (id + 1) + ", 2033, 'user removed', 1), (" + (id + 2) + ", 2034, 'device removed', 1)");
        runOnce(com.me.mdm.server.audit.EventDeletionTask.class);
        assertEquals(2, number("SELECT COUNT(*) FROM EventLog WHERE EVENT_LOG_ID BETWEEN " + id + " AND " + (id + 2)));
        assertEquals(0, number("SELECT COUNT(*) FROM EventLog WHERE EVENT_LOG_ID = " + id));
    }

    @Test
    void alertsCleanupRemovesAlertsOlderThanTheDaysToKeep() throws Exception {
        String kept = SyMUtil.getSyMParameter("NO_OF_DAYS_TO_MAINTAIN_ALERTS");
        String remark = "cleanup" + System.nanoTime();
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        sql("INSERT INTO DCAlert (ALERT_TYPE_ID, ALERT_REMARKS, ALERT_TIMESTAMP) VALUES (1, '" + remark + "', " + (now - 40 * day)
                + "), (1, '" + remark + "', " + (now - 2 * day) + ")");
        try {
            SyMUtil.updateSyMParameter("NO_OF_DAYS_TO_MAINTAIN_ALERTS", "30");
            runOnce(com.adventnet.sym.server.alerts.DCAlertsCleanupTask.class);
        } finally {
            if (kept == null) {
                SyMUtil.deleteSyMParameter("NO_OF_DAYS_TO_MAINTAIN_ALERTS");
            } else {
                SyMUtil.updateSyMParameter("NO_OF_DAYS_TO_MAINTAIN_ALERTS", kept);
            }
        }
        assertEquals(1, number("SELECT COUNT(*) FROM DCAlert WHERE ALERT_REMARKS = '" + remark + "'"));
        assertEquals(1, number("SELECT COUNT(*) FROM DCAlert WHERE ALERT_REMARKS = '" + remark + "' AND ALERT_TIMESTAMP > " + (now - 3 * day)));
    }
}
