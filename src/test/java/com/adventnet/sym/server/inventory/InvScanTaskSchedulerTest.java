/*
 * Checks that a once-only scheduled inventory scan, run for a technician, deploys a collection
 * aimed at that technician's computers. A ServerStart instance is started before the test and
 * stopped after it. The test adds a customer, a technician with Inventory_Write, and a managed
 * computer mapped to the technician, then schedules InvScanTaskScheduler. It waits until the
 * schedule reports no next run. It then checks the created collection, its filter value, its audit
 * link to the technician and the stored inventory parameter, and removes the schedules in finally.
 */
package com.adventnet.sym.server.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerProviderInterface;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A technician's scheduled inventory scan, run by the scheduler, scans the technician's computers through a deployed "Inv Scan" configuration. */
class InvScanTaskSchedulerTest {

    /**
     * Shared by start and stop, so every test of this class runs against one started server.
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
    void technicianScanDeploysACollectionTargetingTheTechniciansComputers() throws Exception {
        // The nanoTime suffix gives the customer, technician, computer and schedule names that no
        // earlier run used.
        String name = "invsch" + System.nanoTime();
        SchedulerProviderInterface scheduler = ApiFactoryProvider.getSchedulerAPI();
        // These starting values let the finally block tell whether the technician was created
        // before something failed.
        long customer = 0;
        TestUsers.User tech = null;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            customer = TestUsers.id(c, "INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?) RETURNING CUSTOMER_ID", name);
            tech = TestUsers.add(c, name, "s3cret", null, "Inventory_Write");
            long computer = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, 1, ?, ?) RETURNING RESOURCE_ID", "pc-" + name, customer, name);
            TestUsers.id(c, "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, FULL_NAME) VALUES (?, 61, ?) RETURNING RESOURCE_ID", computer, "pc-" + name);
            TestUsers.id(c, "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1) RETURNING RESOURCE_ID", computer);
            // The computer is mapped to the technician's login, and the filter check below expects
            // this computer in the deployed collection.
            TestUsers.id(c, "INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?) RETURNING LOGIN_ID", tech.loginId(), computer);

            HashMap<String, Object> props = new HashMap<>();
            props.put("schedulerName", name);
            props.put("taskName", name);
            props.put("className", InvScanTaskScheduler.class.getName());
            props.put("schType", "Once");
            props.put("customerID", customer);
            props.put("userID", tech.userId());
            scheduler.createScheduler(props);
            // Polls up to 300 times at 100 ms, about 30 seconds, and stops as soon as the Once
            // schedule has no next execution time. The assert below takes that to mean the task
            // has run.
            for (int i = 0; i < 300 && scheduler.getNextExecutionTimeForSchedule(name) != null; i++) {
                Thread.sleep(100);
            }
            assertNull(scheduler.getNextExecutionTimeForSchedule(name), "the task has not run");

            // The highest COLLECTION_ID for the new customer is taken as the collection the task
            // created.
            long collection = TestUsers.id(c, "SELECT MAX(COLLECTION_ID) FROM CollnToCustomerRel WHERE CUSTOMER_ID = ?", customer);
            assertEquals(1, TestUsers.id(c, "SELECT COUNT(*) FROM Collection WHERE COLLECTION_ID = ? AND COLLECTION_NAME = 'Inv Scan' AND PLATFORM_ID = 1", collection));
            // Joins the collection's filter chain down to its component values and expects exactly
            // one value equal to the computer's id as a string.
            assertEquals(1, TestUsers.id(c, "SELECT COUNT(*) FROM FilterToCollection f JOIN FilterExpression e ON e.FILTER_ID = f.FILTER_ID"
                    + " JOIN FilterComponentExpr x ON x.FILTER_EXPRESSION_ID = e.FILTER_EXPRESSION_ID JOIN FilterComponentValue v ON v.FILTER_COMP_EXPR_ID = x.FILTER_COMP_EXPR_ID"
                    + " WHERE f.COLLECTION_ID = ? AND v.ID = ?", collection, String.valueOf(computer)));
            assertEquals(tech.loginId(), TestUsers.id(c, "SELECT r.TECH_ID FROM InvScanCollectionToAuditRel r JOIN CfgDataToCollection d ON d.CONFIG_DATA_ID = r.CONFIG_DATA_ID WHERE d.COLLECTION_ID = ?", collection));
            assertEquals(String.valueOf(collection), InvDBUtil.getInvParameter(tech.loginId(), "SCHEDULED_COLLECTION_ID"));
        } finally {
            scheduler.removeScheduler(name);
            // The technician's summary schedule name is built from the login id, so it can only be
            // removed when the technician was created.
            if (tech != null) {
                // the summary run the scan schedules for later
                scheduler.removeScheduler(InvUtil.getScheduleNameForInvTechnician(98, customer, tech.loginId()));
            }
        }
    }
}
