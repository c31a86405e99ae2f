/*
 * Drives a running server over HTTP through the whole life of several /dcapi records: file scan
 * rules, software categories, inventory scan schedules, metering rules, help desk tickets, saved
 * view filters, BIOS credentials, auto update policies and software groups. start boots the server
 * once for the class and adds an administrator, and every test acts through send. The tests then
 * check or prepare rows straight in the database with count and execute. Names carry
 * System.nanoTime so runs don't meet rows left by earlier ones. The steps inside a test must keep
 * their order, since each one uses the id that an earlier step made. After a removal, most tests
 * check that the same id is now refused.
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

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/** The /dcapi write jobs that change what an earlier write made: file scan rules and software categories changed, switched and removed. */
class DcApiEditsTest {

    /**
     * Passed as they stand to TestUsers.add in start, so the one administrator can run the
     * inventory, settings, patch and software deployment jobs below.
     */
    private static final String[] ADMIN_ROLES = {"Common_Write", "All_Managed_Computer", "Inventory_Write", "Inventory_Admin", "Settings_Write",
            "PatchMgmt_Admin", "PatchMgmt_Read", "SWDeploy_Admin", "SWDeploy_Read", "SWDeploy_Write"};

    /**
     * Started once in start and stopped in stop; send reads its port for every request, so it must
     * be running before any test.
     */
    private static ServerStart server;
    /**
     * Made in start with the password s3cret; the four-argument send signs every request with its
     * basic credentials.
     */
    private static TestUsers.User admin;
    /**
     * The default customer, read once; the lookups that find what a request created filter by it,
     * so rows of other customers with the same name are not picked up.
     */
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is set before the server is built; the requests never use this value and read the
        // port back from the server with getPort.
        System.setProperty("http.port", "0");
        // The server home is the relative directory "home", so the tests depend on the working
        // directory they are run from.
        server = new ServerStart(new File("home"));
        server.start();
        // Read after start, so the customer lookup runs against the started server.
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix makes the login new on each run; the connection is only held
            // while the user is added.
            admin = TestUsers.add(c, "emsdc4-" + System.nanoTime(), "s3cret", "Administrator", ADMIN_ROLES);
        }
    }

    @AfterAll
    static void stop() {
        // Stops the one server shared by every test of the class.
        server.stop();
    }

    /** The number the query answers. */
    private static long count(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // TestUsers.id hands back one number from the statement, so this serves COUNT(*),
            // single id lookups and INSERT ... RETURNING alike; each call opens and closes its own
            // connection.
            return TestUsers.id(c, sql, values);
        }
    }

    /** Runs the statement with the values in order. */
    private static void execute(String sql, Object... values) throws Exception {
        // Used for statements whose result no check reads, such as the clean-up deletes; both
        // connection and statement close when the block ends.
        try (Connection c = RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1, so values[0] binds the first ? and the
                // values must be given in the order of the placeholders.
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The answer to a request with the body by the administrator. */
    private static HttpResponse<String> send(String method, String path, String mediaType, String body) throws Exception {
        // Every request that names no user goes out as the class's administrator.
        return send(admin, method, path, mediaType, body);
    }

    /** The answer to a request with the body by the user. */
    private static HttpResponse<String> send(TestUsers.User user, String method, String path, String mediaType, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Content-Type", mediaType).header("Accept", "*/*")
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        // A new client per request; the call blocks until the whole answer is read as a string,
        // and any status comes back without throwing.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** A technician of the inventory who manages only the computers mapped to them. */
    private static TestUsers.User otherTechnician() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // Each call adds a distinct user, so two calls give two technicians who share nothing
            // that either one made.
            return TestUsers.add(c, "emsdc4-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Write", "Inventory_Write", "Inventory_Read");
        }
    }

    /** The status field of a 200 answer. */
    private static String status(HttpResponse<String> response) {
        // A non-200 answer fails the test here, with the body as the message, before the JSON is
        // parsed.
        assertEquals(200, response.statusCode(), response.body());
        // getString throws when the answer has no status field, so that also fails the test.
        return new JSONObject(response.body()).getString("status");
    }

    @Test
    void fileScanRuleIsChangedSwitchedOffAndOnAndRemoved() throws Exception {
        String name = "pw-rule-" + System.nanoTime();
        assertEquals("success", status(send("POST", "/dcapi/inventory/fileScanRules", "application/addFileScanRule.v1+json",
                "{\"ruleName\":\"" + name + "\",\"fileExtensions\":\".pdf\"}")));
        // The add answer is read only for its status, so the new rule's id is found by its unique
        // name under this customer.
        long rule = count("SELECT RULE_ID FROM InvFileScanRules WHERE RULE_NAME = ? AND CUSTOMER_ID = ?", name, customerId);

        // The update renames the rule to name-2 and widens the extensions from .pdf to .pdf,.xlsx.
        assertEquals("success", status(send("PUT", "/dcapi/inventory/fileScanRules/" + rule, "application/updateFileScanRule.v1+json",
                "{\"ruleName\":\"" + name + "-2\",\"fileExtensions\":\".pdf,.xlsx\"}")));
        // The extension row is expected without the leading dots: ".pdf,.xlsx" sent comes back as
        // 'pdf,xlsx', and the join also proves the rule name changed under the same id.
        assertEquals(1, count("SELECT COUNT(*) FROM InvFileScanRules r JOIN InvFileScanRulesExtn e ON e.RULE_ID = r.RULE_ID "
                + "WHERE r.RULE_ID = ? AND r.RULE_NAME = ? AND e.FILE_EXTENSION = 'pdf,xlsx'", rule, name + "-2"));

        // Disabling takes the single rule id in the path and an empty body, while enabling below
        // takes a list of ids, as strings, in the body.
        assertEquals("success", status(send("POST", "/dcapi/inventory/fileScanRules/" + rule + "/disable", "application/disableFileScanRule.v1+json", "")));
        assertEquals(1, count("SELECT COUNT(*) FROM InvFileScanRules WHERE RULE_ID = ? AND NOT IS_RULE_ENABLED", rule));
        assertEquals("success", status(send("POST", "/dcapi/inventory/fileScanRules/enable", "application/enableFileScanRule.v1+json",
                "{\"ruleID\":[\"" + rule + "\"]}")));
        assertEquals(1, count("SELECT COUNT(*) FROM InvFileScanRules WHERE RULE_ID = ? AND IS_RULE_ENABLED", rule));
        // An empty object with no ruleID list must be refused with 400 and not count as a success
        // with nothing to do.
        HttpResponse<String> noIds = send("POST", "/dcapi/inventory/fileScanRules/enable", "application/enableFileScanRule.v1+json", "{}");
        assertEquals(400, noIds.statusCode(), noIds.body());
        assertEquals(23501, new JSONObject(noIds.body()).getInt("errorCode"), "no rule ids: the parameter is missing");

        // Removal is by path id; both the rule row and its extension rows must go.
        assertEquals("success", status(send("DELETE", "/dcapi/inventory/fileScanRules/" + rule, "application/deleteFileScanRule.v1+json", "")));
        assertEquals(0, count("SELECT COUNT(*) FROM InvFileScanRules WHERE RULE_ID = ?", rule));
        assertEquals(0, count("SELECT COUNT(*) FROM InvFileScanRulesExtn WHERE RULE_ID = ?", rule));
        // Updating the removed id answers 401 rather than a success or a not-found, so a stale id
        // goes through the same check as an id this customer does not own.
        assertEquals(401, send("PUT", "/dcapi/inventory/fileScanRules/" + rule, "application/updateFileScanRule.v1+json",
                "{\"ruleName\":\"" + name + "\",\"fileExtensions\":\".pdf\"}").statusCode(), "a removed rule is not the customer's");
    }

    @Test
    void softwareCategoryIsRenamedAndRemoved() throws Exception {
        String name = "pw-cat-" + System.nanoTime();
        // softwareIDs is empty, so the category holds no software; only the status code is
        // checked, as nothing else in the answer is used.
        assertEquals(200, send("POST", "/dcapi/inventory/software/category", "application/createCategory.v1+json",
                "{\"categoryName\":\"" + name + "\",\"softwareIDs\":[]}").statusCode());
        // The category id is found by its unique name under this customer, since the create answer
        // is not parsed.
        long category = count("SELECT SW_CATEGORY_ID FROM InvSWCategory WHERE SW_CATEGORY_NAME = ? AND CUSTOMER_ID = ?", name, customerId);

        // The rename keeps the empty software list and changes only the name, to name-2.
        HttpResponse<String> renamed = send("PUT", "/dcapi/inventory/software/category/" + category, "application/updateCategory.v1+json",
                "{\"categoryName\":\"" + name + "-2\",\"softwareIDs\":[]}");
        assertEquals(200, renamed.statusCode(), renamed.body());
        assertEquals(1, count("SELECT COUNT(*) FROM InvSWCategory WHERE SW_CATEGORY_ID = ? AND SW_CATEGORY_NAME = ?", category, name + "-2"));

        HttpResponse<String> removed = send("DELETE", "/dcapi/inventory/software/category/" + category, "application/deleteCategory.v1+json", "");
        assertEquals(200, removed.statusCode(), removed.body());
        // The delete must remove the category row itself.
        assertEquals(0, count("SELECT COUNT(*) FROM InvSWCategory WHERE SW_CATEGORY_ID = ?", category));
        // Deleting the same id a second time answers 401, not 200.
        assertEquals(401, send("DELETE", "/dcapi/inventory/software/category/" + category, "application/deleteCategory.v1+json", "").statusCode(),
                "a removed category is not the customer's");
    }

    @Test
    void techniciansInventoryScanScheduleIsChangedSwitchedAndRemoved() throws Exception {
        // A fresh technician owns the schedule, so the out-of-scope check below can use a second,
        // distinct technician.
        TestUsers.User technician = otherTechnician();
        // The scanType query parameter picks the inventory scan; the answer carries the taskID
        // that every later path is built on.
        HttpResponse<String> added = send(technician, "POST", "/dcapi/inventory/scheduleScan?scanType=inventoryscan", "application/addScheduleValues.v1+json",
                "{\"schedulerDisabled\":false,\"scheduleType\":\"Daily\",\"dailyTime\":\"10:00\"}");
        assertEquals("success", status(added));
        long task = new JSONObject(added.body()).getLong("taskID");
        String path = "/dcapi/inventory/scheduleScan/" + task;

        // The update moves the time from 10:00 to 11:30 and adds dailyIntervalType, which the add
        // did not send.
        assertEquals("success", status(send(technician, "PUT", path + "?scanType=inventoryscan", "application/updateScheduleValues.v1+json",
                "{\"schedulerDisabled\":false,\"scheduleType\":\"Daily\",\"dailyTime\":\"11:30\",\"dailyIntervalType\":\"everyDay\"}")));
        // The GET answer is parsed without a status check; optString gives an empty string when
        // dailyTime is absent, so a missing field fails with the whole schedule as the message.
        JSONObject schedule = new JSONObject(send(technician, "GET", path + "?scanType=inventoryscan", "application/json", "").body());
        assertEquals("11:30", schedule.optString("dailyTime"), schedule.toString());

        assertEquals("success", status(send(technician, "POST", path + "/disable?scanType=inventoryscan", "application/disableSchedule.v1+json", "")));
        schedule = new JSONObject(send(technician, "GET", path + "?scanType=inventoryscan", "application/json", "").body());
        // schedulerDisabled is read with getString, so the answer must carry it as the string
        // "true" and not as a JSON boolean.
        assertEquals("true", schedule.getString("schedulerDisabled"), schedule.toString());
        assertEquals("success", status(send(technician, "POST", path + "/enable?scanType=inventoryscan", "application/enableSchedule.v1+json", "")));
        schedule = new JSONObject(send(technician, "GET", path + "?scanType=inventoryscan", "application/json", "").body());
        // After enable the same field must read "false", proving the switch works both ways on one
        // task.
        assertEquals("false", schedule.getString("schedulerDisabled"), schedule.toString());

        // The refusal is tried while the schedule still exists, so the 401 comes from scope and
        // not from a missing task.
        assertEquals(401, send(otherTechnician(), "POST", path + "/disable?scanType=inventoryscan",
                "application/disableSchedule.v1+json", "").statusCode(), "another technician's schedule is out of scope");
        assertEquals("success", status(send(technician, "DELETE", path + "?scanType=inventoryscan", "application/deleteSchedule.v1+json", "")));
        // Removal must clear the task from both ScheduledTaskDetails and TaskDetails.
        assertEquals(0, count("SELECT COUNT(*) FROM ScheduledTaskDetails WHERE TASK_ID = ?", task));
        assertEquals(0, count("SELECT COUNT(*) FROM TaskDetails WHERE TASK_ID = ?", task));
        // With the task gone, reading the schedule answers 401 rather than an empty success.
        assertEquals(401, send(technician, "GET", path + "?scanType=inventoryscan", "application/json", "").statusCode(), "the removed schedule's task is gone");
    }

    @Test
    void meteringRuleOfASoftwareIsAddedChangedSwitchedAndRemoved() throws Exception {
        String name = "pw-meter-" + System.nanoTime();
        // The software row is inserted straight into InvSW under this customer so the rule has a
        // software to point at; RETURNING gives its id.
        long software = count("INSERT INTO InvSW (SOFTWARE_NAME, CUSTOMER_ID, SW_TYPE, IS_USAGE_PROHIBITED) VALUES (?, ?, 0, 0) RETURNING SOFTWARE_ID", name, customerId);
        // One body serves the add, the update and the foreign-software attempt, each made by
        // replacing text in it.
        String rule = "{\"softwareID\":" + software + ",\"ruleName\":\"" + name + "\",\"fileName\":\"editor.exe\",\"productName\":\"Editor\"}";
        assertEquals("success", status(send("POST", "/dcapi/inventory/software/metering", "application/addMeteringRule.v1+json", rule)));
        // The rule's id is found by its definition name, which carries nanoTime.
        long id = count("SELECT APP_DEFINITION_ID FROM AppDefinitionDetails WHERE DEFINITION_NAME = ?", name);
        // The rule must be tied to this customer through the relation table, which also holds its
        // enabled state checked below.
        assertEquals(1, count("SELECT COUNT(*) FROM AppDefDetailsToCustomerRel WHERE APP_DEFINITION_ID = ? AND CUSTOMER_ID = ?", id, customerId));

        // The update changes only the file name, from editor.exe to writer.exe.
        assertEquals("success", status(send("PUT", "/dcapi/inventory/software/metering/" + id, "application/updateMeteringRule.v1+json",
                rule.replace("editor.exe", "writer.exe"))));
        assertEquals(1, count("SELECT COUNT(*) FROM AppDefinitionDetails WHERE APP_DEFINITION_ID = ? AND FILE_NAME = 'writer.exe'", id));

        // Unlike file scan rules, metering rules are disabled by a list of ids in the body and
        // enabled by a single id in the path.
        assertEquals("success", status(send("POST", "/dcapi/inventory/software/metering/disable", "application/disableMeteringRule.v1+json",
                "{\"ruleID\":[\"" + id + "\"]}")));
        // The enabled state is kept per customer in APP_DEFINITION_STATUS, not in the definition
        // row.
        assertEquals(1, count("SELECT COUNT(*) FROM AppDefDetailsToCustomerRel WHERE APP_DEFINITION_ID = ? AND NOT APP_DEFINITION_STATUS", id));
        assertEquals("success", status(send("POST", "/dcapi/inventory/software/metering/" + id + "/enable", "application/enableMeteringRule.v1+json", "")));
        assertEquals(1, count("SELECT COUNT(*) FROM AppDefDetailsToCustomerRel WHERE APP_DEFINITION_ID = ? AND APP_DEFINITION_STATUS", id));

        assertEquals("success", status(send("DELETE", "/dcapi/inventory/software/metering/" + id, "application/deleteMeteringRule.v1+json", "")));
        // Removal must delete the definition row itself.
        assertEquals(0, count("SELECT COUNT(*) FROM AppDefinitionDetails WHERE APP_DEFINITION_ID = ?", id));
        // Adding 1_000_000_000 points at a software id far past the test's own: with software 42,
        // ":42," becomes ":1000000042,", and the colon and comma keep the replace to the
        // softwareID value alone.
        HttpResponse<String> foreign = send("POST", "/dcapi/inventory/software/metering", "application/addMeteringRule.v1+json",
                rule.replace(":" + software + ",", ":" + (software + 1_000_000_000L) + ","));
        assertEquals(400, foreign.statusCode(), "a software the customer does not have: " + foreign.body());
        // The test's own InvSW row is deleted straight in the database, since no request here
        // removes it.
        execute("DELETE FROM InvSW WHERE SOFTWARE_ID = ?", software);
    }

    @Test
    void helpDeskTicketIsEditedAndRemoved() throws Exception {
        String subject = "pw-subject-" + System.nanoTime();
        // A ticket's subject may be held in either table, so the query unions both and needs the
        // subject bound twice; through count it yields the id of the one matching row.
        String tickets = "SELECT HELPDESK_MAILPROPS_ID FROM HelpDeskMailProps WHERE SUBJECT = ? UNION ALL SELECT HELPDESK_MAILPROPS_ID FROM HelpDeskMailToCustRel WHERE SUBJECT = ?";
        assertEquals(200, send("POST", "/dcapi/helpDesk/tickets", "application/ticketDetails.v1+json",
                "{\"subject\":\"" + subject + "\",\"content\":\"Printer jams\"}").statusCode());
        // The create answer is not parsed, so the ticket id is found by its unique subject.
        long ticket = count(tickets, subject, subject);

        HttpResponse<String> edited = send("PUT", "/dcapi/helpDesk/tickets/" + ticket, "application/ticketDetails.v1+json",
                "{\"subject\":\"" + subject + "-2\",\"content\":\"Screen flickers\"}");
        assertEquals(200, edited.statusCode(), edited.body());
        // After the edit the new subject must lead to the same id, so the edit changed the ticket
        // in place.
        assertEquals(ticket, count(tickets, subject + "-2", subject + "-2"));
        // Wrapped in COUNT(*), the union counts rows still holding the old subject in either
        // table, which must be none.
        assertEquals(0, count("SELECT COUNT(*) FROM (" + tickets + ") t", subject, subject));

        // Deletion sends application/json as the content type, not a ticket media type.
        HttpResponse<String> removed = send("DELETE", "/dcapi/helpDesk/tickets/" + ticket, "application/json", "");
        assertEquals(200, removed.statusCode(), removed.body());
        // No row in either table may keep the edited subject after removal.
        assertEquals(0, count("SELECT COUNT(*) FROM (" + tickets + ") t", subject + "-2", subject + "-2"));
    }

    @Test
    void savedViewFilterIsChangedAndRemovedOnlyByItsUser() throws Exception {
        // viewId is the nanoTime remainder below 10^9, so 12345678901234 gives 678901234; it
        // changes between runs and stays below a billion.
        long viewId = System.nanoTime() % 1000000000L;
        // One criterion on column 7 with the value pc1; the change below swaps the name and the
        // value by text replace.
        String filter = "{\"pageID\":1,\"viewID\":" + viewId + ",\"filterName\":\"pw-filter\",\"criteria\":"
                + "[{\"columnID\":7,\"comparator\":\"equal\",\"searchValue\":[\"pc1\"]}]}";
        // The save answer carries the filterID used by every later step.
        HttpResponse<String> saved = send("POST", "/dcapi/dcViewFilters", "application/dcViewFilterDetails.v1+json", filter);
        assertEquals(200, saved.statusCode(), saved.body());
        long id = new JSONObject(saved.body()).getLong("filterID");

        HttpResponse<String> changed = send("PUT", "/dcapi/dcViewFilters/" + id, "application/dcViewFilterDetails.v1+json",
                filter.replace("pw-filter", "pw-filter-2").replace("pc1", "pc2"));
        // Any 2xx status is accepted for the change, since only the stored rows are checked.
        assertTrue(changed.statusCode() / 100 == 2, changed.body());
        assertEquals(1, count("SELECT COUNT(*) FROM DCViewFilterDetails WHERE FILTER_ID = ? AND FILTER_NAME = 'pw-filter-2'", id));
        // The new search value must be stored for this filter, and the next query proves the old
        // one is gone, so the criteria are replaced and not added to.
        assertEquals(1, count("SELECT COUNT(*) FROM CriteriaColumnDetails d JOIN DCViewFilterCriteria f ON f.CRITERIA_COLUMN_ID = d.CRITERIA_COLUMN_ID "
                + "WHERE f.FILTER_ID = ? AND d.SEARCH_VALUE = 'pc2'", id));
        assertEquals(0, count("SELECT COUNT(*) FROM CriteriaColumnDetails d JOIN DCViewFilterCriteria f ON f.CRITERIA_COLUMN_ID = d.CRITERIA_COLUMN_ID "
                + "WHERE f.FILTER_ID = ? AND d.SEARCH_VALUE = 'pc1'", id));

        // A second user's delete is tried before the owner's, so the filter still exists when the
        // refusal is checked.
        assertEquals(401, send(otherTechnician(), "DELETE", "/dcapi/dcViewFilters/" + id, "application/json", "").statusCode(),
                "another user's filter");
        HttpResponse<String> removed = send("DELETE", "/dcapi/dcViewFilters/" + id, "application/json", "");
        // The owner's delete may answer any 2xx status; the row count below is what proves the
        // removal.
        assertTrue(removed.statusCode() / 100 == 2, removed.body());
        assertEquals(0, count("SELECT COUNT(*) FROM DCViewFilterDetails WHERE FILTER_ID = ?", id));
    }

    @Test
    void biosCredentialForAllComputersIsAddedReadChangedAndRemoved() throws Exception {
        String name = "pw-bios-" + System.nanoTime();
        String credential = "{\"credentialName\":\"" + name + "\",\"credentialPassword\":\"pw1\",\"groupType\":1,\"remarks\":\"lab\"}";
        HttpResponse<String> added = send("POST", "/dcapi/patch/bios/credential", "application/credential.v1+json", credential);
        assertEquals(200, added.statusCode(), added.body());
        // The credential id comes from the add answer and is used for the read, the change and the
        // delete.
        long id = new JSONObject(added.body()).getLong("credentialID");
        // Posting the very same body again must not answer 200; any other status passes.
        assertTrue(send("POST", "/dcapi/patch/bios/credential", "application/credential.v1+json", credential).statusCode() != 200,
                "a credential name is the customer's once");
        HttpResponse<String> exists = send("GET", "/dcapi/patch/bios/credentialName/isExists?CredentialName=" + name, "application/json", "");
        // Only checks that the text true appears somewhere in the answer.
        assertTrue(exists.body().contains("true"), exists.body());

        HttpResponse<String> read = send("GET", "/dcapi/patch/bios/credential?credID=" + id, "application/json", "");
        assertTrue(read.statusCode() == 200 && read.body().contains(name), read.body());
        // The change goes to the collection path with the id in the body, made by replacing the
        // remarks entry with remarks office plus credentialID.
        HttpResponse<String> changed = send("PUT", "/dcapi/patch/bios/credential", "application/credential.v1+json",
                credential.replace("\"remarks\":\"lab\"", "\"remarks\":\"office\",\"credentialID\":" + id));
        assertEquals(200, changed.statusCode(), changed.body());
        // The read-back only checks that office appears somewhere in the answer.
        assertTrue(send("GET", "/dcapi/patch/bios/credential?credID=" + id, "application/json", "").body().contains("office"));

        // Removal also takes the id in a JSON body, not in the path.
        HttpResponse<String> removed = send("DELETE", "/dcapi/patch/bios/credential", "application/credential.v1+json", "{\"credentialID\":" + id + "}");
        assertEquals(200, removed.statusCode(), removed.body());
        // Any non-200 read of the removed id passes.
        assertTrue(send("GET", "/dcapi/patch/bios/credential?credID=" + id, "application/json", "").statusCode() != 200, "the credential is gone");
    }

    @Test
    void biosCredentialWithoutANameAnswersTheMissingData() throws Exception {
        // Only the error code is checked, not the status; it is the same code the file scan enable
        // gives when its ids are missing.
        HttpResponse<String> refused = send("POST", "/dcapi/patch/bios/credential", "application/credential.v1+json",
                "{\"credentialName\":\"\",\"credentialPassword\":\"pw1\",\"groupType\":1}");
        assertEquals(23501, new JSONObject(refused.body()).getInt("errorCode"), refused.body());
    }

    @Test
    void biosWarningsAreThePatchAdministratorsOnly() throws Exception {
        // Both requests send an empty object to the same path and media type, so they differ only
        // in who signs them.
        String warning = "/dcapi/patch/bios/warning", type = "application/warning.v1+json";
        assertEquals(200, send("POST", warning, type, "{}").statusCode());
        // The technician made here has no patch roles at all, which is what the 401 rests on.
        assertEquals(401, send(otherTechnician(), "POST", warning, type, "{}").statusCode(), "a technician without the patch administration role");
    }

    @Test
    void softwareAutoUpdatePolicyIsAddedChangedAndRemoved() throws Exception {
        String name = "pw-policy-" + System.nanoTime();
        String policy = "{\"policyName\":\"" + name + "\",\"policyDescription\":\"nightly\",\"updateEnabledForUDT\":true,"
                + "\"updateEnabledForSSP\":false,\"retainPrePostActivity\":true,\"retainPackageDescription\":false}";
        HttpResponse<String> added = send("POST", "/dcapi/swDeployment/autoUpdatePolicy", "application/addAutoUpdatePolicy.v1+json", policy);
        assertEquals(200, added.statusCode(), added.body());
        // The policy id is found by its unique name alone, without a customer filter.
        long id = count("SELECT POLICY_ID FROM AutoUpdatePolicy WHERE POLICY_NAME = ?", name);
        // Replacing the name with an empty string leaves every other field as before, so the 409
        // is owed to the empty name.
        HttpResponse<String> empty = send("POST", "/dcapi/swDeployment/autoUpdatePolicy", "application/addAutoUpdatePolicy.v1+json",
                policy.replace(name, ""));
        assertEquals(409, empty.statusCode(), "a policy needs a name: " + empty.body());

        // The change swaps the description from nightly to weekly and turns updateEnabledForSSP
        // from false to true.
        HttpResponse<String> changed = send("PUT", "/dcapi/swDeployment/autoUpdatePolicy/" + id, "application/updateAutoUpdatePolicy.v1+json",
                policy.replace("nightly", "weekly").replace("\"updateEnabledForSSP\":false", "\"updateEnabledForSSP\":true"));
        assertEquals(200, changed.statusCode(), changed.body());
        JSONObject details = new JSONObject(send("GET", "/dcapi/swDeployment/autoUpdatePolicy/" + id, "application/json", "").body());
        // Both checks search the serialized details text, so the field and value must appear
        // exactly as written, with no space after the colon.
        assertTrue(details.toString().contains("\"weekly\""), details.toString());
        assertTrue(details.toString().contains("\"updateEnabledForSSP\":true"), details.toString());

        HttpResponse<String> removed = send("DELETE", "/dcapi/swDeployment/autoUpdatePolicy/" + id, "application/json", "");
        assertEquals(200, removed.statusCode(), removed.body());
        // Removal must delete the policy row.
        assertEquals(0, count("SELECT COUNT(*) FROM AutoUpdatePolicy WHERE POLICY_ID = ?", id));
    }

    @Test
    void softwareGroupTiesItsVersionsToTheParentUntilRemoved() throws Exception {
        String name = "pw-sw-" + System.nanoTime();
        // Parent and child share one name and differ only in version, 1.0 and 2.0, both under this
        // customer.
        long parent = count("INSERT INTO InvSW (SOFTWARE_NAME, SOFTWARE_VERSION, CUSTOMER_ID, SW_TYPE, IS_USAGE_PROHIBITED) VALUES (?, '1.0', ?, 0, 0) RETURNING SOFTWARE_ID", name, customerId);
        long child = count("INSERT INTO InvSW (SOFTWARE_NAME, SOFTWARE_VERSION, CUSTOMER_ID, SW_TYPE, IS_USAGE_PROHIBITED) VALUES (?, '2.0', ?, 0, 0) RETURNING SOFTWARE_ID", name, customerId);
        // Each software starts as its own managed software, MANAGED_SW_ID equal to SOFTWARE_ID,
        // which is what grouping changes and removal restores.
        execute("INSERT INTO InvManagedSW (SOFTWARE_ID, MANAGED_SW_ID) VALUES (?, ?), (?, ?)", parent, parent, child, child);
        // Auto grouping is off and versionRegex empty, so only the one listed child goes under the
        // parent.
        String group = "{\"groupName\":\"" + name + "\",\"enableAutoGroup\":false,\"versionRegex\":\"\",\"parentSoftwareID\":" + parent
                + ",\"childSWIDs\":[" + child + "]}";
        HttpResponse<String> created = send("POST", "/dcapi/inventory/software/group", "application/createGroup.v1+json", group);
        assertEquals(200, created.statusCode(), created.body());
        // Creating the group points the child's MANAGED_SW_ID at the parent.
        assertEquals(parent, count("SELECT MANAGED_SW_ID FROM InvManagedSW WHERE SOFTWARE_ID = ?", child));

        // The group is deleted by the parent's software id.
        HttpResponse<String> removed = send("DELETE", "/dcapi/inventory/software/group/" + parent, "application/deleteGroup.v1+json", "");
        assertEquals(200, removed.statusCode(), removed.body());
        // Once the group is removed, the child points at itself again.
        assertEquals(child, count("SELECT MANAGED_SW_ID FROM InvManagedSW WHERE SOFTWARE_ID = ?", child));
        // Adding 1_000_000_000 to the child id in the list names a software the customer does not
        // have, e.g. [57] becomes [1000000057].
        HttpResponse<String> foreign = send("POST", "/dcapi/inventory/software/group", "application/createGroup.v1+json",
                group.replace("[" + child + "]", "[" + (child + 1_000_000_000L) + "]"));
        assertEquals(400, foreign.statusCode(), "a software the customer does not have: " + foreign.body());
        // The managed rows are deleted before the InvSW rows they name.
        execute("DELETE FROM InvManagedSW WHERE SOFTWARE_ID IN (?, ?)", parent, child);
        execute("DELETE FROM InvSW WHERE SOFTWARE_ID IN (?, ?)", parent, child);
    }
}
