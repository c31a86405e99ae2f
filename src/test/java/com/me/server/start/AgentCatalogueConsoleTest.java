/*
 * Starts one server for the class on a free port and adds an administrator test user with patch,
 * settings and software deployment roles. It then sends authenticated HTTP calls through send and
 * checks the JSON each call answers. For consents it also checks the row stored for that user. The
 * server and user are static and shared by every test, so start must finish before any send. The
 * consent test puts back the consents it read first.
 */
package com.me.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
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

/** The console's calls that read the catalogue rows: the basic consents, the patch home dashboard's cards and the package cleanup settings. */
class AgentCatalogueConsoleTest {

    private static ServerStart server;
    private static TestUsers.User admin;

    @BeforeAll
    static void start() throws Exception {
        // The port is set to 0 before the server is built, and send always asks server.getPort for
        // the port in use, so no fixed port is needed.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // The nanoTime suffix gives each run its own user name, so reruns against the same
            // database add no duplicate user.
            admin = TestUsers.add(c, "agcon-" + System.nanoTime(), "s3cret", "Administrator", "All_Managed_Computer", "PatchMgmt_Read", "Patch_Read",
                    "Common_Read", "Common_Write", "SWDeploy_Read", "Settings_Read", "Settings_Write");
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * With a null body, method and contentType are not used and the builder's default GET is sent;
     * with a body, the given method carries it with its Content-Type. Every request carries the
     * admin's basic authorization.
     */
    static HttpResponse<String> send(String pathAndQuery, String method, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + pathAndQuery))
                .header("Authorization", admin.basic("s3cret"));
        if (body != null) {
            request.header("Content-Type", contentType).method(method, HttpRequest.BodyPublishers.ofString(body));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void basicConsentsAreSavedForTheUserAndReadBack() throws Exception {
        // The consents as they stood before this test, kept so the last PUT can restore them.
        String before = send("/dcapi/postPPMConsent/basicConsent", "GET", null, null).body();
        HttpResponse<String> saved = send("/dcapi/postPPMConsent/basicConsent", "PUT", "application/consentStatus.v1+json",
                "{\"meTrackStatus\":false,\"softwareShareStatus\":true,\"uploadStatus\":false}");
        assertEquals(200, saved.statusCode(), saved.body());
        // Only this user's row is read, through the consent and its group, so other users'
        // consents cannot change the result; the status stored after uploadStatus false must be 4.
        assertEquals(4, ((Number) AgentServletsTest.one("SELECT s.STATUS FROM ConsentStatus s JOIN Consent c ON c.CONSENT_ID = s.CONSENT_ID"
                + " JOIN ConsentGroupTable g ON g.CONSENT_GROUP_ID = c.CONSENT_GROUP_ID WHERE c.CONSENT_NAME = 'UploadDBLog' AND g.CONSENT_GROUP_NAME = 'LogUpload'"
                + " AND s.USER_ID = " + admin.userId())).intValue());
        JSONObject read = new JSONObject(send("/dcapi/postPPMConsent/basicConsent", "GET", null, null).body());
        assertEquals(true, read.getBoolean("softwareShareStatus"));
        assertEquals(false, read.getBoolean("meTrackStatus"));
        // Restores the earlier consents; its status is not checked.
        send("/dcapi/postPPMConsent/basicConsent", "PUT", "application/consentStatus.v1+json", before);
    }

    @Test
    void cardsOfThePatchHomeDashboardAnswerTheirData() throws Exception {
        // The card id is looked up by its name, so the test does not depend on ids in one
        // database.
        long counts = ((Number) AgentServletsTest.one("SELECT CARD_ID FROM SecurityPatchDashboardCards WHERE CARD_NAME = 'patch_apd_count'")).longValue();
        HttpResponse<String> card = send("/dcapi/summary_2_0/cards?cardId=" + counts + "&dashboardName=patch-home", "GET", null, null);
        assertEquals(200, card.statusCode(), card.body());
        JSONObject countCard = new JSONObject(card.body());
        assertEquals("TOP_COUNTS", countCard.getString("cardType"));
        // The top-counts card must answer exactly one count entry.
        assertEquals(1, countCard.getJSONObject("cardData").getJSONArray("countData").length());

        long graph = ((Number) AgentServletsTest.one("SELECT CARD_ID FROM SecurityPatchDashboardCards WHERE CARD_NAME = 'severity_counts'")).longValue();
        JSONObject graphCard = new JSONObject(send("/dcapi/summary_2_0/cards?cardId=" + graph + "&dashboardName=patch-home", "GET", null, null).body());
        assertEquals("Missing Patches by Severity", graphCard.getString("cardTitle"));
        assertEquals(true, graphCard.getJSONObject("cardData").has("chartData"));
    }

    @Test
    void deploymentFailedCountOnAResourceDashboardIsTheCustomersCount() throws Exception {
        // A fresh resource of the lowest customer id; RETURNING hands the new id back through one,
        // and the nanoTime name keeps it apart from earlier runs.
        long pc = ((Number) AgentServletsTest.one("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) SELECT ?, 1, MIN(CUSTOMER_ID) FROM CustomerInfo RETURNING RESOURCE_ID",
                "agcon-failed-" + System.nanoTime())).longValue();
        AgentServletsTest.one("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, 61) RETURNING RESOURCE_ID", pc);
        // The managed computer is given deploy status 206, so the failed-deployment card has at
        // least this computer to count.
        AgentServletsTest.one("INSERT INTO ResourceDeploymentStatus (RESOURCE_ID, DEPLOY_STATUS_ID) VALUES (?, 206) RETURNING RESOURCE_ID", pc);
        long failed = ((Number) AgentServletsTest.one("SELECT CARD_ID FROM SecurityPatchDashboardCards WHERE CARD_NAME = 'deployment_failed_systems_for_topcount'")).longValue();
        String card = "/dcapi/summary_2_0/cards?cardId=" + failed + "&dashboardName=patch-home";
        int home = new JSONObject(send(card, "GET", null, null).body()).getJSONObject("cardData").getJSONArray("countData").getJSONObject(0).getInt("count");
        // The same card asked with resourceId of the new computer must answer the same count as
        // the home dashboard, so the resource filter does not narrow it to that computer.
        int onResource = new JSONObject(send(card + "&resourceId=" + pc, "GET", null, null).body()).getJSONObject("cardData").getJSONArray("countData").getJSONObject(0).getInt("count");
        assertTrue(home >= 1);
        assertEquals(home, onResource);
    }

    @Test
    void packageCleanupSettingsNameTheDaysArchivedPackagesAreKept() throws Exception {
        HttpResponse<String> settings = send("/dcapi/swDeployment/getPackageCleanupSettingDetails", "GET", null, null);
        assertEquals(200, settings.statusCode(), settings.body());
        // The days archived packages are kept must read 30.
        assertEquals(30, new JSONObject(settings.body()).getInt("maxDaysForAllArchivePkg"));
    }
}
