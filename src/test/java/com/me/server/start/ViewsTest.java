package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void sql(String... statements) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /** The rows the view answers for the path, as the server rendered them; signed in as the user when one is given. */
    private static JSONArray rows(String path, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":s3cret").getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONArray("rows");
    }

    private static List<Object> column(JSONArray rows, String alias) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).get(alias));
        }
        return values;
    }

    /** A console user with the password s3cret. */
    private record User(String name, long userId) {
    }

    /** A new console user who holds the authorized roles and manages the computers. */
    private static User user(List<String> roles, long... resourceIds) throws Exception {
        String name = "views-" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long userId = id(c, "INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name);
            long loginId = id(c, "INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (?, ?, '-') RETURNING LOGIN_ID", userId, name);
            long serviceId = id(c, "INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING SERVICE_ID");
            long accountId = id(c, "INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", loginId, serviceId);
            String hash = com.adventnet.authentication.util.AuthUtil.getEncryptedPassword("s3cret", "salt1", "SHA-512");
            long passwordId = id(c, "INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM) VALUES (?, 'salt1', 'SHA-512') RETURNING PASSWORD_ID", hash);
            id(c, "INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", accountId, passwordId);
            id(c, "INSERT INTO AaaUserStatus (USER_ID, STATUS) VALUES (?, 'ACTIVE') RETURNING USER_ID", userId);
            for (String role : roles) {
                long roleId = id(c, "INSERT INTO AaaRole (NAME) VALUES (?) ON CONFLICT (NAME) DO UPDATE SET NAME = EXCLUDED.NAME RETURNING ROLE_ID", role);
                id(c, "INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?) RETURNING ACCOUNT_ID", accountId, roleId);
            }
            for (long resourceId : resourceIds) {
                id(c, "INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (?, ?) RETURNING LOGIN_ID", loginId, resourceId);
            }
            return new User(name, userId);
        }
    }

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
    void remoteSoftwareViewListsTheSoftwareOfTheChosenComputer() throws Exception {
        sql("DELETE FROM ToolsRemoteSoftware WHERE RESOURCE_ID IN (903, 904)",
            "INSERT INTO ToolsRemoteSoftware (RESOURCE_ID, SW_NAME, SW_VERSION) VALUES (903, 'Zip', '1'), (903, 'Editor', '2'), (904, 'Other', '3')");
        JSONArray rows = rows("/view/RemoteSoftwareView?resourceID=903", null);
        assertEquals(List.of("Editor", "Zip"), column(rows, "ToolsRemoteSoftware.SW_NAME"));
    }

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

    @Test
    void filesListShowsTheSessionsFilesWithoutTheDotEntriesToTheComputersUser() throws Exception {
        sql("DELETE FROM RemoteFileDetails WHERE RESOURCE_ID IN (911, 912)",
            "INSERT INTO RemoteFileDetails (RESOURCE_ID, SESSION_ID, FILE_NAME, FILE_SIZE_LONG) VALUES "
                + "(911, 5, '.', -1), (911, 5, '..', -1), (911, 5, 'a.txt', 2), (911, 6, 'old.txt', 1), (912, 5, 'b.txt', 3)");
        JSONArray rows = rows("/view/showFilesList?resourceID=911&sessionID=5", user(List.of(), 911).name());
        assertEquals(List.of("a.txt"), column(rows, "RemoteFileDetails.FILE_NAME"));
        assertEquals("2KB", rows.getJSONObject(0).get("RemoteFileDetails.FILE_SIZE_LONG"));
    }

    @Test
    void registryViewListsTheComputersValuesWhoseNameHoldsTheSearch() throws Exception {
        sql("DELETE FROM RemoteRegistryKeyValue WHERE RESOURCE_ID IN (907, 908)",
            "INSERT INTO RemoteRegistryKeyValue (RESOURCE_ID, SESSION_ID, KEY_PATH, VALUE_NAME, VALUE_DATA) VALUES "
                + "(907, 1, 'Env', 'Path', 'C:'), (907, 1, 'Env', 'TEMP', 'D:'), (908, 1, 'Env', 'Path', 'E:')");
        JSONArray rows = rows("/view/showRegistryView?resourceID=907&valueName=pat", null);
        assertEquals(List.of("C:"), column(rows, "RemoteRegistryKeyValue.VALUE_DATA"));
    }

    @Test
    void sharesViewListsTheSharesOfTheChosenComputer() throws Exception {
        sql("DELETE FROM RemoteSharesList WHERE RESOURCE_ID IN (909, 910)",
            "INSERT INTO RemoteSharesList (RESOURCE_ID, SHARE_NAME) VALUES (909, 'docs'), (909, 'apps'), (910, 'other')");
        JSONArray rows = rows("/view/showShares?resourceID=909", null);
        assertEquals(List.of("apps", "docs"), column(rows, "RemoteSharesList.SHARE_NAME"));
    }

    @Test
    void sessionsViewListsTheSessionsOfTheChosenComputer() throws Exception {
        sql("DELETE FROM RemoteSessions WHERE RESOURCE_ID IN (909, 910)",
            "INSERT INTO RemoteSessions (RESOURCE_ID, COMPUTER_NAME, USER_NAME, ACTIVE_TIME, IDLE_TIME) VALUES "
                + "(909, 'pc1', 'bob', 60, 0), (909, 'pc2', 'amy', 120, 5), (910, 'pc3', 'cat', 1, 1)");
        JSONArray rows = rows("/view/showRemoteSessions?resourceID=909", null);
        assertEquals(List.of("amy", "bob"), column(rows, "RemoteSessions.USER_NAME"));
    }

    @Test
    void processViewListsTheChosenUsersProcessesOfTheComputer() throws Exception {
        sql("DELETE FROM CurrentProcessesList WHERE RESOURCE_ID IN (913, 914)",
            "INSERT INTO CurrentProcessesList (RESOURCE_ID, PROCESS_ID, PROCESS_NAME, USER_NAME, CPU_TIME, PRIORITY) VALUES "
                + "(913, 1, 'shell', 'alice', '3725', 8), (913, 2, 'agent', 'SYSTEM', '1', 8), (914, 3, 'shell', 'alice', '1', 8)");
        JSONArray rows = rows("/view/showProcess?resourceID=913&userName=ALICE", null);
        assertEquals(List.of("shell"), column(rows, "CurrentProcessesList.PROCESS_NAME"));
        assertEquals("1:02:05", rows.getJSONObject(0).get("CurrentProcessesList.CPU_TIME"));
    }

    @Test
    void serviceViewListsTheComputersServicesInTheChosenState() throws Exception {
        sql("DELETE FROM CurrentServicesList WHERE RESOURCE_ID IN (913, 914)",
            "INSERT INTO CurrentServicesList (RESOURCE_ID, SERVICE_NAME, START_UP_TYPE, SERVICE_STATUS, PROCESS_ID) VALUES "
                + "(913, 'Spooler', 'Auto', 'Running', 0), (913, 'Fax', 'Manual', 'Stopped', 0), (914, 'Other', 'Auto', 'Running', 7)");
        JSONArray rows = rows("/view/showService?resourceID=913&status=running", null);
        assertEquals(List.of("Spooler"), column(rows, "CurrentServicesList.SERVICE_NAME"));
        assertEquals("", rows.getJSONObject(0).get("CurrentServicesList.PROCESS_ID"));
    }

    @Test
    void generatedReportsShowAUserWhoIsNoAdministratorOnlyTheirOwnReportsNewestFirst() throws Exception {
        User technician = user(List.of("All_Managed_Computer"));
        User other = user(List.of("All_Managed_Computer"));
        sql("INSERT INTO GeneratedReports (REPORT_ID, USER_ID, FILE_NAME) VALUES "
                + "(1, " + technician.userId() + ", 'first.pdf'), (1, " + other.userId() + ", 'other.pdf'), (2, " + technician.userId() + ", 'second.pdf')");
        JSONArray rows = rows("/view/GeneratedReports", technician.name());
        assertEquals(List.of("second.pdf", "first.pdf"), column(rows, "GeneratedReports.FILE_NAME"));
    }
}
