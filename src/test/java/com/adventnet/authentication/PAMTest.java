package com.adventnet.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Signing in against the users, passwords and roles held in the database. */
class PAMTest {

    private static final String LOGIN = "pam-test-" + System.nanoTime();
    private static long loginId;

    private static long insert(Connection conn, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql + " RETURNING 1")) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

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
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // the tables come from the schema the server applies at start
            String schema = new String(PAMTest.class.getResourceAsStream("/db/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
            try (Statement st = conn.createStatement()) {
                for (String sql : schema.split(";\\s*(\\r?\\n|$)")) {
                    String stripped = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                    if (!stripped.isEmpty()) {
                        st.execute(stripped);
                    }
                }
            }
            long userId = id(conn, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", LOGIN);
            loginId = id(conn, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, LOGIN);
            id(conn, "INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING SERVICE_ID");
            long serviceId = id(conn, "SELECT SERVICE_ID FROM AaaService WHERE NAME = 'System'");
            long accountId = id(conn, "INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", loginId, serviceId);
            String hash = AuthUtil.getEncryptedPassword("s3cret", "salt1", "SHA-512");
            long passwordId = id(conn, "INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM) VALUES (?, 'salt1', 'SHA-512') RETURNING PASSWORD_ID", hash);
            insert(conn, "INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)", accountId, passwordId);
            id(conn, "INSERT INTO AaaRole (NAME) VALUES ('PAMTest_Read') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING ROLE_ID");
            long roleId = id(conn, "SELECT ROLE_ID FROM AaaRole WHERE NAME = 'PAMTest_Read'");
            insert(conn, "INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?)", accountId, roleId);
        }
    }

    @AfterAll
    static void removeUser() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM AaaLogin WHERE LOGIN_ID = ?")) {
            ps.setLong(1, loginId);
            ps.executeUpdate();
        }
    }

    @Test
    void acceptsTheRightPasswordWithTheAccountsRoles() throws Exception {
        Credential credential = PAM.login(LOGIN, "s3cret", "System", null);
        assertEquals(loginId, credential.getLoginId());
        assertEquals(Collections.singletonList("PAMTest_Read"), credential.getRoles());
        assertTrue(AuthUtil.getUserCredential() == credential);
    }

    @Test
    void refusesAWrongPasswordAnUnknownLoginAndAnotherService() {
        assertThrows(PasswordException.class, () -> PAM.login(LOGIN, "wrong", "System", null));
        assertThrows(PasswordException.class, () -> PAM.login(LOGIN + "-x", "s3cret", "System", null));
        assertThrows(PasswordException.class, () -> PAM.login(LOGIN, "s3cret", "OtherService", null));
    }
}
