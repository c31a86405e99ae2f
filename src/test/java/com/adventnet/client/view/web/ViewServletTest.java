/*
 * Starts an embedded Tomcat on a free loopback port with only ViewServlet mapped under /view/. It
 * then asks for SWAutoUpdateTestView with different query parameters and checks the JSON answer:
 * its rows, totalRecords and headers. The expected ids, counts and names rest on the data behind
 * that view.
 */
package com.adventnet.client.view.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The view servlet answering a view's rows, through the product's controller and transformer. */
class ViewServletTest {

    private static Tomcat tomcat;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("view-servlet").toString());
        tomcat.setHostname("127.0.0.1");
        // Port 0 lets the system pick a free port. The port actually used is read back only after
        // start, which is why base is built last.
        tomcat.setPort(0);
        // Binds the connector to loopback only, matching the hostname used in base.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", new File(".").getAbsolutePath());
        Tomcat.addServlet(context, "view", new ViewServlet());
        // Anything after /view/ reaches the servlet; the test puts the view name there.
        context.addServletMappingDecoded("/view/*", "view");
        tomcat.start();
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/view/";
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Builds a new client per call and reads the body as text, whatever the status.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject view(String path) throws Exception {
        HttpResponse<String> response = get(path);
        // Passing the body as the assertion message shows the servlet's error text when the status
        // is not 200.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    @Test
    void answersTheRowsThatTheControllersCriteriaLeave() throws Exception {
        // platformFilter=1 leaves two rows, in the order of software ids 1 then 3.
        JSONArray rows = view("SWAutoUpdateTestView?platformFilter=1").getJSONArray("rows");
        assertEquals(2, rows.length());
        assertEquals(1, rows.getJSONObject(0).getInt("AutoUpdateEnabledSW.SOFTWARE_ID"));
        assertEquals(3, rows.getJSONObject(1).getInt("AutoUpdateEnabledSW.SOFTWARE_ID"));

        // With both filters one row is left, and totalRecords reports that same count of 1.
        JSONObject all = view("SWAutoUpdateTestView?platformFilter=all&policyFilter=11");
        assertEquals(1, all.getJSONArray("rows").length());
        assertEquals(1, all.getLong("totalRecords"));
    }

    @Test
    void leavesOutTheColumnsTheTransformerDoesNotRender() throws Exception {
        JSONObject withId = view("SWAutoUpdateTestView");
        assertTrue(withId.getJSONArray("rows").getJSONObject(0).has("AutoUpdateEnabledSW.SOFTWARE_ID"));

        // With scriptId=5 only two headers come back, and the rows lack the id column while still
        // carrying the name.
        JSONObject forScript = view("SWAutoUpdateTestView?scriptId=5");
        assertEquals(2, forScript.getJSONArray("headers").length());
        assertFalse(forScript.getJSONArray("rows").getJSONObject(0).has("AutoUpdateEnabledSW.SOFTWARE_ID"));
        assertEquals("Zip tool", forScript.getJSONArray("rows").getJSONObject(0).getString("AutoUpdateEnabledSW.SOFTWARE_NAME"));
    }

    @Test
    void answersAnErrorWhenTheControllerRefusesItsFilter() throws Exception {
        // platformFilter=x is refused by the controller, and the servlet answers 500 instead of
        // rows.
        assertEquals(500, get("SWAutoUpdateTestView?platformFilter=x").statusCode());
    }
}
