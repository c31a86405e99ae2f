/*
 * Checks that SoftwareSettingsUtil.updateDeployAnimationReqParam sets a new user's package hint
 * count to 1 after the maximum-count parameter has been deleted and the schema reapplied. The
 * finally block removes the user's parameters and restores the maximum if it is still missing.
 */
package com.me.dc.softwaredeployment.api.v1.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Adding a package counts the deployment hint for its user on a server where the software settings were never
 * opened: the hint's maximum comes with the database.
 */
class DeployAnimationCountTest {

    @Test
    void aUsersFirstPackageIsCountedOnAFreshServer() throws Exception {
        // A large base plus part of nanoTime gives a user ID unlikely to clash with real accounts
        // or earlier runs.
        long userId = 974000000000L + System.nanoTime() % 1000000000L;
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            // The maximum is deleted before the schema is applied, so the count can only rely on a
            // value the schema supplies.
            st.execute("DELETE FROM SyMParameter WHERE PARAM_NAME = 'PKGDEPLOY_ANIMATION_MSG_MAXCOUNT'");
            ServerStart.applySchema(new File("home"));
            try {
                SoftwareSettingsUtil.updateDeployAnimationReqParam(userId);
                assertEquals("1", SyMUtil.getUserParameter(userId, "SWPkg_Animation_Msg_Count"));
            } finally {
                st.execute("DELETE FROM UserParams WHERE USER_ACCOUNT_ID = " + userId);
                // If the maximum is still missing, the code's constant is written back so that
                // later tests and runs find one.
                if (SyMUtil.getSyMParameter("PKGDEPLOY_ANIMATION_MSG_MAXCOUNT") == null) {
                    SyMUtil.updateSyMParameter("PKGDEPLOY_ANIMATION_MSG_MAXCOUNT", String.valueOf(SoftwareSettingsUtil.PKGDEPLOY_ANIMATION_MSG_MAXCOUNT));
                }
            }
        }
    }
}
