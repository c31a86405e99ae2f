/*
 * Runs DMModuleHandler against the schema under home, with its licence handler rebuilt from there.
 * Each test starts with no OSDeployer row and no cached flag, and the AfterEach cleanup leaves it
 * the same way.
 */
package com.me.devicemanagement.framework.server.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The OS deployment state follows the module state table, and a licence change stores it only as the licence allows. */
class DMModuleHandlerTest {

    @BeforeAll
    static void setUp() throws Exception {
        // server.home is set before the schema and licence are read, so both point at the home
        // directory beneath the working directory.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        LicenseProvider.reGenerateLicenseHandler();
    }

    @AfterEach
    void clean() throws Exception {
        execute("DELETE FROM DMModuleState WHERE MODULE_NAME = ?", "OSDeployer");
        // Null clears the cached flag, so the next isOSDEnabled reads the table again.
        DMModuleHandler.setIsOSDEnabled(null);
    }

    @Test
    void aLicenceChangeWithoutTheModuleLeavesOSDeploymentOff() throws Exception {
        DMModuleHandler.setIsOSDEnabled(true);

        // Both the cached true and the requested true are overruled. The stored state and the flag
        // end up false because the licence lacks the module.
        DMModuleHandler.updateDMModuleStateInDB("OSDeployer", true);

        assertFalse(DMModuleHandler.isOSDEnabled(), "no licence holds OSDeployer");
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT MODULE_STATE FROM DMModuleState WHERE MODULE_NAME = ?")) {
            select.setString(1, "OSDeployer");
            try (ResultSet rs = select.executeQuery()) {
                assertTrue(rs.next());
                assertFalse(rs.getBoolean(1));
            }
        }
    }

    @Test
    void theStateIsReadFromTheTableOnceTheCacheIsDropped() throws Exception {
        execute("INSERT INTO DMModuleState (MODULE_NAME, MODULE_STATE) VALUES (?, TRUE)", "OSDeployer");
        // Dropping the cache after the insert makes isOSDEnabled go to the table instead of
        // returning a value held earlier.
        DMModuleHandler.setIsOSDEnabled(null);

        assertTrue(DMModuleHandler.isOSDEnabled());
    }

    /**
     * Runs one statement with a single string parameter, the module name.
     */
    private static void execute(String sql, String moduleName) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, moduleName);
            statement.executeUpdate();
        }
    }
}
