/*
 * Starts the full server once for the class on a free port. The single test then writes four
 * devices, three apps and their installs for the default customer, and asks the
 * ApplicationByDevice view over HTTP for platform 2. It maps each returned row's app id to its
 * INSTALLATION_COUNT and checks that only installs on managed devices of that platform are
 * counted, and that an app of another platform is absent. The finally block removes the rows even
 * when an assertion fails.
 */
package com.adventnet.sym.webclient.mdm.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.server.start.ServerStart;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The apps-by-device view counts, for each app, the customer's managed devices of the asked platform that have it installed. */
class AppByDeviceViewControllerTest {

    private static ServerStart server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server bind any free port; the real port is read back through getPort
        // when the request URL is built.
        System.setProperty("http.port", "0");
        server = new ServerStart(new File("home"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void sql(Connection c, String statement, Object... values) throws Exception {
        try (PreparedStatement st = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.execute();
        }
    }

    @Test
    void eachAppCountsTheManagedDevicesOfThePlatformThatHaveIt() throws Exception {
        // Gives ids from 8,000,000,000 to 8,999,999,999. Devices use id to id+3 and apps id+10 to
        // id+12, so the two ranges never overlap within a run.
        long id = System.nanoTime() % 1_000_000_000L + 8_000_000_000L;
        Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        long[] devices = {id, id + 1, id + 2, id + 3};
        long app = id + 10, otherApp = id + 11, iosApp = id + 12;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            // two managed Android devices, one unmanaged Android device, one managed iOS device
            int[][] kinds = {{2, 2}, {2, 2}, {2, 4}, {1, 2}};
            for (int i = 0; i < devices.length; i++) {
                sql(c, "INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 120, ?)", devices[i], "apps-" + devices[i], customerId);
                sql(c, "INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, ?, ?)", devices[i], "apps-" + devices[i], kinds[i][0], kinds[i][1]);
            }
            // Each pair is {APP_ID, PLATFORM_TYPE}. The app id is also used as its APP_GROUP_ID in
            // MdAppToGroupRel.
            long[][] apps = {{app, 2}, {otherApp, 2}, {iosApp, 1}};
            for (long[] a : apps) {
                sql(c, "INSERT INTO MdAppDetails (APP_ID, APP_NAME, IDENTIFIER, PLATFORM_TYPE) VALUES (?, ?, ?, ?)", a[0], "app-" + a[0], "app.id" + a[0], (int) a[1]);
                sql(c, "INSERT INTO MdAppToGroupRel (APP_ID, APP_GROUP_ID) VALUES (?, ?)", a[0], a[0]);
            }
            // app is installed on devices 0, 1 and 2, but device 2 has managed status 4, so its
            // expected count is 2. otherApp is on device 1 only, giving 1. iosApp is only on the
            // platform-1 device, so it should not appear for platform 2.
            long[][] installs = {{app, devices[0]}, {app, devices[1]}, {app, devices[2]}, {otherApp, devices[1]}, {iosApp, devices[3]}};
            for (long[] install : installs) {
                sql(c, "INSERT INTO MdInstalledAppResourceRel (APP_ID, RESOURCE_ID) VALUES (?, ?)", install[0], install[1]);
            }
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/view/ApplicationByDevice?platform=2&_PL=1000")).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode(), response.body());
            JSONArray rows = new JSONObject(response.body()).getJSONArray("rows");
            Map<Long, Object> counts = new HashMap<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Rows are keyed by the qualified column name MdAppDetails.APP_ID, so a repeated
                // app id would overwrite the earlier count.
                counts.put(row.getLong("MdAppDetails.APP_ID"), row.get("INSTALLATION_COUNT"));
            }
            // The count is cast through Number because the JSON parser may hand back an Integer or
            // a Long.
            assertEquals(2, ((Number) counts.get(app)).intValue());
            assertEquals(1, ((Number) counts.get(otherApp)).intValue());
            assertEquals(false, counts.containsKey(iosApp));
        } finally {
            // Install and group links are deleted before the app rows, and ManagedDevice before
            // Resource, so children go before their parents.
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                for (long a : new long[]{app, otherApp, iosApp}) {
                    sql(c, "DELETE FROM MdInstalledAppResourceRel WHERE APP_ID = ?", a);
                    sql(c, "DELETE FROM MdAppToGroupRel WHERE APP_ID = ?", a);
                    sql(c, "DELETE FROM MdAppDetails WHERE APP_ID = ?", a);
                }
                for (long d : devices) {
                    sql(c, "DELETE FROM ManagedDevice WHERE RESOURCE_ID = ?", d);
                    sql(c, "DELETE FROM Resource WHERE RESOURCE_ID = ?", d);
                }
            }
        }
    }
}
