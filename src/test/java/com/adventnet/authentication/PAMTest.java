/*
 * Tests PAM.login against rows written straight into the authentication tables over JDBC. addUser
 * builds a user, login, active status, an account on the System service, a salted SHA-512 password
 * and one role, all keyed off a login name unique to the run. The tests sign in with it, signOut
 * clears the credential that login leaves in AuthUtil, and removeUser deletes the rows again by
 * login id.
 */
package com.adventnet.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Signing in against the users, passwords and roles held in the database. */
class PAMTest {

    /**
     * nanoTime makes the name differ between runs, so leftovers of an earlier run do not clash.
     */
    private static final String LOGIN = "pam-test-" + System.nanoTime();
    private static long loginId;

    /**
     * Runs a statement that yields rows and returns the first column of its first row as a long;
     * that is why every insert below ends in RETURNING. Parameters bind in order from index 1.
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

    @BeforeAll
    static void addUser() throws Exception {
        // the tables come from the schema the server applies at start
        ServerStart.applySchema(new File("home"));
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            long userId = id(conn, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", LOGIN);
            loginId = id(conn, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, LOGIN);
            id(conn, "INSERT INTO AaaUserStatus (USER_ID, STATUS) VALUES (?, 'ACTIVE') RETURNING USER_ID", userId);
            // DO UPDATE, unlike DO NOTHING, makes PostgreSQL return the row even when System
            // already exists, which the helper needs; the next SELECT then reads the id either
            // way.
            id(conn, "INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING SERVICE_ID");
            long serviceId = id(conn, "SELECT SERVICE_ID FROM AaaService WHERE NAME = 'System'");
            long accountId = id(conn, "INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", loginId, serviceId);
            // The hash is made with the same salt and algorithm that the row stores beside it.
            String hash = AuthUtil.getEncryptedPassword("s3cret", "salt1", "SHA-512");
            long passwordId = id(conn, "INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM) VALUES (?, 'salt1', 'SHA-512') RETURNING PASSWORD_ID", hash);
            id(conn, "INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", accountId, passwordId);
            id(conn, "INSERT INTO AaaRole (NAME) VALUES ('PAMTest_Read') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING ROLE_ID");
            long roleId = id(conn, "SELECT ROLE_ID FROM AaaRole WHERE NAME = 'PAMTest_Read'");
            id(conn, "INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?) RETURNING ROLE_ID", accountId, roleId);
        }
    }

    @AfterEach
    void signOut() {
        // Clears the credential a successful login stores, so one test's sign-in does not carry
        // into the next.
        com.adventnet.authentication.util.AuthUtil.setUserCredential(null);
    }

    @AfterAll
    static void removeUser() throws Exception {
        // Rows are deleted by dependence: each statement that finds its rows through AaaAccount,
        // AaaAccPassword or AaaLogin runs before that table's own rows go.
        String[] deletes = {
            "DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID IN (SELECT ACCOUNT_ID FROM AaaAccount WHERE LOGIN_ID = ?)",
            "DELETE FROM AaaPassword WHERE PASSWORD_ID IN (SELECT p.PASSWORD_ID FROM AaaAccPassword p JOIN AaaAccount a ON a.ACCOUNT_ID = p.ACCOUNT_ID WHERE a.LOGIN_ID = ?)",
            "DELETE FROM AaaAccPassword WHERE ACCOUNT_ID IN (SELECT ACCOUNT_ID FROM AaaAccount WHERE LOGIN_ID = ?)",
            "DELETE FROM AaaAccount WHERE LOGIN_ID = ?",
            "DELETE FROM AaaUserStatus WHERE USER_ID IN (SELECT USER_ID FROM AaaLogin WHERE LOGIN_ID = ?)",
            "DELETE FROM AaaUser WHERE USER_ID IN (SELECT USER_ID FROM AaaLogin WHERE LOGIN_ID = ?)",
            "DELETE FROM AaaLogin WHERE LOGIN_ID = ?"};
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (String delete : deletes) {
                try (PreparedStatement ps = conn.prepareStatement(delete)) {
                    ps.setLong(1, loginId);
                    ps.executeUpdate();
                }
            }
        }
    }

    @Test
    void acceptsTheRightPasswordWithTheAccountsRoles() throws Exception {
        Credential credential = PAM.login(LOGIN, "s3cret", "System", null);
        assertEquals(loginId, credential.getLoginId());
        assertEquals(Collections.singletonList("PAMTest_Read"), credential.getRoles());
        assertSame(credential, AuthUtil.getUserCredential());
    }

    @Test
    void refusesAWrongPasswordAnUnknownLoginAndAnotherService() {
        // The last case has the right login and password but a service the account is not tied to,
        // since addUser gives it only System.
        assertThrows(PasswordException.class, () -> PAM.login(LOGIN, "wrong", "System", null));
        assertThrows(PasswordException.class, () -> PAM.login(LOGIN + "-x", "s3cret", "System", null));
        assertThrows(PasswordException.class, () -> PAM.login(LOGIN, "s3cret", "OtherService", null));
    }
}
