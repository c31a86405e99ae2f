/*
 * Checks that the helper stores one upgrade type in the UpdateParams table and returns it. The
 * class setup applies the schema and deletes the rows whose PARAM_NAME starts with ut_, so the
 * single test starts with nothing stored. The test saves RAPID and reads it back, then saves
 * REGULATED over it and compares the stored time with the one the save returned.
 */
package com.me.devicemanagement.onpremise.server.customersupport.upgrade.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeType;
import com.me.devicemanagement.onpremise.server.customersupport.upgrade.bean.UpgradeTypeDetails;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The upgrade type is kept in the UpdateParams table: written once, then overwritten, and read back. */
class UpgradeTypeIdentifierHelperTest {

    @BeforeAll
    static void setUp() throws Exception {
        ServerStart.applySchema(new File("home"));
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            // The backslash, PostgreSQL's default LIKE escape, makes the underscore literal, so
            // only names beginning with ut_ are removed; unescaped, _ would match any single
            // character.
            statement.executeUpdate("DELETE FROM UpdateParams WHERE PARAM_NAME LIKE 'ut\\_%'");
        }
    }

    @Test
    void savedTypeIsReadBackAndOverwritten() {
        // The null result depends on the delete in setup; a row left by an earlier run would fail
        // here.
        assertNull(UpgradeTypeIdentifierHelper.getUpgradeTypeDetailsFromDB());

        UpgradeTypeIdentifierHelper.saveUpgradeTypeDetails(UpgradeType.RAPID);
        assertEquals(UpgradeType.RAPID, UpgradeTypeIdentifierHelper.getUpgradeTypeDetailsFromDB().getUpgradeType());

        UpgradeTypeDetails saved = UpgradeTypeIdentifierHelper.saveUpgradeTypeDetails(UpgradeType.REGULATED);
        UpgradeTypeDetails read = UpgradeTypeIdentifierHelper.getUpgradeTypeDetailsFromDB();
        assertEquals(UpgradeType.REGULATED, read.getUpgradeType());
        // Comparing the times under the REGULATED code shows the read returns what the second save
        // wrote.
        assertEquals(saved.getUpdateTime(UpgradeType.REGULATED.getCode()), read.getUpdateTime(UpgradeType.REGULATED.getCode()));
    }
}
