/*
 * Builds, before each test, a profile whose single collection is both its published and its recent
 * collection, plus an app group with a release label, an app collection and an app. The test adds
 * an app configuration payload through AppConfigurationService, gives the original collection a
 * status row, and deletes the added item. It then checks by direct SQL that the profile's recent
 * collection is a new one with status 1 and no items, while the original still holds the item.
 * Teardown removes every row tied to either collection, then the profile and app rows, deleting
 * children first. The ids set in setup are kept in fields that model(), the test and teardown all
 * read.
 */
package com.adventnet.sym.webclient.mdm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.server.apps.config.model.AppConfigBean;
import com.me.mdm.server.apps.config.model.AppConfigProfileResponseModel;
import com.me.mdm.server.apps.config.model.ProfileAppConfigModel;
import com.me.mdm.server.profiles.api.service.AppConfigurationService;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Deleting a payload item of a published profile makes a new version of the profile: the profile's
 * recent collection becomes a draft copy without the item, and the published collection keeps it.
 */
class ProfileConfigHandlerTest {

    /**
     * Used as the customer of the profile, its collection, the app group and the release label;
     * teardown deletes every AppReleaseLabel row of this customer, not only the one added here.
     */
    private static final long CUSTOMER = 8821L;

    /**
     * The ids below are filled by setup and read by the test and teardown; JUnit Jupiter makes a
     * fresh instance per test method by default, so they do not carry over between tests.
     */
    private long profileId;
    private long collectionId;
    private long appGroupId;
    private long appCollectionId;

    @BeforeEach
    void addPublishedProfileWithAppConfiguration() throws Exception {
        // The schema has to be applied before any connection is opened, or the inserts below have
        // no tables to write to.
        ServerStart.applySchema(new File("home"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Every insert goes through id(), which runs a query, so each one needs RETURNING; for
            // link rows the returned key is ignored.
            profileId = id(c, "INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES ('published app config', 1, 2) RETURNING PROFILE_ID");
            id(c, "INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING PROFILE_ID", profileId, CUSTOMER);
            collectionId = id(c, "INSERT INTO Collection (COLLECTION_NAME) VALUES ('published app config') RETURNING COLLECTION_ID");
            id(c, "INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING COLLECTION_ID", collectionId, profileId);
            id(c, "INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING COLLECTION_ID", collectionId, CUSTOMER);
            // The recent link points at the same collection as the published link, so after the
            // delete the test can tell a new version apart by a changed COLLECTION_ID.
            id(c, "INSERT INTO RecentProfileToColln (PROFILE_ID, COLLECTION_ID) VALUES (?, ?) RETURNING PROFILE_ID", profileId, collectionId);
            // The app group's IDENTIFIER and PLATFORM_TYPE match the MdAppDetails row inserted
            // further down.
            appGroupId = id(c, "INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Mail', 'org.example.mail', 2) RETURNING APP_GROUP_ID", CUSTOMER);
            long labelId = id(c, "INSERT INTO AppReleaseLabel (CUSTOMER_ID, RELEASE_LABEL_DISPLAY_NAME) VALUES (?, 'Production') RETURNING RELEASE_LABEL_ID", CUSTOMER);
            // The app has its own collection, separate from the profile's, linked to the app group
            // under the release label.
            appCollectionId = id(c, "INSERT INTO Collection (COLLECTION_NAME) VALUES ('Mail') RETURNING COLLECTION_ID");
            id(c, "INSERT INTO AppGroupToCollection (APP_GROUP_ID, COLLECTION_ID, RELEASE_LABEL_ID) VALUES (?, ?, ?) RETURNING APP_GROUP_ID", appGroupId, appCollectionId, labelId);
            long appId = id(c, "INSERT INTO MdAppDetails (APP_NAME, APP_VERSION, IDENTIFIER, PLATFORM_TYPE) VALUES ('Mail', '1.0', 'org.example.mail', 2) RETURNING APP_ID");
            id(c, "INSERT INTO MdAppToCollection (APP_ID, COLLECTION_ID) VALUES (?, ?) RETURNING APP_ID", appId, appCollectionId);
        }
    }

    @AfterEach
    void removeProfileAndApp() throws Exception {
        // This subquery has two placeholders, both bound to the profile id. Taking the union of
        // published and recent links catches the original collection and any new version that
        // deletePayload created.
        String collections = "SELECT COLLECTION_ID FROM ProfileToCollection WHERE PROFILE_ID = ? UNION SELECT COLLECTION_ID FROM RecentProfileToColln WHERE PROFILE_ID = ?";
        // Every statement in the array embeds this subquery chain exactly once, so each has
        // exactly two placeholders, matching the two setLong calls in the loop.
        String configData = "SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID IN (" + collections + ")";
        // The order matters. The configuration data rows are found through CfgDataToCollection, so
        // that link table is deleted only after ManagedAppConfigurationData, ConfigDataItem and
        // ConfigData. Deleting it earlier would make those subqueries match nothing.
        String[] statements = {
            "DELETE FROM ManagedAppConfigurationData WHERE CONFIG_DATA_ITEM_ID IN (SELECT CONFIG_DATA_ITEM_ID FROM ConfigDataItem WHERE CONFIG_DATA_ID IN (" + configData + "))",
            "DELETE FROM ConfigDataItem WHERE CONFIG_DATA_ID IN (" + configData + ")",
            "DELETE FROM ConfigData WHERE CONFIG_DATA_ID IN (" + configData + ")",
            "DELETE FROM CfgDataToCollection WHERE COLLECTION_ID IN (" + collections + ")",
            "DELETE FROM CollectionStatus WHERE COLLECTION_ID IN (" + collections + ")",
            "DELETE FROM CollnToCustomerRel WHERE COLLECTION_ID IN (" + collections + ")",
            "DELETE FROM Collection WHERE COLLECTION_ID IN (" + collections + ")"};
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            for (String statement : statements) {
                try (PreparedStatement ps = c.prepareStatement(statement)) {
                    ps.setLong(1, profileId);
                    ps.setLong(2, profileId);
                    ps.executeUpdate();
                }
            }
            // The profile's link rows go only after the collection deletes above, because every
            // collection subquery reads ProfileToCollection and RecentProfileToColln.
            for (String statement : new String[]{"DELETE FROM RecentProfileToColln WHERE PROFILE_ID = ?", "DELETE FROM ProfileToCollection WHERE PROFILE_ID = ?",
                    "DELETE FROM ProfileToCustomerRel WHERE PROFILE_ID = ?", "DELETE FROM Profile WHERE PROFILE_ID = ?"}) {
                update(c, statement, profileId);
            }
            // MdAppDetails goes before MdAppToCollection, since its subquery finds the app through
            // that link.
            update(c, "DELETE FROM MdAppDetails WHERE APP_ID IN (SELECT APP_ID FROM MdAppToCollection WHERE COLLECTION_ID = ?)", appCollectionId);
            update(c, "DELETE FROM MdAppToCollection WHERE COLLECTION_ID = ?", appCollectionId);
            update(c, "DELETE FROM AppGroupToCollection WHERE COLLECTION_ID = ?", appCollectionId);
            update(c, "DELETE FROM Collection WHERE COLLECTION_ID = ?", appCollectionId);
            update(c, "DELETE FROM AppReleaseLabel WHERE CUSTOMER_ID = ?", CUSTOMER);
            update(c, "DELETE FROM MdAppGroupDetails WHERE APP_GROUP_ID = ?", appGroupId);
        }
    }

    /**
     * Runs a statement with exactly one long parameter and discards the update count.
     */
    private static void update(Connection c, String sql, long value) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, value);
            ps.executeUpdate();
        }
    }

    @Test
    void deletingFromAPublishedProfileMakesADraftVersionWithoutTheItem() throws Exception {
        AppConfigurationService service = new AppConfigurationService();
        // The returned model carries the new payload item id as a string, which is parsed to
        // compare it with CONFIG_DATA_ITEM_ID below.
        AppConfigProfileResponseModel added = service.addPayload(model());
        long itemId = Long.parseLong(added.getPayloadItemId());
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // This is an upsert, so it works whether or not addPayload already left a status row
            // for the collection. It needs RETURNING only because id() runs a query.
            id(c, "INSERT INTO CollectionStatus (COLLECTION_ID, PROFILE_COLLECTION_STATUS) VALUES (?, 110) ON CONFLICT (COLLECTION_ID) DO UPDATE SET PROFILE_COLLECTION_STATUS = 110 RETURNING COLLECTION_ID", collectionId);
        }

        // The delete request is built from the same base as the add, with the configurations set
        // to null and the item named by its id.
        ProfileAppConfigModel delete = model();
        delete.setAppConfigurations(null);
        delete.setPayloadItemId(itemId);
        service.deletePayload(delete);

        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // id() reads only the first row; with a single recent link per profile, that row is
            // the current version.
            long recent = id(c, "SELECT COLLECTION_ID FROM RecentProfileToColln WHERE PROFILE_ID = ?", profileId);
            assertNotEquals(collectionId, recent, "the profile's recent collection is the new version");
            assertEquals(1L, id(c, "SELECT PROFILE_COLLECTION_STATUS FROM CollectionStatus WHERE COLLECTION_ID = ?", recent));
            // The new version must hold no items at all, so the deleted item was not copied over.
            assertEquals(0L, id(c, "SELECT COUNT(*) FROM ConfigDataItem i JOIN CfgDataToCollection c ON c.CONFIG_DATA_ID = i.CONFIG_DATA_ID WHERE c.COLLECTION_ID = ?", recent));
            // The original collection must still hold exactly the item that was added.
            assertEquals(1L, id(c, "SELECT COUNT(*) FROM ConfigDataItem i JOIN CfgDataToCollection c ON c.CONFIG_DATA_ID = i.CONFIG_DATA_ID WHERE c.COLLECTION_ID = ? AND i.CONFIG_DATA_ITEM_ID = ?", collectionId, itemId));
        }
    }

    /**
     * Builds a request for the profile and app group with one string key/value configuration; each
     * call returns a new model, so the add and delete requests share no objects.
     */
    private ProfileAppConfigModel model() {
        ProfileAppConfigModel model = new ProfileAppConfigModel();
        model.setCustomerId(CUSTOMER);
        model.setUserId(1L);
        model.setProfileId(profileId);
        model.setPayloadId("appconfigpolicy");
        model.setAppGroupId(appGroupId);
        AppConfigBean bean = new AppConfigBean();
        bean.setKey("server");
        bean.setType("string");
        bean.setValue("mail.example.org");
        model.setAppConfigurations(Collections.singletonList(bean));
        return model;
    }

    /**
     * Binds the values in order to placeholders 1..n with setObject and returns the first column
     * of the first row as a long. The result of rs.next() is not checked, so a query that returns
     * no row fails on getLong instead of yielding a value.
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
}
