/*
 * Builds, in one test, a profile with one collection that holds a configuration data entry and a
 * single item. A kiosk app group and a screen layout row are linked to that item. It then calls
 * ProfileConfigHandler.cloneConfigurationsOnModification with a JSON object naming the collection
 * and item, and checks that both a new collection and a new item came back. The app group link and
 * the layout row must exist under the new item id.
 */
package com.adventnet.sym.webclient.mdm.config.formbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.webclient.mdm.config.ProfileConfigHandler;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A kiosk payload's new version keeps its kiosk apps and home screen layout, under the copied item. */
class KioskAPIPolicyFormBeanExtnTest {

    /**
     * Binds the values to placeholders 1..n in order and returns the first column of the first row
     * as a long; insert statements therefore carry RETURNING.
     */
    private static long id(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void kioskAppsAndLayoutFollowTheCopiedItem() throws Exception {
        // The schema is applied before the first connection so the tables below exist.
        ServerStart.applySchema(new File("home"));
        long collectionId;
        long itemId;
        long groupId;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long profileId = id(c, "INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES ('kiosk', 1, 2) RETURNING PROFILE_ID");
            id(c, "INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, 6621) RETURNING PROFILE_ID", profileId);
            collectionId = id(c, "INSERT INTO Collection (COLLECTION_NAME) VALUES ('kiosk') RETURNING COLLECTION_ID");
            id(c, "INSERT INTO ProfileToCollection (PROFILE_ID, COLLECTION_ID) VALUES (?, ?) RETURNING COLLECTION_ID", profileId, collectionId);
            long configDataId = id(c, "INSERT INTO ConfigData (CONFIG_ID, LABEL) VALUES (557, 'kiosk') RETURNING CONFIG_DATA_ID");
            id(c, "INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?) RETURNING COLLECTION_ID", configDataId, collectionId);
            itemId = id(c, "INSERT INTO ConfigDataItem (CONFIG_DATA_ID, EXECUTION_ORDER) VALUES (?, 0) RETURNING CONFIG_DATA_ITEM_ID", configDataId);
            // The nanoTime suffix gives each run a distinct app group IDENTIFIER.
            groupId = id(c, "INSERT INTO MdAppGroupDetails (CUSTOMER_ID, IDENTIFIER, PLATFORM_TYPE) VALUES (6621, ?, 2) RETURNING APP_GROUP_ID", "kiosk.app." + System.nanoTime());
            id(c, "INSERT INTO AndroidKioskPolicyApps (CONFIG_DATA_ITEM_ID, APP_GROUP_ID) VALUES (?, ?) RETURNING APP_GROUP_ID", itemId, groupId);
            id(c, "INSERT INTO ScreenLayoutSettings (CONFIG_DATA_ITEM_ID, SCREEN_LAYOUT) VALUES (?, '{}') RETURNING CONFIG_DATA_ITEM_ID", itemId);
        }

        JSONObject details = new JSONObject();
        details.put("COLLECTION_ID", collectionId);
        details.put("CONFIG_DATA_ITEM_ID", itemId);
        // The returned value is the new collection id. The test then reads CONFIG_DATA_ITEM_ID
        // back from the same object, so the call is expected to replace that key with the copied
        // item's id.
        long newCollectionId = ProfileConfigHandler.cloneConfigurationsOnModification(details);
        long newItemId = details.getLong("CONFIG_DATA_ITEM_ID");

        assertNotEquals(collectionId, newCollectionId);
        // Both ids must differ, which shows the item was copied rather than reused.
        assertNotEquals(itemId, newItemId);
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The kiosk app link must sit on the new item with the same app group as the original.
            assertEquals(groupId, id(c, "SELECT APP_GROUP_ID FROM AndroidKioskPolicyApps WHERE CONFIG_DATA_ITEM_ID = ?", newItemId));
            // COUNT comes back as a long through id(); the int 1 widens, so this compares two
            // longs.
            assertEquals(1, id(c, "SELECT COUNT(*) FROM ScreenLayoutSettings WHERE CONFIG_DATA_ITEM_ID = ?", newItemId));
        }
    }
}
