/*
 * Tests the profile app configuration service against a schema applied from the home directory.
 * Setup runs once and creates a profile with one collection for a customer, plus an app group
 * whose collection carries a release label named Production and holds one app. The model helpers
 * build requests with one string key, for that profile or for another. The tests add, modify and
 * read a payload, and check that a second add for the same app group is refused. They also check
 * that a profile whose collection has status 110 gets the payload in a new recent collection, and
 * which collection a request context names.
 */
package com.me.mdm.server.profiles.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.mdm.config.ProfileHandler;
import com.me.mdm.api.error.APIHTTPException;
import com.me.mdm.server.apps.config.model.AppConfigBean;
import com.me.mdm.server.apps.config.model.AppConfigProfileResponseModel;
import com.me.mdm.server.apps.config.model.ProfileAppConfigModel;
import com.me.mdm.server.apps.config.utils.AppConfigUtil;
import com.me.mdm.server.config.MDMConfigUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The app configuration payload of a profile, added, read and modified through the profile API service. */
class AppConfigurationServiceTest {

    private static final long CUSTOMER = 8811L;

    private static long profileId;
    private static long appGroupId;
    private static long appId;

    @BeforeAll
    static void addProfileAndApp() throws Exception {
        ServerStart.applySchema(new File("home"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            profileId = addProfile(c);
            appGroupId = id(c, "INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, 'Notes', 'org.example.notes', 2) RETURNING APP_GROUP_ID", CUSTOMER);
            long labelId = id(c, "INSERT INTO AppReleaseLabel (CUSTOMER_ID, RELEASE_LABEL_DISPLAY_NAME) VALUES (?, 'Production') RETURNING RELEASE_LABEL_ID", CUSTOMER);
            long appCollectionId = id(c, "INSERT INTO Collection (COLLECTION_NAME) VALUES ('Notes') RETURNING COLLECTION_ID");
            // The app group reaches the app only through its labelled collection, via
            // AppGroupToCollection and MdAppToCollection; the assertions expect addPayload to
            // resolve the app id and the name Notes from the app group id alone.
            id(c, "INSERT INTO AppGroupToCollection (APP_GROUP_ID, COLLECTION_ID, RELEASE_LABEL_ID) VALUES (?, ?, ?) RETURNING APP_GROUP_ID", appGroupId, appCollectionId, labelId);
            appId = id(c, "INSERT INTO MdAppDetails (APP_NAME, APP_VERSION, IDENTIFIER, PLATFORM_TYPE) VALUES ('Notes', '1.0', 'org.example.notes', 2) RETURNING APP_ID");
            id(c, "INSERT INTO MdAppToCollection (APP_ID, COLLECTION_ID) VALUES (?, ?) RETURNING APP_ID", appId, appCollectionId);
        }
    }

    /** A profile of the customer with its collection; its profile id. */
    private static long addProfile(Connection c) throws Exception {
        // The link inserts end in RETURNING because id always reads a column back; the same
        // collection goes into both ProfileToCollection and RecentProfileToColln, and the tests
        // later read the recent one with getRecentProfileCollectionID.
        long profile = id(c, "INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES ('app config', 1, 2) RETURNING PROFILE_ID");
        id(c, "INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING PROFILE_ID", profile, CUSTOMER);
        long collectionId = id(c, "INSERT INTO Collection (COLLECTION_NAME) VALUES ('app config') RETURNING COLLECTION_ID");
        id(c, "INSERT INTO ProfileToCollection (PROFILE_ID, COLLECTION_ID) VALUES (?, ?) RETURNING PROFILE_ID", profile, collectionId);
        id(c, "INSERT INTO RecentProfileToColln (PROFILE_ID, COLLECTION_ID) VALUES (?, ?) RETURNING PROFILE_ID", profile, collectionId);
        return profile;
    }

    /**
     * Binds values from index 1, runs the statement as a query and returns column 1 of its first
     * row, so every statement passed here must yield a row.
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

    private static ProfileAppConfigModel model(String serverName) {
        return model(profileId, serverName);
    }

    /**
     * Builds a request for the appconfigpolicy payload of the given profile and the shared app
     * group, from user 1, with one configuration: key server, of type string, set to serverName,
     * which may be null when the request is only a read.
     */
    private static ProfileAppConfigModel model(long profile, String serverName) {
        ProfileAppConfigModel model = new ProfileAppConfigModel();
        model.setCustomerId(CUSTOMER);
        model.setUserId(1L);
        model.setProfileId(profile);
        model.setPayloadId("appconfigpolicy");
        model.setAppGroupId(appGroupId);
        AppConfigBean bean = new AppConfigBean();
        bean.setKey("server");
        bean.setType("string");
        bean.setValue(serverName);
        model.setAppConfigurations(Collections.singletonList(bean));
        return model;
    }

    @Test
    void payloadIsAddedForTheProductionAppThenModifiedAndOnlyOncePerApp() throws Exception {
        AppConfigurationService service = new AppConfigurationService();
        AppConfigProfileResponseModel added = service.addPayload(model("mail.example.org"));
        assertEquals(String.valueOf(appGroupId), added.getAppGroupId());
        assertEquals(String.valueOf(appId), added.getAppId());
        assertEquals("Notes", added.getAppName());
        assertEquals("mail.example.org", added.getAppConfigData().get(0).getValue());

        ProfileAppConfigModel modify = model("smtp.example.org");
        // The response carries the item id as a string; naming that item makes this call change it
        // instead of adding another.
        modify.setPayloadItemId(Long.valueOf(added.getPayloadItemId()));
        service.modifyPayload(modify);
        // A read request: same profile and app group, no configurations, only the item id.
        ProfileAppConfigModel get = model(null);
        get.setAppConfigurations(null);
        get.setPayloadItemId(Long.valueOf(added.getPayloadItemId()));
        AppConfigProfileResponseModel read = service.getPayloadItem(get);
        assertEquals("smtp.example.org", read.getAppConfigData().get(0).getValue());

        // A second add for the same profile and app group is refused with COM0009, even though it
        // carries a different value.
        APIHTTPException duplicate = assertThrows(APIHTTPException.class, () -> service.addPayload(model("other.example.org")));
        assertEquals("COM0009", duplicate.getErrorCode());
    }

    @Test
    void payloadOfAPublishedProfileGoesToItsNewDraftVersion() throws Exception {
        long published;
        long publishedCollection;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            published = addProfile(c);
            publishedCollection = ProfileHandler.getRecentProfileCollectionID(published);
            // The recent collection gets status 110; the add below is then expected to switch the
            // profile's recent collection to a new one and to put the item only there.
            id(c, "INSERT INTO CollectionStatus (COLLECTION_ID, PROFILE_COLLECTION_STATUS) VALUES (?, 110) RETURNING COLLECTION_ID", publishedCollection);
        }

        new AppConfigurationService().addPayload(model(published, "mail.example.org"));

        Long draft = ProfileHandler.getRecentProfileCollectionID(published);
        assertNotEquals(publishedCollection, draft);
        // The new collection holds exactly one ConfigDataItem row and the old one holds none, so
        // the item was not also written to the status-110 collection.
        assertEquals(1, MDMConfigUtil.getConfigDataItemDOByCollectionId(190, draft).size("ConfigDataItem"));
        assertFalse(MDMConfigUtil.getConfigDataItemDOByCollectionId(190, publishedCollection).containsTable("ConfigDataItem"));
    }

    @Test
    void requestContextOfAPayloadItemNamesTheProfilesCollection() throws Exception {
        ProfileAppConfigModel get = model(null);
        get.setAppConfigurations(null);
        // Item id 5 comes from no add; the test checks only that the context's collection_id is
        // the shared profile's recent collection.
        get.setPayloadItemId(5L);

        org.json.JSONObject context = AppConfigUtil.constructAppConfigRequestContext(get);

        assertEquals(ProfileHandler.getRecentProfileCollectionID(profileId), context.getJSONObject("msg_header").getJSONObject("resource_identifier").getLong("collection_id"));
    }
}
