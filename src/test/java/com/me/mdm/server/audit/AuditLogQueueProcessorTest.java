/*
 * Drives AuditLogQueueProcessor.processData with hand-built queue payloads and reads back the
 * event log entries filed under a freshly created customer. Each test creates its own customer,
 * group resource and profiles under a name made unique with System.nanoTime, so repeated runs in
 * the shared schema don't collide. A finally block removes these rows again even when an assertion
 * fails. The first test covers a plain profile-to-group association. The second covers a telecom
 * policy payload whose CollectionApplicableResource map names only one of its two collections.
 */
package com.me.mdm.server.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** The audit log queue turns a queued profile association (type 200) into an event log entry of the customer naming the profile and its groups. */
class AuditLogQueueProcessorTest {

    @Test
    void queuedProfileAssociationIsLogged() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            ServerStart.applySchema(new File("home"));
            // The nanoTime suffix makes the names unique, which also makes the contains check on
            // the group name below specific to this run.
            String name = "alh" + System.nanoTime();
            long customer = TestUsers.id(conn, "INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?) RETURNING CUSTOMER_ID", name);
            long group = TestUsers.id(conn, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", "grp-" + name, customer);
            long profile = TestUsers.id(conn, "INSERT INTO Profile (PROFILE_NAME) VALUES (?) RETURNING PROFILE_ID", name);
            try {
                DCQueueData data = new DCQueueData();
                data.queueDataType = 200;
                // ProfileToCollectionMap keys the profile id as a JSON string and maps it to
                // collection 77, and ResourceList holds the group. With isGroup and Association
                // set, the test expects the group association remark.
                data.queueData = "{\"ProfileToCollectionMap\":{\"" + profile + "\":77},\"ResourceList\":[" + group + "],\"isGroup\":true,\"Association\":true,"
                        + "\"AssociatedUserName\":\"admin\",\"CustomerID\":" + customer + ",\"EventID\":2021}";
                new AuditLogQueueProcessor().processData(data);

                // Joining through CustomerEventLog restricts the read to entries filed under this
                // test's customer.
                try (PreparedStatement ps = conn.prepareStatement("SELECT e.EVENT_REMARKS, e.EVENT_REMARKS_ARGS FROM EventLog e JOIN CustomerEventLog c ON c.EVENT_LOG_ID = e.EVENT_LOG_ID WHERE c.CUSTOMER_ID = ?")) {
                    ps.setLong(1, customer);
                    ResultSet rs = ps.executeQuery();
                    // Only the first entry is read; this test does not check how many entries were
                    // written.
                    rs.next();
                    assertEquals("mdm.profile.group_association", rs.getString(1));
                    // The remark arguments must carry the group's name, which shows the id in
                    // ResourceList was resolved to its Resource row.
                    assertEquals(true, rs.getString(2).contains("grp-" + name));
                }
            } finally {
                // Event log rows are deleted while their CustomerEventLog links still identify
                // them; removing the links first would leave no way to find these entries.
                TestUsers.update(conn, "DELETE FROM EventLog WHERE EVENT_LOG_ID IN (SELECT EVENT_LOG_ID FROM CustomerEventLog WHERE CUSTOMER_ID = ?)", customer);
                TestUsers.update(conn, "DELETE FROM CustomerEventLog WHERE CUSTOMER_ID = ?", customer);
                TestUsers.update(conn, "DELETE FROM Profile WHERE PROFILE_ID = ?", profile);
                TestUsers.update(conn, "DELETE FROM Resource WHERE CUSTOMER_ID = ?", customer);
                TestUsers.update(conn, "DELETE FROM CustomerInfo WHERE CUSTOMER_ID = ?", customer);
            }
        }
    }

    /** A telecom policy item whose applicable-resource map leaves out one collection: that profile is skipped, the other still logged. */
    @Test
    void queuedTelecomAssociationSkipsACollectionWithoutApplicableResources() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            ServerStart.applySchema(new File("home"));
            String name = "tel" + System.nanoTime();
            long customer = TestUsers.id(conn, "INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?) RETURNING CUSTOMER_ID", name);
            long group = TestUsers.id(conn, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", "grp-" + name, customer);
            long first = TestUsers.id(conn, "INSERT INTO Profile (PROFILE_NAME) VALUES (?) RETURNING PROFILE_ID", "a-" + name);
            long second = TestUsers.id(conn, "INSERT INTO Profile (PROFILE_NAME) VALUES (?) RETURNING PROFILE_ID", "b-" + name);
            try {
                // JSONObject keeps its keys in an internal map, not in the order of the string.
                // The next line therefore parses the same map to learn which profile is read
                // first, rather than assuming it is first.
                String map = "{\"" + first + "\":77,\"" + second + "\":78}";
                // the profile the handler reads first is the one whose collection the map leaves out
                long listed = Long.parseLong(String.valueOf(new org.json.JSONObject(map).keys().next())) == first ? second : first;
                DCQueueData data = new DCQueueData();
                // Type 204 is the telecom policy case, and its remark differs from the type 200
                // case as asserted below.
                data.queueDataType = 204;
                data.queueData = "{\"ProfileToCollectionMap\":" + map + ",\"ResourceList\":[" + group + "],\"isGroup\":true,\"Association\":true,"
                        + "\"AssociatedUserName\":\"admin\",\"CustomerID\":" + customer + ",\"EventID\":2021,"
                        + "\"CollectionApplicableResource\":{\"" + (listed == first ? 77 : 78) + "\":[" + group + "]}}";
                new AuditLogQueueProcessor().processData(data);

                try (PreparedStatement ps = conn.prepareStatement("SELECT e.EVENT_REMARKS, e.EVENT_REMARKS_ARGS FROM EventLog e JOIN CustomerEventLog c ON c.EVENT_LOG_ID = e.EVENT_LOG_ID WHERE c.CUSTOMER_ID = ?")) {
                    ps.setLong(1, customer);
                    ResultSet rs = ps.executeQuery();
                    // Exactly one entry is expected: next() is true here and false after the
                    // checks, so the skipped profile produced no entry.
                    assertEquals(true, rs.next());
                    assertEquals("mdm.data.policy_group_association", rs.getString(1));
                    // The single entry names the listed profile, whose name starts with a- or b-
                    // depending on which one the key order made listed.
                    assertEquals(true, rs.getString(2).contains((listed == first ? "a-" : "b-") + name), rs.getString(2));
                    assertEquals(false, rs.next());
                }
            } finally {
                TestUsers.update(conn, "DELETE FROM EventLog WHERE EVENT_LOG_ID IN (SELECT EVENT_LOG_ID FROM CustomerEventLog WHERE CUSTOMER_ID = ?)", customer);
                TestUsers.update(conn, "DELETE FROM CustomerEventLog WHERE CUSTOMER_ID = ?", customer);
                // Both profiles are removed together, since either one may have been the skipped
                // one.
                TestUsers.update(conn, "DELETE FROM Profile WHERE PROFILE_ID IN (?, ?)", first, second);
                TestUsers.update(conn, "DELETE FROM Resource WHERE CUSTOMER_ID = ?", customer);
                TestUsers.update(conn, "DELETE FROM CustomerInfo WHERE CUSTOMER_ID = ?", customer);
            }
        }
    }
}
