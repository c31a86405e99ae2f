/*
 * Applies the schema without starting the HTTP server, creates a UM role for the class, and checks
 * that removing a directory user through AD user provisioning deletes the matching console login.
 * The test links a fresh login to that role, queues a REMOVE operation naming its login id and
 * name, and runs removeUser with an empty User. It then expects the login to be gone and no ERROR
 * entries recorded. Teardown deletes the role mappings before the role itself, so no mapping still
 * refers to the role when it goes.
 */
package com.me.dcop.uac;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.uac.core.aduserprovision.model.ADUser;
import com.me.dcop.uac.core.aduserprovision.ADUserProvisionApiOPImpl;
import com.me.ems.framework.uac.aduserprovision.Operation;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** AD user provisioning deletes, through the user account service, the console user of a directory user that was removed. */
class UserAccountServiceImplTest {

    private static long roleId;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the role name distinct between runs.
            roleId = TestUsers.id(c, "INSERT INTO UMRole (UM_ROLE_NAME) VALUES (?) RETURNING UM_ROLE_ID", "uasRole" + System.nanoTime());
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Each DELETE is wrapped in a CTE ending in SELECT COUNT(*), so the statement yields
            // exactly one row even when nothing matched.
            TestUsers.id(c, "WITH d AS (DELETE FROM UsersRoleMapping WHERE UM_ROLE_ID = ? RETURNING 1) SELECT COUNT(*) FROM d", roleId);
            TestUsers.id(c, "WITH d AS (DELETE FROM UMRole WHERE UM_ROLE_ID = ? RETURNING 1) SELECT COUNT(*) FROM d", roleId);
        }
    }

    private static boolean loginExists(String name) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM AaaLogin WHERE NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Test
    void theConsoleUserOfARemovedDirectoryUserIsDeleted() throws Exception {
        String name = "uas" + System.nanoTime();
        long loginID;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            loginID = TestUsers.add(c, name, "s3cret", null).loginId();
            // The role mapping is added so the removal also has to deal with a UsersRoleMapping
            // row for the login.
            TestUsers.id(c, "INSERT INTO UsersRoleMapping (LOGIN_ID, UM_ROLE_ID) VALUES (?, ?) RETURNING LOGIN_ID", loginID, roleId);
        }
        Operation<ADUser> operation = new Operation<>();
        operation.addOperation(Operation.REMOVE, new ADUser().setLoginId(loginID).setName(name));
        ADUserProvisionApiOPImpl.removeUser(operation, new User());
        assertFalse(loginExists(name));
        assertTrue(operation.getOperationSet(Operation.ERROR).isEmpty());
    }
}
