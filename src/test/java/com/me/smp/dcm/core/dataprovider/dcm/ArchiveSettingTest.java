/*
 * Saves archive settings twice for a per-run customer and module 1, reads them back by customer
 * and by module, and deletes the customer's rows in a finally block.
 */
package com.me.smp.dcm.core.dataprovider.dcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.dlp.DLPMetaDataApiImpl;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The archive settings the data loss prevention module keeps through DLPMetaDataApiImpl: a first
 * save adds the customer's row, a later save changes only the values it holds, and a customer
 * without a row has no archive enabled.
 */
class ArchiveSettingTest {

    /**
     * Same scheme as the other tests, with 8.2 trillion as base; the value is used without
     * offsets.
     */
    private static final long CUSTOMER = System.nanoTime() % 1_000_000_000L * 100 + 8_200_000_000_000L;

    @Test
    void settingsAreAddedUpdatedAndRead() throws Exception {
        ServerStart.applySchema(new File("home"));
        DLPMetaDataApiImpl api = new DLPMetaDataApiImpl();
        try {
            HashMap<String, Object> settings = new HashMap<>();
            settings.put("customerId", CUSTOMER);
            settings.put("moduleId", 1);
            settings.put("isEnabled", true);
            settings.put("daysToRetain", 90);
            // The first save holds isEnabled true and 90 days; the second holds only 120 days.
            api.addupdateArchiveSetting(settings);
            HashMap<String, Object> change = new HashMap<>();
            change.put("customerId", CUSTOMER);
            change.put("moduleId", 1);
            change.put("daysToRetain", 120);
            api.addupdateArchiveSetting(change);

            // Expected: isEnabled still true from the first save, and 120 days from the second.
            HashMap<String, Object> saved = api.getArchiveSettings(CUSTOMER, 1);
            assertEquals(Boolean.TRUE, saved.get("isEnabled"));
            assertEquals(120, saved.get("daysToRetain"));
            // Keyed by customer id for module 1; isArchiveEnabled looks the customer up in this
            // map.
            HashMap<Long, HashMap<String, Object>> all = api.getArchiveSettings(1);
            assertTrue(api.isArchiveEnabled(all, CUSTOMER));
            assertFalse(api.isArchiveEnabled(all, CUSTOMER + 1));
            // Module 2 was never saved for this customer, so the result is an empty map, not null.
            assertTrue(api.getArchiveSettings(CUSTOMER, 2).isEmpty());
        } finally {
            // Deletes the customer's rows for every module.
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement ps = connection.prepareStatement("DELETE FROM ArchiveSetting WHERE CUSTOMER_ID = ?")) {
                ps.setLong(1, CUSTOMER);
                ps.execute();
            }
        }
    }
}
