/*
 * Checks that adding an agent package to the app repository and then adding it again as an update
 * leaves one version row, carrying the new version and the customer's release label. The request
 * helper builds the JSON message the auto deployment handler takes: a header with the customer
 * filters and, for an update, the package id, plus a body describing the app. The test creates a
 * label for a new customer, adds version 1.0, looks the package up, and feeds its id to the 2.0
 * update. The order is required because the update request needs the id that only exists after the
 * first add.
 */
package com.me.mdm.server.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.me.mdm.apps.handler.AppAutoDeploymentHandler;
import com.me.mdm.server.apps.multiversion.AppVersionDBUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** An agent package added to the app repository and then updated to a new version through the auto deployment handler. */
class AppRepositoryAddTest {

    /**
     * A null packageId leaves out resource_identifier, which together with the isUpdate flag
     * separates the first add from an update.
     */
    private static JSONObject request(long customerId, String version, boolean isUpdate, Long packageId) {
        JSONObject filters = new JSONObject().put("customer_id", customerId).put("user_id", 1L);
        JSONObject header = new JSONObject().put("filters", filters);
        if (packageId != null) {
            header.put("resource_identifier", new JSONObject().put("app_id", packageId));
        }
        // The file location follows the version, so "2.0" gives "agent-2.0.pkg" and each version
        // names its own file.
        JSONObject body = new JSONObject().put("app_name", "Agent").put("bundle_identifier", "org.example.agent")
                .put("platform_type", 1).put("app_version", version).put("app_type", 2).put("app_file_loc", "agent-" + version + ".pkg");
        return new JSONObject().put("msg_header", header).put("msg_body", body).put(AppAutoDeploymentHandler.IS_UPDATE, isUpdate);
    }

    @Test
    void newVersionTakesThePlaceOfTheOldOneInTheApprovedLabel() throws Exception {
        ServerStart.applySchema(new File("home"));
        // The current time serves as the customer id, so each run most likely gets a customer with
        // no rows from earlier runs.
        long customerId = System.currentTimeMillis();
        long labelId;
        // RETURNING hands back the generated label id as a result row, which is why the insert
        // runs through executeQuery.
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO AppReleaseLabel (CUSTOMER_ID, RELEASE_LABEL_DISPLAY_NAME) VALUES (?, 'Production') RETURNING RELEASE_LABEL_ID")) {
            ps.setLong(1, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                labelId = rs.getLong(1);
            }
        }
        AppAutoDeploymentHandler handler = new AppAutoDeploymentHandler();
        handler.addPackageInRepository(request(customerId, "1.0", false, null));
        // Looked up by the same bundle identifier and platform type 1 that request puts in the
        // body, under the test's customer.
        long packageId = AppsUtil.getInstance().getPackageId("org.example.agent", 1, customerId);

        handler.addPackageInRepository(request(customerId, "2.0", true, packageId));

        List<JSONObject> versions = AppVersionDBUtil.getAppVersions(packageId);
        // One row after the update means 2.0 replaced 1.0 instead of being stored beside it; the
        // list's text is the failure message.
        assertEquals(1, versions.size(), versions.toString());
        assertEquals("2.0", versions.get(0).getString("app_version"));
        // The new version must keep the label created above.
        assertEquals(labelId, versions.get(0).getLong("release_label_id"));
    }
}
