/*
 * Starts one server for the whole class, then for each view seeds database rows over a direct
 * connection, requests the view over HTTP and checks the JSON rows it returns. The sql helper runs
 * seeding statements in order on one connection. The rows helper sends the GET, optionally signed
 * in with Basic authentication, requires status 200 and returns the "rows" array. The column
 * helper reads one alias from every row, keeping the server's order, so list assertions check
 * ordering as well as filtering. Tests share one server and database, so most use their own
 * resource, task or collection ids and delete those rows before inserting them. Users are created
 * fresh with unique names and the password s3cret.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The views defined under views/, served by the view servlet of the started server, narrowed by their controllers. */
class ViewsTest {

    /**
     * Shared by every test and created once in start(), so all requests in the class reach the
     * same running server and the same database.
     */
    private static ServerStart server;

    /**
     * Runs once before any test, so the server must be up before rows() or any helper that talks
     * to it is called.
     */
    @BeforeAll
    static void start() throws Exception {
        // The property is set before the server is built and started, and rows() asks
        // server.getPort() for the port on each request, so no test depends on a fixed port
        // number.
        System.setProperty("http.port", "0");
        // The home directory is given as a relative path, so it resolves against the working
        // directory the test runner uses.
        server = new ServerStart(new File("home"));
        server.start();
    }

    /**
     * Stops the single shared server once, after the last test in the class has finished.
     */
    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Opens one connection and one statement and runs the strings in the order given, so callers
     * list child-table deletes before parent-table deletes and inserts after the rows they refer
     * to. If a statement throws, the later ones do not run and the exception reaches the test,
     * failing it. Try-with-resources closes the statement and the connection on success and on
     * failure. Passing no strings only opens and closes the connection.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            for (String s : statements) {
                // execute() accepts any kind of statement, so DELETE, INSERT, UPDATE and INSERT
                // ... SELECT can all go through this one loop.
                st.execute(s);
            }
        }
    }

    /** The rows the view answers for the path, as the server rendered them; signed in as the user when one is given. */
    private static JSONArray rows(String path, String user) throws Exception {
        // The request goes to the loopback address on the port the server reports. The path
        // carries the view name and its query string, as in /view/showShares?resourceID=909.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path));
        // With a null user no header is sent, so the view is requested without sign-in. Otherwise
        // the header holds Base64 of "name:s3cret"; for a user named views-42 the encoded text is
        // views-42:s3cret. Every user the helpers create shares that password, so only the name
        // varies.
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":s3cret").getBytes(StandardCharsets.UTF_8)));
        }
        // A new HttpClient is made for each call and the body is read as a string, because the
        // whole response is parsed as JSON below.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The body is passed as the failure message, so a failing status shows what the server
        // answered instead of a bare number.
        assertEquals(200, response.statusCode(), response.body());
        // The response must be a JSON object with an array under "rows". If either is missing,
        // org.json throws and the test errors rather than failing an assertion.
        return new JSONObject(response.body()).getJSONArray("rows");
    }

    /**
     * Returns one value per row in the server's order. org.json's get throws when a row lacks the
     * alias, so a misspelled alias makes the test error instead of yielding nulls. An empty array
     * gives an empty list, which is what the tests that expect no rows compare against.
     */
    private static List<Object> column(JSONArray rows, String alias) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // Values stay as org.json parsed them, so small integers arrive as Integer and compare
            // equal to List.of(11, 10), while strings stay strings.
            values.add(rows.getJSONObject(i).get(alias));
        }
        return values;
    }

    /** A console user with the password s3cret. */
    private record User(String name, long userId) {
    }

    /** A new console user who holds the authorized roles and manages the computers. */
    private static User user(List<String> roles, long... resourceIds) throws Exception {
        // Creates the user and its resource mappings on one connection. The name is "views-" plus
        // System.nanoTime(), so separate calls in one run get distinct names and fresh user ids.
        // That is why tests keyed on user id, such as the one for computers being added to a
        // shutdown task, need no cleanup.
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The user-management role passed to TestUsers.add is null here, while technician()
            // passes "Technician". The given roles are turned into an array for the varargs
            // parameter, and an empty list gives an empty array.
            TestUsers.User user = TestUsers.add(c, "views-" + System.nanoTime(), "s3cret", null, roles.toArray(new String[0]));
            for (long resourceId : resourceIds) {
                // Adds one UserResourceMapping row per resource id, linking the new login to that
                // computer. With no ids the loop does nothing. The RETURNING clause lets
                // TestUsers.id run the insert as a query that yields a value.
                TestUsers.id(c, "INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?) RETURNING LOGIN_ID", user.loginId(), resourceId);
            }
            // Only the name, used for sign-in, and the user id, used in seeded rows, are kept from
            // TestUsers.User.
            return new User(user.name(), user.userId());
        }
    }

    /** A new console user of the user-management role Technician who manages all computers. */
    private static User technician() throws Exception {
        // Delegates with the single role All_Managed_Computer.
        return technician("All_Managed_Computer");
    }

    /**
     * Same naming and password as user(), but with the user-management role "Technician" and the
     * given roles. Calling it with new String[0] makes a Technician with no roles, as the wake-up
     * task test does.
     */
    private static User technician(String... roles) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.User user = TestUsers.add(c, "views-" + System.nanoTime(), "s3cret", "Technician", roles);
            return new User(user.name(), user.userId());
        }
    }

    /**
     * Computer 903 has Zip and Editor and computer 904 has Other, so only 903's two names may
     * appear. The expected order Editor, Zip is the reverse of insertion order, which pins the
     * view's ordering as well as its filter. No sign-in is sent.
     */
    @Test
    void remoteSoftwareViewListsTheSoftwareOfTheChosenComputer() throws Exception {
        sql("DELETE FROM ToolsRemoteSoftware WHERE RESOURCE_ID IN (903, 904)",
            "INSERT INTO ToolsRemoteSoftware (RESOURCE_ID, SW_NAME, SW_VERSION) VALUES (903, 'Zip', '1'), (903, 'Editor', '2'), (904, 'Other', '3')");
        JSONArray rows = rows("/view/RemoteSoftwareView?resourceID=903", null);
        assertEquals(List.of("Editor", "Zip"), column(rows, "ToolsRemoteSoftware.SW_NAME"));
    }

    /**
     * A row for computer 907 exists, yet the request names no resourceID and is signed in as a
     * technician. The test expects an empty list, not 907's Spare.
     */
    @Test
    void remoteSoftwareViewAsksASignedInUserForTheComputer() throws Exception {
        sql("DELETE FROM ToolsRemoteSoftware WHERE RESOURCE_ID = 907", "INSERT INTO ToolsRemoteSoftware (RESOURCE_ID, SW_NAME) VALUES (907, 'Spare')");
        assertEquals(List.of(), column(rows("/view/RemoteSoftwareView", technician().name()), "ToolsRemoteSoftware.SW_NAME"));
    }

    /**
     * Rows are seeded so that exactly two match resource 905, session 1 and a log type of System.
     * Event 12 is an Application log, event 13 is session 2 and event 14 is computer 906. The
     * request asks for logType=system in lower case, so the match must ignore case. The expected
     * order 11 then 10 follows TIME_LOGGED_IN_MS 2000 before 1000, newest first. The stored
     * message '--' is expected back as an empty string.
     */
    @Test
    void eventLogsViewListsTheChosenLogOfTheSessionNewestFirst() throws Exception {
        sql("DELETE FROM RemoteEventLogs WHERE RESOURCE_ID IN (905, 906)",
            "INSERT INTO RemoteEventLogs (RESOURCE_ID, SESSION_ID, LOG_TYPE, INDEX_ID, EVENT_ID, TIME_LOGGED_IN_MS, EVENT_MESSAGE) VALUES "
                + "(905, 1, 'System', '1_1', 10, 1000, '--'), (905, 1, 'System', '1_2', 11, 2000, '--'), (905, 1, 'Application', '1_3', 12, 3000, '--'), "
                + "(905, 2, 'System', '1_1', 13, 4000, '--'), (906, 1, 'System', '1_1', 14, 5000, '--')");
        JSONArray rows = rows("/view/showRemoteEventLogs?resourceID=905&sessionID=1&logType=system", null);
        assertEquals(List.of(11, 10), column(rows, "RemoteEventLogs.EVENT_ID"));
        assertEquals("", rows.getJSONObject(0).get("RemoteEventLogs.EVENT_MESSAGE"));
    }

    /**
     * Session 5 of computer 911 holds '.', '..' and a.txt. old.txt is in session 6 and b.txt is on
     * computer 912. The signed-in user has no roles and is mapped only to 911 through
     * UserResourceMapping. Only a.txt is expected, so both dot entries are dropped. Its stored
     * FILE_SIZE_LONG of 2 is expected rendered as the text "2KB".
     */
    @Test
    void filesListShowsTheSessionsFilesWithoutTheDotEntriesToTheComputersUser() throws Exception {
        sql("DELETE FROM RemoteFileDetails WHERE RESOURCE_ID IN (911, 912)",
            "INSERT INTO RemoteFileDetails (RESOURCE_ID, SESSION_ID, FILE_NAME, FILE_SIZE_LONG) VALUES "
                + "(911, 5, '.', -1), (911, 5, '..', -1), (911, 5, 'a.txt', 2), (911, 6, 'old.txt', 1), (912, 5, 'b.txt', 3)");
        JSONArray rows = rows("/view/showFilesList?resourceID=911&sessionID=5", user(List.of(), 911).name());
        assertEquals(List.of("a.txt"), column(rows, "RemoteFileDetails.FILE_NAME"));
        assertEquals("2KB", rows.getJSONObject(0).get("RemoteFileDetails.FILE_SIZE_LONG"));
    }

    /**
     * valueName=pat must match Path, differing in case and only a prefix of the name, so the
     * search is case-insensitive and partial. TEMP does not contain it, and 908's Path belongs to
     * another computer, so only C: remains.
     */
    @Test
    void registryViewListsTheComputersValuesWhoseNameHoldsTheSearch() throws Exception {
        sql("DELETE FROM RemoteRegistryKeyValue WHERE RESOURCE_ID IN (907, 908)",
            "INSERT INTO RemoteRegistryKeyValue (RESOURCE_ID, SESSION_ID, KEY_PATH, VALUE_NAME, VALUE_DATA) VALUES "
                + "(907, 1, 'Env', 'Path', 'C:'), (907, 1, 'Env', 'TEMP', 'D:'), (908, 1, 'Env', 'Path', 'E:')");
        JSONArray rows = rows("/view/showRegistryView?resourceID=907&valueName=pat", null);
        assertEquals(List.of("C:"), column(rows, "RemoteRegistryKeyValue.VALUE_DATA"));
    }

    /**
     * Computer 909's shares were inserted as docs then apps; the expected apps, docs is the
     * reverse, which checks the view's ordering. Share other on 910 must be left out.
     */
    @Test
    void sharesViewListsTheSharesOfTheChosenComputer() throws Exception {
        sql("DELETE FROM RemoteSharesList WHERE RESOURCE_ID IN (909, 910)",
            "INSERT INTO RemoteSharesList (RESOURCE_ID, SHARE_NAME) VALUES (909, 'docs'), (909, 'apps'), (910, 'other')");
        JSONArray rows = rows("/view/showShares?resourceID=909", null);
        assertEquals(List.of("apps", "docs"), column(rows, "RemoteSharesList.SHARE_NAME"));
    }

    /**
     * Only 909's sessions may appear, so pc3 of 910 is excluded. amy, inserted second, is expected
     * before bob, which pins the order of the view.
     */
    @Test
    void sessionsViewListsTheSessionsOfTheChosenComputer() throws Exception {
        sql("DELETE FROM RemoteSessions WHERE RESOURCE_ID IN (909, 910)",
            "INSERT INTO RemoteSessions (RESOURCE_ID, COMPUTER_NAME, USER_NAME, ACTIVE_TIME, IDLE_TIME) VALUES "
                + "(909, 'pc1', 'bob', 60, 0), (909, 'pc2', 'amy', 120, 5), (910, 'pc3', 'cat', 1, 1)");
        JSONArray rows = rows("/view/showRemoteSessions?resourceID=909", null);
        assertEquals(List.of("amy", "bob"), column(rows, "RemoteSessions.USER_NAME"));
    }

    /**
     * userName=ALICE must match the stored alice, so the user filter ignores case. The SYSTEM
     * process and 914's shell are excluded. CPU_TIME is stored as the text 3725 and expected as
     * 1:02:05: 3725 = 3600 + 120 + 5, that is 1 hour, 2 minutes, 5 seconds.
     */
    @Test
    void processViewListsTheChosenUsersProcessesOfTheComputer() throws Exception {
        sql("DELETE FROM CurrentProcessesList WHERE RESOURCE_ID IN (913, 914)",
            "INSERT INTO CurrentProcessesList (RESOURCE_ID, PROCESS_ID, PROCESS_NAME, USER_NAME, CPU_TIME, PRIORITY) VALUES "
                + "(913, 1, 'shell', 'alice', '3725', 8), (913, 2, 'agent', 'SYSTEM', '1', 8), (914, 3, 'shell', 'alice', '1', 8)");
        JSONArray rows = rows("/view/showProcess?resourceID=913&userName=ALICE", null);
        assertEquals(List.of("shell"), column(rows, "CurrentProcessesList.PROCESS_NAME"));
        assertEquals("1:02:05", rows.getJSONObject(0).get("CurrentProcessesList.CPU_TIME"));
    }

    /**
     * status=running selects Spooler's Running row, case aside. Fax is Stopped and Other is on
     * 914. Spooler's PROCESS_ID of 0 is expected rendered as an empty string.
     */
    @Test
    void serviceViewListsTheComputersServicesInTheChosenState() throws Exception {
        sql("DELETE FROM CurrentServicesList WHERE RESOURCE_ID IN (913, 914)",
            "INSERT INTO CurrentServicesList (RESOURCE_ID, SERVICE_NAME, START_UP_TYPE, SERVICE_STATUS, PROCESS_ID) VALUES "
                + "(913, 'Spooler', 'Auto', 'Running', 0), (913, 'Fax', 'Manual', 'Stopped', 0), (914, 'Other', 'Auto', 'Running', 7)");
        JSONArray rows = rows("/view/showService?resourceID=913&status=running", null);
        assertEquals(List.of("Spooler"), column(rows, "CurrentServicesList.SERVICE_NAME"));
        assertEquals("", rows.getJSONObject(0).get("CurrentServicesList.PROCESS_ID"));
    }

    /**
     * The column user is quoted because USER is a reserved word in SQL, yet the view reports it
     * under the alias RemoteStartupPrograms.USER. updater is Disabled and other is on 916, so only
     * agent with user alice is expected.
     */
    @Test
    void startupProgramsViewListsTheComputersProgramsInTheChosenStatus() throws Exception {
        sql("DELETE FROM RemoteStartupPrograms WHERE RESOURCE_ID IN (915, 916)",
            "INSERT INTO RemoteStartupPrograms (RESOURCE_ID, PROCESS_NAME, \"user\", STATUS) VALUES "
                + "(915, 'agent', 'alice', 'Enabled'), (915, 'updater', 'alice', 'Disabled'), (916, 'other', 'bob', 'Enabled')");
        JSONArray rows = rows("/view/showStartupPrograms?resourceID=915&statusValue=Enabled", null);
        assertEquals(List.of("agent"), column(rows, "RemoteStartupPrograms.PROCESS_NAME"));
        assertEquals("alice", rows.getJSONObject(0).get("RemoteStartupPrograms.USER"));
    }

    /**
     * The signed-in user has All_Managed_Computer but no user-management role. Their name is
     * spliced into the SQL literal; it is "views-" plus digits, so it holds no quote. Of the four
     * exports, 'admins' belongs to another user, 'process' is another tool and 'elsewhere' is
     * computer 918. toolName=registry differs in case from Registry, and only 'mine' is expected.
     */
    @Test
    void exportHistoryShowsAUserWhoIsNoToolsAdministratorOnlyTheirOwnExportsOfTheTool() throws Exception {
        User technician = user(List.of("All_Managed_Computer"));
        sql("DELETE FROM SystemManagerExportHistory WHERE RESOURCE_ID IN (917, 918)",
            "INSERT INTO SystemManagerExportHistory (RESOURCE_ID, TOOL_NAME, DC_USER_NAME, FILE_LOCATION) VALUES "
                + "(917, 'Registry', '" + technician.name() + "', 'mine'), (917, 'Registry', 'admin', 'admins'), (917, 'Process', '" + technician.name()
                + "', 'process'), (918, 'Registry', '" + technician.name() + "', 'elsewhere')");
        JSONArray rows = rows("/view/SystemManagerHistory?resourceID=917&toolName=registry", technician.name());
        assertEquals(List.of("mine"), column(rows, "SystemManagerExportHistory.FILE_LOCATION"));
    }

    /**
     * twoComputers resets 9951 and 9952, then 9951 is moved into domain vwlive next to the new
     * 9953 pc-mac. All three are live with status 1, and 9952 stays in domain other. pc-mac's
     * Computer row has OS_PLATFORM 2 while pc-corp's has 1, and only pc-corp is expected for
     * domain vwlive.
     */
    @Test
    void liveToolsListShowsTheComputersThatAreNoMacsInTheDomainAndLiveStatus() throws Exception {
        twoComputers();
        sql("DELETE FROM Resource WHERE RESOURCE_ID = 9953",
            "INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (9953, 'pc-mac', 'vwlive', 1)",
            "UPDATE Resource SET DOMAIN_NETBIOS_NAME = 'vwlive' WHERE RESOURCE_ID = 9951",
            "DELETE FROM Computer WHERE RESOURCE_ID IN (9951, 9952, 9953)",
            "DELETE FROM ResourceLiveStatus WHERE RESOURCE_ID IN (9951, 9952, 9953)",
            "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (9951, 1), (9952, 1), (9953, 2)",
            "INSERT INTO ResourceLiveStatus (RESOURCE_ID, STATUS) VALUES (9951, 1), (9952, 1), (9953, 1)");
        JSONArray rows = rows("/view/showLiveToolsList?domain=vwlive&liveStatus=1", null);
        assertEquals(List.of("pc-corp"), column(rows, "Resource.NAME"));
    }

    /**
     * Domain vwwake ends up holding 9951 (platform 1), 9953 pc-mac (platform 2) and 9954 pc-linux
     * (platform 3); 9952 stays in domain other. Only pc-corp and pc-linux are expected. Both
     * stored REMARKS are the word stored, yet the expected remarks differ and follow WOL_STATUS: 7
     * on pc-corp, 3 on pc-linux. So the view words the remark from the status, not from the stored
     * text.
     */
    @Test
    void wakeUpNowListsTheWindowsAndLinuxComputersOfTheDomainWithTheirWakeUpsRemarks() throws Exception {
        twoComputers();
        sql("DELETE FROM Resource WHERE RESOURCE_ID IN (9953, 9954)",
            "INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (9953, 'pc-mac', 'vwwake', 1), (9954, 'pc-linux', 'vwwake', 1)",
            "UPDATE Resource SET DOMAIN_NETBIOS_NAME = 'vwwake' WHERE RESOURCE_ID = 9951",
            "DELETE FROM Computer WHERE RESOURCE_ID IN (9951, 9952, 9953, 9954)",
            "DELETE FROM WakeOnNowResource WHERE RESOURCE_ID IN (9951, 9952, 9953, 9954)",
            "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (9951, 1), (9952, 1), (9953, 2), (9954, 3)",
            "INSERT INTO WakeOnNowResource (RESOURCE_ID, WOL_STATUS, REMARKS) VALUES (9951, 7, 'stored'), (9954, 3, 'stored')");
        JSONArray rows = rows("/view/WakeUpNowResourceView?domain=vwwake", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("pc-corp", "pc-linux"), column(rows, "Resource.NAME"));
        assertEquals(List.of("The computer booted up", "The IP address of the computer is not valid"), column(rows, "WakeOnNowResource.REMARKS"));
    }

    /**
     * The signed-in technician has no roles. Of the owner's tasks, 99712 has TASK_OS_PLATFORM 2
     * and 99713 has WAKE_ON_TYPE 1, and 99714 belongs to another technician. So only 99711 matches
     * osName=1 with WAKE_ON_TYPE 2. Its stored name vw-wake_1700 is expected as vw-wake, with the
     * part from the underscore on removed. Deletes run child tables first, then TaskDetails.
     */
    @Test
    void wakeUpTasksShowATechnicianTheirOwnScheduledWakeUpTasksOfTheChosenPlatform() throws Exception {
        User technician = technician(new String[0]);
        User other = technician();
        sql("DELETE FROM TaskToUserRel WHERE TASK_ID BETWEEN 99711 AND 99714",
            "DELETE FROM WakeOnConfiguration WHERE TASK_ID BETWEEN 99711 AND 99714",
            "DELETE FROM TaskDetails WHERE TASK_ID BETWEEN 99711 AND 99714",
            "INSERT INTO TaskDetails (TASK_ID, TASKNAME, TYPE, CREATIONTIME) VALUES (99711, 'vw-wake_1700', 101, 1), (99712, 'vw-mac', 101, 1), (99713, 'vw-now', 101, 1), (99714, 'vw-other', 101, 1)",
            "INSERT INTO WakeOnConfiguration (TASK_ID, WAKE_ON_TYPE, TASK_OS_PLATFORM) VALUES (99711, 2, 1), (99712, 2, 2), (99713, 1, 1), (99714, 2, 1)",
            "INSERT INTO TaskToUserRel (TASK_ID, USER_ID) VALUES (99711, " + technician.userId() + "), (99712, " + technician.userId() + "), (99713, " + technician.userId()
                + "), (99714, " + other.userId() + ")");
        JSONArray rows = rows("/view/wolTaskTable?osName=1", technician.name());
        assertEquals(List.of("vw-wake"), column(rows, "TaskDetails.TASKNAME"));
    }

    /**
     * The three computers are put in domain vwshut after 9954 is inserted without a domain. 9952's
     * MANAGED_STATUS 60 keeps it out, while pc-corp and pc-failed (both 61) are listed.
     * pc-failed's ManagedComputer row was updated at 2000, later than its shutdown status at 1000,
     * and its remark is expected empty; pc-corp's dc.common.SUCCESS is expected as "Success".
     * LAST_OPERATION is checked against I18N.getMsg for the same key, so the assertion follows
     * whatever text that message resolves to.
     */
    @Test
    void shutdownStatusListsTheManagedComputersOfTheDomainWithTheirRemarksUnlessTheAgentInstallFailedSince() throws Exception {
        twoComputers();
        sql("DELETE FROM Resource WHERE RESOURCE_ID = 9954",
            "INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE) VALUES (9954, 'pc-failed', 1)",
            "UPDATE Resource SET DOMAIN_NETBIOS_NAME = 'vwshut' WHERE RESOURCE_ID IN (9951, 9952, 9954)",
            "DELETE FROM ManagedComputer WHERE RESOURCE_ID IN (9951, 9952, 9954)",
            "DELETE FROM Computer WHERE RESOURCE_ID IN (9951, 9952, 9954)",
            "DELETE FROM ResourceShutdownStatus WHERE RESOURCE_ID IN (9951, 9952, 9954)",
            "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS, INSTALLATION_STATUS, STATUS_UPDATED_TIME) VALUES (9951, 61, 0, NULL), (9952, 60, 0, NULL), (9954, 61, 29, 2000)",
            "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (9951, 1), (9952, 1), (9954, 1)",
            "INSERT INTO ResourceShutdownStatus (RESOURCE_ID, STATUS, REMARKS, STATUS_UPDATE_TIME, LAST_OPERATION) VALUES (9951, 2, 'dc.common.SUCCESS', 1000, 1), (9952, 2, 'dc.common.SUCCESS', 1000, 1), "
                + "(9954, 2, 'dc.common.SUCCESS', 1000, 1)");
        JSONArray rows = rows("/view/ResourceShutdownStatus?domain=vwshut", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("pc-corp", "pc-failed"), column(rows, "Resource.NAME"));
        assertEquals(List.of("Success", ""), column(rows, "ResourceShutdownStatus.REMARKS"));
        assertEquals(com.adventnet.i18n.I18N.getMsg("dc.rc.shutdown.logoffcurstr"), rows.getJSONObject(0).get("ResourceShutdownStatus.LAST_OPERATION"));
    }

    /**
     * TaskDetails rows are added with ON CONFLICT DO NOTHING, so the ones left by an earlier run
     * are reused while the relation rows are cleared and reinserted. For task 99721 with
     * statusFilter=2, 9951 (status 2) stays and 9952 (status 3) goes; task 99722's row is
     * excluded. The remark key dc.common.SUCCESS is expected worded as Success.
     */
    @Test
    void shutdownTaskComputersListTheTasksComputersInTheChosenStatusWithTheirRemarksWorded() throws Exception {
        twoComputers();
        sql("DELETE FROM RmtShtdwnTaskToResourceRel WHERE TASK_ID IN (99721, 99722)",
            "INSERT INTO TaskDetails (TASK_ID, TASKNAME) VALUES (99721, 'vw-shut-1'), (99722, 'vw-shut-2') ON CONFLICT DO NOTHING",
            "INSERT INTO RmtShtdwnTaskToResourceRel (TASK_ID, RESOURCE_ID, STATUS, REMARKS) VALUES (99721, 9951, 2, 'dc.common.SUCCESS'), (99721, 9952, 3, 'failed'), "
                + "(99722, 9951, 2, 'other')");
        JSONArray rows = rows("/view/CmptsAddedInShutdownTask?taskId=99721&statusFilter=2", null);
        assertEquals(List.of("pc-corp"), column(rows, "Resource.NAME"));
        assertEquals("Success", rows.getJSONObject(0).get("RmtShtdwnTaskToResourceRel.REMARKS"));
    }

    /**
     * Rows are keyed by the two fresh users' ids, so rows from earlier runs cannot match and
     * nothing is deleted first. The signed-in user must see only the row carrying their own
     * LOGON_USER_ID.
     */
    @Test
    void computersBeingAddedToAShutdownTaskAreThoseOfTheSignedInUser() throws Exception {
        User technician = user(List.of("All_Managed_Computer"));
        User other = user(List.of("All_Managed_Computer"));
        sql("INSERT INTO CmptsAddedForShutdownTask (LOGON_USER_ID, RESOURCE_ID, COMPUTER_NAME) VALUES (" + technician.userId() + ", 9951, 'pc-mine'), (" + other.userId()
            + ", 9952, 'pc-theirs')");
        JSONArray rows = rows("/view/TempAddedCmptsInShutdown", technician.name());
        assertEquals(List.of("pc-mine"), column(rows, "CmptsAddedForShutdownTask.COMPUTER_NAME"));
    }

    /**
     * customerId + 100000 serves as an id different from the current customer. Only 99731 passes
     * every check: operation 2, the current customer and the signed-in technician. 99732 has
     * operation 3, 99733 belongs to the other technician and 99734 to the other customer. Both
     * users have the Technician role.
     */
    @Test
    void shutdownTasksShowATechnicianTheirOwnTasksOfTheCustomerDoingTheChosenOperation() throws Exception {
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        User technician = technician();
        User other = technician();
        sql("DELETE FROM TaskToCustomerRel WHERE TASK_ID BETWEEN 99731 AND 99734",
            "DELETE FROM TaskToUserRel WHERE TASK_ID BETWEEN 99731 AND 99734",
            "DELETE FROM RemoteShutdownTaskDetails WHERE TASK_ID BETWEEN 99731 AND 99734",
            "DELETE FROM TaskDetails WHERE TASK_ID BETWEEN 99731 AND 99734",
            "INSERT INTO TaskDetails (TASK_ID, TASKNAME) VALUES (99731, 'vw-shut-mine'), (99732, 'vw-restart-mine'), (99733, 'vw-shut-other'), (99734, 'vw-shut-elsewhere')",
            "INSERT INTO RemoteShutdownTaskDetails (TASK_ID, OPERATION) VALUES (99731, 2), (99732, 3), (99733, 2), (99734, 2)",
            "INSERT INTO TaskToCustomerRel (TASK_ID, CUSTOMER_ID) VALUES (99731, " + customerId + "), (99732, " + customerId + "), (99733, " + customerId + "), (99734, "
                + (customerId + 100000) + ")",
            "INSERT INTO TaskToUserRel (TASK_ID, USER_ID) VALUES (99731, " + technician.userId() + "), (99732, " + technician.userId() + "), (99733, " + other.userId() + "), (99734, "
                + technician.userId() + ")");
        JSONArray rows = rows("/view/ScheduledShutdownTasks?operationFilter=2", technician.name());
        assertEquals(List.of("vw-shut-mine"), column(rows, "TaskDetails.TASKNAME"));
    }

    /** Remote control sessions 99741-99743 of managed computers 9951 (domain vwrc) and 9952, started by the user and by admin. */
    private static void remoteControlSessions(User user) throws Exception {
        // Resets the two computers, puts 9951 in domain vwrc and marks both managed with status 61
        // before seeding three connections. Connection 99741 is the given user's on 9951 in vwrc,
        // 99742 is admin's on 9951, and 99743 is the given user's on 9952 in domain other.
        twoComputers();
        sql("UPDATE Resource SET DOMAIN_NETBIOS_NAME = 'vwrc' WHERE RESOURCE_ID = 9951",
            "DELETE FROM ManagedComputer WHERE RESOURCE_ID IN (9951, 9952)",
            "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (9951, 61), (9952, 61)",
            "DELETE FROM RCHistoryConnection WHERE CONNECTION_ID BETWEEN 99741 AND 99743",
            "INSERT INTO RCHistoryConnection (CONNECTION_ID, RESOURCE_ID) VALUES (99741, 9951), (99742, 9951), (99743, 9952)",
            "INSERT INTO RCHistoryResource (CONNECTION_ID, RESOURCE_ID, COMPUTER_NAME, DOMAIN_NETBIOS_NAME, LOGON_USER_NAME) VALUES (99741, 9951, 'pc-corp', 'vwrc', '" + user.name()
                + "'), (99742, 9951, 'pc-corp', 'vwrc', 'admin'), (99743, 9952, 'pc-other', 'other', '" + user.name() + "')");
    }

    /**
     * A technician asking for domain vwrc must get only 99741: 99742 is admin's session and 99743
     * is on a computer in another domain.
     */
    @Test
    void remoteControlHistoryShowsATechnicianTheirOwnSessionsInTheDomain() throws Exception {
        User technician = technician();
        remoteControlSessions(technician);
        JSONArray rows = rows("/view/RDSHistoryView?domain=vwrc", technician.name());
        assertEquals(List.of(99741), column(rows, "RCHistoryConnection.CONNECTION_ID"));
    }

    /**
     * The administrator is built inline because neither helper can pass both the Administrator
     * role and All_Managed_Computer. For resourceID=9951 the test expects both sessions on that
     * computer, the admin's and its own. The ids are sorted before comparing because the assertion
     * does not fix the view's order.
     */
    @Test
    void remoteControlEventsListTheSessionsOfTheChosenComputerToAnAdministrator() throws Exception {
        User administrator;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.User user = TestUsers.add(c, "views-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer");
            administrator = new User(user.name(), user.userId());
        }
        remoteControlSessions(administrator);
        JSONArray rows = rows("/view/RDSEventView?resourceID=9951", administrator.name());
        assertEquals(List.of(99741, 99742), column(rows, "RCHistoryConnection.CONNECTION_ID").stream().sorted().toList());
    }

    /**
     * Deleting the settings first, with a subquery on office names, runs before the offices
     * themselves are deleted. The offices get generated BRANCH_OFFICE_ID values, so their settings
     * are inserted by joining office names to an inline VALUES table: office a gets (1, 24) and
     * office b (0, 4). Other offices may also be listed, so only vw-office- rows are kept. The
     * expected texts are a's Best quality/True colour, then b's Fast/Low, in that order.
     */
    @Test
    void remoteControlPerformanceWordsEachOfficesCompressionAndColourQuality() throws Exception {
        sql("DELETE FROM RCPerformanceSettings WHERE BRANCH_OFFICE_ID IN (SELECT BRANCH_OFFICE_ID FROM BranchOfficeDetails WHERE BRANCH_OFFICE_NAME LIKE 'vw-office-%')",
            "DELETE FROM BranchOfficeDetails WHERE BRANCH_OFFICE_NAME LIKE 'vw-office-%'",
            "INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME) VALUES ('vw-office-a'), ('vw-office-b')",
            "INSERT INTO RCPerformanceSettings (BRANCH_OFFICE_ID, COMPRESSION_TYPE, COLORQUALITY_TYPE) SELECT BRANCH_OFFICE_ID, c, q FROM BranchOfficeDetails, "
                + "(VALUES ('vw-office-a', 1, 24), ('vw-office-b', 0, 4)) AS f(n, c, q) WHERE BRANCH_OFFICE_NAME = n");
        JSONArray rows = rows("/view/RCPerformanceView?_PL=100000", user(List.of("All_Managed_Computer")).name());
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("BranchOfficeDetails.BRANCH_OFFICE_NAME").startsWith("vw-office-")) {
                cells.add(row.get("RCPerformanceSettings.COMPRESSION_TYPE") + "/" + row.get("RCPerformanceSettings.COLORQUALITY_TYPE"));
            }
        }
        assertEquals(List.of("Best quality/True colour", "Fast/Low"), cells);
    }

    @Test
    void announcementsListTheCustomersExpiredAnnouncements() throws Exception {
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        // The announcement times below are in seconds, so the current time is divided by 1000 from
        // milliseconds.
        long now = System.currentTimeMillis() / 1000;
        // Five collections are seeded. vw-expired ended an hour ago; vw-running ends in an hour;
        // vw-forever has END_TIME -1; vw-deleted ended but has COLLECTION_STATE 1; vw-elsewhere
        // ended but belongs to the other customer. CfgDataToCollection and ConfigDataItem reuse
        // each collection id as its own config id, so the chain joins one to one.
        sql("DELETE FROM AnnouncementToolConfig WHERE CONFIG_DATA_ITEM_ID BETWEEN 99751 AND 99755",
            "DELETE FROM ConfigDataItem WHERE CONFIG_DATA_ITEM_ID BETWEEN 99751 AND 99755",
            "DELETE FROM CfgDataToCollection WHERE COLLECTION_ID BETWEEN 99751 AND 99755",
            "DELETE FROM CollnToCustomerRel WHERE COLLECTION_ID BETWEEN 99751 AND 99755",
            "DELETE FROM Collection WHERE COLLECTION_ID BETWEEN 99751 AND 99755",
            "INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE) VALUES (99751, 'vw-expired', 0), (99752, 'vw-running', 0), (99753, 'vw-forever', 0), "
                + "(99754, 'vw-deleted', 1), (99755, 'vw-elsewhere', 0)",
            "INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (99751, " + customerId + "), (99752, " + customerId + "), (99753, " + customerId + "), (99754, "
                + customerId + "), (99755, " + (customerId + 100000) + ")",
            "INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) SELECT COLLECTION_ID, COLLECTION_ID FROM Collection WHERE COLLECTION_ID BETWEEN 99751 AND 99755",
            "INSERT INTO ConfigDataItem (CONFIG_DATA_ITEM_ID, CONFIG_DATA_ID) SELECT COLLECTION_ID, COLLECTION_ID FROM Collection WHERE COLLECTION_ID BETWEEN 99751 AND 99755",
            "INSERT INTO AnnouncementToolConfig (CONFIG_DATA_ITEM_ID, START_TIME, END_TIME, ANNOUNCEMENT_ACTION) VALUES (99751, " + (now - 7200) + ", " + (now - 3600) + ", 1), (99752, "
                + (now - 7200) + ", " + (now + 3600) + ", 1), (99753, " + (now - 7200) + ", -1, 1), (99754, " + (now - 7200) + ", " + (now - 3600) + ", 1), (99755, " + (now - 7200)
                + ", " + (now - 3600) + ", 1)");
        JSONArray rows = rows("/view/AnnouncementStatusView?status=3", user(List.of("All_Managed_Computer")).name());
        // Other expired announcements of the customer may exist, so only names starting vw- are
        // compared, and only vw-expired may survive status=3.
        assertEquals(List.of("vw-expired"), column(rows, "Collection.COLLECTION_NAME").stream().filter(n -> String.valueOf(n).startsWith("vw-")).toList());
    }

    /**
     * Device types are matched by name through deviceFilter=vw-usb-disk, so 9951's phone is
     * excluded, and 9952's stick is on another computer. The parameter here is RESOURCE_ID in
     * capitals. TIME_DURATION 3725 seconds is expected as 01 hrs, 02 mins, 05 secs, since 3725 =
     * 3600 + 120 + 5.
     */
    @Test
    void usbUsageListsTheComputersDevicesOfTheChosenTypeWithHowLongTheyStayed() throws Exception {
        twoComputers();
        sql("DELETE FROM InvUSBDeviceEvents WHERE RESOURCE_ID IN (9951, 9952)",
            "DELETE FROM InvUSBDeviceDetails WHERE USB_DEVICE_ID IN (99761, 99762)",
            "DELETE FROM USBDeviceType WHERE RESOURCE_TYPE_ID IN (99761, 99762)",
            "INSERT INTO USBDeviceType (RESOURCE_TYPE_ID, DEVICENAME) VALUES (99761, 'vw-usb-disk'), (99762, 'vw-usb-phone')",
            "INSERT INTO InvUSBDeviceDetails (USB_DEVICE_ID, USB_DEVICE_TYPE_ID, DEVICE_NAME) VALUES (99761, 99761, 'stick'), (99762, 99762, 'phone')",
            "INSERT INTO InvUSBDeviceEvents (RESOURCE_ID, USB_DEVICE_ID, TIME_DURATION, STATUS) VALUES (9951, 99761, 3725, 1), (9951, 99762, 1, 1), (9952, 99761, 1, 1)");
        JSONArray rows = rows("/view/InvUSBUsageView?RESOURCE_ID=9951&deviceFilter=vw-usb-disk", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("stick"), column(rows, "InvUSBDeviceDetails.DEVICE_NAME"));
        assertEquals("01 hrs, 02 mins, 05 secs", rows.getJSONObject(0).get("InvUSBDeviceEvents.TIME_DURATION"));
    }

    /**
     * Configuration rows are inserted with ON CONFLICT (CONFIG_ID) DO NOTHING, so existing ids,
     * including 1000, are left as they are. configType=99791:1000 names two config ids. Each other
     * collection breaks one condition the view checks: vw-deleted has state 1, vw-hidden has
     * SHOW_IN_VIEW FALSE, vw-no-config has IS_CONFIG_COLLECTION FALSE and vw-unchosen uses config
     * 99792. vw-mc, on config 1000, is also expected absent.
     */
    @Test
    void configurationReportListsTheLiveShownConfigurationsOfTheChosenKinds() throws Exception {
        sql("DELETE FROM CfgDataToCollection WHERE COLLECTION_ID BETWEEN 99791 AND 99796",
            "DELETE FROM ConfigData WHERE CONFIG_DATA_ID BETWEEN 99791 AND 99796",
            "DELETE FROM Collection WHERE COLLECTION_ID BETWEEN 99791 AND 99796",
            "INSERT INTO Configuration (CONFIG_ID, CONFIG_NAME) VALUES (99791, 'vw-kind'), (99792, 'vw-other-kind'), (1000, 'mc') ON CONFLICT (CONFIG_ID) DO NOTHING",
            "INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE, IS_CONFIG_COLLECTION, SHOW_IN_VIEW) VALUES (99791, 'vw-live', 0, TRUE, TRUE), "
                + "(99792, 'vw-deleted', 1, TRUE, TRUE), (99793, 'vw-hidden', 0, TRUE, FALSE), (99794, 'vw-no-config', 0, FALSE, TRUE), (99795, 'vw-unchosen', 0, TRUE, TRUE), "
                + "(99796, 'vw-mc', 0, TRUE, TRUE)",
            "INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (99791, 99791), (99792, 99791), (99793, 99791), (99794, 99791), (99795, 99792), (99796, 1000)",
            "INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) SELECT CONFIG_DATA_ID, CONFIG_DATA_ID FROM ConfigData WHERE CONFIG_DATA_ID BETWEEN 99791 AND 99796");
        JSONArray rows = rows("/view/ConfigReportTasks?configType=99791:1000", null);
        assertEquals(List.of("vw-live"), column(rows, "Collection.COLLECTION_NAME").stream().filter(n -> String.valueOf(n).startsWith("vw-")).toList());
    }

    /**
     * Neither user has a user-management role, and rows for both are inserted without a prior
     * delete, because fresh user ids keep earlier runs out. The other user's other.pdf must be
     * hidden. first.pdf (report 1) and second.pdf (report 2) are expected in reverse of insertion,
     * second first.
     */
    @Test
    void generatedReportsShowAUserWhoIsNoAdministratorOnlyTheirOwnReportsNewestFirst() throws Exception {
        User technician = user(List.of("All_Managed_Computer"));
        User other = user(List.of("All_Managed_Computer"));
        sql("INSERT INTO GeneratedReports (REPORT_ID, USER_ID, FILE_NAME) VALUES "
                + "(1, " + technician.userId() + ", 'first.pdf'), (1, " + other.userId() + ", 'other.pdf'), (2, " + technician.userId() + ", 'second.pdf')");
        JSONArray rows = rows("/view/GeneratedReports", technician.name());
        assertEquals(List.of("second.pdf", "first.pdf"), column(rows, "GeneratedReports.FILE_NAME"));
    }

    /**
     * For remote office 931 and status 221, only file 1 matches: file 2 has status 223 and file 3
     * is office 932's.
     */
    @Test
    void fileDownloadViewListsTheRemoteOfficesFilesInTheChosenStatus() throws Exception {
        sql("DELETE FROM BOFileDownloadStatus WHERE BRANCH_OFFICE_ID IN (931, 932)",
            "INSERT INTO BOFileDownloadStatus (BRANCH_OFFICE_ID, FILE_ID, STATUS_ID) VALUES (931, 1, 221), (931, 2, 223), (932, 3, 221)");
        JSONArray rows = rows("/view/fileDSDownloadViewTable?remoteOffice=931&downloadStatus=221", null);
        assertEquals(List.of(1), column(rows, "BOFileDownloadStatus.FILE_ID"));
    }

    @Test
    void fileScanRulesViewListsTheRulesOfTheCustomer() throws Exception {
        // The current customer's rule must be listed and the other customer's must not. The view
        // holds other rules as well, so presence is checked with contains instead of comparing the
        // whole list.
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        sql("DELETE FROM InvFileScanRules WHERE RULE_NAME LIKE 'views-rule-%'",
            "INSERT INTO InvFileScanRules (CUSTOMER_ID, RULE_NAME) VALUES (" + customerId + ", 'views-rule-mine'), (" + (customerId + 100000) + ", 'views-rule-other')");
        List<Object> names = column(rows("/view/FileScanRulesView?_PL=1000", null), "InvFileScanRules.RULE_NAME");
        assertEquals(List.of(true, false), List.of(names.contains("views-rule-mine"), names.contains("views-rule-other")));
    }

    /**
     * The rule is inserted under CUSTOMER_ID 1 and its generated RULE_ID is picked up by joining
     * on the name. In Java 'C:\\' puts a single backslash into the SQL literal, so computer 915
     * gets drives C:\, D: and ALL; 916 gets C:. logicalDrive=C: is expected to return the C:\ row
     * alone.
     */
    @Test
    void fileTypeSummaryViewListsWhatTheRulesFoundOnTheChosenDriveOfTheComputer() throws Exception {
        sql("DELETE FROM InvComputerFileScanSummary WHERE COMPUTER_ID IN (915, 916)",
            "DELETE FROM InvComputer WHERE COMPUTER_ID IN (915, 916)",
            "DELETE FROM InvFileScanRules WHERE RULE_NAME = 'views-summary'",
            "INSERT INTO InvComputer (COMPUTER_ID) VALUES (915), (916)",
            "INSERT INTO InvFileScanRules (CUSTOMER_ID, RULE_NAME) VALUES (1, 'views-summary')",
            "INSERT INTO InvComputerFileScanSummary (COMPUTER_ID, RULE_ID, LOGICAL_DRIVE, NO_OF_FILES) SELECT c, RULE_ID, d, 1 FROM InvFileScanRules, "
                + "(VALUES (915, 'C:\\'), (915, 'D:'), (915, 'ALL'), (916, 'C:')) AS f(c, d) WHERE RULE_NAME = 'views-summary'");
        JSONArray rows = rows("/view/FileTypeRulesSummaryView?resourceID=915&logicalDrive=C:", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("C:\\"), column(rows, "InvComputerFileScanSummary.LOGICAL_DRIVE"));
    }

    /**
     * Feedback key ids are generated, so the summary rows are joined to keys by FEEDBACK_KEY, and
     * they are deleted first through a subquery on the package. Package 99781 has vw-crash at
     * severity 2 (3 devices) and 1 (5), and vw-slow at 1 (2); vw-other at severity 2 (7) is
     * package 99782's. Asking for 99781 at severity 2 must return vw-crash with count 3.
     */
    @Test
    void appFeedbackSummaryCountsTheDevicesOfTheChosenPackagesKeysAtTheChosenSeverity() throws Exception {
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        sql("DELETE FROM AppFeedbackToDeviceCountSummary WHERE APPFEEDBACK_KEY_ID IN (SELECT APPFEEDBACK_KEY_ID FROM MdPackageToFeedbackKeyRel WHERE PACKAGE_ID IN (99781, 99782))",
            "DELETE FROM MdPackageToFeedbackKeyRel WHERE PACKAGE_ID IN (99781, 99782)",
            "DELETE FROM MdPackage WHERE PACKAGE_ID IN (99781, 99782)",
            "INSERT INTO MdPackage (PACKAGE_ID, CUSTOMER_ID) VALUES (99781, " + customerId + "), (99782, " + customerId + ")",
            "INSERT INTO MdPackageToFeedbackKeyRel (PACKAGE_ID, FEEDBACK_KEY) VALUES (99781, 'vw-crash'), (99781, 'vw-slow'), (99782, 'vw-other')",
            "INSERT INTO AppFeedbackToDeviceCountSummary (APPFEEDBACK_KEY_ID, SEVERITY, DEVICES_COUNT) SELECT APPFEEDBACK_KEY_ID, s, c FROM MdPackageToFeedbackKeyRel, "
                + "(VALUES ('vw-crash', 2, 3), ('vw-crash', 1, 5), ('vw-slow', 1, 2), ('vw-other', 2, 7)) AS f(k, s, c) WHERE FEEDBACK_KEY = k");
        JSONArray rows = rows("/view/AppFeedbackSummary?packageId=99781&severity=2", null);
        assertEquals(List.of("vw-crash"), column(rows, "MdPackageToFeedbackKeyRel.FEEDBACK_KEY"));
        assertEquals(List.of(3), column(rows, "AppFeedbackToDeviceCountSummary.DEVICES_COUNT"));
    }

    /**
     * Only 9941's row for key 951 at severity 2 may appear, Disk full. Its key 952 row has the
     * wrong key, 9942 has MANAGED_STATUS 4 while the rest have 2, 9943 is the other customer's and
     * 9944 is severity 1. No sign-in is sent.
     */
    @Test
    void appFeedbackDevicesViewListsTheCustomersManagedDevicesWithTheChosenKeyAndSeverity() throws Exception {
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        sql("DELETE FROM DeviceToAppFeedbackStatus WHERE RESOURCE_ID BETWEEN 9941 AND 9944",
            "DELETE FROM ManagedDevice WHERE RESOURCE_ID BETWEEN 9941 AND 9944",
            "DELETE FROM Resource WHERE RESOURCE_ID BETWEEN 9941 AND 9944",
            "INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (9941, 'phone1', 120, " + customerId + "), "
                + "(9942, 'phone2', 120, " + customerId + "), (9943, 'phone3', 120, " + (customerId + 100000) + "), (9944, 'phone4', 120, " + customerId + ")",
            "INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (9941, 'vw-udid-9941', 2, 2), (9942, 'vw-udid-9942', 2, 4), (9943, 'vw-udid-9943', 2, 2), (9944, 'vw-udid-9944', 2, 2)",
            "INSERT INTO DeviceToAppFeedbackStatus (RESOURCE_ID, APPFEEDBACK_KEY_ID, SEVERITY, FEEDBACK_MESSAGE) VALUES "
                + "(9941, 951, 2, 'Disk full'), (9941, 952, 2, 'other key'), (9942, 951, 2, 'unmanaged'), (9943, 951, 2, 'other customer'), (9944, 951, 1, 'info')");
        JSONArray rows = rows("/view/DevicesByAppFeedbackStatus?appFeedbackKeyId=951&severity=2", null);
        assertEquals(List.of("Disk full"), column(rows, "DeviceToAppFeedbackStatus.FEEDBACK_MESSAGE"));
    }

    /** Computers 9951 (domain corp) and 9952 (domain other). */
    private static void twoComputers() throws Exception {
        // Deleting and reinserting both Resource rows undoes the domain changes that tests make
        // with UPDATE, so each caller starts from pc-corp in corp and pc-other in other. Rows in
        // dependent tables are left alone; callers delete those themselves.
        sql("DELETE FROM Resource WHERE RESOURCE_ID IN (9951, 9952)",
            "INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (9951, 'pc-corp', 'corp', 1), (9952, 'pc-other', 'other', 1)");
    }

    /**
     * Both rules are inserted under CUSTOMER_ID 1, and summary rows are joined to their generated
     * RULE_ID by name. 9951 has views-fs-rule on C: and D: and views-fs-other on C:, and 9952, in
     * domain other, has views-fs-rule on C:. With the lower-case drive c:, only 9951's C: row for
     * views-fs-rule is expected. TOTAL_SIZE is checked against
     * InvFileScanUtil.memorySizeUnitTransformer(2048), so the assertion tracks that helper's
     * formatting.
     */
    @Test
    void fileScanSummaryListsWhatTheChosenRulesFoundOnTheChosenDrivesInTheDomain() throws Exception {
        twoComputers();
        sql("DELETE FROM InvComputerFileScanSummary WHERE COMPUTER_ID IN (9951, 9952)",
            "DELETE FROM InvFileScanRules WHERE RULE_NAME IN ('views-fs-rule', 'views-fs-other')",
            "INSERT INTO InvFileScanRules (CUSTOMER_ID, RULE_NAME) VALUES (1, 'views-fs-rule'), (1, 'views-fs-other')",
            "INSERT INTO InvComputerFileScanSummary (COMPUTER_ID, RULE_ID, LOGICAL_DRIVE, TOTAL_SIZE) SELECT c, RULE_ID, d, 2048 FROM InvFileScanRules, "
                + "(VALUES (9951, 'views-fs-rule', 'C:'), (9951, 'views-fs-rule', 'D:'), (9951, 'views-fs-other', 'C:'), (9952, 'views-fs-rule', 'C:')) AS f(c, r, d) "
                + "WHERE RULE_NAME = r");
        JSONArray rows = rows("/view/InvFileScanSummary?domain=corp&fileScanDrives=c:&category=views-fs-rule&toolID=6103", null);
        assertEquals(List.of("C:"), column(rows, "InvComputerFileScanSummary.LOGICAL_DRIVE"));
        assertEquals(List.of("views-fs-rule"), column(rows, "InvFileScanRules.RULE_NAME"));
        assertEquals(com.adventnet.sym.server.inventory.InvFileScanUtil.memorySizeUnitTransformer(2048), rows.getJSONObject(0).get("InvComputerFileScanSummary.TOTAL_SIZE"));
    }

    /**
     * Extensions are added only if absent, and the summary joins on them to get FILE_TYPE_ID. For
     * corp's C: drive and category VWPDF in capitals, only 9951's vwpdf count of 1 is expected.
     * The all row (2), the vwdoc row (3) and 9952's row (4) must be excluded.
     */
    @Test
    void fileTypesSummaryListsTheChosenTypesOnTheChosenDrivesInTheDomain() throws Exception {
        twoComputers();
        sql("DELETE FROM InvComputerFileTypesSummary WHERE COMPUTER_ID IN (9951, 9952)",
            "INSERT INTO InvFileTypes (FILE_EXTENSION) VALUES ('vwpdf'), ('vwdoc') ON CONFLICT (FILE_EXTENSION) DO NOTHING",
            "INSERT INTO InvComputerFileTypesSummary (COMPUTER_ID, FILE_TYPE_ID, LOGICAL_DRIVE, NO_OF_FILES) SELECT c, FILE_TYPE_ID, d, n FROM InvFileTypes, "
                + "(VALUES (9951, 'vwpdf', 'C:', 1), (9951, 'vwpdf', 'all', 2), (9951, 'vwdoc', 'C:', 3), (9952, 'vwpdf', 'C:', 4)) AS f(c, e, d, n) "
                + "WHERE FILE_EXTENSION = e");
        JSONArray rows = rows("/view/InvFileTypesSummary?domain=corp&fileTypeDrives=C:&category=VWPDF", null);
        assertEquals(List.of(1), column(rows, "InvComputerFileTypesSummary.NO_OF_FILES"));
    }

    /**
     * Both computers are in office 99501, but only 9951 is in domain corp. The expected single
     * count 1, without 9952's 4, shows that the domain and the office both have to match, not
     * either one.
     */
    @Test
    void fileTypesSummaryOfADomainAndARemoteOfficeListsTheComputersInBoth() throws Exception {
        twoComputers();
        sql("DELETE FROM InvComputerFileTypesSummary WHERE COMPUTER_ID IN (9951, 9952)",
            "DELETE FROM BranchMemberResourceRel WHERE RESOURCE_ID IN (9951, 9952)",
            "INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) VALUES (99501, 'vw-files-office') ON CONFLICT DO NOTHING",
            "INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (9951, 99501), (9952, 99501)",
            "INSERT INTO InvFileTypes (FILE_EXTENSION) VALUES ('vwpdf') ON CONFLICT (FILE_EXTENSION) DO NOTHING",
            "INSERT INTO InvComputerFileTypesSummary (COMPUTER_ID, FILE_TYPE_ID, LOGICAL_DRIVE, NO_OF_FILES) SELECT c, FILE_TYPE_ID, 'C:', n FROM InvFileTypes, "
                + "(VALUES (9951, 1), (9952, 4)) AS f(c, n) WHERE FILE_EXTENSION = 'vwpdf'");
        JSONArray rows = rows("/view/InvFileTypesSummary?domain=corp&branchOffice=99501&fileTypeDrives=C:&category=VWPDF", null);
        assertEquals(List.of(1), column(rows, "InvComputerFileTypesSummary.NO_OF_FILES"));
    }

    /**
     * Managed computers 9961 and 9962 and unmanaged 9963 of domain vwdom with the certificates vw-expired (status 1, also
     * on 9963), vw-expiring (in 10 days, also in store 1 of 9962), vw-smallkey (512 bits) and vw-weak (MD5, also in store 2
     * of 9962), each in store 1 of 9961.
     */
    private static void certificateData() throws Exception {
        // One day in milliseconds, since VALID_TO is written in milliseconds: vw-expired ends a
        // day ago, vw-expiring in 10 days and the other two in 400 days. Deletes run child
        // relations first, then certificates, managed rows and resources, so the data is rebuilt
        // on every call.
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        sql("DELETE FROM InvCertToComputerRel WHERE COMPUTER_ID BETWEEN 9961 AND 9963",
            "DELETE FROM InvCertificates WHERE CERTIFICATE_ID BETWEEN 99601 AND 99604",
            "DELETE FROM ManagedComputer WHERE RESOURCE_ID BETWEEN 9961 AND 9963",
            "DELETE FROM Resource WHERE RESOURCE_ID BETWEEN 9961 AND 9963",
            "INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (9961, 'pc1', 'vwdom', 1), (9962, 'pc2', 'vwdom', 1), (9963, 'pc3', 'vwdom', 1)",
            "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (9961, 61), (9962, 61)",
            "INSERT INTO InvCertificates (CERTIFICATE_ID, ISSUED_TO, STATUS, PUBLIC_KEY_LENGTH, SIGN_HASH_ALGORITHM, VALID_TO) VALUES "
                + "(99601, 'vw-expired', 1, 2048, 'SHA256', " + (now - day) + "), (99602, 'vw-expiring', 0, 2048, 'SHA256', " + (now + 10 * day) + "), "
                + "(99603, 'vw-smallkey', 0, 512, 'SHA256', " + (now + 400 * day) + "), (99604, 'vw-weak', 0, 2048, 'MD5', " + (now + 400 * day) + ")",
            "INSERT INTO InvCertToComputerRel (CERTIFICATE_ID, COMPUTER_ID, STORE_ID) VALUES (99601, 9961, 1), (99602, 9961, 1), (99603, 9961, 1), (99604, 9961, 1), "
                + "(99601, 9963, 1), (99602, 9962, 1), (99604, 9962, 2)");
    }

    /** The certificates' ISSUED_TO as the view lists them for the parameters, over certificateData. */
    private static List<Object> certificates(String view, String parameters) throws Exception {
        // Reseeds the certificate data on every call, so each report test starts from the same
        // rows whatever ran before.
        certificateData();
        return column(rows("/view/" + view + "?" + parameters, null), "InvCertificates.ISSUED_TO");
    }

    /**
     * Computer 9962 holds vw-expiring in store 1 and vw-weak in store 2, so storeID=2 must return
     * vw-weak only.
     */
    @Test
    void certificateViewListsTheCertificatesOfTheChosenStoreOfTheComputer() throws Exception {
        assertEquals(List.of("vw-weak"), certificates("InvCertView", "resourceID=9962&storeID=2"));
    }

    /**
     * vw-expired is on managed 9961 and unmanaged 9963, and only one row is expected, which shows
     * the report keeps to managed computers.
     */
    @Test
    void expiredCertificatesReportListsTheExpiredCertificatesOfTheManagedComputers() throws Exception {
        assertEquals(List.of("vw-expired"), certificates("InvExpiredCertReport", "domain=vwdom"));
    }

    /**
     * vw-expiring, ten days from expiry, is on both managed computers, so it is listed twice; the
     * certificates 400 days out stay outside the window.
     */
    @Test
    void expiringCertificatesReportListsTheCertificatesExpiringInSixtyDays() throws Exception {
        assertEquals(List.of("vw-expiring", "vw-expiring"), certificates("InvExpiringCertReport", "domain=vwdom"));
    }

    /**
     * Only vw-smallkey has a 512-bit key, and it sits on one computer, so it is listed once.
     */
    @Test
    void smallKeyCertificatesReportListsTheCertificatesWithKeysOf1024BitsOrLess() throws Exception {
        assertEquals(List.of("vw-smallkey"), certificates("InvSmallKeyCertReport", "domain=vwdom"));
    }

    /**
     * The MD5-signed vw-weak is on 9961 in store 1 and 9962 in store 2, so it appears once for
     * each computer.
     */
    @Test
    void weakAlgorithmCertificatesReportListsTheMd5SignedCertificates() throws Exception {
        assertEquals(List.of("vw-weak", "vw-weak"), certificates("InvWeakAlgCertReport", "domain=vwdom"));
    }

    /**
     * 9961 is moved to domain vwother and both 9961 and 9962 join office 99601. For vwdom with
     * that office only 9962 qualifies, and its one certificate in this report, vw-expiring, is
     * expected once.
     */
    @Test
    void certificateReportOfADomainAndARemoteOfficeListsTheComputersInBoth() throws Exception {
        certificateData();
        sql("UPDATE Resource SET DOMAIN_NETBIOS_NAME = 'vwother' WHERE RESOURCE_ID = 9961",
            "DELETE FROM BranchMemberResourceRel WHERE RESOURCE_ID BETWEEN 9961 AND 9963",
            "INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) VALUES (99601, 'vw-cert-office') ON CONFLICT DO NOTHING",
            "INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (9961, 99601), (9962, 99601)");
        assertEquals(List.of("vw-expiring"), column(rows("/view/InvExpiringCertReport?domain=vwdom&branchOffice=99601", null), "InvCertificates.ISSUED_TO"));
    }

    /**
     * Deletes clear relations before their parents, then the application is tied to the customer
     * and to a policy whose config data 99802 maps to collection 99803, also the customer's. No
     * policy is named in the request, and the application must appear among the listed names.
     * contains is used because other applications are listed too.
     */
    @Test
    void blockedApplicationsViewWithoutAPolicyListsTheApplicationsOfTheCustomersPolicies() throws Exception {
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        sql("DELETE FROM PolicyToApplicationRel WHERE APP_ID = 99801", "DELETE FROM ApplicationToCustomerRel WHERE APP_ID = 99801",
            "DELETE FROM ApplicationDetails WHERE APP_ID = 99801", "DELETE FROM CfgDataToCollection WHERE CONFIG_DATA_ID = 99802",
            "DELETE FROM CollnToCustomerRel WHERE COLLECTION_ID = 99803", "DELETE FROM Collection WHERE COLLECTION_ID = 99803",
            "DELETE FROM ConfigData WHERE CONFIG_DATA_ID = 99802",
            "INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE) VALUES (99803, 'vw-block-policy', 0)",
            "INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID) VALUES (99802, 0)",
            "INSERT INTO ApplicationDetails (APP_ID, APP_NAME) VALUES (99801, 'vw-blocked')",
            "INSERT INTO ApplicationToCustomerRel (APP_ID, CUSTOMER_ID) VALUES (99801, " + customerId + ")",
            "INSERT INTO PolicyToApplicationRel (POLICY_ID, APP_ID) VALUES (99802, 99801)",
            "INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (99802, 99803)",
            "INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (99803, " + customerId + ")");
        assertTrue(column(rows("/view/AppDetailsView?_PL=1000000", null), "ApplicationDetails.APP_NAME").contains("vw-blocked"));
    }

    /**
     * pStatus=enabled in lower case must match Enabled, so Guard (Disabled) is left out, and
     * 9952's Shield is in domain other. One Shield row is expected.
     */
    @Test
    void antivirusReportListsTheProductsInTheChosenProtectionStateInTheDomain() throws Exception {
        twoComputers();
        sql("DELETE FROM InvAntivirusStatus WHERE COMPUTER_ID IN (9951, 9952)",
            "INSERT INTO InvAntivirusStatus (COMPUTER_ID, ANTIVIRUS_NAME, PROTECTION_STATUS) VALUES "
                + "(9951, 'Shield', 'Enabled'), (9951, 'Guard', 'Disabled'), (9952, 'Shield', 'Enabled')");
        JSONArray rows = rows("/view/InvAntiVirusReport?domain=corp&pStatus=enabled", null);
        assertEquals(List.of("Shield"), column(rows, "InvAntivirusStatus.ANTIVIRUS_NAME"));
    }

    /**
     * 9952 is moved into corp but gets no ManagedComputer row, while 9951 is managed with status
     * 61. pStatus=on must match On, so 9951's Macintosh HD is the only row: Data is Off and 9952
     * is unmanaged.
     */
    @Test
    void fileVaultReportListsTheManagedComputersInTheChosenState() throws Exception {
        twoComputers();
        sql("DELETE FROM ManagedComputer WHERE RESOURCE_ID IN (9951, 9952)",
            "DELETE FROM InvMacFileVaultStatus WHERE COMPUTER_ID IN (9951, 9952)",
            "UPDATE Resource SET DOMAIN_NETBIOS_NAME = 'corp' WHERE RESOURCE_ID = 9952",
            "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (9951, 61)",
            "INSERT INTO InvMacFileVaultStatus (COMPUTER_ID, FILEVAULT_NAME, FILEVAULT_STATUS) VALUES "
                + "(9951, 'Macintosh HD', 'On'), (9951, 'Data', 'Off'), (9952, 'Macintosh HD', 'On')");
        JSONArray rows = rows("/view/InvMacFileVaultReport?domain=corp&pStatus=on", null);
        assertEquals(List.of("Macintosh HD"), column(rows, "InvMacFileVaultStatus.FILEVAULT_NAME"));
        assertEquals(List.of(9951), column(rows, "Resource.RESOURCE_ID"));
    }

    /**
     * Both computers end up in corp. 9951 has its public profile Disabled, and 9952 has every
     * profile Enabled. With fwType=windowsOnly, only 9951 is expected, and of its firewalls only
     * the enabled Wall.
     */
    @Test
    void firewallReportListsTheEnabledFirewallsOfComputersWithADisabledWindowsProfile() throws Exception {
        twoComputers();
        sql("DELETE FROM InvFirewallStatus WHERE COMPUTER_ID IN (9951, 9952)",
            "DELETE FROM InvWindowsFirewallStatus WHERE COMPUTER_ID IN (9951, 9952)",
            "UPDATE Resource SET DOMAIN_NETBIOS_NAME = 'corp' WHERE RESOURCE_ID = 9952",
            "INSERT INTO InvFirewallStatus (COMPUTER_ID, FIREWALL_NAME, PROTECTION_STATUS) VALUES (9951, 'Wall', 'Enabled'), (9951, 'Gate', 'Disabled'), (9952, 'Wall', 'Enabled')",
            "INSERT INTO InvWindowsFirewallStatus (COMPUTER_ID, STANDARD_PROFILE_STATUS, DOMAIN_PROFILE_STATUS, PUBLIC_PROFILE_STATUS) VALUES "
                + "(9951, 'Enabled', 'Enabled', 'Disabled'), (9952, 'Enabled', 'Enabled', 'Enabled')");
        JSONArray rows = rows("/view/InvFirewallReport?domain=corp&pStatus=enabled&fwType=windowsOnly", null);
        assertEquals(List.of(9951), column(rows, "Resource.RESOURCE_ID"));
        assertEquals(List.of("Wall"), column(rows, "InvFirewallStatus.FIREWALL_NAME"));
    }

    @Test
    void bitlockerRecoveryKeysViewListsTheKeysOfTheChosenDriveOfTheComputer() throws Exception {
        sql("DELETE FROM InvBitlockerRecoveryKey WHERE COMPUTER_ID IN (9951, 9952)",
            "INSERT INTO InvBitlockerRecoveryKey (COMPUTER_ID, LOGICAL_DRIVE, RECOVERY_ID, RECOVERY_KEY) VALUES "
                + "(9951, 'C:', 'id1', 'key1'), (9951, 'D:', 'id2', 'key2'), (9952, 'C:', 'id3', 'key3')");
        // driveName=c: in lower case must match the stored C:, leaving 9951's D: row and 9952's
        // row out. The first user has Inventory_Admin in addition to All_Managed_Computer and sees
        // key1.
        JSONArray rows = rows("/view/InvBitlockerRecoveryKeyByComputer?RESOURCE_ID=9951&driveName=c:", technician("All_Managed_Computer", "Inventory_Admin").name());
        assertEquals(List.of("key1"), column(rows, "InvBitlockerRecoveryKey.RECOVERY_KEY"));
        // InvSecInfoReportViewTransformer shows recovery keys to inventory administrators only.
        rows = rows("/view/InvBitlockerRecoveryKeyByComputer?RESOURCE_ID=9951&driveName=c:", technician().name());
        // The same row for a technician with only the default role is expected with the key
        // replaced by --.
        assertEquals(List.of("--"), column(rows, "InvBitlockerRecoveryKey.RECOVERY_KEY"));
    }

    /**
     * Each logical drive hangs off an InvComponent and InvHWComponent row, and SIZE_GB comes from
     * InvLogicalDisk by the drive name. In corp with pStatus=on only 9951's C: qualifies, because
     * D: is Off and 9952 is in domain other. Its size of 100 is expected.
     */
    @Test
    void bitlockerReportListsTheProtectedDrivesWithTheirSizeInTheDomain() throws Exception {
        twoComputers();
        sql("DELETE FROM InvBitlockerStatus WHERE COMPUTER_ID IN (9951, 9952)",
            "DELETE FROM InvComponent WHERE COMPUTER_ID IN (9951, 9952)",
            "DELETE FROM InvComputer WHERE COMPUTER_ID IN (9951, 9952)",
            "INSERT INTO InvComputer (COMPUTER_ID) VALUES (9951), (9952)",
            "INSERT INTO InvComponent (COMPONENT_ID, COMPUTER_ID) VALUES (99511, 9951), (99512, 9951), (99521, 9952)",
            "INSERT INTO InvHWComponent (COMPONENT_ID, COMPUTER_ID, HW_ID) VALUES (99511, 9951, 0), (99512, 9951, 0), (99521, 9952, 0)",
            "INSERT INTO InvLogicalDisk (COMPONENT_ID, NAME, SIZE_GB) VALUES (99511, 'C:', 100), (99512, 'D:', 50), (99521, 'C:', 70)",
            "INSERT INTO InvBitlockerStatus (COMPUTER_ID, LOGICAL_DRIVE, PROTECTION_STATUS) VALUES (9951, 'C:', 'On'), (9951, 'D:', 'Off'), (9952, 'C:', 'On')");
        JSONArray rows = rows("/view/InvBitlockerReport?domain=corp&pStatus=on", null);
        assertEquals(List.of("C:"), column(rows, "InvBitlockerStatus.LOGICAL_DRIVE"));
        assertEquals(100, rows.getJSONObject(0).getInt("InvLogicalDisk.SIZE_GB"));
    }

    /** Inventoried computers 9951 (domain corp, an enabled TPM chip), 9952 (domain other, an enabled one) and 9953 (corp, none). */
    private static void tpmChips() throws Exception {
        // Resets the two computers and adds pc-plain, 9953, in corp. The chips hang off components
        // 99513 of 9951 and 99523 of 9952, and 9953 gets an InvComputer row but no component, so
        // it has no chip.
        twoComputers();
        sql("DELETE FROM Resource WHERE RESOURCE_ID = 9953",
            "INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (9953, 'pc-plain', 'corp', 1)",
            "DELETE FROM InvTPM WHERE COMPONENT_ID IN (99513, 99523)",
            "DELETE FROM InvComponent WHERE COMPUTER_ID IN (9951, 9952, 9953)",
            "DELETE FROM InvComputer WHERE COMPUTER_ID IN (9951, 9952, 9953)",
            "INSERT INTO InvComputer (COMPUTER_ID) VALUES (9951), (9952), (9953)",
            "INSERT INTO InvComponent (COMPONENT_ID, COMPUTER_ID) VALUES (99513, 9951), (99523, 9952)",
            "INSERT INTO InvHWComponent (COMPONENT_ID, COMPUTER_ID, HW_ID) VALUES (99513, 9951, 0), (99523, 9952, 0)",
            "INSERT INTO InvTPM (COMPONENT_ID, SPEC_VERSION, IS_ENABLED) VALUES (99513, '2.0', 1), (99523, '1.2', 1)");
    }

    @Test
    void tpmReportListsTheEnabledChipsInTheDomain() throws Exception {
        // Both chips are enabled, but only 9951's, with spec version 2.0, is in corp. 9952's 1.2
        // is in domain other.
        tpmChips();
        JSONArray rows = rows("/view/InvTPMReport?domain=corp&pStatus=1", null);
        assertEquals(List.of("2.0"), column(rows, "InvTPM.SPEC_VERSION"));
    }

    @Test
    void tpmStatusReportListsTheComputersWithoutAChip() throws Exception {
        // availableStatus=0 must list pc-plain, which has no chip, and leave out pc-corp, which
        // has one; only these two names are checked.
        tpmChips();
        List<Object> names = column(rows("/view/InvTPMStatusReport?domain=corp&availableStatus=0", null), "Resource.NAME");
        // other tests' computers of domain corp may be listed too
        assertEquals(List.of(true, false), List.of(names.contains("pc-plain"), names.contains("pc-corp")));
    }

    /**
     * Managed computer 9971 and unmanaged 9972 of domain vwsw; 9971 installed vw-sw-new (2 days ago, type 1, usage 1),
     * vw-sw-newer (a day ago, type 1, usage 2, a store app) and vw-sw-old (30 days ago, type 2, usage 1, prohibited), 9972
     * vw-sw-new (now, usage 1); the others are desktop apps.
     */
    private static void installedSoftware() throws Exception {
        // Times are in milliseconds, one day apart as the javadoc lists. Software ids are
        // generated, so installs join on SOFTWARE_NAME through the VALUES table. 9972 is unmanaged
        // with status 60 while 9971 has 61.
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        sql("DELETE FROM InvSWInstalled WHERE COMPUTER_ID IN (9971, 9972)",
            "DELETE FROM InvComponent WHERE COMPUTER_ID IN (9971, 9972)",
            "DELETE FROM InvSW WHERE SOFTWARE_NAME LIKE 'vw-sw-%'",
            "DELETE FROM ManagedComputer WHERE RESOURCE_ID IN (9971, 9972)",
            "DELETE FROM Resource WHERE RESOURCE_ID IN (9971, 9972)",
            "INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (9971, 'pc-sw', 'vwsw', 1, " + customerId + "), (9972, 'pc-sw-gone', 'vwsw', 1, "
                + customerId + ")",
            "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (9971, 61), (9972, 60)",
            "INSERT INTO InvComponent (COMPONENT_ID, COMPUTER_ID) VALUES (99711, 9971), (99712, 9971), (99713, 9971), (99721, 9972)",
            "INSERT INTO InvSW (SOFTWARE_NAME, IS_IN_USE, SW_TYPE, IS_USAGE_PROHIBITED, SW_FAMILY) VALUES ('vw-sw-new', TRUE, 1, 0, 1), ('vw-sw-newer', TRUE, 1, 0, 3), ('vw-sw-old', TRUE, 2, 1, 1)",
            "INSERT INTO InvSWInstalled (COMPONENT_ID, COMPUTER_ID, SOFTWARE_ID, INSTALLED_DATE, SW_USAGE_ID) SELECT c, p, SOFTWARE_ID, d, u FROM InvSW, "
                + "(VALUES (99711, 9971, 'vw-sw-new', " + (now - 2 * day) + ", 1), (99712, 9971, 'vw-sw-newer', " + (now - day) + ", 2), (99713, 9971, 'vw-sw-old', " + (now - 30 * day)
                + ", 1), (99721, 9972, 'vw-sw-new', " + now + ", 1)) AS f(c, p, n, d, u) WHERE SOFTWARE_NAME = n");
    }

    /**
     * With period=7, vw-sw-old, 30 days old, falls outside, and 9972's install is excluded as
     * unmanaged. The two remaining are expected newest first: vw-sw-newer at one day, then
     * vw-sw-new at two.
     */
    @Test
    void recentSoftwareListsWhatTheManagedComputersOfTheDomainInstalledInThePeriodNewestFirst() throws Exception {
        installedSoftware();
        JSONArray rows = rows("/view/InvRecentSW?domain=vwsw&period=7", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("vw-sw-newer", "vw-sw-new"), column(rows, "InvSW.SOFTWARE_NAME"));
    }

    /**
     * type=1 and usage=1 select vw-sw-new; vw-sw-newer has usage 2 and vw-sw-old type 2. 9972's
     * copy is excluded as unmanaged, which the COMPUTER_ID list confirms.
     */
    @Test
    void softwareUsageListsTheManagedComputersSoftwareOfTheChosenTypeAndUsage() throws Exception {
        installedSoftware();
        JSONArray rows = rows("/view/InvSWUsage?domain=vwsw&type=1&usage=1", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("vw-sw-new"), column(rows, "InvSW.SOFTWARE_NAME"));
        assertEquals(List.of(9971), column(rows, "InvSWInstalled.COMPUTER_ID"));
    }

    /**
     * vw-sw-newer is type 1 too but has SW_FAMILY 3, so the list for swType=1 keeps vw-sw-new
     * alone, with its family 1 worded as Desktop applications.
     */
    @Test
    void softwareDetailsListTheComputersDesktopAppsOfTheChosenType() throws Exception {
        installedSoftware();
        JSONArray rows = rows("/view/InvSWDetails?RESOURCE_ID=9971&swType=1", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("vw-sw-new"), column(rows, "InvSW.SOFTWARE_NAME"));
        assertEquals("Desktop applications", rows.getJSONObject(0).get("InvSW.SW_FAMILY"));
    }

    /**
     * Only vw-sw-newer, with family 3, is expected, and its family is worded as Store
     * applications.
     */
    @Test
    void storeAppDetailsListTheComputersStoreApps() throws Exception {
        installedSoftware();
        JSONArray rows = rows("/view/InvMetroAppDetails?RESOURCE_ID=9971", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("vw-sw-newer"), column(rows, "InvSW.SOFTWARE_NAME"));
        assertEquals("Store applications", rows.getJSONObject(0).get("InvSW.SW_FAMILY"));
    }

    /**
     * vw-sw-old is the only software with IS_USAGE_PROHIBITED 1, and it is installed on the
     * managed 9971.
     */
    @Test
    void prohibitedSoftwareDetailsListTheManagedComputersHoldingProhibitedSoftware() throws Exception {
        installedSoftware();
        JSONArray rows = rows("/view/InvProhibitedSWDetail?details=true&domain=vwsw&accessType=1", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("vw-sw-old"), column(rows, "InvSW.SOFTWARE_NAME"));
    }

    /** Tasks of types 97 and 9000 of the customer and one of another customer, made by the two users; the names the view lists to the first. */
    private static List<Object> scanSchedules(String view) throws Exception {
        // Both users are fresh. Tasks 99701 and 99702 are type 97 of the customer, owned by the
        // first and second user, 99703 is type 9000 of the first user, and 99704 is type 97 of
        // another customer. The request is signed in as the first user, and only names starting
        // vw- are kept because other tasks of the customer may be listed.
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        User technician = user(List.of("All_Managed_Computer"));
        User other = user(List.of("All_Managed_Computer"));
        sql("DELETE FROM TaskToCustomerRel WHERE TASK_ID BETWEEN 99701 AND 99704",
            "DELETE FROM TaskToUserRel WHERE TASK_ID BETWEEN 99701 AND 99704",
            "DELETE FROM TaskDetails WHERE TASK_ID BETWEEN 99701 AND 99704",
            "INSERT INTO TaskDetails (TASK_ID, TASKNAME, TYPE) VALUES (99701, 'vw-inv-mine', 97), (99702, 'vw-inv-other', 97), (99703, 'vw-file', 9000), (99704, 'vw-inv-elsewhere', 97)",
            "INSERT INTO TaskToCustomerRel (TASK_ID, CUSTOMER_ID) VALUES (99701, " + customerId + "), (99702, " + customerId + "), (99703, " + customerId + "), (99704, " + (customerId + 100000) + ")",
            "INSERT INTO TaskToUserRel (TASK_ID, USER_ID) VALUES (99701, " + technician.userId() + "), (99702, " + other.userId() + "), (99703, " + technician.userId() + "), (99704, " + technician.userId() + ")");
        List<Object> names = new ArrayList<>();
        for (Object name : column(rows("/view/" + view + "?_PL=1000", technician.name()), "TaskDetails.TASKNAME")) {
            if (String.valueOf(name).startsWith("vw-")) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * The other user's vw-inv-other is expected beside vw-inv-mine, so this list spans the
     * customer rather than the signed-in user. vw-inv-elsewhere, of the other customer, and the
     * type 9000 task are excluded.
     */
    @Test
    void inventoryScanSchedulesListTheCustomersInventoryScanTasks() throws Exception {
        assertEquals(List.of("vw-inv-mine", "vw-inv-other"), scanSchedules("InvScanScheduleDetails"));
    }

    /**
     * Only the type 9000 task is expected from this view.
     */
    @Test
    void fileScanSchedulesListTheCustomersFileScanTasks() throws Exception {
        assertEquals(List.of("vw-file"), scanSchedules("FileScanScheduleDetails"));
    }

    @Test
    void computersByCertificateListTheComputersHoldingACertificateOfTheIssuer() throws Exception {
        // InvComputer rows are added for the three computers, and vw-weak (99604) gets the issuer
        // VW Root CA. The criteria JSON is URL-encoded so its braces and quotes survive the query
        // string. The lower-case, partial vw root must match that issuer, and 99604 sits on 9961
        // (pc1) and 9962 (pc2).
        certificateData();
        sql("DELETE FROM InvComputer WHERE COMPUTER_ID BETWEEN 9961 AND 9963",
            "INSERT INTO InvComputer (COMPUTER_ID) VALUES (9961), (9962), (9963)",
            "UPDATE InvCertificates SET ISSUED_BY = 'VW Root CA' WHERE CERTIFICATE_ID = 99604");
        String criteria = java.net.URLEncoder.encode("{\"CRIT\":[{\"certCrit\":\"like\",\"certIssuedBy\":\"vw root\"}]}", StandardCharsets.UTF_8);
        JSONArray rows = rows("/view/InvComputersByCert?domain=vwdom&criteriaList=" + criteria, null);
        assertEquals(List.of("pc1", "pc2"), column(rows, "Resource.NAME"));
    }

    @Test
    void selfServiceOverallSummaryShowsTheCustomersSavings() throws Exception {
        // Both customers' summary rows are replaced. The signed-in user's view is expected to show
        // only the current customer's TICKET_COUNT of 3, not the other customer's 1.
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        sql("DELETE FROM SSPCustomerwiseSummary WHERE CUSTOMER_ID IN (" + customerId + ", " + (customerId + 100000) + ")",
            "INSERT INTO SSPCustomerwiseSummary (CUSTOMER_ID, TOTAL_COST_SAVED, TOTAL_TIME_SAVED, TICKET_COUNT) VALUES (" + customerId + ", 12.5, 600, 3), ("
                + (customerId + 100000) + ", 1, 1, 1)");
        JSONArray rows = rows("/view/SSPOverallSummary", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of(3), column(rows, "SSPCustomerwiseSummary.TICKET_COUNT"));
    }

    @Test
    void selfServicePackageSummaryShowsTheSavingsOfTheChosenPackage() throws Exception {
        // Package 99801 has 4 tickets for the current customer and 6 for the other; 99802 has 5.
        // packageID=99801 must give 4 alone.
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        sql("DELETE FROM SSPPackagewiseSummary WHERE PACKAGE_ID IN (99801, 99802)",
            "INSERT INTO SSPPackagewiseSummary (CUSTOMER_ID, PACKAGE_ID, TICKET_COUNT) VALUES (" + customerId + ", 99801, 4), (" + customerId + ", 99802, 5), ("
                + (customerId + 100000) + ", 99801, 6)");
        JSONArray rows = rows("/view/SSPPackageSummary?packageID=99801", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of(4), column(rows, "SSPPackagewiseSummary.TICKET_COUNT"));
    }
    /**
     * Unlike the swType=1 details, this view is expected to list both type 1 programs on 9971,
     * vw-sw-new and vw-sw-newer, each with its family worded.
     */
    @Test
    void liveSoftwareListsAllTheSoftwareOfTheChosenComputerOfTheType() throws Exception {
        installedSoftware();
        JSONArray rows = rows("/view/InvSWDetailslive?resourceID=9971&type=1", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("vw-sw-new", "vw-sw-newer"), column(rows, "InvSW.SOFTWARE_NAME"));
        assertEquals(List.of("Desktop applications", "Store applications"), column(rows, "InvSW.SW_FAMILY"));
    }

    /** Package 99851 deploys through the shown live collection 99851, the trashed 99852 and the hidden 99853; package 99852 through 99854. */
    private static List<Object> packageConfigurations(String view) throws Exception {
        // Deletes run from mappings to parents. Package 99851 reaches collections 99851 to 99853
        // through configs with the same ids, and package 99852 reaches 99854. 99852 has
        // COLLECTION_STATE 3 and 99853 has SHOW_IN_VIEW FALSE. The user holds Common_Write as well
        // as All_Managed_Computer.
        sql("DELETE FROM DCUsersCollectionMapping WHERE COLLECTION_ID BETWEEN 99851 AND 99854",
            "DELETE FROM CfgDataToCollection WHERE COLLECTION_ID BETWEEN 99851 AND 99854",
            "DELETE FROM Collection WHERE COLLECTION_ID BETWEEN 99851 AND 99854",
            "DELETE FROM SWPackageConfig WHERE CONFIG_DATA_ID BETWEEN 99851 AND 99854",
            "DELETE FROM ConfigData WHERE CONFIG_DATA_ID BETWEEN 99851 AND 99854",
            "DELETE FROM SWPackage WHERE PACKAGE_ID IN (99851, 99852)",
            "INSERT INTO SWPackage (PACKAGE_ID, PACKAGE_NAME, PACKAGE_TYPE, PACKAGE_STATE, OS_PLATFORM) VALUES (99851, 'vw-pkg', 1, 0, 1), (99852, 'vw-pkg-other', 1, 0, 1)",
            "INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID, LABEL) VALUES (99851, 1, 'vw'), (99852, 1, 'vw'), (99853, 1, 'vw'), (99854, 1, 'vw')",
            "INSERT INTO SWPackageConfig (CONFIG_DATA_ID, PACKAGE_ID, PACKAGE_TYPE) VALUES (99851, 99851, 1), (99852, 99851, 1), (99853, 99851, 1), (99854, 99852, 1)",
            "INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE, SHOW_IN_VIEW) VALUES (99851, 'vw-cfg-live', 0, TRUE), (99852, 'vw-cfg-trash', 3, TRUE), "
                + "(99853, 'vw-cfg-hidden', 0, FALSE), (99854, 'vw-cfg-other', 0, TRUE)",
            "INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (99851, 99851), (99852, 99852), (99853, 99853), (99854, 99854)");
        return column(rows("/view/" + view + "?packageID=99851", user(List.of("Common_Write", "All_Managed_Computer")).name()), "Collection.COLLECTION_NAME");
    }

    /**
     * The trashed and hidden collections and the other package's are excluded, leaving
     * vw-cfg-live.
     */
    @Test
    void associatedConfigurationsListTheShownLiveConfigurationsOfThePackage() throws Exception {
        assertEquals(List.of("vw-cfg-live"), packageConfigurations("AssociatedConfigurationView"));
    }

    /**
     * Only the trashed collection with SHOW_IN_VIEW TRUE is expected; the hidden one is absent
     * here too.
     */
    @Test
    void associatedTrashListsTheShownTrashedConfigurationsOfThePackage() throws Exception {
        assertEquals(List.of("vw-cfg-trash"), packageConfigurations("AssociatedTrashView"));
    }

    @Test
    void configurationDetailsListTheLiveConfigurationsDeployedToTheChosenComputer() throws Exception {
        // Computer 99861 is linked to vw-cc-live and to vw-cc-trash (state 3), and vw-cc-elsewhere
        // goes to 99862. All use config 11, matching configType=11. Only vw-cc-live is expected.
        sql("DELETE FROM CollnToResources WHERE COLLECTION_ID BETWEEN 99861 AND 99863",
            "DELETE FROM CfgDataToCollection WHERE COLLECTION_ID BETWEEN 99861 AND 99863",
            "DELETE FROM Collection WHERE COLLECTION_ID BETWEEN 99861 AND 99863",
            "DELETE FROM ConfigData WHERE CONFIG_DATA_ID BETWEEN 99861 AND 99863",
            "DELETE FROM Resource WHERE RESOURCE_ID IN (99861, 99862)",
            "INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (99861, 'pc-cfg', 'vwcfg', 1), (99862, 'pc-cfg-other', 'vwcfg', 1)",
            "INSERT INTO ConfigData (CONFIG_DATA_ID, CONFIG_ID, LABEL) VALUES (99861, 11, 'vw'), (99862, 11, 'vw'), (99863, 11, 'vw')",
            "INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE, IS_CONFIG_COLLECTION) VALUES (99861, 'vw-cc-live', 0, TRUE), (99862, 'vw-cc-trash', 3, TRUE), "
                + "(99863, 'vw-cc-elsewhere', 0, TRUE)",
            "INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (99861, 99861), (99862, 99862), (99863, 99863)",
            "INSERT INTO CollnToResources (COLLECTION_ID, RESOURCE_ID, STATUS) VALUES (99861, 99861, 2), (99862, 99861, 2), (99863, 99862, 2)");
        JSONArray rows = rows("/view/ConfigCompDetailTasks?RESOURCE_ID=99861&configType=11", user(List.of("Common_Write", "All_Managed_Computer")).name());
        assertEquals(List.of("vw-cc-live"), column(rows, "Collection.COLLECTION_NAME"));
    }

    @Test
    void computerWith32BitSoftwareListsTheChosenMacsThirtyTwoBitSoftware() throws Exception {
        // The 32-bit and 64-bit programs are on the mac, 99871, and vw-bits-win, also 32-bit, is
        // on the Windows computer 99872. The CASE marks vw-bits-64 as 64-bit and the others as
        // 32-bit. Installs join software to its extension row to fill SOFTWARE_EXTN_ID. For 99871
        // only vw-bits-32 is expected.
        sql("DELETE FROM InvSWInstalled WHERE COMPUTER_ID IN (99871, 99872)",
            "DELETE FROM InvComponent WHERE COMPUTER_ID IN (99871, 99872)",
            "DELETE FROM InvSWExtn WHERE SOFTWARE_ID IN (SELECT SOFTWARE_ID FROM InvSW WHERE SOFTWARE_NAME LIKE 'vw-bits-%')",
            "DELETE FROM InvSW WHERE SOFTWARE_NAME LIKE 'vw-bits-%'",
            "DELETE FROM InvComputer WHERE COMPUTER_ID IN (99871, 99872)",
            "DELETE FROM Computer WHERE RESOURCE_ID IN (99871, 99872)",
            "DELETE FROM ManagedComputer WHERE RESOURCE_ID IN (99871, 99872)",
            "DELETE FROM Resource WHERE RESOURCE_ID IN (99871, 99872)",
            "INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (99871, 'mac-bits', 'vwbits', 1), (99872, 'win-bits', 'vwbits', 1)",
            "INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (99871, 61), (99872, 61)",
            "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_NAME) VALUES (99871, 2, 'macOS Mojave'), (99872, 1, 'Windows 10')",
            "INSERT INTO InvComputer (COMPUTER_ID) VALUES (99871), (99872)",
            "INSERT INTO InvSW (SOFTWARE_NAME, SW_TYPE, SW_FAMILY) VALUES ('vw-bits-32', 1, 1), ('vw-bits-64', 1, 1), ('vw-bits-win', 1, 1)",
            "INSERT INTO InvSWExtn (SOFTWARE_ID, ARCHITECTURE) SELECT SOFTWARE_ID, CASE SOFTWARE_NAME WHEN 'vw-bits-64' THEN '64-bit' ELSE '32-bit' END FROM InvSW WHERE SOFTWARE_NAME LIKE 'vw-bits-%'",
            "INSERT INTO InvComponent (COMPONENT_ID, COMPUTER_ID) VALUES (998711, 99871), (998712, 99871), (998721, 99872)",
            "INSERT INTO InvSWInstalled (COMPONENT_ID, COMPUTER_ID, SOFTWARE_ID, SOFTWARE_EXTN_ID) SELECT c, p, s.SOFTWARE_ID, e.SOFTWARE_EXTN_ID FROM InvSW s JOIN InvSWExtn e ON e.SOFTWARE_ID = s.SOFTWARE_ID, "
                + "(VALUES (998711, 99871, 'vw-bits-32'), (998712, 99871, 'vw-bits-64'), (998721, 99872, 'vw-bits-win')) AS f(c, p, n) WHERE s.SOFTWARE_NAME = n");
        JSONArray rows = rows("/view/InvComputerWith32BitSW?resourceID=99871", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("vw-bits-32"), column(rows, "InvSW.SOFTWARE_NAME"));
    }

    @Test
    void sharedOpenFilesViewListsTheOpenFilesOfTheChosenComputer() throws Exception {
        // Two rows with the same resource id are inserted for 99881, and both are expected back,
        // so the view keeps duplicate rows.
        sql("DELETE FROM SharedFilesOpenList WHERE RESOURCE_ID IN (99881, 99882)",
            "INSERT INTO SharedFilesOpenList (RESOURCE_ID) VALUES (99881), (99881), (99882)");
        JSONArray rows = rows("/view/showSharedOpenFiles?resourceID=99881", null);
        assertEquals(List.of(99881, 99881), column(rows, "SharedFilesOpenList.RESOURCE_ID"));
    }

    /**
     * Tasks 99751-99753 (wake-up) or 99761-99763 (shutdown) of the user, the first two of the customer and the third of
     * another, targeting custom groups 99001, 99002 and 99001 through their FilterToTask filters; the names the view
     * lists for group 99001.
     */
    private static List<Object> customGroupTasks(String view, long firstTask) throws Exception {
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        User technician = technician();
        // Three consecutive task ids from firstTask; for 99751 they are 99751, 99752 and 99753,
        // and ids lists them for the IN clauses.
        long a = firstTask;
        long b = firstTask + 1;
        long c = firstTask + 2;
        String ids = a + ", " + b + ", " + c;
        // The conditions comparing a with 99760 hold in the SQL for every row or for none, which
        // picks the task type. For firstTask 99751, the wake-up insert's 99751 < 99760 holds and
        // the shutdown insert's 99751 >= 99760 fails, so only WakeOnConfiguration gets rows; 99761
        // does the reverse. Each task links through its own Filter, FilterExpression and
        // FilterComponentExpr, which reuse the task id, to a value naming group 99001 or 99002.
        sql("DELETE FROM FilterToTask WHERE TASK_ID IN (" + ids + ")",
            "DELETE FROM Filter WHERE FILTER_ID IN (" + ids + ")",
            "DELETE FROM TaskToCustomerRel WHERE TASK_ID IN (" + ids + ")",
            "DELETE FROM TaskToUserRel WHERE TASK_ID IN (" + ids + ")",
            "DELETE FROM WakeOnConfiguration WHERE TASK_ID IN (" + ids + ")",
            "DELETE FROM RemoteShutdownTaskDetails WHERE TASK_ID IN (" + ids + ")",
            "DELETE FROM TaskDetails WHERE TASK_ID IN (" + ids + ")",
            "INSERT INTO TaskDetails (TASK_ID, TASKNAME, TYPE, CREATIONTIME) VALUES (" + a + ", 'vw-cg-mine', 101, 1), (" + b + ", 'vw-cg-othergroup', 101, 1), (" + c
                + ", 'vw-cg-elsewhere', 101, 1)",
            "INSERT INTO WakeOnConfiguration (TASK_ID, WAKE_ON_TYPE, TASK_OS_PLATFORM) SELECT TASK_ID, 2, 1 FROM TaskDetails WHERE TASK_ID IN (" + ids + ") AND " + a + " < 99760",
            "INSERT INTO RemoteShutdownTaskDetails (TASK_ID, OPERATION, TASK_OS_PLATFORM) SELECT TASK_ID, 2, 1 FROM TaskDetails WHERE TASK_ID IN (" + ids + ") AND " + a + " >= 99760",
            "INSERT INTO TaskToCustomerRel (TASK_ID, CUSTOMER_ID) VALUES (" + a + ", " + customerId + "), (" + b + ", " + customerId + "), (" + c + ", " + (customerId + 100000) + ")",
            "INSERT INTO TaskToUserRel (TASK_ID, USER_ID) SELECT TASK_ID, " + technician.userId() + " FROM TaskDetails WHERE TASK_ID IN (" + ids + ")",
            "INSERT INTO Filter (FILTER_ID) VALUES (" + a + "), (" + b + "), (" + c + ")",
            "INSERT INTO FilterToTask (FILTER_ID, TASK_ID) VALUES (" + a + ", " + a + "), (" + b + ", " + b + "), (" + c + ", " + c + ")",
            "INSERT INTO FilterExpression (FILTER_EXPRESSION_ID, FILTER_ID) VALUES (" + a + ", " + a + "), (" + b + ", " + b + "), (" + c + ", " + c + ")",
            "INSERT INTO FilterComponentExpr (FILTER_COMP_EXPR_ID, FILTER_EXPRESSION_ID) VALUES (" + a + ", " + a + "), (" + b + ", " + b + "), (" + c + ", " + c + ")",
            "INSERT INTO FilterComponentValue (FILTER_COMP_EXPR_ID, ID) VALUES (" + a + ", '99001'), (" + b + ", '99002'), (" + c + ", '99001')");
        // The task on group 99002 and the other customer's task on 99001 are expected absent, so
        // only vw-cg-mine remains.
        return column(rows("/view/" + view + "?customGroupId=99001", technician.name()), "TaskDetails.TASKNAME");
    }

    @Test
    void wakeUpTasksOfACustomGroupListTheCustomersScheduledWakeUpsTargetingTheGroup() throws Exception {
        assertEquals(List.of("vw-cg-mine"), customGroupTasks("wolTaskTableCGReportView", 99751));
    }

    @Test
    void shutdownTasksOfACustomGroupListTheCustomersShutdownsTargetingTheGroup() throws Exception {
        assertEquals(List.of("vw-cg-mine"), customGroupTasks("ScheduledShutdownTasksCGReportView", 99761));
    }

    @Test
    void announcementsOfACustomGroupListTheCustomersAnnouncementsTargetingTheGroup() throws Exception {
        // Announcement times are in seconds, and END_TIME -1 is used for both.
        long customerId = com.me.devicemanagement.framework.server.customer.CustomerInfoUtil.getInstance().getCustomerId();
        long now = System.currentTimeMillis() / 1000;
        // Group 99890 is a Resource named vw-cg-group. Each announcement collection reaches a
        // filter through FilterToCollection, and the filter's FILTER_COMP_VALUE holds a group
        // name, not an id. The request passes id 99890, and the announcement whose value equals
        // that group's name must be the only one listed; the other names vw-cg-elsewhere.
        sql("DELETE FROM Resource WHERE RESOURCE_ID = 99890",
            "INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE) VALUES (99890, 'vw-cg-group', 'vwcg', 101)",
            "DELETE FROM Filter WHERE FILTER_ID BETWEEN 99891 AND 99892",
            "DELETE FROM AnnouncementToolConfig WHERE CONFIG_DATA_ITEM_ID BETWEEN 99891 AND 99892",
            "DELETE FROM ConfigDataItem WHERE CONFIG_DATA_ITEM_ID BETWEEN 99891 AND 99892",
            "DELETE FROM CfgDataToCollection WHERE COLLECTION_ID BETWEEN 99891 AND 99892",
            "DELETE FROM CollnToCustomerRel WHERE COLLECTION_ID BETWEEN 99891 AND 99892",
            "DELETE FROM Collection WHERE COLLECTION_ID BETWEEN 99891 AND 99892",
            "INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, COLLECTION_STATE) VALUES (99891, 'vw-cg-announce', 0), (99892, 'vw-cg-announce-other', 0)",
            "INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) VALUES (99891, " + customerId + "), (99892, " + customerId + ")",
            "INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (99891, 99891), (99892, 99892)",
            "INSERT INTO ConfigDataItem (CONFIG_DATA_ITEM_ID, CONFIG_DATA_ID) VALUES (99891, 99891), (99892, 99892)",
            "INSERT INTO AnnouncementToolConfig (CONFIG_DATA_ITEM_ID, START_TIME, END_TIME, ANNOUNCEMENT_ACTION) VALUES (99891, " + (now - 7200) + ", -1, 1), (99892, " + (now - 7200) + ", -1, 1)",
            "INSERT INTO Filter (FILTER_ID) VALUES (99891), (99892)",
            "INSERT INTO FilterToCollection (FILTER_ID, COLLECTION_ID) VALUES (99891, 99891), (99892, 99892)",
            "INSERT INTO FilterExpression (FILTER_EXPRESSION_ID, FILTER_ID) VALUES (99891, 99891), (99892, 99892)",
            "INSERT INTO FilterComponentExpr (FILTER_COMP_EXPR_ID, FILTER_EXPRESSION_ID, FILTER_COMP_VALUE) VALUES (99891, 99891, 'vw-cg-group'), (99892, 99892, 'vw-cg-elsewhere')");
        JSONArray rows = rows("/view/AnnouncementStatusCGReportView?customGroupId=99890", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("vw-cg-announce"), column(rows, "Collection.COLLECTION_NAME"));
    }

    @Test
    void userSpecificSoftwareListsTheUsersTheChosenSoftwareIsInstalledForInTheDomain() throws Exception {
        // Users vw-alice and vw-bob are inventory components of 9971. vw-alice is tied to
        // installed entry 99711, the vw-sw-new component, and vw-bob to 99712, vw-sw-newer.
        installedSoftware();
        sql("INSERT INTO InvComponent (COMPONENT_ID, COMPUTER_ID) VALUES (99714, 9971), (99715, 9971)",
            "INSERT INTO InvSystemUsers (COMPONENT_ID, COMPUTER_ID, NAME) VALUES (99714, 9971, 'vw-alice'), (99715, 9971, 'vw-bob')",
            "INSERT INTO InvSWInstalledToUserRel (SW_INSTALLED_ID, USER_COMPONENT_ID) VALUES (99711, 99714), (99712, 99715)");
        long swId;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The software id is generated by the insert, so it is read back by name before
            // building the request.
            swId = TestUsers.id(c, "SELECT SOFTWARE_ID FROM InvSW WHERE SOFTWARE_NAME = 'vw-sw-new'");
        }
        JSONArray rows = rows("/view/InvUserSpecificSW?swID=" + swId + "&domain=vwsw", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("vw-alice"), column(rows, "InvSystemUsers.NAME"));
    }

    @Test
    void wakeUpComputersToAddListNoneWhileNoneIsChosen() throws Exception {
        twoComputers();
        // Both computers have WakeOnResource rows, yet a request that chooses no computers must
        // return an empty rows array.
        sql("DELETE FROM WakeOnResource WHERE RESOURCE_ID IN (9951, 9952)",
            "INSERT INTO WakeOnResource (RESOURCE_ID, IP_ADDRESS, MAC_ADDRESS) VALUES (9951, '127.0.0.1', 'aa'), (9952, '127.0.0.1', 'bb')");
        assertEquals(0, rows("/view/WOLAddComputers", user(List.of("All_Managed_Computer")).name()).length());
    }

    @Test
    void softwareWithKeysListsTheKnownKeysOfTheDomainsComputers() throws Exception {
        // Computer rows with platform 1 are added for 9971 and 9972. 99711 (vw-sw-new) gets the
        // key vw-key-1 and 99712 (vw-sw-newer) gets Not Available. Only vw-key-1 is expected for
        // domain vwsw.
        installedSoftware();
        sql("DELETE FROM Computer WHERE RESOURCE_ID IN (9971, 9972)",
            "INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (9971, 1), (9972, 1)",
            "INSERT INTO InvSWInstalledCDKey (COMPONENT_ID, CD_KEY, PRODUCT_ID) VALUES (99711, 'vw-key-1', '--'), (99712, 'Not Available', '-')");
        JSONArray rows = rows("/view/InvSWDetailWithCDKey?domain=vwsw", user(List.of("All_Managed_Computer")).name());
        assertEquals(List.of("vw-key-1"), column(rows, "InvSWInstalledCDKey.CD_KEY"));
    }
}
