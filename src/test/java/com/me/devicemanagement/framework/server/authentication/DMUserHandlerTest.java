/*
 * Seeds two logins straight into the authentication tables once per class: one in the
 * All_Managed_Computer role and one technician in Inventory_Read with a French profile. The tests
 * then check what DMUserHandler, the auth utility, the role-based view query and SyMUtil report
 * for them. The static ids set in addUsers are shared by every test and by removeUsers, which
 * deletes child rows before their parents. signOut flushes the credential after each test, so no
 * signed-in user carries over into the next one.
 */
package com.me.devicemanagement.framework.server.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Users, roles and per-user parameters against the product's database (the PostgreSQL .ci/run starts).
 */
class DMUserHandlerTest {

    /**
     * These names are stored as both FIRST_NAME and login NAME. The sign-in tests pass them to
     * setUserCredential, and getUserName is expected to return them.
     */
    private static final String ADMIN = "dmuserhandlertest-admin";
    private static final String TECH = "dmuserhandlertest-tech";

    /**
     * User ids are AaaUser keys and login ids are AaaLogin keys. Some handler methods take login
     * ids and others return user ids, so each assertion has to use the matching kind.
     */
    private static long adminUser;
    private static long adminLogin;
    private static long techUser;
    private static long techLogin;

    /**
     * Binds the values in order to placeholders 1..n, runs the query and returns column 1 of the
     * first row as a long. Every INSERT here ends in RETURNING so that it can go through
     * executeQuery. rs.next() is not checked, so the row is assumed to exist.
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

    /**
     * Builds the chain of rows a signed-in login needs: user, login, an account under the System
     * service, an authorization for the given AAA role, and a mapping to the given UM role. It
     * returns the user id, and the caller reads the login id back from AaaLogin.
     */
    private static long login(Connection conn, String name, String role, String umRole) throws Exception {
        long userId = id(conn, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name);
        long loginId = id(conn, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, name);
        // Upsert: when System already exists, ON CONFLICT DO UPDATE with the same name still
        // returns the existing SERVICE_ID. As a result, both logins share one service row and
        // reruns do not hit the unique name.
        long serviceId = id(conn, "INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING SERVICE_ID");
        long accountId = id(conn, "INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", loginId, serviceId);
        // Roles are upserted the same way, so an existing All_Managed_Computer or Inventory_Read
        // row is reused rather than duplicated.
        long roleId = id(conn, "INSERT INTO AaaRole (NAME) VALUES (?) ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING ROLE_ID", role);
        // RETURNING only lets id() run this insert; the returned value is discarded.
        id(conn, "INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", accountId, roleId);
        long umRoleId = id(conn, "INSERT INTO UMRole (UM_ROLE_NAME) VALUES (?) ON CONFLICT (UM_ROLE_NAME) DO UPDATE SET UM_ROLE_NAME = EXCLUDED.UM_ROLE_NAME RETURNING UM_ROLE_ID", umRole);
        id(conn, "INSERT INTO UsersRoleMapping (LOGIN_ID, UM_ROLE_ID) VALUES (?, ?) RETURNING LOGIN_ID", loginId, umRoleId);
        return userId;
    }

    @BeforeAll
    static void addUsers() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // The tables must exist before the inserts below. The schema is read from the home
            // directory relative to the working directory.
            ServerStart.applySchema(new File("home"));
            adminUser = login(conn, ADMIN, "All_Managed_Computer", "Administrator");
            adminLogin = id(conn, "SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", adminUser);
            techUser = login(conn, TECH, "Inventory_Read", "Technician");
            techLogin = id(conn, "SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ?", techUser);
            // Only the technician gets a profile, with language fr and country FR; the sign-in
            // test expects Locale.FRANCE from it.
            id(conn, "INSERT INTO AaaUserProfile (USER_ID, LANGUAGE_CODE, COUNTRY_CODE) VALUES (?, 'fr', 'FR') RETURNING USER_ID", techUser);
        }
    }

    /**
     * Deletes in child-to-parent order: authorizations before accounts, and accounts and role
     * mappings before logins. Profiles and parameters go before the users. The upserted service
     * and role rows are left in place.
     */
    @AfterAll
    static void removeUsers() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (long login : new long[]{adminLogin, techLogin}) {
                st.execute("DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID IN (SELECT ACCOUNT_ID FROM AaaAccount WHERE LOGIN_ID = " + login + ")");
                st.execute("DELETE FROM AaaAccount WHERE LOGIN_ID = " + login);
                st.execute("DELETE FROM UsersRoleMapping WHERE LOGIN_ID = " + login);
                st.execute("DELETE FROM AaaLogin WHERE LOGIN_ID = " + login);
            }
            st.execute("DELETE FROM AaaUserProfile WHERE USER_ID = " + techUser);
            // UserParams rows come from userParametersAreKeptPerUser. They are removed here too,
            // so a test that fails before its own delete leaves no rows behind.
            st.execute("DELETE FROM UserParams WHERE USER_ACCOUNT_ID IN (" + adminUser + ", " + techUser + ")");
            st.execute("DELETE FROM AaaUser WHERE USER_ID IN (" + adminUser + ", " + techUser + ")");
        }
    }

    @AfterEach
    void signOut() {
        // Clears the credential that the sign-in tests set, so getLoginId is null again at the
        // start of the next test.
        ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
    }

    @Test
    void rolesDecideWhatALoginManages() throws Exception {
        assertTrue(DMUserHandler.isUserManagingAllComputers(adminLogin));
        assertFalse(DMUserHandler.isUserManagingAllComputers(techLogin));
        assertTrue(DMUserHandler.isUserInRole(techLogin, "Inventory_Read"));
        assertFalse(DMUserHandler.isUserInRole(techLogin, "All_Managed_Computer"));
        assertTrue(DMUserHandler.isUserInAdminRole(adminLogin));
        assertFalse(DMUserHandler.isUserInAdminRole(techLogin));
        // Lookups by a single role name return login ids, and lookups by a list of role names
        // return user ids. The contains checks below pair each with the matching kind.
        assertTrue(DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer").contains(adminLogin));
        assertFalse(DMUserHandler.getLoginIDsForAAARoleName("All_Managed_Computer").contains(techLogin));
        assertEquals(0L, DMUserHandler.getLoginScope(techLogin), "a login without DCLoginExtn is not limited");
        assertTrue(DMUserHandler.getUserIDsForAAARoleNames(Arrays.asList("All_Managed_Computer")).contains(adminUser));
        assertFalse(DMUserHandler.getUserIDsForAAARoleNames(Arrays.asList("All_Managed_Computer")).contains(techUser));
        assertTrue(DMUserHandler.getAdminRoleUserIds().contains(adminUser));
        assertFalse(DMUserHandler.getAdminRoleUserIds().contains(techUser));
        // Only existing role names map to ids: one of the two names is unknown, so exactly one id
        // comes back.
        assertEquals(1, DMUserHandler.getRoleIdsFromRoleName(Arrays.asList("Inventory_Read", "no-such-role")).size());
    }

    @Test
    void signedInUserIsFoundThroughTheCredential() {
        AuthUtilAccessAPI authUtil = ApiFactoryProvider.getAuthUtilAccessAPI();
        // Before any sign-in the handler finds no login.
        assertNull(DMUserHandler.getLoginId());
        // Signing in takes the user id; the handler must then resolve the matching login id
        // through AaaLogin.
        authUtil.setUserCredential(TECH, "system", "-", techUser);
        assertEquals(techLogin, DMUserHandler.getLoginId());
        assertEquals(TECH, DMUserHandler.getUserName(authUtil.getLoginID()));
        assertTrue(authUtil.getRoles().contains("Inventory_Read"));
        // The locale comes from the AaaUserProfile row added in addUsers.
        assertEquals(Locale.FRANCE, authUtil.getUserLocale());
        assertFalse(authUtil.isSuperAdminVerified());
        authUtil.flushCredentials();
        // The flush inside the test is what is checked here; signOut repeats it after the test.
        assertNull(authUtil.getUserID());
    }

    /** The computers of a query that the signed-in login sees through the views' role-based computer access. */
    private static int visibleComputers(long userId, String name) throws Exception {
        // A null name leaves the current credential alone. The only caller passing null does so
        // while signOut has left nobody signed in.
        if (name != null) {
            ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential(name, "system", "-", userId);
        }
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ToolsRemoteUsers"));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ToolsRemoteUsers", "NAME"));
        // Only the two seeded resource ids are selected, so other ToolsRemoteUsers rows do not
        // affect the counts.
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ToolsRemoteUsers", "RESOURCE_ID"), new Long[]{911L, 912L}, com.adventnet.ds.query.QueryConstants.IN));
        // The RBCA query rewrites the selection for the signed-in login, and the rewritten query
        // is the one executed.
        query = com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider.getRBCAQuery().getQuery(query, null);
        int rows = 0;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            com.adventnet.ds.query.DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn);
            while (ds.next()) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    void viewsShowATechnicianOnlyTheComputersMappedToTheLogin() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // Old rows and mappings for these two resource ids are deleted first, so a rerun
            // inserts into a clean state without duplicate keys.
            st.execute("DELETE FROM ToolsRemoteUsers WHERE RESOURCE_ID IN (911, 912)");
            st.execute("DELETE FROM UserResourceMapping WHERE LOGIN_ID = " + techLogin);
            st.execute("INSERT INTO ToolsRemoteUsers (RESOURCE_ID, NAME) VALUES (911, 'a'), (912, 'b')");
            st.execute("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (" + techLogin + ", 912)");
        }
        // Worked counts: both rows exist and the technician is mapped only to 912. With nobody
        // signed in, 2 rows are visible; the technician sees 1; the admin, who manages all
        // computers, sees 2.
        assertEquals(2, visibleComputers(0, null), "no signed-in user: the query is left as it is");
        assertEquals(1, visibleComputers(techUser, TECH));
        assertEquals(2, visibleComputers(adminUser, ADMIN));
    }

    @Test
    void userParametersAreKeptPerUser() throws Exception {
        // isFirstLogin is true while the technician has no stored parameter and false once
        // lastLoginTime is set.
        assertTrue(ApiFactoryProvider.getUtilAccessAPI().isFirstLogin(techUser));
        SyMUtil.updateUserParameter(techUser, "lastLoginTime", "1000");
        // A second update of the same key replaces the value rather than adding a row, so the read
        // returns 2000.
        SyMUtil.updateUserParameter(techUser, "lastLoginTime", "2000");
        assertEquals("2000", SyMUtil.getUserParameter(techUser, "lastLoginTime"));
        // Parameters are kept per user, so the admin has no lastLoginTime.
        assertNull(SyMUtil.getUserParameter(adminUser, "lastLoginTime"));
        assertFalse(ApiFactoryProvider.getUtilAccessAPI().isFirstLogin(techUser));
        SyMUtil.deleteUserParameter(techUser, "lastLoginTime");
        assertNull(SyMUtil.getUserParameter(techUser, "lastLoginTime"));
    }
}
