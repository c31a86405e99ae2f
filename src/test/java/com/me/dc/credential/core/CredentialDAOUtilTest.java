/*
 * Seeds logins, users, an Administrator role mapping and credentials with plain JDBC, then checks
 * CredentialDAOUtil and DCCredentialManager against them. Every row the test creates carries the
 * credtest- name prefix, which setUp uses to delete the previous run's rows first. Credentials are
 * owned by a user ID through UserCredentialMapping, while the util methods take a login ID, so
 * each check goes through the AaaLogin row that links the two.
 */
package com.me.dc.credential.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.admin.DCCredentialManager;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Stored credentials as the credential API sees them: a user who is no administrator lists and
 * manages only the credentials it created, an administrator all of the customer's; a credential
 * tied to a resource is in use, naming the resource; a deleted credential is no longer active.
 */
class CredentialDAOUtilTest {

    /**
     * Two customers, so the test can show that an administrator's view stops at its own customer.
     */
    private static final long CUSTOMER = 765001L;
    private static final long OTHER_CUSTOMER = 765002L;

    /**
     * The util methods take login IDs. ownerUser is kept as well because credentials are mapped to
     * a user ID.
     */
    private long ownerLogin;
    private long otherLogin;
    private long adminLogin;
    private long ownerUser;

    @BeforeAll
    static void schema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @BeforeEach
    void setUp() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // Subquery text shared by the mapping deletes, which must run before the Credential
            // rows they select through are removed.
            String creds = "(SELECT CREDENTIAL_ID FROM Credential WHERE CREDENTIAL_NAME LIKE 'credtest-%')";
            st.execute("DELETE FROM UserCredentialMapping WHERE CREDENTIAL_ID IN " + creds);
            st.execute("DELETE FROM ResourceCredentialRel WHERE CREDENTIAL_ID IN " + creds);
            st.execute("DELETE FROM ManagedDomainCredentialRel WHERE CREDENTIAL_ID IN " + creds);
            st.execute("DELETE FROM Credential WHERE CREDENTIAL_NAME LIKE 'credtest-%'");
            // Role mappings and users are found through AaaLogin, so AaaLogin is deleted after
            // them.
            st.execute("DELETE FROM UsersRoleMapping WHERE LOGIN_ID IN (SELECT LOGIN_ID FROM AaaLogin WHERE NAME LIKE 'credtest-%')");
            st.execute("DELETE FROM AaaUser WHERE USER_ID IN (SELECT USER_ID FROM AaaLogin WHERE NAME LIKE 'credtest-%')");
            st.execute("DELETE FROM AaaLogin WHERE NAME LIKE 'credtest-%'");
            st.execute("DELETE FROM Resource WHERE NAME LIKE 'credtest-%'");
        }
        ownerUser = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES ('credtest-owner') RETURNING USER_ID");
        ownerLogin = insert("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (" + ownerUser + ", 'credtest-owner') RETURNING LOGIN_ID");
        long otherUser = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES ('credtest-other') RETURNING USER_ID");
        otherLogin = insert("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (" + otherUser + ", 'credtest-other') RETURNING LOGIN_ID");
        long adminUser = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES ('credtest-admin') RETURNING USER_ID");
        adminLogin = insert("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (" + adminUser + ", 'credtest-admin') RETURNING LOGIN_ID");
        // Reuses an existing Administrator role if the schema has one and creates it otherwise;
        // either way only adminLogin is mapped to it.
        Long adminRole = null;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT UM_ROLE_ID FROM UMRole WHERE UM_ROLE_NAME = 'Administrator'")) {
            if (rs.next()) {
                adminRole = rs.getLong(1);
            }
        }
        if (adminRole == null) {
            adminRole = insert("INSERT INTO UMRole (UM_ROLE_NAME) VALUES ('Administrator') RETURNING UM_ROLE_ID");
        }
        // RETURNING LOGIN_ID lets the insert helper run this as a query.
        insert("INSERT INTO UsersRoleMapping (LOGIN_ID, UM_ROLE_ID) VALUES (" + adminLogin + ", " + adminRole + ") RETURNING LOGIN_ID");
    }

    /**
     * Runs a statement that yields a result set and returns the first column of its first row. It
     * serves both INSERT ... RETURNING and plain SELECT, and the row is expected to exist because
     * the result of next is not checked.
     */
    private static long insert(String sql) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * The name goes into the SQL text as a literal, so callers pass names without quotes. The UUID
     * is the name plus -uuid, which the isCredentialActive checks rely on.
     */
    private static long credential(String name, long customerID, long userID) throws Exception {
        long id = insert("INSERT INTO Credential (CREDENTIAL_UUID, CREDENTIAL_NAME, CREDENTIAL_TYPE, CUSTOMER_ID, CRD_USERNAME, CRD_STATUS, ADDED_TIME, LAST_MODIFIED_TIME)"
                + " VALUES ('" + name + "-uuid', '" + name + "', 302, " + customerID + ", 'user', 1, 1, 1) RETURNING CREDENTIAL_ID");
        // Ownership is this mapping to a user ID.
        insert("INSERT INTO UserCredentialMapping (CREDENTIAL_ID, USER_ID) VALUES (" + id + ", " + userID + ") RETURNING CREDENTIAL_ID");
        return id;
    }

    /**
     * A set of the credentialName values, so the asserts ignore order.
     */
    private static Set<Object> names(List credentials) {
        Set<Object> names = new HashSet<Object>();
        for (Object credential : credentials) {
            names.add(((Map) credential).get("credentialName"));
        }
        return names;
    }

    @Test
    void usersSeeTheirOwnCredentialsAndAdministratorsAllOfTheCustomer() throws Exception {
        long own = credential("credtest-own", CUSTOMER, ownerUser);
        // Reads the other login's user ID with the same helper, since it returns the first column
        // of any query.
        long others = credential("credtest-others", CUSTOMER, insert("SELECT USER_ID FROM AaaLogin WHERE LOGIN_ID = " + otherLogin));
        // Owned by ownerUser but under OTHER_CUSTOMER, so it must stay out of every CUSTOMER
        // listing.
        credential("credtest-elsewhere", OTHER_CUSTOMER, ownerUser);
        CredentialDAOUtil util = new CredentialDAOUtil();

        List ownerView = util.getAllCredentials(CUSTOMER, ownerLogin, null);
        assertEquals(Set.of("credtest-own"), names(ownerView));
        assertEquals("credtest-owner", ((Map) ownerView.get(0)).get("createdUser"));
        assertEquals(Set.of("credtest-own", "credtest-others"), names(util.getAllCredentials(CUSTOMER, adminLogin, null)));

        // For a non-administrator, fetching another user's credential by ID gives an empty result,
        // not an error.
        assertTrue(util.getCredentialByID(CUSTOMER, ownerLogin, others).isEmpty());
        assertEquals(1, util.getCredentialByID(CUSTOMER, adminLogin, others).size());

        assertTrue(util.isCustomerandUserAuthorisedForCredential(own, CUSTOMER, ownerLogin));
        assertFalse(util.isCustomerandUserAuthorisedForCredential(others, CUSTOMER, ownerLogin));
        assertTrue(util.isCustomerandUserAuthorisedForCredential(others, CUSTOMER, adminLogin));
        // Administrator rights do not cross customers: own belongs to CUSTOMER.
        assertFalse(util.isCustomerandUserAuthorisedForCredential(own, OTHER_CUSTOMER, adminLogin));
    }

    @Test
    void aCredentialTiedToAResourceIsInUseAndADeletedOneIsInactive() throws Exception {
        long cred = credential("credtest-bios", CUSTOMER, ownerUser);
        // This resource's name is what isCredentialInUse is expected to report as the usage.
        long group = insert("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('credtest-group', 101, " + CUSTOMER + ") RETURNING RESOURCE_ID");
        insert("INSERT INTO ResourceCredentialRel (RESOURCE_ID, CREDENTIAL_ID) VALUES (" + group + ", " + cred + ") RETURNING CREDENTIAL_ID");
        DCCredentialManager manager = new DCCredentialManager();
        CredentialDAOUtil util = new CredentialDAOUtil();

        List<String> usages = new ArrayList<String>();
        // The call fills usages as well as returning the flag.
        assertTrue(manager.isCredentialInUse(cred, usages));
        assertEquals(List.of("credtest-group"), usages);
        assertTrue(util.isCredentialActive(cred, "credtest-bios-uuid"));
        // The active check needs the stored UUID to match as well as the ID.
        assertFalse(util.isCredentialActive(cred, "another-uuid"));

        long kept = credential("credtest-kept", CUSTOMER, ownerUser);
        assertFalse(manager.isCredentialInUse(kept, new ArrayList<String>()));
        // The last argument decides what stays: with true getCredentialName still returns the name
        // after deletion, and with false below it gives null.
        assertTrue(manager.deleteCredential("credtest-kept", "credtest-owner", kept, true));
        // Reports false after deletion even with a null UUID.
        assertFalse(util.isCredentialActive(kept, null));
        assertEquals("credtest-kept", util.getCredentialName(kept));
        // The kept credential may still be listed, but no entry may have both its ID and
        // credtest-owner as createdUser.
        assertTrue(util.getAllCredentials(CUSTOMER, adminLogin, null).stream().noneMatch(c -> Long.valueOf(kept).equals(((Map) c).get("credentialID")) && "credtest-kept".equals(((Map) c).get("createdUser"))));

        long gone = credential("credtest-gone", CUSTOMER, ownerUser);
        assertTrue(manager.deleteCredential("credtest-gone", "credtest-owner", gone, false));
        assertFalse(util.isCredentialActive(gone, null));
        assertNull(util.getCredentialName(gone));
    }
}
