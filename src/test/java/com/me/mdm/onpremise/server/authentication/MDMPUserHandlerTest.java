/*
 * Checks that DCUserManagementHandler.addUser, given a login and a device group list, writes the
 * group to UserCustomGroupMapping and the group's member device to UserDeviceMapping. setUp
 * applies the schema, calls clean to remove rows from earlier runs and inserts a login for the
 * test. clean runs again after all tests. Rows are written and read with raw SQL through
 * RelationalAPI.
 */
package com.me.mdm.onpremise.server.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.galderel.server.authentication.DCUserManagementHandler;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A user added with mobile device groups may manage those groups and the devices in them. */
class MDMPUserHandlerTest {

    /**
     * Fixed ids used in every insert and delete, so clean finds exactly the rows this test made.
     */
    private static final long LOGIN = 9730001L;
    private static final long GROUP = 9730002L;
    private static final long DEVICE = 9730003L;

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        clean();
        // MIN(USER_ID) borrows the lowest existing user id, so no user row has to be created. If
        // AaaUser is empty, the selected USER_ID is NULL.
        sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) SELECT " + LOGIN + ", MIN(USER_ID), 'mdmp-user-test' FROM AaaUser");
    }

    @AfterAll
    static void clean() throws Exception {
        // Mapping rows are deleted before the login they reference, and the group membership
        // before the device.
        sql("DELETE FROM UserDeviceMapping WHERE LOGIN_ID = " + LOGIN);
        sql("DELETE FROM UserCustomGroupMapping WHERE LOGIN_ID = " + LOGIN);
        sql("DELETE FROM DCLoginExtn WHERE LOGIN_ID = " + LOGIN);
        sql("DELETE FROM AaaLogin WHERE LOGIN_ID = " + LOGIN);
        sql("DELETE FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = " + GROUP);
        sql("DELETE FROM ManagedDevice WHERE RESOURCE_ID = " + DEVICE);
    }

    private static void sql(String statement) throws Exception {
        RelationalAPI.getInstance().execute(statement);
    }

    /**
     * Collects the first column of each result row as a long, in the order the database returns
     * them. The connection and the result set are closed when the block exits.
     */
    private static List<Long> ids(String query) throws Exception {
        List<Long> ids = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet rows = connection.createStatement().executeQuery(query)) {
            while (rows.next()) {
                ids.add(rows.getLong(1));
            }
        }
        return ids;
    }

    @Test
    void addedUserGetsDeviceGroupsAndTheirDevices() throws Exception {
        sql("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (" + DEVICE + ", 'mdmp-user-test', 2, 2)");
        sql("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (" + GROUP + ", " + DEVICE + ")");
        // deviceGroupList holds the group ids as strings, not numbers.
        JSONObject user = new JSONObject().put("loginID", LOGIN).put("deviceGroupList", new String[]{String.valueOf(GROUP)});
        new DCUserManagementHandler().addUser(user);
        assertEquals(List.of(GROUP), ids("SELECT GROUP_RESOURCE_ID FROM UserCustomGroupMapping WHERE LOGIN_ID = " + LOGIN));
        // The device can reach UserDeviceMapping only through the CustomGroupMemberRel row
        // inserted above; addUser is given just the group.
        assertEquals(List.of(DEVICE), ids("SELECT RESOURCE_ID FROM UserDeviceMapping WHERE LOGIN_ID = " + LOGIN));
    }
}
