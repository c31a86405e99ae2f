/*
 * Calls DirectoryOauth.doGet with an APIRequest that wraps a proxied servlet request, and checks
 * the error code raised for each of two DMDomain rows inserted for a per-run customer. The rows
 * are deleted in a finally block, so a failed assertion still removes them.
 */
package com.me.mdm.directory.api;

import com.me.server.start.TestUsers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.error.APIHTTPException;
import com.me.server.start.ServerStart;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The directory sign-in address of an Azure AD (3) domain: refused for a name the customer already integrated
 * (COM0009); a domain of the name with no kind yet goes on to the sign-in, which this server has no address of
 * the outside sign-in service for (COM0004).
 */
class DirectoryOauthTest {

    /**
     * Builds the servlet request as a dynamic proxy that answers only the methods named below;
     * every other method returns null. The path info ends in /3, the domain kind under test.
     */
    private static APIRequest request(long customer, String name) {
        HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(DirectoryOauthTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod":
                            return "GET";
                        case "getPathInfo":
                            return "/dircliens/3";
                        case "getRequestURI":
                            return "/api/v1/mdm/directory/oauth/3";
                        case "getHeader":
                            // Only the X-Customer header carries the customer ID; any other header
                            // name gets "test-agent".
                            return "X-Customer".equals(args[0]) ? String.valueOf(customer) : "test-agent";
                        case "getParameterNames":
                            // A fresh Enumeration is built on each call, because an Enumeration
                            // can be walked only once.
                            return new Vector<>(Collections.singletonList("name")).elements();
                        case "getParameter":
                            return "name".equals(args[0]) ? name : null;
                        case "getRemoteAddr":
                            return "127.0.0.1";
                        default:
                            return null;
                    }
                });
        return new APIRequest(servletRequest);
    }

    @Test
    void anIntegratedDomainIsRefusedAndAnUnkindedOneGoesToTheSignIn() throws Exception {
        ServerStart.applySchema(new File("home"));
        // A customer ID near 400,000,000 that changes each run, so rows from earlier runs are
        // unlikely to clash. For example, a nanoTime ending in 123456789 gives 400,000,000 +
        // 23,456,789 = 423,456,789.
        long customer = 400_000_000L + System.nanoTime() % 100_000_000L;
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try {
                // One domain of kind 3 and one with CLIENT_ID -1, meaning no kind yet. The four
                // trailing values fill the placeholders in order.
                TestUsers.update(conn, "INSERT INTO DMDomain (NAME, CLIENT_ID, CUSTOMER_ID) VALUES (?, 3, ?), (?, -1, ?)", "azure" + customer + ".test", customer, "pending" + customer + ".test", customer);
                DirectoryOauth handler = new DirectoryOauth();
                // The name is sent with an upper-case prefix but stored in lower case, and it is
                // still refused, so the lookup ignores case.
                assertEquals("COM0009", assertThrows(APIHTTPException.class, () -> handler.doGet(request(customer, "AZURE" + customer + ".test"))).getErrorCode());
                // The unkinded domain passes the duplicate check and reaches the sign-in step,
                // which fails with COM0004.
                assertEquals("COM0004", assertThrows(APIHTTPException.class, () -> handler.doGet(request(customer, "pending" + customer + ".test"))).getErrorCode());
            } finally {
                TestUsers.update(conn, "DELETE FROM DMDomain WHERE CUSTOMER_ID = ?", customer);
            }
        }
    }

}
