/*
 * Builds a per-app VPN collection whose config item names an app group, and two device resources
 * of which only one has an app with the group's identifier installed.
 * IOSPerAppVPNAppNotInstalledHandler is given the collection and both resources, and it must
 * return only the device lacking the app. setNotApplicableStatus must then write that device's
 * CollnToResources row with status 16 and with remarks naming the app.
 */
package com.me.mdm.server.profiles.ios.configNotApplicableHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.server.profiles.MDMConfigNotApplicable;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A device that lacks an app of the collection's per-app VPN is marked not applicable, naming the app. */
class IOSPerAppVPNAppNotInstalledHandlerTest {

    /**
     * Binds the values to the ? markers in order and returns column 1 of the first row, here the
     * id that an INSERT ... RETURNING produced.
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
    void deviceWithoutTheVpnAppIsNotApplicable() throws Exception {
        ServerStart.applySchema(new File("home"));
        // The app group and the installed app are tied to each other only by sharing this string;
        // the nanoTime suffix keeps rows of other runs from matching it.
        String identifier = "com.example.vpnmail." + System.nanoTime();
        long collectionId;
        long withApp;
        long withoutApp;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            collectionId = id(c, "INSERT INTO Collection (COLLECTION_NAME) VALUES ('per-app vpn') RETURNING COLLECTION_ID");
            // The collection leads through CfgDataToCollection to this config data, then to its
            // item, then through PerAppVPNPolicyApps to the app group; the handler is given only
            // the collection id to start from.
            long configDataId = id(c, "INSERT INTO ConfigData (CONFIG_ID, LABEL) VALUES (0, 'perappvpn') RETURNING CONFIG_DATA_ID");
            id(c, "INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?) RETURNING COLLECTION_ID", configDataId, collectionId);
            long itemId = id(c, "INSERT INTO ConfigDataItem (CONFIG_DATA_ID, EXECUTION_ORDER) VALUES (?, 0) RETURNING CONFIG_DATA_ITEM_ID", configDataId);
            long groupId = id(c, "INSERT INTO MdAppGroupDetails (GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES ('VPN Mail', ?, 1) RETURNING APP_GROUP_ID", identifier);
            id(c, "INSERT INTO PerAppVPNPolicyApps (CONFIG_DATA_ITEM_ID, APP_GROUP_ID) VALUES (?, ?) RETURNING APP_GROUP_ID", itemId, groupId);
            // Both resources have the same name and type; they differ only in the
            // MdInstalledAppResourceRel row added below for withApp.
            withApp = id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE) VALUES ('ipad', 120) RETURNING RESOURCE_ID");
            withoutApp = id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE) VALUES ('ipad', 120) RETURNING RESOURCE_ID");
            long appId = id(c, "INSERT INTO MdAppDetails (APP_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES ('VPN Mail', ?, 1) RETURNING APP_ID", identifier);
            id(c, "INSERT INTO MdInstalledAppResourceRel (APP_ID, RESOURCE_ID) VALUES (?, ?) RETURNING RESOURCE_ID", appId, withApp);
        }

        MDMConfigNotApplicable configNotApplicable = new MDMConfigNotApplicable();
        configNotApplicable.collectionId = collectionId;
        // Both devices are passed, and the expected list holds withoutApp alone.
        configNotApplicable.resourceList = Arrays.asList(withApp, withoutApp);
        IOSPerAppVPNAppNotInstalledHandler handler = new IOSPerAppVPNAppNotInstalledHandler();
        List<Long> notApplicable = handler.getNotApplicableDeviceList(configNotApplicable);
        assertEquals(Arrays.asList(withoutApp), notApplicable);

        // The status write takes the list the handler returned, so it covers only withoutApp.
        handler.setNotApplicableStatus(notApplicable, collectionId);
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT STATUS, REMARKS FROM CollnToResources WHERE COLLECTION_ID = ? AND RESOURCE_ID = ?")) {
            ps.setLong(1, collectionId);
            ps.setLong(2, withoutApp);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals(16, rs.getInt(1));
                // The remarks string is passed as the failure message, so a mismatch shows the
                // actual text.
                assertTrue(rs.getString(2).contains("VPN Mail"), rs.getString(2));
            }
        }
    }
}
