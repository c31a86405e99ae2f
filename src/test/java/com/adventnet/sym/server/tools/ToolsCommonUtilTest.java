/*
 * Tests of the ToolsCommonUtil singleton, using a fixed customer id and a fixed technician id. The
 * @BeforeAll step clears their rows, so the first test meets a customer with no compliance
 * settings and the defaults get written. Other tests set a technician parameter and the gateway's
 * insecure port status, and the port test restores the stored system parameter afterwards.
 */
package com.adventnet.sym.server.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tools a customer disabled, as technicians and administrators see them, and the technicians' tool parameters. */
class ToolsCommonUtilTest {

    /**
     * These fixed ids are cleared before the tests run, so leftover rows from earlier runs do not
     * affect the results.
     */
    private static final long CUSTOMER = 994101L;
    private static final long TECH = 994001L;

    @BeforeAll
    static void applySchema() throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            ServerStart.applySchema(new File("home"));
            st.execute("DELETE FROM ToolsComplianceSettings WHERE CUSTOMER_ID = " + CUSTOMER);
            st.execute("DELETE FROM ToolsTechParams WHERE TECH_ID = " + TECH);
        }
    }

    @Test
    void newCustomerGetsTheDefaultsAndOnlyTechniciansLoseComputerRename() {
        ToolsCommonUtil util = ToolsCommonUtil.getInstance();
        // no rows yet: the defaults are written (computer rename enabled for admins only)
        JSONArray forTechnician = util.getDisabledToolsList(CUSTOMER, Boolean.FALSE);
        // After defaults are written, a technician sees exactly one disabled tool,
        // COMPUTER_RENAME.
        assertEquals(1, forTechnician.length());
        assertEquals("COMPUTER_RENAME", ((JSONObject) forTechnician.get(0)).get("DISABLED_TOOL"));
        // Three compliance settings exist for the customer, and none of them are disabled for an
        // administrator.
        assertEquals(3, util.getToolsComplianceSettings(CUSTOMER).length());
        assertEquals(0, util.getDisabledToolsList(CUSTOMER, Boolean.TRUE).length());
    }

    @Test
    void techParameterIsReadBackAndChanged() {
        ToolsCommonUtil util = ToolsCommonUtil.getInstance();
        util.setToolsTechParam(TECH, "SHOW_MM_MESSAGE_TEST", "true");
        assertEquals("true", util.getToolsTechParamValue(TECH, "SHOW_MM_MESSAGE_TEST"));
        // The second read uses the overload that takes no technician id, and it is expected to
        // return the new value, "false".
        util.setToolsTechParam(TECH, "SHOW_MM_MESSAGE_TEST", "false");
        assertEquals("false", util.getToolsTechParamValue("SHOW_MM_MESSAGE_TEST"));
    }

    @Test
    void blockedInsecureGatewayPortIsReported() {
        ToolsCommonUtil util = ToolsCommonUtil.getInstance();
        // The stored status is kept so the finally block can restore it or delete it.
        String stored = SyMUtil.getSyMParameter("GW_NONSECURE_PORT_STATUS");
        try {
            // The value stored is the PORT_BLOCKED ordinal, and false selects the insecure port.
            util.setGatewayPortStatus(false, ToolsCommonUtil.GW_PORT_STATUS.PORT_BLOCKED.ordinal());
            List blocked = (List) util.getWSPortStatusDetails(false).get("portsBlocked");
            assertTrue(blocked != null && blocked.contains(util.getGatewayInsecurePort()));
        } finally {
            // If no value existed before, the parameter is deleted rather than left at the blocked
            // status.
            if (stored == null) {
                SyMUtil.deleteSyMParameter("GW_NONSECURE_PORT_STATUS");
            } else {
                SyMUtil.updateSyMParameter("GW_NONSECURE_PORT_STATUS", stored);
            }
        }
    }
}
