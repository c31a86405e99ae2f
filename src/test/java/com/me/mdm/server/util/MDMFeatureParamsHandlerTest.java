/*
 * Uses a feature name no other code shares and removes its MDMFeatureParams row and the handler's
 * cache both before and after the tests, so each run starts with no row. The test switches the
 * feature through updateMDMFeatureParameter, which takes effect at once. It then changes the row
 * with plain SQL, which the handler only sees after clearCache.
 */
package com.me.mdm.server.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MDM jobs switch features on and off (e.g. the global task turns EnableLoadCommandForDeviceOnIdle off). */
class MDMFeatureParamsHandlerTest {

    private static final String FEATURE = "MDMFeatureParamsHandlerTest_Feature";

    /**
     * Binds FEATURE as the only parameter, so every statement passed here needs exactly one
     * placeholder.
     */
    private static void execute(String sql) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, FEATURE);
            ps.executeUpdate();
        }
    }

    @BeforeAll
    static void applySchema() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Clears any row and cached value left by an earlier run that did not reach AfterAll.
        removeFeature();
    }

    @AfterAll
    static void removeFeature() throws Exception {
        execute("DELETE FROM MDMFeatureParams WHERE FEATURE_NAME = ?");
        MDMFeatureParamsHandler.getInstance().clearCache();
    }

    @Test
    void featureIsOffUntilSwitchedOnAndStoredChangesShowAfterTheCacheIsCleared() throws Exception {
        MDMFeatureParamsHandler handler = MDMFeatureParamsHandler.getInstance();
        assertFalse(handler.isFeatureEnabled(FEATURE));

        MDMFeatureParamsHandler.updateMDMFeatureParameter(FEATURE, true);
        assertTrue(handler.isFeatureEnabled(FEATURE));
        MDMFeatureParamsHandler.updateMDMFeatureParameter(FEATURE, false);
        assertFalse(handler.isFeatureEnabled(FEATURE));

        // a change made in the database is seen once the cache is cleared, as the global task does
        execute("UPDATE MDMFeatureParams SET IS_ENABLED = TRUE WHERE FEATURE_NAME = ?");
        // Still false: the handler answers from its cache, not from the updated row.
        assertFalse(handler.isFeatureEnabled(FEATURE));
        handler.clearCache();
        assertTrue(handler.isFeatureEnabled(FEATURE));
    }
}
