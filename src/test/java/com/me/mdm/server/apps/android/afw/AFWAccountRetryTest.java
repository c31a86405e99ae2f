/*
 * Exercises the two handlers that retry managed Google Play accounts for a list of devices. Two
 * Android devices are inserted straight into the database, only one with an account status row,
 * and the same list of both ids is posted to each handler. The admin handler is expected to answer
 * with just the device that has the status row, and a GET on that device must show it moved to in
 * progress on a second attempt. The internal handler is expected to answer with just the device
 * that never had a row. Servlet requests are faked with a dynamic proxy, so no server is started.
 */
package com.me.mdm.server.apps.android.afw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.core.apps.config.AFWAccountsForResourceAPIHandler;
import com.me.mdm.api.core.apps.config.AFWAccountsForResourceInternalAPIHandler;
import com.me.server.start.ServerStart;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Retrying the managed Google Play accounts of devices through the accounts API handlers. */
class AFWAccountRetryTest {

    /**
     * Used both for the Resource rows and for the X-Customer header, so the handlers see the
     * devices as the caller's own.
     */
    private static final long CUSTOMER = 8831L;

    /**
     * Binds the values in order, runs the statement and returns the first column of the first row;
     * paired with INSERT ... RETURNING it yields generated keys.
     */
    private static long id(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1, hence i + 1.
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /**
     * The ManagedDevice row reuses the new resource id, and its UDID is built from it, so resource
     * 42 gets "udid-42" and two devices never share a UDID.
     */
    private static long addAndroidDevice(Connection c) throws Exception {
        long resourceId = id(c, "INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('phone', 120, ?) RETURNING RESOURCE_ID", CUSTOMER);
        return id(c, "INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE) VALUES (?, ?, 2) RETURNING RESOURCE_ID", resourceId, "udid-" + resourceId);
    }

    /** A request of the customer to the path, with the JSON body for a POST. */
    private static APIRequest request(String method, String path, String body) {
        // The proxy answers only the listed methods and returns null for every other one, which
        // suits only methods returning objects.
        HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(AFWAccountRetryTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod":
                            return method;
                        case "getPathInfo":
                            return path;
                        case "getRequestURI":
                            // Prefixes the path info, so "/businessstore/android/accounts/devices"
                            // is seen as "/api/v1/mdm/businessstore/android/accounts/devices".
                            return "/api/v1/mdm" + path;
                        case "getHeader":
                            // X-Customer is the only header given a value.
                            return "X-Customer".equals(args[0]) ? String.valueOf(CUSTOMER) : null;
                        case "getParameterNames":
                            return Collections.emptyEnumeration();
                        case "getContentType":
                            return "application/json";
                        case "getReader":
                            // A fresh reader on each call, so the body can be read again.
                            return new BufferedReader(new StringReader(body));
                        default:
                            return null;
                    }
                });
        APIRequest apiRequest = new APIRequest(servletRequest);
        apiRequest.urlStartKey = "devices";
        return apiRequest;
    }

    @Test
    void adminRetriesFailedAccountsAndTheServerAlsoThoseNeverAskedFor() throws Exception {
        ServerStart.applySchema(new File("home"));
        long failed;
        long neverAsked;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            failed = addAndroidDevice(c);
            neverAsked = addAndroidDevice(c);
            // Only the failed device gets a status row, with status 3, an error code and one
            // attempt; neverAsked gets none.
            id(c, "INSERT INTO AFWAccountStatus (RESOURCE_ID, ACCOUNT_STATUS, ERROR_CODE, ATTEMPT_COUNT) VALUES (?, 3, 74006, 1) RETURNING RESOURCE_ID", failed);
        }
        // The same two ids go to both handlers, so the answers differ only by handler.
        String body = "{\"device_ids\": [" + failed + ", " + neverAsked + "]}";

        JSONObject retried = (JSONObject) new AFWAccountsForResourceAPIHandler().doPost(request("POST", "/businessstore/android/accounts/devices", body));
        // The admin retry picks the device with the status row and skips the other.
        assertEquals("[" + failed + "]", ((JSONObject) retried.get("RESPONSE")).getJSONArray("devices").toString());

        JSONObject account = (JSONObject) ((JSONObject) new AFWAccountsForResourceAPIHandler()
                .doGet(request("GET", "/businessstore/android/accounts/devices/" + failed, null))).get("RESPONSE");
        assertEquals(AFWAccountStatusHandler.ACCOUNT_IN_PROGRESS, account.getInt("account_status"));
        // The retry raised the attempt count from the seeded 1 to 2.
        assertEquals(2, account.getInt("attempt_count"));

        JSONObject internal = (JSONObject) new AFWAccountsForResourceInternalAPIHandler().doPost(request("POST", "/businessstore/android/accounts/devices/internal", body));
        // The internal retry picks only the device that had no status row.
        assertEquals("[" + neverAsked + "]", ((JSONObject) internal.get("RESPONSE")).getJSONArray("devices").toString());
    }
}
