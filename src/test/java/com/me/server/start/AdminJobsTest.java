/*
 * Starts the server once on a free port, adds an administrator with six roles, and drives each
 * administration job over HTTP with basic authentication, checking status codes, bodies and the
 * rows or files the job leaves. call builds the requests; execute, number and text run SQL on a
 * fresh connection; helpDesk and signIn send the requests that need their own servlet or
 * credentials. Names are made unique with System.nanoTime, and several tests restore files,
 * settings or rows in a finally block. Tests share only server, admin and customerId, set in
 * start.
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
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Administration jobs of the started server: the mail server settings, the remote offices a technician sees, the users with their roles;
 * push notification, remote database access, single sign-on, Office language and agent branding settings, reminders and the
 * troubleshooting's log copy.
 */
class AdminJobsTest {

    /**
     * Granted to the administrator that start adds; requests go out as this user unless a test
     * adds its own.
     */
    private static final String[] ADMIN_ROLES = {"Common_Write", "Common_Admin", "All_Managed_Computer", "PatchMgmt_Admin", "PatchMgmt_Read", "Settings_Write"};

    /**
     * Shared by all tests: set once in start and used by call to build the URL, and by the tests
     * as the default requester and customer.
     */
    private static ServerStart server;
    private static TestUsers.User admin;
    private static long customerId;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port, which is why every URL is built from
        // server.getPort().
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        // start waits on TestUsers.awaitPatchServiceStart before any test runs.
        TestUsers.awaitPatchServiceStart();
        customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix gives each run its own administrator name.
            admin = TestUsers.add(c, "admjobs-" + System.nanoTime(), "s3cret", "Administrator", ADMIN_ROLES);
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Runs one statement on its own connection; with RETURNING it goes through TestUsers.id and
     * hands back that result, e.g. a new key, otherwise it binds values to the ? marks in order
     * and returns 0.
     */
    private static long execute(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            if (sql.contains("RETURNING")) {
                return TestUsers.id(c, sql, values);
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++) {
                    ps.setObject(i + 1, values[i]);
                }
                ps.execute();
            }
            return 0;
        }
    }

    /** The response to the user's request; body null sends none. */
    private static HttpResponse<String> call(TestUsers.User user, String method, String path, String mediaType, String body) throws Exception {
        return call(user, method, path, mediaType, mediaType, body);
    }

    /**
     * mediaType goes into Accept and bodyType into Content-Type, which is sent only with a body;
     * every request authenticates as the user with basic credentials.
     */
    private static HttpResponse<String> call(TestUsers.User user, String method, String path, String mediaType, String bodyType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", user.basic("s3cret")).header("Accept", mediaType)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", bodyType);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void mailServerSettingsAreKeptAndReadBackByAdministratorsOnly() throws Exception {
        Path mailConf = Path.of("home", "conf", "mail.conf");
        // The file's bytes are kept to put back in finally; null records that it did not exist, so
        // finally deletes it instead.
        byte[] before = Files.exists(mailConf) ? Files.readAllBytes(mailConf) : null;
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            tech = TestUsers.add(c, "admjobs-tech-" + System.nanoTime(), "s3cret", "Technician", "Common_Read");
        }
        try {
            String settings = "{\"host\":\"127.0.0.1\",\"port\":\"2525\",\"auth\":\"false\",\"fromAddress\":\"admin@example.org\",\"fromName\":\"Admin\"}";
            // A line the settings do not include; the last assertion checks that saving kept it.
            Files.writeString(mailConf, "mail.smtp.starttls.enable=true\n");
            // Order: a technician is refused with 403, the admin's body with only a port is
            // rejected with 400, and only then are the full settings saved with 204.
            assertEquals(403, call(tech, "PUT", "/emsapi/smtp", "application/smtpSettings.v1+json", settings).statusCode());
            assertEquals(400, call(admin, "PUT", "/emsapi/smtp", "application/smtpSettings.v1+json", "{\"port\":\"25\"}").statusCode());
            assertEquals(204, call(admin, "PUT", "/emsapi/smtp", "application/smtpSettings.v1+json", settings).statusCode());

            HttpResponse<String> read = call(admin, "GET", "/emsapi/smtp", "application/smtpSettings.v1+json", null);
            assertEquals(200, read.statusCode(), read.body());
            JSONObject kept = new JSONObject(read.body());
            assertEquals("127.0.0.1", kept.getString("host"), kept.toString());
            assertEquals("2525", kept.getString("port"), kept.toString());
            assertEquals("admin@example.org", kept.getString("fromAddress"), kept.toString());
            assertTrue(kept.getBoolean("isMailServerConfigured"), kept.toString());
            assertFalse(kept.has("password"), kept.toString());
            assertTrue(Files.readString(mailConf).contains("mail.smtp.starttls.enable=true"), Files.readString(mailConf));
        } finally {
            if (before == null) {
                Files.deleteIfExists(mailConf);
            } else {
                Files.write(mailConf, before);
            }
        }
    }

    @Test
    void aTechnicianSeesOnlyTheRemoteOfficesMappedToHim() throws Exception {
        String name = "ro-" + System.nanoTime();
        // Two offices of the same customer; only the first, mapped, is assigned to the technician
        // below and given a member computer.
        long mapped = execute("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID, HAS_MASTERAGENT) VALUES (?, ?, true) RETURNING BRANCH_OFFICE_ID",
                name + "-a", customerId);
        execute("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID, HAS_MASTERAGENT) VALUES (?, ?, true) RETURNING BRANCH_OFFICE_ID",
                name + "-b", customerId);
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            tech = TestUsers.add(c, "admjobs-ro-" + System.nanoTime(), "s3cret", "Technician", "Common_Read", "PatchMgmt_Read");
        }
        // A nanoTime ending in 123456 gives member 960123456.
        long member = 960_000_000L + System.nanoTime() % 1_000_000L;
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 1, ?)", member, name + "-pc", customerId);
        execute("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", member, mapped);
        execute("INSERT INTO UserRemoteOfficeMapping (LOGIN_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", tech.loginId(), mapped);

        String adminView = call(admin, "GET", "/dcapi/patch/remoteOffices", "application/remoteOffices.v1+json", null).body();
        // The administrator sees both offices, so the technician's single result below shows his
        // filtering, not a missing office.
        assertTrue(adminView.contains(name + "-a") && adminView.contains(name + "-b"), adminView);

        HttpResponse<String> techView = call(tech, "GET", "/dcapi/patch/remoteOffices", "application/remoteOffices.v1+json", null);
        assertEquals(200, techView.statusCode(), techView.body());
        JSONArray offices = new JSONArray(techView.body());
        assertEquals(1, offices.length(), offices.toString());
        assertEquals(mapped, offices.getJSONObject(0).getLong("REMOTE_OFF_ID"), offices.toString());
        // the user's offices as a change of its scope reads them (the directory's group settings), each with its agent archive's location
        java.util.List<?> userOffices = (java.util.List<?>) com.me.ems.onpremise.uac.factory.UacFactoryProvider.getUserAccountServiceObject().getUserDetails(tech.loginId()).get("remoteOfficeGroups");
        assertTrue(userOffices != null && userOffices.stream().anyMatch(office -> Long.valueOf(mapped).equals(((java.util.Map<?, ?>) office).get("remoteOfficeID"))
                && "--".equals(((java.util.Map<?, ?>) office).get("agentLoc"))), String.valueOf(userOffices));
    }

    @Test
    void usersAreListedWithTheirRoleAndDisabledOnesOnlyWhenHidden() throws Exception {
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            tech = TestUsers.add(c, "admjobs-list-" + System.nanoTime(), "s3cret", "Technician", "Common_Read");
        }
        // Filtered on the technician's unique name so one user at most can match; fromSDP, page
        // and size are sent as given.
        String filter = "{\"fromSDP\":true,\"page\":1,\"size\":5,\"filterStr\":\"" + tech.name() + "\"}";
        HttpResponse<String> listed = call(admin, "POST", "/dcapi/integrations/getUsersWithRoles", "application/usersList.v1+json", "application/userParams.v1+json", filter);
        assertEquals(200, listed.statusCode(), listed.body());
        JSONArray users = new JSONArray(listed.body());
        assertEquals(1, users.length(), users.toString());
        assertEquals(tech.loginId(), users.getJSONObject(0).getLong("loginID"), users.toString());
        assertEquals("Technician", users.getJSONObject(0).getString("roleName"), users.toString());

        assertEquals(200, call(admin, "POST", "/emsapi/users/" + tech.loginId() + "/disable", "application/disableuser.v1+json", "{}").statusCode());
        // After disabling, the same filter lists nobody: the body is an empty JSON array.
        assertEquals("[]", call(admin, "POST", "/dcapi/integrations/getUsersWithRoles", "application/usersList.v1+json", "application/userParams.v1+json", filter).body().trim());
        // The filter ends in its only "}", so the replace appends the field:
        // ..."filterStr":"name"} becomes ..."filterStr":"name","isHiddenUser":true}.
        String hidden = filter.replace("}", ",\"isHiddenUser\":true}");
        JSONArray disabled = new JSONArray(call(admin, "POST", "/dcapi/integrations/getUsersWithRoles", "application/usersList.v1+json", "application/userParams.v1+json", hidden).body());
        assertEquals(1, disabled.length(), disabled.toString());
        assertEquals("DISABLED", disabled.getJSONObject(0).getString("status"), disabled.toString());
    }

    @Test
    void aDeletedTechnicianIsGoneWithHisAlertRowsOnceTheQueuesRunTheDeletion() throws Exception {
        TestUsers.User tech;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            tech = TestUsers.add(c, "admjobs-del-" + System.nanoTime(), "s3cret", "Technician", "Common_Read");
        }
        // Alert rows naming the technician, so the deletion must also clear rows that point at
        // him.
        execute("INSERT INTO InvDiskSpaceAlertSentStatus (CUSTOMER_ID, TECH_ID, RESOURCE_ID, ALERT_TYPE_ID, DRIVE_NAME, IS_EMAIL_ALERT_SENT) VALUES (?, ?, 1, 66, 'All', true)",
                customerId, tech.loginId());
        execute("INSERT INTO CustomerTechEmailDCAlert (CUSTOMER_ID, TECH_ID, ALERT_TYPE_ID, SUBJECT) VALUES (?, ?, 66, 'Low disk space')", customerId, tech.loginId());
        // a SoM notification template the technician, tied to the customer, last modified is handed to an admin
        execute("INSERT INTO LoginUserCustomerMapping (DC_USER_ID, CUSTOMER_ID) VALUES (?, ?)", tech.userId(), customerId);
        // INSERT ... SELECT takes the sub-category of the event with the COMPUTER_ADDED code; the
        // template is created and last modified by the technician's user id.
        long template = execute("INSERT INTO NotificationTemplate (TEMPLATE_NAME, SUB_CATEGORY_ID, CREATED_BY, MODIFIED_BY) SELECT 'admjobs-som', SUB_CATEGORY_ID, ?, ?"
                + " FROM EMSEvents WHERE EVENT_CODE = ? RETURNING TEMPLATE_ID", tech.userId(), tech.userId(), com.adventnet.sym.server.admin.SoMPolicyEventConstants.COMPUTER_ADDED);
        String selected = "{\"selectedUsers\":[\"" + tech.loginId() + "\"]}";
        // The pre-delete check comes first and must answer 200; then the deletion itself must
        // report one deleted user.
        HttpResponse<String> check = call(admin, "POST", "/emsapi/bulkUsers/pre-delete", "application/DeleteUserDetails.v1+json", "application/json", selected);
        assertEquals(200, check.statusCode(), check.body());
        HttpResponse<String> deletion = call(admin, "DELETE", "/emsapi/bulkUsers", "application/bulkUserDeletion.v1+json", selected);
        assertEquals(200, deletion.statusCode(), deletion.body());
        assertEquals(1, new JSONObject(deletion.body()).getInt("deleteUsersCount"), deletion.body());

        // Starts at 1 so the loop runs at least once; it polls up to 100 times, 200 ms apart,
        // about 20 seconds, until the login, both alert tables and the templates he last modified
        // all count 0.
        long logins = 1;
        for (int i = 0; i < 100 && logins > 0; i++) {
            Thread.sleep(200);
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                logins = TestUsers.id(c, "SELECT (SELECT COUNT(*) FROM AaaLogin WHERE LOGIN_ID = ?) + (SELECT COUNT(*) FROM InvDiskSpaceAlertSentStatus WHERE TECH_ID = ?)"
                        + " + (SELECT COUNT(*) FROM CustomerTechEmailDCAlert WHERE TECH_ID = ?) + (SELECT COUNT(*) FROM NotificationTemplate WHERE MODIFIED_BY = ?)",
                        tech.loginId(), tech.loginId(), tech.loginId(), tech.userId());
            }
        }
        long owner;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The template is still there, now modified by a user whose id is among the
            // administrator-role user ids.
            owner = TestUsers.id(c, "SELECT MODIFIED_BY FROM NotificationTemplate WHERE TEMPLATE_ID = ?", template);
        }
        assertTrue(com.me.devicemanagement.framework.server.authentication.DMUserHandler.getAdminRoleUserIds().contains(owner), String.valueOf(owner));
        String status = TestUsers.awaitBulkDeletionReported(server.getPort(), admin, "s3cret");
        // A loop that ran out of tries leaves logins above 0 and fails here.
        assertEquals(0, logins);
        assertTrue(status.contains("\"status\":2"), status);
    }

    @Test
    void publishedReportIsDownloadedByItsLinkAndOnlyByTheUserItWasPublishedFor() throws Exception {
        // One temp CSV backs both records; only REPORT_ID and USER_ID differ.
        java.nio.file.Path report = java.nio.file.Files.writeString(java.nio.file.Files.createTempFile("report", ".csv"), "name,count\npc1,2\n");
        String open = "r" + System.nanoTime();
        String mine = "m" + System.nanoTime();
        execute("INSERT INTO PublishedReportDetails (REPORT_ID, REPORT_PATH, GENERATED_TIME) VALUES (?, ?, 0)", open, report.toString());
        // USER_ID is the admin's user id plus one, a user other than the requesting administrator.
        execute("INSERT INTO PublishedReportDetails (REPORT_ID, REPORT_PATH, USER_ID, GENERATED_TIME) VALUES (?, ?, ?, 0)", mine, report.toString(), admin.userId() + 1);
        try {
            HttpResponse<String> download = call(admin, "GET", "/commonRedirect.do?reportID=" + open, "*/*", null);
            assertEquals(200, download.statusCode());
            assertEquals("name,count\npc1,2\n", download.body());
            assertTrue(download.headers().firstValue("Content-Disposition").orElse("").endsWith(report.getFileName().toString()));

            HttpResponse<String> refused = call(admin, "GET", "/commonRedirect.do?reportID=" + mine, "*/*", null);
            // Only the absence of the report's content is checked, whatever status the refusal
            // takes.
            assertFalse(refused.body().contains("pc1"), refused.body());
        } finally {
            // Both records and the temp file go in finally, whether or not the assertions passed.
            execute("DELETE FROM PublishedReportDetails WHERE REPORT_ID IN (?, ?)", open, mine);
            java.nio.file.Files.deleteIfExists(report);
        }
    }

    @Test
    void shippedAdministratorAndAUserAddedLaterSeeThePatchStatusOfTheComputersTheyManage() throws Exception {
        long n = System.nanoTime();
        // n ending in 12345678 gives patch 612345678.
        long patch = 600_000_000L + n % 100_000_000L;
        String bulletin = "ADMJOBS-" + n;
        // Adds platform 1 only when absent, so repeated runs do not fail on the existing row.
        execute("INSERT INTO Platform (PLATFORM_ID, PLATFORM_NAME) SELECT 1, 'Windows' WHERE NOT EXISTS (SELECT 1 FROM Platform WHERE PLATFORM_ID = 1)");
        execute("INSERT INTO Patch (PATCHID, PATCHNAME, BULLETINID, SEVERITYID, ISSUPERCEDED) VALUES (?, ?, ?, 3, 0)", patch, "KB" + patch, bulletin);
        execute("INSERT INTO PMPatchType (PATCHID, TYPE, STATUS, PLATFORM_ID) VALUES (?, 1, 0, 1)", patch);
        execute("INSERT INTO PMPatchLocation (PMLOCATIONID, PATCHID, LANGUAGEID, TYPE, PATCHNAME) VALUES (?, ?, 1, 0, ?)", patch, patch, "kb" + patch + ".msu");
        // the full summary's status of the patch over all managed computers
        execute("INSERT INTO ScopeAffPatchStatus (PATCH_ID, SUMMARY_SCOPE_ID, PATCH_STATUS, STATUS_ID) SELECT ?, SUMMARY_SCOPE_ID, 'Missing', 202 FROM CustomerScopeRel"
                + " WHERE CUSTOMER_ID = ?", patch, customerId);
        // Like the status rows above, one count row per summary scope the customer has in
        // CustomerScopeRel.
        execute("INSERT INTO ScopeAffSystemCount (SUMMARY_SCOPE_ID, PATCH_ID, MISSING_SYSTEM, SCANNED_SYSTEM) SELECT SUMMARY_SCOPE_ID, ?, 1, 1 FROM CustomerScopeRel WHERE CUSTOMER_ID = ?", patch, customerId);
        // the shipped admin reads it, and so does a user managing all computers whom a help desk adds while the server runs
        // (DCOperationsServlet addUser, with a key of scope Common)
        String added = helpDesk(TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Common"), "addUser&userName=" + bulletin.toLowerCase() + "&password=Added-pass-1&roleId=Administrator");
        // The user was added with a key from TestUsers.apiKey of scope Common; its name is the
        // bulletin in lower case, so it is unique per run.
        assertTrue(added.contains("Success"), added);
        // Each sign-in is checked in turn: the shipped administrator first, then the user just
        // added.
        for (String signIn : new String[] {"admin:admin", bulletin.toLowerCase() + ":Added-pass-1"}) {
            long role;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            role = TestUsers.id(c, "SELECT UM_ROLE_ID FROM UMRole WHERE UM_ROLE_NAME = 'Technician'");
        }
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString(signIn.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // searchColumn and searchValue narrow the report to this run's bulletin.
            HttpRequest missing = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/patch/reports/missingPatches?searchColumn=p.BULLETINID&searchValue="
                    + bulletin)).header("Authorization", basic).header("Accept", "application/missingPatches.v1+json").build();
            String rows = "";
            // Up to 150 requests with a 200 ms pause after each but the first, until the patch id
            // appears in the body.
            for (int i = 0; i < 150 && !rows.contains(String.valueOf(patch)); i++) {
                rows = HttpClient.newHttpClient().send(missing, HttpResponse.BodyHandlers.ofString()).body();
                Thread.sleep(i == 0 ? 0 : 200);
            }
            assertTrue(rows.contains(String.valueOf(patch)), signIn + ": " + rows);
        }
    }

    /** The help desk's answer to the operation (and its parameters) of DCOperationsServlet, with the key. */
    private static String helpDesk(String key, String operation) throws Exception {
        // operation goes into the query as is, so the caller joins its parameters with &, e.g.
        // "addUser&userName=x&password=y&roleId=Technician".
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/DCOperationsServlet?operation=" + operation))
                .header("Authorization", key).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void technicianMovedToACustomGroupAndBackCountsThePatchesOfItsComputersEachTime() throws Exception {
        long n = System.nanoTime();
        String tech = "admjobs-scope-" + n;
        // two computers, each missing a patch of its own; the custom group holds the first
        long group = execute("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'WG', 101, ?) RETURNING RESOURCE_ID", tech, customerId);
        execute("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 1)", group);
        for (int i = 0; i < 2; i++) {
            // The group and both computers share the name prefix tech, which is also the
            // technician's name and the security group's GUID.
            long computer = execute("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'WG', 1, ?) RETURNING RESOURCE_ID", tech + i, customerId);
            // % and * bind left to right: n % 100,000,000 = 5 gives patches 700000010 and
            // 700000011, two adjacent ids per run.
            long patch = 700_000_000L + n % 100_000_000L * 2 + i;
            execute("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61)", computer);
            execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", computer);
            execute("INSERT INTO Patch (PATCHID, PATCHNAME, ISSUPERCEDED) VALUES (?, ?, 0)", patch, "KB" + patch);
            execute("INSERT INTO PMPatchType (PATCHID, TYPE, STATUS, PLATFORM_ID) VALUES (?, 1, 0, 1)", patch);
            execute("INSERT INTO AffectedPatchStatus (RESOURCE_ID, PATCH_ID, STATUS_ID) VALUES (?, ?, 202)", computer, patch);
        }
        // Only the computer named tech + "0" joins the group, so scope 1 should count one missing
        // patch.
        execute("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) SELECT ?, RESOURCE_ID FROM Resource WHERE NAME = ?", group, tech + 0);
        // a help desk adds the technician with all computers; the directory group it belongs to then gives it its scope
        assertTrue(helpDesk(TestUsers.apiKey(server.getPort(), admin, "s3cret", true, "Common"), "addUser&userName=" + tech + "&password=Scope-pass-1&roleId=Technician").contains("Success"));
        long role;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            role = TestUsers.id(c, "SELECT UM_ROLE_ID FROM UMRole WHERE UM_ROLE_NAME = 'Technician'");
        }
        // Basic credentials for the added technician, built here since call signs in only as a
        // TestUsers.User.
        String basic = "Basic " + java.util.Base64.getEncoder().encodeToString((tech + ":Scope-pass-1").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Enables directory user sync; finally disables it again whatever the outcome.
        assertEquals(200, call(admin, "POST", "/dcapi/adUserSync/settings", "application/adUserSyncSettingsAddOrUpdate.v1+json", "{\"timeZone\":\"UTC\",\"syncStartTime\":\"10:00\","
                + "\"syncFrequency\":\"24\",\"userAdditionAction\":1,\"userDeletionAction\":1,\"adminApprovalNeeded\":false}").statusCode());
        // Left open after "computerScopeType": so each save appends the scope and the closing
        // "}]", e.g. settings + "1}]".
        String settings = "[{\"name\":\"" + tech + "\",\"domainName\":\"WG\",\"objectGUID\":\"" + tech + "\",\"distinguishedName\":\"CN=" + tech + "\",\"roleID\":\""
                + role + "\",\"staticComputerGroups\":[\"" + group + "\"],\"computerScopeType\":";
        String media = "application/adSecurityGroupsSettingsAddOrUpdate.v1+json";
        try {
            // The first save, with scope 0, creates the security group the mapping below joins.
            assertEquals(200, call(admin, "POST", "/dcapi/adUserSync/securityGroupSettings", media, settings + "0}]").statusCode());
            // Makes the technician a member of that security group, matching its GUID and the
            // login's NAME to tech.
            execute("INSERT INTO ADGroupUserMapping (GROUP_ID, LOGIN_ID) SELECT GROUP_ID, LOGIN_ID FROM ADSecurityGroup, AaaLogin WHERE GUID = ? AND NAME = ?", tech, tech);
            // Scope 1 first, then back to 0, checking the count after each change.
            for (int scope : new int[] {1, 0}) {
                assertEquals(200, call(admin, "POST", "/dcapi/adUserSync/securityGroupSettings", media, settings + scope + "}]").statusCode());
                // Reports are regenerated after each change before the summary is read.
                assertEquals(200, call(admin, "POST", "/dcapi/patch/internal/generatePatchReports", "*/*", null).statusCode());
                HttpRequest summary = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/patch/summary")).header("Authorization", basic)
                        .header("Accept", "application/summary.v1+json").build();
                int missing = -1;
                // missing starts at -1, the same value optInt gives when the field is absent;
                // polling stops at 1 for scope 1, at 2 or more for scope 0, or after 150 tries.
                for (int i = 0; i < 150 && (scope == 1 ? missing != 1 : missing < 2); i++) {
                    Thread.sleep(i == 0 ? 0 : 200);
                    missing = new JSONObject(HttpClient.newHttpClient().send(summary, HttpResponse.BodyHandlers.ofString()).body()).optInt("missing", -1);
                }
                // the group's computer alone, then all computers again
                assertTrue(scope == 1 ? missing == 1 : missing >= 2, "scope " + scope + ": " + missing);
            }
        } finally {
            call(admin, "DELETE", "/dcapi/adUserSync/settings", "application/adUserSyncSettingsDisable.v1+json", "{}");
        }
    }

    @Test
    void demoUsersAreMadeWithThePredefinedRolesAndEachRunLeavesOnlyItsOwn() throws Exception {
        // Counts logins of users created after the kept_users snapshot, which is how the demo
        // users are counted.
        String demoUsers = "SELECT COUNT(*) FROM AaaLogin WHERE USER_ID NOT IN (SELECT USER_ID FROM kept_users)";
        SyMUtil.updateSyMParameter("developer_mode", "true");
        // the demo set-up deletes every user but admin, the system users and "dummy": the users of the tests go by "dummy" meanwhile
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // kept_users is a TEMP table, visible only in this session, so every statement that
            // reads it goes through this one connection c.
            TestUsers.update(c, "DROP TABLE IF EXISTS kept_users");
            // Snapshots every user's id and first name, so finally can drop the demo users and
            // restore the renamed ones.
            TestUsers.update(c, "CREATE TEMP TABLE kept_users AS SELECT USER_ID, FIRST_NAME FROM AaaUser");
            TestUsers.update(c, "UPDATE AaaUser SET FIRST_NAME = 'dummy' WHERE FIRST_NAME NOT IN ('admin', 'DC-SYSTEM-USER', 'SDP-SYSTEM-USER')");
            try {
                // two runs in a row, each with its demo password of the patch manager: ten roles of one locale, then eight
                for (String[] tool : new String[][] {{"troubleShoot", "patchmanager_en_US", "10"}, {"internalTools", "patchmanager_en_us", "8"}}) {
                    // Each tool row holds the endpoint's path segment, the patch manager's
                    // password for that run and the expected count of logins created since the
                    // snapshot; the body is null, so no Content-Type is sent.
                    HttpResponse<String> made = call(admin, "POST", "/dcapi/" + tool[0] + "/createDemoUser", "application/json", null);
                    assertEquals(200, made.statusCode(), tool[0] + ": " + made.body());
                    assertEquals(Long.parseLong(tool[2]), TestUsers.id(c, demoUsers), tool[0]);
                    // The patch manager login exists exactly once with the Patch Manager role
                    // after each run.
                    assertEquals(1, TestUsers.id(c, "SELECT COUNT(*) FROM AaaLogin l JOIN UsersRoleMapping m ON m.LOGIN_ID = l.LOGIN_ID JOIN UMRole r"
                            + " ON r.UM_ROLE_ID = m.UM_ROLE_ID WHERE l.NAME = 'patchmanager_en_us' AND r.UM_ROLE_NAME = 'Patch Manager'"), tool[0]);
                    assertEquals(200, signIn("patchmanager_en_us", tool[1]), tool[0]);
                }
                // the first run's mobile device manager, deleted by the second, no longer signs in
                assertEquals(401, signIn("mdmmanager_en_us", "mdmmanager_en_US"));
            } finally {
                // Removes every user created since the snapshot, then puts back the first names
                // changed to dummy.
                TestUsers.update(c, "DELETE FROM AaaUser WHERE USER_ID NOT IN (SELECT USER_ID FROM kept_users)");
                TestUsers.update(c, "UPDATE AaaUser u SET FIRST_NAME = k.FIRST_NAME FROM kept_users k WHERE k.USER_ID = u.USER_ID");
                TestUsers.update(c, "DROP TABLE kept_users");
                SyMUtil.deleteSyMParameter("developer_mode");
            }
        }
    }

    /** The status of a request signed in with the name and password. */
    private static int signIn(String name, String password) throws Exception {
        // Only the status is read: 200 for a sign-in that works, 401 for one that does not, as the
        // demo users test expects.
        HttpRequest signIn = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/dcapi/i18N")).header("Authorization", "Basic "
                + java.util.Base64.getEncoder().encodeToString((name + ":" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8))).build();
        return HttpClient.newHttpClient().send(signIn, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /** The push notification region chosen is kept (the platform itself is not reachable here) and goes with the integration's removal. */
    @Test
    void pushNotificationRegionIsKeptUntilTheIntegrationIsRemoved() throws Exception {
        HttpResponse<String> chosen = call(admin, "POST", "/emsapi/settings/pns/region", "application/json", "{\"region\":\"EU\"}");
        // The region is stored although the call answers with error IAM0003.
        assertEquals("IAM0003", new JSONObject(chosen.body()).getString("errorCode"), chosen.body());
        assertEquals(1, number("SELECT COUNT(*) FROM RtcpSecretKeys WHERE PARAM_NAME = 'rtcp_pns_region' AND PARAM_VALUE = 'EU'"));
        assertEquals(200, call(admin, "DELETE", "/emsapi/settings/pns", "application/json", null).statusCode());
        call(admin, "POST", "/emsapi/settings/pns/region", "application/json", "{\"region\":\"Mars\"}");
        // After the integration's removal and a region outside the choices, RtcpSecretKeys holds
        // no rows at all, so the EU row went with the removal.
        assertEquals(0, number("SELECT COUNT(*) FROM RtcpSecretKeys"));
    }

    /** The remote database user gets a new password, and a computer then granted access is listed and written to the bundled database's pg_hba.conf; a local name is refused. */
    @Test
    void remoteDatabaseAccessIsGrantedToAComputerWithANewPassword() throws Exception {
        // userPassword is the administrator's own password; the new one is unique per run.
        HttpResponse<String> password = call(admin, "PUT", "/emsapi/database/remote-db", "application/resetPasswordStatus.v1+json", "application/resetPassword.v1+json",
                "{\"userPassword\":\"s3cret\",\"password\":\"Rem0te#" + System.nanoTime() + "\"}");
        assertEquals(200, password.statusCode(), password.body());
        // Two separate nanoTime readings give the last two parts: remainders 17 and 41 give
        // 10.45.17.42.
        String host = "10.45." + (System.nanoTime() % 250) + "." + (System.nanoTime() % 249 + 1);
        HttpResponse<String> granted = call(admin, "POST", "/emsapi/database/remote-db", "application/saveRemoteComputerNameStatus.v1+json",
                "application/saveRemoteComputerName.v1+json", "{\"remoteDBComputerName\":\"" + host + "\"}");
        assertEquals(201, granted.statusCode(), granted.body());
        // The new computer's id is read now so finally can revoke its access.
        long computer = number("SELECT COMPUTER_ID FROM RemoteDBComputers WHERE COMPUTER_NAME = ?", host);
        try {
            // The bundled database's host access file must hold a line for this host alone, with a
            // /32 mask.
            assertTrue(Files.readString(Path.of("home", "pgsql", "data", "pg_hba.conf")).contains("medc    " + host + "/32"));
            // A local name is refused with 500 while the granted host is still in place.
            assertEquals(500, call(admin, "POST", "/emsapi/database/remote-db", "application/saveRemoteComputerNameStatus.v1+json", "application/saveRemoteComputerName.v1+json",
                    "{\"remoteDBComputerName\":\"localhost\"}").statusCode());
        } finally {
            call(admin, "DELETE", "/emsapi/database/remote-db/" + computer, "application/revokeRemoteDBAccessStatus.v1+json", "application/revokeRemoteDBAccess.v1+json", "{}");
        }
    }

    /** Single sign-on saved with an identity provider's certificate reads back (unsigned by default); a sign-on address left out is refused. */
    @Test
    void singleSignOnSettingsAreSavedAndReadBack() throws Exception {
        String domain = "idp" + System.nanoTime() + ".example.org";
        // A fresh RSA key pair signs a self-signed certificate whose subject and issuer are
        // CN=domain.
        java.security.KeyPair keys = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
        org.bouncycastle.asn1.x500.X500Name subject = new org.bouncycastle.asn1.x500.X500Name("CN=" + domain);
        long now = System.currentTimeMillis();
        // The serial number is the current time in milliseconds; the certificate is valid from a
        // minute ago for 365 days of 86,400,000 ms.
        byte[] certificate = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(subject, java.math.BigInteger.valueOf(now), new java.util.Date(now - 60_000),
                new java.util.Date(now + 86_400_000L * 365), subject, keys.getPublic()).build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA")
                .build(keys.getPrivate())).getEncoded();
        // PEM text made with the MIME Base64 encoder, which breaks lines at 76 characters.
        String pem = "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(certificate) + "\n-----END CERTIFICATE-----\n";
        // The uploaded file's file_id is what the settings point at through idpFileUpload.
        long file = new JSONObject(call(admin, "POST", "/emsapi/files?fileName=idp.crt&module=User_Mgmt", "application/files.v1+json", "application/octet-stream", pem).body()).getLong("file_id");
        // %s is where the sign-on address goes: empty for the refused save, an idpLoginURL field
        // for the one that succeeds.
        String settings = "{\"idpName\":\"Okta\",\"nameID\":\"email\",\"idpConfigType\":\"2\",%s\"idpFileUpload\":\"" + file + "\"}";
        assertEquals(412, call(admin, "POST", "/dcapi/saml/idp/settings", "application/uploadSAMLMetadataFile.v1+json", "application/idpDetails.v1+json",
                String.format(settings, "")).statusCode());
        HttpResponse<String> saved = call(admin, "POST", "/dcapi/saml/idp/settings", "application/uploadSAMLMetadataFile.v1+json", "application/idpDetails.v1+json",
                String.format(settings, "\"idpLoginURL\":\"https://" + domain + "/sso\","));
        assertEquals(200, saved.statusCode(), saved.body());
        try {
            HttpResponse<String> read = call(admin, "GET", "/dcapi/saml/idp", "application/idpDetails.v1+json", null);
            assertEquals(200, read.statusCode(), read.body());
            JSONObject idp = new JSONObject(read.body());
            // domainName must be the name given both in the certificate's CN and in the login
            // address.
            assertEquals(domain, idp.getString("domainName"), idp.toString());
            assertEquals("https://" + domain + "/sso", idp.getString("ssoUrl"), idp.toString());
            assertFalse(idp.getBoolean("signed"), idp.toString());
        } finally {
            // The saved provider is deleted by the idpID the save returned.
            call(admin, "DELETE", "/dcapi/saml/idp?ID=" + new JSONObject(saved.body()).getLong("idpID"), "application/json", null);
        }
    }

    /** The reminder of the server requirement message puts the next run of the requirement check's shipped schedule off by the days given. */
    @Test
    void requirementReminderPutsTheChecksNextRunOffByTheDays() throws Exception {
        String name = "admjobs-req-" + System.nanoTime();
        // A message group bound to the minimum requirement action, with one message to set the
        // reminder on.
        long group = execute("INSERT INTO MsgGroup (MSG_GROUP_NAME) VALUES (?) RETURNING MSG_GROUP_ID", name);
        execute("INSERT INTO MsgGroupToAction (MSG_GROUP_ID, ACTION_NAME) VALUES (?, 'DC_SERVER_MINIMUM_REQUIREMENT')", group);
        long message = execute("INSERT INTO MsgContent (MSG_NAME, MSG_GROUP_ID) VALUES (?, ?) RETURNING MSG_CONTENT_ID", name, group);
        String schedule = "SystemReqValidationTaskScheduler";
        long before = scheduleTime(schedule);
        // The daily check's next run must be no more than 24 hours away before the reminder.
        assertTrue(before <= System.currentTimeMillis() + 24 * 3_600_000L, "the daily check runs next at " + before);
        try {
            assertEquals(200, call(admin, "POST", "/dcapi/webserver/setAlertReminder/" + message, "application/json", "application/reminderDetails.v1+json",
                    "{\"noOfDays\":2}").statusCode());
            long putOff = scheduleTime(schedule);
            // Two days are 48 hours; the test asks for more than 47, leaving an hour for the time
            // between the request and this check.
            assertTrue(putOff > System.currentTimeMillis() + 47 * 3_600_000L, "put off to " + putOff);
        } finally {
            // The schedule time read before the reminder is written back, and the message removed.
            execute("UPDATE SchedulerClasses SET SCHEDULE_TIME = ? WHERE SCHEDULER_NAME = ?", new java.sql.Timestamp(before), schedule);
            execute("DELETE FROM MsgContent WHERE MSG_CONTENT_ID = ?", message);
        }
    }

    /** The time of the schedule's next run as its record (Task_Input) holds it. */
    private static long scheduleTime(String schedule) throws Exception {
        // Joins Task_Input to Schedule by SCHEDULE_ID and looks the schedule up by name.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("SELECT i.SCHEDULE_TIME FROM Task_Input i"
                + " JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID WHERE s.SCHEDULE_NAME = ?")) {
            ps.setString(1, schedule);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                // Expects one row: when the name matches none, reading the column throws
                // SQLException.
                rs.next();
                return rs.getTimestamp(1).getTime();
            }
        }
    }

    /** The Office Click-to-Run languages chosen are kept; a language Office does not offer leaves the choice as it was. */
    @Test
    void officeLanguagesChosenAreKept() throws Exception {
        String settings = "{\"officeLanguageID\":%s,\"officeProofingToolID\":[\"1031\"],\"autoAddNewLanguages\":true,\"reDownloadForNewLanguages\":false,"
                + "\"downloadSource\":\"microsoftCDN\",\"howToInstall\":1}";
        // STRING_AGG ordered by LANGUAGE_ID gives a fixed text such as "1033,1036" whatever the
        // insert order.
        String languages = "SELECT STRING_AGG(LANGUAGE_ID::TEXT, ',' ORDER BY LANGUAGE_ID) FROM O365CTRLanguages";
        // a second choice is made over the first one's languages and proofing tools
        call(admin, "POST", "/dcapi/patch/settings/officeClickToRun", "application/officeClickToRun.v1+json", String.format(settings, "[\"1033\"]"));
        assertEquals(200, call(admin, "POST", "/dcapi/patch/settings/officeClickToRun", "application/officeClickToRun.v1+json", String.format(settings, "[\"1033\",\"1036\"]")).statusCode());
        assertEquals("1033,1036", text(languages));
        // The status of this request is not checked, only that the stored languages stay as they
        // were.
        call(admin, "POST", "/dcapi/patch/settings/officeClickToRun", "application/officeClickToRun.v1+json", String.format(settings, "[\"9999\"]"));
        assertEquals("1033,1036", text(languages));
    }

    /** Office Click-to-Run settings with a download source other than Microsoft's CDN or the central server are refused, not reported saved. */
    @Test
    void officeSettingsWithAnUnknownDownloadSourceAreRefused() throws Exception {
        HttpResponse<String> response = call(admin, "POST", "/dcapi/patch/settings/officeClickToRun", "application/officeClickToRun.v1+json",
            "{\"officeLanguageID\":[\"1033\"],\"officeProofingToolID\":[\"1031\"],\"autoAddNewLanguages\":true,\"reDownloadForNewLanguages\":false,"
                + "\"downloadSource\":\"elsewhere\",\"howToInstall\":1}");
        // optLong gives 0 when errorCode is absent, so a body that reports success fails the
        // comparison instead of throwing.
        assertEquals(23906, new JSONObject(response.body()).optLong("errorCode"), response.body());
    }

    /** Resetting the agent's branding puts the product's own agent image in the customer's client data. */
    @Test
    void agentBrandingResetPutsTheDefaultImageBack() throws Exception {
        Path image = Path.of("home", "webapps", "ROOT", "client-data", String.valueOf(customerId), "images", "rebranded-agent-logo.gif");
        // Deleting the image first means only the reset can have put it there.
        Files.deleteIfExists(image);
        assertEquals(200, call(admin, "DELETE", "/dcapi/rebrand/agent", "application/json", null).statusCode());
        // Byte-for-byte equal to the product's shipped agent image.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(Path.of("home", "webapps", "ROOT", "images", "rebrand_agent_uems.png")), Files.readAllBytes(image)));
        // Files.delete, not deleteIfExists: the image must exist here.
        Files.delete(image);
    }

    /** The troubleshooting copies the logs of the server's program folder to its log folder, in developer mode only. */
    @Test
    void logsOfTheProgramFolderAreCopiedInDeveloperModeOnly() throws Exception {
        String log = "admjobs-" + System.nanoTime() + ".log";
        Files.writeString(Path.of("home", "bin", log), "started\n");
        try {
            // The same request is sent twice, before and after developer_mode is set, so the
            // parameter alone decides between 401 and 200.
            assertEquals(401, call(admin, "PUT", "/dcapi/troubleShoot/copyLogFromBin", "application/json", null).statusCode());
            SyMUtil.updateSyMParameter("developer_mode", "true");
            assertEquals(200, call(admin, "PUT", "/dcapi/troubleShoot/copyLogFromBin", "application/json", null).statusCode());
            assertEquals("started\n", Files.readString(Path.of("home", "logs", log)));
        } finally {
            // developer_mode and both copies of the log are removed however the test ended.
            SyMUtil.deleteSyMParameter("developer_mode");
            Files.deleteIfExists(Path.of("home", "bin", log));
            Files.deleteIfExists(Path.of("home", "logs", log));
        }
    }

    /** Routing the remote offices' agents through their distribution servers is a troubleshooting step of developer mode only. */
    @Test
    void officesAreRoutedThroughTheirDistributionServersInDeveloperModeOnly() throws Exception {
        // The office is inserted without ENABLE_DS_ROUTE, and the refused request must not have
        // set it true.
        long office = number("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME, CUSTOMER_ID) VALUES (?, ?) RETURNING BRANCH_OFFICE_ID", "admjobs-ds-" + System.nanoTime(), customerId);
        try {
            assertEquals(401, call(admin, "PUT", "/dcapi/troubleShoot/enableDS", "application/branchDetails.v1+json", "{\"remoteList\":\"" + office + "\",\"enable\":true}").statusCode());
            assertEquals(0, number("SELECT COUNT(*) FROM BranchOfficeDetails WHERE BRANCH_OFFICE_ID = ? AND ENABLE_DS_ROUTE", office));
        } finally {
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                TestUsers.update(c, "DELETE FROM BranchOfficeDetails WHERE BRANCH_OFFICE_ID = ?", office);
            }
        }
    }

    /**
     * The first column's value from TestUsers.id on a fresh connection; used both for SELECT COUNT
     * and for INSERT ... RETURNING.
     */
    private static long number(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    private static String text(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); java.sql.Statement st = c.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
            // null when the query gives no row; STRING_AGG over an empty table gives one row whose
            // value is NULL, which getString also returns as null.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
