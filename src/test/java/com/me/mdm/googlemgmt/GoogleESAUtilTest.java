/*
 * Inserts one settings row for a fixed customer and service type before the tests, and deletes the
 * rows of both test customers afterwards. The tests read that row through GoogleESAUtil and the
 * static checks on GoogleForWorkSettings. Only CUSTOMER has a row, and only for SERVICE_TYPE_AFW,
 * so OTHER_CUSTOMER and any other service type stand for settings that were never set up.
 */
package com.me.mdm.googlemgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.server.apps.android.afw.GoogleForWorkSettings;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Google jobs read a customer's enterprise settings of one service through GoogleESAUtil. */
class GoogleESAUtilTest {

    /**
     * A fixed ID, so any leftover rows from an earlier run can be found and removed before
     * inserting.
     */
    private static final long CUSTOMER = 880001L;

    /**
     * Never given a row; it appears only in the cleanup delete.
     */
    private static final long OTHER_CUSTOMER = 880002L;

    @BeforeAll
    static void addSettings() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            // Applies the schema before running the delete and insert statements below.
            ServerStart.applySchema(new File("home"));
            // Clears rows left by a run that never reached @AfterAll, so the insert does not meet
            // an existing row.
            removeSettings();
            // BUSINESSSTORE_ID is the literal 42, which the first test reads back as 42L.
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO GoogleForWorkSettings (CUSTOMER_ID, SERVICE_TYPE, BUSINESSSTORE_ID, "
                    + "ESA_EMAIL_ID, ESA_CREDENTIAL_JSON_PATH, DOMAIN_ADMIN_EMAIL_ID, ENTERPRISE_ID, ENTERPRISE_TYPE, OAUTH_TYPE) "
                    + "VALUES (?, ?, 42, 'esa@example.com', 'conf/esa.json', 'admin@example.com', 'LC0123', 1, 2)")) {
                ps.setLong(1, CUSTOMER);
                ps.setInt(2, GoogleForWorkSettings.SERVICE_TYPE_AFW);
                ps.executeUpdate();
            }
        }
    }

    @AfterAll
    static void removeSettings() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM GoogleForWorkSettings WHERE CUSTOMER_ID IN (?, ?)")) {
            ps.setLong(1, CUSTOMER);
            ps.setLong(2, OTHER_CUSTOMER);
            ps.executeUpdate();
        }
    }

    @Test
    void readsTheSettingsOfTheCustomersService() {
        GoogleESAUtil esa = new GoogleESAUtil(CUSTOMER, GoogleForWorkSettings.SERVICE_TYPE_AFW);

        assertEquals(42L, esa.getBusinessstoreId());
        assertEquals("esa@example.com", esa.getEsaEmailId());
        assertEquals("admin@example.com", esa.getDomainAdminEmailId());
        assertTrue(GoogleForWorkSettings.isAFWSettingsConfigured(CUSTOMER));
    }

    @Test
    void aServiceNotSetUpIsNotConfigured() {
        assertFalse(GoogleForWorkSettings.isAFWSettingsConfigured(OTHER_CUSTOMER));
        // The same customer is not configured for another service type, so the lookup is keyed on
        // both customer and service type.
        assertFalse(GoogleForWorkSettings.isGoogleForWorkSettingsConfigured(CUSTOMER, GoogleForWorkSettings.SERVICE_TYPE_CHROME_MGMT));
        // the settings of a service not set up carry no business store, which the util cannot start without
        assertThrows(JSONException.class, () -> new GoogleESAUtil(OTHER_CUSTOMER, GoogleForWorkSettings.SERVICE_TYPE_AFW));
    }
}
