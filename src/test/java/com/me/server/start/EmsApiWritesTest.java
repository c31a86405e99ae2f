/*
 * Drives a started server over HTTP as one administrator, checking that writes to the /emsapi and
 * /dcapi settings, alerts and personalization endpoints, and to the key-authenticated help desk
 * servlets, are stored and read back. One server started in start() and one user made there are
 * shared by every test. call, read and expect send requests with that user's Basic credentials,
 * and withKey sends only an API key. id and execute go straight to the database to seed rows and
 * to check what a request stored. Many tests first snapshot what they touch (a GET answer, table
 * rows or files under home/conf) and put it back in a finally block, so later tests see the server
 * as before.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

/** Writes of the /emsapi controllers the start registers: alerts, user settings, UAC policies and server settings; the help desks' API with a key made here. */
class EmsApiWritesTest {

    /**
     * Role names handed to TestUsers.add for the shared administrator; every Basic-authenticated
     * request in call, read and expect runs as the user made with them.
     */
    private static final String[] ADMIN_ROLES = {"Common_Write", "All_Managed_Computer", "Settings_Write", "Tools_Write"};

    /**
     * Started once before any test and stopped after all of them; its getPort() is the only source
     * of the port that every URL here is built with.
     */
    private static ServerStart server;
    /**
     * The shared user made in start(); its name carries System.nanoTime() so reruns against the
     * same database do not clash on the login name, and its password is the s3cret that call, read
     * and each apiKey request repeat.
     */
    private static TestUsers.User admin;

    /**
     * The order is fixed: the port property, construction, start, then the user, which is written
     * through RelationalAPI.getInstance() like every other direct database step in this class.
     */
    @BeforeAll
    static void start() throws Exception {
        // Put in before ServerStart is constructed; no URL uses a fixed port, each one is built
        // from server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // The connection is closed by try-with-resources as soon as the user exists.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            admin = TestUsers.add(c, "emsw-" + System.nanoTime(), "s3cret", "Administrator", ADMIN_ROLES);
        }
    }

    @AfterAll
    static void stop() {
        // Stops the server started in start(); nothing in this class deletes the administrator it
        // added.
        server.stop();
    }

    /** Runs the statement with the values in order. */
    private static void execute(String sql, Object... values) throws Exception {
        // Each call takes its own connection and statement and closes both at the end, whether or
        // not the statement throws.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1, so values[0] binds the first ?. setObject leaves
                // the SQL type to the driver, which lets the Long, String and Boolean values of
                // the tests all pass through this one helper; a count of values that differs from
                // the count of ? makes binding or execution throw.
                ps.setObject(i + 1, values[i]);
            }
            // execute rather than executeUpdate, so the helper also takes statements that return
            // rows, such as INSERT ... RETURNING, whose result is then ignored.
            ps.execute();
        }
    }

    /** The number the query with the values answers. */
    private static long id(String sql, Object... values) throws Exception {
        // Opens a connection only for the call to TestUsers.id and closes it after; the tests use
        // it both for SELECT COUNT(*) checks and for INSERT ... RETURNING to learn a new key.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** The answer to a request by the administrator; the body (null for none) has the media type. */
    private static HttpResponse<String> call(String method, String path, String mediaType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Accept", "*/*");
        // Content-Type is sent only with a body. A null mediaType is allowed only when body is
        // null, since the builder's header method takes no null value; an empty string body is not
        // null, so it goes with its media type.
        if (body != null) {
            request.header("Content-Type", mediaType);
        }
        // method() takes any verb, so PUT, POST, DELETE and GET all pass through here; an empty
        // string body is sent as a zero-length body with its Content-Type, as the PUT to
        // server-certificate/scheduled/later does.
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A new HttpClient per request; the answer comes back whatever its status, so callers
        // check the status themselves or through expect.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The body of a GET, which must answer 200. */
    private static String read(String path, String mediaType) throws Exception {
        // Unlike call, Accept carries the media type given, which is how the versioned GET
        // endpoints are asked for one representation.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret")).header("Accept", mediaType).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the test here, with the path and the answer's body in
        // the message, so callers may parse the returned body without checking it again.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return response.body();
    }

    /** The answer of the help desks' API to a request with the key (header Authorization) and no user. */
    private static HttpResponse<String> withKey(String method, String pathAndQuery, String key, String body) throws Exception {
        // Only the Authorization header is set: the key stands alone, with no Basic user, no
        // Accept and no Content-Type, even when a body is sent.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + pathAndQuery)).header("Authorization", key)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        // The answer is returned unchecked; the help desk servlets' results are read from the
        // body, and for a key without permission the addUser answer is expected to be an empty
        // body.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The status of a write, checked against the expected one. */
    private static void expect(int status, String method, String path, String mediaType, String body) throws Exception {
        HttpResponse<String> response = call(method, path, mediaType, body);
        // The assertion message joins method, path and body, so a wrong status shows what the
        // server answered.
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
    }

    @Test
    void alertTemplateOfTheUserHoldsItsContentAndSwitchesTheMediumOn() throws Exception {
        // One nanoTime value keys every name this test creates, so reruns and other tests do not
        // collide on names.
        long n = System.nanoTime();
        // The sub-category comes first because both the event and the default template point at
        // it.
        long subCategory = id("INSERT INTO EMSEventSubCategory (SUB_CATEGORY_NAME) VALUES (?) RETURNING SUB_CATEGORY_ID", "sub-" + n);
        // Keeps the code between 800,000,000 and 899,999,999: for n = 1,234,567,890,123, n %
        // 100,000,000 is 67,890,123 and the code is 867,890,123. The notification preferences test
        // uses the 900,000,000 band, so their events never share a code.
        long eventCode = 800_000_000L + n % 100_000_000L;
        long event = id("INSERT INTO EMSEvents (EVENT_CODE, EVENT_NAME, SUB_CATEGORY_ID) VALUES (?, ?, ?) RETURNING EVENT_ID", eventCode, "event-" + n, subCategory);
        long medium = id("INSERT INTO EventMediums (MEDIUM_NAME) VALUES (?) RETURNING MEDIUM_ID", "medium-" + n);
        // The default template is recorded as created by the DC-SYSTEM-USER login, unlike the
        // template the PUT is later checked to store under the administrator's user id.
        long systemUser = id("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "DC-SYSTEM-USER");
        long defaultTemplate = id("INSERT INTO NotificationTemplate (TEMPLATE_NAME, SUB_CATEGORY_ID, CREATED_BY) VALUES (?, ?, ?) RETURNING TEMPLATE_ID",
                "default-" + n, subCategory, systemUser);
        // The default template's medium data differs from the subject sent below, so reading back
        // the own subject shows that the user's template is answered, not the default.
        execute("INSERT INTO TemplateToMediumRel (TEMPLATE_ID, MEDIUM_ID, MEDIUM_DATA) VALUES (?, ?, ?)", defaultTemplate, medium, "{\"subject\":\"default\"}");
        // The path carries the event code, not EVENT_ID.
        String path = "/emsapi/alerts/templates/" + eventCode;

        // defaultTemplate false with mediumStatus true asks for the user's own template with the
        // medium switched on; mediumData is itself a JSON string, not a nested object.
        JSONObject medium1 = new JSONObject().put("mediumID", medium).put("mediumStatus", true).put("defaultTemplate", false)
                .put("mediumData", "{\"subject\":\"own " + n + "\"}");
        // The body wraps the medium in a mediumInfo array; the same media type is sent as
        // Content-Type here and as Accept on the read that follows.
        expect(200, "PUT", path, "application/templateDetails.v1+json", new JSONObject().put("mediumInfo", new JSONArray().put(medium1)).toString());

        JSONObject details = new JSONObject(read(path, "application/templateDetails.v1+json"));
        assertEquals("event-" + n, details.getString("eventName"), details.toString());
        // Only the first mediumInfo entry is checked, the one medium this test gave a template.
        JSONObject saved = details.getJSONArray("mediumInfo").getJSONObject(0);
        assertEquals("{\"subject\":\"own " + n + "\"}", saved.getString("mediumData"), details.toString());
        assertTrue(saved.getBoolean("mediumStatus"), details.toString());
        assertFalse(saved.getBoolean("defaultTemplate"), details.toString());
        // Checks the stored relation directly: exactly one enabled row for this event and medium,
        // created by the administrator's user id rather than its login id. ENABLED_STATUS alone in
        // the WHERE clause tests a boolean column.
        assertEquals(1, id("SELECT COUNT(*) FROM EventToTemplateRel WHERE EVENT_ID = ? AND MEDIUM_ID = ? AND CREATED_BY = ? AND ENABLED_STATUS",
                event, medium, admin.userId()));

        // A body without mediumInfo is refused with 400.
        expect(400, "PUT", path, "application/templateDetails.v1+json", "{}");
        // The next code up is expected to have no event, so its GET answers 404; no Accept is sent
        // and no body.
        expect(404, "GET", "/emsapi/alerts/templates/" + (eventCode + 1), null, null);
    }

    @Test
    void emailTemplateOfAnEventTheCodeNamesIsKeptAsTheUsersOwn() throws Exception {
        // 1009 is an event code the test takes as shipped; it seeds no rows and checks the shipped
        // name and variables before writing.
        String path = "/dcapi/emailTemplates/1009";
        JSONObject shipped = new JSONObject(read(path, "application/emailTemplate.v1+json"));
        assertEquals("Hardware added", shipped.getString("eventName"), shipped.toString());
        // The variable list is checked as text, so a key of $hardware.name$ anywhere in it passes.
        assertTrue(shipped.getJSONArray("variableInfo").toString().contains("\"key\":\"$hardware.name$\""), shipped.toString());
        // The subject mixes a placeholder with nanoTime, so the read back can match only this
        // run's save.
        String subject = "Added on $device.name$ " + System.nanoTime();
        // The PUT sends only subject and description; after it the GET must answer these instead
        // of the shipped text.
        expect(200, "PUT", path, "application/emailTemplate.v1+json", new JSONObject().put("subject", subject).put("description", "$hardware.name$").toString());
        JSONObject own = new JSONObject(read(path, "application/emailTemplate.v1+json"));
        assertEquals(subject, own.getString("subject"), own.toString());
        assertEquals("$hardware.name$", own.getString("description"), own.toString());
    }

    @Test
    void notificationPreferencesAreTheUsersOwn() throws Exception {
        long n = System.nanoTime();
        // The event has no sub-category, unlike the one in the alert template test; its code lies
        // between 900,000,000 and 999,999,999.
        long event = id("INSERT INTO EMSEvents (EVENT_CODE, EVENT_NAME) VALUES (?, ?) RETURNING EVENT_ID", 900_000_000L + n % 100_000_000L, "pref-" + n);
        long medium = id("INSERT INTO EventMediums (MEDIUM_NAME) VALUES (?) RETURNING MEDIUM_ID", "pref-medium-" + n);
        String path = "/emsapi/alerts/notificationPreferences";
        String media = "application/notificationPreferences.v1+json";
        // Both PUTs send the same event and medium pair, first with true and then with false; one
        // row read back with false shows the second save replaced the first instead of adding a
        // row.
        expect(200, "PUT", path, media, new JSONArray().put(new JSONObject().put("eventID", event).put("mediumID", medium).put("preference", true)).toString());
        expect(200, "PUT", path, media, new JSONArray().put(new JSONObject().put("eventID", event).put("mediumID", medium).put("preference", false)).toString());
        JSONArray preferences = new JSONArray(read(path, media));
        // Exactly one preference is expected because the administrator was made fresh in start()
        // and no other test in this class saves preferences.
        assertEquals(1, preferences.length(), preferences.toString());
        assertEquals(event, preferences.getJSONObject(0).getLong("eventID"));
        assertFalse(preferences.getJSONObject(0).getBoolean("preference"), preferences.toString());
    }

    @Test
    void smsSettingsAreSavedAndRemoved() throws Exception {
        String path = "/emsapi/alerts/sms/settings";
        String media = "application/smsSettings.v1+json";
        // Settings another run keeps are left alone.
        if (new JSONObject(read(path, media)).getBoolean("isSMSSettingsConfigured")) {
            // Returning here skips every check, so on such a server the test passes without
            // writing anything.
            return;
        }
        try {
            // An ftp URL with GET is refused with 400.
            expect(400, "PUT", path, media, "{\"sendURL\":\"ftp://127.0.0.1/sms\",\"httpMethod\":\"GET\"}");
            // A POST to an http URL with request parameters and a success text is accepted, after
            // which the GET reports the settings as configured.
            expect(200, "PUT", path, media, "{\"sendURL\":\"http://127.0.0.1:9/sms\",\"httpMethod\":\"POST\",\"requestParameters\":\"to=$mobile_number$\",\"successResponse\":\"OK\"}");
            assertTrue(new JSONObject(read(path, media)).getBoolean("isSMSSettingsConfigured"));
        } finally {
            // The DELETE runs in finally, so the settings made here go even when an assertion
            // above fails; its answer is not checked, but the read after the block is.
            call("DELETE", path, media, null);
        }
        assertFalse(new JSONObject(read(path, media)).getBoolean("isSMSSettingsConfigured"));
    }

    @Test
    void personalSettingsOfTheUserAreKept() throws Exception {
        // This PUT answers 204 with no body; the country and time zone are read back as sent.
        expect(204, "PUT", "/emsapi/personalization/profile", "application/personalizationProfile.v1+json",
                "{\"country\":\"India\",\"timeZone\":\"Asia/Kolkata\",\"language\":\"en_US\"}");
        JSONObject profile = new JSONObject(read("/emsapi/personalization/profile", "application/personalizationProfile.v1+json"));
        assertEquals("Asia/Kolkata", profile.getString("timeZone"), profile.toString());
        assertEquals("India", profile.getString("country"), profile.toString());

        // A redactType of 7 is refused and 2 accepted; the range is checked only through these two
        // values.
        expect(400, "PUT", "/emsapi/exportsettings/userchosenredactlevel", "application/exportRedactType.v1+json", "{\"redactType\":7}");
        expect(204, "PUT", "/emsapi/exportsettings/userchosenredactlevel", "application/exportRedactType.v1+json", "{\"redactType\":2}");
        // get(...).toString() accepts the value as a number or a string, so "2" matches both 2 and
        // "2".
        assertEquals("2", new JSONObject(read("/emsapi/exportsettings/userchosenredactlevel", "application/exportRedactType.v1+json")).get("redactType").toString());

        // Switched off and then on again; each read checks the write just before it, and the flag
        // is left true.
        expect(200, "PUT", "/emsapi/account/tour", "application/accountTour.v1+json", "{\"showTourMessage\":false}");
        assertFalse(new JSONObject(read("/emsapi/account/tour", "application/accountTour.v1+json")).getBoolean("showTourMessage"));
        expect(200, "PUT", "/emsapi/account/tour", "application/accountTour.v1+json", "{\"showTourMessage\":true}");
        assertTrue(new JSONObject(read("/emsapi/account/tour", "application/accountTour.v1+json")).getBoolean("showTourMessage"));

        // The module name and id in the path are values made up here; the stored status is read
        // back from the same path.
        expect(204, "PUT", "/emsapi/quickLinks/emsw-module/7", "application/quickLinks.v1+json", "{\"showHideStatus\":\"hide\"}");
        assertEquals("hide", new JSONObject(read("/emsapi/quickLinks/emsw-module/7", "application/quickLinks.v1+json")).getString("showHideStatus"));
    }

    @Test
    void eachProfilePictureTheUserSetsIsCounted() throws Exception {
        // A real 40 by 30 PNG is written so the server has an image to crop; the temporary file is
        // deleted in finally.
        Path picture = Files.createTempFile("picture", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
        // The upload is registered straight in DCFiles under module ProfilePicture and the current
        // customer, pointing at the temporary file; the form then names it only by fileID.
        long fileId = id("INSERT INTO DCFiles (FILE_NAME, FILE_SYSTEM_LOCATION, CUSTOMER_ID, MODULE_NAME) VALUES ('me.png', ?, ?, 'ProfilePicture') RETURNING FILE_ID",
                picture.toString(), com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId());
        String boundary = "pic" + System.nanoTime();
        StringBuilder form = new StringBuilder();
        // Name and value pairs: a 20 by 20 crop from the top left corner of the 40 by 30 image,
        // with editing off.
        String[] fields = {"isEditImage", "false", "fileID", String.valueOf(fileId), "x", "0", "y", "0", "cropWidth", "20", "cropHeight", "20", "currentWidth", "40", "currentHeight", "30"};
        for (int i = 0; i < fields.length; i += 2) {
            // Each pair becomes one part with CRLF line ends: the boundary line, a
            // Content-Disposition line, a blank line and the value.
            form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        // The closing delimiter is the boundary with two trailing dashes.
        String full = form + "--" + boundary + "--\r\n";
        try {
            // The same picture is set twice; each accepted POST adds one to the count checked
            // next, which starts from zero for the fresh administrator.
            for (int i = 0; i < 2; i++) {
                expect(200, "POST", "/dcapi/personalization/userImage", "multipart/form-data; boundary=" + boundary, full);
            }
            // The count is stored as text in PARAM_VALUE and cast to a number; it is keyed by the
            // login id, not the user id.
            assertEquals(2, id("SELECT CAST(PARAM_VALUE AS BIGINT) FROM ProfilePictureUsageDetails WHERE USER_ID = ? AND PARAM_NAME = 'Profile Picture'", admin.loginId()));
            // without the crop's size the picture is refused, and not counted
            String noCrop = full.replaceAll("--" + boundary + "\r\nContent-Disposition: form-data; name=\"crop\\w+\"\r\n\r\n20\r\n", "");
            // noCrop has lost exactly the cropWidth and cropHeight parts: crop\w+ matches both
            // names, and their value 20 is part of the pattern, while x, y and the current size
            // stay.
            expect(400, "POST", "/dcapi/personalization/userImage", "multipart/form-data; boundary=" + boundary, noCrop);
            // Still 2, so the refused upload left the count alone.
            assertEquals(2, id("SELECT CAST(PARAM_VALUE AS BIGINT) FROM ProfilePictureUsageDetails WHERE USER_ID = ? AND PARAM_NAME = 'Profile Picture'", admin.loginId()));
        } finally {
            // Removes the picture set above; the answer is not checked.
            call("DELETE", "/dcapi/personalization/userImage", null, null);
            Files.deleteIfExists(picture);
        }
    }

    @Test
    void emergencyUpdateAutoApprovalIsSwitched() throws Exception {
        // The current value is read first so the test can flip it whichever way it starts and
        // restore it afterwards.
        boolean before = new JSONObject(read("/emsapi/silent-updates", "application/json")).getBoolean("isEmergencyUpdateAutoApproveEnabled");
        try {
            // The string "yes" in place of a JSON boolean is refused with 400.
            expect(400, "PUT", "/emsapi/silent-updates/settings", "application/json", "{\"isEmergencyUpdateAutoApproveEnabled\":\"yes\"}");
            // !before joined into the JSON text gives the literal true or false.
            expect(204, "PUT", "/emsapi/silent-updates/settings", "application/json", "{\"isEmergencyUpdateAutoApproveEnabled\":" + !before + "}");
            assertEquals(!before, new JSONObject(read("/emsapi/silent-updates", "application/json")).getBoolean("isEmergencyUpdateAutoApproveEnabled"));
        } finally {
            // Puts back the starting value whether or not the checks passed; the answer is not
            // checked.
            call("PUT", "/emsapi/silent-updates/settings", "application/json", "{\"isEmergencyUpdateAutoApproveEnabled\":" + before + "}");
        }
    }

    @Test
    void userAccountPolicyKeepsTheSessionExpiry() throws Exception {
        String path = "/emsapi/userAccountPolicy";
        JSONObject before = new JSONObject(read(path, "application/userAccountPolicyResponse.v1+json"));
        JSONObject restore = new JSONObject();
        // Only these five keys are copied, so restore is a save body built from the GET answer;
        // other fields of that answer are not sent back.
        for (String key : new String[] {"actionType", "inactiveAfter", "sessionExpiry", "isSessionExpiryConfigurable", "hideLoginDomainList"}) {
            restore.put(key, before.get(key));
        }
        try {
            // The toString round trip makes a separate object, so putting the new values on
            // changed leaves restore as read.
            JSONObject changed = new JSONObject(restore.toString()).put("sessionExpiry", 45).put("isSessionExpiryConfigurable", true);
            // The save answers 202, not 200 or 204.
            expect(202, "POST", path, "application/saveUserAccountPolicy.v1+json", changed.toString());
            JSONObject after = new JSONObject(read(path, "application/userAccountPolicyResponse.v1+json"));
            assertEquals(45, after.getInt("sessionExpiry"), after.toString());
            assertTrue(after.getBoolean("isSessionExpiryConfigurable"), after.toString());
        } finally {
            // Posts the five saved values back; this runs even when the new expiry was not read
            // back.
            call("POST", path, "application/saveUserAccountPolicy.v1+json", restore.toString());
        }
    }
    @Test
    void viewFilterIsSavedRenamedAndDeleted() throws Exception {
        long n = System.nanoTime();
        // View ids fall between 700,000,000 and 799,999,999, apart from the event code bands used
        // above.
        long viewID = 700_000_000L + n % 100_000_000L;
        // One criterion, column 11 equal to a value unique to this run, so the criteria read back
        // can be matched by searchValue.
        JSONObject criterion = new JSONObject().put("columnID", 11).put("comparator", "equal").put("logicalOperator", "and")
                .put("searchValue", new JSONArray().put("pc-" + n));
        JSONObject filter = new JSONObject().put("pageID", 3).put("viewID", viewID).put("filterName", "emsw-filter-" + n)
                .put("criteria", new JSONArray().put(criterion));
        // The first save must succeed; its answer carries the filterID used by every later step
        // and by the DELETE in finally.
        HttpResponse<String> saved = call("POST", "/emsapi/viewFilters", "application/viewFilterDetails.v1+json", filter.toString());
        assertEquals(200, saved.statusCode(), saved.body());
        long filterID = new JSONObject(saved.body()).getLong("filterID");
        try {
            // Saving the same filter again answers 409.
            expect(409, "POST", "/emsapi/viewFilters", "application/viewFilterDetails.v1+json", filter.toString());
            JSONArray criteria = new JSONObject(read("/emsapi/viewFilters/" + filterID + "/criteria", "application/viewFilterCriteria.v1+json"))
                    .getJSONArray("dcViewFilterCriteriaList");
            assertEquals(1, criteria.length(), criteria.toString());
            assertEquals("pc-" + n, criteria.getJSONObject(0).getJSONArray("searchValue").getString(0), criteria.toString());

            // The rename sends an empty criteria array, which the checks below expect to clear the
            // criterion saved earlier.
            expect(200, "PUT", "/emsapi/viewFilters/" + filterID, "application/viewFilterDetails.v1+json",
                    new JSONObject().put("filterName", "emsw-renamed-" + n).put("criteria", new JSONArray()).toString());
            // The list is filtered by page 3 and this run's view id and searched as text for the
            // new name in quotes, so a longer name that merely holds it does not match.
            String filters = read("/emsapi/viewFilters?pageID=3&viewID=" + viewID, "application/viewFilters.v1+json");
            assertTrue(filters.contains("\"emsw-renamed-" + n + "\""), filters);
            assertEquals(0, new JSONObject(read("/emsapi/viewFilters/" + filterID + "/criteria", "application/viewFilterCriteria.v1+json"))
                    .getJSONArray("dcViewFilterCriteriaList").length());
        } finally {
            // The DELETE itself must answer 200, and the count after the block confirms the row is
            // gone from the table.
            expect(200, "DELETE", "/emsapi/viewFilters/" + filterID, null, null);
        }
        assertEquals(0, id("SELECT COUNT(*) FROM DCViewFilterDetails WHERE FILTER_ID = ?", filterID));
    }

    @Test
    void viewFilterOfAnotherLoginIsNeitherRenamedNorDeleted() throws Exception {
        String name = "emsw-other-" + System.nanoTime();
        // The row goes in directly with a login id one more than the administrator's, so its owner
        // differs from the login making the requests.
        long filterID = id("INSERT INTO DCViewFilterDetails (FILTER_NAME, LOGIN_ID) VALUES (?, ?) RETURNING FILTER_ID", name, admin.loginId() + 1);
        try {
            // Both the rename and the delete answer 404 instead of acting on another login's
            // filter.
            expect(404, "PUT", "/emsapi/viewFilters/" + filterID, "application/viewFilterDetails.v1+json", new JSONObject().put("filterName", "renamed").toString());
            expect(404, "DELETE", "/emsapi/viewFilters/" + filterID, null, null);
            // The name is checked unchanged and the row still present before the cleanup deletes
            // it directly.
            assertEquals(1, id("SELECT COUNT(*) FROM DCViewFilterDetails WHERE FILTER_ID = ? AND FILTER_NAME = ?", filterID, name));
        } finally {
            execute("DELETE FROM DCViewFilterDetails WHERE FILTER_ID = ?", filterID);
        }
    }

    @Test
    void uploadedFileIsReadBackAndDeleted() throws Exception {
        String name = "emsw-" + System.nanoTime() + ".txt";
        // Without a fileName query parameter the upload is refused with 400.
        expect(400, "POST", "/emsapi/files?module=emsw", "application/octet-stream", "x");
        // The body goes raw as octet-stream; module and fileName travel in the query.
        HttpResponse<String> uploaded = call("POST", "/emsapi/files?module=emsw&fileName=" + name, "application/octet-stream", "file body");
        assertEquals(200, uploaded.statusCode(), uploaded.body());
        // The answer's keys use underscores, file_id and file_name.
        long fileID = new JSONObject(uploaded.body()).getLong("file_id");
        assertEquals(name, new JSONObject(uploaded.body()).getString("file_name"));
        // The download names the same module as the upload and must return the exact text sent.
        HttpResponse<String> download = call("GET", "/emsapi/files/" + fileID + "?module=emsw", null, null);
        assertEquals(200, download.statusCode(), download.body());
        assertEquals("file body", download.body());
        expect(204, "DELETE", "/emsapi/files/" + fileID + "?module=emsw", null, null);
        // A second delete of the same id answers 404, so the first one removed the file.
        expect(404, "DELETE", "/emsapi/files/" + fileID + "?module=emsw", null, null);
    }

    /** Every row of the table, each as its column values. */
    private static java.util.List<Object[]> rows(String table) throws Exception {
        // SELECT * returns columns in the table's declared order, which the positional INSERT in
        // restore depends on.
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table);
                java.sql.ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // The metadata column count sizes each row, and getObject keeps each value's JDBC
                // type so restore can bind it back through setObject.
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Puts the table back to the rows. */
    private static void restore(String table, java.util.List<Object[]> rows) throws Exception {
        // Every current row is deleted first, so rows added during the test vanish; an empty list
        // leaves the table empty.
        execute("DELETE FROM " + table);
        for (Object[] row : rows) {
            // For a row of 4 values this builds VALUES (?, ?, ?, ?): three "?, " and a final "?".
            // Each row is one statement on its own connection, so a failing insert leaves the rows
            // before it in place.
            execute("INSERT INTO " + table + " VALUES (" + "?, ".repeat(row.length - 1) + "?)", row);
        }
    }

    @Test
    void notificationPolicyNeedsAMailServerAndKeepsItsRecipients() throws Exception {
        String path = "/emsapi/notificationPolicy";
        // Four tables snapshotted whole before the policy is saved and replaced whole after it.
        String[] tables = {"UserNotificationPolicy", "UserNotification", "UserNotificationMail", "UserNotificationMobile"};
        java.util.Map<String, java.util.List<Object[]>> before = new java.util.HashMap<>();
        for (String table : tables) {
            before.put(table, rows(table));
        }
        Path mailConf = Path.of("home", "conf", "mail.conf");
        // mail.conf's bytes, or null when it did not exist; null later means delete the file
        // rather than write it.
        byte[] mailBefore = Files.exists(mailConf) ? Files.readAllBytes(mailConf) : null;
        String mail = "emsw-" + System.nanoTime() + "@example.org";
        // A contact row with this run's address is linked to the administrator, so the policy's
        // mail belongs to a known user, while the same address with a nobody- prefix belongs to
        // none.
        long contact = id("INSERT INTO AaaContactInfo (EMAILID) VALUES (?) RETURNING CONTACTINFO_ID", mail);
        execute("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", admin.userId(), contact);
        // notificationEvents maps event names to 1; disabledByAdmin is read back below.
        JSONObject policy = new JSONObject().put("notificationMails", new JSONArray().put(mail)).put("appNotifyUserIDs", new JSONArray().put(admin.userId()))
                .put("notificationEvents", new JSONObject().put("resetPasswordByUser", 1).put("disabledByAdmin", 1));
        try {
            // With mail.conf gone, the first save's answer must hold SMTP002 in its body; its
            // status is not checked.
            Files.deleteIfExists(mailConf);
            HttpResponse<String> refused = call("POST", path, "application/saveNotificationPolicy.v1+json", policy.toString());
            assertTrue(refused.body().contains("SMTP002"), refused.body());
            // Configures SMTP through the API before the later saves; the finally block puts
            // mail.conf back as it was.
            expect(204, "PUT", "/emsapi/smtp", "application/smtpSettings.v1+json",
                    "{\"host\":\"127.0.0.1\",\"port\":\"2525\",\"auth\":\"false\",\"fromAddress\":\"admin@example.org\",\"fromName\":\"Admin\"}");
            // The same policy with an address no contact row holds is refused with 400.
            expect(400, "POST", path, "application/saveNotificationPolicy.v1+json",
                    new JSONObject(policy.toString()).put("notificationMails", new JSONArray().put("nobody-" + mail)).toString());
            // The unchanged policy is then accepted with 202 and read back; the arrays are
            // compared as JSON text, so order and count must match exactly.
            expect(202, "POST", path, "application/saveNotificationPolicy.v1+json", policy.toString());
            JSONObject after = new JSONObject(read(path, "application/notificationPolicyResponse.v1+json"));
            assertEquals("[\"" + mail + "\"]", after.getJSONArray("notificationMails").toString(), after.toString());
            assertEquals("[" + admin.userId() + "]", after.getJSONArray("appNotifyUserIDs").toString(), after.toString());
            assertEquals(1, after.getJSONObject("notificationEvents").getInt("disabledByAdmin"), after.toString());
        } finally {
            // Contact rows go first, by this run's CONTACTINFO_ID, then the four tables are
            // replaced by their snapshots.
            execute("DELETE FROM AaaUserContactInfo WHERE CONTACTINFO_ID = ?", contact);
            execute("DELETE FROM AaaContactInfo WHERE CONTACTINFO_ID = ?", contact);
            for (String table : tables) {
                restore(table, before.get(table));
            }
            if (mailBefore == null) {
                Files.deleteIfExists(mailConf);
            } else {
                Files.write(mailConf, mailBefore);
            }
        }
    }

    @Test
    void exportRedactionSettingsAreSavedByAnAdministrator() throws Exception {
        String path = "/emsapi/exportsettings";
        JSONObject before = new JSONObject(read(path, "application/exportSettings.v1+json"));
        try {
            // enable without default is refused with 400.
            expect(400, "PUT", path, "application/exportSettings.v1+json", "{\"fw_export_redact_type\":{\"enable\":\"1\"}}");
            expect(204, "PUT", path, "application/exportSettings.v1+json", "{\"fw_export_redact_type\":{\"enable\":\"1\",\"default\":\"2\"}}");
            JSONObject redact = new JSONObject(read(path, "application/exportSettings.v1+json")).getJSONObject("fw_export_redact_type");
            // Both values are compared as text, so a number or a string in the answer passes.
            assertEquals("1", redact.get("enable").toString(), redact.toString());
            assertEquals("2", redact.get("default").toString(), redact.toString());
        } finally {
            // The whole first GET answer is PUT back as the restore body, unchecked.
            call("PUT", path, "application/exportSettings.v1+json", before.toString());
        }
    }

    @Test
    void databaseLockMailTurnsAutomatic() throws Exception {
        Object before;
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("SELECT IS_AUTOMATIC FROM DbLockSettings");
                java.sql.ResultSet rs = ps.executeQuery()) {
            // At least one row must exist; the first row's value stands for the whole table in the
            // restore.
            assertTrue(rs.next());
            before = rs.getObject(1);
        }
        try {
            // Every row is switched off straight in the table, so the PUT has something to switch
            // on.
            execute("UPDATE DbLockSettings SET IS_AUTOMATIC = FALSE");
            expect(204, "PUT", "/emsapi/support/dbLockSettings", "application/supportDbLockSettings.v1+json", "{\"automaticMail\":true}");
            // Exactly one row must be on afterwards, which also expects the table to hold a single
            // row.
            assertEquals(1, id("SELECT COUNT(*) FROM DbLockSettings WHERE IS_AUTOMATIC"));
        } finally {
            // The UPDATE has no WHERE, so every row gets the first row's former value.
            execute("UPDATE DbLockSettings SET IS_AUTOMATIC = ?", before);
        }
    }
    @Test
    void strictHttpsCommunicationIsSwitchedBySecuritySettings() throws Exception {
        String path = "/emsapi/securitySettings";
        // The flag sits inside advancedSecuritySettingsDetails in the GET answer but is sent at
        // the top level of the PUT body.
        boolean before = new JSONObject(read(path, "application/securitySettings.v1+json")).getJSONObject("advancedSecuritySettingsDetails").getBoolean("isStrictHttpsCommEnabled");
        try {
            // An empty body is refused with 400.
            expect(400, "PUT", path, "application/securitySettings.v1+json", "{}");
            expect(204, "PUT", path, "application/securitySettings.v1+json", "{\"isStrictHttpsCommEnabled\":" + !before + "}");
            JSONObject after = new JSONObject(read(path, "application/securitySettings.v1+json"));
            assertEquals(!before, after.getJSONObject("advancedSecuritySettingsDetails").getBoolean("isStrictHttpsCommEnabled"), after.toString());
        } finally {
            call("PUT", path, "application/securitySettings.v1+json", "{\"isStrictHttpsCommEnabled\":" + before + "}");
        }
        // Checked after finally, so the restore PUT is shown to have taken effect.
        assertEquals(before, new JSONObject(read(path, "application/securitySettings.v1+json")).getJSONObject("advancedSecuritySettingsDetails").getBoolean("isStrictHttpsCommEnabled"));
    }
    @Test
    void closedMessageIsNoLongerShownToTheUser() throws Exception {
        long n = System.nanoTime();
        // Page ids fall between 8,000,000 and 8,999,999; for n ending in 123456 the id is
        // 8,123,456.
        long pageId = 8_000_000 + n % 1_000_000;
        long pageRow = id("INSERT INTO MsgPage (MSG_PAGE_NAME, PAGE_ID) VALUES (?, ?) RETURNING MSG_PAGE_ID", "page-" + n, pageId);
        long[] contents = new long[2];
        for (int i = 0; i < 2; i++) {
            // i == 0 makes the first group closable and the second not; both use the Msg_Write
            // write role.
            long group = id("INSERT INTO MsgGroup (MSG_GROUP_NAME, WRITE_ROLE, IS_CLOSABLE) VALUES (?, 'Msg_Write', ?) RETURNING MSG_GROUP_ID", "group-" + i + "-" + n, i == 0);
            execute("INSERT INTO MsgGroupToPage (MSG_GROUP_ID, MSG_PAGE_ID) VALUES (?, ?)", group, pageRow);
            // Message names end in _WRITE and carry n; the page is searched for these names as
            // text.
            contents[i] = id("INSERT INTO MsgContent (MSG_NAME, MSG_TITLE, MSG_CONTENT, MSG_GROUP_ID) VALUES (?, 't', 'c', ?) RETURNING MSG_CONTENT_ID", "m" + i + "-" + n + "_WRITE", group);
            // Each message gets a global status of TRUE; the first is checked on the page before
            // anything is closed.
            execute("INSERT INTO MsgToGlobalStatus (MSG_CONTENT_ID, MSG_STATUS) VALUES (?, TRUE)", contents[i]);
        }
        assertTrue(read("/emsapi/messages/" + pageId, "application/messages.v1+json").contains("m0-" + n + "_WRITE"));
        // Closing the message of the group that is not closable is refused with 400; the PUT has
        // no body.
        expect(400, "PUT", "/emsapi/messages/" + pageId + "/" + contents[1], null, null);
        // Closing the other one succeeds, and afterwards only that message is gone from the page.
        expect(200, "PUT", "/emsapi/messages/" + pageId + "/" + contents[0], null, null);
        String messages = read("/emsapi/messages/" + pageId, "application/messages.v1+json");
        assertFalse(messages.contains("m0-" + n + "_WRITE"), messages);
        assertTrue(messages.contains("m1-" + n + "_WRITE"), messages);
    }
    @Test
    void serverSettingsKeepTaskSharing() throws Exception {
        String path = "/emsapi/serverSettings";
        JSONObject before = new JSONObject(read(path, "application/serverSettingsDetails.v1+json"));
        // websettings.conf must exist: readAllBytes throws when it does not, failing the test
        // before any write.
        Path webSettings = Path.of("home", "conf", "websettings.conf");
        Path mailSettings = Path.of("home", "conf", "user-conf", "mail-settings.props");
        byte[] webBefore = Files.readAllBytes(webSettings);
        // Only whether mail-settings.props existed is kept; if it did, its contents are not
        // snapshotted.
        boolean mailExisted = Files.exists(mailSettings);
        java.util.List<Object[]> alertBefore = new java.util.ArrayList<>();
        // Keeps the EmailAddr rows whose second column is ServerStartupFailure; the restore
        // deletes by MODULE and reinserts these four-column rows.
        for (Object[] row : rows("EmailAddr")) {
            if ("ServerStartupFailure".equals(row[1])) {
                alertBefore.add(row);
            }
        }
        try {
            // A copy of the whole GET answer with only enableTaskSharing flipped is PUT, so every
            // other setting is sent unchanged.
            JSONObject changed = new JSONObject(before.toString()).put("enableTaskSharing", !before.getBoolean("enableTaskSharing"));
            expect(200, "PUT", path, "application/serverUpdatedData.v1+json", changed.toString());
            JSONObject after = new JSONObject(read(path, "application/serverSettingsDetails.v1+json"));
            assertEquals(!before.getBoolean("enableTaskSharing"), after.getBoolean("enableTaskSharing"), after.toString());
            // nsPortNumber must be untouched by the flip.
            assertEquals(before.getInt("nsPortNumber"), after.getInt("nsPortNumber"), after.toString());
        } finally {
            // Writing the conf bytes after the restore PUT leaves websettings.conf exactly as
            // snapshotted.
            call("PUT", path, "application/serverUpdatedData.v1+json", before.toString());
            Files.write(webSettings, webBefore);
            execute("DELETE FROM EmailAddr WHERE MODULE = 'ServerStartupFailure'");
            for (Object[] row : alertBefore) {
                execute("INSERT INTO EmailAddr VALUES (?, ?, ?, ?)", row);
            }
            if (!mailExisted) {
                Files.deleteIfExists(mailSettings);
            }
        }
        // The whole answer after the restore must match the first one as JSON text.
        assertEquals(before.toString(), new JSONObject(read(path, "application/serverSettingsDetails.v1+json")).toString());
    }
    /** The notification message choice saved with the server settings is the one read back. */
    @Test
    void serverSettingsKeepTheNotificationMessageChoice() throws Exception {
        String path = "/emsapi/serverSettings";
        JSONObject before = new JSONObject(read(path, "application/serverSettingsDetails.v1+json"));
        Path webSettings = Path.of("home", "conf", "websettings.conf");
        Path mailSettings = Path.of("home", "conf", "user-conf", "mail-settings.props");
        byte[] webBefore = Files.readAllBytes(webSettings);
        boolean mailExisted = Files.exists(mailSettings);
        java.util.List<Object[]> alertBefore = new java.util.ArrayList<>();
        for (Object[] row : rows("EmailAddr")) {
            if ("ServerStartupFailure".equals(row[1])) {
                alertBefore.add(row);
            }
        }
        // The setting is answered as a string.
        String shown = before.getString("showNotificationMessage");
        // parseBoolean answers true only for "true" in any case, so "true" gives "false" and any
        // other value, such as "false", gives "true".
        String other = String.valueOf(!Boolean.parseBoolean(shown));
        try {
            expect(200, "PUT", path, "application/serverUpdatedData.v1+json", new JSONObject(before.toString()).put("showNotificationMessage", other).toString());
            JSONObject after = new JSONObject(read(path, "application/serverSettingsDetails.v1+json"));
            assertEquals(other, after.getString("showNotificationMessage"), after.toString());
        } finally {
            call("PUT", path, "application/serverUpdatedData.v1+json", before.toString());
            Files.write(webSettings, webBefore);
            execute("DELETE FROM EmailAddr WHERE MODULE = 'ServerStartupFailure'");
            for (Object[] row : alertBefore) {
                execute("INSERT INTO EmailAddr VALUES (?, ?, ?, ?)", row);
            }
            if (!mailExisted) {
                Files.deleteIfExists(mailSettings);
            }
        }
        // Checked after finally, so the restore put the string back.
        assertEquals(shown, new JSONObject(read(path, "application/serverSettingsDetails.v1+json")).getString("showNotificationMessage"));
    }
    @Test
    void notifiedUsersOfAFunctionalityAreReplacedPerKind() throws Exception {
        // A new functionality name per run, so its lists start empty.
        String functionality = "emsw-" + System.nanoTime();
        String path = "/emsapi/notifyUsers/" + functionality;
        String media = "application/notifyUsers.v1+json";
        // A user id that is not a number under email is refused with 400.
        expect(400, "PUT", path, media, "{\"email\":[\"x\"]}");
        // email takes user ids as numbers and push takes login ids as strings.
        expect(204, "PUT", path, media, "{\"email\":[" + admin.userId() + "],\"push\":[\"" + admin.loginId() + "\"]}");
        // Sending only push replaces that kind alone: email keeps the administrator, and the empty
        // push list leaves no push key in the read.
        expect(204, "PUT", path, media, "{\"push\":[]}");
        // The read names the functionality through a func query parameter rather than the path.
        JSONObject users = new JSONObject(read("/emsapi/notifyUsers?func=" + functionality, media));
        assertEquals("[" + admin.userId() + "]", users.getJSONArray("email").toString(), users.toString());
        assertFalse(users.has("push"), users.toString());
        // Removes this run's rows straight from the table.
        execute("DELETE FROM UserNotifySettings WHERE FUNCTIONALITY = ?", functionality);
    }

    @Test
    void favouriteDashboardIsTheUsersChoice() throws Exception {
        String dashboard = "emsw-dash-" + System.nanoTime();
        // The dashboard row is made directly; its id is not needed, only its name.
        id("INSERT INTO SecurityPatchDashboards (DASHBOARD_NAME) VALUES (?) RETURNING DASHBOARD_ID", dashboard);
        // {} lacks dashboardName and is refused with 400.
        expect(400, "PUT", "/emsapi/dashboards/favourite", "application/favouriteDashboard.v1+json", "{}");
        expect(204, "PUT", "/emsapi/dashboards/favourite", "application/favouriteDashboard.v1+json", "{\"dashboardName\":\"" + dashboard + "\"}");
        assertEquals(dashboard, new JSONObject(read("/emsapi/dashboards/favourite", "application/favouriteDashboard.v1+json")).getString("dashboardName"));
        // A dashboard name without a row answers 404.
        expect(404, "GET", "/emsapi/dashboards/none-" + dashboard, "application/dashboard.v1+json", null);
    }

    @Test
    void proxySettingsAreKeptWithoutThePassword() throws Exception {
        Path proxyConf = Path.of("home", "conf", "proxy.conf");
        // null when proxy.conf did not exist, in which case finally deletes whatever the PUT
        // wrote.
        byte[] before = Files.exists(proxyConf) ? Files.readAllBytes(proxyConf) : null;
        try {
            // A port that is not a number is refused with 400.
            expect(400, "PUT", "/emsapi/proxySettings", "application/proxySettings.v1+json", "{\"proxyHost\":\"127.0.0.1\",\"proxyPort\":\"x\"}");
            expect(204, "PUT", "/emsapi/proxySettings", "application/proxySettings.v1+json",
                    "{\"proxyHost\":\"127.0.0.1\",\"proxyPort\":\"3128\",\"proxyUser\":\"emsw\",\"proxyPass\":\"secret\"}");
            JSONObject proxy = new JSONObject(read("/emsapi/proxySettings", "application/proxySettings.v1+json"));
            assertEquals("127.0.0.1", proxy.getString("proxyHost"), proxy.toString());
            // Compared as text, so the port may be answered as a number or a string.
            assertEquals("3128", proxy.get("proxyPort").toString(), proxy.toString());
            assertEquals("emsw", proxy.getString("proxyUser"), proxy.toString());
            // The GET answers the user but has no proxyPass key.
            assertFalse(proxy.has("proxyPass"), proxy.toString());
        } finally {
            if (before == null) {
                Files.deleteIfExists(proxyConf);
            } else {
                Files.write(proxyConf, before);
            }
            // the downloads of the tests that follow go as before
            DownloadManager.getInstance().setProxyConfiguration(ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration());
        }
    }
    /** A multipart form of the parts, each name with its content. */
    private static HttpResponse<String> postForm(String path, String... nameAndContent) throws Exception {
        // nameAndContent holds pairs, so an odd count throws at i + 1. Each part is sent as a file
        // upload named after its field, privateKey.pem for example, with type
        // application/octet-stream.
        String boundary = "emsw" + System.nanoTime();
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameAndContent.length; i += 2) {
            form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(nameAndContent[i])
                    .append("\"; filename=\"").append(nameAndContent[i]).append(".pem\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .append(nameAndContent[i + 1]).append("\r\n");
        }
        // The closing delimiter; with no pairs the form holds only this line.
        form.append("--").append(boundary).append("--\r\n");
        // Sent through call, so the administrator's Basic credentials go with it.
        return call("POST", path, "multipart/form-data; boundary=" + boundary, form.toString());
    }

    /**
     * Wraps DER bytes in PEM armour: a BEGIN line with the type, Base64 in 64-character lines
     * joined by \n, and an END line. The MIME encoder adds no separator after its last line, hence
     * the explicit \n before END.
     */
    private static String pem(String type, byte[] encoded) {
        return "-----BEGIN " + type + "-----\n" + java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(encoded) + "\n-----END " + type + "-----\n";
    }

    /** A self-signed certificate for the host, valid from yesterday for the days given, with its key. */
    private static String[] selfSigned(String host, java.security.KeyPair keys, int days) throws Exception {
        // now serves both as the serial number and as the base of the validity window.
        long now = System.currentTimeMillis();
        org.bouncycastle.asn1.x500.X500Name name = new org.bouncycastle.asn1.x500.X500Name("CN=" + host);
        // Issuer and subject are the same name, making the certificate self-signed; validity runs
        // from one day before now to the given days after. days * 86_400_000L is a long product:
        // 30 days give 2,592,000,000 ms, above Integer.MAX_VALUE, so int arithmetic would
        // overflow.
        org.bouncycastle.cert.X509v3CertificateBuilder builder = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(name,
                java.math.BigInteger.valueOf(now), new java.util.Date(now - 86_400_000L), new java.util.Date(now + days * 86_400_000L), name, keys.getPublic());
        // Signed with the pair's own private key using SHA256withRSA.
        org.bouncycastle.cert.X509CertificateHolder holder = builder.build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        // Returns the certificate PEM first and the private key PEM second; an RSA private key's
        // getEncoded gives PKCS#8, which matches the PRIVATE KEY label.
        return new String[] {pem("CERTIFICATE", holder.getEncoded()), pem("PRIVATE KEY", keys.getPrivate().getEncoded())};
    }

    @Test
    void serverCertificateIsImportedOnlyWithItsOwnKey() throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        // 2048-bit keys; two pairs are made so a certificate can be paired with a key that is not
        // its own.
        generator.initialize(2048);
        String host = "emsw-" + System.nanoTime() + ".example.org";
        String[] certificate = selfSigned(host, generator.generateKeyPair(), 30);
        // other is a second certificate for the same host; only its key is used, as the one that
        // does not match.
        String[] other = selfSigned(host, generator.generateKeyPair(), 30);
        String path = "/emsapi/server-certificate";
        // Three refusals come before any file is snapshotted: a key without a certificate, an
        // unreadable certificate, and a key that does not match; each is recognised by a code in
        // the body.
        assertTrue(postForm(path, "privateKey", certificate[1]).body().contains("CERT001"));
        assertTrue(postForm(path, "certificate", "not a certificate", "privateKey", certificate[1]).body().contains("CERT003"));
        HttpResponse<String> mismatch = postForm(path, "certificate", certificate[0], "privateKey", other[1]);
        assertEquals(400, mismatch.statusCode(), mismatch.body());
        assertTrue(mismatch.body().contains("CERT004"), mismatch.body());
        // An empty body to the scheduled import path is refused with 400.
        expect(400, "PUT", "/emsapi/server-certificate/scheduled/later", "application/json", "");

        Path conf = Path.of("home", "conf");
        // The conf files snapshotted before the import, then rewritten or deleted after it.
        String[] files = {"server.crt", "server.key", "intermediate.crt", "ServerCA.crt", "websettings.conf"};
        java.util.Map<String, byte[]> before = new java.util.HashMap<>();
        for (String file : files) {
            if (Files.exists(conf.resolve(file))) {
                before.put(file, Files.readAllBytes(conf.resolve(file)));
            }
        }
        try {
            HttpResponse<String> imported = postForm(path, "certificate", certificate[0], "privateKey", certificate[1]);
            assertEquals(200, imported.statusCode(), imported.body());
            // The stored server.crt, read as UTF-8, must equal the PEM text sent.
            assertEquals(certificate[0], Files.readString(conf.resolve("server.crt")));
            String details = read(path, "application/json");
            // The run-unique host name in the certificate is searched for in the details answer.
            assertTrue(details.contains(host), details);
        } finally {
            for (String file : files) {
                // Files present before are rewritten with their old bytes; a file absent before is
                // deleted, so files the import created do not remain.
                if (before.containsKey(file)) {
                    Files.write(conf.resolve(file), before.get(file));
                } else {
                    Files.deleteIfExists(conf.resolve(file));
                }
            }
        }
    }
    @Test
    void databaseBackupScheduleIsSavedWithTheUsersPassword() throws Exception {
        String path = "/emsapi/database/backup";
        JSONObject before = new JSONObject(read(path, "application/getDatabaseBackupInfo.v1+json"));
        JSONObject restore = new JSONObject();
        // Five settings from the GET form the restore body; isPWDChanged false and the
        // administrator's password complete it.
        for (String key : new String[] {"dailyTime", "noOfBackup", "backupDir", "enableEmailAlert", "timezone"}) {
            restore.put(key, before.get(key));
        }
        restore.put("isPWDChanged", false).put("userPassword", "s3cret");
        Path mailConf = Path.of("home", "conf", "mail.conf");
        byte[] mailBefore = Files.exists(mailConf) ? Files.readAllBytes(mailConf) : null;
        try {
            // An SMTP server is configured first; mail.conf was snapshotted above and is put back
            // in finally.
            expect(204, "PUT", "/emsapi/smtp", "application/smtpSettings.v1+json",
                    "{\"host\":\"127.0.0.1\",\"port\":\"2525\",\"auth\":\"false\",\"fromAddress\":\"admin@example.org\",\"fromName\":\"Admin\"}");
            HttpResponse<String> refused = call("PUT", path, "application/saveDatabaseBackup.v1+json", new JSONObject(restore.toString()).put("userPassword", "wrong").toString());
            // Integer division by 100 turns any 4xx status into 4, so the exact refusal code does
            // not matter, only that the wrong password did not save.
            assertEquals(4, refused.statusCode() / 100, refused.body());
            // Only noOfBackup changes, to one above the current count, so reading it back shows
            // the save.
            JSONObject changed = new JSONObject(restore.toString()).put("noOfBackup", before.getInt("noOfBackup") + 1);
            HttpResponse<String> saved = call("PUT", path, "application/saveDatabaseBackup.v1+json", changed.toString());
            assertEquals(2, saved.statusCode() / 100, saved.body());
            assertEquals(before.getInt("noOfBackup") + 1, new JSONObject(read(path, "application/getDatabaseBackupInfo.v1+json")).getInt("noOfBackup"));
        } finally {
            call("PUT", path, "application/saveDatabaseBackup.v1+json", restore.toString());
            if (mailBefore == null) {
                Files.deleteIfExists(mailConf);
            } else {
                Files.write(mailConf, mailBefore);
            }
        }
        // After the restore the count is back to what it was.
        assertEquals(before.getInt("noOfBackup"), new JSONObject(read(path, "application/getDatabaseBackupInfo.v1+json")).getInt("noOfBackup"));

        // /tmp is expected to pass the check, answering 200 with SDBBCK005 in statusCode.
        HttpResponse<String> writable = call("POST", "/emsapi/database/checkBackupPath", "application/checkPathAccessible.v1+json", "{\"backupDir\":\"/tmp\"}");
        assertEquals(200, writable.statusCode(), writable.body());
        assertEquals("SDBBCK005", new JSONObject(writable.body()).getString("statusCode"), writable.body());
        // A path under /proc with a run-unique name is expected to be missing, and the check
        // answers 400 with an errorCode.
        HttpResponse<String> missing = call("POST", "/emsapi/database/checkBackupPath", "application/checkPathAccessible.v1+json",
                "{\"backupDir\":\"/proc/emsw-" + System.nanoTime() + "/none\"}");
        assertEquals(400, missing.statusCode(), missing.body());
        assertTrue(new JSONObject(missing.body()).has("errorCode"), missing.body());
    }
    @Test
    void databaseBackupScheduleRefusedForItsPathKeepsItsTime() throws Exception {
        String path = "/emsapi/database/backup";
        String before = new JSONObject(read(path, "application/getDatabaseBackupInfo.v1+json")).getString("dailyTime");
        Path mailConf = Path.of("home", "conf", "mail.conf");
        byte[] mailBefore = Files.exists(mailConf) ? Files.readAllBytes(mailConf) : null;
        try {
            expect(204, "PUT", "/emsapi/smtp", "application/smtpSettings.v1+json",
                    "{\"host\":\"127.0.0.1\",\"port\":\"2525\",\"auth\":\"false\",\"fromAddress\":\"admin@example.org\",\"fromName\":\"Admin\"}");
            // The time sent differs from the current one whatever it is, 03:16:00 when the current
            // time is 03:15:00 and 03:15:00 otherwise, so an unchanged dailyTime shows nothing was
            // saved.
            String time = before.equals("03:15:00") ? "03:16:00" : "03:15:00";
            // The relative backupDir is the value expected to make the save fail; the other
            // fields, the password included, are the kind the accepted save sends.
            HttpResponse<String> refused = call("PUT", path, "application/saveDatabaseBackup.v1+json", new JSONObject().put("dailyTime", time).put("noOfBackup", 3)
                    .put("backupDir", "relative/backups").put("enableEmailAlert", false).put("isPWDChanged", false).put("userPassword", "s3cret").toString());
            // Any status of 400 or above counts as refused.
            assertTrue(refused.statusCode() >= 400, refused.body());
        } finally {
            if (mailBefore == null) {
                Files.deleteIfExists(mailConf);
            } else {
                Files.write(mailConf, mailBefore);
            }
        }
        assertEquals(before, new JSONObject(read(path, "application/getDatabaseBackupInfo.v1+json")).getString("dailyTime"));
    }
    @Test
    void proxyCertificateIsKeptForTheCustomer() throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String[] certificate = selfSigned("proxy-" + System.nanoTime() + ".example.org", generator.generateKeyPair(), 30);
        // The default customer's id selects which rows of CustomerRootCertificate are snapshotted
        // and later replaced.
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        java.util.List<Object[]> before = new java.util.ArrayList<>();
        for (Object[] row : rows("CustomerRootCertificate")) {
            // The first column is the customer id; it may come back as any Number type, so it is
            // compared through longValue.
            if (((Number) row[0]).longValue() == customer) {
                before.add(row);
            }
        }
        String path = "/emsapi/certificate/proxy";
        try {
            // An unreadable certificate gets an empty JSON object as the whole body.
            assertEquals("{}", call("POST", path, "application/importCertificateData.v1+json", "{\"proxyCertificate\":\"not a certificate\"}").body());
            HttpResponse<String> imported = call("POST", path, "application/importCertificateData.v1+json",
                    new JSONObject().put("proxyCertificate", certificate[0]).put("proxyCertFilename", "emsw-proxy.crt").toString());
            assertEquals(200, imported.statusCode(), imported.body());
            // The accepted import answers a proxyStatusCode of 80048.
            assertEquals(80048, new JSONObject(imported.body()).getLong("proxyStatusCode"), imported.body());
            JSONObject details = new JSONObject(read(path, "application/certificateDetails.v1+json"));
            assertTrue(details.getBoolean("isProxyCertImported"), details.toString());
            assertEquals("emsw-proxy.crt", details.getString("proxyCertFilename"), details.toString());
        } finally {
            // All of the customer's rows go, then the snapshot's five-column rows are reinserted.
            execute("DELETE FROM CustomerRootCertificate WHERE CUSTOMER_ID = ?", customer);
            for (Object[] row : before) {
                execute("INSERT INTO CustomerRootCertificate VALUES (?, ?, ?, ?, ?)", row);
            }
        }
    }
    @Test
    void helpDeskAddsEditsAndDeletesAnAnnouncementWithAKey() throws Exception {
        // A key made through the port for the administrator with the Tools scope; the true flag is
        // the one the key in the scope test passes as false.
        String key = TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Tools");
        // n % 1,000,000,000 keeps at most nine digits, so the domain name has at most 11
        // characters.
        String domain = "hd" + System.nanoTime() % 1_000_000_000L;
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        // Three resources in the domain: one named after the domain with type 5, and alice and bob
        // with type 2, the users the announcement targets.
        execute("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 5, ?), ('alice', ?, 2, ?), ('bob', ?, 2, ?)",
                domain, domain, customer, domain, customer, domain, customer);
        // %s is the title, filled in by String.format for the add and the edit; START_TIME is now
        // and END_TIME is 0.
        String announcement = "{\"details\":{\"TITLE\":\"%s\",\"MESSAGE\":\"restart tonight\",\"START_TIME\":\"" + System.currentTimeMillis()
                + "\",\"END_TIME\":\"0\"},\"Target_Details\":{\"Domain\":[{\"Domain_Name\":\"" + domain + "\",\"user\":[\"alice\",\"bob\"]}]}}";
        JSONObject added = new JSONObject(withKey("POST", "/APIServlet/announcement?OPERATION_NAME=AddAnnouncement", key, String.format(announcement, domain + " maintenance")).body());
        // The new announcement's collection id sits under operation.Details.
        long first = added.getJSONObject("operation").getJSONObject("Details").getLong("COLLECTIONID");
        String targets = "SELECT COUNT(*) FROM CollnToResources c JOIN Resource r ON r.RESOURCE_ID = c.RESOURCE_ID WHERE c.COLLECTION_ID = ? AND r.DOMAIN_NETBIOS_NAME = ?";
        // Polls once a second, for up to 30 tries, until both users' rows appear, so rows added
        // after the answer are still counted.
        for (int i = 0; i < 30 && id(targets, first, domain) < 2; i++) {
            Thread.sleep(1000);
        }
        assertEquals(2, id(targets, first, domain), "both users of the workgroup");
        // Joins the announcement through its config data item to the collection and expects
        // exactly one with this title.
        assertEquals(1, id("SELECT COUNT(*) FROM AnnouncementToolConfig a JOIN ConfigDataItem i ON i.CONFIG_DATA_ITEM_ID = a.CONFIG_DATA_ITEM_ID "
                + "JOIN CfgDataToCollection c ON c.CONFIG_DATA_ID = i.CONFIG_DATA_ID WHERE c.COLLECTION_ID = ? AND a.ANNOUNCEMENT_HEADING = ?", first, domain + " maintenance"));

        // The edit posts to the first collection id and answers a new one.
        JSONObject edited = new JSONObject(withKey("POST", "/APIServlet/announcement/" + first + "?OPERATION_NAME=EditAnnouncement", key, String.format(announcement, domain + " moved")).body());
        long second = edited.getJSONObject("operation").getJSONObject("Details").getLong("COLLECTIONID");
        // The new collection has state 0, while the first one now has state 3.
        assertEquals(0, id("SELECT COLLECTION_STATE FROM Collection WHERE COLLECTION_ID = ?", second), edited.toString());
        assertEquals(3, id("SELECT COLLECTION_STATE FROM Collection WHERE COLLECTION_ID = ?", first), "the edited announcement is replaced");

        // The delete needs no body; its result status must be Success, and the collection then has
        // state 3 like the edited one.
        JSONObject deleted = new JSONObject(withKey("POST", "/APIServlet/announcement/" + second + "?OPERATION_NAME=DeleteAnnouncement", key, null).body());
        assertEquals("Success", deleted.getJSONObject("operation").getJSONObject("result").getString("status"), deleted.toString());
        assertEquals(3, id("SELECT COLLECTION_STATE FROM Collection WHERE COLLECTION_ID = ?", second));
    }

    @Test
    void helpDeskAddsARemoteOfficeThatFollowsTheCustomersDefaultPolicyAndRenamesIt() throws Exception {
        String office = "hd-office-" + System.nanoTime();
        // A key with the Common scope makes both office requests here.
        String key = TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Common");
        // Default%20Customer is the URL-encoded Default Customer.
        String answer = withKey("POST", "/DCRequestHandler?action=addRemoteOffice&remoteOfficeName=" + office + "&accountName=Default%20Customer", key, null).body();
        assertTrue(answer.contains("BranchOffice " + office + " added successfully."), answer);
        // The office must be linked to a replication policy marked IS_DEFAULT.
        assertEquals(1, id("SELECT COUNT(*) FROM BranchOfficeDetails b JOIN PolicyToBranchOfficeRel r ON r.BRANCH_OFFICE_ID = b.BRANCH_OFFICE_ID "
                + "JOIN ReplicationPolicyDetails p ON p.POLICY_ID = r.POLICY_ID WHERE b.BRANCH_OFFICE_NAME = ? AND p.IS_DEFAULT", office));
        // the help desk's system user, which the rename reads the office as, manages all computers
        answer = withKey("POST", "/DCRequestHandler?action=addRemoteOffice&remoteOfficeName=" + office + "-b&oldRemoteOfficeName=" + office + "&accountName=Default%20Customer", key, null).body();
        // The rename is the same addRemoteOffice action with oldRemoteOfficeName set; afterwards
        // no office keeps the old name.
        assertTrue(answer.contains("BranchOffice " + office + "-b modified successfully."), answer);
        assertEquals(0, id("SELECT COUNT(*) FROM BranchOfficeDetails WHERE BRANCH_OFFICE_NAME = ?", office));
    }

    /** A help desk's new account (no old name) is added as a customer beside the default one, which keeps its name. */
    @Test
    void helpDeskAddsANewAccountAsACustomer() throws Exception {
        String account = "hd-new-account-" + System.nanoTime();
        String key = TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Common");
        // addAccount with only accountName; success is recognised by the status attribute in the
        // body.
        String answer = withKey("POST", "/DCRequestHandler?action=addAccount&accountName=" + account, key, null).body();
        assertTrue(answer.contains("status=\"success\""), answer);
        assertEquals(1, id("SELECT COUNT(*) FROM CustomerInfo WHERE CUSTOMER_NAME = ?", account));
        // Exactly one Default Customer remains after the add.
        assertEquals(1, id("SELECT COUNT(*) FROM CustomerInfo WHERE CUSTOMER_NAME = 'Default Customer'"));
    }

    /** An office of an account the server does not know yet adds the account as a customer, and is renamed under it. */
    @Test
    void helpDeskAddsAndRenamesAnOfficeOfANewAccount() throws Exception {
        String account = "hd-account-" + System.nanoTime();
        String key = TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Common");
        // The account name is unknown to the server, so this first add also creates the customer.
        String answer = withKey("POST", "/DCRequestHandler?action=addRemoteOffice&remoteOfficeName=" + account + "-a&accountName=" + account, key, null).body();
        assertTrue(answer.contains("BranchOffice " + account + "-a added successfully."), answer);
        answer = withKey("POST", "/DCRequestHandler?action=addRemoteOffice&remoteOfficeName=" + account + "-b&oldRemoteOfficeName=" + account + "-a&accountName=" + account, key, null).body();
        assertTrue(answer.contains("BranchOffice " + account + "-b modified successfully."), answer);
        // Only one office remains under the new customer after the rename, and it carries the new
        // name.
        assertEquals(1, id("SELECT COUNT(*) FROM BranchOfficeDetails b JOIN CustomerInfo c ON c.CUSTOMER_ID = b.CUSTOMER_ID WHERE c.CUSTOMER_NAME = ?", account));
        assertEquals(1, id("SELECT COUNT(*) FROM BranchOfficeDetails WHERE BRANCH_OFFICE_NAME = ?", account + "-b"));
        // deleting the account's customer takes its offices and their settings with it
        long customer = id("SELECT CUSTOMER_ID FROM CustomerInfo WHERE CUSTOMER_NAME = ?", account);
        // deleteCustomer takes the customer id found by name, and the body must contain Success.
        assertTrue(withKey("POST", "/DCOperationsServlet?operation=deleteCustomer&customerID=" + customer, key, null).body().contains("Success"));
        // One query sums three counts, so a leftover row in any of the three tables makes the
        // result nonzero.
        assertEquals(0, id("SELECT (SELECT COUNT(*) FROM BranchOfficeDetails WHERE CUSTOMER_ID = ?) + (SELECT COUNT(*) FROM RCPerformanceSettings WHERE CUSTOMER_ID = ?)"
                + " + (SELECT COUNT(*) FROM DefaultBranchOffice WHERE CUSTOMER_ID = ?)", customer, customer, customer));
    }

    /**
     * The help desk's site sync adds the offices of a known and of a new account, and a sync that
     * fails (an empty one, whose summary finds no help desk server to go to) ends, so the next is taken.
     */
    @Test
    void helpDeskSiteSyncAddsTheOfficesAndEndsEvenWhenItFails() throws Exception {
        String n = "hd-sync-" + System.nanoTime();
        String key = TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Common");
        // The sync goes to the same action as the office add, with format=json and the sites as
        // the body.
        String sync = "/DCRequestHandler?action=addRemoteOffice&format=json";
        // Two sites: one under Default Customer, and one under the new account n marked
        // defaultSite.
        String sites = new JSONArray().put(new JSONObject().put("accountName", "Default Customer").put("remoteOfficeName", n + "-a"))
                .put(new JSONObject().put("accountName", n).put("remoteOfficeName", n + "-b").put("defaultSite", true)).toString();
        // The sync's running flag lives in IntegrationParams; only the value 'true' counts as
        // running.
        String running = "SELECT COUNT(*) FROM IntegrationParams WHERE PARAM_NAME = 'SdpSyncInProgress' AND PARAM_VALUE = 'true'";
        // Waits up to 100 times 100 ms, 10 seconds, for any earlier sync to end, so this one
        // starts after it.
        for (int i = 0; i < 100 && id(running) > 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(withKey("POST", sync, key, sites).body().contains("status=\"success\""));
        // AND binds tighter than OR, so this counts the -a office under Default Customer plus the
        // -b office under account n; each pair of conditions is one case.
        String offices = "SELECT COUNT(*) FROM BranchOfficeDetails b JOIN CustomerInfo c ON c.CUSTOMER_ID = b.CUSTOMER_ID"
                + " WHERE c.CUSTOMER_NAME = 'Default Customer' AND b.BRANCH_OFFICE_NAME = ? OR c.CUSTOMER_NAME = ? AND b.BRANCH_OFFICE_NAME = ?";
        // Polls for up to 10 seconds until both offices exist and the flag has cleared.
        for (int i = 0; i < 100 && (id(offices, n + "-a", n, n + "-b") < 2 || id(running) > 0); i++) {
            Thread.sleep(100);
        }
        assertEquals(2, id(offices, n + "-a", n, n + "-b"));
        assertEquals(0, id(running), "the sync has ended");
        // The empty array is still answered at once with success; the check that follows is only
        // that its run ends.
        assertTrue(withKey("POST", sync, key, "[]").body().contains("status=\"success\""));
        for (int i = 0; i < 100 && id(running) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, id(running), "the failed sync has ended");
    }

    @Test
    void helpDeskPluginReadsTheCustomerAddsAUserAndChangesItsPasswordWithAKey() throws Exception {
        String key = TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Common");
        com.me.devicemanagement.framework.server.customer.CustomerInfoUtil customers = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance();
        long customer = customers.getDefaultCustomer();
        // The customer name is URL-encoded, since names may hold spaces.
        String byName = "&customerName=" + java.net.URLEncoder.encode(customers.getCustomerNameFromID(customer), "UTF-8");
        // Two servlets answer the same lookup by name: one with the customer id, the other with an
        // Available status.
        assertTrue(withKey("GET", "/DCOperationsServlet?operation=getCustomerID" + byName, key, null).body().contains("customerId=\"" + customer + "\""));
        assertTrue(withKey("GET", "/DCRequestHandler?action=getCustomerID" + byName, key, null).body().contains("status=\"Available\""));
        assertTrue(withKey("GET", "/SDPDCRequestHandler?action=isServerRunning", key, null).body().contains("status=\"running\""));

        String user = "hd-" + System.nanoTime();
        // The password travels in the query string.
        String added = withKey("POST", "/DCOperationsServlet?operation=addUser&userName=" + user + "&password=Hd-pass-123&roleId=Administrator", key, null).body();
        assertTrue(added.contains("<operationstatus>Success</operationstatus>"), added);
        assertEquals(1, id("SELECT COUNT(*) FROM AaaLogin WHERE NAME = ?", user));
        // modifyUser changes the password through newpassword and keeps the Administrator role.
        String modified = withKey("POST", "/DCOperationsServlet?operation=modifyUser&userName=" + user + "&newpassword=Hd-pass-456&roleId=Administrator", key, null).body();
        assertTrue(modified.contains("<operationstatus>Success</operationstatus>"), modified);
        assertEquals(1, id("SELECT COUNT(*) FROM AaaUserContactInfo c JOIN AaaLogin l ON l.USER_ID = c.USER_ID WHERE l.NAME = 'admin'"), "the shipped administrator's contact rows, which modifyUser joins");
        String roles = "SELECT r.ROLE_ID FROM AaaAuthorizedRole r JOIN AaaAccount a ON a.ACCOUNT_ID = r.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = ";
        // roles is a query prefix; its two copies joined by EXCEPT give the roles admin holds and
        // the new user lacks, and the count of those other than All_Managed_NetworkDevices must be
        // 0.
        assertEquals(0, id("SELECT COUNT(*) FROM (" + roles + "'admin' EXCEPT " + roles + "?) m JOIN AaaRole o ON o.ROLE_ID = m.ROLE_ID WHERE o.NAME <> 'All_Managed_NetworkDevices'", user),
            "the modified Administrator holds the shipped administrator's roles (but the network devices' scope)");
        // Signs in with Basic credentials built from the new password; a 200 from userMeta shows
        // the change took effect.
        HttpRequest signIn = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/emsapi/uac/userMeta")).header("Authorization",
                "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":Hd-pass-456").getBytes(java.nio.charset.StandardCharsets.UTF_8))).build();
        assertEquals(200, HttpClient.newHttpClient().send(signIn, HttpResponse.BodyHandlers.ofString()).statusCode(), "the new password");
    }

    /** A user the help desk adds later has the inventory alerts off, switches one on and reads it back, as the shipped administrator does. */
    @Test
    void userAddedLaterSwitchesAnInventoryAlertOnAndReadsItBack() throws Exception {
        String user = "hd-alerts-" + System.nanoTime();
        // A Technician added through a key; from here on the user acts with its own Basic
        // credentials, not the administrator's.
        String added = withKey("POST", "/DCOperationsServlet?operation=addUser&userName=" + user + "&password=Al-pass-123&roleId=Technician", TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Common"), null).body();
        assertTrue(added.contains("<operationstatus>Success</operationstatus>"), added);
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":Al-pass-123").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The builder is kept and built three times: for the first read, as the URI source of the
        // update, and for the read back.
        HttpRequest.Builder read = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/inventory/configureAlerts"))
                .header("Authorization", basic).header("Accept", "application/getConfigureAlerts.v1+json");
        JSONObject alerts = new JSONObject(HttpClient.newHttpClient().send(read.build(), HttpResponse.BodyHandlers.ofString()).body());
        // The new user starts with the printer-added alert off.
        assertFalse(alerts.getJSONObject("hardware").getJSONObject("added").getJSONObject("printer").getBoolean("enabled"), alerts.toString());
        alerts.getJSONObject("hardware").getJSONObject("added").getJSONObject("printer").put("enabled", true);
        // The whole object read is sent back with only the printer flag changed, with separate
        // media types for the request and the answer.
        HttpRequest update = HttpRequest.newBuilder(read.build().uri()).header("Authorization", basic).header("Content-Type", "application/updateConfigureAlerts.v1+json")
                .header("Accept", "application/updateConfigureAlertsStatus.v1+json").PUT(HttpRequest.BodyPublishers.ofString(alerts.toString())).build();
        String saved = HttpClient.newHttpClient().send(update, HttpResponse.BodyHandlers.ofString()).body();
        assertEquals("success", new JSONObject(saved).getString("status"), saved);
        JSONObject hardware = new JSONObject(HttpClient.newHttpClient().send(read.build(), HttpResponse.BodyHandlers.ofString()).body()).getJSONObject("hardware");
        assertTrue(hardware.getJSONObject("added").getJSONObject("printer").getBoolean("enabled"), hardware.toString());
        // bios stays off, so only the flag that changed was saved as on.
        assertFalse(hardware.getJSONObject("added").getJSONObject("bios").getBoolean("enabled"));
    }

    @Test
    void announcementTextBeyondAsciiIsStoredAsSent() throws Exception {
        String key = TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Tools");
        String domain = "hu" + System.nanoTime() % 1_000_000_000L;
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        // Only one user, alice, is targeted this time.
        execute("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 5, ?), ('alice', ?, 2, ?)", domain, domain, customer, domain, customer);
        // the two bytes of the closing "é" are the body's 1024th and 1025th
        String message = "a".repeat(1000) + "é";
        // MESSAGE is the first key in the body, so the 23 bytes of {"details":{"MESSAGE":" before
        // it fix where the é falls; ofString encodes the body as UTF-8, in which é takes two
        // bytes.
        String announcement = "{\"details\":{\"MESSAGE\":\"" + message + "\",\"TITLE\":\"" + domain + "\",\"START_TIME\":\"" + System.currentTimeMillis()
                + "\",\"END_TIME\":\"0\"},\"Target_Details\":{\"Domain\":[{\"Domain_Name\":\"" + domain + "\",\"user\":[\"alice\"]}]}}";
        // The answer is not read; the check is the stored row.
        withKey("POST", "/APIServlet/announcement?OPERATION_NAME=AddAnnouncement", key, announcement);
        // The description must equal the message exactly, é included.
        assertEquals(1, id("SELECT COUNT(*) FROM AnnouncementToolConfig WHERE ANNOUNCEMENT_HEADING = ? AND DESCRIPTION = ?", domain, message));
    }

    @Test
    void helpDeskKeyServesOnlyItsScopeAndItsPermissions() throws Exception {
        // false in place of true gives the key whose addUser request below answers an empty body.
        String readOnly = TestUsers.apiKey(server.getPort(), admin, "s3cret", false, "Common");
        // A read of the customer still works with this key.
        assertTrue(withKey("GET", "/DCOperationsServlet?operation=getCustomerID", readOnly, null).body().contains("CustomerInfo"));
        String user = "hd-" + System.nanoTime();
        // addUser with this key answers an empty body and adds no login.
        assertEquals("", withKey("POST", "/DCOperationsServlet?operation=addUser&userName=" + user + "&password=Hd-pass-123&roleId=Administrator", readOnly, null).body());
        assertEquals(0, id("SELECT COUNT(*) FROM AaaLogin WHERE NAME = ?", user));
        // A key with true but only the Common scope cannot delete an announcement: the result
        // status is Failed.
        assertEquals("Failed", new JSONObject(withKey("POST", "/APIServlet/announcement?OPERATION_NAME=DeleteAnnouncement", TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Common"), null).body())
                .getJSONObject("operation").getJSONObject("result").getString("status"), "no Tools scope");
    }

    @Test
    void userOfARoleWithAConfigurationFeatureSeesTheKindsItGrants() throws Exception {
        String role = "config-kinds-" + System.nanoTime();
        // A Configurations module entry with flag 0 true, flags -1, 1 and 2 false, and feature 7
        // selected.
        JSONObject configurations = new JSONObject().put("value", "Configurations").put("-1", false).put("0", true).put("1", false).put("2", false)
                .put("moduleId", 1).put("selectedFeatures", new JSONArray().put(7));
        JSONObject roleDetails = new JSONObject().put("desktopCentral", new JSONObject().put("modules", new JSONArray().put(configurations)));
        // The role is made by the administrator through /dcapi/roles and must answer 200.
        HttpResponse<String> made = call("POST", "/dcapi/roles", "application/addRole.v1+json", new JSONObject().put("roleName", role).put("roleDetails", roleDetails).toString());
        assertEquals(200, made.statusCode(), made.body());
        String user = "cfgf-" + System.nanoTime();
        // The user gets the new role by its name as roleId.
        String added = withKey("POST", "/DCOperationsServlet?operation=addUser&userName=" + user + "&password=Cf-pass-123&roleId=" + role, TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Common"), null).body();
        assertTrue(added.contains("Success"), added);
        long userId = id("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", user);
        long customer = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getDefaultCustomer();
        // the user's configurations of a configuration kind, which the feature grants, and of a software deployment kind, which it does not
        for (int config : new int[] {121, 124}) {
            // nanoTime serves as the collection id and, below, as the config data id of the same
            // configuration.
            long collection = System.nanoTime();
            // Each configuration is a config collection in state 0 mapped to the new user, the
            // default customer and status 1, with one config data row of the given kind.
            execute("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, IS_CONFIG_COLLECTION, SHOW_IN_VIEW, COLLECTION_STATE) VALUES (?, 'cfgf', TRUE, TRUE, 0)", collection);
            execute("INSERT INTO DCUsersCollectionMapping (COLLECTION_ID, DC_USER_ID) VALUES (?, ?)", collection, userId);
            execute("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (?, ?)", collection, customer);
            execute("INSERT INTO CollectionStatus (COLLECTION_ID, STATUS) VALUES (?, 1)", collection);
            execute("INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (?, ?)", collection, config);
            execute("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", collection, collection);
        }
        HttpRequest count = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/configuration/getConfigCount"))
                .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":Cf-pass-123").getBytes())).header("Accept", "application/configCount.v1+json").build();
        String counted = HttpClient.newHttpClient().send(count, HttpResponse.BodyHandlers.ofString()).body();
        // createdByMe must be 1: of the two configurations the user owns, only the kind the
        // feature grants is counted.
        assertEquals(1, new JSONObject(counted).getInt("createdByMe"), counted);
    }
}
