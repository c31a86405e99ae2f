/*
 * Inserts a user row and a login row, makes them the current credential, and then drives the
 * controller through showing the promotion, dismissing it and dismissing it again. Every test in
 * the class runs as this user. signOut clears the credential and deletes the user's UserParams
 * rows, then the login, then the user. Rows that point at the user go first.
 */
package com.me.ems.framework.common.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The advanced search promotion is shown to a user until that user dismisses it; dismissing it
 * again changes nothing.
 */
class AdvancedSearchControllerTest {

    /**
     * Both ids are generated by the database on insert and kept so signOut can delete exactly
     * these rows.
     */
    private static long userId;
    private static long loginId;

    /**
     * Binds each value to the 1-based parameter in order, runs the INSERT ... RETURNING as a
     * query, and reads the first column of the first row; an insert that returns no row makes
     * getLong throw.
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
    static void signIn() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // The schema must be applied before the inserts, since the tables are created by it.
            ServerStart.applySchema(new File("home"));
            userId = id(conn, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", "advsearchtest");
            // The login row refers to the new user's id, and its domain "-" is the same domain
            // passed in the credential below.
            loginId = id(conn, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, "advsearchtest");
        }
        // The controller takes the current user from this credential, so the user id here must be
        // the one just inserted.
        ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential("advsearchtest", "System", "-", userId);
    }

    @AfterAll
    static void signOut() throws Exception {
        ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("DELETE FROM UserParams WHERE USER_ACCOUNT_ID = " + userId);
            st.execute("DELETE FROM AaaLogin WHERE LOGIN_ID = " + loginId);
            st.execute("DELETE FROM AaaUser WHERE USER_ID = " + userId);
        }
    }

    @Test
    void promotionShownUntilDismissed() throws Exception {
        AdvancedSearchController controller = new AdvancedSearchController();
        assertTrue(controller.isSearchPromotionRequired().get("isSearchPromotionRequired"));

        // The first dismissal answers 200 and flips the flag read on the next line.
        assertEquals(200, controller.removeSearchPromotion().getStatus());
        assertFalse(controller.isSearchPromotionRequired().get("isSearchPromotionRequired"));
        // already dismissed: not modified
        assertEquals(304, controller.removeSearchPromotion().getStatus());
    }
}
