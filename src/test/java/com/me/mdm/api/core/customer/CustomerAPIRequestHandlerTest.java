/*
 * Calls the customer handlers directly, without a server: each call gets an APIRequest wrapped
 * around a proxied HttpServletRequest carrying a method, a path and a JSON body. One test runs a
 * customer through add, read, a refused duplicate name, rename and delete, and another reads an id
 * with no customer. Customers made here share a name prefix, and one prefix delete after all tests
 * removes them.
 */
package com.me.mdm.api.core.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.me.mdm.api.APIRequest;
import com.me.mdm.api.error.APIHTTPException;
import com.me.server.start.ServerStart;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The customer API: a customer is added by name, read, renamed and deleted under its id; a name is taken once. */
class CustomerAPIRequestHandlerTest {

    /**
     * nanoTime makes the name unique per run, and the final delete matches it as a prefix, so the
     * renamed customer is removed too.
     */
    private static final String NAME = "Test Customer " + System.nanoTime();

    @BeforeAll
    static void setUp() throws Exception {
        // server.home must point at "home" before the schema is applied.
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
    }

    @AfterAll
    static void clean() throws Exception {
        // LIKE NAME + "%" covers both NAME and NAME + " Renamed", so the cleanup still runs if the
        // test fails before its own delete.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement delete = connection.prepareStatement("DELETE FROM CustomerInfo WHERE CUSTOMER_NAME LIKE ?")) {
            delete.setString(1, NAME + "%");
            delete.executeUpdate();
        }
    }

    /**
     * Builds the request for a handler: the method, the path with the /api/v1/mdm prefix on the
     * URI, a JSON content type, and a reader over the body, or over "" when the body is null. Any
     * other method gets null.
     */
    private static APIRequest request(String method, String pathInfo, String body) {
        return new APIRequest((HttpServletRequest) Proxy.newProxyInstance(CustomerAPIRequestHandlerTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod":
                            return method;
                        case "getPathInfo":
                            return pathInfo;
                        case "getRequestURI":
                            return "/api/v1/mdm" + pathInfo;
                        case "getContentType":
                            return "application/json";
                        case "getReader":
                            return new BufferedReader(new StringReader(body == null ? "" : body));
                        case "getParameterNames":
                            return Collections.emptyEnumeration();
                        default:
                            return null;
                    }
                }));
    }

    @Test
    void customerIsAddedReadAndRenamed() {
        JSONObject added = (JSONObject) new CustomerAPIRequestHandler().doPost(request("POST", "/customers",
                new JSONObject().put("customer_name", NAME).put("customer_email", "org@example.test").toString()));
        assertEquals(200, added.getInt("status"));
        // The new id is under RESPONSE.customer_id, and every later call uses it in its path.
        long customerId = added.getJSONObject("RESPONSE").getLong("customer_id");

        JSONObject read = (JSONObject) new IndivigualCustomerAPIRequestHandler().doGet(request("GET", "/customers/" + customerId, null));
        assertEquals(NAME, read.getJSONObject("RESPONSE").getString("customer_name"));
        assertEquals("org@example.test", read.getJSONObject("RESPONSE").getString("customer_email"));

        // The upper-cased name must still count as taken and be refused with 400, so names are
        // compared without regard to case.
        APIHTTPException taken = assertThrows(APIHTTPException.class, () -> new CustomerAPIRequestHandler().doPost(request("POST", "/customers",
                new JSONObject().put("customer_name", NAME.toUpperCase()).toString())));
        assertEquals(400, taken.getHttpStatus());

        // The PUT's return value is not checked. The next read confirms the rename.
        new IndivigualCustomerAPIRequestHandler().doPut(request("PUT", "/customers/" + customerId,
                new JSONObject().put("customer_name", NAME + " Renamed").toString()));
        JSONObject renamed = (JSONObject) new IndivigualCustomerAPIRequestHandler().doGet(request("GET", "/customers/" + customerId, null));
        assertEquals(NAME + " Renamed", renamed.getJSONObject("RESPONSE").getString("customer_name"));

        // Deletion reports 204 in the returned JSON, and a later read of the same id must throw
        // 404.
        JSONObject deleted = (JSONObject) new IndivigualCustomerAPIRequestHandler().doDelete(request("DELETE", "/customers/" + customerId, null));
        assertEquals(204, deleted.getInt("status"));
        APIHTTPException gone = assertThrows(APIHTTPException.class,
                () -> new IndivigualCustomerAPIRequestHandler().doGet(request("GET", "/customers/" + customerId, null)));
        assertEquals(404, gone.getHttpStatus());
    }

    @Test
    void unknownCustomerIsNotFound() {
        // Long.MAX_VALUE is used as an id that no stored customer has.
        APIHTTPException missing = assertThrows(APIHTTPException.class,
                () -> new IndivigualCustomerAPIRequestHandler().doGet(request("GET", "/customers/" + Long.MAX_VALUE, null)));
        assertEquals(404, missing.getHttpStatus());
    }
}
