/*
 * Starts the server over the home directory once and adds one administrator through whom every
 * request is sent with Basic credentials. Requests go through send, which always asserts status
 * 200 and returns the raw bytes; get decodes them as UTF-8 text. The tests then compare the
 * answers with the files under home/conf and home/webapps, or with rows read back by number, and
 * some write rows or configurations first and read them back through the API. The server, the user
 * and the database are shared by all tests, so each test works with its own names, ids and labels.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

/**
 * Jobs that read the server home's settings and resource files, and the classes the code names by text (the MDM
 * graphs' producer, the computer display configuration, the Windows alert of the configuration catalogue).
 */
class SettingsFilesTest {

    private static ServerStart server;
    /**
     * Set once in start and used by send for the Authorization header of every request.
     */
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix keeps the user name new on each run; the role and the listed
            // names are what the endpoints below are called with.
            admin = TestUsers.add(c, "settings-" + System.nanoTime(), "s3cret", "Administrator",
                    "All_Managed_Computer", "Common_Read", "Common_Write", "Configurations_Read", "Configurations_Write", "SWDeploy_Read", "Report_Read");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * With a null body the request is a GET carrying an Accept header and the method argument is
     * ignored; otherwise the media type becomes the Content-Type and the given method carries the
     * body.
     */
    private static HttpResponse<byte[]> send(String method, String path, String mediaType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", admin.basic("s3cret"));
        if (body == null) {
            request.header("Accept", mediaType).GET();
        } else {
            request.header("Content-Type", mediaType).method(method, HttpRequest.BodyPublishers.ofString(body));
        }
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 fails at once with the path and body in the message, so
        // callers only ever see successful responses.
        assertEquals(200, response.statusCode(), path + ": " + new String(response.body(), StandardCharsets.UTF_8));
        return response;
    }

    private static String get(String path, String mediaType) throws Exception {
        return new String(send("GET", path, mediaType, null).body(), StandardCharsets.UTF_8);
    }

    private static Properties conf(String name) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("home/conf/" + name)) {
            props.load(in);
        }
        return props;
    }

    /**
     * Opens its own connection for each statement; every caller passes one that yields a single
     * numeric value, either a SELECT or a write ending in RETURNING.
     */
    private static long number(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return TestUsers.id(c, sql, values);
        }
    }

    @Test
    void localesAndCopyrightComeFromTheSettings() throws Exception {
        JSONObject locales = new JSONObject(get("/dcapi/locales", "application/locales.v1+json"));
        assertEquals(conf("locales.conf").getProperty("en_US"), locales.getString("en_US"), locales.toString());
        JSONObject meta = new JSONObject(get("/dcapi/productMeta", "application/productMeta.v1+json"));
        Properties copyright = conf("copyright.conf");
        assertEquals(copyright.getProperty("company_name"), meta.getString("companyName"));
        assertEquals(copyright.getProperty("copyright_year"), meta.getJSONObject("copyRightsProps").getString("copyright_year"));
    }

    @Test
    void migrationGuideIsWrittenFromItsTemplate() throws Exception {
        // The guide template's placeholders such as %Guide_Title% must all be replaced, and the
        // filled steps form an ordered list.
        String guide = get("/dcapi/serverMigration/guide", "application/octet-stream");
        assertTrue(guide.contains("<ol"), guide);
        assertFalse(guide.contains("%Steps to Perform%") || guide.contains("%Guide_Title%"), guide);
    }

    @Test
    void selfServicePortalShortcutIconIsTheShippedIcon() throws Exception {
        byte[] icon = send("GET", "/dcapi/swDeployment/sspSettings/shortcutIcon", "application/octet-stream", null).body();
        // The served icon must be byte-for-byte the shipped file.
        assertArrayEquals(Files.readAllBytes(Paths.get("home/webapps/DesktopCentral/images/sspicon.ico")), icon);
    }

    @Test
    void helpLinksAreTheSettingsEntriesWithTheProductValuesFilledIn() throws Exception {
        JSONArray links = new JSONArray(get("/dcapi/helpLinks/common", "application/helpLinks.v1+json"));
        JSONObject guide = links.getJSONObject(0);
        assertEquals("userGuide", guide.getString("id"), links.toString());
        // The user guide link must end with the build number from product.conf.
        assertTrue(guide.getString("url").endsWith("build=" + conf("product.conf").getProperty("buildnumber")), links.toString());
        String request = links.getJSONObject(1).getJSONArray("subLinks").getJSONObject(0).getString("url");
        // The first sub-link of the second entry must have no unfilled "{" placeholder and no
        // "lt2=" parameter left in it.
        assertFalse(request.contains("{") || request.contains("lt2="), request);
    }

    @Test
    void mdmDevicesGraphCountsTheManagedDevicesByPlatform() throws Exception {
        long customer = CustomerInfoUtil.getInstance().getDefaultCustomer();
        // Reading the count first makes the check a difference of one, so devices already present
        // do not matter.
        long before = androidCount();
        long device = number("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 120, ?) RETURNING RESOURCE_ID", "graph-" + System.nanoTime(), customer);
        try {
            number("INSERT INTO ManagedDevice (RESOURCE_ID, PLATFORM_TYPE, MANAGED_STATUS, OWNED_BY) VALUES (?, 2, 2, 1) RETURNING RESOURCE_ID", device);
            assertEquals(before + 1, androidCount());
        } finally {
            // Runs in finally so the device and its resource are removed in one statement even
            // when the assertion fails.
            number("WITH d AS (DELETE FROM ManagedDevice WHERE RESOURCE_ID = ? RETURNING RESOURCE_ID) DELETE FROM Resource WHERE RESOURCE_ID = ? RETURNING RESOURCE_ID", device, device);
        }
    }

    /** The Android column of the graph of managed mobile devices by platform. */
    private static long androidCount() throws Exception {
        JSONObject graph = new JSONObject(get("/dcapi/dcGraphs/mdmdevices/", "application/dcGraph.v1+json"));
        // The graph data arrives as Base64-encoded JSON text and is decoded before parsing.
        JSONObject chart = new JSONObject(new String(Base64.getDecoder().decode(graph.getString("encodedGraphData")), StandardCharsets.UTF_8));
        // The first series holds [label, count] pairs, and the loop returns the count paired with
        // "Android".
        JSONArray points = chart.getJSONObject("seriesdata").getJSONArray("chartdata").getJSONObject(0).getJSONArray("data").getJSONArray(0);
        for (int i = 0; i < points.length(); i++) {
            if ("Android".equals(points.getJSONArray(i).getString(0))) {
                return points.getJSONArray(i).getLong(1);
            }
        }
        // A missing Android column fails the test instead of counting as zero.
        throw new AssertionError("no Android column: " + chart);
    }

    /**
     * Builds the body of a save request with a new label each time, fixed retry settings and a
     * single configuration holding one details object.
     */
    private static String configuration(String configType, String configName, JSONObject details) {
        return new JSONObject().put("label", "settings-" + System.nanoTime()).put("configType", configType).put("collectionType", 1)
                .put("noOfRetries", 2).put("logonStartupMinRetry", 1).put("refreshMinRetry", 1).put("enableRetry", false)
                .put("configDetails", new JSONArray().put(new JSONObject().put("configName", configName).put("details", new JSONArray().put(details))))
                .toString();
    }

    @Test
    void computerDisplayConfigurationIsStoredAsConfig132AndReadBack() throws Exception {
        // fontDPI is sent as the string "120" but must be stored and read back as the number 120.
        JSONObject display = new JSONObject().put("wallpaperAction", "new").put("wallpaperFileLocationType", "networkShare")
                .put("wallpaperFilePath", "//fs/walls/a.jpg").put("wallpaperPosition", "center").put("fontDPI", "120");
        JSONObject saved = new JSONObject(new String(send("POST", "/dcapi/configuration/windows/display?persistAs=Draft", "application/persistWindowsDisplay.v1+json",
                configuration("Computer", "DISPLAY", display)).body(), StandardCharsets.UTF_8));
        long collection = saved.getLong("collectionId");
        // Joins the display row to the collection just saved, keeping only configuration data with
        // CONFIG_ID 132.
        assertEquals(120, number("SELECT d.FONT_DPI FROM DisplayConfig d JOIN CfgDataToCollection c ON c.CONFIG_DATA_ID = d.CONFIG_DATA_ID "
                + "JOIN ConfigData cd ON cd.CONFIG_DATA_ID = d.CONFIG_DATA_ID WHERE c.COLLECTION_ID = ? AND cd.CONFIG_ID = 132", collection));
        // Reading back through the API checks that the stored row is mapped back to the same
        // wallpaper fields that were sent.
        JSONObject details = new JSONObject(get("/dcapi/configuration/" + collection, "application/collectionDetails.v1+json"))
                .getJSONArray("configDetails").getJSONObject(0).getJSONArray("details").getJSONObject(0);
        assertEquals("//fs/walls/a.jpg", details.getString("wallpaperFilePath"), details.toString());
        assertEquals("center", details.getString("wallpaperPosition"), details.toString());
    }

    @Test
    void windowsAlertConfigurationOfTheCatalogueIsSaved() throws Exception {
        // The password warning days are sent as the string "10" and must be stored as the number
        // 10.
        JSONObject alert = new JSONObject().put("warnPwdExpireDays", "10").put("purgeOnTemp", true).put("purgeFileType", "*.tmp").put("promptUser", true);
        JSONObject saved = new JSONObject(new String(send("POST", "/dcapi/configuration/windows/alert?persistAs=Draft", "application/persistWindowsAlert.v1+json",
                configuration("Computer", "ALERT", alert)).body(), StandardCharsets.UTF_8));
        assertEquals(10, number("SELECT a.WARN_PSWD_EXPIRE_DAYS FROM AlertConfig a JOIN CfgDataToCollection c ON c.CONFIG_DATA_ID = a.CONFIG_DATA_ID WHERE c.COLLECTION_ID = ?",
                saved.getLong("collectionId")));
    }
}
