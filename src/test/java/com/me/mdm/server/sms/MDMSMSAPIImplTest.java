/*
 * Compares getSmsProps(null) with the CustomSMSSettings table: the configured flag must match
 * whether any row exists, and remaining credits must be 0. Only when the table starts empty does
 * the test insert a gateway row, expect the flag to turn true, delete that row and expect false
 * again. With an existing gateway it stops after the first checks and changes nothing.
 */
package com.me.mdm.server.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.server.enrollment.api.model.MDMSmsModel;
import com.me.mdm.server.enrollment.api.service.MDMSmsService;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The enrollment SMS settings (GET /api/v1/mdm/enrollment/sms) follow the server's SMS gateway; no paid credits are left. */
class MDMSMSAPIImplTest {

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void smsIsConfiguredOnceAGatewayIsSaved() throws Exception {
        // The nanoTime suffix makes the URL unique, so the delete below matches only the row this
        // test inserts.
        String url = "http://127.0.0.1/sms/" + System.nanoTime();
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            boolean gatewayBefore;
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM CustomSMSSettings")) {
                rs.next();
                gatewayBefore = rs.getLong(1) > 0;
            }
            MDMSmsModel before = new MDMSmsService().getSmsProps(null);
            assertEquals(gatewayBefore, before.getIsSMSSettingsConfigured());
            assertEquals(0, before.getSmsCreditsRemaining());
            if (!gatewayBefore) {
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO CustomSMSSettings (SEND_URL, HTTP_METHOD) VALUES (?, 'GET')")) {
                    insert.setString(1, url);
                    insert.executeUpdate();
                }
                try {
                    assertTrue(new MDMSmsService().getSmsProps(null).getIsSMSSettingsConfigured());
                } finally {
                    // Runs in finally so the inserted gateway is removed even when the assertion
                    // fails, and the table is left as it was found.
                    try (PreparedStatement delete = connection.prepareStatement("DELETE FROM CustomSMSSettings WHERE SEND_URL = ?")) {
                        delete.setString(1, url);
                        delete.executeUpdate();
                    }
                }
                // The table is empty again here, as it was at the start.
                assertFalse(new MDMSmsService().getSmsProps(null).getIsSMSSettingsConfigured());
            }
        }
    }
}
