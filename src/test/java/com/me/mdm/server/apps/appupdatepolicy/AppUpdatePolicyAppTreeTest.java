/*
 * Checks that the app update policy app tree pages by whole apps, each with its releases under
 * every label. For a new customer it seeds two labels and two enterprise Android apps: one
 * released in both labels, one only in Production. Asking for a page of one, the total must count
 * two apps rather than three releases, and the one app on the page must carry both of its
 * releases. addApp builds each app's rows, with one collection and one app version per label.
 */
package com.me.mdm.server.apps.appupdatepolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.server.device.api.model.AppDetailsListModel;
import com.me.mdm.server.device.api.model.AppDetailsModel;
import com.me.mdm.server.device.api.model.apps.AppModel;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** The apps an app update policy can take: a page holds whole apps, each with the releases of its labels. */
class AppUpdatePolicyAppTreeTest {

    /**
     * Taken from the clock at class load, so each run uses a customer with no earlier rows.
     */
    private static final long CUSTOMER = System.currentTimeMillis();

    /**
     * Binds the values in order and returns the first column of the first row, the id an INSERT
     * ... RETURNING gives back.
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

    /** An enterprise Android app of the customer released in the labels; its package id. */
    private static long addApp(Connection c, String name, long... labelIds) throws Exception {
        long packageId = id(c, "INSERT INTO MdPackage (CUSTOMER_ID, PLATFORM_TYPE) VALUES (?, 2) RETURNING PACKAGE_ID", CUSTOMER);
        long groupId = id(c, "INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, ?, ?, 2) RETURNING APP_GROUP_ID", CUSTOMER, name, "org.example." + name);
        id(c, "INSERT INTO MdPackageToAppGroup (PACKAGE_ID, APP_GROUP_ID, PACKAGE_TYPE, IS_PURCHASED_FROM_PORTAL) VALUES (?, ?, 2, FALSE) RETURNING PACKAGE_ID", packageId, groupId);
        // Versions count up per app in label order, so labels (production, beta) get "1.0" and
        // "2.0".
        int version = 1;
        for (long labelId : labelIds) {
            // Each label gets its own collection, named after the app.
            long collectionId = id(c, "INSERT INTO Collection (COLLECTION_NAME) VALUES (?) RETURNING COLLECTION_ID", name);
            id(c, "INSERT INTO AppGroupToCollection (APP_GROUP_ID, COLLECTION_ID, RELEASE_LABEL_ID) VALUES (?, ?, ?) RETURNING APP_GROUP_ID", groupId, collectionId, labelId);
            long appId = id(c, "INSERT INTO MdAppDetails (APP_NAME, APP_VERSION, IDENTIFIER, PLATFORM_TYPE) VALUES (?, ?, ?, 2) RETURNING APP_ID", name, version++ + ".0", "org.example." + name);
            id(c, "INSERT INTO MdAppToCollection (APP_ID, COLLECTION_ID) VALUES (?, ?) RETURNING APP_ID", appId, collectionId);
            // Ties the package, group and this version together, with an apk file named after the
            // app.
            id(c, "INSERT INTO MdPackageToAppData (PACKAGE_ID, APP_GROUP_ID, APP_ID, APP_FILE_LOC) VALUES (?, ?, ?, ?) RETURNING PACKAGE_ID", packageId, groupId, appId, name + ".apk");
        }
        return packageId;
    }

    @Test
    void pageHoldsWholeAppsWithTheirReleases() throws Exception {
        ServerStart.applySchema(new File("home"));
        long firstApp;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long production = id(c, "INSERT INTO AppReleaseLabel (CUSTOMER_ID, RELEASE_LABEL_DISPLAY_NAME) VALUES (?, 'Production') RETURNING RELEASE_LABEL_ID", CUSTOMER);
            long beta = id(c, "INSERT INTO AppReleaseLabel (CUSTOMER_ID, RELEASE_LABEL_DISPLAY_NAME) VALUES (?, 'Beta') RETURNING RELEASE_LABEL_ID", CUSTOMER);
            // The nanoTime suffix keeps identifiers new across runs; this app is added first and
            // holds releases in both labels.
            firstApp = addApp(c, "notes" + System.nanoTime(), production, beta);
            addApp(c, "mail" + System.nanoTime(), production);
        }
        AppModel appModel = new AppModel();
        appModel.setCustomerId(CUSTOMER);
        // A limit of 1 means the page fits one app, so the two-release app must come whole rather
        // than split across pages.
        appModel.setLimit(1);

        AppDetailsListModel page = new AppUpdatePolicyAppTree().getApps(appModel, false);

        // Two apps in total, though three releases exist.
        assertEquals(2, page.getMetadata().getTotalCount());
        assertEquals(1, page.getApps().size());
        AppDetailsModel app = page.getApps().get(0);
        // The test expects the app added first to lead the page.
        assertEquals(firstApp, app.getAppId());
        assertEquals(2, app.getReleaseLabels().size());
        assertEquals("Production", app.getReleaseLabels().get(0).getReleaseLabelName());
        // The second release is Beta's, which got version 2.0 in addApp.
        assertEquals("2.0", app.getReleaseLabels().get(1).getAppVersion());
    }
}
