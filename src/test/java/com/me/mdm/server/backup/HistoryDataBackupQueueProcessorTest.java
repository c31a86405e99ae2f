/*
 * Runs HistoryDataBackupQueueProcessor with queue types 401 and 402. Each queue item carries only
 * the new customer's id as JSON. Each test sets up rows that are old enough to back up and rows
 * that must survive, processes the item, and checks what remains. It then deletes the files
 * written under server.home (or the working directory) in mdm/history-backup/<customer id>. The
 * finally blocks delete the test's rows, removing rows that refer to others before the rows they
 * refer to.
 */
package com.me.mdm.server.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The history backup queue's location backup moves a customer's old locations to a backup file; recent ones and the device's latest stay. */
class HistoryDataBackupQueueProcessorTest {

    @Test
    void oldLocationsAreBackedUpAndRemoved() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            ServerStart.applySchema(new File("home"));
            String name = "hdb" + System.nanoTime();
            long customer = TestUsers.id(conn, "INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?) RETURNING CUSTOMER_ID", name);
            // A device resource, type 120, owned by the new customer, so the customer-scoped
            // backup reaches its locations.
            long device = TestUsers.id(conn, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", name, customer);
            try {
                // Old location at ADDED_TIME 1000 ms after the epoch; its latitude text "1.5" is
                // what the backup file is later searched for.
                long old = TestUsers.id(conn, "INSERT INTO MdDeviceLocationDetails (RESOURCE_ID, LATITUDE, ADDED_TIME) VALUES (?, '1.5', 1000) RETURNING LOCATION_DETAIL_ID", device);
                // Also old (2000 ms), but recorded as the device's recent location below, so it
                // must survive the backup.
                long latestOld = TestUsers.id(conn, "INSERT INTO MdDeviceLocationDetails (RESOURCE_ID, ADDED_TIME) VALUES (?, 2000) RETURNING LOCATION_DETAIL_ID", device);
                TestUsers.update(conn, "INSERT INTO DeviceRecentLocation (RESOURCE_ID, LOCATION_DETAIL_ID) VALUES (?, ?)", device, latestOld);
                // Stamped with the current time, so it is too recent to back up.
                TestUsers.id(conn, "INSERT INTO MdDeviceLocationDetails (RESOURCE_ID, ADDED_TIME) VALUES (?, ?) RETURNING LOCATION_DETAIL_ID", device, System.currentTimeMillis());

                DCQueueData data = new DCQueueData();
                data.queueDataType = 401;
                data.queueData = "{\"CUSTOMER_ID\":" + customer + "}";
                new HistoryDataBackupQueueProcessor().processData(data);

                assertEquals(0, TestUsers.id(conn, "SELECT COUNT(*) FROM MdDeviceLocationDetails WHERE LOCATION_DETAIL_ID = ?", old));
                // Three locations were inserted and only the first was old and not the latest, so
                // 3 − 1 = 2 remain.
                assertEquals(2, TestUsers.id(conn, "SELECT COUNT(*) FROM MdDeviceLocationDetails WHERE RESOURCE_ID = ?", device));
                // listFiles returns null if the backup directory was never created, so the length
                // check would then fail with an exception rather than an assertion.
                File[] files = new File(System.getProperty("server.home", "."), "mdm/history-backup/" + customer).listFiles();
                assertEquals(1, files.length);
                assertTrue(Files.readString(files[0].toPath()).contains("1.5"));
                // File.delete removes only empty directories, so the file goes first, then the
                // customer's directory, then history-backup; a parent still holding other files
                // stays.
                files[0].delete();
                files[0].getParentFile().delete();
                files[0].getParentFile().getParentFile().delete();
            } finally {
                TestUsers.update(conn, "DELETE FROM DeviceRecentLocation WHERE RESOURCE_ID = ?", device);
                TestUsers.update(conn, "DELETE FROM MdDeviceLocationDetails WHERE RESOURCE_ID = ?", device);
                TestUsers.update(conn, "DELETE FROM Resource WHERE CUSTOMER_ID = ?", customer);
                TestUsers.update(conn, "DELETE FROM CustomerInfo WHERE CUSTOMER_ID = ?", customer);
            }
        }
    }

    @Test
    void oldDeviceAlertsAreBackedUpAndRemoved() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            ServerStart.applySchema(new File("home"));
            long customer = TestUsers.id(conn, "INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?) RETURNING CUSTOMER_ID", "hdba" + System.nanoTime());
            // The rule ties the history rows to the customer, since RuleStatusHistory is inserted
            // here with only RULE_ID and RULE_EVALUATED_TIME.
            long rule = TestUsers.id(conn, "INSERT INTO RuleEngine (CUSTOMER_ID) VALUES (?) RETURNING RULE_ID", customer);
            try {
                // RULE_EVALUATED_TIME as the device alerts' processor stores it: the device's ISO time
                long old = TestUsers.id(conn, "INSERT INTO RuleStatusHistory (RULE_ID, RULE_EVALUATED_TIME) VALUES (?, '2020-01-01T00:00:00+0000') RETURNING RULE_STATUS_HISTORY_ID", rule);
                // Formats the current time in the same pattern as the old row; "ZZZ" gives an
                // offset such as +0000.
                long recent = TestUsers.id(conn, "INSERT INTO RuleStatusHistory (RULE_ID, RULE_EVALUATED_TIME) VALUES (?, ?) RETURNING RULE_STATUS_HISTORY_ID", rule,
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ").format(new Date()));

                DCQueueData data = new DCQueueData();
                data.queueDataType = 402;
                data.queueData = "{\"CUSTOMER_ID\":" + customer + "}";
                new HistoryDataBackupQueueProcessor().processData(data);

                assertEquals(0, TestUsers.id(conn, "SELECT COUNT(*) FROM RuleStatusHistory WHERE RULE_STATUS_HISTORY_ID = ?", old));
                assertEquals(1, TestUsers.id(conn, "SELECT COUNT(*) FROM RuleStatusHistory WHERE RULE_STATUS_HISTORY_ID = ?", recent));
                File dir = new File(System.getProperty("server.home", "."), "mdm/history-backup/" + customer);
                // Removes every file written for this customer; their number is not checked here.
                for (File file : dir.listFiles()) {
                    file.delete();
                }
                dir.delete();
            } finally {
                // History rows go before the rule they reference.
                TestUsers.update(conn, "DELETE FROM RuleStatusHistory WHERE RULE_ID = ?", rule);
                TestUsers.update(conn, "DELETE FROM RuleEngine WHERE RULE_ID = ?", rule);
                TestUsers.update(conn, "DELETE FROM CustomerInfo WHERE CUSTOMER_ID = ?", customer);
            }
        }
    }
}
