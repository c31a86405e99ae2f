package com.adventnet.sym.server.mesolutions.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Inventory posting to the help desk runs only while the help desk is enabled and its feature is on. */
class SolutionUtilTest {

    @BeforeEach
    void cleanSettings() throws Exception {
        String schema = new String(SolutionUtilTest.class.getResourceAsStream("/db/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            for (String sql : schema.split(";\\s*(\\r?\\n|$)")) {
                String stripped = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!stripped.isEmpty()) {
                    st.execute(stripped);
                }
            }
            st.execute("DELETE FROM ApplnServerSettings WHERE APPNAME IN ('HelpDesk', 'HelpDeskOD', 'AssetExplorer')");
            st.execute("DELETE FROM IntegrationParams WHERE PARAM_NAME = 'SDP_INV_INTEGRATION'");
        }
    }

    @Test
    void featureNeedsAnEnabledHelpDesk() {
        SolutionUtil solution = SolutionUtil.getInstance();
        solution.setIntegrationMode(true, "SDP_INV_INTEGRATION");
        assertFalse(solution.isInvIntegrationMode());

        Properties server = new Properties();
        server.put("SERVER", "127.0.0.1");
        server.put("PORT", 8080);
        server.put("PROTOCOL", "http");
        server.put("IS_ENABLED", true);
        solution.addOrUpdateServerSettings("HelpDesk", server);
        assertTrue(solution.isIntegrationMode());
        assertTrue(solution.isInvIntegrationMode());
        assertEquals("http://127.0.0.1:8080", solution.getsdpProtocol("127.0.0.1:8080"));

        server.put("IS_ENABLED", false);
        solution.addOrUpdateServerSettings("HelpDesk", server);
        assertFalse(solution.isInvIntegrationMode());
    }
}
