/*
 * Drives the role handler against a real database. Setup applies the schema, clears rows whose
 * names carry the test prefix, then creates two AaaRole rows with a module each, plus a user with
 * a login and an account on the System service. The test adds a user-management role, maps the
 * login to it by hand and lets the role implementation grant module roles. It then reads
 * AaaAuthorizedRole for the account to see what was granted. IDs created in setup sit in static
 * fields that the single test and the grantedRoles query share, and cleanup runs both before setup
 * and after all tests.
 */
package com.me.devicemanagement.framework.server.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Roles against the product's database (the PostgreSQL .ci/run starts): a role's users get its modules' roles,
 * a role in use is not deleted, and the registered role listeners are told.
 */
class RoleHandlerTest {

    /**
     * Every row the test creates is named with this prefix, so cleanup finds them with LIKE on the
     * prefix plus %. That includes rows left by an earlier run that stopped before its cleanup.
     */
    private static final String PREFIX = "rolehandlertest-";

    private static long roleA;
    private static long roleB;
    private static long loginId;
    private static long accountId;

    /**
     * Binds the values to the placeholders in order, 1-based, and returns the first column of the
     * first row. The statement must yield at least one row, as INSERT ... RETURNING and the
     * UM_ROLE_ID lookup do.
     */
    private static long id(Connection conn, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    private static void exec(Connection conn, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Cleanup runs first so that leftover prefixed rows cannot clash with the rows inserted
        // next.
        cleanUp();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            roleA = id(conn, "INSERT INTO AaaRole (NAME) VALUES (?) RETURNING ROLE_ID", PREFIX + "A");
            roleB = id(conn, "INSERT INTO AaaRole (NAME) VALUES (?) RETURNING ROLE_ID", PREFIX + "B");
            exec(conn, "INSERT INTO UMModule (ROLE_ID) VALUES (?)", roleA);
            exec(conn, "INSERT INTO UMModule (ROLE_ID) VALUES (?)", roleB);
            long userId = id(conn, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", PREFIX + "user");
            loginId = id(conn, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, PREFIX + "user");
            // DO UPDATE rather than DO NOTHING makes RETURNING yield the ID whether the System row
            // already existed or was just inserted. The row has no prefix, so cleanup leaves it in
            // place.
            long serviceId = id(conn, "INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING SERVICE_ID");
            accountId = id(conn, "INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", loginId, serviceId);
        }
    }

    @AfterAll
    static void cleanUp() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // Deletes go from referencing rows to the rows they point at: authorized roles, user
            // mappings and module relations before UMRole, UMModule before AaaRole, and the
            // account before the login before the user.
            exec(conn, "DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME LIKE ?)", PREFIX + "%");
            exec(conn, "DELETE FROM UsersRoleMapping WHERE UM_ROLE_ID IN (SELECT UM_ROLE_ID FROM UMRole WHERE UM_ROLE_NAME LIKE ?)", PREFIX + "%");
            exec(conn, "DELETE FROM UMRoleModuleRelation WHERE UM_ROLE_ID IN (SELECT UM_ROLE_ID FROM UMRole WHERE UM_ROLE_NAME LIKE ?)", PREFIX + "%");
            exec(conn, "DELETE FROM UMRole WHERE UM_ROLE_NAME LIKE ?", PREFIX + "%");
            exec(conn, "DELETE FROM UMModule WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME LIKE ?)", PREFIX + "%");
            exec(conn, "DELETE FROM AaaRole WHERE NAME LIKE ?", PREFIX + "%");
            exec(conn, "DELETE FROM AaaAccount WHERE LOGIN_ID IN (SELECT LOGIN_ID FROM AaaLogin WHERE NAME LIKE ?)", PREFIX + "%");
            exec(conn, "DELETE FROM AaaLogin WHERE NAME LIKE ?", PREFIX + "%");
            exec(conn, "DELETE FROM AaaUser WHERE FIRST_NAME LIKE ?", PREFIX + "%");
        }
    }

    private static List<Long> grantedRoles() throws Exception {
        List<Long> roles = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT ROLE_ID FROM AaaAuthorizedRole WHERE ACCOUNT_ID = ? ORDER BY ROLE_ID")) {
            ps.setLong(1, accountId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    roles.add(rs.getLong(1));
                }
            }
        }
        return roles;
    }

    @Test
    void roleChangesReachUsersAndListeners() throws Exception {
        List<String> told = new ArrayList<>();
        RoleListener listener = new RoleListener() {
            public void roleAdded(RoleEvent roleEvent) {
                told.add("added " + roleEvent.roleID);
            }

            public void roleDeleted(RoleEvent roleEvent) {
                told.add("deleted " + roleEvent.roleID);
            }

            public void roleUpdated(RoleEvent roleEvent) {
                told.add("updated " + roleEvent.roleID);
            }
        };
        // The listener is registered on a shared singleton, so the finally block removes it even
        // when an assertion fails.
        RoleListenerHandler.getInstance().addRoleListener(listener);
        try {
            RoleHandler handler = new RoleHandler();
            String name = PREFIX + "role";
            assertEquals(40015, handler.addRoles(name, "-", "admin", new String[]{String.valueOf(roleA)}));
            // A second add under the same name returns a different code. As the told list at the
            // end shows, it fires no further added event, and the roles granted below are still
            // only roleA's.
            assertEquals(40018, handler.addRoles(name, "-", "admin", new String[]{String.valueOf(roleB)}));
            long umRoleId;
            try (Connection conn = RelationalAPI.getInstance().getConnection()) {
                umRoleId = id(conn, "SELECT UM_ROLE_ID FROM UMRole WHERE UM_ROLE_NAME = ?", name);
                // The login is mapped to the new role directly in the table, so its grants come
                // from handleUserModuleRoles and not from a handler call.
                exec(conn, "INSERT INTO UsersRoleMapping (LOGIN_ID, UM_ROLE_ID) VALUES (?, ?)", loginId, umRoleId);
            }
            // Turns the login's role mapping into AaaAuthorizedRole rows for its account; the role
            // has one module, so exactly roleA is granted.
            com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl.getInstance().handleUserModuleRoles();
            assertEquals(List.of(roleA), grantedRoles());

            assertEquals(40019, handler.modifyRoles(String.valueOf(umRoleId), name, "-", "admin", new String[]{String.valueOf(roleB)}));
            // No further handleUserModuleRoles call happens here, so modifyRoles itself replaces
            // roleA with roleB in the account's granted roles.
            assertEquals(List.of(roleB), grantedRoles());

            assertEquals(40023, handler.deleteRoles(String.valueOf(umRoleId), "admin"));
            // Only added and updated appear: the delete, made while the login is still mapped to
            // the role, reports no deleted event.
            assertEquals(List.of("added " + umRoleId, "updated " + umRoleId), told);
        } finally {
            RoleListenerHandler.getInstance().removeRoleListener(listener);
        }
    }
}
