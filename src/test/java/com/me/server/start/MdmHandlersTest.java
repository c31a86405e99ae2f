/*
 * Starts one server on a free port and one administrator user, then calls MDM API handlers under
 * /api/v1/mdm and checks their answers and the rows they leave. Most tests take a fresh customer
 * id and send it in X-Customer, so counts and lists such as doc_count or template_count see only
 * that test's data; the customer test uses id 1. The helpers stack: send builds the request, its
 * shorter form fixes the JSON content type, expect checks the status and parses the body, and
 * upload posts raw file content and returns the file_id that the document and import requests pass
 * on. Rows a handler needs but that no request creates (groups, devices, tags, profiles, reports)
 * are inserted directly through id, and background imports are polled until their status_id
 * reaches 2 or the loop gives up.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;

/** The MDM API request handlers reached through the addresses of their resources (/api/v1/mdm). */
class MdmHandlersTest {

    /**
     * Shared by every test: started once in start and stopped once in stop.
     */
    private static ServerStart server;
    /**
     * Created in start; every request authenticates as this user with the password "s3cret".
     */
    private static TestUsers.User user;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port, read back through server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanosecond suffix keeps the login name unique across runs on the same database.
            user = TestUsers.add(c, "mdmhandler-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Mobile_Devices", "Common_Admin");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The answer to a request of the MDM API for the customer, with the JSON body (none when null). */
    private static HttpResponse<String> send(long customer, String method, String path, String json) throws Exception {
        // Every JSON request goes through here, so all of them declare application/json.
        return send(customer, method, path, "application/json", json);
    }

    /** As send, the body of the content type (none named when null). */
    private static HttpResponse<String> send(long customer, String method, String path, String contentType, String body) throws Exception {
        // Each request carries the user's basic credentials, the MDM Accept pair and the customer
        // in X-Customer; the path is appended to /api/v1/mdm/.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/api/v1/mdm/" + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", "application/mdm.v1+json, application/json")
                .header("X-Customer", String.valueOf(customer))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // With a null content type no Content-Type header is set; upload relies on this to post
        // the raw file text.
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // A new HttpClient per call; the answer body is read as a string.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The JSON body of a request for the customer that must answer the status. */
    private static JSONObject expect(long customer, int status, String method, String path, String json) throws Exception {
        HttpResponse<String> response = send(customer, method, path, json);
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        // An empty body, as with the 204 of a delete, becomes an empty object instead of a JSON
        // parse error.
        return response.body().isEmpty() ? new JSONObject() : new JSONObject(response.body());
    }

    private static long id(String sql, Object... values) throws Exception {
        // Each call uses its own connection; inserts end in RETURNING so that every statement
        // yields one number.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    /** A customer id no other test uses. */
    private static long newCustomer() {
        // Ids fall from 710,000,000 to 809,999,999 for a non-negative clock, e.g. nanoTime
        // 5,000,000,042 leaves 42 and gives 710,000,042; a negative nanoTime gives a negative
        // remainder and a lower id.
        return 710_000_000L + System.nanoTime() % 100_000_000L;
    }

    /** A file of the customer uploaded at the MDM API's files address; its id. */
    private static long upload(long customer, String name, String content) throws Exception {
        // The file name rides in the query string and the content is the whole body; the returned
        // file_id is what later requests refer to.
        HttpResponse<String> response = send(customer, "POST", "files?file_name=" + name, null, content);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getLong("file_id");
    }

    @Test
    void documentsAndDocumentPoliciesAreAddedReadTaggedCountedAndRemovedAtTheirAddresses() throws Exception {
        long customer = newCustomer();
        // The document is made from the uploaded file, and its name reads back as the file name
        // without its extension: handbook.txt becomes handbook.
        long docId = expect(customer, 200, "POST", "docs", new JSONObject().put("file_id", upload(customer, "handbook.txt", "read me")).toString()).getLong("doc_id");
        assertEquals("handbook", expect(customer, 200, "GET", "docs/" + docId, null).getString("doc_name"));
        // A count of exactly 1 holds because the customer is fresh.
        assertEquals(1, expect(customer, 200, "GET", "docs/count", null).getInt("doc_count"));
        // The tag is inserted for the same customer; the PUT with doc and tag lists tags the
        // document, and filtering by tag_id must then find it.
        long tagId = id("INSERT INTO DocumentTags (TAG_NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING TAG_ID", "hr-" + System.nanoTime(), customer);
        expect(customer, 200, "PUT", "docs", "{\"docs\":[" + docId + "],\"tags\":[" + tagId + "]}");
        assertEquals(1, expect(customer, 200, "GET", "docs?tag_id=" + tagId, null).getJSONArray("docs").length());
        // The delete answers 204 and the count drops back to 0.
        expect(customer, 204, "DELETE", "docs/" + docId, null);
        assertEquals(0, expect(customer, 200, "GET", "docs/count", null).getInt("doc_count"));

        // The id is read under the key docpolic_id, the name this handler answers with.
        long policyId = expect(customer, 200, "POST", "docpolicies", "{\"config_name\":\"read only\",\"document_share\":1}").getLong("docpolic_id");
        JSONArray policy = expect(customer, 200, "GET", "docpolicies/" + policyId, null).getJSONArray("policy");
        assertEquals(1, policy.length());
        assertEquals(1, policy.getJSONObject(0).getInt("document_share"));
        // A different customer gets 404 for the same policy id, so the policy is found only under
        // its own customer.
        expect(newCustomer(), 404, "GET", "docpolicies/" + policyId, null);
    }

    @Test
    void csvUserImportAddsTheUsersOfTheUploadedFileAndReportsItsStatusUntilCleared() throws Exception {
        long customer = newCustomer();
        String email = "csv" + System.nanoTime() + "@example.com";
        // Before any import the status is 0.
        assertEquals(0, expect(customer, 200, "GET", "csvimport/users", null).getInt("status_id"));
        // One row with a unique user name and email, and one row of empty fields; the import must
        // count them as one success and one failure.
        long file = upload(customer, "users.csv", "USER_NAME,DOMAIN_NAME,EMAIL_ADDRESS\nimported" + System.nanoTime() + ",," + email + "\n,,\n");
        // A 202 means the import runs in the background, so the status is polled below.
        expect(customer, 202, "POST", "csvimport/users", "{\"csv_file\":" + file + "}");
        JSONObject status = expect(customer, 200, "GET", "csvimport/users", null);
        // Up to 100 polls 100 ms apart, about ten seconds, until status_id is 2; the assertion
        // after the loop prints the last status if it never gets there.
        for (int i = 0; i < 100 && status.getInt("status_id") != 2; i++) {
            Thread.sleep(100);
            status = expect(customer, 200, "GET", "csvimport/users", null);
        }
        assertEquals(2, status.getInt("status_id"), status.toString());
        assertEquals(1, status.getInt("success"), status.toString());
        assertEquals(1, status.getInt("failure"), status.toString());
        // Exactly one managed user with the email exists under this customer, found through its
        // Resource row.
        assertEquals(1, id("SELECT COUNT(*) FROM ManagedUser u JOIN Resource r ON r.RESOURCE_ID = u.MANAGED_USER_ID WHERE u.EMAIL_ADDRESS = ? AND r.CUSTOMER_ID = ?", email, customer));
        // Deleting the import status resets it to 0.
        expect(customer, 204, "DELETE", "csvimport/users", null);
        assertEquals(0, expect(customer, 200, "GET", "csvimport/users", null).getInt("status_id"));

        // A file without the user columns and an empty file both get error 51018.
        long noUsers = upload(customer, "nousers.csv", "PHONE_NUMBER\n123\n");
        assertEquals("51018", expect(customer, 400, "POST", "csvimport/users", "{\"csv_file\":" + noUsers + "}").getString("error_code"));
        assertEquals("51018", expect(customer, 400, "POST", "csvimport/users", "{\"csv_file\":" + upload(customer, "empty.csv", "") + "}").getString("error_code"));
        // A file id a million past a real one is answered 404 with COM0008.
        assertEquals("COM0008", expect(customer, 404, "POST", "csvimport/users", "{\"csv_file\":" + (file + 1_000_000) + "}").getString("error_code"));
        assertEquals(0, expect(customer, 200, "GET", "csvimport/bulk_assign?template_type=22", null).getInt("status_id"));
        // The same status read with template type 11 is refused with 400, while type 22 answers 0.
        expect(customer, 400, "GET", "csvimport/bulk_assign?template_type=11", null);
    }

    @Test
    void csvGroupMoveMovesTheDevicesOfTheFileToTheNamedGroupAndCompletes() throws Exception {
        long customer = newCustomer();
        long[] groups = new long[2];
        // Two groups, sales and field, each with the CustomGroup and CustomGroupExtn rows, the
        // latter created by the test user.
        for (int i = 0; i < 2; i++) {
            groups[i] = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, ?) RETURNING RESOURCE_ID", i == 0 ? "sales" : "field", customer);
            id("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 6, 1) RETURNING RESOURCE_ID", groups[i]);
            id("INSERT INTO CustomGroupExtn (RESOURCE_ID, CREATED_BY) VALUES (?, ?) RETURNING RESOURCE_ID", groups[i], user.userId());
        }
        // One model row shared by both devices.
        long model = id("INSERT INTO MdModelInfo (MODEL_NAME, MODEL_TYPE) VALUES ('iPhone', 1) RETURNING MODEL_ID");
        StringBuilder csv = new StringBuilder("UDID,SOURCE_GROUP_NAME,TARGET_GROUP_NAME\n");
        // Each device starts in sales, and its CSV line names it by its UDID "udid-<resource id>"
        // and moves it from sales to field by group name.
        for (int i = 0; i < 2; i++) {
            long device = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "phone-" + i, customer);
            id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 1, 2) RETURNING RESOURCE_ID", device, "udid-" + device);
            id("INSERT INTO MdDeviceInfo (RESOURCE_ID, MODEL_ID) VALUES (?, ?) RETURNING RESOURCE_ID", device, model);
            id("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?) RETURNING MEMBER_RESOURCE_ID", groups[0], device);
            csv.append("udid-").append(device).append(",sales,field\n");
        }
        expect(customer, 202, "POST", "csvimport/move_devices", "{\"csv_file\":" + upload(customer, "move.csv", csv.toString()) + "}");
        JSONObject status = expect(customer, 200, "GET", "csvimport/move_devices", null);
        // Up to 300 polls 100 ms apart, about thirty seconds; a success count of 2 and two members
        // in field together show both devices moved.
        for (int i = 0; i < 300 && status.getInt("status_id") != 2; i++) {
            Thread.sleep(100);
            status = expect(customer, 200, "GET", "csvimport/move_devices", null);
        }
        assertEquals(2, status.getInt("success"), status.toString());
        assertEquals(2, id("SELECT COUNT(*) FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ?", groups[1]));
    }

    /**
     * The deprovision import fails on a body without its wipe fields (the read of the first missing key throws), and with them
     * refuses the file, as the web content filter import refuses a payload's URL file: neither's processing is here.
     */
    @Test
    void deprovisionAndWebContentFilterImportsRefuseTheFileWithJsonErrors() throws Exception {
        long customer = newCustomer();
        long devices = upload(customer, "devices.csv", "SERIAL_NUMBER\nC02X1\n");
        HttpResponse<String> noWipe = send(customer, "POST", "csvimport/deprovision", "{\"csv_file\":" + devices + "}");
        assertEquals(500, noWipe.statusCode());
        assertTrue(noWipe.body().contains("wipe_type"), noWipe.body());
        // With the wipe fields present the file itself is refused with CSV0003.
        assertEquals("CSV0003", expect(customer, 400, "POST", "csvimport/deprovision",
                "{\"csv_file\":" + devices + ",\"wipe_type\":1,\"wipe_reason\":1,\"other_reason\":\"lost\"}").getString("error_code"));
        // The web content filter needs a profile of the customer linked to a collection through
        // both ProfileToCollection and RecentProfileToColln.
        long profileId = id("INSERT INTO Profile (PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE) VALUES (?, 1, 1) RETURNING PROFILE_ID", "wcf-" + System.nanoTime());
        id("INSERT INTO ProfileToCustomerRel (PROFILE_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING PROFILE_ID", profileId, customer);
        long collectionId = id("INSERT INTO Collection (COLLECTION_NAME) VALUES ('wcf') RETURNING COLLECTION_ID");
        id("INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING PROFILE_ID", collectionId, profileId);
        id("INSERT INTO RecentProfileToColln (COLLECTION_ID, PROFILE_ID) VALUES (?, ?) RETURNING PROFILE_ID", collectionId, profileId);
        long urls = upload(customer, "urls.csv", "URL\nhttps://www.example.com\n");
        assertEquals("CSV0003", expect(customer, 400, "POST", "csvimport/web_content_filter", "{\"csv_file\":" + urls + ",\"profile_id\":" + profileId
                + ",\"payload_name\":\"macwebcontentfilterpolicy\",\"url_filter_type\":true}").getString("error_code"));
        // After the refusal the import status is still 0, so no import was started.
        assertEquals(0, expect(customer, 200, "GET", "csvimport/web_content_filter", null).getInt("status_id"));
    }

    @Test
    void customersAreAddedReadRenamedCheckedAndDeletedAtTheirAddresses() throws Exception {
        String name = "Acme " + System.nanoTime();
        // Customer requests go out with X-Customer 1 rather than a fresh id.
        long customerId = expect(1, 200, "POST", "customers", "{\"customer_name\":\"" + name + "\"}").getLong("customer_id");
        assertEquals(name, expect(1, 200, "GET", "customers/" + customerId, null).getString("customer_name"));
        // The PUT answers with the new name.
        assertEquals(name + " Ltd", expect(1, 200, "PUT", "customers/" + customerId, "{\"customer_name\":\"" + name + " Ltd\"}").getString("customer_name"));
        JSONArray customers = expect(1, 200, "GET", "customers", null).getJSONArray("customers");
        assertTrue(customers.toString().contains(name + " Ltd"), customers.toString());
        // A customer just made has no dedicated technicians.
        assertEquals(false, expect(1, 200, "GET", "customers/" + customerId + "/delete_safe", null).getBoolean("has_dedicated_technicians"));
        // After the 204 delete the customer reads as 404.
        expect(1, 204, "DELETE", "customers/" + customerId, null);
        expect(1, 404, "GET", "customers/" + customerId, null);
    }

    @Test
    void macDirectoryBindTemplateIsAddedAndChangedAndOauthIsAskedOfTheDirectoryClient() throws Exception {
        long customer = newCustomer();
        // The template is posted with one restricted interface, en0; the answer gives its
        // bind_policy_id and domain.
        JSONObject added = expect(customer, 200, "POST", "directory/bindpolicytemplates",
                "{\"domain_name\":\"corp.example.com\",\"user_name\":\"binder\",\"managed_password_id\":7,\"adrestrictddns\":[\"en0\"]}");
        long templateId = added.getLong("bind_policy_id");
        assertEquals("corp.example.com", added.getString("domain_name"), added.toString());
        // Changing a template is a POST to its own address; the new domain is checked in the
        // table, not in the answer.
        expect(customer, 200, "POST", "directory/bindpolicytemplates/" + templateId, "{\"domain_name\":\"ad.example.com\",\"user_name\":\"binder\",\"managed_password_id\":7}");
        assertEquals(1, id("SELECT COUNT(*) FROM ADBindPolicyTemplate WHERE BIND_POLICY_ID = ? AND DOMAIN_NAME = 'ad.example.com'", templateId));
        // Another customer gets 404 for the same template id.
        expect(newCustomer(), 404, "POST", "directory/bindpolicytemplates/" + templateId, "{\"domain_name\":\"x\",\"user_name\":\"y\",\"managed_password_id\":7}");
        // the identity providers' sign-in is an outside party this server does not reach: the handler refuses
        assertEquals("COM0004", expect(customer, 500, "GET", "directory/oauth/3?name=corp.example.com", null).getString("error_code"));
    }

    @Test
    void macDirectoryBindTemplateKeepsItsRestrictedInterfaces() throws Exception {
        JSONObject added = expect(newCustomer(), 200, "POST", "directory/bindpolicytemplates",
                "{\"domain_name\":\"corp.example.com\",\"user_name\":\"binder\",\"managed_password_id\":7,\"adrestrictddns\":[\"en0\"]}");
        // The restricted interface sent on create must be stored as its own row under the
        // template.
        assertEquals(1, id("SELECT COUNT(*) FROM ADBindRestrictedDDNS WHERE BIND_POLICY_ID = ? AND RESTRICTED_INTERFACE = 'en0'", added.getLong("bind_policy_id")));
    }

    @Test
    void homeSummaryReportListsAndChatDetailsAnswerForTheCustomer() throws Exception {
        long customer = newCustomer();
        // The single seeded device, with these type and status codes, must count as one active and
        // no pending device for the customer.
        long device = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "phone-" + System.nanoTime(), customer);
        id("INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 2, 2) RETURNING RESOURCE_ID", device, "udid-" + device);
        JSONObject summary = expect(customer, 200, "GET", "home/summary", null).getJSONObject("summary");
        assertEquals(1, summary.getInt("activeDevice"), summary.toString());
        assertEquals(0, summary.getInt("pendingDevice"), summary.toString());

        // A saved query report owned by the user and tied to the customer; the list must return
        // exactly that report.
        long reportId = id("INSERT INTO CRSaveViewDetails (CRVIEWNAME, QR_QUERY, NUM_OF_RECORDS, USER_ID) VALUES ('devices', 'select 1', 20, ?) RETURNING CRSAVEVIEW_ID", user.userId());
        id("INSERT INTO CRToCustomerRel (CR_VIEW_ID, CUSTOMER_ID) VALUES (?, ?) RETURNING CR_VIEW_ID", reportId, customer);
        JSONArray reports = expect(customer, 200, "GET", "reports/query_reports", null).getJSONArray("query_reports");
        assertEquals(1, reports.length(), reports.toString());
        assertEquals(reportId, reports.getJSONObject(0).getLong("query_id"));
        // The predefined, scheduled and chat detail endpoints are checked only for one key each.
        assertTrue(expect(customer, 200, "GET", "reports/predefined", null).has("categories"));
        assertTrue(expect(customer, 200, "GET", "reports/scheduled", null).has("scheduled_reports"));
        assertTrue(expect(customer, 200, "GET", "support/chat_details", null).has("licenseType"));
    }

    @Test
    void outsidePartiesAnswerAtTheirAddresses() throws Exception {
        // A fresh customer, with nothing set up for it.
        long customer = newCustomer();
        // no Chrome integration for the customer
        assertEquals("COM0027", expect(customer, 412, "GET", "enroll/admin/chrome/sync", null).getString("error_code"));
        // The POST to the sync address is refused the same way as the GET.
        assertEquals("COM0027", expect(customer, 412, "POST", "enroll/admin/chrome/sync", "{}").getString("error_code"));
        // the certificate authority's client files come from its vendor, which this server does not reach
        assertEquals("COM0004", expect(customer, 500, "POST", "certificates/integration/certificateauthority/digicert/dependencies", "{}").getString("error_code"));
    }
}
