/*
 * Exercises JSONAuthenticationHandler.authentication with hand-built requests against rows written
 * once for the class. setUp inserts a device, maps it to an enrollment request and stores KEY as
 * that request's token. request() wraps a JSON body and a parameter map in a dynamic proxy of
 * HttpServletRequest. The right key with the device's own UDID must return true. A wrong key, or
 * the right key with a udid parameter naming another device, must throw IAMSecurityException.
 * clean deletes the three rows in reverse order of insertion.
 */
package com.me.mdm.webclient.filter;

import com.me.server.start.TestUsers;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.iam.security.IAMSecurityException;
import com.me.server.start.ServerStart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A device's JSON request is let in on the key of the enrollment request its UDID is enrolled under; another key,
 * or a udid parameter naming another device, is refused.
 */
class JSONAuthenticationHandlerTest {

    /**
     * Ids from nanoTime modulo 10^8 on a base of 6×10^11. E.g. a remainder of 42 gives resource
     * 600000000042, request 600000000043, UDID auth-600000000042 and key key-600000000042.
     */
    private static final long RESOURCE_ID = 600000000000L + System.nanoTime() % 100000000L;
    private static final long REQUEST_ID = RESOURCE_ID + 1;
    private static final String UDID = "auth-" + RESOURCE_ID;
    private static final String KEY = "key-" + RESOURCE_ID;

    @BeforeAll
    static void setUp() throws Exception {
        // server.home is set to the absolute path of the same home directory before the schema is
        // applied and the handler runs.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            TestUsers.update(connection, "INSERT INTO ManagedDevice (RESOURCE_ID, UDID, PLATFORM_TYPE, MANAGED_STATUS) VALUES (?, ?, 2, 2)", RESOURCE_ID, UDID);
            TestUsers.update(connection, "INSERT INTO EnrollmentRequestToDevice (ENROLLMENT_REQUEST_ID, MANAGED_DEVICE_ID) VALUES (?, ?)", REQUEST_ID, RESOURCE_ID);
            // Storing the key as the token of the request the device is enrolled under is what
            // ties KEY to UDID in these tests.
            TestUsers.update(connection, "INSERT INTO DeviceToken (ENROLLMENT_REQUEST_ID, TOKEN_ENCRYPTED) VALUES (?, ?)", REQUEST_ID, KEY);
        }
    }

    @AfterAll
    static void clean() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            TestUsers.update(connection, "DELETE FROM DeviceToken WHERE ENROLLMENT_REQUEST_ID = ?", REQUEST_ID);
            TestUsers.update(connection, "DELETE FROM EnrollmentRequestToDevice WHERE ENROLLMENT_REQUEST_ID = ?", REQUEST_ID);
            TestUsers.update(connection, "DELETE FROM ManagedDevice WHERE RESOURCE_ID = ?", RESOURCE_ID);
        }
    }


    /**
     * In the fake request the body can be read once through getInputStream, parameters and
     * attributes come from maps, and the URI is fixed. Every other method returns null.
     */
    private static HttpServletRequest request(String body, Map<String, String> params) {
        // Attributes the handler sets are kept, so a later getAttribute on the same request sees
        // them.
        Map<String, Object> attributes = new HashMap<>();
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        // read returns -1 at the end as ByteArrayInputStream does, and isFinished turns true once
        // no bytes remain.
        ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            // The stream is read synchronously, so the listener is ignored.
            public void setReadListener(ReadListener listener) {
            }
        };
        // Dispatch is by method name only, so all overloads of a name share one case.
        return (HttpServletRequest) Proxy.newProxyInstance(JSONAuthenticationHandlerTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getRequestURI":
                            return "/mdm/client/v1/checkin";
                        case "getInputStream":
                            return stream;
                        case "getParameter":
                            return params.get(args[0]);
                        case "getParameterNames":
                            return Collections.enumeration(params.keySet());
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            attributes.put((String) args[0], args[1]);
                            return null;
                        default:
                            return null;
                    }
                });
    }

    @Test
    void theDevicesOwnKeyLetsItIn() throws Exception {
        String body = new JSONObject().put("UDID", UDID).put("MessageType", "Status").toString();
        // The key in the encapiKey parameter and the UDID in the body must match the stored pair.
        assertTrue(new JSONAuthenticationHandler().authentication(request(body, Map.of("encapiKey", KEY)), null));
    }

    @Test
    void anotherKeyOrAnotherDevicesUdidIsRefused() {
        String body = new JSONObject().put("UDID", UDID).toString();
        // A wrong key with the enrolled UDID.
        assertThrows(IAMSecurityException.class, () -> new JSONAuthenticationHandler().authentication(request(body, Map.of("encapiKey", "wrong")), null));
        // The right key, but a udid parameter naming a device other than the body's.
        assertThrows(IAMSecurityException.class, () -> new JSONAuthenticationHandler().authentication(
                request(body, Map.of("encapiKey", KEY, "udid", "other-device")), null));
    }
}
