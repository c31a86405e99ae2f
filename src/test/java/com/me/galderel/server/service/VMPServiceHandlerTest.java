/*
 * Creates a technician summary scope and one TechVulTrend row for a fixed technician id, then sets
 * the three patch DB flags that ask for the vulnerability trend to be copied, technician data
 * removed and summaries generated. It calls VMPServiceHandler.handleOrg and polls until the work
 * is visible. It then checks that the trend row moved to the scope, the technician rows are gone,
 * the scope is queued for a summary, and the copy and generate flags are cleared.
 */
package com.me.galderel.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The vulnerability summary work the org start of the vulnerability module does after an upgrade. */
class VMPServiceHandlerTest {

    private static final long TECH = 995501L;

    /**
     * Returns the first column of the first row, so it expects a single-value query such as
     * COUNT(*).
     */
    private static long count(String sql) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void techTrendMovesToScopeAndScopesAwaitSummary() throws Exception {
        ServerStart.applySchema(new File("home"));
        SummaryScopeUtil scopeUtil = SummaryScopeUtil.getInstance();
        // Clears any existing scope relation for TECH first, then creates a fresh scope whose id
        // the queries below filter on.
        scopeUtil.clearScopeRel(TECH, SummaryScopeConstants.TECHNICIAN);
        long scope = scopeUtil.createSummaryScope(TECH, SummaryScopeConstants.TECHNICIAN);
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // Delete then insert leaves exactly one trend row for TECH: time 1000, count 7.
            st.execute("DELETE FROM TechVulTrend WHERE TECH_ID = " + TECH);
            st.execute("INSERT INTO TechVulTrend (TECH_ID, TREND_TIME, VULNERABILITY_COUNT) VALUES (" + TECH + ", 1000, 7)");
        }
        PatchUtil patchUtil = PatchUtil.getInstance();
        patchUtil.setPatchDBParam("COPY_VUL_TREND_DATA", "true");
        patchUtil.setPatchDBParam("REMOVE_VUL_TECH_TABLE_DATA", "true");
        patchUtil.setPatchDBParam("GENERATE_VUL_SUMMARY", "true");

        new VMPServiceHandler().handleOrg();

        String scopeTrend = "SELECT COUNT(*) FROM ScopeVulTrend WHERE SUMMARY_SCOPE_ID = " + scope + " AND TREND_TIME = 1000 AND VULNERABILITY_COUNT = 7";
        String required = "SELECT COUNT(*) FROM VulSummaryReqScopes WHERE SUMMARY_SCOPE_ID = " + scope;
        // The work may finish after handleOrg returns, so the loop waits up to 100 rounds of 100
        // ms, about ten seconds. It stops as soon as the trend row is copied, the scope is queued
        // and the generate flag is cleared. The assertions run either way.
        for (int i = 0; i < 100 && (count(scopeTrend) == 0 || count(required) == 0 || patchUtil.getPatchDBParameter("GENERATE_VUL_SUMMARY") != null); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, count(scopeTrend));
        assertEquals(0, count("SELECT COUNT(*) FROM TechVulTrend WHERE TECH_ID = " + TECH));
        assertEquals(1, count(required));
        assertNull(patchUtil.getPatchDBParameter("COPY_VUL_TREND_DATA"));
        assertNull(patchUtil.getPatchDBParameter("GENERATE_VUL_SUMMARY"));
    }
}
