/*
 * Tests a profile facade against a schema applied from the home directory. A profile linked to one
 * customer and to one collection, as both its collection and its recent collection, is set up once
 * for the class. The tests validate a payload for change, then add and modify config data items
 * through the facade. They check the results in two ways: from the returned maps, whose
 * CONFIG_DATA_ITEM_ID entry is a list of item ids, and from the TEMPLATE_ID read back from
 * ChromeConfigurationPolicy.
 */
package com.me.mdm.server.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.api.error.APIHTTPException;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A payload item of a profile validated, added and changed in place, as the web content filter import saves one. */
class ProfileFacadeTest {

    /**
     * Owner of the profiles through ProfileToCustomerRel; CUSTOMER + 1 serves as a customer the
     * shared profile is not linked to.
     */
    private static final long CUSTOMER = 8813L;

    private static long profileId;
    private static long collectionId;

    @BeforeAll
    static void addProfile() throws Exception {
        ServerStart.applySchema(new File("home"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The link inserts end in RETURNING only because id always runs its statement as a
            // query and reads one column back; the nanoTime suffix keeps this profile's name apart
            // from rows left by earlier runs.
            profileId = id(c, "INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES ('chrome " + System.nanoTime() + "', 1, 4) RETURNING PROFILE_ID");
            id(c, "INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING PROFILE_ID", profileId, CUSTOMER);
            collectionId = id(c, "INSERT INTO Collection (COLLECTION_NAME) VALUES ('chrome') RETURNING COLLECTION_ID");
            id(c, "INSERT INTO ProfileToCollection (PROFILE_ID, COLLECTION_ID) VALUES (?, ?) RETURNING PROFILE_ID", profileId, collectionId);
            id(c, "INSERT INTO RecentProfileToColln (PROFILE_ID, COLLECTION_ID) VALUES (?, ?) RETURNING PROFILE_ID", profileId, collectionId);
        }
    }

    /**
     * Binds values to the placeholders in order, from index 1 as JDBC counts, then runs the
     * statement as a query and returns column 1 of the first row, so every statement passed here
     * must yield a row.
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

    /**
     * With configDataItemId -1 the facade adds a new item, and with an existing id it changes that
     * item; templateId becomes the item's TEMPLATE_ID.
     */
    private static JSONObject item(long configDataItemId, long templateId) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("profile_id", profileId);
        dataObj.put("payload_name", "chromeconfigpolicy");
        dataObj.put("CONFIG_DATA_ITEM_ID", configDataItemId);
        dataObj.put("template_id", templateId);
        return dataObj;
    }

    @Test
    void itemIsAddedThenChangedInPlaceWithItsValues() throws Exception {
        ProfileFacade facade = new ProfileFacade();
        Long collection = facade.validateProfilePayloadForModification(profileId, -1L, CUSTOMER, "chromeconfigpolicy");
        assertEquals(collectionId, collection);

        HashMap<String, Object> added = facade.addOrModifyConfigDataItem(item(-1L, 7L), collection, CUSTOMER, 1L);
        long itemId = ((List<Long>) added.get("CONFIG_DATA_ITEM_ID")).get(0);
        assertEquals(7L, templateOf(itemId));

        assertEquals(collectionId, facade.validateProfilePayloadForModification(profileId, itemId, CUSTOMER, "chromeconfigpolicy"));
        // Reusing itemId with template 9 returns the same id and turns the stored template from 7
        // to 9, so the row was updated in place rather than copied.
        HashMap<String, Object> changed = facade.addOrModifyConfigDataItem(item(itemId, 9L), collection, CUSTOMER, 1L);
        assertEquals(itemId, ((List<Long>) changed.get("CONFIG_DATA_ITEM_ID")).get(0));
        assertEquals(9L, templateOf(itemId));
    }

    @Test
    void itemsOfAPublishedCollectionAreChangedInItsDraftCopy() throws Exception {
        // A profile of its own, so the status set on its collection below leaves the profile the
        // other tests share untouched.
        long profile;
        long collection;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            profile = id(c, "INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES ('chrome " + System.nanoTime() + "', 1, 4) RETURNING PROFILE_ID");
            id(c, "INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING PROFILE_ID", profile, CUSTOMER);
            collection = id(c, "INSERT INTO Collection (COLLECTION_NAME) VALUES ('chrome') RETURNING COLLECTION_ID");
            id(c, "INSERT INTO ProfileToCollection (PROFILE_ID, COLLECTION_ID) VALUES (?, ?) RETURNING PROFILE_ID", profile, collection);
            id(c, "INSERT INTO RecentProfileToColln (PROFILE_ID, COLLECTION_ID) VALUES (?, ?) RETURNING PROFILE_ID", profile, collection);
        }
        ProfileFacade facade = new ProfileFacade();
        List<Long> items = (List<Long>) facade.addPayloadItems(profile, collection, CUSTOMER, 1L, "chromeconfigpolicy",
                new JSONArray().put(new JSONObject()).put(new JSONObject()), true).get("CONFIG_DATA_ITEM_ID");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // This update must match a row, since id reads the returned column; the test inserts
            // no CollectionStatus row itself, so it relies on addPayloadItems having created one.
            // With status 110 set, the modify below is expected to work on another collection.
            id(c, "UPDATE CollectionStatus SET PROFILE_COLLECTION_STATUS = 110 WHERE COLLECTION_ID = ? RETURNING COLLECTION_ID", collection);
        }

        HashMap<String, Object> changed = facade.modifyPayloadItems(profile, collection, CUSTOMER, 1L, "chromeconfigpolicy",
                new JSONArray().put(new JSONObject().put("CONFIG_DATA_ITEM_ID", items.get(0))).put(new JSONObject().put("CONFIG_DATA_ITEM_ID", items.get(1))), true);
        List<Long> copies = (List<Long>) changed.get("CONFIG_DATA_ITEM_ID");
        // A new collection and two new item ids, none equal to the originals, which shows the
        // items were copied rather than changed in place.
        assertNotEquals(collection, changed.get("COLLECTION_ID"));
        assertEquals(2, copies.size());
        assertFalse(copies.contains(items.get(0)) || copies.contains(items.get(1)));
    }

    @Test
    void unknownPayloadForeignItemAndForeignCustomerAreRefused() {
        ProfileFacade facade = new ProfileFacade();
        // Each call departs from a valid one in a single argument, and each is refused with
        // COM0008: an unknown payload name, an item id no row is expected to have, and a customer
        // the profile is not linked to.
        assertEquals("COM0008", assertThrows(APIHTTPException.class,
                () -> facade.validateProfilePayloadForModification(profileId, -1L, CUSTOMER, "nosuchpayload")).getErrorCode());
        assertEquals("COM0008", assertThrows(APIHTTPException.class,
                () -> facade.validateProfilePayloadForModification(profileId, Long.MAX_VALUE, CUSTOMER, "chromeconfigpolicy")).getErrorCode());
        assertEquals("COM0008", assertThrows(APIHTTPException.class,
                () -> facade.validateProfilePayloadForModification(profileId, -1L, CUSTOMER + 1, "chromeconfigpolicy")).getErrorCode());
    }

    private static long templateOf(long itemId) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return id(c, "SELECT TEMPLATE_ID FROM ChromeConfigurationPolicy WHERE CONFIG_DATA_ITEM_ID = ?", itemId);
        }
    }
}
