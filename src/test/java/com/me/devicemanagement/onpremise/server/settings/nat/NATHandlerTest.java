/*
 * Tests how NATHandler saves NAT settings in DCServerNATInfo and reports whether a change needs
 * regeneration for the agents. Setup and teardown empty that table, so the first save lands on no
 * earlier settings. details builds the map the console sends, varying only the address and the
 * HTTPS port. A second test checks the address validators.
 */
package com.me.devicemanagement.onpremise.server.settings.nat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** NAT settings saved by the console, and what a change asks of the agents. */
class NATHandlerTest {

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        clean();
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement st = connection.createStatement()) {
            // Empties the whole table, not only rows made by this test.
            st.executeUpdate("DELETE FROM DCServerNATInfo");
        }
    }

    private static HashMap details(String address, int httpsPort) {
        HashMap details = new HashMap();
        details.put("NAT_ADDRESS", address);
        details.put("NAT_TYPE", "public");
        // Ports go in as boxed Integers; reads below go through Number, so the stored numeric type
        // may differ.
        details.put("NAT_HTTPS_PORT", httpsPort);
        details.put("NAT_NS_PORT", 8027);
        details.put("NAT_RDS_HTTPS_PORT", 8443);
        details.put("NAT_CHAT_PORT", 8028);
        return details;
    }

    @Test
    void savingStoresTheSettingsAndFlagsChanges() throws Exception {
        NATHandler handler = NATHandler.getInstance();
        NATObject first = handler.saveNATsettings(details("nat.example.test", 8383));
        // The first save onto an empty table counts as a change, so regeneration is required.
        assertTrue(first.isRegenerateRequired);
        Properties saved = NATHandler.getNATConfigurationProperties();
        assertEquals("nat.example.test", saved.get("NAT_ADDRESS"));
        assertEquals(8383, ((Number) saved.get("NAT_HTTPS_PORT")).intValue());
        assertTrue(handler.isPublicNat());

        // Only the letter case of the address differs, and no regeneration is reported, so
        // addresses are compared ignoring case.
        assertFalse(handler.saveNATsettings(details("NAT.example.test", 8383)).isRegenerateRequired);
        // A changed HTTPS port does require regeneration.
        assertTrue(handler.saveNATsettings(details("nat.example.test", 9383)).isRegenerateRequired);

        // Changes one named port of the saved settings, read back below as 9443.
        NATHandler.updateNATSettingsPort("NAT_RDS_HTTPS_PORT", 9443);
        assertEquals(9443, ((Number) NATHandler.getNATConfigurationProperties().get("NAT_RDS_HTTPS_PORT")).intValue());
    }

    @Test
    void publicAddressRules() {
        NATHandler handler = NATHandler.getInstance();
        assertTrue(handler.isValidPublicIP("8.8.8.8"));
        assertFalse(handler.isValidPublicIP("192.168.1.20"));
        assertFalse(handler.isValidPublicIP("127.0.0.1"));
        assertFalse(handler.isIP("nat.example.test"));
        assertFalse(handler.isIP("300.1.1.1"));
    }
}
