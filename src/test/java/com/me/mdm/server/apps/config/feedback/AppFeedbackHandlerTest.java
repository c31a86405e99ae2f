/*
 * Seeds one device with three apps (Mail, Notes, Tasks), each with its own package, two feedback
 * keys per package and one feedback status per key for that device. It then asks
 * AppFeedbackHandler for the device's feedbacks with a limit of 2. The assertions check that the
 * limit counts apps rather than feedback rows: six status rows exist, yet the page should hold
 * exactly two apps, Mail then Notes, and Mail should keep both of its entries.
 */
package com.me.mdm.server.apps.config.feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A device's app feedback, listed per app and paged by app. */
class AppFeedbackHandlerTest {

    /**
     * Fixed customer id put on every seeded row, so the handler sees all of them as the same
     * customer's data.
     */
    private static final long CUSTOMER = 8813L;

    @Test
    void pageHoldsAsManyAppsAsTheLimitWhenEachAppHasSeveralFeedbackKeys() throws Exception {
        ServerStart.applySchema(new File("home"));
        long deviceId;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // This is the device the feedback is reported for, and its id is what the request's
            // resource_identifier carries.
            deviceId = TestUsers.id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('phone', 120, ?) RETURNING RESOURCE_ID", CUSTOMER);
            for (String app : new String[] {"Mail", "Notes", "Tasks"}) {
                long appGroupId = TestUsers.id(c, "INSERT INTO MdAppGroupDetails (CUSTOMER_ID, GROUP_DISPLAY_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, ?, ?, 2) RETURNING APP_GROUP_ID", CUSTOMER, app, "org.example." + app.toLowerCase());
                long packageId = TestUsers.id(c, "INSERT INTO MdPackage (CUSTOMER_ID, PLATFORM_TYPE) VALUES (?, 2) RETURNING PACKAGE_ID", CUSTOMER);
                // Links each app group to its own package, so each app reaches its feedback keys
                // through that package; the returned id is ignored here.
                TestUsers.id(c, "INSERT INTO MdPackageToAppGroup (APP_GROUP_ID, PACKAGE_ID) VALUES (?, ?) RETURNING PACKAGE_ID", appGroupId, packageId);
                // Two keys per app give the device two status rows per app, six in all. A limit
                // applied to rows instead of apps would cut the page short of two whole apps.
                for (String key : new String[] {"server", "port"}) {
                    long keyId = TestUsers.id(c, "INSERT INTO MdPackageToFeedbackKeyRel (PACKAGE_ID, FEEDBACK_KEY) VALUES (?, ?) RETURNING APPFEEDBACK_KEY_ID", packageId, key);
                    TestUsers.id(c, "INSERT INTO DeviceToAppFeedbackStatus (RESOURCE_ID, APPFEEDBACK_KEY_ID, SEVERITY, FEEDBACK_MESSAGE, UPDATED_AT) VALUES (?, ?, 1, 'ok', 1) RETURNING RESOURCE_ID", deviceId, keyId);
                }
            }
        }
        JSONObject header = new JSONObject();
        header.put("resource_identifier", new JSONObject().put("device_id", deviceId));
        // The limit goes in as a string, as a filter value. With three apps and a limit of 2, the
        // page should stop after Notes.
        header.put("filters", new JSONObject().put("limit", "2"));
        header.put("request_url", "/api/v1/mdm/devices/" + deviceId + "/feedbacks");

        // The handler is given the header wrapped under msg_header.
        JSONObject feedbacks = new AppFeedbackHandler().getAppFeedbacksForDevice(new JSONObject().put("msg_header", header));

        JSONArray apps = feedbacks.getJSONArray("config_feedbacks");
        // Passing the whole response as the message prints it when the count is wrong.
        assertEquals(2, apps.length(), feedbacks.toString());
        assertEquals("Mail", apps.getJSONObject(0).getString("app_name"));
        // Mail keeps both keys (server and port), so one app's feedback must not be split by the
        // page limit.
        assertEquals(2, apps.getJSONObject(0).getJSONArray("feedback").length(), feedbacks.toString());
        assertEquals("Notes", apps.getJSONObject(1).getString("app_name"));
    }
}
